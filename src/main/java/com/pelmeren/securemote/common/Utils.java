/*
 * Shared helpers for the app's Bluetooth lock screens and services. The broadcast action strings,
 * and the two IntentFilter builders that register them, tie the senders of device events to the
 * screens that receive them. Numeric codes from the device or the audit log become either an
 * action string (operationStatus) or a display text (the failure and status tables), and the
 * dialog and notification helpers show them. Key and code helpers build the phone key, invite
 * codes, hex strings and decrypted names. State lives in public static fields: the timer, the
 * progress dialog, the connection table and several flags. Several helpers also read
 * SecuRemote.currentActivityContext, so they need that field set.
 */
package com.pelmeren.securemote.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.HelpTopicActivity;
import com.pelmeren.securemote.R;
import com.pelmeren.securemote.SecuRemote;

import java.security.SecureRandom;
import java.util.Hashtable;
import java.util.List;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.UUID;

public class Utils {
	
	/**
	 * Broadcast action names. A sender's Intent action must equal one of these exactly, and a
	 * receiver registered through makeGattUpdateIntentFilter or makeKeyfobUpdateIntentFilter gets
	 * only the actions that builder adds.
	 */
	public static final String ACTION_GATT_CONNECTED = "com.pelmeren.securemote.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.pelmeren.securemote.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.pelmeren.securemote.ACTION_GATT_SERVICES_DISCOVERED";	
	
	
	public final static String ACTION_DATA_AVAILABLE =  "com.pelmeren.securemote.ACTION_DATA_AVAILABLE";
	public final static String ACTION_PAIR =  "com.pelmeren.securemote.ACTION_PAIR";
	public final static String ACTION_CONNECT_FAIL =  "com.pelmeren.securemote.ACTION_CONNECT_FAIL";
	public final static String ACTION_BLESTACK_FAIL =  "com.pelmeren.securemote.ACTION_BLESTACK_FAIL";
	public final static String ACTION_FAIL =  "com.pelmeren.securemote.ACTION_FAIL";
	public final static String ACTION_DEVICE_NOT_FOUND =  "com.pelmeren.securemote.ACTION_DEVICE_NOT_FOUND";
	public final static String ACTION_KEYFOB_NOT_FOUND =  "com.pelmeren.securemote.ACTION_KEYFOB_NOT_FOUND";
	//EXTRA_DATA
	public final static String EXTRA_DATA = "com.pelmeren.securemote.EXTRA_DATA";
	
	//ACTIONS RECEIVED FOR LOCK UNLOCK.
	public final static String ACTION_LOCK = "com.pelmeren.securemote.ACTION_LOCK";
	public final static String ACTION_UNLOCK = "com.pelmeren.securemote.ACTION_UNLOCK";
	public final static String ACTION_STATUS_LOCK = "com.pelmeren.securemote.ACTION_STATUS_LOCK";
	public final static String ACTION_STATUS_UNLOCK = "com.pelmeren.securemote.ACTION_STATUS_UNLOCK";
	public final static String ACTION_UNAUTHORISED_USER = "com.pelmeren.securemote.ACTION_UNAUTHORISED_USER";
	public final static String ACTION_INVITECODE = "com.pelmeren.securemote.ACTION_INVITECODE";
	public final static String ACTION_DEVICE_STATUS_LOCK = "com.pelmeren.securemote.ACTION_DEVICE_STATUS_LOCK";
	public final static String ACTION_DEVICE_STATUS_UNLOCK = "com.pelmeren.securemote.ACTION_DEVICE_STATUS_UNLOCK";
	public final static String ACTION_ADD_USER = "com.pelmeren.securemote.ACTION_ADD_USER";
	public final static String ACTION_ADD_KEYFOB_USER = "com.pelmeren.securemote.ACTION_ADD_KEYFOB_USER";
	public final static String ACTION_UPDATE_USER = "com.pelmeren.securemote.ACTION_UPDATE_USER";
	public final static String ACTION_DELETE_USER = "com.pelmeren.securemote.ACTION_DELETE_USER";
	public final static String ACTION_UNLINK_USER = "com.pelmeren.securemote.ACTION_UNLINK_USER";
	public final static String ACTION_NOT_IN_AUTHORIZEDMODE= "com.pelmeren.securemote.ACTION_NOT_IN_AUTHORIZEDMODE";
	public final static String ACTION_DISCONNECTTIMER= "com.pelmeren.securemote.ACTION_DISCONNECTTIMER";
	public final static String ACTION_REPLACE_BATTERY= "com.pelmeren.securemote.ACTION_REPLACE_BATTERY";
	public final static String ACTION_UNLOCK_ERROR= "com.pelmeren.securemote.ACTION_UNLOCK_ERROR";
	public final static String ACTION_UPDATE_BATTERY_ICON= "com.pelmeren.securemote.ACTION_UPDATE_BATTERY_ICON";
	public final static String ACTION_LOW_BATTERY_UNLOCK= "com.pelmeren.securemote.ACTION_LOW_BATTERY_UNLOCK";
	
	public final static String ACTION_ALREADY_LOCK = "com.pelmeren.securemote.ACTION_ALREADY_LOCK";
	public final static String ACTION_ALREADY_UNLOCK = "com.pelmeren.securemote.ACTION_ALREADY_UNLOCK";
	
	public final static String ACTION_WAKEUP_SWITCHER_ERROR= "com.pelmeren.securemote.ACTION_WAKEUP_SWITCHER_ERROR";
	public final static String ACTION_OPTO_EROOR= "com.pelmeren.securemote.ACTION_OPTO_EROOR";
	public final static String ACTION_BYPASS= "com.pelmeren.securemote.ACTION_BYPASS";
	public final static String ACTION_MOTION_SENSOR_CHANGE= "com.pelmeren.securemote.ACTION_MOTION_SENSOR_CHANGE";
	public final static String ACTION_USERLIMIT_EXIST = "com.pelmeren.securemote.ACTION_USERLIMIT_EXIST";
	public final static String ACTION_USERLISTING = "com.pelmeren.securemote.USERLISTING";
	public final static String ACTION_AUDIT_RECORD = "com.pelmeren.securemote.ACTION_AUDIT_RECORD";
	
	public final static String ACTION_DEVICE_STATUS_ERROR= "com.pelmeren.securemote.ACTION_DEVICE_STATUS_ERROR";
	public final static String ACTION_EMAIL_NOTIFICATION_CHANGE= "com.pelmeren.securemote.ACTION_EMAIL_NOTIFICATION_CHANGE";

	public final static String ACTION_EMAIL_UPDATE_USER = "com.pelmeren.securemote.ACTION_EMAIL_UPDATE_USER";
	
	public final static String ACTION_EXTERIOR_BUTTON= "com.pelmeren.securemote.ACTION_EXTERIOR_BUTTON";
	
	public final static String ACTION_SETLOCATION= "com.pelmeren.securemote.ACTION_SETLOCATION";
	
	public final static String ACTION_SET_DEVICE_STATUS = "com.pelmeren.securemote.ACTION_SET_DEVICE_STATUS";	
	
	public final static String ACTION_DEADBOLT_STUCK = "com.pelmeren.securemote.ACTION_DEADBOLT_STUCK";	
	
	public final static String ACTION_USER_NOT_FOUND = "com.pelmeren.securemote.ACTION_USER_NOT_FOUND";
	
	public final static String ACTION_LOCK_SMART_BUTTON= "com.pelmeren.securemote.ACTION_LOCK_SMART_BUTTON";
	public final static String ACTION_UNLOCK_SMART_BUTTON= "com.pelmeren.securemote.ACTION_UNLOCK_SMART_BUTTON";
	public final static String ACTION_NOT_IN_PROXIMITY = "com.pelmeren.securemote.ACTION_NOT_IN_PROXIMITY";
	public final static String ACTION_MOTION_DETECT_INSIDE = "com.pelmeren.securemote.ACTION_MOTION_DETECT_INSIDE";
	
	public final static String ACTION_SMART_BUTTON_DISABLED = "com.pelmeren.securemote.ACTION_SMART_BUTTON_DISABLED";
	
	public final static String ACTION_USER_ALREADY_PAIRED = "com.pelmeren.securemote.ACTION_USER_ALREADY_PAIRED";
	public final static String ACTION_LOW_BATTERY_LOCK = "com.pelmeren.securemote.ACTION_LOW_BATTERY_LOCK";
	public final static String ACTION_AUTHORIZATION= "com.pelmeren.securemote.ACTION_AUTHORIZATION";
	public final static String ACTION_SW_VERSION= "com.pelmeren.securemote.ACTION_SW_VERSION";
	
	public final static String ACTION_COMMUNICATING_DEVICE= "com.pelmeren.securemote.ACTION_COMMUNICATING_DEVICE";
	public final static String ACTION_REMOVE_PAIRING= "com.pelmeren.securemote.ACTION_REMOVE_PAIRING";
	
	public final static String ACTION_DISCONNECT_KEYFOB = "com.pelmeren.securemote.ACTION_DISCONNECT_KEYFOB";
	public final static String ACTION_KEYFOB_GATT_CONNECTED = "com.pelmeren.securemote.ACTION_KEYFOB_GATT_CONNECTED";
	public final static String ACTION_KEYFOB_GATT_DISCONNECTED = "com.pelmeren.securemote.ACTION_KEYFOB_GATT_DISCONNECTED";
	
	public final static String ACTION_KEYFOB_SCAN = "com.pelmeren.securemote.ACTION_KEYFOB_SCAN";
	public final static String ACTION_KEYFOB_START_ANIM = "com.pelmeren.securemote.ACTION_KEYFOB_START_ANIM";
	
	public final static String ACTION_RESULT_FALSE = "com.pelmeren.securemote.ACTION_RESULT_FALSE";
	
	/**
	 * A plain string rather than a dotted action name, and neither filter builder here adds it.
	 */
	public final static String MYOWNACTIONFILTER = "status_listener";	
	
	/**
	 * These two use a different dotted prefix from the other actions, so a sender has to use these
	 * exact values.
	 */
	public final static String ACTION_DFUMODE ="com.pelmeren.common.ACTION_DFUMODE";
	
	public final static String ACTION_DEVICEMAC ="com.pelmeren.common.ACTION_DEVICEMAC";

	/**
	 * Legacy serial form: one or more capital letters, a dash, then exactly eight digits or
	 * capitals, e.g. "RAS-0123ABCD" matches.
	 */
	public static final String kDeviceLegacySerialNumberRegex = "^[A-Z]+-[0-9A-Z]{8}$";
	/**
	 * Current serial form: exactly sixteen digits or capital letters with no separator.
	 */
	public static final String kDeviceSerialNumberRegex = "^[0-9A-Z]{16}$";
	public static final String kDeviceLegacySerialNumberIllegalCharsRegex = "[^A-Z]+-[^0-9A-Z]";
	/**
	 * Matches any single character outside 0-9 and A-Z, so a replaceAll with an empty string
	 * strips a serial down to its legal characters.
	 */
	public static final String kDeviceSerialNumberIllegalCharsRegex = "[^0-9A-Z]";
	/**
	 * Same shape as the legacy form, but the eight characters after the dash must start with "11",
	 * e.g. "GAR-11ABC123" matches both this and the legacy pattern.
	 */
	public static final String kDeviceDualModeSerialNumberRegex = "^[A-Z]+-11[0-9A-Z]{6}$";
	
	/**
	 * Process-wide timer handle, shared through getTimer/setTimer; it keeps whatever was last
	 * stored until replaced.
	 */
	public static CountDownTimer timer;
	/**
	 * Set by showDialog, so other code can dismiss the spinner later; each showDialog call
	 * overwrites the reference to the previous one.
	 */
	public static ProgressDialog dialog;
	
	/**
	 * Table of device actors keyed by string. It starts null and stays null until
	 * setHashconnectedbda runs, so getter callers must handle null.
	 */
	public static Hashtable<String, PelmerenDeviceActor> hashconnectedbda = null;
	public static Hashtable<String, PelmerenDeviceActor> getHashconnectedbda() {
		return hashconnectedbda;
	}
	public static void setHashconnectedbda(
			Hashtable<String, PelmerenDeviceActor> hashconnectedbda) {
		Utils.hashconnectedbda = hashconnectedbda;
	}
	public static CountDownTimer getTimer() {
		return timer;
	}
	public static void setTimer(CountDownTimer time) {
		timer = time;
	}
	
	/**
	 * Shows the custom error layout with a title and a sub-message. OK only closes it, while
	 * Detail closes it and opens HelpTopicActivity with the code under the "errorCode" extra.
	 * Starting an activity from the listener needs a context that can start one, normally an
	 * Activity.
	 */
	public static void errorCodeDialog(final Context context, String title, String msg, final String code)
	{
		final Dialog dlg = new Dialog(context);
		// The Android framework requires requestWindowFeature to run before setContentView, so
		// these two lines must stay in this order.
		dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dlg.setContentView(R.layout.error_dialog);
		TextView errorMsg = (TextView) dlg.findViewById(R.id.ErrorCode);
		TextView errorSubMsg = (TextView) dlg.findViewById(R.id.subError);
		Button btnOk = (Button) dlg.findViewById(R.id.btnOk);
		Button btnDetail = (Button) dlg.findViewById(R.id.btnDetail);
		errorMsg.setText(title);
		errorSubMsg.setText(msg);
		btnOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();				
			}
		});
		
		btnDetail.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();				
				// The help screen reads the code from the extra named "errorCode"; renaming the
				// key here means the help screen must read the new name.
				Intent sndMsgIntent = new Intent(context, HelpTopicActivity.class);
				sndMsgIntent.putExtra("errorCode", code);
				context.startActivity(sndMsgIntent);
				
			}
		});
		dlg.show();
	}
	
	
	/**
	 * Builds a one-button alert with a caller-chosen title; OK only dismisses it.
	 */
	public static void commonDialog(final Context context, String title, String msg) {
		
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(title);
        alertBuilder.setMessage(msg);
        alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.create().show();
	}
	/**
	 * Same as commonDialog, but the title is always the app_name string resource.
	 */
	public static void alertDialog(final Context context, String msg) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(context.getString(R.string.app_name));
		alertBuilder.setMessage(msg);
		alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertBuilder.create().show();
	}
	/**
	 * Like alertDialog, but OK also finishes the screen. The click handler casts context to
	 * Activity, so passing any other Context throws ClassCastException on the click.
	 */
	public static void simpleDialog(final Context context, String msg) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle(context.getString(R.string.app_name));
		alertBuilder.setMessage(msg);
		alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();				
				((Activity) context).finish();
			}
		});
		alertBuilder.create().show();
	}	
	
	

	
	/**
	 * Returns whether the package manager reports the Bluetooth LE feature. On false it also shows
	 * a short ble_not_supported toast, so callers should not show their own message for the same
	 * case.
	 */
	@TargetApi(18)
	public static boolean checkisBleSupported(Context context) { 
		if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			Toast.makeText(context, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
			return false;
		} 
		return true;
	}	
	
	/**
	 * Builds the phone's key string. It uses the telephony device id when a TelephonyManager
	 * exists and returns an id, and otherwise ANDROID_ID. Only the telephony branch pads or cuts
	 * the text to 16 bytes through getFormattedBytes. The ANDROID_ID branch used when no
	 * TelephonyManager exists keeps the id's natural length.
	 */
	public static String getSecureKey(Context context) {
		
		String imei_meid = null;
		String securekey;
		
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		byte [] key = null;
		
		if(telephonyManager == null){
			// String concatenation turns a null ANDROID_ID into the text "null", so imei_meid is
			// never null after this line.
			imei_meid = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			key = imei_meid.getBytes();
		}else{			
			imei_meid = telephonyManager.getDeviceId();
			
			if(imei_meid == null) imei_meid = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
			 // Forces exactly 16 characters: longer ids are cut to their first 16 and shorter ones
			 // are padded with NUL characters.
			 key = getFormattedBytes(imei_meid,16);
		}
 
        
		Log.e("getSecureKey","getSecureKey byte == "+ key.length);
		
		
		// Rebuilds a String from the bytes using the platform default charset. Padding NULs stay
		// in the result as characters.
		securekey = new String(key);
		return securekey;
	}
	
	/**
	 * Pads text with NUL characters or truncates it to length characters, then encodes it with the
	 * default charset. The byte count equals length only when every character encodes to one byte.
	 * A null text throws in the StringBuffer constructor.
	 */
	public static byte[] getFormattedBytes(String text , int length){
		
		StringBuffer sb = new StringBuffer(text);
		int count = sb.length();
		if(sb.length() > length){
			return sb.substring(0,length).getBytes();
		}
		else if(sb.length() < length){
			// count is captured before appending, so the loop adds exactly length minus the
			// original size, e.g. "ABC" with length 5 becomes "ABC\0\0".
			for(int i = 0 ; i < length - count ; i++){
				sb.append("\0");
			}
			return sb.toString().getBytes();
		}else {
			return text.getBytes();
		}
	}
	
	protected static char[] hexArray = "0123456789ABCDEF".toCharArray();
	  /**
	   * Renders each byte as two uppercase hex digits, high nibble first, so an n-byte array gives
	   * a 2n-character string and an empty array gives "".
	   */
	  public static String bytesToHex(byte[] bytes) {
	      char[] hexChars = new char[bytes.length * 2];
	      for ( int j = 0; j < bytes.length; j++ ) {
	          // Masking with 0xFF turns the signed byte into 0-255 before shifting, e.g. byte -1
	          // becomes 255, giving "FF" instead of a sign-extended index.
	          int v = bytes[j] & 0xFF;
	          hexChars[j * 2] = hexArray[v >>> 4];
	          hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	      }
	      return new String(hexChars);
	  }
	/**
	 * Process-wide flags that other classes read and write through static access; they hold their
	 * values until changed or until the process restarts.
	 */
	public static boolean isKeyfob = false;
	public static boolean isKeyConnected = false;
	public static boolean isStatusAll = false;
	/**
	 * Relay state text values, "0" for open and "1" for closed, kept as strings rather than
	 * numbers.
	 */
	public static String relay_open = "0";
	public static String relay_close = "1";
	
	public static boolean isDfumode = false;
	
	/**
	 * Decrypts four 32-bit words in place into a 16-character string. data must hold at least four
	 * ints, and its contents are overwritten. Words 0-1 and then words 2-3 each go through 32
	 * rounds. Each round first updates the second word from the first using k2 and k3, then the
	 * first from the second using k0 and k1, and then steps the running sum p down by delta.
	 */
	public static String decrypt( int [] data ){

			
			int i=0;
	        int delta = 0x9e3779b9;
	        
	        // TEA-style decryption of each 64-bit half with a fixed key.
	        int p = -957401312;
	        int k0 = -774724700;
	        int k1 = -1243023930;
	        int k2 = -499168648;
	        int k3 = 256797945;
	        /*Variable to store bytes*/
	        byte[] newbyte = null;        

	        i = 0;
	        newbyte = new byte[16];
			
			 while (i<32){
				// Java gives + higher precedence than ^, so each line is ((x<<4)+k) ^ (x+p) ^
				// ((x>>>5)+k), subtracted from the other word; adding parentheses that change this
				// grouping would change every result.
				data[1] -= (data[0] << 4) + k2 ^ data[0] + p ^ (data[0] >>> 5) + k3;
				data[0] -= (data[1] << 4) + k0 ^ data[1] + p ^ (data[1] >>> 5) + k1;
				p = p - delta;
				i++;
	        }
	       
	        // Each word is written out big-endian, most significant byte first, so data[0] fills
	        // bytes 0-3 and data[3] fills bytes 12-15.
	        newbyte[0] = (byte)(data[0]>>>24 & 0xFF);
			newbyte[1] =(byte)(data[0]>>>16 & 0xFF);
			newbyte[2] =(byte)(data[0]>>>8 & 0xFF);
			newbyte[3]=(byte)(data[0] & 0xFF);
			
			
			newbyte[4] =(byte)(data[1]>>>24 & 0xFF);
			
			newbyte[5] =(byte)(data[1]>>>16 & 0xFF);
			
			newbyte[6] =(byte)(data[1]>>>8 & 0xFF);
			
			newbyte[7] =(byte)(data[1] & 0xFF);
			
			i = 0;
			// p must go back to its start value before the second pair, because the first loop
			// left it stepped down 32 times; both halves use the same round schedule.
			p = -957401312;
			while (i<32){
					data[3] -= (data[2] << 4) + k2 ^ data[2] + p ^ (data[2] >>> 5) + k3;
					data[2] -= (data[3] << 4) + k0 ^ data[3] + p ^ (data[3] >>> 5) + k1;
					p = p - delta;
					i++;
		     }
			
			newbyte[8] =(byte)(data[2]>>>24 & 0xFF);
			
			newbyte[9] =(byte)(data[2]>>>16 & 0xFF);
			
			newbyte[10] =(byte)(data[2]>>>8 & 0xFF);
			
			newbyte[11] =(byte)(data[2] & 0xFF);
			
			newbyte[12] =(byte)(data[3]>>>24 & 0xFF);
			
			newbyte[13] =(byte)(data[3]>>>16 & 0xFF);
			
			newbyte[14] =(byte)(data[3]>>>8 & 0xFF);
			
			newbyte[15] =(byte)(data[3] & 0xFF);
			
			// Bytes are decoded with the platform default charset; any zero bytes at the end stay
			// in the returned string as NUL characters.
			String name= new String( newbyte );
			
					
			return name;
		}

	public static boolean is_acc_onlineResponseRecevied = false;
	public static int retryCount = 0;
	/**
	 * Builds a 7-character code with SecureRandom. Each character draws one of 62 indexes: 0-9
	 * give digits, 10-35 give A-Z and 36-61 give a-z.
	 */
	public static String getInviteCode(){
	  
		final int kMaxLength = 7;
		StringBuffer id = new StringBuffer();
		Random r = new SecureRandom(); 
		int index ;  
		for( int x = 0; x < kMaxLength; ++x ){ 
			
			// Traced example: index 7 gives '7', index 12 gives 'C' (12-10=2 past 'A'), and index
			// 38 gives 'c' (38-36=2 past 'a').
			index = r.nextInt(62);   
			
			System.out.println("Index="+index);
			
			if( index < 10 ){
				id.append( (char) ('0' + index ) );
			}
			else if(( 10 <= index ) && ( index < 36 )){
				index = index - 10;
				id.append( (char) (('A') + index ) );
			}
			else{
				index = index - 36;
				id.append( (char) (('a') + index ) );
			}
			
		}
		
		// Uppercasing merges the lowercase range into A-Z, so the result uses 36 symbols, and each
		// letter is drawn twice as often as each digit, e.g. index 38 and index 12 both end as
		// 'C'.
		return id.toString().toUpperCase();
	}
	/**
	 * Returns a fresh random type-4 UUID in its standard 36-character dashed text form.
	 */
	public static String getSecurityToken(){
		
		UUID randomUUID = UUID.randomUUID();
		String randomNumber = randomUUID.toString();			
		return randomNumber;
	}
	
	/*
     * API to return intent filter for GATT and device related actions.
     * @return intentFilter - IntentFilter value for all GATT Updates
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        // A receiver registered with this filter gets only the actions listed here; a new action
        // constant reaches such receivers only once it is also added to this method.
        final IntentFilter intentFilter = new IntentFilter();
      
	     intentFilter.addAction(ACTION_GATT_CONNECTED);
	     intentFilter.addAction(ACTION_GATT_DISCONNECTED);
	     intentFilter.addAction(ACTION_GATT_SERVICES_DISCOVERED);
	     intentFilter.addAction(ACTION_DATA_AVAILABLE);
	     
	     intentFilter.addAction(ACTION_PAIR);
	     intentFilter.addAction(ACTION_CONNECT_FAIL); 
	     intentFilter.addAction(ACTION_BLESTACK_FAIL); 
	     intentFilter.addAction(ACTION_FAIL);
	     intentFilter.addAction(ACTION_DEVICE_NOT_FOUND);
	     
	   //ACTIONS RECEIVED FOR LOCK UNLOCK.
	     intentFilter.addAction(ACTION_LOCK);
	     intentFilter.addAction(ACTION_UNLOCK);
	     intentFilter.addAction(ACTION_STATUS_LOCK);
	     intentFilter.addAction(ACTION_STATUS_UNLOCK);
	     intentFilter.addAction(ACTION_UNAUTHORISED_USER);
	     intentFilter.addAction(ACTION_INVITECODE);
	     intentFilter.addAction(ACTION_DEVICE_STATUS_LOCK);
	     intentFilter.addAction(ACTION_DEVICE_STATUS_UNLOCK);
	     
	     intentFilter.addAction(ACTION_ADD_USER);
	     intentFilter.addAction(ACTION_UPDATE_USER);
	     intentFilter.addAction(ACTION_DELETE_USER);
	     intentFilter.addAction(ACTION_UNLINK_USER);
	     
	     intentFilter.addAction(ACTION_USERLIMIT_EXIST);
	     intentFilter.addAction(ACTION_NOT_IN_AUTHORIZEDMODE);
	     intentFilter.addAction(ACTION_DISCONNECTTIMER);
	     intentFilter.addAction(ACTION_REPLACE_BATTERY);
	     
	     intentFilter.addAction(ACTION_ALREADY_LOCK);
	     intentFilter.addAction(ACTION_ALREADY_UNLOCK);
	     
	     intentFilter.addAction(ACTION_WAKEUP_SWITCHER_ERROR);
	     intentFilter.addAction(ACTION_OPTO_EROOR);
	     intentFilter.addAction(ACTION_BYPASS);
	     intentFilter.addAction(ACTION_USERLISTING);
	     intentFilter.addAction(ACTION_MOTION_SENSOR_CHANGE);
	     
	     intentFilter.addAction(ACTION_AUDIT_RECORD);
	     
	     intentFilter.addAction(ACTION_DEVICE_STATUS_ERROR);
	     
	     intentFilter.addAction(ACTION_UNLOCK_ERROR);
	     
	     intentFilter.addAction(ACTION_EMAIL_NOTIFICATION_CHANGE);
	     intentFilter.addAction(ACTION_EMAIL_UPDATE_USER);

	     intentFilter.addAction(ACTION_EXTERIOR_BUTTON);
	     
	     intentFilter.addAction(ACTION_SETLOCATION);
	     intentFilter.addAction(ACTION_SET_DEVICE_STATUS);
	     
	     intentFilter.addAction(ACTION_DEADBOLT_STUCK);
	     
	     intentFilter.addAction(ACTION_USER_NOT_FOUND);
	     
	     intentFilter.addAction(ACTION_LOCK_SMART_BUTTON);
	     intentFilter.addAction(ACTION_UNLOCK_SMART_BUTTON);
	     intentFilter.addAction(ACTION_NOT_IN_PROXIMITY);
	     intentFilter.addAction(ACTION_MOTION_DETECT_INSIDE);
	     
	     intentFilter.addAction(ACTION_SMART_BUTTON_DISABLED);
	     
	     intentFilter.addAction(ACTION_USER_ALREADY_PAIRED);
	     intentFilter.addAction(ACTION_LOW_BATTERY_LOCK);
	     intentFilter.addAction(ACTION_AUTHORIZATION);
	     intentFilter.addAction(ACTION_SW_VERSION);   
	     intentFilter.addAction(ACTION_COMMUNICATING_DEVICE);  
	     intentFilter.addAction(ACTION_REMOVE_PAIRING);
	     intentFilter.addAction(ACTION_UPDATE_BATTERY_ICON);	     
	     intentFilter.addAction(ACTION_LOW_BATTERY_UNLOCK);
	     
	     intentFilter.addAction(ACTION_RESULT_FALSE);
	     
	     intentFilter.addAction(ACTION_DISCONNECT_KEYFOB);
	     
	     // The two DFU and MAC actions are the only ones here with the other prefix; they are
	     // added by constant, so the filter and senders stay in step.
	     intentFilter.addAction(ACTION_DFUMODE);
	     intentFilter.addAction(ACTION_DEVICEMAC);
	     
        return intentFilter;
    }
    

    
    /**
     * Separate filter for key fob events, so a screen can listen for fob scanning and connection
     * without receiving the lock actions from makeGattUpdateIntentFilter.
     */
    public static IntentFilter makeKeyfobUpdateIntentFilter() {
    	
    	final IntentFilter intentFilter = new IntentFilter();
	    intentFilter.addAction(ACTION_KEYFOB_NOT_FOUND);
	    intentFilter.addAction(ACTION_ADD_KEYFOB_USER);
	    intentFilter.addAction(ACTION_KEYFOB_GATT_CONNECTED);
	    intentFilter.addAction(ACTION_KEYFOB_GATT_DISCONNECTED);
	    intentFilter.addAction(ACTION_KEYFOB_SCAN);
	    intentFilter.addAction(ACTION_KEYFOB_START_ANIM);
	    return intentFilter;
    }

    /**
	 * API to return device name on the basis of serial number
	 * 
	 * @param deviceName
	 * @return device name as string
	 */
	public static String assignDeviceName(String deviceName) {

		// Maps the first three characters of a serial to a display name, matching
		// case-sensitively. "CAB" gives an empty string, any other unmatched prefix returns null,
		// and a null argument throws on startsWith.
		String serialNumPrefix = null;
		if (deviceName.startsWith("RAS", 0)) {

			serialNumPrefix = "Smart Deadbolt";

		} else if (deviceName.startsWith("CAB", 0)) {

			// Unlike the null returned for unknown prefixes, this yields an empty name, so callers
			// that test only for null will accept it.
			serialNumPrefix = "";

		} else if (deviceName.startsWith("SAF", 0)) {

			serialNumPrefix = "Smart Safe";

		} else if (deviceName.startsWith("GAR", 0)) {

			serialNumPrefix = "Smart Garage";

		} else if (deviceName.startsWith("DOO", 0)) {

			serialNumPrefix = "Smart Door";

		} else if (deviceName.startsWith("LIG", 0)) {

			serialNumPrefix = "Smart Light";
		}
		Log.i("WelcomeActivity", "Device name " + serialNumPrefix);
		// Callers receive null for unrecognised serials, e.g. "XYZ-12345678", and must check
		// before using the result.
		return serialNumPrefix;
	}
	
	/**
	 * Same feature check as checkisBleSupported but without a toast. It reads
	 * SecuRemote.currentActivityContext, so that field must be set when this is called.
	 */
	public static boolean isBLESupported() {
		
		return SecuRemote.currentActivityContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
	}
	
	/**
	 * Turns pairs of hex digits into bytes and then into a String with the default charset. An odd
	 * final digit is ignored. Everything after the first zero byte is forced to zero, e.g.
	 * "41420043" gives bytes 41 42 00 00, so the "43" is dropped and the string holds "AB"
	 * followed by two NULs.
	 */
	public static String hexStringToAscii(String hex) {
        // The array size is the floor of half the length, so "414" gives one byte and its trailing
        // digit is never parsed.
        byte[] bytes = new byte[hex.length() / 2];
        boolean rest_null = false;
        for (int i = 0; i < bytes.length; i++) {
            if (!rest_null) {

                bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
                // Once a zero byte is seen, later pairs are not parsed, so non-hex text after a
                // terminator does not throw NumberFormatException.
                if (bytes[i] == 0)
                    rest_null = true;
            } else
                bytes[i] = 0;
        }
        return new String(bytes);
    }
	
	/**
	 * API to drop "0"/"00" tokens and left-pad single-character tokens with a zero.
	 * 
	 * @param it
	 * @return
	 */
	public static String padIt(String it) {

		// Splits on whitespace, drops tokens equal to "0" or "00", left-pads single-character
		// tokens with "0" and joins the rest with no separator, e.g. "1 0 2A 00 F" becomes
		// "012A0F"; an empty or all-space input returns "".
		String s = new String();
		StringTokenizer Tok = new StringTokenizer(it);

		while (Tok.hasMoreElements()) {

			String t = (String) Tok.nextElement();

			// Only the exact texts "0" and "00" are dropped; "000" or "0x0" are kept as they are.
			if ((!(t.equals("0"))) && (!(t.equals("00")))) {

				if (t.length() == 1) {
					s = s + "0" + t;
				} else
					s = s + t;
			}
		}

		return s;
	}
	
	
	/**
	 * API to show common error message for all failure responses.
	 * 
	 * @param stat
	 */
	public static void faliureMessageDialog(int stat) {

		// Picks the message for a failure status and shows it through showOKAlertMsg under the
		// title "Operation Failed". Nothing is shown when no current activity is set. Unlisted
		// codes fall to the default branch, which puts the number into the message text.
		switch (stat) {		
		
		case 2:
			showOKAlertMsg("Operation Failed", "Unauthorized user.");
			break;

		case 1:
			showOKAlertMsg("Operation Failed",
					"Hardware not activated, please pair again wtih SR device.");
			break;

		case 3:
			showOKAlertMsg("Operation Failed", "Time Expired.");
			break;

		case 76:
			showOKAlertMsg("Operation Failed", "User not found.");
			break;
		case 75:
			showOKAlertMsg("Operation Failed", "User limit exceed.");
			break;
		case 10:
			showOKAlertMsg("Operation Failed", "Invalid config message.");
			break;

		case 12:
			showOKAlertMsg("Operation Failed", "Serial number mismatch.");
			break;

		case 13:
			showOKAlertMsg("Operation Failed", "Not a valid command.");
			break;

		case 89:
			showOKAlertMsg("Operation Failed", "Device is in Vacation Mode.");
			break;

		case 23:
			showOKAlertMsg("Operation Failed",
					"A hardware timeout error has occurred.");
			break;
		

		default:
			showOKAlertMsg("Operation Failed", "Invalid response received with"
					+ stat + ".");
			break;
		}
	}

	/**
	 * Shortcut that never finishes the screen when OK is pressed.
	 */
	public static void showOKAlertMsg(String title, String msg) {

		showOKAlertMsg(title, msg, false);
	}

	/**
	 * API to display common pop-up.
	 * 
	 * @param title
	 * @param msg
	 * @param finishonok
	 */
	public static void showOKAlertMsg(final String title, final String msg,
			final Boolean finishonok) {
		// The title and message are always logged, even when no dialog can be shown.
		SecuRemote.LOG(title + ": " + msg);
		// With no current activity, the call only logs and returns without showing anything.
		if (SecuRemote.currentActivityContext != null) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
					SecuRemote.currentActivityContext);
			dialogBuilder.setNeutralButton("Ok",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The activity is read from SecuRemote.currentActivityContext at click
							// time, not when the dialog was built, so the one finished is
							// whichever screen is current when OK is tapped.
							if (finishonok) {
								SecuRemote.currentActivityContext
										.setResult(Activity.RESULT_OK);
								SecuRemote.currentActivityContext.finish();
							}
						}
					});

			dialogBuilder.setTitle(title);
			dialogBuilder.setMessage(msg);

			dialogBuilder.show();
		}
	}
	
	/**
	 * Same as showOKAlertMsg but adds a caller-supplied custom view under the message. It has no
	 * null check on the current activity, so it needs SecuRemote.currentActivityContext to be set
	 * before it is called.
	 */
	public static void showOKAlertMsgWithView(final String title, final String msg, final Boolean finishonok, View view) {
		SecuRemote.LOG(title + ": " + msg);
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SecuRemote.currentActivityContext);
		dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

					
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						if (finishonok) {
							SecuRemote.currentActivityContext.setResult(Activity.RESULT_OK);
							SecuRemote.currentActivityContext.finish();
						}
					}
				});

		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);
		dialogBuilder.setView(view);
		
		dialogBuilder.show();
		
	}
	
	
	/**
	 * Uses the platform's built-in e-mail address pattern and requires the whole text to match,
	 * not just a part of it.
	 */
	public static boolean isEmailValid( CharSequence email ) {
	    return Patterns.EMAIL_ADDRESS.matcher( email ).matches( );
	}
	
	/**
	 * Maps a numeric device status to one of the broadcast action strings. commandName picks
	 * between lock, unlock and device-originated variants for the codes that depend on it.
	 * Unlisted codes, and dependent codes whose command is neither "Lock" nor "Unlock", return "".
	 * A non-numeric value throws NumberFormatException.
	 */
	public static String operationStatus( String value, String commandName )
	{
		String operation = "";
		
		// value must be a decimal integer string, e.g. "23"; a hex or empty string fails here
		// before any mapping.
		int val = Integer.parseInt(value);
		SecuRemote.LOG("operationStatus value ############################### "+val);
		switch (val)
		{
		case 16:
			operation = "com.pelmeren.securemote.ACTION_BYPASS";
			break;
		
		case 5:
			operation = "com.pelmeren.securemote.ACTION_UNAUTHORISED_USER";
			break;	
		
		case 17:
			operation = "com.pelmeren.securemote.ACTION_ALREADY_LOCK";
			break;	
			
		case 18:
			operation = "com.pelmeren.securemote.ACTION_ALREADY_UNLOCK";
			break;
			
		case 14:
			operation = "com.pelmeren.securemote.ACTION_INVITECODE";
			break;
		
		case 12:
			operation = "com.pelmeren.securemote.ACTION_USERLIMIT_EXIST";
			break;
			
		case 22:
			operation = "com.pelmeren.securemote.ACTION_USER_ALREADY_PAIRED";
			break;
	
		// Traced example: value "23" with commandName "lock" matches case-insensitively and
		// returns the low battery lock action, while the same code with a null command gives the
		// replace battery action.
		case 23:
			if(commandName == null) // the lock's own event, e.g. its smart button
				operation = "com.pelmeren.securemote.ACTION_REPLACE_BATTERY";
			else if(commandName.equalsIgnoreCase("Lock"))
			{
				operation = "com.pelmeren.securemote.ACTION_LOW_BATTERY_LOCK";				
			}
			else if(commandName.equalsIgnoreCase("Unlock"))
			{
				operation = "com.pelmeren.securemote.ACTION_LOW_BATTERY_UNLOCK";				
			}
			break;
			
		case 27:
			if(commandName == null)
				operation = "com.pelmeren.securemote.ACTION_WAKEUP_SWITCHER_ERROR";
			else if(commandName.equalsIgnoreCase("Lock"))
			{
				operation = "com.pelmeren.securemote.ACTION_OPTO_EROOR";				
			}
			else if(commandName.equalsIgnoreCase("Unlock"))
			{
				operation = "com.pelmeren.securemote.ACTION_UNLOCK_ERROR";				
			}
			break;
			
		case 24:
			operation = "com.pelmeren.securemote.ACTION_SMART_BUTTON_DISABLED";
			break;
			
		case 28:
			operation = "com.pelmeren.securemote.ACTION_LOCK_SMART_BUTTON";
			break;
			
		case 29:
			operation = "com.pelmeren.securemote.ACTION_UNLOCK_SMART_BUTTON";
			break;
			
		case 25:
			operation = "com.pelmeren.securemote.ACTION_NOT_IN_PROXIMITY";
			break;
		case 26:
			// Codes 26 and 27 share the same three outcomes: wake-up switcher error for a null
			// command, the optical error action for Lock and the unlock error action for Unlock.
			if(commandName == null)
				operation = "com.pelmeren.securemote.ACTION_WAKEUP_SWITCHER_ERROR";
			else if(commandName.equalsIgnoreCase("Lock"))
			{
				operation = "com.pelmeren.securemote.ACTION_OPTO_EROOR";				
			}
			else if(commandName.equalsIgnoreCase("Unlock"))
			{
				operation = "com.pelmeren.securemote.ACTION_UNLOCK_ERROR";				
			}
			break;
		case 10:
			// For code 10, any command other than Lock or Unlock, such as "Pair", maps to the user
			// not found action.
			if(commandName.equalsIgnoreCase("Lock"))
			{
				operation = "com.pelmeren.securemote.ACTION_OPTO_EROOR";				
			}
			else if(commandName.equalsIgnoreCase("Unlock"))
			{
				operation = "com.pelmeren.securemote.ACTION_UNLOCK_ERROR";				
			}
			else
			{
				operation = "com.pelmeren.securemote.ACTION_USER_NOT_FOUND";
			}
			break;
		case 21:
			operation = "com.pelmeren.securemote.ACTION_DEADBOLT_STUCK";
			break;	
			
		case 20:
			operation = "com.pelmeren.securemote.ACTION_MOTION_DETECT_INSIDE";
			break;	
			
		default:
			break;
		}
		
		// The strings returned equal the matching ACTION_ constants, so broadcasting them reaches
		// receivers built from makeGattUpdateIntentFilter.
		return operation;		
	}
	
	
	/**
	 * Return integer value for different combination of auto lock/unlock in HWS commands
	 * @param isMotionEnabled
	 * @param isExteriorEnabled
	 * @param isAutoUnlockEnabled
	 * @param isAutoLockEnabled
	 * @return
	 */
	public static int getAutolockUnlockNumber(boolean isMotionEnabled, boolean isExteriorEnabled, boolean isAutoUnlockEnabled, boolean isAutoLockEnabled)
	{
		
		// The result acts as a 4-bit mask: auto unlock adds 1, auto lock adds 2, exterior adds 4
		// and motion adds 8, with all flags off giving 0.
		int result = 0;
		Log.e("getAutolockUnlockNumber","isMotion = "+ isMotionEnabled);
		Log.e("getAutolockUnlockNumber","isExterior = "+ isExteriorEnabled);
		Log.e("getAutolockUnlockNumber","isAutounlock = "+ isAutoUnlockEnabled);
		Log.e("getAutolockUnlockNumber","isAutoLock = "+ isAutoLockEnabled);
		
		// The branches below list all 15 non-zero combinations, so any mix of flags sets a value
		// from 1 to 15.
		if(isAutoUnlockEnabled || isAutoLockEnabled || isExteriorEnabled || isMotionEnabled)
		{
			if(isAutoUnlockEnabled && !isAutoLockEnabled && !isExteriorEnabled && !isMotionEnabled)
			{
				result = 1;
			}
			else if(!isAutoUnlockEnabled && isAutoLockEnabled && !isExteriorEnabled && !isMotionEnabled)
			{
				result = 2;
			}
			else if(isAutoUnlockEnabled && isAutoLockEnabled && !isExteriorEnabled && !isMotionEnabled)
			{
				result = 3;
			}
			else if(!isAutoUnlockEnabled && !isAutoLockEnabled && isExteriorEnabled && !isMotionEnabled)
			{
				result = 4;
			}
			else if(isAutoUnlockEnabled && !isAutoLockEnabled && isExteriorEnabled && !isMotionEnabled)
			{
				result = 5;
			}
			else if(!isAutoUnlockEnabled && isAutoLockEnabled && isExteriorEnabled && !isMotionEnabled)
			{
				result = 6;
			}
			else if(isAutoUnlockEnabled && isAutoLockEnabled && isExteriorEnabled && !isMotionEnabled)
			{
				result = 7;
			}
			else if(!isAutoUnlockEnabled && !isAutoLockEnabled && !isExteriorEnabled && isMotionEnabled)
			{
				result = 8;
			}
			else if(isAutoUnlockEnabled && !isAutoLockEnabled && !isExteriorEnabled && isMotionEnabled)
			{
				result = 9;
			}
			else if(!isAutoUnlockEnabled && isAutoLockEnabled && !isExteriorEnabled && isMotionEnabled)
			{
				// Traced example: auto lock and motion on, the others off, gives 2 + 8 = 10.
				result = 10;
			}
			else if(isAutoUnlockEnabled && isAutoLockEnabled && !isExteriorEnabled && isMotionEnabled)
			{
				result = 11;
			}
			else if(!isAutoUnlockEnabled && !isAutoLockEnabled && isExteriorEnabled && isMotionEnabled)
			{
				result = 12;
			}
			else if(isAutoUnlockEnabled && !isAutoLockEnabled && isExteriorEnabled && isMotionEnabled)
			{
				result = 13;
			}
			else if(!isAutoUnlockEnabled && isAutoLockEnabled && isExteriorEnabled && isMotionEnabled)
			{
				result = 14;
			}
			else if(isAutoUnlockEnabled && isAutoLockEnabled && isExteriorEnabled && isMotionEnabled)
			{
				result = 15;
			}
					
		}
		else
		{
			result = 0;
		}
		
		
		return result;
		
	}

	/**
	 * Turns an audit request code into a label. When aud_opttype is "1", case-insensitive and with
	 * null skipped, the first table is used; otherwise the second one is. Unlisted codes return
	 * null. aud_optReq must be a decimal integer string or parseInt throws.
	 */
	public static String getoperationRequestString(String aud_opttype,String aud_optReq){
		  
		int reqType = Integer.parseInt(aud_optReq);
		  
		// A null aud_opttype is allowed and selects the second table, e.g. a null type with code 3
		// gives "Lock", while type "1" with code 3 gives "BT Pin Change Request".
		if((aud_opttype!= null) && aud_opttype.equalsIgnoreCase("1"))
		{
			switch(reqType)
			{
			case 1:
				return "Pair";
			case 2:
				return "User";
			case 3:
				return "BT Pin Change Request";
			case 4:
				return "Operation";
			case 7:
				return "Email Address Updated";
			case 8:
				return "BT Discovery Change Request";
			case 20:
				return "Open";
			case 21:
				return "Close";	
			case 22:
				return "Add user";	
			case 23:
				return "Update user";
			case 24:
				return "Unlink user";
			case 25:
				return "Delete user";	
			}
		}
		else
		{
			// Some labels appear under several codes here, e.g. both 1 and 14 give "Pair", so a
			// label cannot be mapped back to one code.
			switch(reqType)
			{
				case 1:
					return "Pair";
				case 2:
					return "Unlock";
				case 3:
					return "Lock";
				case 4:
					return "Add user";
				case 5:
					return "Delete user";
				case 6:
					return "Unlink user";
				case 7:
					return "Set Device Range";
				case 8:
					return "Set auto unlock";	
				case 12:
					return "Update user";
				case 13:
					return "Set AutoLock Timer";
				case 14:
					return "Pair";
				case 15:
					return "Lock Inside";
				case 16:
					return "Unlock Inside";
				case 17:
					return "Lock Outside";
				case 18:
					return "Unlock Outside";
				case 23:
					return "Operate";
				case 25:
					return "Email Address Updated";
				case 26:
					return "Interior Button Pressed";
				case 27:
					return "Exterior Button Pressed";	
				case 28:
					return "Set Advertisement Interval";
				case 35:
					return "Set Motion Sense";
				case 36:
					return "Close";	
				case 37:
					return "Open";	
			}
		}
		// Only reached when the chosen table has no case for the code; callers must handle null
		// before displaying it.
		return null;
	}
	  
	/**
	 * Turns an audit status code into display text, with aud_opttype choosing the table exactly as
	 * in getoperationRequestString. Several codes share one text, e.g. 0, 4, 128 and 132 all give
	 * "Success" in the first table. Unlisted codes return null, and a non-numeric status throws
	 * NumberFormatException.
	 */
	public static String getstatusStringFromReq(String aud_opttype, String aud_optstatus) {
	  
		int statusCode = Integer.parseInt(aud_optstatus);	  
	  
		// The same number means different things per table, e.g. status 1 is "Admin user not
		// paired" for type "1" but "Success" otherwise.
		if((aud_opttype!= null) && aud_opttype.equalsIgnoreCase("1"))
		{   
			switch(statusCode)
				{
					case 0:
						return "Success";
					case 1:
						return "Admin user not paired";
					case 2:
						return "Unauthorized user";
					case 3:
						return "Request Timeout";
					case 4:
						return "Success";
					case 6:
						return "Invalid BTPin";
					case 7:
						return "Duplicate User";
					case 8:
						return "Invalid operation request";	
					case 17:
						return "Invalid Email Address";
					case 11:
						return "Date mismatch";
					case 12:
						return "Serial Number mismatch";
						
					case 14:
						return "Invalid command";
					case 20:
						return "Not Unlimited user";
					case 21:
						return "Security key mismatch";
					
				case 38:
					return "OPEN Operation failed. Please operate door manually";
					
				case 39:
					return "CLOSE Operation failed. Please operate door manually";
					
				
				case 41:
					return "OPEN Operation failed. Please operate door manually";
				
				case 42:
					return "CLOSE Operation failed. Please operate door manually";

					case 73:
						return "Admin Init Response";
					case 74:
						return "User Invite Code Required";	  	
					case 75:
						return "10-user limit exceeded";
					case 76:
						return "User not found";	  	
					case 89:
						return "Device in vacation Mode";	  	
					case 128:
						return "Success";	  	
					case 132:
						return "Success";
						case 136:
							return "Two Consecutive Online Failure already occured, further Online operation not allowed";
	  	
				}
			}
			else
			{
				switch(statusCode)
				{
					case 1:
						return "Success";
					case 2:
						return "Admin user not paired";
					case 3:
						return "Serial Number mismatch";
					case 4:
						return "Security key mismatch";
					case 5:
						return "Not authorized User";
					case 6:
						return "Duplicate user Entery";
					case 7:
						return "Invalid operation request";
					case 8:
						return "Time expired";
					case 9:
						return "Device is busy";
					case 10:
						return "User not found";
					case 11:
						return "Duplicate User";
					case 12:
						return "10-user limit exceeded";
					case 13:
						return "Admin Init Response";
					case 14:
						return "User Invite Code Requiredt";
					case 16:
						return "Operation intiated";
					case 17:
						return "Door already closed";
					case 18:
						return "Door already opened";
					case 20:
						return "Motion behind the door";	
					case 21:
						return "Security key mismatch";
					case 22:
						return "User already Paired";
					case 23:
						return "Battery critically low";
					case 24:
						return "Smart Button is disabled";
					case 25:
						return "Not in proximity range";
					case 26:
						return "Lock Error";
					case 27:
						return "Lock Error";
					case 28:
						return "Success";
					case 29:
						return "Success";	 
					case 30:
						return "No Authorized user connected";
					case 31:
						return "Unlock failed, manual connection";
					case 33:
						return "Device in vacation Mode";
						
					
				case 38:
					return "OPEN Operation failed. Please operate door manually";
					
				case 39:
					return "CLOSE Operation failed. Please operate door manually";
					
				
				case 41:
					return "OPEN Operation failed. Please operate door manually";
				
				case 42:
					return "CLOSE Operation failed. Please operate door manually";
				
					case 74:
						return "User Invite Code Required";	  	
					case 88:
						return "Two Consecutive Online Failure already occured, further Online operation not allowed";
						case 136:
							return "Two Consecutive Online Failure already occured, further Online operation not allowed";
				}
			}
		// Reached for any code missing from the chosen table, such as 5 for type "1", so callers
		// get null.
		return null;
	}
	
	

	/**
	 * Posts a notification built from a custom layout that shows msg, with a sound taken from the
	 * app's raw resources.
	 */
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void generateNotification(Context context, String title,
			String msg) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		RemoteViews layout = new RemoteViews(context.getPackageName(),
				R.layout.notificationlayout);
		layout.setTextViewText(R.id.notification_txt_msg, msg);
		Uri audio = Uri
				.parse("android.resource://com.pelmeren.securemote/raw/error");
		Notification n = new Notification.Builder(context).setDefaults(
				Notification.DEFAULT_SOUND).setDefaults(
				Notification.DEFAULT_VIBRATE).setSound(audio)
				.setSmallIcon(R.drawable.icon).setContent(layout).build();

		// The fixed id 100 means each call replaces the previous notification from this method
		// instead of adding a new one.
		notificationManager.notify(100, n);

	}

	// Posts a notification under a random id so earlier ones are not replaced.
	@SuppressLint("NewApi")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void generateNotificationForInOut(Context context,
			String title, String msg) {
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Random random = new Random();
		// Ids fall in 0-999, so a new notification replaces an earlier one only when the same id
		// is drawn again.
		int pickedNumber = random.nextInt(1000);

		Notification n = new Notification.Builder(context).setDefaults(
				Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
				.setContentTitle(title)
				.setContentText(msg).setSmallIcon(R.drawable.icon).build();
		notificationManager.notify(pickedNumber, n);

	}

	/**
	 * Shows a cancelable spinner with a fixed "adding user" message and stores it in the static
	 * dialog field, so the code that finishes the add can dismiss it later.
	 */
	public static void showDialog(Context context) {
		dialog = new ProgressDialog(context);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(true);
		dialog.setMessage("Please wait while adding user");
		dialog.show();
	}
	
	/**
	 * Returns true when the top activity of the first task returned by ActivityManager belongs to
	 * this app's package, comparing names case-insensitively.
	 */
	public static boolean isAppRunning(Context context){
		ActivityManager mngr = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
		// Asks for every running task, yet only the first entry is read; if the list is empty,
		// get(0) throws IndexOutOfBoundsException.
		List<ActivityManager.RunningTaskInfo> services=mngr.getRunningTasks(Integer.MAX_VALUE);
		if (services.get(0).topActivity.getPackageName().toString().equalsIgnoreCase(context.getPackageName().toString())) {
			return true; // True == your application is running		
		}
		else {
			return false;
		}
		
	}
}
