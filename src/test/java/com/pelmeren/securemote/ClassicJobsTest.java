/*
 * Exercises the classic Bluetooth board jobs, pairing, door, garage, gate, light, users and
 * failures, through the app's own activities, with registered ClassicBoard objects answering over
 * the shadowed socket. Robolectric starts no activity by itself, so the helpers chain them:
 * startPairing builds each screen from the intent the previous one asked for and passes results
 * back with receiveResult, and pair waits for setup to finish and returns to the home screen kept
 * in the home field. The app keeps its link and request state in SecuRemote statics, so setup and
 * teardown reset those and wait for the old connection to close. The app's link threads do the
 * work, so waitFor and runFor alternate main-looper idling with short real sleeps.
 */
package com.pelmeren.securemote;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import com.pelmeren.standin.ClassicBoard;
import com.pelmeren.standin.ClassicBoardSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The classic (RFCOMM) board jobs driven through the app against ClassicBoard stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassicBoardSocket.class)
public class ClassicJobsTest extends PhoneHost {

    /**
     * The phone's number as the tests expect the app to store it: the line number set below with a
     * leading 1.
     */
    static final String MY_PHONE = "15551234567";
    /**
     * Set by startPairing, together with the two fields below, so later steps can click on the
     * home screen and hand the pairing screen's result back to it.
     */
    SecuRemote home;
    IntentForResult setupRequest;
    Activity setup;

    @Before
    public void phoneWithBluetooth() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone-state and phone-number permissions let the app read the line number set on the
        // next line.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        shadowOf(app.getSystemService(TelephonyManager.class)).setLine1Number("5551234567");
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // the app keeps its link and request state in statics, which outlive an earlier test's activities
        SecuRemote.conWrapper = null;
        // 999 is the value both request fields return to when nothing is pending, as
        // ownerDeletesANotifiedUserWithoutEmail waits for, so each test starts from it.
        SecuRemote.pendingRequest = SecuRemote.pendingRead = 999;
        SecuRemote.currentActivity = SecuRemote.class;
        OnlineComm.is_online = false;
        SecuRemote.isSRGatwaypopuped = false;
    }

    @After
    public void boardsOff() {
        // Boards are cleared first; then, if a connection is left, the test waits up to waitFor's
        // five seconds for it to report closed, so its threads do not reach into the next test.
        ClassicBoard.clearAll();
        if (SecuRemote.conWrapper != null)
            waitFor(SecuRemote.conWrapper::isDeviceClosed);
        SecuRemote.conWrapper = null;
        SecuRemote.pendingRequest = SecuRemote.pendingRead = 999;
    }

    @Test
    public void pairingStoresTheDeviceAndItsUsers() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        door.user("Guest", "15559876543", 1, "");
        // The board's Bluetooth PIN must reappear in the device record stored by pairing.
        door.btPin = "7788";
        pair(door);
        assertEquals("DOOR-1A2B3C4D", SecuRemote.home_screen_device_name);
        assertNotNull(home.findViewById(R.id.unlockDoor));
        SecuRemote.deviceAdapter.open();
        assertEquals("7788", SecuRemote.deviceAdapter.getEntry(door.address).getBtPin());
        SecuRemote.deviceAdapter.close();
        SecuRemote.dbAdapter.open();
        // Pairing records this phone as the board's Administrator under MY_PHONE and copies the
        // board's existing Guest.
        assertEquals("Administrator", SecuRemote.dbAdapter.getEntry2(door.address, MY_PHONE).getName());
        assertEquals("Guest", SecuRemote.dbAdapter.getEntry2(door.address, "15559876543").getName());
        SecuRemote.dbAdapter.close();
    }

    @Test
    public void doorUnlocksAndLocksFromTheHomeScreen() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        pair(door);
        home.findViewById(R.id.unlockDoor).performClick();
        // The status button's image is compared by resource id, so the test checks what the app
        // displays, then the board's own state.
        waitFor(() -> statusImage() == R.drawable.home_door_unlocked);
        assertFalse(door.locked);
        home.findViewById(R.id.lockDoor).performClick();
        waitFor(() -> statusImage() == R.drawable.home_door_locked);
        assertTrue(door.locked);
    }

    @Test
    public void statusShowsTheBoardsDoorState() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        pair(door);
        home.findViewById(R.id.btnHomeStatus).performClick();
        // The first status query shows locked, the board's starting state.
        waitFor(() -> statusImage() == R.drawable.home_door_locked);
        door.locked = false; // turned by hand
        home.findViewById(R.id.btnHomeStatus).performClick();
        waitFor(() -> statusImage() == R.drawable.home_door_unlocked);
    }

    @Test
    public void garageOpensAndClosesFromTheHomeScreen() {
        ClassicBoard garage = new ClassicBoard("GARAGE-1A2B3C4D", "00:11:22:33:44:02").register();
        pair(garage);
        home.findViewById(R.id.garage_open_button).performClick();
        waitFor(() -> garage.open);
        runFor(6); // the app checks the door again 5 s after the opener answered
        // String.valueOf turns a missing toast into "null", so contains never meets a null.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("might have opened"));
        assertEquals(R.drawable.home_garage_is_open, statusImage());
        home.findViewById(R.id.garage_close_button).performClick();
        waitFor(() -> !garage.open);
        // 130 steps of 100 ms of app time before the close toast is awaited.
        runFor(13);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("might have closed"));
        assertEquals(R.drawable.home_garage_is_closed, statusImage());
    }

    @Test
    public void gateOpensAndClosesFromTheHomeScreen() {
        ClassicBoard gate = new ClassicBoard("GATE-1A2B3C4D", "00:11:22:33:44:02").register();
        pair(gate);
        home.findViewById(R.id.gate_open_button).performClick();
        // Unlike the garage, no extra time is run: the open image follows the gate's answer
        // directly.
        waitFor(() -> statusImage() == R.drawable.home_garage_is_open);
        assertTrue(gate.open);
        home.findViewById(R.id.gate_close_button).performClick();
        waitFor(() -> statusImage() == R.drawable.home_garage_is_closed);
        assertFalse(gate.open);
    }

    @Test
    public void lightTurnsOnAndOff() {
        ClassicBoard light = new ClassicBoard("LIGHT-1A2B3C4D", "00:11:22:33:44:03").register();
        pair(light);
        home.findViewById(R.id.led_on).performClick();
        waitFor(() -> statusImage() == R.drawable.home_led_on);
        assertTrue(light.ledOn);
        home.findViewById(R.id.led_off).performClick();
        waitFor(() -> statusImage() == R.drawable.home_led_off);
        assertFalse(light.ledOn);
    }

    @Test
    public void ownerAddsAUser() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        pair(door);
        NewUsersActivity users = usersScreen();
        users.findViewById(R.id.users_list_btn_add).performClick();
        // The add screen was started for result, so its result is delivered back to the users
        // screen by hand after the save.
        IntentForResult a = shadowOf(users).getNextStartedActivityForResult();
        Activity add = Robolectric.buildActivity(UsersAddEditActivity.class, a.intent).setup().get();
        ((EditText) add.findViewById(R.id.txtUserName)).setText("Guest");
        ((EditText) add.findViewById(R.id.txtUserPhone)).setText("5559876543");
        add.findViewById(R.id.btnSave).performClick();
        shadowOf(users).receiveResult(a.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        // The new user shows as "Guest\nUnlimited"; on the board it sits at index 1, after the
        // administrator from pairing, with the typed number prefixed by 1 and type 1.
        waitFor(() -> row(users, "Guest\nUnlimited") >= 0);
        assertEquals("15559876543", door.users.get(1).phone);
        assertEquals(1, door.users.get(1).type);
    }

    @Test
    public void userScreenShowsTheNotificationEmail() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        // Created with type 4 and an address; the list shows such a user with a trailing " *".
        door.user("Guest", "15559876543", 4, "guest@example.com");
        pair(door);
        NewUsersActivity users = usersScreen();
        // Clicking the row's index opens the edit screen for that user, started for result.
        shadowOf(users.lvUsers).performItemClick(row(users, "Guest\nUnlimited *"));
        Activity edit = Robolectric.buildActivity(UsersAddEditActivity.class,
                shadowOf(users).getNextStartedActivityForResult().intent).setup().get();
        CheckBox notify = edit.findViewById(R.id.ckNotify);
        // The address arrives from the board after the screen starts, so the checkbox label is
        // polled until it ends with it.
        waitFor(() -> notify.getText().toString().endsWith("\nguest@example.com"));
    }

    @Test
    public void ownerDeletesANotifiedUserWithoutEmail() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        door.user("Guest", "15559876543", 4, "");
        pair(door);
        NewUsersActivity users = usersScreen();
        shadowOf(users.lvUsers).performItemClick(row(users, "Guest\nUnlimited *"));
        IntentForResult e = shadowOf(users).getNextStartedActivityForResult();
        Activity edit = Robolectric.buildActivity(UsersAddEditActivity.class, e.intent).setup().get();
        waitFor(() -> SecuRemote.pendingRead == 999); // the board's e-mail answer
        // Delete asks for confirmation; alertAfter waits for that dialog and its positive button
        // confirms.
        alertAfter(() -> edit.findViewById(R.id.btnDelete).performClick()).getButton(AlertDialog.BUTTON_POSITIVE)
                .performClick();
        // Idles so work posted by the delete has run before the edit screen's result is read.
        idle();
        shadowOf(users).receiveResult(e.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> row(users, "Guest\nUnlimited *") < 0);
        // Only the administrator remains on the board.
        assertEquals(1, door.users.size());
    }

    @Test
    public void boardWithAnotherOwnerRefusesPairing() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        // Another number already holds the board's admin role before this phone tries to pair.
        door.user("Administrator", "15550000000", 1, "").admin = true;
        AlertDialog alert = alertAfter(() -> startPairing(door));
        assertEquals("Unauthorized user.", shadowOf(alert).getMessage());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        setup.onWindowFocusChanged(true); // the pairing screen is in front again
        assertTrue(setup.isFinishing());
        shadowOf(home).receiveResult(setupRequest.intent, shadowOf(setup).getResultCode(), null);
        // After the refused pairing the home screen goes back to the welcome screen, and no device
        // record is kept.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        SecuRemote.deviceAdapter.open();
        assertEquals(0, SecuRemote.deviceAdapter.getRecordCount());
        SecuRemote.deviceAdapter.close();
        // The board still has only its original owner.
        assertEquals(1, door.users.size());
    }

    @Test
    public void unlockWithAnotherSecureKeyIsRefused() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        pair(door);
        SecuRemote.security_token = "reinstalled-app-0001"; // the phone's key is no longer the paired one
        AlertDialog alert = alertAfter(() -> home.findViewById(R.id.unlockDoor).performClick());
        // The unlock is refused with this message and the board stays locked.
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("This phone is not authorized"));
        assertTrue(door.locked);
    }

    @Test
    public void silentOrMissingBoardEndsInTheBluetoothResetPrompt() {
        ClassicBoard door = new ClassicBoard("DOOR-1A2B3C4D", "00:11:22:33:44:01").register();
        pair(door);
        door.answering = false; // takes the query, never answers
        home.findViewById(R.id.btnHomeStatus).performClick();
        runFor(10); // the app gives up after 9 s
        AlertDialog reset = ShadowAlertDialog.getLatestAlertDialog();
        // The reset prompt is on screen after the wait.
        assertTrue(reset.isShowing());
        assertTrue(shadowOf(reset).getMessage().toString().contains("reset of Bluetooth"));
        reset.dismiss();
        ClassicBoard.clearAll(); // out of range
        home.findViewById(R.id.btnHomeStatus).performClick();
        // With no board registered at all, the same prompt is shown again within waitFor's five
        // seconds.
        waitFor(reset::isShowing);
    }

    /** Does what the user does and waits for the alert that follows. */
    static AlertDialog alertAfter(Runnable action) {
        // The alert shown before the action is remembered, so an older dialog is not taken for the
        // new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        action.run();
        // ProgressDialog extends AlertDialog, so the instanceof check skips discovery's progress
        // dialog and waits for the real alert.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)); // discovery's
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** SecuRemote's first run up to the pairing screen: serial form, discovery, PairingSetupActivity. */
    void startPairing(ClassicBoard board) {
        home = Robolectric.buildActivity(SecuRemote.class).setup().get();
        // SecuRemote's first start asks for WelcomeActivity for result; its intent is kept so the
        // result can go back to home.
        IntentForResult w = shadowOf(home).getNextStartedActivityForResult();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, w.intent).setup().get();
        ((EditText) welcome.findViewById(R.id.edtSerialNumber)).setText(board.serial);
        welcome.findViewById(R.id.btnsavedevice).performClick();
        IntentForResult d = shadowOf(welcome).getNextStartedActivityForResult();
        Activity disc = Robolectric.buildActivity(PairingDiscoveryActivity.class, d.intent).setup().get();
        // inquiry is called once the discovery screen is set up, then the main looper is idled so
        // what it posts is handled before that screen's result is read.
        ClassicBoard.inquiry();
        idle();
        // Results go back innermost first: discovery to welcome, then welcome to home, which then
        // asks for PairingSetupActivity.
        shadowOf(welcome).receiveResult(d.intent, shadowOf(disc).getResultCode(), shadowOf(disc).getResultIntent());
        shadowOf(home).receiveResult(w.intent, shadowOf(welcome).getResultCode(), shadowOf(welcome).getResultIntent());
        setupRequest = shadowOf(home).getNextStartedActivityForResult();
        setup = Robolectric.buildActivity(PairingSetupActivity.class, setupRequest.intent).setup().get();
    }

    /** Pairs and returns to the home screen. */
    void pair(ClassicBoard board) {
        startPairing(board);
        // Pairing is over when the setup screen finishes itself; its result code then goes to
        // home, and idling lets home handle it.
        waitFor(setup::isFinishing);
        shadowOf(home).receiveResult(setupRequest.intent, shadowOf(setup).getResultCode(), null);
        idle();
    }

    NewUsersActivity usersScreen() {
        // Clicking the users tab starts NewUsersActivity for result, which is built from that
        // intent.
        home.findViewById(R.id.home_bottom_row_users).performClick();
        return Robolectric.buildActivity(NewUsersActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
    }

    static int row(NewUsersActivity users, String text) {
        // Returns the first index whose item equals the text, or -1, so tests can assert a row is
        // gone with a check below zero.
        for (int i = 0; i < users.lvUsers.getCount(); i++)
            if (users.lvUsers.getItemAtPosition(i).equals(text))
                return i;
        return -1;
    }

    int statusImage() {
        ImageView iv = home.findViewById(R.id.btnHomeStatus);
        // getCreatedFromResId gives the resource the shown drawable came from, so the image can be
        // compared with R.drawable ids.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the app's clock run on, 100 ms at a time, while its link threads and the board keep up. */
    static void runFor(int seconds) {
        // seconds × 10 steps of 100 ms of main-looper time, each followed by a 3 ms real sleep so
        // the link threads keep up; runFor(6) is 60 steps.
        for (int i = 0; i < seconds * 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            sleep();
        }
    }

    /** Lets the app's link threads and the board run, handling what they post to the main thread. */
    static void waitFor(BooleanSupplier done) {
        // The five-second limit is real time, not looper time; each round idles the main looper
        // and then sleeps 3 ms.
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            sleep();
        }
        // One more idle handles what was posted as the condition came true.
        idle();
    }

    static void sleep() {
        try {
            Thread.sleep(3);
        } catch (InterruptedException e) {
            // Rethrown unchecked so that waitFor, runFor and the tests calling them need no throws
            // clause.
            throw new AssertionError(e);
        }
    }
}
