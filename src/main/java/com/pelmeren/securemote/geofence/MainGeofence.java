package com.pelmeren.securemote.geofence;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.Uri;

import com.pelmeren.securemote.LocationDBAdapter;
import com.pelmeren.securemote.LocationService;
import com.pelmeren.securemote.SecuRemote;

/**
 * Geofences around the stored device locations, on the framework's proximity alerts. Each alert's
 * PendingIntent is built from the device name alone, so a fence is removed by name.
 */
public class MainGeofence {
	private Context context;

	public MainGeofence(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerGeofence(double lat, double lng, String deviceName) {
		SecuRemote.LOG("registerGeofence " + deviceName + " " + lat + "," + lng);
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		lm.addProximityAlert(lat, lng, LocationService.POINT_RADIUS, LocationService.PROX_ALERT_EXPIRATION,
				alertIntent(deviceName, PendingIntent.FLAG_UPDATE_CURRENT));
	}

	public void removeGeofence(String deviceName) {
		PendingIntent pi = alertIntent(deviceName, PendingIntent.FLAG_NO_CREATE);
		if (pi != null) {
			((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeProximityAlert(pi);
			pi.cancel();
		}
	}

	// Mutable, so that the system can add KEY_PROXIMITY_ENTERING.
	private PendingIntent alertIntent(String deviceName, int flags) {
		Intent intent = new Intent(LocationService.PROX_ALERT_INTENT, Uri.fromParts("geofence", deviceName, null), context,
				AlertReceiver.class);
		return PendingIntent.getBroadcast(context, 0, intent, flags | PendingIntent.FLAG_MUTABLE);
	}

	/**
	 * Gets the alerts. Entering marks the device in range and, for a RAS device, starts the BLE
	 * scan (not for the enter that registering inside the fence gives, while isEnterFirst is set).
	 * Leaving marks it out of range and, with status monitoring on, queues it in
	 * LocationService.out_RangeDeviceList and asks for its status.
	 */
	public static class AlertReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String dev = intent.getData().getSchemeSpecificPart();
			boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
			SecuRemote.LOG("Proximity alert " + dev + " entering " + entering);
			if (LocationService.locationAdapter == null)
				LocationService.locationAdapter = new LocationDBAdapter(context.getApplicationContext());
			LocationService.locationAdapter.open();
			LocationService.locationAdapter.setNotified(dev, String.valueOf(entering), "false");
			LocationService.locationAdapter.close();
			// The scan and the status request need the state LocationService sets up when started.
			if (LocationService.loc_onlineComm == null) {
				context.startService(new Intent(context, LocationService.class));
				return;
			}
			if (entering) {
				LocationService.out_RangeDeviceList.remove(dev);
				if (dev.startsWith("RAS") && !SecuRemote.isEnterFirst)
					LocationService.startBLEDeviceScan(dev, context);
			} else {
				// A missing flag counts as disabled, as in SetLocationActivity.
				String alert = LocationDBAdapter.isAlertEnable(dev);
				if (alert != null && !alert.equalsIgnoreCase("false")) {
					LocationService.out_RangeDeviceList.put(dev, dev);
					// The status check talks to the server, which the main thread may not do.
					if (!LocationService.isRegionMonitoring)
						new Thread(LocationService::getStatus).start();
				}
			}
		}
	}
}
