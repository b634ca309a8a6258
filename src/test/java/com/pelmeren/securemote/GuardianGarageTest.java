/*
 * Robolectric tests that run the app's home, users, invite, edit-user, settings and audit-trail
 * screens against an in-process ClassicBoard set up as a guardian garage with one admin owner.
 * garageOwner() builds that board before each test, and start() pairs it as the home device,
 * launches SecuRemote and runs a status query until the owner's record reaches the database. Child
 * screens are not launched by the system: each helper takes the intent the previous screen started
 * and builds the activity from it. Where a result matters, the helper hands it back through
 * receiveResult under the saved editRequest or inviteRequest. Progress is judged from static
 * SecuRemote fields (pendingRead, pendingRequest, owner_code) and from the app's database, read
 * through stored().
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import static com.pelmeren.securemote.ClassicJobsTest.alertAfter;
import static com.pelmeren.securemote.ClassicJobsTest.idle;
import static com.pelmeren.securemote.ClassicJobsTest.row;
import static com.pelmeren.securemote.ClassicJobsTest.runFor;
import static com.pelmeren.securemote.ClassicJobsTest.waitFor;
import static com.pelmeren.securemote.ClassicSettingsTest.adminPin;
import static com.pelmeren.securemote.ClassicSettingsTest.opened;
import static com.pelmeren.securemote.ClassicSettingsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Guardian-garage jobs (a classic garage board whose stored version starts "20": users are invite codes, the header
 * carries the owner's code) driven through the app against a ClassicBoard stand-in; waits and helpers are
 * ClassicJobsTest's and ClassicSettingsTest's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ClassicBoardSocket.class)
public class GuardianGarageTest extends PhoneHost {

    /**
     * Both are used as invite codes: stored() finds a user's database record by its code, and
     * start() makes OWNER the app's owner_code.
     */
    static final String OWNER = "K7Q2M9X", GUEST = "P4R8T2W";
    /**
     * Supplies the phone setup, board shutdown and statusImage(); start() also writes the home
     * activity into its home field so those helpers read the same screen.
     */
    final ClassicJobsTest jobs = new ClassicJobsTest();
    ClassicBoard garage;
    ClassicBoard.User owner;
    SecuRemote home;
    /**
     * Kept from the last activity the users screen started for a result, so a finished child's
     * result can be delivered back under the intent that started it.
     */
    IntentForResult editRequest, inviteRequest;

    @Before
    public void garageOwner() {
        DeviceListTest.freshProcess();
        jobs.phoneWithBluetooth();
        garage = new ClassicBoard("GARAGE-1A2B3C4D", "00:11:22:33:44:02").register();
        // A version beginning with "20" is what marks this board as a guardian garage; start()
        // also copies it into the app's preferences.
        garage.version = "20.1.3";
        owner = garage.user("ADMIN", OWNER, 0, "");
        owner.admin = true;
        // Other tests OR more bits onto this value before start(): 8 for a required PIN, and 16
        // and 32 for notifications, so 4 | 8 gives 12.
        owner.option = 4; // admin access
    }

    @After
    public void off() {
        jobs.boardsOff();
        // auditTrailShowsTheBoardsRecords replaces the JVM default zone; passing null restores the
        // system default for later tests.
        TimeZone.setDefault(null);
    }

    /**
     * The phone has the garage as its home device; the app opens holding the owner's invite code (accepted at
     * pairing) and the status button's query brings the board's user records (its user-record version differs from
     * none).
     */
    void start() {
        Context app = RuntimeEnvironment.getApplication();
        DeviceListTest.paired(app, garage.serial, garage.address, true);
        // Written under "version_" plus the board address before the activity is built, so the
        // version is already in preferences when the home screen sets up.
        app.getSharedPreferences(SecuRemote.ISSKEYPREFS, Context.MODE_PRIVATE).edit()
                .putString("version_" + garage.address, garage.version).commit();
        // Shared with the ClassicJobsTest instance, whose statusImage() looks at jobs.home.
        home = jobs.home = Robolectric.buildActivity(SecuRemote.class).setup().get();
        SecuRemote.owner_code = OWNER;
        status();
        // The owner's record turning up in the database shows that the status query read the user
        // records, not only the door state.
        waitFor(() -> stored(OWNER) != null);
    }

    void status() {
        home.findViewById(R.id.btnHomeStatus).performClick();
        // The click only starts the exchange, so later steps wait on done() instead of a fixed
        // pause.
        waitFor(GuardianGarageTest::done);
    }

    @Test
    public void statusSyncsChangedUsersAndTheGarageOpens() {
        start();
        assertEquals(R.drawable.home_garage_is_closed, jobs.statusImage());
        garage.user("Guest", GUEST, 0, ""); // added at the garage by another admin
        // Raising userVersion is what makes the next status query read the records again;
        // unchangedUserRecordsAreNotReadAgain adds a user without it, and the record never
        // arrives.
        garage.userVersion++;
        status();
        waitFor(() -> stored(GUEST) != null);
        home.findViewById(R.id.garage_open_button).performClick();
        waitFor(() -> garage.open);
        runFor(16); // the app checks the door again 15 s after the board answered
        // String.valueOf turns a missing toast into "null", so the wait keeps polling instead of
        // failing on a null pointer.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("might have opened"));
        assertEquals(R.drawable.home_garage_is_open, jobs.statusImage());
    }

    @Test
    public void ownerCodeAndRecordCountSurviveARestart() {
        start();
        // A second SecuRemote built on the same process state plays the restart; the statics it
        // leaves must match what the first run stored.
        Robolectric.buildActivity(SecuRemote.class).setup(); // the app starts again
        assertEquals(OWNER, SecuRemote.owner_code);
        // userreccount holds the board's user-record version as a string, so with no change since
        // start() it equals garage.userVersion.
        assertEquals(String.valueOf(garage.userVersion), SecuRemote.userreccount);
    }

    @Test
    public void unchangedUserRecordsAreNotReadAgain() {
        start();
        garage.user("Guest", GUEST, 0, ""); // the list differs, its version does not: only a new read brings it
        status();
        // No wait is needed here: status() already waits for done(), so the query has finished
        // without reading the list.
        assertNull(stored(GUEST));
    }

    @Test
    public void pairedFromTheFirstRunTheGarageOpensAndClosesAndListsItsOwner() {
        // Paired through ClassicJobsTest.pair() on a first run instead of start(); its version is
        // copied from the garage so it too begins with "20".
        ClassicBoard fwsl = new ClassicBoard("FWSL-1A2B3C4D", "00:11:22:33:44:04").register();
        fwsl.version = garage.version;
        jobs.pair(fwsl);
        home = jobs.home;
        waitFor(() -> fwsl.version.equals(SecuRemote.device_version)); // the version exchange
        home.findViewById(R.id.garage_open_button).performClick();
        waitFor(() -> fwsl.open);
        runFor(16); // the app checks the door again 15 s after the board answered
        waitFor(() -> jobs.statusImage() == R.drawable.home_garage_is_open);
        home.findViewById(R.id.garage_close_button).performClick();
        waitFor(() -> !fwsl.open);
        runFor(16);
        waitFor(() -> jobs.statusImage() == R.drawable.home_garage_is_closed);
        // User rows read as the name, a newline and the role; row() gives a negative index when
        // nothing matches, which the tests use for absence.
        assertTrue(row(users(), "Administrator\nAdmin") >= 0);
        // The invite code kept in preferences under "Invitecode_" plus the address must be the one
        // the board holds in its first user's phone field.
        assertEquals(fwsl.users.get(0).phone, SecuRemote.getPreference("Invitecode_" + fwsl.address, home));
    }

    @Test
    public void ownerInvitesAUser() {
        start();
        NewUsersActivity users = users();
        String code = invite(users, "Guest");
        // Index 1 because the owner, added in garageOwner(), is at index 0.
        ClassicBoard.User guest = garage.users.get(1);
        assertEquals("Guest", guest.name);
        assertEquals(code, guest.phone);
        assertTrue(row(users, "Guest\nUser") >= 0);
    }

    @Test
    public void ownerRequiresAPinOfAUserThenDeletesTheUser() {
        ClassicBoard.User guest = garage.user("Guest", GUEST, 0, "");
        start();
        NewUsersActivity users = users();
        EditInviteUser edit = edit(users, "Guest\nUser");
        assertEquals("user parameter set successfully", message(requirePin(edit)));
        // The guest starts at option 0, so ticking PIN required sets it to exactly 8.
        assertEquals(8, guest.option);
        waitFor(GuardianGarageTest::done); // the user records are read again
        assertEquals(8, stored(GUEST).getOptionByte().intValue());
        edit.findViewById(R.id.btndelete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The users screen only drops the row when it receives the edit screen's result, so that
        // result is passed back by hand.
        shadowOf(users).receiveResult(editRequest.intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        waitFor(() -> row(users, "Guest\nUser") < 0);
        assertFalse(garage.users.contains(guest));
    }

    @Test
    public void auditTrailShowsTheBoardsRecords() {
        // A zone where it is now 15:xx: the board keeps the header's hour, which must be 24-hour.
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset is 15 minus the UTC hour, taken modulo 24 and moved into -12..11 hours; the
        // +36 keeps the dividend positive. For UTC hour 20: (15 - 20 + 36) % 24 - 12 = -5, and 20
        // - 5 = 15. For UTC hour 3: 48 % 24 - 12 = -12, and 3 - 12 = -9, which is 15 on the day
        // before.
        TimeZone.setDefault(new SimpleTimeZone(((15 - utc + 36) % 24 - 12) * 3600000, "PM"));
        start();
        garage.log("Guest", 20, 0);
        // Read against the assertions, the second record (21, 2) is row 0, shown as Close with
        // Error Code 2, and the first is row 1, shown as Open and Success, so the list puts the
        // later-logged record first.
        garage.log("Guest", 21, 2);
        Activity settings = opened(settingsMenu(), "Security Settings", SettingsActivity.class);
        adminPin(() -> tap(settings, "Audit Trail"));
        Activity audit = Robolectric.buildActivity(AuditTrailActivity.class, shadowOf(settings).getNextStartedActivity())
                .setup().get();
        ListView list = audit.findViewById(R.id.mylist);
        // The records come from the board after setup, so the wait is on the adapter count rather
        // than on the screen being built.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View close = list.getAdapter().getView(0, null, list), open = list.getAdapter().getView(1, null, list);
        assertEquals("Guest", text(close, R.id.txtauditusername).trim()); // the board pads names with NULs
        assertEquals("Close", text(close, R.id.txtauditopttype));
        assertEquals("Error Code: 2", text(close, R.id.txtauditstatus));
        assertEquals("Unauthorized user", text(close, R.id.audittxtresult));
        assertEquals("Open", text(open, R.id.txtauditopttype));
        assertEquals("Success", text(open, R.id.txtauditstatus));
        // Local time is 15:xx in the zone set above, so a 24-hour hour from the board must show as
        // PM.
        assertTrue(text(open, R.id.txtauditoperationtime).endsWith("PM"));
    }

    @Test
    public void afterAnAuditTrailTheOwnersRecordIsStillFound() {
        start();
        Activity settings = opened(settingsMenu(), "Security Settings", SettingsActivity.class);
        adminPin(() -> tap(settings, "Audit Trail"));
        Robolectric.buildActivity(AuditTrailActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        waitFor(GuardianGarageTest::done);
        home.onActivityResult(13, Activity.RESULT_CANCELED, null); // back on the home screen
        // 4 | 8 is 12: still admin, now with a PIN; bumping userVersion makes the status query
        // bring the changed record.
        owner.option = 4 | 8; // a PIN now required of the owner, set at the garage
        garage.userVersion++;
        status();
        home.findViewById(R.id.garage_open_button).performClick();
        // A PIN dialog before opening shows that the app still finds the owner's record after the
        // audit trail and applies its new option.
        assertNotNull(dialogWith(R.id.txtUserPasswd));
    }

    @Test
    public void ownerReadsAndChangesTheNotificationEmail() {
        owner.option = 4 | 16 | 32; // admin, own notifications, e-mail notification on
        owner.email = "owner@example.com";
        start();
        Activity settings = opened(settingsMenu(), "Security Settings", SettingsActivity.class);
        tap(settings, "Email Notification");
        Dialog email = dialogWith(R.id.txtcuremailValue);
        assertEquals("owner@example.com", ((TextView) email.findViewById(R.id.txtcuremailValue)).getText().toString());
        ((EditText) email.findViewById(R.id.ras_txtEmail)).setText("garage@example.com");
        // alertAfter runs the click and returns the alert shown next; the board's stored e-mail
        // must change with it.
        assertEquals("Email set successfully", message(alertAfter(() -> email.findViewById(R.id.btnrasset).performClick())));
        assertEquals("garage@example.com", owner.email);
    }

    @Test
    public void editTheBoardRefusesIsReportedAndNotStored() {
        ClassicBoard.User guest = garage.user("Guest", GUEST, 0, "");
        start();
        // The app's database still has the guest, so the edit screen opens for a user the board no
        // longer knows.
        garage.users.remove(guest); // deleted at the garage meanwhile
        EditInviteUser edit = edit(users(), "Guest\nUser");
        assertEquals("User not found.", message(requirePin(edit)));
        // The refusal leaves the local record at option 0, not the 8 that was asked for.
        assertEquals(0, stored(GUEST).getOptionByte().intValue());
    }

    @Test
    public void afterAnInviteTheOwnersOwnPinRequirementIsApplied() {
        start();
        NewUsersActivity users = users();
        invite(users, "Guest");
        requirePin(edit(users, "ADMIN\nAdmin"));
        // The owner had 4; requiring a PIN adds 8, giving 12 on the board.
        assertEquals(12, owner.option);
        waitFor(GuardianGarageTest::done);
        home.onActivityResult(12, Activity.RESULT_CANCELED, null); // back on the home screen
        home.findViewById(R.id.garage_open_button).performClick();
        assertNotNull(dialogWith(R.id.txtUserPasswd)); // the user PIN is asked before the garage opens
        assertFalse(garage.open);
    }

    @Test
    public void inviteTimingOutOnASilentBoardLeavesTheAppUsable() {
        start();
        NewUsersActivity users = users();
        garage.answering = false; // hung firmware
        askCode(users, "Guest");
        // The clock is advanced only after the app shows this pending read, so the 7 seconds below
        // run against a request already sent.
        waitFor(() -> SecuRemote.pendingRead == 28);
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertTrue(message((AlertDialog) ShadowDialog.getLatestDialog()).startsWith("Connection timeout."));
        home.onActivityResult(12, Activity.RESULT_CANCELED, null); // back on the home screen
        garage.answering = true;
        // The board answers again and reports an open door, so the status image shows the app can
        // still query after the timeout.
        garage.open = true;
        status();
        assertEquals(R.drawable.home_garage_is_open, jobs.statusImage());
    }

    NewUsersActivity users() {
        // The users button sits inside adminPin(); the users screen is then built from the intent
        // home started for a result.
        adminPin(() -> home.findViewById(R.id.home_bottom_row_users).performClick());
        return Robolectric.buildActivity(NewUsersActivity.class,
                shadowOf(home).getNextStartedActivityForResult().intent).setup().get();
    }

    /** Opens the invite screen, enters the name and asks for a code. */
    Activity askCode(NewUsersActivity users, String name) {
        users.findViewById(R.id.users_list_btn_add).performClick();
        inviteRequest = shadowOf(users).getNextStartedActivityForResult();
        Activity invite = Robolectric.buildActivity(InviteUser.class, inviteRequest.intent).setup().get();
        ((EditText) invite.findViewById(R.id.uname)).setText(name);
        invite.findViewById(R.id.get_code1).performClick();
        return invite;
    }

    /** Invites a user from the users screen and returns the code shown. */
    String invite(NewUsersActivity users, String name) {
        Activity invite = askCode(users, name);
        Dialog shown = dialogWith(R.id.invite_code);
        String code = ((TextView) shown.findViewById(R.id.invite_code)).getText().toString();
        shown.findViewById(R.id.ok).performClick();
        // Pressing OK on the code dialog finishes InviteUser, after which its result code is read.
        assertTrue(invite.isFinishing());
        shadowOf(users).receiveResult(inviteRequest.intent, shadowOf(invite).getResultCode(), null);
        return code;
    }

    EditInviteUser edit(NewUsersActivity users, String row) {
        // row() turns the row text into its list position, which performItemClick needs.
        shadowOf(users.lvUsers).performItemClick(row(users, row));
        editRequest = shadowOf(users).getNextStartedActivityForResult();
        return Robolectric.buildActivity(EditInviteUser.class, editRequest.intent).setup().get();
    }

    /** Ticks "PIN required" in the user's settings and returns the alert that follows the board's answer. */
    static AlertDialog requirePin(EditInviteUser edit) {
        edit.findViewById(R.id.btnsetting).performClick();
        Dialog s = ShadowDialog.getLatestDialog();
        ((CheckBox) s.findViewById(R.id.chkpinreq)).setChecked(true);
        return alertAfter(() -> s.findViewById(R.id.btnset).performClick());
    }

    Activity settingsMenu() {
        // A fresh ClassicSettingsTest is pointed at this home screen so its settingsMenu() opens
        // the menu from the same activity.
        ClassicSettingsTest s = new ClassicSettingsTest();
        s.home = home;
        return s.settingsMenu();
    }

    static Dialog dialogWith(int view) {
        // An earlier dialog can still be the latest when the wait starts, so the wait goes on
        // until the latest dialog holds the wanted view.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(view) != null);
        return ShadowDialog.getLatestDialog();
    }

    UserInfo stored(String code) {
        SecuRemote.dbAdapter.open();
        // Opened and closed around each lookup, so stored() can be called inside any wait.
        UserInfo u = SecuRemote.dbAdapter.getEntry2RAS(garage.address, code);
        SecuRemote.dbAdapter.close();
        return u;
    }

    static boolean done() {
        // Used after each board exchange; it passes only when pendingRead and pendingRequest both
        // equal 999.
        return SecuRemote.pendingRead == 999 && SecuRemote.pendingRequest == 999;
    }

    static String message(AlertDialog a) {
        return shadowOf(a).getMessage().toString();
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }
}
