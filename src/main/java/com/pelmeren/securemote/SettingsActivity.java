package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.adapter.SRDeviceSettingAdapter;
import com.pelmeren.securemote.common.Utils;

import java.util.Calendar;
import java.util.StringTokenizer;

public class SettingsActivity extends Activity {
	
	private ListView listOfDeviceSettings;
	ListView newDevicesListView = null;
	Context mContext = this;
	AlertDialog.Builder builder = null;  
	AlertDialog alert = null;
	static Boolean isSettingActivityRunning = Boolean.valueOf(false);
	static BluetoothAdapter adapter = null;
	static Boolean btConnected = Boolean.valueOf(false);
	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	private TextView txtDeviceName;
	TextView mTitle;
	Dialog d1 = null;
	Dialog d2 = null;
	Dialog d3 = null;
	Dialog d4 = null;
	static Dialog d = null;
	String name = null;
	String phone = null;
	static String picked_address = null;
	static String picked_name = null;
	public static String admin_passwd = null;
	static String user_passwd = null;
	static String btpin = null;
	static String next_func = "changeAdminPasswd";
	static Boolean last_setting_change_is_btpin = Boolean.valueOf(false);
	static int pending_set_gatetype = 0;
	
	String old_btpin = "";
	String new_btpin = "";

	
	static final int RETURN_FROM_CAM = 1; // The request code
	static final int REQUEST_PAIRING_DISCOVERY = 7;

	static final int DIALOG_CHANGE_ADMIN_PASSWD = 50;
	static final int DIALOG_CHANGE_BTPIN = 51;
	static final int DIALOG_CHANGE_USER_PASSWD = 52;
	static final int DIALOG_CHANGE_DISCOVERY = 53;	
	
	static EditText editText = null;
	
	private boolean isPrevious = false;
	
	static int emailaction = 0;
	static String email = "";
	
	static Boolean isGloableEmailSet = false;
	
	static boolean match = false;
	
	public static ImageView imgEmailNotification;
	
	String opmessage = null;
	
	String[] srgarageSettings = { "Change Administrative PIN" , "Change Bluetooth\u00AE Access Code" , "User PIN" , "Bluetooth\u00AE Discovery" };
	String[] srgarageSettings_gw = { "Change Administrative PIN" , "Change Bluetooth\u00AE Access Code" , "User PIN" , "Bluetooth\u00AE Discovery" , "SR Gateway" };
	
	String[] Gurdian_garageSettings = { "Change Administrative PIN" , "Change Bluetooth\u00AE Access Code" ,  "User PIN" , "Bluetooth\u00AE Discovery" 
			,"Audit Trail" ,"Email Notification"  };
	String[] Gurdian_garageSettings_gw = { "Change Administrative PIN" , "Change Bluetooth\u00AE Access Code" ,  "User PIN" , "Bluetooth\u00AE Discovery" , "Audit Trail" 
			, "Email Notification" , "SR Gateway" };
	
	String[] srGateSettings = { "Change Administrative PIN" , "Change Bluetooth\u00AE Access Code" ,  "User PIN" , "Bluetooth\u00AE Discovery" , "Garage Type" };
	String[] srLightSettings  = {  "Change Bluetooth\u00AE Access Code" , "Set LED Date/Time" };
    static TextView txtview;
    static Dialog dlgemail;
    RelativeLayout reluserpinview;
    String[] currentArray = null;

	private static boolean isUserPINEnable;
	private static SRDeviceSettingAdapter srdeviceAdapter;
	static DeviceInfo diAdmin;
    
	public static void showOKAlertMsg(String title , String msg) {
        SecuRemote.pendingRead      = 999;
        SecuRemote.pendingRequest   = 999;
        
		if ( !SecuRemote.currentActivityContext.isFinishing()) {
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(SecuRemote.currentActivityContext);
	        
			dialogBuilder.setNeutralButton("Ok" , new Dialog.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			dialogBuilder.setTitle(title);
			dialogBuilder.setMessage(msg);
			
			if (isSettingActivityRunning)
				dialogBuilder.show();
		}	
	}
	
	public static void refreshButtons () {
	}
		
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SecuRemote.currentActivity = SettingsActivity.class;
		SecuRemote.currentActivityContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_for_ras);
		mContext = this;		

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setResult(Activity.RESULT_CANCELED);
		

		adapter = BluetoothAdapter.getDefaultAdapter();		
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name);
		mNewDevicesArrayAdapter.clear();				
	    
	    if ( SecuRemote.deviceAdapter == null)
	    	SecuRemote.deviceAdapter = new DeviceDBAdapter(mContext);
	    
	    if ( SecuRemote.deviceAdapter != null) {
	    	SecuRemote.deviceAdapter.open();
	    	
	    	for (int x = 1 ; x < 256 ; x++) {
	    		DeviceInfo di = SecuRemote.deviceAdapter.getEntry(x);
	        	if ( di == null)
	        		break;
	        	if (di.getAlias() != null && !di.getAlias().trim().equals(""))
	        		mNewDevicesArrayAdapter.add(di.getAlias().trim() + "\n" + di.getAddr().trim());
	        	else
	        		mNewDevicesArrayAdapter.add(di.getName().trim() + "\n" + di.getAddr().trim());
	    	}
	    	
	    	SecuRemote.deviceAdapter.close();
	    }
	    
		initilization();
		loadscreen();		
				
		if (SecuRemote.force_admin_change) {
			next_func = "changeAdminPasswd";
			if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
				picked_name = SecuRemote.home_screen_device_name;
				picked_address = SecuRemote.home_screen_device_mac;
				verifyAdminPasswd(picked_address);
			} else {
				pick_device();	
			}
			
		}		
	}
	

	private void initilization() {
		txtDeviceName = (TextView) findViewById(R.id.setting_for_ras_txt_devicename);
		listOfDeviceSettings = (ListView)findViewById(R.id.setting_for_ras_list);
		listOfDeviceSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					settingclick(parent, position);		


			}
		});
		
	}
	
	protected void settingclick(AdapterView<?> parent, int position) {
		String itemclicked = currentArray[position];
		
		if ( itemclicked != null && itemclicked.startsWith("Change Administrative PIN") ) {
			if (SecuRemote.pendingRequest==999 && SecuRemote.pendingRead==999) {
				String phone_num = SecuRemote.phone_num;
				String phone;
				if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
					phone = SecuRemote.owner_code;
				} else {
					phone = SecuRemote.phone_num;
				}
				SecuRemote.dbAdapter.open();
				UserInfo ui;
				if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
					ui = SecuRemote.dbAdapter.getEntry2RAS(SecuRemote.home_screen_device_mac,phone);	
				} else {
					ui = SecuRemote.dbAdapter.getEntry2(SecuRemote.home_screen_device_mac,phone);	
				}
				SecuRemote.dbAdapter.close();
				
				if ( ui == null ) {					
					Toast t = Toast.makeText(mContext, "Access denied: Online user, Contact Administrator", Toast.LENGTH_SHORT);
					t.show();						
				} else {
			        next_func = "changeAdminPasswd";
			        if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
			        	picked_name = SecuRemote.home_screen_device_name;
			        	picked_address = SecuRemote.home_screen_device_mac;
						verifyAdminPasswd(picked_address);	
			        } else {
			        	Toast.makeText(mContext, "Checking to see if device is in range...", Toast.LENGTH_LONG).show();
			        	pick_device();
			        }
				}
			}
			else {
				SecuRemote.LOG("Ignoring key input while operation in progress.");
			}
		}
		else if ( itemclicked != null && itemclicked.startsWith("Change Bluetooth\u00AE Access Code") ) {  		    		  
			if (SecuRemote.pendingRequest==999 && SecuRemote.pendingRead==999) {
				if ( SecuRemote.home_screen_device_name == null || !SecuRemote.home_screen_device_name.startsWith("LIGHT") ) {
					String phone_num = SecuRemote.phone_num;
					String phone;
					if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
						phone = SecuRemote.owner_code;
					} else {
						phone = SecuRemote.phone_num;
					}					
					SecuRemote.dbAdapter.open();
					UserInfo ui;
					if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
						ui = SecuRemote.dbAdapter.getEntry2RAS(SecuRemote.home_screen_device_mac,phone);	
					} else {
						ui = SecuRemote.dbAdapter.getEntry2(SecuRemote.home_screen_device_mac,phone);	
					}
					SecuRemote.dbAdapter.close();
				
					if ( ui == null ) {
						Toast t = Toast.makeText(mContext, "Access denied: Online user, Contact Administrator", Toast.LENGTH_SHORT);
						t.show();						
					} else {
						if (SecuRemote.home_screen_device_name != null &&  SecuRemote.device_version != null && (SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION) || SecuRemote.home_screen_device_name.startsWith(getResources().getString(R.string.gurdian_garage)))) {
							if (SecuRemote.owneruser != null && SecuRemote.owneruser.getAdminPinRequired() != null && SecuRemote.owneruser.getAdminPinRequired().equalsIgnoreCase("1")) {
								openAdminPinDialog("changeBtPin");
							} else 
								Utils.alertDialog(SettingsActivity.this, "Admin Access Required. Contact Administrator");
						} else {
							next_func = "changeBtPin";
							Toast.makeText(mContext, "Checking to see if device is in range...", Toast.LENGTH_LONG).show();
							pick_device();
						}
					}
				} 
				else { 
					next_func = "changeBtPin";
		        	Toast.makeText(mContext, "Checking to see if device is in range...", Toast.LENGTH_LONG).show();
		            pick_device();
				}
		    } else {
		    	SecuRemote.LOG("Ignoring key input while operation in progress.");
		    }
		}
		else if ( itemclicked != null && itemclicked.startsWith("User PIN") ) {
			if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
				openUserPinDialog();
			} else {
				Intent i = new Intent(this, BTUserPinSetting.class); 	    	
	    		startActivity(i);
			}
		}
		else if ( itemclicked != null && itemclicked.startsWith("Bluetooth\u00AE Discovery") ) {  		    		  
			if (SecuRemote.pendingRequest==999 && SecuRemote.pendingRead==999) {
				String phone_num = SecuRemote.phone_num;
				String phone;
				if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
					phone = SecuRemote.owner_code;
				} else {
					phone = SecuRemote.phone_num;
				}
				SecuRemote.dbAdapter.open();
				UserInfo ui;
				if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
					ui = SecuRemote.dbAdapter.getEntry2RAS(SecuRemote.home_screen_device_mac,phone);	
				} else {
					ui = SecuRemote.dbAdapter.getEntry2(SecuRemote.home_screen_device_mac,phone);	
				}
				SecuRemote.dbAdapter.close();
				
				if ( ui == null )
				{
					Toast t = Toast.makeText(mContext, "Access denied: Online user, Contact Administrator", Toast.LENGTH_SHORT);
					t.show();						
				} else if (SecuRemote.home_screen_device_name != null &&  SecuRemote.device_version != null && (SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION) || SecuRemote.home_screen_device_name.startsWith(getResources().getString(R.string.gurdian_garage)))) {
					if (SecuRemote.owneruser != null && SecuRemote.owneruser.getAdminPinRequired() != null && SecuRemote.owneruser.getAdminPinRequired().equalsIgnoreCase("1")) {
						openAdminPinDialog("changeDiscovery");	
					} else {
						 Utils.alertDialog(SettingsActivity.this, "Admin Access Required. Contact Administrator");
					}
				} else { 
		        	Toast.makeText(mContext, "Checking to see if device is in range...", Toast.LENGTH_LONG).show();
					next_func = "changeDiscovery";
					pick_device();
				}
			} else {
				SecuRemote.LOG("Ignoring key input while operation in progress.");
			}
		}
		else if ( itemclicked != null && itemclicked.startsWith("Audit Trail") ) {
			if (SecuRemote.home_screen_device_name != null &&  SecuRemote.device_version != null && (SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION) || SecuRemote.home_screen_device_name.startsWith(getResources().getString(R.string.gurdian_garage)))) {
				if (SecuRemote.owneruser != null && SecuRemote.owneruser.getAdminPinRequired() != null && SecuRemote.owneruser.getAdminPinRequired().equalsIgnoreCase("1")) {
					openAdminPinDialog("AuditTrail");
				} else 
					 Utils.alertDialog(SettingsActivity.this, "Admin Access Required. Contact Administrator");
			}       
		}
		else if ( itemclicked != null && itemclicked.startsWith("SR Gateway")) {
			Intent cameraIntent = new Intent(SecuRemote.currentActivityContext, SetLocationActivity.class);
			startActivity(cameraIntent);
		}
		else if ( itemclicked != null && itemclicked.startsWith("Email Notification") ) {  		  
			if (SecuRemote.pendingRequest == 999 && SecuRemote.pendingRead == 999) {
				if (SecuRemote.owneruser.getAdminPinRequired() != null && SecuRemote.owneruser.getAdminPinRequired().equalsIgnoreCase("1")) {
					try {
						next_func = "EmailNotify";
						isGloableEmailSet = getAdminGloablNotification();
			        	Toast.makeText(mContext, "Checking to see if device is in range...", Toast.LENGTH_LONG).show();
			            pick_device();
					} catch (Exception e) {
					}
				} else {			    		
					showOKAlertMsg("SecuRemote", "Admin Access Required. Contact Administrator.");
				}
			} else {
				SecuRemote.LOG("Ignoring key input while operation in progress.");
			}
		}
		else if ( itemclicked != null && itemclicked.startsWith("Garage Type") ) { 
			if (SecuRemote.pendingRequest==999 && SecuRemote.pendingRead==999) {
				String phone_num = SecuRemote.phone_num;
				String phone;
				if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
					phone = SecuRemote.owner_code;
				} else {
					phone = SecuRemote.phone_num;
				}	
				SecuRemote.dbAdapter.open();
				UserInfo ui;
				if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
					ui = SecuRemote.dbAdapter.getEntry2RAS(SecuRemote.home_screen_device_mac,phone);	
				} else {
					ui = SecuRemote.dbAdapter.getEntry2(SecuRemote.home_screen_device_mac,phone);	
				}
				SecuRemote.dbAdapter.close();
				if( ui == null ) {
					Toast t = Toast.makeText(mContext, "Access denied: Online user, Contact Administrator", Toast.LENGTH_SHORT);
					t.show();						
				}
				else {
					Toast.makeText(mContext, "Checking to see if device is in range...", Toast.LENGTH_LONG).show();
					next_func = "setGateType";
					pick_device();
				}
				
			}
			else {
				SecuRemote.LOG("Ignoring key input while operation in progress.");
			}
		}
		else if ( itemclicked != null && itemclicked.startsWith("Set LED Date/Time") ) {	    		
			if (SecuRemote.pendingRequest==999 && SecuRemote.pendingRead==999) {
				Intent sndMsgIntent4 = new Intent(mContext, LedDateTimeActivity.class);
				startActivityForResult(sndMsgIntent4, 39);
			}
			else {
				SecuRemote.LOG("Ignoring key input while operation in progress.");
			}
		} 
		
	}
	
	private void  openAdminPinDialog(String Message) {
        final String mmessage = Message;
        final Dialog dlg = new Dialog(mContext);
        dlg.setContentView(R.layout.dlg_enter_admin_password);
        dlg.setTitle("ENTER ADMINISTRATIVE PIN");
        dlg.setCancelable(true);
        
        Button b1 = (Button)dlg.findViewById(R.id.btnOK);
        b1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) 
            {
            	dlg.dismiss();            	
                EditText et = (EditText)dlg.findViewById(R.id.txtAdminPasswd);
                if( !et.getText().toString().equalsIgnoreCase("")) {
                	String entered_passwd = et.getText().toString();
                	if (entered_passwd.trim().equals(SecuRemote.BLEAdminPass)) {
                		SecuRemote.cached_admin_passwd = entered_passwd;
                		if (SecuRemote.adapter != null && !SecuRemote.adapter.isEnabled()) {
                			opmessage = mmessage;
                			Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            				startActivityForResult(enableIntent, SecuRemote.REQUEST_ENABLE_BT);
                		} else {
                			if (mmessage.equalsIgnoreCase("changeDiscovery")) {
            					Toast.makeText(mContext, "Checking to see if device is in range...", Toast.LENGTH_LONG).show();
            					next_func = "changeDiscovery";
            					pick_device();
            				} else if (mmessage.equalsIgnoreCase("AuditTrail")) {
            					Intent cameraIntent = new Intent(SecuRemote.currentActivityContext, AuditTrailActivity.class);
                	    		startActivity(cameraIntent);
            				} else if (mmessage.equalsIgnoreCase("changeBtPin")) {
            					next_func = "changeBtPin";
            					Toast.makeText(mContext, "Checking to see if device is in range...", Toast.LENGTH_LONG).show();
            					pick_device();
            				}
                		}
                	} else {
            			showOKAlertMsg( "Error", "Wrong Administrative PIN for device!");
            		}                		                		                		
                } else {
        			showOKAlertMsg( "Error", "Wrong Administrative PIN for device!");        			
        		} 
                
            }
        });

        dlg.show();
	}
	
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	SecuRemote.currentActivity = SettingsActivity.class;
        SecuRemote.currentActivityContext = this;
        
        switch (requestCode) {
        case SecuRemote.REQUEST_ENABLE_BT:        	        	
    		// When the request to enable Bluetooth returns
    		if (resultCode == Activity.RESULT_OK) {
    			if (opmessage != null && opmessage.equalsIgnoreCase("changeDiscovery")) {
    				Toast.makeText(mContext, "Checking to see if device is in range...", Toast.LENGTH_LONG).show();
    				next_func = "changeDiscovery";
    				pick_device();
    			} else if (opmessage != null && opmessage.equalsIgnoreCase("AuditTrail")) {
    				Intent cameraIntent = new Intent(SecuRemote.currentActivityContext, AuditTrailActivity.class);
        	    	startActivity(cameraIntent);
				} else if (opmessage != null && opmessage.equalsIgnoreCase("changeBtPin")) {
					next_func = "changeBtPin";
					Toast.makeText(mContext, "Checking to see if device is in range...", Toast.LENGTH_LONG).show();
					pick_device();
				}
    			
    		}else {
    			Toast.makeText(this, "Please enable Bluetooth from Settings->Connections", Toast.LENGTH_SHORT).show();
    		}
    		break;
        case REQUEST_PAIRING_DISCOVERY:
			setResult(resultCode, data); 
            finish();
            break;
        }
    }
    
	public static Boolean deviceIsInRange(String name , String address) {
		
		if (next_func.equals("changeUserPasswd")) {
			return true;
		}
		
		if ( name == null || name.equals("") || address == null || address.equals("") ) {
			SettingsActivity.showOKAlertMsg("Error", "You must pair with a device first!");
			return false;
		}			

		
		SecuRemote.LOG("Checking to see if door " + name + " (" + address + ") is in range...");
		SecuRemote.lib = new ISSRequestLib();

		Calendar calendar = Calendar.getInstance();
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1; // Jan=0
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR) - 2000;

        if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) { 
        	SecuRemote.lib.setHeaderParams(SecuRemote.owner_code, name, month, day, year, hour, minute);
        } else {
        	SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, name, month, day, year, hour, minute);
        }		
		SecuRemote.pendingRequest = 5;
		SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(address);
		
		if ( SecuRemote.conWrapper.isDeviceClosed()) {
			SecuRemote.LOG("Connecting to " + SecuRemote.home_screen_device_name);
			SecuRemote.sendDelayedOpCancel(Long.valueOf(6000L));
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
		}		
		else {
			if (SecuRemote.pendingRequest!=999) {
				SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
				String out = SecuRemote.lib.getRequestString();
				SecuRemote.LOG("Settings Req (" + SecuRemote.pendingRequest + "):" + out);
				SecuRemote.sendDelayedOpCancel(Long.valueOf(6000L));
				SecuRemote.pendingRead		= SecuRemote.pendingRequest;
				SecuRemote.pendingRequest	= 999;
	    	}				    				
		}
		
		return true;		
	}

    public void pick_device() {
    	
        SecuRemote.LOG("pick_device(): " + mNewDevicesArrayAdapter.getCount());
        
        SecuRemote.LOG("Using home screen device by default");
        picked_name     = SecuRemote.home_screen_device_name;
        picked_address  = SecuRemote.home_screen_device_mac;
		
		deviceIsInRange(picked_name, picked_address);
				
    }
    
    public static void verifyAdminPasswd(String picked_address) {
		SecuRemote.LOG("Checking admin pin for: " + picked_address);
    	SecuRemote.deviceAdapter.open();
    	diAdmin = SecuRemote.deviceAdapter.getEntry(picked_address);
    	SecuRemote.deviceAdapter.close();
    	if (diAdmin != null && SecuRemote.device_version != null &&  SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) 
    		diAdmin.setAdminPasswd(SecuRemote.BLEAdminPass);
    	
    	if (diAdmin == null) {
    		SecuRemote.LOG("Error: can't find deviceinfo record for: " + picked_address);
    		showOKAlertMsg("Error-4002", "Device Info DB corrupt");
			SecuRemote.currentActivityContext.finish();
		}
        
        if ( next_func.equals("changeBtPin") && SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("LIGHT")) {
        	changeBtPinDialog();
        }
        else
        	
        if ( SecuRemote.cached_admin_passwd.equals("") && !SecuRemote.force_admin_change ) {        	
        	final Dialog dlg = new Dialog(SecuRemote.currentActivityContext);
            dlg.setContentView(R.layout.dlg_enter_admin_password);  
            dlg.setTitle("ENTER ADMINISTRATIVE PIN");
            dlg.setCancelable(true);
            
            Button b1 = (Button)dlg.findViewById(R.id.btnOK);
            b1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	dlg.dismiss();
                    EditText et = (EditText)dlg.findViewById(R.id.txtAdminPasswd);
                    if( !et.getText().toString().equalsIgnoreCase("")) {
                    	String entered_passwd = et.getText().toString();
                    	
                    	// Compare with the admin pin stored for this device
                    	String adminp = diAdmin.getAdminPasswd();                    	
                    	if ( adminp != null )
                    		adminp = adminp.trim();
                    	
                    	SecuRemote.LOG("comparing with stored admin pin");
                		if (entered_passwd.trim().equals(adminp)) {
                			SecuRemote.LOG("Admin passwd verified for device " + picked_name);
                			SecuRemote.cached_admin_passwd = entered_passwd;
                			if ( next_func.equals("changeAdminPasswd") )
                				changeAdminPinDialog();
                			else if ( next_func.equals("changeBtPin") ) {
                				changeBtPinDialog();
                			}
                			else if ( next_func.equals("changeUserPasswd") )
                				changeUserPinDialog();
                			else if (next_func.equals("changeDiscovery")) {
                				dlgChangeDiscovery();
                			} else if (next_func.equals("EmailNotify")) {	                				
                				dlgChamgeEmail();
                			} else if (next_func.equals("setGateType") ) {
                				SecuRemote.LOG("Debug: verified admin passwd, now showing dlgSetGateType");
                				dlgSetGateType();
                			}
                		}
                		else {
                			SecuRemote.LOG("Admin pin wrong for device " + picked_name);
                			showOKAlertMsg( "Error", "Wrong Administrative PIN for device!");
                		}                		                		                		
                    }                    
                    else{
                    	Utils.alertDialog(SecuRemote.currentActivityContext, "Field should not be blank."); 
                    }
                }
            });
            
            d = dlg;
            if (SettingsActivity.isSettingActivityRunning)
            	dlg.show();
        }
        else {
            SecuRemote.force_admin_change = false;
            
        	SecuRemote.LOG("Using cached admin passwd");

        	if ( next_func.equals("changeAdminPasswd") ) changeAdminPinDialog();
        	else if ( next_func.equals("changeBtPin") ) changeBtPinDialog();
        	else if ( next_func.equals("changeUserPasswd") ) changeUserPinDialog();
        	else if ( next_func.equals("changeDiscovery") ) dlgChangeDiscovery();
        	else if ( next_func.equals("EmailNotify")) {
        		dlgChamgeEmail();
        	} else if (next_func.equals("setGateType") ) {
        		SecuRemote.LOG("Debug: Verified admin passwd, showing dlgSetGateType");
        		dlgSetGateType();
        	}
        }
    }

    
    private static void dlgChamgeEmail() {
        	dlgemail = new Dialog(SecuRemote.currentActivityContext);
        	dlgemail.setContentView(R.layout.dlg_enter_email_gurble);
        	dlgemail.setTitle("EMAIL NOTIFICATION");
        	dlgemail.setCancelable(true);
        	
        	txtview = (TextView) dlgemail.findViewById(R.id.txtcuremailValue);
        	
        	if (!email.equalsIgnoreCase("")) {
        		txtview.setText(email);
        	}
        	final EditText edtemailvalue = (EditText)dlgemail.findViewById(R.id.ras_txtEmail);
        	

	    	Button b1 = (Button)dlgemail.findViewById(R.id.btnrasset);
	    	Button b2 = (Button)dlgemail.findViewById(R.id.btnrasdisable);
	    	Button b3 = (Button)dlgemail.findViewById(R.id.btnrascancel);
	    	
        	b1.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					emailaction = 1;
					if (edtemailvalue.getText().toString().equals("")) {
						Toast.makeText(SecuRemote.currentActivityContext, "Email field can not be null..", Toast.LENGTH_SHORT).show();
					} else {
						sendGurdianEmailRequest(edtemailvalue.getText().toString().trim());
					}
					dlgemail.dismiss();
					
				}
			});	
        	b2.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					if (txtview.getText() != null && txtview.getText().toString().startsWith("No Email Set.")) {
						Toast.makeText(SecuRemote.currentActivityContext, "No email set to disable.", Toast.LENGTH_SHORT).show();
						emailaction = 0;
					} else {
						emailaction = 3;
						sendGurdianEmailRequest("");
						dlgemail.dismiss();
					}
				}
			});
        	b3.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					emailaction = 0;
					dlgemail.dismiss();
				}
			});
        	
        	
             
            if (SettingsActivity.isSettingActivityRunning)
            	dlgemail.show();
    }
    
    public static void changeAdminPinDialog() {
    	final Dialog dlg = new Dialog(SecuRemote.currentActivityContext);
        dlg.setContentView(R.layout.dlg_chg_admin_passwd);  
        dlg.setTitle("CHANGE ADMINISTRATIVE PIN");
        last_setting_change_is_btpin = Boolean.valueOf(false);
        dlg.setCancelable(true);
        Button b1 = (Button)dlg.findViewById(R.id.btnSave);
        Button b2 = (Button)dlg.findViewById(R.id.btnCancel);
        
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	EditText et1 = (EditText)dlg.findViewById(R.id.txtCurrentPasswd);
                EditText et2 = (EditText)dlg.findViewById(R.id.txtNewPasswd);
                EditText et3 = (EditText)dlg.findViewById(R.id.txtNewPasswdConfirm);
                
                String cur_passwd  = et1.getText().toString().trim();
                String new_passwd  = et2.getText().toString().trim();
                String new_passwd2 = et3.getText().toString().trim(); 
                
                if ( !passwd_is_complex(new_passwd,false) ) {
					showOKAlertMsg( "Error", "Administrative PIN must be at least 4 characters long.");
                }
                else if (new_passwd.equals(new_passwd2)) {
                	if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
                		dlg.dismiss();
						admin_passwd = new_passwd;
						SecuRemote.BLEAdminPass = new_passwd;
						SecuRemote.savePreferences(SecuRemote.currentActivityContext);
						showOKAlertMsg("Setting", "Admin pin change successfully.");
                	} else {
                		admin_passwd = new_passwd;
	                    SecuRemote.LOG("Setting new admin passwd");
	                    
	                    SecuRemote.lib = new ISSRequestLib();
	                    
	                    Calendar calendar = Calendar.getInstance();
						
						int hour = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);
						int month = calendar.get(Calendar.MONTH) + 1; // Jan=0
						int day = calendar.get(Calendar.DAY_OF_MONTH);
						int year = calendar.get(Calendar.YEAR) - 2000;
						
						SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, picked_name, month, day, year, hour, minute);
						SecuRemote.lib.setSettingReqParams(1, cur_passwd, new_passwd);
                    	SecuRemote.pendingRequest = 3;
                    	SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(picked_address);
                    	
                    	if ( SecuRemote.conWrapper.isDeviceClosed()) {
                    		SecuRemote.LOG("Connecting to " + SecuRemote.home_screen_device_name);
                    		SecuRemote.sendDelayedOpCancel(Long.valueOf(6000L));
                    		SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
                    	}		
                    	else {
                    		SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));			    	    	    	    	
    						SecuRemote.lib.getRequestString();
    						
    						SecuRemote.pendingRead          = SecuRemote.pendingRequest;
    					}
                    	
                    	dlg.dismiss();
                	}
                }
                else
                	showOKAlertMsg( "Error", "PIN do not match!");
            }
        });
        
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dlg.dismiss();
            }
        });
        
        EditText editText = (EditText) dlg.findViewById(R.id.txtCurrentPasswd);
        editText.setEnabled(false);
        editText.setFocusable(false);
        
        EditText editText2 = (EditText) dlg.findViewById(R.id.txtNewPasswd);        
        editText2.requestFocusFromTouch();
        
        if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
        	editText.setText(SecuRemote.BLEAdminPass);
        } else {
	        SecuRemote.deviceAdapter.open();
			DeviceInfo di = SecuRemote.deviceAdapter.getEntry(picked_address.trim());
			SecuRemote.deviceAdapter.close();
	
			if ( di != null ) {
				editText.setText(di.getAdminPasswd().trim());
			}
			
			if ( di != null ) btpin = di.getBtPin().trim();
        }
        if (isSettingActivityRunning)
        	dlg.show();
    }


	static Boolean passwd_is_complex(String passwd,Boolean is_btpin) {
    	Boolean rc = Boolean.valueOf(false);
		Boolean has_lower_case  = Boolean.valueOf(false);
		Boolean has_upper_case  = Boolean.valueOf(false);
		Boolean has_numeric     = Boolean.valueOf(false);
		Boolean has_non_numeric = Boolean.valueOf(false);

		if ( !is_btpin ) {
			if ( passwd.length() >= 4 ) rc = Boolean.valueOf(true);

			if ( passwd.length() >= 8 ) {
	    		
	    		char[] chars = passwd.toCharArray();
	    		for (int i = 0; i < passwd.length(); i++) {
	    			
	    			if ( chars[i] == Character.toLowerCase(chars[i]) ) {
	    				has_lower_case = Boolean.valueOf(true);
	    			}
	    			else if ( chars[i] == Character.toUpperCase(chars[i]) ) {
	    				has_upper_case = Boolean.valueOf(true);
	    			}
	    			
	    			if (Character.isDigit(chars[i])) {
	    				has_numeric = Boolean.valueOf(true);
	    			}
	    			
	    		}
    			if ( has_numeric && has_lower_case && has_upper_case )
    				rc = Boolean.valueOf(true);
			}
		}
		else {
			if ( passwd.length() >= 4 ) {
				char[] chars = passwd.toCharArray();
	    		for (int i = 0; i < passwd.length(); i++) {	    			
	    			if (!Character.isDigit(chars[i])) {
	    				has_non_numeric = Boolean.valueOf(true);
	    			}	    			
	    		}	    	
	    		
	    		if ( !has_non_numeric ) 
	    			rc = Boolean.valueOf(true);
	    		if ( passwd.length() > 11 ) {
	    			rc = Boolean.valueOf(false);
	    			SecuRemote.LOG("Error: BT PIN should not exceed 11 digits.  User entered: " + passwd.length());
	    		}	
			}
		}
		return rc;	
	}

	
    public static void changeBtPinDialog() {
		final Dialog dlg = new Dialog(SecuRemote.currentActivityContext);
        dlg.setContentView(R.layout.dlg_chg_btpin);  
        dlg.setTitle("CHANGE BLUETOOTH PIN");  
        last_setting_change_is_btpin = Boolean.valueOf(true);
        dlg.setCancelable(true);
        Button b1 = (Button)dlg.findViewById(R.id.btnSave);
        Button b2 = (Button)dlg.findViewById(R.id.btnCancel);
        
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	EditText et1 = (EditText)dlg.findViewById(R.id.txtCurrentPasswd);
            	EditText et2 = (EditText)dlg.findViewById(R.id.txtNewPasswd);
                EditText et3 = (EditText)dlg.findViewById(R.id.txtNewPasswdConfirm);
                
                String cur_passwd  = et1.getText().toString().trim();
                String new_passwd  = et2.getText().toString().trim();
                String new_passwd2 = et3.getText().toString().trim(); 
                
                if ( !passwd_is_complex(new_passwd,true) ) {
					showOKAlertMsg( "Error", "Bluetooth pin must be " +
							"numeric and between 4-11 digits.");
                }
                else
                if (new_passwd.equals(new_passwd2)) {
                	btpin = new_passwd;
                    SecuRemote.LOG("Setting new btpin");
                    
                    SecuRemote.lib = new ISSRequestLib();
                    Calendar calendar = Calendar.getInstance();
					
					int hour = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					int month = calendar.get(Calendar.MONTH) + 1; // Jan=0
					int day = calendar.get(Calendar.DAY_OF_MONTH);
					int year = calendar.get(Calendar.YEAR) - 2000;
					
					if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) { 
						SecuRemote.lib.setHeaderParams(SecuRemote.owner_code, picked_name, month, day, year, hour, minute);
					} else {
						SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, picked_name, month, day, year, hour, minute);
					}  
					SecuRemote.lib.setSettingReqParams(2, cur_passwd, new_passwd);
					SecuRemote.LOG("Sending btpin change request");
                	SecuRemote.pendingRequest = 3;
                	SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(picked_address);
                	
                	if ( SecuRemote.conWrapper.isDeviceClosed()) {
                		SecuRemote.LOG("Connecting to " + SecuRemote.home_screen_device_name);
                		SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
                	}		
                	else {
                		SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));			    	    	    	    	
						SecuRemote.lib.getRequestString();
						SecuRemote.pendingRead          = SecuRemote.pendingRequest;
					}
                	
    		        dlg.dismiss();
                }
                else {
                	showOKAlertMsg( "Error", "PIN do not match!");
                }
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dlg.dismiss();
            }
        });
        
        EditText editText = (EditText) dlg.findViewById(R.id.txtCurrentPasswd);
        editText.setEnabled(false);
        editText.setFocusable(false);
        EditText editText2 = (EditText) dlg.findViewById(R.id.txtNewPasswd);
        editText2.requestFocusFromTouch();
    
        SecuRemote.deviceAdapter.open();
		DeviceInfo di = SecuRemote.deviceAdapter.getEntry(picked_address.trim());
		SecuRemote.deviceAdapter.close();

        if ( di != null )
        	editText.setText(di.getBtPin().trim());
		
		if ( di != null ) { 
				btpin = di.getBtPin().trim();
				admin_passwd = di.getAdminPasswd().trim();
		}
         
        if (isSettingActivityRunning)
        	dlg.show();
    }	
    
	public static void sendChangeGateTypeRequest(int type , int val) {

		Calendar calendar = Calendar.getInstance();
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1; // Jan=0
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR) - 2000;

        SecuRemote.lib = new ISSRequestLib();
		SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, picked_name, month, day, year, hour, minute);
		SecuRemote.lib.setLockSettingReqParams(8,val);
		
		SecuRemote.pendingRead		= type;
		SecuRemote.pendingRequest	= type;
		SecuRemote.selected_device  = SecuRemote.adapter.getRemoteDevice(picked_address);
		
		if ( SecuRemote.conWrapper.isDeviceClosed()) {
    		SecuRemote.LOG("Connecting to " + SecuRemote.home_screen_device_name);
    		SecuRemote.sendDelayedOpCancel(Long.valueOf(6000L));
    		SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
    	}		
    	else {
    		SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));			    	    	    	    	
			SecuRemote.lib.getRequestString();
			SecuRemote.pendingRead          = SecuRemote.pendingRequest;
		}
		
    }
    
    public static void sendChangeDiscoveryRequest (int type) {
		
		Calendar calendar = Calendar.getInstance();
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1; // Jan=0
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR) - 2000;

        SecuRemote.lib = new ISSRequestLib();
        if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
        	SecuRemote.lib.setHeaderParams(SecuRemote.owner_code, picked_name, month, day, year, hour, minute);
        } else {
        	SecuRemote.lib.setHeaderParams(SecuRemote.phone_num, picked_name, month, day, year, hour, minute);
        }
		
		SecuRemote.pendingRequest	= type;
		SecuRemote.pendingRead		= SecuRemote.pendingRequest;		
		SecuRemote.selected_device  = SecuRemote.adapter.getRemoteDevice(picked_address);
		
		if ( SecuRemote.conWrapper.isDeviceClosed()) {
    		SecuRemote.LOG("Connecting to " + SecuRemote.home_screen_device_name);
    		SecuRemote.sendDelayedOpCancel(Long.valueOf(6000L));
    		SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
    	}		
    	else {
    		SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));			    	    	    	    	
			SecuRemote.lib.getRequestString();
			SecuRemote.pendingRead          = SecuRemote.pendingRequest;
						
		}
		
    }
    
    public static void dlgSetGateType() {
    	final Dialog dlg = new Dialog(SecuRemote.currentActivityContext);
        dlg.setContentView(R.layout.dlg_set_gate_type);  
        dlg.setTitle("GARAGE TYPE");
        dlg.setCancelable(true);
        Button b1 = (Button)dlg.findViewById(R.id.btnGT1);
        Button b2 = (Button)dlg.findViewById(R.id.btnGT2);
        Button b3 = (Button)dlg.findViewById(R.id.btnGT3);

        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	sendChangeGateTypeRequest(18,1);
            	pending_set_gatetype = 1;
            	SecuRemote.LOG("Debug: dlgSetGateType(): pending_set_gatetype = 1");
            	dlg.dismiss();
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	sendChangeGateTypeRequest(18,2);
            	pending_set_gatetype = 2;
            	SecuRemote.LOG("Debug: dlgSetGateType(): pending_set_gatetype = 2");
            	dlg.dismiss();
            }
        });
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	sendChangeGateTypeRequest(18,3);
            	pending_set_gatetype = 3;
            	SecuRemote.LOG("Debug: dlgSetGateType(): pending_set_gatetype = 3");
            	dlg.dismiss();
            }
        });
        
        b1.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        b2.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        b3.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        TextView view1 = (TextView)SecuRemote.currentActivityContext.findViewById(R.id.setgttext);
        SecuRemote.LOG("Debug: displaying gate type picker.  set_gatetype is now: " + SecuRemote.set_gatetype);
        
        switch (SecuRemote.set_gatetype) {
        case 1:
        	b1.setCompoundDrawablesWithIntrinsicBounds(null, null,  SecuRemote.currentActivityContext
                   .getResources().getDrawable(android.R.drawable.checkbox_on_background), null);
        	break;
        case 2:
        	b2.setCompoundDrawablesWithIntrinsicBounds(null, null,  SecuRemote.currentActivityContext
                   .getResources().getDrawable(android.R.drawable.checkbox_on_background), null);
        	break;
        default:
        	b3.setCompoundDrawablesWithIntrinsicBounds(null, null,  SecuRemote.currentActivityContext
                   .getResources().getDrawable(android.R.drawable.checkbox_on_background), null);
        	break;
        }
    	
        if (isSettingActivityRunning)
        	dlg.show();

    }
    
    public static void dlgChangeDiscovery() {
    	final Dialog dlg = new Dialog(SecuRemote.currentActivityContext);
        dlg.setContentView(R.layout.dlg_change_discovery);  
        dlg.setTitle("BT DISCOVERY");  
        dlg.setCancelable(true);
        Button b1 = (Button)dlg.findViewById(R.id.btnEnable);
        Button b2 = (Button)dlg.findViewById(R.id.btnDisable);
        
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	sendChangeDiscoveryRequest(12);
            	
            	dlg.dismiss();
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	sendChangeDiscoveryRequest(13);
            	
            	dlg.dismiss();
            }
        });
         
        if (isSettingActivityRunning)
        	dlg.show();
    }


	public static void changeUserPinDialog() {
    	final Dialog dlg = new Dialog(SecuRemote.currentActivityContext);
        dlg.setContentView(R.layout.dlg_chg_userpasswd);  
        dlg.setTitle("USER PIN");
        dlg.setCancelable(true);
        
        EditText editText = (EditText) dlg.findViewById(R.id.txtCurrentPasswd);
        editText.setVisibility(View.GONE);
        
        Button b1 = (Button)dlg.findViewById(R.id.btnSave);
        Button b2 = (Button)dlg.findViewById(R.id.btnCancel);
        
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                EditText et2 = (EditText)dlg.findViewById(R.id.txtNewPasswd);
                EditText et3 = (EditText)dlg.findViewById(R.id.txtNewPasswdConfirm);
                
                String new_passwd  = et2.getText().toString().trim();
                String new_passwd2 = et3.getText().toString().trim(); 

                if (new_passwd.equals(new_passwd2)) {
                	
                	dlg.dismiss();

                    SecuRemote.LOG("Setting new user passwd");
                    
                    SecuRemote.user_passwd = new_passwd;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
                    	SecuRemote.savePreference("user_passwd", SecuRemote.user_passwd, SecuRemote.currentActivityContext);
                	} else {
                		SecuRemote.savePreference("user_passwd", SecuRemote.sha1(SecuRemote.user_passwd),SecuRemote.currentActivityContext);
                    } 
                    SecuRemote.savePreferences(SecuRemote.currentActivityContext);
                    showOKAlertMsg("PIN CHANGED", "The user pin has been successfully changed.");
                    
                }
                else
                    showOKAlertMsg( "Error", "New pin do not match!");
            }
        });
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	dlg.dismiss();
            }
        });
        
        editText = (EditText) dlg.findViewById(R.id.txtCurrentPasswd);
        editText.requestFocusFromTouch();
        if (isSettingActivityRunning)
        	dlg.show();
    }

	public static int getShort(byte[] bData,int offset)
    {
		return ( ( (bData[offset] & 0xFF ) << 8) | (bData[offset + 1]& 0xFF) ); 
    }
    
    
    public static int getChar(byte[] bData,int offset)
    {
    	return (int)(bData[offset]& 0xFF) ;
    }
    
    public static int getInt(byte[] bData,int offset)
    {
    	return ((bData[offset] & 0xFF) << 24) | ((bData[offset+1]& 0xFF) << 16) | ((bData[offset+2]& 0xFF) << 8) | (bData[offset+3]& 0xFF) ; 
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
    
    public static void handleLockSettingsResponse(String msg) {
    	int stat;
        String m2 = padIt(msg);
        byte[] len = hexStringToByteArray(m2.substring(0, 4));
		byte[] cmd = hexStringToByteArray(m2.substring(4, 6));
		byte[] status = hexStringToByteArray(m2.substring(6, 8));
        stat = getChar(status, 0);
        
        if ( stat == 0x00 || stat == 0x6A ) {
        	getShort(len,0);
        	refreshButtons();
        	if ( stat == 0x6A ) {
        		SecuRemote.LOG("Sending date/time to device deferred until at home screen");
        		SecuRemote.need_to_send_datetime_to_board = true;
        	}
        	showOKAlertMsg("Lock Setting", "The setting has been changed successfully.");
        }
        else {
            showOKAlertMsg( "Failed to Change Lock Setting", "The setting could not be changed.  Please make sure you are within 100 ft. of the SecuRemote\u00AE device and try again.");        	
        }
    }
    
	public static void handleSettingsResponse(String msg) {
		String m2 = padIt(msg);
		byte[] len = null,cmd = null,status = null;
		
		try {
			len = hexStringToByteArray(m2.substring(0, 4));
			cmd = hexStringToByteArray(m2.substring(4, 6));
			status = hexStringToByteArray(m2.substring(6, 8));
		} catch (NullPointerException e) {
		} catch (Exception e) {
		}

        int stat = getChar(status,0);
        
        if ( stat == 0x00 ) {
        	String extra = "";
        	if ( last_setting_change_is_btpin)
        		extra = "  You may need to pair again with the device using the new Bluetooth PIN.";
        	showOKAlertMsg("Setting Changed", "The setting has been successfully changed." + extra);
        	getShort(len,0);
        	SecuRemote.deviceAdapter.open();
        	SecuRemote.deviceAdapter.updatePasswds(picked_address, admin_passwd, btpin);
        	SecuRemote.deviceAdapter.close();
        }
        else
        if ( stat == 5 ) {
            showOKAlertMsg( "Failed to Change PIN", "The Administrative PIN could not be changed.  You have specified the wrong current Administrative PIN.");
        }
        else
        if ( stat == 6 ) {
            showOKAlertMsg( "Failed to Change PIN", "The Administrative PIN could not be changed.  You have specified the wrong current Bluetooth\u00AE Pin.");
        }
        else {
            showOKAlertMsg( "Failed to Change pin", "The Administrative PIN could not be changed.  Please make sure you are within 100 ft. of the SecuRemote\u00AE device and try again.");
        }
	}
	
	public static void handleDiscoveryChangeResult(String msg,Boolean turned_on) {
		String m2 = padIt(msg);
		byte[] len = null,cmd = null,status = null;
		
		try {
			len = hexStringToByteArray(m2.substring(0, 4));
			cmd = hexStringToByteArray(m2.substring(4, 6));
			status = hexStringToByteArray(m2.substring(6, 8));
		} catch (NullPointerException e) {
		} catch (Exception e) {
		}

        int stat = getChar(status,0);
        
        if ( stat == 0x00 ) {
        	String extra = "";
        	if ( !turned_on ) {
        		showOKAlertMsg("Setting Changed", "The setting has been successfully changed.  Warning: Please enable Bluetooth discovery before performing factory reset on device" + extra);
        	}
        	else
        		showOKAlertMsg("Setting Changed", "The setting has been successfully changed." + extra);
        	
        	getShort(len,0);
        }
        else if (stat == 1) {
        	showOKAlertMsg( "Error", "Device Not Active.");
        }
        else if (stat == 2) {
        	showOKAlertMsg( "Error", "Not authorized user.");
        }
        else if (stat == 20) {
        	showOKAlertMsg( "Error", "Not unlimited direct user.");
        }
        else {
        	showOKAlertMsg( "Error", "The discovery setting could not be changed.  Please make sure you are within 100 ft. of the SecuRemote\u00AE device and try again.");
        }
            
	}	
	
	public static String padIt(String it)     
	{   
		String s = new String();
	    StringTokenizer Tok = new StringTokenizer(it);
	    while(Tok.hasMoreElements())     
	    {        
	    	String t = (String)Tok.nextElement();
	    	if (t.length() == 1)     
	    	{            
	    		s += "0"+t;        
	    	}     
	    	else s += t;  
	    }    
	    SecuRemote.LOG("it: "+s);
	    
	    return s;
	}
	
	private Boolean getAdminGloablNotification(){
		int optionValue = 0;
		try {
			SecuRemote.dbAdapter.open();
			optionValue = SecuRemote.dbAdapter.getOptionByte();
			SecuRemote.dbAdapter.close();
		} catch (NullPointerException e){
		} catch (Exception e) {
			
		}

		String binary = Integer.toBinaryString(optionValue);
		int len = binary.length();
		for(int i = len; i < 8; i++) {
			binary = "0" + binary; 
		}
		SecuRemote.LOG("binary is :"+binary);
		return binary.substring(2, 3).equalsIgnoreCase("1");
	}
	
	private static void exchangeuserrecordCount() {
		SecuRemote.lib = new ISSRequestLib();
        Calendar calendar = Calendar.getInstance();
		int hour   = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int month  = calendar.get(Calendar.MONTH) + 1; // Jan=0
		int day    = calendar.get(Calendar.DAY_OF_MONTH);
		int year   = calendar.get(Calendar.YEAR) - 2000;
		SecuRemote.lib.setHeaderParams(SecuRemote.owner_code, SecuRemote.home_screen_device_name, month, day, year, hour, minute);
		
		SecuRemote.pendingRequest = 27;
		SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));
		SecuRemote.lib.getRequestString();
		SecuRemote.pendingRead       = SecuRemote.pendingRequest;		
	}
    
    private static void sendGurdianEmailRequest(String email) {
    	SecuRemote.lib = new ISSRequestLib();
        
        Calendar calendar = Calendar.getInstance();
		
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1; // Jan=0
		int day = calendar.get(Calendar.DAY_OF_MONTH);
		int year = calendar.get(Calendar.YEAR) - 2000;
		SecuRemote.lib.setHeaderParams(SecuRemote.owner_code, SecuRemote.home_screen_device_name, month, day, year, hour, minute);
    	
		SecuRemote.lib.setEmail(emailaction, email);
		SecuRemote.pendingRequest = 29;
		SecuRemote.selected_device = SecuRemote.adapter.getRemoteDevice(SecuRemote.home_screen_device_mac);
		
		if ( SecuRemote.conWrapper.isDeviceClosed()) {				
			SecuRemote.LOG("Connecting to " + SecuRemote.home_screen_device_name);
			SecuRemote.sendDelayedOpCancel(Long.valueOf(6000L));
			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
		}else {
			if (SecuRemote.pendingRequest!=999) {
				SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));			    	    	    	    	
				SecuRemote.lib.getRequestString();
				SecuRemote.pendingRead          = SecuRemote.pendingRequest;
        		
				SecuRemote.pendingRequest = 999;
        	}
		}
    }
    
    public static void handleMessage(Message msg) {					        			        

    	switch (msg.what) {
	        case BluetoothServices.HANDLER_MSG_SOCKETED: // connected
            	SecuRemote.LOG("Connected with device. Please send req using menu");
            	btConnected = Boolean.valueOf(true);
            	if (SecuRemote.pendingRequest!=999) {
    		    	SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib.prepareRequest(SecuRemote.pendingRequest));			    	    	    	    	
					String out = SecuRemote.lib.getRequestString();
					SecuRemote.LOG("Settings Req (" + SecuRemote.pendingRequest + "):" + out);
					SecuRemote.pendingRead          = SecuRemote.pendingRequest;
            		SecuRemote.pendingRequest = 999;
            	}
            	break;		         
	        case BluetoothServices.HANDLER_MSG_DISCONNECTED: // disconnected
                emailaction = 0;
                SecuRemote.pendingRequest	= 999;
                SecuRemote.pendingRead		= 999;
                btConnected = Boolean.valueOf(false);
            	break;
	    	case BluetoothServices.HANDLER_MSG_EXCEPTION: // connection error
	    		SecuRemote.cancelMostTimers();
	    		emailaction = 0;
	    		pending_set_gatetype = 0;
	    		if ( SecuRemote.pendingRead == 999 && SecuRemote.pendingRequest == 999 ) {
	    			SecuRemote.LOG("Socket exception during close");
	    		}
	    		else {
	                showOKAlertMsg("Exception", msg.obj.toString());	        	    	            	
	    			SecuRemote.pendingRequest   = 999;
	    			SecuRemote.pendingRead      = 999;
	    		}	    		
	    		break; 
	    	case BluetoothServices.HANDLER_MSG_READ: // response read from device
	    		SecuRemote.cancelMostTimers();
	    		SecuRemote.sendDelayedBtKill();	    		
	    		
	    		if (SecuRemote.pendingRead==5) {// used to check if in range
	    			if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
	    				if (isGloableEmailSet) {
	    					isGloableEmailSet = false;
	    					emailaction = 2;
	    	    			sendGurdianEmailRequest("");
	    	    			// keep the pending state of the email request
	    	    			break;
	    				} else {
	    					verifyAdminPasswd(picked_address);
	    				}
	    			} else {
		    			int x,settings_start = 10;	    			
		    			String m2 = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));
		    			try {
			    			x = PairingSetupActivity.getChar(PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start,settings_start+2)),0);
			    			SecuRemote.LOG("Battery Level / Gate Type: " + x);
			    			SecuRemote.set_batt = x;
			    			SecuRemote.set_gatetype = x;
			    			x = PairingSetupActivity.getChar(PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start+2,settings_start+4)),0);
			    			SecuRemote.LOG("Audio: " + x);
			    			SecuRemote.set_audio = x;
			    			
		    				x = PairingSetupActivity.getChar(PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start+4,settings_start+6)),0);
		    				SecuRemote.LOG("AutoLock: " + x);
		    				SecuRemote.set_autolock = x;
		    				
		    				x = PairingSetupActivity.getChar(PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start+6,settings_start+8)),0);
		    				SecuRemote.LOG("Lock Type: " + x);
		    				SecuRemote.set_locktype = x;
		
		    				x = PairingSetupActivity.getChar(PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start+8,settings_start+10)),0);
		    				SecuRemote.LOG("Battery Type: " + x);
		    				SecuRemote.set_batttype = x;				
		    				
		    				x = PairingSetupActivity.getChar(PairingSetupActivity.hexStringToByteArray(m2.substring(settings_start+10,settings_start+12)),0);
		    				SecuRemote.LOG("Power Mode: " + x);
		    				SecuRemote.set_pwrmode = x;				    				
		    			} catch (Exception e) {
		    				SecuRemote.LOG("Error parsing some settings from pairing response.  Expected if this is not a Mortise Lock.");
		    			}

		    			verifyAdminPasswd(picked_address);
	    			}
		    		
	    			SecuRemote.pendingRequest = 999;
	    			SecuRemote.pendingRead    = 999;		 
	    			
	    		} else if ( SecuRemote.pendingRead == 29) {
	    			
	    			if (emailaction == 2) {
		    			
		    			byte[] bEmail = new byte[0]; // stays empty when the reply is too short to hold an email
		    			String m2  = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));
		    			int stat = PairingSetupActivity.getChar(PairingSetupActivity.hexStringToByteArray(m2.substring(6,8)),0);
		    			if ( stat == 0x00 ) {
		    				try {		    					
		    					bEmail = PairingSetupActivity.hexStringToByteArray(m2.substring(10, 88));
		    				} catch ( Exception e) {
		    					SecuRemote.LOG("handleDoorEmailResponse: no email?");
		    				}
		    				email = new String(bEmail).replaceAll( "[^\\d\\w\\.@]", "" ).replaceAll("\u0000", "");
		    				if (email.endsWith("0")) {
		    					email = email.substring(0, email.length()-1);
		    				}
		    				
		    				dlgChamgeEmail();
		    			} else if (stat == 0x11) {
		    				 if (SecuRemote.device_version != null && SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
		    					 showOKAlertMsg("Email Notification", "you are not authorized to access this feature. make sure for this \"user\" email notification feature is turned on.");
		    				 } else {
		    					 showOKAlertMsg("Email Notification", "Invaid email request.");
		    				 }
		    			}
	    			} else if (emailaction == 1) {
	    				String m2  = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));
		    			int stat = PairingSetupActivity.getChar(PairingSetupActivity.hexStringToByteArray(m2.substring(6,8)),0);
		    			if ( stat == 0x00 ) {			    				
		    				showOKAlertMsg("Email Notification", "Email set successfully");
		    				exchangeuserrecordCount();
		    				// keep the pending state of the user record request
		    				break;
		    			} else {
		    				showOKAlertMsg("Email Notification", "Failed to set email.");
		    			}
	    			} else {
	    				String m2  = PairingSetupActivity.padIt(getHexString(msg.obj.toString()));
		    			int stat = PairingSetupActivity.getChar(PairingSetupActivity.hexStringToByteArray(m2.substring(6,8)),0);
		    			if ( stat == 0x00 ) {
		    				email = "";
		    				showOKAlertMsg("Email Notification", "Email disable successfully.");
		    				exchangeuserrecordCount();
		    				// keep the pending state of the user record request
		    				break;
		    			} else {
		    				showOKAlertMsg("Email Notification", "Failed to disable email.");
		    				break;
		    			}
	    			}
	    		} 
	    		else if ( SecuRemote.pendingRead == 27) {
					SecuRemote.cancelMostTimers();
					SecuRemote.sendDelayedBtKill();
					SecuRemote.pendingRequest       = 999;	    			
					SecuRemote.pendingRead          = 999;
	    			String m2 = SecuRemote.padIt(SecuRemote.getHexString(msg.obj.toString()));
	    			int stat = SecuRemote.getChar(SecuRemote.hexStringToByteArray(m2.substring(6,8)),0);
	    			
	    			if ( stat == 0x00 ) {	    				
						SecuRemote.handleUserInfoResponse(m2); 
					}
	    			
	    			SecuRemote.pendingRequest       = 999;
					SecuRemote.pendingRead          = 999;
	    			
				} 
	    		else if ( SecuRemote.pendingRead == 12) {  
	    			handleDiscoveryChangeResult(getHexString(msg.obj.toString()),true);
	    			SecuRemote.pendingRequest       = 999;	    			
	    			SecuRemote.pendingRead          = 999;			
	    		}
	    		else if ( SecuRemote.pendingRead == 13) {   			
	    			handleDiscoveryChangeResult(getHexString(msg.obj.toString()),false);
	    			SecuRemote.pendingRequest       = 999;	    			
	    			SecuRemote.pendingRead          = 999;			
	    		}
	    		else if ( SecuRemote.pendingRead == 18 ) {
	    			SecuRemote.LOG("Debug: received locksettings response: probably gate type");
	    			SecuRemote.pendingRequest       = 999;	    			
	    			SecuRemote.pendingRead          = 999;
	    			if ( pending_set_gatetype > 0) {
	    				SecuRemote.set_gatetype = pending_set_gatetype;
	    				SecuRemote.LOG("Updated SecuRemote.set_gatetype to " + pending_set_gatetype);
	    				Toast.makeText(SecuRemote.currentActivityContext, "Lock Setting Updated", Toast.LENGTH_LONG).show();
	    				pending_set_gatetype = 0;
	    			}
	    			
	    			SecuRemote.LOG("SecuRemote.pendingRead now set to 999");
	    			handleLockSettingsResponse(getHexString(msg.obj.toString()));
	    		}
	    		else {	    			
	    			handleSettingsResponse(getHexString(msg.obj.toString()));	    			
	    		}
				
          		SecuRemote.pendingRequest   = 999;
    			SecuRemote.pendingRead      = 999;
	    		break;
	    	case SecuRemote.TIMEOUT_BTIDLE: // bluetooth kill timer expired
	    		SecuRemote.LOG("Timer Expired: MSG_TYPE_KILLBT");
	    		SecuRemote.cancelMostTimers();
	    		SecuRemote.LOG("BT timeout - disconnecting.  Setting pendingRead/Req 999.");
	    		SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
	    		try {
	    	    	SecuRemote.pendingRequest 	= 999;
	    	        SecuRemote.pendingRead		= 999;
	    		} catch (Exception e) {
	    			;
	    		}
	    		
	            break;
	    	case SecuRemote.TIMEOUT_BTCONN: // timeout contacting device
	    		SecuRemote.cancelMostTimers();
	    		emailaction = 0;
	    		showOKAlertMsg("Error", "Timeout contacting device while trying to setting parameter.");
	    		SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
	    		SecuRemote.pendingRequest 	= 999;
                SecuRemote.pendingRead		= 999;
                
                ((Activity) SecuRemote.locContext).showDialog(SecuRemote.DIALOG_RESET_BT); // SecuRemote's reset-Bluetooth prompt
	    		break;
	    	
	    	case SecuRemote.TIMEOUT_BTOPER: // timeout communicating with device
	    		SecuRemote.cancelMostTimers();
	    		if ( SecuRemote.superDebug ) SecuRemote.LOG("addedit timeout communicating - cancel");
	    		emailaction = 0;
	    		showOKAlertMsg("Error", "Timeout communicating with device");
	    		SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());
	    		SecuRemote.pendingRequest 	= 999;
                SecuRemote.pendingRead		= 999;
	    		((Activity) SecuRemote.locContext).showDialog(SecuRemote.DIALOG_RESET_BT); // SecuRemote's reset-Bluetooth prompt
	    		break;
	    		
    	}
    }
    
    static String getHexString(String data) {
    	String out = "";
    	for ( int i = 0; i < data.length(); i++ )
    		out += Integer.toHexString(data.charAt(i)) + " ";
    	
    	return out;
    }
    
    private void loadscreen() {
    	
    	txtDeviceName.setText(SecuRemote.home_screen_device_alias);
    	
    	String board_ver = SecuRemote.getPreference("version_" + SecuRemote.home_screen_device_mac,mContext);
    	
    	if ( board_ver.startsWith("14.") || board_ver.startsWith("24.")) {
    		srdeviceAdapter = new SRDeviceSettingAdapter(this,srGateSettings);
    		
    		currentArray = srGateSettings;
    	} else
    	
        	if (SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("LIGHT-")) {
            	srdeviceAdapter = new SRDeviceSettingAdapter(this,srLightSettings);
            	currentArray = srLightSettings;
            	
            } else {
            	if (board_ver != null && board_ver.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) {
            		if (SecuRemote.gateway_paired) {
            			srdeviceAdapter = new SRDeviceSettingAdapter(this,Gurdian_garageSettings_gw);
            			currentArray = Gurdian_garageSettings_gw;
            		} else {
            			srdeviceAdapter = new SRDeviceSettingAdapter(this,Gurdian_garageSettings);
            			currentArray = Gurdian_garageSettings;
            		}
            	} else if (SecuRemote.home_screen_device_name != null && ( SecuRemote.home_screen_device_name.startsWith("GARAGE") || SecuRemote.home_screen_device_name.startsWith("DOOR") ) ) {
                	if (SecuRemote.gateway_paired) {
                		srdeviceAdapter = new SRDeviceSettingAdapter(this,srgarageSettings_gw);
                		currentArray  = srgarageSettings_gw;
                	} else {
                		srdeviceAdapter = new SRDeviceSettingAdapter(this,srgarageSettings);
                		currentArray  = srgarageSettings;
                	}            	
                }  
            	
            }
        	if (srdeviceAdapter != null) {
        		listOfDeviceSettings.setAdapter(srdeviceAdapter);
        	}
    	
    }



	 @Override
		protected void onResume() {
			super.onResume();
			SecuRemote.currentActivity = SettingsActivity.class;
			SecuRemote.currentActivityContext = this;
			isSettingActivityRunning = true;
		}

		@Override
		protected void onStop() {
			isSettingActivityRunning = false;
			super.onStop();
		}

		@Override
		protected void onDestroy() {
			isSettingActivityRunning = false;
			srdeviceAdapter = null;
			super.onDestroy();
		}									

	private void openUserPinDialog() {
    	final Dialog dlg = new Dialog(mContext);
        dlg.setContentView(R.layout.dlg_enter_admin_password);
        dlg.setTitle("USER PIN");

        dlg.setCancelable(true);

		((TextView) dlg.findViewById(R.id.blah1)).setText("Default User PIN: 1234. Change the default to your own secure PIN (at least four alphanumeric characters long).");

		((TextView) dlg.findViewById(R.id.blah2)).setText("Enter User PIN");

        Button b1 = (Button)dlg.findViewById(R.id.btnOK);

        b1.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	                	
            	dlg.dismiss();
            	EditText et  = (EditText)dlg.findViewById(R.id.txtAdminPasswd);
                if ( et != null ) {
                	String entered_passwd = et.getText().toString();
                	
                		if (entered_passwd.trim().equals(SecuRemote.user_passwd)) {
                			Intent i = new Intent(SettingsActivity.this, BTUserPinSetting.class); 
                			
    			    		startActivity(i);	
    			    		                    		
                		}
                		else {
                			Utils.alertDialog(mContext, "Wrong User PIN for device!");
                		}
                }                    
            }
        });

        dlg.show();
	}
}
