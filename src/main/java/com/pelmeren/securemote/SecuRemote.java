package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View.OnClickListener;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.data.MjpegForceFetcher;
import com.pelmeren.securemote.data.MjpegInputStream;
import com.pelmeren.securemote.data.MjpegView;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import com.pelmeren.securemote.geofence.MainGeofence;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Activity for the home screen. Its many static fields carry device, user and operation state
 * shared with other screens and services, so changes here affect those callers as well.
 *
 * Main screen of the app. Its handler is the single entry point for Bluetooth link events and
 * timers. A request number moves from pendingRequest to pendingRead once the link is up, and the
 * reply is routed by pendingRead.
 *
 * Most state lives in public static fields. Other classes read and write it directly, and it
 * outlives any single instance of this activity.
 *
 * Much of the state is static, so the static timer helpers and resetBT can reach it without an
 * activity instance.
 *
 * Suppresses lint warnings for API 18 calls, such as Bluetooth LE. It does not guard against those
 * calls at runtime on older devices.
 * JELLY_BEAN_MR2 is API 18, the first Android level with the BluetoothGatt LE API this class
 * calls.
 */
@TargetApi(18)
public class SecuRemote extends Activity implements IGPSActivity {
	private PendingIntent _pendingInt;
	/**
	 * Static state here lives as long as the process, not this activity, so it survives activity
	 * recreation and is shared with other activities.
	 *
	 * Device actor the broadcast handlers act on. It is static, so every handler here reads
	 * whichever device was set last.
	 *
	 * Most state is static, so it belongs to the class and outlives any one SecuRemote instance. A
	 * recreated activity sees the previous values.
	 *
	 * Connection and request state is static so the static getDoorStatus and other classes reach
	 * the same values.
	 */
	public static PelmerenDeviceActor BDA;
	public static boolean isEnterFirst = false;
	public static boolean code_accepted = false;
	public static boolean SrGarage_status_flag = false;
	public static boolean SrDoor_status_flag = false;
	public static boolean isActivityRunning = false;
	public static String admin_phn_number = "";
	public static Context locContext = null;
	/**
	 * Replaced on every operation, so the header time and key always belong to the latest request.
	 */
	public static ISSRequestLib lib;
	/**
	 * Shared across the whole process; every operate method assumes it is already set before it is
	 * called.
	 */
	public static ConnectionWrapper conWrapper;
	public static String status = "0";
	public static boolean isOpt = false;
	public static boolean isVideorunn = false;
	// for logging
	static String TAG = "SecuRemote";
	public static boolean query_location_flag = false;
	
	public static Boolean useBT = true;
	static BTDeviceType btdeviceType;
	public static BluetoothAdapter adapter = null;
	public static final int REQUEST_ENABLE_BT = 2;
	static Boolean first_time = true;
	/**
	 * Boolean wrappers are used throughout, so comparisons with == on these fields compare
	 * references rather than values.
	 */
	static Boolean persistentBT = true;
	static Boolean force_admin_change = false;
	static Boolean reset_bt = false;
	public static Boolean do_it = false;
	static Boolean show_addl_info = true;
	public static Boolean is_tablet = false;
	public static Boolean abort = false;
	public static String abort_reason = "";
	public static Boolean isExitingPairing = false;
	public static String tablet_phone_num = "unset";
	/**
	 * Every button copies these into picked_* or selected_* at tap time, so a change of home
	 * device applies to the next tap.
	 */
	public static String home_screen_device_mac = "";
	//this will be home screen device name.
	public static String home_screen_device_name = "";
	public static String home_screen_device_alias = "";
	static Boolean home_screen_device_changed = true;
	static String myVersion = "1.0.0";
	static String protocol = "1.3";
	public static String userAuthkey; 
	public static String online_key;
	public static String online_key_64;
	public static byte[] online_key_bytes;
	public static Integer online_key_mins;
	public static boolean getEmailLater;
	public static String secure_key_base64 = "0";
	static String phone_num = null;
	static String phone_num_online = "";
	/**
	 * Last known app version, compared against the installed version to detect upgrades.
	 */
	static String old_version = "2.2.12";
	public static String device_version = "1.0.0";
	// Normal Operation is in Direct Mode
	static String operating_mode = "direct";
	static String phoneModel = "unknown";
	public static Boolean need_to_send_version_to_board = false;
	static Boolean need_to_send_datetime_to_board = false;
	public static MyDBAdapter dbAdapter = null;
	public static DeviceDBAdapter deviceAdapter = null;
	/**
	 * Static and shared by all instances. It must be assigned before setHomeLayout runs, since it
	 * is used without a null check.
	 */
	static CameraDBAdapter camdbAdapter = null;
	static KeyDBAdapter keyAdapter = null;
	private securemoteapp appStorage;
	private BleDbHelper dbhelper;
	static String masterpassword = "<MASTER_PASSWORD>";
	static String cached_admin_passwd = "";
	static OnlineComm online = null;
	public static Boolean online_active = false;
	public static boolean isStoppressed = false;
	// mac address of board as string
	// String with MAC address for current door
	static String address = null;
	static String name = "";
	// selected user passwd
	public static String user_passwd = "1234";
	public static Class currentActivity = SecuRemote.class;
	public static Activity currentActivityContext = null;
	public static Boolean btConnected = false;
	public static Boolean doing_query = false;
	public static Boolean board_supports_version_exchange = false;
	
	/**
	 * Both start at 999, which lies outside every REQUEST_ code defined here.
	 *
	 * 999 means no request is waiting; -1 in pendingRequest means connect only and send nothing.
	 * Every handler path that finishes or aborts an operation sets both fields back to 999.
	 *
	 * 999 means no Bluetooth request or read is in progress. 888 means a background disconnect is
	 * running. Menu actions proceed only when both are 999, so key input is ignored until the
	 * disconnect task finishes.
	 *
	 * 999 marks no pending request. accept() refuses input unless both this and pendingRead are
	 * 999.
	 *
	 * 999 means no specific request or read is pending.
	 *
	 * 999 is the value both fields start with and are reset to once an operation finishes or is
	 * abandoned.
	 *
	 * 999 means idle; -1 in pendingRequest means an early connection is in progress, and a
	 * pendingRead of -1 blocks a new connect.
	 */
	// 999 means no request / read is pending
	// general or pending request
	// contains a pending request to be made
	// Codes for Pending operations
	public static int pendingRequest = 999;
	// last read - for post processing
	// response
	// contains a pending request that has completed writing, and is waiting to be read back
	public static int pendingRead = 999;
	static int MSG_TYPE_DIALOG_PROGRESS_DIALOG = 25;
	static int MSG_TYPE_CHECK_ONLINE = 3320;
	static int MSG_TYPE_DOQUERY = 3322;
	static int MSG_TYPE_ENABLE_BT = 3325;
	static int MSG_TYPE_CHECK_ONLINE_GW = 3327;
	static int MSG_TYPE_RESET_ONLINE_TIMER = 3380;
	
	/**
	 * The handler message that is removed whenever a pending garage action is reversed.
	 */
	static int MSG_TYPE_CHECK_STATUS = 3336;
	
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";
	public static String EXTRA_DEVICE_LOGICAL_NAME = "logicalName";
	public static String EXTRA_SKIP_PAIRED_USER = "skiped_user";
	// the MAC address of the selected device
	public static String selected_name = null;
	public static String selected_addr = null;
	//this is the last one selected (more or less)
	public static BluetoothDevice selected_device = null;

	static ProgressDialog progressDialog = null;
	static String ISSKEYPREFS = "ISSKEY-prefs";
	public static Boolean discovery_skip_paired = false;
	static Boolean debug = true;
	// shows log messages in debug/test mode
	public static Boolean superDebug = false;
	static Boolean use_sdp = true;
	static final int ConnectionProblem = 25007;

	static final int ACCESS_TYPE_UNLIMITED = 1;
	static final int ACCESS_TYPE_TEMPORARY = 2;
	static final int ACCESS_TYPE_ONLINE = 3;
	static final int ACCESS_TYPE_UNLIMITED_NOTIF = 4;
	static final int ACCESS_TYPE_TEMPORARY_NOTIF = 5;

	static final int MSG_NOTIFY_CLIENT = 25010;
	static final int MSG_NETWORK_NOTIFY = 25011;
	
	public static final int UI_LENGTH = 68;
	
	static final int REQUEST_SPLASH = 10;
	static final int REQUEST_WELCOME = 11;
	static final int REQUEST_USERS = 12;
	static final int REQUEST_HOME = 12;
	static final int REQUEST_SETTINGS = 13;
	static final int REQUEST_RENAME = 14;
	static final int REQUEST_HOME_DEVICE = 15;
	static final int REQUEST_LOCK_SETTINGS = 16;
	static final int REQUEST_PAIRING_DISCOVERY = 7;
	static final int REQUEST_PAIRING_SETUP = 8;
	static final int REQUEST_WELCOME_BACK = 78;
	static final int REQUEST_HELP_TOPIC = 14;
	
	static final int REQUEST_DELETE = 36;
	static final int REQUEST_SETTINGS_PICK = 37;
	
	static final int REQUEST_LED_SCHEDULE = 38;
	static final int REQUEST_LED_DATETIME = 39;
	static final int REQUEST_HELP = 66;

	public static int set_batt = 0;
	public static int set_audio = 0;
	public static int set_autolock = 0;
	public static int set_locktype = 0;
	public static int set_batttype = 0;
	public static int set_pwrmode = 1;
	public static int set_gatetype = 1;
	/**
	 * Default LED brightness is 50 percent until the seek bar reports a value.
	 */
	public static int set_led_pct = 50;
	public static int set_led_power = 1;
	/**
	 * Fixed sizes of 12 and 5 bytes. Code that fills or sends these arrays must keep those
	 * lengths.
	 */
	public static byte[] set_led_schedule = new byte[12];
	public static byte[] set_led_datetime = new byte[5];
	public static Boolean editingWeekday = true;
	public static String pendingInstid = null;
	public static boolean isGatewayStatus = false;
	public static String pref_dev_number = null;

	// Gateway operation codes
	/**
	 * gat_optype holds the current operation and is set to gat_status, gat_unlock or gat_lock
	 * before a request starts.
	 */
	public static int gat_optype = 0;
	/**
	 * gat_optype starts at 0, which is the same value as gat_inBTrange.
	 */
	public static int gat_inBTrange = 0;
	/**
	 * Instruction codes matched against the values in DeviceDBAdapter.gat_instHash when pending
	 * gateway instructions are purged in onDestroy.
	 *
	 * These codes 1, 2, 3, 4 and 9 are the values matched against gat_instHash entries when pending
	 * gateway instructions are purged.
	 */
	public static int gat_open = 1;
	public static int gat_close = 2;
	public static int gat_unlock = 3;
	public static int gat_lock = 4;
	public static int gat_status = 9;
	public static boolean gateway_paired = false;

	public static String btpin = null;
	public static int status_online = 0;
	public static int gw_opt_status = 0;

	public static Boolean isSRGatwaypopuped = false;
	public static Boolean GW_thread = false;

	public static Boolean isSecuRemoteRunning = false;
	public static String gw_device_serial = "";
	public static boolean GW_op_ = false;
	public static boolean GW_status_ = false;
	public static boolean isstatus = false;
	/**
	 * The keys are gat_open or gat_close. The values are the home device name at the time of the
	 * request.
	 *
	 * Keys are operation types such as gat_open and gat_close; onlineAuthOK refuses a new request
	 * while either key is present.
	 */
	public static Hashtable gw_pending_operation = new Hashtable();
	/**
	 * -1 means no status check is running. 0 means a status query before an operation, 1 means the
	 * operation succeeded and a follow-up check should be scheduled, and 2 means the scheduled
	 * follow-up query is running.
	 */
	public static int checkstatus = -1;
	public static String classic_serialNumber ="";
	
	// parameters for connection to camera
	public static String cameraAddress = "0.0.0.0";
	public static String cameraPort = "1000";
	public static String cameraUserName = "admin";
	public static String cameraPassword = null;
	public static String cameraDoor = "https://gateway.example/MobileInterface/Communication/MessageHandler";
	public static String cameraPath = "videostream.cgi";
	public static boolean forceFetch = false;
	public static String cameraType = "0";
	public static String camerastatus = "off"; 
	public static String cameraModel = "0";
	public static String cameraMName = "FI9999";
	public static String cameraTName = "Foscam";
	public static String BLEAdminPass = "1234";
	public static String adminName = "ADMIN";
	/**
	 * Matched with startsWith, so "20.3" and "200" both count as this version, but the default
	 * "1.0.0" does not. A match changes the user lookup to use owner_code instead of phone_num.
	 *
	 * Compared as a prefix of device_version, so any version starting with "20" selects the
	 * owner_code header instead of phone_num.
	 */
	public static String GURDIAN_GARAGE_VERSION = "20";
	/**
	 * Used as the invite code when reading option bytes for non-RAS devices.
	 */
	public static String owner_code = "AAAAAAA";
	public static String userreccount = "0";
	// device type to be passed through intent
	// device types, including gurdian devices
	public static enum BTDeviceType {classic,ble,Guridanclassic,Gurdianble};
	public static OwnerUserSetting owneruser = null;
	/**
	 * Counts follow-up status re-queries for boards whose version starts with "19" or
	 * GURDIAN_GARAGE_VERSION. After two re-queries it is reset to 0 and the operation is reported
	 * as failed.
	 */
	static int counterquery = 0;
	
	/**
	 * Starts as null, not as an empty table.
	 *
	 * Actors keyed by home-screen device name. Filled on ACTION_PAIR and used as the fallback list
	 * to close on ACTION_DISCONNECTTIMER.
	 */
	public static Hashtable<String, PelmerenDeviceActor> bdahas = null;
	public static String userPin = "false";
	public static boolean ispairskipuser = false;
	public static String security_token = null;
	
	public static boolean isgatewaybool = false;
	
	public static final int CAM_FREAME_TIMEOUT = 25088;
	public static final int CAM_FREAME_FETCH = 25188;

	public static int count = 0;
	static final int GW_SERVER_TIMEOUT = 25005;
	static final int GW_SHOW_STATUS = 25004;
	static final int GW_SHOW_GATEWAY = 25009;
	static final int GW_INST_ERROR = 25006;
	static final int GW_FAILED_STATUS = 25099;
	static final int GW_STATUS_UPDATE = 25008;
	/**
	 * Timeout and status message codes sit in the 25001 to 25099 range so they stay apart from the
	 * small dialog and request codes.
	 */
	static final int TIMEOUT_BTIDLE = 25001;
	static final int TIMEOUT_BTCONN = 25002;
	static final int TIMEOUT_BTOPER = 25003;
	static final int DISCONNECT_IN_PROGRESS = 888;

	/**
	 * Same value as MSG_TYPE_DIALOG_PROGRESS_DIALOG, so the two can be used in place of each
	 * other.
	 */
	static final int DIALOG_PROGRESS_DIALOG = 25;
	static final int DIALOG_CHECK_PAIRING = 20;
	static final int DIALOG_ACTIVATING_DOOR = 30;
	static final int DIALOG_PLEASE_WAIT = 40;
	static final int DIALOG_AUTH_FAIL = 23;
	static final int DIALOG_RESET_BT = 31;
	static final int DIALOG_CHECK_DOORSTATUS = 32;
	static final int DIALOG_ONLINE_AUTH = 33;
	static final int DIALOG_OPEN_OR_CLOSE = 34;
	static final int DIALOG_NOT_ACTIVATED = 35;
	
	static final int DIALOG_PROGRESS_LOCATION=45;
	static final int DIALOG_PROGRESS_NW_LOCATION=46;
	
	LocationManager lManager;
	
	
	TextView mTitle;
	MainGeofence maingeofence;
	
	String show_status;
	String aliasname;
	EditText edtcode;
	
	public ImageView btnStatus, btnlock , btnunlock;
	
	
	Dialog Srgarage = null;
	Dialog Srdoor = null;
	TextView tv_word1 = null;	
	/**
	 * Holds this activity itself. The field is assigned at construction, before onCreate runs.
	 *
	 * Taken at construction, so it always refers to this activity.
	 *
	 * mContext is this activity. Dialogs built with it are tied to this activity's window.
	 */
	Context mContext = this;
	
	Boolean pendingLedWasSave = false;
	Boolean pendingLedWasDateTime = false;
	Boolean lv_click_is_query = false;
	Boolean lv_click_is_user = false;
	Boolean load_prefs_first_time = true;
	Boolean door_status_triggered = false;
	Boolean mb_is_spinning = false;
	Boolean mortise_open_pressed = false;
	String please_wait_msg = "Please Wait";
	
	/**
	 * Starts at 999, the same initial value used for pendingRequest and pendingRead.
	 */
	int pendingGateAction = 999;
	String next_door = "";
	String next_addr = "";
	Boolean next_is_online = false;
	String status_update_result = "";
	
	
	/**
	 * Last five volume-key releases in arrival order, index 4 newest. Slots start and are reset to
	 * 0, which is KEYCODE_UNKNOWN, so a cleared slot never matches a volume key and a pattern can
	 * only fire after enough fresh presses.
	 */
	int[] keycodes =  new int[5];
	int gDeviceCount = 0;
	
	String debugText = "";
	
	ListView newDevicesListView = null;
	ListView queryDevicesListView = null;
	private ArrayAdapter<String> mQueryDevicesArrayAdapter;
	BluetoothDevice device = null;
	
	

	Animation anim = null;
	
	String logicalName = null;
	// device picked for the current operation
	String picked_address =  null;
	String picked_name = null;
	Dialog d = null;
	GPS gps = null;
	Boolean btnUnlockActive = false;
	Boolean btnAuthActive = false;
	Dialog activatingDialog = null;
	AlertDialog.Builder builder = null;
	AlertDialog alert = null;
	
	Dialog authfail = null;
	Dialog resetbt = null;
	
	Menu slMenu = null;
	
	public CountDownTimer connectionTimer;
	
	Boolean last_door_is_online = false;
	// only for Gateway
	private DeviceInfo pending_di = null;
	/**
	 * Status strings carry a trailing period, so any comparison against them has to include it.
	 *
	 * The default statuses keep their trailing period, since stopSpin passes them to
	 * changeStatusWidget as they are.
	 */
	private String last_door_status = "closed.";
	private String last_lock_status = "locked.";
	// var to keep up with async gate operations (open, close, get status, etc.)
	String pendingGateActionStr = "none";
	/**
	 * Same trailing-period form as the door and lock status strings.
	 */
	// on/off state of the pending LED operation
	String pendingLedOnOff = "on.";
	Dialog dlg = null;
	public MjpegView mv = null;
	VideoStreamStarterAsyncTask videotask = null;
	
	boolean isenablegps = false;

	Toast toast = null;
	boolean dodismiss = false;
	EditText code = null;

	// Keeps the LED brightness percentage in sync with the seek bar
	private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		// fromUser is ignored, so a setProgress call from code also overwrites set_led_pct and the
		// label, not only a drag.
		public void onProgressChanged(SeekBar seekBar, int progress,
                                    boolean fromUser) {
			TextView led_pct = (TextView)findViewById(R.id.led_pct);
			SeekBar seekbar = (SeekBar)findViewById(R.id.seekbar);
			// The progress is read from the view looked up by id, not from the seekBar argument.
			// If that view is absent nothing changes, but led_pct is assumed present whenever the
			// seek bar is.
			if (seekbar != null) {
				// For example, progress 75 stores 75 and shows "75%".
				set_led_pct = seekbar.getProgress();
				led_pct.setText(set_led_pct+"%");
			}
		}
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

	};
	
	

	// Listens for Bluetooth adapter state changes and re-enables the
	// adapter after a reset
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Other actions delivered to this receiver fall through with no effect.
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				// Only an adapter that reports itself disabled is handled; broadcasts that arrive
				// while it is enabled are ignored.
				if (!adapter.isEnabled()) {
					// reset_bt marks a deliberate reset. Without it, an adapter the user turned
					// off is left off and only logged.
					if (reset_bt) {
						// The flag is cleared before the re-enable is scheduled, so a later
						// state-change broadcast while the adapter is still off only logs and does
						// not schedule a second re-enable.
						reset_bt = false;
						LOG("Re-enabling the Bluetooth\u00AE adapter in 15 secs...");
						// Waits 15 seconds before turning the adapter back on rather than
						// re-enabling it inside the broadcast.
						enableBtInSecs(15);
					} else {
						LOG("BT adapter changed state.");
					}
				}
			}
		}
	};

	/**
	 * Sends the device/user/email triple off the UI thread. Arguments must come in the order
	 * serial, user name, email. The result is only logged and never retried.
	 */
	private class OnlineNotify extends AsyncTask<String, Integer, Boolean> {
		@Override
		protected Boolean doInBackground(String... arg0) {
			String devicename = arg0[0];
			String username = arg0[1];
			String email = arg0[2];
			return online.notification(devicename, username, email);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result == true) {
				LOG("Status send to server");
			} else
				LOG("Status failed to server");
		}
	}

    /**
     * The task is static, so it holds no reference to the activity, and it only touches the static
     * connection and flags.
     *
     * With no wrapper there is nothing to disconnect, but the task still reports success.
     * doInBackground always returns true, so the pending codes are always reset after a
     * disconnect attempt.
     */
    private static class bgDisconnectTask extends AsyncTask<String, Integer, Boolean> 
    {
      
      @Override
      protected Boolean doInBackground(String... strings) 
      {
    	  if (conWrapper != null)
    	  {
    		  conWrapper.disconnect();
    	  }
    	  return true;
      }
            
      @Override
      protected void onPostExecute(Boolean result) 
      {
    	  // onPostExecute runs on the UI thread, so the flags go back to 999 on the same thread
    	  // that checks them in onOptionsItemSelected.
    	  if (result)
    	  {
    		  if (superDebug)
    		  {
    			  LOG("bgDisconnectTask: finished. Setting pendingRead/pendingRequest = 999 in bgDisconnectTask::onPostExecute");		
    		  }  
    		  pendingRequest=999;
    		  pendingRead=999;
    	  }
      }
    }

	/**
     * Sends a status update about a device operation to the server in the background.
     *
     * The arguments must arrive in the order device name, operation, result.
     */
	private class bgUpdateStatus extends AsyncTask<String, Integer, Boolean>
	{
		protected Boolean doInBackground(String... params)
		{
			String devicename = params[0];
			String operation = params[1];
			String opertion_result = params[2];

			return online.statusUpdate(devicename, operation, opertion_result);
		}

		protected void onPostExecute(Boolean result)
		{
			if (result)
				LOG("Status send to server");
			else 
				LOG("Status failed to server");
		}
	}

   private class VideoStreamStarterAsyncTask extends AsyncTask<String, Void, String>
   {
      
      private Context mContext;
      boolean isvideotaskrunning = true;
      
      public VideoStreamStarterAsyncTask(Context c)
      {
         mContext = c;
      }
      
      @Override
      protected void onPreExecute()
      {
         super.onPreExecute();
      }
      
      private void pullVideoStream()
      {
         getCamparameter();
         String completeURL = "http://" + cameraAddress + ":" + cameraPort + "/" + cameraPath;
         
         // forceFetch is read once, so a change made during setup cannot mix the two modes.
         boolean shouldForceFetch = forceFetch;
         
         StrictMode.ThreadPolicy policy =
               new StrictMode.ThreadPolicy.Builder().permitAll().build();
         StrictMode.setThreadPolicy(policy);
         try
         {
            if (!isCancelled())
            {
               mv.init(mContext, true);
               if (shouldForceFetch)
               {
                  mv.forceFramePull = true;
                  MjpegForceFetcher fetcher =
                        new MjpegForceFetcher(completeURL, cameraUserName, cameraPassword);
                  mv.setForceFetcher(fetcher);
                  Log.v("SR", "Force Fetcher");
               }
               else
               {
                  mv.forceFramePull = false;
                  Log.v("SR", "Streaming");
                  
                  MjpegInputStream inputStream =
                        MjpegInputStream.read(completeURL, cameraUserName, cameraPassword);
                  // On a null stream, the source, display mode and fps settings are all skipped
                  // and only a toast is shown.
                  if (inputStream == null)
                  {
                     runOnUiThread(new Runnable()
                     {
                        
                        @Override
                        public void run()
                        {
                           Toast.makeText(mContext,
                                 mContext.getString(R.string.cant_contact_server),
                                 Toast.LENGTH_LONG).show();
                           
                        }
                     });
                     return;
                  }
                  
                  mv.setSource(inputStream);
               }
               mv.setDisplayMode(4);
               mv.showFps(false);
            }
            
         }
         catch (NullPointerException ex)
         {
            
         }
         catch (Exception ex)
         {
            
         }
      }
      
      protected void onCancelled()
      {
         isvideotaskrunning = false;
         if (videotask != null)
            videotask.cancel(true);
      }
      
      @Override
      protected String doInBackground(String... params)
      {
         // The flag is checked only before the pull starts. A cancel arriving later does not stop
         // pullVideoStream midway.
         if (isvideotaskrunning)
         {
            pullVideoStream();
         }
         return "";
      }
      
      @Override
      protected void onPostExecute(String result)
      {
         if (isCancelled())
         {
            
         }
      }
      
   }

   private class AcceptInviteCode extends AsyncTask<String, String, String>
   {
     
      @Override
      protected String doInBackground(String... arg0)
      {
         String onlineinvitecode = arg0[0];
         String username = arg0[1];
         // While the invitation is in flight, both pending codes are 3. Success and failure both
         // return them to 999, which every completion path here uses to mark nothing pending.
         pendingRequest = 3;
         pendingRead = 3;
         return online.acceptInvitation(onlineinvitecode, username);
      }
      
      @Override
      protected void onPostExecute(String result)
      {
        // The server reply counts as success only if it is the text "true", in any letter case. A
        // null reply counts as failure.
        if (result != null && result.equalsIgnoreCase("true"))
        {
           // The spinner is stopped here only when no gateway is paired.
           if(gateway_paired == false)
              stopSpin();
           code_accepted=false;
           pendingRequest = 999;
           pendingRead = 999;
           showOKAlertMsg("Account Activation", "Your account has been activated to server successfully.");
        }
        else
        {
           if(gateway_paired == false)
              stopSpin();
           pendingRequest = 999;
           pendingRead = 999;
           showOKAlertMsg("Error", "Invalid Invite code");
           code_accepted=true;
        }
      }
      
   }

   class AuthenticateTask extends AsyncTask<String, Integer, Boolean>
   {
      @Override
      protected Boolean doInBackground(String... strings)
      {
         String devName = strings[0];
         return OnlineComm.authenticate(devName);
      }
      
      @Override
      protected void onPostExecute(Boolean result)
      {
         if (result)
         {
            runOnUiThread(new Runnable()
            {
               
               @Override
               public void run()
               {
                  try
                  {
                     // The spinner is stopped and restarted around the status reset, so it keeps
                     // turning while the server request completes.
                     stopSpin();
                     resetStatusWidget();
                     startSpin();
                  }
                  catch (Exception e)
                  {
                     
                  }
                  Toast.makeText(
                        SecuRemote.this,
                        "Request was sent to the SRO server successfully. Please wait as this operation will require a few seconds to complete" 
                        ,Toast.LENGTH_SHORT).show();
                  
               }
            });
         }
         else
         {
            SecuRemote.isOpt = false;
            // onPostExecute already runs on the UI thread, so this runnable runs at once. The
            // pending state is cleared and the error alert shown before stopSpin, refreshList and
            // resetStatusWidget below.
            runOnUiThread(new Runnable()
            {
               @Override
               public void run()
               {
                 
                  pendingRequest = 999;
                  pendingRead = 999;
                  if(gw_pending_operation!=null && gw_pending_operation.size() > 0){
                     gw_pending_operation.clear();
                     // The table is cleared and then replaced with a fresh one. A new, empty table
                     // is in place only when the old one held entries.
                     gw_pending_operation = new Hashtable();
                  }
                  if (DeviceDBAdapter.gat_instHash != null
                        && DeviceDBAdapter.gat_instHash.size() > 0) {
                     // Hashtable.contains tests values, not keys. The scan below runs only if some
                     // pending entry holds one of the gate codes 1, 2, 3, 4 or 9.
                     if (DeviceDBAdapter.gat_instHash.contains(SecuRemote.gat_status)
                           || DeviceDBAdapter.gat_instHash
                           .contains(SecuRemote.gat_open)
                           || DeviceDBAdapter.gat_instHash
                           .contains(SecuRemote.gat_close)
                           || DeviceDBAdapter.gat_instHash
                           .contains(SecuRemote.gat_unlock)
                           || DeviceDBAdapter.gat_instHash
                           .contains(SecuRemote.gat_lock)) {
                        Enumeration dev = DeviceDBAdapter.gat_instHash
                              .keys();
                        // The adapter is opened once around the whole loop because removeEntry_GW
                        // touches the database for each matching key.
                        deviceAdapter.open();
                        while (dev.hasMoreElements()) {
                           Object key = dev.nextElement();
                           Object value = DeviceDBAdapter.gat_instHash
                                 .get(key);
                           // Each key is removed before its value is checked. An entry whose value
                           // is not a gate code is dropped from gat_instHash too, but only
                           // gate-code entries also lose their database row.
                           DeviceDBAdapter.gat_instHash.remove(key);
                           // The value is parsed from its string form, so it can be stored as an
                           // Integer or as a numeric String. A non-numeric value throws
                           // NumberFormatException.
                           if (Integer.valueOf(String
                                 .valueOf(value)) == SecuRemote.gat_open
                                 || Integer.valueOf(String
                                 .valueOf(value)) == SecuRemote.gat_close
                                 || Integer.valueOf(String
                                 .valueOf(value)) == SecuRemote.gat_unlock
                                 || Integer.valueOf(String
                                 .valueOf(value)) == SecuRemote.gat_lock
                                 || Integer.valueOf(String
                                 .valueOf(value)) == SecuRemote.gat_status) {
                              DeviceDBAdapter.gat_instHash
                              .remove(key);
                              DeviceDBAdapter
                              .removeEntry_GW(String.valueOf(key)
                                    .trim());
                           }
                        }
                        deviceAdapter.close();
                        LOG("Remove pending instruction on application close");
                     }
                  }
                  showOKAlertMsg("Error", OnlineComm.error_msg);
               }
            });
            stopSpin();
            refreshList();
            resetStatusWidget();
         }
         
      }
   }

   private class bgAuthTask extends AsyncTask<DeviceInfo, Integer, Boolean>
   {
      
      // Do the long-running work in here
      protected Boolean doInBackground(DeviceInfo... params)
      {
         DeviceInfo di = params[0];
         // A null DeviceInfo is treated as a failed authentication without contacting the server.
         return (di != null ? OnlineComm.authenticate(di.getName()) : false);
      }
      
      // This is called when doInBackground() is finished
      protected void onPostExecute(Boolean result)
      {
         
         if (result.booleanValue())
         {
            if (online_key!=null)
            {
               try{
               startSpin();
                   // online_key arrives Base64-encoded. The Base64 form is saved into
                   // online_key_64 before online_key is overwritten with its hex form, and KeyInfo
                   // stores that Base64 copy. Swapping these steps would store the hex string
                   // instead.
                   online_key_64=online_key;
                  online_key_bytes = Base64Coder.decode(online_key);
                  online_key = bytesToHex(online_key_bytes);
                  
                  if (superDebug)
                     LOG("online_key: " + online_key);
                  LOG("Online auth succeeded: online_key expires in " + online_key_mins
                        + " mins");
                  KeyInfo k = new KeyInfo();
                  k.setOkey(SecuRemote.online_key_64);
                  Calendar exp_date = Calendar.getInstance();
                  // The expiry is the current time plus online_key_mins minutes, in epoch
                  // milliseconds. For 30 minutes that is now + 1,800,000 ms. If online_key_mins is
                  // null, this line throws, the catch below swallows it, and addKey is skipped.
                  exp_date.add(Calendar.MINUTE, online_key_mins.intValue());
                  Long exptime = exp_date.getTimeInMillis();
                  k.setExpires(exptime.toString());
                  k.setDevice(selected_addr);
                  // save the key
                  addKey(k);
            }catch(NullPointerException ex){
           
            }
            catch(Exception s){
               
            }
               
               // This check runs outside the try, so the operation proceeds even if saving the key
               // failed. GATE devices with a version starting "24" and GARAGE devices with a
               // version starting "14" go through the gate path with pendingGateAction. Every
               // other device opens through OperateDoor.
               if((home_screen_device_name.startsWith("GATE") && device_version.startsWith("24"))||(home_screen_device_name.startsWith("GARAGE") && device_version.startsWith("14")))
               {
                  operateGateReal(pendingGateAction, selected_name, selected_addr);
               }
               else
               {
                  try{
                      if (selected_addr != null && selected_name != null)
                      OperateDoor(selected_name, selected_addr, true);
                  }catch(NullPointerException ex){
                  
                   }
                  catch(Exception s){
                     
                  }
               }
            }
         }
         else
         {
            
            try
            {
               // Dialog 33 may not be showing; the exception from dismissing it is ignored.
               dismissDialog(DIALOG_ONLINE_AUTH);
            }
            catch (Exception e)
            {
               
            }
            // On failure the operation flag and both pending codes are cleared so a new request
            // can start.
            SecuRemote.isOpt = false;
            if (toast != null)
               toast.cancel();
            stopSpin();
            showOKAlertMsg("Online Auth Failed", OnlineComm.error_msg);
            pendingRead = 999;
            pendingRequest = 999;
            if (superDebug)
               LOG("Set pendingRequest/pendingRead = 999 after online auth failed");
         }
      }
   }

   public class ProgressThread extends Thread
   {
      // Class constructor
      ProgressThread(Handler h)
      {
        
      }
      
      public void run()
      {
         
      }
      
   }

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
					if ( msg.what == BluetoothServices.HANDLER_MSG_SOCKETED )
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
					else if ( msg.what == BluetoothServices.HANDLER_MSG_READ  )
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
				
					else if ( msg.what == BluetoothServices.HANDLER_MSG_EXCEPTION  )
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
									new AuthenticateTask().execute(home_screen_device_name);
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
											showDialog(DIALOG_RESET_BT); // Reset Bluetooth...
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
											showDialog(DIALOG_RESET_BT); // Reset Bluetooth...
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
											showDialog(DIALOG_RESET_BT); // Reset Bluetooth...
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
											showDialog(DIALOG_RESET_BT); // Reset Bluetooth...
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
											showDialog(DIALOG_RESET_BT); // Reset Bluetooth...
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
					else if( msg.what == CAM_FREAME_TIMEOUT ){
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
							handler.removeMessages(CAM_FREAME_TIMEOUT);	
							try{
								Message timeMsg = Message.obtain();
								timeMsg.what = CAM_FREAME_FETCH;	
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

					}else if(msg.what == CAM_FREAME_FETCH ){
						LOG("try to fetch new frame");
						if( home_screen_device_name == null ||   camerastatus == null
								|| !camerastatus.equalsIgnoreCase("on") )
							return;

						try{
							handler.removeMessages(CAM_FREAME_FETCH);	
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
					else if( msg.what == BluetoothServices.HANDLER_MSG_DISCONNECTED )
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
						try { dismissDialog(DIALOG_PLEASE_WAIT); } catch( Exception e ) { }
					}

					else if ( msg.what == TIMEOUT_BTOPER  )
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
										showDialog(DIALOG_RESET_BT); // Reset Bluetooth...
								} catch (Exception e) {
									LOG("Window token Exception");
								}
							}
						}
					}

					else if ( msg.what == ConnectionProblem)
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
					else if ( msg.what == GW_SHOW_GATEWAY)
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
					else if ( msg.what == TIMEOUT_BTCONN  )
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
									new AuthenticateTask().execute(home_screen_device_name);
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
										showDialog(DIALOG_RESET_BT); // Reset Bluetooth...
								} catch (Exception e) {
									LOG("Window token Exception");
								}
							}	    
						}
					}
					else if ( msg.what == TIMEOUT_BTIDLE  )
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
					else if( msg.what == GW_FAILED_STATUS ){
						LOG( "error :get wrong status" );  
						String state = "unknown";
						changeStatusWidget(state);
						pendingRequest = 999;
						pendingRead = 999;	  		
					}
					else if( msg.what == GW_INST_ERROR ){
						LOG( "error in inst error" );  
						isOpt = false;
						if (!isFinishing()) {	
							stopSpin();
							showOKAlertMsg("Error", OnlineComm.error_msg);
						}
						handler.removeMessages(GW_INST_ERROR);
						pendingRequest = 999;
						pendingRead = 999;	  		
					}else if( msg.what == GW_SERVER_TIMEOUT){
						LOG( "error in server timer out" );  			
						stopSpin();
						resetStatusWidget();
						dlg_GW_error("Error", "Cannot complete this operation. Please check data connectivity between SR device and SRO.\n" );
						handler.removeMessages(GW_SERVER_TIMEOUT);
						pendingRequest = 999;
						pendingRead = 999;	  		
					}else if( msg.what == GW_SHOW_STATUS){
						handler.removeMessages(GW_SHOW_STATUS);
						isOpt = false;
						showonlinestatus();
						pendingRequest = 999;
						pendingRead = 999;	  		
					}else if( msg.what == GW_STATUS_UPDATE ){
						LOG( "Request send to SRO" );			
						handler.removeMessages( GW_STATUS_UPDATE );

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
					else if( msg.what == MSG_NOTIFY_CLIENT ){
						if(SecuRemote.this.gps!=null && SecuRemote.this.gps.isRunning()){
							SecuRemote.this.gps.stopGPS();
						}
						try{  dismissDialog(DIALOG_PROGRESS_LOCATION); } catch( IllegalArgumentException e ) { } catch( Exception e ) { }
						if( home_screen_device_name != null && home_screen_device_name.startsWith("RAS") )	        
							SecuRemote.this.displayMessage( "Set Location","Cannot get location using GPS. Please try again using menu option Settings->Set Location"  );
						else
							SecuRemote.this.displayMessage( "Set Location","Cannot get location using GPS. Please try again using menu option Settings->SR Gateway->Set Location"  );

					}else if( msg.what == MSG_NETWORK_NOTIFY ){
						try{  dismissDialog(DIALOG_PROGRESS_NW_LOCATION); } catch( IllegalArgumentException e ) { } catch( Exception e ) { }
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
			if( handler != null && handler.hasMessages(MSG_NETWORK_NOTIFY)){
				handler.removeMessages(MSG_NETWORK_NOTIFY);
			}
			AddProxmity(loc1.getLatitude(), loc1.getLongitude());

			try{  dismissDialog(DIALOG_PROGRESS_NW_LOCATION); } catch( IllegalArgumentException e ) { } catch( Exception e ) { }
		}                               
	};                    

	/**
	 * Single dispatcher for all device broadcasts. Actions are tested in one if/else chain, so at
	 * most one action branch runs per intent.
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			String errorCode="";
			// Defaults to an empty string so dialog titles such as "Lock Error " + errorCode never
			// show "null".
			if(intent.getStringExtra("errorCode")!=null){
				errorCode=intent.getStringExtra("errorCode");
			}

			LOG("Action == " + action);
			Log.e(TAG, "Action == " + action);
			// While Utils.isStatusAll is set, every broadcast is ignored: no timer restart, no UI
			// change.
			if (!Utils.isStatusAll) {

				// For deadbolt ("RAS") devices, any action other than connect re-enables the three
				// buttons. The catch covers views that are not yet bound.
				if (!"com.pelmeren.securemote.ACTION_GATT_CONNECTED".equals(action)&&
						(SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("RAS"))) {
					try{
						btnStatus.setEnabled(true);
						btnunlock.setEnabled(true);
						btnlock.setEnabled(true);
					}catch(NullPointerException ne)
					{

					}
				}



				// These terminal or failure actions close the shared progress dialog before their
				// own branch below runs.
				if ("com.pelmeren.securemote.ACTION_DISCONNECTTIMER".equals(action) ||
						"com.pelmeren.securemote.ACTION_GATT_DISCONNECTED".equals(action) ||
						"com.pelmeren.securemote.ACTION_DEVICE_NOT_FOUND".equals(action) ||
						"com.pelmeren.securemote.ACTION_CONNECT_FAIL".equals(action) || 
						"com.pelmeren.securemote.ACTION_BLESTACK_FAIL".equals(action) ||
						"com.pelmeren.securemote.ACTION_FAIL".equals(action) || "com.pelmeren.securemote.ACTION_USERLIMIT_EXIST".equals(action)) {
					if(Utils.dialog!=null&&Utils.dialog.isShowing())
						Utils.dialog.dismiss();
				}
				
				// restart the connection timer for every action that keeps the connection in use
				if ("com.pelmeren.securemote.ACTION_DISCONNECTTIMER".equals(action) || 
						"com.pelmeren.securemote.ACTION_GATT_DISCONNECTED".equals(action)
						|| "com.pelmeren.securemote.ACTION_DEVICE_NOT_FOUND".equals(action) 
						|| "com.pelmeren.securemote.ACTION_GATT_CONNECTED".equals(action)
						|| "com.pelmeren.securemote.ACTION_REMOVE_PAIRING".equals(action)) { 
				}else{
					
					// Cancel first, so only one connection timer is ever counting. Events listed
					// in the empty branch above leave the current timer untouched.
					if (Utils.getTimer() != null) {
						Utils.getTimer().cancel();
					}
					// Auto-connect devices get 60 000 ms before the timer fires, others 20 000 ms.
					// Both tick every 1 000 ms.
					if (BDA != null&& BDA.isIsautoConnect()) {
						connectionTimer = new ConnectionTimer(SecuRemote.this,60000L, 1000L).start();
					} else {
						connectionTimer = new ConnectionTimer(SecuRemote.this,20000L, 1000L).start();
					}
					// Stored in Utils so the next event, or the disconnect-timer branch, can
					// cancel this same instance.
					Utils.setTimer(connectionTimer);
				}
				
				if ("com.pelmeren.securemote.ACTION_GATT_CONNECTED".equals(action)) {
					// nothing to do on connect
				} else if ("com.pelmeren.securemote.ACTION_AUDIT_RECORD".equals(action)) {
					Intent i = new Intent(SecuRemote.this, AuditTrailActivity.class);
					startActivity(i);
					
				} else if ("com.pelmeren.securemote.ACTION_GATT_DISCONNECTED"
						.equals(action)) {
					stopSpin();
					
				} else if ("com.pelmeren.securemote.ACTION_GATT_SERVICES_DISCOVERED"
						.equals(action)) {

				}else if ("com.pelmeren.securemote.ACTION_ALREADY_LOCK".equals(action)) {
					stopSpin();
					changeStatusWidget("locked.");
					Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(),"Device is already locked",Toast.LENGTH_SHORT);
					t.show();

					// A notification goes out only when the owner's local bit is "1" (any case)
					// and a global email is set. owneruser and BDA must be set before this action
					// arrives. No user row for this MAC and invite code means nothing is sent.
					if (owneruser.getLocalNotifiationBit()!= null && owneruser.getLocalNotifiationBit().equalsIgnoreCase("1") && isGlobalEmailSet()) {
						String email=SecuRemote.this.dbhelper.getEmail(BDA.getDeviceSerialNumber(), BDA.getDeviceMacAddress());

						String phone = BDA.getInviteCode();
						// The adapter is opened and closed around each single query, so no handle
						// stays open between broadcasts.
						dbAdapter.open();
						UserInfo ui = dbAdapter.getEntry2RAS(BDA.getDeviceMacAddress(), phone);
						dbAdapter.close();
						if (ui != null) {
							new OnlineNotify().execute(BDA.getDeviceSerialNumber(),ui.getName(),email);
						}
					}
					
				}else if ("com.pelmeren.securemote.ACTION_ALREADY_UNLOCK".equals(action)) {
					stopSpin();
					changeStatusWidget("unlocked.");
					Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(),"Device is already unlocked",Toast.LENGTH_SHORT);
					t.show();

					
					if (owneruser.getLocalNotifiationBit()!= null && owneruser.getLocalNotifiationBit().equalsIgnoreCase("1") && isGlobalEmailSet()) {
						String email=SecuRemote.this.dbhelper.getEmail(BDA.getDeviceSerialNumber(), BDA.getDeviceMacAddress());

						String phone = BDA.getInviteCode();
						dbAdapter.open();
						UserInfo ui = dbAdapter.getEntry2RAS(BDA.getDeviceMacAddress(), phone);
						dbAdapter.close();
						if (ui != null) {
							new OnlineNotify().execute(BDA.getDeviceSerialNumber(),ui.getName(),email);
						}
					}
					
				}else if ("com.pelmeren.securemote.ACTION_WAKEUP_SWITCHER_ERROR".equals(action)) {
				stopSpin();
				changeStatusWidget("unknown");
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Lock error", Toast.LENGTH_SHORT);
				t.show();
				
				Utils.errorCodeDialog(SecuRemote.this, "Lock Error "+errorCode, "Failed to lock",errorCode);
				playSound(R.raw.error);
			} else if ("com.pelmeren.securemote.ACTION_OPTO_EROOR".equals(action)) {
				stopSpin();
				changeStatusWidget("unknown");
				Utils.errorCodeDialog(SecuRemote.this, "Lock Error "+errorCode, "Failed to lock",errorCode);
				playSound(R.raw.error);
			} else if ("com.pelmeren.securemote.ACTION_UNLOCK_ERROR".equals(action)) {
				stopSpin();
				changeStatusWidget("unknown");
				Utils.errorCodeDialog(SecuRemote.this, "Unlock Error "+errorCode, "Failed to unlock",errorCode);
				playSound(R.raw.error);
			} else if ("com.pelmeren.securemote.ACTION_REPLACE_BATTERY".equals(action)) {
				stopSpin();
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Replace Battery", Toast.LENGTH_SHORT);
				t.show();
			} else if ("com.pelmeren.securemote.ACTION_CONNECT_FAIL".equals(action)) {
				stopSpin();
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Device Connection Fail", Toast.LENGTH_SHORT);
				t.show();
				playSound(R.raw.error);
			} else if ("com.pelmeren.securemote.ACTION_BLESTACK_FAIL".equals(action)) {
				stopSpin();
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Reset your bluetooth connection", Toast.LENGTH_SHORT);
				t.show();
				playSound(R.raw.error);
			}else if ("com.pelmeren.securemote.ACTION_FAIL".equals(action)) {
				stopSpin();
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Result Failed", Toast.LENGTH_LONG);
				t.show();
			}else if ("com.pelmeren.securemote.ACTION_DEVICE_NOT_FOUND".equals(action)) {
				// Drops the pending command name and its values, so the failed command does not
				// stay queued on BDA.
				if (SecuRemote.BDA != null&&SecuRemote.BDA.commandname != null && !SecuRemote.BDA.commandname.equalsIgnoreCase("")) {
					SecuRemote.BDA.commandname = "";
					if (SecuRemote.BDA.commandvalue != null&&SecuRemote.BDA.commandvalue.size() > 0) {
						SecuRemote.BDA.commandvalue.clear();
					}
				}
				
				// In the keyfob flow the add-keyfob screen is closed instead of stopping the
				// spinner.
				if(Utils.isKeyfob){
					AddKeyfob.finishActvity();
				}else{
					stopSpin();
				}
				
				if (SecuRemote.home_screen_device_name != null 
						&& SecuRemote.home_screen_device_name.startsWith("RAS")) {
					if (SecuRemote.BDA != null&& SecuRemote.BDA.isBleDevicePaired()) {

						Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Cannot connect to Smart Deadbolt Make sure you are within Bluetooth range and try again.", Toast.LENGTH_LONG);
						t.show();
					} else {
						// Retry ladder for unpaired devices: retryCount 0 offers a retry, 1 offers
						// retry or a new serial, and any other value only shows the toast. Paired
						// devices always get the toast.
						if (Utils.retryCount == 0) {
							openRetryDialog(BDA.getDeviceSerialNumber());
						} else if (Utils.retryCount == 1) {
							openRetryAndChangeSerialDialog(BDA.getDeviceSerialNumber());
						} else {
							Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Cannot connect to Smart Deadbolt Make sure you are within Bluetooth range and try again.", Toast.LENGTH_LONG);
							t.show();
						}

					}

				} else {
					if (SecuRemote.BDA != null&& SecuRemote.BDA.isBleDevicePaired()) {
						
						Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Cannot connect to Smart Safe Make sure you are within Bluetooth range and try again.", Toast.LENGTH_LONG);
						t.show();
					} else {
						if (Utils.retryCount == 0) {
							openRetryDialog(BDA.getDeviceSerialNumber());
						} else if (Utils.retryCount == 1) {
							openRetryAndChangeSerialDialog(BDA.getDeviceSerialNumber());
						} else {
							Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Cannot connect to Smart Deadbolt Make sure you are within Bluetooth range and try again.", Toast.LENGTH_LONG);
							t.show();
						}

					}
				}

			} else if ("com.pelmeren.securemote.ACTION_PAIR".equals(action)) {
				String msg = "";
				if (SecuRemote.BDA != null
						&& SecuRemote.BDA.getDeviceSerialNumber().startsWith("RAS")) {
					msg = "Smart Deadbolt is paired, you can now operate it";
					setlocationforRAS();

				} else if (SecuRemote.BDA != null
						&& SecuRemote.BDA.getDeviceSerialNumber().startsWith("SAF")) {
					msg = "Smart Safe is paired, you can now operate it";
				}
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(),msg, Toast.LENGTH_LONG);
				t.show();
				// Hashtable rejects null keys and values, so home_screen_device_name and BDA must
				// both be set here. Publishing the map lets the disconnect timer close this
				// device's GATT.
				bdahas.put(home_screen_device_name, BDA);
				Utils.setHashconnectedbda(bdahas);
			} else if ("com.pelmeren.securemote.ACTION_LOCK".equals(action)) {
				stopSpin();
				changeStatusWidget("locked.");
				Toast t;
				// A battery level below 10 adds a replace-battery reminder and uses the long
				// toast. For example, level 9 shows the reminder and level 10 does not.
				if (BDA.getBatteryLevel() < 10) {
					t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Device Locked Successfully\n            Reminder\nReplace your Battery",Toast.LENGTH_LONG);
				} else {
					t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Device Locked Successfully", Toast.LENGTH_SHORT);
				}
				t.show();

				if (owneruser.getLocalNotifiationBit()!= null && owneruser.getLocalNotifiationBit().equalsIgnoreCase("1") && isGlobalEmailSet()) {
					String email=SecuRemote.this.dbhelper.getEmail(BDA.getDeviceSerialNumber(), BDA.getDeviceMacAddress());

					String phone = BDA.getInviteCode();
					dbAdapter.open();
					UserInfo ui = dbAdapter.getEntry2RAS(BDA.getDeviceMacAddress(), phone);
					dbAdapter.close();
					if (ui != null) {
						new OnlineNotify().execute(BDA.getDeviceSerialNumber(),ui.getName(),email);
					}
				}
				
			} else if ("com.pelmeren.securemote.ACTION_UNLOCK".equals(action)) {
				stopSpin();
				changeStatusWidget("unlocked.");
				Toast t;
				if (BDA.getBatteryLevel() < 10) {
					t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Device Unlocked Successfully\n            Reminder\nReplace your Battery",Toast.LENGTH_LONG);
				} else {
					t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Device Unlocked Successfully", Toast.LENGTH_SHORT);
				}
				t.show();

				// After an unlock, safe ("SAF") devices drop and close the GATT link at once.
				// Deadbolts stay connected.
				if (SecuRemote.BDA != null
						&& SecuRemote.BDA.getDeviceSerialNumber().startsWith("SAF")) {
					if (SecuRemote.BDA.getmBluetoothGatt() != null) {
						SecuRemote.BDA.getmBluetoothGatt().disconnect();
						SecuRemote.BDA.getmBluetoothGatt().close();
						SecuRemote.BDA.setmBluetoothGatt(null);
						SecuRemote.BDA.setConnected(false);
					}
				}
				
				if (owneruser.getLocalNotifiationBit()!= null && owneruser.getLocalNotifiationBit().equalsIgnoreCase("1") && isGlobalEmailSet()) {
					String email=SecuRemote.this.dbhelper.getEmail(BDA.getDeviceSerialNumber(), BDA.getDeviceMacAddress());

					String phone = BDA.getInviteCode();
					dbAdapter.open();
					UserInfo ui = dbAdapter.getEntry2RAS(BDA.getDeviceMacAddress(), phone);
					dbAdapter.close();
					if (ui != null) {
						new OnlineNotify().execute(BDA.getDeviceSerialNumber(),ui.getName(),email);
					}
				}
				
			} else if ("com.pelmeren.securemote.ACTION_STATUS_LOCK"
					.equals(action)) {
				stopSpin();
				changeStatusWidget("locked.");
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Device status is Locked", Toast.LENGTH_SHORT);
				t.show();
			} else if ("com.pelmeren.securemote.ACTION_STATUS_UNLOCK".equals(action)) {

				stopSpin();
				changeStatusWidget("unlocked.");
				Toast t = Toast.makeText(SecuRemote.this
						.getApplicationContext(),
						"Device status is Unlocked", Toast.LENGTH_SHORT);
				t.show();
			} else if ("com.pelmeren.securemote.ACTION_DEVICE_STATUS_LOCK".equals(action)) {

				stopSpin();
				changeStatusWidget("locked.");
			} else if ("com.pelmeren.securemote.ACTION_DEVICE_STATUS_UNLOCK".equals(action)) {

				stopSpin();
				changeStatusWidget("unlocked.");
			}else if ("com.pelmeren.securemote.ACTION_DEVICE_STATUS_ERROR".equals(action)) {

				stopSpin();
				changeStatusWidget("unknown");
			} else if ("com.pelmeren.securemote.ACTION_USERLIMIT_EXIST".equals(action)) {
				stopSpin();
				playSound(R.raw.error);

				if(SecuRemote.home_screen_device_name != null 
						&& SecuRemote.home_screen_device_name.startsWith("SAF")){
					Utils.commonDialog(SecuRemote.this, "Add User Error", "Users limit exceeded. please note that Smart Safe only allows two Smartphone users. In order to add more users, please do factory reset by pressing *1*2# followed by Factory Code# and try again.");
				}else{
					if(currentActivityContext!=null)
						Utils.errorCodeDialog(currentActivityContext, "Add User Error "+errorCode, "User limit exceeded. Please contact Administrator to delete any existing user using menu option Users->\"select user to be deleted from list->Delete\"",errorCode);
				}
			} else if ("com.pelmeren.securemote.ACTION_UNAUTHORISED_USER".equals(action)) {
				stopSpin();
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Unauthorized user", Toast.LENGTH_LONG);
				t.show();
				Utils.errorCodeDialog(SecuRemote.this, "Unauthorized user "+errorCode, "",errorCode);
				playSound(R.raw.error);
			} else if ("com.pelmeren.securemote.ACTION_INVITECODE".equals(action)) {
				
				if(BDA!=null){
					
					if (SecuRemote.home_screen_device_name != null 
							&& SecuRemote.home_screen_device_name.startsWith("SAF")) {
						
						// a safe pairs with a fixed invite code
						Hashtable<String, String> values = new Hashtable<String, String>();
						values.put("serialNumber", BDA.getDeviceSerialNumber());
						values.put("userAuthKey", BDA.getUserAuthKey());
						values.put("userAuthPhone", "FWSRD01");
						// The fixed code is also stored on BDA, so later getInviteCode lookups use
						// the same value sent in the Pair command.
						BDA.setInviteCode("FWSRD01");
						
						// Pair needs exactly these three keys: serialNumber, userAuthKey and
						// userAuthPhone.
						BDA.checkAndPerformCommand("Pair",values);
					} else {
						// Non-safe devices pair as "User" with a code typed by the user. The
						// connection timer is extended before the dialog opens.
						BDA.userPairType = "User";
						BDA.extendConnectionTimer(true);
						openInviteCodeDialog();
						Utils.alertDialog(mContext, "Invite Code Required \n In order to operate this device Invite code from admin is required");
					}
				}
			} else if ("com.pelmeren.securemote.ACTION_ADD_USER".equals(action)) {
				if (InviteUser.uiadduser != null) {
					dbAdapter.open();
					dbAdapter.insertEntry(InviteUser.uiadduser);
					dbAdapter.close();
					
					// A count of 0 is treated as "no row yet" and inserted, otherwise the row is
					// updated. For example, stored 3 becomes "4", and an absent row becomes "1".
					int userCount = dbhelper.isUserExist("usersCount",
							BDA.getDeviceSerialNumber(),BDA.getDeviceId());
					Log.e(TAG, "UserCount in DB == "+userCount);
					if (userCount != 0) {
						userCount += 1;
						String count = String.valueOf(userCount);
						dbhelper.updateDeviceProperties("usersCount",BDA.getDeviceSerialNumber(),BDA.getDeviceId(), count);
					} else {
						userCount += 1;
						String count = String.valueOf(userCount);
						dbhelper.insertDeviceProperties("usersCount",BDA.getDeviceSerialNumber(),BDA.getDeviceId(), count);

					}

					// Clears the code shown on the invite screen once the user is stored.
					InviteUser.showInvitationCode("");
				}

			} else if ("com.pelmeren.securemote.ACTION_UPDATE_USER".equals(action)) {
				
				if (EditInviteUser.pending_ui != null) {
					dbAdapter.open();
					dbAdapter.updateBLEUserData(EditInviteUser.pending_ui);
					dbAdapter.close();
					setownersetting();
					Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "User Updated Successfully", Toast.LENGTH_SHORT);
					t.show();
				}
				
			}else if ("com.pelmeren.securemote.ACTION_DELETE_USER".equals(action)) {
				
				if (NewUsersActivity.pending_ui != null) {
					dbAdapter.open();
					// Users are removed by phone together with the device MAC, so the same phone
					// on another device is kept.
					dbAdapter.removeEntryById(NewUsersActivity.pending_ui.getPhone(),BDA.deviceMacAddress);
					dbAdapter.close();
					Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "User Deleted Successfully", Toast.LENGTH_SHORT);
					t.show();
					NewUsersActivity.refresh_users();
					
				}
			}else if ("com.pelmeren.securemote.ACTION_UNLINK_USER".equals(action)) {

				if (NewUsersActivity.pending_ui != null) {
					Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "User Unlink Successfully", Toast.LENGTH_SHORT);
					t.show();
				}
			}else if ("com.pelmeren.securemote.ACTION_NOT_IN_AUTHORIZEDMODE".equals(action)) {
				stopSpin();
				openRetryDialogForSAF();
			}else if ("com.pelmeren.securemote.USERLISTING".equals(action)) {
				setownersetting();
			}else if ("com.pelmeren.securemote.ACTION_DISCONNECTTIMER".equals(action)) {
				// Closes every known GATT link. It prefers the map published in Utils and clears
				// it afterwards; otherwise it walks bdahas, which is left as it is.
				stopSpin();
				Log.e(TAG, "bdahas size = " +  Utils.getHashconnectedbda());
				
				if(Utils.getHashconnectedbda()!=null&&Utils.getHashconnectedbda().size()>0){
					for (Enumeration<String> e = Utils.getHashconnectedbda().keys(); e.hasMoreElements();) {
						String k = (String) e.nextElement();
						PelmerenDeviceActor bda= (PelmerenDeviceActor) Utils.getHashconnectedbda().get(k);
						BluetoothGatt gatt=bda.getmBluetoothGatt();
						Log.e(TAG, "bdahas size gatt= " + gatt);
						if (gatt != null) {
							// disconnect() is called before close(). After close() the
							// BluetoothGatt object can no longer be used.
							gatt.disconnect();
							gatt.close(); 
						}
					}
					Utils.setHashconnectedbda(null);
				}else{
					if(bdahas!=null&&bdahas.size()>0){
						for (Enumeration<String> e = bdahas.keys(); e.hasMoreElements();) {
							String k = (String) e.nextElement();
							PelmerenDeviceActor bda= bdahas.get(k);
							BluetoothGatt gatt=bda.getmBluetoothGatt();
							if (gatt != null) {
								gatt.disconnect();
								gatt.close(); 
							}
						}
					}
				}
				
				if (BDA != null) {
					// disconnect connected device
					if(BDA.getmBluetoothGatt()!=null){
						BDA.getmBluetoothGatt().disconnect();
						if(BDA.getmBluetoothGatt()!=null){
							BDA.getmBluetoothGatt().close(); 
						}
					}
					// BDA is reset to a disconnected state with no GATT and an empty command
					// queue, so no queued command runs on a later connection.
					BDA.setmBluetoothGatt(null);
					BDA.setConnected(false);
					BDA.bdaCommandQueue.clear();
				}
				// The timer is cancelled last, after all links are down, so it does not fire again
				// for this disconnect.
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
			}else if ("com.pelmeren.securemote.ACTION_MOTION_SENSOR_CHANGE".equals(action)) {
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Motion sensor setting changed", Toast.LENGTH_SHORT);
				t.show();
				SettingsMotionSensor.finishActivity();
			}else if ("com.pelmeren.securemote.ACTION_EMAIL_NOTIFICATION_CHANGE".equals(action)) {
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Email notification setting changed", Toast.LENGTH_SHORT);
				t.show();
				
				// An empty (trimmed) address leaves the stored "email1" property unchanged.
				// Otherwise the existing row is updated or a new row is inserted.
				String email=SettingsEmailNotification.editEmail.getText().toString().trim();
								
				if(email!=null&&!email.equalsIgnoreCase("")){
					//check if already email exist in db or not
					boolean isExist=dbhelper.isDevicePropertiesExist("email1", BDA.getDeviceSerialNumber(),BDA.getDeviceId());
					Log.e(TAG, "isExist = " + isExist);
					if(isExist){
						dbhelper.updateDeviceProperties("email1",BDA.getDeviceSerialNumber(),BDA.getDeviceId(),email);
					}else{
						dbhelper.insertDeviceProperties("email1",BDA.getDeviceSerialNumber(),BDA.getDeviceId(),email);
					}
				}
				
				SettingsEmailNotification.finishActivity();
			}else if ("com.pelmeren.securemote.ACTION_EMAIL_UPDATE_USER".equals(action)) {
				SettingsEmailNotification.performEmail();
			}else if ("com.pelmeren.securemote.ACTION_EXTERIOR_BUTTON".equals(action)) {
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Exterior Smart button setting changed", Toast.LENGTH_SHORT);
				t.show();
				SettingsSmartButton.finishActivity();
			}else if ("com.pelmeren.securemote.ACTION_SETLOCATION".equals(action)) {
				Intent i = new Intent(mContext, SetLocationActivity.class);
				mContext.startActivity(i);
			}else if ("com.pelmeren.securemote.ACTION_SET_DEVICE_STATUS".equals(action)) {
				// The status is refreshed from the database only while no command is pending on
				// BDA, so a running lock/unlock result is not overwritten.
				if(BDA!=null&&(BDA.commandname == null ||
						BDA.commandname.equalsIgnoreCase(""))){
					stopSpin();
					int status=dbhelper.getDeviceStatus(BDA.deviceSerialNumber,BDA.deviceId);
					// 0 = unlocked, 1 = locked
					if(status==0){
						changeStatusWidget("unlocked.");
					}else if(status==1){
						changeStatusWidget("locked.");
					}else{
						changeStatusWidget("unknown");
					}
				}
			}else if ("com.pelmeren.securemote.ACTION_USER_NOT_FOUND".equals(action)) {
				// A retry dialog needs locContext; without it only a toast is shown.
				if(locContext != null){
					retryDialogalert("Invite code entered is not correct.\nDo you want to retry?");
				}else{
					Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "User not found", Toast.LENGTH_SHORT);
					t.show();
				}
			}else if ("com.pelmeren.securemote.ACTION_UNLOCK_SMART_BUTTON".equals(action)) {
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Door is unlocked using Smart Button", Toast.LENGTH_SHORT);
				t.show();
				changeStatusWidget("unlocked.");
				playSound(R.raw.error);
			}else if ("com.pelmeren.securemote.ACTION_LOCK_SMART_BUTTON".equalsIgnoreCase(action)) {
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Door is locked using Smart Button", Toast.LENGTH_SHORT);
				t.show();
				changeStatusWidget("locked.");
				playSound(R.raw.error);
			}else if ("com.pelmeren.securemote.ACTION_NOT_IN_PROXIMITY".equalsIgnoreCase(action)) {
				if(mContext!=null)
					Utils.commonDialog(mContext, "SecuRemote", "Not in proximity range. Please press Unlock button to operate device.");
			}
			else if ("com.pelmeren.securemote.ACTION_MOTION_DETECT_INSIDE".equalsIgnoreCase(action)) {
				if(mContext!=null)
					Utils.commonDialog(mContext, "SecuRemote", "Motion behind the door. Please press Unlock button to operate device.");
			}
			else if ("com.pelmeren.securemote.ACTION_SMART_BUTTON_DISABLED".equalsIgnoreCase(action)) {
				if(mContext!=null){
					Utils.commonDialog(mContext, "SecuRemote", "Smart Button is disabled. To enable smart button goto Settings->Exterior Smart button->Enable");
				}
			}
			else if ("com.pelmeren.securemote.ACTION_DEADBOLT_STUCK".equalsIgnoreCase(action)) {
				// Error dialogs for these actions use locContext when it is set and fall back to a
				// toast otherwise.
				if(locContext!=null){
					Utils.errorCodeDialog(locContext, "Deadbolt Jammed "+errorCode, "",errorCode);
				}else{
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Deadbolt Jammed", Toast.LENGTH_SHORT);
				t.show();
				}
			}
			else if ("com.pelmeren.securemote.ACTION_USER_ALREADY_PAIRED".equalsIgnoreCase(action)) {
				Utils.commonDialog(mContext, "Error", "User already exists with this invite code. Please ask Administrator to \"Unlink\" this user using menu option Users->\"select this user\"->Unlink");
			}
			else if ("com.pelmeren.securemote.ACTION_LOW_BATTERY_LOCK".equalsIgnoreCase(action)) {
				stopSpin();
				if(locContext!=null){
					Utils.errorCodeDialog(locContext, "Lock Error "+errorCode, "Failed to Lock\nBattery critically low\nReplace Battery",errorCode);
				}else{
					Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Failed to Lock\nBattery critically low\nReplace Battery", Toast.LENGTH_LONG);
					t.show();
				}
			}
			else if ("com.pelmeren.securemote.ACTION_LOW_BATTERY_UNLOCK".equalsIgnoreCase(action)) {
				stopSpin();
				if(locContext!=null){
					Utils.errorCodeDialog(locContext, "Unlock Error "+errorCode, "Failed to unlock\nBattery critically low\nReplace Battery",errorCode);
				}else{
					Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Failed to Unlock\nBattery critically low\nReplace Battery", Toast.LENGTH_LONG);
					t.show();
				}
			}
			else if ("com.pelmeren.securemote.ACTION_SW_VERSION".equalsIgnoreCase(action)) {
				stopSpin();
				// On an incompatible firmware report, the link is dropped and closed before the
				// dialog, so no further commands are sent.
				if(BDA!=null&&BDA.getmBluetoothGatt()!=null){
					BDA.getmBluetoothGatt().disconnect();
					if(BDA.mBluetoothGatt!=null){
						BDA.mBluetoothGatt.close(); 
					}
				}
				Utils.simpleDialog(mContext, "Smart Lock firmware is not compatible. Please contact Customer Service for further assistance.");
			}else if ("com.pelmeren.securemote.ACTION_COMMUNICATING_DEVICE".equalsIgnoreCase(action)) {
				String msg = "";
				// The message stays empty when BDA is null or its serial starts with neither "RAS"
				// nor "SAF".
				if(BDA!=null&&BDA.getDeviceSerialNumber().startsWith("RAS"))
					msg = "Connecting with Smart Deadbolt";
				else if(BDA!=null&&BDA.getDeviceSerialNumber().startsWith("SAF"))
					msg="Connecting with Smart Safe"; 
				
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), msg, Toast.LENGTH_LONG);
				t.show();
			}else if ("com.pelmeren.securemote.ACTION_REMOVE_PAIRING".equalsIgnoreCase(action)) {
				Utils.alertDialog(mContext, "This is an open issue of android OS. Please delete Smart Deadbolt from application by Home Screen -> Devices -> Delete Devices. Remove pairing from Bluetooth settings of Smartphone and if you register as user then contact Admin to Unlink or if you are Admin then Factory reset your Smart Deadbolt.");
			}else if ("com.pelmeren.securemote.ACTION_UPDATE_BATTERY_ICON".equalsIgnoreCase(action)) {
				showBattery();
			}else if ("com.pelmeren.securemote.ACTION_RESULT_FALSE".equalsIgnoreCase(action)) {
				stopSpin();
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Cannot connect to device. Please try again", Toast.LENGTH_LONG);
				t.show();
			}else if ("com.pelmeren.securemote.ACTION_DISCONNECT_KEYFOB".equalsIgnoreCase(action)) {
				Toast t = Toast.makeText(SecuRemote.this.getApplicationContext(), "Failed to add Keyfob user. Please try again", Toast.LENGTH_LONG);
				t.show();
			}
		}
			}
	};

    // forces the code entry field to upper case
    private TextWatcher checkpattern = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            int last = s.toString().length() - 1;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // setText below calls this watcher again. The equality test ends that second pass,
            // because the text is already upper case by then.
            if (edtcode.getText() != null && edtcode.getText().length() > 0) {
                String code = edtcode.getText().toString();
                if (!code.equals(code.toUpperCase())) {
                    code = code.toUpperCase();
                    edtcode.setText(code);
                    // setText leaves the cursor at the start, so move it back to the end to keep
                    // typing in place.
                    edtcode.setSelection(edtcode.getText().toString().length());
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG("App started..");
        // The window feature must be requested before super.onCreate and before any content view
        // is set, otherwise Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        super.onCreate(savedInstanceState);

        currentActivityContext = this;
        locContext = this;
        // The connection timer counts down 20 s in 1 s ticks and is shared through Utils.
        connectionTimer = new ConnectionTimer(this, 20000, 1000);
        Utils.setTimer(connectionTimer);
        dbAdapter = new MyDBAdapter(getApplicationContext());
        deviceAdapter = new DeviceDBAdapter(getApplicationContext());
        //	get the boolean value from shared preference
        isgatewaybool = getPreferenceBoolean("checkGateway", currentActivityContext);

        phone_num = getMyPhoneNumber();
        phone_num_online = getMyPhoneNumber2();

        maingeofence = new MainGeofence(this);

        owneruser = new OwnerUserSetting();

        if (camdbAdapter == null) {
            camdbAdapter = new CameraDBAdapter(getApplicationContext());
        }

        if (LocationService.locationAdapter == null) {
            LocationService.locationAdapter = new LocationDBAdapter(getApplicationContext());
        } else
            LOG("location Adapter is already defined...");

        keyAdapter = new KeyDBAdapter(getApplicationContext());

        // Read the display metrics so the screen size is known before the layout is set
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        LOG(metrics.toString());


        loadPreferences();

        getSecureKeyBase64();

        appStorage = (securemoteapp) getApplicationContext();
        dbhelper = appStorage.getDbhelper();

        registerReceiver(mGattUpdateReceiver, Utils.makeGattUpdateIntentFilter());


        // A missing token or this fixed placeholder is replaced by the IMEI and saved, so the
        // placeholder never reaches userAuthkey.
        if (security_token == null || security_token.equalsIgnoreCase("abcSecuRemotezyx")) {
            security_token = getIMEI();
            savePreference("securityToken", security_token, mContext);
        }


        // userAuthkey is always derived from security_token formatted to 16 bytes, so it must be
        // recomputed whenever the token changes.
        userAuthkey = new String(Utils.getFormattedBytes(security_token, 16));
        Log.e(TAG, "userAuthkey set");


        // Each onCreate starts with a fresh, empty map of device actors.
        bdahas = new Hashtable<>();

        // A devName extra switches the home device. The name is trimmed before use as a key, its
        // alias and mac are looked up, and the change is flagged and persisted.
        if (getIntent().hasExtra("devName")) {
            home_screen_device_name = getIntent().getStringExtra("devName");
            home_screen_device_name = home_screen_device_name.trim();
            home_screen_device_alias = deviceAdapter.getAliasbyDev(home_screen_device_name);
            LocationService.locationAdapter.open();
            home_screen_device_mac = LocationService.locationAdapter.get_mac_addr(home_screen_device_name);
            LocationService.locationAdapter.close();
            if (home_screen_device_mac != null) {
                deviceAdapter.open();
                deviceAdapter.getEntry(home_screen_device_mac);
                deviceAdapter.close();
            }
            LocationService.isRenderScreen = false;
            home_screen_device_changed = true;
            savePreferences(this);
        }
        LOG("onCreate(): online_active is set to: " + online_active);

        LOG("Setting home layout for : " + home_screen_device_name);
        setHomeLayout(home_screen_device_name);
        LOG("Local Phone Number: " + phone_num);
        handleButtons();
        mv = (MjpegView) findViewById(R.id.mjpegViewPreview);
        // conWrapper is static and created only once, so later instances reuse the first handler
        // given to it.
        if (conWrapper == null) {
            conWrapper = new ConnectionWrapper(useBT, handler);
        }

        // mContext is briefly the application context here and becomes this activity again after
        // the receiver is registered.
        mContext = getApplicationContext();
        anim = AnimationUtils.loadAnimation(this, R.anim.rotate);
        anim.setRepeatMode(Animation.RESTART);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setInterpolator(AnimationUtils.loadInterpolator(this, android.R.anim.linear_interpolator));
        anim.reset();

        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mReceiver, filter);
        mContext = this;
        adapter = BluetoothAdapter.getDefaultAdapter();

        // Without a Bluetooth adapter the rest of setup is skipped: no welcome screen, no location
        // service and no owner settings.
        if (adapter == null) {
            LOG("Bluetooth® NOT supported. Aborting.");
        } else {
            refreshList();
            loadPreferences();

            if (savedInstanceState == null) {
                btnAuthActive = false;
                btnUnlockActive = false;
            }
            LOG("old _ version " + old_version);
            savePreferences();
            showBattery();
            LOG("My Version: " + old_version);
            LOG("Device Version: " + device_version);

            // The local count here shadows the static count used by accept(). first_time is
            // cleared and persisted only once the database knows at least one entry for this mac.
            if (home_screen_device_mac != null && !home_screen_device_mac.equalsIgnoreCase("") && first_time) {
                deviceAdapter.open();
                int count = DeviceDBAdapter.getBTDeviceCount(home_screen_device_mac);
                deviceAdapter.close();
                if (count > 0) {
                    first_time = false;
                    savePreferences(mContext);
                    loadPreferences();
                    LOG("first_time + count " + count + " : " + first_time);
                }
            }
            startLocationService();


            // On first run a fresh token is generated, saved and turned into userAuthkey before
            // WelcomeActivity starts, so the welcome flow sees the new key. Request code 11
            // identifies its result.
            if (first_time) {
                try {
                    if (dlg != null) dlg.dismiss();
                } catch (Exception e1) {
                }
                security_token = com.pelmeren.securemote.common.Utils.getSecurityToken();
                LOG("Token before welcome generated");
                savePreference("securityToken", security_token, mContext);
                userAuthkey = new String(Utils.getFormattedBytes(security_token, 16));
                Log.e("userAuthkey", "userAuthkey set");
                Intent sndMsgIntent3 = new Intent(this, WelcomeActivity.class);
                startActivityForResult(sndMsgIntent3, 11);
            } else {

                // For RAS or SAF devices over BLE the actor is looked up first in this activity's
                // map, then in LocationService's map (reused only if still connected), and finally
                // rebuilt from the database's connected-device info, which is also handed to
                // Utils.
                if (Utils.isBLESupported()) {
                    Log.e("userAuthkey", "userAuthkey set");
                    String connectedDeviceSerialNo = home_screen_device_name;
                    if (connectedDeviceSerialNo != null && (connectedDeviceSerialNo.startsWith("RAS") || connectedDeviceSerialNo.startsWith("SAF"))) {
                        if (bdahas != null && bdahas.size() > 0) {
                            if (bdahas.containsKey(connectedDeviceSerialNo.trim())) {
                                BDA = bdahas.get(connectedDeviceSerialNo.trim());
                                BDA.initializVariable(this);
                                // The actor is re-initialised with the current userAuthkey while
                                // keeping its own serial, pairing state, GATT handle and flags.
                                BDA.setvariable(BDA.deviceSerialNumber, userAuthkey, BDA.isBleDevicePaired(), BDA.getmBluetoothGatt(), BDA.isEmailNotiEnable(), BDA.isExteriorEnable());
                                home_screen_device_mac = BDA.deviceMacAddress;
                                if (connectedDeviceSerialNo.startsWith("RAS")) {
                                    BDA.setDeviceId(dbhelper.getDeviceId("RAS"));
                                } else if (connectedDeviceSerialNo.startsWith("SAF")) {
                                    BDA.setDeviceId(dbhelper.getDeviceId("SAF"));
                                }
                            }
                        } else if (LocationService.bdahas != null && LocationService.bdahas.size() > 0) {
                            if (LocationService.bdahas.containsKey(connectedDeviceSerialNo.trim())) {
                                PelmerenDeviceActor tempBDA = LocationService.bdahas.get(connectedDeviceSerialNo.trim());
                                Log.e("tempBDA", "tempBDA : " + tempBDA);
                                if (tempBDA != null && tempBDA.isConnected()) {
                                    BDA = tempBDA;
                                    BDA.setContext(this);
                                } else {
                                    bdahas = dbhelper.getConnectedDeviceInfo();
                                    if (bdahas != null && !bdahas.isEmpty()) {
                                        Utils.setHashconnectedbda(bdahas);
                                        if (bdahas.containsKey(connectedDeviceSerialNo.trim())) {
                                            BDA = bdahas.get(connectedDeviceSerialNo.trim());
                                            BDA.initializVariable(this);
                                            BDA.setvariable(BDA.deviceSerialNumber, userAuthkey, BDA.isBleDevicePaired(), BDA.getmBluetoothGatt(), BDA.isEmailNotiEnable(), BDA.isExteriorEnable());
                                            home_screen_device_mac = BDA.deviceMacAddress;
                                            if (connectedDeviceSerialNo.startsWith("RAS")) {
                                                BDA.setDeviceId(dbhelper.getDeviceId("RAS"));
                                            } else if (connectedDeviceSerialNo.startsWith("SAF")) {
                                                BDA.setDeviceId(dbhelper.getDeviceId("SAF"));
                                            }
                                        }
                                    }
                                }
                            } else {
                                bdahas = dbhelper.getConnectedDeviceInfo();
                                if (bdahas != null && !bdahas.isEmpty()) {
                                    Utils.setHashconnectedbda(bdahas);
                                    if (bdahas.containsKey(connectedDeviceSerialNo.trim())) {
                                        BDA = bdahas.get(connectedDeviceSerialNo.trim());
                                        BDA.initializVariable(this);
                                        BDA.setvariable(BDA.deviceSerialNumber, userAuthkey, BDA.isBleDevicePaired(), BDA.getmBluetoothGatt(), BDA.isEmailNotiEnable(), BDA.isExteriorEnable());
                                        home_screen_device_mac = BDA.deviceMacAddress;
                                        if (connectedDeviceSerialNo.startsWith("RAS")) {
                                            BDA.setDeviceId(dbhelper.getDeviceId("RAS"));
                                        } else if (connectedDeviceSerialNo.startsWith("SAF")) {
                                            BDA.setDeviceId(dbhelper.getDeviceId("SAF"));
                                        }
                                    }
                                }
                            }
                        } else {
                            bdahas = dbhelper.getConnectedDeviceInfo();
                            if (bdahas != null && !bdahas.isEmpty()) {
                                Utils.setHashconnectedbda(bdahas);
                                if (bdahas.containsKey(connectedDeviceSerialNo.trim())) {
                                    BDA = bdahas.get(connectedDeviceSerialNo.trim());
                                    BDA.initializVariable(this);
                                    BDA.setvariable(BDA.deviceSerialNumber, userAuthkey, BDA.isBleDevicePaired(), BDA.getmBluetoothGatt(), BDA.isEmailNotiEnable(), BDA.isExteriorEnable());
                                    home_screen_device_mac = BDA.deviceMacAddress;
                                    if (connectedDeviceSerialNo.startsWith("RAS")) {
                                        BDA.setDeviceId(dbhelper.getDeviceId("RAS"));
                                    } else if (connectedDeviceSerialNo.startsWith("SAF")) {
                                        BDA.setDeviceId(dbhelper.getDeviceId("SAF"));
                                    }
                                }
                            }
                        }
                    } else {
                        // Non-RAS/SAF devices, and phones without BLE, use the classic path: PIN,
                        // online support and camera parameters.
                        getBT_PIN();
                        verifyOnlineSupport();
                        getCamparameter();
                    }
                } else {
                    getBT_PIN();
                    verifyOnlineSupport();
                    getCamparameter();
                }
                setownersetting();
                LOG("not welcome in securemote");
            }
        }
    }

    /**
     * isActivityRunning is set before super.onStart. The activity then gives its handler to
     * conWrapper, so the static timer helpers post through conWrapper.getHandler().
     */
    @Override
	public void onStart() {
    	isActivityRunning = true;
		super.onStart();
		LOG("INIT: onStart()");

                conWrapper.setHandler(handler);

                handleButtons();

		// phoneModel and is_tablet are updated only when a Bluetooth adapter exists.
		if (adapter != null) {

			phoneModel = Build.MODEL;
			if (isTablet ()) {
				LOG ("Mobile device appears to be a tablet");
		    	is_tablet = false;
			}
			else {
				LOG ("Mobile device appears to be a non-tablet");
		    	is_tablet = false;
			}
		}

	}

          @Override
          public void onResume() {
              super.onResume();
              
              // Reset on every resume. onDestroy clears it as well.
              isSecuRemoteRunning = false;
              isActivityRunning = true;
              // The default adapter is fetched once and kept in a static field, shared across
              // instances.
              if (adapter == null) {
            	  adapter = BluetoothAdapter.getDefaultAdapter();
              }

            // Save first, so the home device change made elsewhere is persisted, then reload so
            // the device-keyed settings match the new device before the screen is redrawn.
            if (LocationService.isRenderScreen) {        	 
            	LocationService.isRenderScreen=false;
            	home_screen_device_changed = true;
                savePreferences();
                loadPreferences();
                setHomeLayout(home_screen_device_name);
                handleButtons();
                refreshList();
                showBattery();
            }         
            // Camera settings are loaded only after the first run. When the device has no camera
            // row, status is forced "off" so no stream is started.
            if (first_time == true) {
              } else {
            	 CamInfo c = camdbAdapter.getcamParam(home_screen_device_name);            	
                  if (c != null) {
                    cameraAddress = c.getCameraAddress();
                    cameraPort = c.getCameraPort();
                    cameraUserName = c.getCameraUserName();
                    cameraPassword = c.getCameraPassword();
                    cameraPath = c.getCameraPath();
                    forceFetch = c.isForceFetch();
                      cameraType = c.getCamType();
                      camerastatus = c.getCamstatus();
                      cameraModel = c.getCamModel();
                      cameraMName = c.getCamModelName();
                      cameraTName = c.getCamTypeName();
                  }else{
                	  camerastatus = "off"; 
                  }                
                  
                  
                  if (home_screen_device_name != null) {  
                	  Log.v("Test","calling video"+isVideorunn);
                	  // isVideorunn allows one stream task per visible period. onStop,
                	  // onBackPressed and onDestroy reset it.
                	  if(!isVideorunn){
                		  isVideorunn=true;
                		  if(camerastatus != null && camerastatus.equalsIgnoreCase("on")){
                			  LOG("OnResume called videoAsyncTask"); 
                			  videotask = new VideoStreamStarterAsyncTask(this);
                			  videotask.execute();
                		  
                	  }
               	  }
                }          
              }
          }

    /**
     * isActivityRunning stays true across a normal pause and becomes false only when the activity
     * is finishing. isSecuRemoteRunning is set to true on every pause.
     */
    @Override	
    public synchronized void onPause() {
        super.onPause();
        isSecuRemoteRunning = true;
        if(this.isFinishing() == true) {
            isActivityRunning = false;
        } else {
            isActivityRunning = true;
        }
    }

          @Override
          public void onStop() {
              super.onStop();
              isVideorunn = false;
              isActivityRunning = false;
              counterquery = 0;
             
              // The stream task is cancelled only when the camera is marked "on", the only case in
              // which onResume starts one.
              if (home_screen_device_name != null && camerastatus !=null && camerastatus.equalsIgnoreCase("on")) {
              try{
            	  if(videotask !=null){
            	if (videotask.getStatus() == AsyncTask.Status.RUNNING) {
            		videotask.cancel(true);
            	    }
            	  }
              }catch(NullPointerException e){
      }catch (Exception e) {
    	  Log.e("Thread","cleard");
      }
              }
  		// Pending handler messages are dropped so they do not fire while the activity is stopped.
  		if (handler != null && handler.hasMessages(MSG_TYPE_CHECK_STATUS)) {
  			handler.removeMessages(MSG_TYPE_CHECK_STATUS);
  		}
  	      if (handler != null && handler.hasMessages(CAM_FREAME_TIMEOUT)) {
            	  handler.removeMessages(CAM_FREAME_TIMEOUT);
              }
  	      if (handler != null && handler.hasMessages(CAM_FREAME_FETCH)) {
            	  handler.removeMessages(CAM_FREAME_FETCH);
              }
              
          }

          @Override
          public void onDestroy() {
              super.onDestroy();
              isVideorunn = false;
              discovery_skip_paired = false;
              isSecuRemoteRunning = false;
              query_location_flag = false;
              counterquery = 0;            
              // The shared timer is cancelled both here and at the end of teardown.
              if(Utils.getTimer() !=null){
            	  Utils.getTimer().cancel();
              }
              abort = false;
              isActivityRunning = false;          
              
              if (mGattUpdateReceiver != null) {
            	  unregisterReceiver(mGattUpdateReceiver);
              }
              Hashtable<String, String> devices = LocationService.locationAdapter.getDevices();
              // The location service is restarted only when location devices are registered, so
              // tracking goes on after the activity closes.
              if (devices != null && devices.size()>0) {
            	  try {
					startLocationService();
				} catch (Exception e) {
					LOG("String error");
				}
              }
              if (handler != null && handler.hasMessages(MSG_TYPE_CHECK_STATUS)) {
      			handler.removeMessages(MSG_TYPE_CHECK_STATUS);
      		}
              savePreferences(); 
              if (DeviceDBAdapter.gat_instHash!=null && DeviceDBAdapter.gat_instHash.size()>0){
            	  // Pending gateway instructions whose code is one of the gat_ values are removed
            	  // from the hash and from the database on close.
            	  if (DeviceDBAdapter.gat_instHash.contains(gat_status) || DeviceDBAdapter.gat_instHash.contains(gat_open) || DeviceDBAdapter.gat_instHash.contains(gat_close)||DeviceDBAdapter.gat_instHash.contains(gat_unlock)||DeviceDBAdapter.gat_instHash.contains(gat_lock)){
            		  Enumeration dev = (Enumeration) DeviceDBAdapter.gat_instHash.keys();
                  	deviceAdapter.open();
                  	while (dev.hasMoreElements()) {
					Object mk = dev.nextElement();
					Object m = DeviceDBAdapter.gat_instHash.get(mk);
					DeviceDBAdapter.gat_instHash.remove(mk);
					if (Integer.valueOf(String.valueOf(m)) == gat_open || Integer.valueOf(String.valueOf(m)) == gat_close || Integer.valueOf(String.valueOf(m)) == gat_unlock || Integer.valueOf(String.valueOf(m)) == gat_lock || Integer.valueOf(String.valueOf(m)) == gat_status) {
						DeviceDBAdapter.gat_instHash.remove(mk);
						DeviceDBAdapter.removeEntry_GW(String.valueOf(mk).trim());
					}
                  	   }
                  	deviceAdapter.close();
            		 LOG("Remove pending instruction on application close");
            	  }
              }
              // Warns when gateway operations or a status check were still outstanding at close.
              // Both are reset just below.
              if ((gw_pending_operation!=null && gw_pending_operation.size()>0) ||  (checkstatus !=-1)){
            	  Toast.makeText(getApplicationContext(),"Reminder to confirm status", Toast.LENGTH_SHORT).show();
              }            
              if (handler != null && handler.hasMessages(MSG_TYPE_CHECK_ONLINE)){
            	  handler.removeMessages(MSG_TYPE_CHECK_ONLINE);
              }            
              checkstatus = -1;
              gw_pending_operation.clear();
              gw_pending_operation = new Hashtable();
              LOG("SecuRemote: onDestroy(): GoodBye!");
              // The cached admin password does not outlive the activity.
              cached_admin_passwd ="";
              // unregisterReceiver throws IllegalArgumentException for a receiver that is not
              // registered, so that case is caught.
              try {
                  unregisterReceiver(mReceiver);
              } catch (IllegalArgumentException e) {
                  LOG("onDestroy" + e.getMessage());
              }catch (Exception e) {
              }
              linkDisconnect(handler);
              if (Utils.getHashconnectedbda() != null && Utils.getHashconnectedbda().size()>0){
            	  Enumeration<String> e = Utils.getHashconnectedbda().keys();
                  while (e.hasMoreElements()) {
  					Object mk=e.nextElement();
  					 PelmerenDeviceActor bda = (PelmerenDeviceActor) Utils.getHashconnectedbda().get(mk);
  					BluetoothGatt gatt = bda.getmBluetoothGatt();
  		              Log.e(TAG, "bdahas size gatt= " + gatt);
  		              // Each connection is disconnected before it is closed, and the
  		              // connected-device table is then cleared.
  		              if (gatt != null) {
  		            	  gatt.disconnect();
  		            	  gatt.close();
  		              }
  	                   
                  } 
                  Utils.setHashconnectedbda(null);
              }
              if (bdahas!=null && bdahas.size()>0){
            	  Enumeration<String> e = bdahas.keys();
                  while (e.hasMoreElements()) {
  					Object mk=e.nextElement();
  					 PelmerenDeviceActor bda = (PelmerenDeviceActor) bdahas.get(mk);
  					BluetoothGatt gatt = bda.getmBluetoothGatt();
  		              if (gatt != null) {
  		            	  gatt.disconnect();
  		            	  gatt.close();
  		              }
  	                   
                  }               
              }
              // The shared actor is also marked disconnected and its command queue emptied, so a
              // later session starts with no queued commands.
              if (BDA !=null) {
            	  if (BDA.getmBluetoothGatt()!=null) {
            		  BDA.getmBluetoothGatt().disconnect();
            		  if (BDA.getmBluetoothGatt()!=null) {
            			  BDA.getmBluetoothGatt().close();
            		  }
            	  }
            	  BDA.setmBluetoothGatt(null);
            	  BDA.setConnected(false);
            	  BDA.bdaCommandQueue.clear();
              }

              if(Utils.getTimer() !=null){
            	  Utils.getTimer().cancel();
              }
          }

          @Override
          public void onBackPressed() {
              if (superDebug) LOG("onBackPressed() - See Ya!");
              isVideorunn = false;
              finish();
          }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Preferences are saved before the bundle so that state survives even if the instance
        // state is never restored.
        savePreferences();
        outState.putString("address", address);
        outState.putString("name", name);
        outState.putString("debugText", debugText);
        super.onSaveInstanceState(outState);
    }

	@Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
    	// Preferences are loaded before the saved address is applied, so the address from the
    	// bundle takes precedence. If the address is null or empty, device is left unchanged.
    	loadPreferences();
        if (savedInstanceState != null)
        {
	    	address = savedInstanceState.getString("address");
	    	name = savedInstanceState.getString("name");
	    	
	    	if (address != null && !address.equals(""))
	    	{
		    	LOG("onRestoreInstanceState() address = " +address);
		    	// BluetoothAdapter.getRemoteDevice throws IllegalArgumentException if the saved
		    	// string is not a valid MAC address.
		    	device = adapter.getRemoteDevice(address);
	    	}
    	}
    }

	/**
	 * Common return point for every child activity; req selects the handler. The connection's
	 * handler is pointed back at this activity before any result is processed.
	 */
	@Override
	public void onActivityResult(int req, int result, Intent data) {

		currentActivity = SecuRemote.class;
		if (conWrapper != null) {
			conWrapper.setHandler(handler);
		}

		LOG("onActivityResult: " + req + " " + result);

		// pick up the current data
		savePreferences();

		conWrapper.setHandler(handler);
		// An abort wins over every other result: the reason is shown and the activity finishes.
		if (abort) {
			myToast(abort_reason);
			finish();
		} else if (isExitingPairing) { // Exit if we're back from
										// PAIRING_SETUP
			isExitingPairing = false;
			finish();
		} else {
			switch (req) {
			case REQUEST_ENABLE_BT: // Asks user to enable BT turned off
				if (result == Activity.RESULT_OK) {
					// rescan BT
					setupISSKey();

				} else {
					LOG("User rejected enabling Bluetooth -- exiting");
					Toast.makeText(this, "Bluetooth" + (char) 174 + " not enabled", Toast.LENGTH_SHORT).show();
				}
				break;

			case 5:

				if (req == 5 && result == Activity.RESULT_CANCELED) {
					// need to check for GPS status here and start timer on GPS
					// cord also
					String provider_locat_status = Settings.Secure.getString(
							getContentResolver(),
							Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
					if (provider_locat_status != null) {

						// the length of the allowed provider list tells which
						// providers are enabled
						switch (provider_locat_status.length()) {

						case 0:
							// No location provider to use
							shownetworknotification(
									"Location",
									"Location is not set for region monitoring. Enable your location service.");
							break;
						case 3:
							// only the gps provider is enabled
							gps = new GPS(SecuRemote.this);
							isenablegps = false;
							try {

								if (isActivityRunning) {
									// The dialog is shown only while the activity is running.
									// Showing it without a window can throw, which the catch logs.
									showDialog(DIALOG_PROGRESS_LOCATION);
								}
							} catch (Exception e) {
								LOG("Window token Exception");

							}

							// Message 25010 acts as a location timeout, posted 22000 ms (22 s)
							// after the GPS object is created. With a null handler no timeout is
							// posted.
							Message msg = Message.obtain();
							msg.what = MSG_NOTIFY_CLIENT;

							Long timeout = 22000L;

							if (handler != null) {
								handler.sendMessageDelayed(msg, timeout);
							}

							break;
						case 7:
							// only the network provider is enabled
							getNetworkLocation();
							break;
						case 10:
						case 11:
							// && binds tighter than ||, so a lower-case "network" is used only
							// while isenablegps is false, while "Network" is always used. When
							// both providers are listed, the network location is preferred over
							// GPS.
							if ((!isenablegps && provider_locat_status.contains("network"))
									|| provider_locat_status.contains("Network")) {
								// network provider available
								getNetworkLocation();
							} else if (provider_locat_status.contains("gps")
									|| provider_locat_status.contains("GPS")) {
								// gps provider available
								isenablegps = false;
								gps = new GPS(SecuRemote.this);

								msg = Message.obtain();
								try {

									showDialog(DIALOG_PROGRESS_LOCATION);

								} catch (Exception e) {
									LOG("Window token Exception");

								}

								msg.what = MSG_NOTIFY_CLIENT;
								LOG("Setting Timer: MSG_NOTIFY_CLIENT (10 min)");

								// This path waits 15000 ms (15 s) before message 25010, shorter
								// than the 22 s used when only GPS is listed.
								timeout = 15000L;

								if (handler != null) {
									handler.sendMessageDelayed(msg, timeout);
								}

							}
							break;
						}

					}

				}
				break;
			}

			conWrapper.setHandler(handler);
			if (superDebug)
				LOG("Setting pendingRead/pendingRequest = 999 after onActivityResult()");
			// 999 is the general value, so any request left pending while another activity was on
			// top is dropped.
			pendingRequest = 999;
			pendingRead = 999;

			// restart pairing if user rejected pairing
			if (result != -1
					&& (home_screen_device_name == null || home_screen_device_name
							.equals(""))) { // -1 = RESULT_OK
				LOG("Restart the Pairing Activity due to failed or aborted pairing...");
				Intent sndMsgIntent;
				sndMsgIntent = new Intent(SecuRemote.this,
						WelcomeActivity.class);
				startActivityForResult(sndMsgIntent, 11);
			} else {
				// reset status widget
				if (home_screen_device_name != null
						&& !home_screen_device_name.startsWith("RAS")) {
					resetStatusWidget();
				}

				showBattery();
				if (slMenu != null) {

					// The menu is cleared first so rebuilding it does not add the items twice.
					slMenu.clear();
					onCreateOptionsMenu(slMenu);
				}
				String deviceName;

				switch (req) {

				case REQUEST_ENABLE_BT: // Asks user to enable BT turned
						// off
					if (result == Activity.RESULT_OK) {
						// rescan BT
						setupISSKey();

					} else {
						LOG("User rejected enabling Bluetooth -- exiting");
						Toast.makeText(this, "Bluetooth" + (char) 174 + " not enabled",
								Toast.LENGTH_SHORT).show();
					}
					break;

				// Only BLE devices are handled here. Other device types fall through into case 7
				// and are treated as a discovery result.
				case 11:
					if (btdeviceType == BTDeviceType.ble) {
						savePreferences();
						deviceName = "";
						if (data != null) {
							deviceName = data.getStringExtra("DeviceName");
						}
						refreshList();
						first_time = false;

						savePreferences();
						loadPreferences();
						setHomeLayout(deviceName);
						handleButtons();
						startSpin();
						refreshList();

						BDA = new PelmerenDeviceActor();
						// The new actor is set up from its own defaults: the GATT, e-mail and
						// exterior values passed to setvariable are read back from the same fresh
						// object, and pairing is passed as false.
						BDA.initializVariable(this);
						BDA.setvariable(deviceName, userAuthkey, false,
								BDA.getmBluetoothGatt(),
								BDA.isEmailNotiEnable(),
								BDA.isExteriorEnable());
						BDA.scanDeviceObject();
						break;
					}
					// other device types are handled like a discovery result
				case 7:
					if (result == RESULT_OK) {
						if (data != null) {
							if (data.hasExtra(EXTRA_SKIP_PAIRED_USER)) {
								String mStartedFrom = data
										.getStringExtra(EXTRA_SKIP_PAIRED_USER);
								selected_name = data
										.getStringExtra(EXTRA_DEVICE_NAME);
								savePreferences();
								deviceName = "";
								if (data != null) {
									deviceName = data
											.getStringExtra("DeviceName");
								}
								refreshList();
								first_time = false;

								home_screen_device_name = selected_name;
								home_screen_device_mac = selected_name;
								home_screen_device_alias = selected_name;

								savePreferences();
								loadPreferences();
								setHomeLayout(selected_name);
								handleButtons();

								// For a skipped user, the chosen name doubles as address, alias
								// and name. It is stored with a fixed PIN and admin password of
								// "1234" and type "skipuser".
								DeviceInfo x = new DeviceInfo();

								x.setAddr(selected_name);
								x.setAlias(selected_name);
								x.setAdminPasswd("1234");
								x.setBtPin("1234");
								x.setName(selected_name);
								x.setType("skipuser");
								deviceAdapter.open();
								long id = deviceAdapter.insertEntry(x);
								deviceAdapter.close();

								// When insertEntry reports -1, the same record is written with
								// updateEntry keyed by selected_name.
								if (id == -1) {
									LOG("deviceAdapter.insertEntry() returns -1");
									deviceAdapter.open();
									deviceAdapter.updateEntry(selected_name, x);
									deviceAdapter.close();
								}

								setownersetting();
								verifyOnlineSupport();

							} else {
								selected_addr = data
										.getStringExtra(EXTRA_DEVICE_ADDRESS);
								selected_name = data
										.getStringExtra(EXTRA_DEVICE_NAME);

								logicalName = data
										.getStringExtra(EXTRA_DEVICE_LOGICAL_NAME);

								if (superDebug)
									LOG("selected addr: " + selected_addr);

								LOG("logical Name : " + logicalName);

								Intent sndMsgIntent;
								sndMsgIntent = new Intent(SecuRemote.this,
										PairingSetupActivity.class);
								sndMsgIntent.putExtra(EXTRA_DEVICE_NAME,
										selected_name);
								sndMsgIntent.putExtra(EXTRA_DEVICE_ADDRESS,
										selected_addr);
								sndMsgIntent.putExtra(
										EXTRA_DEVICE_LOGICAL_NAME, logicalName);

								// The pairing setup result comes back as request 8.
								startActivityForResult(sndMsgIntent, 8);

							}

						} else {
							LOG("PAIRING DISCOVERY returns with null data");
						}
					} else {
						LOG("PAIRING DISCOVERY returns without RESULT_OK");
					}
					break;
				case 8:
					LOG("back from REQUEST_PAIRING_SETUP");
					savePreferences();
					refreshList();

					additionalInfoDialog();
					first_time = false;

					savePreferences();
					verifyOnlineSupport();

					sendDelayedCheckOnline();

					home_screen_device_changed = true;

					setHomeLayout(home_screen_device_name);
					handleButtons();
					setownersetting();
					refreshList();
					showBattery();
					if (board_supports_version_exchange)
						new bgVersionTask().execute(home_screen_device_mac);

					break;

				case 14:
					if (superDebug)
						LOG("Back from RenameActivity");
					savePreferences();
					loadPreferences();
					refreshList();
					showBattery();
					verifyOnlineSupport();
					setHomeLayout(home_screen_device_name);
					handleButtons();
					isVideorunn = false;

					break;
				case 16:
					savePreferences();

					loadPreferences();
					isVideorunn = false;

					break;
				case 37:
					savePreferences();

					loadPreferences();
					isVideorunn = false;

					break;
				case 13:
					if (superDebug)
						LOG("Back from SettingsActivity");
					savePreferences();
					loadPreferences();
					updateVersionBar();
					isVideorunn = false;

					break;
				case 10:

					tv_word1.setVisibility(View.VISIBLE);

					if (first_time) {
						Intent sndMsgIntent;
						sndMsgIntent = new Intent(SecuRemote.this,
								WelcomeActivity.class);

						startActivityForResult(sndMsgIntent, 11);
					}

					break;

				case 15:

					deviceAdapter.open();
					int devCount = deviceAdapter.getRecordCount();
					deviceAdapter.close();

					int bledeviceCount = dbhelper.getBledeviceCount();

					Log.e(TAG, "devCount == " + devCount);
					Log.e(TAG, "bledeviceCount == " + bledeviceCount);

					// With no classic and no BLE devices stored, the home device is cleared and
					// first_time is set, so the welcome flow starts over as request 11.
					if ((devCount == 0) && (bledeviceCount == 0)) {
						LOG("All devices deleted - fallback to begin pairing");

						// clear the home screen device
						home_screen_device_alias = "";
						home_screen_device_mac = "";
						home_screen_device_name = "";
						first_time = true;
						savePreferences();
						Intent sndMsgIntent = new Intent(mContext,
								WelcomeActivity.class);

						startActivityForResult(sndMsgIntent, 11);
						break;
					} else if (home_screen_device_name != null
							&& (home_screen_device_name.startsWith("RAS") || home_screen_device_name
									.startsWith("SAF"))) {

						// Names starting with RAS or SAF go through the BLE device actors. Every
						// other name uses the classic DeviceDBAdapter path below.
						setownersetting();

						if (result == Activity.RESULT_OK) {
							if (!dbhelper
									.checkisDevicePaired(home_screen_device_name)) {
								savePreferences();
								refreshList();
								first_time = false;

								savePreferences();

								loadPreferences();

								setHomeLayout(home_screen_device_name);
								handleButtons();

								mv = (MjpegView) findViewById(R.id.mjpegViewPreview);

								refreshList();

								boolean ispairedFirst = false;
								if (data != null) {
									ispairedFirst = data.getBooleanExtra(
											"isPairedFirst", false);
								}

								BDA = new PelmerenDeviceActor();
								BDA.initializVariable(this);
								BDA.setvariable(home_screen_device_name,
										userAuthkey, false,
										BDA.getmBluetoothGatt(),
										BDA.isEmailNotiEnable(),
										BDA.isExteriorEnable());

								// A scan starts only when the result extra isPairedFirst is true;
								// otherwise the actor is only prepared.
								if (ispairedFirst) {
									startSpin();
									BDA.scanDeviceObject();
								}
								break;

							} else {

								savePreferences();
								refreshList();
								savePreferences();
								loadPreferences();
								setHomeLayout(home_screen_device_name);
								handleButtons();

								mv = (MjpegView) findViewById(R.id.mjpegViewPreview);

								// look up the device object among the known devices
								if (bdahas != null && bdahas.size() > 0) {
									if (bdahas
											.containsKey(home_screen_device_name
													.trim())) {
										BDA = bdahas.get(home_screen_device_name);
										BDA.initializVariable(this);
										BDA.setvariable(BDA.deviceSerialNumber,
												userAuthkey,
												BDA.isBleDevicePaired(),
												BDA.getmBluetoothGatt(),
												BDA.isEmailNotiEnable(),
												BDA.isExteriorEnable());
										home_screen_device_mac = BDA.deviceMacAddress;
										if (home_screen_device_name
												.startsWith("RAS")) {
											// The device id is chosen by name prefix, so RAS and
											// SAF devices each get the id stored for that prefix.
											BDA.setDeviceId(dbhelper
													.getDeviceId("RAS"));
										} else if (home_screen_device_name
												.startsWith("SAF")) {
											BDA.setDeviceId(dbhelper
													.getDeviceId("SAF"));
										}
									}
								} else {
									
									String connectedDeviceSerialNo = home_screen_device_name;
									if(LocationService.bdahas != null && LocationService.bdahas.size() > 0 && LocationService.bdahas.containsKey(connectedDeviceSerialNo.trim())){
										PelmerenDeviceActor tempBDA = LocationService.bdahas.get(connectedDeviceSerialNo.trim());
										Log.e("tempBDA", "tempBDA : "+tempBDA);
										if(tempBDA != null && tempBDA.isConnected()){
											BDA = tempBDA;
											BDA.setContext(this);
										} else {
											bdahas = dbhelper.getConnectedDeviceInfo();
											if(bdahas != null && !bdahas.isEmpty()){
												Utils.setHashconnectedbda(bdahas);
												if(bdahas.containsKey(connectedDeviceSerialNo.trim())){
													BDA = bdahas.get(connectedDeviceSerialNo.trim());
													BDA.initializVariable(this);
													BDA.setvariable(BDA.deviceSerialNumber,
															userAuthkey,
															BDA.isBleDevicePaired(),
															BDA.getmBluetoothGatt(),
															BDA.isEmailNotiEnable(),
															BDA.isExteriorEnable());
													home_screen_device_mac = BDA.deviceMacAddress;
													if (home_screen_device_name
															.startsWith("RAS")) {
														BDA.setDeviceId(dbhelper
																.getDeviceId("RAS"));
													} else if (home_screen_device_name
															.startsWith("SAF")) {
														BDA.setDeviceId(dbhelper
																.getDeviceId("SAF"));
													}
												}
											}
											
										}
									} else {
										bdahas = dbhelper.getConnectedDeviceInfo();
										if(bdahas != null && !bdahas.isEmpty()){
											Utils.setHashconnectedbda(bdahas);
											if(bdahas.containsKey(connectedDeviceSerialNo.trim())){
												BDA = bdahas.get(connectedDeviceSerialNo.trim());
												BDA.initializVariable(this);
												BDA.setvariable(BDA.deviceSerialNumber,
														userAuthkey,
														BDA.isBleDevicePaired(),
														BDA.getmBluetoothGatt(),
														BDA.isEmailNotiEnable(),
														BDA.isExteriorEnable());
												home_screen_device_mac = BDA.deviceMacAddress;
												if (home_screen_device_name
														.startsWith("RAS")) {
													BDA.setDeviceId(dbhelper
															.getDeviceId("RAS"));
												} else if (home_screen_device_name
														.startsWith("SAF")) {
													BDA.setDeviceId(dbhelper
															.getDeviceId("SAF"));
												}
											}
										}
									}
									
								}
							}
						}
					} else {
						
						// Classic path: the stored entry for the home MAC refreshes name and
						// alias. With no entry, the previous values stay.
						code_accepted = false;
						deviceAdapter.open();
						DeviceInfo di = deviceAdapter
								.getEntry(home_screen_device_mac);
						deviceAdapter.close();
						if (di != null) {
							home_screen_device_alias = di.getAlias();
							home_screen_device_name = di.getName();

							LOG("device name and alias " + di.getAlias() + " "
									+ di.getName());
						}


						if (result == Activity.RESULT_OK) {
							home_screen_device_changed = true;
							board_supports_version_exchange = false;
							need_to_send_version_to_board = true;

							savePreferences();
							loadPreferences();
							setHomeLayout(home_screen_device_name);
							handleButtons();

							mv = (MjpegView) findViewById(R.id.mjpegViewPreview);

							refreshList();
							showBattery();

							// Only the exact stored string "true" turns online mode on; any other
							// value leaves it off.
							if (getPreference(
									"online_" + home_screen_device_name,
									mContext).equals("true")) {
								online_active = true;
								OnlineComm.is_online = true;
								LOG("Setting online_active true due to saved online state for "
										+ home_screen_device_name);
							} else {
								OnlineComm.is_online = false;
								online_active = false;
								LOG("Setting online_active false due to saved online state for "
										+ home_screen_device_name);
								
							}
							
							// check whether a gateway is paired for this device

							if (getPreference(
									"gateway_paired" + home_screen_device_name,
									mContext).equals("true")) {
								gateway_paired = true;
								LOG("gateway_paired is true due to saved online state for "
										+ home_screen_device_name);

								// The gateway task starts only when at least one gateway is
								// counted and GW_thread is not already set.
								if (DeviceDBAdapter.getcountGW() > 0) {
									if (!GW_thread) {
										new PendingInstructionTask().execute("");
									}
								}

							} else {
								gateway_paired = false;
								LOG("gateway_paired is true due to saved online state for "
										+ home_screen_device_name);
							}

							verifyOnlineSupport();

							sendDelayedCheckOnline();
							isVideorunn = false;

						} else {
							setHomeLayout(home_screen_device_name);
							mv = (MjpegView) findViewById(R.id.mjpegViewPreview);
							handleButtons();
							refreshList();
							showBattery();

						}
					}

					setownersetting();
					break;
				case 38:
					if (superDebug)
						LOG("Back from LedScheduleActivity");
					savePreferences();
					break;
				// Returning from request 66 only rebuilds the home layout and the video view.
				case 66:
					isVideorunn = false;
					setHomeLayout(home_screen_device_name);
					mv = (MjpegView) findViewById(R.id.mjpegViewPreview);

				}

				handleButtons();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		slMenu = menu;
		MenuInflater inflater = getMenuInflater();
	
		Boolean is_full_user = true;
		dbAdapter.open();
		final String myphone = phone_num;

		is_full_user=dbAdapter.hasUnlimited(myphone);
		dbAdapter.close();
    	// Every branch inflates the same option_menu, so the user's access level changes only the
    	// log line. The database is opened and closed around each query.
    	if (is_full_user.booleanValue())
		{
			LOG("unlimited user, full menu");
			inflater.inflate(R.menu.option_menu, menu);
		}
		else
		{
			dbAdapter.open();
			Boolean is_online_user=dbAdapter.hasOnline(myphone);
			dbAdapter.close();
			if (is_online_user.booleanValue())
			{
				LOG("online user, full menu");
				inflater.inflate(R.menu.option_menu, menu);
			}
			else
			{
				LOG("temp user, full menu for now");
				inflater.inflate(R.menu.option_menu, menu);
			}
		}
    	// When no home device is set, the schedule and users items keep the visibility defined in
    	// the menu resource. LIGHT- devices swap users for schedule.
    	if(home_screen_device_name != null && !home_screen_device_name.equals(""))
    	{
        	if(home_screen_device_name.startsWith("LIGHT-"))
        	{
        		slMenu.findItem(R.id.schedule).setVisible(true);
        		slMenu.findItem(R.id.users).setVisible(false);
        	}
        	else
        	{
        		slMenu.findItem(R.id.schedule).setVisible(false);
        		slMenu.findItem(R.id.users).setVisible(true);
        	}
    	}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		
		Intent sndMsgIntent=null;
		switch (item.getItemId())
		{
			case R.id.locksettings:
					// Only device versions that start with "20" take this path: "20.1" matches,
					// while "2.0.1" and the default "1.0.0" do not.
					if((device_version != null) && device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION))
                    {
						if(pendingRequest==999 && pendingRead==999)
		    			{
		    				pendingGateActionStr="none"; //clear any pending action
		    				
		    				if (online_active.booleanValue())
		    				{
		    					showOKAlertMsg("Error", "Online users may not access settings menu");
		    				}
		    				else
		    				{
		    					sndMsgIntent=new Intent(mContext, SettingsActivity.class);
								startActivityForResult(sndMsgIntent, 13);
			    			}
		    			}
		    			else
		    			{
		    				LOG("Ignoring key input while operation in progress.");
		    			}
                    }
					else if(home_screen_device_name != null && (home_screen_device_name.startsWith("RAS") || home_screen_device_name.startsWith("SAF")))
					{
						openSettingForRas();
					}
					else
					{
						settingsOnClick();
					}
				
	    			break;
			case R.id.pairing:
                if(pendingRequest==999 && pendingRead==999)
    			{
                	// The current link is closed before the user picks a different home device.
                	linkDisconnect(handler);
                	
                	sndMsgIntent=new Intent(mContext, ChangeHomeDeviceActivity.class);
					startActivityForResult(sndMsgIntent, 15);
				 }else{
    				LOG("Ignoring key input while operation in progress.");
			}
            break;
			case R.id.users:
				if(pendingRequest==999 && pendingRead==999)
				{
					try
					{
						pendingGateActionStr="none";
						isVideorunn = false;
						pick_device_users();
					}
					catch(Exception e)
					{
						
					}
				}
				else
				{
					LOG("Ignoring key input while operation in progress.");
				}
				break;
			case R.id.schedule:
				sndMsgIntent=new Intent(mContext, LedScheduleActivity.class);
				startActivityForResult(sndMsgIntent, 38);
				break;
			case R.id.help:
				sndMsgIntent = new Intent(mContext, HelpActivity.class);
				startActivityForResult(sndMsgIntent, 66);
				break;
				default:
					break;
		}
		// This always returns false, whichever item was handled.
		return false;
		
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        
        LOG("OncrateDialog  "+ id);
        switch (id)
        {     	
		case DIALOG_ONLINE_AUTH:

			// The spinner is also stored in alert and in the static progressDialog, so code
			// holding either reference can dismiss it.
			progressDialog = new ProgressDialog(this.mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please wait...");
			progressDialog.setTitle("Online Authentication");
			dialog = progressDialog;
			alert = progressDialog;
			break;
			
		case DIALOG_NOT_ACTIVATED:
			
			builder = new AlertDialog.Builder(this.mContext);
			builder.setMessage("Hardware not activated.  Do you want to activate it now?");
			builder.setCancelable(false);
			builder.setNegativeButton("NO", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
		                dialog.dismiss();
		           }
		       });
			
			builder.setPositiveButton("YES", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
    			   // Both flags are reset before pairing setup starts, so the menu is usable again
    			   // when the user returns. The result comes back under request code 8.
    			   dialog.dismiss();
    			   
    			   pendingRead=999;
    			   pendingRequest=999;
    			   LOG("Set pendingRequest 999 in hw not activiated dialog");
   		  
    				Intent sndMsgIntent=new Intent(mContext, PairingSetupActivity.class);
        			sndMsgIntent.putExtra(EXTRA_DEVICE_NAME, selected_name);
        			startActivityForResult(sndMsgIntent, 8);
    			   
		           }
		       });
			
	    	alert = builder.create();			
			dialog = alert;
			
    		break;
		
		case DIALOG_OPEN_OR_CLOSE:
			
			builder = new AlertDialog.Builder(this.mContext);
			builder.setTitle("Operate Mortise Lock");
			builder.setMessage("Open or Close the door?");
			builder.setPositiveButton("UNLOCK", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
    			   dialog.dismiss();
    			   // next_door, next_addr and next_is_online are read at click time, not when the
    			   // dialog is built. onCreateDialog runs once per id, so the cached dialog always
    			   // acts on the values stored most recently.
    			   OperateMortiseDoor(next_door,next_addr,next_is_online, true);
		           }
		       });
			
			builder.setNegativeButton("LOCK", new DialogInterface.OnClickListener() {
		           @Override
		           public void onClick(DialogInterface dialog, int which) {
    			   dialog.dismiss();	    			   
    			   OperateMortiseDoor(next_door,next_addr,next_is_online, false);
		           }
		       });
	    	builder.setCancelable(false);
	    	activatingDialog = builder.create();
	    	dialog=activatingDialog;
	    	
	    	break;
		case DIALOG_PLEASE_WAIT:
			progressDialog = new ProgressDialog(this.mContext);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage(please_wait_msg);
			dialog = progressDialog;
			alert = progressDialog;
			
    		break;
		
	    case DIALOG_RESET_BT:
			
			builder = new AlertDialog.Builder(mContext);
			builder.setCancelable(false);
			builder.setTitle("Operation Failed");
			
	    	builder.setMessage("Some sort of communication problem with device and requires reset of Bluetooth. Please click on Yes to reset Bluetooth.");
	    	builder.setPositiveButton("YES",
	    			new DialogInterface.OnClickListener() {
	                       @Override
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   stopSpin();
	                    	   refreshList();	                    	   
	                    	   resetStatusWidget();
	                    	   resetBT();
	                    	   dialog.dismiss();                                      
	                       }
	    	});
	    	
	    	builder.setNegativeButton("NO",new DialogInterface.OnClickListener() {
	                       @Override
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   stopSpin();
	                    	   refreshList();	                    	   
	                    	   resetStatusWidget(); // Show correct status
	                    	   dialog.dismiss();                                      
	                       }
	    	});
	    	resetbt = builder.create();
	    	dialog = resetbt;
    		break;
		
		case DIALOG_CHECK_PAIRING:
			builder = new AlertDialog.Builder(mContext);
        	builder.setMessage("Check notification bar for a pairing request!");
        	builder.setCancelable(false);
    		builder.setPositiveButton("OK",
    				new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {}
    		});            	
        	alert = builder.create();
        	dialog = alert;
        	break;
        	
        case DIALOG_AUTH_FAIL:
       	   	builder = new AlertDialog.Builder(mContext);
    		builder.setMessage("Auth Server Error!");
    		builder.setCancelable(false);
    		builder.setPositiveButton("OK",
    				new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialog, int id) {}
    		});            	
    		authfail = builder.create();      		
           	dialog = authfail;
           
           	break;
        case DIALOG_CHECK_DOORSTATUS:
        	
    		this.myToast("Checking Door, please wait...");
        	
        	builder=new AlertDialog.Builder(this.mContext);
	    	builder.setTitle("STATUS");
	    	builder.setMessage("Checking Door, please wait...");
	    	builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
	                       @Override
	                       public void onClick(DialogInterface dialog, int id) {
	                    	   dialog.dismiss();
	                       }
	    	});
	    	activatingDialog = builder.create();
        	
    		break;
    	case DIALOG_ACTIVATING_DOOR:
    	builder=new AlertDialog.Builder(mContext);
    	builder.setTitle("STATUS");
    	builder.setMessage("Activating, please wait...");
    	builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int id) {
                    	   dialog.dismiss();
                       }
    	});
    	activatingDialog = builder.create();
    	dialog=activatingDialog;
    	break;
        
      case DIALOG_PROGRESS_LOCATION:
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setMessage("Please wait while getting\ncurrent location data, this may\ntake up to 25 seconds");
        	dialog = progressDialog;
    		break;
      
        case DIALOG_PROGRESS_NW_LOCATION:
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        	progressDialog.setMessage("\"Please wait while getting\ncurrent location data, this may\ntake up to 90 seconds.");
        	dialog = progressDialog;
    		break;
      
           default:
        	   return null;

        }
        
      return dialog;
    }

    /**
     * Consuming the volume keys here keeps the system from changing the volume, so they can serve
     * as the key-sequence input in onKeyUp.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) || (keyCode == KeyEvent.KEYCODE_VOLUME_UP))
            // don't handle these in onKeyDown
            return true;
        else
            return super.onKeyDown(keyCode, event);
    }    

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Shift the history left and append this key, so the tests below read keycodes[0..3] as
        // the four releases before this one. Example: UP, UP, DOWN, DOWN, then UP fires the first
        // log sequence.
        keycodes[0] = keycodes[1];
        keycodes[1] = keycodes[2];
        keycodes[2] = keycodes[3];
        keycodes[3] = keycodes[4];
        keycodes[4] = keyCode;
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
        	&& keycodes[0]==KeyEvent.KEYCODE_VOLUME_UP 
        	&& keycodes[1]==KeyEvent.KEYCODE_VOLUME_UP
        	&& keycodes[2]==KeyEvent.KEYCODE_VOLUME_DOWN
        	&& keycodes[3]==KeyEvent.KEYCODE_VOLUME_DOWN) {
        	
        	// Gather logs and email them
        	LOG("Getting Logs...");
        	Logs log = new Logs();
        	ArrayList<String> alLogs = log.getLogs();
        	Toast.makeText(mContext, "Gathering logs...", Toast.LENGTH_LONG).show();
			String mailtext = "SecuRemote Logs\n";
        	// The body starts with a header line, followed by one log entry per line.
        	for (String line : alLogs)
        		mailtext += line.toString() + "\n";
		// A null phone_num becomes the text "null" in the subject, through string concatenation.
		String subject = "SecuRemote Debug Logs for device: "+ home_screen_device_name + " from android phone: "+phone_num;
        	log.sendLogs(mContext, "debuglogs@vendor.example", subject, mailtext);
        	
        	// done with that key sequence, so flush it out
        	int count = 0;
        	// Zeroing the history stops the next press from re-firing with the same earlier keys,
        	// and it keeps the later tests in this call from matching.
        	while (count < 5)
        		keycodes[count++] = 0;
        }
        
        // This pattern and the next one do not test keycodes[3], so any key in that position still
        // matches.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
            	&& keycodes[0]==KeyEvent.KEYCODE_VOLUME_DOWN 
            	&& keycodes[1]==KeyEvent.KEYCODE_VOLUME_UP
            	&& keycodes[2]==KeyEvent.KEYCODE_VOLUME_DOWN
            	&& keycodes[4]==KeyEvent.KEYCODE_VOLUME_UP) {
            	
            	// Gather logs and email them
            	LOG("Getting Logs...");
            	Logs log = new Logs();
            	ArrayList<String> alLogs = log.getLogs();
            	Toast.makeText(mContext, "Gathering logs...", Toast.LENGTH_LONG).show();
    			String mailtext = "SecuRemote Logs\n";
            	for (String line : alLogs)
            		mailtext += line.toString() + "\n";
    		String subject = "SecuRemote Debug Logs for device: "+ home_screen_device_name + " from android phone: "+phone_num;
            	log.sendLogs(mContext, "debuglogs@vendor.example", subject, mailtext);
            	
            	// done with that key sequence, so flush it out
            	int count = 0;
            	while (count < 5)
            		keycodes[count++] = 0;
            }

        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
        	&& keycodes[0]==KeyEvent.KEYCODE_VOLUME_UP 
        	&& keycodes[1]==KeyEvent.KEYCODE_VOLUME_DOWN
        	&& keycodes[2]==KeyEvent.KEYCODE_VOLUME_UP
        	&& keycodes[4]==KeyEvent.KEYCODE_VOLUME_DOWN) {
        	
        	// Gather logs and email them
        	LOG("Getting Logs...");
        	Logs log = new Logs();
        	ArrayList<String> alLogs = log.getLogs();
			Toast.makeText(mContext, "Gathering logs...", Toast.LENGTH_LONG).show();
        	String mailtext = "SecuRemote Logs\n";
        	for (String line : alLogs)
        		mailtext += line.toString() + "\n";
		String subject = "SecuRemote Debug Logs for device: "+ home_screen_device_name + " from android phone: "+phone_num;
        	log.sendLogs(mContext, "debuglogs@vendor.example", subject, mailtext);
        	
        	// done with that key sequence, so flush it out
        	int count = 0;
        	while (count < 5)
        		keycodes[count++] = 0;
        }
        
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) 
        	&& keycodes[0]==KeyEvent.KEYCODE_VOLUME_UP 
        	&& keycodes[1]==KeyEvent.KEYCODE_VOLUME_UP
        	&& keycodes[2]==KeyEvent.KEYCODE_VOLUME_UP
        	&& keycodes[3]==KeyEvent.KEYCODE_VOLUME_DOWN) {
        	
        	// Gather logs and email them
        	LOG("Getting Logs...");
        	Logs log = new Logs();
        	ArrayList<String> alLogs = log.getLogs();
			Toast.makeText(mContext, "Gathering logs...", Toast.LENGTH_LONG).show();
        	String mailtext = "SecuRemote Logs\n";
        	for (String line : alLogs)
        		mailtext += line.toString() + "\n";
		String subject = "SecuRemote Debug Logs for device: "+ home_screen_device_name + " from android phone: "+phone_num;
        	log.sendLogs(mContext, "debuglogs@vendor.example", subject, mailtext);
        	
        	// done with that key sequence, so flush it out
        	int count = 0;
        	while (count < 5)
        		keycodes[count++] = 0;
        }
        

        // Only this sequence reaches the test-data block, and it runs it only when do_it is true.
        // The version toast is shown either way.
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP) 
        	&& keycodes[0]==KeyEvent.KEYCODE_VOLUME_UP 
        	&& keycodes[1]==KeyEvent.KEYCODE_VOLUME_DOWN
        	&& keycodes[2]==KeyEvent.KEYCODE_VOLUME_UP
        	&& keycodes[3]==KeyEvent.KEYCODE_VOLUME_DOWN) { 

	        		try {
		        		if (do_it == true) {
		        			// insert test device
		        			DeviceInfo entry = new DeviceInfo ();
		        			entry.setAddr("00:00:00:11:11:11"); 
		        			// The value savePreference returns becomes the device version, keyed
		        			// "version_" plus the address.
		        			entry.setVersion(savePreference("version_"+entry.getAddr(), "1.1.9", getApplicationContext()));
		        			entry.setAdminPasswd("12345678");
		        			entry.setAlias("GARAGE-BK36A488");
		        			entry.setBtPin("1234");
		        			entry.setName("GARAGE-BK36A488");
		        			entry.setType("local");
		        			// Each adapter is opened just before its batch of inserts and closed
		        			// after it.
		        			deviceAdapter.open();
		        			deviceAdapter.insertEntry(entry);
		        			deviceAdapter.close();
		        			
		        			UserInfo ui = new UserInfo ();
		        			ui.setId(2);
		        			ui.setDays(0);
		        			ui.setDd(0);
		        			ui.setDevice("00:00:00:11:11:11");
		        			ui.setMm(0);
		        			ui.setName("Alex");
		        			ui.setPhone(phone_num);
		        			ui.setType(3);
		        			ui.setUUID("aaaa-bbbb-cccc-dddd");
		        			ui.setYy(0);
		        			
		        			dbAdapter.open();
		        			dbAdapter.insertEntry(ui);
		        			
		        			// add a couple test users
		        			ui.setName("Jorge");
		        			ui.setPhone("18005550001");
		        			dbAdapter.insertEntry(ui);
		        			ui.setName("Miguel");
		        			ui.setPhone("18005550002");
		        			dbAdapter.insertEntry(ui);
		        			ui.setName("Fred");
		        			ui.setPhone("18005550003");
		        			dbAdapter.insertEntry(ui);
		        			ui.setName("Nancy");
		        			ui.setPhone("18005550004");
		        			dbAdapter.insertEntry(ui);
		        			dbAdapter.close();
		        			
		        			// insert test device
		        			DeviceInfo entry1 = new DeviceInfo ();
		        			entry1.setAddr("00:00:00:11:11:12"); 
		        			entry1.setVersion(savePreference("version_"+entry1.getAddr(), "1.1.9", getApplicationContext()));
		        			entry1.setAdminPasswd("12345678");
		        			entry1.setAlias("DOOR-FAKE2TMP");
		        			entry1.setBtPin("1234");
		        			entry1.setName("DOOR-FAKE2TMP");
		        			entry1.setType("local");
		        			deviceAdapter.open();
		        			deviceAdapter.insertEntry(entry1);
		        			deviceAdapter.close();
		        			
		        			UserInfo ui1 = new UserInfo ();
		        			ui1.setId(2);
		        			ui1.setDays(0);
		        			ui1.setDd(0);
		        			ui1.setDevice("00:00:00:11:11:12");
		        			ui1.setMm(0);
		        			ui1.setName("Alex");
		        			ui1.setPhone(phone_num);
		        			ui1.setType(2);
		        			ui1.setUUID("aaaa-bbbb-cccc-dddd");
		        			ui1.setYy(0);
		        			
		        			dbAdapter.open();
		        			dbAdapter.insertEntry(ui1);
		        			
		        			// add a couple test users
		        			ui1.setName("Alex GNEX");
		        			ui1.setPhone("18005550099");
		        			dbAdapter.insertEntry(ui1);
		        			ui1.setName("Miguel");
		        			ui1.setPhone("18005550002");
		        			dbAdapter.insertEntry(ui1);
		        			ui1.setName("Fred");
		        			ui1.setPhone("18005550003");
		        			dbAdapter.insertEntry(ui1);
		        			ui1.setName("Nancy");
		        			ui1.setPhone("18005550004");
		        			dbAdapter.insertEntry(ui1);
		        			dbAdapter.close();
		        			
		        			// insert test device
		        			DeviceInfo entry2 = new DeviceInfo ();
		        			entry2.setAddr("00:05:00:11:11:12"); 
		        			entry2.setVersion(savePreference("version_"+entry2.getAddr(), "14.1.9", getApplicationContext()));
		        			entry2.setAdminPasswd("12345678");
		        			entry2.setAlias("GATE-FAKE5TMP");
		        			entry2.setBtPin("1234");
		        			entry2.setName("GATE-FAKE5TMP");
		        			entry2.setType("local");
		        			deviceAdapter.open();
		        			deviceAdapter.insertEntry(entry2);
		        			deviceAdapter.close();
		        			
		        			UserInfo ui2 = new UserInfo ();
		        			ui2.setId(2);
		        			ui2.setDays(0);
		        			ui2.setDd(0);
		        			ui2.setDevice("00:05:00:11:11:12");
		        			ui2.setMm(0);
		        			ui2.setName("Alex");
		        			ui2.setPhone(phone_num);
		        			ui2.setType(2);
		        			ui2.setUUID("aaaa-bbbb-cccc-dddd");
		        			ui2.setYy(0);
		        			
		        			dbAdapter.open();
		        			dbAdapter.insertEntry(ui2);
		        			
		        			// add a couple test users
		        			ui2.setName("Alex GNEX");
		        			ui2.setPhone("18005550099");
		        			dbAdapter.insertEntry(ui2);
		        			ui2.setName("Miguel");
		        			ui2.setPhone("18005550002");
		        			dbAdapter.insertEntry(ui2);
		        			ui2.setName("Fred");
		        			ui2.setPhone("18005550003");
		        			dbAdapter.insertEntry(ui2);
		        			ui2.setName("Nancy");
		        			ui2.setPhone("18005550004");
		        			dbAdapter.insertEntry(ui2);
		        			dbAdapter.close();
		        			
		        			// insert test device
		        			DeviceInfo entry3 = new DeviceInfo ();
		        			entry3.setAddr("00:00:00:11:11:13"); 
		        			entry3.setVersion(savePreference("version_"+entry3.getAddr(), "1.1.8", getApplicationContext()));
		        			entry3.setAdminPasswd("12345678");
		        			entry3.setAlias("DOOR-FAKE3");
		        			entry3.setBtPin("1234");
		        			entry3.setName("DOOR-FAKE3");
		        			entry3.setType("local");
		        			deviceAdapter.open();
		        			deviceAdapter.insertEntry(entry3);
		        			deviceAdapter.close();
		        			
		        			UserInfo ui3 = new UserInfo ();
		        			ui3.setId(2);
		        			ui3.setDays(0);
		        			ui3.setDd(0);
		        			ui3.setDevice("00:00:00:11:11:13");
		        			ui3.setMm(0);
		        			ui3.setName("Alex");
		        			ui3.setPhone(phone_num);
		        			ui3.setType(3);
		        			ui3.setUUID("aaaa-bbbb-cccc-dddd");
		        			ui3.setYy(0);
		        			
		        			dbAdapter.open();
		        			dbAdapter.insertEntry(ui3);
		        			
		        			// add a couple test users
		        			ui3.setName("Jorge");
		        			ui3.setPhone("18005550001");
		        			dbAdapter.insertEntry(ui3);
		        			ui3.setName("Miguel");
		        			ui3.setPhone("18005550002");
		        			dbAdapter.insertEntry(ui3);
		        			ui3.setName("Fred");
		        			ui3.setPhone("18005550003");
		        			dbAdapter.insertEntry(ui3);
		        			ui3.setName("Nancy");
		        			ui3.setPhone("18005550004");
		        			dbAdapter.insertEntry(ui3);
		        			dbAdapter.close();
		        			
		        			// insert test device
		        			DeviceInfo entry4 = new DeviceInfo ();
		        			entry4.setAddr("00:00:00:11:11:14"); 
		        			entry4.setVersion(savePreference("version_"+entry4.getAddr(), "1.1.7", getApplicationContext()));
		        			entry4.setAdminPasswd("12345678");
		        			entry4.setAlias("DOOR-FAKE4");
		        			entry4.setBtPin("1234");
		        			entry4.setName("DOOR-FAKE4");
		        			entry4.setType("local");
		        			deviceAdapter.open();
		        			deviceAdapter.insertEntry(entry4);
		        			deviceAdapter.close();
		        			
		        			UserInfo ui4 = new UserInfo ();
		        			ui4.setId(2);
		        			ui4.setDays(0);
		        			ui4.setDd(0);
		        			ui4.setDevice("00:00:00:11:11:14");
		        			ui4.setMm(0);
		        			ui4.setName("Alex");
		        			ui4.setPhone(phone_num);
		        			ui4.setType(3);
		        			ui4.setUUID("aaaa-bbbb-cccc-dddd");
		        			ui4.setYy(0);
		        			
		        			dbAdapter.open();
		        			dbAdapter.insertEntry(ui4);
		        			
		        			// add a couple test users
		        			ui4.setName("Jorge");
		        			ui4.setPhone("18005550001");
		        			dbAdapter.insertEntry(ui4);
		        			ui4.setName("Miguel");
		        			ui4.setPhone("18005550002");
		        			dbAdapter.insertEntry(ui4);
		        			ui4.setName("Fred");
		        			ui4.setPhone("18005550003");
		        			dbAdapter.insertEntry(ui4);
		        			ui4.setName("Nancy");
		        			ui4.setPhone("18005550004");
		        			dbAdapter.insertEntry(ui4);
		        			dbAdapter.close();
		        			
		        			// insert test device
		        			DeviceInfo entry5 = new DeviceInfo ();
		        			entry5.setAddr("00:00:00:11:11:15"); 
		        			entry5.setVersion(savePreference("version_"+entry5.getAddr(), "1.1.9", getApplicationContext()));
		        			entry5.setAdminPasswd("12345678");
		        			entry5.setAlias("LIGHT-FAKE5");
		        			entry5.setBtPin("1234");
		        			entry5.setName("LIGHT-FAKE5");
		        			entry5.setType("local");
		        			deviceAdapter.open();
		        			deviceAdapter.insertEntry(entry5);
		        			deviceAdapter.close();
		        			
		        			UserInfo ui5 = new UserInfo ();
		        			ui5.setId(2);
		        			ui5.setDays(0);
		        			ui5.setDd(0);
		        			ui5.setDevice("00:00:00:11:11:15");
		        			ui5.setMm(0);
		        			ui5.setName("Alex");
		        			ui5.setPhone(phone_num);
		        			ui5.setType(3);
		        			ui5.setUUID("aaaa-bbbb-cccc-dddd");
		        			ui5.setYy(0);
		        			
		        			dbAdapter.open();
		        			dbAdapter.insertEntry(ui5);
		        			
		        			// add a couple test users
		        			ui5.setName("Jorge");
		        			ui5.setPhone("18005550001");
		        			dbAdapter.insertEntry(ui5);
		        			ui5.setName("Miguel");
		        			ui5.setPhone("18005550002");
		        			dbAdapter.insertEntry(ui5);
		        			ui5.setName("Fred");
		        			ui5.setPhone("18005550003");
		        			dbAdapter.insertEntry(ui5);
		        			ui5.setName("Nancy");
		        			ui5.setPhone("18005550004");
		        			dbAdapter.insertEntry(ui5);
		        			dbAdapter.close();
		        		}
		        		
		        	  	PackageManager pm = getPackageManager();
		        	  	PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
		        	  	
		        	  	Toast.makeText(mContext, getPackageName()+" "+packageInfo.versionName, Toast.LENGTH_LONG).show();
		        	  	
			        	// done with that key sequence, so flush it out
			        	int count = 0;
			        	// Cleared here rather than after the catch, so only a successful pass
			        	// resets the history.
			        	while (count < 5)
			        		keycodes[count++] = 0;
			        	
	        		} catch (PackageManager.NameNotFoundException e) { }
	        	}
	        
        
        
        // Volume key releases are always consumed, whether or not a sequence matched.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
            return true;
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return true;
        else 
            return super.onKeyUp(keyCode, event);
    }    

   @Override
   public boolean dispatchTouchEvent(MotionEvent event)
   {
      int eventaction = event.getAction();
      
      switch (eventaction)
      {
         case MotionEvent.ACTION_DOWN:
            Log.e(TAG, "On touch called.");

            // restart the connection timer while any device is connected
            boolean isanyconnected=false;
            if(bdahas!=null && bdahas.size() > 0)
            {
               Enumeration<String> e1 = bdahas.keys();
               while (e1.hasMoreElements())
               {
                  Object key = e1.nextElement();
                  PelmerenDeviceActor actor = bdahas.get(key);
                  // The scan stops at the first connected actor; a single connection is enough to
                  // restart the timer.
                  if (actor.isConnected())
                  {
                     isanyconnected = true;
                     break;
                  }
               }
            }
            if (isanyconnected == true)
            {
               if (Utils.getTimer() != null)
                  Utils.getTimer().cancel();
               // Any tap while at least one actor is connected restarts a 20000 ms countdown with
               // 1000 ms ticks, giving 20 seconds of idle time. The old timer is cancelled first
               // so only one countdown is live.
               connectionTimer = new ConnectionTimer(this, 20000, 1000).start();
               Utils.setTimer(connectionTimer);
            }
            break;
            
         default:
            break;
      }
      
      return super.dispatchTouchEvent(event);
   }

	@Override
	public void locationChanged(double latitude, double longitude) {
		// Removing the pending 25010 message stops the location timeout from firing after a fix
		// has arrived.
		if (handler != null)
		{
			if(handler.hasMessages(MSG_NOTIFY_CLIENT))
			{
				handler.removeMessages(MSG_NOTIFY_CLIENT);
				
			}
		}
		
		query_location_flag = false;
		AddProxmity(latitude,longitude);
		try{
			// dismissDialog throws IllegalArgumentException if dialog 45 was never shown, for
			// example when the activity was not running at the time, so the exception is
			// swallowed.
			dismissDialog(DIALOG_PROGRESS_LOCATION);
			}
			catch(java.lang.IllegalArgumentException e){}
			catch(Exception e){}
	}

    /**
     * One-argument form goes through the debug-only path.
     */
    public static void LOG (String tag)
    {
        LOG(Boolean.valueOf(false), tag);
    }

    /**
     * show_always logs at verbose level no matter what debug is. Otherwise the message is logged
     * at debug level, and only when debug is true.
     */
    public static void LOG ( Boolean show_always, String tag)
    {
    	if (show_always)
    		Log.v (TAG, tag);
    	else if (debug) 
    	    Log.d (TAG, tag);
    }

    /**
     * The message is logged before the toast. Any exception from showing the toast is swallowed.
     */
    public void myToast (String msg) 
    {
    	LOG(msg);
    	try { Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();}
    	catch (Exception e) { e.getMessage();}
    }

    /**
     * Removes any pending re-enable message first, so only the latest call stays queued. Delay is
     * secs × 1000 ms; for example 5 gives 5000 ms.
     */
    public void enableBtInSecs (long secs)
    {
    	LOG("Clearing Timer: MSG_TYPE_ENABLE_BT");
    	handler.removeMessages(MSG_TYPE_ENABLE_BT);
    	LOG("Will re-enable Bluetooth in "+secs+" seconds...");
    	Message msg = Message.obtain();
        msg.what = MSG_TYPE_ENABLE_BT;
    	Long timeout = 1000*secs;
    	LOG("Setting Timer: MSG_TYPE_ENABLE_BT ("+secs+" sec)");
        if (handler != null)
            handler.sendMessageDelayed(msg, timeout);
        
        please_wait_msg = "Bluetooth reset is in progress...";
    	
    	// showDialog can throw when the window is not attached. The exception is only logged, and
    	// the timer stays set.
    	try {
    		showDialog(DIALOG_PLEASE_WAIT);
		} catch (Exception e) {
			LOG ("Window token Exception");
		}
    }

    /**
     * Clears the other pending timers, then queues a query on this activity's handler after 3000
     * ms.
     */
    public void sendDelayedQuery ()
    {
    	cancelMostTimers();
    	Message msg = Message.obtain();
    	msg.what = MSG_TYPE_DOQUERY;
    	Long timeout = 3000L;
    	LOG("Setting Timer: MSG_TYPE_DOQUERY (3 sec)");
    	if (handler != null)
    	    handler.sendMessageDelayed(msg, timeout);
    }

    /**
     * Default idle delay is 30000 ms, which is 30 s.
     */
    public static void sendDelayedBtKill ()
    {
        sendDelayedBtKill(30000L);
    }

    /**
     * 25005 is not among the codes cancelMostTimers clears, so each call adds one more pending
     * message, each firing after 55000 ms (55 s).
     */
    public static void GW_set_retry_handler ()
    {
    	Handler handler = conWrapper.getHandler();
        cancelMostTimers();
        Message msg = Message.obtain();
        msg.what = GW_SERVER_TIMEOUT;
        Long GW_set_timer = 55000L;
        LOG("Setting Timer: TIMEOUT_BTIDLE ("+GW_set_timer+" ms)");
        if (handler != null)
            handler.sendMessageDelayed(msg, GW_set_timer);
    }

    /**
     * Cancels the other timers first, so this message is the only one of those codes left pending.
     * The logs call 25001 TIMEOUT_BTIDLE.
     */
    public static void sendDelayedBtKill (Long timeout)
    {
    	Handler handler = conWrapper.getHandler();
    	
        cancelMostTimers();
        Message msg = Message.obtain();
        msg.what = TIMEOUT_BTIDLE;
        LOG("Setting Timer: TIMEOUT_BTIDLE ("+timeout+" ms)");
        if (handler != null)
            handler.sendMessageDelayed(msg, timeout);
    }

    /**
     * Clears only 25001, 25002, 25003 and MSG_TYPE_DOQUERY on the handler conWrapper returns.
     * MSG_TYPE_CHECK_ONLINE, MSG_TYPE_ENABLE_BT and 25005 stay queued. A null conWrapper is caught
     * and logged.
     */
    public static void cancelMostTimers ()
    {
        LOG ("Clearing timers......");
        try {
            Handler handler = conWrapper.getHandler();

            if (handler != null && handler.hasMessages(TIMEOUT_BTCONN))
                handler.removeMessages(TIMEOUT_BTCONN);
            if (handler != null && handler.hasMessages(TIMEOUT_BTIDLE))
                handler.removeMessages(TIMEOUT_BTIDLE);
            if (handler != null && handler.hasMessages(TIMEOUT_BTOPER))
                handler.removeMessages(TIMEOUT_BTOPER);
            if (handler != null && handler.hasMessages(MSG_TYPE_DOQUERY))
                handler.removeMessages(MSG_TYPE_DOQUERY);
        } catch (Exception e) {
            // if object is null
            LOG ("cancle Timers method" + e.getMessage());
        }

    }

    /**
     * Removes any pending check first, so at most one check-online message is queued at a time.
     */
    public void sendDelayedCheckOnline ()
    {
    	if (handler != null && handler.hasMessages(MSG_TYPE_CHECK_ONLINE))
            handler.removeMessages(MSG_TYPE_CHECK_ONLINE);
    	LOG("Will check online status again in 10 min");
    	Message msg = Message.obtain();
        msg.what = MSG_TYPE_CHECK_ONLINE;
    	Long timeout = 10 * 60 * 1000L; // check again in 10 minutes
    	LOG("Setting Timer: MSG_TYPE_CHECK_ONLINE (10 min)");
        if (handler != null)
            handler.sendMessageDelayed(msg, timeout);
    }

    /**
     * Passes 0 so the default timeout rule below applies.
     */
    public static void sendDelayedOpCancel ()
    {
        sendDelayedOpCancel(0L);
    }

    /**
     * A timeout of zero or less picks the default: 10000 ms, or 20000 ms when the home-screen
     * device name starts with "DOOR-". A null name gets the 10 s default. A positive value is used
     * as given. A null timeout throws when it is unboxed for the comparison.
     */
    public static void sendDelayedOpCancel (Long timeout)
    {
        Handler handler = conWrapper.getHandler();
        cancelMostTimers();
            
        Message msg = Message.obtain();
        msg.what = TIMEOUT_BTCONN;
        if (timeout <= 0L) {            
            timeout = 10000L; // default timeout
            if (home_screen_device_name != null && (home_screen_device_name.startsWith("DOOR-") == true)) {
                timeout = 20000L;
                LOG("Setting Timer: TIMEOUT_BTCONN (20 sec)");
            }
            else
                LOG("Setting Timer: TIMEOUT_BTCONN (10 sec)");
        }
        else
            LOG("Setting Timer: TIMEOUT_BTCONN ("+timeout+" ms)");
        if (handler != null)
            handler.sendMessageDelayed(msg, timeout);
    }

    private void setupISSKey ()
    {
        TextView edt = (TextView)findViewById(R.id.out);
    }

    /**
     * reset_bt is set before disable() is called. adapter must be non-null here.
     */
    public static void resetBT() {
        LOG("Disabling Bluetooth adapter in resetBT() ...");
        reset_bt = true;
        adapter.disable();
    }

          public static String savePreference(String key, String value, Context c) {
              // Removes every character except digits, word characters, dots and "@", plus NULs.
              // For example "ab-c d.1" becomes "abcd.1". The cleaned value is both stored and
              // returned. A null value throws here, outside the try.
              value=value.replaceAll("[^\\d\\w\\.@]", "").replaceAll("\0", "");
              if (superDebug) {
                  LOG("savePreference(" + key + "," + value + ") called. ");
              }
              try {
                      Log.d("context", c.getPackageName());
                  SharedPreferences mySharedPrefs = c.getSharedPreferences(ISSKEYPREFS, Activity.MODE_PRIVATE);
                  SharedPreferences.Editor editor = mySharedPrefs.edit();
                  editor.putString(key, value);
                  // commit() writes synchronously. Any failure is swallowed, so the returned value
                  // may not have been stored.
                  editor.commit();
              } catch (Exception e) {
              }
              return value;
          }

          public static boolean savePreference(String key, Boolean value, Context c) {
              try {
                      Log.d("context", c.getPackageName());
                  SharedPreferences mySharedPrefs = c.getSharedPreferences(ISSKEYPREFS, Activity.MODE_PRIVATE);
                  SharedPreferences.Editor editor = mySharedPrefs.edit();
                  editor.putBoolean(key, value);
                  editor.commit();
              } catch (Exception e) {
              }
              // Returns the argument unboxed, so a null value throws here even though the put
              // above is guarded.
              return value;
          }

        public void savePreferences() {
              savePreferences(mContext);
        }

        // Prefixes every single-character token with "0".
        public static String padIt(String it) {
        	String s = new String();
        	   StringTokenizer Tok = new StringTokenizer(it);
        	   while (Tok.hasMoreElements()) {
        		   String t = ((String) Tok.nextElement());
        		   if (t.length()==1)
        			   s = s+"0"+t;
        		   else
        			   s = s+t;
        	   }
        	  return s;   
        }

        public static void savePreferences(Context xContext) {
              if (superDebug) {
                  LOG("savePreferences() called. ");
              }
              SharedPreferences mySharedPrefs = xContext.getSharedPreferences(ISSKEYPREFS, Activity.MODE_PRIVATE);
              SharedPreferences.Editor editor = mySharedPrefs.edit();

              // Device settings are stored under keys suffixed with the home device MAC, one set
              // per device.
              editor.putInt("set_led_pct_" + home_screen_device_mac, set_led_pct);
              editor.putInt("set_led_power_" + home_screen_device_mac, set_led_power);
              String m3 = padIt(getHexString(SecuRemote.set_led_schedule.toString()));
              editor.putString("set_led_schedule_" + home_screen_device_mac, m3);
              editor.putInt("set_batt_" + home_screen_device_mac, set_batt);
              editor.putInt("set_audio_" + home_screen_device_mac, set_audio);
              editor.putInt("set_autolock_" + home_screen_device_mac, set_autolock);
              editor.putInt("set_locktype_" + home_screen_device_mac, set_locktype);
              editor.putInt("set_batttype_" + home_screen_device_mac, set_batttype);
              editor.putInt("set_pwrmode_" + home_screen_device_mac, set_pwrmode);
              editor.putInt("set_gatetype_" + home_screen_device_mac, set_gatetype);

              editor.putString("tablet_phone_num", tablet_phone_num);
              editor.putBoolean("persistantBT", persistentBT);
              editor.putBoolean("show_addl_info", show_addl_info);
              editor.putBoolean("need_to_send_datetime_to_board", need_to_send_datetime_to_board);
              editor.putBoolean("online_active", online_active);
              editor.putString("name", name);
              editor.putString("old_version", old_version);
              editor.putString("device_version", device_version.trim().replaceAll("[^\\d\\w\\.@]", "").replaceAll("\0", ""));
              editor.putString("Invitecode_" + home_screen_device_mac, owner_code);
              editor.putString("UserRecordCount_" + home_screen_device_mac, userreccount);
              editor.putString("operating_mode" + home_screen_device_mac, operating_mode);
              editor.putBoolean("need_to_send_version_to_board", need_to_send_version_to_board);
              editor.putBoolean("board_supports_version_exchange", board_supports_version_exchange);
              try {
                  // With no home device chosen, the first device in the database is used, and its
                  // name also becomes the alias. Database errors are ignored and the empty values
                  // are then saved as they are.
                  if (home_screen_device_mac==null || home_screen_device_mac.equals("")) {
                      deviceAdapter.open();
                      SecuRemote.home_screen_device_mac = deviceAdapter.getFirstDeviceMac();
                      deviceAdapter.close();
                  }
                  if (home_screen_device_name == null || home_screen_device_name.equals("")) {
                      deviceAdapter.open();
                      home_screen_device_name = deviceAdapter.getFirstDevice();
                      home_screen_device_alias = home_screen_device_name;
                      deviceAdapter.close();
                  }
              } catch (Exception e) {
              }
              editor.putString("home_screen_device_mac", home_screen_device_mac);
              editor.putString("home_screen_device_alias", home_screen_device_alias);
              editor.putString("home_screen_device_name", home_screen_device_name);
              editor.putString("address", address);
              editor.putString("adminPIN", BLEAdminPass);
              // The password is stored in plain form from SDK 17 up and encrypted below it.
              // loadPreferences splits on the same SDK check, so both sides must change together
              // or stored passwords will not read back.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                  try {
                      editor.putString("user_passwd", user_passwd);
                  } catch (Exception e) {
                      LOG("user_passwd");
                  }
              } else {
                  try {
                      editor.putString("user_passwd", SimpleCrypto.encrypt(masterpassword, user_passwd));
                  } catch (Exception e) {
                      LOG("Can't encrypt user_passwd");
                  }
              }
              editor.putBoolean("first_time", first_time);
              editor.putString("device_number", phone_num);
              editor.putString("device_number_online", phone_num_online);
              editor.putBoolean("sound", true);
              editor.putString("securityToken", security_token);
              editor.commit();
        }

          public void myVersion() {
              PackageManager pm = getPackageManager();
              PackageInfo packageInfo = null;

              try {
                  packageInfo = pm.getPackageInfo(getPackageName(), 0);
              } catch (PackageManager.NameNotFoundException e) {
              }
              myVersion = packageInfo.versionName;
          }

          public static String getPreference(String key, Context c) {
              if (superDebug) LOG("loadPreference(" + key + ") called.");
              // A missing key reads as "unknown", not null.
              return c.getSharedPreferences(ISSKEYPREFS, Activity.MODE_PRIVATE).getString(key, "unknown");
          }

          public static Boolean getPreferenceBoolean(String key, Context c) {
              if (superDebug) LOG("loadPreference(" + key + ") called.");
              // A missing key reads as true.
              return c.getSharedPreferences(ISSKEYPREFS, Activity.MODE_PRIVATE).getBoolean(key, true);
          }

          public void loadPreferences() {
              if (superDebug) {
                  LOG("loadPreferences() called.");
              }
              myVersion();
              SharedPreferences mySharedPrefs = getSharedPreferences(ISSKEYPREFS, Activity.MODE_PRIVATE);
              SharedPreferences.Editor editor = mySharedPrefs.edit();

              first_time = mySharedPrefs.getBoolean("first_time", true);
              old_version = mySharedPrefs.getString("old_version", "2.2.12");
              home_screen_device_mac = mySharedPrefs.getString("home_screen_device_mac", "");
              // Per-device values are keyed by the MAC read just above, so the MAC must be loaded
              // first.
              owner_code = mySharedPrefs.getString("Invitecode_" + home_screen_device_mac, "AAAAAAA");
              userreccount = mySharedPrefs.getString("UserRecordCount_" + home_screen_device_mac, "0");
              device_version = mySharedPrefs.getString("version_" + home_screen_device_mac, "1.0.0");
              // Strip a leading dot from the stored version.
              if (device_version != null && device_version.startsWith("."))
                  device_version = device_version.substring(1, device_version.length());
              operating_mode = mySharedPrefs.getString("operating_mode" + home_screen_device_mac, "direct");
              online_active = mySharedPrefs.getBoolean("online_active", false);
              // The default is true here but false in the field initializer, so a fresh install
              // asks to send the version.
              need_to_send_version_to_board = mySharedPrefs.getBoolean("need_to_send_version_to_board", true);
              board_supports_version_exchange = mySharedPrefs.getBoolean("board_supports_version_exchange", false);
              home_screen_device_name = mySharedPrefs.getString("home_screen_device_name", "");
              home_screen_device_alias = mySharedPrefs.getString("home_screen_device_alias", home_screen_device_name);
              show_addl_info = mySharedPrefs.getBoolean("show_addl_info", true);
              BLEAdminPass = mySharedPrefs.getString("adminPIN", BLEAdminPass);
              // Must mirror the SDK split in savePreferences. A failed decrypt leaves user_passwd
              // at its previous value.
              if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                  try {
                      user_passwd = mySharedPrefs.getString("user_passwd", "1234");
                  } catch (Exception e) {
                      LOG("Can't decrypt user passwd");
                  }
              } else {
                  try {
                      user_passwd = SimpleCrypto.decrypt(masterpassword, mySharedPrefs.getString("user_passwd", "1234"));
                  } catch (Exception e) {
                      LOG("Can't decrypt user passwd");
                  }
              }
              name = mySharedPrefs.getString("name", "");
              address = mySharedPrefs.getString("address", "");
				
				set_led_pct = mySharedPrefs.getInt(
						"set_led_pct_" + home_screen_device_mac, 50);
				set_led_power = mySharedPrefs.getInt(
						"set_led_power_" + home_screen_device_mac, 1);
				// The default is 24 '0' characters. The schedule then holds the string's character
				// bytes, 24 of them, not the 12-byte initial array.
				String m3 = mySharedPrefs.getString("set_led_schedule_"
						+ home_screen_device_mac,
						"000000000000000000000000");
				SecuRemote.set_led_schedule = m3.getBytes();
				if (superDebug) LOG("Read LED: pct=" + set_led_pct + " power=" + set_led_power + " schedule=" + m3);
				// These defaults differ from the field initializers: battery 100 and autolock 8,
				// against 0 for both.
				set_batt = mySharedPrefs.getInt("set_batt_"
						+ home_screen_device_mac, 100);
				set_audio = mySharedPrefs.getInt("set_audio_"
						+ home_screen_device_mac, 1);
				set_autolock = mySharedPrefs.getInt("set_autolock_"
						+ home_screen_device_mac, 8);
				set_locktype = mySharedPrefs.getInt("set_locktype_"
						+ home_screen_device_mac, 1);
				set_batttype = mySharedPrefs.getInt("set_batttype_"
						+ home_screen_device_mac, 1);				
				set_pwrmode = mySharedPrefs.getInt("set_pwrmode_"
						+ home_screen_device_mac, 1);
				set_gatetype = mySharedPrefs.getInt("set_gatetype_"
						+ home_screen_device_mac, 1);

				tablet_phone_num = mySharedPrefs.getString("tablet_phone_num",
						"unset");
				security_token = mySharedPrefs.getString("securityToken","abcSecuRemotezyx");			

				// The number is taken from preferences only when it is unset, empty or equal to
				// the value checked here. Otherwise the in-memory number wins.
				if (phone_num == null || phone_num.equalsIgnoreCase("")
						|| phone_num.equalsIgnoreCase("10101010")) {	
					phone_num = mySharedPrefs.getString("device_number", phone_num);
					phone_num_online = mySharedPrefs.getString("device_number_online", phone_num_online);
					Log.e("phone_num_online", "" + phone_num_online);
					// An empty online number falls back to the plain device number.
					if (phone_num_online == null || phone_num_online.equalsIgnoreCase("")) {
						phone_num_online = phone_num;
					}
					if ( phone_num!=  null)
					phone_num = setNumber(phone_num);
				}
				// The preference load has run at least once on this instance.
				load_prefs_first_time = false;
				userPin = mySharedPrefs.getString("userPin" + home_screen_device_name, "false");
				String onlinecheck = mySharedPrefs.getString("online_" + home_screen_device_name, "false");
				// Stored "true" always turns online mode on. A stored "false" turns it off only
				// when it was already on; when it was already off it stays off whatever is stored.
				if (onlinecheck != null && onlinecheck.equals("true")) {
					online_active = true;
				} else if (!online_active) {
					online_active = false;
				} else if (onlinecheck != null
						&& onlinecheck.equalsIgnoreCase("false")) {
					online_active = false;
				}
				// Clearing the pairing keys here, before the read below, makes that read see its
				// default "false" for the current device.
				if (isgatewaybool) {
					editor.remove("gateway_paired");
					editor.remove("gateway_paired"+ home_screen_device_name);
					editor.putBoolean("checkGateway", false);
					editor.commit();
				}
				String gatewaycheck = mySharedPrefs.getString("gateway_paired" + home_screen_device_name, "false");
				// Same rule as online mode: stored "true" sets pairing, and an in-memory true is
				// cleared only by a stored "false", compared without regard to case.
				if (gatewaycheck != null && gatewaycheck.equals("true")) {
					gateway_paired = true;
				} else if (!gateway_paired) {
					gateway_paired = false;
				} else if (gatewaycheck != null
						&& gatewaycheck.equalsIgnoreCase("false")) {
					gateway_paired = false;
				}
          }

    public static void linkDisconnect(Boolean background, Handler hh)
    {
    	LOG("your out of bluetooth range so your link are closed");
    	cancelMostTimers();
    	// The background path leaves the flags at 888 until bgDisconnectTask completes, not on
    	// return.
    	if (background)
    	{
    		linkDisconnect(hh);
    	}
    	else
    	{
    		// The foreground path disconnects on the calling thread and then blocks it for 400 ms,
    		// so the flags read 999 as soon as this returns.
    		LOG("Disconnecting BT link in foreground... (Setting 999s)");
    		if (conWrapper != null)
    		{
    			conWrapper.disconnect();
    		}
    		pendingRequest=999;
    		pendingRead=999;
    		try
    		{
    			// Wait a few ms for BT to settle  
    			Thread.sleep(400); 
    		}
    		catch(Exception e){}
    	}
    }

    public static void linkDisconnect(Handler h)
    {
    	// The throwable is never thrown. It only prints the call path that led to the disconnect.
    	LOG("linkDisconnect called: stack trace follows");
    	Throwable t = new Throwable();
    	t.printStackTrace();
    	
    	cancelMostTimers();
    	try{
			if(conWrapper != null)
	    	{
				// Setting 888 here, and 999 only in bgDisconnectTask.onPostExecute, keeps the menu
				// locked while the link closes. If conWrapper is null, the flags are left as they
				// were.
				pendingRequest=DISCONNECT_IN_PROGRESS;
				pendingRead=DISCONNECT_IN_PROGRESS;
				LOG("Disconnecting BT link in background thread...");
				new bgDisconnectTask().execute(home_screen_device_mac);
	    	} 	
		}catch(Exception e)
		{
			LOG("Error disconnecting link: "+e.getMessage());
		}
    }

    public static void linkDisconnect()
    {
    	LOG("linkDisconnect called: stack trace follows");
    	Throwable t = new Throwable();
    	t.printStackTrace();
    	
    	cancelMostTimers();
    	try{
			if(conWrapper != null)
	    	{
				pendingRequest=DISCONNECT_IN_PROGRESS;
				pendingRead=DISCONNECT_IN_PROGRESS;
				LOG("Disconnecting BT link in background thread...");
				new bgDisconnectTask().execute(home_screen_device_mac);
	    	} 	
		}catch(Exception e)
		{
			LOG("Error disconnecting link: "+e.getMessage());
		}
    }    

    public void gw_garage_close()
    {
    	pendingGateActionStr="none";
    	
    	// Show a safety warning before closing the garage door remotely
		
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(R.layout.dialog_sr_operate);
        
        TextView title = (TextView)dlg.findViewById(R.id.s_title);
        title.setText("Safety Warning Reminder:");
        TextView msg = (TextView)dlg.findViewById(R.id.warning_msg);
        msg.setText("You chose to close this door remotely via an SR Gateway. \n\n"
        		+ "Are you sure there is no safety risk to a nearby person or pet?\n\n"
        		+ "By pressing \"Yes\" you assume responsibility for the safe closing of this door and hold First Watch Security harmless from any personal injury or property damage.");
        
        Button btnOK = (Button)dlg.findViewById(R.id.srOperateOk);
        Button btnCancel = (Button)dlg.findViewById(R.id.srOperateNo);
        
    	btnOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		    	dlg.dismiss();
		    	
			   	// gat_instHash holding either operation type means an open or close is already
			   	// being processed, so a second gateway request is refused rather than queued.
			   	if(DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0
			   			&& DeviceDBAdapter.gat_instHash.contains(gat_open))
			   	{
			   		showOKAlertMsg("Operation Request", "SR Application is busy processing open request, please retry again in few seconds");
			   	}
			   	else if(DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0
			   			&& DeviceDBAdapter.gat_instHash.contains(gat_close))
			   	{
			   		showOKAlertMsg("Operation Request", "SR Application is busy processing close request, please retry again in few seconds");
			   	}
			   	else
			   	{
			   		// gat_optype must be set before AuthenticateTask starts, because it records which
			   		// gateway operation the request is for. 0 matches neither gat_open nor
			   		// gat_close.
			   		gat_optype=gat_close;
		   			if(gw_pending_operation != null)
		   			{
		   				// The key is the operation type (1 or 2), so a newer request of the same
		   				// type replaces the device name stored for the older one.
		   				gw_pending_operation.put(gat_close,home_screen_device_name);
		   			}
		   			// Put a spinning wheel on the status icon
		   			startSpin();
		   			new AuthenticateTask().execute(home_screen_device_name);
			   	}
			}
		});
    	
    	btnCancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
		        dlg.dismiss();
		        
		    	// Stop the spinning wheel on the status icon
		    	stopSpin();
			}
		});
    	// The warning dialog is only shown while the activity is running. Otherwise the request is
    	// dropped, with nothing sent and no spinner started.
    	if(isActivityRunning)
    	{
    		dlg.show();
    	}
    }

	public void gw_garage_open()
   {
	   pendingGateActionStr="none";
	   
       final Dialog dlg = new Dialog(this);
       dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
       // The open dialog inflates its layout explicitly, unlike gw_garage_close. Both use the same
       // view ids.
       dlg.setContentView(getLayoutInflater().inflate(R.layout.dialog_sr_operate, null));
       
       try
       {
    	   TextView title = (TextView)dlg.findViewById(R.id.s_title);
    	   title.setText("Safety Warning:");
       }
       catch(Exception e)
       {
    	   LOG(e.getMessage());
       }
       TextView msg = (TextView)dlg.findViewById(R.id.warning_msg);
       msg.setText("You are about to open this garage door.\n"
       		+ "Safe closing will require functional door operator safety devices and line-of sight operation. .\n\n"
       		+ "Do you want to proceed?");
       
       Button btnOK = (Button)dlg.findViewById(R.id.srOperateOk);
       Button btnCancel = (Button)dlg.findViewById(R.id.srOperateNo);
       
       btnOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		    	dlg.dismiss();
		    	
			   	if(DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0
			   			&& DeviceDBAdapter.gat_instHash.contains(gat_open))
			   	{
			   		showOKAlertMsg("Operation Request", "SR Application is busy processing open request, please retry again in few seconds");
			   	}
			   	else if(DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0
			   			&& DeviceDBAdapter.gat_instHash.contains(gat_close))
			   	{
			   		showOKAlertMsg("Operation Request", "SR Application is busy processing close request, please retry again in few seconds");
			   	}
			   	else
			   	{
			   		if(gw_pending_operation != null)
			   		{
			   			gw_pending_operation.put(gat_open,home_screen_device_name);
			   		}
		   			gat_optype=gat_open;
		   	  		// Put a spinning wheel on the status icon
		   			startSpin();
		   			// When home_screen_device_name is null, the spinner starts and the operation
		   			// is recorded, but AuthenticateTask is never executed.
		   			if(home_screen_device_name != null)
		   			{
		   				new AuthenticateTask().execute(home_screen_device_name);
		   			}
			   	}
			}
		});
       
       btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
		        dlg.dismiss();
		    	// Stop the spinning wheel on the status icon
		    	stopSpin();
			}
		});
       
	   if(isActivityRunning)
	   {
		   	dlg.show();			   
	   }
    	
    }

	public void setLocation()
	{
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		boolean isGPSEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// With GPS off, the user is sent to the system location settings (request code 5).
		// isenablegps records whether they agreed.
		if (!isGPSEnabled)
		{
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle("Set Location");
		
			if(home_screen_device_name != null && home_screen_device_name.startsWith("RAS"))
			{	
				alertDialog.setMessage("Securemote will use your current location so it can automate some Smart features, please enable GPS so SR app can get current location.");
			}
			else
			{
				alertDialog.setMessage("In order to alert user if door is left open when leaving house, SR app requires setting location. " +
						"Please enable GPS so SR app can get current location to monitor door status and alert user when leaving house.");
			}
			
			alertDialog.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					isenablegps = true;
					Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(intent, 5);
				}
			});
			alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					isenablegps = false;
					dialog.cancel();
				}
			});
			try
	    	{
				if(isActivityRunning)
				{
					alertDialog.show();
				}
	    	}
	    	catch( Exception e1 )
	    	{
	        	LOG("pairing discovery dialog");
	    	}
		}
		else
		{
	   		// GPS is created before the timeout is posted, so a fix that arrives early finds no
	   		// 25010 message to remove, and the timeout still fires later.
	   		gps = new GPS(this);
	 		Message timeout = Message.obtain();
	 		try
	 		{
	 			// showDialog is skipped while the activity is not running, but the location
	 			// request and the timeout still go ahead.
	 			if(isActivityRunning)
	 			{
	 				showDialog(DIALOG_PROGRESS_LOCATION);
	 			}
	 		}
	 		catch(Exception e){}
	 		        					
	 		// Location lookup timeout
	 		timeout.what = MSG_NOTIFY_CLIENT;
	 		// The 22 s timeout is shorter than the "up to 25 seconds" promised by dialog 45. If
	 		// handler is null, no timeout is posted and the dialog stays until locationChanged
	 		// runs.
	 		Long delayMillis = 22000L;
	 		
	 		if (handler!=null)
	 		{
	 			handler.sendMessageDelayed(timeout, delayMillis);
	 		}
		}
	}

    private void setlocationforRAS() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Set Location");
        alertDialog.setMessage("Securemote would Like to Use Your Current Location.");

        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                setLocation();
            }
        });

        alertDialog.setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        try {
            // The dialog is shown only while the activity is running, because showing it on a
            // finished activity throws. Any failure is only logged.
            if (isActivityRunning) {
                alertDialog.show();
            }
        } catch (Exception e1) {
            LOG("pairing discovery dialog");
        }
    }

    public void updateVersionBar() {
        TextView t = (TextView) findViewById(R.id.version_bar);
        TextView tn = (TextView) findViewById(R.id.version_bar_name);
        if (t == null || tn == null) return;
        PackageManager pm = getPackageManager();
        String version = old_version;
        try {
            version = pm.getPackageInfo(getPackageName(), 0).versionName;
            // A stored version that differs from the installed versionName means the app was
            // upgraded. The flag is persisted so the board is sent the new version. If the package
            // lookup fails, old_version is shown unchanged.
            if (!version.equals(old_version)) {
                need_to_send_version_to_board = true;
                savePreferences();
                LOG("Looks like app has been upgraded: need to exchange version info with board");
            }
            old_version = version;
        } catch (PackageManager.NameNotFoundException e) {
        }
        t.setText("\nSecuRemote® - V " + version);
        tn.setText("" + home_screen_device_alias);
        if (superDebug) LOG("Updating version bar to version " + version + " and device " + home_screen_device_name);
    }

    public void showBattery() {
        updateVersionBar();
        ImageView batt = (ImageView) findViewById(R.id.battery);
        int level = 0;
        int deviceId = 1;
        // RAS reads its level from the database under device id 1 and SAF under id 2. DOOR- names
        // use set_batt instead. Any other name keeps level 0 and does not change the icon's
        // visibility.
        if (home_screen_device_name != null && (home_screen_device_name.startsWith("RAS") || home_screen_device_name.startsWith("SAF"))) {
            if (home_screen_device_name.startsWith("RAS")) {
                deviceId = 1;
            } else if (home_screen_device_name.startsWith("SAF")) {
                deviceId = 2;
            }
            level = dbhelper.getBatteryLevel(home_screen_device_name, deviceId);

            if (batt != null)
                batt.setVisibility(View.VISIBLE);
        } else {
            if (home_screen_device_name != null && home_screen_device_name.startsWith("DOOR-")) {
                if (batt != null)
                    batt.setVisibility(View.VISIBLE);
                level = set_batt;
            }
        }
        if (batt != null) {
            // Adding 5 before the integer divide rounds to the nearest ten: 44 becomes 40 and 45
            // becomes 50. Because Java truncates toward zero, anything from -14 to 4 gives 0.
            // Levels of 105 and above reach the default case and leave the current image
            // unchanged.
            int batt_10s = (level + 5);
            batt_10s = batt_10s / 10;
            batt_10s = batt_10s * 10;
            LOG("Battery level " + level + " rounds to " + batt_10s);
            switch (batt_10s) {
                case 0:
                    batt.setImageResource(R.drawable.battery_0);
                    break;
                case 10:
                    batt.setImageResource(R.drawable.battery_10);
                    break;
                case 20:
                    batt.setImageResource(R.drawable.battery_20);
                    break;
                case 30:
                    batt.setImageResource(R.drawable.battery_30);
                    break;
                case 40:
                    batt.setImageResource(R.drawable.battery_40);
                    break;
                case 50:
                    batt.setImageResource(R.drawable.battery_50);
                    break;
                case 60:
                    batt.setImageResource(R.drawable.battery_60);
                    break;
                case 70:
                    batt.setImageResource(R.drawable.battery_70);
                    break;
                case 80:
                    batt.setImageResource(R.drawable.battery_80);
                    break;
                case 90:
                    batt.setImageResource(R.drawable.battery_90);
                    break;
                case 100:
                    batt.setImageResource(R.drawable.battery_100);
                    break;
                default: {
                    LOG("Ignoring battery level - " + level);
                }
                break;

            }
        }
    }

    public void setownersetting() {
        String mac = null;
        String ownerinvitecode = null;
        // For RAS the mac and invite code come only from a live BDA. Without one both stay null
        // for the option-byte lookup. All other names use the stored home mac and owner_code.
        if (home_screen_device_name != null && home_screen_device_name.startsWith("RAS")) {
            if (BDA != null && BDA.getDeviceMacAddress() != null) {
                mac = BDA.getDeviceMacAddress();
                ownerinvitecode = BDA.getInviteCode();
            }
        } else {
            mac = home_screen_device_mac;
            ownerinvitecode = owner_code;
        }

        dbAdapter.open();
        int i = dbAdapter.getDeviceOptionByte(mac, ownerinvitecode);
        dbAdapter.close();
        // A negative option byte skips all three owner settings, so owneruser keeps whatever
        // values it already held.
        if (i >= 0) {
            // The option byte is left-padded to eight binary digits so fixed string positions map
            // to fixed bits: index 3 is the 0x10 bit, index 4 the 0x08 bit and index 5 the 0x04
            // bit. For example, 20 becomes "00010100", giving notification "1", PIN-to-operate "0"
            // and admin PIN "1". A value above 255 gives more than eight digits and shifts these
            // positions.
            String binary = Integer.toBinaryString(i);
            int len = binary.length();
            for (int j = len; j < 8; j++)
                binary = "0" + binary;
            LOG("binary is :" + binary);
            if (binary != null && binary.substring(3, 4).equalsIgnoreCase("1")) {
                owneruser.setLocalNotifiationBit("1");
            } else {
                owneruser.setLocalNotifiationBit("0");
            }

            if (binary != null && binary.substring(4, 5).equalsIgnoreCase("1")) {
                owneruser.setPintoOperateDevice("1");
            } else {
                owneruser.setPintoOperateDevice("0");
            }

            if (binary != null && binary.substring(5, 6).equalsIgnoreCase("1")) {
                owneruser.setAdminPinRequired("1");
            } else {
                owneruser.setAdminPinRequired("0");
            }

        }
        try {
            // ispairskipuser is only changed when a home mac is known. With a null or empty mac it
            // keeps its previous value.
            if (home_screen_device_mac != null && !home_screen_device_mac.equalsIgnoreCase("")) {
                deviceAdapter.open();
                String str = deviceAdapter.getPairingTypeByMac(home_screen_device_mac);

                deviceAdapter.close();
                if (str != null && str.equalsIgnoreCase("skipuser")) {
                    ispairskipuser = true;
                } else {
                    ispairskipuser = false;
                }
            }


        } catch (NullPointerException e) {

        } catch (Exception e) {

        }

    }

    public void accept() {
        // count acts as a guard so only one invitation dialog is built at a time. Every exit path
        // (any key, Cancel, Accept) sets it back to 0.
        if (count == 0) {
            final Dialog dlg = new Dialog(this);
            dlg.setContentView(R.layout.dialog_accept_invitation);
            dlg.setTitle("Accept Invitation");
            edtcode = (EditText) dlg.findViewById(R.id.code);
            edtcode.addTextChangedListener(checkpattern);
            count = 1;
            Button btnAccept = (Button) dlg.findViewById(R.id.accept_invitation);
            Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
            dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                    // This listener fires for every key, not just Back, so any key press clears
                    // the guard. Returning false lets the dialog still handle the key itself.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        code_accepted = true;
                    }
                    count = 0;
                    return false;
                }
            });
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    code_accepted = true;
                    count = 0;
                    dlg.dismiss();
                    try {
                        stopSpin();
                    } catch (Exception e) {

                    }
                }
            });

            btnAccept.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    count = 0;
                    // 999 in both pendingRequest and pendingRead means no operation is in flight.
                    // Input is ignored while either holds another value.
                    if (pendingRequest == 999 && pendingRead == 999) {
                        String code_entered = edtcode.getText().toString();
                        // Only codes of exactly seven characters are sent. Anything else leaves
                        // the dialog open with an error.
                        if (code_entered == null || code_entered.length() != 7) {
                            showOKAlertMsg("Error", "Enter a valid code");
                        } else {
                            // The keyboard is hidden before the dialog is dismissed, and the
                            // spinner starts before the background task so it is already running
                            // when the task reports back.
                            dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                            dlg.dismiss();
                            startSpin();
                            new AcceptInviteCode().execute(new String[]{code_entered, home_screen_device_name});
                        }
                    } else {
                        LOG("Ignoring key input while operation in progress.");
                    }
                }
            });
            if (isActivityRunning) {
                dlg.show();
            }
        }
    }

    public void getBT_PIN() {
        if (home_screen_device_name != null) {
            if (deviceAdapter == null) {
                deviceAdapter = new DeviceDBAdapter(mContext);
            }
            DeviceInfo di = deviceAdapter.get_BT_pin(home_screen_device_mac);

            if (di != null) {
                btpin = di.getBtPin();
            }

        } else {
            // With no home device name, btpin falls back to "1234". If a name exists but no
            // DeviceInfo is found, btpin keeps its previous value.
            btpin = "1234";
        }

    }

   public void operateGate(String action, String door_name, String door_addr)
   {
      
      if(action.equals("open"))
      {
         if(online_active == true)
         {
            pendingGateAction = 22;
         }
         else
         {
            pendingGateAction = 20;
         }
         
      }
      else if(action.equals("close"))
      {
         if(online_active == true)
         {
            pendingGateAction = 23;
         }
         else
         {
            pendingGateAction = 21;
         }
      }
      else if(action.equals("stop"))
      {
         isStoppressed = true;
         pendingGateAction = 24;
      }
      else
      {
         showOKAlertMsg("Error", "Unknown gate action: " + action);
         return;
      }
      
      
      deviceAdapter.open();
      DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
      deviceAdapter.close();

      
      /**
       * A stop always goes through the direct path, without password verification.
       */
      if((online_active == true) && (isStoppressed == false))
      {
         if(di != null)
         {
            selected_addr = di.getAddr();
            selected_name = di.getName();
            
            if(user_passwd.equals("") == true)
            {
               /**
                * No user passwd set, so no verification is needed.
                */
               onlineOperateDoor(di);
            }
            else if(user_passwd.equals("1234") == true)
            {
               onlineOperateDoor(di);
            }
            else
            {
               pending_di = di;
               verifyUserPasswd(di.getName(),di.getAddr());
            }
         }
         else
         {
            LOG("No mac address found for door");
            myToast("No mac address found for door"); 
            resetStatusWidget();
            pendingRequest = 999;
            pendingRead = 999;
         }
      }
      else
      {
         if(di != null)
         {
            selected_addr = di.getAddr();
            selected_name = di.getName();
            operateGateReal(pendingGateAction, door_name, door_addr);
            
         }
         else
         {
            LOG("No mac address found for door");
            myToast("No mac address found for door"); 
            resetStatusWidget();
            pendingRequest = 999;
            pendingRead = 999;
         }
      }
   }

   public void operateGateReal(int gate_command, String door_name, String _door_addr)
   {
      
      String door = door_name.trim();
      String door_addr = _door_addr.trim();
      
      LOG("OP GATE: " + door + ", " + door_addr);
      
      Calendar c = Calendar.getInstance();
      int hour = c.get(Calendar.HOUR_OF_DAY);
      int min = c.get(Calendar.MINUTE);
      int m = c.get(Calendar.MONTH) + 1;
      int d = c.get(Calendar.DAY_OF_MONTH);
      int y = c.get(Calendar.YEAR) - 2000;
      
      lib = new ISSRequestLib();

      lib.setHeaderParams(phone_num, door_name, m, d, y, hour, min);

      lib.setPairingReqParams("TTEESSTT");
      lib.setSecureKey(getSecureKey());
      
      if((online_active == true) && (isStoppressed == false))
      {
         lib.setOperationReqParams(online_key_bytes);
      }

      if(pendingRequest == -1)
      {
         sendDelayedOpCancel(Long.valueOf(6000));
         LOG("Early connection in progress - stand by...");
         pendingRequest = gate_command;
      }
      else if((conWrapper.isDeviceClosed() == true) && 
              (pendingRead != -1))
      {
         selected_device = adapter.getRemoteDevice(door_addr);
         
         pendingRequest = gate_command;
         sendDelayedOpCancel(Long.valueOf(6000));
         conWrapper.connectDevice(selected_device);
         
         home_screen_device_changed = false;
         
         LOG("Please wait... Connecting Device: " + door_addr);
      }
      else
      {
         LOG("Using existing bt connection to operate gate");
         
         sendDelayedOpCancel();
         sendDelayedBtKill();
         
         pendingRequest = gate_command;
         conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
         lib.getRequestString();
         
         pendingRead = pendingRequest;
         pendingRequest = 999;
   
         LOG("set pendingRequest = 999");
      }
   }

   public void operateLed(int cycle_state, int brightness, byte[] hex)
   {
      String door = home_screen_device_name.trim();
      String door_addr = home_screen_device_mac.trim();
      
      LOG("OP LED: " + door + ", " + door_addr);
      
      Calendar c = Calendar.getInstance();
      int hour = c.get(Calendar.HOUR_OF_DAY);
      int min = c.get(Calendar.MINUTE);
      int m = c.get(Calendar.MONTH) + 1;
      int d = c.get(Calendar.DAY_OF_MONTH);
      int y = c.get(Calendar.YEAR) - 2000;
      
      lib = new ISSRequestLib();

      lib.setHeaderParams(phone_num, home_screen_device_name, m, d, y, hour, min);

      lib.setPairingReqParams("TTEESSTT");
      lib.setSecureKey(getSecureKey());
      
      lib.setLedInfo(cycle_state, brightness, hex);

      if(pendingRequest == -1)
      {
         LOG("Early connection in progress - stand by...");
         sendDelayedOpCancel(Long.valueOf(6000));
         pendingRequest = pendingGateAction;
      }
      else if((conWrapper.isDeviceClosed() == true) && 
              (pendingRead != -1))
      {
         selected_device = adapter.getRemoteDevice(door_addr);

         sendDelayedOpCancel(Long.valueOf(6000));
         pendingRequest = 25;
         conWrapper.connectDevice(selected_device);
         
         home_screen_device_changed = false;
         
         LOG("Please wait... Connecting Device: " + door_addr);
      }
      else
      {
         LOG("Using existing bt connection to operate gate");
         
         sendDelayedOpCancel();
         sendDelayedBtKill();
         
         pendingRequest = 25;
         conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
         lib.getRequestString();
         
         pendingRead = pendingRequest;
         pendingRequest = 999;

         LOG("set pendingRequest = 999");
      }
   }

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
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
						timeout_message.what = GW_SHOW_GATEWAY;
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
				if((home_screen_device_name != null) && (home_screen_device_name.startsWith("RAS") || home_screen_device_name.startsWith("SAF")))
				{
					if (BDA != null)
					{
						startSpin();
						// While the RAS command runs, status, unlock and lock are disabled. This
						// path relies on that instead of the 999 pending check. A safe has no such buttons.
						if (home_screen_device_name.startsWith("RAS")) {
						btnStatus.setEnabled(false);
			            btnunlock.setEnabled(false);
			            btnlock.setEnabled(false);
						}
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
						timeout_message.what = GW_SHOW_GATEWAY;
						long delay = 1;
						if (conWrapperHandler != null) conWrapperHandler.sendMessageDelayed(timeout_message, delay);
					}
					else
					{
						if(!adapter.isEnabled()) {
							Intent enableIntent =
									new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
								new AuthenticateTask().execute(home_screen_device_name);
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
							startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
								new AuthenticateTask().execute(home_screen_device_name);
							}
						});
						
					}
					else
					{
						// request the user to enable bluetooth
						if(!adapter.isEnabled()) {
							Intent enableIntent =
									new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
								new AuthenticateTask().execute(home_screen_device_name);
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
							startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
								new AuthenticateTask().execute(home_screen_device_name);
							}
						});
						
					}
					else
					{
						if(!adapter.isEnabled()) {
							Intent enableIntent =
									new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
							startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
							startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
							startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
						startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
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
		
		View preview = findViewById(R.id.mjpegViewPreview);
		if(preview != null) {
			preview.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					startActivity(new Intent(SecuRemote.this, CameraFullScreen.class));
				}
			});
		}

		if(superDebug) LOG("finish handleButtons()");
	}

    private void openUserPinDialog() {
        final Dialog dlg = new Dialog(mContext);
        dlg.setContentView(R.layout.dlg_enter_admin_password);
        dlg.setTitle("USER PIN");
        dlg.setCancelable(true);
        TextView blah1 = (TextView) dlg.findViewById(R.id.blah1);
        blah1.setText("Please enter the User PIN to access this option");
        TextView blah2 = (TextView) dlg.findViewById(R.id.blah2);
        blah2.setText("Enter User PIN");
        Button b1 = (Button) dlg.findViewById(R.id.btnOK);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is dismissed before its field is read; the content view stays
                // reachable after dismissal.
                dlg.dismiss();
                EditText et = (EditText) dlg.findViewById(R.id.txtAdminPasswd);
                if (et == null
                        || et.getText().toString().equalsIgnoreCase("")) {
                    Utils.alertDialog(mContext, "Field should not be blank.");
                } else {
                    String entered_passwd = et.getText().toString();
                    // The trimmed input must match user_passwd exactly and case-sensitively.
                    // Whitespace-only input gets past the blank check but trims to "".
                    if (entered_passwd.trim().equals(user_passwd)) {
                        // The spinner starts before the unlock request, since the device reply
                        // arrives asynchronously.
                        startSpin();
                        Hashtable<String, String> values = new Hashtable<String, String>();
                        values.put("serialNumber", BDA.deviceSerialNumber.trim());
                        values.put("userAuthKey", userAuthkey);
                        // The unlock request carries the device serial and the user's auth key.
                        BDA.deviceIsReadyForCommunication("UnLock", values);
                    } else {
                        Utils.alertDialog(mContext, "Wrong User PIN for device!");
                    }
                }
            }
        });
        dlg.show();
    }

    private void openSettingForRas() {
        Intent sndMsgIntent4 = new Intent(mContext,
                SettingsForRas.class);
        // Request code 13 is shared by every settings screen launched from this activity.
        startActivityForResult(sndMsgIntent4, 13);
    }

    void settingsOnClick() {
        // Both counters hold 999 when no request or read is outstanding. Any other value means one
        // is in flight.
        if ((pendingRequest == 999) && (pendingRead == 999)) {
			/*
			 * We only allow one query at a time. If there's one pending,
			 * just ignore the button.
			 */
            Boolean is_full_user = false;
            pendingGateActionStr = "none";
            // LIGHT devices skip the temporary-user check and open SettingsActivity directly.
            if (home_screen_device_name != null && home_screen_device_name.startsWith("LIGHT")) {
                Intent sndMsgIntent4 = new Intent(mContext,
                        com.pelmeren.securemote.SettingsActivity.class);
                startActivityForResult(sndMsgIntent4, 13);
            } else {
                try {
                    LOG("SecuRemote.phone_num" + phone_num);
                    dbAdapter.open();
                    // isTemporary's result is what blocks access; any exception leaves it false.
                    is_full_user = dbAdapter.isTemporary(phone_num);
                    dbAdapter.close();
                } catch (NullPointerException npe) {
                } catch (Exception x) {

                }

                LOG("is_full_user " + is_full_user);
                if (is_full_user) {
                    showOKAlertMsg("Error", "Temporary users may not access settings menu");
                } else {

                    Intent sndMsgIntent4 = new Intent(mContext,
                            com.pelmeren.securemote.OLDSRSettingUser.class);
                    startActivityForResult(sndMsgIntent4, 13);
                }
            }
        } else {
            LOG("Ignoring key input while operation in progress.");
        }
    }

    public String getMyPhoneNumber() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String mynum1 = mTelephonyMgr.getLine1Number();
        LOG("mynum1" + mynum1);
        if (mynum1 != null)
            mynum1 = mynum1.replaceAll("[^0123456789]", "");
        if (mynum1 == null || mynum1.equals("")) {
            loadPreferences();
            LOG("mynum1" + mynum1 + " " + phone_num);
            // A stored number equal to 10101010 is treated the same as no stored number, so the
            // user is asked for one.
            if (phone_num == null || phone_num.equals("10101010")) {
                getNumber();
            }
            mynum1 = phone_num;
            LOG("mynum1" + mynum1);

        }

        if (mynum1 != null) {
            if (mynum1.length() > 11) {
                if (mynum1.substring(0, 1).equalsIgnoreCase("1")) {
                    mynum1 = mynum1.substring(0, 11);
                } else {
                    String tmp = "1" + mynum1;
                    mynum1 = tmp.substring(0, 11);
                }
            } else if (mynum1.length() == 11) {
                if (!mynum1.substring(0, 1).equalsIgnoreCase("1")) {
                    String tmp = "1" + mynum1;
                    mynum1 = tmp.substring(0, 11);
                }
            } else if (mynum1.length() == 10) {
                mynum1 = "1" + mynum1;
            } else {
                try {
                    String tmp;
                    // Pads short numbers to 11 characters with "%" after the leading 1. For
                    // example, "12345" gives len 6 and five "%", so the result is "1%%%%%12345".
                    int len = 11 - mynum1.length();
                    if (len > 1) {
                        tmp = mynum1;
                        for (int x = 0; x < len - 1; x++)
                            tmp = "%" + tmp;
                        mynum1 = "1" + tmp;
                    }
                } catch (Exception x) {
                    // nothing
                }
            }
        }

        return mynum1;

    }

    /**
     * phone must not be null. Dashes are removed. Input shorter than 11 characters is otherwise
     * returned as is.
     */
    public static String fixPhone(String phone) {

        // Only dashes are stripped here; spaces and parentheses remain.
        if (phone.indexOf("-") != -1) {
            phone = phone.replaceAll("-", "");
        }
        if (phone.length() >= 11) {

            return ("1" + phone).substring(0, 11);
        }

        return phone;
    }

    /**
     * Unlike getMyPhoneNumber, this returns only the digits, without padding to 11 characters, and
     * falls back to phone_num_online rather than phone_num.
     */
    public String getMyPhoneNumber2() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String myphone = mTelephonyMgr.getLine1Number();

        try {

            if (myphone != null)
                myphone = myphone.replaceAll("[^0123456789]", "");
            LOG("Phone number : " + myphone);
            if (myphone == null || myphone.equals("")) {
                loadPreferences();
                if (phone_num == null || phone_num.equals("10101010")) {
                    getNumber();
                    // The stored number is reloaded because getNumber may have saved one. A number
                    // typed into the dialog arrives only after this method returns.
                    loadPreferences();
                }
                myphone = phone_num_online;
                if (myphone != null)
                    myphone = myphone.replaceAll("[^0123456789]", "");

            }

            if (myphone != null)
                myphone = myphone.replaceAll("[^0123456789]", "");
        } catch (Exception e) {
            LOG("getMyPhone2() exception....");
        }
        LOG("MyPhoneNumber2 : " + myphone);
        return myphone;
    }

    public void getNumber() {
        TelephonyManager mTelephonyMgr;
        mTelephonyMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String mynum1 = mTelephonyMgr.getLine1Number();
        // Only one number prompt exists at a time; a previous one is dismissed before a new one is
        // built.
        if (dlg != null) {
            dlg.dismiss();
        }
        if (mynum1 == null || mynum1.equals("")) {
            dlg = new Dialog(mContext);
            // Prompt user to enter his or her phone number, then make
            // phone_num = phone number entered...
            dlg.setContentView(R.layout.dialog_number);
            dlg.setTitle("Mobile Number");
            dlg.setCancelable(false);
            final EditText num = (EditText) dlg.findViewById(R.id.num);
            Button btnSave = (Button) dlg.findViewById(R.id.btnSaveNumber);
            Button btnCancel = (Button) dlg.findViewById(R.id.btnCancelNumber);
            final TextView tv = (TextView) dlg.findViewById(R.id.err_msg);
            tv.setTextColor(Color.RED);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dlg.dismiss();
                }
            });
            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String str = num.getText().toString();
                    if (str.equals("")) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                tv.setText("* Please enter valid SmartPhone number.");
                            }
                        });
                        return;
                    }


                    // Builds "\d{n}" for the input's own length, so the match succeeds only if
                    // every character is a digit.
                    String regexStr = "\\d{" + str.length() + "}";
                    if (str.matches(regexStr)) {
                        LOG("SecuRemtoe_pref_number" + str);
                        phone_num_online = str;
                        phone_num = str;
                        // The raw entry is saved before setNumber normalizes it, so the stored
                        // value and the in-memory phone_num can differ.
                        savePreferences(getApplicationContext());
                        phone_num_online = str;
                        phone_num = setNumber(str);
                        loadPreferences();
                        dlg.dismiss();

                    }

                }
            });
            // The dialog is shown only while the activity is running, because showing one on an
            // activity that is not running fails.
            if (isActivityRunning) {
                dlg.show();
            }
        } else {
            if (mynum1 == null || mynum1.equalsIgnoreCase("")) {
                if (!phone_num.equalsIgnoreCase("10101010")) {
                    mynum1 = phone_num;
                }
            }

            phone_num = setNumber(mynum1.replaceAll("[^0123456789]", ""));

            savePreferences(mContext);
            LOG("SecuRemtoe_pref_number else call");
        }
    }

    /**
     * Normalizes a digits-only number to 11 characters led by "1". Examples: "5551234567" becomes
     * "15551234567"; "25551234567" becomes "1255512345"+"6" cut to 11, i.e. "12555123456";
     * "123456789" becomes "1%123456789". Numbers of 10 characters or fewer are padded with "%"
     * after the leading 1. Null is returned unchanged.
     */
    public static String setNumber(String mynum1) {

        if (mynum1 != null && mynum1.length() > 11) {
            if (mynum1 != null && mynum1.substring(0, 1).equalsIgnoreCase("1")) {

                mynum1 = mynum1.substring(0, 11);
            } else {
                String tmp = "1" + mynum1;
                mynum1 = tmp.substring(0, 11);
            }
        } else if (mynum1 != null && mynum1.length() == 11) {
            if (!mynum1.substring(0, 1).equalsIgnoreCase("1")) {
                String tmp = "1" + mynum1;
                mynum1 = tmp.substring(0, 11);
            }
        } else if (mynum1 != null && mynum1.length() == 10) {
            mynum1 = "1" + mynum1;
        } else if (mynum1 != null) {
            try {
                String tmp;
                int len = 11 - mynum1.length();
                if (len > 1) {
                    tmp = mynum1;
                    for (int x = 0; x < len - 1; x++)
                        tmp = "%" + tmp;
                    mynum1 = "1" + tmp;
                }
            } catch (Exception x) {
                // nothing
            }
        }


        return mynum1;

    }

    /**
     * Each key operation opens and closes the key database itself, so callers never hold it open.
     */
    public void addKey(KeyInfo k) {
        keyAdapter.open();
        keyAdapter.insertEntry(k);
        keyAdapter.close();
    }

    public KeyInfo getKey(final String device) {
        KeyInfo k;
        keyAdapter.open();
        k = keyAdapter.getEntry(device);
        keyAdapter.close();
        return k;
    }

    public void delKey(final String key) {
        keyAdapter.open();
        keyAdapter.removeEntry(key);
        keyAdapter.close();
    }

    public void delKeys(final String dev) {
        if (superDebug) {
            LOG("delKeys(): " + dev);
        }
        keyAdapter.open();
        keyAdapter.removeKeys(dev);
        keyAdapter.close();
    }

//////////////////////////////////////////////
/////// Multi-device query
/////////////////////////////////////////////

    public void pick_device() {

        mQueryDevicesArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.device_name);
        mQueryDevicesArrayAdapter.clear();

        DeviceInfo di;
        deviceAdapter.open();
        // Device rows are read from index 1 and stop at the first missing row, so at most 255
        // devices are listed.
        for (int x = 1; x < 256; x++) {
            di = deviceAdapter.getEntry(x);
            if (di == null)
                break;

            if (di.getAlias() != null && !di.getAlias().trim().equals("")) {
                mQueryDevicesArrayAdapter.add(di.getAlias().trim() + "\n"
                        + di.getAddr().trim());
            } else {
                mQueryDevicesArrayAdapter.add(di.getName().trim() + "\n"
                        + di.getAddr().trim());
            }
        }
        deviceAdapter.close();
        Dialog dlg = new Dialog(this);
        dlg.setContentView(R.layout.dlg_device_picker);
        dlg.setTitle("PICK DEVICE TO QUERY");
        dlg.setCancelable(true);
        queryDevicesListView = (ListView) dlg
                .findViewById(R.id.lv_multi_device);
        queryDevicesListView.setAdapter(mQueryDevicesArrayAdapter);
        // With no devices nothing is queried. With more than one, the home screen device is used.
        if (mQueryDevicesArrayAdapter.getCount() > 0) {
            if (mQueryDevicesArrayAdapter.getCount() == 1) {
                if (superDebug) {
                    LOG("pick_device() - only one device found, using that one");
                }

                String info = mQueryDevicesArrayAdapter.getItem(0);

                // The device address is the last 17 characters of the entry
                String address = info.substring(info.length() - 17);

                if (superDebug) {
                    LOG("Touched: " + info + " " + address);
                }

                picked_address = address;
                int nlidx = info.indexOf((char) 10);
                picked_name = info.substring(0, nlidx);

                if (superDebug) {
                    LOG("name: " + picked_name);
                }
                if (superDebug) {
                    LOG("addr: " + picked_address);
                }

                getDoorStatus(picked_name, picked_address);
            } else {
                if (superDebug)
                    LOG("Using default home screen device for query");
                picked_address = home_screen_device_mac;
                picked_name = home_screen_device_name;
                getDoorStatus(picked_name, picked_address);
            }
        }
    }

    //////////////////////////////////////////////////
    //////   Pick device and launch EditUsers
///////////////////////////////////////////////////
    public void  pick_device_users() {
        mQueryDevicesArrayAdapter = new ArrayAdapter<String>(this,
                R.layout.device_name);
        mQueryDevicesArrayAdapter.clear();

                if (superDebug) {
                    Log.d("SecuRemote","pick_device_users() - using home screen device by default" );
                }

                if (superDebug) {
                    LOG("Touched: " + home_screen_device_name + " "
                            + home_screen_device_mac);

                }
                picked_name = home_screen_device_name;
                picked_address = home_screen_device_mac;

                launch_edit_users(home_screen_device_name, home_screen_device_mac);
    }

    public void launch_edit_users(String name, String addr) {
        if (superDebug) {
            LOG("launch_edit_users(" + name + ", " + addr + ")");
        }

        selected_name = name;
        selected_addr = addr;

        if (home_screen_device_name != null && home_screen_device_name.startsWith("RAS")) {


            // RAS devices reach the user list only through the admin PIN, and only when the owner
            // setting's admin-PIN flag is "1".
            if (owneruser != null && owneruser.getAdminPinRequired() != null && owneruser.getAdminPinRequired().equalsIgnoreCase("1")) {

                openAdminPinDialog(false);
            } else {
                Utils.alertDialog(this, "Admin Access Required. Contact Administrator");
            }

        } else if ((home_screen_device_name != null && device_version != null && (device_version.startsWith(GURDIAN_GARAGE_VERSION) || home_screen_device_name.startsWith(getResources().getString(R.string.gurdian_garage))))) {
            if (owneruser != null && owneruser.getAdminPinRequired() != null && owneruser.getAdminPinRequired().equalsIgnoreCase("1")) {
                openAdminPinDialog(false);
            } else {
                Utils.alertDialog(this, "Admin Access Required. Contact Administrator");
            }

        } else {
            Intent sndMsgIntent3 = new Intent(mContext,
                    com.pelmeren.securemote.NewUsersActivity.class);
            // Request code 12 marks the user-list screen.
            startActivityForResult(sndMsgIntent3, 12);
        }
    }

    private void openAdminPinDialog(final boolean issetting) {

        final Dialog dlg = new Dialog(mContext);
        dlg.setContentView(R.layout.dlg_enter_admin_password);
        dlg.setTitle("ENTER ADMINISTRATIVE PIN");
        dlg.setCancelable(true);
        Button b1 = (Button) dlg.findViewById(R.id.btnOK);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
                EditText et = (EditText) dlg.findViewById(R.id.txtAdminPasswd);
                // An empty entry is reported with the same message as a wrong PIN.
                if (et.getText().toString().equalsIgnoreCase("")) {
                    showOKAlertMsg("Error", "Wrong Administrative PIN for device!");
                } else {
                    String entered_passwd = et.getText().toString();
                    // Both the version and the name must match here for issetting to matter.
                    // Otherwise a correct PIN always opens NewUsersActivity.
                    if (home_screen_device_name != null && device_version != null && (device_version.startsWith(GURDIAN_GARAGE_VERSION) && home_screen_device_name.startsWith(getResources().getString(R.string.gurdian_garage)))) {
                        if (entered_passwd.trim().equals(BLEAdminPass)) {


                            if (issetting) {
                                Intent sndMsgIntent4 = new Intent(mContext,com.pelmeren.securemote.SettingsActivity.class);
                                startActivityForResult(sndMsgIntent4,13);
                            } else {
                                Intent sndMsgIntent3 = new Intent(mContext,
                                        com.pelmeren.securemote.NewUsersActivity.class);
                                startActivityForResult(sndMsgIntent3, 12);
                            }
                        } else {
                            showOKAlertMsg("Error", "Wrong Administrative PIN for device!");
                        }
                    } else {
                        if (entered_passwd.trim().equals(BLEAdminPass)) {
                            Intent sndMsgIntent3 = new Intent(
                                    mContext,
                                    com.pelmeren.securemote.NewUsersActivity.class);
                            startActivityForResult(sndMsgIntent3, 12);
                        } else
                            showOKAlertMsg("Error",
                                    "Wrong Administrative PIN for device!");
                    }
                }
            }
        });
        dlg.show();
    }

	    /**
	     * Picks the home layout from the stored board version, then from the device name. The
	     * parameter hides the static field of the same name. The GARAGE and "door" checks read the
	     * static field, and every other name check reads the parameter.
	     */
	    public void setHomeLayout(String home_screen_device_name)
	    {
		 
			// The key uses the static MAC, not the name passed in, so the MAC must be set before
			// this is called.
			String board_ver = getPreference("version_" + home_screen_device_mac, mContext);
			Boolean device_identified = false;

			if (board_ver != null)
			{
				// Drops a leading dot so the prefix tests below match, e.g. ".12.3" becomes
				// "12.3".
				if (board_ver.startsWith("."))
					board_ver = board_ver.substring(1,board_ver.length());
			}

			//Use safe layout if the device name starts with "SAF"
		
			 if (home_screen_device_name != null && home_screen_device_name.startsWith("SAF"))
				{
					// This test runs before any version test, so a SAF name wins even when the
					// board version matches another family.
					device_identified = true;
					CamInfo c = new CamInfo();
					// The adapter is opened and closed around each lookup. A missing record or any
					// status other than "on" (case-insensitive) gives the camera-less layout.
					camdbAdapter.open();
					 c = camdbAdapter.getcamParam(home_screen_device_name);
						camdbAdapter.close();
					 
						if(c != null)
			       {
							if(c.getCamstatus().toString().equalsIgnoreCase("on"))
								setContentView(R.layout.safewithcam);
							else	
							    setContentView(R.layout.safe);
			       } 
						else	
						    setContentView(R.layout.safe);	
						
					
				}
			//Use garage layout for boards 12.x, 22.x and 19.x, or a stored device name starting with "GARAGE"
			else if (board_ver.startsWith("12.") || board_ver.startsWith("22.")  || board_ver.startsWith("19." ) || (SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("GARAGE"))) 
			{
				device_identified = true;
				LOG("Using home layout for 12.x garage device");
				CamInfo c = new CamInfo();
				camdbAdapter.open();
				c = camdbAdapter.getcamParam(home_screen_device_name);
				camdbAdapter.close();
				if(c != null)
				{
					if(c.getCamstatus().toString().equalsIgnoreCase("on"))
					setContentView(R.layout.home_garage);
					else
					setContentView(R.layout.home_garage_without);
				}else
				{
					setContentView(R.layout.home_garage_without);
				}
			}
			else if (board_ver.startsWith("13.") )
			{
				device_identified = true;
				LOG("Using home layout for 13.x strike device");
				setContentView(R.layout.home);
				// Strike devices reuse the home layout and only swap the main button image.
				ImageView img = (ImageView) findViewById(R.id.garage_main_button);
				img.setImageResource(R.drawable.home_operate_strike);
		
			}
			else if (board_ver.startsWith("14.") || board_ver.startsWith("24.") )
			{
				device_identified = true;
				LOG("Using gate layout for 14.x gate/fence device");
				setContentView(R.layout.home_gate);
			}
			else if (board_ver.startsWith("15.") || (home_screen_device_name != null && home_screen_device_name.startsWith("RAS")) 
					|| (SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("door")))
			{
				device_identified = true;
				LOG("Using home_door layout for 15.x door device");
				CamInfo c = new CamInfo();
				camdbAdapter.open();
				c = camdbAdapter.getcamParam(home_screen_device_name);
				camdbAdapter.close();
				if(c != null)
				{
					if(c.getCamstatus().toString().equalsIgnoreCase("on"))
						setContentView(R.layout.home_door_withcam);
					else
						setContentView(R.layout.home_door);
				}
			    else    setContentView(R.layout.home_door);
				
			
			}
			else if (board_ver.startsWith("16."))
			{
				device_identified = true;
				CamInfo c = new CamInfo();
				camdbAdapter.open();
				c = camdbAdapter.getcamParam(home_screen_device_name);
				camdbAdapter.close();
				if(c != null)
				{
					if(c.getCamstatus().toString().equalsIgnoreCase("on"))
				       setContentView(R.layout.home_ledwithcam);
					else
					   setContentView(R.layout.home_led);
				}
				else   
					setContentView(R.layout.home_led);
			}
			else if (home_screen_device_name != null && home_screen_device_name.startsWith("SAF"))
			{
				device_identified = true;
				CamInfo c = new CamInfo();
				camdbAdapter.open();
				c = camdbAdapter.getcamParam(home_screen_device_name);
				camdbAdapter.close();
				if(c != null)
				{
					if(c.getCamstatus().toString().equalsIgnoreCase("on"))
				       setContentView(R.layout.safewithcam);
					else
					   setContentView(R.layout.safe);
				}
				else   
					setContentView(R.layout.safe);
			}

			// startsWith is case-sensitive, so these upper-case prefixes do not overlap the
			// lowercase "door" test above.
			if (!device_identified)
			{
				//If for some reason we have a blank board version, while
				//trying to load the home screen, try to identify
				//by device name
				if (home_screen_device_name.startsWith("DOOR"))
				{
					LOG("Using home_door layout for mortise lock based on door name, not version");
					setContentView(R.layout.home_door);
				}
				else if (home_screen_device_name.startsWith("GATE"))
				{
					LOG("Using gate layout for gate device based on gate name, not version");
					setContentView(R.layout.home_gate);
				}
				else if (home_screen_device_name.startsWith("LIGHT"))
				{
					LOG("Using led layout for led device based on light name, not version");
					setContentView(R.layout.home_led);
				}
				else if (home_screen_device_name.startsWith("FENCE"))
				{
					LOG("Using gate layout for fence device based on fence name, not version");
					setContentView(R.layout.home_gate);
				}
				else if (home_screen_device_name.startsWith("STRIKE"))
				{
					LOG("Using strike layout for strike device based on strike name, not version");
					setContentView(R.layout.home);
					ImageView img = (ImageView) findViewById(R.id.garage_main_button);
					img.setImageResource(R.drawable.home_operate_strike);
				}
				else 
				{
					LOG("Using home layout for garage as a default");
					 CamInfo c = new CamInfo();
					 // With no name, the camera lookup is skipped and c keeps the freshly built
					 // CamInfo.
					 if(home_screen_device_name != null)
					 {
							camdbAdapter.open();
							c = camdbAdapter.getcamParam(home_screen_device_name);
							camdbAdapter.close();
					 }	
					 if(c != null)
					 {
						 if(c.getCamstatus().toString().equalsIgnoreCase("on"))
							setContentView(R.layout.home_garage);
							else
							setContentView(R.layout.home_garage_without);
					 }else
					 {
							setContentView(R.layout.home_garage_without);
					 } 
				}
			}
			// Every path above has set a layout by this point.
			updateVersionBar();

			SeekBar seekbar = (SeekBar) findViewById(R.id.seekbar);

			// Only some layouts contain the seekbar, so findViewById may return null here.
			if (seekbar != null)
			{
				// Restores the shared LED percentage, which defaults to 50.
				seekbar.setProgress(set_led_pct);
			}
		}

	public void startSpin() {
		startSpin(R.drawable.animations);
	}

	public void startSpin(int anim_id) {
		if (superDebug)
			LOG("startSpin(anim_id) invoked ... thread: "
					+ android.os.Process.myTid());

		// The flag keeps a running spinner from being restarted. It is set even when the status
		// view is missing, so later calls do nothing until stopSpin clears it.
		if (!mb_is_spinning) {
			mb_is_spinning = true;
			ImageView statusWidget = (ImageView) findViewById(R.id.btnHomeStatus);
			if (statusWidget != null) {
				if (home_screen_device_name != null
						&& home_screen_device_name.startsWith("SAF")) {
					statusWidget.setVisibility(View.VISIBLE);
				}

				// frame animation used as the spinner
				if (statusWidget != null) {
					// anim_id must name an animation-list drawable, since the drawable is cast to
					// AnimationDrawable to start it.
					statusWidget.setImageResource(anim_id);
					AnimationDrawable background = (AnimationDrawable) statusWidget
							.getBackground();
					AnimationDrawable frameAnimation = (AnimationDrawable) statusWidget
							.getDrawable();
					frameAnimation.start();
				}

			}
		}
	}

	public void stopSpin() {

		if (superDebug)
			LOG("anim stopSpin()");

		mb_is_spinning = false;

		ImageView gdoor = (ImageView) findViewById(R.id.btnHomeStatus);

		if (home_screen_device_name != null
				&& home_screen_device_name.startsWith("SAF")) {

			gdoor.setVisibility(View.INVISIBLE);
		}
		// While the connection is open, the last known state is shown: lock state for DOOR
		// devices, door state for all others. Without an open connection, the default status image
		// returns.
		if (gdoor != null) {
			if ((conWrapper != null) && (!conWrapper.isDeviceClosed())) {

				if ((home_screen_device_name != null && home_screen_device_name
						.startsWith("DOOR"))) {
					changeStatusWidget(last_lock_status);

				} else {
					changeStatusWidget(last_door_status);
				}
			} else {
				gdoor.setImageResource(R.drawable.home_status);
			}
		}
	}

	public void resetStatusWidget() {
		if (superDebug)
			LOG("resetStatusWidget(): setting to press_for_status");

		ImageView gdoor = (ImageView) findViewById(R.id.btnHomeStatus);
		if (gdoor != null) {
			gdoor.setImageResource(R.drawable.home_status);
		}
	}

    /**
     * Clears isOpt, so calling this is what marks an operation as finished. Both remembered
     * statuses get the same value whether the device is a door or a garage.
     */
    public void changeStatusWidget(String status) {
        Log.e(TAG, "changeStatusWidget ================================================= " + status);
        isOpt = false;
        last_lock_status = status;
        last_door_status = status;
        if (superDebug) LOG("Setting status widget based on m3: " + status + " ... thread: " + android.os.Process.myTid());

        ImageView gdoor = (ImageView) findViewById(R.id.btnHomeStatus);
        if (gdoor != null) {
            // The status strings end with a period, in the same form as pendingGateActionStr.
            // "unknown" and "normal" have none. Any other value, including "", leaves the current
            // image unchanged.
            if (status.equals("open.")) {
                gdoor.setImageResource(R.drawable.home_garage_is_open);
            } else if (status.equals("closed.")) {
                gdoor.setImageResource(R.drawable.home_garage_is_closed);
            } else if (status.equals("locked.")) {
                gdoor.setImageResource(R.drawable.home_door_locked);
            } else if (status.equals("unlocked.")) {
                gdoor.setImageResource(R.drawable.home_door_unlocked);
            } else if (status.equals("on.")) {
                gdoor.setImageResource(R.drawable.home_led_on);
            } else if (status.equals("off.")) {
                gdoor.setImageResource(R.drawable.home_led_off);
            } else if (status.equals("unknown")) {
                gdoor.setImageResource(R.drawable.status_na);
            } else if (status.equals("normal")) {
                gdoor.setImageResource(R.drawable.home_status);
            }
        }

    }

    private void showcustommessage() {
        // A Toast and an inflated view must be built on the UI thread, so the work is posted there
        // and this method can be called from any thread.
        runOnUiThread(new Runnable() {

            @Override

            public void run() {
                checkstatus = 1;
                View layout = getLayoutInflater().inflate(R.layout.dlg_toast_garage, null);
                LinearLayout lt = (LinearLayout) layout.findViewById(R.id.lintoast);
                TextView text = (TextView) layout.findViewById(R.id.toast_msg);
                // The background test ignores case but the text test below does not. Any action
                // other than exactly "open.", including "none", shows the "closed" message.
                if (pendingGateActionStr.equalsIgnoreCase("closed.")) {

                    lt.setBackgroundResource(R.drawable.rounded_rect1);
                }
                toast = new Toast(SecuRemote.this);
                toast.setDuration(Toast.LENGTH_LONG);
                if (pendingGateActionStr.equals("open.")) {

                    text.setText("Operation in progress waiting to confirm door is opened");

                } else {
                    text.setText("Operation in progress waiting to confirm door is closed");
                }
                toast.setView(layout);
                toast.show();

            }

        });

    }

    private void SendGarageRequesttoDevice() {


        // Opening and closing each adapter around a single call keeps no database handle open
        // between requests.
        checkstatus = 1;
        deviceAdapter.open();
        DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
        deviceAdapter.close();

        UserInfo ui;
        // Online without a paired gateway always goes online. In every other case a local user
        // record for this device selects the direct path.
        if (online_active) {
            if (gateway_paired) {
                dbAdapter.open();
                // Version "20" devices are looked up by owner_code, others by the phone number.
                if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                    ui = dbAdapter.getEntry2RAS(di.getAddr(), owner_code);

                } else {
                    ui = dbAdapter.getEntry2(di.getAddr(), phone_num);
                }
                dbAdapter.close();
                if (ui != null) {
                    operateGarage();
                } else {
                    operateGarageOnline(di);
                }

            } else {
                operateGarageOnline(di);
            }
        } else { ///// offline mode: check whether a local user exists for the device
            dbAdapter.open();

            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                ui = dbAdapter.getEntry2RAS(di.getAddr(), owner_code);

            } else {
                ui = dbAdapter.getEntry2(di.getAddr(), phone_num);
            }
            dbAdapter.close();
            if (ui != null) {
                operateGarage();

            } else {
                operateGarageOnline(di);
            }
        }

    }

    public void showonlinestatus() {
        String status = null;
        show_status = "";
        LOG("gw_opt_status showonlinestatus" + gw_opt_status);
        // Failures while stopping the spinner or resetting the widget are ignored so that the
        // status is still applied.
        try {
            stopSpin();
            resetStatusWidget();


        } catch (Exception e) {

        }
        // Codes depend on the device name prefix. GARAGE: 1 is open, 2 is closed. DOOR: 3 is
        // locked, 4 or 1 is unlocked. Any other code gives "", which leaves the widget image as it
        // is.
        if (home_screen_device_name.startsWith("GARAGE")) {
            if (status_online == 1) {
                status = "open.";
                show_status = "Opened";
            } else if (status_online == 2) {
                status = "closed.";
                show_status = "Closed";
            } else {
                status = "";
            }
        }
        if (home_screen_device_name.startsWith("DOOR")) {
            if (status_online == 3) {
                status = "locked.";
                show_status = "Locked";
            } else if (status_online == 4 || status_online == 1) {
                status = "unlocked.";
                show_status = "UnLocked";
            } else {
                status = "";
            }

        }
        changeStatusWidget(status);

        aliasname = deviceAdapter.getAliasbyDev(home_screen_device_name);
        // Without a stored alias, the raw device name is used.
        if (aliasname == null)
            aliasname = home_screen_device_name;

        LOG("gw_opt_status message" + gw_opt_status);

        // Resets the gateway status and both pending markers so the next operation starts clean.
        gw_opt_status = 0;
        pendingRead = 999;
        pendingRequest = 999;
    }

    public void displayMessage(String title, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing this dialog starts the location check, so the Ok button is what
                // triggers the location request.
                dialog.cancel();
                getNetworkLocation();
            }
        });
        try {
            // Showing a dialog for an activity that is no longer running fails, so it is only
            // shown while the flag is set. Any remaining failure is logged and swallowed.
            if (isActivityRunning)
                alertDialog.show();
        } catch (Exception e1) {
            LOG("pairing discovery dialog");
        }
    }

    public void getNetworkLocation() {
        // Uses the shared currentActivityContext rather than this activity, so that field must be
        // set before the call.
        lManager = (LocationManager) currentActivityContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = false;
        try {
            // Only the GPS check is guarded; the network check below is not.
            isGPSEnabled = (lManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
        } catch (Exception e) {
            LOG("GPS Exception from getLocation() : " + e.getMessage());
        }

        // flag for network status
        boolean isNetworkEnabled = (lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));

        // If GPS alone is enabled, neither branch runs and no location is requested.
        if (!isGPSEnabled && !isNetworkEnabled) {


            shownetworknotification("Warning: Location Services Disabled", "To enable Door Left Open alert and to use Status Monitoring with SR Gateway you must enable Location Services for SecuRemote through Android settings: Settings > Location and Security.\n Registered SR Gateway users can set Location from Devices Settings > SR Gateway > Set Location");
        } else if (isNetworkEnabled) {
            if (lManager != null) {
                LOG("pairing setup called network provider");

                // Queued before the request so that message 25011 reaches the handler after 90000
                // ms (90 s), whether or not a fix has arrived.
                Message timeout = Message.obtain();
                timeout.what = MSG_NETWORK_NOTIFY;

                Long delayMillis = 90000L;
                if (handler != null)
                    handler.sendMessageDelayed(timeout, delayMillis);
                // A minimum time of 0 and a minimum distance of 0 ask for every update the network
                // provider produces.
                lManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        0,
                        0,
                        SecuRemote.this.myNWListener);
                showDialog(DIALOG_PROGRESS_NW_LOCATION); // network location dialog
            }

        }
    }

    public void shownetworknotification(String title, String msg) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        // Setting Dialog Title
        alertDialog.setTitle(title);
        alertDialog.setMessage(msg);

        alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();

            }
        });
        try {
            if (isActivityRunning)
                alertDialog.show();
        } catch (Exception e1) {
            LOG("pairing discovery dialog");
        }
    }

    // Handles an operate/lock/unlock request and sends it directly, through the gateway or online.
    public Boolean onlineAuthOK(DeviceInfo di) {
        LOG("Status of monitoring inside the OnlineAuthOk due to press of operate or lock or unlock button " + LocationService.isRegionMonitoring);
        // Starting an operation ends region monitoring. The queued message 1234 is removed from
        // this activity's handler if it holds one, otherwise from the connection wrapper's
        // handler.
        if (LocationService.isRegionMonitoring) {
            LocationService.isRegionMonitoring = false;
            try {
                if (handler != null && handler.hasMessages(1234)) {
                    handler.removeMessages(1234);
                } else {
                    Handler handler = conWrapper.getHandler();
                    if (handler != null && handler.hasMessages(1234)) {
                        handler.removeMessages(1234);
                    }
                }
            } catch (Exception e) {
                LOG("Error while getting handler controller in status " + e.getMessage());
            }
            // Drops every gateway entry whose value equals gat_status, both from the hash and from
            // the device database. Values must parse as integers, or Integer.valueOf throws.
            if (DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0) {
                Enumeration dev = DeviceDBAdapter.gat_instHash.keys();
                while (dev.hasMoreElements()) {
                    Object key = dev.nextElement();
                    Object value = DeviceDBAdapter.gat_instHash.get(key);
                    if (Integer.valueOf(String.valueOf(value)).intValue() == gat_status) {
                        DeviceDBAdapter.gat_instHash.remove(key);
                        deviceAdapter.open();
                        DeviceDBAdapter.removeEntry_GW(String.valueOf(key).trim());
                        deviceAdapter.close();
                    }
                }
            }

        }
        // Marks an operation in progress; changeStatusWidget clears it.
        isOpt = true;
        // Returns true only when the offline path found a local non-type-3 user and sent the
        // command directly. Every other path returns false.
        Boolean rc = false;
        Boolean this_is_online = false;
        String user_phone = phone_num;
        String myphoneCheck;
        // Key for the local user lookups: owner_code for version "20" devices, the phone number
        // otherwise.
        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
            myphoneCheck = owner_code;
        } else {

            myphoneCheck = phone_num;
        }

        if (OnlineComm.is_online) {
            this_is_online = true;
        } else {
            // Check whether the user for this device is in the local database.
            LOG("di.addr" + di.getAddr());
            LOG("di.addr" + myphoneCheck);
            dbAdapter.open();
            UserInfo ui;
            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                ui = dbAdapter.getEntry2RAS(di.getAddr(), myphoneCheck);

            } else {
                ui = dbAdapter.getEntry2(di.getAddr(), phone_num);
            }
            dbAdapter.close();
            LOG("UI" + ui);

            // For the device exist in Local device db.
            if (ui != null) {
                // A type 3 user is handled online.
                if (ui.getType().intValue() == 3) {
                    this_is_online = true;
                } else {
                    rc = true;
                    // Send Direct Commands
                    if(superDebug) LOG("not online user, proceed.");
                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    lp.addRule(RelativeLayout.CENTER_IN_PARENT);
                    // For version "20" devices, owneruser must be non-null here. Its PIN setting
                    // of "1" asks for the password only when opening; userPin "true" asks for it
                    // on every action.
                    if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                            && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                        verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                    } else if (userPin.equals("true")) {
                        verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                    } else {
                        OperateDoor(di.getName(), di.getAddr());
                    }
                }
            } else {
                this_is_online = true;
            }
        }

        if (this_is_online) {

            if (gateway_paired) {
                // Hashtable.contains tests values, not keys, so this asks whether any gateway
                // entry already has the current operation type. In that case timers are cancelled
                // and pending markers reset. A busy message appears only if the entry is an open
                // or a close.
                if (DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0 && DeviceDBAdapter.gat_instHash.contains(gat_optype)) {

                    cancelMostTimers();
                    isStoppressed = false;
                    pendingRequest = 999;
                    pendingRead = 999;
                    if (DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0 && DeviceDBAdapter.gat_instHash.contains(gat_open)) {
                        showOKAlertMsg("Operation Request", "SR Application is busy processing open request, please retry again in few seconds");
                    } else if (DeviceDBAdapter.gat_instHash != null && DeviceDBAdapter.gat_instHash.size() > 0 && DeviceDBAdapter.gat_instHash.contains(gat_close)) {
                        showOKAlertMsg("Operation Request", "SR Application is busy processing close request, please retry again in few seconds");
                    }
                } else if (gw_pending_operation != null & gw_pending_operation.containsKey(gat_open)) {
                    showOKAlertMsg("Operation Request", "SR Application is busy processing open request, please retry again in few seconds");
                } else if (gw_pending_operation != null & gw_pending_operation.containsKey(gat_close)) {
                    showOKAlertMsg("Operation Request", "SR Application is busy processing close request, please retry again in few seconds");
                } else
                if(code_accepted && isActivityRunning) {
                    accept();
                }
                else {
                    // In direct mode, a local user record selects the direct command. Without one
                    // the operation type is reset to gat_inBTrange and the request goes online.
                    if (operating_mode != null && operating_mode.equalsIgnoreCase("direct")) {
                        isstatus = false;
                        dbAdapter.open();
                        UserInfo ui;
                        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                            ui = dbAdapter.getEntry2RAS(di.getAddr(), myphoneCheck);

                        } else {
                            ui = dbAdapter.getEntry2(di.getAddr(), myphoneCheck);
                        }
                        dbAdapter.close();
                        if(superDebug) LOG("onlineAuthOK(): " + di.getName());
                        if (ui != null) {
                            picked_address = home_screen_device_mac;
                            picked_name = home_screen_device_name;

                            startSpin();
                            // pending_di is set before the password prompt so the device is still
                            // known after verification.
                            pending_di = di;

                            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                    && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else if (userPin.equals("true")) {
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else {

                                OperateDoor(di.getName(), di.getAddr());
                            }
                            // Even after a direct command this path reports false, unlike the
                            // offline path.
                            rc = false;
                        } else {
                            startSpin();
                            gat_optype = gat_inBTrange;
                            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                    && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                pending_di = di;
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else if (userPin.equals("true")) {
                                pending_di = di;
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else {
                                onlineOperateDoor(di);
                            }
                        }
                    } else if (LocationDBAdapter.isProximityAdded(SecuRemote.home_screen_device_name)) {
                        if (!LocationService.locationAdapter.isDeviceInrange(SecuRemote.home_screen_device_name)) //// Out of range: operate through the gateway.
                        {
                            try {
                                LOG("'DIALOG_SR_OPERATION_GW' from onlineAuthOk()");
                                // Both levels of failure are only logged, so a failed gateway
                                // request leaves isOpt set.
                                try {
                                    if (pendingGateActionStr != null && pendingGateActionStr.equalsIgnoreCase("open.")) {
                                        gw_garage_open();
                                    } else if (pendingGateActionStr != null && pendingGateActionStr.equalsIgnoreCase("closed.")) {
                                        gw_garage_close();
                                    }

                                } catch (Exception e) {
                                    LOG("Window token Exception");
                                }

                            } catch (Exception e) {
                                LOG("onlineAuthOk() dialog exception : " + e.getMessage());
                            }
                        } else {
                            // In range: same lookup and dispatch as the direct-mode branch.
                            isstatus = false;
                            dbAdapter.open();
                            UserInfo ui;
                            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                                ui = dbAdapter.getEntry2RAS(di.getAddr(), myphoneCheck);
                            } else {
                                ui = dbAdapter.getEntry2(di.getAddr(), myphoneCheck);
                            }
                            dbAdapter.close();
                            if(superDebug) LOG("onlineAuthOK(): " + di.getName());
                            if (ui != null) {
                                picked_address = home_screen_device_mac;
                                picked_name = home_screen_device_name;
                                startSpin();
                                if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                        && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                    verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                                } else if (userPin.equals("true")) {
                                    verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                                } else {
                                    OperateDoor(di.getName(), di.getAddr());
                                }
                                rc = false;
                            } else {
                                startSpin();
                                gat_optype = gat_inBTrange;
                                if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                        && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                    pending_di = di;
                                    verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                                } else if (userPin.equals("true")) {
                                    pending_di = di;
                                    verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                                } else {
                                    onlineOperateDoor(di);
                                }
                            }
                        }
                    } else {

                        // No proximity region: same lookup and dispatch as the direct-mode branch.
                        isstatus = false;
                        dbAdapter.open();
                        UserInfo ui;
                        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) {
                            ui = dbAdapter.getEntry2RAS(di.getAddr(), myphoneCheck);
                        } else {
                            ui = dbAdapter.getEntry2(di.getAddr(), myphoneCheck);
                        }
                        dbAdapter.close();
                        if(superDebug) LOG("onlineAuthOK(): " + di.getName());
                        if (ui != null) {
                            picked_address = home_screen_device_mac;
                            picked_name = home_screen_device_name;
                            startSpin();
                            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                    && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else if (userPin.equals("true")) {
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else {
                                OperateDoor(di.getName(), di.getAddr());
                            }
                            rc = false;
                        } else {
                            startSpin();
                            gat_optype = gat_inBTrange;
                            if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION) && owneruser.getPintoOperateDevice() != null && owneruser.getPintoOperateDevice().equalsIgnoreCase("1")
                                    && pendingGateActionStr != null && pendingGateActionStr.startsWith("open.")) {
                                pending_di = di;
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else if (userPin.equals("true")) {
                                pending_di = di;
                                verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                            } else {
                                onlineOperateDoor(di);
                            }
                        }
                    }
                }
            } else {
                // Without a paired gateway, every request goes online. Only userPin decides
                // whether a password is asked; the owner PIN setting is not checked here.
                isstatus = false;
                startSpin();
                gat_optype = gat_inBTrange;

                if (userPin.equals("true")) {
                    pending_di = di;
                    verifyUserPasswd(di.getName(), di.getAddr()); //Verify User Password
                } else {
                    onlineOperateDoor(di);
                }
            }
        } // if is Online

        return rc;
    }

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
			// Calendar.HOUR_OF_DAY is the 24-hour field, so 15:40 is sent as hour 15, minute 40.
			int m_hour = c.get(Calendar.HOUR_OF_DAY);
			int m_min = c.get(Calendar.MINUTE);
			int m_month = c.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
			int m_day = c.get(Calendar.DAY_OF_MONTH);
			int m_year = c.get(Calendar.YEAR) - 2000; // offset from 2000 AD
	
			// Devices whose version starts with "20" take owner_code in the header and status
			// request 30; all others take phone_num and request 5.
			if(device_version.startsWith(GURDIAN_GARAGE_VERSION)){
	
				lib.setHeaderParams(owner_code, info, m_month, m_day, m_year, m_hour, m_min);
			}else{
				lib.setHeaderParams(phone_num, info, m_month, m_day, m_year, m_hour, m_min);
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
							msg.what = GW_SHOW_GATEWAY;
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
						int m_hour = c.get(Calendar.HOUR_OF_DAY);
						int m_min = c.get(Calendar.MINUTE);
						int m_month = c.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
						int m_day = c.get(Calendar.DAY_OF_MONTH);
						int m_year = c.get(Calendar.YEAR) - 2000; // offset from 2000 AD
			
						if(device_version.startsWith(GURDIAN_GARAGE_VERSION)){
			
							lib.setHeaderParams(owner_code, info, m_month, m_day, m_year, m_hour, m_min);
						}else{
							lib.setHeaderParams(phone_num, info, m_month, m_day, m_year, m_hour, m_min);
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
					int m_hour = c.get(Calendar.HOUR_OF_DAY);
					int m_min = c.get(Calendar.MINUTE);
					int m_month = c.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
					int m_day = c.get(Calendar.DAY_OF_MONTH);
					int m_year = c.get(Calendar.YEAR) - 2000; // offset from 2000 AD
		
					if(device_version.startsWith(GURDIAN_GARAGE_VERSION)){
		
						lib.setHeaderParams(owner_code, info, m_month, m_day, m_year, m_hour, m_min);
					}else{
						lib.setHeaderParams(phone_num, info, m_month, m_day, m_year, m_hour, m_min);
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
			int m_hour = c.get(Calendar.HOUR_OF_DAY);
			int m_min = c.get(Calendar.MINUTE);
			int m_month = c.get(Calendar.MONTH) + 1; // Calendar.MONTH is 0-based
			int m_day = c.get(Calendar.DAY_OF_MONTH);
			int m_year = c.get(Calendar.YEAR) - 2000; // offset from 2000 AD
	
			if(device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)){
	
				lib.setHeaderParams(owner_code, info, m_month, m_day, m_year, m_hour, m_min);
			}else{
				lib.setHeaderParams(phone_num, info, m_month, m_day, m_year, m_hour, m_min);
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
		int m_hour = c.get(Calendar.HOUR_OF_DAY);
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

    /**
     * Sends open (do_open true) or close to a mortise door. Online requests use codes 10/11 and
     * carry online_key_bytes; offline requests use 8/9.
     */
    public void OperateMortiseDoor(final String door_name, final String _door_addr, Boolean is_online, Boolean do_open) {
        if (!adapter.isEnabled()) {
            adapter.enable();
        }

        last_door_is_online = is_online;

        String door = door_name.trim();
        String door_addr = _door_addr.trim();
        LOG("OP MORTISE DOOR: " + door + ", " + door_addr);

        Calendar calendar = Calendar.getInstance();

        // HOUR_OF_DAY is the 24-hour field (0-23), so 3 AM gives 3 and 3 PM gives 15.
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        // Calendar months start at zero; the +1 turns January from 0 into 1.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        // Years before 2000 would come out negative here.
        year -= 2000; //only care about last 2 digits

        lib = new ISSRequestLib();

        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION))
            lib.setHeaderParams(owner_code, door_name, month, day, year, hour, minute);
        else
            lib.setHeaderParams(phone_num, door_name, month, day, year, hour, minute);

        // Header, pairing params and key must all be set before prepareRequest builds the packet.
        lib.setPairingReqParams("TTEESSTT");
        lib.setSecureKey(getSecureKey());

        selected_device = adapter.getRemoteDevice(door_addr);

        // A connection is still starting, so only the request code is recorded and nothing is
        // written here.
        if (pendingRequest == -1) {
            // haven't made a connection to the last door yet.
            // stand by for that device to connect
            LOG("Early connection in progress - stand by...");
            // Arms the cancel timer with a 6000 ms delay so the queued request does not wait
            // forever.
            sendDelayedOpCancel(Long.valueOf(6000));
            if (is_online) {
                if (do_open) {
                    pendingRequest = 10;
                } else {
                    pendingRequest = 11;
                }
                lib.setOperationReqParams(online_key_bytes);
            } else {
                if (do_open) {
                    pendingRequest = 8;
                } else {
                    pendingRequest = 9;
                }
            }
        } else if (conWrapper.isDeviceClosed() && pendingRead != -1) {
            if (is_online) {
                if (do_open) {
                    pendingRequest = 10;
                } else {
                    pendingRequest = 11;
                }
                lib.setOperationReqParams(online_key_bytes);
            } else {
                if (do_open) {
                    pendingRequest = 8;
                } else {
                    pendingRequest = 9;
                }
            }

            sendDelayedOpCancel(Long.valueOf(6000));
            conWrapper.connectDevice(selected_device);
            LOG("Please wait... Connecting Device: " + door_addr);
        } else {
            LOG("Using existing bt connection to operate door");
            sendDelayedOpCancel();
            sendDelayedBtKill();
            if (is_online) {
                if (do_open) {
                    pendingRequest = 10;
                } else {
                    pendingRequest = 11;
                }
                lib.setOperationReqParams(online_key_bytes);
            } else {
                if (do_open) {
                    pendingRequest = 8;
                } else {
                    pendingRequest = 9;
                }
            }

            conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
            lib.getRequestString();
            pendingRead = pendingRequest;
            pendingRequest = 999;
            if (superDebug) LOG("set pendingRequest = 999");
        }


    }

    /**
     * Remembers the target in next_* and takes the open/close choice from mortise_open_pressed.
     */
    public void OperateMortiseDoor(String door_name, String door_addr, Boolean is_online) {
        next_door = door_name;
        next_addr = door_addr;
        next_is_online = is_online;
        OperateMortiseDoor(door_name, door_addr, is_online, mortise_open_pressed);
    }

    public void OperateDoor(String door_name, String _door_addr) {
        OperateDoor(door_name, _door_addr, false);
    }

    /**
     * Names starting "DOOR-" go to the mortise path. Names starting "GATE-" go to the gate path
     * only when device_version starts with "24". Every other device gets the plain door request,
     * code 6 online or 4 offline.
     */
    public void OperateDoor(String door_name, String _door_addr, Boolean is_online) {

        deviceAdapter.open();
        // The lookup uses the address before it is trimmed; later steps use the trimmed copy.
        DeviceInfo di1 = deviceAdapter.getEntry(_door_addr);
        deviceAdapter.close();
        if (di1 != null) {
            if (di1.getName().startsWith("DOOR-")) {
                if (superDebug) LOG("OperateDoor() - looks like mortise door: " + di1.getName());
                OperateMortiseDoor(door_name, _door_addr, is_online);
                return;
            } else if (di1.getName().startsWith("GATE-") && device_version.startsWith("24")) {
                if (superDebug) LOG("OperateDoor() - looks like mortise door: " + di1.getName());
                operateGateReal(pendingGateAction, door_name, _door_addr);
                return;
            }
        }

        if (!adapter.isEnabled()) {
            adapter.enable();
        }

        String door = door_name.trim();
        String door_addr = _door_addr.trim();

        last_door_is_online = is_online;  //for use in screen refresh

        // Offline door with an open/closed status pending: check the door status instead
        if (is_online == false && pendingGateActionStr != null && (pendingGateActionStr.equalsIgnoreCase("open.")
                || pendingGateActionStr.equalsIgnoreCase("closed.")))
        {
            Toast.makeText(mContext, "SR is checking door status", Toast.LENGTH_SHORT).show();
            getDoorStatus(door, door_addr);
            return;
        }

        LOG("OP DOOR: " + door + ", " + door_addr);

        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        year -= 2000; //only care about last 2 digits

        lib = new ISSRequestLib();

        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION))
            lib.setHeaderParams(owner_code, door_name, month, day, year, hour, minute);
        else
            lib.setHeaderParams(phone_num, door_name, month, day, year, hour, minute);

        lib.setPairingReqParams("TTEESSTT");
        lib.setSecureKey(getSecureKey());

        if (pendingRequest == -1) {
            // haven't made a connection to the last door yet.
            // stand by for that device to connect
            LOG("Early connection in progress - stand by...");
            sendDelayedOpCancel(Long.valueOf(6000));
            if (is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
        } else if (conWrapper.isDeviceClosed() && pendingRead != -1) {

            selected_device = adapter.getRemoteDevice(door_addr);

            if (is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
            sendDelayedOpCancel(Long.valueOf(6000));
            conWrapper.connectDevice(selected_device);
            home_screen_device_changed = false;
            LOG("Please wait... Connecting Device: " + door_addr);

        } else {
            LOG("Using existing bt connection to operate door");
            sendDelayedOpCancel();
            sendDelayedBtKill();
            if (is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
            conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
            lib.getRequestString();
            pendingRead = pendingRequest;
            pendingRequest = 999;
            if (superDebug) LOG("set pendingRequest = 999");
        }
    }

    /**
     * A missing or expired stored key triggers a background fetch; a valid key is decoded and used
     * straight away. The spinner is started on both paths.
     */
    public void operateGarageOnline(DeviceInfo di) {

        KeyInfo k = null;
        // A null di leaves k null, so the auth task is started with null.
        if (di != null) k = getKey(di.getAddr());
        //Looks like there is no key for home_screen_device_mac
        if (k == null) {
            if (superDebug) LOG("Getting a new key from server...");
            startSpin();
            new bgAuthTask().execute(di);
        } else {
            startSpin();
            // There is a key, but is the local system time before expiration time?
            Calendar exp_date = Calendar.getInstance();
            // The expiry is stored as epoch milliseconds in text form. Text that is not a number
            // throws NumberFormatException.
            Long t = Long.parseLong(k.getExpires());
            exp_date.setTimeInMillis(t);
            Calendar now = Calendar.getInstance();
            Long tnow = now.getTimeInMillis();
            // The key stays valid strictly before the expiry; at the exact millisecond it counts
            // as expired.
            if (tnow < t) {
                if (superDebug) LOG("Using stored online key for door");
                if (superDebug) LOG("tnow: " + tnow + ", stored exp time: " + t);
                online_key_bytes = Base64Coder.decode(k.getOkey());
                online_key = bytesToHex(online_key_bytes);
                OperateDoor(selected_name, selected_addr, true);
            } else {
                if (superDebug) LOG("Stored online key is expired.  Getting new one...");
                // Keys are deleted for selected_addr, not for di's address.
                delKeys(selected_addr);
                if (superDebug) LOG("tnow: " + tnow + ", stored exp time: " + t);
                new bgAuthTask().execute(di);
            }
        }

    }

    /**
     * Operates home_screen_device_mac and reuses last_door_is_online from the previous operation
     * instead of taking a flag. An entry must exist; a null entry causes a NullPointerException at
     * getName.
     */
    public void operateGarage() {
        deviceAdapter.open();
        DeviceInfo di = deviceAdapter.getEntry(home_screen_device_mac);
        deviceAdapter.close();

        String door_name = di.getName();
        String door_addr = di.getAddr();

        LOG("OP DOOR: " + door_name + ", " + door_addr);

        Calendar calendar = Calendar.getInstance();

        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        int minute = calendar.get(Calendar.MINUTE);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        year -= 2000; //only care about last 2 digits

        lib = new ISSRequestLib();

        // The owner_code header uses home_screen_device_name, while the phone header uses the name
        // read from the database.
        if (device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION))
            lib.setHeaderParams(owner_code, home_screen_device_name, month, day, year, hour, minute);
        else
            lib.setHeaderParams(phone_num, door_name, month, day, year, hour, minute);

        lib.setPairingReqParams("TTEESSTT");
        lib.setSecureKey(getSecureKey());

        if (pendingRequest == -1) {
            // haven't made a connection to the last door yet.
            // stand by for that device to connect
            LOG("Early connection in progress - stand by...");
            sendDelayedOpCancel(Long.valueOf(6000));
            if (last_door_is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
        } else if (conWrapper.isDeviceClosed() && pendingRead != -1) {

            selected_device = adapter.getRemoteDevice(door_addr);

            if (last_door_is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
            sendDelayedOpCancel(Long.valueOf(6000));
            conWrapper.connectDevice(selected_device);
            home_screen_device_changed = false;
            LOG("Please wait... Connecting Device: " + door_addr);
        } else {
            LOG("Using existing bt connection to operate door");
            sendDelayedOpCancel();
            sendDelayedBtKill();
            if (last_door_is_online) {
                pendingRequest = 6;
                lib.setOperationReqParams(online_key_bytes);
            } else {
                pendingRequest = 4;
            }
            conWrapper.writeDataToDevice(lib.prepareRequest(pendingRequest));
            lib.getRequestString();
            pendingRead = pendingRequest;
            pendingRequest = 999;
            if (superDebug) LOG("set pendingRequest = 999");
        }
    }

    void showOKAlertMsg(String title, String msg) {
        showOKAlertMsg(title, msg, false);
    }

    /**
     * Does nothing while the activity is not running. xfinish closes the activity after the user
     * presses Ok.
     */
    void showOKAlertMsg(final String title, String msg, final Boolean xfinish) {
        LOG(title + ": " + msg);
        if (isActivityRunning == false)
            return;
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setNeutralButton("Ok",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (gateway_paired) {
                            refreshList();
                            dialog.dismiss();

                            // Titles are matched by substring. Error titles stop the spinner and
                            // reset the widget; any other title restarts the spinner. This only
                            // applies once a gateway is paired.
                            if (title.contains("Operation Failed") || title.contains("Error")
                                    || title.contains("Internet") || title.contains("Account Activation")
                                    || title.contains("Online Auth Failed") || title.contains("Security Key Mismatch")
                                    || title.contains("Lock Type Error") || title.contains("Message Conflict")
                                    || title.contains("Door Jammed") || title.contains("Hardware Timeout Error")
                                    || title.contains("Operation Failed")
                                    ) {
                                try {
                                    stopSpin();
                                } catch (NullPointerException npe) {
                                } catch (Exception ex) {
                                }
                                if (toast != null)
                                    toast.cancel();
                                resetStatusWidget();
                            } else {
                                startSpin();
                            }
                            if (xfinish) {
                                finish();
                            }
                        } else {
                            if (title.contains("Online Auth Failed") || title.contains("Internet")) {
                                resetStatusWidget();
                            }
                            dialog.dismiss();
                            if (xfinish) {
                                finish();
                            }
                        }
                    }
                });
        dialogBuilder.setTitle(title);
        dialogBuilder.setMessage(msg);

        // show can throw once the window is gone, so the failure is only logged.
        try {
            if (isActivityRunning)
                dialogBuilder.show();
        } catch (Exception e) {
            LOG("OOPS: I can't show a showOKAlertMsg dialog: " + e.getMessage());
        }
    }

    public void dlg_GW_error(String title, String msg) {
        final Dialog dlg = new Dialog(this);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.setContentView(getLayoutInflater().inflate(R.layout.dlg_custom_title, null));

        TextView textView = (TextView) dlg.findViewById(R.id.err_message);
        textView.setText(msg);
        Button btnRetry = (Button) dlg.findViewById(R.id.btnRetry);
        Button btnRetryCancel = (Button) dlg.findViewById(R.id.btnRetryCancel);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dlg.dismiss();
                // authenticate runs inside the click handler, so the UI thread waits for it.
                if (OnlineComm.authenticate(home_screen_device_name)) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                SecuRemote.this.stopSpin();
                                SecuRemote.this.resetStatusWidget();
                                SecuRemote.this.startSpin();
                            } catch (Exception e) {
                            }
                            Toast.makeText(SecuRemote.this, "Request was successfully sent to SRO server. Please wait as this operation will take few seconds to complete", Toast.LENGTH_SHORT).show();

                        }
                    });
                } else {

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the dialog is posted to the UI thread, while the
                            // stop/refresh/reset calls below run right away.
                            isOpt = false;
                            showOKAlertMsg("Error", OnlineComm.error_msg);
                        }
                    });

                    SecuRemote.this.stopSpin();
                    SecuRemote.this.refreshList();
                    SecuRemote.this.resetStatusWidget();
                }

            }
        });

        btnRetryCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SecuRemote.this.stopSpin();
                SecuRemote.this.refreshList();
                SecuRemote.this.resetStatusWidget();
                dlg.dismiss();
            }
        });

        if (isActivityRunning)
            dlg.show();
    }

    /**
     * Names starting "RAS" or "SAF" take their alias from dbhelper and return early, skipping the
     * device table.
     */
    public void refreshList() {
        loadPreferences();
        DeviceInfo di = null;
        try {
            if (home_screen_device_name != null && ((home_screen_device_name.startsWith("RAS")) || (home_screen_device_name.startsWith("SAF")))) {
                String alias = dbhelper.getAliasNameOfDevice(home_screen_device_name);
                home_screen_device_alias = alias;
                updateVersionBar();
                savePreferences();
                return;
            } else {
                deviceAdapter.open();
                di = deviceAdapter.getEntry(home_screen_device_mac);
                deviceAdapter.close();
            }
        } catch (IllegalStateException ise) {
        }

        if (di != null) {
            if (superDebug) LOG("refreshList(): " + di.getName());
            home_screen_device_alias = di.getAlias();
            updateVersionBar();
            savePreferences();
            if (di.getType() != null) {

                if (di.getType().equals("online")) {

                    keyAdapter.open();
                    KeyInfo ki = keyAdapter.getEntry(di.getAddr());
                    keyAdapter.close();

                    if (ki != null && ki.getOkey() != null) {
                        if (!ki.getOkey().equals("")) {
                            // a stored online key exists; nothing else is done with it here
                        }
                    }
                }

            }
        }
    }

    public void additionalInfoDialog() {
        // A count of zero or less means no device was paired, so the dialog is skipped.
        if (gDeviceCount <= 0) {
            Log.e("SecuRemote", "Initial pairing failed or aborted - skipping addl info dialog");
            return;
        }
        if (show_addl_info) {


            final Dialog dlg = new Dialog(this);
            dlg.setContentView(R.layout.dlg_addl_info);
            dlg.setTitle("ADDITIONAL INFORMATION");
            dlg.setCancelable(true);

            final CheckBox cb1 = (CheckBox) dlg.findViewById(R.id.cknono);
            Button b1 = (Button) dlg.findViewById(R.id.btn_addl_info_close);
            b1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Checking the box turns the dialog off by clearing a static field.
                    if (cb1.isChecked())
                        show_addl_info = false;
                    else
                        show_addl_info = true;
                    dlg.dismiss();

                }
            });
            if (isActivityRunning)
                dlg.show();
        }
    }

    /**
     * Each char becomes unpadded hex followed by a space. For example "AB" gives "41 42 ", a
     * newline gives "a ", and an empty string gives "".
     */
    static String getHexString(String data) {
        String out = "";
        for (int i = 0; i < data.length(); i++) {
            out += (Integer.toHexString((int) data.charAt(i))) + " ";
        }
        return out;
    }

    public void handleDoorResponse(String msg) {
        handleDoorResponse(msg, false);
    }

	public void handleDoorResponse(String msg, Boolean is_online) 
	{
		resetStatusWidget();
		
		int ui_length = 68;
		byte uibytes[] = new byte[1];
		byte uibytes1[] = new byte[1];
		
    	String padded = PairingSetupActivity.padIt(msg);
        
    	byte lbytes[] = PairingSetupActivity.hexStringToByteArray(padded.substring(0, 4)); //length first, 2 bytes
    	byte seqbytes[] = PairingSetupActivity.hexStringToByteArray(padded.substring(4, 6));  //seq , 1 byte
    	byte statbytes[] = PairingSetupActivity.hexStringToByteArray(padded.substring(6, 8));  //stat, 1 byte

    	/* devices that are not Guardian garage devices */
    	if(device_version == null || !device_version.startsWith(GURDIAN_GARAGE_VERSION)) 
    	{	
    		try{
    			uibytes = PairingSetupActivity.hexStringToByteArray(padded.substring(10, 12));  //num_users , 1 byte
    		}catch(Exception e){}
    	}else{ /* Guardian garage devices */
    		       	
    		/* checking User record */
			try{
				uibytes1 = PairingSetupActivity.hexStringToByteArray(padded.substring(8, 10));  //user sync , 1 byte
			}catch (Exception a){ }
    	}
	
    	int stat = PairingSetupActivity.getChar(statbytes,0);    // read the pair status        		
        status_update_result 	= "InvalidCommand";     
        
		Boolean	_TimeError 				= true;
        
		if(stat == 0 || stat == 0x32 || stat == 0x33 || stat == 0x64 || stat == 0x65 || stat == 0x6d || stat == 0x6e || stat == 0x6f)
		{
			LOG("STAT" + stat);
			
			/* stat 0 asks for a follow-up query; the other codes carry the door state */
    		if(stat == 0){ 
    			sendDelayedQuery();
    		}
    		else	
    		/* door state reported with the operation response */
    		if (stat == 50)   
    		{
    			LOG("OP request returns 50: door is open/unlocked");
    			
    			if (home_screen_device_name.startsWith("GARAGE") || home_screen_device_name.startsWith("GATE") || home_screen_device_name.startsWith("STRIKE") || home_screen_device_name.startsWith("FENCE"))
                {
	        	       changeStatusWidget("open.");
	        	       last_door_status = "open.";
	        	}
    			else
    			{
    				
		            changeStatusWidget("unlocked.");
		            last_door_status = "unlocked.";
    			}
    		} 
    		else
    		if (stat == 51)   
    		{
    			LOG("OP request returns 51: door is closed/locked");
    			if (home_screen_device_name.startsWith("GARAGE") || home_screen_device_name.startsWith("GATE") || home_screen_device_name.startsWith("STRIKE") || home_screen_device_name.startsWith("FENCE"))
                {	        	       
	        	       changeStatusWidget("closed.");
	        	       last_door_status = "closed.";
                }
    			else
    			{
    				changeStatusWidget("locked.");
    				last_door_status = "locked.";
    			}
    		} 
    		else
    		if (stat == 100)   
    		{   
    			LOG("OP request returns 100: door is open/unlocked; version enabled device");
    			if (home_screen_device_name.startsWith("GARAGE") || home_screen_device_name.startsWith("GATE") || home_screen_device_name.startsWith("STRIKE") || home_screen_device_name.startsWith("FENCE"))
                {
	        	       changeStatusWidget("open.");
	        	       last_door_status = "open.";
                }
    			else
    			{
		            changeStatusWidget("unlocked.");
		            last_door_status = "unlocked.";
    			}
    		} 
    		else
    		if (stat == 101)   
    		{   
    			LOG("OP request returns 101: door is closed/locked; version enabled device");
    			if (home_screen_device_name.startsWith("GARAGE") || home_screen_device_name.startsWith("GATE") || home_screen_device_name.startsWith("STRIKE") || home_screen_device_name.startsWith("FENCE"))
                {	        	       
	        	       changeStatusWidget("closed.");
	        	       last_door_status = "closed.";
                }
    			else
    			{
    				changeStatusWidget("locked.");
    				last_door_status = "locked.";
    			}
    		} 
    		else
    		
		  	if(stat == 109)  /* critically low battery (109 = 0x6D, 110 = 0x6E, 111 = 0x6F) */
		         {
		         	showOKAlertMsg("Error", "Lock Operation is not performed as Battery level is critical Low. Please replace battery to operate lock.");
		         }
	         else
	         if(stat == 110)
	         {      
	        	changeStatusWidget("locked.");
	        	last_door_status = "locked.";
	        	
	        	 if(device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION)) 
		    	 {		     		/* checking User record */
    				String byteStr = Byte.toString(uibytes1[0]);

    				if(!byteStr.equalsIgnoreCase(userreccount)) 				
    				{
    					LOG("response received pairing from RAS device send userInfo request now");
    					SecuRemote.sendUserInfoRequest();
    				}else{
    					/* fetch the e-mail only when global e-mail is enabled */
    					{
		            		if(isGlobalEmailSet())
		            			getDeviceEmail(home_screen_device_name, home_screen_device_mac, owner_code);
    					}
    				}
		     	}	        	 
	        	 showOKAlertMsg("Warning", "Battery Level is Low. Please replace battery else Lock will stop operating.");
	         }
	         else
	         if(stat == 111)
	         {
	        	changeStatusWidget("unlocked.");
	        	last_door_status = "unlocked.";
	        	
	        	if(device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION))  
		    	 {		     		/* checking User record */
    				String byteStr = Byte.toString(uibytes1[0]);

    				if(!byteStr.equalsIgnoreCase(userreccount))
    				{
    					LOG("response received pairing from RAS device send userInfo request now");
    					SecuRemote.sendUserInfoRequest();
    				}else{
    					/* fetch the e-mail only when global e-mail is enabled */
    					{
		            		if(isGlobalEmailSet())
		            			getDeviceEmail(home_screen_device_name, home_screen_device_mac, owner_code);
    					}
    				}
		     	 }
	        	 showOKAlertMsg("Warning", "Battery Level is Low. Please replace battery else Lock will stop operating.");
	         }
                            
			LOG("status_update_result " + status_update_result);
			
            status_update_result = "Success";
            
            if(checkstatus == -1){
            	Toast.makeText(mContext,"The SecuRemote\u00AE device was successfully activated.", android.widget.Toast.LENGTH_SHORT).show();
            }
              	
            try{
            	delKeys(SecuRemote.selected_addr);
            }catch(Exception e){}
			
			refreshList();
				
			 if(device_version != null && device_version.startsWith(GURDIAN_GARAGE_VERSION))  
	    	 {		     		/* checking User record */
				String byteStr = Byte.toString(uibytes1[0]);

				if(!byteStr.equalsIgnoreCase(userreccount))
				{
					LOG("response received pairing from RAS device send userInfo request now");
					SecuRemote.sendUserInfoRequest();
				}else{
					
					LOG("owner user localnotify : " + owneruser.getLocalNotifiationBit());
					/* fetch the e-mail only when this user's notification bit is set
					 * and global e-mail is enabled */
					if((owneruser.getLocalNotifiationBit()) != null)
					if(owneruser.getLocalNotifiationBit().equalsIgnoreCase("1")){
	            		if(isGlobalEmailSet())            			
	            			getDeviceEmail(home_screen_device_name , home_screen_device_mac, owner_code);
					}
				}
	    	 }
			 else{				 
				 int length = PairingSetupActivity.getShort(lbytes,0);
				 /*check how many user records there are and update the users database*/
		         if(length > 6){
		         //user records are followed by the admin passwd and bt passwd
		         int start_pos = 12;
		         int num_users = PairingSetupActivity.getChar(uibytes,0);		         
		         
			         dbAdapter.open();
						dbAdapter.wipeusers(selected_addr);
					dbAdapter.close();
					
			         dbAdapter.open();			         
			         dbAdapter.close();
			         
			         for(int i = 0; i < num_users; i++)
			         {
				         try{
					         String uistr = padded.substring(start_pos, start_pos + ui_length);
					         UserInfo ui = new UserInfo(uistr);
					         ui.setDevice(selected_addr);
					         start_pos += ui_length;
					         
							dbAdapter.open();
							long row = dbAdapter.insertEntry(ui);
				        	dbAdapter.close();
				        	
				        	 LOG("Added user to db row " + row);
				         }catch(Exception e){
				         	LOG("Unable to parse response message");
				         	break;
				         }
					}
					
			         //read passwords out
			         int ad_len = 12*2;
			         int bt_len = 12*2;
			         int numbUsers = PairingSetupActivity.getChar(uibytes, 0);
			         int bt_start = ui_length * numbUsers + 10 + bt_len;
			         
			         bt_start+=2; 
			         if(superDebug) LOG("Starting bt_start at: " + bt_start);
			         int ad_start = bt_start - ad_len;
			         
			         byte admin_passwd[] = PairingSetupActivity.hexStringToByteArray(padded.substring(ad_start, ad_start+ad_len));
			         byte btpin[] = PairingSetupActivity.hexStringToByteArray(padded.substring(bt_start, bt_start+bt_len));
			         
			         admin_passwd = deJunkify(admin_passwd, 12);
			         btpin = deJunkify(btpin, 12);
			         
			         deviceAdapter.open();
			         if(superDebug) LOG("Updating passwd info for device with addr " + home_screen_device_mac);
			         deviceAdapter.updatePasswds(home_screen_device_mac, new String(admin_passwd).trim(),new String(btpin).trim());
			         deviceAdapter.close();
		         }
			     else
		        {LOG("no users to sync to mobile");}
			 }
		}
		else{
			
			if(stat == 89){
				if(toast!= null)
					toast.cancel();
				status_update_result 	= "Vacation Mode";
				showOKAlertMsg("Operation Failed", "Device is in Vacation Mode.");}
			else if(stat == 2){
				if(toast!= null)
					toast.cancel();
				status_update_result 	= "Unauthorized user";				
				showOKAlertMsg("Operation Failed", "Unauthorized user.");}
			else if(stat == 4){
			if(toast!= null)
				toast.cancel();
			status_update_result 	= "Unauthorized user";				
			showOKAlertMsg("Operation Failed", "Unauthorized user. Pair again to setup as an online user.");}
			
			else if(stat == 1){
				try{
					if(toast!= null)
						toast.cancel();
					status_update_result 	= "Device Not Activated";
					showDialog(DIALOG_NOT_ACTIVATED);
				}catch(Exception a){
					LOG("Window token Exception");
				}				
			}
			
			else if(stat == 12){
			if(toast!= null)
				toast.cancel();
			status_update_result 	= "SerialNumberMismatch";			
			showOKAlertMsg("Operation Failed", "Serial number mismatch.");}
			else if(stat == 13){
			if(toast!= null)
				toast.cancel();
			status_update_result 	= "InvalidCommand";
			showOKAlertMsg("Operation Failed", "Not a valid command.");
	    	LOG(true, "Purging keys for " + SecuRemote.home_screen_device_mac+" due to bad key...");
	    	keyAdapter.open();
	    	keyAdapter.removeKeys(SecuRemote.home_screen_device_mac);
	    	keyAdapter.close();}
			else if(stat == 10){
			if(toast!= null)
				toast.cancel();
			status_update_result 	= "Invalid config message.";
			showOKAlertMsg("Operation Failed", "Invalid config message.");			
			LOG(true, "Purging keys for " + SecuRemote.home_screen_device_mac+" due to bad key...");
    		keyAdapter.open();
    		keyAdapter.removeKeys(SecuRemote.home_screen_device_mac);
    		keyAdapter.close();}
			else if(stat == 8){
			if(toast!= null)
				toast.cancel();
			status_update_result 	= "Invalid Request";
			showOKAlertMsg("Operation Failed", "Not a valid operation request.");
	    	LOG(true, "Purging keys for " + SecuRemote.home_screen_device_mac+" due to bad key...");
	    	keyAdapter.open();
	    	keyAdapter.removeKeys(SecuRemote.home_screen_device_mac);
	    	keyAdapter.close();
	    	changeStatusWidget(last_door_status);
			}
			else if(stat == 0x20){
			if(toast!= null)
				toast.cancel();
			status_update_result 	= "DeviceIsBusy";
			showOKAlertMsg("Operation Failed", "Device is Busy");}
			else if(stat == 3){
			if(toast!= null)
				toast.cancel();
			status_update_result 	= "Timer Expired";
			showOKAlertMsg("Operation Failed", "Time Expired.");
			LOG(true, "Purging keys for " + SecuRemote.home_screen_device_mac+" due to bad key...");
    		keyAdapter.open();
    		keyAdapter.removeKeys(SecuRemote.home_screen_device_mac);
    		keyAdapter.close();} 
			else if(stat == 11){
			if(toast!= null)
				toast.cancel();
			status_update_result 	= "Date Mismatch";
			showOKAlertMsg("Operation Failed", "Date Mismatch");
			LOG(true, "Purging keys for " + SecuRemote.home_screen_device_mac+" due to bad key...");
    		keyAdapter.open();
    		keyAdapter.removeKeys(SecuRemote.home_screen_device_mac);
    		keyAdapter.close();}
			else if(stat == 18){
            if(toast!= null)
                toast.cancel();
            status_update_result    = "Change Admin Pin";

			AlertDialog.Builder builder = new AlertDialog.Builder(this);     
	        builder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							force_admin_change = true;
							Intent sndMsgIntent4 = new Intent(mContext, SettingsActivity.class);
	                        startActivityForResult(sndMsgIntent4, 13);
						}
					});
	        builder.setTitle("Error"); 
			builder.setMessage("Please change the Administrative PIN from the default setting.");
			builder.show();
            } 
			else if(stat == 19){
            if(toast!= null)
                toast.cancel();            
			showOKAlertMsg("Error", "Please change the Bluetooth\u00AE access code from the default setting.");            
            } 
			else if(stat == 20){
            if(toast!= null)
                toast.cancel();
            status_update_result    = "Not Unlimited user";
            showOKAlertMsg("Error", "Not Unlimited user");
            } 
			else if(stat == 21){
            if(toast!= null)
                toast.cancel();
            status_update_result    = "Security Key Mismatch";
            showOKAlertMsg("Security Key Mismatch", "This phone is not authorized to operate SR device. Please check user manual or contact support for more detail.");
            } 
			else if(stat==23) {
            if(toast!= null)
                toast.cancel();
            status_update_result    = "Hardware Timeout Error";
            showOKAlertMsg("Hardware Timeout Error", "A hardware timeout error has occurred.");
            }
			else if(stat==24) {
            if(toast!= null)
                toast.cancel();
            status_update_result    = "Door Jammed";
            showOKAlertMsg("Door Jammed", "Error: The door is jammed.");
            }
			else if(stat==25) {
            if(toast!= null)
                toast.cancel();
            status_update_result    = "Message Conflict";
            showOKAlertMsg("Message Conflict", "Message conflict with phone.  Device is processing previous command still.");
            }
			else if(stat==0x1a) {
            if(toast!= null)
                toast.cancel();
            status_update_result    = "Lock Type Error";
            showOKAlertMsg("Lock Type Error", "Your lock is set to operate in Mechanical Mode Only.  Please change " +
            "your settings to Electronics & Mechanical using option Settings->Device Settings->Locking Type->Electronics & Mechanical.");
            }
			else
			{
				resetStatusWidget();
				
				status_update_result 	= "reset bt";
				LOG("operation failed - stat = " + stat);
				try{
					showDialog(DIALOG_RESET_BT);
				}catch(Exception b){
					LOG("Window token Exception");
				}
			}
		}
	
    	/* When network is available, send operation status */
    	if (is_online ) // only for remote operation
	    {
            deviceAdapter.open();
            String selected_name_real = home_screen_device_name;
            deviceAdapter.close();
            
            status_update_result 	= "Success";
            
            if(superDebug) LOG("Sending statusUpdate DeviceOperation to server");
            	
            if(stat==0){
            	new bgUpdateStatus().execute(new String[] { selected_name_real, "DeviceOperation", "Success" });
            }
            else{
            	new bgUpdateStatus().execute(new String[] { selected_name_real, "DeviceOperation", status_update_result });
            }
    	}

    	Boolean	i_am_notifiation_user = false;
    	
    	dbAdapter.open();
    	if(stat == 0 || stat == 0x32 || stat == 0x33 || stat == 0x64 || stat == 0x65 || stat == 0x6d || stat == 0x6e || stat == 0x6f){
    		i_am_notifiation_user   = dbAdapter.hasNotifBit(phone_num, home_screen_device_mac);
    	}
        dbAdapter.close();
	
        if ( i_am_notifiation_user && !getEmailLater){ // we are a notification user            
            if(superDebug) LOG("notif user, fetch email...");
            deviceAdapter.open();
            String selected_name_real = home_screen_device_name;
            deviceAdapter.close();
            
            getDeviceEmail(selected_name_real, selected_addr, phone_num);
        }else{
        	if(getEmailLater)
        		getEmailLater = false;
        }
	}

	private boolean isGlobalEmailSet(){
        dbAdapter.open();
		boolean isglobleset = dbAdapter.isglobleEnable("ADMIN");
        dbAdapter.close();

        LOG("isglobleset " + isglobleset);
    	return isglobleset;
	}

	public byte[] getSecureKey()
	{		
		/* A custom security token is used when one is set;
		 * otherwise the key is derived from the device ID.
		 */ 
		
		byte[] key1 = null;
		
		if (SecuRemote.security_token != null && !SecuRemote.security_token.equalsIgnoreCase("abcSecuRemotezyx"))
		{
			key1 =  ISSRequestLib.getFormattedBytes(SecuRemote.security_token, 16);
		}
		else
		{
			TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
			
    		if(telephonyManager == null)
    		{
    			String deviceUniqueId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    			LOG("Tablet device ID: " + deviceUniqueId);
    			key1 = deviceUniqueId.getBytes();
    		}
    		else
    		{	
    			String imei_meid = telephonyManager.getDeviceId();
    			
    			if(imei_meid == null )
    			{
    				imei_meid = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    				LOG("Tablet device ID: " + imei_meid);
    			}
    			
    			key1 = ISSRequestLib.getFormattedBytes(imei_meid, 16);
    			LOG("imei/meid: " + imei_meid);
    		}
			
			phoneModel = android.os.Build.MODEL;
			LOG("Phone Model: "+phoneModel);
			
			if(superDebug) LOG("secure key (len="+key1.length+")");
		}
		
		return key1;
	}

	public String getIMEI()
	{		
		String imei_meid = "";
		
		TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		
		/* fall back to the Android ID when there is no telephony service */
    	if(telephonyManager == null)
    	{
    		String deviceUniqueId = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    		LOG("Tablet device ID: " + deviceUniqueId);
    		imei_meid = deviceUniqueId;
    	}
    	else
    	{	
    		imei_meid = telephonyManager.getDeviceId();
    		
    		if(imei_meid == null )
    		{
    			imei_meid = "" + Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
    			LOG("Tablet device ID: " + imei_meid);
    		}
    	}
		
		return imei_meid;	
	}

	public char[] getSecureKeyBase64()
	{
		byte[] key = getSecureKey();		
		char[] cKey = Base64Coder.encode(key);
		SecuRemote.secure_key_base64 = new String(cKey);
		
		return cKey;
	}

	public boolean isTablet() 
	{
	    boolean rv = false;

	    try
	    {
		    DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
		    float screenWidth  = dm.widthPixels / dm.xdpi;
		    float screenHeight = dm.heightPixels / dm.ydpi;
		    double size = Math.sqrt(Math.pow(screenWidth, 2) + Math.pow(screenHeight, 2));
		    
		    // a screen diagonal of six inches or more counts as a tablet
		    if (size >= 6) 
		    {
		    	rv = true;
		    } 
	    }
	    catch(Throwable t)
	    {
	    	LOG("Failed to compute screen size");
	    }
	    
	    return rv;
	}

	public String handleDoorEmailResponse(String msg) {
		String email = "";
		if (superDebug) {
			LOG("handleDoorEmailResponse(): " + msg);
		}

		byte[] bEmail = new byte[0]; // stays empty when the reply is too short to hold an email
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

		int hour = calendar.get(Calendar.HOUR_OF_DAY);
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
				userreccount = Byte.toString(userversion[0]);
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

   public void playSound(int id)
   {
      SharedPreferences sp = this.getSharedPreferences("BLESound", Context.MODE_PRIVATE);
      // Sound is on when the "sound" key has never been written.
      boolean isSoundEnable = sp.getBoolean("sound", true);
      if (isSoundEnable)
      {
         final MediaPlayer mp = MediaPlayer.create(this, id);
         mp.setOnCompletionListener(new OnCompletionListener()
         {
            
            @Override
            public void onCompletion(MediaPlayer mp)
            {
               // Each call creates its own player. Releasing it on completion frees it once that
               // sound ends.
               mp.release();
               
            }
         });
         mp.start();
      }
   }

    private void openRetryDialog(String serial)
    {
       final Dialog dlg = new Dialog(this);
       dlg.setTitle("Error");
       dlg.setContentView(R.layout.dlg_delete_device);
       TextView txtmsg = (TextView) dlg.findViewById(R.id.blah1);
       Button btnRetry = (Button) dlg.findViewById(R.id.btnSave);
       Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
       
       btnRetry.setText("Retry");
       btnCancel.setText("Cancel");
       
       // Only the RAS and SAF serial prefixes set a message. Any other prefix keeps the layout's
       // own text.
       if (serial.startsWith("RAS"))
       {
          txtmsg.setText("Cannot connect to Smart Deadbolt Make sure you are within Bluetooth range and try again.");
       }
       else if (serial.startsWith("SAF"))
       {
          txtmsg.setText("Cannot connect to Smart Safe Make sure you are within Bluetooth range and try again.");
       }
       
       btnRetry.setOnClickListener(new OnClickListener()
       {
          
          @Override
          public void onClick(View v)
          {
             
             // The retry counter goes back to 1 before a fresh scan. The SAF retry path does not
             // reset it.
             Utils.retryCount=1;
             if (BDA != null)
             {
                startSpin();
                BDA.scanDeviceObject();
             }
             
             dlg.dismiss();
          }
       });
       btnCancel.setOnClickListener(new OnClickListener()
       {
          @Override
          public void onClick(View v)
          {
             dlg.dismiss();
             // Cancelling a retry always leads to the pairing-fail dialog, whose OK button
             // finishes this activity.
             openPairingFailDialog();
          }
       });
       dlg.show();
    }

    private void openPairingFailDialog()
    {
       final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
       alertBuilder.setTitle("Pairing Fail");
       alertBuilder.setMessage("Please Re-launch SR App and press Unlock button to finish pairing process.");
       
       alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener()
       {
          public void onClick(DialogInterface dialog, int which)
          {
             dialog.dismiss();
             finish();
          }
          
       });
       
       AlertDialog ak = alertBuilder.create();
       ak.show();
    }

    private void openRetryDialogForSAF()
   {
      final Dialog dlg = new Dialog(this);
      dlg.setTitle("Error");
      dlg.setContentView(R.layout.dlg_delete_device);
      TextView txtmsg = (TextView) dlg.findViewById(R.id.blah1);
      Button btnRetry = (Button) dlg.findViewById(R.id.btnSave);
      Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
      
      btnRetry.setText("Retry");
      btnCancel.setText("Cancel");

      txtmsg.setText("Please put Smart Safe in Authorize mode by pressing *1*1# followed by Factory Code# and try again.");
      
      btnRetry.setOnClickListener(new OnClickListener()
      {
         
         @Override
         public void onClick(View v)
         {
            if (BDA != null)
            {
               startSpin();
               BDA.scanDeviceObject();
            }
            
            dlg.dismiss();
         }
      });
      btnCancel.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View v)
         {
            dlg.dismiss();
            openPairingFailDialog();
         }
      });
      dlg.show();
   }

   public void openInviteCodeDialog()
   {
      final Dialog dlg = new Dialog(this);
      
      dlg.setContentView(R.layout.dialog_accept_invitation);
      dlg.setTitle("Accept Invitation");
      
      LinearLayout linerskipstep = (LinearLayout) dlg.findViewById(R.id.linskip);
      TextView txttitlemsg = (TextView) dlg.findViewById(R.id.txtacptmsg);
      TextView txtmsg = (TextView) dlg.findViewById(R.id.txtacptmsg1);
      TextView txtinvitecodenote = (TextView) dlg.findViewById(R.id.txt_invitecode_note);
      txtinvitecodenote.setVisibility(View.GONE);
      txttitlemsg
            .setText("Have you been invited to get access to another person's First Watch Smart Deadbolt device?");
      txtmsg
            .setText("Enter the seven-character invite code issued to you below and press the button");
      edtcode = (EditText) dlg.findViewById(R.id.code);
      edtcode.addTextChangedListener(checkpattern);
      linerskipstep.setVisibility(View.VISIBLE);
      Button btnAccept = (Button) dlg.findViewById(R.id.accept_invitation);
      Button btnCancel = (Button) dlg.findViewById(R.id.btnCancel);
      Button btnskip = (Button) dlg.findViewById(R.id.btnskipstep);
     
      btnCancel.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View arg0)
         {
             // Cancel and skip do the same thing: stop extending the connection timer, close the
             // dialog, and drop any GATT link.
             BDA.extendConnectionTimer(false);
             dlg.dismiss();
             stopSpin();
             
             if(BDA.getmBluetoothGatt() != null)
                BDA.getmBluetoothGatt().disconnect();
         }
      });
      
      btnskip.setOnClickListener(new OnClickListener()
      {
         
         @Override
         public void onClick(View arg0)
         {
             BDA.extendConnectionTimer(false);
             dlg.dismiss();
             stopSpin();
             
             if(BDA.getmBluetoothGatt() != null)
                BDA.getmBluetoothGatt().disconnect();
         }
      });
      btnAccept.setOnClickListener(new OnClickListener()
      {
         @Override
         public void onClick(View arg0)
         {
            String code_entered = edtcode.getText().toString();
            // The length check is done on the untrimmed text, but the trimmed code is what gets
            // sent. A code with surrounding spaces fails here even if it has seven characters
            // inside.
            if (code_entered.length() == 7)
            {
               try
               {
                  dlg.getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                  dlg.dismiss();
                  

                     if(BDA!=null)
                     {
                        BDA.extendConnectionTimer(false);
                        Hashtable<String, String> values = new Hashtable<String, String>();
                        values.put("serialNumber", BDA.getDeviceSerialNumber());
                        values.put("userAuthKey", BDA.getUserAuthKey());
                        // The invite code travels in the userAuthPhone field.
                        values.put("userAuthPhone", code_entered.trim());
                        // The head of the command queue is dropped before "Pair" is queued. An
                        // empty or null queue is left as is.
                        if (BDA.bdaCommandQueue != null && BDA.bdaCommandQueue.size() > 0)
                        {
                           BDA.bdaCommandQueue.remove(0);
                        }
                        BDA.setInviteCode(code_entered.trim());
                        BDA.checkAndPerformCommand("Pair", values);
                     }
               }
               catch (Exception e)
               {
                  
               }
            }
            else
            {
               showOKAlertMsg("Error", "Enter a valid code");
            }
         }
      });
      dlg.show();
   }
}
