/*
 * Lets the user pick a date and time, sends them to the selected LED device over Bluetooth, and
 * shows the date and time the device reports back. The picker callbacks, onCreate and
 * handleMessage all write the shared static fields yy, mm, dd, hh, min, sec and ss. The save
 * button packs those fields into a six-byte payload for operateLed. operateLed builds the request
 * in SecuRemote.lib and then either writes it at once or leaves it in SecuRemote.pendingRequest,
 * to be written when handleMessage receives the connected message. The static handleMessage
 * reaches this screen's views through SecuRemote.currentActivityContext, which onCreate sets, and
 * it uses pendingRequest and pendingRead to match replies, with 999 meaning nothing is
 * outstanding.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class LedDateTimeActivity extends Activity {
	TextView mTitle;
	static final int REQUEST_PAIRING_DISCOVERY = 7;
	ListView newDevicesListView = null;
	Context mContext = this;
	AlertDialog.Builder builder = null;
	static BluetoothAdapter adapter = null;
	/**
	 * Link state: handleMessage sets it to true on message 3 and to false on message 2.
	 */
	static Boolean btConnected = false;
//DATE TIME
	Calendar calendar = Calendar.getInstance();
	static final int TIME_DIALOG_ID = 0;
	static final int DATE_DIALOG_ID = 1;
	/**
	 * One byte each, shared by every instance. yy is the year minus 2000, mm is the 1-based month,
	 * hh runs from 0 to 23, and ss is the weekday as Date.getDay gives it, 0 for Sunday through 6.
	 */
	static byte yy, mm, dd, hh, min, sec, ss;
	/**
	 * Default on time is 19:00 and default off time is 20:00. updateDisplay treats equal on and
	 * off times as the setting being disabled.
	 */
	static int weekday_on_hour = 19,
				weekday_on_min = 0,
				weekday_off_hour = 20,
				weekday_off_min = 0;


public void refreshButtons() {
}


/**
 * Message code that handleMessage treats as a request timeout, in the same case as
 * SecuRemote.TIMEOUT_BTCONN.
 */
static final int TIMEOUT_BTOPER = 25003;
static byte[] pendingTimes = new byte[6];

public static void updateDisplay()
{
	// Looked up through SecuRemote.currentActivityContext, so the result depends on which screen
	// last registered itself.
	RadioButton rdoWeekdays = (RadioButton)SecuRemote.currentActivityContext.findViewById(R.id.rdoWeekdays);

	if (rdoWeekdays != null)
	{
	// Unchecking before performClick makes the click handler run even when the radio is already
	// checked, and the radio is then left checked.
	rdoWeekdays.setChecked(false);
	rdoWeekdays.performClick();
	rdoWeekdays.setChecked(true);
	}


	if ((weekday_off_hour == weekday_on_hour) && (weekday_off_min == weekday_on_min))
	{
		//disable settings
		SecuRemote.LOG("On and Off times the same -setting disabled");
		// This radio is not null-checked, so the current layout must contain it whenever the two
		// times match, e.g. both at 19:00.
		RadioButton rdoDisable = (RadioButton)SecuRemote.currentActivityContext.findViewById(R.id.weekdayOff);

		rdoDisable.setChecked(false);
		rdoDisable.performClick();
		rdoDisable.setChecked(true);
	}
}

private TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
    // Sets only hh and min and zeroes sec, leaving the date bytes alone. The label uses a 12-hour
    // format, so 19:05 shows as "07:05 PM".
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {

		Button btnSetTime = (Button)findViewById(R.id.btnSetTime);	
            String xmin = new StringBuilder()
                    .append(minute < 10 ? "0" + minute : minute).toString();
		
		Calendar mCalendar = Calendar.getInstance();
		mCalendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
		mCalendar.set(Calendar.MINUTE, minute);
		
		SimpleDateFormat mSDF = new SimpleDateFormat("hh:mm a");
		String time = mSDF.format(mCalendar.getTime());
		btnSetTime.setText("Set Custom Time: " + time);	

		hh = (byte)hourOfDay;
		min = (byte)minute;
		sec = 0;
	}
};

private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
    public void onDateSet(DatePicker view, int year, 
                          int monthOfYear, int dayOfMonth) {
		Button btnSetDate = (Button)findViewById(R.id.btnSetDate);
		btnSetDate.setText("Set Custom Date: " + (monthOfYear + 1) + "/" + dayOfMonth + "/" + year);

		// The picker month is 0-based, hence the +1. The year is kept as an offset from 2000 to
		// fit in one byte.
		yy = (byte)(year-2000);
		mm = (byte)(monthOfYear + 1);
		dd = (byte)dayOfMonth;

		// Date.setYear takes the year minus 1900 and setMonth takes a 0-based month. Building the
		// chosen day this way lets getDay give a weekday that matches the picked date.
		Date d = new Date();
		d.setYear(year-1900);
		d.setMonth(monthOfYear);
		d.setDate(dayOfMonth);
		ss = (byte)d.getDay();
    }
};


/**
 * Logs the message, then shows a dialog with a single Ok button that only dismisses it. The dialog
 * is built on SecuRemote.currentActivityContext, so it appears over whichever screen registered
 * last.
 */
public static void showOKAlertMsg(String title, String msg)
{
	SecuRemote.LOG(title+": "+msg);
	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SecuRemote.currentActivityContext);
	dialogBuilder.setNeutralButton("Ok",
			new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	});
	dialogBuilder.setTitle(title);
	dialogBuilder.setMessage(msg);
	dialogBuilder.show();
}


@Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets the static handleMessage, updateDisplay and showOKAlertMsg find
        // this screen's views.
        SecuRemote.currentActivity = LedDateTimeActivity.class;
	SecuRemote.currentActivityContext = this;

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.led_timedate);
        mContext = this.getApplicationContext();
	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	// CANCELED is the default result. onActivityResult replaces it with the pairing result before
	// finishing.
	setResult(Activity.RESULT_CANCELED);

//DATE TIME
	calendar = Calendar.getInstance();
	Date d = new Date();
	// Date.getYear counts from 1900, so subtracting 100 gives years since 2000, the same base
	// onDateSet uses.
	yy = (byte)(d.getYear() - 100);
	mm = (byte)(d.getMonth() + 1);
	dd = (byte)d.getDate();
	hh = (byte)d.getHours();
	min = (byte)d.getMinutes();
	sec = (byte)d.getSeconds();
	ss = (byte)d.getDay();

	// These hour and minute values seed the time picker in onCreateDialog.
	calendar.set(Calendar.HOUR_OF_DAY, (int) d.getHours());
	calendar.set(Calendar.MINUTE,(int) d.getMinutes());
	
	SimpleDateFormat mSDF = new SimpleDateFormat("hh:mm a");
	String time = mSDF.format(calendar.getTime());
	Button btnSetTime = (Button) findViewById(R.id.btnSetTime);	
        String xmin = new StringBuilder()
                    .append(d.getMinutes() < 10 ? "0" + d.getMinutes() : d.getMinutes()).toString();
	btnSetTime.setText("Set Custom Time: " + time);

	Button btnSetDate = (Button) findViewById(R.id.btnSetDate);	
	btnSetDate.setText("Set Custom Date: " + (d.getMonth()+1) + "/" + d.getDate() + "/" + (d.getYear() + 1900));

	// Must run after setContentView, because it looks up buttons in the inflated layout.
	handleButtons();

	//After opening page, ask for device date and time and populate date/time via response
	if (SecuRemote.home_screen_device_name != null && !SecuRemote.home_screen_device_name.equals(""))
	{
		Toast.makeText(mContext, "Getting date/time from device...", Toast.LENGTH_LONG).show();
		// Passes a 15000 ms delay to SecuRemote.sendDelayedBtKill before starting the query.
		SecuRemote.sendDelayedBtKill(Long.valueOf(15000L));
        	SecuRemote.getDoorStatus(SecuRemote.home_screen_device_name, SecuRemote.home_screen_device_mac);
	}
}

/**
 * Each button lookup is null-checked, so a layout without that button simply gets no listener.
 */
public void handleButtons()
{
//SET DATE
	Button btnSetDate = (Button) findViewById(R.id.btnSetDate);				
	if (btnSetDate != null)
	{
		btnSetDate.setOnClickListener(new View.OnClickListener() {
	      		public void onClick(View v) {
	      			// Android calls onCreateDialog with this id the first time and reuses that
	      			// dialog afterwards.
	      			showDialog(DATE_DIALOG_ID);			  		      		
	      		}	      		
	      	});
	}
//SET TIME
	Button btnSetTime = (Button) findViewById(R.id.btnSetTime);
	if (btnSetTime != null)
	{
		btnSetTime.setOnClickListener(new View.OnClickListener() {
	      		public void onClick(View v) {
	      			showDialog(TIME_DIALOG_ID);
	      		}
	      	});
	}

	Button btnSaveDateTime = (Button) findViewById(R.id.btnSaveDateTime);
	if (btnSaveDateTime != null)
	{
		btnSaveDateTime.setOnClickListener(new View.OnClickListener() {
	      		public void onClick(View v) { 	
			
			// Rebuilding and parsing the stored date recomputes the weekday ss from mm, dd and yy.
			// If parsing fails, convertedDate keeps its initial value of now, so ss becomes
			// today's weekday.
			String date = String.valueOf(mm) + "/" + String.valueOf(dd) + "/" + String.valueOf(yy); 
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yy"); 
			Date convertedDate = new Date(); 
			try 
			{ 
				convertedDate = dateFormat.parse(date); 
			} 
			catch (ParseException e) 
			{ 
				e.printStackTrace(); 
			} 

			ss = (byte)convertedDate.getDay();

			// Payload order is yy, mm, dd, hh, min, ss. The seconds byte is not sent.
			byte[] ddt = { yy, mm, dd, hh, min, ss};
			Toast.makeText(mContext, "Sending Request...", Toast.LENGTH_LONG).show();
			operateLed(9,4,ddt);
	      		}
	      	});
	}

}

@Override
protected Dialog onCreateDialog(int id) {

	Dialog mDialog = null;
	
       // The pickers start from calendar, whose hour and minute onCreate set to the current time.
       // An unknown id returns null.
       switch (id) {
        case TIME_DIALOG_ID:
        	int hour = calendar.get(Calendar.HOUR_OF_DAY);
        	int min = calendar.get(Calendar.MINUTE);
           // The false argument is is24HourView, so the dialog shows a 12-hour clock with AM/PM.
           mDialog = new TimePickerDialog(this, mTimeSetListener,  hour, min, false);
          break;
        case DATE_DIALOG_ID:
            // create a new DatePickerDialog with values you want to show 
        	int year = calendar.get(Calendar.YEAR);
        	int month = calendar.get(Calendar.MONTH);
        	int day = calendar.get(Calendar.DAY_OF_MONTH);               
            mDialog = new DatePickerDialog(this, mDateSetListener, year, month, day);
          break;
        }
        
        return mDialog;
}


public void onActivityResult(int requestCode, int resultCode, Intent data)
{
// Registers again because control is returning from another activity. Only pairing-discovery
// results are passed on, and then this screen closes.
SecuRemote.currentActivity = LedDateTimeActivity.class;
SecuRemote.currentActivityContext = this;

    switch (requestCode) {

    case REQUEST_PAIRING_DISCOVERY:
	this.setResult(resultCode, data);
        this.finish();
        break;

    default:
        break;
    }

}

//------HELPER FUNCTIONS------------
public static int getShort(byte[] bytes, int ioffset) 
{
	// Reads two bytes big-endian as an unsigned 16-bit value: {0x01, 0x02} gives 0x0102 = 258.
	// Masking with 0xff stops sign extension, so 0xFF reads as 255, not -1.
	return ((bytes[ioffset] & 0xff) << 8) | (bytes[ioffset+1] & (int) 0xff);
}

public static int getChar(byte[] bytes, int ioffset) 
{
	// Returns one byte as an unsigned value from 0 to 255.
	return (bytes[ioffset] & (int)0xff);
}

public static int getInt(byte[] bytes, int ioffset) 
{
	// Reads four bytes big-endian into a signed int, so a first byte of 0x80 or more gives a
	// negative result.
	return ((bytes[ioffset] & 0xff) << 24) | ((bytes[ioffset+1] & 0xff) << 16) | ((bytes[ioffset+2] & 0xff) << 8) | ((bytes[ioffset+3] & (int) 0xff));
}

/**
 * Turns each pair of hex digits into one byte, e.g. "1aff" becomes {0x1a, 0xff}. The input length
 * must be even, or charAt(i+1) throws on the last digit.
 */
public static byte[] hexStringToByteArray(String s) {
    int len = s.length();
    byte[] data = new byte[len / 2];
    for (int i = 0; i < len; i += 2) {
        data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                             + Character.digit(s.charAt(i+1), 16));
    }
    return data;
}

public byte[] getSecureKey() {

    // The telephony device ID is used when the service exists and returns an ID; otherwise
    // Settings.Secure.ANDROID_ID is used.
    TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
    byte[] key;

    if (telephonyManager == null)
    {
        String meid_imei = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        SecuRemote.LOG("Tablet device ID: "+meid_imei);
        // Without telephony, the raw bytes of the ID string are returned, skipping the 16-byte
        // formatting applied in the other branch.
        key = meid_imei.getBytes();
    }
    else
    {
        String meid_imei = telephonyManager.getDeviceId();
        if (meid_imei == null) {
            meid_imei = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
            SecuRemote.LOG("Tablet device ID: "+meid_imei);
        }
        key = ISSRequestLib.getFormattedBytes(meid_imei,16);
        SecuRemote.LOG("imei/meid: "+meid_imei);
    }
    return key;
}

public char[] getSecureKeyBase64() {

	byte[] key = getSecureKey(); 
	char[] cKey = Base64Coder.encode(key);
        String sKey = new String(cKey);
        // Besides returning the key, this stores its Base64 text in SecuRemote.secure_key_base64
        // for other screens.
        SecuRemote.secure_key_base64 = sKey;
	return cKey;
}


public void operateLed(int passwd_type, int param_type, byte[] info) {

    // Per the case labels in handleMessage, the delayed message posted here arrives as
    // SecuRemote.TIMEOUT_BTCONN unless a reply cancels the timers first.
    SecuRemote.sendDelayedOpCancel();

    // Both device fields must already be set; trim is called on them directly.
    String door = SecuRemote.home_screen_device_name.trim();
    String door_addr = SecuRemote.home_screen_device_mac.trim();
    SecuRemote.LOG("OP GATE: " + door + ", " + door_addr);

    Calendar calendar;
    int hour, minute, month, day, year;

    calendar = Calendar.getInstance();
    // Calendar.HOUR_OF_DAY is the 24-hour field (0-23), so the header gets a 24-hour value.
    hour = calendar.get(Calendar.HOUR_OF_DAY);
    minute = calendar.get(Calendar.MINUTE);
    month = calendar.get(Calendar.MONTH) + 1;
    day = calendar.get(Calendar.DAY_OF_MONTH);
    year = calendar.get(Calendar.YEAR) - 2000;

    // A fresh ISSRequestLib is created on every call, replacing the earlier one. The header
    // carries the phone's current clock, while info carries the payload.
    SecuRemote.lib = new ISSRequestLib();
    SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, SecuRemote.home_screen_device_name, 
				   month, day, year, hour, minute);
    SecuRemote.lib.setPairingReqParams("TTEESSTT");
    SecuRemote.lib.setLedInfo(passwd_type, param_type, info);

	
	// -1 means a connection attempt is already under way. Storing 25 lets handleMessage send the
	// request on message 3.
	if (SecuRemote.pendingRequest == -1) {
		SecuRemote.LOG("Early connection in progress - stand by...");
		SecuRemote.pendingRequest = 25;
	} 
	else if (SecuRemote.conWrapper.isDeviceClosed() && SecuRemote.pendingRead != -1) {
            SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(door_addr);
            SecuRemote.pendingRequest = 25;
            SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
	    SecuRemote.home_screen_device_changed = false;
	    SecuRemote.LOG("Please wait... Connecting Device: "+door_addr);
        } else {
            // Device Connection exists. Directly communicate..........
            SecuRemote.LOG("Using existing bt connection to operate led");

            // On an open link the request is written at once, and 25 moves into pendingRead so the
            // message 5 reply can be matched.
            SecuRemote.pendingRequest = 25;
            SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
            SecuRemote.lib.getRequestString();
            SecuRemote.pendingRead = SecuRemote.pendingRequest;
            SecuRemote.pendingRequest = 999;
		SecuRemote.LOG("set pendingRequest = 999");
        }
}

/**
 * Concatenates whitespace-separated tokens, padding one-character tokens with a zero: "5 1a 0 "
 * becomes "051a00". Longer tokens are kept as they are.
 */
public static String padIt(String it) {
        String result = new String();
        StringTokenizer tokenizer = new StringTokenizer(it);
        while( tokenizer.hasMoreElements() )
            {
            String token = (String) tokenizer.nextElement();
            if (token.length() == 1) result += "0"+token;
            else  result += token;
        }
	SecuRemote.LOG("it: "+result);
        return result;
}


public static void handleMessage(Message msg)
{
       switch(msg.what)
       {

                case 2:	//link disconnect
		        btConnected = false;
                        break;

                case 3:		//device connected
                        SecuRemote.LOG("Connected with device. Please send req using menu");
			btConnected = true;
			
                        // 999 means nothing is queued, so connecting alone sends nothing.
                        if (SecuRemote.pendingRequest != 999)
                        {				
                          SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
        		  SecuRemote.lib.getRequestString();
			  SecuRemote.pendingRead = SecuRemote.pendingRequest;
			  SecuRemote.pendingRequest = 999;

                        }
                        break;

                case 5:
		
                        String m = "";	

			// 25 marks the reply to the date/time request from operateLed.
			if (SecuRemote.pendingRead == 25)
			{
				SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;

				SecuRemote.LOG("led setting respon resv, setting pendingRead/Req = 999");
                        	m = msg.obj.toString();
				SecuRemote.LOG("recv: "+getHexString(m)); //Display HEX response

				Toast.makeText(SecuRemote.currentActivityContext, "Date/Time Changed", Toast.LENGTH_LONG).show();
				SecuRemote.cancelMostTimers();

			} else if (SecuRemote.pendingRead == 5)
			{
				// 5 marks the reply to the status query started in onCreate.
				SecuRemote.doing_query = false;
				SecuRemote.pendingRead = 999;

				SecuRemote.LOG("query resp recv, setting pendingRead = 999");
				
                        	// For characters up to 0xff, the hex text and padIt give two digits
                        	// per received byte, so byte n sits at substring(2n, 2n+2). Byte 3 is
                        	// led_rst, byte 4 door status, 5 intensity, 6 power, 7 to 11 datetime,
                        	// and 12 to 23 schedule, so at least 48 characters are needed.
                        	String m2 = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));
				// extract relevant info from received message
				int door_stat = Integer.parseInt(m2.substring(8,10),16);		// 1 octet (byte)
				int led_rst = Integer.parseInt(m2.substring(6,8),16);

				SecuRemote.LOG("Door status: "+door_stat);

				String board_ver = SecuRemote.getPreference("version_" + SecuRemote.home_screen_device_mac, SecuRemote.currentActivityContext);

				// Only these devices have the extended fields parsed. Other query replies fall
				// through to the reset after the if.
				if (SecuRemote.home_screen_device_name.startsWith("LIGHT") ||
					board_ver.startsWith("16."))
				{


                		byte[] intensity = PairingSetupActivity.hexStringToByteArray(m2.substring(10,12));

				byte[] power = PairingSetupActivity.hexStringToByteArray(m2.substring(12,14));

                		byte[] datetime = PairingSetupActivity.hexStringToByteArray(m2.substring(14,24));
                // YY-MM-DD-HH-MM

			        byte[] scheduling = PairingSetupActivity.hexStringToByteArray(m2.substring(24,48));

				SecuRemote.set_led_pct = PairingSetupActivity.getChar(intensity, 0);
				SecuRemote.set_led_power = PairingSetupActivity.getChar(power, 0);
				SecuRemote.set_led_datetime = datetime;	
				SecuRemote.set_led_schedule = scheduling;

				SecuRemote.LOG("intensity: "+PairingSetupActivity.getChar(intensity,0));
				SecuRemote.LOG("power: "+PairingSetupActivity.getChar(power,0));
				SecuRemote.LOG("datetime: "+datetime[0]+ " "+ datetime[1]+ " "+ datetime[2]+ " "+ datetime[3]+" "+ datetime[4]);
				SecuRemote.LOG("schedule: "
						+scheduling[0]+ " "
						+scheduling[1]+ " "
						+scheduling[2]+ " "
						+scheduling[3]+" "
						+scheduling[4]+ " "
						+scheduling[5]+ " "
						+scheduling[6]+ " "
						+scheduling[7]+" "
						+scheduling[8]+ " "
						+scheduling[9]+ " "
						+scheduling[10]+ " "
						+scheduling[11]
								);


				//DATE AND TIME
				yy = datetime[0];
				mm = datetime[1];
				dd = datetime[2];
				hh = datetime[3];
				min = datetime[4];
				// The device reports only five date/time fields, so sec and ss are zeroed. The
				// save button recomputes ss before sending.
				sec = 0;
				ss = 0;

				Button btnSetTime = (Button)SecuRemote.currentActivityContext.findViewById(R.id.btnSetTime);	
        		        String xmin = new StringBuilder()
             			       .append(min < 10 ? "0" + min : min).toString();

				// Formats hh and min through LedScheduleActivity helpers for the label.
				String time = LedScheduleActivity.getAM_PM(LedScheduleActivity.ConvertToDate(String.valueOf(hh),String.valueOf(min)));
				btnSetTime.setText("Set Custom Time: " + time);	

				Button btnSetDate = (Button)SecuRemote.currentActivityContext.findViewById(R.id.btnSetDate);
				String device_date = String.valueOf(mm) + "/" + String.valueOf(dd) + "/" + String.valueOf(yy);
				// When the device reports exactly this date string, every field, including sec and
				// ss, is refilled from the phone's clock, and the time label is redrawn.
				if (device_date.equalsIgnoreCase("1/1/12"))
				{
					//use the phone's current date/time instead
					Date dt = new Date();
					yy = (byte)(dt.getYear() - 100);
					mm = (byte)(dt.getMonth() + 1);
					dd = (byte)dt.getDate();
					hh = (byte)dt.getHours();
					min = (byte)dt.getMinutes();
					sec = (byte)dt.getSeconds();
					ss = (byte)dt.getDay();
					xmin = new StringBuilder().append(min < 10 ? "0" + min : min).toString();
					btnSetTime.setText("Set Custom Time: " + LedScheduleActivity.getAM_PM(LedScheduleActivity.ConvertToDate(String.valueOf(hh),String.valueOf(min))));
				}			
				// yy is an offset from 2000, so 2000 is added back for display.
				btnSetDate.setText("Set Custom Date: " + mm + "/" + dd + "/" + (yy + 2000));



				//STRING for toast
				String tnd = hh+":"+xmin+" "+(int)mm+"/"+(int)dd+"/"+(int)(yy+2000);
				Toast.makeText(SecuRemote.currentActivityContext, "Device Time: "+tnd, Toast.LENGTH_LONG).show();

				// Reapplies the radio selections, including the disabled state when the on and off
				// times match.
				updateDisplay();			

				// For this reset value, the fields are pushed back to the device at once, without
				// the save button. ss is still 0 here unless the phone-clock branch ran.
				if (led_rst == 106)
				{
					//SET CUR TIME
					byte[] ddt = { yy, mm, dd, hh, min, ss};
					LedDateTimeActivity ld = new LedDateTimeActivity();
					ld.operateLed(9,4,ddt);
				}

				// Leaves the switch early, skipping the reset below. pendingRead was already set
				// to 999 at the start of this branch.
				break;
                		} //end if LIGHT..

			}

			// Reached after the 25 branch, after query replies from other devices, and after any
			// reply matching neither branch.
			SecuRemote.pendingRequest = 999;
			SecuRemote.pendingRead = 999;

			break;

		case SecuRemote.TIMEOUT_BTCONN: // the timeout sendDelayedOpCancel posts
		case TIMEOUT_BTOPER: //Request timed out
			// Both timeout codes stop the timers, alert the user, return both flags to idle and
			// drop the link.
			SecuRemote.cancelMostTimers();

	                LedDateTimeActivity.showOKAlertMsg("Error", "Timeout setting LED device time/date");

			SecuRemote.pendingRequest = 999;
			SecuRemote.pendingRead = 999;

			//disconnect
			SecuRemote.linkDisconnect();

			SecuRemote.LOG("Error: Timeout setting device schedule");
        		break;

                case 10:
		
			SecuRemote.cancelMostTimers();

			// With both flags idle, no request is outstanding, so the error is taken as coming
			// from closing the socket and is only logged.
			if (SecuRemote.pendingRead == 999 &&
				SecuRemote.pendingRequest == 999)
			{
				SecuRemote.LOG("Socket exception during close");
	            	} else 
			{
			// A pendingRequest of 5 means the query never got through, so cached data is shown
			// instead.
			if (SecuRemote.pendingRequest == 5)
			{

				showOKAlertMsg("Schedule", "Unable to contact LED device.  Displaying cached schedules.");

				SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;

				//force a query event

				RadioButton rdoWeekends = (RadioButton)SecuRemote.currentActivityContext.findViewById(R.id.rdoWeekends);
				RadioButton rdoWeekdays = (RadioButton)SecuRemote.currentActivityContext.findViewById(R.id.rdoWeekdays);

				if ((rdoWeekdays != null)&&(rdoWeekends != null))
				{
					// Clicking weekends runs its click handler, and the checks then leave weekends
					// selected.
					rdoWeekends.performClick();
					rdoWeekdays.setChecked(false);
					rdoWeekends.setChecked(true);
				}
				

			}
			else		//default exception
			{
				// Other errors show msg.obj's text, so msg.obj must be non-null.
				showOKAlertMsg("Exception", msg.obj.toString());
                SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;
			}

			break;
		}
       }
}

static String getHexString(String data)
{
	String out = "";
    for( int i = 0; i < data.length(); i++ )
    {
	out = out + Integer.toHexString(data.charAt(i))+" ";
    }
    return out;
}

@Override
protected void onDestroy() {
        super.onDestroy();
}

}
