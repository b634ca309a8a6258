package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.data.MjpegView;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import java.util.Hashtable;

/**
 * API 18 is the level that introduced Bluetooth LE support in Android.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SecuRemote extends Activity implements IGPSActivity{
	/**
	 * Most state is static, so it belongs to the class and outlives any one SecuRemote instance. A
	 * recreated activity sees the previous values.
	 */
	public static PelmerenDeviceActor BDA;
	public static boolean isActivityRunning = false;
	public static boolean isVideorunn = false;
 
	public static BluetoothAdapter adapter 	= null;
	
	/**
	 * Every button copies these into picked_* or selected_* at tap time, so a change of home
	 * device applies to the next tap.
	 */
	public static String home_screen_device_mac = "", home_screen_device_name = "";
	
	public static String device_version = "1.0.0";
	
	public static DeviceDBAdapter deviceAdapter = null;
    static public Boolean online_active = false;
    
	static String address = null;		// String with MAC address for current door
	public static String user_passwd = "1234";	// selected user passwd
	// 999 means no request / read is pending
    public static int pendingRequest = 999, pendingRead = 999;
    
    /**
     * The handler message that is removed whenever a pending garage action is reversed.
     */
    static int MSG_TYPE_CHECK_STATUS = 3336;
	
	public static String selected_name = null;
	public static String selected_addr = null;
	public static BluetoothDevice selected_device = null;
	
	
	public static Boolean superDebug = false;
	public static int set_led_pct = 50;
	
	/**
	 * gat_optype holds the current operation and is set to gat_status, gat_unlock or gat_lock
	 * before a request starts.
	 */
	public static int gat_optype=0, gat_open=1, gat_close=2, gat_unlock=3, gat_lock=4,
		gat_status=9;
	
	public static boolean gateway_paired = false;
	public static boolean isstatus = false;
	public static int checkstatus=-1;
	public static String camerastatus = "off";
	public static String GURDIAN_GARAGE_VERSION = "20";
	
	public static OwnerUserSetting owneruser = null;
	
	static int counterquery = 0;
	public static boolean ispairskipuser = false;
	Context mContext = this;
	public static ConnectionWrapper conWrapper;
	private BleDbHelper dbhelper;
	public static String userAuthkey;
	public ImageView btnunlock;
	public ImageView btnlock;
	public ImageView btnStatus;
	
	Boolean pendingLedWasSave = false;
	Boolean mortise_open_pressed = false;
	// device picked for the current operation
	String picked_address = null;
	String picked_name = null;
	
	// var to keep up with async gate operations (open, close, get status, etc.)
	String pendingGateActionStr = "none";
	// on/off state of the pending LED operation
	String pendingLedOnOff = "on.";
	
	public MjpegView mv = null;
	
	/**
	 * Wires every home-screen control. A missing view is skipped and logged only when superDebug
	 * is on, so a layout may hold any subset of these buttons.
	 */
	public synchronized void handleButtons() {		
       	if(superDebug) LOG("start handleButtons()");
       	ImageView gateOpen = (ImageView) findViewById(R.id.gate_open_button);
		if(gateOpen != null) {
			gateOpen.setOnClickListener(new View.OnClickListener() {
				// A synchronized onClick locks only its own anonymous listener. It serialises
				// repeat taps on this button but not taps on different buttons, so the 999 checks
				// are what keep operations from overlapping.
				synchronized public void onClick(View v) {
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						return;
					}
					// ACTION_REQUEST_ENABLE only shows the system prompt and its result arrives
					// later with request code 2. isEnabled() is still false just below, so this
					// tap does nothing more and the user must tap again once Bluetooth is on.
					if(!adapter.isEnabled()) {
						Intent enableIntent =
								new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, 2);
					}
					
					if(adapter.isEnabled() ){						
						// we want to use the value for the current bluetooth device, not the last picked
 						picked_address = home_screen_device_mac;
 						picked_name = home_screen_device_name;
 						// A null or empty name means no home device is chosen. The click returns
 						// before startSpin, so no spinner is left running.
 						if((picked_name == null) || (picked_name.equals("")))
 						{
 							return;
 						}
 										
 					    startSpin();
						pendingGateActionStr = "open";
						// An empty password, or one still equal to "1234", skips verification and
						// operates the gate at once. Any other value goes through
						// verifyUserPasswdForGate first.
						if((user_passwd.equals(""))||(user_passwd.equals("1234"))) 
								
						{operateGate(pendingGateActionStr, picked_name, picked_address);}
						else
						{verifyUserPasswdForGate(picked_name, picked_address, online_active);}
					}
				}
			});
		}else if(superDebug)
		{LOG("handleButtons(): gateOpen button not found");}
		
		SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);
		if(seekbar != null) {
			seekbar.setOnSeekBarChangeListener(seekBarChangeListener);
		}
		
		TextView led_pct = (TextView) findViewById(R.id.led_pct);
		if(seekbar != null) {
			int pct = seekbar.getProgress();
			led_pct.setText(pct + "%");	// make initial placeholder be actual % of seekbar
			if(superDebug)LOG("Setting seekbar to " + pct + "%");
		}
		
		ImageView ledOn = (ImageView) findViewById(R.id.led_on);
		if(ledOn != null) {
			ledOn.setOnClickListener(new View.OnClickListener() {
				synchronized public void onClick(View v) {
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						return;
					}
					if(!adapter.isEnabled()) {
						Intent enableIntent =
								new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, 2);
					}
					
					if(adapter.isEnabled() ){
						// Marks this LED request as on/off rather than a save; the save button
						// sets it to true.
						pendingLedWasSave = false;
						// we want to use the value for the current bluetooth device, not the last picked
 						picked_address = home_screen_device_mac;
 						picked_name = home_screen_device_name;
 						if((picked_name == null) || (picked_name.equals("")))
 						{
 							return;
 						}
 										
 					    startSpin();
 					    // The LED payload is six bytes with only index 5 used: 1 for on here, all
 					    // zeros for off.
 					    byte[] ison = new byte[6];
 					    ison[5] = 1;
 						pendingLedOnOff = "on.";
 						operateLed(0x09, 2, ison);
 					}
 				}
			});
		} else {if(superDebug) LOG("handleButtons(): ledOn button not found");}
		
		ImageView ledOff = (ImageView) findViewById(R.id.led_off);
		if(ledOff != null) {
			ledOff.setOnClickListener(new View.OnClickListener() {
				synchronized public void onClick(View v) {
					if(pendingRequest != 999 || pendingRead != 999)
					{

						LOG("Ignoring key input while operation in progress.");
						return;
					}
					if(!adapter.isEnabled()) {
						Intent enableIntent =
								new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, 2);
					}
					
					if(adapter.isEnabled() ){
						pendingLedWasSave = false;
						// we want to use the value for the current bluetooth device, not the last picked
 						picked_address = home_screen_device_mac;
 						picked_name = home_screen_device_name;
 						if((picked_name == null) || (picked_name.equals("")))
 						{
 							return;
 						}
  										
 					    startSpin();
 					    byte[] isoff = new byte[6];
 						pendingLedOnOff = "off.";
 						operateLed(0x09, 2, isoff);
 					}
 				}
			});
		}else {if(superDebug) LOG("handleButtons(): ledOff button not found");}
		
		ImageView ledSave = (ImageView) findViewById(R.id.led_save);
		if(ledSave != null) {
			ledSave.setOnClickListener(new View.OnClickListener() {
				synchronized public void onClick(View v) {
					if(pendingRequest != 999 || pendingRead != 999)
					{

						LOG("Ignoring key input while operation in progress.");
						return;
					}
					if(!adapter.isEnabled()) {
						Intent enableIntent =
								new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, 2);
					}
					
					if(adapter.isEnabled()){	
						pendingLedWasSave = true;
						// we want to use the value for the current bluetooth device, not the last picked
 						picked_address = home_screen_device_mac;
 						picked_name = home_screen_device_name;
 						if((picked_name == null) || (picked_name.equals("")))
 						{
 							return;
 						}
 										
 					    startSpin();
 					    // The cast keeps the low 8 bits. The default 50 stays 50 and any value
 					    // from 0 to 127 is unchanged, while 200 would become -56.
 					    byte pct = (byte)set_led_pct;
 					    byte[] ispct = new byte[6];
 					    ispct[5] = pct;
 						// Save passes 1 as the second argument and carries the level in index 5;
 						// on and off pass 2 with a 0/1 flag.
 						operateLed(0x09, 1, ispct);
 					}
 				}
			});
		}else {if(superDebug) LOG("handleButtons(): ledSave button not found");}
		
		ImageView btnSched = (ImageView) findViewById(R.id.home_bottom_row_scheduling);
		if(btnSched != null) {
			btnSched.setOnClickListener(new View.OnClickListener() {
				synchronized public void onClick(View v) {
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						return;
					}

					// we want to use the value for the current bluetooth device, not the last picked
 					picked_address = home_screen_device_mac;
 					picked_name = home_screen_device_name;
 					if((picked_name == null) || (picked_name.equals("")))
					{
 						return;
					}
						
					// Scheduling needs a home device but not Bluetooth; its result returns with
					// request code 38.
					Intent sndMsgIntent5 = new Intent(mContext, LedScheduleActivity.class);
				    SecuRemote.this.startActivityForResult(sndMsgIntent5, 38);
				    
 				}
			});
		}else {if(superDebug) LOG("handleButtons(): btnSched button not found");}
		
		ImageView gateClose = (ImageView) findViewById(R.id.gate_close_button);
		if(gateClose != null) {
			gateClose.setOnClickListener(new View.OnClickListener() {
				synchronized public void onClick(View v) {
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						return;
					}
					if(!adapter.isEnabled()) {
						Intent enableIntent =
								new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, 2);
					}
					
					if(adapter.isEnabled() ){
						// we want to use the value for the current bluetooth device, not the last picked
 						picked_address = home_screen_device_mac;
 						picked_name = home_screen_device_name;
 						if((picked_name == null) || (picked_name.equals("")))
 						{
 							return;
 						}
					
 					    startSpin();
 					    pendingGateActionStr = "close";
 					    if((user_passwd.equals(""))||(user_passwd.equals("1234"))) {operateGate(pendingGateActionStr, picked_name, picked_address);}
 					    else {verifyUserPasswdForGate(picked_name, picked_address, online_active);}
 					}
 				}
			});
		}else {if(superDebug) LOG("handleButtons(): gateClose button not found");}
		
		ImageView gateStop = (ImageView) findViewById(R.id.gate_stop_button);
		if(gateStop != null) {
			gateStop.setOnClickListener(new View.OnClickListener() {
				synchronized public void onClick(View v) {
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						return;
					}
					if(!adapter.isEnabled()) {
						Intent enableIntent =
								new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, 2);
					}
					
					if(adapter.isEnabled()){
						// we want to use the value for the current bluetooth device, not the last picked
 						picked_address = home_screen_device_mac;
 						picked_name = home_screen_device_name;
 						if((picked_name == null) || (picked_name.equals("")))
 						{
 							return;
 						}
					
 					    startSpin();
 					    pendingGateActionStr = "stop";
 					    if((user_passwd.equals(""))||(user_passwd.equals("1234"))) {operateGate(pendingGateActionStr, picked_name, picked_address);}
 					    else {verifyUserPasswdForGate(picked_name, picked_address, online_active);}
 					}
 				}
			});
		}else {if(superDebug) LOG("handleButtons(): gateStop button not found");}
		
	    btnStatus = (ImageView) findViewById(R.id.btnHomeStatus);
		if(btnStatus != null) {	
		btnStatus.setOnClickListener(new View.OnClickListener() {
			synchronized public void onClick(View v) 
			{
				// A remotely paired account never talks to the device over Bluetooth here. It can
				// only ask through the gateway, and only once gateway_paired is set.
				if(ispairskipuser)
				{
					if(gateway_paired)
					{
						LOG("'send direct request to server' from getdoorStatus()");
						Handler conWrapperHandler = conWrapper.getHandler();
						Message timeout_message = Message.obtain();
						timeout_message.what = 25009;
						// Message 25009 goes to the connection wrapper's handler after 1 ms; if
						// the wrapper has no handler, nothing is sent.
						long delay = 1;
						if (conWrapperHandler != null) conWrapperHandler.sendMessageDelayed(timeout_message, delay);
						
					}
					else
					{
						Toast.makeText(mContext,"please wait, make sure data connectivity is on and SR Gateway is configure with SR device on SRO", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
				checkstatus = -1;
				if((home_screen_device_name != null) && (home_screen_device_name.startsWith("RAS")))
				{
					if (BDA != null)
					{
						startSpin();
						// While the RAS command runs, status, unlock and lock are disabled. This
						// path relies on that instead of the 999 pending check.
						btnStatus.setEnabled(false);
			            btnunlock.setEnabled(false);
			            btnlock.setEnabled(false);
						BDA.deviceIsReadyForCommunication("StatusQuery", null);
					}
				}
				else
				{
				if(pendingRequest != 999 || pendingRead != 999)
				{
					LOG("Ignoring key input while operation in progress.");
					return;
				}
					pendingGateActionStr = "none";
				
					// With a paired gateway and Bluetooth off, the status comes from the server
					// and no enable prompt is shown. The Bluetooth branch below is then skipped
					// because isEnabled() is false.
					if(gateway_paired && !(adapter.isEnabled()))
					{
						LOG("'send direct request to server' from getdoorStatus()");
						Handler conWrapperHandler = conWrapper.getHandler();
						Message timeout_message = Message.obtain();
						timeout_message.what = 25009;
						long delay = 1;
						if (conWrapperHandler != null) conWrapperHandler.sendMessageDelayed(timeout_message, delay);
					}
					else
					{
						if(!adapter.isEnabled()) {
							Intent enableIntent =
									new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, 2);
						} 
					}
					
					if(adapter.isEnabled()){
	// we want to use the value for the current bluetooth device, not the last picked
						picked_address = home_screen_device_mac;
						picked_name = home_screen_device_name;
						if((picked_name == null) || (picked_name.equals("")))
						{
							return;
						}
						startSpin();
						// gat_optype and isstatus mark this as a status read before getDoorStatus
						// starts it.
						gat_optype = gat_status;
						isstatus = true;
						getDoorStatus(picked_name, picked_address );
				
					}
				}
				}}
			});
		}else {if(superDebug) LOG("handleButtons(): statusWidget button not found");}	
				
		ImageView versionBar = (ImageView) findViewById(R.id.btnHomeDevices);
		if(versionBar != null) {
			versionBar.setOnClickListener(new View.OnClickListener() {
				synchronized public void onClick(View v) 
				{
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						return;
					}
						try{
						// Playback is stopped only when the camera is marked "on". A
						// NullPointerException here is ignored so the device switch still goes
						// ahead.
						if(camerastatus!=null && camerastatus.equalsIgnoreCase("on"))
						{
							if(mv != null)
							mv.stopPlayback();
						}
						}
						catch (NullPointerException npe){
						}
						// The link is dropped before the device chooser opens with request code
						// 15.
						linkDisconnect(SecuRemote.this.handler);
						Intent sndMsgIntent5 = new Intent(mContext, ChangeHomeDeviceActivity.class);
					    SecuRemote.this.startActivityForResult(sndMsgIntent5, 15);

				}

			});
		}else {if(superDebug) LOG("handleButtons(): versionBar button not found");}	
				
      btnunlock = (ImageView) findViewById(R.id.unlockDoor);
		if(btnunlock != null) {
			btnunlock.setOnClickListener(new View.OnClickListener() {
			synchronized public void onClick(View v) 
			{
				if(ispairskipuser)
				{
					if(gateway_paired)
					{
						
						// onClick already runs on the UI thread, so runOnUiThread executes this at
						// once rather than posting it.
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								gat_optype = gat_unlock;
								startSpin();
								pendingGateActionStr = "none";
								// On this gateway path lock and unlock differ only in gat_optype,
								// so it must be set before the task is started.
								new authenticate().execute(home_screen_device_name);
							}
						});
						
					}
					else
					{
						Toast.makeText(mContext,"make sure data connectivity is on and SR Gateway is configure with SR device on SRO", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					if((home_screen_device_name.startsWith("RAS")))
					{
						//RAS door open click
						if(adapter != null && !adapter.isEnabled()) {
							Intent enableIntent =new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, 2);
						}
				    	else if(owneruser != null && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1"))
				    	{   mortise_open_pressed = true;
				    		verifyUserPasswd(home_screen_device_name,BDA.getDeviceMacAddress());
				    	}
						else
						{
							if(BDA != null)
							{
								startSpin();
								Hashtable<String, String> values = new Hashtable<String, String>();
								// The serial number is trimmed before it is sent. Both the serial
								// and userAuthkey go to the device actor as the command's values.
								values.put("serialNumber", BDA.deviceSerialNumber.trim());
								values.put("userAuthKey", userAuthkey);
								Log.e("inviteCode", "inviteCode == "+BDA.inviteCode);
								btnStatus.setEnabled(false);
					    		btnunlock.setEnabled(false);
					    		btnlock.setEnabled(false);
								BDA.deviceIsReadyForCommunication("UnLock", values);
							}
						}
					}
					else
					{
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						return;
					}
					
					if(gateway_paired && !(adapter.isEnabled()))
					{
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								gat_optype = gat_unlock;
								startSpin();
								pendingGateActionStr = "none";
								new authenticate().execute(home_screen_device_name);
							}
						});
						
					}
					else
					{
						// request the user to enable bluetooth
						if(!adapter.isEnabled()) {
							Intent enableIntent =
									new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, 2);
						} 
					}
					
					if(adapter.isEnabled()){
						startSpin();
						
	
						// The database is opened only for this lookup and closed right after it.
						deviceAdapter.open();
						DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
						deviceAdapter.close();
						
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						
						if(di != null) {
							String address = di.getAddr();
							mortise_open_pressed = true;
							selected_addr = address;
							selected_name = di.getName();
						
							pendingGateActionStr = "none";
							onlineAuthOK(di);
	
						} else {
							// No entry for the home MAC: report it, reset the status widget and
							// clear both pending markers so the buttons accept input again.
							LOG("No mac address found for door");
							myToast("No mac address found for door");
							resetStatusWidget();
							
							pendingRead = 999;
							pendingRequest = 999;
						}
					}
					}
					}
				}
				}
			);
		}else {if(superDebug) LOG("handleButtons(): unlock button not found");}	
				
		 btnlock = (ImageView) findViewById(R.id.lockDoor);
		if(btnlock != null) {
			btnlock.setOnClickListener(new View.OnClickListener() {
			synchronized public void onClick(View v) 
			{
				if(ispairskipuser)
				{
					if(gateway_paired)
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								gat_optype = gat_lock;
								startSpin();
								pendingGateActionStr = "none";
								new authenticate().execute(home_screen_device_name);
							}
						});
						
					}
					else
					{
						Toast.makeText(mContext,"make sure data connectivity is on and SR Gateway is configure with SR device on SRO", Toast.LENGTH_SHORT).show();
					}
				}
				else
				{
					if((home_screen_device_name.startsWith("RAS")))
					{
						if(adapter != null && !adapter.isEnabled()) {
							Intent enableIntent =new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, 2);
						}
						else
						{
							if(BDA != null)
							{
								startSpin();
								Hashtable<String, String> values = new Hashtable<String, String>();
								values.put("serialNumber", BDA.deviceSerialNumber.trim());
								values.put("userAuthKey", userAuthkey);
								Log.e("inviteCode", "inviteCode == "+BDA.inviteCode);
								btnStatus.setEnabled(false);
					    		btnunlock.setEnabled(false);
					    		btnlock.setEnabled(false);
								BDA.deviceIsReadyForCommunication("Lock", values);
							}
						}
					}
					else
					{
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						return;
					}
					
					if(gateway_paired && !(adapter.isEnabled()))
					{
						runOnUiThread(new Runnable()
						{
							public void run()
							{
								gat_optype = gat_lock;
								startSpin();
								pendingGateActionStr = "none";
								new authenticate().execute(home_screen_device_name);
							}
						});
						
					}
					else
					{
						if(!adapter.isEnabled()) {
							Intent enableIntent =
									new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, 2);
						} 
					}
						
					if(adapter.isEnabled()){
						startSpin();
						
	
						deviceAdapter.open();
						DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
						deviceAdapter.close();
						
						v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
						
						if(di != null) {
							String address = di.getAddr();
							// Lock and unlock reach onlineAuthOK with the same entry, and
							// mortise_open_pressed is the only difference: false here, true on
							// unlock.
							mortise_open_pressed = false;
							selected_addr = address;
							selected_name = di.getName();
						
							pendingGateActionStr = "none";
							onlineAuthOK(di);
		
						} else {
							LOG("No mac address found for door");
							myToast("No mac address found for door");
							resetStatusWidget();
							
							pendingRead = 999;
							pendingRequest = 999;
						}
					}
				}
			}
		}
	});
		}else {if(superDebug) LOG("handleButtons(): lock button not found");}
		
		ImageView safeunlock= (ImageView) findViewById(R.id.safe_unlock_button);
		if(safeunlock != null) {
			safeunlock.setOnClickListener(new View.OnClickListener() {
			synchronized public void onClick(View v) 
			{
				// Only devices whose name starts with "SAF" respond. This handler has no
				// pending-operation check.
				if((home_screen_device_name.startsWith("SAF")))
				{
					if(adapter != null && !adapter.isEnabled()) {
						Intent enableIntent =new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, 2);
					}
					else
					{
						if(BDA != null)
						{
							// When the stored user PIN status is true, the PIN dialog is shown
							// instead of sending UnLock.
							boolean flag = dbhelper.getUserPinStatus();
							if(!flag)
							{
							startSpin();
							Hashtable<String, String> values = new Hashtable<String, String>();
							values.put("serialNumber", BDA.deviceSerialNumber.trim());
							values.put("userAuthKey", userAuthkey);
							Log.e("inviteCode", "inviteCode == "+BDA.inviteCode);
							BDA.deviceIsReadyForCommunication("UnLock", values);
							}
							else
							{
							
								openUserPinDialog();
							}
						}
					}
				}
			}
		});
		}
		
		ImageView garageopen = (ImageView) findViewById(R.id.garage_open_button);
		if(garageopen != null) {
			garageopen.setOnClickListener(new View.OnClickListener() {
				synchronized public void onClick(View v) {
					if(ispairskipuser)
					{
						if(gateway_paired)
						{
							gw_garage_open();
						}
						else
						{
							Toast.makeText(mContext,"please wait, make sure data connectivity is on and SR Gateway is configure with SR device on SRO", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
					
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						// a pending close gets reversed into an open
						if(pendingGateActionStr != null && pendingGateActionStr.equalsIgnoreCase("closed."))
						{
							counterquery = 0;
							pendingGateActionStr = "open.";
							// Drops the queued status check so it cannot report on the action
							// being replaced; counterquery restarts from 0 for the new request.
							if(handler != null && handler.hasMessages(MSG_TYPE_CHECK_STATUS))
						    {
						    	handler.removeMessages(MSG_TYPE_CHECK_STATUS);
						    }
							SendGarageRequesttoDevice();
						}
						return;
					}
					
					if(gateway_paired && !(adapter.isEnabled()))
					{
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
							
								try {
					// If the activity is not running, nothing happens, not even the gateway open.
					// A request already recorded as open or close blocks a new one with a dialog.
					if (isActivityRunning)
					{
						if(deviceAdapter.gat_instHash != null && deviceAdapter.gat_instHash.size() > 0)
						{
					if(deviceAdapter.gat_instHash.contains(gat_open))
						showOKAlertMsg("Operation Request","SR Application is busy processing open request, please retry again in few seconds");
					else if(deviceAdapter.gat_instHash.contains(gat_close))
						showOKAlertMsg("Operation Request","SR Application is busy processing close request, please retry again in few seconds");
						else
							gw_garage_open();
					}
						else
							gw_garage_open();
					}
							} catch (Exception e) {
								// Exceptions, such as showing a dialog on a finished window, are
								// logged and the tap is dropped.
								LOG("Window token Exception");
							}
							}
						});
						
					}
					else
					{
						if(!adapter.isEnabled()) {
							Intent enableIntent =
									new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, 2);
						} 
					}
						if(adapter.isEnabled() ){
								
							// we want to use the value for the current bluetooth device, not the last picked
							picked_address = home_screen_device_mac;
							picked_name = home_screen_device_name;
							if((picked_name == null) || (picked_name.equals("")))
							{
								return;
							}
									
						    startSpin();
						    
						    pendingGateActionStr = "open.";
						    // checkstatus 0 and isstatus false mark this as an operation, not a
						    // plain status read.
						    checkstatus =0;
						    
						    pendingRead = 999;
							pendingRequest = 999;
							
						    LOG("home_screen_mac" + home_screen_device_mac);
						    deviceAdapter.open();
							DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
							deviceAdapter.close(); 
							
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							
							
							
							if(di != null) {
								selected_addr = di.getAddr();
								selected_name = di.getName();
								// selected_device is looked up from the home MAC, not from the
								// stored entry's address.
								selected_device = adapter.getRemoteDevice(home_screen_device_mac);
								isstatus = false;
								onlineAuthOK(di);

							} else {
								LOG("No mac address found for door");
								myToast("No mac address found for door");
								resetStatusWidget();
								
								pendingRead = 999;
								pendingRequest = 999;
							}
						
						}
					}
					}
				
			});
		}else {if(superDebug) LOG("handleButtons(): garage button not found");}
		
		ImageView garageClose = (ImageView) findViewById(R.id.garage_close_button);
		if(garageClose != null) {
			garageClose.setOnClickListener(new View.OnClickListener() {
				synchronized public void onClick(View v) {
					if(ispairskipuser)
					{
						if(gateway_paired)
						{
							gw_garage_close();
						}
						else
						{
							Toast.makeText(mContext,"please wait, make sure data connectivity is on and SR Gateway is configure with SR device on SRO", Toast.LENGTH_SHORT).show();
						}
					}
					else
					{
					
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						// a pending open gets reversed into a close
						if(pendingGateActionStr != null && pendingGateActionStr.equalsIgnoreCase("open."))
						{
							pendingGateActionStr = "closed.";
							if(handler != null && handler.hasMessages(MSG_TYPE_CHECK_STATUS))
						    {
						    	handler.removeMessages(MSG_TYPE_CHECK_STATUS);
						    }
						  counterquery = 0;
						  SendGarageRequesttoDevice();
						}
						return;
					}
					
					if(gateway_paired && !(adapter.isEnabled()))
					{
						
						runOnUiThread(new Runnable()
						{
							public void run()
							{
							
								try {
					if (isActivityRunning)
					{
						if(deviceAdapter.gat_instHash != null && deviceAdapter.gat_instHash.size() > 0)
						{
					if(deviceAdapter.gat_instHash.contains(gat_open))
						showOKAlertMsg("Operation Request","SR Application is busy processing open request, please retry again in few seconds");
					else if(deviceAdapter.gat_instHash.contains(gat_close))
						showOKAlertMsg("Operation Request","SR Application is busy processing close request, please retry again in few seconds");
						else
							gw_garage_close();
					}
						else
							gw_garage_close();
					}
							} catch (Exception e) {
								LOG("Window token Exception");
							}
							}
						});
						
					}
					else
					{
						if(!adapter.isEnabled()) {
							Intent enableIntent =
									new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, 2);
						} 
					}
						if(adapter.isEnabled() ){
									
						    startSpin();
						    pendingGateActionStr = "closed.";
						    checkstatus =0;
						    
						    pendingRead = 999;
							pendingRequest = 999;
						    
						    LOG("home_screen_mac" + home_screen_device_mac);
						    
						    deviceAdapter.open();
							DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
							deviceAdapter.close(); 
							
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							
							if(di != null) {
								selected_addr= di.getAddr();
								selected_name = di.getName();
								selected_device = adapter.getRemoteDevice(home_screen_device_mac);
								isstatus = false;
								onlineAuthOK(di);

							} else {
								LOG("No mac address found for door");
								myToast("No mac address found for door");
								resetStatusWidget();
								
								pendingRead = 999;
								pendingRequest = 999;
							}
						}
					}
					}
				}
			);
		}else {if(superDebug) LOG("handleButtons(): gateClose button not found");}
		
		ImageView gdoor = (ImageView) findViewById(R.id.garage_main_button);
		if(gdoor != null) {
			gdoor.setOnClickListener(new View.OnClickListener() {
				synchronized public void onClick(View v) {
					if (!ispairskipuser) {
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						return;
					}

					if(conWrapper.isDeviceClosed())
					{
						pendingRequest = -1;
					}
					// This reduces to "not gateway-paired and Bluetooth off". With gateway_paired
					// true the prompt never shows, and with Bluetooth on the right-hand test
					// already fails.
					if((!gateway_paired || adapter.isEnabled()) && !adapter.isEnabled())
					{
						Intent enableIntent =
								new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
						startActivityForResult(enableIntent, 2);
					}
						if(adapter.isEnabled() ){
									
						    startSpin();
						    
						    pendingRead = 999;
							pendingRequest = 999;
						    
						    LOG("home_screen_mac" + home_screen_device_mac);
						    
						    deviceAdapter.open();
							DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
							deviceAdapter.close(); 
							
							v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
							
							if(di != null) {
								selected_addr= di.getAddr();
								selected_name = di.getName();
								selected_device = adapter.getRemoteDevice(home_screen_device_mac);
								onlineAuthOK(di);

							} else {
								LOG("No mac address found for door");
								myToast("No mac address found for door");
								resetStatusWidget();
								
								pendingRead = 999;
								pendingRequest = 999;
							}
						}
					}
					}
				}
			);
		}else {if(superDebug) LOG("handleButtons(): gdoor button not found");}
		
		ImageView ivUsers = (ImageView) findViewById(R.id.home_bottom_row_users);
		ImageView ivInfo = (ImageView) findViewById(R.id.home_bottom_row_help);
		ImageView ivDevices = (ImageView) findViewById(R.id.home_bottom_row_settings);
		
		if(ivUsers != null) {
			ivUsers.setOnClickListener(new View.OnClickListener() {
				synchronized public void onClick(View v) {
					if(pendingRequest != 999 || pendingRead != 999)
					{
						LOG("Ignoring key input while operation in progress.");
						return;
					}
					// disable popup for remotely paired user
					if(home_screen_device_mac != null && !home_screen_device_mac.equalsIgnoreCase("")){
					deviceAdapter.open();
					String str = deviceAdapter.getPairingTypeByMac(home_screen_device_mac);
					deviceAdapter.close();
					if(str!=null && str.equalsIgnoreCase("skipuser")){
						Toast.makeText(mContext,"Remotely pair user cannot view \"Users\". please contact Administrator",Toast.LENGTH_SHORT).show();
						return;
					}}
					try {
						pendingGateActionStr = "none";
						isVideorunn = false;
						// Any exception from opening the users screen is swallowed, and the tap
						// then has no effect.
						pick_device_users();
					}catch(Exception e){
					}
					
				}
			}

	);}else {if(superDebug) LOG("handleButtons(): ivUsers button not found");}
		
		if(ivInfo != null) {
			ivInfo.setOnClickListener(new View.OnClickListener() {
			synchronized public void onClick(View v) {
				if(pendingRequest != 999 || pendingRead != 999)
				{
					LOG("Ignoring key input while operation in progress.");
					return;}
				isVideorunn = false;
				pendingGateActionStr = "none";
				Intent sndMsgIntent2 = new Intent(mContext, HelpActivity.class);
			    SecuRemote.this.startActivityForResult(sndMsgIntent2, 66);	
			 	
				}
				
		});}else {if(superDebug) LOG("handleButtons(): ivInfo button not found");}
		if(ivDevices != null) {
			ivDevices.setOnClickListener(new View.OnClickListener() {
			synchronized public void onClick(View v) {
				 // RAS and SAF devices open their own settings screen without the pending check or
				 // the skip-user test.
				 if((home_screen_device_name != null) && ((home_screen_device_name.startsWith("RAS")||home_screen_device_name.startsWith("SAF")))){
					 //RAS settings click
					 openSettingForRas();
				   }
			   
				 else if((device_version!= null) && (device_version.startsWith(GURDIAN_GARAGE_VERSION))){
							// device is Gurdian Plus
						if(pendingRequest != 999 || pendingRead != 999)
						{LOG("Ignoring key input while operation in progress.");
							return;}
						
						if(!home_screen_device_mac.equalsIgnoreCase("")){
							deviceAdapter.open();
							String str = deviceAdapter.getPairingTypeByMac(home_screen_device_mac);
							deviceAdapter.close();
							if(str!=null && str.equalsIgnoreCase("skipuser")){
							Toast.makeText(mContext,"Remotely pair user cannot view \"Settings\". please contact Administrator",Toast.LENGTH_SHORT).show();
							return;
							}
}
							pendingGateActionStr = "none";
							
							Intent sndMsgIntent4 = new Intent(mContext, OLDSRSettingUser.class);
						    SecuRemote.this.startActivityForResult(sndMsgIntent4, 13);
						} 
						
							else 
							{
								if(home_screen_device_mac != null && !home_screen_device_mac.equalsIgnoreCase("")){
								deviceAdapter.open();
								String str = deviceAdapter.getPairingTypeByMac(home_screen_device_mac);
								deviceAdapter.close();
							if(str!=null && str.equalsIgnoreCase("skipuser")){
								Toast.makeText(mContext,
										"Remotely pair user cannot view \"Settings\". please contact Administrator.",Toast.LENGTH_SHORT).show();
													return;
								}
						}
							
							settingsOnClick();
							}
							}
							}
				
					
		);}else {if(superDebug) LOG("handleButtons(): ivDevices button not found");}
		
		if(superDebug) LOG("finish handleButtons()");
	}
}
