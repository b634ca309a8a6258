package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.Utils;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Most state lives in public static fields. Other classes read and write it directly, and it
 * outlives any single instance of this activity.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SecuRemote extends Activity implements IGPSActivity{
      public static boolean isActivityRunning = false; 
      public static boolean isVideorunn = false;
      static String TAG = "SecuRemote";
	
            public static boolean query_location_flag = false;
            public static BluetoothAdapter adapter = null;

	static Boolean first_time=true;
      static Boolean persistentBT = true;
	static Boolean show_addl_info = true;
	public static Boolean abort=false;
	
            public static String tablet_phone_num="unset";
            public static String home_screen_device_mac="";
            public static String home_screen_device_name="";
            public static String home_screen_device_alias="";
            static Boolean home_screen_device_changed=true;
            static String myVersion="1.0.0";
              public static PelmerenDeviceActor BDA;

            static String phone_num =null;
            static String phone_num_online ="";
            static String old_version="2.2.12";
            public static String device_version="1.0.0";
            static String operating_mode = "direct";
            public static Boolean need_to_send_version_to_board=false;
	static Boolean need_to_send_datetime_to_board = false;
            public static DeviceDBAdapter deviceAdapter = null;
            static CameraDBAdapter camdbAdapter = null;

            static String masterpassword="MASTER_KEY_PLACEHOLDER";
            static String cached_admin_passwd="";
            
            public static Boolean online_active=false;
            static String address = null;
            static String name = "";
             Context mContext = this;
             Boolean load_prefs_first_time = true;
             VideoStreamStarterAsyncTask videotask = null;
            public static String user_passwd="1234";
            public static Boolean board_supports_version_exchange=false;
            static int MSG_TYPE_CHECK_ONLINE=3320;
	  static int MSG_TYPE_CHECK_STATUS=3336;

            static String ISSKEYPREFS="ISSKEY-prefs";
	    
            public static Boolean discovery_skip_paired = false;

            public static Boolean superDebug = false;

	  public static int set_batt=0;
            public static int set_audio=0;
            public static int set_autolock=0;
            public static int set_locktype=0;
            public static int set_batttype=0;
            public static int set_pwrmode=1;
            public static int set_gatetype=1;
            public static int set_led_pct=50;
            public static int set_led_power=1;
            public static byte[] set_led_schedule = new byte[12];
	  
	  /**
	   * Instruction codes matched against the values in DeviceDBAdapter.gat_instHash when pending
	   * gateway instructions are purged in onDestroy.
	   */
	  public static int gat_open=1;
	  public static int gat_close=2;
            public static int gat_unlock=3;
            public static int gat_lock=4;
            public static int gat_status=9;

	  public static boolean gateway_paired = false;
	  
	  public static Boolean isSecuRemoteRunning=false;

            public static Hashtable gw_pending_operation = new Hashtable();
            public static int checkstatus = -1;
	  public static String cameraAddress = "0.0.0.0";
	  public static String cameraPort = "1000";
	  public static String cameraUserName = "admin";
	  public static String cameraPassword = null;
	  public static String cameraPath = "videostream.cgi";
	  public static boolean forceFetch = false;
            public static String cameraType = "0";
            public static String camerastatus = "off";
            public static String cameraModel = "0";
            public static String cameraMName = "FI9999";
            public static String cameraTName="Foscam";
	  public static String BLEAdminPass = "1234";
	  public static String owner_code = "AAAAAAA";
	  public static String userreccount = "0";
            static int counterquery = 0;

            public static Hashtable<String, PelmerenDeviceActor> bdahas = null;
            public static String userPin = "false";
            public static String security_token=null;
            public static boolean isgatewaybool = false;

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
  	      if (handler != null && handler.hasMessages(25088)) {
            	  handler.removeMessages(25088);
              }
  	      if (handler != null && handler.hasMessages(25188)) {
            	  handler.removeMessages(25188);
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
          @Override
          public void onBackPressed() {
              if (superDebug) LOG("onBackPressed() - See Ya!");
              isVideorunn = false;
              finish();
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
              editor.putString("Owner_InviteCode", owner_code);
              editor.putString("UserRecordCount", userreccount);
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
              if (Build.VERSION.SDK_INT >= 17) {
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
              if (Build.VERSION.SDK_INT >= 17) {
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
           
}
