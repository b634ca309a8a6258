package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;

/**
 * Much of the state is static, so the static timer helpers and resetBT can reach it without an
 * activity instance.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SecuRemote extends Activity implements IGPSActivity {
	
    public static boolean isActivityRunning = false;
    static String TAG = "SecuRemote";
    public static BluetoothAdapter adapter = null;
    static Boolean reset_bt = false;
    public static Boolean do_it = false;
    public static Boolean is_tablet = false;
    public static String home_screen_device_name = "";
    static String phone_num = null;
    static String phoneModel = "unknown";
    public static MyDBAdapter dbAdapter = null;
    public static DeviceDBAdapter deviceAdapter = null;
    static int MSG_TYPE_CHECK_ONLINE = 3320;
    static int MSG_TYPE_DOQUERY = 3322;
    static int MSG_TYPE_ENABLE_BT = 3325;
    static Boolean debug = true;
    public static Boolean isSecuRemoteRunning = false;
    
    EditText edtcode;
    public static ConnectionWrapper conWrapper;
    

    /**
     * Taken at construction, so it always refers to this activity.
     */
    Context mContext = this;
    String please_wait_msg = "Please Wait";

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
    		showDialog(40);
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
        msg.what = 25005;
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
        msg.what = 25001;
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

            if (handler != null && handler.hasMessages(25002))
                handler.removeMessages(25002);
            if (handler != null && handler.hasMessages(25001))
                handler.removeMessages(25001);
            if (handler != null && handler.hasMessages(25003))
                handler.removeMessages(25003);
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
        msg.what = 25002;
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
    
    /**
     * Last five volume-key releases in arrival order, index 4 newest. Slots start and are reset to
     * 0, which is KEYCODE_UNKNOWN, so a cleared slot never matches a volume key and a pattern can
     * only fire after enough fresh presses.
     */
    int [] keycodes = new int [5];
    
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
    
    private void setupISSKey ()
    {
        TextView edt = (TextView)findViewById(R.id.out);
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

    /**
     * reset_bt is set before disable() is called. adapter must be non-null here.
     */
    public static void resetBT() {
        LOG("Disabling Bluetooth adapter in resetBT() ...");
        reset_bt = true;
        adapter.disable();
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
}
