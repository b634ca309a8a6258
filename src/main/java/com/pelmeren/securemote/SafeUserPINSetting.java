/*
 * Lets the user switch the user-PIN requirement on or off and set a new user PIN. onCreate reads
 * the stored on/off status from the app-wide BleDbHelper into flag. That flag sets the toggle
 * image and whether the new-PIN section is shown, and the toggle listener flips it and writes it
 * back at once. Saving needs both PIN fields non-blank and equal, then puts the PIN in
 * SecuRemote.user_passwd and in preferences before closing. Any touch while a device is connected
 * restarts the shared inactivity timer.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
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
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.Enumeration;

public class SafeUserPINSetting extends Activity{
	
	private ImageView imgToggle;
	private Button btnSave;
	private EditText edtUserPin,edtconfirmUserPin;
	private securemoteapp appStorage;
	private BleDbHelper dbhelper;
	/**
	 * In-memory copy of the stored user-PIN status; false means the new-PIN section is hidden.
	 */
	private boolean flag=false;
	private TextView txtmsg;
	private RelativeLayout relUserPin;
	private Button btnCancel;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        
		
		super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.ble_setting_safe_userpin_change);
        
        // Has to run first, because the views and dbhelper stay null until initialization assigns
        // them.
        initialization();
        
        txtmsg.setText("Current User PIN : "+SecuRemote.user_passwd+".\n\nTo change User PIN enter New User PIN and Confirm User PIN and press save.\n");
        
		flag=dbhelper.getUserPinStatus();
    	
    	if(flag==false)
    	{
    		imgToggle.setImageResource(R.drawable.off_btn);
    		relUserPin.setVisibility(View.GONE);
    	}
    	else
    	{
    		imgToggle.setImageResource(R.drawable.on_btn);
    		relUserPin.setVisibility(View.VISIBLE);
    	}
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        imgToggle.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Turning the switch on keeps the screen open so a PIN can be entered; turning it
				// off stores false and closes the screen at once.
				if(flag==false)
				{
					imgToggle.setImageResource(R.drawable.on_btn);
					flag=true;
					dbhelper.updateUserPin(flag);
		    		relUserPin.setVisibility(View.VISIBLE);
				}
				else
				{
					imgToggle.setImageResource(R.drawable.off_btn);
					flag=false;
					dbhelper.updateUserPin(flag);
					relUserPin.setVisibility(View.GONE);
					finish();
				}
			}
		});
        
        btnSave.setOnClickListener(new View.OnClickListener() {
 			
 			@Override
 			public void onClick(View v) {
 				
 				// Trimming makes a field holding only spaces count as blank.
 				String new_passwd=edtUserPin.getText().toString().trim();
				String new_passwd_confirm = edtconfirmUserPin.getText().toString().trim();
				// Both fields must be non-empty after trimming; for example "   " with "1234"
				// fails here and shows the blank-field alert.
				if((new_passwd!=null && !new_passwd.equalsIgnoreCase(""))&&(new_passwd_confirm!=null && !new_passwd_confirm.equalsIgnoreCase("")))
				{
					// The match is exact and case-sensitive, so "1234" against "1243" shows the
					// mismatch alert and leaves the stored PIN unchanged.
					if(new_passwd.equals(new_passwd_confirm))
					{
						SecuRemote.user_passwd = new_passwd;
						if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
		    				SecuRemote.savePreference("user_passwd", SecuRemote.user_passwd, SafeUserPINSetting.this);
		    			else
		    				SecuRemote.savePreference("user_passwd", SecuRemote.sha1(SecuRemote.user_passwd), SafeUserPINSetting.this);
		    			SecuRemote.savePreferences(SafeUserPINSetting.this);
						// Stores the current toggle state again together with the new PIN.
						dbhelper.updateUserPin(flag);
						Toast toast=Toast.makeText(SafeUserPINSetting.this, "User PIN change successfully.", Toast.LENGTH_SHORT);
						toast.show();
						// The screen closes only on success; after either alert it stays open so
						// the entries can be corrected.
						finish();
					}
					else
					{						
						Utils.alertDialog(SafeUserPINSetting.this, "PIN do not match.");
						
					}
				}
				else
				{
					Utils.alertDialog(SafeUserPINSetting.this, "Field should not be blank.");				
				}
 				
 				
 			}
 		});
			

	}
	/**
	 * The application context must be a securemoteapp, or the cast throws ClassCastException; its
	 * shared BleDbHelper is reused here.
	 */
	private void initialization()
	{
		
		imgToggle=(ImageView) findViewById(R.id.ble_setting_safe_userpin_change_image);
		btnSave=(Button)findViewById(R.id.ble_setting_safe_userpin_change_btn_save);
		edtUserPin=(EditText)findViewById(R.id.ble_setting_safe_userpin_change_edt_newUserPin);
		edtconfirmUserPin=(EditText)findViewById(R.id.ble_setting_safe_userpin_change_edt_confirmUserPin);
		txtmsg=(TextView)findViewById(R.id.ble_setting_safe_userpin_change_txt_currentUserPin);
		relUserPin=(RelativeLayout)findViewById(R.id.rel_newUserPin);
		appStorage = (securemoteapp) getApplicationContext();	    	
		dbhelper = appStorage.getDbhelper();
		btnCancel=(Button)findViewById(R.id.ble_setting_safe_userpin_change_btn_cancel);
		
	}
	
	//On a touch while any device is connected, restarts the 20 second inactivity timer
		public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
			final int eventaction=ev.getAction();
			switch(eventaction)
			{
			// Only ACTION_DOWN is handled, so one gesture restarts the timer once rather than on
			// every move event.
			case MotionEvent.ACTION_DOWN:
			{
				boolean isanyconnected=false;
				if(Utils.getHashconnectedbda()!=null && Utils.getHashconnectedbda().size()>0)
				{
					Enumeration<String> e= Utils.getHashconnectedbda().keys();
					while(e.hasMoreElements()) {
						Object obj=e.nextElement();
						// Looks up each connected-device entry by key and stops at the first one
						// that reports a connection.
						PelmerenDeviceActor temp=Utils.getHashconnectedbda().get(obj);
						if(temp.isConnected())
						{
							isanyconnected=true;
							break;
						}

					}
				}
				if(isanyconnected)
				{
					//Sets the timer
					if(Utils.getTimer()!=null)
						Utils.getTimer().cancel();
					ConnectionTimer timer = new ConnectionTimer(SecuRemote.locContext, 20000,1000);
					timer.start(); 
					Utils.setTimer(timer);
				} 

				break;
			}
			}
			// The event is always passed on, so the views still receive every touch.
			return super.dispatchTouchEvent(ev);
		}
}
