/*
 * Backs the screen that adds or edits one user of a paired device, for both direct (locally
 * stored) users and online users identified by a uuid. onCreate fills the form from the launching
 * intent and wires the buttons. Save validates the level, the direct-user limit and the dates,
 * normalises the phone to 11 characters and hands everything back in a result intent. Unlink and
 * the notify-email lookup either write a request to the device through the shared SecuRemote
 * connection or call the online service. The static handleMessage then routes device replies by
 * the shared pendingRequest/pendingRead codes, where 999 means nothing is outstanding.
 */
package com.pelmeren.securemote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * Reads its input from intent extras and returns its output through setResult, so the caller does
 * the actual database insert, update or delete. Device traffic goes through static SecuRemote
 * state that other screens share, which is why the reply handlers here are static.
 */
public class UsersAddEditActivity extends Activity {
	static final int DATE_DIALOG_ID = 4001;
	/**
	 * These keys reuse NewUsersActivity's constants, so extras written by either screen are read
	 * under the same names by the other.
	 */
	public static String EXTRA_USER_LEVEL = NewUsersActivity.EXTRA_USER_LEVEL;
	public static String EXTRA_USER_DAYS = NewUsersActivity.EXTRA_USER_DAYS;
	public static String EXTRA_USER_NAME = NewUsersActivity.EXTRA_USER_NAME;
	public static String EXTRA_USER_PHONE = NewUsersActivity.EXTRA_USER_PHONE;
	public static String EXTRA_USER_DELETE_ID = NewUsersActivity.EXTRA_USER_DELETE_ID;
	public static String EXTRA_USER_LVLPOS = NewUsersActivity.EXTRA_USER_LVLPOS;
	public static String EXTRA_USER_STARTDATE_MM = NewUsersActivity.EXTRA_USER_STARTDATE_MM;
	public static String EXTRA_USER_STARTDATE_DD = NewUsersActivity.EXTRA_USER_STARTDATE_DD;
	public static String EXTRA_USER_STARTDATE_YY = NewUsersActivity.EXTRA_USER_STARTDATE_YY;
	public static String EXTRA_USER_DEVICE = NewUsersActivity.EXTRA_USER_DEVICE;
	public static String EXTRA_USER_EMAIL = NewUsersActivity.EXTRA_USER_EMAIL;
	public static String EXTRA_USER_UUID = NewUsersActivity.EXTRA_USER_UUID;
	public static String EXTRA_USER_ISEDIT = NewUsersActivity.EXTRA_USER_ISEDIT;
	TextView mTitle;
	Button btnSave = null, btnCancel = null, btnDelete = null,
			btnUnlink = null;
	Context mContext = this;
	Intent intent = null;
	/**
	 * this_addr is the device MAC from EXTRA_USER_DEVICE and scopes the direct-user lookups. uuid
	 * is non-empty only for online users, and the Delete button uses it to choose between the
	 * online and direct paths.
	 */
	String initial_username = "", this_addr = "", this_name = "", uuid = "";
	/**
	 * Both stay null until a date comes from the intent or the picker, and Save refuses a
	 * "Temporary" level while either is null.
	 */
	Calendar start_date = null, end_date = null;
	/**
	 * A single date dialog serves both buttons, and this flag tells mDateSetListener which
	 * Calendar and label the picked date belongs to.
	 */
	Boolean pick_start = false;
	Button btnStartDate = null, btnEndDate = null;
	ListView newDevicesListView = null;
	Dialog d = null;
	String add_is_edit = "false", name = "", phone = "";
	EditText etName = null, etPhone = null;
	/**
	 * Static, so the email fetched by the static handleDoorEmailResponse is visible from any
	 * instance. It is never cleared here.
	 */
	static String this_email = "";

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu item is matched later by its title string, so the two "Unlink" literals must
		// stay identical.
		menu.add("Unlink");
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		// This menu path repeats the Unlink button's logic, so a change to one should be made in
		// both.
		if (item.getTitle().equals("Unlink")) {
			if (SecuRemote.superDebug)
				SecuRemote.LOG("User secure_key unlink.");

			SecuRemote.dbAdapter.open();
			UserInfo ui = SecuRemote.dbAdapter.getEntry2(this_addr, phone);
			SecuRemote.dbAdapter.close();

			// A direct user must already exist in the local database for this device and phone. An
			// online user has no local row, so the online flag alone lets the unlink go ahead.
			if (ui != null) {
				// ui will be null for new users
				unlinkSecureKey();
			} else if (ui == null && OnlineComm.is_online) {
				// assume user is online
				unlinkSecureKey();
			} else {
				showOKAlertMsg("Error",
						"User does not exist yet.");
			}

			retValue = true;
		}

		return retValue;
	}

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		// monthOfYear arrives zero-based and goes straight into Calendar.set, which is also
		// zero-based. Only the displayed text adds 1, so March 5, 2024 is shown as "3/5/2024".
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			String date_selected = new StringBuilder()
			// Month is 0 based so add 1
					.append(monthOfYear + 1).append("/").append(dayOfMonth)
					.append("/").append(year).toString();

			TextView txtStartDate = (TextView) findViewById(R.id.txtStartDate);
			TextView txtEndDate = (TextView) findViewById(R.id.txtEndDate);

			if (SecuRemote.superDebug)
				SecuRemote.LOG("onDateSet(" + monthOfYear + " " + dayOfMonth
						+ " " + year);
			// The new Calendar starts from the current time and keeps today's hour and minute.
			// dayNumber later discards the time of day, so these do not affect the day count.
			if (pick_start) {
				start_date = Calendar.getInstance();
				start_date.set(year, monthOfYear, dayOfMonth);
				txtStartDate.setText(date_selected);
			} else {
				end_date = Calendar.getInstance();
				end_date.set(year, monthOfYear, dayOfMonth);
				txtEndDate.setText(date_selected);
			}
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		// Only DATE_DIALOG_ID builds a dialog, and it opens on today's date. Any other id returns
		// null.
		Dialog dialog = null;
		final Calendar c = Calendar.getInstance();

		// default current date
		int cyear = c.get(Calendar.YEAR);
		int cmonth = c.get(Calendar.MONTH);
		int cday = c.get(Calendar.DAY_OF_MONTH);

		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, cyear,
					cmonth, cday);
			break;
		}
		return dialog;
	}

	/**
	 * Builds a fresh request object with a time-stamped header. A direct user on an offline setup
	 * gets an unlink request (pendingRequest 2) sent over the device link. Every other case,
	 * including the online path, goes to the online service instead.
	 */
	public void unlinkSecureKey() {
		SecuRemote.lib = new ISSRequestLib();

		// date/time stamp for security code.
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1; // month is zero-based
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR) - 2000;

		// two-digit year
		int gday = 0;
		Date date = new Date();
		SimpleDateFormat ft = new SimpleDateFormat("yy");
		// The header's year is the two-digit year from the "yy" pattern, so 2024 becomes 24.
		gday = Integer.parseInt(ft.format(date));

		// set generic params - phone number + password + date/time
		SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, "unknown", month, day, gday, hour,
				minute);

		// get user info from db based on mac address
		SecuRemote.dbAdapter.open();
		// The row is looked up by device MAC plus the raw phone string from the intent, which may
		// still carry the '%' padding.
		UserInfo ui = SecuRemote.dbAdapter.getEntry2(this_addr, phone);
		SecuRemote.dbAdapter.close();

		// send the packet!!
		if (ui != null && OnlineComm.is_online == false) {
			// build the user request packet
			SecuRemote.lib.setUserReqParams(2, ui.getId().intValue(), this_name, phone, 1, 6,
					1, 1, 1,
					"");
			// If the link is closed, this code stays pending, and handleMessage sends it once the
			// "connected" message (what == 3) arrives.
			SecuRemote.pendingRequest = 2;

			// The request always goes to this screen's device, replacing whatever device was
			// selected before.
			SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(this_addr);

			// determine if we have an active connection
			if (SecuRemote.conWrapper.isDeviceClosed()) {
				SecuRemote.LOG("Connecting to " + SecuRemote.home_screen_device_name);
				SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
				if (SecuRemote.superDebug)
					SecuRemote.LOG("Please wait... Connecting Device");
			} else {
				// have a dev connection, go ahead and send the pkt
				SecuRemote.conWrapper.writeDataToDevice((SecuRemote.lib
						.prepareRequest(SecuRemote.pendingRequest)));

				// checks for response (assuming it worked and we are connected
				// to the right device)
				SecuRemote.lib.getRequestString();
				// pendingRead tells handleMessage to treat the next data message as an unlink
				// reply, which goes to handleUnlinkResponse.
				SecuRemote.pendingRead = SecuRemote.pendingRequest;
			}
		} else {
			// or send packet to online server if caller/callee are online
			SecuRemote.deviceAdapter.open();
			// The online call names the device by SecuRemote.selected_addr, not by this screen's
			// this_addr.
			String devname = SecuRemote.deviceAdapter
					.getNameByMac(SecuRemote.selected_addr);
			SecuRemote.deviceAdapter.close();

			if (SecuRemote.online.unlinkUser(phone, "unknown", devname, uuid))
				showOKAlertMsg("Unlink", "This user has been unlinked.");
			else
				showOKAlertMsg("Unlink Error", OnlineComm.error_msg);
		}
	}

	/**
	 * Shows a plain Ok dialog that leaves the screen open.
	 */
	public static void showOKAlertMsg(String title, String msg) {
		showOKAlertMsg(title, msg, false);
	}

	/**
	 * The dialog is built on SecuRemote.currentActivityContext, so static callers such as the
	 * reply handlers show it on whichever activity registered itself last.
	 */
	public static void showOKAlertMsg(String title, String msg,
			final Boolean finishonok) {
		SecuRemote.LOG(title + ": " + msg);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				SecuRemote.currentActivityContext);
		dialogBuilder.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();

						// When finishonok is true, the Ok button also finishes that current
						// activity with RESULT_OK and no data intent.
						if (finishonok) {
							SecuRemote.currentActivityContext.setResult(RESULT_OK);
							SecuRemote.currentActivityContext.finish();
						}
					}
				});
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);
		dialogBuilder.show();
	}

	/**
	 * Only asks for confirmation. The caller deletes the row using the id returned under
	 * EXTRA_USER_DELETE_ID.
	 */
	void confirmDelete(final UserInfo ui) {
		if (ui == null) {
			showOKAlertMsg("Error", "User does not exist yet.", false);
			return;
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setPositiveButton("DELETE",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent i = new Intent();
						// The database id of the direct user is the only payload, and the result
						// is RESULT_OK.
						i.putExtra(EXTRA_USER_DELETE_ID, ui.getId());
						setResult(RESULT_OK, i);
						dialog.dismiss();
						finish();
					}
				});
		dialogBuilder.setNegativeButton("CANCEL",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialogBuilder.setTitle("DELETE USER");
		dialogBuilder.setMessage("Are you sure you wish to delete "
				+ ui.getName() + "?");
		dialogBuilder.show();
	}

	/**
	 * Unlike confirmDelete, this performs the deletion itself through the online service, keyed by
	 * uuid and device name.
	 */
	void confirmDeleteOnline(final String uuid, final String device) {
		if (uuid == null || uuid.equals("")) {
			showOKAlertMsg("Error", "User does not exist yet.", false);
			return;
		}

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setPositiveButton("DELETE",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,
							int which) {
						// The result is set to OK before the call. On failure the screen stays
						// open and shows OnlineComm.error_msg, so RESULT_OK is already recorded if
						// the user later leaves another way.
						setResult(RESULT_OK);

						if (SecuRemote.online.delUser(uuid, device)) {
							dialog.dismiss();
							finish();
						} else {
							dialog.dismiss();
							showOKAlertMsg("Error",
									OnlineComm.error_msg);
						}
					}
				});
		dialogBuilder.setNegativeButton("CANCEL",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialogBuilder.setTitle("DELETE USER");
		dialogBuilder
				.setMessage("Are you sure you wish to delete this user?");
		dialogBuilder.show();
	}

	/**
	 * Registers this activity as the target for the static dialogs and reply handlers, then fills
	 * the form from the intent. An empty name means a new user, and "Administrator" locks its
	 * fields. Finally it wires the Save, date, Cancel, Unlink and Delete buttons.
	 */
	@SuppressLint("ResourceAsColor")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before any showOKAlertMsg or reply handling. Otherwise those would attach
		// to the previous activity.
		SecuRemote.currentActivity = UsersAddEditActivity.class;
		SecuRemote.currentActivityContext = this;

		// edit/add
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.users_add_edit);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// The default result is cancelled, so leaving by Back returns nothing to save.
		setResult(RESULT_CANCELED);

		// add spinner for levels of users
		Spinner spnLevels = (Spinner) findViewById(R.id.spnLevels);
		ArrayAdapter<CharSequence> levelsAdapter;
		// The online and local level lists come from different array resources. Save relies on
		// online entries containing the word "Online" and on the local list being short enough for
		// the clamp below.
		if (OnlineComm.is_online) {
			if (SecuRemote.superDebug) {
				SecuRemote.LOG("User levels spinner - levels_online");
			}
			levelsAdapter = ArrayAdapter.createFromResource(this,
					R.array.levels_online,
					android.R.layout.simple_spinner_item);

			levelsAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		} else {
			if (SecuRemote.superDebug) {
				SecuRemote.LOG("User levels spinner - levels_local");
			}
			levelsAdapter = ArrayAdapter.createFromResource(this,
					R.array.levels_local,
					android.R.layout.simple_spinner_item);

			levelsAdapter
					.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		}
		spnLevels.setAdapter(levelsAdapter);

		CheckBox cbNotify = (CheckBox) findViewById(R.id.ckNotify);

		// editing an existing user - fill in text fields
		etName = (EditText) findViewById(R.id.txtUserName);
		etPhone = (EditText) findViewById(R.id.txtUserPhone);
		etName.setText(getIntent().getStringExtra(EXTRA_USER_NAME));
		this_name = etName.getText().toString();

		initial_username = this_name;
		if (this_name.equalsIgnoreCase("") == false) {
			// The exact name "Administrator" locks the name and level. The phone field is also
			// locked below for this name.
			if (this_name.equals("Administrator")) {
				etName.setEnabled(false);
				spnLevels.setEnabled(false);
				SecuRemote.LOG("Administrator account: no editing of name or security level");
			}
		}

		String removeno = getIntent().getStringExtra(EXTRA_USER_PHONE);
		phone = removeno;
		// A stored phone padded with '%' is shown as only the part after the last '%'. For
		// example, "1%%%5551234" is shown as "5551234". An unpadded number is shown with
		// everything but digits removed.
		if (removeno != null && removeno.contains("%")) {
			String removeno1 = removeno.substring(removeno.lastIndexOf("%") + 1, removeno.length());
			etPhone.setText(removeno1);
		} else {
			// no padding, so strip out all but the numbers
			phone = phone.replaceAll("[^0123456789]", "");
			etPhone.setText(phone);
		}

		// phone goes back to the raw extra, padding included, because the database lookups for
		// Unlink and Delete match on the stored form.
		phone = getIntent().getStringExtra(EXTRA_USER_PHONE);
		this_addr = getIntent().getStringExtra(EXTRA_USER_DEVICE);

		add_is_edit = getIntent().getStringExtra(EXTRA_USER_ISEDIT);

		// the phone number can't be changed for the administrator or when editing a user
		if (initial_username.equalsIgnoreCase("") == false
				&& initial_username.equals("Administrator")) {
			// The phone is read-only for the administrator and for any edit. Only a brand-new user
			// with no name and no phone gets an editable field.
			etPhone.setEnabled(false);
		} else if (add_is_edit != null
				&& add_is_edit.equalsIgnoreCase("true")) {
			etPhone.setEnabled(false);
		} else if (initial_username.equalsIgnoreCase("")
				&& phone.equalsIgnoreCase("")) {
			etPhone.setEnabled(true);
		}

		if (SecuRemote.superDebug)
			SecuRemote.LOG("add/edit is acting on device " + this_addr);

		uuid = getIntent().getStringExtra(EXTRA_USER_UUID);
		if (uuid == null || uuid.equals("")) {
			if (SecuRemote.superDebug)
				SecuRemote.LOG("add/edit of online user with uuid: " + uuid);
		} else {
			if (SecuRemote.superDebug)
				SecuRemote.LOG("add/edit of online user with uuid: " + uuid);
		}

		// get num of days and fill in end date
		int sd_mm = getIntent().getIntExtra(EXTRA_USER_STARTDATE_MM, 1);
		int sd_dd = getIntent().getIntExtra(EXTRA_USER_STARTDATE_DD, 1);
		int sd_yy = getIntent().getIntExtra(EXTRA_USER_STARTDATE_YY, 1);
		if (SecuRemote.superDebug)
			SecuRemote.LOG("editing existing record = " + add_is_edit);
		// All three extras default to 1, so 1/1/1 means no start date was supplied and both dates
		// stay null.
		if (sd_mm == 1 && sd_dd == 1 && sd_yy == 1) {
			if (SecuRemote.superDebug)
				SecuRemote.LOG("1/1/1 ? hmm");
		} else {
			start_date = Calendar.getInstance();
			// A two-digit year is moved into the 2000s, so 24 becomes 2024. The month extra is
			// one-based, so 1 is subtracted for Calendar.
			if (sd_yy < 2000)
				sd_yy += 2000;
			start_date.set(sd_yy, sd_mm - 1, sd_dd);
			String date_selected = new StringBuilder()
					.append(sd_mm)
					.append("/").append(sd_dd).append("/")
					.append(sd_yy).toString();

			TextView txtStartDate = (TextView) findViewById(R.id.txtStartDate);
			SimpleDateFormat formatter1 = new SimpleDateFormat("MM/dd/yy");
			txtStartDate.setText(formatter1.format(start_date.getTime()));

			// add number of days to end date from start date
			int days = getIntent().getIntExtra(EXTRA_USER_DAYS, 0);
			// The stored day count includes the end day, so it is reduced by one before adding.
			// For example, start 3/1 with 10 days gives an end of 3/1 + 9 = 3/10, which matches
			// what Save sent.
			if (days > 0)
				days--;
			end_date = (Calendar) start_date.clone();
			if (SecuRemote.superDebug)
				SecuRemote.LOG("end_date is " + days + " ahead of start_date");
			end_date.add(Calendar.DATE, days);
			if (SecuRemote.superDebug)
				SecuRemote.LOG("new end_date: " + end_date.getTime());
			TextView txtEndDate = (TextView) findViewById(R.id.txtEndDate);
			SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yy");
			txtEndDate.setText(formatter.format(end_date.getTime()));
		}

		// get level and inc level if of notify type
		int lvlPos = getIntent().getIntExtra(EXTRA_USER_LVLPOS, 0);
		// Positions above 2 encode a level with notifications. For example, 4 means level position
		// 1 with the notify box checked.
		if (lvlPos > 2) {
			lvlPos = lvlPos - 3;
			cbNotify.setChecked(true);

			// Offline only: asks the device for the user's notification email. The reply is
			// appended to the checkbox label by handleDoorEmailResponse.
			if (OnlineComm.is_online == false)
				getDeviceEmail("unknown", this_addr, getIntent()
						.getStringExtra(EXTRA_USER_PHONE).trim());
		} else
			cbNotify.setChecked(false);

		if (OnlineComm.is_online == false) {
			if (SecuRemote.superDebug)
				SecuRemote.LOG("level spinner setSelection: " + lvlPos);

			// keep the index within the local levels list
			if (lvlPos > 1) {
				if (SecuRemote.superDebug)
					SecuRemote.LOG("inconsistent level -- out of bounds, setting to 0");
				lvlPos = 0;
			}
			// With the online list, no selection is made here, so the spinner shows its first
			// entry.
			spnLevels.setSelection(lvlPos);
		}

		CheckBox cbNotif = (CheckBox) findViewById(R.id.ckNotify);
		cbNotif.setTextColor(getResources().getColor(R.color.black));
		// Checking the box only shows an explanation. The email itself is requested when Save is
		// pressed.
		cbNotif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0,
					boolean isChecked) {
				if (isChecked) {
					showOKAlertMsg("Notifications",
							"You will be notified via email whenever this user operates the device",
							false);
				}
			}
		});

		// disable notifications checkbox
		if (OnlineComm.is_online) {
			// Email notification is only offered for direct users.
			cbNotif.setEnabled(false);
		}

		btnSave = (Button) findViewById(R.id.btnSave);
		btnSave.setEnabled(true);
		// Validation happens in a fixed order: level against mode, then the direct-user limit,
		// then the dates, then a non-empty name and phone. Each failure shows a dialog and returns
		// before the result intent is filled.
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				intent = new Intent();

				Spinner spnLevels = (Spinner) findViewById(R.id.spnLevels);
				int levelPos = spnLevels.getSelectedItemPosition();
				String level = (String) spnLevels.getItemAtPosition(levelPos);
				Long days = 1L;
				CheckBox cbNotif = (CheckBox) findViewById(R.id.ckNotify);

				// A level whose name lacks "Online" is a direct level. It is rejected in online
				// mode, and in local mode it is counted against the device's limit.
				if (level.contains("Online") == false) {
					if (OnlineComm.is_online == true) {
						showOKAlertMsg(
								"Error",
								"You may only add/edit online users when the online service is added for a device.");
						return;
					} else {
						// if we are adding/editing a *local* user and
						// there are already max number of direct users
						// then don't continue, just close the activity

						SecuRemote.dbAdapter.open();
						if (SecuRemote.superDebug)
							SecuRemote.LOG("Checking to see how many local users are added on "
									+ SecuRemote.home_screen_device_name);
						// The count is taken for the home-screen device's MAC, not for this_addr.
						int localusercount = SecuRemote.dbAdapter
								.getRecordCount(SecuRemote.home_screen_device_mac);
						SecuRemote.dbAdapter.close();

						if (add_is_edit == null)
							add_is_edit = "false";

						if (add_is_edit.equals("true") == false) {
							if (SecuRemote.superDebug)
								SecuRemote.LOG("local user count: " + localusercount);
							// A sixth new direct user is refused. Edits skip this check, because
							// the edited user is already counted. The dialog finishes the screen
							// with RESULT_OK and no data.
							if (localusercount >= 5) {
								setResult(RESULT_OK);
								showOKAlertMsg(
										"Error Adding User",
										"Max number of direct users are already added. You cannot add more direct users.",
										true);
								SecuRemote.LOG("Max number of direct users are already added. You cannot add more direct users.");
								return;
							}
						}
					}
				}

				// do our date checking - start and end date match up and that
				// start date is less than end date!
				if (level != null && level.equals("Temporary")) {
					if (start_date == null || end_date == null) {
						showOKAlertMsg("Error",
								"Temporary user must have start and end date specified!");
						return;
					}

					// dayNumber turns each date into whole UTC days, so the difference is an exact
					// day count whatever the time of day or DST. For example, 3/1 to 3/10 gives 9
					// days, which becomes 777600000 ms and is divided back to 9 below.
					long diff = (dayNumber(end_date) - dayNumber(start_date))
							* 86400L * 1000;

					if (diff < 0) {
						showOKAlertMsg("Error",
								"Start date must be before end date!");

						if (SecuRemote.superDebug)
							SecuRemote.LOG("start: " + start_date.getTime());
						if (SecuRemote.superDebug)
							SecuRemote.LOG("end: " + end_date.getTime());

						return;
					} else {
						// check max num days allowed
						days = diff / (86400 * 1000);
						// The limit applies to the difference before the inclusive +1, so the
						// largest count sent is 256.
						if (days > 255) {
							showOKAlertMsg("Error",
									"End date must be within 255 days of start date!");
							return;
						}

						if (SecuRemote.superDebug)
							SecuRemote.LOG("Temp user end date is " + days
									+ " after start date.");
					}
				}

				// save everything away if we get this far
				EditText et = (EditText) findViewById(R.id.txtUserName);
				EditText et2 = (EditText) findViewById(R.id.txtUserPhone);
				name = et.getText().toString().trim();
				phone = et2.getText().toString().trim();

				if (name.equals("") == false && phone.equals("") == false) {
					// inc days by 1 to reflect end date inclusive of the
					// picked end date.
					days = days + 1;
					// The count sent includes both end days, so 3/1 to 3/10 sends "10". A
					// non-temporary level keeps the initial 1 and always sends "2".
					intent.putExtra(EXTRA_USER_DAYS, days.toString());

					intent.putExtra(EXTRA_USER_LEVEL, level);

					// truncate to 15 characters
					if (name.equals("") == false && name.length() > 15) {
						// Names longer than 15 characters are cut to the first 15.
						name = name.substring(0, 15);
						SecuRemote.LOG("Truncating name to 15 characters...");
					}

					// strip out anything that isn't a number
					phone = phone.replaceAll("[^0123456789]", "");

					// prefix only on 10 digit pretty looking number formats
					if (phone != null && phone.length() == 10) {
						phone = "1" + phone;
					}
					// if short, pad the phone number to get it to the 11 chars
					// we need
					else if (phone != null && phone.length() < 11) {
						// Short numbers are padded to 11 characters as "1" plus '%' fill. For
						// example, "5551234" (7 digits) gives len 4, three '%' signs and a leading
						// "1", so the result is "1%%%5551234".
						try {
							int len = 11 - phone.length();
							if (len > 1) {
								for (int x = 0; x < len - 1; x++) {
									phone = "%" + phone;
								}
								phone = "1" + phone;
							}
						} catch (Exception e) {
						}
					}
					// ensure the phone number is 11 chars long
					else if (phone != null && phone.length() == 11) {
						// An 11-digit number not starting with "1" gets the prefix and loses its
						// last digit. For example, "22125551234" becomes "12212555123".
						if (!phone.substring(0, 1).equalsIgnoreCase("1")) {
							phone = "1" + phone;
							phone = phone.substring(0, 11);
						}
					} else if (phone != null && phone.length() > 11) {
						// Longer numbers are cut to 11 characters, with a "1" added in front first
						// if they do not already start with one.
						if (phone.substring(0, 1).equalsIgnoreCase("1")) {
							phone = phone.substring(0, 11);
						} else {
							phone = "1" + phone;
							phone = phone.substring(0, 11);
						}
					}

					// The uuid is passed back unchanged. It is null or empty for direct users.
					intent.putExtra(EXTRA_USER_NAME, name);
					intent.putExtra(EXTRA_USER_PHONE, phone);
					intent.putExtra(EXTRA_USER_UUID, uuid);

					// save start date values
					if (start_date != null) {
						// month is ZERO based
						intent.putExtra(EXTRA_USER_STARTDATE_MM,
								start_date.get(Calendar.MONTH) + 1);
						intent.putExtra(EXTRA_USER_STARTDATE_DD,
								start_date.get(Calendar.DATE));
						intent.putExtra(EXTRA_USER_STARTDATE_YY,
								start_date.get(Calendar.YEAR));

						SimpleDateFormat formatter = new SimpleDateFormat(
								"MM/dd/yyyy hh:mm:ss");
						if (SecuRemote.superDebug)
							SecuRemote.LOG("addedit start_date: "
									+ formatter.format(start_date.getTime()));
					}

					// pop for email if notify checked!
					if (cbNotif.isChecked()
							&& (levelPos == 0 || levelPos == 1)) {
						// The email dialog opens only for level positions 0 and 1 with notify
						// checked. It cannot be cancelled by Back, so the user must press OK or
						// Cancel.
						final Dialog dlg = new Dialog(UsersAddEditActivity.this);
						dlg.setContentView(R.layout.dlg_enter_email);
						dlg.setTitle("ENTER EMAIL");
						dlg.setCancelable(false);

						Button b1 = (Button) dlg.findViewById(R.id.btnOK);
						Button b2 = (Button) dlg
								.findViewById(R.id.btnCancelEmail);

						b1.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								TextView em = (TextView) dlg
										.findViewById(R.id.txtEmail);
								String email = em.getText().toString();

								if (email != null) {
									boolean isvalidemail = Utils
											.isEmailValid(email);
									if (isvalidemail) {
										dlg.dismiss();
										if (SecuRemote.superDebug)
											SecuRemote.LOG("notif email: " + email);

										// The email goes into the same intent object already given
										// to setResult, and then the screen finishes. An invalid
										// address only shows a toast and keeps the dialog open.
										intent.putExtra(EXTRA_USER_EMAIL,
												email);

										finish();
									} else
										Toast.makeText(mContext,
												"Invalid email address",
												Toast.LENGTH_SHORT).show();
								} else {
									dlg.dismiss();
									Toast.makeText(mContext,
											" Invalid email address",
											Toast.LENGTH_SHORT).show();
								}
							}
						});

						b2.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dlg.dismiss();
							}
						});

						d = dlg;
						dlg.show();
					}

					// The result is set before the email dialog returns. The screen then finishes
					// at once when notify is off or the level is online. Otherwise it stays open
					// waiting for the dialog.
					setResult(RESULT_OK, intent);

					// if notify not checked just finish activity since
					// we wont be popping for email.
					if (cbNotif.isChecked() == false)
						finish();

					// if online user just return
					if (level.contains("Online"))
						finish();
				} else {
					showOKAlertMsg("Error",
							"Name and Phone may not be blank!");
				}
			}
		});

		// Both buttons open the same dialog id and differ only in the pick_start flag they set
		// first.
		btnStartDate = (Button) findViewById(R.id.btnStartDate);
		btnStartDate.setEnabled(true);
		btnStartDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pick_start = true;
				showDialog(DATE_DIALOG_ID);
			}
		});

		btnEndDate = (Button) findViewById(R.id.btnEndDate);
		btnEndDate.setEnabled(true);
		btnEndDate.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				pick_start = false;
				showDialog(DATE_DIALOG_ID);
			}
		});

		btnCancel = (Button) findViewById(R.id.btnCancel);
		btnCancel.setEnabled(true);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// nothing changes
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		// Behaves the same as the "Unlink" options-menu item.
		btnUnlink = (Button) findViewById(R.id.btnUnlink);
		btnUnlink.setEnabled(true);
		btnUnlink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (SecuRemote.superDebug)
					SecuRemote.LOG("User secure_key unlink.");

				SecuRemote.dbAdapter.open();
				UserInfo ui = SecuRemote.dbAdapter
						.getEntry2(this_addr, phone);
				SecuRemote.dbAdapter.close();

				if (ui != null) {
					// ui will be null for new users
					unlinkSecureKey();
				} else if (ui == null && OnlineComm.is_online) {
					// assume user is online
					unlinkSecureKey();
				} else {
					showOKAlertMsg("Error", "User does not exist yet.");
				}
			}
		});

		// for delete the user passcode
		btnDelete = (Button) findViewById(R.id.btnDelete);
		btnDelete.setEnabled(true);
		btnDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A non-empty uuid marks an online user, who is deleted through the service.
				// Otherwise the user is a direct one and is looked up in the local database.
				if (uuid != null && !uuid.equals("")) {
					// is online user
					SecuRemote.deviceAdapter.open();
					String devname = SecuRemote.deviceAdapter
							.getNameByMac(SecuRemote.selected_addr);
					SecuRemote.deviceAdapter.close();

					confirmDeleteOnline(uuid, devname);
				} else {
					// is direct user
					SecuRemote.dbAdapter.open();
					// The direct-user lookup uses SecuRemote.selected_addr, while Unlink uses this
					// screen's this_addr.
					UserInfo uidel = SecuRemote.dbAdapter.getEntry2(
							SecuRemote.selected_addr, phone);
					SecuRemote.dbAdapter.close();

					confirmDelete(uidel);
				}
			}
		});
	}

	/**
	 * Queues an email request (code 7) for the user with this phone on the given device. It
	 * cancels any delayed operation first and turns the adapter on if it is off.
	 */
	public void getDeviceEmail(String door_name, String _door_addr, String phone) {
		// check standard adapter state
		if (SecuRemote.adapter.isEnabled() == false)
			SecuRemote.adapter.enable();

		// kill timers
		SecuRemote.sendDelayedOpCancel();

		// clean up
		String door = door_name.trim();
		String door_addr = _door_addr.trim();
		SecuRemote.LOG("GET DOOR EMAIL: " + door + ", " + door_addr);

		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1; // month is zero-based
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR) - 2000;

		SecuRemote.lib = new ISSRequestLib();
		// Unlike unlinkSecureKey, the year here comes from YEAR - 2000 and the door name is the
		// one passed in.
		SecuRemote.lib.setHeaderParams(phone, door_name, month, day, year, hour, minute);
		SecuRemote.pendingRequest = 7; // door email request
		// pendingRead is set right away, so a data message that arrives before the connection
		// finishes is already treated as an email reply.
		SecuRemote.pendingRead = SecuRemote.pendingRequest;

		SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(door_addr);

		// determine if we have an active connection
		if (SecuRemote.conWrapper.isDeviceClosed()) {
			SecuRemote.LOG("Connecting to " + SecuRemote.home_screen_device_name);
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
			// home_screen_device_changed is cleared only when a new connection is started from
			// here.
			SecuRemote.home_screen_device_changed = false;
			if (SecuRemote.superDebug)
				SecuRemote.LOG("Please wait... Connecting Device: " + door_addr);
		} else {
			// have a dev connection, go ahead and send the pkt
			SecuRemote.conWrapper.writeDataToDevice((SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest)));

			// checks for response (assuming it worked and we are connected to
			// the right device)
			SecuRemote.lib.getRequestString();
			SecuRemote.pendingRead = SecuRemote.pendingRequest;
		}
	}

	/**
	 * Returns the number of days from the epoch for c's calendar date, taken as UTC midnight. This
	 * makes differences between two dates exact whole days.
	 */
	private static long dayNumber(Calendar c) {
		Calendar u = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		u.clear();
		u.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
		return u.getTimeInMillis() / (86400L * 1000);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Runs on the shared connection's messages. 3 means connected, so any pending request is sent.
	 * 5 carries data, which is routed by pendingRead. 10 reports a link exception. 2 clears the
	 * state. The timeout codes drop the link. Each finished branch resets both codes to 999.
	 */
	public static void handleMessage(Message msg) {
		if (msg == null)
			return;

		if (msg.what == 3) {
			SecuRemote.LOG("Connected with device.");

			// This is where a request queued while the link was closed finally gets written.
			// pendingRequest is then cleared so a reconnect does not send it twice.
			if (SecuRemote.pendingRequest != 999) {
				// handle cases where request is pending but device disconnected
				if (SecuRemote.lib == null) {
					if (SecuRemote.superDebug)
						SecuRemote.LOG("Error: in UsersAddEditActivity::handleMessage() and lib is null??");

					SecuRemote.lib = new ISSRequestLib();
				}

				SecuRemote.conWrapper.writeDataToDevice((SecuRemote.lib
						.prepareRequest(SecuRemote.pendingRequest)));
				SecuRemote.lib.getRequestString();
				SecuRemote.pendingRead = SecuRemote.pendingRequest;

				SecuRemote.pendingRequest = 999;
			}
		} else if (msg.what == 5) {
			// Code 7 is the email request from getDeviceEmail, and code 2 is the unlink from
			// unlinkSecureKey.
			if (SecuRemote.pendingRead == 7) {
				handleDoorEmailResponse(SecuRemote.getHexString(msg.obj.toString()));

				SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;
			} else if (SecuRemote.pendingRead == 2) {
				// unlink user
				handleUnlinkResponse(SecuRemote.getHexString(msg.obj.toString()));

				SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;
			} else {
				// Any other pending code just shows the reply as hex and leaves the codes as they
				// are.
				showOKAlertMsg("Response", SecuRemote.getHexString(msg.obj.toString()));

				SecuRemote.LOG("handler() with unknown SecuRemote.pendingRead: " + SecuRemote.pendingRead);
			}
		} else if (msg.what == 10) {
			// end successful operation timers
			SecuRemote.cancelMostTimers();

			// the link was disconnected, eat the exception - end the process
			if (SecuRemote.pendingRead == 999 && SecuRemote.pendingRequest == 999) {
				// With both codes at 999 no request was in flight, so the exception came from
				// closing the link and is only logged.
				SecuRemote.LOG("Socket exception during close");
			} else {
				// The message always mentions the email, even when the failed request was an
				// unlink.
				showOKAlertMsg("Exception",
						"Unable to retreive email for user: "
								+ msg.obj.toString());

				int pnd = SecuRemote.pendingRead;

				// clean up
				SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());

				SecuRemote.pendingRead = 999;
				SecuRemote.pendingRequest = 999;
			}
		} else if (msg.what == 2) {
			// end successful operation timers
			SecuRemote.cancelMostTimers();

			// Clears the state without disconnecting.
			SecuRemote.pendingRequest = 999;
			SecuRemote.pendingRead = 999;
		} else if (msg.what == SecuRemote.TIMEOUT_BTOPER || msg.what == SecuRemote.TIMEOUT_BTCONN) { // TIMEOUT_BTCONN: sendDelayedOpCancel's timeout
			// end successful operation timers
			SecuRemote.cancelMostTimers();

			// disconnect
			SecuRemote.LOG("Door Op timeout - cancel");

			// Both operation and connection timeouts drop the link. The pending codes are left as
			// they are.
			SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
		} else if (msg.what == SecuRemote.TIMEOUT_BTIDLE) {
			// end successful operation timers
			SecuRemote.cancelMostTimers();

			// disconnect
			SecuRemote.LOG("BT timeout - disconnecting");

			SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
		}
	}

	/**
	 * Parses an email reply given as a hex string. Characters 6–8 are the status byte, and
	 * characters 8–88 hold up to 40 bytes of text. Only status 0 is accepted, and then the cleaned
	 * address is appended to the notify checkbox on the current activity.
	 */
	public static String handleDoorEmailResponse(String msg) {
		String email = "";

		SecuRemote.LOG("handleDoorEmailResponse(): " + msg);

		SecuRemote.cancelMostTimers();

		byte[] bEmail = new byte[0]; // stays empty when the reply is too short to hold an email
		msg = PairingSetupActivity.padIt(msg);
		// padIt runs first so the fixed substring ranges below can be applied. The status is read
		// outside the try block, so this substring is not guarded the way the email one is.
		byte[] status = PairingSetupActivity.hexStringToByteArray(msg.substring(
				6, 8));
		try {
			// If the padded string is shorter than 88 characters, this throws and bEmail stays
			// empty, so a zero status yields an empty email.
			bEmail = PairingSetupActivity.hexStringToByteArray(msg.substring(8,
					88));
		} catch (Exception e) {
			if (SecuRemote.superDebug)
				SecuRemote.LOG("handleDoorEmailResponse: no email?");
		}

		int stat = PairingSetupActivity.getChar(status, 0);
		if (stat == 0) {
			// Only digits, word characters, '.' and '@' are kept, so padding bytes and other
			// punctuation are dropped.
			email = new String(bEmail).trim();

			// strip out junk characters
			email = email.replaceAll("[^\\d\\w\\.@]", "");
			email = email.replaceAll("\0", ""); // null

			// drop a trailing '0'
			if (email.endsWith("0")) {
				// Only one trailing '0' is removed, so an address that really ends in "0" loses
				// that character too.
				email = email.substring(0, email.length() - 1);
			}

			if (SecuRemote.superDebug)
				SecuRemote.LOG("fetched email: " + email);

			// update email display for existing user
			CheckBox cb1 = (CheckBox) SecuRemote.currentActivityContext.findViewById(R.id.ckNotify);

			// The checkbox is looked up on SecuRemote.currentActivityContext, so it must still be
			// this screen when the reply arrives.
			cb1.append("\n" + email);
			this_email = email;
		}

		return email;
	}

	/**
	 * Reads only the status byte, which sits at the same place as in the email reply. Zero is
	 * reported as success and any other value as an error. The return value is always an empty
	 * string.
	 */
	public static String handleUnlinkResponse(String msg) {
		String email = "";

		SecuRemote.LOG("handleUnlinkResponse(): " + msg);

		SecuRemote.cancelMostTimers();

		msg = PairingSetupActivity.padIt(msg);
		byte[] status = PairingSetupActivity.hexStringToByteArray(msg.substring(
				6, 8));

		int stat = PairingSetupActivity.getChar(status, 0);
		if (stat == 0) {
			showOKAlertMsg("Unlink", "Successfully unlinked the user.");
		} else {
			showOKAlertMsg("Error",
					"An error occured while trying to unlink the user.");
		}

		return email;
	}

	/**
	 * Every touch-down while any tracked device is connected restarts the connection timer, so the
	 * user's activity keeps the link alive. The event is always passed on to the normal dispatch
	 * afterwards.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int eventaction = event.getAction();

		switch (eventaction) {
		case MotionEvent.ACTION_DOWN:
			// finger touches the screen
			SecuRemote.LOG("CameraFullScreen On touch called.");
			boolean isanyconnected = false;
			// The scan stops at the first connected entry in Utils' table of connected devices.
			if (Utils.getHashconnectedbda() != null
					&& Utils.getHashconnectedbda().size() > 0) {
				Enumeration<String> e = Utils.getHashconnectedbda().keys();
				while (e.hasMoreElements()) {
					String key = e.nextElement();
					PelmerenDeviceActor ba = (PelmerenDeviceActor) Utils.getHashconnectedbda()
							.get(key);
					if (ba.isConnected()) {
						isanyconnected = true;
						break;
					}
				}
			}
			// restart the connection timer while a device is connected
			if (isanyconnected) {
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
				// The old timer is cancelled first so that only one is ever running. The new one
				// lasts 20 seconds with 1-second ticks and is stored back in Utils.
				CountDownTimer cdt = new ConnectionTimer(SecuRemote.locContext,
						20 * 1000, 1000).start();
				Utils.setTimer(cdt);
			}
			break;
		}
		return super.dispatchTouchEvent(event);
	}


}
