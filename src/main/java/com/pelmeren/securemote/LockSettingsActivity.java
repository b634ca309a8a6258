/*
 * Shows and changes the settings of the lock picked on the home screen over a Bluetooth link. A
 * list of five rows shows values held in SecuRemote's static fields, and tapping a row builds a
 * lock-setting request, then either writes it or starts a connection. SecuRemote.pendingRequest
 * and pendingRead hold the request code in flight; both equal 999 when nothing is pending, and
 * every row tap checks that. Replies arrive in the static handleMessage, which parses hex-encoded
 * bytes, stores the settings and refreshes the rows through the static list and adapter1 that
 * onResume sets up. A successful setting reply calls getDoorStatus, whose reply reloads every
 * shown value.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.adapter.LockSettingAdapter;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * The request methods and handleMessage are static, so the list, its adapter, the buttons and the
 * reply state they touch are kept in static fields rather than per instance.
 */
public class LockSettingsActivity extends Activity{

	static final int DIALOG_CHANGE_ADMIN_PASSWD = 50;
	static final int DIALOG_CHANGE_BTPIN = 51;
	static final int DIALOG_CHANGE_USER_PASSWD = 52;
	static final int DIALOG_CHANGE_DISCOVERY = 53;

	private ListView listOfDeviceSettings;
	TextView mTitle;
	ListView newDevicesListView = null;
	Context mContext = this;
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private TextView txtDeviceName;

	/**
	 * handleSettingsResponse writes the new battery percentage into btnBattery only when it is
	 * non-null.
	 */
	static Button btnBattery = null;
	static Button btnAudio = null;
	static Button btnLockType = null;
	static Button btnAutoLock = null;
	static Button btnPowerMode = null;
	/**
	 * requestBattery sets this so that the next successful setting reply also parses a battery
	 * level; handleSettingsResponse clears it after that parse.
	 */
	static Boolean last_change_battery = false;
	/**
	 * getDoorStatus sets this to true, and the door status branch of handleMessage sets it back to
	 * false before parsing the reply.
	 */
	static Boolean doing_query = false;

	/**
	 * Request code handled in onActivityResult()
	 */
	final static int REQUEST_PAIRING_DISCOVERY = 7;

	AlertDialog.Builder builder = null;

	/**
	 * Bluetooth idle timeout: closes the link
	 */
	final static int TIMEOUT_BTIDLE = 25001;
	/**
	 * Filled in onCreate with the default Bluetooth adapter; the request methods look devices up
	 * through SecuRemote.adapter, not this field.
	 */
	static BluetoothAdapter adapter = null;

	/**
	 * Holds the settings dialog most recently shown by devicesettingclick.
	 */
	static Dialog d = null;

	
	/** MsgType: Cancel the operation and close the connection */
	final static int MSG_TYPE_CANCELEOP = 3321;
	
	/**
	 * These three values go to deviceAdapter.updatePasswds whenever handleSettingsResponse sees a
	 * zero status.
	 */
	static String picked_address = null;
	static String admin_passwd = null;
	static String btpin = null;


	/**
	 * Shows an alert with a single "Ok" button.
	 * @param title dialog title
	 * @param msg dialog message
	 */
	public static void showOKAlertMsg(final String title, final String msg) {
		// The alert is built on SecuRemote.currentActivityContext, which onCreate, onResume and
		// onActivityResult point at this activity, so the static reply handlers can show it
		// without holding an instance.
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SecuRemote.currentActivityContext);
		dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});

		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);
		dialogBuilder.show();

	}

	String picked_name = null;
	String name = null;
	String phone = null;
	/**
	 * Row order of the settings list: devicesettingclick indexes this array by clicked position
	 * and onResume builds the adapter from it, and updatelist stores each display value under
	 * these same strings.
	 */
	String[] deviceSetting = { "Battery",  "Audio Activation", "AutoLock Activation", "Locking Type", "Power Mode" };

	/**
	 * Maps each row name to its display text; initilization creates it empty and updatelist fills
	 * it from SecuRemote's setting fields.
	 */
	private static Hashtable<String, String> list;
	/**
	 * Created in onResume; handleMessage calls notifyDataSetChanged on it after a reply, so a
	 * reply must not be handled before the first onResume.
	 */
	private static LockSettingAdapter adapter1;
	Boolean last_setting_change_is_btpin = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registering as the current activity lets showOKAlertMsg and the toasts in the static
		// code find this screen's context.
		SecuRemote.currentActivity = LockSettingsActivity.class;
		SecuRemote.currentActivityContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.setting_for_ras);

		// mContext starts as the activity itself and is replaced here by the application context.
		mContext = getApplicationContext();

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The result stays cancelled unless onActivityResult forwards a result from the pairing
		// screen.
		setResult(Activity.RESULT_CANCELED);
		
		adapter = BluetoothAdapter.getDefaultAdapter();

		// Initialize the array adapter for the conversation thread
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,R.layout.device_name);

		// SecuRemote DB
		mNewDevicesArrayAdapter.clear();
			// Entries are looked up by id 1 through 255 while the database is open. Each entry
			// found adds a two-line label: its trimmed alias, or its trimmed name when the alias
			// is null or blank, then its trimmed address. For example, an alias " Front door "
			// gives "Front door" on the first line.
			SecuRemote.deviceAdapter.open();
			for (int x = 1; x < 256; x++) {
				DeviceInfo di = SecuRemote.deviceAdapter.getEntry(x);
				if (di != null) {
					if ((di.getAlias() != null)
							&& (!(di.getAlias().trim().equals("")))) {
						mNewDevicesArrayAdapter.add((di.getAlias()).trim()
								+ "\n" + (di.getAddr()).trim());
					} else
						mNewDevicesArrayAdapter.add((di.getName()).trim()
								+ "\n" + (di.getAddr()).trim());
				}
			}
			// The database is closed only after the whole id range has been read.
			SecuRemote.deviceAdapter.close();
		
		initilization();
	}

	
	/**
	 * Finds the views, starts an empty settings map and sends row taps to devicesettingclick; it
	 * runs from onCreate, before onResume fills the map.
	 */
	private void initilization() {
		txtDeviceName = (TextView) findViewById(R.id.setting_for_ras_txt_devicename);
		listOfDeviceSettings = (ListView) findViewById(R.id.setting_for_ras_list);

		list = new Hashtable<String, String>();

		listOfDeviceSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position, long arg3) {
				devicesettingclick(adapter, position);
			}
		});
	}

	/*
	 * onClick Even of Settings list
	 */
	protected void devicesettingclick(AdapterView<?> view, int position) {
		// The clicked position indexes deviceSetting directly, so row 0 is "Battery" and row 4 is
		// "Power Mode".
		String itemclicked = deviceSetting[position];
		
		if ((itemclicked != null) && itemclicked.startsWith("Battery")) {
			// Taps are acted on only when both pendingRequest and pendingRead are 999, so a second
			// request cannot replace one whose reply is still awaited.
			if((SecuRemote.pendingRequest == 999) && (SecuRemote.pendingRead == 999)){

				requestBattery();
				
				int duration = Toast.LENGTH_LONG;
				CharSequence text = "Requesting updated battery level...";
				Toast toast = Toast.makeText(SecuRemote.currentActivityContext, text, duration);
				toast.show();
			}
			else
				SecuRemote.LOG("Ignoring key input while operation in progress.");
		}

		else if ((itemclicked != null) && itemclicked.startsWith("Audio Activation")) {
			
			if((SecuRemote.pendingRequest == 999) && (SecuRemote.pendingRead == 999)){				
				// Toggles audio: a stored value of 1 sends 2, and any other stored value sends 1.
				int audio = 1;
				
				if( SecuRemote.set_audio == 1 )
					audio = 2;
				
				int duration = Toast.LENGTH_LONG;
				CharSequence text = "Toggling audio setting...";
				Toast toast = Toast.makeText(SecuRemote.currentActivityContext, text, duration);
				toast.show();
				
				requestAudio(audio);
			}
			else
				SecuRemote.LOG("Ignoring key input while operation in progress.");
		}

		else if ((itemclicked != null) && itemclicked.startsWith("AutoLock Activation")) {
			if((SecuRemote.pendingRequest == 999) && (SecuRemote.pendingRead == 999)){
				final Dialog dlg = new Dialog(SecuRemote.currentActivityContext);
				dlg.setContentView(R.layout.dlg_enter_mins);
				dlg.setTitle("ENTER SECONDS");
				
				dlg.setCancelable(true);
				Spinner s = (Spinner)dlg.findViewById(R.id.spnMins);
				
				// Preselects the spinner row for the stored seconds: 1 gives row 0, 2 gives row 1,
				// 10 gives row 2, 30 gives row 3, and any other value gives row 4.
				switch (SecuRemote.set_autolock) {
					case 1: {
						s.setSelection(0);
						break;
					}
					case 2: {
						s.setSelection(1);
						break;
					}
					case 10: {
						s.setSelection(2);
						break;
					}
					case 30: {
						s.setSelection(3);
						break;
					}
					default: {
						s.setSelection(4);
						break;
					}
				}
				
				Button b1 = (Button)dlg.findViewById(R.id.btnOK);
	        	b1.setOnClickListener(new View.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(View v) {
	        			dlg.dismiss();
	        			
	        			Spinner s = (Spinner)dlg.findViewById(R.id.spnMins);
	        			int index = s.getSelectedItemPosition();
	        			// The chosen row's text is parsed with Integer.decode; if it cannot be
	        			// parsed, val stays 1 and 1 second is sent.
	        			String spinVal = (String) s.getItemAtPosition(index);
	        			int val = 1;
	        			try { val = Integer.decode(spinVal); } catch (Exception e) { SecuRemote.LOG("Can't decode mins from spinner"); }
	        			
	        			int duration = Toast.LENGTH_LONG;
						CharSequence text = "Updating autolock setting...";
						Toast toast = Toast.makeText(SecuRemote.currentActivityContext, text, duration);
						toast.show();
						requestAutoLock( val );
	        		}
	        	});
				// Kept in d until the next dialog replaces it.
				d = dlg;
	        	dlg.show();
			}
			else
				SecuRemote.LOG("Ignoring key input while operation in progress.");
		}

		else if ((itemclicked != null) && itemclicked.startsWith("Locking Type")) {
			if((SecuRemote.pendingRequest == 999) && (SecuRemote.pendingRead == 999)){
				final Dialog dlg = new Dialog(SecuRemote.currentActivityContext);
				dlg.setContentView(R.layout.dlg_enter_locktype);
				dlg.setTitle("ENTER TYPE");
				
				dlg.setCancelable(true);
				Spinner s = (Spinner)dlg.findViewById(R.id.spnTypes);
				
				// Stored type 1 selects row 0, and 2 or 3 selects row 1. After updatelist a
				// stored 2 has already become 3.
				if( (SecuRemote.set_locktype >= 1) && (SecuRemote.set_locktype <= 3) )
					s.setSelection((SecuRemote.set_locktype == 1) ? 0 : 1, true);
				
				Button b1 = (Button)dlg.findViewById(R.id.btnOK);
	        	b1.setOnClickListener(new View.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(View v) {
	        			dlg.dismiss();
	        			
	        			Spinner s = (Spinner)dlg.findViewById(R.id.spnTypes);
	        			int index = s.getSelectedItemPosition();
	        			String spinVal = (String) s.getItemAtPosition(index);
	        			
	        			int duration = Toast.LENGTH_LONG;
						CharSequence text = "Updating lock type setting...";
						Toast toast = Toast.makeText(SecuRemote.currentActivityContext, text, duration);
						toast.show();
	        			// Rows are 1-based on the wire: row 0 sends 1, and row 1 sends 2, which
	        			// requestLockType turns into 3.
	        			requestLockType(index + 1);
	        		}
	        	});
				d = dlg;
	        	dlg.show();
			}
			else
				SecuRemote.LOG("Ignoring key input while operation in progress.");
			
		} else if ((itemclicked != null) && itemclicked.startsWith("Power Mode")) {
			if((SecuRemote.pendingRequest == 999) && (SecuRemote.pendingRead == 999)){
				final Dialog dlg = new Dialog(SecuRemote.currentActivityContext);
				dlg.setContentView(R.layout.dlg_enter_power_mode);
				dlg.setTitle("ENTER MODE");
				
				dlg.setCancelable(true);
				Spinner s = (Spinner)dlg.findViewById(R.id.spnTypes);
				
				// Stored mode 1 preselects row 0 and mode 2 preselects row 1; any other value
				// leaves the spinner's default selection.
				if( (SecuRemote.set_pwrmode >=1) && (SecuRemote.set_pwrmode <= 2) )
					s.setSelection(SecuRemote.set_pwrmode - 1, true);
				
				Button b1 = (Button)dlg.findViewById(R.id.btnOK);
	        	b1.setOnClickListener(new View.OnClickListener()
	        	{
	        		@Override
	        		public void onClick(View v) {
	        			dlg.dismiss();
	        			
	        			Spinner s = (Spinner)dlg.findViewById(R.id.spnTypes);
	        			int index = s.getSelectedItemPosition();
	        			String spinVal = (String) s.getItemAtPosition(index);
	        			
	        			int duration = Toast.LENGTH_LONG;
						CharSequence text = "Updating power mode setting...";
						Toast toast = Toast.makeText(SecuRemote.currentActivityContext, text, duration);
						toast.show();
	        			// Row 0 sends mode 1 and row 1 sends mode 2.
	        			requestPowerMode(index + 1);
	        		}
	        	});
				d = dlg;
	        	dlg.show();
			}
			else
				SecuRemote.LOG("Ignoring key input while operation in progress.");
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		SecuRemote.currentActivity = LockSettingsActivity.class;
		SecuRemote.currentActivityContext = this;
		
		// Shows the alias of the device picked on the home screen above the list.
		txtDeviceName.setText(SecuRemote.home_screen_device_alias);
		// The map is refreshed before the adapter is built, so the new adapter shows the current
		// values.
		updatelist();
		adapter1 = new LockSettingAdapter(this, deviceSetting, list);
		if (adapter1 != null) {
			listOfDeviceSettings.setAdapter(adapter1);
		}
	}
	
	/**
	 * Rebuilds every display string in the static map from SecuRemote's setting fields; it is
	 * called from onResume and after a door status reply.
	 */
	private static void updatelist() {
		String batttype;
		switch( SecuRemote.set_batttype ) {
			case 1:
				batttype = "Lithium";
				break;
			case 2:
				batttype = "Alkaline";
				break;
			default:
				batttype = "Full Power";
		}
		// Battery types 1 and 2 show the level and the type, for example set_batt 80 with type 2
		// gives "80% Alkaline"; any other type shows "Full Power (AC)" and ignores the level.
		if( batttype.equals("Full Power"))
			list.put("Battery", "Full Power (AC)");
		else
			list.put("Battery", SecuRemote.set_batt + "% " + batttype);
		
		String audio;
		if( SecuRemote.set_audio == 1 )
			audio = "ON";
		else
			audio = "OFF";
			
		list.put("Audio Activation", audio);

		// A stored 2 is rewritten to 3 in the shared field itself, so the lock type dialog also
		// sees 3 and preselects row 1.
		if( SecuRemote.set_locktype == 2 )
			SecuRemote.set_locktype = 3;
		
		String locktype;
		// Values 1 and 3 have their own labels; any other value falls to the default label, which
		// is the same as the one for 1.
		switch ( SecuRemote.set_locktype ) {
			case 1:
				locktype = "Electronics & Mechanical";
				break;
			case 3:
				locktype = "Mechanical Only";
				break;
			default:
				locktype = "Electronics & Mechanical";

		}
		list.put("Locking Type", locktype);

		String powermode;
		// Only mode 1 shows "Always On"; every other value, including 0, shows "Touch-to-Wake".
		switch ( SecuRemote.set_pwrmode ) {
			case 1: {
				powermode = "Always On";
				break;
			}
			default: {
				powermode = "Touch-to-Wake";
			}
		}
		list.put("Power Mode", powermode);
		// The raw stored number is shown, for example 30 gives "30 seconds".
		String autoLockStr = String.valueOf(SecuRemote.set_autolock) + " seconds";
		list.put("AutoLock Activation", autoLockStr);
	}
	
	/**********************************************************************************************/
    public static void requestBattery() {

		// Set before sending, so handleSettingsResponse knows the reply to this request carries a
		// battery level.
		last_change_battery = true;
    	SecuRemote.sendDelayedOpCancel();

		SecuRemote.lib = new ISSRequestLib();
        Calendar calendar = Calendar.getInstance();
        // HOUR_OF_DAY is the 24-hour field (0 to 23), MONTH is zero-based and so gets +1, and the year
        // goes out as the four-digit year minus 2000.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int min = calendar.get(Calendar.MINUTE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR) - 2000;
        SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, SecuRemote.home_screen_device_name, month, day, year, hour, min);
        // The five request methods differ only in this call: the first argument is 3 here, 4 for
        // audio, 5 for autolock, 6 for lock type and 7 for power mode, and the second carries the
        // chosen value.
        SecuRemote.lib.setLockSettingReqParams(3, 0);
        // Both codes are set before the write or connect, so the row gate and the reply handler
        // already see request 18 as in flight.
        SecuRemote.pendingRead = 18;
        SecuRemote.pendingRequest = 18;
		SecuRemote.sendDelayedBtKill();
        // With an open link the request is written at once and moved into pendingRead. Otherwise
        // the home-screen device is looked up by its MAC address and a connection is started,
        // leaving 18 in pendingRequest for handleMessage case 3 to write.
        if ((SecuRemote.conWrapper != null) && (!SecuRemote.conWrapper.isDeviceClosed())) {
            SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
            SecuRemote.lib.getRequestString();
            SecuRemote.pendingRead = SecuRemote.pendingRequest;
        }
        else {
            SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(SecuRemote.home_screen_device_mac);
            SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
        }
    }
    
	/**
	 * Same flow as requestBattery with parameter 4; info is 1 or 2 from the audio toggle in
	 * devicesettingclick.
	 */
	public static void requestAudio(int info) {		
		SecuRemote.sendDelayedOpCancel();
		
		SecuRemote.lib = new ISSRequestLib();
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR) - 2000;
		SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, SecuRemote.home_screen_device_name, month, day, year, hour, min);
		SecuRemote.lib.setLockSettingReqParams(4, info);
		SecuRemote.pendingRead = 18;
		SecuRemote.pendingRequest = 18;
		SecuRemote.sendDelayedBtKill();
		if ((SecuRemote.conWrapper != null)	&& (!SecuRemote.conWrapper.isDeviceClosed())) {
			SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
			SecuRemote.lib.getRequestString();
			SecuRemote.pendingRead = SecuRemote.pendingRequest;
		} else {
			SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(SecuRemote.home_screen_device_mac);
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
		}
	}	
	
    
	/**
	 * Same flow with parameter 5; secs comes from the autolock spinner, or is 1 when its text
	 * could not be parsed.
	 */
	public static void requestAutoLock(int secs) {		
		SecuRemote.sendDelayedOpCancel();
		
		SecuRemote.lib = new ISSRequestLib();
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR) - 2000;
		SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, SecuRemote.home_screen_device_name, month, day, year, hour, min);
		SecuRemote.lib.setLockSettingReqParams(5, secs);
		SecuRemote.pendingRead = 18;
		SecuRemote.pendingRequest = 18;
		SecuRemote.sendDelayedBtKill();
		if ((SecuRemote.conWrapper != null)	&& (!SecuRemote.conWrapper.isDeviceClosed())) {
			SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
			SecuRemote.lib.getRequestString();
			SecuRemote.pendingRead = SecuRemote.pendingRequest;
		} else {
			SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(SecuRemote.home_screen_device_mac);
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
		}
	}

    
	// Type 2 is sent to the device as 3 (mechanical only)
	public static void requestLockType(int info) {		
		SecuRemote.sendDelayedOpCancel();
		
		int sVal = info;
		if( sVal == 2 )
			sVal = 3;
		
		SecuRemote.lib = new ISSRequestLib();
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR) - 2000;
		SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, SecuRemote.home_screen_device_name, month, day, year, hour, min);
		SecuRemote.lib.setLockSettingReqParams(6, sVal);
		SecuRemote.pendingRead = 18;
		SecuRemote.pendingRequest = 18;
		SecuRemote.sendDelayedBtKill();
		if ((SecuRemote.conWrapper != null)	&& (!SecuRemote.conWrapper.isDeviceClosed())) {
			SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
			SecuRemote.lib.getRequestString();
			SecuRemote.pendingRead = SecuRemote.pendingRequest;
		} else {
			SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(SecuRemote.home_screen_device_mac);
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
		}
	}
	
	
	/**
	 * Same flow with parameter 7; info is 1 or 2 from the power mode spinner.
	 */
	public static void requestPowerMode(int info) {		
		SecuRemote.sendDelayedOpCancel();
		
		SecuRemote.lib = new ISSRequestLib();
		Calendar calendar = Calendar.getInstance();
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR) - 2000;
		SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, SecuRemote.home_screen_device_name, month, day, year, hour, min);
		SecuRemote.lib.setLockSettingReqParams(7, info);
		SecuRemote.pendingRead = 18;
		SecuRemote.pendingRequest = 18;
		SecuRemote.sendDelayedBtKill();
		if ((SecuRemote.conWrapper != null)	&& (!SecuRemote.conWrapper.isDeviceClosed())) {
			SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
			SecuRemote.lib.getRequestString();
			SecuRemote.pendingRead = SecuRemote.pendingRequest;
		} else {
			SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(SecuRemote.home_screen_device_mac);
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
		}
	}

	/**********************************************************************************************/
    
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-registers this activity because the pairing screen had replaced it as the current
		// context while it was open.
		SecuRemote.currentActivity = LockSettingsActivity.class;
		SecuRemote.currentActivityContext = this;
        switch (requestCode) {

        // Only the pairing request code is handled: its result is passed back to whoever started
        // this screen, and this screen closes. Other codes are ignored.
        case REQUEST_PAIRING_DISCOVERY:             	
            setResult(resultCode, data);
            finish();    
            break;
        }
    }
	
	/*==========================*/
	public static int getShort( byte[] buf, int offset)
	{
		// Reads two bytes big-endian as an unsigned value; for example bytes 0x01 0x02 give 0x0102
		// = 258.
		int x = ((byte)buf[offset])&0x00ff; x = x << 8;
		int y = ((byte)buf[offset + 1])&0x00ff;
		int z = x + y;
		return (z);
	}
	
	public static int getChar( byte[] buf, int offset) {
		// Masking with 0xff makes the byte unsigned, so byte -1 gives 255 rather than -1.
		int iVal = ((byte)buf[offset])&0x00ff;
		return( iVal );
	}
	
	public static int getInt( byte[] buf, int offset) {
		// Reads four bytes big-endian; for example 00 00 01 02 gives 258. A first byte of 0x80 or
		// more makes the result negative after the shift.
		int sec = ((byte)buf[offset])&0x00ff; sec = (sec << 24);
		int min = ((byte)buf[offset + 1])&0x00ff; min = (min << 16);
		int hour = ((byte)buf[offset + 2])&0x00ff; hour = (hour << 8);
		int day = ((byte)buf[offset + 3])&0x00ff;
		
		int val = sec + min + hour + day;
		
		return( val );
	}
	

	/*==========================*/
    public static byte[] hexStringToByteArray(String s) {
        // The string must be an even number of hex digits; each pair becomes one byte, high digit
        // first, for example "0A1F" gives {0x0A, 0x1F}.
        int len = s.length();
        
        byte[] data = new byte[len /2];
        for (int i = 0; i < len; i += 2) {
            data[i/2] = (byte) ((Character.digit(s.charAt(i), 16) << 4) + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }
    
    /**
     * Sends request 5 with only the header and no setting parameters. Its reply is handled in
     * handleMessage case 5, which reloads all five settings.
     */
    public static void getDoorStatus() {
        doing_query = true;
        SecuRemote.lib = new ISSRequestLib();
        Calendar mycal = Calendar.getInstance();
        int hr = mycal.get(Calendar.HOUR_OF_DAY);
        int min = mycal.get(Calendar.MINUTE);
        int month = mycal.get(Calendar.MONTH) + 1;
        int day = mycal.get(java.util.Calendar.DAY_OF_MONTH);
        int year = mycal.get(java.util.Calendar.YEAR) - 2000;
        SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, SecuRemote.home_screen_device_name, month, day, year, hr, min);
        
        // Both codes become 5 so that case 5 of handleMessage takes the door status branch.
        SecuRemote.pendingRead = 5;
		SecuRemote.pendingRequest = 5;
		SecuRemote.sendDelayedBtKill();
        if ((SecuRemote.conWrapper != null) && (!SecuRemote.conWrapper.isDeviceClosed())) {
            SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
            SecuRemote.lib.getRequestString();            
            SecuRemote.pendingRead = SecuRemote.pendingRequest;
            SecuRemote.LOG("getDoorStatus(): SecuRemote.pendingRead is now " + SecuRemote.pendingRead);
        }
        else {
            SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(SecuRemote.home_screen_device_mac);
            SecuRemote.LOG("Connecting to " + SecuRemote.home_screen_device_name);
            SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
        }
    }
    
    
    /**
     * Handle the response to a lock setting request
     */
    public static void handleSettingsResponse(String msg) {
    	// In the padded string each byte is two hex characters: two length bytes (chars 0 to 3),
    	// one opcode byte (4 to 5) and one status byte (6 to 7), so the data starts at char 8.
    	int settings_start = 8;
    	byte[] hex;
    	int x;
    	// padIt turns the space-separated output of getHexString into unbroken two-digit pairs,
    	// which the fixed substring offsets below depend on.
    	String m2 = padIt( msg );  //hexidecimal in pairs

    	// LENGTH
		byte[] lengthb = hexStringToByteArray(m2.substring(0, 4));   	//length

		// Opcode
		hexStringToByteArray(m2.substring(4, 6)); 	//opcode
		
		//Status
		byte[] statb = hexStringToByteArray(m2.substring(6, 8)); //Status
		// A status of 0 means success; 5, 6 and any other value select different failure alerts
		// below.
		int stat = (int)getChar(statb, 0);
		
		if( stat == 0 ) {
			getShort(lengthb, 0);

		    SecuRemote.deviceAdapter.open();
		    // Stores the static address and PIN fields for the device whenever a setting change
		    // succeeds.
		    SecuRemote.deviceAdapter.updatePasswds(picked_address, admin_passwd, btpin);
		    SecuRemote.deviceAdapter.close();
		    	
		    // The first data byte is read as the battery percentage only after requestBattery; a
		    // short reply makes substring throw, which is logged and skipped.
		    if( last_change_battery ) {
		    	try {
	    			hex = PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start, settings_start + 2));
	    			x = PairingSetupActivity.getChar( hex, 0 );
	    			SecuRemote.set_batt = x;
	    			if( btnBattery != null )
	    				btnBattery.setText("Battery:  " + SecuRemote.set_batt + "%");
		    	}
			    catch (Exception e) {
			    	SecuRemote.LOG("Error parsing some settings from pairing response.  Expected if this is not a Mortise Lock.");
			    }
		    	
		    	last_change_battery = false;
		    }
		    	
		    // The caller resets both codes to 999 before calling here, so the 5 that getDoorStatus
		    // sets is not cleared afterwards and the refresh reply is routed correctly.
		    getDoorStatus();
		}
		// Call failed
		else {
    		// Status 5 and status 6 each name a wrong PIN; any other non-zero status gets the
    		// generic out-of-range message.
    		if( stat == 5 ) {
    			showOKAlertMsg("Failed to Change PIN", "The Administrative PIN could not be changed.  You have specified the wrong current Administrative PIN.");
    		}
    		else if( stat == 6 ) {
    			showOKAlertMsg("Failed to Change PIN", "The Administrative PIN could not be changed.  You have specified the wrong current Bluetooth® Pin.");
    		}
    		else {
    			showOKAlertMsg("Failed to Change PIN", "The Administrative PIN could not be changed.  Please make sure you are within 100 ft. of the SecuRemote® device and try again.");
    		}
		}
    }

    
    public static void handleDiscoveryChangeResult(String msg) {
    	// Uses the same layout as handleSettingsResponse, reading only the status byte at chars 6
    	// to 7 to pick the alert shown.
    	String m2 = padIt( msg );  //hexidecimal in pairs

    	// LENGTH
		byte[] lengthb = hexStringToByteArray(m2.substring(0, 4));   	//length

		// Opcode
		hexStringToByteArray(m2.substring(4, 6)); 	//opcode
		
		//Status
		byte[] statb = hexStringToByteArray(m2.substring(6, 8)); //Status
		int stat = (int)getChar(statb, 0);
		
		// SUCCESS
		if( stat == 0 ) {
    		String msgstr = "";
	    	showOKAlertMsg( "Setting Changed", "The setting has been successfully changed." + msgstr );

	    	getShort(lengthb, 0);
		}
		// Status indicates something went wrong - device inactive, user not authorized, etc...
    	else if( stat == 1 ) {
    		showOKAlertMsg("Error", "Device Not Active.");
    	}
		else if( stat == 2 ) {
    		showOKAlertMsg("Error", "Not authorized user.");
    	}
		else if( stat == 20 ) {
    		showOKAlertMsg("Error", "Not unlimited direct user.");
    	}
		else {
			showOKAlertMsg("Error", "The discovery setting could not be changed.  Please make sure you are within 100 ft. of the SecuRemote® device and try again.");
		}
    }
	
    /**
     * Joins whitespace-separated tokens and puts a 0 in front of single-character ones; for
     * example "a 1f 3 " becomes "0a1f03". Tokens longer than two characters are kept as they are.
     */
    public static String padIt( String it ) {
    	String s = new String();
    	StringTokenizer Tok = new StringTokenizer(it);
    	String t;
    	
    	while (Tok.hasMoreElements()) {
    		t = (String) Tok.nextElement();
    		if( t.length() == 1 ) {
				s += "0" + t;
			}
    		else {
    			s += t;
			}
    	}
    	SecuRemote.LOG("it: " + s);
    	
    	return( s );
    }
    
	/**
	 * Dispatches link and reply events by msg.what; every branch that ends an operation sets both
	 * pending codes back to 999 so that rows accept taps again.
	 */
	public static void handleMessage(Message msg) {
        switch (msg.what) {
        
        // On idle timeout the timers are cancelled and the link is dropped, but the pending codes
        // are left unchanged.
        case TIMEOUT_BTIDLE:
        	SecuRemote.cancelMostTimers();
        	SecuRemote.linkDisconnect();
        	break;
        	
        // 3321 is the value of MSG_TYPE_CANCELEOP: the operation timed out, so the link is
        // dropped, the pending codes are reset and the user is told.
        case 3321:
        	SecuRemote.cancelMostTimers();
        	SecuRemote.linkDisconnect();
			SecuRemote.pendingRequest = 999;
			SecuRemote.pendingRead = 999;
			Log.d("SecuRemote", "Mortise Lock Settings timeout - cancel");
			showOKAlertMsg( "Error", "Timeout while communicating with the device" );
			break;
			
        case 3:
        	// A request still waiting in pendingRequest, such as one left by a request method that
        	// had to call connectDevice, is written here, then moved into pendingRead.
        	if( SecuRemote.pendingRequest != 999 ) {
	            SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
	            SecuRemote.lib.getRequestString();
	            SecuRemote.pendingRead = SecuRemote.pendingRequest;
	            SecuRemote.pendingRequest = 999;
        	}
        	break;
        
        case 5:
			SecuRemote.cancelMostTimers();
			
			SecuRemote.sendDelayedBtKill();

			// pendingRead decides how the reply is parsed: 5 is door status, 12 and 13 go to the
			// discovery handler, 18 is a setting change, and any other non-idle code is also
			// treated as a setting reply.
			if( SecuRemote.pendingRead == 5 )	{ //door status				
				SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;
				SecuRemote.LOG("SecuRemote.pendingRead now set to 999");
				
				byte[] hex;
        		int x;
				doing_query = false;
				
	        	try {
		            // getHexString and padIt give two hex characters per received character, so
		            // settings_start 10 is the sixth byte, for example chars 10 to 11 hold the
		            // first data byte.
		            String m2 = getHexString( msg.obj.toString() );
		            m2 =  PairingSetupActivity.padIt( m2 );
		            
		            int settings_start = 10;  // Start of the data	
	            	hex = PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start, settings_start + 2));  //Battery Level bytes
	            	x = PairingSetupActivity.getChar( hex, 0 );
	            	SecuRemote.LOG("Battery Level / Gate Type: " + x);
	            	SecuRemote.set_batt = x;
	            	// The same byte is stored as both battery level and gate type.
	            	SecuRemote.set_gatetype = x;
		            
	            	hex = PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start + 2, settings_start + 4));  //Audio bytes
	            	x = PairingSetupActivity.getChar( hex, 0 );
	            	SecuRemote.LOG("Audio: " + x);
	            	SecuRemote.set_audio = x;
	            	
	            	hex = PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start + 4, settings_start + 6));  //AutoLock bytes
	            	x = PairingSetupActivity.getChar( hex, 0 );
	            	SecuRemote.LOG("AutoLock: " + x);
	            	SecuRemote.set_autolock = x;										
	            	
	            	hex = PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start + 6, settings_start + 8));  //Lock Type bytes
	            	x = PairingSetupActivity.getChar( hex, 0 );
	            	SecuRemote.LOG("Lock Type: " + x);
	            	SecuRemote.set_locktype = x;
	            	
	            	hex = PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start + 8, settings_start + 10));  //Battery Type bytes 
	            	x = PairingSetupActivity.getChar( hex, 0 );
	            	SecuRemote.LOG("Battery Type: " + x);
	            	SecuRemote.set_batttype = x;
	            	
	            	hex = PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start + 10, settings_start + 12));  //Power Mode bytes 
	            	x = PairingSetupActivity.getChar( hex, 0 );
	            	SecuRemote.LOG("Power Mode: " + x);
	            	SecuRemote.set_pwrmode = x; 						   	  
		        }
		        catch (Exception e) {
		        	SecuRemote.LOG("Error parsing some settings from pairing response.  Expected if this is not a Mortise Lock.");
		        }
		        updatelist();
		        // Needs adapter1 from onResume; it redraws rows from the map updatelist has just
		        // refilled.
		        adapter1.notifyDataSetChanged();
			}
			else if( SecuRemote.pendingRead == 12 )	{
				
				handleDiscoveryChangeResult( getHexString( msg.obj.toString() ) );
				SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;
			}
			else if( SecuRemote.pendingRead == 13 )	{
				
				handleDiscoveryChangeResult( getHexString( msg.obj.toString() ) );
				SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;
			}
			else if( SecuRemote.pendingRead == 18 )	{ //lock setting response
				
				// The codes are reset before handling, so the getDoorStatus call inside
				// handleSettingsResponse can set them to 5 for the refresh.
				SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;
				handleSettingsResponse( getHexString( msg.obj.toString() ) );
				adapter1.notifyDataSetChanged();
			}		
			else if( SecuRemote.pendingRead != 999 ) {
				SecuRemote.pendingRequest = 999;
				SecuRemote.pendingRead = 999;
				handleSettingsResponse( getHexString( msg.obj.toString() ) );
			}
        	
			break;
            
        case 10:  // Socket exception
        	SecuRemote.cancelMostTimers();
        	// When nothing was pending, the socket error is logged as one raised while closing;
        	// otherwise its text is logged. In both cases the codes are reset and the link is
        	// dropped.
        	if((SecuRemote.pendingRead == 999) && (SecuRemote.pendingRequest == 999))
        		SecuRemote.LOG("Socket exception during close");
        	else
        		SecuRemote.LOG("Exception: " + msg.obj.toString());
        	SecuRemote.pendingRequest = 999;
            SecuRemote.pendingRead = 999;
            SecuRemote.linkDisconnect();
            Toast.makeText(SecuRemote.currentActivityContext, "Socket Error - Try Again", Toast.LENGTH_SHORT).show();	
            break;
            
        default:     
        	break;
        }
    }
	
	
	static String getHexString(String data) {
		String out = "";
		for(int x = 0; x < data.length(); x++) {
			out += Integer.toHexString(data.charAt(x)) + " ";
		}

		return( out );
	}
	
	/*==========================*/
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
