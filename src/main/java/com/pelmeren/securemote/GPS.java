/*
 * Gets a single GPS fix for an IGPSActivity. The constructor starts updates, and the listener
 * removes them on the first fix and passes the latitude and longitude to main.locationChanged.
 * stopGPS and resumeGPS switch updates off and on by hand, and isRunning tracks the state.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

public class GPS  {

	private IGPSActivity main;
	private LocationManager mlocManager;
	private boolean isRunning;
	
	public GPS(IGPSActivity main) {
		this.main=main;
		// main must also be an Activity for this cast to succeed.
		mlocManager = (LocationManager)(( Activity )this.main).getSystemService( Context.LOCATION_SERVICE );
		// A minimum time and distance of zero asks for every update the provider delivers.
		mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
		isRunning=true;
	}
	
	public void stopGPS()
	{
		if ( isRunning ){
			mlocManager.removeUpdates(mlocListener);
			isRunning=false;
		}
	}
	
	public void resumeGPS()
	{
		mlocManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, mlocListener);
		isRunning=true;
	}
	
	public boolean isRunning()
	{
		return(isRunning );
	}
	
	LocationListener mlocListener = new LocationListener()
	{
	    @Override
		public void onLocationChanged(Location loc)
	    {
	        try
	        {
	        	if ( loc != null )
	        		SecuRemote.LOG("GPS location changed called -> " + loc.getLatitude() + " - >" + loc.getLongitude() );
	        		

	        	
	        	// Updates are removed before the callback, so only the first fix reaches main.
	        	mlocManager.removeUpdates(this);
	        	main.locationChanged(loc.getLatitude(), loc.getLongitude());
	        	isRunning=false;
	        } 
	        catch (NullPointerException n) 
	        {
	        	SecuRemote.LOG("Error in GPS onLocationChanged ex" );
	        }
	        catch (Exception e) 
	        {
	        	SecuRemote.LOG("Error in GPS onLocationChanged" );
	        }
	    }
	 
		@Override
		public void onProviderDisabled(String provider) {}
	 
		@Override
		public void onProviderEnabled(String provider) {}
	 
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}
	};

}
