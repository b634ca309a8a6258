package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.geofence.MainGeofence;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.Random;

@TargetApi(18)
public class SecuRemote extends Activity implements IGPSActivity {

	public static PelmerenDeviceActor BDA;
	public static ConnectionWrapper conWrapper;
	public static ISSRequestLib lib;
	public static  int count = 0;
	public static boolean isEnterFirst = false;
	public static boolean code_accepted = false;
	public static boolean isActivityRunning = false;
	public static String status = "0";
	public static boolean query_location_flag = false;

	public static String home_screen_device_mac = "";
	public static String home_screen_device_name = "";

	static String phone_num = null;

	public static String device_version = "1.0.0";

	public static MyDBAdapter dbAdapter = null;
	public static DeviceDBAdapter deviceAdapter = null;
	static CameraDBAdapter camdbAdapter = null;
	static OnlineComm online=null;
	public static Boolean online_active = false ;
	public static Activity currentActivityContext = null;
	public static int pendingRequest = 999;
	public static int pendingRead = 999;

	public static String selected_addr = null;
	public static Boolean superDebug = false;


	public static int checkstatus = -1;

	public static String cameraAddress = "0.0.0.0";
	public static String cameraPort = "1000";
	public static String cameraUserName = "admin" ;
	public static String cameraPassword = null;
	public static String cameraPath  = "videostream.cgi";
	public static boolean forceFetch = false;
	public static String cameraType = "0";
	public static String camerastatus = "off";
	public static String cameraMName = "FI9999";
	public static String cameraTName ="Foscam";
	public static String GURDIAN_GARAGE_VERSION = "20";



	public static String owner_code = "AAAAAAA";
	public static OwnerUserSetting owneruser =null;
	static int counterquery = 0;
	MainGeofence maingeofence;



	Context mContext = this;



	private class OnlineNotify extends AsyncTask<String, Integer, Boolean>
	{
		@Override
		protected Boolean doInBackground(String... arg0) {
			String devicename = arg0[0];
			String username = arg0[1];
			String email = arg0[2];
			return online.notification(devicename,username,email);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result)
			{
				LOG("Status send to server");
			}
			else{

				LOG("Status failed to server");
			}
		}

	}


	public String handleDoorEmailResponse(String msg) {
		String email = "";
		if (superDebug) {
			LOG("handleDoorEmailResponse(): " + msg);
		}

		byte[] bEmail = null;
		msg = PairingSetupActivity.padIt(msg);
		byte[] status = PairingSetupActivity.hexStringToByteArray(msg.substring(6, 8));
		if  (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
			try {
				bEmail = PairingSetupActivity.hexStringToByteArray(msg.substring(10, 90));
			} catch (Exception ee) {
				LOG("handleDoorEmailResponse: no email?");
			}
		}
		else{

			try {
				bEmail = PairingSetupActivity.hexStringToByteArray(msg.substring(8, 88));
			} catch (Exception ee) {
				LOG("handleDoorEmailResponse: no email?");
			}
		}

		int stat = PairingSetupActivity.getChar(status, 0);
		if (stat == 0) {
			email = new String(bEmail).replaceAll("[^\\d\\w\\.@]", "").replaceAll("\0", "");
			if (email.endsWith("0"))
				email = email.substring(0,email.length()-1);

			String phone = phone_num;
			if (superDebug) {
				LOG("fetched email: " + email);
			}
			UserInfo ui=null;

			if  (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)){
				phone = owner_code;
				dbAdapter.open();
				ui = dbAdapter.getEntry2RAS(selected_addr, phone);
				dbAdapter.close();

			}
			else{
				phone = phone_num;
				dbAdapter.open();
				ui = dbAdapter.getEntry2(selected_addr, phone);
				dbAdapter.close();
			}


			String selected_name_real = home_screen_device_name;

			deviceAdapter.close();

			if (checkstatus == 1) {
				startSpin();
			}
			// send notification email to sever
			new OnlineNotify( ).execute(selected_name_real,ui.getName(),email);



		} else if (stat == 17) {
			showOKAlertMsg("Error", "The SecuRemote\u00ae device has no notification email set.");
		} else {
			showOKAlertMsg(
					"Email Fetch Failed",
					"The operation failed.  Please make sure you are within 100 ft. of the SecuRemote\u00ae device and the SecuRemote\u00ae device is powered on.");
		}

		return email;
	}


	String scheduleToString(byte[] input, int len) {
		String s = null;
		try {
			if (input[0] == 0)
				s = "Weekdays, ";
			else
				s = "Weekends, ";
		} catch (Exception ee) {
		}
		return s;
	}
	byte[] deJunkify(byte[] stuff, int len) {
		byte[] s2 = stuff;
		// zero everything after the first null byte
		Boolean rest_null = false;
		for (int x = 0; x < len; x++) {
			if (rest_null)
				s2[x] = 0;
			else if (s2[x] == 0)
				rest_null = true;
		}
		return s2;
	}

	/**
	 * Make a String that represents a valid hex number from the bytes in b, in
	 * pretty format == better in logs.
	 * @param b
	 * @return the hex string
	 */
	public static String bytesToHex(byte[] b) {
		char hexDigit[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
							'A', 'B', 'C', 'D', 'E', 'F'};
		StringBuffer buf = new StringBuffer();
		for (int j = 0; j < b.length; j++) {
			buf.append(hexDigit[(b[j] >> 4) & 0x0f]);
			buf.append(hexDigit[b[j] & 0x0f]);
		}
		return buf.toString();
	}

	/**
	 * retturns the String in byte form length characters long.
	 * @param str
	 * @param length
	 * @return the truncated or null-padded bytes
	 */
	public static byte[] getFormattedBytes(String str, int length) {
		StringBuffer sb = new StringBuffer(str);
		byte[] bytes;
		if (sb.length() > length) { // truncate it
			bytes = sb.substring(0,length).getBytes();
		} else if(sb.length() < length) { // pad it
			int count = sb.length();
			for (int i = 0; i < (length - count); i++) {
				sb.append('\0');
			}
			return sb.toString().getBytes();
		} else { // perfect length, just use it.
			bytes = str.getBytes();
		}
		return bytes;
	}


	public void verifyOnlineSupport()
	{
		if (online == null){
			online = new OnlineComm(mContext);
		}
		new Thread(new Runnable(){
			@Override
			public void run(){

				if(superDebug)
					LOG("verifyOnlineSupport(): bg thread running...");

				if (online.isOnlineActive())
				{
					LOG("online is active");
					online_active=true;
					savePreference("online_"+home_screen_device_name,"true", mContext);

					// Now verify the user
					verifyUser();
				}
				else if (!Utils.is_acc_onlineResponseRecevied)
				{
					LOG("online is disabled");
					online_active=false;

					savePreference("online_"+home_screen_device_name,"false", mContext);

				}

				else
				{
					Utils.is_acc_onlineResponseRecevied=false;
					LOG(" internet is disabled");
				}

				savePreferences();
			}

	}).start();


}






	public void verifyUser()
	{


		LOG("getting user listing");
		boolean check= OnlineComm.checkUser(home_screen_device_name);
		LOG("user list recevied  "+check);
		if(!check)
		{

			this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					LOG("calling accpet method "+isActivityRunning);
					LOG("isActivityRunning");
					if(isActivityRunning)
					accept();

				}
			});


		}
		else{


			code_accepted=false;
		}


	}



	public  static String sha1REAL (String input) {
		MessageDigest md;
		try {
			md = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			LOG("Missing SHA1 support.  That's bad.");
			return null;
		}
		md.update(input.getBytes());
		byte output[] = md.digest();
		if (superDebug) {
			LOG("sha1: " + bytesToHex(output));
		}
		return bytesToHex(output);
	}

	public static String sha1(String input) {
		return input;
	}

	public void AddProxmity(double latitude, double longitude)
	{
		LocationService.locationAdapter.open();
		String mac=LocationService.locationAdapter.get_mac_addr(home_screen_device_name);
		LocationService.locationAdapter.close();
		LOG("SecuRemote AddProximity()"+mac+ "SecuRemote.home_screen_device_name"+home_screen_device_name);
		if (mac.equalsIgnoreCase(""))
		{
			query_location_flag=false;

			LOG("Adding Fresh location to db");
			LocationService.locationAdapter.open();
			LocationService.locationAdapter.insertLocation(String.valueOf(latitude),String.valueOf(longitude),home_screen_device_name, home_screen_device_mac);
			LocationService.locationAdapter.close();


			startLocationService();

			if (home_screen_device_name != null && home_screen_device_name.startsWith("RAS")) {

				isEnterFirst = true;
				LOG("SetLocation after true startLocationService SecuRemote.isEnterFirst == " + isEnterFirst);
				if (LocationService.bdahas != null && LocationService.bdahas.size() > 0) {
					if (LocationService.bdahas.containsKey(home_screen_device_name)) {
						LocationService.bdahas.remove(home_screen_device_name);
					}
					LocationService.bdahas.put(home_screen_device_name.trim(), BDA);
				} else {
					LocationService.bdahas = new Hashtable<String, PelmerenDeviceActor>();
					LocationService.bdahas.put(home_screen_device_name.trim(), BDA);
				}
			}

			String devname=home_screen_device_name;
			maingeofence.registerGeofence(latitude, longitude,devname);

		}

	}

	public static void getCamparameter()
	{
		CamInfo c=null;

		try
		{
			c=camdbAdapter.getcamParam(home_screen_device_name);
		}
		catch(Exception e){}
		if(c!=null)
		{

			cameraAddress=c.getCameraAddress();
			cameraPort= c.getCameraPort();
			cameraUserName = c.getCameraUserName()  ;
			camerastatus=c.getCamstatus();
			cameraPassword= c.getCameraPassword();
			cameraPath=c.getCameraPath();
			forceFetch=c.isForceFetch();
			cameraType = c.getCamType();
			cameraMName=c.getCamModelName();
			cameraTName=c.getCamTypeName();
		}



	}

	public static void sendUserInfoRequest() {
		lib = new ISSRequestLib();
		Calendar calendar = Calendar.getInstance();

		int hour = calendar.get(Calendar.HOUR);
		int minute = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		int year = calendar.get(Calendar.YEAR) - 2000;

		lib.setHeaderParams( owner_code, home_screen_device_name,month,day,year,hour,minute);

		pendingRequest = 27;
		conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
		lib.getRequestString();
		pendingRead = pendingRequest;
	}

	public static void handleUserInfoResponse(String hexString) {
		int bt_len = 24;
		int ui_length=29;
		if(counterquery==0)
		{
			pendingRead=999;
			pendingRequest=999;
		}

		String m2 = padIt(hexString);
		if (m2.length() < 8) {
			LOG("Hmm, received corrupt pairing response?");
		} else {

			byte[] len = new byte[] {};
			byte[] status = new byte[] {};
			byte[] numuser =new byte[] {};
			byte[] userversion =new byte[] {};

			int i = m2.length() - bt_len - 2;

			try {
				len = hexStringToByteArray(m2.substring(0, 4));
				hexStringToByteArray(m2.substring(4, 6));
				status = hexStringToByteArray(m2.substring(6, 8));
				userversion = hexStringToByteArray(m2.substring(8, 10));
				numuser = hexStringToByteArray(m2.substring(10, 12));
			} catch (NullPointerException e) {
				// the string received is probably corrupt.
			}
			catch (ArrayIndexOutOfBoundsException e) {
				// the string received is probably corrupt.
			}
			catch (Exception e) {
				LOG("Error : " + e.getMessage());
			}

			byte[] btpin1 = new byte[] {};


			int stat = -1;
			try {
				stat = getChar(status, 0);
			}

			catch (NullPointerException e) {
				// the string received is probably corrupt.
			}
			catch (ArrayIndexOutOfBoundsException e) {
				// the string received is probably corrupt.
			}

			catch (Exception e) {
			}


			if (stat == 0) {
				int numbUsers = getChar(numuser, 0);

				// the bluetooth pin follows the user records
				int bt_start = numbUsers * ui_length *2 + 12;

				LOG("Starting bt_start at: " + bt_start);

				try {
					btpin1 = hexStringToByteArray(m2.substring(bt_start, bt_start + bt_len));

					Boolean rest_null = false;
					for (int x = 0; x < 12; x++) {
						if (rest_null)
							btpin1[x] = 0;
						else if (btpin1[x] == 0)
							rest_null = true;
					}
				} catch (NullPointerException e) {
					// the string received is probably corrupt.
				}
				catch (ArrayIndexOutOfBoundsException e) {
					// the string received is probably corrupt.
				}

				catch (Exception e) {
					LOG("Error : " + e.getMessage());
				}
			}

			if (stat == 0) {

				dbAdapter.open();
				dbAdapter.wipeusers(selected_addr);

				dbAdapter.close();

				getShort(len, 0);
				savePreference("UserRecordCount_" + home_screen_device_mac, Byte.toString(userversion[0]), currentActivityContext);
				savePreferences(currentActivityContext);

				String bt = (new String(btpin1)).trim();

				deviceAdapter.open();

				deviceAdapter.updatePasswdsForGurdian(home_screen_device_mac, bt);
				deviceAdapter.close();

				UserInfo ui ;
				int start_pos =12;

				int num_users = getChar(numuser, 0);
				LOG("pairing: num_users = " + num_users);


				for (int i2=0; i2 <num_users; i2++) {

					ui= new UserInfo(m2.substring(start_pos, start_pos + ui_length*2),"Ras");

					ui.setDevice(home_screen_device_mac);
					if(ui.getPhone().equals(owner_code))
					{
						if(owneruser==null || owneruser.equals("")) {
							owneruser= new OwnerUserSetting();
						}
						String binary=Integer.toBinaryString(ui.getOptionByte());

						// left-pad the option byte to 8 bits
						int glent=binary.length();
						int a=glent;
						for (a=glent;a<8;a++)

						{
							binary="0"+binary;
						}
						LOG("binary is :" + binary);
						if(binary.substring(3,4).equalsIgnoreCase("1"))
						{
							owneruser.setLocalNotifiationBit("1");
						}
						else
						{
							owneruser.setLocalNotifiationBit("0");
						}

						if(binary.substring(4,5).equalsIgnoreCase("1"))
						{
							owneruser.setPintoOperateDevice("1");
						}
						else
						{
							owneruser.setPintoOperateDevice("0");
						}
						if(binary.substring(5,6).equalsIgnoreCase("1"))
						{
							owneruser.setAdminPinRequired("1");
						}
						else
						{
							owneruser.setAdminPinRequired("0");
						}



					}
					start_pos +=ui_length*2;

					dbAdapter.open();

					long row = dbAdapter.insertEntry(ui);
					dbAdapter.close();

					LOG("added to db at row " + row);
					LOG("final that is going to ignore for final value that is never going to change for ever in the final field of");

				}



			}
		}
	}



	public static int getShort(byte[] array, int offset) {
		return (((array[offset] & 0xff) << 8) | (array[offset + 1] & 0xff));
	}
	public static int getChar(byte[] array, int offset) {
		return  (array[offset] & 0xff);
	}
	public static int getInt(byte[] array, int offset) {
		return (((array[offset] & 0xff) << 24) | ((array[offset + 1] & 0xff) << 16) | ((array[offset + 2] & 0xff) << 8) | (array[offset + 3] & 0xff));
	}


	public static byte[] hexStringToByteArray(String s) {
		int len = s.length();
		byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
								+ Character.digit(s.charAt(i+1), 16));
		}
		return data;
	}


	public static void startLocationService() {

			if (!isMyServiceRunning()){
				LOG("service started first time");
				LocationService.intentService = new Intent(currentActivityContext, LocationService.class);
				currentActivityContext.startService(LocationService.intentService);
			}
			else{
				LOG(" service is already running ");

			}

			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					LOG("SecuRemote handler called isEnterFirst == " + isEnterFirst);
					isEnterFirst = false;
				}
			}, 5000);
		}

	static boolean isMyServiceRunning() {
		if (currentActivityContext != null) {
			try {
				ActivityManager manager = (ActivityManager) currentActivityContext.getSystemService(Context.ACTIVITY_SERVICE);
				for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
					if ("com.pelmeren.securemote.LocationService".equalsIgnoreCase(service.service.getClassName())) {
						LOG("com.pelmeren.securemote.LocationService found");
						return true;
					}
				}
			} catch (NullPointerException e) {

			} catch (Exception e) {

			}
		}
		return false;

	}

	public void updateDevice()
	{
		try {
			LocationService.locationAdapter.open();
			String mac = LocationService.locationAdapter.get_mac_addr(home_screen_device_name);
			LocationService.locationAdapter.close();

			if (mac.equalsIgnoreCase("")) {

				LocationService.locationAdapter.open();
				LocationService.locationAdapter.insertLocation(String.valueOf(0.0), String.valueOf(0.0), home_screen_device_name, home_screen_device_mac);
				LocationService.locationAdapter.close();
			} else {
				LocationService.locationAdapter.open();
				LocationService.locationAdapter.setNotified(home_screen_device_name, "true", "false");
				LocationService.locationAdapter.close();
			}
		}
		catch (Exception e)
		{
			LOG("old application no database found, set location from setting" + e.getMessage());
		}

	}


	public static String getInviteCode() {
		StringBuffer id = new StringBuffer();
		Random r = new SecureRandom();
		for (int x = 0; x < 7; x++) {
			int index = r.nextInt(62);
			if (index < 10) { // 0-9
				id.append((char) (index + ((int) '0')));
			} else if ((10 <= index) && (index < 10 + 26)) { // A-Z
				index -= 10;
				id.append((char) (index + ((int) 'A')));
			} else { // a-z
				index -= 36;
				id.append((char) (index + ((int) 'a')));
			}
		}
		return (id.toString()).toUpperCase();
	}

	private void retryDialogalert(String msg) {


		final Dialog dlg1 = new Dialog(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dlg_gurdian_err, null);

		dlg1.setContentView(v);
		dlg1.setTitle("Error");
		TextView textView = (TextView) dlg1.findViewById(R.id.err_message);
		textView.setText(msg);
		Button btnRetry = (Button) dlg1.findViewById(R.id.btnRetry);
		Button btnRetryCancel = (Button) dlg1.findViewById(R.id.btnRetryCancel);

		btnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg1.dismiss();
				openInviteCodeDialog();
			}
		});

		btnRetryCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg1.dismiss();

			}
		});
		if (isActivityRunning)

		{
			dlg1.show();
		}
	}




	private void openRetryAndChangeSerialDialog(String serial) {

		final Dialog dlg = new Dialog(this);
		dlg.setTitle("Error");
		dlg.setContentView(R.layout.dlg_retry_and_change_serial);
		TextView txtmsg = (TextView) dlg.findViewById(R.id.dlg_retry_and_change_serial_txtmsg);

		Button btnRetry = (Button) dlg.findViewById(R.id.btnRetry);
		Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
		Button btnVerifySerial = (Button) dlg.findViewById(R.id.btnVerifySerial);

			if (serial.startsWith("RAS")) {
				txtmsg.setText("Cannot connect to Smart Deadbolt Make sure you are within Bluetooth range and try again. Also verify that you have entered correct Serial Number.");
			} else if (serial.startsWith("SAF")) {
				txtmsg.setText("Cannot connect to Smart Safe Make sure you are within Bluetooth range and try again. Also verify that you have entered correct Serial Number.");
			}

		btnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.retryCount = 2;

				if(BDA != null) {
					startSpin();
					BDA.scanDeviceObject();
				}
				dlg.dismiss();
			}
		});


		btnVerifySerial.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.retryCount = 2;
				Intent i = new Intent(SecuRemote.this, ChangeDeviceSerialNumber.class);
				startActivity(i);
				dlg.dismiss();
			}
		});

		btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Utils.retryCount = 2;
				dlg.dismiss();
			}
		});

		dlg.show();
	}



}
