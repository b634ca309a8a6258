package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.data.MjpegView;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import java.util.Hashtable;

/**
 * Marks the class as targeting API 18 (JELLY_BEAN_MR2), the level that added Bluetooth LE support.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class SecuRemote extends Activity implements IGPSActivity {

	public static boolean code_accepted = false;

	public static PelmerenDeviceActor BDA;

	private BleDbHelper dbhelper = null;
	/**
	 * The default statuses keep their trailing period, since stopSpin passes them to
	 * changeStatusWidget as they are.
	 */
	private String last_door_status = "closed.";
	private String last_lock_status = "locked.";
	static BTDeviceType btdeviceType;
	static String TAG = "SecuRemote";
	static Boolean first_time = true;

	// device type to be passed through intent
	public enum BTDeviceType {
		classic, ble ,Guridanclassic,Gurdianble
	};

	public static Boolean abort = false;
	public static String abort_reason = "";
	public static Boolean isExitingPairing = false;
	public static String home_screen_device_mac = "";
	public static String home_screen_device_name = "";
	public static String home_screen_device_alias = "";
	public static String userAuthkey;
	static Boolean home_screen_device_changed = true;
	public static Boolean need_to_send_version_to_board = false;

	public static DeviceDBAdapter deviceAdapter = null;

	public static Boolean online_active = false;
	public static Class currentActivity = SecuRemote.class;
	public static Boolean board_supports_version_exchange = false;

	/**
	 * 999 means no specific request or read is pending.
	 */
	public static int pendingRequest = 999; // general or pending request
	public static int pendingRead = 999; // last read - for post processing
											// response
	public static String EXTRA_DEVICE_ADDRESS = "device_address";
	public static String EXTRA_DEVICE_NAME = "device_name";
	public static String EXTRA_DEVICE_LOGICAL_NAME = "logicalName";
	public static String EXTRA_SKIP_PAIRED_USER = "skiped_user";
	public static String selected_name = null;
	public static String selected_addr = null;
	public static Boolean superDebug = false;

	TextView tv_word1 = null;
	public static boolean gateway_paired = false;

	Context mContext = this;
	Boolean mb_is_spinning = false;

	public static ConnectionWrapper conWrapper = null;
	String logicalName = null;
	public static Hashtable<String, PelmerenDeviceActor> bdahas = null;

	GPS gps = null;
	public static boolean isActivityRunning = false;
	public static boolean isVideorunn = false;
	Menu slMenu = null;
	public static Boolean GW_thread = false;
	
	public MjpegView mv = null;
	boolean isenablegps = false;

	/**
	 * Common return point for every child activity; req selects the handler. The connection's
	 * handler is pointed back at this activity before any result is processed.
	 */
	@Override
	public void onActivityResult(int req, int result, Intent data) {

		currentActivity = SecuRemote.class;
		if (conWrapper != null) {
			conWrapper.setHandler(handler);
		}

		LOG("onActivityResult: " + req + " " + result);

		// pick up the current data
		savePreferences();

		conWrapper.setHandler(handler);
		// An abort wins over every other result: the reason is shown and the activity finishes.
		if (abort) {
			myToast(abort_reason);
			finish();
		} else if (isExitingPairing) { // Exit if we're back from
										// PAIRING_SETUP
			isExitingPairing = false;
			finish();
		} else {
			switch (req) {
			case 2: // Asks user to enable BT turned off
				if (result == Activity.RESULT_OK) {
					// rescan BT
					setupISSKey();

				} else {
					LOG("User rejected enabling Bluetooth -- exiting");
					Toast.makeText(this, "Bluetooth" + (char) 174 + " not enabled", Toast.LENGTH_SHORT).show();
				}
				break;

			case 5:

				if (req == 5 && result == 0) {
					// need to check for GPS status here and start timer on GPS
					// cord also
					String provider_locat_status = Settings.Secure.getString(
							getContentResolver(),
							Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
					if (provider_locat_status != null) {

						// the length of the allowed provider list tells which
						// providers are enabled
						switch (provider_locat_status.length()) {

						case 0:
							// No location provider to use
							shownetworknotification(
									"Location",
									"Location is not set for region monitoring. Enable your location service.");
							break;
						case 3:
							// only the gps provider is enabled
							gps = new GPS(SecuRemote.this);
							isenablegps = false;
							try {

								if (isActivityRunning) {
									// The dialog is shown only while the activity is running.
									// Showing it without a window can throw, which the catch logs.
									showDialog(45);
								}
							} catch (Exception e) {
								LOG("Window token Exception");

							}

							// Message 25010 acts as a location timeout, posted 22000 ms (22 s)
							// after the GPS object is created. With a null handler no timeout is
							// posted.
							Message msg = Message.obtain();
							msg.what = 25010;

							Long timeout = 22000L;

							if (handler != null) {
								handler.sendMessageDelayed(msg, timeout);
							}

							break;
						case 7:
							// only the network provider is enabled
							getNetworkLocation();
							break;
						case 10:
						case 11:
							// && binds tighter than ||, so a lower-case "network" is used only
							// while isenablegps is false, while "Network" is always used. When
							// both providers are listed, the network location is preferred over
							// GPS.
							if ((!isenablegps && provider_locat_status.contains("network"))
									|| provider_locat_status.contains("Network")) {
								// network provider available
								getNetworkLocation();
							} else if (provider_locat_status.contains("gps")
									|| provider_locat_status.contains("GPS")) {
								// gps provider available
								isenablegps = false;
								gps = new GPS(SecuRemote.this);

								msg = Message.obtain();
								try {

									showDialog(45);

								} catch (Exception e) {
									LOG("Window token Exception");

								}

								msg.what = 25010;
								LOG("Setting Timer: MSG_NOTIFY_CLIENT (10 min)");

								// This path waits 15000 ms (15 s) before message 25010, shorter
								// than the 22 s used when only GPS is listed.
								timeout = 15000L;

								if (handler != null) {
									handler.sendMessageDelayed(msg, timeout);
								}

							}
							break;
						}

					}

				}
				break;
			}

			conWrapper.setHandler(handler);
			if (superDebug)
				LOG("Setting pendingRead/pendingRequest = 999 after onActivityResult()");
			// 999 is the general value, so any request left pending while another activity was on
			// top is dropped.
			pendingRequest = 999;
			pendingRead = 999;

			// restart pairing if user rejected pairing
			if (result != -1
					&& (home_screen_device_name == null || home_screen_device_name
							.equals(""))) { // -1 = RESULT_OK
				LOG("Restart the Pairing Activity due to failed or aborted pairing...");
				Intent sndMsgIntent;
				sndMsgIntent = new Intent(SecuRemote.this,
						WelcomeActivity.class);
				startActivityForResult(sndMsgIntent, 11);
			} else {
				// reset status widget
				if (home_screen_device_name != null
						&& !home_screen_device_name.startsWith("RAS")) {
					resetStatusWidget();
				}

				showBattery();
				if (slMenu != null) {

					// The menu is cleared first so rebuilding it does not add the items twice.
					slMenu.clear();
					onCreateOptionsMenu(slMenu);
				}
				String deviceName;

				switch (req) {

				case 2: // Asks user to enable BT turned
						// off
					if (result == Activity.RESULT_OK) {
						// rescan BT
						setupISSKey();

					} else {
						LOG("User rejected enabling Bluetooth -- exiting");
						Toast.makeText(this, "Bluetooth" + (char) 174 + " not enabled",
								Toast.LENGTH_SHORT).show();
					}
					break;

				// Only BLE devices are handled here. Other device types fall through into case 7
				// and are treated as a discovery result.
				case 11:
					if (btdeviceType == BTDeviceType.ble) {
						savePreferences();
						deviceName = "";
						if (data != null) {
							deviceName = data.getStringExtra("DeviceName");
						}
						refreshList();
						first_time = false;

						savePreferences();
						loadPreferences();
						setHomeLayout(deviceName);
						handleButtons();
						startSpin();
						refreshList();

						BDA = new PelmerenDeviceActor();
						// The new actor is set up from its own defaults: the GATT, e-mail and
						// exterior values passed to setvariable are read back from the same fresh
						// object, and pairing is passed as false.
						BDA.initializVariable(this);
						BDA.setvariable(deviceName, userAuthkey, false,
								BDA.getmBluetoothGatt(),
								BDA.isEmailNotiEnable(),
								BDA.isExteriorEnable());
						BDA.scanDeviceObject();
						break;
					}
					// other device types are handled like a discovery result
				case 7:
					if (result == RESULT_OK) {
						if (data != null) {
							if (data.hasExtra(EXTRA_SKIP_PAIRED_USER)) {
								String mStartedFrom = data
										.getStringExtra(EXTRA_SKIP_PAIRED_USER);
								selected_name = data
										.getStringExtra(EXTRA_DEVICE_NAME);
								savePreferences();
								deviceName = "";
								if (data != null) {
									deviceName = data
											.getStringExtra("DeviceName");
								}
								refreshList();
								first_time = false;

								home_screen_device_name = selected_name;
								home_screen_device_mac = selected_name;
								home_screen_device_alias = selected_name;

								savePreferences();
								loadPreferences();
								setHomeLayout(selected_name);
								handleButtons();

								// For a skipped user, the chosen name doubles as address, alias
								// and name. It is stored with a fixed PIN and admin password of
								// "1234" and type "skipuser".
								DeviceInfo x = new DeviceInfo();

								x.setAddr(selected_name);
								x.setAlias(selected_name);
								x.setAdminPasswd("1234");
								x.setBtPin("1234");
								x.setName(selected_name);
								x.setType("skipuser");
								deviceAdapter.open();
								long id = deviceAdapter.insertEntry(x);
								deviceAdapter.close();

								// When insertEntry reports -1, the same record is written with
								// updateEntry keyed by selected_name.
								if (id == -1) {
									LOG("deviceAdapter.insertEntry() returns -1");
									deviceAdapter.open();
									deviceAdapter.updateEntry(selected_name, x);
									deviceAdapter.close();
								}

								setownersetting();
								verifyOnlineSupport();

							} else {
								selected_addr = data
										.getStringExtra(EXTRA_DEVICE_ADDRESS);
								selected_name = data
										.getStringExtra(EXTRA_DEVICE_NAME);

								logicalName = data
										.getStringExtra(EXTRA_DEVICE_LOGICAL_NAME);

								if (superDebug)
									LOG("selected addr: " + selected_addr);

								LOG("logical Name : " + logicalName);

								Intent sndMsgIntent;
								sndMsgIntent = new Intent(SecuRemote.this,
										PairingSetupActivity.class);
								sndMsgIntent.putExtra(EXTRA_DEVICE_NAME,
										selected_name);
								sndMsgIntent.putExtra(EXTRA_DEVICE_ADDRESS,
										selected_addr);
								sndMsgIntent.putExtra(
										EXTRA_DEVICE_LOGICAL_NAME, logicalName);

								// The pairing setup result comes back as request 8.
								startActivityForResult(sndMsgIntent, 8);

							}

						} else {
							LOG("PAIRING DISCOVERY returns with null data");
						}
					} else {
						LOG("PAIRING DISCOVERY returns without RESULT_OK");
					}
					break;
				case 8:
					LOG("back from REQUEST_PAIRING_SETUP");
					savePreferences();
					refreshList();

					home_dialog1();
					first_time = false;

					savePreferences();
					verifyOnlineSupport();

					sendDelayedCheckOnline();

					home_screen_device_changed = true;

					setHomeLayout(home_screen_device_name);
					handleButtons();
					setownersetting();
					refreshList();
					showBattery();

					break;

				case 14:
					if (superDebug)
						LOG("Back from RenameActivity");
					savePreferences();
					loadPreferences();
					refreshList();
					showBattery();
					verifyOnlineSupport();
					setHomeLayout(home_screen_device_name);
					handleButtons();
					isVideorunn = false;

					break;
				case 16:
					savePreferences();

					loadPreferences();
					isVideorunn = false;

					break;
				case 37:
					savePreferences();

					loadPreferences();
					isVideorunn = false;

					break;
				case 13:
					if (superDebug)
						LOG("Back from SettingsActivity");
					savePreferences();
					loadPreferences();
					updateVersionBar();
					isVideorunn = false;

					break;
				case 10:

					tv_word1.setVisibility(View.VISIBLE);

					if (first_time) {
						Intent sndMsgIntent;
						sndMsgIntent = new Intent(SecuRemote.this,
								WelcomeActivity.class);

						startActivityForResult(sndMsgIntent, 11);
					}

					break;

				case 15:

					deviceAdapter.open();
					int devCount = deviceAdapter.getRecordCount();
					deviceAdapter.close();

					int bledeviceCount = dbhelper.getBledeviceCount();

					Log.e(TAG, "devCount == " + devCount);
					Log.e(TAG, "bledeviceCount == " + bledeviceCount);

					// With no classic and no BLE devices stored, the home device is cleared and
					// first_time is set, so the welcome flow starts over as request 11.
					if ((devCount == 0) && (bledeviceCount == 0)) {
						LOG("All devices deleted - fallback to begin pairing");

						// clear the home screen device
						home_screen_device_alias = "";
						home_screen_device_mac = "";
						home_screen_device_name = "";
						first_time = true;
						savePreferences();
						Intent sndMsgIntent = new Intent(mContext,
								WelcomeActivity.class);

						startActivityForResult(sndMsgIntent, 11);
						break;
					} else if (home_screen_device_name != null
							&& (home_screen_device_name.startsWith("RAS") || home_screen_device_name
									.startsWith("SAF"))) {

						// Names starting with RAS or SAF go through the BLE device actors. Every
						// other name uses the classic DeviceDBAdapter path below.
						setownersetting();

						if (result == Activity.RESULT_OK) {
							if (!dbhelper
									.checkisDevicePaired(home_screen_device_name)) {
								savePreferences();
								refreshList();
								first_time = false;

								savePreferences();

								loadPreferences();

								setHomeLayout(home_screen_device_name);
								handleButtons();

								mv = (MjpegView) findViewById(R.id.mjpegViewPreview);

								refreshList();

								boolean ispairedFirst = false;
								if (data != null) {
									ispairedFirst = data.getBooleanExtra(
											"isPairedFirst", false);
								}

								BDA = new PelmerenDeviceActor();
								BDA.initializVariable(this);
								BDA.setvariable(home_screen_device_name,
										userAuthkey, false,
										BDA.getmBluetoothGatt(),
										BDA.isEmailNotiEnable(),
										BDA.isExteriorEnable());

								// A scan starts only when the result extra isPairedFirst is true;
								// otherwise the actor is only prepared.
								if (ispairedFirst) {
									startSpin();
									BDA.scanDeviceObject();
								}
								break;

							} else {

								savePreferences();
								refreshList();
								savePreferences();
								loadPreferences();
								setHomeLayout(home_screen_device_name);
								handleButtons();

								mv = (MjpegView) findViewById(R.id.mjpegViewPreview);

								// look up the device object among the known devices
								if (bdahas != null && bdahas.size() > 0) {
									if (bdahas
											.containsKey(home_screen_device_name
													.trim())) {
										BDA = bdahas.get(home_screen_device_name);
										BDA.initializVariable(this);
										BDA.setvariable(BDA.deviceSerialNumber,
												userAuthkey,
												BDA.isBleDevicePaired(),
												BDA.getmBluetoothGatt(),
												BDA.isEmailNotiEnable(),
												BDA.isExteriorEnable());
										home_screen_device_mac = BDA.deviceMacAddress;
										if (home_screen_device_name
												.startsWith("RAS")) {
											// The device id is chosen by name prefix, so RAS and
											// SAF devices each get the id stored for that prefix.
											BDA.setDeviceId(dbhelper
													.getDeviceId("RAS"));
										} else if (home_screen_device_name
												.startsWith("SAF")) {
											BDA.setDeviceId(dbhelper
													.getDeviceId("SAF"));
										}
									}
								} else {
									
									String connectedDeviceSerialNo = home_screen_device_name;
									if(LocationService.bdahas != null && LocationService.bdahas.size() > 0 && LocationService.bdahas.containsKey(connectedDeviceSerialNo.trim())){
										PelmerenDeviceActor tempBDA = LocationService.bdahas.get(connectedDeviceSerialNo);
										Log.e("tempBDA", "tempBDA : "+tempBDA);
										if(tempBDA != null && tempBDA.isConnected()){
											BDA = tempBDA;
											BDA.setContext(this);
										} else {
											bdahas = dbhelper.getConnectedDeviceInfo();
											if(bdahas != null && !bdahas.isEmpty()){
												Utils.setHashconnectedbda(bdahas);
												if(bdahas.containsKey(connectedDeviceSerialNo.trim())){
													BDA = bdahas.get(connectedDeviceSerialNo);
													BDA.initializVariable(this);
													BDA.setvariable(BDA.deviceSerialNumber,
															userAuthkey,
															BDA.isBleDevicePaired(),
															BDA.getmBluetoothGatt(),
															BDA.isEmailNotiEnable(),
															BDA.isExteriorEnable());
													home_screen_device_mac = BDA.deviceMacAddress;
													if (home_screen_device_name
															.startsWith("RAS")) {
														BDA.setDeviceId(dbhelper
																.getDeviceId("RAS"));
													} else if (home_screen_device_name
															.startsWith("SAF")) {
														BDA.setDeviceId(dbhelper
																.getDeviceId("SAF"));
													}
												}
											}
											
										}
									} else {
										bdahas = dbhelper.getConnectedDeviceInfo();
										if(bdahas != null && !bdahas.isEmpty()){
											Utils.setHashconnectedbda(bdahas);
											if(bdahas.containsKey(connectedDeviceSerialNo.trim())){
												BDA = bdahas.get(connectedDeviceSerialNo);
												BDA.initializVariable(this);
												BDA.setvariable(BDA.deviceSerialNumber,
														userAuthkey,
														BDA.isBleDevicePaired(),
														BDA.getmBluetoothGatt(),
														BDA.isEmailNotiEnable(),
														BDA.isExteriorEnable());
												home_screen_device_mac = BDA.deviceMacAddress;
												if (home_screen_device_name
														.startsWith("RAS")) {
													BDA.setDeviceId(dbhelper
															.getDeviceId("RAS"));
												} else if (home_screen_device_name
														.startsWith("SAF")) {
													BDA.setDeviceId(dbhelper
															.getDeviceId("SAF"));
												}
											}
										}
									}
									
								}
							}
						}
					} else {
						
						// Classic path: the stored entry for the home MAC refreshes name and
						// alias. With no entry, the previous values stay.
						code_accepted = false;
						deviceAdapter.open();
						DeviceInfo di = deviceAdapter
								.getEntry(home_screen_device_mac);
						deviceAdapter.close();
						if (di != null) {
							home_screen_device_alias = di.getAlias();
							home_screen_device_name = di.getName();

							LOG("device name and alias " + di.getAlias() + " "
									+ di.getName());
						}


						if (result == Activity.RESULT_OK) {
							home_screen_device_changed = true;
							board_supports_version_exchange = false;
							need_to_send_version_to_board = true;

							savePreferences();
							loadPreferences();
							setHomeLayout(home_screen_device_name);
							handleButtons();

							mv = (MjpegView) findViewById(R.id.mjpegViewPreview);

							refreshList();
							showBattery();

							// Only the exact stored string "true" turns online mode on; any other
							// value leaves it off.
							if (getPreference(
									"online_" + home_screen_device_name,
									mContext).equals("true")) {
								online_active = true;
								OnlineComm.is_online = true;
								LOG("Setting online_active true due to saved online state for "
										+ home_screen_device_name);
							} else {
								OnlineComm.is_online = false;
								online_active = false;
								LOG("Setting online_active false due to saved online state for "
										+ home_screen_device_name);
								
							}
							
							// check whether a gateway is paired for this device

							if (getPreference(
									"gateway_paired" + home_screen_device_name,
									mContext).equals("true")) {
								gateway_paired = true;
								LOG("gateway_paired is true due to saved online state for "
										+ home_screen_device_name);

								// The gateway task starts only when at least one gateway is
								// counted and GW_thread is not already set.
								if (DeviceDBAdapter.getcountGW() > 0) {
									if (!GW_thread) {
										new Instquethres().execute("");
									}
								}

							} else {
								gateway_paired = false;
								LOG("gateway_paired is true due to saved online state for "
										+ home_screen_device_name);
							}

							verifyOnlineSupport();

							sendDelayedCheckOnline();
							isVideorunn = false;

						} else {
							setHomeLayout(home_screen_device_name);
							mv = (MjpegView) findViewById(R.id.mjpegViewPreview);
							handleButtons();
							refreshList();
							showBattery();

						}
					}

					setownersetting();
					break;
				case 38:
					if (superDebug)
						LOG("Back from LedScheduleActivity");
					savePreferences();
					break;
				// Returning from request 66 only rebuilds the home layout and the video view.
				case 66:
					isVideorunn = false;
					setHomeLayout(home_screen_device_name);
					mv = (MjpegView) findViewById(R.id.mjpegViewPreview);

				}

				handleButtons();
			}
		}
	}

	public void startSpin() {
		startSpin(R.drawable.animations);
	}

	public void startSpin(int anim_id) {
		if (superDebug)
			LOG("startSpin(anim_id) invoked ... thread: "
					+ android.os.Process.myTid());

		// The flag keeps a running spinner from being restarted. It is set even when the status
		// view is missing, so later calls do nothing until stopSpin clears it.
		if (!mb_is_spinning) {
			mb_is_spinning = true;
			ImageView statusWidget = (ImageView) findViewById(R.id.btnHomeStatus);
			if (statusWidget != null) {
				if (home_screen_device_name != null
						&& home_screen_device_name.startsWith("SAF")) {
					statusWidget.setVisibility(View.VISIBLE);
				}

				// frame animation used as the spinner
				if (statusWidget != null) {
					// anim_id must name an animation-list drawable, since the drawable is cast to
					// AnimationDrawable to start it.
					statusWidget.setImageResource(anim_id);
					AnimationDrawable background = (AnimationDrawable) statusWidget
							.getBackground();
					AnimationDrawable frameAnimation = (AnimationDrawable) statusWidget
							.getDrawable();
					frameAnimation.start();
				}

			}
		}
	}

	public void stopSpin() {

		if (superDebug)
			LOG("anim stopSpin()");

		mb_is_spinning = false;

		ImageView gdoor = (ImageView) findViewById(R.id.btnHomeStatus);

		if (home_screen_device_name != null
				&& home_screen_device_name.startsWith("SAF")) {

			gdoor.setVisibility(View.INVISIBLE);
		}
		// While the connection is open, the last known state is shown: lock state for DOOR
		// devices, door state for all others. Without an open connection, the default status image
		// returns.
		if (gdoor != null) {
			if ((conWrapper != null) && (!conWrapper.isDeviceClosed())) {

				if ((home_screen_device_name != null && home_screen_device_name
						.startsWith("DOOR"))) {
					changeStatusWidget(last_lock_status);

				} else {
					changeStatusWidget(last_door_status);
				}
			} else {
				gdoor.setImageResource(R.drawable.home_status);
			}
		}
	}

	public void resetStatusWidget() {
		if (superDebug)
			LOG("resetStatusWidget(): setting to press_for_status");

		ImageView gdoor = (ImageView) findViewById(R.id.btnHomeStatus);
		if (gdoor != null) {
			gdoor.setImageResource(R.drawable.home_status);
		}
	}

}
