/*
 * Tests the device list reached from the home screen: choosing a home device, deleting the home
 * device, and renaming a device. Before each test the app's static database and service links are
 * cleared. Each test then stores two paired boards straight into the device database and shared
 * preferences, builds the home screen and follows its started intent to the list. The Delete and
 * Rename screens are opened from the list and a row is picked by serial number. The list then
 * receives that screen's result so its rows can be re-read.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest extends PhoneHost {
    /**
     * The two serials each test stores; a device's alias equals its serial until it is renamed.
     */
    static final String GARAGE = "GARAGE-1234ABCD", DOOR = "DOOR-5678ABCD";

    /** Stores a classic board as pairing leaves it; the home one is the device SecuRemote loads. */
    static void paired(Context app, String serial, String mac, boolean home) {
        // Fields filled as pairing leaves them, with 1234 as both the admin and the Bluetooth PIN.
        DeviceInfo d = new DeviceInfo();
        d.setName(serial);
        d.setAddr(mac);
        d.setAlias(serial);
        d.setAdminPasswd("1234");
        d.setBtPin("1234");
        d.setType("local");
        DeviceDBAdapter devices = new DeviceDBAdapter(app).open();
        devices.insertEntry(d);
        devices.close();
        // Only the home device writes preferences: first_time off, a phone number, and its name
        // and address as the home device the home screen opens on.
        if (home)
            app.getSharedPreferences(SecuRemote.ISSKEYPREFS, Context.MODE_PRIVATE).edit().putBoolean("first_time", false)
                    .putString("device_number", "15551234567")
                    .putString("home_screen_device_name", serial).putString("home_screen_device_mac", mac).commit();
    }

    /**
     * A new app process: the app's static links to databases and services start empty. (Robolectric keeps the
     * app's statics from test to test, still pointing at the data folder of an earlier test.)
     */
    static void freshProcess() {
        LocationService.locationAdapter = null;
        LocationService.loc_onlineComm = null;
        LocationService.out_RangeDeviceList.clear();
        LocationService.isRegionMonitoring = false;
        DeviceDBAdapter.gat_instHash.clear();
        SecuRemote.GW_thread = false;
        SecuRemote.pendingInstid = null;
        SecuRemote.camdbAdapter = null;
        SecuRemote.deviceAdapter = null;
        SecuRemote.online = null;
    }

    @Before
    public void newProcess() {
        freshProcess();
    }

    /**
     * Kept so the choosing test can hand the list's result back to the home screen through the
     * intent it started.
     */
    private ActivityController<SecuRemote> home;
    private ShadowActivity.IntentForResult toDevices;

    /** A garage and a door lock are paired; the home screen's device button opens the device list. */
    private ChangeHomeDeviceActivity deviceList(String homeDevice) {
        Context app = RuntimeEnvironment.getApplication();
        // Both boards are stored in every test, and only the one named becomes home.
        paired(app, GARAGE, "00:11:22:33:44:55", homeDevice.equals(GARAGE));
        paired(app, DOOR, "00:11:22:33:44:66", homeDevice.equals(DOOR));
        home = Robolectric.buildActivity(SecuRemote.class).setup();
        home.get().findViewById(R.id.btnHomeDevices).performClick();
        toDevices = shadowOf(home.get()).getNextStartedActivityForResult();
        return Robolectric.buildActivity(ChangeHomeDeviceActivity.class, toDevices.intent).setup().get();
    }

    private static List<String> aliases(ChangeHomeDeviceActivity list) {
        List<String> shown = new ArrayList<>();
        ListAdapter rows = list.getListView().getAdapter();
        for (int i = 0; i < rows.getCount(); i++)
            shown.add(((TextView) rows.getView(i, null, list.getListView()).findViewById(R.id.alias)).getText().toString());
        return shown;
    }

    /** Taps the row whose text contains the serial in a Delete/Rename list and returns the dialog it opens. */
    private static Dialog pick(Activity a, String serial) {
        ListView list = a.findViewById(R.id.lv_paired_devices);
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().contains("Serial Number: " + serial)) {
                // Clicks through the ListView itself so its item click listener runs with that
                // row's view and position.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return ShadowDialog.getLatestDialog();
            }
        throw new AssertionError(serial + " not listed");
    }

    private Activity opened(int button, Class<? extends Activity> screen, ChangeHomeDeviceActivity list) {
        list.findViewById(button).performClick();
        ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
        // Fails at once when the button starts some other screen.
        assertEquals(screen.getName(), started.intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started.intent).setup().get();
    }

    @Test
    public void choosingADeviceMakesItTheHomeDevice() {
        ChangeHomeDeviceActivity list = deviceList(GARAGE);
        // Both stored devices are listed by alias, the garage first.
        assertEquals(List.of(GARAGE, DOOR), aliases(list));
        ListView rows = list.getListView();
        // Picks the door row; the list is expected to finish at once.
        rows.performItemClick(rows.getAdapter().getView(1, null, rows), 1, 1);
        assertTrue(list.isFinishing());
        // Hands the list's result to the home screen, which must then show the door's unlock
        // layout and name and keep it as the home device.
        shadowOf(home.get()).receiveResult(toDevices.intent, shadowOf(list).getResultCode(), null);
        assertNotNull(home.get().findViewById(R.id.unlockDoor));
        assertEquals(DOOR, ((TextView) home.get().findViewById(R.id.version_bar_name)).getText().toString());
        assertEquals(DOOR, SecuRemote.getPreference("home_screen_device_name", home.get()));
    }

    @Test
    public void deletingTheHomeDeviceRemovesItsDataAndMovesHomeToTheOtherDevice() {
        Context app = RuntimeEnvironment.getApplication();
        ChangeHomeDeviceActivity list = deviceList(DOOR);
        // A camera setting and a location are stored for the door so the test can show that the
        // delete removes them.
        CamInfo cam = new CamInfo();
        cam.setCamstatus("on");
        SecuRemote.camdbAdapter.open();
        SecuRemote.camdbAdapter.insertCamSetting(cam, DOOR);
        SecuRemote.camdbAdapter.close();
        LocationService.locationAdapter.open();
        LocationService.locationAdapter.insertLocation("52.37", "4.89", DOOR, "00:11:22:33:44:66");
        LocationService.locationAdapter.close();

        Activity delete = opened(R.id.btnDeleteDevice, DeleteActivity.class, list);
        // Confirms the deletion of the door, which is the home device here.
        pick(delete, DOOR).findViewById(R.id.btnSave).performClick();
        assertEquals("The device was successfully deleted.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The door's camera row and location are gone, and home has moved to the garage.
        assertNull(SecuRemote.camdbAdapter.getcamParam(DOOR));
        assertNull(LocationDBAdapter.getLocation(DOOR));
        assertEquals(GARAGE, SecuRemote.home_screen_device_name);

        // Delivers the delete screen's result to the list before its rows are read again.
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(delete).getResultCode(), null);
        assertEquals(List.of(GARAGE), aliases(list));
    }

    @Test
    public void renamingCleansTheNameAndListsTheDeviceUnderIt() {
        ChangeHomeDeviceActivity list = deviceList(GARAGE);
        Activity rename = opened(R.id.btnRenameDevice, RenameActivity.class, list);
        Dialog named = pick(rename, GARAGE);
        ((EditText) named.findViewById(R.id.txtNewAlias)).setText("Back gate!");
        named.findViewById(R.id.btnSave).performClick();
        assertEquals("The device was successfully renamed but invalid symbols were omitted from the device alias.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), shadowOf(rename).getResultCode(), null);
        assertEquals(List.of("BACKGATE", DOOR), aliases(list));
    }
}
