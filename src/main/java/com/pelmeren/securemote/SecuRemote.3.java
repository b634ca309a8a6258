package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * JELLY_BEAN_MR2 is API 18, the first Android level with the BluetoothGatt LE API this class
 * calls.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)

public class SecuRemote extends Activity implements IGPSActivity{
	/**
	 * Device actor the broadcast handlers act on. It is static, so every handler here reads
	 * whichever device was set last.
	 */
	public static PelmerenDeviceActor BDA;
	public static Context locContext = null;

	public static int count = 0;
	public static String status = "0";

	/* fields */
	public ImageView btnStatus;
	public ImageView btnlock, btnunlock;

	public CountDownTimer connectionTimer;
	Context mContext = this;

	static String TAG = "SecuRemote";
	/* other object declarations */
	public static String home_screen_device_name="";
	public static MyDBAdapter dbAdapter = null;
	public static Activity currentActivityContext = null;
	public static OwnerUserSetting owneruser = null;
	/**
	 * Actors keyed by home-screen device name. Filled on ACTION_PAIR and used as the fallback list
	 * to close on ACTION_DISCONNECTTIMER.
	 */
	public static Hashtable<String, PelmerenDeviceActor> bdahas = null;
	private BleDbHelper dbhelper;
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

	

}
