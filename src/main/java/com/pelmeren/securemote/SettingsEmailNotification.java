/*
 * Screen that switches email notification on or off for the connected device and edits the address
 * it is sent to. On Save it loads the admin user, rebuilds that user's 20-byte record with the
 * email bit set or cleared, and passes it to the device actor as an "EmailNotificationUpdateUser"
 * step. If Bluetooth is off, it first asks the user to enable it and runs the same steps in
 * onActivityResult. The static performEmail and finishActivity reach the activity's state through
 * static fields, so onCreate must have run before either is called.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.Enumeration;
import java.util.Hashtable;

public class SettingsEmailNotification extends Activity  implements View.OnClickListener{
	
	private ImageView imgEmailNotification;
	/**
	 * Current switch state. It is static so the static performEmail and finishActivity can read
	 * it; it is loaded from the device in onCreate and flipped by the switch.
	 */
	static boolean isEmailenable=false;
	private RelativeLayout relEmailLayout;
	private static Context context;
	private Button btnSave;
	/**
	 * State the Save button compares the switch against. It starts as the stored value and is
	 * moved to the new value whenever an update is sent, so turning the switch back to it disables
	 * Save again.
	 */
	private boolean isPrevious=false;
	/**
	 * Public and static so performEmail can read the address after the activity hands off to the
	 * device.
	 */
	public static EditText editEmail;
	/**
	 * Address stored for this device, or null if none is stored. With null, any typed text differs
	 * from it and enables Save.
	 */
	private String oldEmail;
	private securemoteapp appStorage;
	private static BleDbHelper dbhelper;
	/**
	 * Admin user whose record is being sent. It is set before sendUserData runs, which writes the
	 * new option byte into it; finishActivity then saves that byte to the database.
	 */
	static UserInfo pendingAdminUI;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ble_setting_email);
		context=this;
		initView();	
	    if(SecuRemote.BDA!=null)
	    	isEmailenable=SecuRemote.BDA.isEmailNotiEnable();	    	
		
		// Record the loaded state as the baseline, so the switch only enables Save when it moves
		// away from it.
		isPrevious=isEmailenable;

		// The stored address is looked up by the device's serial number and MAC address.
		String email=dbhelper.getEmail(SecuRemote.BDA.getDeviceSerialNumber(), SecuRemote.BDA.getDeviceMacAddress());
		if(email!=null && !email.equalsIgnoreCase("")){
			editEmail.setText(email);
			oldEmail=email;
		}			
		prepareView();
		startListner();
		// Save starts disabled; only an edit or a switch change can enable it.
		btnSave.setEnabled(false);
		
	}

	private void initView() {
		imgEmailNotification=(ImageView) findViewById(R.id.email_btn_switch);
		relEmailLayout=(RelativeLayout) findViewById(R.id.email_rel_emailtedit);
		editEmail=(EditText) findViewById(R.id.email_et_email);
		btnSave=(Button) findViewById(R.id.setting_email_save);
				  
		//storageinit
		appStorage=(securemoteapp)getApplicationContext();
		// Kept in a static field so the static finishActivity can update the stored email flag.
		dbhelper=appStorage.getDbhelper();
		editEmail.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Save is enabled only while the text differs from the stored address. For
				// example, editing and then retyping the stored address disables it again. The
				// switch sets the same button from its own comparison, so whichever changed last
				// decides the button's state.
				if(!s.toString().equals(oldEmail)){
					btnSave.setEnabled(true);
				}else{
					btnSave.setEnabled(false);
				}
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	private void prepareView() {
		
		setDefaultSettings(isEmailenable);
		 
	}
	private void startListner() {
		imgEmailNotification.setOnClickListener(this);
		btnSave.setOnClickListener(this);
	}
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.email_btn_switch){
			// Flip the flag, then enable Save only if the new state differs from the baseline in
			// isPrevious.
			if(!isEmailenable){
				isEmailenable=true;
				if(isEmailenable!=isPrevious)
				{
					btnSave.setEnabled(true);
				}else{
					btnSave.setEnabled(false);
				}
				setDefaultSettings(isEmailenable);
			}else{
				isEmailenable=false;
				if(isEmailenable!=isPrevious)
				{
					btnSave.setEnabled(true);
				}else{
					btnSave.setEnabled(false);
				}
				setDefaultSettings(isEmailenable);
			}				
		}else if(v.getId()==R.id.setting_email_save){
			// With an adapter that is switched off, the user is asked to enable Bluetooth, and the
			// send continues in onActivityResult. The flow there is the same as in the else branch
			// below.
			if(SecuRemote.adapter != null && !SecuRemote.adapter.isEnabled()){
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent,SecuRemote.REQUEST_ENABLE_BT);
			}else{					
				if(SecuRemote.BDA!=null){
					Log.e("SettingEmail", "isEmailenable = "+isEmailenable);
					// Enabling requires an address that Utils.isEmailValid accepts. Disabling
					// skips that check and sends the record with the email bit cleared.
					if(isEmailenable){
						
						if(Utils.isEmailValid(editEmail.getText().toString().trim())){
						    

						    Toast t = Toast.makeText(this,"Please wait while updating email notification", Toast.LENGTH_SHORT);
						    t.show();
						    // The baseline moves to the requested state before the send, so later
						    // switch taps are compared against what was just requested.
						    isPrevious=isEmailenable;
					        Log.e("Setting Email", SecuRemote.BDA.getInviteCode());
				    		SecuRemote.dbAdapter.open();
				    		// The admin row is read for the device shown on the home screen. The
				    		// adapter is opened and closed around this single query.
				    		UserInfo adminInfo = SecuRemote.dbAdapter.getAdminUser("ADMIN", SecuRemote.home_screen_device_mac);
							SecuRemote.dbAdapter.close();
							
							pendingAdminUI = adminInfo;
				    		
							if(adminInfo != null ){
								
								// The name, phone and option byte come from the admin row, and
								// true sets the email bit in the last byte.
								byte[] data=sendUserData(adminInfo.getName(),adminInfo.getPhone(),adminInfo.getOptionByte(),true);
								
				    		 Hashtable<String,String> values = new Hashtable<String,String>();
			        	    	values.put("serialNumber", SecuRemote.BDA.getDeviceSerialNumber());
			        	    	values.put("userAuthKey", SecuRemote.BDA.getUserAuthKey());
			        	    	values.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
			        	    	// The 20 bytes are carried as a String built with the platform
			        	    	// default charset, next to the device's serial number, auth key
			        	    	// and invite code.
			        	    	values.put("deviceUser", new String(data));
			        	    	SecuRemote.BDA.deviceIsReadyForCommunication("EmailNotificationUpdateUser",values);
							}	    	        						
						}else{
							Utils.alertDialog(this, "Email address cannot be blank.");
						}
					}else{

					    Toast t = Toast.makeText(this,"Please wait while updating email notification", Toast.LENGTH_SHORT);
					    t.show();
					    isPrevious=isEmailenable;
				        Log.e("Setting Email", SecuRemote.BDA.getInviteCode());
			    		SecuRemote.dbAdapter.open();
			    		UserInfo adminInfo = SecuRemote.dbAdapter.getAdminUser("ADMIN", SecuRemote.home_screen_device_mac);
						SecuRemote.dbAdapter.close();
						pendingAdminUI = adminInfo;
						if(adminInfo != null ){
							
							byte[] data=sendUserData(adminInfo.getName(),adminInfo.getPhone(),adminInfo.getOptionByte(),false);
							
			    		 Hashtable<String,String> values = new Hashtable<String,String>();
		        	    	values.put("serialNumber", SecuRemote.BDA.getDeviceSerialNumber());
		        	    	values.put("userAuthKey", SecuRemote.BDA.getUserAuthKey());
		        	    	values.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
		        	    	values.put("deviceUser", new String(data));
		        	    	SecuRemote.BDA.deviceIsReadyForCommunication("EmailNotificationUpdateUser", values);
						}
					}				
					}
				// The keyboard is hidden after every Save that does not go to the Bluetooth
				// prompt, whether or not anything was sent.
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				 imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);
		
			}
				
	  }
	}
		
	  public void onActivityResult(int requestCode, int resultCode,Intent resultData) {
		    switch(requestCode)
	    	{
	          case SecuRemote.REQUEST_ENABLE_BT:
	        	 // Only a granted Bluetooth request repeats the Save flow; a refusal just shows a
	        	 // toast. The keyboard is hidden in both cases.
	        	 if(resultCode==RESULT_OK)
	        	 {
	        		 if(SecuRemote.BDA!=null){
	        				Log.e("SettingEmail", "isEmailenable = "+isEmailenable);
	        				if(isEmailenable){
	        					
	        					if(Utils.isEmailValid(editEmail.getText().toString().trim())){
	        					    

	        					    Toast t = Toast.makeText(this,"Please wait while updating email notification", Toast.LENGTH_SHORT);
	        					    t.show();
	        					    isPrevious=isEmailenable;
	        				        Log.e("Setting Email", SecuRemote.BDA.getInviteCode());
	        			    		SecuRemote.dbAdapter.open();
	        			    		UserInfo adminInfo = SecuRemote.dbAdapter.getAdminUser("ADMIN", SecuRemote.home_screen_device_mac);
	        						SecuRemote.dbAdapter.close();
	        						pendingAdminUI = adminInfo;
	        	        			
	        
	        						if(adminInfo != null ){
	        							
	        							byte[] data=sendUserData(adminInfo.getName(),adminInfo.getPhone(),adminInfo.getOptionByte(),true);
	        							
	        			    		 Hashtable<String,String> values = new Hashtable<String,String>();
	        		        	    	values.put("serialNumber", SecuRemote.BDA.getDeviceSerialNumber());
	        		        	    	values.put("userAuthKey", SecuRemote.BDA.getUserAuthKey());
	        		        	    	values.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
	        		        	    	values.put("deviceUser", new String(data));
	        		        	    	SecuRemote.BDA.deviceIsReadyForCommunication("EmailNotificationUpdateUser",values);
	        						}	    	        						
	        					}else{
	        						Utils.alertDialog(this, "Email address cannot be blank.");
	        					}
	        				}else{

	        				    Toast t = Toast.makeText(this,"Please wait while updating email notification", Toast.LENGTH_SHORT);
	        				    t.show();
	        				    isPrevious=isEmailenable;
	        			        Log.e("Setting Email", SecuRemote.BDA.getInviteCode());
	        		    		SecuRemote.dbAdapter.open();
	        		    		UserInfo adminInfo = SecuRemote.dbAdapter.getAdminUser("ADMIN", SecuRemote.home_screen_device_mac);
	        					SecuRemote.dbAdapter.close();
	        					pendingAdminUI = adminInfo;
	        					if(adminInfo != null ){
	        						
	        						byte[] data=sendUserData(adminInfo.getName(),adminInfo.getPhone(),adminInfo.getOptionByte(),false);
	        						
	        		    		 Hashtable<String,String> values = new Hashtable<String,String>();
	        	        	    	values.put("serialNumber", SecuRemote.BDA.getDeviceSerialNumber());
	        	        	    	values.put("userAuthKey", SecuRemote.BDA.getUserAuthKey());
	        	        	    	values.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
	        	        	    	values.put("deviceUser", new String(data));
	        	        	    	SecuRemote.BDA.deviceIsReadyForCommunication("EmailNotificationUpdateUser", values);
	        					}
	        				}				
	        				}
	        		   }else{
	        			   // Bluetooth Not enabled Accept
	        			   Toast.makeText(this, "Please enable Bluetooth from Settings->Connections", Toast.LENGTH_SHORT).show();
	        		   }
	        	  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
					 imm.hideSoftInputFromWindow(editEmail.getWindowToken(), 0);                                  
	        	    
	        	 break;  
	    	}
		   
	  }
	public static void performEmail() {
		// When notification is off there is no address to send, so the flag and option byte are
		// stored and the screen closes at once.
		if(!isEmailenable){
			finishActivity();
		}else{
	        /*
			 * Set the email fields
			 */
	        Hashtable<String, String> values = new Hashtable<String, String>();
	        values.put("serialNumber", SecuRemote.BDA.getDeviceSerialNumber());
	        values.put("userAuthKey", SecuRemote.BDA.getUserAuthKey());
	        values.put("userAuthPhone", SecuRemote.BDA.getInviteCode());
	        
	        String email=editEmail.getText().toString().trim();
	        Log.e("SettingEmail", "email length == "+email.length());
	        
	        // The address goes out in two fields of at most 20 characters each. For example, a
	        // 32-character address is split into its first 20 characters and its last 12, while 15
	        // characters go entirely in email1 with an empty email2.
	        if(email.length()<=20)
	        {	        	
	        	byte[] formatted_email=ISSRequestLib.getFormattedBytes( email, email.length());	        	
	        	values.put("email1",new String(formatted_email));
		        values.put("email2", "");
	        }else{
	        	String email1=email.substring(0,20);
	        	Log.e("SettingEmail", "email sub1 == "+email1);
	        	byte[] formatted_email1=ISSRequestLib.getFormattedBytes(email, 20);
	        	
	        	String email2=email.substring(20,email.length());
	        	Log.e("SettingEmail", "email sub2 == "+email2);
	        	byte[] formatted_email2=ISSRequestLib.getFormattedBytes(email2, email2.length());
	        	
		        values.put("email1",new String(formatted_email1));
			    values.put("email2", new String(formatted_email2));
	        }
		    
	    
		    SecuRemote.BDA.deviceIsReadyForCommunication("SetEmail", values);		
		}
	}
	
	/**
	 * Builds the 20-byte user record: invite code at the start, name from byte 7,
	 * and the option byte with its email bit set or cleared in the last byte.
	 */
	private byte[] sendUserData(String name, String phoneNumber,Integer optionByte, boolean isEmailEnable) {
		// The option byte is handled as a binary string. The method assumes it fits in 8 bits,
		// because the slicing below counts positions from the left of the padded string.
		int i;
		int e = optionByte;
		String binary = Integer.toBinaryString(e);
		
		int len=binary.length();
		// Left-pad to 8 digits so that position 0 is the top bit. For example, 5 becomes
		// "00000101".
		for( i=len; i<8; i++){
			binary="0"+binary;
		}
		// Keep the bit at position 1, which has value 64.
		String mystr4 = (binary.substring(1,2));		
		String FinaleValue = "";
		
		// The result is "0", then the kept bit 64, then the email flag at position 2 (value 32),
		// then positions 3 to 7 unchanged. For example, 197 ("11000101") with email on becomes
		// "01100101", which is 101: the top bit is cleared and bit 32 is set.
		if(isEmailEnable){
			FinaleValue="0"+mystr4+"1";
		}else{
			FinaleValue="0"+mystr4+"0";
		}
		String mystr5 = (binary.substring(3,binary.length()));
		
		FinaleValue+=mystr5;
		
		Log.e("Final String", "Final == "+FinaleValue);
		
		int optbyte=Integer.parseInt(FinaleValue, 2);
		// The new option byte is written into the shared admin record here, and finishActivity
		// later saves it to the database.
		pendingAdminUI.setOptionByte(optbyte);
	    byte data[] = new byte[20];

	    byte formatted_name[] = ISSRequestLib.getFormattedBytes( name, 12 );
	    byte formatted_phone_number[] = ISSRequestLib.getFormattedBytes( phoneNumber, phoneNumber.length() );
    	// The phone bytes fill the array from index 0, and the name is copied after them from
    	// index 7. Any phone bytes past index 6 are therefore overwritten by the name.
    	for( i = 0; i < formatted_phone_number.length; i++ ) data[i] = formatted_phone_number[i];
	    
	    for( i = 0; i < formatted_name.length; i++ ) data[i+7] = formatted_name[i];

	    
	    // The last byte holds the rebuilt option byte.
	    data[19] = (byte)Integer.parseInt(FinaleValue, 2);
	    
	    return data;
	}
	private void setDefaultSettings(Boolean isEnable) {
		 if(isEnable){
			 imgEmailNotification.setImageResource(R.drawable.on_btn);
			 relEmailLayout.setVisibility(View.VISIBLE);
			 // When the switch is turned on, the address field is shown and focused.
			 editEmail.requestFocus();
		 }else{
			 imgEmailNotification.setImageResource(R.drawable.off_btn);
			 relEmailLayout.setVisibility(View.GONE);
		 }
	}
	public static void finishActivity() {
		if(SecuRemote.BDA!=null){
			// The flag is stored on the device actor, the option byte on the admin row, and the
			// email flag in the helper's table, in that order. All three are skipped when there is
			// no device actor.
			SecuRemote.BDA.setEmailNotiEnable(isEmailenable);
			if(SecuRemote.dbAdapter != null ) {
				
				SecuRemote.dbAdapter.open();
				SecuRemote.dbAdapter.updateAdminOptionByte(pendingAdminUI);
				SecuRemote.dbAdapter.close();
	        }
			
			dbhelper.updateEmail(SecuRemote.BDA.getDeviceSerialNumber(),isEmailenable);
		}
		
		// The activity is finished through the static context, which onDestroy clears, so a call
		// after the screen is gone does nothing here.
		if (context != null)
			((Activity)context).finish();
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        int eventaction = event.getAction();
        switch (eventaction)
        {
            case MotionEvent.ACTION_DOWN:
            {
                boolean isanyconnected=false;
                if(Utils.getHashconnectedbda()!=null && Utils.getHashconnectedbda().size()>0){
    				Enumeration<String> e=Utils.getHashconnectedbda().keys();
    				while(e.hasMoreElements()){
    					String key=e.nextElement();
    					PelmerenDeviceActor actor=(PelmerenDeviceActor)Utils.getHashconnectedbda().get(key);
    					if(actor.isConnected())
    					{
    						isanyconnected=true;
    						break;
    					}
    				}
    			}
                if(isanyconnected)
                {
                	if(Utils.getTimer()!=null)
                		Utils.getTimer().cancel();
                	CountDownTimer connectionTimer=new ConnectionTimer(SecuRemote.locContext,20000L, 1000L).start();
        			Utils.setTimer(connectionTimer);
                }
            }
            break;
        }
        // The event is always passed on, so the restarted timer does not change how the touch is
        // handled.
        return super.dispatchTouchEvent(event);
    }

	@Override
	protected void onDestroy() {
		// The static context is cleared only if it still points to this instance, so a newer
		// instance's reference is kept.
		if (context == this) {
			context = null;
		}
		super.onDestroy();
	}
}
