/*
 * Lists the stored devices, lets the user tap one and give it a new alias, and keeps the
 * connection timer alive while the screen is touched. refreshList builds one text entry per
 * device, sorted by display name. The click listener parses the tapped text back into a name and a
 * serial number, which renameDeviceDialog then uses. The alias is normalised, checked for clashes
 * with other devices, and written either by serial number through BleDbHelper or by address
 * through the device adapter, depending on the serial prefix. The activity result starts as
 * RESULT_CANCELED and becomes RESULT_OK only after a rename succeeds.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

public class RenameActivity extends Activity{
	static BluetoothAdapter adapter = null;
	TextView mTitle;
	Button btnAddUsers = null;
	Context mContext = this;
	ListView newDevicesListView = null;
	private securemoteapp appStorage;
	private BleDbHelper dbhelper;
	
	private ArrayAdapter<String> mNewDevicesArrayAdapter=null;
	Dialog d = null;
	
	String picked_address  = null;
	String picked_name  = null;
	String picked_serial_number  = null;
	String pending_phone  = null;
	String name = null;
	String phone = null;
	
	// The on-click listener for all devices in the ListViews
	private AdapterView.OnItemClickListener mDeviceClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int position, long id) {
			String info = null;			
			info = ((TextView) v).getText().toString().trim();
			// Entries built by refreshList have three labelled lines: name, serial and version.
			// Each value is the text after the last colon, e.g. "Serial Number: X1" gives "X1". A
			// tapped entry with fewer than three lines gets the name "UNKNOWN".
			String [] parts = info.split("\n");      
	        if (parts.length >= 3) {
	        	picked_name = parts[0].trim();  
	        	picked_name = parts[0].substring(parts[0].lastIndexOf(":") + 1).trim();
	        	picked_serial_number = parts[1].trim();
	        	picked_serial_number = parts[1].substring(parts[1].lastIndexOf(":") + 1).trim();
	        	SecuRemote.LOG("picked_name " + picked_name);
	        	}
	        else {
	        	picked_name = "UNKNOWN";
	        }	                            
	        
	        SecuRemote.LOG("Touched: " + info + " [" + picked_name + "]");
	        renameDeviceDialog();			
		}
	};
	
	void showOKAlertMsg(String title, String msg) {
		SecuRemote.LOG(title + ":" + msg);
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
	
	public void refreshList() {
		
		// Keying by display name, serial and position sorts the list by name, and devices sharing
		// a display name all appear.
		TreeMap<String,String> devs = new TreeMap<String,String>();
		devs.clear();
		
		// clear the list view
		mNewDevicesArrayAdapter.clear();
		
		String x;
		String xName;
		
		// get the list of devices...
		SecuRemote.deviceAdapter.open();
		ArrayList<DeviceInfo> deviceList = SecuRemote.deviceAdapter.getAllDevices(dbhelper);
		if (deviceList != null && deviceList.size() > 0) {							
			for (int i = 0 ; i< deviceList.size(); i++) {
				// The alias is shown when it is set; a null or empty alias falls back to the
				// device name, which also appears as the serial number.
				xName = deviceList.get(i).getAlias();
				if (xName == null || xName.equals("")) {
					xName = deviceList.get(i).getName();
				}
				x = xName;x += "\nSerial Number: ";
				x += (deviceList.get(i).getName());
				x += "\nVersion      : ";
				x += (deviceList.get(i).getVersion());								
				// Each value starts with the "Name :" label, which the click listener strips by
				// taking the text after the last colon.
				devs.put(xName + "\n" + deviceList.get(i).getName() + "\n" + i, "Name         : " + x);
			}
		}
		SecuRemote.deviceAdapter.close();
		
		// add all devices to the List...
		String foo;
		
		// Entries come out in key order, so the list is sorted by display name, then by serial,
		// then by position as text.
		for (Map.Entry<String, String> me : devs.entrySet()) {
			foo = me.getValue();
			mNewDevicesArrayAdapter.add(foo);
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.rename);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
		appStorage = (securemoteapp)getApplicationContext();
		dbhelper = appStorage.getDbhelper();				
	
		// This result stays unless a rename succeeds, so leaving without renaming reports
		// cancellation.
		setResult(RESULT_CANCELED);
		
		// Initialize the ArrayAdapters
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this, R.layout.device_name2);
			
	
		// Find and set up the ListView for the paired devices
		newDevicesListView = (ListView) findViewById(R.id.lv_paired_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);
		
		// populate the dev lists
		refreshList();
	}
	
	public void renameDeviceDialog()
	{
		final Dialog dlg = new Dialog(this);
		dlg.setContentView(R.layout.dlg_rename_device);
		dlg.setTitle("RENAME- " + picked_name);
		dlg.setCancelable(true);
		Button b1 = (Button) dlg.findViewById(R.id.btnSave);
		b1.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				EditText et = (EditText) dlg.findViewById(R.id.txtNewAlias);
				String alias = et.getText().toString();
				
				// The alias is trimmed, upper-cased, cut to 16 characters and stripped of
				// characters outside the allowed class. For example, " front door! " becomes
				// "FRONT DOOR!" and then "FRONTDOOR", and the dialog reports that symbols were
				// removed.
				alias = alias.trim().toUpperCase();
				if (alias.length() > 16) {
					alias = alias.substring(0, 16);
					SecuRemote.LOG("Warning: Truncating device alias to first 16 bytes...");
				}
				                
				String preCleanAlias=alias;
				alias= alias.replaceAll("[^A-Za-z0-9-_]", "");
				Boolean skip_dupe_check = false;
				
				// An alias that cleans down to empty reverts to the tapped device's name and skips
				// the duplicate check.
				if( alias == null || alias.equals("")) {
					SecuRemote.LOG("Using device name as the new alias");
					alias = picked_name;
					skip_dupe_check = true;
				}
				
				DeviceInfo di = null;
				
				if (!skip_dupe_check) {
					// Reject if this alias is already used by a device
					SecuRemote.deviceAdapter.open();
					ArrayList<DeviceInfo> deviceList = SecuRemote.deviceAdapter.getAllDevices(dbhelper);
					SecuRemote.deviceAdapter.close();
					
					// The comparison ignores case and skips the picked device itself, so it may keep
					// its current alias.
					for (int i = 0 ; i< deviceList.size(); i++) {
						if (alias.equalsIgnoreCase(deviceList.get(i).getAlias()) && !deviceList.get(i).getName().equals(picked_serial_number)) {
							di = deviceList.get(i);
							break;
						}
					}
				}
				
				if (di != null) {
					showOKAlertMsg("NAME INVALID", "You must enter a unique name for this device.");
				} else {				
					// Devices whose serial begins with RAS or SAF are renamed by serial through
					// BleDbHelper. Other devices need their address looked up by name so that
					// updateAlias can be called.
					if (picked_serial_number != null && (picked_serial_number.startsWith("RAS") || picked_serial_number.startsWith("SAF"))) {
						dbhelper.renameDevice(picked_serial_number, alias);
					} else {						
						SecuRemote.LOG("Looking for DeviceInfo object for name=" + picked_name);	
						SecuRemote.deviceAdapter.open();
						DeviceInfo di2 = SecuRemote.deviceAdapter.getEntryByName(picked_name);
						if (di2 != null) {
							picked_address = di2.getAddr();	
							SecuRemote.LOG("HMM: picked_address: " + picked_address);
						} else {
							// Without a matching entry, the adapter is closed and the dialog
							// dismissed before returning, and the activity result stays as it was.
							picked_address = "0" ;
							SecuRemote.deviceAdapter.close();
							dlg.dismiss();
							showOKAlertMsg("Error", "Can not determine address for device");						
							return;
						}
					
						SecuRemote.LOG("Updating alias: mac=" + picked_address + " alias=" + alias);
						int rc = SecuRemote.deviceAdapter.updateAlias(picked_address, alias);
						SecuRemote.LOG("updateAlias() returns: " + rc);
						SecuRemote.deviceAdapter.close();
					}
					refreshList();
					dlg.dismiss();
					// The extra notice appears only when cleaning changed a nonempty entry; since
					// the comparison is made after upper-casing, lowercase input alone does not
					// trigger it, and an all-blank entry gets the plain message.
					if (!alias.equals(preCleanAlias) && preCleanAlias.length()>0)
								showOKAlertMsg("DEVICE RENAMED","The device was successfully renamed but invalid symbols were omitted from the device alias.");
					else
						showOKAlertMsg("DEVICE RENAMED","The device was successfully renamed.");				
					
					setResult(RESULT_OK);	
				}
			}
		});
		
		Button b2 = (Button) dlg.findViewById(R.id.btnCancel);
		b2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();
	}
	
	
	
	protected void onDestroy() {
		super.onDestroy();
	}	

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) 
	{
		int eventaction = e.getAction(); 

		// On each touch down, if any actor in the connected map reports connected, the running
		// timer is cancelled and replaced by a new ConnectionTimer built with 20000 ms and 1000
		// ms. Continued touching therefore keeps restarting it, and with nothing connected the
		// timer is left alone. Every event still goes to super so the views receive it.
		switch (eventaction ) { 
		case MotionEvent.ACTION_DOWN: 
			// Restart the connection timer while any device is connected
			boolean isanyconnected=false;
			if(Utils.getHashconnectedbda() != null && Utils.getHashconnectedbda().size()>0){
				Enumeration<String> e1 = Utils.getHashconnectedbda().keys();  
				while(e1.hasMoreElements()){
				Object object =  e1.nextElement();  
				PelmerenDeviceActor  actor=(PelmerenDeviceActor) Utils.getHashconnectedbda().get(object);
					if(actor.isConnected()){
						isanyconnected=true;
						break;
					}
			}
			}
			if(isanyconnected){
			if(Utils.getTimer()!=null){
				Utils.getTimer().cancel();
			}
			CountDownTimer contimer= new ConnectionTimer(SecuRemote.locContext,20000L,1000L).start();
			Utils.setTimer(contimer);
			}
			break; 
		}  
		return super.dispatchTouchEvent(e); 
	}
	
}
