/*
 * Drives the lock's settings screens, two pairing cases, key-fob setup and the location-started
 * background connection through the app's own activities, then checks the outcome on the lock
 * object's fields. Each test reuses one BleLockTest instance: setup and teardown are delegated to
 * it, and its lock is copied here, so the paired lock, database and admin PIN it prepares are
 * where every test starts. The static helpers open the settings list, find a row by its name text,
 * read that row's value and open screens behind the admin PIN. Outcomes are awaited with
 * BleLockTest.until rather than asserted at once, since the app answers after the click.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.standin.BleDeviceShadow;
import com.pelmeren.standin.BleGattShadow;
import com.pelmeren.standin.BleLock;
import com.pelmeren.standin.LocationProximityAlerts;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static com.pelmeren.securemote.BleLockTest.SERIAL;
import static com.pelmeren.securemote.BleLockTest.opened;
import static com.pelmeren.securemote.BleLockTest.shown;
import static com.pelmeren.securemote.BleLockTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The BLE lock's settings screens and the background connection, driven through the app against
 * the stand-in lock (BleLock); the phone and lock are set up as in BleLockTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { BleGattShadow.class, BleDeviceShadow.class, LocationProximityAlerts.class })
public class BleSettingsTest extends PhoneHost {
	// The BleLockTest instance is not the running test class, so JUnit does not run its setup and
	// teardown; they are called by hand below.
	final BleLockTest phone = new BleLockTest();
	BleLock lock;

	@Before
	public void phoneAndLock() {
		phone.phoneAndLock();
		// Copied only after phoneAndLock, which creates the lock, so this field refers to this
		// test's lock.
		lock = phone.lock;
	}

	@After
	public void off() throws InterruptedException {
		phone.off();
	}

	static SettingsForRas settings(SecuRemote home) throws InterruptedException {
		// Clicks the home screen's settings tab, then opened waits for SettingsForRas to start and
		// returns it.
		home.findViewById(R.id.home_bottom_row_settings).performClick();
		return opened(SettingsForRas.class);
	}

	/** The settings row with this name, as the list shows it now. */
	static View row(SettingsForRas settings, String name) {
		ListView list = settings.findViewById(R.id.setting_for_ras_list);
		// Builds each row fresh with getView(i, null, list) instead of reading the ListView's
		// children, so a row is found even when the list was never laid out, and its text reflects
		// the adapter's current data.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (text(row, R.id.ras_setting_inflate_txtName).equals(name))
				return row;
		}
		// A missing name fails the test here rather than as a NullPointerException further on.
		throw new AssertionError("no row " + name);
	}

	static String value(SettingsForRas settings, String name) {
		// The value column of the named row, such as "Enabled" or "Disabled".
		return text(row(settings, name), R.id.ras_setting_inflate_txtValue);
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** A row behind the admin PIN. */
	static <T extends Activity> T open(SettingsForRas settings, String name, Class<T> screen) throws InterruptedException {
		// Order matters: the click raises the admin PIN prompt, enterAdminPin answers it, and only
		// then does the screen start, which opened waits for.
		row(settings, name).performClick();
		BleLockTest.enterAdminPin();
		return opened(screen);
	}

	@Test
	public void motionSensorIsSwitchedOnAndTheAutoLockKept() throws Exception {
		lock.autoLockUnlock = 2; // auto-lock on, set at the lock
		SettingsForRas settings = settings(phone.reopened());
		assertEquals("Disabled", value(settings, "Motion Sensor"));
		SettingsMotionSensor motion = open(settings, "Motion Sensor", SettingsMotionSensor.class);
		motion.findViewById(R.id.motion_btn_switch).performClick();
		motion.findViewById(R.id.setting_motion_save).performClick();
		until("the change", () -> ShadowToast.showedToast("Motion sensor setting changed"));
		// Expects 8 | 2 = 10: the 8 is added and the 2 set at the lock above is kept.
		assertEquals(8 | 2, lock.autoLockUnlock);
		// Advances two seconds of main-looper time so delayed posts, such as the screen closing
		// itself, run before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(motion.isFinishing());
	}

	@Test
	public void smartButtonAndEmailNotificationGoIntoTheAdminsRecord() throws Exception {
		SettingsForRas settings = settings(phone.reopened());
		assertEquals("Disabled", value(settings, "Exterior Smart Button"));
		SettingsSmartButton button = open(settings, "Exterior Smart Button", SettingsSmartButton.class);
		button.findViewById(R.id.smart_btn_switch).performClick();
		button.findViewById(R.id.setting_ext_save).performClick();
		until("the button setting", button::isFinishing);
		// After the save the first user's record holds 64 | 4 = 68.
		assertEquals(64 | 4, lock.users.get(0).options);
		// Read from the settings list after the screen closed, so this checks that the list
		// refreshed.
		assertEquals("Enabled", value(settings, "Exterior Smart Button"));

		SettingsEmailNotification email = open(settings, "Email Notification", SettingsEmailNotification.class);
		email.findViewById(R.id.email_btn_switch).performClick();
		((EditText) email.findViewById(R.id.email_et_email)).setText("anna.de.vries@pelmeren.example");
		email.findViewById(R.id.setting_email_save).performClick();
		until("the e-mail setting", email::isFinishing);
		// The address is split across two lock fields; joined they must give back the typed
		// address.
		assertEquals("anna.de.vries@pelmeren.example", lock.email1 + lock.email2);
		// 64 | 32 | 4 = 100: the 32 is added by the e-mail save without clearing the 64 written
		// just before.
		assertEquals("the smart button stays on", 64 | 32 | 4, lock.users.get(0).options);
		assertEquals("Enabled", value(settings, "Email Notification"));
		assertEquals("Enabled", value(settings, "Exterior Smart Button"));
	}

	@Test
	public void aboutShowsWhatTheLockTold() throws Exception {
		SettingsForRas settings = settings(phone.reopened());
		row(settings, "About").performClick();
		SettingsAbout about = opened(SettingsAbout.class);
		View shown = about.getWindow().getDecorView();
		// The view ids read are manufacturer, model, hardware revision and software revision, in
		// that order, each filled from what the lock reported.
		assertEquals(List.of("Pelmeren", "RAS-1", "1.0", "2.0.3"), List.of(text(shown, R.id.txtmanuvalue),
				text(shown, R.id.txtmodelvalue), text(shown, R.id.txthwrevisionvalue), text(shown, R.id.txtswrevisionvalue)));
	}

	@Test
	public void aDeadboltWithNewerSoftwareIsPutIntoFirmwareUpgrade() throws Exception {
		// Set before the settings open, so the firmware check reads this version instead of the
		// "2.0.3" the About test sees.
		lock.software = "3.0.1";
		SettingsForRas settings = settings(phone.reopened());
		row(settings, "Firmware Upgrade").performClick();
		BleLockTest.enterAdminPin();
		// The null check is needed because no alert may have been shown yet when the condition is
		// first polled.
		until("the lock's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Firmware Upgrade".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
	}

	@Test
	public void theSafeAsksForTheUserPinSetInItsSettings() throws Exception {
		// A second lock with its own address and serial, using the same BleLockTest.DB as the
		// fixture.
		BleLock safe = new BleLock("C0:FF:EE:00:05:AF", "SAF0000000000077", BleLockTest.DB);
		SecuRemote home = phone.addLock(safe.serial);
		// Waits for both the toast and safe.quiet(), so no pairing traffic is still running when
		// the settings open.
		until("the pairing", () -> ShadowToast.showedToast("Smart Safe is paired, you can now operate it") && safe.quiet());
		row(settings(home), "User PIN").performClick();
		SafeUserPINSetting pin = opened(SafeUserPINSetting.class);
		pin.findViewById(R.id.ble_setting_safe_userpin_change_image).performClick();
		((EditText) pin.findViewById(R.id.ble_setting_safe_userpin_change_edt_newUserPin)).setText("2580");
		((EditText) pin.findViewById(R.id.ble_setting_safe_userpin_change_edt_confirmUserPin)).setText("2580");
		pin.findViewById(R.id.ble_setting_safe_userpin_change_btn_save).performClick();
		// Asserted right after the click, without until, so the success toast must already be
		// shown by the time performClick returns.
		assertTrue(ShadowToast.showedToast("User PIN change successfully."));

		home.findViewById(R.id.safe_unlock_button).performClick();
		// The unlock asks for a PIN in a dialog; entering 2580 there and seeing the safe open
		// proves the new PIN reached the safe.
		Dialog ask = shown(R.id.txtAdminPasswd);
		((EditText) ask.findViewById(R.id.txtAdminPasswd)).setText("2580");
		ask.findViewById(R.id.btnOK).performClick();
		until("the safe to open", () -> !safe.locked);
	}

	@Test
	public void aMistypedSerialIsRetypedAndTheLockPaired() throws Exception {
		SecuRemote home = phone.addLock("RAS00000000004Z3"); // the last character wrong
		// Thirty seconds of main-looper time let the search for the wrong serial give up and show
		// the retry dialog used next.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		shown(R.id.blah1).findViewById(R.id.btnSave).performClick(); // retry
		// The retried search fails the same way, and this time the dialog offers to verify the
		// serial.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		shown(R.id.btnVerifySerial).findViewById(R.id.btnVerifySerial).performClick();
		ChangeDeviceSerialNumber change = opened(ChangeDeviceSerialNumber.class);
		EditText field = change.findViewById(R.id.edtbleserialNumber);
		field.setText("");
		assertTrue(field.requestFocus());
		// Types the serial as virtual-keyboard key events dispatched through the activity to the
		// focused field, so the field's key handling is exercised rather than setText; the
		// requestFocus check above is what makes the keys land in this field.
		for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(SERIAL.toCharArray()))
			change.dispatchKeyEvent(key);
		assertEquals(SERIAL, field.getText().toString());
		change.findViewById(R.id.btnbleserialSave).performClick();
		assertTrue(change.isFinishing());

		// Unlocking with the corrected serial makes the app pair; the test waits for the paired
		// toast and the open door, then checks the database lists the serial as paired.
		home.findViewById(R.id.unlockDoor).performClick();
		until("the pairing", () -> ShadowToast.showedToast("Smart Deadbolt is paired, you can now operate it"));
		until("the door to open", () -> !lock.locked);
		assertTrue(BleLockTest.db().checkisDevicePaired(SERIAL));
	}

	@Test
	public void aKeyFobIsConfiguredAsAUserOfTheLock() throws Exception {
		BleLock fob = BleLock.keyFob("C0:FF:EE:00:0F:0B", BleLockTest.DB);
		SecuRemote home = phone.addLock();
		// Waits until SecuRemote.BDA is set and its isEmailReached flag is true before opening the
		// users screen.
		until("the user list", () -> SecuRemote.BDA != null && SecuRemote.BDA.isEmailReached);
		home.findViewById(R.id.home_bottom_row_users).performClick();
		BleLockTest.enterAdminPin();
		NewUsersActivity users = opened(NewUsersActivity.class);
		users.findViewById(R.id.users_list_btn_keyfob).performClick();
		// Robolectric starts no activity by itself, so AddKeyfob is built from the intent the
		// users screen asked to start for result.
		AddKeyfob add = Robolectric.buildActivity(AddKeyfob.class, shadowOf(users).getNextStartedActivityForResult().intent)
				.setup().get();
		shown(R.id.btnOK).findViewById(R.id.btnOK).performClick(); // the fob blinks red and green
		View screen = add.getWindow().getDecorView();
		// The decor view is taken once; its status text is then polled until the app reports the
		// fob configured.
		until("the fob", () -> text(screen, R.id.textseraching).equals("Keyfob button is configured."));
		// The fob ends up holding the lock's serial, and the lock gains a second user whose code
		// is the fob's code.
		assertEquals(SERIAL, fob.fobSerial);
		assertEquals(2, lock.users.size());
		assertEquals(fob.fobCode, lock.users.get(1).code);
	}

	/**
	 * Coming home: the geofence's entering alert starts the background scan, which finds the lock
	 * by its advertisement and connects by itself. With Proximity Security off the app tells the
	 * lock it is near even at the edge of the scan's range. (The scan starts after the app's own
	 * 3 s java.util.Timer, so this test waits that long.)
	 */
	@Test
	public void comingHomeThePhoneConnectsByItself() throws Exception {
		SettingsForRas settings = settings(phone.reopened());
		SettingsProximityStatus proximity = open(settings, "Proximity Security", SettingsProximityStatus.class);
		proximity.findViewById(R.id.proximity_btn_switch).performClick();
		proximity.findViewById(R.id.setting_proximity_save).performClick();
		// One press of the switch from the fixture's state leaves the setting Disabled, as the
		// list shows after the save.
		assertEquals("Disabled", value(settings, "Proximity Security"));

		Context app = RuntimeEnvironment.getApplication();
		LocationDBAdapter places = new LocationDBAdapter(app).open();
		// Stores a place for this lock's serial and MAC at the same coordinates the location fix
		// below reports.
		places.insertLocation("52.3702", "4.8952", SERIAL, BleLockTest.MAC);
		places.close();
		LocationService.locationAdapter = null; // the app's statics outlive a test
		// Creates LocationService and delivers one start command with start id 1, as the system
		// would when the service is started.
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		// Set before the location fix, so the scan it starts already sees this signal strength.
		lock.rssi = -68;
		LocationProximityAlerts gps = Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
		gps.simulateLocation(LocationTest.at(52.3702, 4.8952));
		// Both flags must hold: the lock was connected to without a user action, and it received
		// the near message despite the weak signal.
		until("the lock to hear the phone", () -> lock.autoConnected && lock.phoneNear);
		lock.inRange = false; // and away again
		// The link must then drop without any action once the lock is out of range.
		until("the link to drop", () -> !lock.connected());
	}
}
