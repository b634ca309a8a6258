/*
 * Robolectric tests of the location features: SetLocationActivity storing a GPS fix and a
 * proximity alert, LocationService reacting to simulated fixes, the boot broadcast restoring
 * watched places, and ShowAlertDialog opening the app on a device. The LocationManager is shadowed
 * by LocationProximityAlerts, which records registered alerts and feeds simulated fixes. Tests
 * that use setLocation(), runStartedService() and goTo() call them in that order, because the
 * service only runs once the app has asked for it. One test also starts an OnlineServer, so that
 * the status check after leaving the area goes over the network.
 */
package com.pelmeren.securemote;

import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.TextView;

import com.pelmeren.standin.LocationProximityAlerts;
import com.pelmeren.standin.OnlineServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Base64;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationProximityAlerts.class)
public class LocationTest extends PhoneHost {
    static final String GARAGE = "GARAGE-1234ABCD", ME = "15551230002", TOKEN = "tok-0123456789abcdef";

    /**
     * Extracted from the application's location service, so the fixes it feeds and the alerts it
     * records are the ones the app's code sees.
     */
    private final LocationProximityAlerts phone =
            Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));

    static Location at(double latitude, double longitude) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(latitude);
        l.setLongitude(longitude);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    @Before
    public void freshProcess() {
        DeviceListTest.freshProcess();
    }

    /** The user sets the home device's location on the SR Gateway screen; the GPS fix is at this place. */
    private SetLocationActivity setLocation(double latitude, double longitude) {
        DeviceListTest.paired(RuntimeEnvironment.getApplication(), GARAGE, "00:11:22:33:44:55", true);
        Robolectric.buildActivity(SecuRemote.class).setup();
        phone.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SetLocationActivity gateway = Robolectric.buildActivity(SetLocationActivity.class).setup().get();
        gateway.findViewById(R.id.btnSetLocation).performClick();
        // Confirms the dialog raised by the Set Location button; the fix is fed afterwards and the
        // main looper idled so the app handles it before returning.
        ShadowDialog.getLatestDialog().findViewById(R.id.setLocationOk).performClick();
        phone.simulateLocation(at(latitude, longitude));
        shadowOf(Looper.getMainLooper()).idle();
        return gateway;
    }

    /** The system runs the LocationService the app started. */
    private static void runStartedService() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(LocationService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes no flags and start id 1, running onStartCommand once as for a
        // first start.
        Robolectric.buildService(LocationService.class, started).create().startCommand(0, 1);
    }

    private void goTo(double latitude, double longitude) {
        phone.simulateLocation(at(latitude, longitude));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setLocationStoresTheGpsFixAndWatchesTheArea() {
        SetLocationActivity gateway = setLocation(52.3702, 4.8952);

        Location stored = LocationDBAdapter.getLocation(GARAGE);
        assertEquals(52.3702, stored.getLatitude(), 1e-9);
        assertEquals(4.8952, stored.getLongitude(), 1e-9);
        List<LocationProximityAlerts.Alert> alerts = phone.alerts();
        assertEquals(1, alerts.size());
        assertEquals(52.3702, alerts.get(0).latitude, 1e-9);
        assertEquals(4.8952, alerts.get(0).longitude, 1e-9);
        // The alert uses a 100 m radius around the stored fix.
        assertEquals(100f, alerts.get(0).radius, 0f);
        assertEquals("Device Location is set successfully. Status Monitoring and Open Door notification alerts are enabled.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Status Monitoring : Enabled", ((TextView) gateway.findViewById(R.id.status_monitoring)).getText().toString());
        assertEquals("true", LocationDBAdapter.isAlertEnable(GARAGE));
    }

    @Test
    public void leavingWithTheGarageLeftOpenAlertsTheUser() throws Exception {
        OnlineServer server = new OnlineServer();
        server.start();
        try {
            // The server account gets the first 16 bytes of the token, Base64-encoded; copyOf cuts
            // the 20-byte TOKEN to 16, while preferences hold the full string.
            server.account(ME, Base64.getEncoder().encodeToString(Arrays.copyOf(TOKEN.getBytes(), 16)));
            OnlineServer.Device garage = server.device(GARAGE, ME);
            garage.gateway = true;
            garage.doorStatus = 1; // open
            Context app = RuntimeEnvironment.getApplication();
            // The phone's line number is ME, the number the server account and device are
            // registered under.
            shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(ME);
            app.getSharedPreferences(SecuRemote.ISSKEYPREFS, Context.MODE_PRIVATE).edit().putString("securityToken", TOKEN).commit();
            setLocation(52.3702, 4.8952);
            runStartedService();

            goTo(52.3702, 4.8952);
            // 52.3800 - 52.3702 = 0.0098 degrees of latitude, about 1.09 km at 111 km per degree,
            // far past the 100 m radius.
            goTo(52.3800, 4.8952); // about 1 km north: the app asks the server how the garage is
            Intent alert = null;
            // The server answers on another thread, so the loop polls up to 300 times at 10 ms,
            // about 3 s, idling the main looper before each look for a started activity.
            for (int i = 0; i < 300 && alert == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
                alert = shadowOf((Application) app).getNextStartedActivity();
            }
            // server.received goes into the failure message, so a missing alert shows what the
            // server was sent.
            assertNotNull("no alert; the server got " + server.received, alert);
            assertEquals(ShowAlertDialog.class.getName(), alert.getComponent().getClassName());
            assertEquals("You forgot to close garage connected to " + GARAGE + ". Open SR Application to close garage.",
                    alert.getStringExtra("Msg"));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running.
            server.stop();
        }
    }

    @Test
    public void withMonitoringOffLeavingAndComingHomeOnlyMarkTheDevice() {
        SetLocationActivity gateway = setLocation(52.3702, 4.8952);
        gateway.findViewById(R.id.btnsetalert).performClick();
        Dialog monitoring = ShadowDialog.getLatestDialog();
        ((RadioButton) monitoring.findViewById(R.id.radioalertdisable)).setChecked(true);
        monitoring.findViewById(R.id.btnsavealert).performClick();
        assertEquals("Status Monitoring : Disabled", ((TextView) gateway.findViewById(R.id.status_monitoring)).getText().toString());
        runStartedService();

        goTo(52.3702, 4.8952);
        assertTrue(LocationService.locationAdapter.isDeviceInrange(GARAGE));
        goTo(52.3800, 4.8952); // about 1 km north
        assertFalse(LocationService.locationAdapter.isDeviceInrange(GARAGE));
        // Leaving the area with monitoring off puts nothing in out_RangeDeviceList, so no status
        // check follows.
        assertTrue(LocationService.out_RangeDeviceList.isEmpty());
        // 0.0001 degrees north and 0.0002 degrees east of the second fix, roughly 11 m and 14 m
        // from the stored place, about 18 m in all, so back inside the 100 m radius.
        goTo(52.3703, 4.8950);
        assertTrue(LocationService.locationAdapter.isDeviceInrange(GARAGE));
    }

    @Test
    public void afterABootTheServiceWatchesTheStoredPlacesAgain() {
        Context app = RuntimeEnvironment.getApplication();
        // The place goes straight into the database with no alert registered, so only the boot
        // path can add one.
        LocationDBAdapter places = new LocationDBAdapter(app).open();
        places.insertLocation("52.3702", "4.8952", GARAGE, "00:11:22:33:44:55");
        places.close();
        assertTrue(phone.alerts().isEmpty());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        // The boot receiver starts LocationService, and running it must register the stored place
        // again.
        runStartedService();

        List<LocationProximityAlerts.Alert> alerts = phone.alerts();
        assertEquals(1, alerts.size());
        assertEquals(52.3702, alerts.get(0).latitude, 1e-9);
        assertEquals(4.8952, alerts.get(0).longitude, 1e-9);
    }

    @Test
    public void doorLeftOpenAlertOpensTheAppOnThatDevice() {
        Application app = RuntimeEnvironment.getApplication();
        String door = DeviceListTest.DOOR;
        DeviceListTest.paired(app, GARAGE, "00:11:22:33:44:55", true);
        // The door is paired beside the garage and its place stored, so the alert concerns the
        // door rather than the garage.
        DeviceListTest.paired(app, door, "00:11:22:33:44:66", false);
        LocationDBAdapter places = new LocationDBAdapter(app).open();
        places.insertLocation("52.3702", "4.8952", door, "00:11:22:33:44:66");
        places.close();
        // Created directly instead of through runStartedService(), as no screen in this test
        // starts it.
        Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
        // a failed check for which the server gave no reason brings only the advice
        LocationService.pendingNotified = new Hashtable<>(Map.of("11", "fail:" + door + ":" + door + ":"));
        // Each pending entry is colon-separated: result, the door serial twice, then a reason;
        // getStatus() turns it into a started activity read back below.
        LocationService.getStatus();
        assertEquals("Please check your device status manually.", shadowOf(app).getNextStartedActivity().getStringExtra("Msg"));
        // the status check of the door, out of range, is back: the server reported it unlocked
        LocationService.pendingNotified = new Hashtable<>(Map.of("11", "success:" + door + ":" + door + ":noerror"));
        LocationService.getStatus();

        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(ShowAlertDialog.class.getName(), shown.getComponent().getClassName());
        ShowAlertDialog alert = Robolectric.buildActivity(ShowAlertDialog.class, shown).setup().get();
        assertEquals("You forgot to lock door connected to " + door + ". Open SR Application to lock door.",
                ((TextView) alert.findViewById(R.id.alertMsg)).getText().toString());
        // There is no OK button, and the back-key pair below leaves the alert running, so the
        // launch button is the way out.
        assertFalse(alert.findViewById(R.id.okBtn).isShown());
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        alert.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(alert.isFinishing());

        // Launch finishes the alert and starts SecuRemote, and the home screen built from that
        // intent must show the door and its unlock control.
        alert.findViewById(R.id.launchBtn).performClick();
        assertTrue(alert.isFinishing());
        SecuRemote home = Robolectric.buildActivity(SecuRemote.class, shadowOf(alert).getNextStartedActivity()).setup().get();
        assertEquals(door, ((TextView) home.findViewById(R.id.version_bar_name)).getText().toString());
        assertNotNull(home.findViewById(R.id.unlockDoor));
    }
}
