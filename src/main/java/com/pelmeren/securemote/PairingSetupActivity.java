package com.pelmeren.securemote;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.Utils;

import java.util.Calendar;

/**
 * Classic (non-BLE) pairing screen, started for request 8 with the extras device_name,
 * device_address and logicalName. It sends PAIRING_INIT (26) and then PAIRING (1) over
 * SecuRemote.conWrapper. SecuRemote's handler forwards the link messages to handleMessage while
 * this screen is current. The result stays RESULT_CANCELED unless the board accepts the pairing.
 *
 * Reply layout, in bytes: [0..1] length, [2] seq, [3] status. The PAIRING reply then carries the
 * same user block as an operation reply: [4] reserved, [5] user count n, n user records of 34
 * bytes from [6], the admin password (12 bytes) at [6+34n] and the BT PIN (12 bytes) at [18+34n].
 * PAIRING_INIT status 0 means ready. PAIRING status 0, 50 or 51 means paired, and 100 or 101
 * means paired with a version-enabled board.
 */
public class PairingSetupActivity extends Activity {

	/** The paired phone is the owner, which UsersAddEditActivity knows by this name. */
	static final String PAIRING_USER = "Administrator";

	static PairingSetupActivity me = null;
	static TextView status = null;
	static String name = null, addr = null, alias = null, code = null;
	/** True while the exchange runs; false once it has succeeded, failed or been ended. */
	static boolean running = false;

	// Byte helpers called by the other screens; they are SecuRemote's.
	public static String padIt(String it) {
		return SecuRemote.padIt(it);
	}

	public static byte[] hexStringToByteArray(String s) {
		return SecuRemote.hexStringToByteArray(s);
	}

	public static int getChar(byte[] buf, int offset) {
		return SecuRemote.getChar(buf, offset);
	}

	public static int getShort(byte[] buf, int offset) {
		return SecuRemote.getShort(buf, offset);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SecuRemote.currentActivity = PairingSetupActivity.class;
		SecuRemote.currentActivityContext = this;
		me = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pairingsetup);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setResult(Activity.RESULT_CANCELED);

		name = getIntent().getStringExtra(SecuRemote.EXTRA_DEVICE_NAME);
		addr = getIntent().getStringExtra(SecuRemote.EXTRA_DEVICE_ADDRESS);
		alias = getIntent().getStringExtra(SecuRemote.EXTRA_DEVICE_LOGICAL_NAME);
		// The "Hardware not activated" dialog passes the name only.
		if (addr == null)
			addr = SecuRemote.selected_addr;
		if (alias == null || alias.equals(""))
			alias = name;
		// A Guardian garage knows its owner by a code in place of the phone number: the one the phone
		// has for it, else one made as InviteUser makes a user's code.
		code = null;
		if (name.startsWith(getString(R.string.gurdian_garage))) {
			code = getSharedPreferences(SecuRemote.ISSKEYPREFS, MODE_PRIVATE).getString("Invitecode_" + addr, SecuRemote.getInviteCode());
			SecuRemote.savePreference("Invitecode_" + addr, code, this);
		}

		status = (TextView) findViewById(R.id.pairing_status);
		status.setText("Connecting to " + alias + "...");

		running = true;
		sendRequest(ISSRequestLib.BT_REQ_PAIRING_INIT);
	}

	/**
	 * Sends a pairing request, on the open link or once message 3 reports the new one.
	 */
	static void sendRequest(int request) {
		Calendar cal = Calendar.getInstance();
		SecuRemote.lib = new ISSRequestLib();
		SecuRemote.lib.setHeaderParams(code != null ? code : SecuRemote.phone_num, name, cal.get(Calendar.MONTH) + 1,
				cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.YEAR) - 2000,
				cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
		SecuRemote.lib.setPairingReqParams(PAIRING_USER);
		SecuRemote.lib.setSecureKey(me.getSecureKey());

		SecuRemote.pendingRequest = request;
		SecuRemote.sendDelayedOpCancel();
		if (SecuRemote.conWrapper.isDeviceClosed()) {
			SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(addr);
			SecuRemote.LOG("Connecting to " + name);
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
		} else {
			write();
		}
	}

	static void write() {
		SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
		SecuRemote.lib.getRequestString();
		SecuRemote.pendingRead = SecuRemote.pendingRequest;
		SecuRemote.pendingRequest = 999;
		status.setText("Pairing with " + alias + "...");
	}

	/** The same key SecuRemote.getSecureKey() builds, so later operations match the pairing. */
	byte[] getSecureKey() {
		if (SecuRemote.security_token != null && !SecuRemote.security_token.equalsIgnoreCase("abcSecuRemotezyx"))
			return ISSRequestLib.getFormattedBytes(SecuRemote.security_token, 16);
		String id = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager == null)
			return id.getBytes();
		String imei_meid = telephonyManager.getDeviceId();
		return ISSRequestLib.getFormattedBytes(imei_meid == null ? id : imei_meid, 16);
	}

	static void handleMessage(Message msg) {
		switch (msg.what) {
		case BluetoothServices.HANDLER_MSG_SOCKETED:
			if (SecuRemote.pendingRequest != 999) {
				write();
				SecuRemote.sendDelayedOpCancel();
			}
			break;

		case BluetoothServices.HANDLER_MSG_READ:
			SecuRemote.cancelMostTimers();
			SecuRemote.sendDelayedBtKill();
			int read = SecuRemote.pendingRead;
			SecuRemote.pendingRequest = 999;
			SecuRemote.pendingRead = 999;
			if (!running || (read != ISSRequestLib.BT_REQ_PAIRING_INIT && read != ISSRequestLib.BT_REQ_PAIRING))
				break;
			String m2 = padIt(SecuRemote.getHexString(msg.obj.toString()));
			try {
				int stat = getChar(hexStringToByteArray(m2.substring(6, 8)), 0);
				SecuRemote.LOG("pairing reply to " + read + ": status " + stat);
				if (read == ISSRequestLib.BT_REQ_PAIRING_INIT && stat == 0)
					sendRequest(ISSRequestLib.BT_REQ_PAIRING);
				else if (read == ISSRequestLib.BT_REQ_PAIRING
						&& (stat == 0 || stat == 50 || stat == 51 || stat == 100 || stat == 101))
					me.paired(m2, stat);
				else {
					// The screen closes when the alert is closed (see onWindowFocusChanged).
					running = false;
					Utils.faliureMessageDialog(stat);
				}
			} catch (Exception e) {
				SecuRemote.LOG("Unable to parse pairing response: " + e.getMessage());
				end("Invalid response received from the device");
			}
			break;

		case BluetoothServices.HANDLER_MSG_EXCEPTION: // socket exception
			SecuRemote.cancelMostTimers();
			if (SecuRemote.pendingRead == 999 && SecuRemote.pendingRequest == 999)
				SecuRemote.LOG("Socket exception during close");
			else
				SecuRemote.LOG("Exception: " + msg.obj);
			SecuRemote.pendingRequest = 999;
			SecuRemote.pendingRead = 999;
			SecuRemote.linkDisconnect();
			end("Socket Error - Try Again");
			break;

		case BluetoothServices.HANDLER_MSG_DISCONNECTED: // the link was closed while a reply was awaited
			if (SecuRemote.pendingRead == ISSRequestLib.BT_REQ_PAIRING_INIT
					|| SecuRemote.pendingRead == ISSRequestLib.BT_REQ_PAIRING) {
				SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;
				end("Connection to the device was lost");
			}
			break;

		case SecuRemote.TIMEOUT_BTIDLE: // idle
		case SecuRemote.TIMEOUT_BTCONN: // no connection or no reply
		case SecuRemote.TIMEOUT_BTOPER:
			SecuRemote.cancelMostTimers();
			SecuRemote.linkDisconnect();
			SecuRemote.pendingRequest = 999;
			SecuRemote.pendingRead = 999;
			end("Timeout while communicating with the device");
			break;

		default:
			break;
		}
	}

	/** Ends a running attempt with RESULT_CANCELED. */
	static void end(String text) {
		if (!running)
			return;
		running = false;
		Toast.makeText(me, text, Toast.LENGTH_SHORT).show();
		me.finish();
	}

	/**
	 * Stores the paired device and its users, makes it the home device and returns RESULT_OK.
	 */
	void paired(String m2, int stat) {
		int n = getChar(hexStringToByteArray(m2.substring(10, 12)), 0);
		int pw = 12 + 68 * n; // admin password, then BT PIN, 12 bytes each
		DeviceInfo x = new DeviceInfo();
		x.setName(name);
		x.setAddr(addr);
		x.setAlias(alias);
		x.setAdminPasswd(text(m2.substring(pw, pw + 24)));
		x.setBtPin(text(m2.substring(pw + 24, pw + 48)));
		x.setType("local");
		SecuRemote.deviceAdapter.open();
		if (SecuRemote.deviceAdapter.insertEntry(x) == -1)
			SecuRemote.deviceAdapter.updateEntry(addr, x);
		SecuRemote.deviceAdapter.close();

		SecuRemote.dbAdapter.open();
		SecuRemote.dbAdapter.wipeusers(addr);
		for (int i = 0; i < n; i++) {
			UserInfo ui = new UserInfo(m2.substring(12 + 68 * i, 80 + 68 * i));
			ui.setDevice(addr);
			SecuRemote.dbAdapter.insertEntry(ui);
		}
		SecuRemote.dbAdapter.close();

		SecuRemote.selected_name = SecuRemote.home_screen_device_name = name;
		SecuRemote.selected_addr = SecuRemote.home_screen_device_mac = addr;
		SecuRemote.home_screen_device_alias = alias;
		if (code != null)
			SecuRemote.owner_code = code;
		SecuRemote.board_supports_version_exchange = (stat == 100 || stat == 101);

		running = false;
		Toast.makeText(this, "Paired with " + alias, Toast.LENGTH_SHORT).show();
		setResult(Activity.RESULT_OK);
		finish();
	}

	/** Hex text of a zero-padded field, up to its first zero byte. */
	static String text(String hex) {
		String s = new String(hexStringToByteArray(hex));
		int z = s.indexOf(0);
		return (z < 0 ? s : s.substring(0, z)).trim();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Back here after the failure alert was closed: return RESULT_CANCELED.
		if (hasFocus && !running && !isFinishing())
			finish();
	}
}
