/*
 * Shows and edits the user PIN for the device on the home screen, and switches the PIN requirement
 * on or off. onCreate finds the views. For a device whose name starts with "RAS" or whose version
 * starts with SecuRemote.GURDIAN_GARAGE_VERSION, it hides the PIN controls and shows a fixed
 * warning; otherwise it reads the per-device "userPin" preference into flag and wires the toggle.
 * Switching on is saved at once, while switching off goes through an administrative-PIN dialog
 * that turns the toggle back on when the check fails. The static isSettingActivityRunning, true
 * from onResume until onStop or onDestroy, decides whether dialogs appear, and each touch-down
 * restarts the shared connection timer while a device is connected.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;

import java.util.Enumeration;

/**
 * It is used to change user password, it is also used to enable or disable use
 * password feature.
 * 
 */
public class BTUserPinSetting extends Activity {
	private ImageView imgToggle;
	/**
	 * Mirrors the per-device preference: true means a user PIN is required and the new-PIN section
	 * is visible. The disable path sets it false before verification, and the dialog result then
	 * sets it again.
	 */
	private boolean flag = false;
	private Button btnSave,btncancel;
	private EditText edtUserPin,edtconfirmUserPin;
	private RelativeLayout relUserPin,rel_U_PinChange;
	TextView txtmsg,txtwarrningmsg;
	/**
	 * Static, so every instance shares it; verifyAdminPasswdForUserPasswdDisable and
	 * showOKAlertMsg show their dialogs only while it is true.
	 */
	static boolean isSettingActivityRunning = false;
	Context mContext = null;
	@Override
	protected void onCreate(Bundle savedInstanceState){
	super.onCreate(savedInstanceState);
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	setContentView(R.layout.ble_setting_safe_userpin_change);
	// Set before any dialog is built, because the admin-PIN dialog, the alert and the toggle's
	// preference write all use SecuRemote.currentActivityContext rather than this.
	SecuRemote.currentActivityContext = this;
	initialization();
	txtmsg.setText("Current User PIN : "+SecuRemote.user_passwd+"\n"+"\n"+"To change User PIN enter New User PIN and Confirm User PIN and press save."+"\n");	
	// This branch sets no toggle listener, so the PIN requirement cannot be switched for these
	// devices; the save button listener below is set in both branches.
	if (( (SecuRemote.home_screen_device_name != null) && SecuRemote.home_screen_device_name.startsWith("RAS")) 
		|| (((SecuRemote.device_version != null) && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION))))
	{
	rel_U_PinChange.setVisibility(View.GONE);
	txtwarrningmsg.setText("\n"+"IMPORTANT SECURITY WARNING FOR THE USER:"+"\n"+"The Administrator requires you to use a PIN whenever you unlock. If you forget your PIN contact the Administrator.");
	} 
	else 
	{
	txtwarrningmsg.setVisibility(TextView.GONE);
	
	// The key joins "userPin" with the device name, e.g. "userPinLock1" for a device named Lock1,
	// so each device keeps its own setting; any stored value other than "true" counts as off.
	if(SecuRemote.getPreference("userPin"+SecuRemote.home_screen_device_name,BTUserPinSetting.this).equals("true"))
		flag = true;
	else
		flag = false;
	
	if(flag == false){
		imgToggle.setImageResource(R.drawable.off_btn);
		relUserPin.setVisibility(TextView.GONE);
	}else{
		imgToggle.setImageResource(R.drawable.on_btn);
		relUserPin.setVisibility(TextView.VISIBLE);

	}
	imgToggle.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (flag == false) {
				imgToggle.setImageResource(R.drawable.on_btn);
				flag = true;
				relUserPin.setVisibility(TextView.VISIBLE);
				// Enabling is saved immediately with no check, whereas disabling saves nothing
				// here and leaves the preference write to the admin-PIN dialog.
				SecuRemote.savePreference("userPin"+SecuRemote.home_screen_device_name,"true",SecuRemote.currentActivityContext);
			
			} else {
				imgToggle.setImageResource(R.drawable.off_btn);
				flag = false;
				// Called from here, the dialog starts with flag already false, which its match
				// logic relies on.
				verifyAdminPasswdForUserPasswdDisable();
			}
		}
	});
	}
	btnSave.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			String new_passwd = edtUserPin.getText().toString().trim();
			String new_passwd2 = edtconfirmUserPin.getText().toString().trim();
			// Both entries are trimmed first, so an entry made only of spaces counts as blank.
			if ((new_passwd == null) || (new_passwd.equalsIgnoreCase("")) || (new_passwd2 == null)|| (new_passwd2.equalsIgnoreCase(""))) {
				Utils.alertDialog(BTUserPinSetting.this,"Field should not be blank.");		
				return;
			} else if (new_passwd.equals(new_passwd2) == false){
			  Toast toast = Toast.makeText(BTUserPinSetting.this,"PIN do not match.", Toast.LENGTH_SHORT);	
			  toast.show();
			  return;
			} 
			else {
			SecuRemote.user_passwd = new_passwd;
			// From API 17 (JELLY_BEAN_MR1) the PIN is stored as entered; on older levels the
			// result of SecuRemote.sha1 is stored under the same "user_passwd" key, so the form of
			// that value depends on the platform level. SecuRemote.user_passwd keeps the entered
			// PIN in both cases.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
			{
			SecuRemote.savePreference("user_passwd",SecuRemote.user_passwd,BTUserPinSetting.this);				
			}
			else
			{
			String new_passwd_sha1 = SecuRemote.sha1(SecuRemote.user_passwd);
			SecuRemote.savePreference("user_passwd",new_passwd_sha1,BTUserPinSetting.this);					
			}
			SecuRemote.savePreferences(BTUserPinSetting.this);
			Toast toast = Toast.makeText(BTUserPinSetting.this,"User PIN change successfully.", Toast.LENGTH_SHORT);	
			toast.show();
			BTUserPinSetting.this.finish();
			}
		}
	});
	btncancel.setOnClickListener(new OnClickListener() {
		@Override
		public void onClick(View v) {
			BTUserPinSetting.this.finish();
		}
	});
}
	
	/**
	 * Redraws the toggle image and the new-PIN section from the given value without writing the
	 * preference, so callers save separately where needed.
	 */
	private void updatepreview(boolean flag){
		if(flag == false){
			imgToggle.setImageResource(R.drawable.off_btn);
			relUserPin.setVisibility(TextView.GONE);

		}else{
			imgToggle.setImageResource(R.drawable.on_btn);
			relUserPin.setVisibility(TextView.VISIBLE);
		}
	}
	
	/**
	 * It is use to initialize the component of activity.
	 */
	private void initialization(){
		imgToggle = (ImageView)findViewById(R.id.ble_setting_safe_userpin_change_image);
		btnSave = (Button)findViewById(R.id.ble_setting_safe_userpin_change_btn_save);
		btncancel = (Button)findViewById(R.id.ble_setting_safe_userpin_change_btn_cancel);
		edtUserPin = (EditText)findViewById(R.id.ble_setting_safe_userpin_change_edt_newUserPin);
		edtconfirmUserPin = (EditText)findViewById(R.id.ble_setting_safe_userpin_change_edt_confirmUserPin);
		txtmsg = (TextView)findViewById(R.id.ble_setting_safe_userpin_change_txt_currentUserPin);
		relUserPin = (RelativeLayout)findViewById(R.id.rel_newUserPin);
		rel_U_PinChange = (RelativeLayout)findViewById(R.id.rel_userPinChange);
		txtwarrningmsg = (TextView)findViewById(R.id.ble_setting_safe_userpin_change_txt_warrningmsg);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
	    // Runs before any view handles the touch. Only ACTION_DOWN matters: if any entry in
	    // Utils.getHashconnectedbda() reports isConnected, the stored timer is cancelled and
	    // replaced by a new ConnectionTimer of 20000 ms with 1000 ms ticks, so each tap resets the
	    // timeout to a full 20 seconds. The event is always passed on to super.
	    int eventaction = event.getAction(); 
	    switch (eventaction) {
	    case MotionEvent.ACTION_DOWN:
	        boolean isanyconnected = false;
	        // A missing or empty table leaves isanyconnected false, and the timer is left alone.
	        if(Utils.getHashconnectedbda() == null || Utils.getHashconnectedbda().size()<=0){
	        } else {
	        Enumeration<?> e = Utils.getHashconnectedbda().keys();
	        while (e.hasMoreElements()) { 
	            Object object = e.nextElement();    
	            PelmerenDeviceActor pelmerenDeviceActor =  Utils.getHashconnectedbda().get(object);
	            // The search stops at the first connected device, since one is enough to restart
	            // the timer.
	            if(pelmerenDeviceActor.isConnected()){
	            isanyconnected = true;
	            break;
	            } 
	        } 
	        }
	        if(isanyconnected){
	        if(Utils.getTimer() != null)
	        Utils.getTimer().cancel();
	        // Built on SecuRemote.locContext and stored through Utils.setTimer, so the next
	        // touch-down can cancel it.
	        CountDownTimer timer = new ConnectionTimer(SecuRemote.locContext,20000,1000);
	        timer.start();
	        Utils.setTimer(timer);
	        }
	       break;
	    }
	    return super.dispatchTouchEvent(event); 
	}
	
	/**
	 * Builds the admin-PIN dialog. It is shown only while isSettingActivityRunning is true;
	 * otherwise nothing more happens and the toggle keeps the state the caller gave it.
	 */
	public void verifyAdminPasswdForUserPasswdDisable(){
		// custom dialog
		final Dialog dlg = new Dialog(SecuRemote.currentActivityContext);
		dlg.setContentView(R.layout.dlg_enter_admin_password);
		dlg.setTitle("ENTER ADMINISTRATIVE PIN");
		dlg.setCancelable(true);
		Button b1 = (Button)dlg.findViewById(R.id.btnOK);
		b1.setOnClickListener( new View.OnClickListener()
	       {
	           public void onClick(View v)
	           {
	              // Dismissed first, so every outcome below is reported through showOKAlertMsg
	              // rather than inside this dialog.
	              dlg.dismiss();
	              EditText et = (EditText)dlg.findViewById(R.id.txtAdminPasswd);
	              // Only a completely empty field skips the lookup, because the text is trimmed
	              // after this check.
	              if(!et.getText().toString().equalsIgnoreCase("")){
	              	String entered_passwd = et.getText().toString().trim();	            	  
	            		// The stored record is fetched by SecuRemote.home_screen_device_mac
	            		// between opening and closing deviceAdapter. A missing record is handled
	            		// as a mismatch.
	            		SecuRemote.deviceAdapter.open();
	            		DeviceInfo di = SecuRemote.deviceAdapter.getEntry(SecuRemote.home_screen_device_mac);
	            		SecuRemote.deviceAdapter.close();
	            		if(di == null){	
	            			flag = true;
			            	updatepreview(flag);
			            	showOKAlertMsg("Error","Specified administrative pin does not match.");
	            		}else{
	            			// Exact, case-sensitive match against the record's admin PIN. When
	            			// reached from the toggle, flag is false here, so it turns true only
	            			// on a match. A match then saves "false" under the per-device key and
	            			// shows the toggle off. A mismatch sets flag back to true and shows
	            			// the toggle on again.
	            			if (di != null && di.getAdminPasswd().equals(entered_passwd)) {
		            			SecuRemote.LOG("Matched one of the admin pin");
		            			flag = true;
	            			}
		            		if(flag) {
		            			flag = false;
		            			SecuRemote.savePreference("userPin"+SecuRemote.home_screen_device_name,"false",SecuRemote.currentActivityContext);
		            			showOKAlertMsg("PIN CLEARED","The user pin has been successfully cleared.");
				            	updatepreview(flag);
		            		}else{
		            			flag = true;
				            	updatepreview(flag);
				            	showOKAlertMsg("Error","Specified administrative pin does not match.");
	            		}
	            	}
	              }else {
	            	flag = true;
	            	updatepreview(flag);
	            	showOKAlertMsg("Error","Specified administrative pin does not match.");
	              }
	           }
	       });
		if(isSettingActivityRunning)
			dlg.show();
	}
	

	/**
	 * Resets the pending request state and shows an alert with an Ok button.
	 */
	public void showOKAlertMsg(String title, String msg) {
		// Both counters are set to 999 first, even when no alert ends up being shown.
		SecuRemote.pendingRead = 999;
		SecuRemote.pendingRequest = 999;
	// Checks the registered activity, which need not be this one. The alert is built only if that
	// activity is not finishing, and is shown only while this activity is between onResume and
	// onStop.
	if(!SecuRemote.currentActivityContext.isFinishing()) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SecuRemote.currentActivityContext);
		dialogBuilder.setNeutralButton("Ok",
			new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
			}
		});
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);
		if(isSettingActivityRunning)
		dialogBuilder.show();
	}
	}
	
	@Override
	protected void onResume() {
		// Cleared at onStop rather than onPause, so dialogs can still appear while the activity is
		// paused but visible.
		isSettingActivityRunning = true;
		super.onResume();
	}
	
	@Override
	protected void onStop() {
		isSettingActivityRunning = false;
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		isSettingActivityRunning = false;
		super.onDestroy();
	}	
}
