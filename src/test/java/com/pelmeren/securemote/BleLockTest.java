/*
 * Robolectric tests that drive the app's real screens (welcome, home, users, settings, audit
 * trail) against a BleLock that answers from a thread of its own, so every wait goes through
 * until(), which pumps the main looper while the lock works. Each test resets the app statics that
 * survive between tests and makes a fresh lock; the After step waits for the lock to go quiet
 * before clearing every lock. addLock and reopened build the two common starting states: a
 * first-run pairing, and a paired lock with the app closed and opened again. Assertions check both
 * what the app shows (toasts, icons, list rows, dialogs) and the lock's own state.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.CountDownTimer;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.securemote.common.Utils;
import com.pelmeren.standin.BleDeviceShadow;
import com.pelmeren.standin.BleGattShadow;
import com.pelmeren.standin.BleLock;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The BLE lock jobs, driven through the app's screens against a stand-in lock (BleLock) that
 * answers from the app's own command database and its own state.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BleGattShadow.class, BleDeviceShadow.class })
public class BleLockTest extends PhoneHost {
	// The RAS prefix takes the deadbolt path in addLock, while a SAF serial takes the safe path;
	// DB is relative to the working directory and points at the command database the app ships in
	// its assets.
	static final String SERIAL = "RAS00000000004Z2", MAC = "C0:FF:EE:00:04:22", DB = "src/main/assets/securemote_ble.db";
	BleLock lock;
	ActivityController<SecuRemote> app;

	@Before
	public void phoneAndLock() {
		SecuRemote.BDA = null; // the app's statics outlive a test
		Utils.retryCount = 0;
		// A flag left set by an earlier test would change this one's flow; for instance, with
		// doing_query set, ScanDevices swallows its failure broadcast instead of sending it.
		Utils.isStatusAll = Utils.isKeyConnected = Utils.isDfumode = ChangeHomeDeviceActivity.doing_query = false;
		// ScanDevices broadcasts ACTION_BLESTACK_FAIL when the adapter is off, so it is switched
		// on before any scan.
		BluetoothAdapter.getDefaultAdapter().enable();
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		// the phone plays the app's connect/disconnect/error sounds
		ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo(100, 0));
		// Tests that need existing users on the lock add them to lock.users before the app pairs.
		lock = new BleLock(MAC, SERIAL, DB);
	}

	@After
	public void off() throws InterruptedException {
		// Lets the last exchange finish before clearAll tears the locks down, so no reply is still
		// under way when the next test starts.
		until("the app's last request", lock::quiet);
		BleLock.clearAll();
	}

	/** Idles the main looper until the condition holds (the lock answers on its own thread). */
	static void until(String what, BooleanSupplier condition) throws InterruptedException {
		// The deadline is 20 s of wall-clock time, because the lock's thread runs in real time
		// rather than on the paused looper.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// Each round runs what the main looper has queued, then sleeps 5 ms so the lock's
			// thread can answer.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		// A last idle runs whatever the change that met the condition posted to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for the app to open the screen, and opens it. */
	static <T extends Activity> T opened(Class<T> screen) throws InterruptedException {
		// A one-element array lets the lambda keep the match; each round drains the started
		// activities, passing over others, until the wanted screen turns up.
		Intent[] seen = new Intent[1];
		until(screen.getSimpleName(), () -> {
			for (Intent i; seen[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;)
				if (i.getComponent().getClassName().equals(screen.getName()))
					seen[0] = i;
			return seen[0] != null;
		});
		// Built from the app's own intent, so the screen gets the extras the app put in it.
		return Robolectric.buildActivity(screen, seen[0]).setup().get();
	}

	/** First run: the serial typed on the welcome screen, then the app finds and pairs the lock. */
	SecuRemote addLock() {
		return addLock(SERIAL);
	}

	SecuRemote addLock(String serial) {
		app = Robolectric.buildActivity(SecuRemote.class).setup();
		SecuRemote home = app.get();
		// On first run the home screen starts the welcome screen for a result; that request is
		// taken here and played by hand.
		ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, started.intent).setup().get();
		((EditText) welcome.findViewById(R.id.edtSerialNumber)).setText(serial);
		// The save button must be enabled once a serial has been typed.
		assertTrue(welcome.findViewById(R.id.btnsavedevice).isEnabled());
		welcome.findViewById(R.id.btnsavedevice).performClick();
		if (serial.startsWith("SAF")) // "put the Smart Safe in Authorize mode"
			ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The welcome screen must have finished with RESULT_OK before its result is handed back to
		// home, which then goes on to find and pair the lock.
		assertEquals(Activity.RESULT_OK, shadowOf(welcome).getResultCode());
		shadowOf(home).receiveResult(started.intent, shadowOf(welcome).getResultCode(),
				shadowOf(welcome).getResultIntent());
		return home;
	}

	/** The lock added on the first run; the app closed and opened again later. */
	SecuRemote reopened() throws InterruptedException {
		addLock();
		// The pairing counts as done only once BDA reports isEmailReached.
		until("the pairing", () -> SecuRemote.BDA != null && SecuRemote.BDA.isEmailReached);
		// Closing the whole activity stands for quitting the app; the wait that follows makes sure
		// the lock has dropped the link, so the reopened app connects afresh.
		app.pause().stop().destroy();
		until("the lock to be free", () -> !lock.connected());
		// A second start finds the stored pairing and opens straight on the home screen, with no
		// welcome screen.
		app = Robolectric.buildActivity(SecuRemote.class).setup();
		return app.get();
	}

	static com.pelmeren.securemote.dbhelper.BleDbHelper db() {
		return ((securemoteapp) RuntimeEnvironment.getApplication()).getDbhelper();
	}

	int statusIcon(SecuRemote home) {
		ImageView v = home.findViewById(R.id.btnHomeStatus);
		// The shown icon is identified by the drawable resource it was created from.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void addsTheDeadboltBySerialAndPairsAsItsAdmin() throws Exception {
		// The bolt starts unlocked, so after pairing the home screen must show the unlocked icon.
		lock.locked = false;
		SecuRemote home = addLock();
		until("the pairing", () -> ShadowToast.showedToast("Smart Deadbolt is paired, you can now operate it"));
		until("the user list", () -> SecuRemote.BDA.isEmailReached);
		// After pairing, the app's phone must be the lock's only user, holding the app's auth key,
		// and the lock's invite code must be saved with the paired device.
		BleLock.User admin = lock.users.get(0);
		assertEquals(1, lock.users.size());
		assertEquals(SecuRemote.userAuthkey, admin.key);
		assertTrue(db().checkisDevicePaired(SERIAL));
		assertEquals(admin.code, db().getConnectedDeviceInfo().get(SERIAL).getInviteCode());
		assertEquals("Smart Deadbolt", ((TextView) home.findViewById(R.id.version_bar_name)).getText().toString());
		assertEquals(R.drawable.home_door_unlocked, statusIcon(home));
	}

	@Test
	public void unlocksAndLocksFromTheHomeScreen() throws Exception {
		SecuRemote home = reopened();
		home.findViewById(R.id.unlockDoor).performClick();
		until("the unlock", () -> statusIcon(home) == R.drawable.home_door_unlocked);
		assertFalse(lock.locked);
		assertTrue(ShadowToast.showedToast("Device Unlocked Successfully"));
		home.findViewById(R.id.lockDoor).performClick();
		until("the lock", () -> statusIcon(home) == R.drawable.home_door_locked);
		assertTrue(lock.locked);
		assertTrue(ShadowToast.showedToast("Device Locked Successfully"));
	}

	@Test
	public void showsTheBoltTurnedByHand() throws Exception {
		SecuRemote home = reopened();
		// Changed on the lock alone, as by hand; the app can learn it only by asking for the
		// status.
		lock.locked = false;
		home.findViewById(R.id.btnHomeStatus).performClick();
		until("the status", () -> statusIcon(home) == R.drawable.home_door_unlocked);
	}

	@Test
	public void followsTheLocksSmartButton() throws Exception {
		SecuRemote home = reopened();
		home.findViewById(R.id.btnHomeStatus).performClick();
		// Waiting until the lock is quiet puts the button press after the status exchange has
		// ended.
		until("the status", () -> statusIcon(home) == R.drawable.home_door_locked && lock.quiet());
		lock.pressSmartButton();
		until("the news", () -> ShadowToast.showedToast("Door is unlocked using Smart Button"));
		assertEquals(R.drawable.home_door_unlocked, statusIcon(home));
		// After passing on the news, the app must also let the link go.
		until("the app to let the link go", () -> !lock.connected());
	}

	@Test
	public void tellsOfTheSmartButtonPressedWithTheBatteryLow() throws Exception {
		SecuRemote home = reopened();
		home.findViewById(R.id.btnHomeStatus).performClick();
		until("the status", () -> statusIcon(home) == R.drawable.home_door_locked && lock.quiet());
		// A battery level set on the lock before the press must come through with the press's news
		// as a Replace Battery toast.
		lock.battery = 3;
		lock.pressSmartButton();
		until("the news", () -> ShadowToast.showedToast("Replace Battery"));
	}

	@Test
	public void adminSeesTheLocksUsersAndInvitesOne() throws Exception {
		SecuRemote home = addLock();
		until("the user list", () -> SecuRemote.BDA != null && SecuRemote.BDA.isEmailReached);
		home.findViewById(R.id.home_bottom_row_users).performClick();
		// The users screen asks for the admin PIN before it opens.
		enterAdminPin();
		NewUsersActivity users = opened(NewUsersActivity.class);
		// Each row is the adapter item as text: the user name, a newline, then the role.
		assertEquals(List.of("ADMIN\nAdmin"), rows(users.findViewById(R.id.users_list_list)));

		users.findViewById(R.id.users_list_btn_add).performClick();
		ShadowActivity.IntentForResult started = shadowOf(users).getNextStartedActivityForResult();
		InviteUser invite = Robolectric.buildActivity(InviteUser.class, started.intent).setup().get();
		((EditText) invite.findViewById(R.id.uname)).setText("Anna");
		// Asking for a code makes the lock add the user; the wait needs both the lock's second
		// user and the dialog showing that user's code.
		invite.findViewById(R.id.get_code1).performClick();
		until("the new user", () -> lock.users.size() == 2 && ShadowDialog.getLatestDialog().findViewById(R.id.invite_code) != null);
		BleLock.User anna = lock.users.get(1);
		assertEquals("Anna", anna.name);
		assertEquals(anna.code, ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.invite_code)).getText().toString());
		// Handing back RESULT_OK makes the users screen reload its list, which now also holds the
		// invited user.
		shadowOf(users).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertEquals(List.of("ADMIN\nAdmin", "Anna\nUser"), rows(users.findViewById(R.id.users_list_list)));
	}

	/** The last dialog shown that holds the view. */
	static Dialog shown(int viewId) {
		// Searches from the newest dialog down, so a dialog opened later wins over an older one
		// still showing.
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--)
			if (dialogs.get(i).findViewById(viewId) != null)
				return dialogs.get(i);
		// Null means no such dialog yet, which the waits in the tests read as not done.
		return null;
	}

	static void enterAdminPin() {
		Dialog pin = shown(R.id.txtAdminPasswd);
		((EditText) pin.findViewById(R.id.txtAdminPasswd)).setText(SecuRemote.BLEAdminPass);
		pin.findViewById(R.id.btnOK).performClick();
	}

	static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		// Reads the adapter's items as text, not the drawn rows, so the list needs no layout pass.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(String.valueOf(list.getAdapter().getItem(i)));
		return rows;
	}

	@Test
	public void readsTheAuditTrail() throws Exception {
		SecuRemote home = reopened();
		home.findViewById(R.id.unlockDoor).performClick();
		until("the unlock", () -> !lock.locked);
		home.findViewById(R.id.home_bottom_row_settings).performClick();
		SettingsForRas settings = opened(SettingsForRas.class);
		ListView list = settings.findViewById(R.id.setting_for_ras_list);
		// The Audit Trail row is found by its label rather than by a fixed position.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.ras_setting_inflate_txtName)).getText().toString().equals("Audit Trail"))
				row.performClick();
		}
		enterAdminPin();
		AuditTrailActivity trail = opened(AuditTrailActivity.class);
		ListView records = trail.findViewById(R.id.mylist);
		// The unlock just made must be the second of the two records, logged under the admin's
		// name with a Success status.
		assertEquals(2, records.getAdapter().getCount());
		AuditClass unlock = (AuditClass) records.getAdapter().getItem(1);
		assertEquals("ADMIN", unlock.getAud_username().trim());
		assertEquals("Unlock", unlock.getAud_optReq());
		assertEquals("Success", unlock.getAud_optstaus());
	}

	@Test
	public void anInvitedPhonePairsWithItsInviteCode() throws Exception {
		// The lock already has an admin from another phone and a pending invite with no key, so
		// pairing must ask for an invite code instead of making this phone the admin.
		lock.users.add(new BleLock.User("K7P2QXA", "ADMIN", 4, "the admin's phone"));
		lock.users.add(new BleLock.User("INV4TE7", "Anna", 0, null));
		addLock();
		until("the invite code question", () -> shown(R.id.accept_invitation) != null);
		Dialog ask = shown(R.id.accept_invitation);
		((EditText) ask.findViewById(R.id.code)).setText("INV4TE7");
		ask.findViewById(R.id.accept_invitation).performClick();
		until("the pairing", () -> ShadowToast.showedToast("Smart Deadbolt is paired, you can now operate it"));
		// The invited user's slot takes the app's key, while the admin's key stays as it was.
		assertEquals(SecuRemote.userAuthkey, lock.users.get(1).key);
		assertEquals("the admin's phone", lock.users.get(0).key);
		assertEquals("INV4TE7", db().getConnectedDeviceInfo().get(SERIAL).getInviteCode());
	}

	@Test
	public void theLinkKeptForTheInviteCodeIsLetGoWhenIdle() throws Exception {
		lock.users.add(new BleLock.User("K7P2QXA", "ADMIN", 4, "the admin's phone"));
		addLock();
		until("the invite code question", () -> shown(R.id.accept_invitation) != null);
		// The timer is noted while the code question is showing; a different timer afterwards
		// shows the app restarted its idle timeout to keep the link.
		CountDownTimer asked = Utils.getTimer();
		until("the lock to keep the link", () -> Utils.getTimer() != asked);
		// 21 s of looper time runs past that timeout, so the ConnectionTimer broadcast makes the
		// app drop the link.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		until("the link to drop", () -> !lock.connected());
	}

	@Test
	public void offersARetryWhenTheLockIsOutOfRange() throws Exception {
		// With the lock out of range the scan never finds it.
		lock.inRange = false;
		addLock();
		// 30 s matches the scan period of ScanDevices, so its notFound runnable fires and the app
		// shows the retry dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		Dialog retry = shown(R.id.blah1);
		assertEquals("Cannot connect to Smart Deadbolt Make sure you are within Bluetooth range and try again.",
				((TextView) retry.findViewById(R.id.blah1)).getText().toString());
		lock.inRange = true;
		// Retrying with the lock back in range must go on to a normal pairing.
		retry.findViewById(R.id.btnSave).performClick();
		until("the pairing", () -> ShadowToast.showedToast("Smart Deadbolt is paired, you can now operate it"));
	}

	@Test
	public void reportsAnAlreadyLockedBoltAndAPhoneTheLockNoLongerKnows() throws Exception {
		SecuRemote home = reopened();
		home.findViewById(R.id.lockDoor).performClick();
		// Locking an already locked bolt gives its own toast and leaves the icon on locked.
		until("the answer", () -> ShadowToast.showedToast("Device is already locked"));
		assertEquals(R.drawable.home_door_locked, statusIcon(home));
		// left idle, the app lets the link go; meanwhile the lock is reset and paired to another phone
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
		until("the link to drop", () -> !lock.connected());
		// The lock now knows only another phone, so this app's key is refused.
		lock.users.clear();
		lock.users.add(new BleLock.User("OTHER01", "ADMIN", 4, "another phone"));
		home.findViewById(R.id.unlockDoor).performClick();
		until("the refusal", () -> ShadowToast.showedToast("Unauthorized user"));
		// The error dialog shows the message followed by the lock's error number, and the bolt
		// stays locked.
		assertEquals("Unauthorized user 5", ((TextView) shown(R.id.ErrorCode).findViewById(R.id.ErrorCode)).getText().toString());
		assertTrue(lock.locked);
	}

	@Test
	public void addsASafeAndOpensItEachTime() throws Exception {
		BleLock safe = new BleLock("C0:FF:EE:00:05:AF", "SAF0000000000077", DB);
		SecuRemote home = addLock(safe.serial);
		until("the pairing", () -> ShadowToast.showedToast("Smart Safe is paired, you can now operate it") && safe.quiet());
		assertEquals(SecuRemote.userAuthkey, safe.users.get(0).key);
		home.findViewById(R.id.safe_unlock_button).performClick();
		// Each opening must end with the safe open and the link already dropped, so the second
		// press needs a new connection.
		until("the safe to open", () -> !safe.locked && !safe.connected());
		assertTrue(ShadowToast.showedToast("Device Unlocked Successfully"));
		safe.locked = true; // shut again
		home.findViewById(R.id.safe_unlock_button).performClick();
		until("the safe to open again", () -> !safe.locked && !safe.connected());
	}

	@Test
	public void showsTheSafesState() throws Exception {
		BleLock safe = new BleLock("C0:FF:EE:00:05:AF", "SAF0000000000077", DB);
		SecuRemote home = addLock(safe.serial);
		until("the pairing", () -> ShadowToast.showedToast("Smart Safe is paired, you can now operate it") && safe.quiet());
		safe.locked = false; // opened at its keypad
		home.findViewById(R.id.btnHomeStatus).performClick();
		until("the status", () -> statusIcon(home) == R.drawable.home_door_unlocked && safe.quiet());
	}
}
