/*
 * Shows the home device's users from the local user table and turns what the child screens return
 * into a user change. Classic users become request 2 over the Bluetooth link, and their rows are
 * written only after the board replies with status 0. Invited users become request 28 or a BLE
 * command, with pending_ui holding the user for the receiver. The static send and handleMessage
 * share SecuRemote.pendingRequest and pendingRead, where 999 means idle, and each request must be
 * built in the order setHeader, then setUserReqParams, then send.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Hashtable;

/**
 * Users of the home device. Classic boards add and edit through UsersAddEditActivity and request 2
 * (or the online server for online users); Guardian garages, RAS and SAF invite through InviteUser
 * and manage a user through EditInviteUser, whose delete or unlink is sent from here (request 28,
 * or the BLE commands DeleteUser/UnlinkUser).
 */
public class NewUsersActivity extends Activity {
	/**
	 * Intent extra keys, shared with UsersAddEditActivity, InviteUser and EditInviteUser.
	 */
	public static String EXTRA_USER_NAME = "user_name";
	public static String EXTRA_USER_PHONE = "user_phone";
	public static String EXTRA_USER_DEVICE = "user_device";
	public static String EXTRA_USER_EMAIL = "user_email";
	public static String EXTRA_USER_UUID = "user_uuid";
	public static String EXTRA_USER_ISEDIT = "user_isedit";
	public static String EXTRA_USER_LEVEL = "user_level";
	public static String EXTRA_USER_DAYS = "user_days";
	public static String EXTRA_USER_LVLPOS = "user_lvlpos";
	public static String EXTRA_USER_DELETE_ID = "user_delete_id";
	public static String EXTRA_USER_STARTDATE_MM = "user_startdate_mm";
	public static String EXTRA_USER_STARTDATE_DD = "user_startdate_dd";
	public static String EXTRA_USER_STARTDATE_YY = "user_startdate_yy";
	public static String EXTRA_USER_OPTION_BYTE = "user_option_byte";
	public static String EXTRA_USER_ACCESS_BYTE = "user_access_byte";

	/**
	 * The BLE user being deleted or unlinked; SecuRemote's receiver finishes the delete with it.
	 */
	public static UserInfo pending_ui = null;

	/**
	 * Only REQUEST_ADD_EDIT and REQUEST_EDIT_INVITE results are acted on; the other two only lead
	 * to the list reload in onActivityResult.
	 */
	static final int REQUEST_ADD_EDIT = 1, REQUEST_INVITE = 2, REQUEST_EDIT_INVITE = 3, REQUEST_KEYFOB = 4;
	/**
	 * Request 2 in flight: the record and its action (1 add, 2 modify, 3 delete), applied to the
	 * database when the board answers with status 0.
	 */
	static UserInfo req_ui = null;
	static int req_action = 0;
	/**
	 * Lets the static refresh_users, called from handleMessage, reach the open screen; onDestroy
	 * clears it only while it still points at that screen.
	 */
	private static NewUsersActivity instance = null;

	ListView lvUsers;
	/**
	 * Replaced by each loadUsers and kept in the same order as the list rows, so a tapped position
	 * indexes it directly.
	 */
	ArrayList<UserInfo> users = new ArrayList<UserInfo>();
	/**
	 * Null means the child was opened to add: userResult then sends action 1 with a new id.
	 * Otherwise it is the tapped user, whose id is reused for action 2 or 3.
	 */
	UserInfo edit_ui = null;
	boolean invite;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SecuRemote.currentActivity = NewUsersActivity.class;
		SecuRemote.currentActivityContext = this;
		instance = this;
		// The children look the user up by selected_addr, and handleUserInfoResponse wipes by it.
		SecuRemote.selected_addr = SecuRemote.home_screen_device_mac;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.users_list);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final String name = SecuRemote.home_screen_device_name;
		((TextView) findViewById(R.id.users_list_txt_devicename)).setText(name);
		// Chosen once per screen. For example, "RAS-12" invites, and only RAS names also show the
		// key fob button.
		invite = name.startsWith("RAS") || name.startsWith("SAF")
				|| (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION))
				|| name.startsWith(getResources().getString(R.string.gurdian_garage));

		findViewById(R.id.users_list_btn_add).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (invite) {
					startActivityForResult(new Intent(NewUsersActivity.this, InviteUser.class), REQUEST_INVITE);
				} else {
					// Clears a user left over from an earlier edit, so this result counts as an
					// add.
					edit_ui = null;
					Intent i = new Intent(NewUsersActivity.this, UsersAddEditActivity.class);
					i.putExtra(EXTRA_USER_PHONE, "");
					i.putExtra(EXTRA_USER_DEVICE, SecuRemote.home_screen_device_mac);
					i.putExtra(EXTRA_USER_ISEDIT, "false");
					startActivityForResult(i, REQUEST_ADD_EDIT);
				}
			}
		});
		Button btnKeyfob = (Button) findViewById(R.id.users_list_btn_keyfob);
		btnKeyfob.setVisibility(name.startsWith("RAS") ? View.VISIBLE : View.GONE);
		btnKeyfob.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(NewUsersActivity.this, AddKeyfob.class), REQUEST_KEYFOB);
			}
		});

		lvUsers = (ListView) findViewById(R.id.users_list_list);
		lvUsers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserInfo ui = users.get(position);
				Intent i;
				if (invite) {
					// Passes only name, phone and device. inviteResult reads the code back from
					// EXTRA_USER_PHONE.
					i = new Intent(NewUsersActivity.this, EditInviteUser.class);
					i.putExtra(EXTRA_USER_NAME, ui.getName());
					i.putExtra(EXTRA_USER_PHONE, ui.getPhone());
					i.putExtra(EXTRA_USER_DEVICE, ui.getDevice());
					startActivityForResult(i, REQUEST_EDIT_INVITE);
					return;
				}
				edit_ui = ui;
				i = new Intent(NewUsersActivity.this, UsersAddEditActivity.class);
				i.putExtra(EXTRA_USER_NAME, ui.getName());
				i.putExtra(EXTRA_USER_PHONE, ui.getPhone());
				i.putExtra(EXTRA_USER_DEVICE, ui.getDevice());
				i.putExtra(EXTRA_USER_ISEDIT, "true");
				i.putExtra(EXTRA_USER_UUID, ui.getUUID());
				i.putExtra(EXTRA_USER_STARTDATE_MM, ui.getMm().intValue());
				i.putExtra(EXTRA_USER_STARTDATE_DD, ui.getDd().intValue());
				i.putExtra(EXTRA_USER_STARTDATE_YY, ui.getYy().intValue());
				i.putExtra(EXTRA_USER_DAYS, ui.getDays().intValue());
				// The level spinner position is the type minus one, so type 1 selects position 0.
				i.putExtra(EXTRA_USER_LVLPOS, ui.getType() - 1);
				startActivityForResult(i, REQUEST_ADD_EDIT);
			}
		});
		loadUsers();
	}

	void loadUsers() {
		// Opened and closed around each use here, as elsewhere in this class.
		SecuRemote.dbAdapter.open();
		users = SecuRemote.dbAdapter.getDeviceUsers(SecuRemote.home_screen_device_mac);
		SecuRemote.dbAdapter.close();
		ArrayList<String> rows = new ArrayList<String>();
		for (UserInfo ui : users) {
			String kind = ui.getTypeString();
			// Invited users have no level, only the option byte (admin = 4).
			if (invite)
				kind = ui.getName().toLowerCase().startsWith("keyfob") ? "Key fob" : (ui.getOptionByte() & 4) != 0 ? "Admin" : "User";
			// Each row is the name over its kind, in the same order as users.
			rows.add(ui.getName() + "\n" + kind);
		}
		lvUsers.setAdapter(new ArrayAdapter<String>(this, R.layout.device_name, rows));
	}

	/**
	 * Reloads the list of the open screen; does nothing when none is open.
	 */
	public static void refresh_users() {
		if (instance != null)
			instance.loadUsers();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SecuRemote.currentActivity = NewUsersActivity.class;
		SecuRemote.currentActivityContext = this;
		// An add or edit result is handled even without data, because userResult treats null data
		// as a server-side delete. An invite result needs data.
		if (resultCode == RESULT_OK && requestCode == REQUEST_ADD_EDIT)
			userResult(data);
		else if (resultCode == RESULT_OK && requestCode == REQUEST_EDIT_INVITE && data != null)
			inviteResult(data);
		// Runs on every return, including a cancel, so server-side deletes and added key fobs show
		// up.
		loadUsers();
	}

	void userResult(Intent data) {
		if (data == null) {
			// An online user was deleted on the server (or the max-users alert was closed).
			if (edit_ui != null && edit_ui.getUUID() != null && !edit_ui.getUUID().equals("")) {
				SecuRemote.dbAdapter.open();
				SecuRemote.dbAdapter.removeEntry(edit_ui.getPhone(), edit_ui.getDevice());
				SecuRemote.dbAdapter.close();
			}
			return;
		}
		// Sends a delete for the tapped user. Its row is removed only when the board answers
		// status 0.
		if (data.hasExtra(EXTRA_USER_DELETE_ID)) {
			sendUserRequest(3, edit_ui, "");
			return;
		}
		String level = data.getStringExtra(EXTRA_USER_LEVEL);
		String email = data.getStringExtra(EXTRA_USER_EMAIL);
		String uuid = data.getStringExtra(EXTRA_USER_UUID);
		UserInfo ui = new UserInfo();
		ui.setName(data.getStringExtra(EXTRA_USER_NAME));
		ui.setPhone(data.getStringExtra(EXTRA_USER_PHONE));
		ui.setUUID(uuid == null ? "" : uuid);
		// Days arrive as a string extra, and Integer.valueOf throws unless it is numeric.
		ui.setDays(Integer.valueOf(data.getStringExtra(EXTRA_USER_DAYS)));
		ui.setMm(data.getIntExtra(EXTRA_USER_STARTDATE_MM, 1));
		ui.setDd(data.getIntExtra(EXTRA_USER_STARTDATE_DD, 1));
		// the board takes a two-digit year; 1/1/1 means no start date
		ui.setYy(data.getIntExtra(EXTRA_USER_STARTDATE_YY, 1) % 100);
		ui.setDevice(SecuRemote.home_screen_device_mac);
		SecuRemote.dbAdapter.open();
		// A new user takes the largest id plus one, so a maximum of 7 gives 8. An edit keeps its
		// id so updateEntry hits the same row.
		ui.setId(edit_ui == null ? SecuRemote.dbAdapter.getMaxId() + 1 : edit_ui.getId());
		SecuRemote.dbAdapter.close();

		// Online users go only to the server. The row is inserted at once on success, and no
		// Bluetooth request is made.
		if (level.contains("Online")) {
			ui.setType(SecuRemote.ACCESS_TYPE_ONLINE);
			String dev = SecuRemote.home_screen_device_name;
			Boolean ok;
			// A new user, or an edited one without a UUID, is created on the server; an edited one
			// with a UUID is edited in place.
			if (edit_ui == null || ui.getUUID().equals(""))
				ok = SecuRemote.online.userUpdate(dev, ui);
			else
				ok = SecuRemote.online.editUser(ui.getPhone(), ui.getName(), dev, ui.getUUID());
			if (ok) {
				SecuRemote.dbAdapter.open();
				SecuRemote.dbAdapter.insertEntry(ui);
				SecuRemote.dbAdapter.close();
			} else
				Utils.showOKAlertMsg("Error", OnlineComm.error_msg);
		} else {
			// A non-empty email picks the _NOTIF variant of the chosen type.
			boolean notify = email != null && !email.equals("");
			if (level.equals("Temporary"))
				ui.setType(notify ? SecuRemote.ACCESS_TYPE_TEMPORARY_NOTIF : SecuRemote.ACCESS_TYPE_TEMPORARY);
			else
				ui.setType(notify ? SecuRemote.ACCESS_TYPE_UNLIMITED_NOTIF : SecuRemote.ACCESS_TYPE_UNLIMITED);
			sendUserRequest(edit_ui == null ? 1 : 2, ui, email);
		}
	}

	void inviteResult(Intent data) {
		// Any Operation value other than "delete" means unlink.
		boolean delete = "delete".equals(data.getStringExtra("Operation"));
		String name = data.getStringExtra(EXTRA_USER_NAME);
		String code = data.getStringExtra(EXTRA_USER_PHONE);
		int opt = data.getIntExtra(EXTRA_USER_OPTION_BYTE, 0);
		String dev = SecuRemote.home_screen_device_name;
		if (dev.startsWith("RAS") || dev.startsWith("SAF")) {
			// 20 bytes as for AddUser/UpdateUser: code at 0, name (12) at 7, option byte at 19
			byte[] user = new byte[20];
			byte[] uname = ISSRequestLib.getFormattedBytes(name, 12);
			byte[] icode = ISSRequestLib.getFormattedBytes(code, code.length());
			System.arraycopy(icode, 0, user, 0, icode.length);
			System.arraycopy(uname, 0, user, 7, uname.length);
			// Option byte at the last index, 19.
			user[19] = (byte) opt;
			Hashtable<String, String> values = new Hashtable<String, String>();
			values.put("serialNumber", SecuRemote.BDA.getDeviceSerialNumber());
			values.put("userAuthKey", SecuRemote.BDA.getUserAuthKey());
			values.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
			values.put("deviceUser", new String(user));
			// Set before the command so the receiver has the user when the reply arrives.
			pending_ui = new UserInfo(code, name, opt, SecuRemote.home_screen_device_mac);
			SecuRemote.BDA.deviceIsReadyForCommunication(delete ? "DeleteUser" : "UnlinkUser", values);
		} else {
			// Guardian: delete is action 3; unlink is a modify (2) with access 6, as for classic users.
			setHeader(SecuRemote.owner_code);
			// Pads the code with NUL characters to 12, so a 6-character code gains 6. A code of 12
			// or more is left as is.
			for (int j = code.length(); j < 12; j++)
				code += "\0";
			// Guardian headers carry owner_code, where classic requests carry phone_num. A delete
			// passes the access byte returned by EditInviteUser.
			SecuRemote.lib.setUserReqParams(delete ? 3 : 2, name, code, opt,
					delete ? data.getIntExtra(EXTRA_USER_ACCESS_BYTE, 0) : 6);
			send(ISSRequestLib.BT_REQ_USER_GURDIAN_CLASSIC);
		}
	}

	static void sendUserRequest(int action, UserInfo ui, String email) {
		// Kept in statics because the database is written later, from handleMessage, when the
		// reply to request 2 arrives.
		req_ui = ui;
		req_action = action;
		// setHeader replaces SecuRemote.lib, so it must come before setUserReqParams or the user
		// parameters would be lost.
		setHeader(SecuRemote.phone_num);
		SecuRemote.lib.setUserReqParams(action, ui.getId(), ui.getName(), ui.getPhone(), ui.getDays(),
				ui.getType(), ui.getMm(), ui.getDd(), ui.getYy(), email);
		send(ISSRequestLib.BT_REQ_USER);
	}

	static void setHeader(String phone) {
		SecuRemote.lib = new ISSRequestLib();
		Calendar c = Calendar.getInstance();
		// Calendar months start at 0, hence the +1, and the year is sent as two digits, so 2025
		// becomes 25.
		SecuRemote.lib.setHeaderParams(phone, SecuRemote.home_screen_device_name, c.get(Calendar.MONTH) + 1,
				c.get(Calendar.DATE), c.get(Calendar.YEAR) - 2000, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
	}

	/**
	 * Sends now when the link is open, otherwise connects and handleMessage sends on what 3.
	 */
	static void send(int request) {
		// Stays set until the request is written. The what-3 path then resets it to 999.
		SecuRemote.pendingRequest = request;
		SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(SecuRemote.home_screen_device_mac);
		if (SecuRemote.conWrapper.isDeviceClosed()) {
			// A closed link gets a 6000 ms cancel timer to cover connecting; an open link gets the
			// default one.
			SecuRemote.sendDelayedOpCancel(6000L);
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
		} else {
			SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
			SecuRemote.lib.getRequestString();
			// Marks which reply to expect, so the what-5 branch knows how to parse it.
			SecuRemote.pendingRead = SecuRemote.pendingRequest;
			SecuRemote.sendDelayedOpCancel();
		}
	}

	public static void handleMessage(Message msg) {
		if (msg == null)
			return;
		if (msg.what == 3) {
			// The 999 check keeps a repeated what 3 from writing the request twice.
			if (SecuRemote.pendingRequest != 999) {
				SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
				SecuRemote.lib.getRequestString();
				SecuRemote.pendingRead = SecuRemote.pendingRequest;
				SecuRemote.pendingRequest = 999;
			}
		} else if (msg.what == 5) {
			SecuRemote.cancelMostTimers();
			SecuRemote.sendDelayedBtKill();
			// Read before both fields are reset, so the reply is matched to the request that
			// caused it.
			int read = SecuRemote.pendingRead;
			SecuRemote.pendingRequest = 999;
			SecuRemote.pendingRead = 999;
			// Replies to other requests end here, with the shared state already cleared.
			if (read != 2 && read != 27 && read != 28)
				return;
			String m2 = SecuRemote.padIt(SecuRemote.getHexString(msg.obj.toString()));
			// Status is byte 3 of the reply, hex characters 6 to 7, after the two length bytes and
			// the sequence byte; "00" means success.
			int stat = SecuRemote.getChar(SecuRemote.hexStringToByteArray(m2.substring(6, 8)), 0);
			if (stat != 0) {
				Utils.faliureMessageDialog(stat);
			} else if (read == 28) {
				// re-read the user list from the board
				SecuRemote.sendUserInfoRequest();
			} else if (read == 27) {
				SecuRemote.handleUserInfoResponse(m2);
			} else {
				SecuRemote.dbAdapter.open();
				// Action 1 inserts, 2 updates, and anything else (3) removes the row by id and
				// device.
				if (req_action == 1)
					SecuRemote.dbAdapter.insertEntry(req_ui);
				else if (req_action == 2)
					SecuRemote.dbAdapter.updateEntry(req_ui);
				else
					SecuRemote.dbAdapter.removeEntryById(req_ui.getId(), req_ui.getDevice());
				SecuRemote.dbAdapter.close();
				Toast.makeText(SecuRemote.currentActivityContext, "User updated", Toast.LENGTH_SHORT).show();
			}
			// Reloads after failures too, so the list always matches the table.
			refresh_users();
		} else if (msg.what == 10) {
			SecuRemote.cancelMostTimers();
			// An alert only when a request was in flight; otherwise the exception is taken as
			// noise from closing the link.
			if (SecuRemote.pendingRead != 999 || SecuRemote.pendingRequest != 999) {
				Utils.showOKAlertMsg("Exception", "Unable to update user: " + msg.obj.toString());
				SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
				SecuRemote.pendingRead = 999;
				SecuRemote.pendingRequest = 999;
			} else
				SecuRemote.LOG("Socket exception during close");
		} else if (msg.what == 2) {
			// Clears the request state without any alert.
			SecuRemote.cancelMostTimers();
			SecuRemote.pendingRequest = 999;
			SecuRemote.pendingRead = 999;
		} else if (msg.what == SecuRemote.TIMEOUT_BTIDLE || msg.what == SecuRemote.TIMEOUT_BTCONN) {
			SecuRemote.cancelMostTimers();
			// The idle timeout disconnects silently; only the connection timeout tells the user.
			if (msg.what == SecuRemote.TIMEOUT_BTCONN)
				Utils.showOKAlertMsg("Error", "Timeout communicating with device");
			SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
			SecuRemote.pendingRequest = 999;
			SecuRemote.pendingRead = 999;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A newer screen may already have replaced instance, and clearing it then would stop
		// refresh_users from reaching that screen.
		if (instance == this)
			instance = null;
	}
}
