package com.pelmeren.standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the phone's proximity alerts (replaces the platform location service's geofencing, which
 * Robolectric's LocationManager does not keep): addProximityAlert/removeProximityAlert are recorded per
 * PendingIntent, and when the phone is at a new place ({@link #simulateLocation}) each alert whose circle is
 * crossed fires as the platform fires it: its PendingIntent with KEY_PROXIMITY_ENTERING true on getting inside
 * (from outside or from not yet known), false on getting out from inside.
 */
@Implements(LocationManager.class)
public class LocationProximityAlerts extends ShadowLocationManager {

    public static final class Alert {
        public final double latitude, longitude;
        public final float radius;
        final PendingIntent intent;
        Boolean inside;

        Alert(double latitude, double longitude, float radius, PendingIntent intent) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            this.intent = intent;
        }
    }

    private final List<Alert> alerts = new ArrayList<>();

    @Implementation
    protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
        removeProximityAlert(intent);
        alerts.add(new Alert(latitude, longitude, radius, intent));
    }

    @Implementation
    protected void removeProximityAlert(PendingIntent intent) {
        alerts.removeIf(a -> a.intent.equals(intent));
    }

    public List<Alert> alerts() {
        return new ArrayList<>(alerts);
    }

    /** The phone is at this place now: its provider's listeners get the fix, and the alerts it crosses fire. */
    @Override
    public void simulateLocation(Location location) {
        super.simulateLocation(location);
        for (Alert a : alerts()) {
            float[] metres = new float[1];
            Location.distanceBetween(a.latitude, a.longitude, location.getLatitude(), location.getLongitude(), metres);
            boolean inside = metres[0] <= a.radius;
            if (inside != Boolean.TRUE.equals(a.inside) && (inside || a.inside != null)) {
                try {
                    a.intent.send(RuntimeEnvironment.getApplication(), 0,
                            new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside));
                } catch (PendingIntent.CanceledException e) {
                    throw new IllegalStateException(e);
                }
            }
            a.inside = inside;
        }
    }
}
