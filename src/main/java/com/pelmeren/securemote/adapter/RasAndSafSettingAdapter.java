/*
 * Backs a device settings list: each row shows a label from the string array and, beside it, a
 * value taken from the properties table, the constructor flags, the shared preferences, the
 * database helper or the static state in SecuRemote. A tap on a row is dispatched by comparing its
 * label, ignoring case. Some taps open another screen straight away. Most are gated by an
 * administrative PIN dialog, which checks the entry against SecuRemote.BLEAdminPass and then opens
 * the matching screen, a change-PIN dialog, or sends a command through SecuRemote.BDA.
 * SecuRemote's static fields are the shared state read and written throughout, including the
 * current device name, its alias and the stored PINs.
 */
package com.pelmeren.securemote.adapter;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.BTUserPinSetting;
import com.pelmeren.securemote.ChangeDeviceSerialNumber;
import com.pelmeren.securemote.DeviceInfo;
import com.pelmeren.securemote.NewUsersActivity;
import com.pelmeren.securemote.R;
import com.pelmeren.securemote.SafeUserPINSetting;
import com.pelmeren.securemote.SecuRemote;
import com.pelmeren.securemote.SetLocationActivity;
import com.pelmeren.securemote.SettingsAbout;
import com.pelmeren.securemote.SettingsEmailNotification;
import com.pelmeren.securemote.SettingsForRas;
import com.pelmeren.securemote.SettingsMotionSensor;
import com.pelmeren.securemote.SettingsProximityStatus;
import com.pelmeren.securemote.SettingsSmartButton;
import com.pelmeren.securemote.SettingsSoundNotification;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Rows are recognised only by their exact label text, ignoring case, in both getView and the click
 * handler. A new row needs a branch in each to show a value and to react to taps.
 */
public class RasAndSafSettingAdapter extends BaseAdapter {
	/**
	 * Row labels; the array length is the row count and a list position indexes straight into it.
	 */
	private String[] deviceProperties;
	/**
	 * Device properties keyed by fixed names such as "usersCount", "Battery", "Power Mode" and
	 * "manufacturerName", read when rows are drawn or About is opened.
	 */
	private Hashtable<String, String> PropertiesList;
	private Context mContext;
	private LayoutInflater linf;

	/**
	 * Set only by the eight-argument constructor, otherwise false. isMotion picks the Motion
	 * Sensor row text, and all four are forwarded as extras to SettingsMotionSensor.
	 */
	private boolean isMotion = false;
	private boolean isExteriorButton = false;
	private boolean isAutoUnLock = false;
	private boolean isAutoLock = false;

	private BleDbHelper dbhelper;
	/**
	 * Opened only by the eight-argument constructor, from the private "BLESound" preferences file;
	 * the Sound Notification row reads it.
	 */
	SharedPreferences preference;
	
	/**
	 * The context is cast to Activity, so passing a non-Activity context throws
	 * ClassCastException; the adapter also registers that activity as
	 * SecuRemote.currentActivityContext. This form leaves dbhelper and preference unset.
	 */
	public RasAndSafSettingAdapter(Context context,String[] rasSettings,Hashtable<String, String>List){
		this.deviceProperties=rasSettings;
		this.PropertiesList=List;
		this.mContext=context;
		linf=(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SecuRemote.currentActivityContext  = (Activity)mContext;
	}
	/**
	 * Same as the first constructor plus the database helper, which the alias and Proximity
	 * Security rows and the User PIN and rename taps use; preference stays unset.
	 */
	public RasAndSafSettingAdapter(Context context,String[] rasSettings,Hashtable<String, String>List,BleDbHelper db){
		this.deviceProperties=rasSettings;
		this.PropertiesList=List;
		this.mContext=context;
		this.dbhelper=db;
		linf=(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SecuRemote.currentActivityContext  = (Activity)mContext;
	}
	/**
	 * The only constructor that sets every field, including the four feature flags and the sound
	 * preferences.
	 */
	public RasAndSafSettingAdapter(Context context,String[] rasSettings,Hashtable<String, String>List,BleDbHelper db,boolean ismotion,boolean isExterior,boolean isUnLock,boolean isLock){
		this.deviceProperties=rasSettings;
		this.PropertiesList=List;
		this.isMotion=ismotion;
		this.isExteriorButton=isExterior;
		this.isAutoUnLock=isUnLock;
		this.isAutoLock=isLock;
		this.mContext=context;
		this.dbhelper=db;
		linf=(LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		SecuRemote.currentActivityContext  = (Activity)mContext;
		preference=mContext.getSharedPreferences("BLESound",Context.MODE_PRIVATE);
	}

	@Override
	public int getCount() {
		// One row per label, so the label array alone sets the list size.
		return deviceProperties.length;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;  
		// Inflates only when the list offers no recycled view; the ViewHolder kept in the tag lets
		// recycled rows skip the findViewById lookups.
		if(convertView==null)
		{
			convertView=linf.inflate(R.layout.ras_setting_inflate, null);
			holder=new ViewHolder();
			holder.txtName=(TextView) convertView.findViewById(R.id.ras_setting_inflate_txtName);
			holder.txtvalue=(TextView) convertView.findViewById(R.id.ras_setting_inflate_txtValue);
			convertView.setTag(holder);
		}
		else
		{
			holder=(ViewHolder) convertView.getTag();
		}
		// The value column is chosen by matching this label; any label without a branch gets an
		// empty value.
		holder.txtName.setText(deviceProperties[position]);
		if(deviceProperties[position].equalsIgnoreCase("Device Name or Alias")){
			// The alias is looked up in the database by the current device's serial number, so it
			// reflects the latest rename.
			holder.txtvalue.setText(dbhelper.getdeviceAliasName(SecuRemote.BDA.getDeviceSerialNumber()).toString());
		}
		else if (deviceProperties[position].equalsIgnoreCase("Users")) {
			// Shows "0" when the properties carry no user count.
			if(PropertiesList.containsKey("usersCount"))
				holder.txtvalue.setText(PropertiesList.get("usersCount"));
			else
				holder.txtvalue.setText("0");
		}
		else if (deviceProperties[position].equalsIgnoreCase("Motion Sensor")) {
			// Uses the flag captured at construction, so the text changes only when a new adapter
			// is built.
			if(isMotion){
				holder.txtvalue.setText("Enabled");
			}
			else {
				holder.txtvalue.setText("Disabled");
			}
		}
		else if (deviceProperties[position].equalsIgnoreCase("Email Notification")) {
			if(SecuRemote.BDA.isEmailNotiEnable()){
				holder.txtvalue.setText("Enabled");
			}
			else {
				holder.txtvalue.setText("Disabled");
			}
		}
		else if (deviceProperties[position].equalsIgnoreCase("Exterior Smart Button")) {
			if(SecuRemote.BDA.isExteriorEnable()){
				holder.txtvalue.setText("Enabled");
			}
			else {
				holder.txtvalue.setText("Disabled");
			}		}
		else if (deviceProperties[position].equalsIgnoreCase("Sound Notification")) {
			// Defaults to true, so a device with no stored "sound" setting shows Enabled.
			boolean isSoundEnable=preference.getBoolean("sound", true);
			if(isSoundEnable){
				holder.txtvalue.setText("Enabled");
			}
			else {
				holder.txtvalue.setText("Disabled");
			}
		}
		else if (deviceProperties[position].equalsIgnoreCase("Battery")) {
			holder.txtvalue.setText(PropertiesList.get("Battery"));
		}
		else if(deviceProperties[position].equalsIgnoreCase("Audio Activation")){
			holder.txtvalue.setText(PropertiesList.get("Audio Activation"));
		}
		else if (deviceProperties[position].equalsIgnoreCase("Locking Type")) {
			holder.txtvalue.setText(PropertiesList.get("Locking Type"));
		}
		else if(deviceProperties[position].equalsIgnoreCase("Power Mode")){
			holder.txtvalue.setText(PropertiesList.get("Power Mode"));
		}
		else if (deviceProperties[position].equalsIgnoreCase("AutoLock Activation")) {
			holder.txtvalue.setText(PropertiesList.get("AutoLock Activation"));
		}
		else if (deviceProperties[position].equalsIgnoreCase("Proximity Security")) {
			// A stored proximity status of exactly 1 shows Enabled; any other value shows
			// Disabled.
			if(dbhelper.getdeviceProximityStatus(SecuRemote.BDA.getDeviceSerialNumber()
							.toString()) ==1){
				holder.txtvalue.setText("Enabled");
			}
			else{
				holder.txtvalue.setText("Disabled");
			}
		}
		else 
			holder.txtvalue.setText("");
		
		
		// A new listener is set on every bind because it captures this position. A recycled view's
		// earlier listener is replaced, so a tap always acts on the row currently shown. Labels
		// with no branch below, such as Battery, ignore taps.
		convertView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ((deviceProperties[position]).equalsIgnoreCase("Device Name or Alias")) { // rename
					renameDialog();
				}
				else if((deviceProperties[position]).equalsIgnoreCase("Serial Number")) {
					// With no device object the tap only alerts. An unpaired device opens the
					// serial screen with no PIN. A paired one asks for the admin PIN when
					// required, and otherwise opens directly only for names starting "SAF". For
					// example, a paired "RAS01" without a PIN requirement gets the alert.
					if(SecuRemote.BDA != null){
						if(SecuRemote.BDA.isBleDevicePaired()){
							boolean isAdminPin=isAdminPinSet();
							if(isAdminPin){
								openAdminPinDialogforall(position);
							}else if(SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("SAF")){
								Intent i=new Intent(mContext,ChangeDeviceSerialNumber.class);
								mContext.startActivity(i);
							}else{
								Utils.alertDialog(mContext, "Admin Access Required. Contact Administrator");
							}
							
						}else{
							Intent i=new Intent(mContext,ChangeDeviceSerialNumber.class);
							mContext.startActivity(i);
						}
					}else{
						Utils.alertDialog(mContext, "Admin Access Required. Contact Administrator");
					}
				}
				else if ((deviceProperties[position]).equalsIgnoreCase("Admin PIN")) { 
					// The Admin PIN row can only be reached through the PIN dialog; when no PIN is
					// required it just alerts.
					boolean isAdminPin=isAdminPinSet();
					if(isAdminPin){
						openAdminPinDialogforall(position);
					}else{
						Utils.alertDialog(mContext, "Admin Access Required. Contact Administrator");
					}

				}
				else if ((deviceProperties[position]).equalsIgnoreCase("User PIN")) { 
					// Names starting "RAS" always ask for the user PIN. Others ask only when the
					// database reports user PIN status true, and otherwise open SafeUserPINSetting
					// without a prompt.
					if(SecuRemote.home_screen_device_name != null &&
							SecuRemote.home_screen_device_name.startsWith("RAS")){
						openUserPinDialog();
					}
					else{
						boolean flag= dbhelper.getUserPinStatus();
						if(flag){
							openUserPinDialog();
						}else{
							Intent i=new Intent(mContext,SafeUserPINSetting.class);
							mContext.startActivity(i);
						}
					}
				}
				else if((deviceProperties[position]).equalsIgnoreCase("Users")) { 
					// Passing the position lets the PIN dialog know, after a correct entry, which
					// row's action to run.
					boolean isAdminPin=isAdminPinSet();
					if(isAdminPin)
						openAdminPinDialogforall(position);
					else
						Utils.alertDialog(mContext, "Admin Access Required. Contact Administrator");

				}
				else if((deviceProperties[position]).equalsIgnoreCase("Audit Trail")) { 
					boolean isAdminPin=isAdminPinSet();
					if(isAdminPin){
						openAdminPinDialogforall(position);
					}else{
						Utils.alertDialog(mContext, "Admin Access Required. Contact Administrator");
					}
				}
				else if((deviceProperties[position]).equalsIgnoreCase("Motion Sensor")) { 
					boolean isAdminPin=isAdminPinSet();
					if(isAdminPin){
						openAdminPinDialogforall(position);
					}else{
						Utils.alertDialog(mContext, "Admin Access Required. Contact Administrator");
					}
				}
				else if((deviceProperties[position]).equalsIgnoreCase("Email Notification")) { 
					boolean isAdminPin=isAdminPinSet();
					if(isAdminPin){
						openAdminPinDialogforall(position);
					}else{
						Utils.alertDialog(mContext, "Admin Access Required. Contact Administrator");
					}
				}
				else if((deviceProperties[position]).equalsIgnoreCase("Exterior Smart Button")) { 
					boolean isAdminPin=isAdminPinSet();
					if(isAdminPin){
						openAdminPinDialogforall(position);
					}else{
						Utils.alertDialog(mContext, "Admin Access Required. Contact Administrator");
					}
				}
				else if((deviceProperties[position]).equalsIgnoreCase("Firmware Upgrade")) { 
					boolean isAdminPin=isAdminPinSet();
					if(isAdminPin){
						openAdminPinDialogforall(position);
					}else{
						Utils.alertDialog(mContext, "Admin Access Required. Contact Administrator");
					}
				}
				else if((deviceProperties[position]).equalsIgnoreCase("Sound Notification")) { 
					// open sound notification screen
					Intent i=new Intent(mContext,SettingsSoundNotification.class);
					mContext.startActivity(i);
				}
				else if((deviceProperties[position]).equalsIgnoreCase("About")) { 
					Intent i=new Intent(mContext,SettingsAbout.class);
					// Only properties that are present become extras, so SettingsAbout sees absent
					// keys for missing device details.
					if(PropertiesList.get("manufacturerName")!=null)
						i.putExtra("manufacture", PropertiesList.get("manufacturerName"));
					if(PropertiesList.get("modelNumber")!=null)
						i.putExtra("model", PropertiesList.get("modelNumber"));
					if(PropertiesList.get("hardwareRevision")!=null)
						i.putExtra("hardware", PropertiesList.get("hardwareRevision"));
					if(PropertiesList.get("softwareRevision")!=null)
						i.putExtra("software", PropertiesList.get("softwareRevision"));
					mContext.startActivity(i);
				}
				else if((deviceProperties[position]).equalsIgnoreCase("Set Location")) { 
					// open set location screen
					Intent i=new Intent(mContext,SetLocationActivity.class);
					mContext.startActivity(i);
				}
				else if((deviceProperties[position]).equalsIgnoreCase("Proximity Security")) { 
					boolean isAdminPin=isAdminPinSet();
					if(isAdminPin){
						openAdminPinDialogforall(position);
					}else{
						Utils.alertDialog(mContext, "Admin Access Required. Contact Administrator");
					}
				}
			}
		});
		return convertView;
	}
	/**
	 * Returns true only when an owner user exists and its admin-PIN-required value equals "1"
	 * ignoring case; a missing owner, a null value or any other value gives false.
	 */
	public boolean isAdminPinSet(){
		boolean isAdminPin;
		if (SecuRemote.owneruser!=null && 
				SecuRemote.owneruser.getAdminPinRequired()!=null&& 
				SecuRemote.owneruser.getAdminPinRequired().equalsIgnoreCase("1")){
			isAdminPin = true;
		}else{
			isAdminPin = false;
		}
		return isAdminPin;
	}
	/**
	 * Shows a PIN prompt; pos selects, from deviceProperties, which action runs once the entered
	 * PIN matches.
	 */
	private void openAdminPinDialogforall(final int pos) {
		final Dialog dlg = new Dialog(mContext);
		dlg.setContentView(R.layout.dlg_enter_admin_password);
		dlg.setTitle("ENTER ADMINISTRATIVE PIN");
		dlg.setCancelable(true);

		final EditText et = (EditText)dlg.findViewById(R.id.txtAdminPasswd);
		et.requestFocus();

		Button b1 = (Button)dlg.findViewById(R.id.btnOK);

		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The dialog closes before the check, so a wrong or empty entry ends the attempt
				// and the row must be tapped again.
				dlg.dismiss();

				// An empty entry counts as wrong. Otherwise the entry is trimmed and compared
				// exactly, so " 1234 " matches a stored "1234" but letter case must agree.
				if(!et.getText().toString().equalsIgnoreCase("")){
					String entered_passwd = et.getText().toString();
					if(entered_passwd.trim().equals(SecuRemote.BLEAdminPass)){
						if(deviceProperties[pos].equalsIgnoreCase("Serial Number")){
							Intent i=new Intent(mContext,ChangeDeviceSerialNumber.class);
							mContext.startActivity(i);
						}
						else if((deviceProperties[pos]).equalsIgnoreCase("Admin PIN")){
							changeAdminPinDialog();
						}
						else if((deviceProperties[pos]).equalsIgnoreCase("Users")) { 
							// open user screen
							Intent i=new Intent(mContext,NewUsersActivity.class);
							mContext.startActivity(i);
						}
						else if((deviceProperties[pos]).equalsIgnoreCase("Audit Trail")) { 
							// ask to enable Bluetooth first, otherwise refresh the audit log
							if(SecuRemote.adapter!=null && !SecuRemote.adapter.isEnabled()){
								Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
								((Activity) mContext).startActivityForResult(enableIntent, SecuRemote.REQUEST_ENABLE_BT);
							}else{
								Toast t = Toast.makeText(mContext, "Please wait while getting audit log record", Toast.LENGTH_SHORT);
								t.show();

								if(SecuRemote.BDA != null) {
									// Stored audit records for the current device are cleared
									// before the device is asked for its audit log counter.
									dbhelper.deleteauditRecord(SecuRemote.home_screen_device_name);
									SecuRemote.BDA.deviceIsReadyForCommunication("RefreshAuditLogCounter", null);
								}
							}
						}
						else if((deviceProperties[pos]).equalsIgnoreCase("Motion Sensor")){
							Intent i=new Intent(mContext,SettingsMotionSensor.class);
							// Forwards the flags captured when the adapter was built, not values
							// read from the device now.
							i.putExtra("Motion", isMotion);
							i.putExtra("ExteriorButton", isExteriorButton);
							i.putExtra("IsAutoUnLock", isAutoUnLock);
							i.putExtra("IsAutoLock", isAutoLock);
							mContext.startActivity(i);
						}else if((deviceProperties[pos]).equalsIgnoreCase("Email Notification")){
							Intent i=new Intent(mContext,SettingsEmailNotification.class);
							mContext.startActivity(i);
						}	else if((deviceProperties[pos]).equalsIgnoreCase("Exterior Smart Button")){
							Intent i=new Intent(mContext,SettingsSmartButton.class);
							mContext.startActivity(i);
						}else if((deviceProperties[pos]).equalsIgnoreCase("Firmware Upgrade")){
							if(SecuRemote.BDA != null){
								Toast t = Toast.makeText(mContext, "Please wait while communicating with device", Toast.LENGTH_LONG);
								t.show();
								// Hashtable rejects null values with NullPointerException, so
								// SecuRemote.userAuthkey and the serial number must be set before
								// this command is built.
								final Hashtable<String, String> values = new Hashtable<String, String>();
								values.put("serialNumber", SecuRemote.BDA.deviceSerialNumber.trim());
								values.put("userAuthKey", SecuRemote.userAuthkey);
								SecuRemote.BDA.deviceIsReadyForCommunication("DfuMode",values);
							}
						}
						else if((deviceProperties[pos]).equalsIgnoreCase("Proximity Security")){
							Intent i=new Intent(mContext,SettingsProximityStatus.class);
							mContext.startActivity(i);
						}
					}else{
						Utils.alertDialog(mContext, "Wrong Administrative PIN for device!");
					}
				} else {
					Utils.alertDialog(mContext, "Wrong Administrative PIN for device!");
				}
			}
		});

		dlg.show();

	}

	/**
	 * Reached from the PIN dialog after the admin PIN was verified; the current PIN is filled in
	 * and locked so only the new PIN and its confirmation are typed.
	 */
	public void changeAdminPinDialog() {
		final Dialog dlg = new Dialog(mContext);
		dlg.setContentView(R.layout.dlg_chg_admin_passwd);
		dlg.setTitle("CHANGE ADMINISTRATIVE PIN");
		dlg.setCancelable(true);

		Button b1 = (Button)dlg.findViewById(R.id.btnSave);
		Button b2 = (Button)dlg.findViewById(R.id.btnCancel);

		final EditText et1 = (EditText) dlg.findViewById(R.id.txtCurrentPasswd);
		final EditText et2 = (EditText) dlg.findViewById(R.id.txtNewPasswd);
		final EditText et3 = (EditText) dlg.findViewById(R.id.txtNewPasswdConfirm);

		et1.setText(SecuRemote.BLEAdminPass);
		et1.setEnabled(false);
		et2.requestFocus();

		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				String curr_passwd = et1.getText().toString().trim();
				String new_passwd = et2.getText().toString().trim();
				String new_passwd2 = et3.getText().toString().trim();

				// The length rule runs before the match rule and on trimmed text, so "12 " becomes
				// "12", has length 2 and is rejected. The dialog stays open on either error.
				if(new_passwd==null ||
						new_passwd.length()<4){
					Utils.showOKAlertMsg("Error", "Administrative PIN must be at least 4 characters long.");
				}else{
					// The two new entries must both be non-empty and equal exactly, case included,
					// after trimming.
					if(((new_passwd==null) || new_passwd.equalsIgnoreCase("")) ||
							((new_passwd2==null) || new_passwd2.equalsIgnoreCase("")) || (!new_passwd.equals(new_passwd2))){
						Utils.alertDialog(mContext, "PIN do not match!");

					}else{
						// The new PIN replaces the in-memory value and is persisted through
						// savePreferences; only this success path closes the dialog.
						SecuRemote.BLEAdminPass = new_passwd;
						SecuRemote.savePreferences(mContext);
						Toast toast = Toast.makeText(mContext, "Admin PIN change successfully", Toast.LENGTH_SHORT);
						toast.show();
						dlg.dismiss();
					}
				}
			}
		});

		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}

	/**
	 * Lets the user pick a new alias, rejecting one already used by another stored device, and
	 * saves it for RAS and SAF devices.
	 */
	public void renameDialog() {

		final Dialog dlg = new Dialog(mContext);
		dlg.setContentView(R.layout.dlg_rename_device);
		dlg.setTitle("RENAME- " + SecuRemote.home_screen_device_alias);
		dlg.setCancelable(true);

		final EditText et = (EditText) dlg.findViewById(R.id.txtNewAlias);
		et.requestFocus();

		Button b1 = (Button)dlg.findViewById(R.id.btnSave);

		b1.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {

				String alias = et.getText().toString().trim();

				// Aliases longer than 16 characters keep their first 16; for example a
				// 20-character entry is cut to 16 and a warning is logged.
				if(alias.length() > 16) {
					alias = alias.substring(0, 16);
					SecuRemote.LOG("Warning: Truncating device alias to first 16 bytes...");
				}

				// Keeps the entry after truncation, before any fallback, to pick the closing
				// message.
				String preCleanAlias = alias;

				Boolean skip_dupe_check = false;

				// An empty entry keeps the current alias and skips the uniqueness check, so it
				// always succeeds.
				if((alias==null)||
						alias.equals("")) {
					SecuRemote.LOG("Using device name as the new alias");
					alias = SecuRemote.home_screen_device_alias;
					skip_dupe_check = true;
				}

				DeviceInfo di = null;

				if(!skip_dupe_check) {
					
					// The device store is opened only around the read of all devices and closed
					// before the list is scanned.
					SecuRemote.deviceAdapter.open();
					ArrayList<DeviceInfo> deviceList = SecuRemote.deviceAdapter.getAllDevices(dbhelper);
					SecuRemote.deviceAdapter.close();

					// The current device's own entry is skipped by name, so saving its existing
					// alias again is accepted.
					for (int i = 0; i < deviceList.size(); i++) {
						// Any other stored device whose alias matches, ignoring case, blocks the rename.
						if (deviceList.get(i).getAlias().equalsIgnoreCase(alias)
								&& !deviceList.get(i).getName().equals(SecuRemote.home_screen_device_name)) {
							di = deviceList.get(i);
							break;
						}
					}
				}
				if (di != null) 
					Utils.showOKAlertMsg("NAME INVALID", "You must enter a unique name for this device.");
				else {

					// Only names starting "RAS" or "SAF" update the database, the global alias and
					// the preferences. Other names still close the dialog with a success message.
					if((SecuRemote.home_screen_device_name != null) &&
							(SecuRemote.home_screen_device_name.startsWith("RAS") || 
									SecuRemote.home_screen_device_name.startsWith("SAF"))) {
						dbhelper.renameDevice(SecuRemote.home_screen_device_name, alias);
						SecuRemote.home_screen_device_alias = alias;
						SecuRemote.savePreferences(mContext);
						// Redraws the rows so the alias row reads the new name from the database.
						notifyDataSetChanged();
						// A SettingsForRas host also receives the new alias through setAlias.
						if(mContext instanceof SettingsForRas){
							SettingsForRas setting=(SettingsForRas)mContext;
							setting.setAlias(alias);
						}
					}

					dlg.dismiss();
					// Shows the omitted-symbols message only when the saved alias differs from the
					// non-empty entry; an empty entry, which fell back to the old alias, gets the
					// plain success message.
					if(!((alias.equals(preCleanAlias)) || (preCleanAlias.length() <= 0)))
						Utils.alertDialog(mContext, "The device was successfully renamed but invalid symbols were omitted from the device alias.");
					else
						Utils.alertDialog(mContext, "The device was successfully renamed.");
				}
			}
		});

		Button b2 = (Button)dlg.findViewById(R.id.btnCancel);

		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});

		dlg.show();
	}

	/**
	 * Reuses the admin PIN layout with its texts relabelled for the user PIN, then opens the user
	 * PIN settings screen for the device type.
	 */
	private void openUserPinDialog() {

		final Dialog dlg = new Dialog(mContext);
		dlg.setContentView(R.layout.dlg_enter_admin_password);
		dlg.setTitle("USER PIN");
		dlg.setCancelable(true);

		TextView blah1 = (TextView)dlg.findViewById(R.id.blah1);
		blah1.setText("Please enter the User PIN to access this option");
		TextView blah2 = (TextView)dlg.findViewById(R.id.blah2);
		blah2.setText("Enter User PIN");

		final EditText et = (EditText)dlg.findViewById(R.id.txtAdminPasswd);
		et.requestFocus();

		Button b1 = (Button)dlg.findViewById(R.id.btnOK);

		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();

				// The entry is trimmed and compared exactly to SecuRemote.user_passwd.
				// home_screen_device_name is read without a null check here, so it must be set by
				// then. Names starting "SAF" open SafeUserPINSetting and all others
				// BTUserPinSetting.
				if(et != null){

					String entered_passwd = et.getText().toString();

					if(entered_passwd.trim().equals(SecuRemote.user_passwd)){
						if(SecuRemote.home_screen_device_name.startsWith("SAF")){
							Intent i=new Intent(mContext,SafeUserPINSetting.class);
							mContext.startActivity(i);
						}else{
							Intent i=new Intent(mContext,BTUserPinSetting.class);
							mContext.startActivity(i);
						}
					}
					else{
						Utils.alertDialog(mContext, "Wrong User PIN for device!");
					}
				}
			}
		});

		dlg.show();

	}

	
	/**
	 * Holds a row's two text views, stored in the row view's tag so recycled rows reuse them.
	 */
	static class ViewHolder
	{
		private TextView txtName;
		private TextView txtvalue;

	}

}
