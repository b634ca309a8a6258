package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.CountDownTimer;
import android.view.Menu;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.data.MjpegView;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import com.pelmeren.securemote.geofence.MainGeofence;
import java.util.Hashtable;

/**
 * Suppresses lint warnings for API 18 calls, such as Bluetooth LE. It does not guard against those
 * calls at runtime on older devices.
 */
@TargetApi(18)
public class SecuRemote extends Activity implements IGPSActivity {
	private PendingIntent _pendingInt;
	/**
	 * Static state here lives as long as the process, not this activity, so it survives activity
	 * recreation and is shared with other activities.
	 */
	public static PelmerenDeviceActor BDA;
	public static boolean isEnterFirst = false;
	public static boolean code_accepted = false;
	public static boolean SrGarage_status_flag = false;
	public static boolean SrDoor_status_flag = false;
	public static boolean isActivityRunning = false;
	public static String admin_phn_number = "";
	public static Context locContext = null;
	public static ISSRequestLib lib;
	public static ConnectionWrapper conWrapper;
	public static String status = "0";
	public static boolean isOpt = false;
	public static boolean isVideorunn = false;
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
	public static String home_screen_device_mac = "";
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
	static String old_version = "2.2.12";
	public static String device_version = "1.0.0";
	static String operating_mode = "direct";
	static String phoneModel = "unknown";
	public static Boolean need_to_send_version_to_board = false;
	static Boolean need_to_send_datetime_to_board = false;
	public static MyDBAdapter dbAdapter = null;
	public static DeviceDBAdapter deviceAdapter = null;
	static CameraDBAdapter camdbAdapter = null;
	static KeyDBAdapter keyAdapter = null;
	private securemoteapp appStorage;
	private BleDbHelper dbhelper;
	static String masterpassword = "<MASTER_PASSWORD>";
	static String cached_admin_passwd = "";
	static OnlineComm online = null;
	public static Boolean online_active = false;
	public static boolean isStoppressed = false;
	static String address = null;
	static String name = "";
	public static String user_passwd = "1234";
	public static Class currentActivity = SecuRemote.class;
	public static Activity currentActivityContext = null;
	public static Boolean btConnected = false;
	public static Boolean doing_query = false;
	public static Boolean board_supports_version_exchange = false;
	
	/**
	 * Both start at 999, which lies outside every REQUEST_ code defined here.
	 */
	public static int pendingRequest = 999;
	public static int pendingRead = 999;
	static int MSG_TYPE_DIALOG_PROGRESS_DIALOG = 25;
	static int MSG_TYPE_CHECK_ONLINE = 3320;
	static int MSG_TYPE_DOQUERY = 3322;
	static int MSG_TYPE_ENABLE_BT = 3325;
	static int MSG_TYPE_CHECK_ONLINE_GW = 3327;
	static int MSG_TYPE_RESET_ONLINE_TIMER = 3380;
	
	static int MSG_TYPE_CHECK_STATUS = 3336;
	
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";
	public static String EXTRA_DEVICE_LOGICAL_NAME = "logicalName";
	public static String EXTRA_SKIP_PAIRED_USER = "skiped_user";
	public static String selected_name = null;
	public static String selected_addr = null;
	public static BluetoothDevice selected_device = null;

	static ProgressDialog progressDialog = null;
	static String ISSKEYPREFS = "ISSKEY-prefs";
	public static Boolean discovery_skip_paired = false;
	static Boolean debug = true;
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
	public static int gat_optype = 0;
	/**
	 * gat_optype starts at 0, which is the same value as gat_inBTrange.
	 */
	public static int gat_inBTrange = 0;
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
	public static String _name_D = "";
	public static boolean GW_op_ = false;
	public static boolean GW_status_ = false;
	public static boolean isstatus = false;
	public static Hashtable gw_pending_operation = new Hashtable();
	public static int checkstatus = -1;
	public static String classic_serialNumber ="";
	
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
	public static String GURDIAN_GARAGE_VERSION = "20";
	public static String owner_code = "AAAAAAA";
	public static String userreccount = "0";
	public static enum BTDeviceType {classic,ble,Guridanclassic,Gurdianble};
	public static OwnerUserSetting owneruser = null;
	static int counterquery = 0;
	
	/**
	 * Starts as null, not as an empty table.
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
	/**
	 * Matches the Android API level for Jelly Bean MR1 (17), for comparison with
	 * Build.VERSION.SDK_INT.
	 */
	public static final int JELLY_BEAN_4_2 = 17;
	static final int StatusUpdate = 25008;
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
	
	
	int[] keycodes =  new int[5];
	int gDeviceCount = 0;
	
	String debugText = "";
	
	ListView newDevicesListView = null;
	ListView queryDevicesListView = null;
	private ArrayAdapter<String> mQueryDevicesArrayAdapter;
	BluetoothDevice device = null;
	
	

	Animation anim = null;
	
	String logicalName = null;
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
	private DeviceInfo pending_di = null;
	/**
	 * Status strings carry a trailing period, so any comparison against them has to include it.
	 */
	private String last_door_status = "closed.";
	private String last_lock_status = "locked.";
	String pendingGateActionStr = "none";
	/**
	 * Same trailing-period form as the door and lock status strings.
	 */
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

	
}
