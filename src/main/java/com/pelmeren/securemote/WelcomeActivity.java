/*
 * Collects a device serial number and a display name, checks them as the user types, and sends the
 * serial down one of two pairing paths. Serials starting with RAS or SAF are stored through the
 * application's database helper and returned to the caller as a Bluetooth low energy device. Other
 * accepted prefixes first need a phone number, taken from the SIM, from saved preferences or from
 * a dialog, and then either return at once or go through PairingDiscoveryActivity. This activity
 * reads and writes much shared state in static fields of SecuRemote, such as the phone number, the
 * device type and the exit flags. The result stays RESULT_CANCELED unless a pairing path finishes
 * with RESULT_OK. The QR scan, the Bluetooth enable request and the discovery screen all report
 * back through onActivityResult.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import com.google.zxing.client.android.CaptureActivity;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Locale;

public class WelcomeActivity extends Activity {
	
	Context mContext;
	TextView mTitle;
	Button btnsave,btncancle,btnscanserial;
	EditText edtserial,edtlogical;
	/**
	 * Last five key-up codes, oldest first, shifted on each onKeyUp to spot the volume key
	 * sequence.
	 */
	int keycodes[] =  new int[5];
	private ImageView imgQrcode;
	  private BleDbHelper dbhelper;
	    
	    private SharedPreferences sharedPreferences;
	    private securemoteapp appStorage;
	
	/**
	 * Request code for PairingDiscoveryActivity; getNumber passes the literal 7, which equals this
	 * value, so onActivityResult forwards that screen's result.
	 */
	static final int REQUEST_PAIRING_DISCOVERY = 7;
	/**
	 * Display name sent with the serial; filled from the name field, or from the trimmed serial
	 * when that field is blank.
	 */
	String dblogicalName = "";
	
	void showOKAlertMsg(String title, String msg) {
	    
	    showOKAlertMsg(title, msg, false);
	}
	    /**
	     * Shows a one-button dialog; when xfinish is true the activity also finishes after Ok, and
	     * a failure to show the dialog is only logged.
	     */
	    void showOKAlertMsg(String title, String msg, Boolean xfinish) {
	// Copied into a final local so the anonymous click listener can read it.
	final Boolean bdoFinish = xfinish;
	AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
    public void onClick(DialogInterface dialog, int which) {
    dialog.dismiss();
    if(bdoFinish)
    	finish();
    }
});
	    
	    dialogBuilder.setTitle(title);
	    dialogBuilder.setMessage(msg);
	    try {
	       dialogBuilder.show();
	   } catch (Exception e) {
	       // In case the activity is shutdown before the dialog.
	       SecuRemote.LOG("OOPS: I can't show a showOKAlertMsg dialog: "+e.getMessage());
	   }
	}
	    /**
	     * Checks the serial's prefix before asking for a phone number: a 16-character RAS serial
	     * is left alone, a non-empty serial starting with FWSL, GARAGE, STRIKE, GATE, DOOR or
	     * LIGHT is stored as SecuRemote.classic_serialNumber and passed to getNumber, and anything
	     * else gets an error dialog. For example "GARAGE-1A2B3C4D" reaches getNumber, while
	     * "ABC-1A2B3C4D" shows the error.
	     */
	    private void verifySerialNumber(String serialname) {
			String code_entered=serialname;
			
			if(code_entered.startsWith("RAS")&&code_entered.length()==16)	
			{
				// 16-character RAS serials are not paired here
			}
			else if(!code_entered.equalsIgnoreCase("")&&(code_entered.startsWith("FWSL")||code_entered.startsWith("GARAGE")||code_entered.startsWith("STRIKE")||code_entered.startsWith("GATE")||code_entered.startsWith("DOOR")||code_entered.startsWith("LIGHT")))
			{
				
				SecuRemote.classic_serialNumber = code_entered.trim();
				if((SecuRemote.btdeviceType==SecuRemote.BTDeviceType.Guridanclassic))
				{
					if(code_entered.startsWith(getResources().getString(R.string.gurdian_garage))){	
						getNumber(code_entered);
					}else{
						getNumber(code_entered);
					}
				}else
				{
					getNumber(code_entered);
				}
			}
			else
			{
					showOKAlertMsg("Error","Enter a valid Serial Number, please refer to User Manual.");
			}
		}
	    /**
	     * Resolves the phone number and then completes pairing for serial sn. The SIM's line
	     * number is used first; without it the value saved under "device_number" is loaded, and if
	     * that still has the default prefix the user is asked for a number in a dialog instead.
	     */
	    public void getNumber(final String sn)
	    {
	    	TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
	    	String mynum ="";
	    	 mynum = mTelephonyMgr.getLine1Number();
	    	if(mynum==null||mynum.equals("")){
	    		loadPreferences();
	    	}
	    	// True when the SIM gave a number, or when the loaded preference does not start with
	    	// "10101010", the prefix of the default that loadPreferences fills when nothing was
	    	// saved.
	    	if((mynum!=null&&!mynum.equals(""))||!SecuRemote.phone_num.startsWith("10101010"))
	    	{
	    		try {
					if(mynum!=null&&!mynum.equals(""))
						SecuRemote.phone_num = mynum;
					else
						loadPreferences();
					if((mynum==null || mynum.equalsIgnoreCase(""))&&
							!SecuRemote.phone_num.equalsIgnoreCase("101010101001") && SecuRemote.phone_num != null && SecuRemote.phone_num.contains("%"))
					{
						// keep only the part after the last '%'
						SecuRemote.phone_num = SecuRemote.phone_num.substring(SecuRemote.phone_num.lastIndexOf("%")+1, SecuRemote.phone_num.length());
					}
					// Keeps digits only before formatting: for example "+1 (555) 010-0000" becomes
					// "15550100000", and that string goes to SecuRemote.setNumber.
					SecuRemote.phone_num = SecuRemote.setNumber(SecuRemote.phone_num.replaceAll("[^0123456789]", ""));
					// With discovery_skip_paired set, the serial and name go straight back to the
					// caller; otherwise PairingDiscoveryActivity runs and its result comes back
					// through onActivityResult under request code 7.
					if(SecuRemote.discovery_skip_paired)
		    		{
		    			Intent myintent= new Intent();
						
						// A blank name field falls back to the trimmed serial, so the caller
						// always gets a logicalName extra with text in it.
						dblogicalName = edtlogical.getText().toString().trim();
						if(dblogicalName.equalsIgnoreCase("")||dblogicalName==null)
							dblogicalName=sn.trim();
							myintent.putExtra("DeviceName", sn.trim());
							myintent.putExtra("logicalName",dblogicalName);
							((Activity) mContext).setResult(Activity.RESULT_OK, myintent);	
							finish();
		    		}else
		    		{
		    			Intent sndMsgIntent = new Intent(mContext, PairingDiscoveryActivity.class);
		    			
						dblogicalName = edtlogical.getText().toString().trim();
						if(dblogicalName.equalsIgnoreCase("")||dblogicalName==null)
							dblogicalName=sn.trim();
		    			
		    			sndMsgIntent.putExtra("DeviceName", sn.trim());
		    			sndMsgIntent.putExtra("logicalName",dblogicalName);
						startActivityForResult(sndMsgIntent, 7);
		    		}

					}catch(Exception e)
					{
						// Any exception while resolving the number or starting the next step is
						// only logged, and the activity stays open.
						SecuRemote.LOG("ERROR while reading prefrences number");
					}
	    	
	    	}
	    	else
	    	{
	    		//ISN number unavailable and null
	    		final Dialog dlg = new Dialog(mContext);
	    		// The dialog cannot be cancelled by back or by outside taps; only its two buttons
	    		// close it, and Cancel leaves the serial unpaired.
	    		dlg.setContentView(R.layout.dialog_number);
	    		dlg.setTitle("Mobile Number");
	    		dlg.setCancelable(false);

	    		final EditText num = (EditText) dlg.findViewById(R.id.num);
	    		final Button btnSave = (Button) dlg.findViewById(R.id.btnSaveNumber);
	    		Button btnCancel = (Button) dlg.findViewById(R.id.btnCancelNumber);
	    		TextView msg = (TextView) dlg.findViewById(R.id.err_msg);
	    		msg.setTextColor(Color.RED);
	    		
	    		
	    		btnCancel.setOnClickListener(new View.OnClickListener() {
	    			public void onClick(View view) {
	    				dlg.dismiss();
	    				
	    			}
	    		});

	    		btnSave.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String str= num.getText().toString().trim();
						if(str != null && str.length() > 0){
							// The pattern is built from the input's own length, so for "5550100"
							// it becomes \d{7} and passes only when every character is a digit.
							if (str.matches("\\d{" + str.length() + "}")) {
								// The raw digits go to phone_num_online, while phone_num gets the
								// formatted value that savePreferences then stores.
								SecuRemote.phone_num_online=	str;
							str=SecuRemote.setNumber(str);
							SecuRemote.phone_num = str;	
							SecuRemote.savePreferences(getApplicationContext());
							
							SecuRemote.phone_num = str;	
							dlg.dismiss();
							if(SecuRemote.discovery_skip_paired)
				    		{
				    			Intent myintent= new Intent();
								
								dblogicalName = edtlogical.getText().toString().trim();
								if(dblogicalName.equalsIgnoreCase("")||dblogicalName==null)
									dblogicalName=sn.trim();
									myintent.putExtra("DeviceName", sn.trim());
									myintent.putExtra("logicalName",dblogicalName);
									((Activity) mContext).setResult(Activity.RESULT_OK, myintent);	
									finish();
				    		}
							else {
								Intent sndMsgIntent = new Intent(mContext, PairingDiscoveryActivity.class);
								
								dblogicalName = edtlogical.getText().toString().trim();
								if(dblogicalName.equalsIgnoreCase("")||dblogicalName==null)
									dblogicalName=sn.trim();
				    			
				    			sndMsgIntent.putExtra("DeviceName", sn.trim());
				    			sndMsgIntent.putExtra("logicalName",dblogicalName);
								startActivityForResult(sndMsgIntent, 7);
								// Runs after the discovery screen has been started, so phone_num
								// is reloaded from the value savePreferences just stored.
								loadPreferences();
							}
			    	
							}
						}
						else {
								 // Empty or non-digit input keeps the dialog open and only shows
								 // this toast.
								 runOnUiThread(new Runnable() {
		                 			public void run() {
		                 				Toast.makeText(WelcomeActivity.this, "* Please enter valid mobile number." ,Toast.LENGTH_LONG).show();
		                 			}});
						}
					}
				});
					dlg.show();
			}

		
	    }
	    /**
	     * Reads the saved number into SecuRemote.phone_num, using "101010101001" when
	     * "device_number" has never been written.
	     */
	    public void loadPreferences() {
    		SharedPreferences settings = getSharedPreferences(SecuRemote.ISSKEYPREFS, Context.MODE_PRIVATE);
     		SecuRemote.phone_num = settings.getString("device_number", "101010101001");
    	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Stored so the listeners and dialogs below can use the activity as their context.
        mContext=this;
        
        // Must run before any text change, since the serial TextWatcher and verifydeviceType both
        // use dbhelper.
        initialization(); // Init dbhelper and appStorage
        
        // Filled once and shared; the save button calls isEnabled on it, so it must be set before
        // that button can be clicked.
        if(SecuRemote.adapter == null)
	        SecuRemote.adapter = BluetoothAdapter.getDefaultAdapter();
     
        if(SecuRemote.is_tablet) {
        	 // requestWindowFeature must come before setContentView and setFeatureInt after it;
        	 // the platform rejects a feature request once content has been added.
        	 requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
             setContentView(R.layout.welcome);
             getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
     	}
        else {
        	 requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
             setContentView(R.layout.welcome);
             getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
     	}
		
        
        
		// 1 is the platform value for portrait orientation.
		setRequestedOrientation(1);
		  PackageInfo packageInfo=null;
	        try {
				PackageManager pm = getPackageManager();
			
				 // Read only for versionName in the title below.
				 packageInfo = pm.getPackageInfo(getPackageName(), 0);
			} catch (Exception e) {
				SecuRemote.LOG("Version Error");
			}
	        imgQrcode = (ImageView) findViewById(R.id.qrcode);
			imgQrcode.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent startscan = new Intent(WelcomeActivity.this, CaptureActivity.class);
					// Scan results return under request code 100001, where a "SerialNumber" extra
					// is copied into the serial field.
					startActivityForResult(startscan, 100001);
				}
			});
		String appname=getResources().getString(R.string.app_name_tm);
		  // The app_name_tm string is a format pattern; its placeholder is filled with " v-"
		  // followed by versionName.
		  String title = String.format(appname, " v-"+packageInfo.versionName);
		mTitle = (TextView) findViewById(R.id.title_left_text);
         mTitle.setText(title);
         
         mTitle = (TextView) findViewById(R.id.title_right_text);
         mTitle.setText(R.string.gettingstarted);
         
         edtserial = (EditText)findViewById(R.id.edtSerialNumber);
         edtlogical = (EditText)findViewById(R.id.edtlogicalName);
         // Default name; checkpattern only replaces it with a generated name while the field still
         // reads "SR Device".
         edtlogical.setText("SR Device");
         // Every edit runs checkpattern, which uppercases the serial, suggests a name and enables
         // the save button only for an accepted format.
         edtserial.addTextChangedListener(checkpattern);
         // Stays the result unless a pairing path sets RESULT_OK, so leaving by any other route
         // reports cancel.
         setResult(RESULT_CANCELED);//By default
         btnsave = (Button)findViewById(R.id.btnsavedevice);
         // Enabled only by checkpattern, once the serial matches an accepted format.
         btnsave.setEnabled(false);
         btnsave.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
	            		// The enable request is asynchronous, so when Bluetooth is off this click
	            		// only asks; verification then continues from onActivityResult once the
	            		// user agrees.
	            		if(SecuRemote.adapter.isEnabled() == false){
	              	// Request that bluetooth be enabled
	            	Intent enableIntent = new Intent(
	                	BluetoothAdapter.ACTION_REQUEST_ENABLE);
	            	startActivityForResult(enableIntent, SecuRemote.REQUEST_ENABLE_BT);
	            	}
	            	if(SecuRemote.adapter.isEnabled()){
					if(!edtserial.getText().toString().equals(""))
						verifydeviceType(edtserial.getText().toString());
					else
						Toast.makeText(getApplicationContext(), "Please provide valid serial number...", Toast.LENGTH_SHORT).show();
				}
			}
		});
         btncancle = (Button)findViewById(R.id.btncancledevice);
         btncancle.setEnabled(true);
         btncancle.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
			// Only the isExitingPairing assignment depends on first_time; discovery_skip_paired is
			// cleared on every cancel.
			if(SecuRemote.first_time)
				SecuRemote.isExitingPairing = true;
				SecuRemote.discovery_skip_paired = false;
					finish();
			}
		});
        btnscanserial= (Button)findViewById(R.id.btnscan);
        btnscanserial.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent startscan = new Intent(WelcomeActivity.this, CaptureActivity.class);
				startActivityForResult(startscan, 100001);
			}
		});
       
        // Hidden; tapping the QR image above starts the same scan.
        btnscanserial.setVisibility(View.GONE);

	    SecuRemote.LOG("Welcome Begin Pairing");
		
		if(SecuRemote.is_tablet) {
			SecuRemote.LOG("Device is a tablet, do we have a local phone number?");
			// Tablets need a stored home phone number; "unset" counts as missing, the same as null
			// or empty.
			if(SecuRemote.tablet_phone_num == null || SecuRemote.tablet_phone_num.equals("") || SecuRemote.tablet_phone_num.equals("unset")) {
				
				final Dialog dlg = new Dialog(this);
				dlg.setContentView(R.layout.dlg_tablet_phone);
				dlg.setTitle("Enter Home Phone");
				// Not cancellable, so the dialog stays until a valid number is saved.
				dlg.setCancelable(false);
				
				Button b1 = (Button) dlg.findViewById(R.id.btnSave); 
				b1.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						EditText etPhone = (EditText) dlg.findViewById(R.id.ettPhone);
						if(etPhone != null) {
							String tmpPhone = etPhone.getText().toString().trim();
							// Fewer than ten characters is rejected; exactly ten must all be
							// digits, so "5550100000" is kept and "555010000A" is rejected. Longer
							// input matches neither branch, and the dialog stays open with no
							// message.
							if(tmpPhone.length() < 10) {
								showOKAlertMsg("Error", "You must enter a 10 digit phone number");
								SecuRemote.LOG("Invalid phone num: [" + tmpPhone + "]");
								etPhone.setText("");
							}
							else {
								if(tmpPhone.length() == 10) {
									if(tmpPhone.matches("^[0-9]+$"))
									{
										SecuRemote.tablet_phone_num = tmpPhone;
										dlg.dismiss();
									}
									else{
									showOKAlertMsg("Error", "You must enter a 10 digit phone number");
									SecuRemote.LOG("Invalid phone num: [" + tmpPhone + "]");
									etPhone.setText("");
									}
								}
							}
						}
						else {
							showOKAlertMsg("Error", "You must enter a 10 digit phone number");
							SecuRemote.LOG("Hmm, etPhone object is null");
						}
					}
				});
				dlg.show();
			}
			else {
				SecuRemote.LOG("It's a tablet but tablet_phone_num is already set: " + SecuRemote.tablet_phone_num);
			}
			
        }
	}
	/**
	 * Checks whether the serial is already paired and, if not, picks the device type and the path.
	 * RAS and SAF serials are looked up in the app database, others in SecuRemote.deviceAdapter,
	 * which is opened only around the query. An unpaired RAS serial goes straight to
	 * performAction, SAF first shows the authorize prompt, and the rest set a device type and
	 * continue in verifySerialNumber.
	 */
	private void verifydeviceType(String dname) {
		boolean isDeviceAdded=false;
		if(dname != null && !dname.equalsIgnoreCase("")&&(dname.startsWith("RAS")||dname.startsWith("SAF")))
		{
			isDeviceAdded=dbhelper.checkIsDeviceFound(dname);
		}else if(dname != null && !dname.equalsIgnoreCase(""))
		{
			try {
				if(SecuRemote.deviceAdapter!=null){
					SecuRemote.deviceAdapter.open();
					isDeviceAdded=SecuRemote.deviceAdapter.isDevicePaired(dname);
					SecuRemote.deviceAdapter.close();
				}else{
					Toast.makeText(mContext,"please restart application", Toast.LENGTH_SHORT).show();
				}
			} catch (Exception e) {
				Toast.makeText(mContext,"please restart application", Toast.LENGTH_SHORT).show();
			}
		}
		if(isDeviceAdded){
			Toast.makeText(mContext,"Device already paired.", Toast.LENGTH_SHORT).show();
		}else{
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hides the keyboard before any dialog or next screen appears.
			imm.hideSoftInputFromWindow(edtserial.getWindowToken(), 0);
			if(dname != null && dname.startsWith(getResources().getString(R.string.gurdian_garage)))
			{
				SecuRemote.btdeviceType = SecuRemote.BTDeviceType.Guridanclassic;
			}else if(dname != null && (dname.startsWith("RAS")||dname.startsWith("SAF")))
			{
				if(dname.startsWith("SAF")){
					openAuthorizeDialog(dname);
				}else{
					performAction(dname);						
				}
				// BLE serials stop here, so verifySerialNumber and its phone number step are never
				// reached for them.
				return;
			}else
			{
				SecuRemote.btdeviceType = SecuRemote.BTDeviceType.classic;
			}
			// Reads the field again rather than dname; both callers pass this same field's text,
			// so the two match.
			verifySerialNumber(edtserial.getText().toString());
		
		}
	}

	/**
	 * The Ok button is the only way on to performAction for a SAF serial; cancelling the dialog
	 * leaves the activity open without pairing.
	 */
	private void openAuthorizeDialog(final String dname) {
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
		alertBuilder.setTitle(getString(R.string.app_name));
		alertBuilder.setMessage("Please put Smart Safe in Authorize mode by pressing *1*1# followed by Factory Code#.");
		alertBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				performAction(dname);				
			}
		});
		alertBuilder.create().show();
	}

	/**
	 * Needs the platform Bluetooth LE feature; without it only a toast is shown. On success the
	 * device is inserted into the app database under the name field (or the serial when blank),
	 * made the home screen device, saved to preferences, and returned with RESULT_OK and only a
	 * "DeviceName" extra.
	 */
	private void performAction(final String dname) {
	if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
		SecuRemote.btdeviceType = SecuRemote.BTDeviceType.ble;
		
		dblogicalName = edtlogical.getText().toString().trim();
		if(dblogicalName.equalsIgnoreCase(""))
			dblogicalName=dname.trim();
		dbhelper.insertNewDevice(dname.trim(),dblogicalName);
		
		SecuRemote.home_screen_device_name=dname.trim();
		SecuRemote.home_screen_device_alias=dblogicalName;
		SecuRemote.savePreferences(SecuRemote.currentActivityContext);
		Utils.retryCount=0;
		Intent i=new Intent();
		i.putExtra("DeviceName", dname.trim());
		setResult(Activity.RESULT_OK, i);
		finish();
	}else
	{
		Toast.makeText(mContext, "Bluetooth low energy not supported", Toast.LENGTH_SHORT).show();
	}
	}

	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Three request codes arrive here: pairing discovery, the Bluetooth enable prompt and the
        // QR scanner (100001).
        switch (requestCode) {
        case REQUEST_PAIRING_DISCOVERY:
        	// The discovery screen's result is passed through unchanged; the activity finishes
        	// only on RESULT_OK, so after a cancelled discovery the user can edit the serial and
        	// try again.
        	setResult(resultCode, data);
        	if(resultCode == Activity.RESULT_OK) 
        		finish();
        	break;
        case SecuRemote.REQUEST_ENABLE_BT:
        	// When the request to enable Bluetooth returns
        	SecuRemote.LOG("WelcomeActivity::onActivityResult - REQUEST_ENABLE_BT: " + resultCode);
        	if (resultCode == Activity.RESULT_CANCELED) {
        		// Bluetooth is not enabled:
        		setResult(RESULT_CANCELED);
        		SecuRemote.abort = true;
        		SecuRemote.abort_reason = "Bluetooth is required - exiting";
        		finish();
        	} else {
        		// Bluetooth is now on, so the verification the save button could not run continues
        		// with the current serial.
        		verifydeviceType(edtserial.getText().toString());
        	}
            break;
        case 100001:{
            	if(data!=null){
            		if(data.hasExtra("SerialNumber")){
            			String serialNumber=data.getStringExtra("SerialNumber");
            			// Setting the text runs checkpattern, so a scanned serial is validated and
            			// named as if it had been typed.
            			edtserial.setText(serialNumber);
            		}
            	}
            	
            }
        break;
	default:
		break;
        }
    }	
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Volume keys are consumed on key down and on key up so they do not change the volume;
		// onKeyUp uses them for the log sequence.
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	@Override
	public void onResume() {
		super.onResume();
		SecuRemote.isSecuRemoteRunning=false;
	}
	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_CANCELED);
		// Leaving with no home screen device sets isExitingPairing; when one is already saved,
		// only the cancel result is sent.
		if(SecuRemote.home_screen_device_name==null||SecuRemote.home_screen_device_name.equalsIgnoreCase(""))
		SecuRemote.isExitingPairing=true;
		finish();
	
	}
	 @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	           // Shift register: drop the oldest code and append the new one, so keycodes[4] is
	           // always this key and keycodes[0] the one four releases back.
	           keycodes[0] = keycodes[1];
	           keycodes[1] = keycodes[2];
	           keycodes[2] = keycodes[3];
	           keycodes[3] = keycodes[4];
	           keycodes[4] = keyCode;
	           // volume key sequence up, up, down, down, up gathers and sends the debug logs
	           if((keyCode == KeyEvent.KEYCODE_VOLUME_UP) &&
	                 (keycodes[0] == KeyEvent.KEYCODE_VOLUME_UP) &&
	                 (keycodes[1] == KeyEvent.KEYCODE_VOLUME_UP) &&
	                 (keycodes[2] == KeyEvent.KEYCODE_VOLUME_DOWN) &&
	                 (keycodes[3] == KeyEvent.KEYCODE_VOLUME_DOWN))
	           {
	   	 		SecuRemote.LOG("Getting Logs...");
	   			Logs l = new Logs();
	   			// Each line from Logs.getLogs is added after a header line with a newline, and the
	   			// text is passed to sendLogs with a subject naming the home device and the phone
	   			// number.
	   			ArrayList loglines = l.getLogs();
	   			Toast.makeText(mContext,"Gathering logs...",Toast.LENGTH_LONG).show();
	   			Iterator i = loglines.iterator();
	   			String emailtext = "SecuRemote Logs\n";
	   			while(i.hasNext())
	   				emailtext+=(i.next().toString() + "\n");
	   			String sub = "SecuRemote Debug Logs for device: " + SecuRemote.home_screen_device_name + " from android phone: " + SecuRemote.phone_num;
	   			l.sendLogs(mContext,"support@vendor.example", sub, emailtext);
	           }
	       
	       if(keyCode == KeyEvent.KEYCODE_VOLUME_UP)
	        {
	            return true;
	        }
	        if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
	        {
	            return true;
	        }
	        return super.onKeyUp(keyCode, event);
	    }
	@Override
    protected void onDestroy() {
        super.onDestroy();
    }
	/* Initialization method for the base activity*/
	private void initialization()
	{
		 /* Initialize database helper */
		appStorage = (securemoteapp) getApplicationContext();
		// The database helper is held by the application object; the cast throws
		// ClassCastException unless the application context is a securemoteapp.
		dbhelper = appStorage.getDbhelper();
		
	}
	
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		
		// On each touch down, if any actor in Utils' connected table reports isConnected, the
		// shared ConnectionTimer is restarted.
		int eventaction=event.getAction();
		switch (eventaction) {
		case MotionEvent.ACTION_DOWN:
			boolean isanyconnected=false;
			
			if(Utils.getHashconnectedbda()!=null&&Utils.getHashconnectedbda().size()>0){
				Enumeration<String> e=Utils.getHashconnectedbda().keys();
				while(e.hasMoreElements()){
					Object key=e.nextElement();
					PelmerenDeviceActor actor=(PelmerenDeviceActor) Utils.getHashconnectedbda().get(key);
					if(actor.isConnected()){
						isanyconnected=true;
						break;
					}
				}
			}
			
			
			// The previous timer is cancelled first so only the newest one stays stored in Utils.
			if(isanyconnected){
				//timer activity
				if(Utils.getTimer()!=null)
					Utils.getTimer().cancel();
				CountDownTimer connectionTimer = new ConnectionTimer(SecuRemote.locContext,20000L,1000L);
					connectionTimer.start();
					Utils.setTimer(connectionTimer);
			}
			break;
		default:
			break;
		}
		// The touch is always passed on, so restarting the timer never blocks normal input.
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Runs after every change to the serial field and keeps three things in step: the text in
	 * upper case, a suggested name in the name field, and the save button enabled only for an
	 * accepted serial.
	 */
	private TextWatcher checkpattern=new TextWatcher() {
			
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				
			}
		
			public void afterTextChanged(Editable editable) {
				String str_patch=null;
		   
		    	if((edtserial.getText()!=null)&&edtserial.getText().length()>0)
		    	{
			    	 str_patch = edtserial.getText().toString();
			    	 
			          // setText re-enters afterTextChanged, but the second pass finds the text
			          // already upper case and skips this block; the cursor is then moved to the
			          // end.
			          if (!str_patch.equals(str_patch.toUpperCase())) {
			        	  str_patch= str_patch.toUpperCase();
			        	  edtserial.setText(str_patch);
			        	  edtserial.setSelection(edtserial.getText().toString().length());
			          }
		    	}
		    	
		    	// Clearing the serial puts the default name back, so the next prefix typed can
		    	// generate a new one.
		    	if((edtserial.getText()==null)|| edtserial.getText().length()==0){
		    		edtlogical.setText("SR Device");
		    	}
		    	
				if ((str_patch != null) && (str_patch.length() > 0)) {
				          String newString = str_patch.toString().trim()
				                  .toUpperCase(Locale.getDefault());
				          if (newString.length() > 0) {
				        	  boolean isValid = false;
				        	  
				        	  if(newString.matches("[^0-9A-Z]")&&newString.matches("^[A-Z]+-[0-9A-Z]{8}$")){
				        		  //String ending with "-" and 8 digit number
				        		  btnsave.setEnabled(false);
				        		 
				        	  }else{
				        		  
				        		  // Cutting the serial back to two characters resets a name
				        		  // containing one of the listed family words to "SR Device", so
				        		  // typing a different prefix gets its own name.
				        		  if(newString.length() == 2&&(edtlogical.getText().toString().trim().contains("Smart Deadbolt")||edtlogical.getText().toString().trim().contains("Smart Safe")||edtlogical.getText().toString().trim().contains("Smart Garage")||edtlogical.getText().toString().trim().contains("Smart Light")||edtlogical.getText().toString().trim().contains("Smart Door"))){
				        				edtlogical.setText("SR Device");
				        		  }
				        		  	 // A generated name is applied only while the field still
				        		  	 // holds the default, so a name the user typed is never
				        		  	 // replaced. Exactly "RAS" asks the app database for a free
				        		  	 // name based on Utils.assignDeviceName("RAS"), and falls back
				        		  	 // to that base name when it returns empty.
				        		  	 if(newString.length() >= 3 && edtlogical.getText().toString().trim().equals("SR Device") && newString.equals("RAS")){
				        		  		 	String lname=Utils.assignDeviceName("RAS");
				        		  		 	
				        		    	     dblogicalName = dbhelper.getNewBLEDeviceName(lname)	;
				        		  		 	
				    			   				SecuRemote.LOG("WelCome Screen "+ dblogicalName);
				    							if(dblogicalName.equalsIgnoreCase(""))
				    								dblogicalName=Utils.assignDeviceName("RAS");
				        		  		 	
				    							edtlogical.setText(dblogicalName);
				        		  	}else if(newString.length() >= 3 && edtlogical.getText().toString().trim().equals("SR Device") && newString.equals("SAF"))
				        		  	{
				        		  		 	String lname=Utils.assignDeviceName("SAF");
				        		  		 	
				        		    	     dblogicalName = dbhelper.getNewBLEDeviceName(lname)	;
				        		  		 	
				    			   				SecuRemote.LOG("WelCome Screen "+ dblogicalName);
				    							if(dblogicalName.equalsIgnoreCase(""))
				    								dblogicalName=Utils.assignDeviceName("SAF");
				        		  		 	
				    							edtlogical.setText(dblogicalName);
				        		  	}else if(newString.length() >= 3 && edtlogical.getText().toString().trim().equals("SR Device") && newString.equals("GAR"))
				        		  	{
				        		  		 	String lname=Utils.assignDeviceName("GAR");
				        		  		 	// These prefixes ask SecuRemote.deviceAdapter instead,
				        		  		 	// opened just for the lookup and closed after it.
				        		  		 	SecuRemote.deviceAdapter.open();
				        		    	     dblogicalName = SecuRemote.deviceAdapter.getNewDeviceName(lname)	;
				        		      		 
				        		    	     SecuRemote.deviceAdapter.close();
				        		  		 	
				    			   				SecuRemote.LOG("WelCome Screen "+ dblogicalName);
				    							if(dblogicalName.equalsIgnoreCase(""))
				    								dblogicalName=Utils.assignDeviceName("GAR");
				        		  		 	
				    							edtlogical.setText(dblogicalName);
				        		  	}else if(newString.length() >= 3 && edtlogical.getText().toString().trim().equals("SR Device") && newString.equals("DOO"))
				        		  	{
				        		  		 	String lname=Utils.assignDeviceName("DOO");
				        		  		 	SecuRemote.deviceAdapter.open();
				        		    	     dblogicalName = SecuRemote.deviceAdapter.getNewDeviceName(lname)	;
				        		      		 
				        		    	     SecuRemote.deviceAdapter.close();
				        		  		 	
				    			   				SecuRemote.LOG("WelCome Screen "+ dblogicalName);
				    							if(dblogicalName.equalsIgnoreCase(""))
				    								dblogicalName=Utils.assignDeviceName("DOO");
				        		  		 	
				    							edtlogical.setText(dblogicalName);
				        		  	}else if(newString.length() >= 3 && edtlogical.getText().toString().trim().equals("SR Device") && newString.equals("LIG"))
				        		  	{
				        		  		 	String lname=Utils.assignDeviceName("LIG");
				        		  		 	SecuRemote.deviceAdapter.open();
				        		    	     dblogicalName = SecuRemote.deviceAdapter.getNewDeviceName(lname)	;
				        		      		 
				        		    	     SecuRemote.deviceAdapter.close();
				        		  		 	
				    			   				SecuRemote.LOG("WelCome Screen "+ dblogicalName);
				    							if(dblogicalName.equalsIgnoreCase(""))
				    								dblogicalName=Utils.assignDeviceName("LIG");
				        		  		 	
				    							edtlogical.setText(dblogicalName);
				        		  	}else if(edtlogical.getText().toString().trim().equalsIgnoreCase("SR Device"))
				        		  	{
					        		  if(newString.startsWith("RAS"))
					        			{
					        			  edtlogical.setText( Utils.assignDeviceName("RAS"));
					        				
					        			}else if(newString.startsWith("GARAGE"))
					        			{
					        				edtlogical.setText(Utils.assignDeviceName("GAR"));
					        			}else if(newString.startsWith("SAF"))
					        			{
					        				edtlogical.setText(Utils.assignDeviceName("SAF"));
					        			}else if(newString.startsWith("DOOR"))
					        			{
					        				edtlogical.setText(Utils.assignDeviceName("DOO"));
					        			}else if(newString.startsWith("LIGHT"))
					        			{
					        				edtlogical.setText(Utils.assignDeviceName("LIG"));
					        				
					        			}
				        		  	}
				        		  	
				        		    // Accepted formats are 16 upper case letters or digits, such
				        		    // as "RAS0123456789ABC", or letters, a hyphen and eight
				        		    // letters or digits, such as "GARAGE-1A2B3C4D". Anything else,
				        		    // such as "GARAGE-1A2B", disables save.
				        		    String strFinalName = edtserial.getText().toString().trim();
			        		    	  if (strFinalName.matches("^[0-9A-Z]{16}$")) {
									       	 btnsave.setEnabled(true);
									       	 isValid = true;
									    	
										
										}
										else if (strFinalName.matches("^[A-Z]+-[0-9A-Z]{8}$")
												|| strFinalName.matches("^[A-Z]+-11[0-9A-Z]{6}$"))
										{
											
										   btnsave.setEnabled(true);
									       isValid = true;
											
										} else {
											
					        		    	    //invalid serial number
											btnsave.setEnabled(false);
											 isValid = false;
										}
				        		  
				        		  	Log.i("WelcomeActivity", "isValide serial nunber :: "+isValid);
				        	  }
				          }
						
					}
				}
			};

}
