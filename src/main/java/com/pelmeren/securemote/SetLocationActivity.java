/*
 * Lets the user record the current device's location, choose its operating mode and switch status
 * monitoring on or off, all through dialogs opened from this screen. Setting a location first
 * tries GPS with a timed progress dialog; if no fix arrives, lochandler shows a message whose Ok
 * button starts a network-provider lookup with its own 90-second timeout. Either kind of fix ends
 * in SaveLocationInDB, which stores the coordinates through LocationService.locationAdapter and
 * registers a geofence. The fields isNoGPs, isenablegps and lManager carry state between these
 * callbacks, and SecuRemote's static fields supply the device name, MAC and current context.
 */
package com.pelmeren.securemote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.geofence.MainGeofence;

import java.util.Enumeration;
import java.util.Hashtable;

public class SetLocationActivity extends FragmentActivity implements IGPSActivity{
	
	/**
	 * Values for Message.what posted to lochandler as timeouts: the first ends a GPS attempt, the
	 * second ends a network-provider attempt.
	 */
	static final int GPS_NOTIFY_CLIENT = 1;
	static final int MSG_NW_NOTIFY = 2;
	/**
	 * Managed dialog IDs used with showDialog and dismissDialog and switched on in onCreateDialog;
	 * both kinds are stored in the one progressDialog field.
	 */
	static final int DIALOG_PROGRESS_LOCATION = 45;
	static final int DIALOG_PROGRESS_NET_LOCATION = 46;
	TextView status_monitoring = null,op_mode= null;
	Button btnSetLoc = null, btnsetmode = null,btnsetalert = null;
	ProgressDialog progressDialog = null;
	GPS gps = null;
	/**
	 * Assigned in getNetworkLocation and read by lochandler and nwlistener to unregister
	 * nwlistener; settingLocation declares its own local LocationManager instead.
	 */
	LocationManager lManager; // Location Manager
	static Location location;
	boolean isNWrunning = false;
	MainGeofence maingeofence;
	/**
	 * Set true when the GPS timeout fires, so the Ok button in displayMessage falls back to a
	 * network lookup rather than finishing the activity.
	 */
	boolean isNoGPs = false;
	/**
	 * Set true when the user picks Enable GPS, and read after returning from the location settings
	 * screen in the ten- and eleven-character provider cases.
	 */
	boolean isenablegps = false;
	static double latitude = 0F;
	static double longitude = 0F;
	TextView txtTitle, txtsettingdetail;
	RadioButton radioGenderButton = null;
	String alertStatus = null;
	

	/**
	 * Shared by setOperationMode and showalertfeature; each dialog reassigns it when opened, and
	 * each Ok handler reads the field, so it refers to the group of the dialog opened most
	 * recently.
	 */
	private RadioGroup radioGroupId;
    private RadioButton radioModeButton;
	@Override
	public void onCreate(Bundle savedInstanceState){
		
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.dialog_sr_gateway);
		txtTitle = (TextView) findViewById(R.id.gw_setting);
		txtsettingdetail = (TextView) findViewById(R.id.setting_detail);
		// Publishes this activity as the global current context; getNetworkLocation, the custom
		// dialogs and showOKAlertMsg all build on SecuRemote.currentActivityContext.
		SecuRemote.currentActivity = SetLocationActivity.class;
		SecuRemote.currentActivityContext = this;
		status_monitoring = (TextView)findViewById(R.id.status_monitoring);
		op_mode = (TextView)findViewById(R.id.txtoptmode); 

		LocationService.locationAdapter.deviceState(SecuRemote.home_screen_device_name);
		btnsetalert= (Button)findViewById(R.id.btnsetalert);	
		
		/**Geofence Feature **/
		maingeofence = new MainGeofence(this);
		btnSetLoc = (Button)findViewById(R.id.btnSetLocation);
		btnSetLoc.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				alert();
			}
		});
		
		
		// A null mode or any value other than "Direct" (case ignored) is shown as Online.
		if(SecuRemote.operating_mode!=null && SecuRemote.operating_mode.equalsIgnoreCase("Direct"))
		{
			op_mode.setText("Current Operating Mode : Direct");
			
		}else {
			op_mode.setText("Current Operating Mode : Online");
		}
		btnsetmode= (Button)findViewById(R.id.btnsetoptmode);
		
		
		btnsetmode.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				setOperationMode();
			}
		});
		
		alertStatus = LocationService.locationAdapter.isAlertEnable(SecuRemote.home_screen_device_name);
		// With no stored location the status reads Disabled and the alert button stays disabled
		// until SaveLocationInDB enables it; otherwise a null or "false" alert flag also reads
		// Disabled.
		Location temploc = LocationService.locationAdapter.getLocation(SecuRemote.home_screen_device_name);
		if (temploc == null) { //not set location yet
			status_monitoring.setText("Status Monitoring : Disabled");
			btnsetalert.setEnabled(false);
		} else {
		
			if ((alertStatus == null) || (alertStatus.equalsIgnoreCase("false"))) {
				status_monitoring.setText("Status Monitoring : Disabled");
			} else {
				status_monitoring.setText("Status Monitoring : Enabled");
			}
		}
		
		
		btnsetalert.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				showalertfeature();
			}
		});
		
		// Devices whose name starts with "RAS" get a location-only screen: the operating-mode and
		// status-monitoring controls are hidden.
		if(SecuRemote.home_screen_device_name!= null && SecuRemote.home_screen_device_name.startsWith("RAS")){
			txtTitle.setText("Set Location");
			txtsettingdetail.setText("");
			txtsettingdetail.setText("Securemote will use your current location so it can automate some Smart features when your Location Service is ON.");
			btnsetmode.setVisibility(View.GONE);
			op_mode.setVisibility(View.GONE);
			btnsetalert.setVisibility(View.GONE);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restores the global current-activity reference, since another activity may have replaced
		// it while this one was in the background.
		SecuRemote.currentActivity = SetLocationActivity.class;
		SecuRemote.currentActivityContext = this;
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case DIALOG_PROGRESS_LOCATION:
			// Display Progress Dialog
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please wait while getting\n" +
					"current location data, this may\n" +
					"take up to 25 seconds");
			dialog = progressDialog;
			break;
		case DIALOG_PROGRESS_NET_LOCATION:
			// Display Progress Dialog
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("Please wait while getting\n" +
					"current location data, this may\n" +
					"take up to 90 seconds.");
			dialog = progressDialog;
			break;
		default:
			break;
		}
		return dialog;
	}
	
	/**
	 * When GPS is off, asks the user to open the location settings and continues in
	 * onActivityResult; when it is on, starts a GPS object, shows the GPS progress dialog and
	 * posts a GPS_NOTIFY_CLIENT timeout to lochandler. The result then comes either through
	 * locationChanged or through that timeout.
	 */
	public void settingLocation() {
		LocationManager lManager =      
                 (LocationManager)getSystemService(Context.LOCATION_SERVICE);  
		boolean isGPSEnabled = lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);  
		
		if(!isGPSEnabled) {
			 AlertDialog.Builder alertDialog = new AlertDialog.Builder(SetLocationActivity.this);

		        // Setting Dialog Title
		        alertDialog.setTitle("Set Location");
		        // Setting Dialog Message
		        if(SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("RAS")){
		        	 alertDialog.setMessage("Securemote will use your current location so it can automate some Smart features, please enable GPS so SR app can get current location.");
		        }else
		        alertDialog.setMessage("In order to alert user if door is left open when leaving house, SR app requires setting location. Please enable GPS so SR app can get current location to monitor door status and alert user when leaving house.");       

		        // On pressing Settings button
		        alertDialog.setPositiveButton("Enable GPS", new DialogInterface.OnClickListener() {

		                    public void onClick(DialogInterface dialog,int which) { 
		                    	isenablegps = true;
		                Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);  
		                // Request code 5 is the value onActivityResult checks to resume the flow
		                // after the settings screen.
		                startActivityForResult(intent,5);
		            }
		        });
		        // on pressing cancel button
		        alertDialog.setNegativeButton("Cancel",  
		        new DialogInterface.OnClickListener() {  
		            public void onClick(DialogInterface dialog, int which) {  
		            dialog.cancel(); 
		            isenablegps = false;
		            }
		        });
		        
		        try {
		            alertDialog.show();
		        } catch (Exception e) {
		            SecuRemote.LOG("pairing discovery dialog");
		        }         
           
		 } else {
			   gps = new GPS(SetLocationActivity.this); 
			   SecuRemote.LOG("Will location udpate status");
	    	   Message timeout = Message.obtain();
	    	   try{
	    	   SetLocationActivity.this.showDialog(SetLocationActivity.DIALOG_PROGRESS_LOCATION);
	    	   }catch(Exception ex){
					SecuRemote.LOG("Window token Exception");		
					}
	    	   timeout.what  = GPS_NOTIFY_CLIENT;
	    	   // 22000 ms, that is 22 seconds, after which lochandler stops GPS and reports
	    	   // failure unless locationChanged has removed the message first.
	    	   Long delayMillis = 22000L;
				if(lochandler !=null)
					lochandler.sendMessageDelayed(timeout, delayMillis);
		 }
	}
	
	public void shownetworknotification(String title, String msg){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(SetLocationActivity.this);

        // Setting Dialog Title
        alertDialog.setTitle(title);     
        alertDialog.setMessage(msg);       
        
        // on pressing ok button
        alertDialog.setPositiveButton("Ok",  
        new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {  
            dialog.cancel();          
            }
        });
        
        try {
            alertDialog.show();
        } catch (Exception e) {
            SecuRemote.LOG("pairing discovery dialog");
        } 
		
	}
	
	/**
	 * The Ok button either chains into the network fallback, when isNoGPs is set, or finishes the
	 * activity. Clearing isNoGPs before calling getNetworkLocation keeps a later Ok press from
	 * starting a second lookup.
	 */
	public void displayMessage(String title, String msg){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(SetLocationActivity.this);

        // Setting Dialog Title
        alertDialog.setTitle(title);     
        alertDialog.setMessage(msg);       
        
        // on pressing ok button: fall back to network location after a GPS failure
        alertDialog.setPositiveButton("Ok",  
        new DialogInterface.OnClickListener() {  
            public void onClick(DialogInterface dialog, int which) {     
            	dialog.cancel();
            	if(isNoGPs)
            	{
            		isNoGPs = false;
            		getNetworkLocation();
            	}else{
            		finish();
            	}
            					
            }
        });
        
        try {
            alertDialog.show();
        } catch (Exception e) {
            SecuRemote.LOG("pairing discovery dialog");
        } 
		
	}
	
	/**
	 * Receives the delayed timeout messages. A message only arrives here if the matching success
	 * path, locationChanged or nwlistener, has not removed it first.
	 */
	Handler lochandler = new Handler(){
		public void handleMessage(Message msg){
			switch(msg.what)
			{
				case GPS_NOTIFY_CLIENT:
					// Stops GPS updates so a late fix cannot save a location after failure has
					// been reported.
					if (gps != null && gps.isRunning()) {
	    	    		gps.stopGPS();  	    		
	    	    	}
	    	
					SecuRemote.LOG("isGPS notify");
					// Marks the GPS failure, so that pressing Ok on the message below calls
					// getNetworkLocation.
					isNoGPs = true;
					try{
						SetLocationActivity.this.dismissDialog(SetLocationActivity.DIALOG_PROGRESS_LOCATION);
					}catch(IllegalArgumentException ex)
					{
						// dialog was not shown
					} catch (Exception e) {
						// ignored
					}
				
					if(SecuRemote.home_screen_device_name!= null && SecuRemote.home_screen_device_name.startsWith("RAS")){
						displayMessage("Set Location","Cannot get location using GPS. Please try again using menu option Settings->Set Location");
					}else
				displayMessage("Set Location","Cannot get location using GPS. Please try again using menu option Settings->SR Gateway->Set Location.");
				break;
				
				case MSG_NW_NOTIFY:
					try {
						
						// Clearing the flag here makes the Ok press on the following message
						// finish the activity instead of starting another network lookup.
						if(isNoGPs){
							isNoGPs = false;
							}
						if (lManager != null || isNWrunning) {
							lManager.removeUpdates(nwlistener);
						}
					} catch (NullPointerException e) {
						// ignored
					} catch (Exception ex) {
						// ignored
					}
					try{
						SetLocationActivity.this.dismissDialog(SetLocationActivity.DIALOG_PROGRESS_NET_LOCATION);
					}catch(IllegalArgumentException ex)
					{
						// dialog was not shown
					} catch (Exception e) {
						// ignored
					}
					if(SecuRemote.home_screen_device_name!= null && SecuRemote.home_screen_device_name.startsWith("RAS")){
					displayMessage("Set Location","Cannot get location using Network. Please try again using menu option Settings->Set Location->Set Location.");
					}else
						displayMessage("Location","Cannot get current location using Network. Please try again using menu option Settings->SR Gateway->Set Location.");
					break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
/**
 * Uses the global current context, not this activity, to get the LocationManager. If both
 * providers are off, only a warning is shown. If the network provider is on, the MSG_NW_NOTIFY
 * timeout is posted, nwlistener is registered and the network progress dialog is shown. GPS
 * enabled with network disabled passes the first test but starts nothing.
 */
public void getNetworkLocation(){

	lManager =      
        (LocationManager)SecuRemote.currentActivityContext.getSystemService(Context.LOCATION_SERVICE); 
	
	boolean isGPSEnabled = false;
	try {
		isGPSEnabled = lManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	} catch (Exception ex) {
	    // A failure while checking GPS leaves isGPSEnabled false, so the decision rests on the
	    // network provider alone.
	    SecuRemote.LOG("GPS Exception from getLocation() : " + ex.getMessage());
	}
	
	boolean isNetworkEnabled = lManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);          
	if(!isGPSEnabled && !isNetworkEnabled)
	{ 
		shownetworknotification("Warning: Location Services Disabled","To enable Door Left Open alert and to use Status Monitoring with SR Gateway you must enable Location Services for SecuRemote through Android settings: Settings > Location and Security.\n Registered SR Gateway users can set Location from Devices Settings > SR Gateway > Set Location");
	}else{
		if(isNetworkEnabled){
			if(lManager!=null){
				SecuRemote.LOG("pairing setup called network provider");
				
				Message timeout = Message.obtain();
				// The 90-second timeout is queued before updates are requested, so even a fix that
				// arrives at once finds a message to remove.
				timeout.what = MSG_NW_NOTIFY;
				SecuRemote.LOG("set 90 second timer to receive update");
				Long delayMillis = 90000L;
				if(lochandler !=null)
					lochandler.sendMessageDelayed(timeout, delayMillis);
				
				// A minimum time and distance of 0 asks for updates as often as the provider gives
				// them; the listener unregisters itself after the first one.
				lManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0,0, nwlistener);
				showDialog(SetLocationActivity.DIALOG_PROGRESS_NET_LOCATION);
			}
		}
	}	
}

/**
 * Handles the first network fix: it unregisters itself, cancels the pending MSG_NW_NOTIFY timeout,
 * closes the progress dialog and saves the coordinates. Later fixes are not wanted.
 */
LocationListener nwlistener = new LocationListener() {
public void onLocationChanged(Location loc)
{
	SecuRemote.LOG("network location in pairing in setlocation");
	SecuRemote.LOG("loc.getlatitude() "+loc.getLatitude());
	SecuRemote.LOG("loc.getLongitude() "+loc.getLongitude());
	isNWrunning = false;
	isNoGPs = false;
	try {
		if (lManager == null) {
			// Gets the manager again if the field is null, because removeUpdates needs the same
			// LocationManager service that registered this listener.
			lManager = (LocationManager)SecuRemote.currentActivityContext.getSystemService(Context.LOCATION_SERVICE);  
		}
		if (lManager != null) {
			lManager.removeUpdates(this);
			SecuRemote.LOG("listener in network removed");
			
		}
	} catch (NullPointerException e) {
		// ignored
	} catch (Exception ex) {
		// ignored
	}	
	if(lochandler != null){
		if(lochandler.hasMessages(MSG_NW_NOTIFY)){
			lochandler.removeMessages(MSG_NW_NOTIFY);
			
		}
	}
	try{
		SetLocationActivity.this.dismissDialog(SetLocationActivity.DIALOG_PROGRESS_NET_LOCATION);
	}catch(IllegalArgumentException ex)
	{
		// dialog was not shown
	} catch (Exception e) {
		// ignored
	}	
	
	if(loc!=null){

		SaveLocationInDB(loc.getLatitude(), loc.getLongitude());
	}
}

@Override
public void onProviderDisabled(String provider) {

}

@Override
public void onProviderEnabled(String provider) {

}

@Override
public void onStatusChanged(String provider,
  int status, Bundle extras) {
}

}; 


/**
 * Treats a latitude or longitude of exactly 0 as no fix. For example (0, 12.5) ends in the
 * Location Error message, and nothing is stored.
 */
public void SaveLocationInDB(double latitude, double longitude){
	
	// store it in local data base.
	if (latitude != 0 && longitude != 0) { // setting location for device.
        		SecuRemote.LOG("latitude , longitude , device name :->"+latitude+","+longitude+","+SecuRemote.home_screen_device_name);
        		LocationService.locationAdapter.open();
				// The MAC lookup decides between inserting and updating: an empty result inserts a
				// new row and registers a geofence; any other result updates the row and
				// re-registers the geofence.
				String mac = LocationService.locationAdapter.get_mac_addr(SecuRemote.home_screen_device_name);
				LocationService.locationAdapter.close();
				if (mac.equalsIgnoreCase("")) {
					SecuRemote.LOG("Insert location to db in setLocation " + SecuRemote.home_screen_device_name);
					LocationService.locationAdapter.open();
					LocationService.locationAdapter.insertLocation(String.valueOf(latitude),
							String.valueOf(longitude), SecuRemote.home_screen_device_name, SecuRemote.home_screen_device_mac);
					LocationService.locationAdapter.close();
					
					maingeofence.registerGeofence(latitude, longitude, SecuRemote.home_screen_device_name);
				} else {
					// update location
					SecuRemote.LOG("update Location for "+mac);
					// An existing geofence is removed before the row is updated and the geofence
					// registered again, so the device keeps only the fence at the new coordinates.
					if (LocationDBAdapter.isProximityAdded(SecuRemote.home_screen_device_name)) {
					maingeofence.removeGeofence(SecuRemote.home_screen_device_name);
					SecuRemote.LOG("proximity removed in setLocation section for "+SecuRemote.home_screen_device_name);
					}
					LocationService.locationAdapter.open();
					LocationService.locationAdapter.updateLocation(String.valueOf(latitude),String.valueOf(longitude),SecuRemote.home_screen_device_name);
					LocationService.locationAdapter.close();
					maingeofence.registerGeofence(latitude, longitude, SecuRemote.home_screen_device_name);
                	SecuRemote.LOG("updated proximity added to OS in setLocation section");
				}
				// For "RAS" devices the location service is started with isEnterFirst set, and
				// SecuRemote.BDA is stored in LocationService.bdahas under the trimmed device
				// name, creating the table when it is null or empty.
				if(SecuRemote.home_screen_device_name!= null && SecuRemote.home_screen_device_name.startsWith("RAS")){
					
					SecuRemote.LOG("SetLocation Before true SecuRemote.isEnterFirst == "+SecuRemote.isEnterFirst);
					SecuRemote.isEnterFirst = true;
					SecuRemote.startLocationService();
					SecuRemote.LOG("SetLocation after true startLocationService SecuRemote.isEnterFirst == "+SecuRemote.isEnterFirst);
					if(LocationService.bdahas!= null && LocationService.bdahas.size()>0)
					{
						if(LocationService.bdahas.containsKey(SecuRemote.home_screen_device_name))
							LocationService.bdahas.remove(SecuRemote.home_screen_device_name);
						LocationService.bdahas.put(SecuRemote.home_screen_device_name.trim(), SecuRemote.BDA);	
					}else{
						LocationService.bdahas = new Hashtable<String,PelmerenDeviceActor>();
						LocationService.bdahas.put(SecuRemote.home_screen_device_name.trim(), SecuRemote.BDA);
					}
				}
				
				//will show custom alert
				if(SecuRemote.home_screen_device_name!= null && SecuRemote.home_screen_device_name.startsWith("RAS")){
					showOKAlertMsg("SecuRemote", "Device Location is set successfully. Auto connect feature is enable.");
		        }
				else
		        showOKAlertMsg("SecuRemote", "Device Location is set successfully. Status Monitoring and Open Door notification alerts are enabled.");
				// Only devices starting with neither "RAS" nor "SAF" get status monitoring
				// switched on automatically; the stored flag is "true", the string that the status
				// check below and onCreate compare against.
				if(SecuRemote.home_screen_device_name != null && (!SecuRemote.home_screen_device_name.startsWith("RAS") && !SecuRemote.home_screen_device_name.startsWith("SAF")))
				{	
				    btnsetalert.setEnabled(true);
					LocationService.locationAdapter.open();
					LocationService.locationAdapter.setAlertStatus(SecuRemote.home_screen_device_name, "true");
					LocationService.locationAdapter.close();
				}
				// Reads the flag back from the adapter so the label shows what was stored, not
				// what was assumed.
				String storedAlert = LocationService.locationAdapter.isAlertEnable(SecuRemote.home_screen_device_name);
				if ((storedAlert == null) || (storedAlert.equalsIgnoreCase("false"))) {
					status_monitoring.setText("Status Monitoring : Disabled");
				} else {
					status_monitoring.setText("Status Monitoring : Enabled");
				}
        }else {
      	showOKAlertMsg("Location Error", "Location is not set.");
      	SecuRemote.LOG("SettingLocation(): Sorry! We can not get your device location..");
      }
}


/**
 * Confirmation dialog shown before a location lookup; only its OK button calls settingLocation,
 * and Cancel just closes it.
 */
public void alert()
{
	 final Dialog dlg = new Dialog(SecuRemote.currentActivityContext); 
	 dlg.setContentView(R.layout.dialog_set_location);
	 dlg.setTitle("Set Location");
	 
	 Button btnOK = (Button)dlg.findViewById(R.id.setLocationOk);
	 Button btnCancel = (Button)dlg.findViewById(R.id.setLocationCancel);
	 
	 btnOK.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				dlg.dismiss();
				settingLocation();
				
			}
		});
		
		btnCancel.setOnClickListener(new OnClickListener(){
			public void onClick(View v)
			{
				dlg.dismiss();
								
			}
		});
	 dlg.show();
}

/**
 * Pre-selects the radio button matching the current mode. OK stores the choice both in
 * SecuRemote.operating_mode and in a preference keyed by "operating_mode" plus the device MAC, so
 * each device keeps its own mode.
 */
public void setOperationMode()
{
	final Dialog dlg = new Dialog(SecuRemote.currentActivityContext); 
	dlg.setContentView(R.layout.set_operation_mode);
	dlg.setTitle("Set Operating Mode");
	
	radioGroupId = (RadioGroup)dlg.findViewById(R.id.radiomode);
	 
        RadioButton rd = (RadioButton)dlg.findViewById(R.id.radiodirect);
        RadioButton rd1 = (RadioButton)dlg.findViewById(R.id.radioonline);
        if(SecuRemote.operating_mode!=null && SecuRemote.operating_mode.equalsIgnoreCase("Direct"))
        {
        	rd.setChecked(true);
        }else
        {
        	rd1.setChecked(true);
        }
	
	Button btnOK = (Button)dlg.findViewById(R.id.btnsavemode);
	Button btnCancel = (Button)dlg.findViewById(R.id.btncancelmode);
	
	btnOK.setOnClickListener(new OnClickListener(){
		public void onClick(View v)
		{
			
			dlg.dismiss();
			
			int selectedOption = radioGroupId.getCheckedRadioButtonId();

			radioGenderButton = (RadioButton) dlg.findViewById(selectedOption);
			// Decided by the checked button's label: "direct" in any letter case selects Direct,
			// and any other label selects Online.
			if(radioGenderButton.getText().toString().equalsIgnoreCase("direct"))
			{
				SecuRemote.operating_mode = "direct";
				SecuRemote.savePreference("operating_mode"+SecuRemote.home_screen_device_mac, "direct",SecuRemote.currentActivityContext);
				SecuRemote.savePreferences(SecuRemote.currentActivityContext);
				op_mode.setText("Current Operating Mode : Direct");
			}else{
				SecuRemote.operating_mode = "online";
				SecuRemote.savePreference("operating_mode"+SecuRemote.home_screen_device_mac, "online",SecuRemote.currentActivityContext);
				SecuRemote.savePreferences(SecuRemote.currentActivityContext);
				
				//set operating mode
				SecuRemote.operating_mode = SecuRemote.getPreference("operating_mode"+SecuRemote.home_screen_device_mac,SecuRemote.currentActivityContext);
				op_mode.setText("Current Operating Mode : Online");
			}
			
				
		}
	});
	
	btnCancel.setOnClickListener(new OnClickListener(){
		public void onClick(View v)
		{
			dlg.dismiss();
							
		}
	});
	
	 dlg.show();
}
/**
 * Lets the user turn status monitoring on or off. The choice is written as the string "true" or
 * "false" through locationAdapter, the same values onCreate and SaveLocationInDB read to set the
 * status label.
 */
public void showalertfeature()
{
	final Dialog dlg = new Dialog(SecuRemote.currentActivityContext); 
	dlg.setContentView(R.layout.alertnotificationdlg);
	dlg.setTitle("Status Monitoring");
	
	radioGroupId = (RadioGroup)dlg.findViewById(R.id.radioalertmode);
	
	Button btnOK = (Button)dlg.findViewById(R.id.btnsavealert);
	Button btnCancel = (Button)dlg.findViewById(R.id.btncancelalert);
	
	btnOK.setOnClickListener(new OnClickListener(){
		public void onClick(View v)
		{
			
			dlg.dismiss();
			
			int selectedOption = radioGroupId.getCheckedRadioButtonId();

			radioGenderButton = (RadioButton) dlg.findViewById(selectedOption);
			// A checked button labelled "Enable" (case ignored) stores "true"; any other checked
			// button stores "false".
			if(radioGenderButton.getText().toString().equalsIgnoreCase("Enable"))
			{
				LocationService.locationAdapter.open();
				LocationService.locationAdapter.setAlertStatus(SecuRemote.home_screen_device_name, "true");
				LocationService.locationAdapter.close();
				status_monitoring.setText("Status Monitoring : Enabled");				
			}
			else{
					LocationService.locationAdapter.open();
					LocationService.locationAdapter.setAlertStatus(SecuRemote.home_screen_device_name, "false");
					LocationService.locationAdapter.close();	
					status_monitoring.setText("Status Monitoring : Disabled");
				}
				
		}
	});
	
	btnCancel.setOnClickListener(new OnClickListener(){
		public void onClick(View v)
		{
			dlg.dismiss();
							
		}
	});
	
	 dlg.show();
}

/**
 * Static, so it shows on whatever activity SecuRemote.currentActivityContext holds. Nothing is
 * shown while that activity is finishing, because a dialog needs a live window.
 */
public static void showOKAlertMsg(String title, String msg) {
	if(!SecuRemote.currentActivityContext.isFinishing())
	{
		//show dialog box
		AlertDialog.Builder dialogBuilder = new 
			AlertDialog.Builder(SecuRemote.currentActivityContext);
		
		dialogBuilder.setNeutralButton("Ok", new 
				DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which){
				dialog.dismiss();
			}
		});
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);
		dialogBuilder.show();
	}
}


/**
 * IGPSActivity callback for a GPS fix: it closes the GPS progress dialog and removes the pending
 * GPS_NOTIFY_CLIENT timeout before saving, so the failure message cannot follow a success.
 */
@Override
    public void locationChanged(double result_latitude, double result_longitude) { // will call when gps location found.
    	
    	SecuRemote.LOG("Main-Longitude: "+result_longitude);
    	SecuRemote.LOG("Main-Latitude: "+result_latitude);
    	
    	try{
    		SetLocationActivity.this.dismissDialog(SetLocationActivity.DIALOG_PROGRESS_LOCATION);
    	}catch(IllegalArgumentException ex)
    	{
    		// dialog was not shown
    	} catch (Exception e) {
    		// ignored
    	}
    	if(lochandler != null){
    		if(lochandler.hasMessages(GPS_NOTIFY_CLIENT)){
    			lochandler.removeMessages(GPS_NOTIFY_CLIENT);
    			
    		}
    	}
		SaveLocationInDB(result_latitude, result_longitude);
    }

/**
 * DialogFragment that shows whatever Dialog was given to setDialog. onCreateDialog returns mDialog
 * as it is, so setDialog has to be called before the fragment is shown.
 */
public static class ErrorDialogFragment extends DialogFragment {
	private Dialog mDialog = null;

	public ErrorDialogFragment(){
		super();
	}

	public void setDialog(Dialog dialog) {
		mDialog = dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return mDialog;
	}
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	// returning from the location source settings screen
	if(requestCode== 5 && resultCode == 0){
		// 0 is Activity.RESULT_CANCELED, the result when the user leaves the settings screen with
		// Back. The allowed-providers setting is then read to see which location sources the user
		// has turned on.
		String provider = android.provider.Settings.Secure.getString(getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
		if(provider!=null){
			// Chosen by the length of the providers string. Empty means location is off, so only a
			// notice is shown. Length 3 starts GPS with a 25-second timeout. Length 7 goes
			// straight to network. Lengths 10 and 11 decide by content. Any other length, or a
			// null string, does nothing.
			switch (provider.length()) {
			case 0:
				shownetworknotification("Location", "Location is not set for region monitoring. Enable your location service.");

				break;
		
			case 3:
				gps = new GPS(SetLocationActivity.this); 
				isenablegps = false;
				SecuRemote.LOG("GPS location status");
				try{
					SetLocationActivity.this.showDialog(SetLocationActivity.DIALOG_PROGRESS_LOCATION);
		    	   }catch(Exception ex){
						SecuRemote.LOG("Window token Exception");		
						}
				Message timeout = Message.obtain();
				timeout.what = GPS_NOTIFY_CLIENT;
				Long delayMillis = 25000L;
					if(lochandler !=null)
					lochandler.sendMessageDelayed(timeout, delayMillis);
				
				break;
				
			case 7:
					getNetworkLocation();
					break;
				
			case 10:
			case 11:
				
				// In the ten- and eleven-character case, network is tried when it is listed, and
				// otherwise GPS is tried when it is listed.
				if(!isenablegps && provider.contains("network")|| provider.contains("Network")){
					getNetworkLocation();
				}
				else if(provider.contains("gps")|| provider.contains("GPS")){
					isenablegps = false;
					gps = new GPS(SetLocationActivity.this); 
					SecuRemote.LOG("Will location udpate status");
					 Message timeout1 = Message.obtain();
					 try{
						 SetLocationActivity.this.showDialog(SetLocationActivity.DIALOG_PROGRESS_LOCATION);
					 }catch(Exception ex){
							SecuRemote.LOG("Window token Exception");		
							}
					 timeout1.what  = GPS_NOTIFY_CLIENT;
					 SecuRemote.LOG("Setting Timer: MSG_NOTIFY_CLIENT (10 min)");
					 // 20000 - 5000 = 15000 ms, so this GPS attempt times out after 15 seconds.
					 Long delayMillis1 = (20000L - 5000L);
					if(lochandler !=null)
						lochandler.sendMessageDelayed(timeout1, delayMillis1);
				}
				
					break;
			}
		}
		}

}
/**
 * Every touch-down while any device in Utils' connected table reports isConnected restarts the
 * shared ConnectionTimer. The event is always passed on to super, so views still receive the
 * touch.
 */
@Override
public boolean dispatchTouchEvent(MotionEvent event) {
	int eventaction = event.getAction();
	switch (eventaction) {
	case MotionEvent.ACTION_DOWN:
		
		SecuRemote.LOG("CameraFullScreen On touch called.");
		boolean isanyconnected = false;
	       if(Utils.getHashconnectedbda()!= null && Utils.getHashconnectedbda().size()>0)
	       {
	    	   // Stops at the first connected device; one is enough to restart the timer.
	    	   for (Enumeration e = Utils.getHashconnectedbda().keys(); e.hasMoreElements() ;) {
	                Object obj = e.nextElement();
	                final PelmerenDeviceActor dev = (PelmerenDeviceActor)(Utils.getHashconnectedbda().get(obj));
	                if(dev.isConnected())
	                {
	                	isanyconnected = true;
	       			 	break;
	                }
	           }
	       }
		
		if(isanyconnected){
			if(Utils.getTimer() != null)
				
			Utils.getTimer().cancel();
		
			// Replaces the cancelled timer with a fresh 20000 ms countdown that ticks every 1000
			// ms, and stores it in Utils so the next touch can cancel it.
			CountDownTimer countDownTimer = new ConnectionTimer(SecuRemote.locContext, 20000,1000).start(); 
			Utils.setTimer(countDownTimer); //set the timer
		}
			
			break;
		}
		return super.dispatchTouchEvent(event);
	}

}
