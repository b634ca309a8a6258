/*
 * Broadcast receiver for boot completion and location provider changes. On boot it starts
 * LocationService. On a provider change it re-registers geofences for every stored device when the
 * location table holds an "off" value, unless LocationService.isLocationoffalready was set, in
 * which case it only clears that flag.
 */
package com.pelmeren.securemote;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.pelmeren.securemote.geofence.MainGeofence;

import java.util.Enumeration;
import java.util.Hashtable;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
@SuppressLint("NewApi")
public class AutoStart extends BroadcastReceiver {

	MainGeofence maingeofence;

	@Override
	public void onReceive(Context context, Intent intent) {

		SecuRemote.LOG(":::::::::::::::Inside Receiver for auto start ::::::::::::::::::::::::::::::::");

		/*****ACTION_BOOT_COMPLETED**********/

		if (intent != null&& intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) { 

			SecuRemote.LOG("Auto start service started ");

			// An existing locContext is kept; it is filled only when nothing is set yet.
			if(SecuRemote.locContext==null){
				SecuRemote.locContext=context;
			}

			Intent startServiceIntent = new Intent(context, LocationService.class);
			context.startService(startServiceIntent);
		}

		/*****PROVIDERS_CHANGED***********/

		else if (intent != null&& intent.getAction().equals("android.location.PROVIDERS_CHANGED")) {

			Log.e(":::::::::::::::::::android.location.PROVIDERS_CHANGED::::::::::::::::::", " ");

			// The flag absorbs one provider-change broadcast and is reset, so the next change is
			// handled.
			if (LocationService.isLocationoffalready) {

				LocationService.isLocationoffalready = false;
				Log.e(":Location already off..", " ");

			} else {

				if(LocationService.locationAdapter!=null){

					LocationService.locationAdapter.open();

					Hashtable<String, String> locationstatus=LocationService.locationAdapter.getDevicesForLocation();

					if(locationstatus!=null && locationstatus.size()>0){

						// Hashtable.contains tests values, so this matches when any device's value
						// is "off".
						if(locationstatus.contains("off")){

							maingeofence =new MainGeofence(context);
							registerallGeofence();
						}
					}
				}
			}

		}
	}

	/**
	 * Parses each stored device entry into coordinates and registers a geofence for it on the
	 * MainGeofence built in onReceive, which must exist before this call. Entries are removed from
	 * the table as they are handled.
	 */
	private void registerallGeofence() {

		if(LocationService.locationAdapter!=null){

			Hashtable<String, String> test = LocationService.locationAdapter.getDevicesList();

			if (test != null && test.size() > 0) {

				Enumeration<String> tempEnum = test.keys();

				while (tempEnum.hasMoreElements()) {

					Object key = tempEnum.nextElement();
					Object value = test.get(key);
					// stored value has the form "lat$lng"
					String[] data = String.valueOf(value)
							.split("[" + "$" + "]");

					String device = String.valueOf(key);
					double lat = Double.parseDouble(data[0]);
					double lng = Double.parseDouble(data[1]);

					SecuRemote.LOG("device " + device + "lat " + lat + "lng " + lng);

					maingeofence.registerGeofence(lat, lng, device);
					test.remove(key);

				}
			}
		}

	}
}
