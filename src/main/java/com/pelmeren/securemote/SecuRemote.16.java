package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

@TargetApi(18)
public class SecuRemote extends Activity implements IGPSActivity
{
	public static boolean			getEmailLater			= false;
	public static String			status					= "0";
	static Boolean					force_admin_change		= false;
	public static String			home_screen_device_mac	= "";
	public static String			home_screen_device_name	= "";
	public static String			secure_key_base64		= "0";
	static String					phone_num				= null;
	public static String			device_version			= "1.0.0";
	static String					phoneModel				= "unknown";
    public static MyDBAdapter    	dbAdapter          = null;
    public static DeviceDBAdapter   deviceAdapter      = null;	
	static KeyDBAdapter				keyAdapter				= null;
	public static String			selected_addr			= null;
	public	static Boolean			superDebug				= false;
	public static String			btpin					= null;
    public static int				checkstatus				= -1;
	public static String			GURDIAN_GARAGE_VERSION	= "20";
	public static String			owner_code              = "AAAAAAA";
	public static String			userreccount			= "0";
	public static OwnerUserSetting	owneruser				= null;
	public static String			security_token			= null;
	
	Context mContext = this;
	String status_update_result = "";
	private String last_door_status = "closed.";
	
	Toast toast = null;

	
	/**
     * Sends a status update about a device operation to the server in the background.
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
					showDialog(35);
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
					showDialog(31);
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
}
