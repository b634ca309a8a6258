package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.Utils;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

@TargetApi(18)
public class SecuRemote extends Activity implements IGPSActivity{
	/**
	 * Connection and request state is static so the static getDoorStatus and other classes reach
	 * the same values.
	 */
	public static PelmerenDeviceActor BDA;
	public static ConnectionWrapper conWrapper;
	public static ISSRequestLib lib;
	public static String online_key;
	public static byte[] online_key_bytes;
	public static String userAuthkey;
	public static boolean code_accepted=false;
	public static boolean isActivityRunning = false;
	public static boolean isOpt = false;
	public static BluetoothAdapter adapter = null;
	public static String home_screen_device_name = "";
	static String phone_num = null;
	public static String device_version = "1.0.0";
	static String operating_mode = "direct";
	public static Boolean online_active = false;
	static String name = "";
	public static String user_passwd = "1234";

	/**
	 * 999 means idle; -1 in pendingRequest means an early connection is in progress, and a
	 * pendingRead of -1 blocks a new connect.
	 */
	public static int pendingRequest = 999; // contains a pending request to be made
	public static int pendingRead    = 999; // contains a pending request that has completed writing, and is waiting to be read back
	public static String selected_name=null, selected_addr=null;
	public static BluetoothDevice selected_device = null;
	public static Boolean superDebug = false; // shows log messages in debug/test mode
	public static int set_led_pct = 50;
	public static boolean gateway_paired = false;
	public static boolean isstatus=false;
	public static String GURDIAN_GARAGE_VERSION = "20";
	public static String owner_code = "AAAAAAA";

	public ImageView btnStatus, btnlock,btnunlock;
	Context mContext = this;	
	Boolean pendingLedWasDateTime = false;
	private DeviceInfo pending_di = null;
	String pendingGateActionStr = "none";
	boolean dodismiss = false;

	// Operates a door online: a stored key is used while it is still valid,
	// otherwise a new key is requested in the background.
	public void onlineOperateDoor(DeviceInfo di) {
		if (!code_accepted) {
			// While a gate action of "open." or "closed." is pending, only the door status is
			// queried; nothing is operated.
			if (pendingGateActionStr != null && pendingGateActionStr.equalsIgnoreCase("open.")
					|| pendingGateActionStr.equalsIgnoreCase("closed.")) {
				Toast.makeText(mContext, "SR is checking door status", Toast.LENGTH_SHORT).show();
				if (di != null)
					getDoorStatus(di.getName(), di.getAddr());
				if (di == null)
					stopSpin();
			} else {
				KeyInfo k = null;
				if (di != null)
					k = getKey(di.getAddr());
				// With no stored key for this address, a new one is fetched in the background.
				if (k == null) {
					if (superDebug)
						LOG("Getting a new key from server...");
					startSpin();
					new bgAuthTask().execute(di);
				} else {
					startSpin();
					Calendar exp_date = Calendar.getInstance();
					// The stored expiry is epoch milliseconds as text; a non-numeric value makes
					// parseLong throw. A key whose expiry equals now counts as expired.
					Long t = Long.parseLong(k.getExpires());
					exp_date.setTimeInMillis(t);
					Calendar now = Calendar.getInstance();
					Long tnow = now.getTimeInMillis();
					if (tnow < t) {
						if (superDebug)
							LOG("Using stored online key for door");
						if (superDebug)
							LOG("tnow: " + tnow + ", stored exp time: " + t);
						// The stored key is Base64; online_key holds the same bytes as hex.
						// OperateDoor then uses selected_name and selected_addr, not di.
						online_key_bytes = Base64Coder.decode(k.getOkey());
						online_key = bytesToHex(online_key_bytes);
						OperateDoor(selected_name, selected_addr, true);
					} else {
						if (superDebug)
							LOG("Stored online key is expired.  Getting new one...");
						delKeys(selected_addr);
						if (superDebug)
							LOG("tnow: " + tnow + ", stored exp time: " + t);
						new bgAuthTask().execute(di);
					}
				}
			}
		} else {
			// A code already accepted needs no request; the spinner stops and accept runs only
			// while the activity is up.
			stopSpin();
			if (isActivityRunning)
				accept();
		}
	}

	public void setSchedule() {
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dlg_led_schedule);
		dlg.setTitle("SET SCHEDULE");
		dlg.setCancelable(true);
		final Spinner type = (Spinner)dlg.findViewById(R.id.spnSchedType);
		Button btnSave = (Button)dlg.findViewById(R.id.btnSave);
	
		if (type != null)
			type.setSelection(0);
		btnSave.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View arg0) {
				
				// we want to send:  type, pct, start_hh, start_mm, end_hh, end_mm
				int stype = type.getSelectedItemPosition() + 1; // 1st item is 0, 2nd item is 1, etc.
				String s;
				if (stype == 1)
					s = "Weekday";
				else
					s = "Weekend";
				
				if (superDebug)
					LOG("Schedule: type = " + s);
				TimePicker tp1 = (TimePicker) dlg.findViewById(R.id.timePickerStart);
				TimePicker tp2 = (TimePicker) dlg.findViewById(R.id.timePickerEnd);
				
				// TimePicker hours run 0 to 23 and minutes 0 to 59, so each fits a byte unchanged.
				int start_hh = tp1.getCurrentHour();
				int start_mm = tp1.getCurrentMinute();
				int end_hh   = tp2.getCurrentHour();
				int end_mm   = tp2.getCurrentMinute();
				
				// Six bytes in this order: type (1 weekday, 2 weekend), brightness percent, start
				// hour, start minute, end hour, end minute. Weekday at 50% from 07:30 to 22:00
				// gives {1, 50, 7, 30, 22, 0}.
				byte times[] = new byte[] { (byte) stype, (byte) set_led_pct, (byte) start_hh, (byte) start_mm, 
						               (byte) end_hh,   (byte) end_mm };				
				
				operateLed(9, 3, times); // 3 = schedule
				
				dlg.dismiss();
			}
			
		});

		if(isActivityRunning)
		{

			dlg.show();
		}
	}
	public void sendDateTimeToLed() {
		
		Date d = new Date();
		// getYear counts from 1900 and getMonth from 0, so 5 March 2024 at 14:07 gives yy 24, mm
		// 3, dd 5, hh 14, min 7; the sixth byte is getDay, the weekday with 0 for Sunday.
		byte yy = (byte) (d.getYear()-100), mm = (byte) (d.getMonth()+1), dd = (byte) d.getDate(),
		     hh = (byte) d.getHours(), min = (byte) d.getMinutes(), ss = (byte) d.getDay();
		
		byte [] ddt = new byte[] { yy, mm, dd, hh, min, ss };
		pendingLedWasDateTime = true;
		Toast.makeText(mContext, "Sending Date/Time to Device...", Toast.LENGTH_LONG).show();
		LOG("Sending Current Date/Time to LED Device...");
		operateLed(9, 4, ddt);
	}
	
	Boolean mortise_open_pressed = false;
	Boolean last_door_is_online = false;
	
	public void verifyUserPasswd(String door_name, String door_addr) {
		verifyUserPasswd(door_name, door_addr, false);
	}

	public void verifyUserPasswd(String door_name, String door_addr, Boolean is_online) {
		Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dlg_enter_user_passwd);
		dlg.setTitle("ENTER USER PIN");
		dlg.setCancelable(true);
		Button b1 = (Button) dlg.findViewById(R.id.btnOK);
		last_door_is_online = is_online;

		// Cancelling the dialog stops the spinner; after a PIN check dodismiss is set, so the
		// spinner stays for the operation, and the listener clears the flag for the next dialog.
		// RAS and SAF devices are left alone.
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface arg0) {
				if (home_screen_device_name != null && !home_screen_device_name.startsWith("RAS") && !home_screen_device_name.startsWith("SAF")) {
					if(!dodismiss)
						stopSpin();
					else
						dodismiss=false;
     		   }
			}
		});
		b1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(android.view.View arg0) {

				dlg.dismiss();
				EditText et = (EditText) dlg.findViewById(R.id.txtUserPasswd);
				// The dialog is already dismissed here, so a blank entry ends the attempt and the
				// user has to reopen it.
				if(!et.getText().toString().equals("")){
				String entered_passwd = et.getText().toString();
				if (entered_passwd.equals(user_passwd)) {
					dodismiss=true;
					dlg.dismiss();

					if (home_screen_device_name != null && home_screen_device_name.startsWith("RAS")) {

						// RAS devices go through BDA with the serial number and auth key instead
						// of OperateDoor; mortise_open_pressed picks UnLock or Lock.
						if (BDA != null){
							startSpin();
							Hashtable<String, String> values = new Hashtable<String, String>();
							values.put("serialNumber", BDA.deviceSerialNumber.trim());
							values.put("userAuthKey", userAuthkey);
                          Log.e("inviteCode", "inviteCode set == " + (BDA.inviteCode != null));
							// The buttons stay disabled while BDA talks to the device, so a second
							// command cannot start alongside.
							btnStatus.setEnabled(false);
							btnunlock.setEnabled(false);
							btnlock.setEnabled(false);
							if (mortise_open_pressed)
								BDA.deviceIsReadyForCommunication("UnLock", values);
							else
								BDA.deviceIsReadyForCommunication("Lock", values);
						}

					} 
					else if (online_active) {
							onlineOperateDoor(pending_di);
					} 
					else
						OperateDoor(door_name, door_addr, last_door_is_online);
				} 
				else {
					// passwords didn't match, so alert user
						dodismiss=true;
						showOKAlertMsg("Error",
								"Wrong User PIN for device!");
						dlg.dismiss();
						stopSpin();
						// Both codes go back to 999 so no queued request reaches the device after
						// a wrong PIN.
						pendingRead = 999;
						pendingRequest = 999;
						if (superDebug) {
							LOG("set pendingRead/pendingRequest = 999 from wrong user passwd");
						}
					}
					
			
				}else{
							
							Utils.alertDialog(mContext, "Field should not be blank.");
						}

			}
		});

		// Showing a Dialog once the Activity is no longer running fails with a window token error,
		// so it is shown only while isActivityRunning.
		if(isActivityRunning){
			
			dlg.show();
		}
	}

	public void verifyUserPasswdForGate(String door_name, String door_addr, Boolean is_online) {
		Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dlg_enter_user_passwd);
		dlg.setTitle("ENTER USER PIN");
		// Not cancelable, so the gate dialog closes only through the OK button.
		dlg.setCancelable(false);

		Button b1 = (Button) dlg.findViewById(R.id.btnOK);

		last_door_is_online = is_online;

		b1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(android.view.View arg0) {
				dlg.dismiss();
				EditText et = (EditText) dlg.findViewById(R.id.txtUserPasswd);
				if (et != null) {
				String entered_passwd = et.getText().toString();
				if (entered_passwd.equals(user_passwd)) {

					dlg.dismiss();
					// Online, the gate is handled by a background auth request for this name and
					// address; offline, pendingGateActionStr is applied directly.
					if (OnlineComm.is_online) {
						DeviceInfo di = new DeviceInfo();
						di.setName(door_name);
						di.setAddr(door_addr);
						
						new bgAuthTask().execute(di);
					} else
						operateGate(pendingGateActionStr, door_name, door_addr);
				} else {
					// passwords didn't match, so alert user
					
					showOKAlertMsg("Error",
							"Wrong user pin.");
					dlg.dismiss();
					stopSpin();
					pendingRead = 999;
					pendingRequest = 999;
					if (superDebug) {
						LOG("set pendingRead/pendingRequest = 999 from wrong user pin");
					}
				}
				}

			}
		});

		if(isActivityRunning){
			
			dlg.show();
		}
	}
	public static void getDoorStatus(String info, String addr) {
		LOG("Checking to see if door "  + info + " (" + addr + ") is open...");
		isOpt = true;
		if (gateway_paired) {
			
			if(operating_mode != null && operating_mode.equalsIgnoreCase("Direct")){
	
			// The delayed cancel is scheduled before any connect or write, so it covers the queued
			// and the immediate path alike.
			sendDelayedOpCancel(9000L);
			
			lib = new ISSRequestLib();
			Calendar c = Calendar.getInstance();
			// Calendar.HOUR is the 12-hour field, so 15:40 is sent as hour 3, minute 40.
			int m_hour = c.get(Calendar.HOUR);
			int m_min = c.get(Calendar.MINUTE);
			int m_month = c.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
			int m_day = c.get(Calendar.DAY_OF_MONTH);
			int m_year = c.get(Calendar.YEAR) - 2000; // offset from 2000 AD
	
			// Devices whose version starts with "20" take owner_code in the header and status
			// request 30; all others take phone_num and request 5.
			if(device_version.startsWith(GURDIAN_GARAGE_VERSION)){
	
				lib.setHeaderParams(owner_code, name, m_month, m_day, m_year, m_hour, m_min);
			}else{
				lib.setHeaderParams(phone_num, name, m_month, m_day, m_year, m_hour, m_min);
			}
			selected_device = adapter.getRemoteDevice(addr);
			// Each branch picks the request code; while an early connection is pending (-1) the
			// code is only queued in pendingRequest, when the link is closed and no read is in
			// flight it is queued and a connection is opened, and otherwise it is written at once.
			if (pendingRequest == -1) {
				LOG("Early connection in progress - stand by...");
				if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
					pendingRequest = 30;
				}else{
					pendingRequest = 5;
				}
			} else if (conWrapper.isDeviceClosed() && pendingRead != -1) {
				conWrapper.connectDevice(selected_device);
				if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
					pendingRequest = 30;
				}else{
					pendingRequest = 5;
				}
			} else {
				LOG("Using existing bt connection to query door");
				if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
					pendingRequest = 30;
				}else{
					pendingRequest = 5;
				}
				// prepareRequest takes the code just set; afterwards it moves to pendingRead and
				// pendingRequest goes back to 999, the idle value.
				conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
				lib.getRequestString();
				pendingRead = pendingRequest;
				pendingRequest = 999;
				if (superDebug)
					LOG("set pendingRequest = 999");
		 	}
			}
			else
			{
				if(LocationDBAdapter.isProximityAdded(home_screen_device_name))
				{
					// With proximity set up, the status query is posted to the connection handler
					// as message 25009 when the device is out of range or Bluetooth is off;
					// otherwise it takes the same Bluetooth path as the other branches.
					if(isstatus && (!LocationService.locationAdapter.isDeviceInrange(home_screen_device_name) || !adapter.isEnabled()))
					{
						try
						{
							LOG("'send direct request to server' from getdoorStatus()"+isstatus);
							Handler conh = conWrapper.getHandler();
							Message msg = Message.obtain();
							msg.what = 25009;
							if (conh != null) {
								conh.sendMessageDelayed(msg, 1L);
							}
						}
						catch (Exception e) {
							LOG("getDoorStatus gateway paired : "+e.getMessage());
							
						}
					}
					else
					{
						sendDelayedOpCancel(9000L);
						
						lib = new ISSRequestLib();
						Calendar c = Calendar.getInstance();
						int m_hour = c.get(Calendar.HOUR);
						int m_min = c.get(Calendar.MINUTE);
						int m_month = c.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
						int m_day = c.get(Calendar.DAY_OF_MONTH);
						int m_year = c.get(Calendar.YEAR) - 2000; // offset from 2000 AD
			
						if(device_version.startsWith(GURDIAN_GARAGE_VERSION)){
			
							lib.setHeaderParams(owner_code, name, m_month, m_day, m_year, m_hour, m_min);
						}else{
							lib.setHeaderParams(phone_num, name, m_month, m_day, m_year, m_hour, m_min);
						}
						selected_device = adapter.getRemoteDevice(addr);
						if (pendingRequest == -1) {
							LOG("Early connection in progress - stand by...");
							if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
								pendingRequest = 30;
							}else{
								pendingRequest = 5;
							}
						} else if (conWrapper.isDeviceClosed() && pendingRead != -1) {
							conWrapper.connectDevice(selected_device);
							if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
								pendingRequest = 30;
							}else{
								pendingRequest = 5;
							}
						} else {
							LOG("Using existing bt connection to query door");
							if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
								pendingRequest = 30;
							}else{
								pendingRequest = 5;
							}
							conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
							lib.getRequestString();
							pendingRead = pendingRequest;
							pendingRequest = 999;
							if (superDebug)
								LOG("set pendingRequest = 999");
					 	}
					}				
				}
				else
				{
					sendDelayedOpCancel(9000L);
		
					lib = new ISSRequestLib();
					Calendar c = Calendar.getInstance();
					int m_hour = c.get(Calendar.HOUR);
					int m_min = c.get(Calendar.MINUTE);
					int m_month = c.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
					int m_day = c.get(Calendar.DAY_OF_MONTH);
					int m_year = c.get(Calendar.YEAR) - 2000; // offset from 2000 AD
		
					if(device_version.startsWith(GURDIAN_GARAGE_VERSION)){
		
						lib.setHeaderParams(owner_code, name, m_month, m_day, m_year, m_hour, m_min);
					}else{
						lib.setHeaderParams(phone_num, name, m_month, m_day, m_year, m_hour, m_min);
					}
					selected_device = adapter.getRemoteDevice(addr);
					if (pendingRequest == -1) {
						LOG("Early connection in progress - stand by...");
						if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
							pendingRequest = 30;
						}else{
							pendingRequest = 5;
						}
					} else if (conWrapper.isDeviceClosed() && pendingRead != -1) {
						conWrapper.connectDevice(selected_device);
						if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
							pendingRequest = 30;
						}else{
							pendingRequest = 5;
						}
					} else {
						LOG("Using existing bt connection to query door");
						if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
							pendingRequest = 30;
						}else{
							pendingRequest = 5;
						}
						conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
						lib.getRequestString();
						pendingRead = pendingRequest;
						pendingRequest = 999;
						if (superDebug)
							LOG("set pendingRequest = 999");
				}
				}
				
			}
		}else {

			sendDelayedOpCancel(9000L);

			lib = new ISSRequestLib();
			Calendar c = Calendar.getInstance();
			int m_hour = c.get(Calendar.HOUR);
			int m_min = c.get(Calendar.MINUTE);
			int m_month = c.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
			int m_day = c.get(Calendar.DAY_OF_MONTH);
			int m_year = c.get(Calendar.YEAR) - 2000; // offset from 2000 AD
	
			if(device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)){
	
				lib.setHeaderParams(owner_code, name, m_month, m_day, m_year, m_hour, m_min);
			}else{
				lib.setHeaderParams(phone_num, name, m_month, m_day, m_year, m_hour, m_min);
			}
			selected_device = adapter.getRemoteDevice(addr);
			if (pendingRequest == -1) {
				LOG("Early connection in progress - stand by...");
				if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
					pendingRequest = 30;
				}else{
					pendingRequest = 5;
				}
			} else if (conWrapper.isDeviceClosed() && pendingRead != -1) {
				conWrapper.connectDevice(selected_device);
				if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
					pendingRequest = 30;
				}else{
					pendingRequest = 5;
				}
			} else {
				LOG("Using existing bt connection to query door");
				if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
					pendingRequest = 30;
				}else{
					pendingRequest = 5;
				}
				conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
				lib.getRequestString();
				pendingRead = pendingRequest;
				pendingRequest = 999;
				if (superDebug)
					LOG("set pendingRequest = 999");
		 	}
	
		}
	}

	public void getDeviceEmail(String door_name, String _door_addr, String phone) {
		// BluetoothAdapter.enable returns at once and turns the radio on in the background.
		if(!adapter.isEnabled())
			adapter.enable();
		sendDelayedOpCancel();
		// Both name and address must be non-null; trim throws on null. The header still gets the
		// untrimmed name.
		String door = door_name.trim();
		String door_addr = _door_addr.trim();
		LOG("GET DOOR EMAIL: " + door + ", " + door_addr);
		Calendar c = Calendar.getInstance();
		int m_hour = c.get(Calendar.HOUR);
		int m_min  = c.get(Calendar.MINUTE);
		int m_month = c.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
		int m_day   = c.get(Calendar.DAY_OF_MONTH);
		int m_year  = c.get(Calendar.YEAR) - 2000; // offset from 2000 AD
		
		lib = new ISSRequestLib();
		lib.setHeaderParams(phone, door_name, m_month, m_day, m_year, m_hour, m_min);
		selected_device = adapter.getRemoteDevice(door_addr);
		// Unlike the status query, pendingRead is set on every path. Version "20" devices get an
		// email slot of 2 with an empty value and request 29; others get request 7.
		if (pendingRequest == -1) {
			LOG("Early connection in progress - stand by...");
			if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
				lib.setEmail(2, "");
				pendingRequest = 29;
			}else{
				pendingRequest = 7;
			}
			pendingRead = pendingRequest;
		} 
		else if (conWrapper.isDeviceClosed() && pendingRead != -1) {
			if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
				lib.setEmail(2, "");
				pendingRequest = 29;
			}else{
				pendingRequest = 7;
			}
			pendingRead = pendingRequest;
			conWrapper.connectDevice(selected_device);
			LOG("Please wait... Connecting Device: " + door_addr);
		} 
		else {
			LOG("Using existing bt connection to get door email");
			// The delayed Bluetooth shutdown is scheduled only when an existing connection is
			// reused.
			sendDelayedBtKill();
			if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
				lib.setEmail(2, "");
				pendingRequest = 29;
				
			}else{
				pendingRequest = 7;
			}
			pendingRead = pendingRequest;
			conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
			lib.getRequestString();			
			pendingRequest = 7;
			pendingRead = 7;
		}
	}
}
