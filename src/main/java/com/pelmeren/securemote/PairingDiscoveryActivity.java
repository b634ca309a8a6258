package com.pelmeren.securemote;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class PairingDiscoveryActivity extends Activity {

	// Member fields
	static final int DEVICE_SEARCH_TIMEOUT = 1;
	static final int DIALOG_PROGRESS_DIALOG = 30;
	int devices_found = 0;
	ProgressDialog progressDialog = null;

	// have we tried BT discovery again if nothing found...we get 2 chances to
	// find the device this way.
	Boolean tried_again = false; 

	Context mContext = null;
	TextView mTitle  = null;

	private ArrayAdapter<String> mNewDevicesArrayAdapter = null;
	ListView newDevicesListView = null;
	static BluetoothAdapter adapter = null;
	static boolean isSearchRunning = false;

	// limit device detection to names that start with
	// FWSL, GARAGE, STRIKE, GATE, DOOR or LIGHT
	Boolean fwsl_filter = true;

	// Remember these for user confirm prompts later
	String userdeviceName = null;
	String address = null;
	String info = null;
	String logicalName = null;
	int null_counter = 1; // counter for placeholder names of nameless devices

	// helper to get intent return up the stack
	Intent myintent = null; 

	// search timeout removed in onStop, posted again in onResume
	boolean timeoutStopped = false;

	/**
	 * Dialog that shows device search in progress
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);

			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("SEARCHING FOR DEVICES");
			progressDialog
			.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
					// Cancelling the spinner stops discovery and closes the screen with the
					// default cancelled result.
					adapter.cancelDiscovery();
					mNewDevicesArrayAdapter.clear();
					finish();
				}
			});
			devices_found = 0;
			dialog = progressDialog;

			// onCreateDialog runs only the first time this dialog id is shown on an activity
			// instance, so discovery starts here only once. Later searches call startDiscovery
			// themselves.
			mNewDevicesArrayAdapter.clear();
			// Any inquiry already in progress is cancelled first, so the search starts fresh for
			// this screen.
			adapter.cancelDiscovery();
			adapter.startDiscovery();

			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		isSearchRunning = true;
		// Get First Bluetooth Adapter
		adapter = BluetoothAdapter.getDefaultAdapter();


		// Set up the window layout looks
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.pairingdiscovery);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);


		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		String title = null;

		// Placeholder names therefore start at "null-1" for each new screen.
		null_counter = 1; // zero a dummy counter for a null address

		PackageInfo pInfo = null;
		try{
			PackageManager pm = getPackageManager();
			pInfo = pm.getPackageInfo(getPackageName(), 0);

		}catch(Exception e){
			SecuRemote.LOG("Version Error");
		}

		String appname = getResources().getString(R.string.app_name_tm);

		/*
		 * Show the version number on the top left and the
		 * pairing discovery title on the top right
		 */
		title = String.format(appname," v-"+pInfo.versionName);

		mTitle = (TextView) findViewById(R.id.title_left_text);

		mTitle.setText(title);
		mTitle = (TextView) findViewById(R.id.title_right_text);
		mTitle.setText(R.string.pairingdiscovery);

		fwsl_filter = true; 

		// setup array of the device names to come
		mNewDevicesArrayAdapter = new ArrayAdapter<String>(this,
				R.layout.device_name);

		// Default result, so back, cancel and the cancel button all return RESULT_CANCELED. Only a
		// matched device or skip pairing sets RESULT_OK.
		setResult(Activity.RESULT_CANCELED); // set the return to Cancelled
		devices_found = 0;
		if (getIntent().hasExtra("DeviceName")) {
			userdeviceName = getIntent().getStringExtra("DeviceName");
		}

		try {
			if (getIntent().hasExtra("logicalName")) {
				logicalName = getIntent().getStringExtra("logicalName");
			}
		} catch (Exception e) {
			SecuRemote.LOG("exception Log " + e.getMessage());
		}

		if (isSearchRunning) {
			showDialog(DIALOG_PROGRESS_DIALOG);
		}
		Message myMessage = Message.obtain();
		myMessage.what = DEVICE_SEARCH_TIMEOUT;
		// 45 × 1000 = 45000 ms. If discovery has not finished by then, calltimeout decides from
		// whatever has been listed so far.
		Long delayMillis = (long) 45 * 1000; // 45 secs of spinning

		if (lochandler != null) {
			lochandler.sendMessageDelayed(myMessage, delayMillis);
		}
		// Register for broadcasts when a device is discovered
		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		registerReceiver(mReceiver, filter);

		// Register for broadcasts when discovery has finished
		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(mReceiver, filter);

	}

	// handler for any timeouts we choose to use.
	Handler lochandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DEVICE_SEARCH_TIMEOUT:
				SecuRemote.LOG("Device search time called");
				calltimeout();
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};


	/**
	 * Decides from the current list size. With 0 entries it offers search again, cancel or skip
	 * pairing. With 1 entry it is returned if its name matches. With more, the list is searched by
	 * name.
	 */
	private void calltimeout() {
		if (((mNewDevicesArrayAdapter != null) && (mNewDevicesArrayAdapter
				.getCount() == 0))) {
			if (lochandler != null && lochandler.hasMessages(DEVICE_SEARCH_TIMEOUT)) {
				lochandler.removeMessages(DEVICE_SEARCH_TIMEOUT);
			}

			noDevicesFoundDialog();
		}

		else if (((mNewDevicesArrayAdapter != null) && (mNewDevicesArrayAdapter
				.getCount() == 1))) {
			// auto select the one and only device found
			try {
				// dismissDialog throws IllegalArgumentException if the dialog was never shown
				// through showDialog. Either way, the selection continues.
				PairingDiscoveryActivity.this.dismissDialog(DIALOG_PROGRESS_DIALOG);
			} catch (IllegalArgumentException e) {
				// if "Requested dialog display when the activity is not running":
			}
			catch (Exception ex) {
			}

			if (lochandler != null && lochandler.hasMessages(DEVICE_SEARCH_TIMEOUT)) {
				lochandler.removeMessages(DEVICE_SEARCH_TIMEOUT);
			}

			adapter.cancelDiscovery(); // stop discovery

			tried_again = false;

			// get the name and address extracted from the array list
			info = mNewDevicesArrayAdapter.getItem(0);

			// extract the last 17 characters, which is the mac address
			address = info.substring(info.length() - 17);

			// extract just the name for use in auth Intent of a real device
			if (info != null && (info.contains("\n"))) {
				// Every list entry is built as name + "\n" + address. Example:
				// "GARAGE1\n00:11:22:33:44:55" gives address "00:11:22:33:44:55" (the last 17
				// characters) and info "GARAGE1".
				int i = info.indexOf("\n");
				info = info.substring(0, i);

			}

			SecuRemote.LOG("only one: addr: " + address + " ... info: " + info
					+ ": LogicalName "+logicalName);

			// only one device, return it if the names match
			if (userdeviceName.equalsIgnoreCase(info)) {
				myintent = new Intent();
				// Pick up the address
				myintent.putExtra(SecuRemote.EXTRA_DEVICE_ADDRESS, address);
				myintent.putExtra(SecuRemote.EXTRA_DEVICE_LOGICAL_NAME, logicalName);
				myintent.putExtra(SecuRemote.EXTRA_DEVICE_NAME, userdeviceName);
				((Activity) mContext).setResult(Activity.RESULT_OK, myintent);

				finish();
			} else {
				noDevicesFoundDialog();

			}
		} else { // more than one device found, search the list for the user's device

			multideviceFound();
		}		
	}

	@Override
	public synchronized void onPause() {
		super.onPause();

	}

	@Override
	public synchronized void onStop() {
		super.onStop();
		// noDevicesFoundDialog and showDialog check this flag, so no dialog is shown while the activity is
		// stopped. onResume sets it back to true.
		isSearchRunning = false;
		if (lochandler != null && lochandler.hasMessages(DEVICE_SEARCH_TIMEOUT)) {
			lochandler.removeMessages(DEVICE_SEARCH_TIMEOUT);
			timeoutStopped = true;
		}

	}

	@Override
	public void onResume() {
		super.onResume();
		isSearchRunning = true;
		if (timeoutStopped && lochandler != null) {
			timeoutStopped = false;
			if (!lochandler.hasMessages(DEVICE_SEARCH_TIMEOUT)) {
				lochandler.sendEmptyMessageDelayed(DEVICE_SEARCH_TIMEOUT,
						adapter.isDiscovering() ? (long) 45 * 1000 : 0);
			}
		}

	}

	private void multideviceFound() {
		tried_again = false;

		if (lochandler != null && lochandler.hasMessages(DEVICE_SEARCH_TIMEOUT)) {
			lochandler.removeMessages(DEVICE_SEARCH_TIMEOUT);
		}
		adapter.cancelDiscovery(); // stop discovery

		// search the list for the user's device and return its address
		boolean isClassicBT = false;
		String s = null;
		for (int j = 0; j < mNewDevicesArrayAdapter.getCount(); j++) {
			s = mNewDevicesArrayAdapter.getItem(j);
			// Only the text before the newline is compared, ignoring case. An empty requested name
			// never matches, so the no-devices dialog is shown.
			if (s != null
				&& !userdeviceName.equals("")
				&& s.substring(0, s.indexOf("\n"))
				.equalsIgnoreCase(userdeviceName)) {
				// The address is everything after the newline.
				address = s.substring(s.indexOf("\n") + 1, s.length());
				isClassicBT = true;
				break;
			}
		}
		if (isClassicBT) {

			SecuRemote.LOG("Logical Name :" + logicalName);
			myintent = new Intent();
			// Pick up the address
			myintent.putExtra(SecuRemote.EXTRA_DEVICE_ADDRESS, address);
			myintent.putExtra(SecuRemote.EXTRA_DEVICE_LOGICAL_NAME, logicalName);
			myintent.putExtra(SecuRemote.EXTRA_DEVICE_NAME, userdeviceName);
			((Activity) mContext).setResult(Activity.RESULT_OK, myintent);

			finish();
		} else {
			// NOT a Classic BT device so we cannot do easy pairing
			noDevicesFoundDialog();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		tried_again = false;
		isSearchRunning = false;
		if (lochandler != null && lochandler.hasMessages(DEVICE_SEARCH_TIMEOUT)) {
			lochandler.removeMessages(DEVICE_SEARCH_TIMEOUT);
		}
		try {
			if (mReceiver != null) {
				// The receiver may already have been unregistered when discovery finished, so
				// IllegalArgumentException is expected here and is only logged.
				unregisterReceiver(mReceiver);
			}
		} catch (IllegalArgumentException e) {
			SecuRemote.LOG("onDestroy" + e.getMessage());
		}
		catch (Exception e) {
		}

	}

	// The BroadcastReceiver that listens for discovered devices and also
	// listens when discovery is complete
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the bluetooth device object from the Intent
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Extra,get the device name from the intent

				String xtra_name = intent
						.getStringExtra(BluetoothDevice.EXTRA_NAME);

				Boolean skipit = false; // skip devices that are already paired

				String deviceName = device.getName();

				/*
				 * If there is no name for the device or it can't be read, pick
				 * a name.
				 */

				if (deviceName == null || deviceName.equals("")) {

					deviceName = xtra_name; // Try the intent extra for the name

					if (deviceName == null || deviceName.equals("")) {
						BluetoothDevice nully = adapter.getRemoteDevice(device
								.getAddress());
						if (nully != null) {
							try {
								if (!nully.equals("")) {
									// A placeholder "null-N" never starts with a listed prefix, so
									// such devices are logged as skipped and never listed. The
									// counter grows on every nameless report, even a repeat from
									// the same device.
									deviceName = "null-" + null_counter; // placeholder name
									null_counter++; // increment for next one if
									// needed

								}
							} catch (NullPointerException e) {
								SecuRemote.LOG("nully bluetooth class");
							}
						}
					}
					// throw out the blank name version of this device
					if (deviceName != null) {

						try {
							// Same remove-then-add rule as below: a recovered name is listed once,
							// and only if it has one of the known prefixes.
							mNewDevicesArrayAdapter.remove(deviceName + "\n"
									+ device.getAddress());
							if (deviceName != null
									&& (deviceName.startsWith("FWSL")
											|| deviceName.startsWith("GARAGE")
											|| deviceName.startsWith("STRIKE")
											|| deviceName.startsWith("GATE")
											|| deviceName.startsWith("DOOR") || deviceName
											.startsWith("LIGHT"))) {
								mNewDevicesArrayAdapter.add(deviceName + "\n"
										+ device.getAddress());
							}

						} catch (Exception e) {

						}
					}
				} // end of check for blank name, which is somewhat rare
				if (deviceName != null) {
					if (fwsl_filter) {
						// list only devices with known name prefixes

						if (deviceName.startsWith("FWSL")
								|| deviceName.startsWith("GARAGE")
								|| deviceName.startsWith("STRIKE")
								|| deviceName.startsWith("GATE")
								|| deviceName.startsWith("DOOR")
								|| deviceName.startsWith("LIGHT")) {
							// do not display the device found, if it is a
							// paired device that we know and paired devices are
							// set to be skipped..
							String xaddress;
							String xinfo;

							xaddress = device.getAddress();
							xinfo = deviceName;

							// When discovery_skip_paired is set, a MAC already found in
							// deviceAdapter is left out of the list. The store is opened and
							// closed around each lookup.
							if (SecuRemote.discovery_skip_paired) {
								SecuRemote.deviceAdapter.open();
								String preName = SecuRemote.deviceAdapter
										.getNameByMac(xaddress);
								SecuRemote.deviceAdapter.close();
								if (preName != null) {
									skipit = true;
									mNewDevicesArrayAdapter.remove(deviceName + "\n" + xaddress);
								} else {
									// found a strike(s), none bonded
									address = xaddress;
									info = xinfo;
								}
							} else {
								// found a strike(s), none tested for if they
								// are already bonded
								address = xaddress;
								info = xinfo;
							}

							if (!skipit){


								// prevent duplicate entries in list

								try {
									// Remove before add keeps each name/address pair in the list
									// once. A device reported several times, or already added by
									// the blank-name branch above, ends up as a single entry at
									// the end of the list.
									mNewDevicesArrayAdapter.remove(deviceName
											+ "\n" + device.getAddress());
								} catch (Exception e) {

								}

								// list items are the name, a newline, then the address

								mNewDevicesArrayAdapter.add(deviceName + "\n"
										+ device.getAddress());
								SecuRemote.LOG("Adding: " + deviceName + "\n"
										+ device.getAddress());
							}

						} else {
							SecuRemote.LOG("Skipping: " + deviceName + "\n"
									+ device.getAddress());
						}

					} else {
						// add names found to the list if the names
						// start with GARAGE or FWSL or GATE, STRIKE, DOOR,
						// LIGHT
						if (deviceName.startsWith("FWSL")
								|| deviceName.startsWith("GARAGE")
								|| deviceName.startsWith("STRIKE")
								|| deviceName.startsWith("GATE")
								|| deviceName.startsWith("DOOR")
								|| deviceName.startsWith("LIGHT")) {

							mNewDevicesArrayAdapter.add(deviceName + "\n"
									+ device.getAddress());
						}
						address = device.getAddress();
						info = device.getName();
					} // end of fwsl_filter else
				}
				// end of intent while discovering devices

				// When discovery is finished, change the Activity title
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {

				mTitle.setText(R.string.select_device);

				if (lochandler != null
						&& lochandler.hasMessages(DEVICE_SEARCH_TIMEOUT)) {
					lochandler.removeMessages(DEVICE_SEARCH_TIMEOUT);
				}

				// The listing always uses the prefix check. Names not starting with FWSL, GARAGE,
				// STRIKE, GATE, DOOR or LIGHT are only logged.
				fwsl_filter = true;

				try {
					if (mReceiver != null) {
						// The receiver unregisters itself once each discovery cycle finishes.
						// Every later search must register it again before calling startDiscovery,
						// or ACTION_FOUND results would go unheard.
						unregisterReceiver(mReceiver);
					}
				} catch (IllegalArgumentException e) {
					SecuRemote.LOG("receiver unregister" + e.getMessage());
				}

				// on RAZR phones, run the scan once more
				if (!tried_again
					&& ((SecuRemote.phoneModel.contains("RAZR")) || 
							(SecuRemote.phoneModel.equals("XT910")) ||
							(SecuRemote.phoneModel.equals("XT912")))) {
					SecuRemote.LOG("Try BT discovery again... its a RAZR after all...");

					if (lochandler != null
						&& lochandler.hasMessages(DEVICE_SEARCH_TIMEOUT)) {
						lochandler.removeMessages(DEVICE_SEARCH_TIMEOUT);
					}

					Message myMessage = Message.obtain();

					myMessage.what = DEVICE_SEARCH_TIMEOUT;

					Long delayMillis = (long) 45 * 1000; // 45 secs of spinning

					if (lochandler != null) {
						lochandler.sendMessageDelayed(myMessage, delayMillis);
					}

					// start up a new discovery cycle
					IntentFilter filter = new IntentFilter(
							BluetoothDevice.ACTION_FOUND);
					registerReceiver(mReceiver, filter);

					// Register for broadcasts when discovery has finished
					filter = new IntentFilter(
							BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
					registerReceiver(mReceiver, filter);

					adapter.startDiscovery();
					// Set only after the new cycle starts, so the next ACTION_DISCOVERY_FINISHED
					// falls through to evaluating the list.
					tried_again = true;
				} else {
					if (((mNewDevicesArrayAdapter != null) && (mNewDevicesArrayAdapter
							.getCount() == 0))) {

						if (lochandler != null && lochandler.hasMessages(DEVICE_SEARCH_TIMEOUT)) {
							lochandler.removeMessages(DEVICE_SEARCH_TIMEOUT);
						}

						noDevicesFoundDialog();
					}

					else if (((mNewDevicesArrayAdapter != null) && (mNewDevicesArrayAdapter
							.getCount() == 1))) {
						// auto select the one and only device found
						try {
							PairingDiscoveryActivity.this.dismissDialog(DIALOG_PROGRESS_DIALOG);
						} catch (IllegalArgumentException e) {
							// if "Requested dialog display when the activity is not running":
						}
						catch (Exception ex) {
						}

						if (lochandler != null && lochandler.hasMessages(DEVICE_SEARCH_TIMEOUT)) {
							lochandler.removeMessages(DEVICE_SEARCH_TIMEOUT);
						}

						adapter.cancelDiscovery(); // stop discovery

						tried_again = false;

						// get the name and address extracted from the array list
						info = mNewDevicesArrayAdapter.getItem(0);

						// extract the last 17 characters, which is the mac address
						address = info.substring(info.length() - 17);

						// extract just the name for use in auth Intent of a real device
						if (info != null && (info.contains("\n"))) {
							int i = info.indexOf("\n");
							info = info.substring(0, i);

						}

						SecuRemote.LOG("only one: addr: " + address + " ... info: " + info
								+ ": logical Name :"+logicalName);

						// only one device, return it if the names match
						if (userdeviceName.equalsIgnoreCase(info)) {
							myintent = new Intent();
							// Pick up the address
							myintent.putExtra(SecuRemote.EXTRA_DEVICE_ADDRESS, address);
							myintent.putExtra(SecuRemote.EXTRA_DEVICE_LOGICAL_NAME,logicalName);
							myintent.putExtra(SecuRemote.EXTRA_DEVICE_NAME, userdeviceName);
							((Activity) mContext).setResult(Activity.RESULT_OK, myintent);

							finish();
						} else {
							noDevicesFoundDialog();

						}
					} else { // more than one device found, search the list for the user's device

						multideviceFound();
					}
				}
			} // end of FINISHED else if

		}

	};

	public void noDevicesFoundDialog() {
		fwsl_filter = true;
		final Dialog dlg = new Dialog(PairingDiscoveryActivity.this);

		dlg.setContentView(R.layout.dlg_no_devices_found);
		dlg.setTitle("NO DEVICES FOUND");
		dlg.setCancelable(true);

		Button b1 = (Button) dlg.findViewById(R.id.btn_search_again);
		Button b2 = (Button) dlg.findViewById(R.id.btn_search_cancel);

		Button b3 = (Button) dlg.findViewById(R.id.btn_skip_pairing);

		b1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				dlg.dismiss();
				devices_found = 0;

				fwsl_filter = true;

				if (lochandler != null && lochandler.hasMessages(DEVICE_SEARCH_TIMEOUT)) {
					lochandler.removeMessages(DEVICE_SEARCH_TIMEOUT);
				}

				Message myMessage = Message.obtain();

				myMessage.what = DEVICE_SEARCH_TIMEOUT;

				Long delayMillis = (long) 45 * 1000; // 45 secs of spinning

				if (lochandler != null) {
					lochandler.sendMessageDelayed(myMessage, delayMillis);
				}

				// start up a new discovery cycle
				// Register for broadcasts when a device is discovered
				IntentFilter filter = new IntentFilter(
						BluetoothDevice.ACTION_FOUND);
				registerReceiver(mReceiver, filter);

				// Register for broadcasts when discovery has finished
				filter = new IntentFilter(
						BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				registerReceiver(mReceiver, filter);

				// Clears the old results before the new cycle, so a device seen in the last search
				// must be found again to be listed.
				mNewDevicesArrayAdapter.clear();

				if (isSearchRunning) {
					showDialog(DIALOG_PROGRESS_DIALOG);
				}

				adapter.startDiscovery();

			}
		});

		b2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.dismiss();

				fwsl_filter = true;

				PairingDiscoveryActivity.this.dismissDialog(DIALOG_PROGRESS_DIALOG);
				finish();
			}
		});

		b3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				dlg.dismiss();

				fwsl_filter = true;

				PairingDiscoveryActivity.this.dismissDialog(DIALOG_PROGRESS_DIALOG);

				// return user entered name, and skip requirement for pairing and
				// auth/encrypt
				SecuRemote.LOG("Logical Name " +logicalName);
				myintent = new Intent();
				// The skip-pairing result carries no device address, only the flag, the logical
				// name and the user's device name.
				myintent.putExtra(SecuRemote.EXTRA_SKIP_PAIRED_USER, "true");
				myintent.putExtra(SecuRemote.EXTRA_DEVICE_LOGICAL_NAME, logicalName);
				myintent.putExtra(SecuRemote.EXTRA_DEVICE_NAME, userdeviceName);
				((Activity) mContext).setResult(Activity.RESULT_OK, myintent);

				finish();
			}
		});

		if (isSearchRunning) {
			dlg.show();
		}

	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// doing nothing for the volume keys, consuming the event

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				break;
			case KeyEvent.KEYCODE_BACK:
			{
				fwsl_filter = true;
				devices_found = 0;
				mNewDevicesArrayAdapter.clear();
				adapter.cancelDiscovery();
				finish();
				return false;
			}
			default:

				return super.onKeyDown(keyCode, event);
		}
		// Reached only for the volume keys. Returning true consumes them.
		return true;
	}

	int[] keycodes = new int[5];

	public boolean onKeyUp(int keyCode, KeyEvent event) {

		// Shifts the last five released key codes, oldest first. keycodes[4] is always the key
		// just released.
		keycodes[0] = keycodes[1];
		keycodes[1] = keycodes[2];
		keycodes[2] = keycodes[3];
		keycodes[3] = keycodes[4];
		keycodes[4] = keyCode;

		// volume up, up, down, down, up sends the debug logs
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			&& (keycodes[0] == KeyEvent.KEYCODE_VOLUME_UP)
			&& (keycodes[1] == KeyEvent.KEYCODE_VOLUME_UP)
			&& (keycodes[2] == KeyEvent.KEYCODE_VOLUME_DOWN)
			&& (keycodes[3] == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			SecuRemote.LOG("Getting Logs...");
			Logs l = new Logs();
			ArrayList<String> loglines = l.getLogs();
			Toast.makeText(mContext, "Gathering logs...", Toast.LENGTH_LONG)
			.show();

			String emailtext;

			Iterator<String> iterator = loglines.iterator();
			emailtext = "SecuRemote Logs" + "\n";
			while (iterator.hasNext()) {
				emailtext = emailtext + iterator.next().toString() + "\n";

			}

			String sub = "SecuRemote Debug Logs for device: "
					+ SecuRemote.home_screen_device_name + " from android phone: "
					+ SecuRemote.phone_num;
			l.sendLogs(mContext, "support@vendor.example", sub, emailtext);

		}

		// Volume keys are consumed on release as well as on press, so they never change the volume
		// on this screen.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		return super.onKeyUp(keyCode, event);
	}

}
