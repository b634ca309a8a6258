/*
 * Lists the stored devices and deletes the one the user taps. onCreate fills the list through
 * refreshList. A tap parses the name and serial out of the row text into the picked_* fields, and
 * deleteDeviceDialog reads those fields when its delete button is pressed. Serials starting with
 * RAS or SAF are removed through dbhelper and dbAdapter, and a live GATT link to that serial is
 * dropped; other devices are removed from deviceAdapter by name, and both paths also clear camera
 * and location records. After a successful delete the home-screen device fields and preferences
 * are updated and the list is rebuilt.
 */
package com.pelmeren.securemote;

import android.annotation.SuppressLint;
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
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import com.pelmeren.securemote.geofence.MainGeofence;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

@SuppressLint("NewApi")
public class DeleteActivity extends Activity {
	static BluetoothAdapter adapter = null;
	Button btnAddUsers = null;
	Context mContext = this;

	ListView newDevicesListView = null;
	Dialog d = null;

	String picked_address = null;
	String picked_name = null;
	/**
	 * Set by mDeviceClickListener from the row's second line and left unchanged when a row has
	 * fewer than three lines, so it can still hold the serial from an earlier tap.
	 */
	String picked_serial_number = null;
	String pending_phone = null;
	String name = null;
	String phone = null;
	String logicalName = null;

	private ArrayAdapter<String> mNewDevicesArrayAdapter;
	TextView mTitle;
	MainGeofence maingeofence;
	private BleDbHelper dbhelper;
	private securemoteapp appStorage;

	/**
	 * A one-button alert that does nothing after it is dismissed; the delete handler uses it for
	 * the failure message.
	 */
	void showOKAlertMsg(String title, String msg) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				DeleteActivity.this);

		dialogBuilder.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);

		dialogBuilder.show();
	}

	/**
	 * The success alert; dismissing it can open a second dialog through showUnpairMessage.
	 */
	void showOKAlert(String title, String msg) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				DeleteActivity.this);

		dialogBuilder.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						// The unpair hint appears only for RAS or SAF serials with a non-empty
						// logicalName, which deleteDeviceDialog reads just before deleting.
						if (picked_serial_number != null
								&& (picked_serial_number.startsWith("RAS") || picked_serial_number
										.startsWith("SAF")))
							if (logicalName != null
									&& !logicalName.equalsIgnoreCase("")) {
								showUnpairMessage("SecuRemote",
										"To pair again with this device you must first \"Unpair\" this device from the Settings->Bluetooth->"
												+ logicalName + "->Unpair.");
							}
					}
				});
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);

		dialogBuilder.show();
	}

	void showUnpairMessage(String title, String msg) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				DeleteActivity.this);

		dialogBuilder.setNeutralButton("Ok",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialogBuilder.setTitle(title);
		dialogBuilder.setMessage(msg);

		dialogBuilder.show();
	}

	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {

		// Each row text comes from refreshList as three lines, "Name : x", "Serial Number: y" and
		// "Version : z", and only the text after the last colon of a line is kept. Example:
		// "Serial Number: RAS01" gives picked_serial_number "RAS01".
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {

			String fulldetail = ((TextView) v).getText().toString().trim();
			String detail[] = fulldetail.split("\n");
			if (detail.length >= 3) {
				picked_name = detail[0].trim();
				// This overwrites the trimmed value from the line above, so a name that contains a
				// colon keeps only the segment after its last colon.
				picked_name = detail[0]
						.substring(detail[0].lastIndexOf(":") + 1).trim();

				picked_serial_number = detail[1].trim();
				picked_serial_number = detail[1]
						.substring(detail[1].lastIndexOf(":") + 1).trim();

				SecuRemote.LOG("picked_name " + picked_name);

			} else
				picked_name = "UNKNOWN";

			// The dialog opens even when the row did not parse, in which case its title shows
			// "UNKNOWN".
			deleteDeviceDialog();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.delete);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// The cast needs the application object to be a securemoteapp, because dbhelper is taken
		// from it.
		appStorage = (securemoteapp) getApplicationContext();
		dbhelper = appStorage.getDbhelper();

		// The result stays cancelled until the delete button in deleteDeviceDialog is pressed.
		setResult(Activity.RESULT_CANCELED);
		// Built here because both delete paths may remove a geofence for the deleted serial.
		maingeofence = new MainGeofence(this);

		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name2);

		newDevicesListView = (ListView) findViewById(R.id.lv_paired_devices);
		newDevicesListView.setAdapter(mNewDevicesArrayAdapter);
		newDevicesListView.setOnItemClickListener(mDeviceClickListener);

		refreshList();
	}// END ONCREATE

	/**
	 * Builds the confirmation dialog for the picked_* device. All deletion happens in the delete
	 * button's handler, and Cancel only dismisses the dialog.
	 */
	public void deleteDeviceDialog() {
		final Dialog dlg = new Dialog(this);

		dlg.setContentView(R.layout.dlg_delete_device);
		dlg.setTitle("DELETE:  " + picked_name);
		dlg.setCancelable(true);

		Button b1 = (Button) dlg.findViewById(R.id.btnSave);
		b1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				// rc reflects only the primary delete, deleteBLEDevice or removeEntry. Failures in
				// the camera and location cleanup are caught and never change it.
				Boolean rc = false;

				if (picked_serial_number != null
						&& (picked_serial_number.startsWith("RAS") || picked_serial_number
								.startsWith("SAF"))) {

					// get logical name
					logicalName = dbhelper.getlogicalName(picked_serial_number);

					// logicalName is read first so that the unpair hint in showOKAlert can still
					// name the device once it is deleted.
					rc = dbhelper.deleteBLEDevice(picked_serial_number);

					// remove the device entry
					SecuRemote.dbAdapter.open();
					// The adapter is opened and closed around this single call.
					SecuRemote.dbAdapter
							.removeDeviceEntry(picked_serial_number);
					SecuRemote.dbAdapter.close();

					/* to disconnect the bluetooth connection if connected for that device */
					if (SecuRemote.BDA != null && SecuRemote.BDA.isConnected()
							&& SecuRemote.BDA.deviceSerialNumber
									.equalsIgnoreCase(picked_serial_number)) {
						// The disconnect happens only when the shared BDA is connected and its
						// serial matches the deleted one, compared ignoring case.
						SecuRemote.BDA.getmBluetoothGatt().disconnect();
					}

					// delete device cam entry;
					try {
						// The camera record is deleted only when camdbAdapter exists and
						// getcamParam returns a record for this serial.
						if (SecuRemote.camdbAdapter != null) {
							CamInfo c = new CamInfo();
							c = SecuRemote.camdbAdapter
									.getcamParam(picked_serial_number);
							if (c != null) {
								SecuRemote.camdbAdapter.open();
								SecuRemote.camdbAdapter
										.deleteCamFromDB(picked_serial_number);
								SecuRemote.camdbAdapter.close();
							}
						}
					} catch (NullPointerException n) {
					} catch (Exception e) {
					}

					// delete entry from location database
					try {
						LocationService.locationAdapter.open();
						LocationService.locationAdapter
								.delete_device(picked_serial_number);
						LocationService.locationAdapter.close();
						boolean isProxAdded = LocationDBAdapter
								.isProximityAdded(picked_serial_number);
						// A geofence is removed only for serials that LocationDBAdapter reports as
						// having proximity added.
						if (isProxAdded)
							maingeofence.removeGeofence(picked_serial_number);
					} catch (NullPointerException n) {
					} catch (Exception e) {
					}
				} else {

					try {

						// Devices that are not RAS or SAF are removed by picked_name, while their
						// camera and location cleanup below is still keyed by
						// picked_serial_number.
						SecuRemote.deviceAdapter.open();
						rc = SecuRemote.deviceAdapter.removeEntry(picked_name);
						SecuRemote.deviceAdapter.close();
					} catch (NullPointerException n) {
					} catch (Exception ex) {
						SecuRemote.LOG("query error" + ex.toString());
					}
					// delete device cam entry;
					try {
						if (SecuRemote.camdbAdapter != null) {
							CamInfo c = new CamInfo();
							c = SecuRemote.camdbAdapter
									.getcamParam(picked_serial_number);
							if (c != null) {
								SecuRemote.camdbAdapter.open();
								SecuRemote.camdbAdapter
										.deleteCamFromDB(picked_serial_number);
								SecuRemote.camdbAdapter.close();
							}
						}
					} catch (NullPointerException n) {
					} catch (Exception e) {
					}

					// delete entry from location database
					try {
						LocationService.locationAdapter.open();
						LocationService.locationAdapter
								.delete_device(picked_serial_number);
						LocationService.locationAdapter.close();
						boolean isProxAdded = LocationDBAdapter
								.isProximityAdded(picked_serial_number);
						if (isProxAdded)
							maingeofence.removeGeofence(picked_serial_number);
					} catch (NullPointerException n) {
					} catch (Exception e) {
					}
				}

				if (rc) {
					showOKAlert("DEVICE DELETED",
							"The device was successfully deleted.");

					// Marks the current home device as offline, whichever device was deleted.
					SecuRemote.savePreference(
							"online_" + SecuRemote.home_screen_device_name,
							"false", mContext);
					SecuRemote.savePreference("online_active",
							Boolean.valueOf(false), mContext);

					ArrayList<DeviceInfo> deviceList = null;
					try {
						SecuRemote.deviceAdapter.open();
						deviceList = SecuRemote.deviceAdapter
								.getAllDevices(dbhelper);
						SecuRemote.deviceAdapter.close();
					} catch (NullPointerException n) {
					} catch (Exception e) {
					}
					// Display the display name of the 1st device in the list
					if (deviceList != null && deviceList.size() > 0) {
						DeviceInfo di = deviceList.get(0);

						// The home-screen name, MAC and alias switch to the first remaining device
						// only when the deleted serial was the home device.
						if (di != null
								&& picked_serial_number != null
								&& picked_serial_number
										.equals(SecuRemote.home_screen_device_name)) {
							SecuRemote.home_screen_device_name = di.getName();
							SecuRemote.home_screen_device_mac = di.getAddr();
							SecuRemote.home_screen_device_alias = di
									.getAlias();
						}

					} else if (deviceList != null && deviceList.size() == 0) {
						// With no devices left, the app goes back to first-time state and the
						// stored home device is cleared.
						SecuRemote.savePreference("first_time",
								Boolean.valueOf(true), mContext);
						SecuRemote.savePreference("home_screen_device_name",
								"", mContext);
						SecuRemote.savePreference("home_screen_device_mac", "",
								mContext);
						SecuRemote.home_screen_device_mac = "";
						SecuRemote.savePreference("UserRecordCount_"
								+ SecuRemote.home_screen_device_mac, "", mContext);
						SecuRemote.savePreference("Invitecode_"
								+ SecuRemote.home_screen_device_mac, "AAAAAAA",
								mContext);

					}

					refreshList();
				} else {
					showOKAlertMsg("Error", "Unable to delete device.");
				}
				// This runs whether rc is true or false, so any press of the delete button returns
				// RESULT_OK.
				setResult(Activity.RESULT_OK);
			}
		});

		Button b2 = (Button) dlg.findViewById(R.id.btnCancel);
		b2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();

	}

	/**
	 * Rebuilds the list from deviceAdapter. The TreeMap is keyed by display name, serial and list
	 * position, so rows come out sorted by display name and devices sharing a name all appear.
	 */
	public void refreshList() {
		String devName = "";
		TreeMap<String, String> devs = new TreeMap<String, String>();
		devs.clear();

		if (mNewDevicesArrayAdapter != null)
			mNewDevicesArrayAdapter.clear();

		try {

			SecuRemote.deviceAdapter.open();
			ArrayList<DeviceInfo> deviceList = SecuRemote.deviceAdapter
					.getAllDevices(dbhelper);

			if (deviceList != null && deviceList.size() > 0) {
				for (int i = 0; i < deviceList.size(); i++) {
					// getAlias already falls back to the device name, so this check only matters
					// when that call returns an empty value.
					devName = deviceList.get(i).getAlias();
					if (devName == null || devName.equals(""))
						devName = deviceList.get(i).getName();

					// Example: alias "GARAGE", serial "RAS01" at index 0 gives the key
					// "GARAGE\nRAS01\n0". The index is compared as text, so it only breaks ties
					// between rows with the same name and serial.
					devs.put(
							devName + "\n" + deviceList.get(i).getName() + "\n" + i,
							"Name         : " + devName + "\n"
									+ "Serial Number: "
									+ deviceList.get(i).getName() + "\n"
									+ "Version      : "
									+ deviceList.get(i).getVersion());
				}

			}

			// The adapter is closed before the rows are added, since the loop below only reads the
			// TreeMap.
			SecuRemote.deviceAdapter.close();
			for (Map.Entry<String, String> me : devs.entrySet()) {
				mNewDevicesArrayAdapter.add(me.getValue());

			}
		} catch (NullPointerException n) {
		} catch (Exception e) {
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * On every touch-down, if any shared device connection is live, the shared timer is cancelled
	 * and replaced by a newly started ConnectionTimer. The event is then always passed on to
	 * super.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int eventaction = ev.getAction();
		switch (eventaction) {

		case MotionEvent.ACTION_DOWN:

			// check for any connected PelmerenDeviceActor object
			boolean isanyconnected = false;
			if (Utils.getHashconnectedbda() != null
					&& Utils.getHashconnectedbda().size() > 0) {
				// The scan stops at the first connected entry, because a single one is enough to
				// restart the timer.
				Enumeration en = Utils.getHashconnectedbda().keys();

				while (en.hasMoreElements()) {
					String addr = (String) en.nextElement();
					PelmerenDeviceActor mBda = (PelmerenDeviceActor) Utils
							.getHashconnectedbda().get(addr);
					if (mBda.isConnected()) {
						isanyconnected = true;
						break;
					}
				}

			}

			// if any of the PelmerenBdeviceActor is connected then only initiate
			// timer
			if (isanyconnected) {

				if (Utils.getTimer() != null)
					Utils.getTimer().cancel();
				CountDownTimer mTimer = new ConnectionTimer(
						SecuRemote.locContext, 20000, 1000);
				mTimer.start();
				Utils.setTimer(mTimer);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}
}
