package com.pelmeren.securemote;

/**
 * Callback for activities that want each new latitude and longitude pair.
 */
public interface IGPSActivity {
	   /**
     * Method for activity to know about location update
     * @param latitude
     * @param longitude
     */
    void locationChanged(double latitude, double longitude);
}
