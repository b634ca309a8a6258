package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.data.MjpegView;
import java.util.Hashtable;

/**
 * Main screen of the app. Its handler is the single entry point for Bluetooth link events and
 * timers. A request number moves from pendingRequest to pendingRead once the link is up, and the
 * reply is routed by pendingRead.
 */
@TargetApi(18)

public class SecuRemote extends Activity  implements IGPSActivity{
	
	static final int StatusUpdate  = 25008;

	public static ConnectionWrapper conWrapper;
	public static ISSRequestLib lib;

	public static boolean SrGarage_status_flag = false;
	public static boolean SrDoor_status_flag = false;
	public static boolean getEmailLater;	

	public static boolean isActivityRunning = false;
	public static boolean isOpt = false;
	public static boolean query_location_flag = false;
	public static BluetoothAdapter adapter = null;
	public static String home_screen_device_mac = "";
	public static String home_screen_device_name = "";
	static String phone_num = null;
	public static String device_version = "1.0.0";

	public static Boolean need_to_send_version_to_board = false;
	static Boolean need_to_send_datetime_to_board = false;
	public static DeviceDBAdapter deviceAdapter = null;
	public static boolean isStoppressed = false;

	static String address = null;		// mac address of board as string
	public static String user_passwd = "1234";
	public static Class currentActivity = SecuRemote.class;
	public static Activity currentActivityContext = null;
	public static Boolean btConnected = false;
	/**
	 * 999 means no request is waiting; -1 in pendingRequest means connect only and send nothing.
	 * Every handler path that finishes or aborts an operation sets both fields back to 999.
	 */
	public static int pendingRequest  = 999;
	public static int pendingRead = 999;
	static int MSG_TYPE_DIALOG_PROGRESS_DIALOG = 25;
	static int MSG_TYPE_CHECK_ONLINE = 3320;
	static int MSG_TYPE_DOQUERY = 3322;
	static int MSG_TYPE_ENABLE_BT = 3325;
	static int MSG_TYPE_CHECK_ONLINE_GW = 3327;
	static int MSG_TYPE_RESET_ONLINE_TIMER = 3380;
	static int MSG_TYPE_CHECK_STATUS = 3336;
	public static String selected_name=null;
	public static  String selected_addr=null;
	static ProgressDialog  progressDialog=null;

	public static Boolean superDebug = false;

	public static int set_batt = 0;
	public static int set_audio = 0; 
	public static int set_autolock = 0;
	public static int set_locktype = 0;
	public static int set_batttype = 0;
	public static int set_pwrmode = 1;
	public static int set_gatetype = 1;

	public static int set_led_pct = 50;
	public static int set_led_power = 1;
	public static byte[] set_led_schedule = new byte[12];
	public static byte[] set_led_datetime = new byte[5];

	//gateway server

	public static int gat_optype = 0;

	public static int gat_inBTrange=0;
	public static int gat_unlock =3;
	public static int gat_lock =4;
	public static int gat_status =9;
	public static boolean gateway_paired = false;
	public static Boolean isSRGatwaypopuped =false;
	public static boolean isstatus = false;
	public static  Hashtable  gw_pending_operation = new Hashtable();

	/**
	 * -1 means no status check is running. 0 means a status query before an operation, 1 means the
	 * operation succeeded and a follow-up check should be scheduled, and 2 means the scheduled
	 * follow-up query is running.
	 */
	public static int checkstatus = -1;
	public static String camerastatus="off";
	public static  String GURDIAN_GARAGE_VERSION="20";
	public static String owner_code = "AAAAAAA";
	public static String userreccount="0";
	public static OwnerUserSetting owneruser = null;
	/**
	 * Counts follow-up status re-queries for boards whose version starts with "19" or
	 * GURDIAN_GARAGE_VERSION. After two re-queries it is reset to 0 and the operation is reported
	 * as failed.
	 */
	static int counterquery = 0;
	LocationManager lManager;

	Dialog Srgarage = null,Srdoor=null;
	Context mContext=this;
	Boolean pendingLedWasSave = false;
	Boolean pendingLedWasDateTime = false;
	Boolean lv_click_is_query = false;
	Boolean lv_click_is_user = false;
	Boolean door_status_triggered = false;
	Boolean mortise_open_pressed = false;
	String status_update_result="";
	String picked_address=null;
	String picked_name=null;
	Dialog d=null;
	GPS gps = null;
	private DeviceInfo pending_di=null;// only for Gateway
	String pendingGateActionStr = "none";
	String pendingLedOnOff = "on.";
	public MjpegView mv=null;
	Toast toast = null;

	/**
	 * While another screen is in front, every message is passed to that screen's static
	 * handleMessage and none of the branches below runs.
	 */
	private Handler handler = new Handler()
	{
		@Override
		public synchronized void handleMessage(Message msg)
		{    	
			super.handleMessage(msg);
			// forward the message to the screen that is currently in front
			if( currentActivity != SecuRemote.class)
			{
				if( currentActivity == LedDateTimeActivity.class )
					LedDateTimeActivity.handleMessage( msg );
				else if( currentActivity == UsersAddEditActivity.class )
					UsersAddEditActivity.handleMessage( msg );
				else if( currentActivity == LedScheduleActivity.class )
					LedScheduleActivity.handleMessage( msg );
				else if( currentActivity == LockSettingsActivity.class )
					LockSettingsActivity.handleMessage( msg );
				else if( currentActivity == PairingSetupActivity.class )
					PairingSetupActivity.handleMessage( msg );
				else if( currentActivity == SettingsActivity.class )
					SettingsActivity.handleMessage( msg );
				else if( currentActivity == ChangeHomeDeviceActivity.class)
					ChangeHomeDeviceActivity.handleMessage(msg);
				else if( currentActivity == EditInviteUser.class)
					EditInviteUser.handleMessage(msg);
				else if( currentActivity == InviteUser.class)
					InviteUser.handleMessage(msg);
				else if( currentActivity == NewUsersActivity.class)
					NewUsersActivity.handleMessage(msg);
				else if( currentActivity == AuditTrailActivity.class)
					AuditTrailActivity.handleMessage(msg);
			}
			else {	
				if(msg!=null){
					if ( msg.what == 3 )
					{
						LOG("Connected with device.");
						btConnected = true;
						// The link was opened ahead of time with nothing to send, so it only goes
						// back to idle.
						if( pendingRequest == -1 )
						{
							if( superDebug )
								LOG("Early connect done - socketed!");
							pendingRequest = 999;
						}
						else if( pendingRequest != 999 )
						{	    
							// Sends the waiting request, then moves its number into pendingRead so
							// the reply arriving as what == 5 is sent to the matching branch.
							conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
							sendDelayedOpCancel();
							lib.getRequestString();


							pendingRead = pendingRequest;
							pendingRequest = 999; 
							if( superDebug )
								LOG( "socketed: setting pendingRequest 999");
						}
						else
							LOG("Error: socketed but pendingRequest is 999....");

					}
					else if ( msg.what == 5  )
					{

						// what == 5 is a reply from the board. The spinner, operation flag and
						// timers are cleared first, and a delayed link drop is queued, before the
						// reply is handled by pendingRead.
						stopSpin();
						isOpt = false;
						cancelMostTimers();	
						sendDelayedBtKill();
						if( pendingRead == 19 )
						{
							// Drops the first four characters and the last one of the reply. For
							// example, a 10-character reply keeps characters 4 to 8.
							device_version = msg.obj.toString().substring(4, (msg.obj.toString()).length()-1);

							pendingRead = 999;
							pendingRequest = 999;
							savePreference("version_" + home_screen_device_mac,device_version, mContext);
							if( superDebug )
								LOG("version resp recv, setting pendingRead = 999");
							need_to_send_version_to_board = false;
							savePreferences();
							
							setHomeLayout(home_screen_device_name );
							handleButtons();

							if(getEmailLater)// if we press email on options menu
							{
								getEmailLater=false;
								getDeviceEmail(home_screen_device_name,selected_addr,phone_num);
							}
							if( need_to_send_datetime_to_board == true )
							{
								need_to_send_datetime_to_board = false;
								sendDateTimeToLed();
							}
						}
						else if( pendingRead == 5 || pendingRead == 30 )
						{
							// When the board is also paired with a gateway, a plain query reply
							// over Bluetooth starts an online operation instead, with gat_optype
							// set to gat_inBTrange (0).
							if( gateway_paired == true && gat_optype != gat_status && checkstatus== -1 )
							{
								
								deviceAdapter.open();
								DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
								deviceAdapter.close();

								gat_optype = gat_inBTrange;
								// An empty password or "1234" skips the password prompt. Otherwise
								// the device is kept in pending_di until verifyUserPasswd
								// completes.
								if( user_passwd.equals("")){
									onlineOperateDoor(di);
								}
								else if( user_passwd.equals("1234")){ 
									onlineOperateDoor(di);
								}
								else{
									pending_di = di;
									verifyUserPasswd(di.getName(),di.getAddr());
								}
							}
							else
							{
								// checkstatus 2 is the follow-up query after an open or close. The
								// reply is checked against pendingGateActionStr to decide success.
								if(checkstatus == 2)// for gadent garage
								{
									if ( pendingGateActionStr.equals("open.")) {
										pendingRead = 999;
										pendingRequest = 999;
										checkstatus = -1;
										if( handler!=null && handler.hasMessages(MSG_TYPE_CHECK_STATUS))
										{
											handler.removeMessages(MSG_TYPE_CHECK_STATUS);
										}

										// The status is one byte taken as two hex characters.
										// Boards whose version starts with GURDIAN_GARAGE_VERSION
										// carry it at characters 10-11; others carry it at 8-9.
										// For example, "35" there gives 53.
										String m2 = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));

										int door_stat = 0;
										if (device_version !=null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
											door_stat = Integer.parseInt(m2.substring(10, 12), 16);	    
										}else{
											door_stat = Integer.parseInt(m2.substring(8, 10), 16);
										}
										
										LOG("Garage status: " + door_stat );
										String state = "open.";

										// 0 and 52 count as open, 1 and 53 as closed, and 2 and 54
										// as partly open (unknown).
										if( door_stat == 0 || door_stat == 52)
										{									
											// Garage is opened successfully
											Toast.makeText(getApplicationContext(), "Door operated successfully. Please note that garage might have opened partially", Toast.LENGTH_SHORT).show(); 

											if( query_location_flag == true ){

												boolean alreadyAdded = false;
												alreadyAdded = LocationDBAdapter.isProximityAdded(home_screen_device_name);
												if (alreadyAdded) {

													query_location_flag = false;		
												}
												else{
													setLocation();
												}
											}	
										}
										else if( door_stat == 2 || door_stat == 54 )
										{
											
											if (device_version != null &&(device_version.startsWith("19") || device_version.startsWith(GURDIAN_GARAGE_VERSION)) ) {
												// Another query is sent in 5 s, up to two times. The
												// early return leaves the widget alone until that
												// query's reply comes in through
												// MSG_TYPE_CHECK_STATUS.
												if (counterquery != 2) {
													counterquery++;
													startSpin();
													Message doQueryMsg = Message.obtain();
													doQueryMsg.what = MSG_TYPE_CHECK_STATUS;
													Long delay_doQuery = 5000L;
													if( handler != null )
													{
														handler.sendMessageDelayed(doQueryMsg, delay_doQuery);
													}
													return;
												}
												// The retries are used up, so the count starts from
												// 0 for the next operation.
												counterquery = 0;
											}
											state = "unknown";

											stopSpin();
											pendingRead = 999;
											pendingRequest = 999;

											showOKAlertMsg("Operation Failed", "Door operation failed, please check door status manually");
											changeStatusWidget(state);
										}
										else
										{
											
											if (device_version != null &&(device_version.startsWith("19") || device_version.startsWith(GURDIAN_GARAGE_VERSION)) ) {
												if (counterquery != 2) {
													counterquery++;
													startSpin();
													Message doQueryMsg = Message.obtain();
													doQueryMsg.what = MSG_TYPE_CHECK_STATUS;
													Long delay_doQuery = 5000L;
													if( handler != null )
													{
														handler.sendMessageDelayed(doQueryMsg, delay_doQuery);
													}
													return;
												}
												counterquery = 0;
											}
											state = "normal";
											stopSpin();
											pendingRead = 999;
											pendingRequest = 999;

											showOKAlertMsg("Operation Failed", "Door operation failed, please check door status manually");
										}
										changeStatusWidget(state);
									}
									else if ( pendingGateActionStr.equals("closed.")) {
										if( handler!=null && handler.hasMessages(MSG_TYPE_CHECK_STATUS))
										{
											handler.removeMessages(MSG_TYPE_CHECK_STATUS);
										}
										checkstatus = -1;
										String m2 = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));

										int door_stat = 0;
										// If the reply is too short, door_stat stays 0. The close
										// branch does not treat 0 as success, so a short reply is
										// reported as a failed close.
										try {
											if (device_version !=null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
												door_stat = Integer.parseInt(m2.substring(10, 12), 16);	    
											}else{
												door_stat = Integer.parseInt(m2.substring(8, 10), 16);
											}
										} catch (StringIndexOutOfBoundsException  e) {}

										LOG("Garage status: " + door_stat );
										String state = "closed.";

										if( door_stat == 1 || door_stat == 53)
										{									
											state = "closed.";
									        
											// Garage is closed successfully
											Toast.makeText(getApplicationContext(), "Door operated successfully. Please note that garage might have closed partially", Toast.LENGTH_SHORT).show(); 
											if( query_location_flag == true ){

												boolean alreadyAdded = false;
												alreadyAdded = LocationDBAdapter.isProximityAdded(home_screen_device_name);
												if (alreadyAdded) {

													query_location_flag = false;		
												}
												else{
													setLocation();
												}
											}
										}	
										else if( door_stat == 2 || door_stat == 54 )
										{
											if (device_version != null &&(device_version.startsWith("19") || device_version.startsWith(GURDIAN_GARAGE_VERSION)) ) {
												if (counterquery != 2) {
													counterquery++;
													startSpin();
													Message doQueryMsg = Message.obtain();
													doQueryMsg.what = MSG_TYPE_CHECK_STATUS;
													Long delay_doQuery = 5000L;
													if( handler != null )
													{
														handler.sendMessageDelayed(doQueryMsg, delay_doQuery);
													}
													return;
												}
												counterquery = 0;
											}
											state = "unknown";
											stopSpin();
											pendingRead = 999;
											pendingRequest = 999;

											showOKAlertMsg("Operation Failed", "Door operation failed, please check door status manually");
											changeStatusWidget(state);

										}
										else
										{
											if (device_version != null &&(device_version.startsWith("19") || device_version.startsWith(GURDIAN_GARAGE_VERSION)) ) {
												if (counterquery != 2) {
													counterquery++;
													startSpin();
													Message doQueryMsg = Message.obtain();
													doQueryMsg.what = MSG_TYPE_CHECK_STATUS;
													Long delay_doQuery = 5000L;
													if( handler != null )
													{
														handler.sendMessageDelayed(doQueryMsg, delay_doQuery);
													}
													return;
												}
												counterquery = 0;
											}
											state = "normal";
											stopSpin();
											pendingRead = 999;
											pendingRequest = 999;

											showOKAlertMsg("Operation Failed", "Door operation failed, please check door status manually");
										}
										pendingRead = 999;
										pendingRequest = 999;
										changeStatusWidget(state);
									}

								}
								else if(checkstatus == 0)// only for gadget garage it return status query
								{
									startSpin();
									checkstatus = -1;
									// checkstatus 0 is the query sent before operating. The door
									// is only operated if it is not already in the requested
									// state.
									String m2 = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));
									int door_stat =0;
									if (device_version !=null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
										door_stat = Integer.parseInt(m2.substring(10, 12), 16);	    
									}else{
										door_stat = Integer.parseInt(m2.substring(8, 10), 16);
									}
									LOG("Garage status: " + door_stat );

									if( door_stat == 2 || door_stat == 54 ) // door reported as partially open
									{
										// A partly open door may only be closed. An open request
										// is refused here, while a close request goes ahead.
										if( pendingGateActionStr!= null && pendingGateActionStr.equalsIgnoreCase("open.")){
											pendingGateActionStr = "none";
											stopSpin();
											pendingRead = 999;
											pendingRequest = 999;
											Utils.alertDialog(mContext, "Door status is partially opened. Next valid command is close operation so please press close button");
										}else{
											SendGarageRequesttoDevice();
										}
									}
									else
									{
										String state = "open.";
										if( door_stat == 0 || door_stat == 52)
										{
											state = "open.";
										}
										else
											state = "closed.";

										// When the door is already in the requested state, nothing
										// is sent to the board and only the widget and location
										// are updated.
										if ( pendingGateActionStr.equals(state)) {
											stopSpin();
											pendingRead = 999;
											pendingRequest = 999;
											if( state.equalsIgnoreCase("open."))
												Toast.makeText(getApplicationContext(), "The Garage door is already opened", Toast.LENGTH_SHORT).show();
											else
												Toast.makeText(getApplicationContext(), "The Garage door is already closed", Toast.LENGTH_SHORT).show();

											changeStatusWidget(state);
											if( query_location_flag == true ){
												boolean alreadyAdded = false;
												alreadyAdded = LocationDBAdapter.isProximityAdded(home_screen_device_name);
												if (alreadyAdded) {
													query_location_flag = false;		
												}
												else{
													setLocation();
												}
											}
										}
										else{
											SendGarageRequesttoDevice();
										}
									}
								}
								else
								{
									// A plain status query with no operation attached. The pending
									// state is cleared before parsing, so a parse error below
									// cannot leave the link marked busy.
									isOpt = false;
									pendingRead = 999;
									pendingRequest = 999;
									LOG("query resp recv, setting pendingRead = 999");
									String m2 = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));
									int door_stat =0;
									if (device_version !=null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
										door_stat = Integer.parseInt(m2.substring(10, 12), 16);	    
									}else{
										door_stat = Integer.parseInt(m2.substring(8, 10), 16);
									}
						
									LOG("Door status: " + door_stat );

									String state = "" ;

								
									String board_ver = getPreference("version_"+home_screen_device_mac,mContext);

									// LIGHT devices and boards whose stored version starts with
									// "16." send an LED layout. Status is at characters 6-7,
									// intensity at 10-11, power at 12-13, date/time at 14-23 (5
									// bytes) and schedule at 24-47 (12 bytes), which match the
									// sizes of set_led_datetime and set_led_schedule.
									if( home_screen_device_name.startsWith("LIGHT") || board_ver.startsWith("16.") )
									{
										try
										{
											// Overwrites the door status read above with the LED
											// status byte. Any exception inside the block leaves
											// the earlier settings unchanged.
											door_stat = Integer.parseInt( m2.substring(6,8), 16 );
											LOG("LED status: " + door_stat );

											byte[] intensity = PairingSetupActivity.hexStringToByteArray(m2.substring(10,12));
											byte[] power = PairingSetupActivity.hexStringToByteArray(m2.substring(12,14));		
											byte[] datetime = PairingSetupActivity.hexStringToByteArray(m2.substring(14,24));
											byte[] schedule = PairingSetupActivity.hexStringToByteArray(m2.substring(24,48));

											set_led_pct = PairingSetupActivity.getChar(intensity,0);
											set_led_power = PairingSetupActivity.getChar(power,0);
											set_led_datetime = datetime;
											set_led_schedule = schedule;

											LOG("intensity: " + PairingSetupActivity.getChar(intensity,0) );
											LOG("power: " + PairingSetupActivity.getChar(power,0) );
											LOG("datetime: " + datetime[0] + " " + datetime[1] + " " + datetime[2] + " " + datetime[3] + " " + datetime[4] );
											LOG("schedule: " + schedule[0] + " " + schedule[1] + " " + schedule[2] + " " + schedule[3] + " " + schedule[4] + " " + schedule[5] +
													" " + schedule[6] + " " + schedule[7] + " " + schedule[8] + " " + schedule[9] + " " + schedule[10] + " " + schedule[11] );
											LOG("schedule: " + scheduleToString(schedule,12) );	  


											SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar);
											if( seekbar != null )
											{
												seekbar.setProgress(set_led_pct);
												if( set_led_power == 0 )
													changeStatusWidget("off.");
												else
													changeStatusWidget("on.");
											}		

										}
										catch(Exception e)
										{
											LOG("string exception handle");
										}
										// An LED status of 106 makes the app push the phone's date
										// and time to the LED.
										if( door_stat == 106 )
											sendDateTimeToLed();

									}
									else
									{

										// custom implementation for Mortise 
										if( !home_screen_device_name.startsWith("GARAGE") 
												&& !home_screen_device_name.startsWith("GATE") 
												&& !home_screen_device_name.startsWith("STRIKE") 
												&& !home_screen_device_name.startsWith("FENCE") )
										{
											// Names not starting with GARAGE, GATE, STRIKE or
											// FENCE are treated as locks: 0 or 52 means unlocked,
											// and any other value means locked.
											if( door_stat == 0  || door_stat == 52 ){
												state = "unlocked.";
											}
											else{
												state = "locked.";
											}
										}
										else
										{
											if( door_stat == 2 || door_stat == 54) {
												state = "unknown";   
											}
											else if( door_stat == 0  || door_stat == 52) {
												state = "open.";
											}
											else {
												state = "closed.";
											}
										}
										stopSpin();
										changeStatusWidget(state);

										if (device_version !=null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
											byte[] service_code = new byte[1];
											try {
												service_code =  PairingSetupActivity.hexStringToByteArray(m2.substring(8,10));
											} catch (Exception e) {
											
											}
											String str_service_code = Byte.toString(service_code[0]);
											if (!userreccount.equalsIgnoreCase(str_service_code)){
												sendUserInfoRequest();
											}
										}else{

											// Settings are read one byte at a time from character
											// 10 onward. set_batt and set_gatetype both get the
											// same byte.
											int settingstart=10;
											try {
												byte[] batt_val = PairingSetupActivity.hexStringToByteArray(m2.substring(settingstart,12));
												int batt = PairingSetupActivity.getChar(batt_val,0);
												LOG("Battery Level / Gate Type: " + batt );
												set_batt = batt;
												set_gatetype = batt;

												byte[] audio_val = PairingSetupActivity.hexStringToByteArray(m2.substring(12,14));
												int audio = PairingSetupActivity.getChar(audio_val,0);
												LOG("Audio: " + audio );
												set_audio = audio; 

												byte[] autolock_val = PairingSetupActivity.hexStringToByteArray(m2.substring(14,16));
												int autolock = PairingSetupActivity.getChar(autolock_val,0);
												LOG("AutoLock: " + autolock );
												set_autolock = autolock;

												byte[] lock_val = PairingSetupActivity.hexStringToByteArray(m2.substring(16,18));
												int lck = PairingSetupActivity.getChar(lock_val,0);
												LOG("Lock Type: " + lck );
												set_locktype = lck;
												// Runs before the battery type and power mode below
												// are parsed, so this save holds their values from
												// before this reply.
												savePreferences();
												showBattery();

												byte[] battery_val = PairingSetupActivity.hexStringToByteArray(m2.substring(18,20));
												int battery = PairingSetupActivity.getChar(battery_val,0);
												LOG("Battery Type: " + battery );
												set_batttype = battery;

												byte[] power_val = PairingSetupActivity.hexStringToByteArray(m2.substring(20,22));
												int power = PairingSetupActivity.getChar(power_val,0);
												LOG("Power Mode: " + power );
												set_pwrmode = power;

											} catch( NullPointerException e ) {
												LOG("Error parsing some settings from pairing response.  Expected if this is not a Mortise Lock.");
											}
											catch( Exception e ) {
												LOG("Error parsing some settings from pairing response.  Expected if this is not a Mortise Lock.");
											}
										}
									}	
								}
							}
						}
						else if( pendingRead == 25 )
						{
							pendingRequest = 999;
							pendingRead = 999;
							LOG("led setting respon recv, setting pendingRead/Req = 999" );
							String m2a = getHexString(msg.obj.toString());
							LOG("recv: " + m2a );  
							Toast.makeText(mContext, "LED Setting Changed", Toast.LENGTH_LONG).show();

							if (pendingLedWasSave) {
								pendingLedWasSave = false;
								resetStatusWidget();
							}else{
								String board_ver = getPreference("version_"+home_screen_device_mac,mContext);
								// Characters 6-7 of the stored version are read as a decimal
								// number. For example, "26" or higher passes. A version shorter
								// than 8 characters throws here.
								if( home_screen_device_name != null && home_screen_device_name.startsWith("LIGHT") && 
										board_ver.substring(0, 2 ).equalsIgnoreCase("16")
										&& Integer.parseInt( board_ver.substring(6, 8 ))>=26 
										&& pendingLedOnOff.equals("on."))
								{	
									// get seek bar value from msg.obj as there is new get status command implemented.
									String m2a1 = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));
									if( m2a1 != null ){
										try{		
											// This reply carries the brightness percentage at
											// characters 8-9. It is applied to the seek bar only
											// if that view exists on the current layout.
											int door_stat = Integer.parseInt( m2a1.substring(8,10), 16 );
											set_led_pct = door_stat;
											SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar);
											TextView led_pct = (TextView)findViewById(R.id.led_pct);
											if( seekbar != null ){
												seekbar.setProgress(set_led_pct);
												led_pct.setText(String.valueOf(set_led_pct)+"%");
											}
										}catch(NullPointerException e){
										}catch(Exception e){}
									}
								}
								changeStatusWidget(pendingLedOnOff);	
							}	
							try
							{
								String padded = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));	
								// A status byte of 106 asks for the date and time. The request is
								// skipped when the reply answers a date/time write, and the flag
								// is then cleared on the next line.
								int door_stat = Integer.parseInt( padded.substring(6,8), 16 );
								if( door_stat == 106 ){
									if( !pendingLedWasDateTime )
										sendDateTimeToLed();
								}
							}
							catch(NullPointerException e)
							{
							}
							catch(Exception e)
							{}
							pendingLedWasDateTime = false;
						}
						else if( pendingRead == 7 || pendingRead == 29 )
						{
							LOG("Email : device_version "+ device_version);

							// The pending state is not cleared here for boards whose version
							// starts with GURDIAN_GARAGE_VERSION, or when device_version is null.
							if(device_version != null && !device_version.startsWith(GURDIAN_GARAGE_VERSION)){
								pendingRequest = 999;
								pendingRead = 999;	
							}
							handleDoorEmailResponse( getHexString(msg.obj.toString())  );
						}
						else if( pendingRead == 6 )
						{
							LOG("op online resp recv, setting pendingRead/Req = 999" );
							handleDoorResponse( getHexString(msg.obj.toString()), true );
							// After a successful operation reply, a follow-up status query is
							// scheduled. The delay is 15 s for "19" and GURDIAN_GARAGE_VERSION
							// boards, 5 s for an open, and 15 s otherwise.
							if( checkstatus == 1 && status_update_result != null && status_update_result.equalsIgnoreCase("Success"))
							{
								startSpin();
								Message doQueryMsg = Message.obtain();
								doQueryMsg.what = MSG_TYPE_CHECK_STATUS;
								LOG("check status on every 2 seconds");
								Long delay_doQuery = 0L;
								if (device_version != null &&(device_version.startsWith("19") || device_version.startsWith(GURDIAN_GARAGE_VERSION)) ) {
									delay_doQuery = 15000L;
								}else if(pendingGateActionStr.equalsIgnoreCase("open.")){
									delay_doQuery = 5000L;
								}else{
									delay_doQuery = 15000L;
								}
								if( handler != null )
								{
									handler.sendMessageDelayed(doQueryMsg, delay_doQuery);
								}
								showcustommessage();
							}
							else
							{
								resetStatusWidget();
								pendingRequest = 999;
								pendingRead = 999;
								if(toast != null)
									toast.cancel();
							}


						}
						else if( pendingRead == 22 )
						{
							  pendingRequest = 999;
							    pendingRead = 999;
							    LOG("online gate open resp recv, setting pendingRead/Req = 999" );
							    handleDoorResponse( getHexString(msg.obj.toString()), true );
						}else if( pendingRead == 23 )
						{
							  pendingRequest = 999;
							    pendingRead = 999;
							    LOG("online gate close resp recv, setting pendingRead/Req = 999" );
							    handleDoorResponse( getHexString(msg.obj.toString()), true );
						}
						else if( pendingRead == 20 )
						{
							  pendingRequest = 999;
							    pendingRead = 999;
							    LOG("gate open resp recv, setting pendingRead/Req = 999" );
							    handleDoorResponse( getHexString(msg.obj.toString()), false );
						}else if( pendingRead == 21 )
						{
							  pendingRequest = 999;
							    pendingRead = 999;
							    LOG("gate close resp recv, setting pendingRead/Req = 999" );
							    handleDoorResponse( getHexString(msg.obj.toString()), false );
						}else if( pendingRead == 24 )
						{
							  pendingRequest = 999;
							    pendingRead = 999;
							    isStoppressed=false;
							    LOG("gate stop resp recv, setting pendingRead/Req = 999" );
							    handleDoorResponse( getHexString(msg.obj.toString()), false );
						}
						else if( pendingRead == 10 )
						{
							pendingRequest = 999;
							pendingRead = 999;
							LOG("online mortise open resp recv, setting pendingRead/Req = 999" );
							handleDoorResponse( getHexString(msg.obj.toString()), true );

							if( query_location_flag == true ){


								boolean alreadyAdded = false;
								alreadyAdded = LocationDBAdapter.isProximityAdded(home_screen_device_name);
								if (alreadyAdded) {

									query_location_flag = false;		
								}
								else{
									setLocation();
								}
							}
						}
						else if( pendingRead == 11 )
						{
							pendingRequest = 999;
							pendingRead = 999;
							LOG("online mortose close resp recv, setting pendingRead/Req = 999" );
							handleDoorResponse( getHexString(msg.obj.toString()), true );

							if( query_location_flag == true ){


								boolean alreadyAdded = false;
								alreadyAdded = LocationDBAdapter.isProximityAdded(home_screen_device_name);
								if (alreadyAdded) {

									query_location_flag = false;		
								}
								else{
									setLocation();
								}
							}
						}
						else if( pendingRead == 8 )
						{
							pendingRequest = 999;
							pendingRead = 999;
							LOG("mortise open resp recv, setting pendingRead/Req = 999" );
							handleDoorResponse( getHexString(msg.obj.toString()), false );

							if( query_location_flag == true ){

								boolean alreadyAdded = false;
								alreadyAdded = LocationDBAdapter.isProximityAdded(home_screen_device_name);
								if (alreadyAdded) {

									query_location_flag = false;		
								}
								else{
									setLocation();
								}
							}
						}
						else if( pendingRead == 9 )
						{
							pendingRequest = 999;
							pendingRead = 999;
							LOG("mortise close resp recv, setting pendingRead/Req = 999" );
							handleDoorResponse( getHexString(msg.obj.toString()), false );

							if( query_location_flag == true ){

								boolean alreadyAdded = false;
								alreadyAdded = LocationDBAdapter.isProximityAdded(home_screen_device_name);
								if (alreadyAdded) {

									query_location_flag = false;		
								}
								else{
									setLocation();
								}
							}
						}
						else if( pendingRead == 4 )
						{
							LOG("op resp recv, setting pendingRead/Req = 999" );
							handleDoorResponse( getHexString(msg.obj.toString()) );

							// Same follow-up as the online reply, except that a close on other
							// boards waits 12 s.
							if( checkstatus == 1 && status_update_result != null && status_update_result.equalsIgnoreCase("Success"))
							{
								startSpin();
								Message doQueryMsg = Message.obtain();
								doQueryMsg.what = MSG_TYPE_CHECK_STATUS;
								Long delay_doQuery = 0L;
								if (device_version != null &&(device_version.startsWith("19") || device_version.startsWith(GURDIAN_GARAGE_VERSION)) ) {
									delay_doQuery = 15000L;
								}else if(pendingGateActionStr.equalsIgnoreCase("open.")){
									delay_doQuery = 5000L;
								}else{
									delay_doQuery = 12000L;
								}
								if( handler != null ){
									handler.sendMessageDelayed(doQueryMsg, delay_doQuery);
								}
								showcustommessage();
							}
							else
							{
								resetStatusWidget();
								pendingRequest = 999;
								pendingRead = 999;
								if(toast != null)
									toast.cancel();
							}
						}
						else if( pendingRead == 27 )
						{
							// The pending state is cleared only when no status re-query is
							// counting. The call to getDeviceEmail below only fires when isstatus
							// is false.
							if( counterquery == 0 ){
								pendingRequest = 999;
								pendingRead = 999;
							}							
							cancelMostTimers();	
							sendDelayedBtKill();
							handleUserInfoResponse( getHexString(msg.obj.toString()) );
							if (!isstatus){
								startSpin();
								
								if (owneruser != null && owneruser.getLocalNotifiationBit().equalsIgnoreCase("1") && owneruser.getLocalNotifiationBit().equalsIgnoreCase("1")) {
										getDeviceEmail(home_screen_device_name,home_screen_device_mac,owner_code); // get status of door
								}
								
							}
							else{
								isstatus = false;
							}
						}
						else
						{   	    		
							// A STRIKE board may send a second message after an operation, after
							// the pending state is already 999. It is still treated as a door
							// response.
							if (home_screen_device_name.startsWith("STRIKE"))
							{
								LOG("Received 2nd message after operation request.  Possible status reply" );
								handleDoorResponse( getHexString(msg.obj.toString()) );	
							} 
							else	    	
								LOG("handler() with unknown pendingRead: " + pendingRead );
						}
					
					}
				
					else if ( msg.what == 10  )
					{
						// what == 10 is a socket error or an out-of-range link. Every timer, flag
						// and pending field is cleared first so no later timer acts on the failed
						// operation.
						LOG("your out of bluetooth range so your link are closed exception");		    	    			 
					
						cancelMostTimers();	
						isStoppressed=false;	
						getEmailLater = false;
						isOpt = false;
						counterquery = 0;
						pendingRequest = 999;
						pendingRead = 999;

						if(handler!=null && handler.hasMessages(MSG_TYPE_CHECK_STATUS))
							handler.removeMessages(MSG_TYPE_CHECK_STATUS);	    	    			
					
						if(checkstatus != -1){
							checkstatus = -1;
							try{
								stopSpin();
							}catch(NullPointerException e){
							}catch(Exception e){			
							}	    		
						}			

						// With a gateway paired, the failed Bluetooth operation is retried through
						// the server. isSRGatwaypopuped keeps this to one retry per failure.
						if( gateway_paired && checkstatus == 0 && !isSRGatwaypopuped){
							checkstatus = -1;
							isSRGatwaypopuped =true;
							if( pendingGateActionStr != null &&  pendingGateActionStr.equalsIgnoreCase("open.") )		
								gw_garage_open();
							else if( pendingGateActionStr != null &&  pendingGateActionStr.equalsIgnoreCase("closed.") )
								gw_garage_close();
						}
						else if( gateway_paired && !isSRGatwaypopuped){
							LOG("SR  show dilaog");
							if (isstatus){
								isstatus = false;
								gat_optype = gat_status;
								startSpin();
								if( home_screen_device_name != null && home_screen_device_name.contains("GARAGE"))
									SrGarage_status_flag = true;
								else
									SrDoor_status_flag = true;
								new StatusUpdate().execute("");
							}
							else
							{
								if( home_screen_device_name != null && home_screen_device_name.startsWith("DOOR-") ){
									if( mortise_open_pressed)
										gat_optype = gat_unlock;
									else
										gat_optype = gat_lock;
									startSpin();
									new authenticate().execute(home_screen_device_name);
								}
								else
								{
									if( pendingGateActionStr != null &&  pendingGateActionStr.equalsIgnoreCase("open.") )
										gw_garage_open();
									else if( pendingGateActionStr != null &&  pendingGateActionStr.equalsIgnoreCase("closed.") )
										gw_garage_close();
								}

							}

						}
						else{

							// Without a gateway, the reset-Bluetooth dialog is shown only when the
							// retry flag is not set. A set flag is cleared, so the next failure
							// shows the dialog.
							BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
							if (mBluetoothAdapter == null) 
							{
								isSRGatwaypopuped = false;
							}
							else if (mBluetoothAdapter.isEnabled()) 
							{	    	
								if( isSRGatwaypopuped )
								{	    		
									isSRGatwaypopuped = false;
									LOG("don't show the popup");
								}
								else	    		
								{
									LOG("dialog reset bt");
									try {
										if (isActivityRunning)
											showDialog(31); // Reset Bluetooth...
									} catch (Exception e) {
										LOG("Window token Exception");
									}
								}	
							}
						}


						// If the error arrived while idle, the link is just closed.
						if( pendingRead == 999 && pendingRequest == 999 )
						{	
							LOG("your out of bluetooth range so your link are closed exception");			
							linkDisconnect(handler);						
							LOG("Socket exception during close");	    		
						}	    		
						else
						{
							// A failed version exchange (19) does not show the reset dialog. Any
							// other failed operation does.
							if( pendingRead != 19 && pendingRequest != 19 )
							{
								BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
								if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) 
								{
									LOG("dialog reset bt");								
									try {
										if (isActivityRunning)
											showDialog(31); // Reset Bluetooth...
									} catch (Exception e) {
										LOG("Window token Exception");
									}
								}
							}
							else
							{
								LOG("Could not exchange version info with device: socket exception" );					
								pendingRequest = 999;
								pendingRead = 999;
							}
							LOG( msg.obj.toString() );
							// These socket error texts also show the reset dialog, but only while
							// the adapter is on and the activity is running.
							if( msg.obj.toString().contains("Connection refused"))
							{
								LOG("Connection refused call BT");
								BluetoothAdapter mBluetoothAdapter1 = BluetoothAdapter.getDefaultAdapter();
								if (mBluetoothAdapter1 != null && mBluetoothAdapter1.isEnabled()) 
								{
									try {
										if (isActivityRunning)
											showDialog(31); // Reset Bluetooth...
									} catch (Exception e) {
										LOG("Window token Exception");
									}
								}
							}
							else if( msg.obj.toString().contains("Software caused connection abort"))
							{
								LOG("Software caused connection abort BT");
								BluetoothAdapter mBluetoothAdapter1 = BluetoothAdapter.getDefaultAdapter();
								if (mBluetoothAdapter1 != null && mBluetoothAdapter1.isEnabled()) 
								{
									try {
										if (isActivityRunning)
											showDialog(31); // Reset Bluetooth...
									} catch (Exception e) {
										LOG("Window token Exception");
									}
								}

							}
							else if( msg.obj.toString().contains("Device or resource busy"))
							{
								LOG("Device or resource busy call BT");
								BluetoothAdapter mBluetoothAdapter1 = BluetoothAdapter.getDefaultAdapter();
								if (mBluetoothAdapter1 != null && mBluetoothAdapter1.isEnabled()) 
								{
									try {
										if (isActivityRunning)
											showDialog(31); // Reset Bluetooth...
									} catch (Exception e) {
										LOG("Window token Exception");
									}
								}
							}
							linkDisconnect(handler);
							pendingRead = 999;
							pendingRequest = 999;
							LOG("socket exception when not already 999, setting pendingRead/Req = 999" );
						}
					}
					else if( msg.what == 25088 ){
						LOG("Socket timeout in fetching stream.....");
						// A stream timeout matters only while the camera is on. Playback stops,
						// and a new try (25188) is queued in 10 s.
						if( home_screen_device_name == null ||  camerastatus == null
								|| !camerastatus.equalsIgnoreCase("on") )
							return;
						try{

							if(mv!=null){				
								mv.stopPlayback();	
							}	
							// Removes any queued timeout so that only one retry is scheduled.
							handler.removeMessages(25088);	
							try{
								Message timeMsg = Message.obtain();
								timeMsg.what = 25188;	
								Long delay_timer = 10000L;// 10 sec
								if(handler != null)
								{
									handler.sendMessageDelayed( timeMsg, delay_timer );
								}
							}catch(NullPointerException e){
							}catch(Exception e){
							}
							Toast.makeText(mContext, mContext.getString(R.string.cant_contact_server), Toast.LENGTH_SHORT).show();
						}catch(NullPointerException ex){
							Log.v("SecuRemote ", " "+ex.getMessage());
						}catch(Exception e){
							Log.v("SecuRemote ", " "+e.getMessage());
						}

					}else if(msg.what == 25188 ){
						LOG("try to fetch new frame");
						if( home_screen_device_name == null ||   camerastatus == null
								|| !camerastatus.equalsIgnoreCase("on") )
							return;

						try{
							handler.removeMessages(25188);	
							if(mv!=null){
								mv.startPlayback(true);
							}
						}catch(NullPointerException ex){
							Log.e("SecuRemote null ", " "+ex.getMessage());
						}catch(Exception e){
							Log.e("SecuRemote ", " "+e.getMessage());
						}

					}
					else if( msg.what == MSG_TYPE_CHECK_STATUS )
					{
						LOG("send status query to device");				
						// Set before the query goes out, so that its reply is handled by the
						// checkstatus == 2 branch.
						checkstatus = 2;
						if( home_screen_device_mac != null )
						{
							deviceAdapter.open();
							DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
							deviceAdapter.close();

							// Assumes the home device is still in the database. A missing entry
							// makes di null.
							picked_name = di.getName();
							picked_address = di.getAddr();
							getDoorStatus(picked_name,picked_address);
						}
					}
					else if( msg.what == 2 )
					{	
						getEmailLater = false;
						counterquery = 0;

						LOG("your out of bluetooth range so your link are closed disconnected");							
					
						if( handler!=null && handler.hasMessages(MSG_TYPE_CHECK_STATUS))
							handler.removeMessages(MSG_TYPE_CHECK_STATUS);	
						isStoppressed = false;
						LOG("bt disconnect");
						if(checkstatus != -1){
							checkstatus = -1;
							try{
								stopSpin();
							}catch(NullPointerException e){
							}catch(Exception e){			
							}	    		
						}

					}
					else if ( msg.what == MSG_TYPE_ENABLE_BT  )
					{
						LOG( "Timer Expired: MSG_TYPE_ENABLE_BT" );    					
						isStoppressed = false;
						myToast("Re-enabling Bluetooth\u00ae...");
						SecuRemote.adapter.enable();
						try { dismissDialog(40); } catch( Exception e ) { }
					}

					else if ( msg.what == 25003  )
					{
						LOG( "Timer Expired: TIMEOUT_BTOPER" );    		
						counterquery = 0;
						cancelMostTimers();	
						isStoppressed=false;
						getEmailLater = false;
						linkDisconnect(handler);
						pendingRequest = 999;
						pendingRead = 999;			


						if (!gateway_paired ){ 	
							BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	    	
							if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) 
							{
								LOG("dialog reset bt");
								try {
									if (isActivityRunning)
										showDialog(31); // Reset Bluetooth...
								} catch (Exception e) {
									LOG("Window token Exception");
								}
							}
						}
					}

					else if ( msg.what == 25007)
					{	    			
						// 25007 is a server communication failure. It is shown only when a gateway
						// is paired.
						if( gateway_paired )
						{

							stopSpin();
							resetStatusWidget();
							showOKAlertMsg("Error", "Cannot communicate with Server, Please check your data connectivity."); 	    			
						}

					}
					else if ( msg.what == 25009)
					{	    			
						if( gateway_paired ){

							// gw_pending_operation is keyed by the op type (gat_status, 9). A
							// second status request is turned away while one is already recorded.
							if( gw_pending_operation!=null && gw_pending_operation.containsKey(gat_status)){ 

								runOnUiThread(new Runnable() {
									@Override
									public void run() {	

										if (Srgarage != null)
											Srgarage.dismiss();
										if (Srdoor != null) 
											Srdoor.dismiss();
										isOpt = true;
										LOG("please wait while request is already pending for same request in door unlock");
										Toast.makeText(mContext, "Please wait...", Toast.LENGTH_SHORT).show();
									}
								});	

								return;
							} 
							else{
								if( gw_pending_operation != null)
									gw_pending_operation.put(gat_status, home_screen_device_name);	

								gat_optype = gat_status;
								startSpin();	    	
								if( home_screen_device_name != null && home_screen_device_name.contains("GARAGE"))
									SrGarage_status_flag = true;
								else
									SrDoor_status_flag = true;
								new StatusUpdate().execute("");
							}

						}

					}
					else if ( msg.what == 25002  )
					{
						LOG( "Timer Expired: TIMEOUT_BTCONN" );    		
						cancelMostTimers();		
						isStoppressed = false;
						counterquery = 0;
						linkDisconnect(handler);
						pendingRequest = 999;
						pendingRead = 999;
						getEmailLater = false;
						if( handler!=null && handler.hasMessages(MSG_TYPE_CHECK_STATUS))
							handler.removeMessages(MSG_TYPE_CHECK_STATUS);	    	    		    
						LOG("BT reset due to connection time out problem");

						if( gateway_paired && checkstatus == 0)
						{
							checkstatus = -1;
							isSRGatwaypopuped =true;
							if( pendingGateActionStr != null &&  pendingGateActionStr.equalsIgnoreCase("open.") )		
								gw_garage_open();
							else if( pendingGateActionStr != null &&  pendingGateActionStr.equalsIgnoreCase("closed.") )
								gw_garage_close();
						}
						else if( gateway_paired ){
							if( isstatus ){
								isstatus = false;
								gat_optype = gat_status;
								startSpin();	    	
								if( home_screen_device_name != null && home_screen_device_name.contains("GARAGE"))
									SrGarage_status_flag = true;
								else
									SrDoor_status_flag = true;
								new StatusUpdate().execute("");
							}
							else
							{
								isSRGatwaypopuped =true;
								if( home_screen_device_name != null && home_screen_device_name.startsWith("DOOR-") ){
									if( mortise_open_pressed)
										gat_optype = gat_unlock;
									else
										gat_optype = gat_lock;
									startSpin();
									new authenticate().execute(home_screen_device_name);
								}

							}
						}
						else{
							BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();	    	
							if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) 
							{
								LOG("dialog reset bt");
								try {
									if (isActivityRunning)
										showDialog(31); // Reset Bluetooth...
								} catch (Exception e) {
									LOG("Window token Exception");
								}
							}	    
						}
					}
					else if ( msg.what == 25001  )
					{
						LOG( "Timer Expired: TIMEOUT_BTIDLE - dropping link" );    	
						cancelMostTimers();
						isStoppressed = false;

						stopSpin();
						linkDisconnect(handler);
						pendingRequest = 999;
						pendingRead = 999;
						refreshList();
						resetStatusWidget();
					}
					else if ( msg.what == MSG_TYPE_DOQUERY  )
					{
						LOG( "Timer Expired: MSG_TYPE_DOQUERY" );    	    				
						cancelMostTimers();

						door_status_triggered = true;
						LOG("Timer expired: get door status");


						// The periodic status query is skipped while any other request or reply is
						// pending.
						if( pendingRequest == 999 && pendingRead == 999 )
						{
							getDoorStatus(selected_name,selected_addr);
						}
						else
						{
							LOG("Skipping door status - another operation in progress: req: " + pendingRequest + " - read: " + pendingRead );	    	    		
						}
					}	
					else if ( msg.what == MSG_TYPE_CHECK_ONLINE  )
					{
						LOG( "Timer Expired: MSG_TYPE_CHECK_ONLINE" );
						LOG("region monitoring"+LocationService.isRegionMonitoring);
						// The online check is skipped while region monitoring or a notification is
						// active, but it is always rescheduled.
						if( !LocationService.isRegionMonitoring &&!LocationService.isshownotification )
							verifyOnlineSupport();

						sendDelayedCheckOnline();
					}
					else if ( msg.what == MSG_TYPE_RESET_ONLINE_TIMER  )
					{
						if (LocationService.isRegionMonitoring) { //if online validation device exist
							if (handler!=null && handler.hasMessages(MSG_TYPE_CHECK_ONLINE)) {
								LOG("Online timer remvoed and will reset again");
								handler.removeMessages(MSG_TYPE_CHECK_ONLINE);
							}
							sendDelayedCheckOnline();
						}
					}	
					else if ( msg.what == MSG_TYPE_DIALOG_PROGRESS_DIALOG  )
					{
						LOG( "Timer Expired: dialog progress" );									
						// msg.obj is a Float fraction. For example, 0.42 becomes 42. At 1.0 or
						// above the dialog is dismissed.
						float tt = (Float) msg.obj * 100;
						int ttt = (int) tt;
						progressDialog.setProgress( ttt  );	  
						if( tt >= 100 ){	  		
							try { dismissDialog(MSG_TYPE_DIALOG_PROGRESS_DIALOG ); } catch( Exception e ) { }
						}									
					}
					else if ( msg.what == MSG_TYPE_CHECK_ONLINE_GW  )
					{
						LOG( "ALREADY EXIST: THIS REQUEST ALREADY ADDED ON SERVER" );    	    				
						cancelMostTimers();
						isStoppressed=false;
						stopSpin();
						linkDisconnect(handler);
						pendingRequest = 999;
						pendingRead = 999;
						refreshList();
						resetStatusWidget();
						showOKAlertMsg("Gateway","Request is already added to server and will be process by gateway in next query interval."); 
					}else if(msg.what == 1234 ){
						LOG( "status of monitoring inside the 1234 handler "+LocationService.isRegionMonitoring);
					}
					else if( msg.what == 25099 ){
						LOG( "error :get wrong status" );  
						String state = "unknown";
						changeStatusWidget(state);
						pendingRequest = 999;
						pendingRead = 999;	  		
					}
					else if( msg.what == 25006 ){
						LOG( "error in inst error" );  
						isOpt = false;
						if (!isFinishing()) {	
							stopSpin();
							showOKAlertMsg("Error", OnlineComm.error_msg);
						}
						handler.removeMessages(25006);
						pendingRequest = 999;
						pendingRead = 999;	  		
					}else if( msg.what == 25005){
						LOG( "error in server timer out" );  			
						stopSpin();
						resetStatusWidget();
						dlg_GW_error("Error", "Cannot complete this operation. Please check data connectivity between SR device and SRO.\n" );
						handler.removeMessages(25005);
						pendingRequest = 999;
						pendingRead = 999;	  		
					}else if( msg.what == 25004){
						handler.removeMessages(25004);
						isOpt = false;
						showonlinestatus();
						pendingRequest = 999;
						pendingRead = 999;	  		
					}else if( msg.what == StatusUpdate ){
						LOG( "Request send to SRO" );			
						handler.removeMessages( StatusUpdate );

						// Both flags false means the server request did not go through. Otherwise
						// the flags are cleared here so the next request starts clean.
						if( !SrGarage_status_flag && !SrDoor_status_flag ){					
							isOpt = false;

							if (Srgarage != null)
								Srgarage.dismiss();
							showOKAlertMsg("Error", OnlineComm.error_msg); 
							stopSpin();
							refreshList();
							resetStatusWidget();
						}
						else
						{
							SrGarage_status_flag = false;
							SrDoor_status_flag = false;

							if (Srgarage != null)
								Srgarage.dismiss();
							if (Srdoor != null) 
								Srdoor.dismiss();
							try{
								stopSpin();
								resetStatusWidget();
								startSpin();		    	  				    
							}
							catch(Exception e){}				
							Toast.makeText(SecuRemote.this, "Request was sent to the SRO server successfully. Please wait as this operation will require a few seconds to complete", Toast.LENGTH_SHORT).show();
						}
					}
					else if( msg.what == 25010 ){
						if(SecuRemote.this.gps!=null && SecuRemote.this.gps.isRunning()){
							SecuRemote.this.gps.stopGPS();
						}
						try{  dismissDialog( 45 ); } catch( IllegalArgumentException e ) { } catch( Exception e ) { }
						if( home_screen_device_name != null && home_screen_device_name.startsWith("RAS") )	        
							SecuRemote.this.displayMessage( "Set Location","Cannot get location using GPS. Please try again using menu option Settings->Set Location"  );
						else
							SecuRemote.this.displayMessage( "Set Location","Cannot get location using GPS. Please try again using menu option Settings->SR Gateway->Set Location"  );

					}else if( msg.what == 25011 ){
						try{  dismissDialog( 46 ); } catch( IllegalArgumentException e ) { } catch( Exception e ) { }
						shownetworknotification("Set Location","Cannot get current location using GPS. Please try again using menu option Settings->SR Gateway->Set Location."  );

					}else{
						LOG("you need to close the socket");
					}

				}
			}
		}
	};
	/**
	 * Opens the user editor or queries the door for the tapped list entry.
	 */
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			try{
				if(d!=null)
					d.dismiss();
			}catch(Exception e){}

			String info = ((TextView) v).getText().toString();
			info = info.trim();

			// "No Devices" is the placeholder entry and is ignored.
			if( !info.equals("No Devices") )
			{
				// Used when the alias has no database entry, so the zero address is passed on.
				String address = "00:00:00:00:00:00";
				deviceAdapter.open();
				// the list entry holds the device alias on its first line
				int pos = info.indexOf('\n');
				// Each entry must contain a newline, with the alias on the first line. Without
				// one, indexOf gives -1 and substring throws.
				String info2 = info.substring(0,pos);
				DeviceInfo di = deviceAdapter.getEntryByAlias(info2);
				deviceAdapter.close();

				if( di != null  )
				{
					address = di.getAddr();
				}
				else
					LOG("No mac address found for door "+ info);

				selected_addr =address;

				if(lv_click_is_user)
				{
					launch_edit_users(info2,address );

				} else if (lv_click_is_query) {// garage door
					getDoorStatus(info2,address);
				}
			}

		}
	};	
	/**
	 * One-shot network location listener. The first fix unregisters it, cancels the 25011 timeout
	 * and adds the proximity region.
	 */
	LocationListener myNWListener = new LocationListener() {                       
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onLocationChanged(Location loc1) {
			if (lManager == null)
				lManager = (LocationManager) SecuRemote.currentActivityContext
				.getSystemService(Context.LOCATION_SERVICE);

			// Removed before the proximity is added, so a second fix cannot add the region again.
			lManager.removeUpdates(this);
			SecuRemote.LOG("listener removed ");
			if( handler != null && handler.hasMessages(25011)){
				handler.removeMessages(25011);
			}
			AddProxmity(loc1.getLatitude(), loc1.getLongitude());

			try{  dismissDialog( 46 ); } catch( IllegalArgumentException e ) { } catch( Exception e ) { }
		}                               
	};                    
}
