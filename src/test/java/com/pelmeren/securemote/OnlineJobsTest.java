/*
 * Exercises the app's online jobs end to end under Robolectric against an in-process OnlineServer.
 * Each test first seeds server accounts, devices, users, invites or gateway state. It then calls
 * home() to store a paired classic board and launch SecuRemote, whose startup runs the account
 * check against that server. Actions go through click() and awaitApp(), which idle the main looper
 * until no other thread has app frames on its stack, so background tasks have reached the server
 * and the database before assertions read them. SecuRemote keeps its connection, request and
 * gateway state in statics, so startServer resets them before every test.
 */
package com.pelmeren.securemote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelmeren.standin.OnlineServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The app's online jobs against the online server stand-in (OnlineServer). The phone (ME) is a returning user
 * whose home device is a classic board; starting the home screen runs the app's own account check, then each
 * test drives the screen, button or task that the app uses for the job.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest extends PhoneHost {
    /**
     * OWNER and ME are phone numbers that act as server account ids; home() gives the phone ME's
     * number, so the app acts as ME. MAC is the address stored for every home board, and TOKEN is
     * the security token saved in preferences.
     */
    static final String OWNER = "15551230001", ME = "15551230002", MAC = "00:11:22:33:44:55", TOKEN = "tok-0123456789abcdef";
    /**
     * GARAGE is opened as firmware 12.1.0 and STRIKE as 13.1.0, so the two serials send the app
     * down different door paths.
     */
    static final String GARAGE = "GARAGE-11ABCDEF", STRIKE = "STRIKE-11AB12CD";
    /**
     * JUnit builds a new test instance per test, so each test gets its own server with empty
     * devices, keys, invites and received lists.
     */
    final OnlineServer server = new OnlineServer();
    SecuRemote home;

    @Before
    public void startServer() throws Exception {
        server.start();
        // Arrays.copyOf cuts TOKEN's 20 bytes to the first 16, and that Base64 text becomes ME's
        // server token; OWNER gets an unrelated token because the app never signs in as OWNER.
        server.account(ME, Base64.getEncoder().encodeToString(Arrays.copyOf(TOKEN.getBytes(), 16)));
        server.account(OWNER, "owner-token");
        // the app keeps these in statics, which live on from test to test in Robolectric's sandbox
        SecuRemote.conWrapper = null;
        SecuRemote.online = null;
        SecuRemote.currentActivity = SecuRemote.class;
        // 999 is the value the tests use for no request waiting on a reply; the key test sets it
        // again before each press for the same reason.
        SecuRemote.pendingRequest = SecuRemote.pendingRead = 999;
        SecuRemote.gateway_paired = SecuRemote.GW_thread = false;
        SecuRemote.pendingInstid = null;
        // gat_instHash is static and holds gateway instruction ids; it is cleared so the gateway
        // tests see only entries made during their own run.
        DeviceDBAdapter.gat_instHash.clear();
    }

    @After
    public void stopServer() {
        // Stopped after each test so the next test's new server can start with nothing left over.
        server.stop();
    }

    /** Starts the home screen as a returning user whose home device is the board `serial` of version `version`. */
    void home(String serial, String version) throws Exception {
        // Everything is written to the Robolectric application before SecuRemote is built, because
        // the activity reads the phone number, device table and preferences during setup.
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(ME);
        DeviceInfo di = new DeviceInfo();
        di.setName(serial);
        di.setAlias(serial);
        di.setAddr(MAC);
        di.setAdminPasswd("12345678");
        di.setBtPin("1234");
        // Type "local" marks the entry as a classic board rather than a BLE lock.
        di.setType("local");
        DeviceDBAdapter devices = new DeviceDBAdapter(app);
        devices.open();
        devices.insertEntry(di);
        devices.close();
        // first_time false skips the welcome flow. The home_screen_* keys pick the board,
        // version_<MAC> holds the firmware version the app checks for that address, and
        // securityToken is the value behind ME's server token.
        app.getSharedPreferences(SecuRemote.ISSKEYPREFS, Context.MODE_PRIVATE).edit()
                .putBoolean("first_time", false).putString("home_screen_device_name", serial)
                .putString("home_screen_device_mac", MAC).putString("version_" + MAC, version)
                .putString("securityToken", TOKEN).commit();
        // setup() drives create, start and resume, which starts the account check; awaitApp() then
        // lets it reach the server before the test continues.
        home = Robolectric.buildActivity(SecuRemote.class).setup().get();
        awaitApp();
    }

    /** Runs the main looper until no thread is left inside the app's code (Bluetooth readers aside), at most 10 s. */
    static void awaitApp() throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The loop ends after three quiet polls in a row or at the 10 s deadline. A busy poll
        // resets the count to 0, so a task that hands off to another thread is still waited for.
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
            quiet = busy() ? 0 : quiet + 1;
        }
        // A last idle runs anything the final background work posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static boolean busy() {
        // Looks at every other thread's stack. A single app frame anywhere marks it busy, so work
        // that is deep inside a library call but was started by app code still counts.
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (t.getKey() != Thread.currentThread())
                for (StackTraceElement f : t.getValue())
                    if (f.getClassName().startsWith("com.pelmeren.securemote.") && !f.getClassName().contains("BluetoothServices"))
                        return true;
        return false;
    }

    static void click(View v) throws InterruptedException {
        // performClick returns true only when a click listener ran, so this also fails on a view
        // that has no handler.
        assertTrue(v.performClick());
        awaitApp();
    }

    static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // Returns "title: message", the form every alert assertion compares against.
        return shadowOf(d).getTitle() + ": " + shadowOf(d).getMessage();
    }

    /** Users button, Add, an online user named `name` with phone `phone`, Save: as the owner does it. */
    NewUsersActivity addOnlineUser(String name, String phone) throws Exception {
        click(home.findViewById(R.id.home_bottom_row_users));
        // Robolectric records started activities instead of launching them, so each screen is
        // built from the intent the previous one started.
        NewUsersActivity list = Robolectric.buildActivity(NewUsersActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        click(list.findViewById(R.id.users_list_btn_add));
        Intent add = shadowOf(list).getNextStartedActivity();
        UsersAddEditActivity form = Robolectric.buildActivity(UsersAddEditActivity.class, add).setup().get();
        // The add form must default to the Online level; otherwise Save would store a user the
        // server never hears about.
        assertEquals("Online", ((Spinner) form.findViewById(R.id.spnLevels)).getSelectedItem());
        ((EditText) form.findViewById(R.id.txtUserName)).setText(name);
        ((EditText) form.findViewById(R.id.txtUserPhone)).setText(phone);
        click(form.findViewById(R.id.btnSave));
        // Hands the form's result back to the list as a real return would, so the list handles the
        // saved user; the next awaitApp covers its server call.
        shadowOf(list).receiveResult(add, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        awaitApp();
        return list;
    }

    static UserInfo localUser(String phone) {
        // The adapter is opened and closed around the lookup. For a phone with no row the tests
        // expect null.
        SecuRemote.dbAdapter.open();
        UserInfo ui = SecuRemote.dbAdapter.getEntry2(MAC, phone);
        SecuRemote.dbAdapter.close();
        return ui;
    }

    /** The status button with Bluetooth off and a gateway paired: the server's gateway answers. */
    void askGatewayStatus() throws Exception {
        // Only the account check sets gateway_paired, and only for a server device with its
        // gateway flag set, so callers must configure that before home().
        assertTrue(SecuRemote.gateway_paired);
        click(home.findViewById(R.id.btnHomeStatus));
        for (int i = 0; i < 3; i++) {                 // the app posts its results 1 s later
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            awaitApp();
        }
    }

    @Test
    public void accountCheckAsksForTheInviteCodeAndActivatesTheAccount() throws Exception {
        // OWNER owns GARAGE and ME is not a member yet, so the account check asks for an invite
        // code.
        server.device(GARAGE, OWNER);
        String code = server.invite(GARAGE, "Sam", "");
        home(GARAGE, "12.1.0");
        // The account check stores online_<serial> as "true" once the server knows the device.
        assertEquals("true", SecuRemote.getPreference("online_" + GARAGE, home));
        Dialog accept = ShadowDialog.getLatestDialog();
        assertTrue(accept.isShowing());
        ((EditText) accept.findViewById(R.id.code)).setText(code);
        click(accept.findViewById(R.id.accept_invitation));
        assertEquals("Account Activation: Your account has been activated to server successfully.", alert());
        // Membership on the server proves that the code typed into the dialog reached the server
        // and was accepted.
        assertTrue(server.devices.get(GARAGE).member(ME));
    }

    @Test
    public void onlineKeyIsFetchedKeptUntilItExpiresAndSentToTheDoor() throws Exception {
        // ME is listed as user U9 on STRIKE, so the server will issue ME keys for that lock.
        server.device(STRIKE, OWNER).users.put("U9", new String[]{"Me", ME});
        home(STRIKE, "13.1.0");
        // Bluetooth is switched on so the door button takes the path to the lock.
        BluetoothAdapter.getDefaultAdapter().enable();
        // keyMinutes 0 makes the first key expire at once. After the first press it becomes 30, so
        // the second key is fresh and the third press reuses it.
        server.keyMinutes = 0;
        for (int press = 0; press < 3; press++) {
            SecuRemote.pendingRequest = SecuRemote.pendingRead = 999;   // the lock has answered the last request
            click(home.findViewById(R.id.garage_main_button));
            KeyInfo k = home.getKey(MAC);
            String[] issued = server.keys.keySet().toArray(new String[0]);
            // The key kept by the app is always the newest one the server issued.
            assertEquals(issued[issued.length - 1], k.getOkey());
            // The stored expiry may differ from the server's by up to 60000 ms.
            assertEquals(server.keys.get(k.getOkey())[0], Long.parseLong(k.getExpires()), 60000);
            // The decoded key must appear at bytes 37 to 68 of the request the library prepares
            // for operation 6, which shows the key actually goes to the door.
            assertArrayEquals(Base64.getDecoder().decode(k.getOkey()), Arrays.copyOfRange(SecuRemote.lib.prepareRequest(6), 37, 69));
            server.keyMinutes = 30;
        }
        // the first key expired at once and was replaced; the second one was used again
        assertEquals(2, Collections.frequency(server.received, "AuthRequest"));
    }

    @Test
    public void ownerAddsAnOnlineUserAndDeletesOne() throws Exception {
        // Here ME owns GARAGE, so ME's user changes are allowed. U7 exists only on the server.
        OnlineServer.Device dev = server.device(GARAGE, ME);
        dev.users.put("U7", new String[]{"Old", "15551239999"});
        home(GARAGE, "12.1.0");
        NewUsersActivity list = addOnlineUser("Ann", "555-123-4000");
        // "555-123-4000" is expected on the server as "15551234000": the dashes are gone and a
        // leading 1 is added.
        assertTrue(dev.users.values().stream().anyMatch(u -> u[0].equals("Ann") && u[1].equals("15551234000")));
        assertEquals(SecuRemote.ACCESS_TYPE_ONLINE, localUser("15551234000").getType().intValue());

        // a user the server knows by its user id is deleted from the user's edit screen
        Intent edit = new Intent(list, UsersAddEditActivity.class).putExtra(NewUsersActivity.EXTRA_USER_NAME, "Old")
                .putExtra(NewUsersActivity.EXTRA_USER_PHONE, "15551239999").putExtra(NewUsersActivity.EXTRA_USER_DEVICE, MAC)
                .putExtra(NewUsersActivity.EXTRA_USER_ISEDIT, "true").putExtra(NewUsersActivity.EXTRA_USER_UUID, "U7");
        // The edit screen is built from a hand-made intent carrying user id U7, since Old has no
        // local row for the list to open.
        UsersAddEditActivity form = Robolectric.buildActivity(UsersAddEditActivity.class, edit).setup().get();
        click(form.findViewById(R.id.btnDelete));
        // The positive button confirms the delete; the server must drop U7 and the form must
        // finish.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(dev.users.containsKey("U7"));
        assertTrue(form.isFinishing());
    }

    @Test
    public void onlineUserAddedByTheOwnerIsEditedAndDeletedOnTheServer() throws Exception {
        OnlineServer.Device dev = server.device(GARAGE, ME);
        home(GARAGE, "12.1.0");
        NewUsersActivity list = addOnlineUser("Ann", "5551234000");
        // Row 0 is the only user, the one just added, so clicking it opens that user's edit form.
        list.lvUsers.performItemClick(null, 0, 0);
        Intent edit = shadowOf(list).getNextStartedActivity();
        UsersAddEditActivity form = Robolectric.buildActivity(UsersAddEditActivity.class, edit).setup().get();
        ((EditText) form.findViewById(R.id.txtUserName)).setText("Anna");
        click(form.findViewById(R.id.btnSave));
        shadowOf(list).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        awaitApp();
        assertEquals(1, dev.users.size());
        // Renaming keeps a single server entry under the same id rather than adding a second one.
        assertArrayEquals(new String[]{"Anna", "15551234000"}, dev.users.values().iterator().next());

        list.lvUsers.performItemClick(null, 0, 0);
        Intent delete = shadowOf(list).getNextStartedActivity();
        form = Robolectric.buildActivity(UsersAddEditActivity.class, delete).setup().get();
        click(form.findViewById(R.id.btnDelete));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        shadowOf(list).receiveResult(delete, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        awaitApp();
        // Deleting from the list's own row removes the user both on the server and in the local
        // table.
        assertTrue(dev.users.isEmpty());
        assertNull(localUser("15551234000"));
    }

    @Test
    public void userTheServerRefusesIsNotStoredAndTheServersReasonIsShown() throws Exception {
        // OWNER owns GARAGE and ME is only user U9, so the server refuses ME's change.
        server.device(GARAGE, OWNER).users.put("U9", new String[]{"Me", ME});
        home(GARAGE, "12.1.0");
        addOnlineUser("Ann", "5551234000");
        assertEquals("Error: Only the owner can change users", alert());
        // On refusal the alert shows the server's reason, and nothing is saved locally.
        assertNull(localUser("15551234000"));
    }

    @Test
    public void ownerGetsAnInviteCodeFromTheServer() throws Exception {
        server.device(GARAGE, ME);
        home(GARAGE, "20.1.0");
        InviteUser invite = Robolectric.buildActivity(InviteUser.class).setup().get();
        ((EditText) invite.findViewById(R.id.uname)).setText("Sam");
        click(invite.findViewById(R.id.get_code));
        TextView shown = ShadowDialog.getLatestDialog().findViewById(R.id.invite_code);
        // The code shown in the dialog is the server's key for an invite holding the serial, the
        // name and an empty third field.
        assertArrayEquals(new String[]{GARAGE, "Sam", ""}, server.invites.get(shown.getText().toString()));
    }

    @Test
    public void lockRepliesToAnOnlineOperationAreReportedToTheServer() throws Exception {
        server.device(STRIKE, OWNER).users.put("U9", new String[]{"Me", ME});
        home(STRIKE, "13.1.0");
        // The reply handler expects an online user row for ME on MAC and the selected address set
        // to MAC, so both are stored first.
        UserInfo me = new UserInfo();
        me.setName("Me");
        me.setPhone(SecuRemote.phone_num);
        me.setDevice(MAC);
        me.setType(SecuRemote.ACCESS_TYPE_ONLINE);
        SecuRemote.dbAdapter.open();
        SecuRemote.dbAdapter.insertEntry(me);
        SecuRemote.dbAdapter.close();
        SecuRemote.selected_addr = MAC;
        // the lock's answer to online request 6 (status 51: locked), handed over as the Bluetooth reader does
        SecuRemote.pendingRead = 6;
        // conWrapper was cleared in startServer, so this handler is the one SecuRemote created at
        // startup. Message what 5 carries the reply text, and pendingRead tells the app which
        // request the reply answers.
        SecuRemote.conWrapper.getHandler().obtainMessage(5, -1, -1, new String(new char[]{0, 4, 1, 51})).sendToTarget();
        awaitApp();
        // Only the first four fields are compared: serial, phone, operation name and result.
        assertArrayEquals(new String[]{STRIKE, ME, "DeviceOperation", "Success"}, Arrays.copyOf(server.statusUpdates.get(0), 4));
        // its notification e-mail (request 7) goes to the server, which mails the owner
        char[] mail = new char[44];
        mail[1] = 44;
        "owner@example.com".getChars(0, 17, mail, 4);
        SecuRemote.pendingRead = 7;
        SecuRemote.conWrapper.getHandler().obtainMessage(5, -1, -1, new String(mail)).sendToTarget();
        awaitApp();
        // The server is asked to mail that address a subject naming the lock and the user.
        assertArrayEquals(new String[]{"owner@example.com", STRIKE + " operated by Me"}, Arrays.copyOf(server.mail.get(0), 2));
    }

    @Test
    public void gatewayReportsTheDoorStatus() throws Exception {
        // The gateway flag makes the account check pair a gateway. doorStatus 1 is what the server
        // reports for the door, and the app must show it as "Opened".
        OnlineServer.Device dev = server.device(GARAGE, ME);
        dev.gateway = true;
        dev.doorStatus = 1;
        home(GARAGE, "12.1.0");
        askGatewayStatus();
        assertEquals("Opened", home.show_status);
    }

    @Test
    public void gatewayFailureShowsTheServersMessage() throws Exception {
        OnlineServer.Device dev = server.device(GARAGE, ME);
        dev.gateway = true;
        // The stored board's PIN is "1234", so the server's gateway fails to pair, and its message
        // must reach the alert.
        dev.btPin = "9876";
        home(GARAGE, "12.1.0");
        askGatewayStatus();
        assertEquals("Error: Gateway could not pair with the device: wrong BT PIN", alert());
        // A failed gateway request leaves no instruction id waiting in gat_instHash.
        assertTrue(DeviceDBAdapter.gat_instHash.isEmpty());
    }

    @Test
    public void gatewayInstructionWithoutAnOperationIsDroppedAndPollingStops() throws Exception {
        server.device(GARAGE, ME);
        home(GARAGE, "12.1.0");
        SecuRemote.deviceAdapter.open();
        // Instruction I1 is stored with operation "0" and registered in gat_instHash, with no
        // pending instruction id.
        SecuRemote.deviceAdapter.insertGW(GARAGE, "I1", "0");
        SecuRemote.deviceAdapter.close();
        DeviceDBAdapter.gat_instHash.put("I1", 0);
        SecuRemote.pendingInstid = null;
        // doInBackground is called on a separate thread so a poller that never stops only times
        // out, failing get() after 5 s, instead of hanging the test.
        Future<Boolean> polling = Executors.newSingleThreadExecutor().submit(() -> new PendingInstructionTask().doInBackground(""));
        assertFalse(polling.get(5, TimeUnit.SECONDS));
        assertFalse(SecuRemote.GW_thread); // a later instruction starts a new poller
    }
}
