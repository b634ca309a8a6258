/*
 * Opens every activity in the manifest under each home device it is reached with, using the extras
 * its caller supplies, and checks that it shows a layout. A shadow on findViewById records each
 * app view id a screen looks up and does not find. SCREENS maps class names to the extras and the
 * home devices to use. The test first checks that SCREENS matches the manifest exactly, then for
 * each home stores the device, builds each screen in a try block and collects every failure for
 * one assertion at the end.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import com.pelmeren.securemote.dbhelper.BleDbHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.ForType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.function.Consumer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/**
 * Every activity in the manifest opens with its layout, given what its real caller gives it: the home device the
 * user has (none on a first run, a classic DOOR- or LIGHT- board, a RAS or SAF BLE lock), stored as pairing leaves
 * it and loaded by SecuRemote, and the extras the caller puts in its intent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreensTest.Lookups.class)
public class ScreensTest extends PhoneHost {

    /** The app's views that a screen looked up and its layout lacks. */
    static final List<String> MISSING = new ArrayList<>();

    /**
     * Replaces findViewById for every Activity during this test class.
     */
    @Implements(Activity.class)
    public static class Lookups extends ShadowActivity {
        @RealObject Activity real;

        @Implementation
        protected View findViewById(int id) {
            // The direct reflector runs the unshadowed method, so the lookup does not call back
            // into this shadow.
            View v = reflector(Direct.class, real).findViewById(id);
            // SecuRemote looks up the buttons of every home layout and uses those of the one it shows
            if (v == null && (id >>> 24) == 0x7f && !(real instanceof SecuRemote))
                MISSING.add(real.getClass().getSimpleName() + ":" + real.getResources().getResourceEntryName(id));
            return v;
        }
    }

    /**
     * direct = true makes reflector calls reach Activity's own code, not the shadow.
     */
    @ForType(value = Activity.class, direct = true)
    interface Direct {
        View findViewById(int id);
    }

    static final String FIRST = "", DOOR = "DOOR-1234ABCD", LIGHT = "LIGHT-1234ABCD",
            RAS = "RAS0000000000001", SAF = "SAF0000000000001";
    static final String[] ALL = {FIRST, DOOR, LIGHT, RAS, SAF};

    /**
     * The home devices a screen is opened with, and a callback that puts in its caller's extras or
     * sets statics just before the build.
     */
    static final class Row {
        final String[] homes;
        final Consumer<Intent> extras;
        Row(Consumer<Intent> extras, String... homes) { this.homes = homes; this.extras = extras; }
    }

    static final Map<String, Row> SCREENS = new LinkedHashMap<>();
    /**
     * Keyed by fully qualified class name so the key set can be compared with the manifest's
     * activity names. LinkedHashMap keeps insertion order, so SecuRemote is built first for every
     * home.
     */
    static void row(Class<?> c, Consumer<Intent> extras, String... homes) { SCREENS.put(c.getName(), new Row(extras, homes)); }
    static final Consumer<Intent> NONE = i -> { };

    // class -> what its caller puts in the intent (or sets before starting it), and the home devices it is opened with.
    // Nothing in the tree starts SearchingDevicesActivity, SettingsPickActivity or BarcodeScannerActivity.
    static {
        // SecuRemote runs for every home, and because it comes first it loads the home device that
        // later rows depend on.
        row(SecuRemote.class, NONE, ALL);
        row(WelcomeActivity.class, NONE, FIRST, DOOR);
        row(PairingDiscoveryActivity.class, i -> i.putExtra("DeviceName", "GARAGE-1234ABCD").putExtra("logicalName", "Garage"), FIRST);
        row(PairingSetupActivity.class, i -> i.putExtra(SecuRemote.EXTRA_DEVICE_NAME, "GARAGE-1234ABCD")
                .putExtra(SecuRemote.EXTRA_DEVICE_ADDRESS, "00:11:22:33:44:99").putExtra(SecuRemote.EXTRA_DEVICE_LOGICAL_NAME, "Garage"), DOOR);
        row(com.google.zxing.client.android.CaptureActivity.class, NONE, FIRST);
        row(SearchingDevicesActivity.class, NONE, FIRST);
        row(ChangeHomeDeviceActivity.class, NONE, DOOR, RAS);
        row(DeleteActivity.class, NONE, DOOR, RAS);
        row(RenameActivity.class, NONE, DOOR, RAS);
        row(HelpActivity.class, NONE, DOOR);
        row(HelpTopicActivity.class, i -> i.putExtra("errorCode", "3"), DOOR);
        row(RemoteActivity.class, NONE, DOOR);
        row(CameraFullScreen.class, NONE, DOOR);
        row(OLDSRSettingUser.class, NONE, DOOR);
        // DOOR: SecuRemote opens it when the board asks for a new admin PIN; LIGHT: the settings button
        row(SettingsActivity.class, i -> SecuRemote.force_admin_change = SecuRemote.home_screen_device_name.equals(DOOR), DOOR, LIGHT);
        row(SettingsPickActivity.class, NONE, DOOR);
        row(LockSettingsActivity.class, NONE, DOOR);
        row(LedScheduleActivity.class, NONE, LIGHT);
        row(LedDateTimeActivity.class, NONE, LIGHT);
        row(AuditTrailActivity.class, NONE, DOOR, RAS);
        row(SetLocationActivity.class, NONE, DOOR, RAS);
        row(BTUserPinSetting.class, NONE, DOOR, RAS);
        row(ChangeDeviceSerialNumber.class, NONE, DOOR, RAS);
        row(ShowAlertDialog.class, i -> i.putExtra("Msg", "You forgot to close the door").putExtra("status", "true")
                .putExtra("devName", DOOR), DOOR);
        row(NewUsersActivity.class, NONE, DOOR, RAS);
        row(UsersAddEditActivity.class, i -> i.putExtra(NewUsersActivity.EXTRA_USER_PHONE, "")
                .putExtra(NewUsersActivity.EXTRA_USER_DEVICE, mac(DOOR)).putExtra(NewUsersActivity.EXTRA_USER_ISEDIT, "false"), DOOR);
        row(InviteUser.class, NONE, RAS);
        row(EditInviteUser.class, i -> i.putExtra(NewUsersActivity.EXTRA_USER_NAME, "Ann")
                .putExtra(NewUsersActivity.EXTRA_USER_PHONE, "ABCDEFG").putExtra(NewUsersActivity.EXTRA_USER_DEVICE, mac(RAS)), RAS);
        row(AddKeyfob.class, NONE, RAS);
        row(SettingsForRas.class, NONE, RAS, SAF);
        row(SettingsSoundNotification.class, NONE, RAS);
        row(SettingsAbout.class, i -> i.putExtra("manufacture", "50656c6d6572656e").putExtra("model", "524153")
                .putExtra("hardware", "312e30").putExtra("software", "322e30"), RAS);
        row(SettingsMotionSensor.class, i -> i.putExtra("Motion", true).putExtra("ExteriorButton", false)
                .putExtra("IsAutoUnLock", true).putExtra("IsAutoLock", false), RAS);
        row(SettingsEmailNotification.class, NONE, RAS);
        row(SettingsSmartButton.class, NONE, RAS);
        row(SettingsProximityStatus.class, NONE, RAS);
        row(SafeUserPINSetting.class, NONE, SAF);
        row(com.welrano.main.BarcodeScannerActivity.class, NONE, DOOR);
    }

    @Test
    public void everyScreenInTheManifestOpens() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        TreeSet<String> manifest = new TreeSet<>();
        // Every activity the manifest declares must have a row, and every row must name a declared
        // activity.
        for (ActivityInfo ai : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_ACTIVITIES).activities)
            manifest.add(ai.name);
        assertEquals(manifest, new TreeSet<>(SCREENS.keySet()));
        // BLE is reported as present so the screens for RAS and SAF locks take their BLE paths.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true); // a phone with BLE
        // the button of the home layout SecuRemote shows for each home device
        Map<String, Integer> homeButton = Map.of(FIRST, R.id.garage_open_button, DOOR, R.id.unlockDoor,
                LIGHT, R.id.led_on, RAS, R.id.unlockDoor, SAF, R.id.safe_unlock_button);

        List<String> failed = new ArrayList<>();
        MISSING.clear();
        // Each home's device is added without removing earlier ones, and the preferences point at
        // the latest home.
        for (String home : ALL) {
            home(app, home);
            for (Map.Entry<String, Row> e : SCREENS.entrySet()) {
                if (!Arrays.asList(e.getValue().homes).contains(home)) continue;
                Class<? extends Activity> cls = Class.forName(e.getKey()).asSubclass(Activity.class);
                Intent intent = new Intent(app, cls);
                e.getValue().extras.accept(intent);
                String what = cls.getSimpleName() + " with home '" + home + "'";
                // Throwable is caught so one failing screen does not stop the rest; all failures
                // are reported together.
                try {
                    Activity a = Robolectric.buildActivity(cls, intent).setup().get();
                    // zxing's scanner is a stand-in with no screen: it answers at once and closes
                    boolean standIn = cls == com.google.zxing.client.android.CaptureActivity.class;
                    // Every real screen must put at least one view into the content frame.
                    assertTrue(what, standIn || ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount() > 0);
                    // Only the scanner finishes during setup; any other screen that finishes
                    // counts as a failure.
                    assertEquals(what, standIn, a.isFinishing());
                    if (a instanceof SecuRemote) {
                        // The button that belongs to the layout chosen for this home must be
                        // visible, which shows SecuRemote picked the right layout.
                        assertTrue(what, a.findViewById(homeButton.get(home)).isShown());
                        for (int id : new int[]{31, 35, 40, 45, 46}) { // the dialogs SecuRemote shows
                            // showDialog builds each dialog through the activity; it must be
                            // showing and is then dismissed so the next id starts clean.
                            a.showDialog(id);
                            Dialog d = ShadowDialog.getLatestDialog();
                            assertTrue(what + " dialog " + id, d.isShowing());
                            d.dismiss();
                        }
                    }
                } catch (Throwable t) {
                    failed.add(what + ": " + t);
                }
            }
        }
        assertTrue(failed.toString(), failed.isEmpty());
        // MISSING is compared as text, so its output lists every screen and view name in one
        // message.
        assertEquals("views looked up but not in the layout", "[]", MISSING.toString());
    }

    /**
     * The last digit is the serial's index in ALL, for example DOOR gives 00:11:22:33:44:01 and
     * RAS 00:11:22:33:44:03.
     */
    static String mac(String serial) { return "00:11:22:33:44:0" + Arrays.asList(ALL).indexOf(serial); }

    /** Stores the device as pairing leaves it and makes it the one SecuRemote loads as home; FIRST stores none. */
    private static void home(Context app, String serial) {
        if (serial.equals(FIRST)) return;
        String mac = mac(serial);
        // RAS and SAF locks go into the BLE helper as a new device with a MAC and marked paired.
        // Classic boards are stored through DeviceListTest.paired.
        if (serial.startsWith("RAS") || serial.startsWith("SAF")) {
            // The cast assumes the app runs with securemoteapp as its Application class, which
            // owns the BLE helper.
            BleDbHelper db = ((securemoteapp) app).getDbhelper();
            db.insertNewDevice(serial, serial);
            db.setDeviceMacAddress(mac, serial);
            db.updateConnectedDeviceIsPaired(1, "ABCDEFG", serial);
        } else {
            DeviceListTest.paired(app, serial, mac, false);
        }
        // first_time false and the home_screen_* keys make SecuRemote load this device as home;
        // device_number gives the app a phone number.
        app.getSharedPreferences(SecuRemote.ISSKEYPREFS, Context.MODE_PRIVATE).edit().putBoolean("first_time", false)
                .putString("device_number", "15551234567")
                .putString("home_screen_device_name", serial).putString("home_screen_device_mac", mac).commit();
    }
}
