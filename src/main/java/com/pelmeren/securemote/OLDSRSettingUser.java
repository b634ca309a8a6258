/*
 * Shows a settings menu for the current home-screen device and sends each tapped entry to another
 * screen. onResume picks the entry list, where device names starting with "DOOR-" get an extra
 * "Device Settings" entry, stores it in currentArray and binds it to the list, so the click
 * handler indexes the same array the user sees. A "Users" tap reads the device's pairing type from
 * the device database, then opens the users screen or, for a guardian garage device, asks for an
 * admin PIN checked against SecuRemote.BLEAdminPass. Device identity, owner settings and the PIN
 * come from static fields on SecuRemote.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.adapter.SRDeviceSettingAdapter;
import com.pelmeren.securemote.common.Utils;

public class OLDSRSettingUser extends Activity {
	
	private ListView listOfDeviceSettings;	
	private TextView txtDeviceName;
	TextView mTitle;
	/**
	 * Entry labels are matched by prefix in settingclick, so renaming one changes which screen it
	 * opens.
	 */
	String srusersetting[]={"Users", "Security Settings"};
	String srdoorsetting[]={"Users", "Security Settings", "Device Settings"};
	/**
	 * Stays null until onResume, which also attaches the list adapter, so no item can be clicked
	 * before it is set.
	 */
	String currentArray[]=null;
	Context mContex;
	private static SRDeviceSettingAdapter srdeviceAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Records this screen in SecuRemote's shared static state so other code can reach the
		// running activity.
		SecuRemote.currentActivity=OLDSRSettingUser.class;
		SecuRemote.currentActivityContext=(Activity) this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.setting_for_ras);
		mContex=this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// Callers that started this screen for a result see RESULT_CANCELED unless something later
		// changes it.
		setResult(RESULT_CANCELED);
		initilization();	
	}
	
	@SuppressWarnings("unchecked")
	private void initilization() {		
		txtDeviceName=(TextView) findViewById(R.id.setting_for_ras_txt_devicename);
		listOfDeviceSettings=(ListView) findViewById(R.id.setting_for_ras_list);
		// The listener takes a raw AdapterView, hence the unchecked-warning suppression on this
		// method.
		listOfDeviceSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView parent, View view, int position,
					long id) {
				settingclick(parent,position);
			}
		});
	
	}
	
	protected void settingclick(AdapterView<?> parent, int position) {
	    // The position is valid for currentArray because the adapter was built from that same
	    // array in onResume.
	    String itemclicked = currentArray[position]; 
	    if(itemclicked != null && itemclicked.startsWith("Users")) {

			// A null or empty MAC gets the same refusal toast as a "skipuser" pairing.
			if(SecuRemote.home_screen_device_mac!=null && !SecuRemote.home_screen_device_mac.equalsIgnoreCase("")){
				// The database is opened only around the single lookup and closed right after.
				SecuRemote.deviceAdapter.open();
				String pairingtype=SecuRemote.deviceAdapter.getPairingTypeByMac(SecuRemote.home_screen_device_mac);
				SecuRemote.deviceAdapter.close();

				if(pairingtype!=null && pairingtype.equalsIgnoreCase("skipuser")){
					//show skip user alert.
					//until for now remote pairing user not allowed to travers in users screen.
					Toast.makeText(mContex, "Remotely pair user cannot view \"Users\". please contact Administrator.", Toast.LENGTH_SHORT).show();
				}else{
					launch_edit_users(SecuRemote.home_screen_device_name,SecuRemote.home_screen_device_mac);
				}
			}
			else{
				//show skip user alert.
				//until for now remote pairing user not allowed to travers in users screen.
				Toast.makeText(mContex, "Remotely pair user cannot view \"Users\". please contact Administrator.", Toast.LENGTH_SHORT).show();
			}
			
		} else if(itemclicked != null && itemclicked.startsWith("Security Settings")) {
			Intent sndMsgIntent3 = new Intent(mContex, SettingsActivity.class);
			startActivity(sndMsgIntent3);
		} else if(itemclicked != null && itemclicked.startsWith("Device Settings")) {
			Intent sndMsgIntent3 = new Intent(mContex, LockSettingsActivity.class);
			startActivity(sndMsgIntent3);
		}
	}
	
	public void launch_edit_users(String getDeviceName, String getDeviceAddress) {
		//if device is a guardian garage and require admin login then ask for admin PIN.
		if (SecuRemote.home_screen_device_name != null && SecuRemote.device_version != null && (SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) && (SecuRemote.home_screen_device_name.startsWith(getResources().getString(R.string.gurdian_garage)))) {
			// Only an owner setting of "1" (any case) offers the PIN dialog; null or any other
			// value shows the admin-required alert.
			if(SecuRemote.owneruser != null && SecuRemote.owneruser.getAdminPinRequired() != null && (SecuRemote.owneruser.getAdminPinRequired()).equalsIgnoreCase("1")) {
				openAdminPinDialog(false);
			} else {
				// pop up "admin access required".
				Utils.alertDialog(this, "Admin Access Required. Contact Administrator");	
			}			
		} else {
			Intent sndMsgIntent3 = new Intent(mContex, NewUsersActivity.class);
			startActivity(sndMsgIntent3);
		}
	}
	
	private void openAdminPinDialog(boolean issetting) {
		final Dialog dlg = new Dialog(mContex);
		dlg.setContentView(R.layout.dlg_enter_admin_password);
		dlg.setTitle("ENTER ADMINISTRATIVE PIN");
		dlg.setCancelable(true);
		
		// set up button
		Button b1 = (Button) dlg.findViewById(R.id.btnOK);
		b1.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The dialog is dismissed first, but its EditText can still be read through dlg.
				dlg.dismiss();
				
				EditText et = (EditText)dlg.findViewById(R.id.txtAdminPasswd);
				
				// Empty input is refused without comparison; otherwise the trimmed text must equal
				// BLEAdminPass exactly, so " 1234 " matches "1234" but case differences fail.
				if(!et.getText().toString().equalsIgnoreCase(""))
				{					
					String entered_passwd = et.getText().toString();
					if (SecuRemote.home_screen_device_name != null && SecuRemote.device_version != null && (SecuRemote.device_version.startsWith(SecuRemote.GURDIAN_GARAGE_VERSION)) && (SecuRemote.home_screen_device_name.startsWith(getResources().getString(R.string.gurdian_garage)))) {
						if(entered_passwd.trim().equals(SecuRemote.BLEAdminPass)) {							
							Intent sndMsgIntent3 = new Intent(mContex, NewUsersActivity.class);
							startActivity(sndMsgIntent3);
						} else {
							//Passwd is incorrect.
							showOKAlertMsg("Error", "Wrong Administrative PIN for device!");
						}
					} else {
						if(entered_passwd.trim().equals(SecuRemote.BLEAdminPass)) {							
							Intent sndMsgIntent3 = new Intent(mContex, NewUsersActivity.class);
							startActivity(sndMsgIntent3);
						} else {
							//Passwd is incorrect.
							showOKAlertMsg("Error", "Wrong Administrative PIN for device!");
						}
					}						
				}
				else
				{
					//Passwd is empty.
					showOKAlertMsg("Error", "Wrong Administrative PIN for device!");	
				}
			}
		});
		
		dlg.show();
	}
	
	void showOKAlertMsg(String title, String msg)
	{
		showOKAlertMsg(title, msg, false);
	}
	
	/**
	 * Builds a single-button alert whose Ok only dismisses it.
	 */
	void showOKAlertMsg(String title, String msg, Boolean xfinish)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);
		dialogBuilder.show();
	}

	@Override
	protected void onDestroy() {
		// Clears the static reference so it no longer points at an adapter built with this
		// destroyed activity.
		srdeviceAdapter=null;
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mContex=this;			
		// Refreshed on every resume so an alias changed on another screen shows on return.
		txtDeviceName.setText(SecuRemote.home_screen_device_alias);

		// The list is rebuilt on each resume, so a change of home-screen device switches between
		// the two- and three-entry menus.
		if(SecuRemote.home_screen_device_name!=null &&  SecuRemote.home_screen_device_name.startsWith("DOOR-")){
			currentArray=srdoorsetting;
			srdeviceAdapter=new SRDeviceSettingAdapter(OLDSRSettingUser.this,srdoorsetting);
		}else{
			currentArray=srusersetting;
			srdeviceAdapter=new SRDeviceSettingAdapter(OLDSRSettingUser.this,srusersetting);
		}
		
		if(srdeviceAdapter!=null){
			listOfDeviceSettings.setAdapter(srdeviceAdapter);
		}		
		
	}
}
