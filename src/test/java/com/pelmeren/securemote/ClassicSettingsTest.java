/*
 * Exercises the classic boards' settings screens, the LED schedule and clock screens, the user
 * edit screen's timeout, and the device list's query-all and version exchange, by clicking through
 * real activities built with Robolectric. Each test registers one or more ClassicBoard objects,
 * pairs through the shared ClassicJobsTest fixture, and then opens each screen by capturing the
 * intent the previous screen started and building that activity from it. Assertions read the
 * board's fields, the app's static SecuRemote state, stored DeviceInfo rows, and shown dialogs or
 * toasts. The static helpers at the end find list rows by label, enter the admin PIN, drive time
 * pickers and read rendered rows.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmeren.standin.ClassicBoard;
import com.pelmeren.standin.ClassicBoardSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static com.pelmeren.securemote.ClassicJobsTest.alertAfter;
import static com.pelmeren.securemote.ClassicJobsTest.idle;
import static com.pelmeren.securemote.ClassicJobsTest.runFor;
import static com.pelmeren.securemote.ClassicJobsTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The classic boards' settings screens, the device list's query-all and its version exchange, driven through the
 * app against ClassicBoard stand-ins (pairing and the waits are ClassicJobsTest's).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassicBoardSocket.class)
public class ClassicSettingsTest extends PhoneHost {

    /**
     * Reused for its phone setup, pairing, waits and board shutdown, so these tests share one
     * Bluetooth fixture; pair copies that fixture's home screen into home.
     */
    final ClassicJobsTest jobs = new ClassicJobsTest();
    SecuRemote home;

    @Before
    public void phone() {
        jobs.phoneWithBluetooth();
        // Emptied before each test so no test starts with a PIN already entered;
        // ownerTurnsDiscoveryOffAndOn sets it on purpose so that no PIN prompt comes up.
        SecuRemote.cached_admin_passwd = "";
    }

    @After
    public void off() {
        // Turns the boards off so neither a board nor an open link carries over into the next
        // test.
        jobs.boardsOff();
    }

    /**
     * Pairs through the shared fixture and keeps the home screen it leaves open, which
     * settingsMenu, scheduleScreen and deviceList click on.
     */
    void pair(ClassicBoard board) {
        jobs.pair(board);
        home = jobs.home;
    }

    @Test
    public void ownerChangesTheAdminPin() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        pair(door);
        Activity settings = opened(settingsMenu(), "Security Settings", SettingsActivity.class);
        // The PIN prompt comes up only after the board has answered, so adminPin waits for a new
        // dialog before it types 1234 and confirms.
        adminPin(() -> tap(settings, "Change Administrative PIN"));
        // The latest dialog after the PIN has been accepted is the change-PIN form.
        Dialog change = ShadowDialog.getLatestDialog();
        ((EditText) change.findViewById(R.id.txtNewPasswd)).setText("5678");
        ((EditText) change.findViewById(R.id.txtNewPasswdConfirm)).setText("5678");
        AlertDialog done = alertAfter(() -> change.findViewById(R.id.btnSave).performClick());
        assertEquals("Setting Changed", shadowOf(done).getTitle());
        // The new PIN must reach both the board and the stored device row, while the Bluetooth PIN
        // stays as it was at pairing.
        assertEquals("5678", door.adminPass);
        assertEquals("5678", storedDevice(door).getAdminPasswd());
        assertEquals("1234", storedDevice(door).getBtPin());
    }

    @Test
    public void silentBoardDuringASettingsChangeOffersABluetoothReset() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        pair(door);
        // From here on the board takes requests without answering, so the range check run before
        // the settings change times out.
        door.answering = false;
        tap(opened(settingsMenu(), "Security Settings", SettingsActivity.class), "Change Administrative PIN");
        runFor(7); // the range check's 6 s timeout
        // The test only checks that the home screen's dialog 31 is showing once the range check
        // has given up.
        assertTrue(shadowOf(home).getDialogById(31).isShowing());
    }

    @Test
    public void ownerTurnsDiscoveryOffAndOn() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        pair(door);
        Activity settings = opened(settingsMenu(), "Security Settings", SettingsActivity.class);
        SecuRemote.cached_admin_passwd = "1234"; // entered earlier on this screen
        // Runs twice, first disabling and then enabling discovery, so the board's discoverable
        // flag is checked after each change.
        for (int b : new int[] { R.id.btnDisable, R.id.btnEnable }) {
            // Remembered so the wait below can tell when the choice dialog has taken its place as
            // the latest dialog.
            Dialog before = ShadowDialog.getLatestDialog();
            tap(settings, "Bluetooth\u00AE Discovery");
            waitFor(() -> ShadowDialog.getLatestDialog() != before); // after the board answered the range check
            Dialog choice = ShadowDialog.getLatestDialog();
            assertEquals("Setting Changed", shadowOf(alertAfter(() -> choice.findViewById(b).performClick())).getTitle());
            // After Disable the flag must be false, and after Enable it must be true.
            assertEquals(b == R.id.btnEnable, door.discoverable);
        }
    }

    @Test
    public void autoLockChangesOnTheLockAndInTheList() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        pair(door);
        SecuRemote.set_locktype = 2; // as the lock's last status reported it
        Activity lock = opened(settingsMenu(), "Device Settings", LockSettingsActivity.class);
        // Locking type 2 reads Mechanical Only in the list and sits at spinner position 1 in the
        // dialog, so the type and the spinner index differ by one.
        assertEquals("Mechanical Only", value(lock, "Locking Type"));
        tap(lock, "Locking Type"); // the dialog starts on the lock's own type
        assertEquals(1, ((Spinner) ShadowDialog.getLatestDialog().findViewById(R.id.spnTypes)).getSelectedItemPosition());
        tap(lock, "AutoLock Activation");
        Dialog seconds = ShadowDialog.getLatestDialog();
        ((Spinner) seconds.findViewById(R.id.spnMins)).setSelection(3); // 30
        // The list's value is polled rather than read at once, because it changes only after the
        // save round trip.
        seconds.findViewById(R.id.btnOK).performClick();
        waitFor(() -> "30 seconds".equals(value(lock, "AutoLock Activation")));
        // The board holds the delay as a plain number of seconds, matching the 30 chosen in the
        // spinner.
        assertEquals(30, door.autolock);
    }

    @Test
    public void weekdayLightScheduleIsSaved() {
        ClassicBoard light = new ClassicBoard("LIGHT-1A2B3C4D", "00:11:22:33:44:03").register();
        // Seeds the weekday entry: the test expects byte 1 to be the brightness (60 shows as 60%)
        // and bytes 2 to 5 to be the on and off hour and minute, here 19:00 and 23:30.
        System.arraycopy(new byte[] { 1, 60, 19, 0, 23, 30 }, 0, light.schedule, 0, 6);
        pair(light);
        LedScheduleActivity schedule = scheduleScreen();
        TextView pct = schedule.findViewById(R.id.led_pct);
        waitFor(() -> "60%".equals(pct.getText().toString())); // the board's weekday brightness
        ((SeekBar) schedule.findViewById(R.id.seekbar)).setProgress(70); // brightness alone keeps the times
        schedule.findViewById(R.id.btnSaveSchedule).performClick();
        waitFor(() -> "Schedule Changed".equals(ShadowToast.getTextOfLatestToast()));
        // Only byte 1 changed, from 60 to 70; the times 19:00 and 23:30 came back unchanged.
        assertArrayEquals(new byte[] { 1, 70, 19, 0, 23, 30 }, Arrays.copyOf(light.schedule, 6));
        // Cleared so the next wait cannot match the toast left by the first save.
        ShadowToast.reset();
        schedule.findViewById(R.id.weekdayOn).performClick(); // schedule on, new times and brightness
        pickTime(schedule.findViewById(R.id.btnWeekdayOn), 6, 15);
        pickTime(schedule.findViewById(R.id.btnWeekdayOff), 7, 45);
        ((SeekBar) schedule.findViewById(R.id.seekbar)).setProgress(80);
        schedule.findViewById(R.id.btnSaveSchedule).performClick();
        waitFor(() -> "Schedule Changed".equals(ShadowToast.getTextOfLatestToast()));
        // The whole twelve-byte schedule is compared now: the weekday entry holds 80% from 6:15 to
        // 7:45, and the last six bytes stay zero.
        assertArrayEquals(new byte[] { 1, 80, 6, 15, 7, 45, 0, 0, 0, 0, 0, 0 }, light.schedule);
    }

    @Test
    public void unsetLightClockTakesThePhonesDateAndKeepsTheSchedule() {
        ClassicBoard light = new ClassicBoard("LIGHT-1A2B3C4D", "00:11:22:33:44:03").register();
        // Only the first schedule byte is set, so the test can check that the date save leaves it
        // in the app's cached schedule.
        light.schedule[0] = 1;
        pair(light);
        Activity clock = opened(settingsMenu(), "Set LED Date/Time", LedDateTimeActivity.class);
        // Saving waits for the toast that reports the board's current time, which shows the
        // screen's first read has ended.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Device Time: "));
        clock.findViewById(R.id.btnSaveDateTime).performClick();
        waitFor(() -> "Date/Time Changed".equals(ShadowToast.getTextOfLatestToast()));
        // The date button is built from the board's new clock bytes: byte 1, then byte 2, then
        // 2000 plus byte 0 as the year.
        assertEquals(((TextView) clock.findViewById(R.id.btnSetDate)).getText().toString(),
                "Set Custom Date: " + light.clock[1] + "/" + light.clock[2] + "/" + (2000 + light.clock[0]));
        // A year byte above 12 means a year after 2012 reached the board, taken from the phone's
        // date.
        assertTrue(light.clock[0] > 12);
        assertArrayEquals(light.schedule, SecuRemote.set_led_schedule); // the cache the schedule screen shows
    }

    @Test
    public void ledScreensGiveUpOnASilentLight() {
        ClassicBoard light = new ClassicBoard("LIGHT-1A2B3C4D", "00:11:22:33:44:03").register();
        pair(light);
        // Pairing took place while the light answered; from here on its requests go unanswered.
        light.answering = false;
        scheduleScreen();
        runFor(10); // the query's 9 s timeout
        assertTrue(told("Timeout setting LED device schedule"));
        // Both pending fields back at 999 and the link closed is the resting state this test waits
        // for before opening the second screen.
        waitFor(() -> SecuRemote.pendingRead == 999 && SecuRemote.pendingRequest == 999
                && SecuRemote.conWrapper.isDeviceClosed());
        runFor(1); // the link's close has ended
        // The date/time screen gets the same silent board and must give up with its own message.
        opened(settingsMenu(), "Set LED Date/Time", LedDateTimeActivity.class);
        runFor(10);
        assertTrue(told("Timeout setting LED device time/date"));
        waitFor(() -> SecuRemote.pendingRead == 999 && SecuRemote.pendingRequest == 999);
    }

    @Test
    public void userScreenGivesUpOnASilentLock() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        // Adds the Guest user whose row is picked below.
        door.user("Guest", "15559876543", 4, "guest@example.com");
        pair(door);
        NewUsersActivity users = jobs.usersScreen();
        // Silenced only after the users screen has loaded its list, so only the edit screen's
        // request goes unanswered.
        door.answering = false;
        shadowOf(users.lvUsers).performItemClick(ClassicJobsTest.row(users, "Guest\nUnlimited *"));
        // Builds the edit screen from the intent the row tap started; its e-mail request is the
        // one left waiting.
        Robolectric.buildActivity(UsersAddEditActivity.class, shadowOf(users).getNextStartedActivityForResult().intent)
                .setup();
        runFor(21); // the e-mail request's 20 s timeout
        // Only the pending fields are checked: after the timeout they must return to 999 rather
        // than stay set.
        waitFor(() -> SecuRemote.pendingRead == 999 && SecuRemote.pendingRequest == 999);
    }

    @Test
    public void ownerSetsTheGarageTypeOfAGate() {
        ClassicBoard gate = new ClassicBoard("GATE-1A2B3C4D", "00:11:22:33:44:02").register();
        pair(gate);
        SecuRemote.savePreference("version_" + gate.address, "24.1.7", home); // from an earlier version exchange
        Activity settings = opened(settingsMenu(), "Security Settings", SettingsActivity.class);
        // The admin PIN is entered after tapping Garage Type, and only then do the type buttons
        // come up.
        adminPin(() -> tap(settings, "Garage Type"));
        // btnGT2 picks garage type 2, which both the board and the app's static field must then
        // hold.
        ShadowDialog.getLatestDialog().findViewById(R.id.btnGT2).performClick();
        waitFor(() -> "Lock Setting Updated".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(2, gate.gateType);
        assertEquals(2, SecuRemote.set_gatetype);
    }

    @Test
    public void queryAllShowsEachBoardAndGivesUpOnASilentOne() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        ClassicBoard garage = new ClassicBoard("GARAGE-1A2B3C4D", "00:11:22:33:44:02").register();
        // The garage stays silent, so its row must end at n/a while the door's row reports locked.
        garage.answering = false;
        pair(door);
        // The garage is only stored as paired; it is not made the home device.
        DeviceListTest.paired(home, garage.serial, garage.address, false);
        ChangeHomeDeviceActivity list = deviceList();
        list.findViewById(R.id.btnQueryDevices).performClick();
        // the app pauses 2 s before each board and waits for the silent one until its operation timeout
        long end = System.currentTimeMillis() + 15000;
        // Advances one second at a time until the door's row reads locked or 15 real seconds have
        // passed, so a hang fails on the assertions below instead of looping.
        while (!"locked".equals(row(list, 0, R.id.stat)) && System.currentTimeMillis() < end)
            runFor(1);
        // The door, the paired home device, is expected in row 0 and the garage in row 1.
        assertEquals(door.serial, row(list, 0, R.id.name));
        assertEquals("locked", row(list, 0, R.id.stat));
        assertEquals("n/a", row(list, 1, R.id.stat));
    }

    @Test
    public void queryAllShowsAGuardianGaragesAndALightsState() {
        ClassicBoard light = new ClassicBoard("LIGHT-1A2B3C4D", "00:11:22:33:44:03").register();
        ClassicBoard garage = new ClassicBoard("GARAGE-1A2B3C4D", "00:11:22:33:44:02").register();
        garage.version = "20.1.3";
        pair(light);
        // Set after pairing, so only the query can report these states.
        light.ledOn = garage.open = true;
        DeviceListTest.paired(home, garage.serial, garage.address, false);
        // Saves the garage's version under version_ plus its address, the key the exchange tests
        // read, so the query has it without a new exchange.
        SecuRemote.savePreference("version_" + garage.address, garage.version, home);
        ChangeHomeDeviceActivity list = deviceList();
        list.findViewById(R.id.btnQueryDevices).performClick();
        long end = System.currentTimeMillis() + 15000; // the app pauses 2 s before each board
        // Loops while the garage row still reads n/a; the light's row 0 is checked afterwards.
        while ("n/a".equals(row(list, 1, R.id.stat)) && System.currentTimeMillis() < end)
            runFor(1);
        assertEquals("on", row(list, 0, R.id.stat));
        assertEquals("open", row(list, 1, R.id.stat));
    }

    @Test
    public void firstPairingSwapsVersionsAndAGateListsItsGarageType() {
        ClassicBoard gate = new ClassicBoard("GATE-1A2B3C4D", "00:11:22:33:44:02").register();
        // The version the board gives in the exchange that follows its first pairing.
        gate.version = "24.1.7";
        pair(gate);
        // The exchange stores the board's version under version_ plus its address.
        waitFor(() -> "24.1.7".equals(SecuRemote.getPreference("version_" + gate.address, home)));
        // The app's own version goes the other way, and the board keeps it in appVersion.
        assertEquals(SecuRemote.old_version, gate.appVersion);
        // Passes only if the settings list offers Garage Type for this gate, since tap throws when
        // a label is missing.
        adminPin(() -> tap(opened(settingsMenu(), "Security Settings", SettingsActivity.class), "Garage Type"));
    }

    @Test
    public void pairingFromTheDeviceListSwapsVersions() {
        // A door is paired first so the home screen and its device list exist; the gate is then
        // paired from the list.
        pair(new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register());
        ClassicBoard gate = new ClassicBoard("GATE-1A2B3C4D", "00:11:22:33:44:02").register();
        gate.version = "24.1.7";
        ChangeHomeDeviceActivity list = deviceList();
        // Each step starts the next screen for a result; the test builds that screen from the
        // captured intent and hands its result back to the list.
        list.findViewById(R.id.btnPairDevice).performClick();
        IntentForResult w = shadowOf(list).getNextStartedActivityForResult();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, w.intent).setup().get();
        ((EditText) welcome.findViewById(R.id.edtSerialNumber)).setText(gate.serial);
        welcome.findViewById(R.id.btnsavedevice).performClick();
        // Handing the welcome screen's result back makes the list start discovery next.
        shadowOf(list).receiveResult(w.intent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
        IntentForResult d = shadowOf(list).getNextStartedActivityForResult();
        Activity disc = Robolectric.buildActivity(PairingDiscoveryActivity.class, d.intent).setup().get();
        // Runs the boards' inquiry so the discovery screen can find the gate, then lets the queued
        // work finish.
        ClassicBoard.inquiry();
        idle();
        shadowOf(list).receiveResult(d.intent, shadowOf(disc).getResultCode(), shadowOf(disc).getResultIntent());
        IntentForResult s = shadowOf(list).getNextStartedActivityForResult();
        Activity setup = Robolectric.buildActivity(PairingSetupActivity.class, s.intent).setup().get();
        waitFor(setup::isFinishing);
        // The link in use now; the wait below needs a different one to show that the app opened a
        // new link.
        BluetoothServices link = SecuRemote.conWrapper.btServices;
        ClassicBoard.clearAll(); // out of range a moment as the pairing screen closes: the version needs a new link
        gate.register();
        waitFor(() -> SecuRemote.conWrapper.btServices != link && SecuRemote.pendingRead == 999
                && SecuRemote.pendingRequest == 999); // the app has closed its end
        // The list gets the setup result only now, and this leads to the version exchange checked
        // next.
        shadowOf(list).receiveResult(s.intent, shadowOf(setup).getResultCode(), null);
        waitFor(() -> "24.1.7".equals(SecuRemote.getPreference("version_" + gate.address, list)));
        assertEquals(SecuRemote.old_version, gate.appVersion);
    }

    /** Home screen's settings button: the settings menu (LIGHT-: the security settings themselves). */
    Activity settingsMenu() {
        home.findViewById(R.id.home_bottom_row_settings).performClick();
        Intent i = shadowOf(home).getNextStartedActivityForResult().intent;
        // A LIGHT home device opens SettingsActivity directly; any other opens OLDSRSettingUser,
        // the menu the tests pick screens from.
        Class<? extends Activity> c = SecuRemote.home_screen_device_name.startsWith("LIGHT") ? SettingsActivity.class
                : OLDSRSettingUser.class;
        return Robolectric.buildActivity(c, i).setup().get();
    }

    /**
     * Opens the LED schedule screen from the home screen's scheduling button.
     */
    LedScheduleActivity scheduleScreen() {
        home.findViewById(R.id.home_bottom_row_scheduling).performClick();
        return Robolectric.buildActivity(LedScheduleActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
    }

    /**
     * Opens the device list from the home screen's devices button.
     */
    ChangeHomeDeviceActivity deviceList() {
        home.findViewById(R.id.btnHomeDevices).performClick();
        return Robolectric.buildActivity(ChangeHomeDeviceActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Taps a row of a settings list and builds the screen it starts. */
    static <T extends Activity> T opened(Activity menu, String label, Class<T> screen) {
        tap(menu, label);
        Intent i = shadowOf(menu).getNextStartedActivity();
        // Fails here if the label started some other screen, instead of later on a missing view.
        assertEquals(screen.getName(), i.getComponent().getClassName());
        return Robolectric.buildActivity(screen, i).setup().get();
    }

    /**
     * Clicks the settings row whose text equals the label, or throws an AssertionError when no row
     * matches.
     */
    static void tap(Activity a, String label) {
        ListView list = a.findViewById(R.id.setting_for_ras_list);
        for (int i = 0; i < list.getCount(); i++)
            if (list.getItemAtPosition(i).equals(label)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        throw new AssertionError(label + " not listed");
    }

    static String value(Activity a, String label) {
        ListView list = a.findViewById(R.id.setting_for_ras_list);
        // Looks up the label's position in the lock screen's deviceSetting labels and renders that
        // row fresh, so the value is read even for a row off screen; the cast throws for any
        // screen but LockSettingsActivity.
        int i = Arrays.asList(LockSettingsActivity.class.cast(a).deviceSetting).indexOf(label);
        return ((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.ras_setting_inflate_txtValue))
                .getText().toString();
    }

    /** Does what asks for the admin PIN (after the board answered the range check) and enters it. */
    static void adminPin(Runnable action) {
        // The wait below ends only when a different dialog has become the latest, which is the PIN
        // prompt.
        Dialog before = ShadowDialog.getLatestDialog();
        action.run();
        waitFor(() -> ShadowDialog.getLatestDialog() != before);
        Dialog pin = ShadowDialog.getLatestDialog();
        ((EditText) pin.findViewById(R.id.txtAdminPasswd)).setText("1234");
        pin.findViewById(R.id.btnOK).performClick();
    }

    /**
     * Opens the time picker behind a schedule button, sets the hour and minute and confirms with
     * its positive button.
     */
    static void pickTime(TextView button, int hour, int minute) {
        button.performClick();
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
    }

    static DeviceInfo storedDevice(ClassicBoard b) {
        // Opens the app's shared adapter just for this read and closes it again afterwards.
        SecuRemote.deviceAdapter.open();
        DeviceInfo d = SecuRemote.deviceAdapter.getEntry(b.address);
        SecuRemote.deviceAdapter.close();
        return d;
    }

    /** An alert told the user this (closing the link may bring a socket alert after it). */
    static boolean told(String message) {
        // Searches every shown dialog rather than the latest one, because another alert may come
        // up after the one looked for.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return true;
        return false;
    }

    /**
     * Renders row i of the device list fresh and returns the text of one of its views, such as the
     * name or state.
     */
    static String row(ChangeHomeDeviceActivity list, int i, int view) {
        ListView l = list.getListView();
        return ((TextView) l.getAdapter().getView(i, null, l).findViewById(view)).getText().toString();
    }
}
