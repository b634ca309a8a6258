/*
 * Screen for inviting a new user to a device: it collects a name, an optional email and phone
 * (typed or picked from contacts) and gets an invite code either from the server through
 * OnlineComm or by writing an add-user request to the device over Bluetooth. onCreate picks one of
 * two layouts and wires the buttons. The Bluetooth path runs through sendUserToDevice, after which
 * the static handleMessage reacts to link events; on a zero status it stores the user and calls
 * showInvitationCode, which sends the SMS and email and shows the code. State is shared through
 * static fields here and in SecuRemote, chiefly pendingRequest and pendingRead, which hold 999
 * when nothing is in flight, and a 6-second USER_ADD_TIMEOUT message that responses, link errors
 * and onStop cancel.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

public class InviteUser extends Activity {

	/**
	 * Intent extra keys are aliases of NewUsersActivity's keys, so both screens read and write the
	 * same extras.
	 */
	public static String EXTRA_USER_NAME = NewUsersActivity.EXTRA_USER_NAME;
	public static String EXTRA_USER_PHONE = NewUsersActivity.EXTRA_USER_PHONE;
	public static String EXTRA_USER_DEVICE = NewUsersActivity.EXTRA_USER_DEVICE;
	public static String EXTRA_USER_EMAIL = NewUsersActivity.EXTRA_USER_EMAIL;
	public static String EXTRA_OPTION_BYTE = NewUsersActivity.EXTRA_USER_OPTION_BYTE;
	public static String EXTRA_ACCESS_BYTE = NewUsersActivity.EXTRA_USER_ACCESS_BYTE;

	/**
	 * The form widgets are static so the static handleMessage, showInvitationCode and SendEmail
	 * can reach them; onCreate reassigns them each time the activity is created.
	 */
	private static CheckBox emailCheck, phnCheck = null;
	private static EditText emailId, phnNumber;
	private static CheckBox chkpin, chkadmin, chknotify;
	/**
	 * Both are replaced in onCreate; mContext is the context every static dialog in this class is
	 * built on.
	 */
	public static OnlineComm onlineComm = null;
	public static Context mContext = null;	
	private static EditText uname = null;
	/**
	 * Number the SMS goes to. It is set from the phone field when its box is checked on submit, or
	 * from the contact picker, and showInvitationCode reads it.
	 */
	private static String phone = "";
	private static final int CONTACT_PICKER_RESULT = 1001;

	/**
	 * optionByte is packed in sendUserToDevice. uiadduser holds the user waiting for the device's
	 * reply: it is inserted into the database on status 0, and its phone field supplies the code
	 * to show.
	 */
	public static byte optionByte;
	public static UserInfo uiadduser;
	/**
	 * what value of the delayed message that sendToDeviceForRAS posts to userhandler; if it is
	 * still queued after 6000 ms, the add counts as timed out.
	 */
	final static int USER_ADD_TIMEOUT = 1 ;
	/**
	 * Last code generated in sendUserToDevice; showInvitationCode falls back to it when it is
	 * handed an empty code.
	 */
	static String inviteCode = null;
	private LinearLayout linInfo;
	private String name;
	private String email = "";

	/**
	 * Receives only the delayed USER_ADD_TIMEOUT message. It closes the progress dialog and shows
	 * the timeout alert; other messages go to the default handling.
	 */
	public static Handler userhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case USER_ADD_TIMEOUT:
				SecuRemote.LOG("Failed To add user");
				if ((null != Utils.dialog) && Utils.dialog.isShowing()){
					Utils.dialog.dismiss();
				}
				// Drops any further queued timeouts so that one failed add raises only one alert.
				if((null != userhandler) && userhandler.hasMessages(USER_ADD_TIMEOUT)) {
					userhandler.removeMessages(USER_ADD_TIMEOUT);
				}

				InviteUser.usertimeout();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};

	LinearLayout ltop,lbottom,lRAS;
	Button btnGetInviteCode,btnGetInviteCode1,btntopContact,btnbottomcontact;
	Intent intent = null;
	/**
	 * Set in onCreate and cleared in onDestroy; showInvitationCode does nothing while it is false,
	 * so a response arriving after destruction opens no code dialog.
	 */
	static boolean isActivityRunnung=false;
	private static void usertimeout() {
		showOKAlertMsg("Error", "Connection timeout. please make sure you are with 100 feet range and SR device is powered on.");
	}
	/**
	 * Builds the alert on mContext. The OK listener dismisses, and finishes
	 * SecuRemote.currentActivityContext when finishonok is true, only while both pendingRequest
	 * and pendingRead hold 999; otherwise it only logs.
	 */
	public static void showOKAlertMsg(String title, String msg, final Boolean finishonok)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mContext);
		dialogBuilder.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,
					int whichButton) {
				if(SecuRemote.pendingRequest == 999 && SecuRemote.pendingRead == 999)
				{
					dialog.dismiss();
					if(finishonok)
						SecuRemote.currentActivityContext.finish();
				}
				else
				{
					SecuRemote.LOG("Ignoring key input while operation in progress.");
				}
			}
		});
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);
		dialogBuilder.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers this instance in SecuRemote's current-activity fields; showOKAlertMsg later
		// finishes SecuRemote.currentActivityContext when asked to.
		onlineComm = new OnlineComm(this);
		mContext = this;		
		isActivityRunnung=true;
		SecuRemote.currentActivity = InviteUser.class;
		SecuRemote.currentActivityContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_invite_user);
		uname = (EditText) findViewById(R.id.uname);
		uname.setMaxLines(1);
		
		linInfo = (LinearLayout)findViewById(R.id.dialog_invite_user_info);
		linInfo.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				final Dialog show_code = new Dialog(mContext);
				show_code.requestWindowFeature(Window.FEATURE_NO_TITLE);
				show_code.setContentView(R.layout.dialog_inviteuser_info);
				Button btnOk = (Button) show_code.findViewById(R.id.button1);
				
				btnOk.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						show_code.dismiss();
					}
				});
				show_code.show();
			}
		});

		emailId = (EditText) findViewById(R.id.email);
		phnNumber = (EditText) findViewById(R.id.phnNumber);
		emailCheck = (CheckBox) findViewById(R.id.chbox_1);
		phnCheck = (CheckBox) findViewById(R.id.chbox_2);
		chkpin = (CheckBox) findViewById(R.id.chkPIN);
		chkadmin = (CheckBox) findViewById(R.id.chkAdminaccess);
		chknotify = (CheckBox) findViewById(R.id.chk_notify);
		ltop=(LinearLayout)findViewById(R.id.layoutcontact);
		lbottom=(LinearLayout)findViewById(R.id.layoutbtmcontact);
		lRAS=(LinearLayout)findViewById(R.id.layoutRAS);
		btnGetInviteCode = (Button) findViewById(R.id.get_code);
		btnGetInviteCode1 = (Button) findViewById(R.id.get_code1);
		
		btntopContact= (Button) findViewById(R.id.btntopcontact);
		btnbottomcontact= (Button) findViewById(R.id.btnbottomselect);
		
		// One listener serves both check boxes: each box shows or hides its own input field,
		// matched by view id, and any other id does nothing.
		OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				int checkId = buttonView.getId();
				switch (checkId) {
				case R.id.chbox_1:
					if (isChecked == true) {
						emailId.setVisibility(View.VISIBLE);
					} else {
						emailId.setVisibility(View.GONE);
					}
					break;
                case R.id.chbox_2:
                	if (isChecked == true) {
                		phnNumber.setVisibility(View.VISIBLE);
					} else {
						phnNumber.setVisibility(View.GONE);
					}
                	break;
                default:
                	break;
				}
			}
		};
		emailCheck.setOnCheckedChangeListener(onCheckedChangeListener);
		phnCheck.setOnCheckedChangeListener(onCheckedChangeListener);

		// Firmware matching GURDIAN_GARAGE_VERSION on a device whose name does not start with
		// "RAS" and that is online gets the server layout. Otherwise that firmware, or any name
		// starting with "RAS", gets the Bluetooth layout, because && binds tighter than ||.
		// Everything else gets the server layout.
		if((SecuRemote.device_version != null) && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)
				&& (SecuRemote.home_screen_device_name != null) && !(SecuRemote.home_screen_device_name.startsWith("RAS")) && (SecuRemote.online_active)){
			callOlddesgin();
		}
		else if((SecuRemote.device_version != null) && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)||SecuRemote.home_screen_device_name.startsWith("RAS")){
			callRASdesgin();
		}
		else{
			callOlddesgin();
		}

		// Bluetooth-layout button: it validates the trimmed inputs and then sends the new user to
		// the device rather than asking the server.
		btnGetInviteCode1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String u_name = uname.getText().toString().trim();
				String e_id = emailId.getText().toString().trim();
				String phn_num = phnNumber.getText().toString().trim();

				if (u_name == null || u_name.equals("")) {
					InviteUser.showOKAlertMsg("", "Invalid User Name", false);
				}
				else if (!(u_name.startsWith("Keyfob") || u_name.startsWith("keyfob")  )){

					if (emailCheck.isChecked()) {
						if (e_id == null || e_id.equals("")) {
							InviteUser.showOKAlertMsg("Error",
									"Enter Valid e-mail id", false);
							return;
						} else if (!Utils.isEmailValid(e_id)) {
							InviteUser.showOKAlertMsg("Error",
									"Enter Valid e-mail id", false);
							return;
						}
					}
					if (phnCheck.isChecked())
					{
						if (phn_num == null || phn_num.equals(""))
						{
							InviteUser.showOKAlertMsg("Error", "Enter valid Phone Number..", false);
							return;
						}

						// The checked phone is kept in the static field so showInvitationCode can
						// text the code once the device answers.
						phone = phn_num;
					}

					// When an adapter exists but is off, the user is asked to enable it, and
					// onActivityResult continues with sendUserToDevice on RESULT_OK. With a null
					// adapter the request goes straight to sendUserToDevice.
					if (SecuRemote.adapter != null && !SecuRemote.adapter.isEnabled()) {
						Intent enableIntent = new Intent(
								BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, SecuRemote.REQUEST_ENABLE_BT);
					} else {						
						sendUserToDevice();
					}
				} else {
					Utils.alertDialog(InviteUser.this,
							"This name is not allowed. Enter different name");
				}
			}
		});
		// Server-layout button. Inputs are not trimmed here and no Keyfob check is made; the code
		// comes back from OnlineComm instead of the device.
		btnGetInviteCode.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				String u_name = uname.getText().toString();
				String e_id = emailId.getText().toString();
				String phn_num = phnNumber.getText().toString();
				if (u_name == null || u_name.equals("")) {
					InviteUser.showOKAlertMsg("", "Invalid User Name", false);
					return;
				}

				if (emailCheck.isChecked()) {
					if (e_id == null || e_id.equals("")) {
						InviteUser.showOKAlertMsg("Error",
								"Enter Valid e-mail id", false);
						return;
					} else if (!Utils.isEmailValid(e_id)) {
						InviteUser.showOKAlertMsg("Error",
								"Enter Valid e-mail id", false);
						return;
					}
				}
				if (phnCheck.isChecked()) {
					if (phn_num == null || phn_num.equals("")) {
						InviteUser.showOKAlertMsg("Error", "Enter valid Phone Number..", false);
						return;
					}
					phone = phn_num;
				}

				Toast.makeText(mContext,
						"Please wait while adding user to server",
						Toast.LENGTH_SHORT).show();
				// Disabled while getInvitationCode runs, since that call returns its reply
				// directly; every outcome below enables the button again.
				btnGetInviteCode.setEnabled(false);
				String msg = onlineComm.getInvitationCode(SecuRemote.home_screen_device_name, u_name, 
						e_id, emailCheck.isChecked());
				if (msg != null) {
					// The reply's first line is the success flag and the rest is the code or an
					// error text. For example, "true\nAB12CD" gives sucess "true" and result
					// "AB12CD".
					int i = msg.indexOf("\n");

					String sucess = null;
					String result = null;
					try {
						sucess = msg.substring(0, i);
						result = msg.substring(i + 1, msg.length());

					} catch (ArrayIndexOutOfBoundsException e) {
						sucess = "false";
					} catch (Exception e) {
						sucess = "false";
					}
					if (sucess != null && sucess.equalsIgnoreCase("true")) {					
						btnGetInviteCode.setEnabled(true);
						showInvitationCode(result);
					} else {
						btnGetInviteCode.setEnabled(true);
						InviteUser.showOKAlertMsg("Error", result, false);
					}
				} else {
					btnGetInviteCode.setEnabled(true);
				}
			}
		});
		btnbottomcontact.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				InviteUser.this.contacts();

			}
		});
		btntopContact.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InviteUser.this.contacts();
				
			}
		});		
	}

	/**
	 * Generates a fresh invite code, checks the name against stored users, packs the option check
	 * boxes into a byte and starts the device request with the progress dialog showing. The user
	 * is stored later, in handleMessage, only if the device accepts.
	 */
	private void sendUserToDevice() {
		SecuRemote.dbAdapter.open();
		boolean isuserExists;
		// Draws codes from SecuRemote.getInviteCode until the database reports one that no stored
		// invite uses.
		do {
			inviteCode = SecuRemote.getInviteCode();
			isuserExists = SecuRemote.dbAdapter.isInviteExits(inviteCode);
		} while (isuserExists && isuserExists);
		SecuRemote.dbAdapter.close();
		name = uname.getText().toString().trim();
		if (uname.equals("")) {
			Toast.makeText(mContext, "Please provide valid user name",
					Toast.LENGTH_SHORT).show();
			return;
		}
		else if(SecuRemote.dbAdapter.isUsernNameExists(name))
		{
			Toast.makeText(mContext, "Provide different name. User with this name already exists.",
					Toast.LENGTH_SHORT).show();
			return;
		}
		// Builds an 8-character bit string: three zeros, then notify, PIN and admin, then two
		// zeros. With notify and admin checked it is "00010100", which parses to 20. The largest
		// possible value, 28, fits in a byte.
		String makebyte = "000";
		if (chknotify.isChecked())
			makebyte = makebyte + "1";
		else
			makebyte = makebyte + "0";

		if (chkpin.isChecked())
			makebyte = makebyte + "1";
		else
			makebyte = makebyte + "0";

		if (chkadmin.isChecked())
			makebyte = makebyte + "1";
		else
			makebyte = makebyte + "0";
		makebyte = makebyte + "00";
		optionByte = (byte) Integer.parseInt(makebyte, 2);
		int optbyte=optionByte;
		Utils.showDialog(this);	
		// Names starting with "RAS" take the AddUser request through SecuRemote.BDA; all other
		// names take sendToDeviceForRAS's direct Bluetooth request. Both record uiadduser.
		if(SecuRemote.home_screen_device_name.startsWith("RAS")){
			senduserDataToDevice(name, inviteCode, optbyte);
		}
		else{
			sendToDeviceForRAS(name, inviteCode, optbyte);
		}

	}
	/**
	 * Packs a 20-byte record: the invite code copied from offset 0, the name copied from offset 7
	 * (a 12-byte name fills offsets 7 to 18), and the option byte at offset 19.
	 */
	private void senduserDataToDevice(String name, String inviteCode2,
			int optbyte) {
		Log.e("InviteCode", "Invite code generated");
		byte[] data = new byte[20];
		byte[] user = ISSRequestLib.getFormattedBytes(name, 12);
		byte[] icode = ISSRequestLib.getFormattedBytes(inviteCode2,
				inviteCode2.length());
		int i = 0;
		for (i = 0; i < icode.length; i++) {
			data[i] = icode[i];
		}
		for (i = 0; i < user.length; i++) {
			data[i + 7] = user[i];
		}

		data[19] = (byte)optbyte;
		Log.e("InviteCode", "data length ==================== "
				+ data.length + " ======================");
		// The record goes into a Hashtable with the device serial number and auth values and is
		// handed to SecuRemote.BDA as an "AddUser" request; new String(data) decodes the bytes
		// with the platform's default charset.
		Hashtable<String, String> values = new Hashtable<String, String>();
		values.put("serialNumber", SecuRemote.BDA.getDeviceSerialNumber());
		values.put("userAuthKey", SecuRemote.BDA.getUserAuthKey());
		values.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
		values.put("deviceUser",new String(data));
		SecuRemote.BDA.deviceIsReadyForCommunication("AddUser", values);
		// uiadduser is recorded after the request is handed off, ready for insertion when a reply
		// reports success.
		UserInfo ui = new UserInfo(inviteCode2, name, optbyte,
				SecuRemote.home_screen_device_mac);	
		uiadduser=ui;
	}
	/**
	 * Prepares an add-user request in a new ISSRequestLib and either connects first or writes it
	 * at once. The reply arrives later through handleMessage, and a 6-second timeout covers the
	 * case of no reply.
	 */
	public void sendToDeviceForRAS(String username, String usercode,int Optbyte) {
		SecuRemote.lib = new ISSRequestLib();
		Calendar calendar = Calendar.getInstance();
		// Calendar.HOUR_OF_DAY is the 24-hour clock, from 0 to 23.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		// i briefly holds a year offset and is reused below as the padding counter. year comes
		// from the two-digit "yy" pattern, and month is shifted to 1–12 because Calendar.MONTH
		// counts from 0.
		int i = calendar.get(Calendar.YEAR) - 2000;
		Date today = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yy");
		String date_text = dateFormat.format(today);
		int year = Integer.parseInt(date_text);
		// The header pads the owner code with NULs itself; the shared code is left as it is, since
		// handleUserInfoResponse matches the owner's record against it.
		SecuRemote.lib.setHeaderParams(SecuRemote.owner_code,
				SecuRemote.home_screen_device_name, month, day, year, hour,
				minute);

		uiadduser=new UserInfo();

		uiadduser.setName(username);	
		// The invite code is stored in the phone field. userAddedDialog later shows getPhone() as
		// the code.
		uiadduser.setPhone(usercode);
		uiadduser.setDevice(SecuRemote.home_screen_device_mac.trim()); 
		uiadduser.setOptionByte(Optbyte);
		uiadduser.setAccessType(0);
		int action = 1;
		String invcode = uiadduser.getPhone();
		// A 6-character code gets six NULs, which gives the 12 characters setUserReqParams
		// receives; a code of 12 or more characters passes unchanged.
		for (i = invcode.length(); i < 12; i++)
			invcode = invcode + '\0';
		SecuRemote.lib.setUserReqParams(action, uiadduser.getName(),
				invcode, uiadduser.getOptionByte(),
				uiadduser.getAccessType());
		SecuRemote.selected_device = SecuRemote.adapter
				.getRemoteDevice(SecuRemote.home_screen_device_mac);
		// action 1 plus 27 gives 28, the pendingRead value handleMessage requires before it reads
		// a status from the reply.
		SecuRemote.pendingRequest = action + 27;
		Message msg = Message.obtain();
		msg.what = InviteUser.USER_ADD_TIMEOUT;
		// The timeout is posted before connecting or writing, so a stalled connect is covered as
		// well as a missing reply.
		final Long delayMillis = (long) 6000;
		if (userhandler != null)
			userhandler.sendMessageDelayed(msg, delayMillis);
		// On a closed link only the connect starts here; handleMessage's connected event (what 3)
		// writes the pending request. On an open link the request is written now and moved to
		// pendingRead while pendingRequest stays 28.
		if (SecuRemote.conWrapper.isDeviceClosed()) {
			if (SecuRemote.superDebug)
				SecuRemote.LOG("Connecting to "
						+ SecuRemote.home_screen_device_name);
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
			SecuRemote.LOG("Please wait... Connecting Device ("
					+ SecuRemote.home_screen_device_mac + ")");
		} else {
			SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib
					.prepareRequest(SecuRemote.pendingRequest));
			SecuRemote.lib.getRequestString();
			SecuRemote.pendingRead = SecuRemote.pendingRequest;
		}
	}	
	private TextView txttitlemsg=null;
	/**
	 * Bluetooth layout: the intro text depends on whether the device name starts with "RAS". It
	 * shows the top contact button, the RAS option section and the Bluetooth code button, and
	 * hides their server-layout counterparts.
	 */
	private void callRASdesgin() {
		txttitlemsg=(TextView)findViewById(R.id.txttitlemsg);
		if(SecuRemote.home_screen_device_name!=null && SecuRemote.home_screen_device_name.startsWith("RAS")){
			txttitlemsg.setText("Adding a user to your Smart Deadbolt device is easy. Simply enter their name below and press the button to request a unique invite code. Additionally, you can send this code to them via e-mail and/or SMS.");

		}else {
			txttitlemsg.setText("Adding a user to your Smart Garage device is easy. Simply enter their name below and press the button to request a unique invite code. Additionally, you can send this code to them via e-mail and/or SMS.");

		}
		ltop.setVisibility(View.VISIBLE);
		lbottom.setVisibility(View.GONE);
		lRAS.setVisibility(View.VISIBLE);
		btnGetInviteCode1.setVisibility(View.VISIBLE);
		btnGetInviteCode.setVisibility(View.GONE);
		btntopContact.setVisibility(View.VISIBLE);
		btnbottomcontact.setVisibility(View.GONE);
	}
	/**
	 * Server layout: both input fields are shown from the start, together with the bottom contact
	 * button and the server code button; the RAS section is hidden.
	 */
	private void callOlddesgin() {
		phnNumber.setVisibility(View.VISIBLE);
		emailId.setVisibility(View.VISIBLE);
		lbottom.setVisibility(View.VISIBLE);
		ltop.setVisibility(View.GONE);
		lRAS.setVisibility(View.GONE);
		btnGetInviteCode1.setVisibility(View.GONE);
		btnGetInviteCode.setVisibility(View.VISIBLE);
		btntopContact.setVisibility(View.GONE);
		btnbottomcontact.setVisibility(View.VISIBLE);
	}
	/**
	 * Delivers a code: SMS to the static phone when its box is checked, email through SendEmail
	 * when its box is checked and the field is not empty, then a dialog showing the code. Called
	 * with the server's result or, from userAddedDialog, with the code the device accepted.
	 */
	public static void showInvitationCode(String code) {
		if (isActivityRunnung){
			if (code.equalsIgnoreCase("")) {
				code = inviteCode;
			}
			if (phnCheck.isChecked()) {
				if (!phone.equalsIgnoreCase("") || phone != "") {
					SmsManager sm = SmsManager.getDefault();
					String phone_num = SecuRemote.phone_num;
					String msgstr = "Admin allows you access of "
							+ SecuRemote.home_screen_device_name
							+ ". When prompted for an invite code, enter " + code
							+ ". Download the SR App at www.lockapp.example/downloadapp";
					// The SMS is sent without sent or delivery intents, so no result of the send
					// is reported back here.
					sm.sendTextMessage(phone, null, msgstr, null, null);
				}
			}
			if (emailCheck.isChecked()) {
				if (!emailId.getText().toString().equalsIgnoreCase("")) {
					SendEmail email = new SendEmail(mContext, code);
					email.execute();
				}
			}		
			if ((Utils.dialog != null) && Utils.dialog.isShowing()) {
				Utils.dialog.dismiss();
			}
			// The OK button clears every field and check box and then finishes the activity, so
			// each invitation ends this screen.
			final Dialog show_code = new Dialog(mContext);
			show_code.requestWindowFeature(Window.FEATURE_NO_TITLE);
			show_code.setContentView(R.layout.dialog_invite_code);
			TextView setCode = (TextView) show_code.findViewById(R.id.invite_code);
			Button btnOk = (Button) show_code.findViewById(R.id.ok);
			setCode.setText(code);
			btnOk.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					chkadmin.setChecked(false);
					chknotify.setChecked(false);
					chkpin.setChecked(false);
					phnNumber.setText("");
					phnCheck.setChecked(false);
					emailCheck.setChecked(false);
					uname.setText("");
					emailId.setText("");
					show_code.dismiss();
					show_code.cancel();
					((Activity) mContext).finish();
				}
			});
			show_code.show();
		}
	}	
	/**
	 * Sends the invitation email off the UI thread. It stores only the code; the name and address
	 * are read from the static fields when the task runs.
	 */
	public static class SendEmail extends AsyncTask<String, Void, Void> {
		String code = null;
		public SendEmail(Context mContext, String invitecode) {
			code = invitecode;
		}
		@Override
		protected Void doInBackground(String... params) {

			onlineComm.sendInvitationCode(SecuRemote.home_screen_device_name, uname
					.getText().toString().trim(), emailId.getText().toString()
					.trim(), code);
			return null;
		}
	}		
	/**
	 * Opens the system contact picker. For garage-version firmware or "RAS" names it always does;
	 * otherwise only when OnlineComm.is_online is set or the Bluetooth link is already open, and
	 * when neither holds, nothing happens.
	 */
	public void contacts(){
		if((SecuRemote.device_version != null) && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)||SecuRemote.home_screen_device_name.startsWith("RAS")){
			
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
			
		}else{
	
			if (OnlineComm.is_online || !SecuRemote.conWrapper.isDeviceClosed()) {					
				SecuRemote.LOG("Online device or BT link already up - skipping in-range check.");
				Intent contactPickerIntent = new Intent(Intent.ACTION_PICK,
						ContactsContract.Contacts.CONTENT_URI);
				startActivityForResult(contactPickerIntent, CONTACT_PICKER_RESULT);
			}

		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Handles two results: a picked contact, which fills name, phone and email, and the
		// Bluetooth-enable prompt started by the Bluetooth code button.
		if (requestCode == CONTACT_PICKER_RESULT) {
			if (resultCode != RESULT_OK || data == null)
				return;
			Cursor cursor = null;
			try {
				// getData() method will have the Content Uri of the selected
				// contact
				Uri result = data.getData();
				if (SecuRemote.superDebug) {
					SecuRemote.LOG("Got a contact result: " + result.toString());
				}
				// get the contact id from the Uri
				String id = result.getLastPathSegment();
				if (SecuRemote.superDebug) {
					SecuRemote.LOG("id: " + id);
				}
				// query the phone rows of the contact
				cursor = getContentResolver().query(
						ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
						new String[] { id }, null);
				int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

				// the display name is taken from the first row
				cursor.moveToFirst();
				name = cursor.getString(emailIdx);
				if (SecuRemote.superDebug) {
					SecuRemote.LOG("Got name: " + name);
				}
				phone = "";
				// A second query over the same phone rows reads each number and its type. A mobile
				// number is kept apart, while home and work numbers overwrite phone in row order,
				// so the last such row wins; other types are skipped.
				Cursor pCur = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
						null,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = " + id,
						null,
						null);
				String mobile_phone = "";
				while (pCur.moveToNext()) {
					String phoneNo = pCur.getString(pCur.getColumnIndex( 
							ContactsContract.CommonDataKinds.Phone.NUMBER));   


					int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE)); 								
					switch (phoneType) { 
					case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
						mobile_phone = phoneNo;
						phone = phoneNo;
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
						phone = phoneNo;
						break;
					case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
						phone = phoneNo;
						break;
					} 
				} 
				pCur.close();	
				if (phone.equals("")) {
					if (SecuRemote.superDebug)
						SecuRemote.LOG("No results");
					Toast.makeText(this, "No phone found for contact.",
							Toast.LENGTH_LONG).show();
				}
				else
				{
					// a mobile number is preferred over the other types
					if (!mobile_phone.equals(""))
						phone = mobile_phone;
					SecuRemote.LOG("Multiple phones; using phone num: " + phone);   
				}

				TelephonyManager mTelephonyMgr;
				mTelephonyMgr = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE); 
				// Non-digits are stripped, then on a US network "1" is prepended unless the number
				// already starts with it. For example, "(555) 010-0000" becomes "15550100000".
				phone = phone.replaceAll("[^0123456789]", "");

				if (mTelephonyMgr.getNetworkCountryIso().equalsIgnoreCase("us") && !phone.startsWith("1"))
				{
					phone = "1" + phone;
				}

				// Every email row overwrites email, so the last row the cursor returns is the one
				// used.
				Cursor emailCur = getContentResolver().query(
						ContactsContract.CommonDataKinds.Email.CONTENT_URI, 
						null,
						ContactsContract.CommonDataKinds.Email.CONTACT_ID + " = ?", 
						new String[]{id}, null);
				while (emailCur.moveToNext()) {
					String emailvalue = emailCur.getString(
							emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					emailCur.getString(
							emailCur.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE));		
					email = emailvalue;
				}
				emailCur.close();
				setData(name,email,phone);

			} catch (Exception e) {
				if (SecuRemote.superDebug) 
					SecuRemote.LOG("Failed to get contact data: " + e.getMessage());
				InviteUser.showOKAlertMsg("Error", "Contact has no associated phone number.");
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				// Runs on success and failure alike, so a contact with no usable number always
				// ends with this toast.
				if ((null == phone) || (0 == phone.length())) {
					Toast.makeText(this, "No phone found for contact.",
							Toast.LENGTH_LONG).show();
				}
			}

		} else if (requestCode == SecuRemote.REQUEST_ENABLE_BT) {
			if (resultCode == RESULT_OK) {
				sendUserToDevice();

			} else {
				Toast.makeText(this, "Please enable Bluetooth from Settings->Connections",
						Toast.LENGTH_SHORT).show();
			}
		}
	} 

	/**
	 * The name is always written; email and phone are filled in and made visible only when a value
	 * was found.
	 */
	public void setData(String name,String email,String phone){
		uname.setText(name);

		if(!((email.equalsIgnoreCase("")) || (email == null))){
			emailId.setText(email);
			emailId.setVisibility(View.VISIBLE);
		}
		if(!((phone.equalsIgnoreCase("")) || (phone == null))){
			phnNumber.setText(phone);
			phnNumber.setVisibility(View.VISIBLE);
		}

	}
	/**
	 * Reacts to link events by msg.what for the add-user request. Each branch that ends the
	 * request clears the timeout message, and the pending markers go back to 999 so
	 * showOKAlertMsg's OK button works again.
	 */
	public static void handleMessage(Message msg) {
		if (msg != null) {
			// 3: connected with the device
			if (msg.what == 3) {
				SecuRemote.LOG("Connected with device.");

				// When a request was queued before connecting, it is written now, moved to
				// pendingRead and cleared from pendingRequest.
				if (SecuRemote.pendingRequest != 999) {
					if (SecuRemote.lib == null) {
						if (SecuRemote.superDebug)
							SecuRemote.LOG("Error: in UsersAddEditActivity::handleMessage() and lib is null??");
						SecuRemote.lib = new ISSRequestLib();
					}
					SecuRemote.conWrapper
					.writeDataToDevice(SecuRemote.lib
							.prepareRequest(SecuRemote.pendingRequest));
					SecuRemote.lib.getRequestString();
					SecuRemote.pendingRead = SecuRemote.pendingRequest;
					SecuRemote.pendingRequest = 999;
				}
			// 5: response data read from the device
			} else if (msg.what == 5) {

				if ((userhandler != null)
						&& userhandler.hasMessages(USER_ADD_TIMEOUT)) {
					userhandler.removeMessages(USER_ADD_TIMEOUT);
				}
				SecuRemote.sendDelayedBtKill();
				if ((Utils.dialog != null) && Utils.dialog.isShowing()) {
					Utils.dialog.dismiss();
				}

				// Only a read of 28, the add-user request, is parsed. Any other pending read shows
				// a generic failure without resetting the markers.
				if (SecuRemote.pendingRead == 28) {
					SecuRemote.pendingRequest = 999;
					SecuRemote.pendingRead = 999;

					// The payload is hex-encoded and padded, then characters 6 to 8 (the fourth
					// byte) give the status; for example a reply starting "0A0B0C00" has status 0.
					String result = SecuRemote
							.padIt(SecuRemote.getHexString(msg.obj.toString()));

					byte[] status = SecuRemote.hexStringToByteArray(result
							.substring(6, 8));
					int stat = SecuRemote.getChar(status, 0);

					// Status 0 stores uiadduser and shows its code. The number read from the field
					// is passed on, and a missing field leaves it empty.
					if (stat == 0) {
						SecuRemote.dbAdapter.open();
						SecuRemote.dbAdapter.insertEntry(uiadduser);
						SecuRemote.dbAdapter.close();															
						String number = "";
						try{
							number = phnNumber.getText().toString().trim();
						}catch (NullPointerException e) {
						}catch (Exception e) {
						}
						InviteUser.userAddedDialog(number);				
					} else if (stat == 75) {
						InviteUser
						.showOKAlertMsg(
								"Error",
								"User limit exceeded. Please contact Administrator to delete any existing user using menu option Users->\"select user to be deleted from list->Delete\"",
								true);
					} else if (stat == 2) {
						InviteUser.showOKAlertMsg("Error",
								"Unauthorized user.", true);
					} else if (stat == 8) {
						InviteUser.showOKAlertMsg("Error",
								"Not a valid operation request.", true);
					} else if (stat == 12) {
						InviteUser.showOKAlertMsg("Error",
								"serial number mismatch.", true);
					} else if (stat == 1) {
						InviteUser.showOKAlertMsg("Error", "Hardware not activated. Please repair SR device. To repair SR device Go to SR application Home > Devices > ADD devices." , true);
					}

				} else {
					InviteUser.showOKAlertMsg("USERS", "Failed to add user.",false);
				}
			// 10: exception on the link
			} else if (msg.what == 10) {
				if ((userhandler != null)
						&& userhandler.hasMessages(USER_ADD_TIMEOUT)) {
					userhandler.removeMessages(USER_ADD_TIMEOUT);
				}
				if ((Utils.dialog != null) && Utils.dialog.isShowing()) {
					Utils.dialog.dismiss();
				}
				int prevCmd;
				// Both markers at 999 mean no request was in flight, so the exception is taken as
				// part of closing the link and no alert appears.
				if ((SecuRemote.pendingRead == 999)
						&& (SecuRemote.pendingRequest == 999)) {
					SecuRemote.LOG("Socket exception during close");
					return;
				}

				InviteUser.showOKAlertMsg("Exception",
						"Unable to set user setting parameters: "
								+ msg.obj.toString());
				prevCmd = SecuRemote.pendingRead;
				// The link is torn down before the markers are reset; prevCmd keeps the read that
				// failed.
				SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
				SecuRemote.pendingRead = 999;
				SecuRemote.pendingRequest = 999;

			// 2: device online
			} else if (msg.what == 2) {
				// The device answering online only cancels the timeout here; no alert or code
				// dialog is shown.
				if ((userhandler != null)
						&& userhandler.hasMessages(USER_ADD_TIMEOUT)) {
					userhandler.removeMessages(USER_ADD_TIMEOUT);
				}

			// 25001: connection timeout
			}else if(msg.what == SecuRemote.TIMEOUT_BTIDLE){
				SecuRemote.LOG("disconnect 30 seconds links");
				SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
			} 	
		}
	}
	/**
	 * Shows the code kept in uiadduser's phone field through showInvitationCode, which also
	 * handles the SMS and email.
	 */
	public static void userAddedDialog(String phone)
	{
		InviteUser.showInvitationCode(uiadduser.getPhone());
	}
	public static void showOKAlertMsg(String title, String msg)
	{
		showOKAlertMsg(title, msg, false);
	}
	/**
	 * Cancels a queued timeout so that no alert is built on this context once it has stopped.
	 */
	@Override
	synchronized public void onStop() {
		super.onStop();
		if((userhandler != null) && userhandler.hasMessages(USER_ADD_TIMEOUT)) {
			userhandler.removeMessages(USER_ADD_TIMEOUT);
		}

	}

	/**
	 * On every touch-down, when any actor in Utils' connected table reports a connection, the
	 * previous ConnectionTimer is cancelled and a new 20-second timer with 1-second ticks is
	 * started and stored in Utils, so the next touch can cancel it. The event always goes on to
	 * the normal dispatch.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int eventaction = ev.getAction(); 
		switch (eventaction) { 
		case MotionEvent.ACTION_DOWN:

			boolean isanyconnected=false;
			if((Utils.getHashconnectedbda() != null) && (Utils.getHashconnectedbda().size() > 0)){
				Enumeration<String> e=Utils.getHashconnectedbda().keys();
				while(e.hasMoreElements()){
					Object object=e.nextElement();
					PelmerenDeviceActor actor= (PelmerenDeviceActor) Utils.getHashconnectedbda().get(object);
					if(actor.isConnected()){
						isanyconnected=true;
						break;
					}
				}
			}
			// restart the connection timer on touch while a device is connected
			if(isanyconnected){
				if(Utils.getTimer() != null) {
					Utils.getTimer().cancel();

				}

				android.os.CountDownTimer counttimer = new ConnectionTimer(SecuRemote.locContext,20000, 1000);
				counttimer.start();
				Utils.setTimer(counttimer);
			}


		} //end switch 
		return super.dispatchTouchEvent(ev); 
	}
	/**
	 * Clearing isActivityRunnung stops later code dialogs; dismissing the shared progress dialog
	 * keeps it from outliving the activity.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		isActivityRunnung=false;
		if ((Utils.dialog != null) && Utils.dialog.isShowing()) 
		{

			Utils.dialog.dismiss();
		}
	}

}
