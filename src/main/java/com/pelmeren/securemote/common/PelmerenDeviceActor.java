/*
 * Runs one Bluetooth LE lock connection from discovery to finished commands. A scan reports the
 * device to connectedDevice, a worker thread connects, and the GATT callback discovers services
 * and enables notifications one descriptor at a time. After that it starts either the pairing
 * chain (ReadSoftwareVersion, PairInit, ExtendConnection or Pair) or Authorization. Each named
 * command becomes a BDACommand whose operation list is used up one OperationModel at a time, with
 * each GATT read, write or notification callback moving it to the next step. resultSuccess then
 * queues the next setup command, and the request saved in commandname and commandvalue runs once
 * setup reaches it. bdaCommandQueue holds at most one command, and every outcome goes out as a
 * broadcast intent.
 */
package com.pelmeren.securemote.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.CountDownTimer;
import android.util.Log;

import com.pelmeren.securemote.AddKeyfob;
import com.pelmeren.securemote.AuditClass;
import com.pelmeren.securemote.ChangeHomeDeviceActivity;
import com.pelmeren.securemote.R;
import com.pelmeren.securemote.SecuRemote;
import com.pelmeren.securemote.UserInfo;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import com.pelmeren.securemote.model.CharacteristicsModel;
import com.pelmeren.securemote.model.OperationModel;
import com.pelmeren.securemote.securemoteapp;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Acts as the scan callback (ScanInterface) and as the Runnable that the worker thread from
 * startThread runs to open the GATT connection.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
@SuppressLint({ "HandlerLeak", "NewApi" })
public class PelmerenDeviceActor implements ScanInterface, Runnable {

	private static final String TAG = PelmerenDeviceActor.class.getSimpleName();
	// Set by connectDevice and closed and set to null on disconnect; while it is null,
	// checkAndPerformCommand starts a new scan instead of sending anything.
	public BluetoothGatt mBluetoothGatt;
	public BluetoothDevice mDevice;
	// Chooses the route after notifications are enabled: false starts the ReadSoftwareVersion
	// pairing chain, true sends Authorization with the stored key and invite code.
	public boolean BleDevicePaired;
	// The prefix "RAS" or "SAF" of this serial selects the device id on connect, the
	// software-version rule, the user table and the step after user listing.
	public String deviceSerialNumber;
	public String userAuthKey;
	public String deviceMacAddress;
	// Device type id looked up from the database by serial prefix when the link comes up; the
	// database uses it to find known services and characteristics and to build commands.
	public int deviceId = 0;
	// Application object; supplies the database helper and registers the bond-state receiver.
	private securemoteapp appStorage;

	public SharedPreferences mySharedPrefs;
	private Thread thread;
	// Timer and task for a ReadWait step, scheduled in onCharacteristicChanged and cancelled by
	// the task itself.
	private Timer timer;
	private ScheduleTask scheduleTask;

	// Connection watchdog armed in connectDevice and cancelled when STATE_CONNECTED arrives.
	private Timer failTimer;
	private ConnectionFailerTask failerTask;
	// Repeating ExtendConnection timer started by extendConnectionTimer(true) and cancelled on
	// disconnect or when no GATT is left.
	private Timer connectTimer;
	private Connecttask connecttask;

	// The request waiting for connection setup to finish; an empty string means none. It is run
	// again after ReadDeviceProperties, ReadEmail or SAF user listing succeed, and it is cleared
	// on disconnect.
	public String commandname;
	public Hashtable<String, String> commandvalue;
	private Context mContext;
	// Last value converted from a characteristic; onCharacteristicChanged writes it, and
	// ScheduleTask and the ReadEmail write step read it later.
	private String value;
	// Previous 20-sample RSSI average, used for the out-of-range hysteresis.
	private int previous;

	// Sent as userAuthPhone with Lock, UnLock, Authorization and UserListing; replaced by
	// Utils.getInviteCode() before a Pair.
	public String inviteCode = "";
	// Revision read from the device, compared with the local database's count to decide whether
	// users must be listed again.
	private int userDatabaseRevision = 1;
	// Number of user records the device reported through RefreshUsers; -1 means no listing is
	// expected.
	private int bleUserCount = -1;
	// Number of audit records expected from notifications; -1 means none are pending.
	private int auditCount = -1;

	private boolean isConnected = false;
	private boolean isEmailNotiEnable = false;
	private boolean isExteriorEnable = false;

	// Reset on each connect and disconnect and set true once setup has reached the point where the
	// saved request runs.
	public boolean isEmailReached = false;
	private BluetoothManager mBluetoothManager;
	private BluetoothAdapter mBluetoothAdapter;

	private BleDbHelper dbhelper;
	private String email;

	// Maps each raw user record (with "-" and its options byte in hex appended) to that hex;
	// identical records share one key and so count once.
	private Hashtable<String, String> deviceUserList;
	// When set to "User", an ExtendConnection notification restarts the connection countdown
	// instead of sending Pair.
	public String userPairType = "Admin";
	// The head is the descriptor being written right now; onDescriptorWrite removes it and writes
	// the next one, so only one descriptor write is outstanding at a time.
	private Queue<BluetoothGattDescriptor> descriptorWriteQueue = new LinkedList<BluetoothGattDescriptor>();
	// The GATT callbacks and the timer tasks hold mGattCallback's lock while they use it.
	public ArrayList<BDACommand> bdaCommandQueue;
	private ArrayList<AuditClass> auditList = new ArrayList<AuditClass>();

	// Holds up to 20 RSSI samples; the average is taken when the 20th arrives and the list is then
	// emptied.
	private ArrayList<Integer> rssiCountList = new ArrayList<Integer>();
	private int currentRSSI = 0;
	private int batteryLevel = 100;
	// Chooses AutoConnection over ManualConnection and starts RSSI sampling after setup; cleared
	// on disconnect.
	private boolean isautoConnect = false;
	// Turns the RSSI average into edge events, so SetRssiInRange and SetRssiOutRange are each sent
	// once per crossing.
	private boolean isRssiInRange = false;
	// Prevents registering the bond receiver twice and unregistering it when it is not registered.
	private boolean isBondReceiverRegistered = false;

	public boolean isIsautoConnect() {
		return isautoConnect;
	}

	public void setIsautoConnect(boolean isautoConnect) {
		this.isautoConnect = isautoConnect;
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public void setBatteryLevel(int batteryLevel) {
		this.batteryLevel = batteryLevel;
	}

	public boolean isExteriorEnable() {
		return isExteriorEnable;
	}

	public void setExteriorEnable(boolean isExteriorEnable) {
		this.isExteriorEnable = isExteriorEnable;
	}

	public boolean isEmailNotiEnable() {
		return isEmailNotiEnable;
	}

	public void setEmailNotiEnable(boolean isEmailNotiEnable) {
		this.isEmailNotiEnable = isEmailNotiEnable;
	}

	public boolean isConnected() {
		return isConnected;
	}

	public void setConnected(boolean isConnected) {
		this.isConnected = isConnected;
	}

	/**
	 * @return the mBluetoothGatt
	 */
	public BluetoothGatt getmBluetoothGatt() {
		return mBluetoothGatt;
	}

	public void setmBluetoothGatt(BluetoothGatt mBluetoothGatt) {
		this.mBluetoothGatt = mBluetoothGatt;
	}

	/**
	 * @return the mDevice
	 */
	public BluetoothDevice getmDevice() {
		return mDevice;
	}

	public void setmDevice(BluetoothDevice mDevice) {
		this.mDevice = mDevice;
	}

	/**
	 * @return the bleDevicePaired
	 */
	public boolean isBleDevicePaired() {
		return BleDevicePaired;
	}

	/**
	 * @param bleDevicePaired
	 *            the bleDevicePaired to set
	 */
	public void setBleDevicePaired(boolean bleDevicePaired) {
		BleDevicePaired = bleDevicePaired;
	}

	/**
	 * @return the deviceSerialNumber
	 */
	public String getDeviceSerialNumber() {
		return deviceSerialNumber;
	}

	/**
	 * @param deviceSerialNumber
	 *            the deviceSerialNumber to set
	 */
	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	/**
	 * @return the userAuthKey
	 */
	public String getUserAuthKey() {
		return userAuthKey;
	}

	/**
	 * @param userAuthKey
	 *            the userAuthKey to set
	 */
	public void setUserAuthKey(String userAuthKey) {
		this.userAuthKey = userAuthKey;
	}

	public String getInviteCode() {
		return this.inviteCode;
	}

	public void setInviteCode(String invitecode) {
		inviteCode = invitecode;
	}

	/**
	 * @return the deviceMacAddress
	 */
	public String getDeviceMacAddress() {
		return deviceMacAddress;
	}

	public int getDeviceId() {
		return deviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceMacAddress(String deviceMacAddress) {
		this.deviceMacAddress = deviceMacAddress;
	}

	public void setContext(Context context) {
		this.mContext = context;
	}

	/**
	 * Initializes the context, database helper, Bluetooth adapter, queues and
	 * shared preferences.
	 */
	public void initializVariable(Context context) {
		// Must run before connecting or issuing commands: it creates the command queue, the user
		// table and the adapter that checkAndPerformCommand uses to resolve a device from its MAC.
		this.mContext = context;
		// The cast requires the application object to be a securemoteapp; any other type throws
		// ClassCastException here.
		this.appStorage = (securemoteapp) mContext.getApplicationContext();
		this.dbhelper = appStorage.getDbhelper();

		mBluetoothManager = (BluetoothManager) mContext
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = mBluetoothManager.getAdapter();

		bdaCommandQueue = new ArrayList<BDACommand>();
		commandvalue = new Hashtable<String, String>();
		deviceUserList = new Hashtable<String, String>();
		mySharedPrefs = mContext.getSharedPreferences(
				mContext.getString(R.string.app_name), Context.MODE_PRIVATE);
	}

	/**
	 * This method set necessary variables to the global variables.
	 * 
	 * @param serialNumber
	 *            Serial number of an device stored in an database.
	 * @param userAuthKey
	 *            userAuth key of an device stored in an database
	 * @param pairStatus
	 *            Pair status of an device stored in an database
	 */
	public void setvariable(String serialNumber, String userAuthKey,
			boolean pairStatus, BluetoothGatt gatt, boolean isEmailNoti,
			boolean isExteriorButton) {

		// Copies stored database values into this actor; a null gatt makes the next
		// checkAndPerformCommand scan before anything is sent.
		setDeviceSerialNumber(serialNumber);
		setUserAuthKey(userAuthKey);
		setBleDevicePaired(pairStatus);
		setmBluetoothGatt(gatt);
		setEmailNotiEnable(isEmailNoti);
		setExteriorEnable(isExteriorButton);
	}

	/**
	 * Using this method we scan device of an given serial number. If we found
	 * the device we get a BluetoothDevice by giving callback method called
	 * connected device to connected.
	 */
	public void scanDeviceObject() {

		// The instance is not kept; this object is passed as the ScanInterface, so a found device
		// arrives through connectedDevice.
		new ScanDevices(getDeviceSerialNumber(), mContext, this, dbhelper);
	}

	/**
	 * This method convert an String to corresponding ASCII value and return it
	 * to the user.
	 * 
	 * @param txtInHex
	 *            An ASCII value of an string in hexadecimal format.
	 * @return An String corresponding to an ASCII value.
	 */
	public String hexToString(String txtInHex) {
		// Two hex digits make one byte, so "4142" gives bytes 0x41 and 0x42 and then the text "AB"
		// in the platform charset; an odd length throws on the last substring.
		byte[] txtInByte = new byte[txtInHex.length() / 2];
		int j = 0;
		for (int i = 0; i < txtInHex.length(); i += 2) {
			txtInByte[j++] = (byte) Integer.parseInt(txtInHex.substring(i, i + 2), 16);
		}
		return new String(txtInByte);
	}

	private void checkIfDevicePropertyExist(String charname, String serialNo,
			int deviceId, String charValue) {
		Log.e(TAG, "checkIfDevicePropertyExist  charName = " + charname);
		Log.e(TAG, "checkIfDevicePropertyExist  deviceId = " + deviceId);
		Log.e(TAG, "checkIfDevicePropertyExist  value = " + charValue);
		Log.e(TAG, "checkIfDevicePropertyExist  deviceSerialNumber = "
				+ serialNo);
		// Upsert keyed by property name, serial and device id, so repeated reads overwrite instead
		// of adding rows.
		boolean isExist = dbhelper.isDevicePropertiesExist(charname, serialNo,
				deviceId);
		Log.e(TAG, "isExist = " + isExist);
		if (isExist) {
			dbhelper.updateDeviceProperties(charname, serialNo, deviceId,
					charValue);
		} else {
			dbhelper.insertDeviceProperties(charname, serialNo, deviceId,
					charValue);
		}
		// Battery level is also kept in memory and must parse as a decimal int; the broadcast lets
		// the UI redraw its icon.
		if (charname.equalsIgnoreCase("batteryLevel")) {
			setBatteryLevel(Integer.parseInt(charValue));
			broadcastUpdate("com.pelmeren.securemote.ACTION_UPDATE_BATTERY_ICON");
		}
	}

	// Sends the failure action with the raw device value as its errorCode extra.
	private void resultFail(String operationStatus, String value) {

		/* Sending error code as a value of an intent. */
		broadcastUpdateForResultFail(operationStatus, value);
	}

	public String convertCharacteristicsValue(
			BluetoothGattCharacteristic characteristic, BDACommand bdaCommand) {
		// Each byte is written as two upper-case hex digits and a space, so {0x1C} becomes "1C ",
		// which is trimmed before parsing.
		final byte[] data = characteristic.getValue();
		StringBuilder stringBuilder = null;
		if (data != null && data.length > 0) {
			stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data) {
				stringBuilder.append(String.format("%02X ", byteChar));

			}
		}
		String value = null;
		// With no command, only characteristic 860b2c04 is converted, as a hex number; for example
		// "1C" gives "28".
		if (bdaCommand == null
				&& characteristic.getUuid().toString()
						.equalsIgnoreCase("860b2c04-e3c5-11e2-a28f-0800200c9a66")) {
			value = String.valueOf(Long.parseLong(stringBuilder.toString()
					.trim(), 16));
			Log.e(TAG, "convertCharacteristicsValue ========== " + value);
		} else {
			// The operation's return type chooses the format: "integer" parses the hex as a long,
			// "string" keeps the spaced hex text, and any other type returns null.
			if (bdaCommand.currentModel.getCharReturnType().equalsIgnoreCase(
					"integer")) {

				if (characteristic.getUuid().toString()
						.equalsIgnoreCase("860b2c01-e3c5-11e2-a28f-0800200c9a66")) {
					// For characteristic 860b2c01, a non-zero value goes through Utils.padIt
					// before parsing, while "00" is parsed directly to "0".
					if (!stringBuilder.toString().trim()
							.equalsIgnoreCase("00")) {
						value = Utils.padIt(stringBuilder.toString().trim());
						Log.e(TAG,
								"AutolockUnlock decodeversion ========== "
										+ value);
						value = String.valueOf(Long.parseLong(value, 16));
						Log.e(TAG, "final value ========== " + value);
					} else {
						value = String.valueOf(Long.parseLong(stringBuilder
								.toString().trim(), 16));
					}
				} else {

					value = String.valueOf(Long.parseLong(stringBuilder
							.toString().trim(), 16));
				}

			} else if (bdaCommand.currentModel.getCharReturnType()
					.equalsIgnoreCase("string")) {
				value = stringBuilder.toString().trim();
			}

			Log.e(TAG, "convertCharacteristicsValue ========== " + value);
		}
		return value;
	}

	private void broadcastUpdate(final String action) {
		// Plain broadcasts carry an empty errorCode so receivers can read the same extra as on
		// failure broadcasts.
		final Intent intent = new Intent(action);
		intent.putExtra("errorCode", "");
		mContext.sendBroadcast(intent);
	}

	private void getCharacteristicOfServices(List<BluetoothGattService> list) {

		// Each discovered service is looked up in the database for this device id; services it
		// does not know are skipped.
		for (int i = 0; i < list.size(); i++) {

			int serviceId = dbhelper.getServiceIdFromUUIDAndDeviceId(list
					.get(i).getUuid(), getDeviceId());

			if (serviceId != -1) {

				Hashtable<String, CharacteristicsModel> charHas = dbhelper
						.getCharacteristicsOfService(serviceId, getDeviceId());

				// The cast assumes the platform returns an ArrayList of characteristics.
				ArrayList<BluetoothGattCharacteristic> gattCharacteristics = (ArrayList<BluetoothGattCharacteristic>) list
						.get(i).getCharacteristics();

				for (int j = 0; j < gattCharacteristics.size(); j++) {

					String name = gattCharacteristics.get(j).getUuid()
							.toString().trim();

					if (charHas != null && charHas.containsKey(name)) {

						CharacteristicsModel model = charHas.get(gattCharacteristics
										.get(j).getUuid().toString()
										.trim());

						// Only characteristics marked observable get local notification enabled
						// and all their descriptors queued for a remote write.
						if (model.isObservable() == 1) {

							boolean isNotify = getmBluetoothGatt()
									.setCharacteristicNotification(
											gattCharacteristics.get(j), true);

							Log.e("isNotify", "isNotify == " + isNotify);
							ArrayList<BluetoothGattDescriptor> gattdescriptor = (ArrayList<BluetoothGattDescriptor>) gattCharacteristics
									.get(j).getDescriptors();

							Log.e("gattdescriptor", "gattdescriptor size == "
									+ gattdescriptor.size() + " == " + name);

							for (int k = 0; k < gattdescriptor.size(); k++) {
								BluetoothGattDescriptor d = gattdescriptor
										.get(k);
								descriptorWriteQueue.add(d);
							}

						}
					}

				}
			}
		}

		// Only the head is written here; onDescriptorWrite removes it and chains the rest. With
		// nothing to subscribe, setup goes straight to the same next step as the last descriptor
		// write would.
		if (descriptorWriteQueue.size() > 0) {
			writeGattDescriptor(descriptorWriteQueue.element());
		} else {
			if (!isBleDevicePaired()) {
				checkAndPerformCommand("ReadSoftwareVersion", null);
			} else {
				Hashtable<String, String> securehashvalue = new Hashtable<String, String>();
				securehashvalue.put("serialNumber",
						getDeviceSerialNumber());
				securehashvalue.put("userAuthKey", getUserAuthKey());
				securehashvalue.put("userAuthPhone", inviteCode.trim());
				checkAndPerformCommand("Authorization", securehashvalue);
			}
		}

	}

	public void writeGattDescriptor(BluetoothGattDescriptor d) {
		// Always writes the notification-enable value, never the indication value; the descriptor
		// stays queued until its write callback arrives.
		d.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		getmBluetoothGatt().writeDescriptor(d);
	}

	public void addCommandInQueue(String commandname,
			Hashtable<String, String> commandvalue) {

		// Only records the request as pending; nothing is queued or sent until setup runs
		// commandname again.
		this.commandname = commandname;
		this.commandvalue = commandvalue;
	}

	public void deviceIsReadyForCommunication(String action,
			Hashtable<String, String> commandvalue) {
		Log.e(TAG, "commandname in deviceIsReadyForCommunication = "
				+ this.commandname);
		// Overwrites the pending request, including when called for RSSI or audit events.
		this.commandname = action;
		this.commandvalue = commandvalue;
		// An unpaired device that is already connected starts pairing with ReadSoftwareVersion,
		// and the action is kept in commandname for later. Otherwise a non-empty action runs now,
		// and a null or empty one does nothing more.
		if (!isBleDevicePaired()) {
			if (isConnected()) {
				checkAndPerformCommand("ReadSoftwareVersion", null);
			} else {
				if (action != null && !action.equalsIgnoreCase("")) {
					checkAndPerformCommand(action, commandvalue);
				}
			}
		} else {
			if (action != null && !action.equalsIgnoreCase("")) {
				checkAndPerformCommand(action, commandvalue);
			}

		}
	}

	public void checkAndPerformCommand(String commandName,
			Hashtable<String, String> hashValue) {

		// A known MAC is turned into a device through the adapter without scanning; with neither a
		// device nor a MAC, a scan starts and this command is not queued.
		if (mDevice == null && deviceMacAddress != null) {

			mDevice = mBluetoothAdapter.getRemoteDevice(deviceMacAddress);

		} else if (mDevice == null && deviceMacAddress == null) {

			new ScanDevices(getDeviceSerialNumber(), mContext, this, dbhelper);
			return;
		}
		SecuRemote.LOG("mBluetoothGatt == "+getmBluetoothGatt());
		Log.e(TAG, "mBluetoothGatt == "+getmBluetoothGatt());

		// Without a GATT connection a scan is started and the command is not queued here; it runs
		// later only if it is also the saved request.
		if (getmBluetoothGatt() == null) {

			new ScanDevices(getDeviceSerialNumber(), mContext, this, dbhelper);
		} else {

			// Lock and UnLock always carry the current invite code as userAuthPhone, so hashValue
			// must not be null for them.
			if (commandName.equalsIgnoreCase("Lock")  || commandName.equalsIgnoreCase("UnLock") ) {
				if(getInviteCode() != null){
					hashValue.put("userAuthPhone", getInviteCode());
				}
			}
			performCommand(commandName, hashValue);
		}
	}

	/**
	 * This Method used for perform operation and also maintain
	 * critical_section(Block of code execute serially dont't execute two
	 * operation simultaneous). A new command is only queued when no other
	 * command is pending.
	 * 
	 * @param commandName
	 *            operation name which we want to perform.
	 * @param hashValue
	 *            Hashtable object which contain require data to perform
	 *            operation.
	 */
	public void performCommand(String commandName,
			Hashtable<String, String> hashValue) {
		SecuRemote.LOG("performCommand == "+commandName);
		Log.e(TAG, "Command Name in performCommand ====== " + commandName
				+ " =======  " + bdaCommandQueue);
		// The queue holds at most one command: a new one is accepted only when the queue is empty,
		// and any other call is dropped without notice. Callbacks therefore remove the finished
		// command before resultSuccess queues the next one.
		if (bdaCommandQueue == null || bdaCommandQueue.size() == 0) {
			BDACommand bdc = null;
			if (commandName != null
					&& commandName.equalsIgnoreCase("ConfigureKeyFob")) {
				// ConfigureKeyFob is built against device id 3 instead of this device's id.
				bdc = new BDACommand(mContext, commandName, hashValue, 3);
			} else {
				bdc = new BDACommand(mContext, commandName, hashValue, getDeviceId());
			}

			bdaCommandQueue.add(bdc);
			Log.e(TAG, "bdaCommandQueue size == " + bdaCommandQueue.size());
			// The size is always 1 at this point, so the new command starts at once.
			if (bdaCommandQueue.size() == 1) {
				processCommand(bdc);
			}
		}
	}

	/**
	 * This method used to iterate operation sequence list and perform operation
	 * sequentially.If operation sequence list is empty then it clears the
	 * bdaCommandQueue.
	 * 
	 * @param bdc
	 *            BDACommand object which contains operation sequence list and
	 *            details of current command.
	 */
	private void processCommand(BDACommand bdc) {
		if (bdc.operationSequenceList.size() > 0) {
			SecuRemote.LOG("processCommand == "+String.valueOf(bdc.operationSequenceList.size()));
			Log.e(TAG, String.valueOf(bdc.operationSequenceList.size()));
			// Removes the first operation and makes it currentModel; the GATT callback for that
			// operation calls processCommand again, so the list shrinks by one per round trip.
			OperationModel model = bdc.operationSequenceList.get(0);
			bdc.operationSequenceList.remove(0);
			bdc.currentModel = model;
			SecuRemote.LOG("processCommand == "+bdc.currentModel.getCharName());
			Log.e(TAG, bdc.currentModel.getCharName());
			processCurrentModel(model);
		} else {
			// An empty list ends the command: SetLocation also clears the pending request and
			// broadcasts, and any other command is simply removed from the queue.
			if (bdc.commandName.equalsIgnoreCase("SetLocation")) {
				bdaCommandQueue.clear();
				commandname = "";
				broadcastUpdate("com.pelmeren.securemote.ACTION_SETLOCATION");
			}

			if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
				bdaCommandQueue.clear();
			}
		}
	}

	/**
	 * This method get current operation model and perform operation read and
	 * write on the characteristics according to the model imformation. If
	 * operation write it also get value and put into characteristics value.
	 * 
	 * @param model
	 *            contain current operation model.
	 */

	private void processCurrentModel(OperationModel model) {
		// The service and characteristic UUIDs come from the operation model; if the device lacks
		// either one, nothing is read or written and no callback follows.
		UUID serviceuid = UUID.fromString(model.getServiceUUID());
		BluetoothGattService service = getmBluetoothGatt().getService(
				serviceuid);
		UUID characteristicuid = UUID.fromString(model.getCharUUID());
		BluetoothGattCharacteristic characteristic = null;
		
		if (service != null) {
			characteristic = service.getCharacteristic(characteristicuid);
		}
		
		if (characteristic != null) {
			
			Log.e(TAG, "processCurrentModel characteristic UUID = "
					+ characteristic.getUuid());
			Log.e(TAG, "processCurrentModel characteristic model = "
					+ model.getOperation());
			SecuRemote.LOG("processCurrentModel characteristic UUID == "+characteristic.getUuid());

			/* Perform read operation */
			if (model.getOperation().equalsIgnoreCase("Read")) {
				boolean isRead = getmBluetoothGatt().readCharacteristic(
						characteristic);
				SecuRemote.LOG("Read fire == " + isRead);
				Log.e(TAG, "Read fire = " + isRead);
			}
			/* Perform write operation */
			else if (model.getOperation().equalsIgnoreCase("Write")) {

				// A null model value writes whatever the characteristic already holds.
				if (model.getValue() != null) {
					/* generate request profile */
					if (!model.getCharName().equalsIgnoreCase(
							"operationRequest")) {

						// For SetMotionSense the decimal value is sent as one byte, so "1" becomes
						// {0x01}.
						if (model.getCharName().equalsIgnoreCase(
								"autoLockUnlock")
								&& model.getOperationName().equalsIgnoreCase(
										"SetMotionSense")) {
							byte[] b = new byte[1];
							b[0] = (byte) Integer.parseInt(model.getValue());
							Log.e("Model get value b[0]", "b[0] = " + b[0]);
							characteristic.setValue(b);
						} else {
							// Any other named characteristic gets the value string's bytes as they
							// stand.
							characteristic.setValue(model.getValue());
						}

					} else {
						/* Set value on the characteristics */
						byte[] requestBytes = generateRequestFormat(model
								.getValue());
						characteristic.setValue(requestBytes);
					}
				}

				/* Write on the characteristics which we get above */
				boolean isSuccess = getmBluetoothGatt().writeCharacteristic(
						characteristic);

				SecuRemote.LOG("write fire == " + isSuccess);
				Log.e(TAG, "write fire = " + isSuccess);
				// A write the stack refuses is only reported; the command stays at the head of the
				// queue.
				if (!isSuccess) {
					broadcastUpdate("com.pelmeren.securemote.ACTION_RESULT_FALSE");
				}
			}
		}

		/*
		 * Register for bond state changes before the userAuthPhone write of
		 * the Pair command.
		 */
		if (model.getOperationName().equalsIgnoreCase("Pair")
				&& model.getCharName().equalsIgnoreCase("userAuthPhone")) {

			// The next queued operation is checked here, because currentModel has already been
			// removed from the list. The receiver is registered only when another userAuthPhone
			// write follows and no receiver is registered yet, so bonding can resume the command.
			if (bdaCommandQueue.get(0).operationSequenceList.get(0)
					.getCharName().equalsIgnoreCase("userAuthPhone")
					&& !isBondReceiverRegistered) {
				final IntentFilter intentFilter = new IntentFilter(
						BluetoothDevice.ACTION_BOND_STATE_CHANGED);
				appStorage.registerReceiver(mBondingBroadcastReceiver,
						intentFilter);
				isBondReceiverRegistered = true;
			}
		}
	}

	/**
	 * Scan callback: stores the found device and its MAC address and starts
	 * the connecting thread.
	 */
	@Override
	public void connectedDevice(BluetoothDevice device) {

		// Stores the found device and saves its MAC in the static home-screen field and the
		// database, so later commands can use getRemoteDevice without scanning.
		mDevice = device;

		setDeviceMacAddress(device.getAddress());
		SecuRemote.home_screen_device_mac = device.getAddress();
		dbhelper.setDeviceMacAddress(device.getAddress(), deviceSerialNumber);

		startThread();
	}

	/**
	 * Connect to the GATT Server hosted by the Bluetooth LE device.
	 * 
	 * @param device
	 *            The destination device
	 * @return false if the device is null, true otherwise. The connection
	 *         result is reported asynchronously through the
	 *         {@code BluetoothGattCallback#onConnectionStateChange(android.bluetooth.BluetoothGatt, int, int)}
	 *         callback.
	 */
	public boolean connectDevice(final BluetoothDevice device) {
		if (device == null) {
			return false;
		} else {

			// The watchdog broadcasts ACTION_CONNECT_FAIL after 10 seconds unless STATE_CONNECTED
			// cancels it first; the task cancels itself after one run, so the 50-second period
			// never repeats.
			failTimer = new Timer();
			failerTask = new ConnectionFailerTask();
			failTimer.schedule(failerTask, 10000L, 50000L);

			/* Initially set it to false on each connection from the device. */
			isEmailReached = false;

			try {
				if (mContext != null) {
					// autoConnect false asks for a direct connection; the result arrives in
					// onConnectionStateChange. The method returns true even when mContext is null
					// or connectGatt throws.
					mBluetoothGatt = device.connectGatt(mContext, false,
							mGattCallback);
					setmBluetoothGatt(mBluetoothGatt);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return true;
		}

	}

	/**
	 * Implements callback method for GATT events that the app cares about. For
	 * example,connection change and services discovered.
	 */
	public final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

			/**
			 * Retrieves the RSSI value for the remote device upon a successful
			 * read RSSI operation.
			 * 
			 * @param rssi
			 *            The RSSI value for the remote device
			 * @param status
			 *            BluetoothGatt#GATT_SUCCESS if the RSSI was read
			 *            successfully
			 */
			if (rssiCountList != null && rssiCountList.size() < 20) {

				rssiCountList.add(Integer.valueOf(rssi));

				// compute RSSI
				if (rssiCountList.size() == 20) {

					int sum = 0;

					for (int i = 0; i < rssiCountList.size(); i++) {
						// Negating each reading and taking the absolute value gives a positive
						// average by integer division; twenty readings of -58 give 1160 and then
						// 58.
						sum = sum - rssiCountList.get(i);
					}
					int average = Math.abs(sum);
					average = average / 20;

					previous = currentRSSI;
					currentRSSI = average;
					// A proximity status of 0 in the database means any average counts as in
					// range.
					if (dbhelper.getdeviceProximityStatus(deviceSerialNumber) == 0) {
						
						if (!isRssiInRange) {
							isRssiInRange = true;
							deviceIsReadyForCommunication(
									"SetRssiInRange", null);
						}
						
					} else {
						// Below 60 is in range. Above 65 is out of range only when the previous
						// average was over 80, and 60 to 65 changes nothing. For example, 82
						// followed by 70 goes out of range, but 70 followed by 70 does not.
						if (average < 60) {
							if (!isRssiInRange) {
								isRssiInRange = true;
								deviceIsReadyForCommunication(
										"SetRssiInRange", null);
							}
						} else if (average > 65) {
							if (previous > 80) {
								if (isRssiInRange) {
									isRssiInRange = false;
									deviceIsReadyForCommunication(
											"SetRssiOutRange", null);
								}
							}
						}
					}
					rssiCountList.clear();

					if (getmBluetoothGatt() != null) {
						getmBluetoothGatt().readRemoteRssi();
					}
					return;
				}
				if (getmBluetoothGatt() != null) {
					getmBluetoothGatt().readRemoteRssi();
				}
			}
		}

		@Override
		public synchronized void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			
			String intentAction;
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				try {
				intentAction = "com.pelmeren.securemote.ACTION_GATT_CONNECTED";

				setConnected(true);

				if (failerTask != null && failTimer != null) {
					failerTask.cancel();
					failTimer.cancel();
				}

				SecuRemote.LOG("Connect from GATT server.");
				Log.e(TAG, "Connect from GATT server.");
				playSound(R.raw.connect);
				broadcastUpdate(intentAction);
				
				stopThread();

				// A serial with neither prefix keeps the device id it already had.
				if (getDeviceSerialNumber().startsWith("RAS")) {
					setDeviceId(dbhelper.getDeviceId("RAS"));
				} else if (getDeviceSerialNumber().startsWith("SAF")) {
					setDeviceId(dbhelper.getDeviceId("SAF"));
				}

				// In DFU mode services are not discovered, so no commands run over this link.
				if (!Utils.isDfumode) {

					// Service discovery drives everything else: onServicesDiscovered enables
					// notifications, then pairing or authorization starts.
					if (getmBluetoothGatt() != null) {
						boolean discover = getmBluetoothGatt().discoverServices();
						System.out.println("Service discover " + discover);
					}
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {

				Log.e(TAG, "Disconnect Status == " + status);

				setConnected(false);
				setIsautoConnect(false);
				intentAction = "com.pelmeren.securemote.ACTION_GATT_DISCONNECTED";
				Log.e(TAG, "Disconnected from GATT server.");

				// After close the GATT is set to null, so the next command scans again instead of
				// using a dead handle.
				getmBluetoothGatt().close();
				setmBluetoothGatt(null);
				isEmailReached = false;

				playSound(R.raw.disconnect);

				// A pending TempKeyFobCommand while the keyfob screen exists closes that screen
				// and announces the keyfob disconnect.
				if (AddKeyfob.KDA != null
						&& commandname != null
						&& !commandname
								.equalsIgnoreCase("")
						&& commandname
								.equalsIgnoreCase("TempKeyFobCommand")) {
					AddKeyfob.finishActvity();
					broadcastUpdate("com.pelmeren.securemote.ACTION_DISCONNECT_KEYFOB");
				}

				// Queues and the pending request are cleared so nothing from this link continues
				// on the next connection.
				if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
					bdaCommandQueue.clear();
				}
				if (descriptorWriteQueue != null
						&& descriptorWriteQueue.size() > 0) {
					descriptorWriteQueue.clear();
				}
				commandname = "";

				if (commandvalue != null && commandvalue.size() > 0) {
					commandvalue.clear();
				}

				if (isBondReceiverRegistered) {
					appStorage.unregisterReceiver(mBondingBroadcastReceiver);
					isBondReceiverRegistered = false;
				}

				if(connecttask != null){
					connecttask.cancel();
					connectTimer.cancel();
				}
				/*
				 * Disconnect status 133 asks for the pairing to be removed.
				 */
				if (status == 133) {
					broadcastUpdate("com.pelmeren.securemote.ACTION_REMOVE_PAIRING");
				}
				
				broadcastUpdate(intentAction);
				
			} else {

				Log.e(TAG, "Connection State status == " + status
						+ " new status = " + newState);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {

			// Any other status stops setup here: no notifications are enabled and no command is
			// sent.
			if (status == BluetoothGatt.GATT_SUCCESS) {

				getCharacteristicOfServices(gatt.getServices());
			}
		}

		@Override
		public synchronized void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			Log.e(TAG, "onCharacteristicRead called ========== ");

			if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
				System.out.println("Command Queue "
						+ bdaCommandQueue.get(0).commandName
						+ " Actual commmand = " + commandname);
			}

			/* Check BDACommand object is available in charQueue or not. */
			if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {

				BDACommand bdaCommand = bdaCommandQueue.get(0);

				/*
				 * Check If operation sequence list contain any object or not if
				 * object is not available then this is last operation in an
				 * sequence.
				 */
				if (bdaCommand.operationSequenceList != null
						&& bdaCommand.operationSequenceList.size() != 0) {

					value = convertCharacteristicsValue(characteristic,
							bdaCommand);

					if (bdaCommand.commandName
							.equalsIgnoreCase("ReadDeviceProperties")
							|| bdaCommand.commandName
									.equalsIgnoreCase("ReadDeviceStaticProperties")) {
						if (bdaCommand.currentModel.getCharName()
								.equalsIgnoreCase("usersDatabaseRevision")) {

							// The revision is kept only in memory; resultSuccess for
							// ReadDeviceProperties compares it with the local count.
							userDatabaseRevision = Integer.parseInt(value);
							processCommand(bdaCommandQueue.get(0));
						} else {
							checkIfDevicePropertyExist(bdaCommand.currentModel
									.getCharName(), getDeviceSerialNumber(),
									getDeviceId(), value);
							processCommand(bdaCommandQueue.get(0));
						}
					} else if (bdaCommand.commandName
							.equalsIgnoreCase("ReadEmail")) {

						// The first part of the email starts the shared email field, decoded
						// through Utils; later parts are appended.
						email = Utils.hexStringToAscii(Utils.padIt(value
								.trim()));

						Log.e(TAG, "email== " + email);
						processCommand(bdaCommandQueue.get(0));
					} else {
						checkIfDevicePropertyExist(bdaCommand.currentModel
								.getCharName(), getDeviceSerialNumber(),
								getDeviceId(), value);
						processCommand(bdaCommandQueue.get(0));
					}

				} else {

					// The finished command is removed first, so performCommand accepts the command
					// that resultSuccess queues next.
					bdaCommandQueue.remove(0);

					/*
					 * Get Value from an characteristic
					 */
					String val = "";
					// ReadEmail is converted further down, when its last part is appended.
					if (!bdaCommand.commandName
							.equalsIgnoreCase("ReadEmail")) {
						val = convertCharacteristicsValue(characteristic,
								bdaCommand);
					}

					// For RAS the version text is split on dots. Major above 2 is accepted; major
					// 2 needs a third part above 2; majors 0 and 1 need a third part above 53. So
					// "2.0.3" and "1.0.54" pass, while "2.0.2", "2.1" and "1.0.53" broadcast
					// ACTION_SW_VERSION.
					if (bdaCommand.commandName
							.equalsIgnoreCase("ReadSoftwareVersion")
							&& getDeviceSerialNumber().startsWith("RAS")) {

						String sre = Utils.padIt(val);
						String version = Utils.hexStringToAscii(sre);

						Log.e(TAG, "Software version === " + version);
						String[] ver = version.toString().trim().split("\\.");
						if (ver != null) {
							if (ver.length > 0) {

								if (Integer.parseInt(ver[0]) > 1) {
									if (Integer.parseInt(ver[0]) == 2
											&& ver.length > 2 && Integer.parseInt(ver[2]) > 2) {
										resultSuccess(bdaCommand, null);
									} else if (Integer.parseInt(ver[0]) > 2) {
										resultSuccess(bdaCommand, null);
									} else {
										broadcastUpdate("com.pelmeren.securemote.ACTION_SW_VERSION");
									}

								} else {
									if (ver.length > 2 && Integer.parseInt(ver[2]) > 53) {
										resultSuccess(bdaCommand, null);
									} else {
										broadcastUpdate("com.pelmeren.securemote.ACTION_SW_VERSION");
									}
								}
							}
						}
					} else if (bdaCommand.commandName
							.equalsIgnoreCase("ReadSoftwareVersion")
							&& getDeviceSerialNumber().startsWith("SAF")) {
						// SAF devices pass the version check without looking at the value.
						resultSuccess(bdaCommand, null);
					}

					/*
					 * Check if code is get from an audit record characteristics
					 * value
					 */
					if (characteristic.getUuid().toString()
							.equalsIgnoreCase("918d2e01-e3c5-11e2-a28f-0800200c9a66")) {

						auditCount = Integer.parseInt(val);
						deviceIsReadyForCommunication(
								"ReadAuditLogRecord", null);
					}

					// A final read of characteristic 860b2c01 is stored as a device property and
					// reported through resultSuccess.
					if (characteristic.getUuid().toString()
							.equalsIgnoreCase("860b2c01-e3c5-11e2-a28f-0800200c9a66")) {
						checkIfDevicePropertyExist(bdaCommand.currentModel
								.getCharName(), getDeviceSerialNumber(),
								getDeviceId(), val);
						resultSuccess(bdaCommand, val);
					}

					// At the end of the property commands the last value is stored or kept, and
					// resultSuccess then compares revisions.
					if (bdaCommand.commandName
							.equalsIgnoreCase("ReadDeviceProperties")
							|| bdaCommand.commandName
									.equalsIgnoreCase("ReadDeviceStaticProperties")) {

						if (bdaCommand.currentModel.getCharName()
								.equalsIgnoreCase("usersDatabaseRevision")) {
							userDatabaseRevision = Integer.parseInt(val);
						} else {
							checkIfDevicePropertyExist(bdaCommand.currentModel
									.getCharName(), getDeviceSerialNumber(),
									getDeviceId(), val);
						}
						resultSuccess(bdaCommand, val);
					} else if (bdaCommand.commandName
							.equalsIgnoreCase("StatusQuery")
							|| bdaCommand.commandName
									.equalsIgnoreCase("RefreshUsers")) {

						// For RefreshUsers the value is the device's user count; resultSuccess
						// parses it into bleUserCount.
						if (bdaCommand.commandName
								.equalsIgnoreCase("RefreshUsers")) {
							checkIfDevicePropertyExist(bdaCommand.currentModel
									.getCharName(), getDeviceSerialNumber(),
									getDeviceId(), val);
						}
						resultSuccess(bdaCommand, val);

					} else if (bdaCommand.commandName
							.equalsIgnoreCase("ReadEmail")) {
						// The last email part is appended, saved as property "email1", and then
						// the buffer is emptied for the next read.
						val = convertCharacteristicsValue(characteristic,
								bdaCommand);
						String emailChar = Utils.hexStringToAscii(Utils
								.padIt(val.trim()));

						if (emailChar != null && !emailChar.equalsIgnoreCase("")) {

							email = email + emailChar;
						}
						checkIfDevicePropertyExist("email1",
								getDeviceSerialNumber(), getDeviceId(), email);

						Log.e(TAG, "go to result success");
						/* Reset email after matching the string */
						email = "";
						resultSuccess(bdaCommand, val);
					}
				}
			}
		}

		/**
		 * Characteristic notification
		 */
		@Override
		public synchronized void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {

			Log.e(TAG, "onCharacteristicChanged called ==========");

			// While a keyfob is connected and no command is pending, notifications go to the
			// keyfob handler instead.
			if (Utils.isKeyConnected && isConnected
					&& (bdaCommandQueue == null || bdaCommandQueue.size() == 0)) {

				AddKeyfob.KDA.changeCharacteristic(characteristic);
			} else {
				Log.e(TAG, "onCharacteristicChanged UUID ========== "
						+ characteristic.getUuid().toString());
				if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
					System.out.println("Command Queue "
							+ bdaCommandQueue.get(0).commandName
							+ " Actual commmand = " + commandname);
				}

				if (characteristic.getUuid().toString()
						.equalsIgnoreCase("918d2e02-e3c5-11e2-a28f-0800200c9a66")) {

					/*
					 * Parsing data from an characteristics of an audit log
					 */
					String data = parseAuditData(characteristic);

					Log.e(TAG, "onCharacteristicChanged data ========== "
							+ data);
					// Each audit notification becomes one record built from its hex with the
					// spaces removed; nothing is saved until the expected count is reached.
					AuditClass ad = new AuditClass(
							data.replaceAll(" ", ""));
					auditList.add(ad);

					// When no count is pending (-1) this never matches, because the list holds at
					// least one record.
					if (auditCount == auditList.size()) {
						auditCount = -1;
						Log.e(TAG,
								"onCharacteristicChanged auditList ========== "
										+ auditList.size());
						String opstaus = "";
						String opReq = "";
						for (int i = 0; i < auditList.size(); i++) {

							opstaus = Utils.getstatusStringFromReq("0",
									auditList.get(i).getAud_optstaus());

							opReq = Utils.getoperationRequestString("0",
									auditList.get(i).getAud_optReq());

							// Request codes 15 to 18, 25 and 26 are logged with the user "Smart
							// Button" and an empty time.
							if (auditList.get(i).getAud_optReq() != null
									&& (auditList.get(i).getAud_optReq()
											.equalsIgnoreCase("15")
											|| auditList.get(i)
													.getAud_optReq()
													.equalsIgnoreCase("16")
											|| auditList.get(i)
													.getAud_optReq()
													.equalsIgnoreCase("17")
											|| auditList.get(i)
													.getAud_optReq()
													.equalsIgnoreCase("18")
											|| auditList.get(i)
													.getAud_optReq()
													.equalsIgnoreCase("25") || auditList
											.get(i).getAud_optReq()
											.equalsIgnoreCase("26"))) {
								auditList.get(i)
										.setAud_username("Smart Button");
								auditList.get(i).setAud_optime("");
							}

							auditList.get(i).setAud_optReq(opReq);

							// A status that is not "Success" is stored as "Error Code: " plus the
							// raw code, with the text in the result; a success keeps the text as
							// its status.
							if (opstaus != null
									&& !opstaus.equalsIgnoreCase("Success")) {
								opstaus = Utils.getstatusStringFromReq("0",
										auditList.get(i).getAud_optstaus());
								auditList
										.get(i)
										.setAud_optstaus(
												"Error Code: "
														+ auditList
																.get(i)
																.getAud_optstaus());
								auditList.get(i).setAud_optresult(opstaus);

							} else {
								auditList.get(i).setAud_optstaus(opstaus);
							}

							dbhelper.insertauditrecord(
									auditList.get(i).getAud_optime(),
									auditList.get(i).getAud_opttype(),
									auditList.get(i).getAud_username(),
									auditList.get(i).getAud_optReq(),
									auditList.get(i).getAud_optstaus(),
									auditList.get(i).getAud_optresult());
						}

						auditList.clear();
						broadcastUpdate("com.pelmeren.securemote.ACTION_AUDIT_RECORD");

						// After the records are saved, the audit command is removed so the queue
						// accepts new commands.
						if (bdaCommandQueue != null
								&& bdaCommandQueue.size() > 0) {
							bdaCommandQueue.remove(0);
						}
						return;
					}
				} else if (characteristic.getUuid().toString()
						.equalsIgnoreCase("9f922d02-e3c5-11e2-a28f-0800200c9a66")) {
					Log.e(TAG, "UUID MATCH ");

					/* Parsing data from an characteristics */
					String userData = parseUsersData(characteristic);
					// Records shorter than 20 bytes are skipped without being counted.
					if (userData == null) {
						Log.e(TAG, "parseUsersData invalid user record");
						return;
					}
					value = userData;

					// The key is the text after the last "-", which is the options byte hex that
					// parseUsersData appended.
					String key = value
							.substring(value.lastIndexOf("-") + 1,
									value.length());
					deviceUserList.put(value, key);

					Log.e(TAG, "bleUserCount size =  " + bleUserCount);
					Log.e(TAG,
							"deviceUserList size =  "
									+ deviceUserList.size());

					// Only when the number of distinct records reaches bleUserCount are this MAC's
					// stored users wiped and written again from the table.
					if (bleUserCount == deviceUserList.size()) {

						bleUserCount = -1;
						String invitecode = "";
						String userName = "";
						int optionsByte = 0;

						SecuRemote.dbAdapter.open();
						SecuRemote.dbAdapter.wipeusers(deviceMacAddress);

						Enumeration<String> keys = deviceUserList
								.keys();
						while (keys.hasMoreElements()) {

							String object = keys.nextElement();
							// Record layout: characters 0 to 6 are the invite code, 7 to 18 the
							// user name, and byte 19 the options.
							invitecode = object.substring(0, 7).trim();

							userName = object.substring(7, 19).trim();

							Log.e(TAG, "userName ------ " + userName);

							optionsByte = 0;
							String optionsBytes = deviceUserList
									.get(object);

							Log.e(TAG, "optionsByte ------ "
									+ optionsByte);

							optionsByte = Integer.parseInt(
									optionsBytes, 16);

							// For ADMIN the flags are updated from the options, then the top of
							// the eight bits is cleared before saving. For example, 0xC0 (192)
							// becomes "11000000", then "01000000", which is 64.
							if (userName.equalsIgnoreCase("ADMIN")) {

								/*
								 * Updates the exterior button and email
								 * notification flags from the admin options
								 */
								updateExteriorAndEmail(optionsByte);
								String opstionByte = Integer
										.toBinaryString(optionsByte);

								if (opstionByte != null
										&& opstionByte.length() < 8) {
									int counter = 8
											- opstionByte
													.length();

									for (int i = 0; i < counter; i++) {

										opstionByte = "0"
												+ opstionByte;
									}
								}
								opstionByte = opstionByte.substring(1,
										opstionByte.length());
								opstionByte = "0" + opstionByte;

								optionsByte = Integer.parseInt(
										opstionByte, 2);

							}

							Log.e(TAG, "optionsByte final ------ "
									+ optionsByte);

							UserInfo ui = new UserInfo(invitecode,
									userName, optionsByte,
									deviceMacAddress);

							// SAF devices keep their users in a separate table.
							if (getDeviceSerialNumber() != null
									&& getDeviceSerialNumber()
											.startsWith("SAF")) {
								SecuRemote.dbAdapter
										.insertEntryIntoSAF(ui);
							} else {
								SecuRemote.dbAdapter.insertEntry(ui);
							}

						}
						deviceUserList.clear();
						SecuRemote.dbAdapter.close();

						broadcastUpdate("com.pelmeren.securemote.USERLISTING");
						if (bdaCommandQueue != null
								&& bdaCommandQueue.size() > 0) {
							bdaCommandQueue.remove(0);
						}
						// Non-SAF devices continue setup with ReadEmail. SAF devices skip it and
						// run the pending request, or add the keyfob user when the request is
						// addKeyFobUser.
						if (!getDeviceSerialNumber()
								.startsWith("SAF")) {
							checkAndPerformCommand("ReadEmail",
									null);
						} else {
							if (commandname != null
									&& !commandname
											.equalsIgnoreCase("")) {
								if (commandname
										.equalsIgnoreCase("addKeyFobUser")) {

									if (AddKeyfob.KDA != null) {
										AddKeyfob.KDA
												.addKeyfobUserIntoDevice();
									}
								} else {
									checkAndPerformCommand(commandname,
											commandvalue);
								}
							}
						}
					}

				} else if (bdaCommandQueue != null
						&& bdaCommandQueue.size() > 0
						&& bdaCommandQueue.get(0).commandName
								.equalsIgnoreCase("ExtendConnection")) {
					Log.e(TAG, "Extend Timer called..");
					// The ExtendConnection notification completes that command. On KitKat or
					// newer, a non-"User" pair type sends Pair with a fresh invite code; otherwise
					// the shared 20-second countdown, ticking each second, is replaced.
					bdaCommandQueue.remove(0);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

						if (!userPairType.equalsIgnoreCase("User")) {

							inviteCode = Utils.getInviteCode();
							Hashtable<String, String> securehashvalue = new Hashtable<String, String>();
							securehashvalue.put("serialNumber",
									getDeviceSerialNumber());
							securehashvalue.put("userAuthKey",
									getUserAuthKey());
							securehashvalue.put("userAuthPhone",
									inviteCode);
							performCommand("Pair", securehashvalue);
						} else {
							
							if (Utils.getTimer() != null) {
								Utils.getTimer().cancel();
							}
							CountDownTimer timer = new ConnectionTimer(
									SecuRemote.locContext,
									20000L,
									1000L);
							Utils.setTimer(timer.start());
							
						}
					} else {

						if (Utils.getTimer() != null) {
							Utils.getTimer().cancel();
						}
						CountDownTimer timer = new ConnectionTimer(
								SecuRemote.locContext,
								20000L,
								1000L);
						Utils.setTimer(timer.start());
					}

				} else if (bdaCommandQueue != null
						&& bdaCommandQueue.size() > 0) {

					BDACommand bdaCommand = bdaCommandQueue.get(0);

					/* Parsing data from an characteristics */
					value = convertCharacteristicsValue(characteristic,
							bdaCommand);
					Log.e(TAG,
							"onCharacteristicChanged expectedValue ========== "
									+ bdaCommand.expectedValue);
					// Utils.operationStatus turns the value into a failure action or an empty
					// string; a non-empty result other than ACTION_BYPASS ends the command as
					// failed, while BYPASS leaves it in the queue untouched.
					String operationStatus = Utils.operationStatus(value,
							bdaCommand.commandName);

					if (operationStatus != null
							&& !operationStatus.equalsIgnoreCase("")) {
						if (!operationStatus
								.equalsIgnoreCase("com.pelmeren.securemote.ACTION_BYPASS")) {
							/* Remove the current command */
							bdaCommandQueue.remove(0);
							resultFail(operationStatus, value);
						}
					} else {
						if (bdaCommand.operationSequenceList != null
								&& bdaCommand.operationSequenceList.size() > 0) {

							// When the next operation is a ReadWait step, the rest of the command
							// continues in ScheduleTask after a 2-second delay instead of here.
							if (bdaCommand.operationSequenceList.get(0)
									.getOperation()
									.equalsIgnoreCase("ReadWait")) {
								try {
									timer = new Timer();
									scheduleTask = new ScheduleTask();
									timer.schedule(scheduleTask,
											2000L,
											50000L);
								} catch (Exception te) {
									te.printStackTrace();
								}
							} else {
								if (bdaCommandQueue != null
										&& bdaCommandQueue.size() > 0) {
									// The next operation is sent first, then this value is checked
									// against expectedValue; StatusQuery skips that check.
									processCommand(bdaCommandQueue.get(0));
								}

								if (bdaCommand.commandName
										.equalsIgnoreCase("StatusQuery")) {

								} else {
									if (value
											.equalsIgnoreCase(bdaCommand.expectedValue)) {
										resultSuccess(bdaCommand, value);
									} else {
										resultFail("com.pelmeren.securemote.ACTION_FAIL",
												value);
									}
								}
							}
						} else {
							/* Remove the current command */
							bdaCommandQueue.remove(0);
							if (bdaCommandQueue != null
									&& bdaCommandQueue.size() > 0) {
								processCommand(bdaCommandQueue.get(0));
							}
							if (bdaCommand.expectedValue
									.equalsIgnoreCase(value)) {
								resultSuccess(bdaCommand, value);
							} else {
								if ("12"
										.equalsIgnoreCase(value)) {
									resultFail(
											"com.pelmeren.securemote.ACTION_USERLIMIT_EXIST",
											value);
								} else {
									resultFail("com.pelmeren.securemote.ACTION_FAIL", value);
								}
							}
						}
					}
				} else if (characteristic.getUuid().toString()
						.equalsIgnoreCase("860b2c04-e3c5-11e2-a28f-0800200c9a66")) {
					if (bdaCommandQueue != null
							&& bdaCommandQueue.size() > 0) {
						Log.e(TAG, "Command Queue ************************************* " + bdaCommandQueue.size()
								+ " == "
								+ bdaCommandQueue.get(0).commandName);
					}
					// A notification on characteristic 860b2c04 with no command pending is
					// converted without a model.
					value = convertCharacteristicsValue(characteristic,
							null);

					// Only the listed codes are mapped to a status; any other code, when in range,
					// resets the range flag and disconnects.
					if (value.equalsIgnoreCase("28")
							|| value.equalsIgnoreCase("29")
							|| value.equalsIgnoreCase("25")
							|| value.equalsIgnoreCase("20")
							|| value.equalsIgnoreCase("24")
							|| value.equalsIgnoreCase("21")
							|| value.equalsIgnoreCase("23")
							|| value.equalsIgnoreCase("26")
							|| value.equalsIgnoreCase("27")) {

						String operationStatus = Utils.operationStatus(
								value, null);
						
						// Code 29 with a status disconnects the link while it is still connected.
						if (operationStatus != null
								&& !operationStatus.equalsIgnoreCase("")
								&& value.equalsIgnoreCase("29") && isConnected()) {
							getmBluetoothGatt().disconnect();
						}
						
						if (operationStatus
								.equalsIgnoreCase("com.pelmeren.securemote.ACTION_MOTION_DETECT_INSIDE")
								|| operationStatus
										.equalsIgnoreCase("com.pelmeren.securemote.ACTION_DEADBOLT_STUCK")
								|| operationStatus
										.equalsIgnoreCase("com.pelmeren.securemote.ACTION_SMART_BUTTON_DISABLED")
								|| operationStatus
										.equalsIgnoreCase("com.pelmeren.securemote.ACTION_NOT_IN_PROXIMITY")) {

							/*
							 * Report to the app when it is running, otherwise
							 * show a notification.
							 */
							if (Utils.isAppRunning(mContext)) {
								resultFail(operationStatus, value);
							} else {
								if (operationStatus
										.equalsIgnoreCase("com.pelmeren.securemote.ACTION_MOTION_DETECT_INSIDE")) {
									Utils.generateNotification(
											mContext,
											"SecuRemote",
											"Motion behind the door. Please launch SR App and press Unlock button to operate device.");
								} else if (operationStatus
										.equalsIgnoreCase("com.pelmeren.securemote.ACTION_DEADBOLT_STUCK")) {
									Utils.generateNotification(
											mContext, "SecuRemote",
											"Deadbolt Jammed");
								} else if (operationStatus
										.equalsIgnoreCase("com.pelmeren.securemote.ACTION_SMART_BUTTON_DISABLED")) {

									Utils.generateNotification(
											mContext,
											"SecuRemote",
											"Smart Button is disabled. "
													+ "Launch SR App goto Settings->Exterior Smart button->Enable");
								} else if (operationStatus
										.equalsIgnoreCase("com.pelmeren.securemote.ACTION_NOT_IN_PROXIMITY")) {

									Utils.generateNotification(
											mContext,
											"SecuRemote",
											"Not in proximity range. Please launch SR App and press Unlock button to operate device.");
								}
							}
						} else {
							resultFail(operationStatus, value);
						}
					} else if (isRssiInRange) {
						isRssiInRange = false;
						if (mBluetoothGatt != null) {
							mBluetoothGatt.disconnect();
						}
					}
				}
			}
		}

		private void updateExteriorAndEmail(int ob) {
			// Left-pads the binary text to 8 digits, so position 1 is bit 6 (exterior button) and
			// position 2 is bit 5 (email). For example, 0x60 (96) becomes "01100000" and turns
			// both on.
			String opstionByte = Integer.toBinaryString(ob);

			if (opstionByte != null && opstionByte.length() < 8) {
				int counter = 8 - opstionByte.length();

				for (int i = 0; i < counter; i++) {
					opstionByte = "0" + opstionByte;
				}
			}
			Log.e(TAG, "updateExteriorAndEmail == " + opstionByte);

			String exteriorButton = opstionByte.substring(1, 2);

			if (exteriorButton != null
					&& exteriorButton.equalsIgnoreCase("1")) {

				setExteriorEnable(true);
				// Each flag is kept both in memory and in the database for this serial.
				dbhelper.updateExteriorButton(getDeviceSerialNumber(), true);
			} else {
				setExteriorEnable(false);
				dbhelper.updateExteriorButton(getDeviceSerialNumber(), false);
			}

			String emailNoti = opstionByte.substring(2, 3);

			if (emailNoti != null && emailNoti.equalsIgnoreCase("1")) {

				setEmailNotiEnable(true);
				dbhelper.updateEmail(getDeviceSerialNumber(), true);
			} else {
				setEmailNotiEnable(false);
				dbhelper.updateEmail(getDeviceSerialNumber(), false);
			}
		}

		private String parseUsersData(
				BluetoothGattCharacteristic characteristic) {
			final byte[] data = characteristic.getValue();
			// A user record needs at least 20 bytes, because byte 19 holds the options.
			if (data == null || data.length < 20) {
				return null;
			}

			// The record is read as text in the platform charset; the options byte also stays in
			// this text past the 19 characters that are used.
			String value = new String(data);
			Log.e(TAG, "parseUsersData ========== " + value);
			if (value.length() < 19) {
				return null;
			}

			byte[] optionsBytes = { data[19] };

			StringBuilder stringBuilder = new StringBuilder(optionsBytes.length);
			for (byte byteChar : optionsBytes) {
				stringBuilder.append(String.format("%02X ", byteChar));

			}

			Log.e(TAG, "stringBuilder ========== " + stringBuilder);
			// Appends "-" and the options byte as two hex digits; a last byte of 0x40 gives a
			// value ending in "-40".
			value += "-" + stringBuilder.toString().trim();
			return value;
		}

		private String parseAuditData(
				BluetoothGattCharacteristic characteristic) {
			final byte[] data = characteristic.getValue();
			// Returns the bytes as spaced upper-case hex, for example "0A 1F"; the caller removes
			// the spaces.
			final StringBuilder stringBuilder = new StringBuilder(data.length);
			for (byte byteChar : data) {
				stringBuilder.append(String.format("%02X ", byteChar));
			}
			Log.e(TAG, "stringBuilder ========== " + stringBuilder);
			return stringBuilder.toString().trim();
		}

		@Override
		public synchronized void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);

			Log.e(TAG, "in onCharacteristicWrite called");

			// As with notifications, write results go to the keyfob handler while a keyfob is
			// connected and no command is pending.
			if (Utils.isKeyConnected && isConnected
					&& (bdaCommandQueue == null || bdaCommandQueue.size() == 0)) {

				AddKeyfob.KDA.writeCharacteristic();
			} else {
				if (bdaCommandQueue != null) {
					System.out.println("Command Queue "
							+ bdaCommandQueue.get(0).commandName
							+ " Actual commmand = " + commandname);
				}

				// ReadEmail is checked before the remaining-operations test: the email text is
				// rebuilt from the shared value field, and the next operation is sent.
				if (bdaCommandQueue != null
						&& bdaCommandQueue.get(0).commandName
								.equalsIgnoreCase("ReadEmail")) {

					email = Utils.hexStringToAscii(Utils.padIt(value
							.trim()));
					processCommand(bdaCommandQueue.get(0));

					Log.e(TAG, "onCharacteristicWrite email == " + email);
				} else if (bdaCommandQueue != null
						&& bdaCommandQueue.get(0).operationSequenceList != null
						&& bdaCommandQueue.get(0).operationSequenceList
								.size() > 0) {
					processCommand(bdaCommandQueue.get(0));
				} else if (bdaCommandQueue != null
						&& bdaCommandQueue.get(0).commandName
								.equalsIgnoreCase("Authorization")) {

					bdaCommandQueue.remove(0);
					broadcastUpdate("com.pelmeren.securemote.ACTION_AUTHORIZATION");

					if (isIsautoConnect()) {
						checkAndPerformCommand("AutoConnection", null);
					} else {
						checkAndPerformCommand("ManualConnection",
								null);
					}

				} else if (bdaCommandQueue != null
						&& bdaCommandQueue.get(0).commandName
								.equalsIgnoreCase("UserListing")) {

					Log.e(TAG,
							"in onCharacteristicWrite status UserListing called");
				} else if (bdaCommandQueue != null
						&& (bdaCommandQueue.get(0).commandName
								.equalsIgnoreCase("AutoConnection") || bdaCommandQueue
								.get(0).commandName
								.equalsIgnoreCase("ManualConnection"))) {
					// After the connection-mode write, a pending StatusQuery runs directly when a
					// status query is in progress; otherwise ReadDeviceProperties continues setup.
					bdaCommandQueue.remove(0);
					if (commandname != null
							&& commandname
									.equalsIgnoreCase("StatusQuery")) {
						if (ChangeHomeDeviceActivity.doing_query == true) {
							checkAndPerformCommand("StatusQuery", null);
						} else {
							checkAndPerformCommand(
									"ReadDeviceProperties", null);
						}
					} else {
						checkAndPerformCommand(
								"ReadDeviceProperties", null);
					}
				}
			}
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorRead(gatt, descriptor, status);
			Log.e(TAG, "Come in onDescriptorRead status == " + status);
		}

		@Override
		public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
			super.onReliableWriteCompleted(gatt, status);
			Log.e(TAG, "Come in onReliableWriteCompleted status == " + status);
		}

		@Override
		public synchronized void onDescriptorWrite(BluetoothGatt gatt,
				BluetoothGattDescriptor descriptor, int status) {
			super.onDescriptorWrite(gatt, descriptor, status);

			// The head descriptor is removed whatever the status, so the queue always moves
			// forward.
			descriptorWriteQueue.remove();
			Log.e(TAG, "Come in onDescriptorWrite == "
					+ descriptorWriteQueue.size() + " status == " + status);
			SecuRemote.LOG("Come in onDescriptorWrite == "
					+ descriptorWriteQueue.size() + " status == " + status);

			// For these two statuses the remaining descriptors are not written, the chain stops,
			// and listeners are asked to remove the pairing.
			if (status == 133 || status == 137) {

				broadcastUpdate("com.pelmeren.securemote.ACTION_REMOVE_PAIRING");
			} else {
				if (descriptorWriteQueue.size() > 0) {
					writeGattDescriptor(descriptorWriteQueue.element());
				} else {
					// After the last descriptor, the same choice as in getCharacteristicOfServices
					// is made: pairing chain or Authorization.
					if (!isBleDevicePaired()) {
						checkAndPerformCommand("ReadSoftwareVersion",
								null);
					} else {

						Hashtable<String, String> securehashvalue = new Hashtable<String, String>();
						securehashvalue.put("serialNumber",
								getDeviceSerialNumber());
						securehashvalue.put("userAuthKey",
								getUserAuthKey());
						securehashvalue.put("userAuthPhone",
								inviteCode.trim());
						checkAndPerformCommand("Authorization",
								securehashvalue);
					}
				}
			}
		}
	};

	/**
	 * Broadcast for bond state changes. It restarts the connection timer and,
	 * once the connected device is bonded, continues the pending command.
	 */
	private BroadcastReceiver mBondingBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final BluetoothDevice device = intent
					.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

			final int bondState = intent.getIntExtra(
					BluetoothDevice.EXTRA_BOND_STATE, -1);

			final int previousBondState = intent.getIntExtra(
					BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, -1);

			SecuRemote.LOG("Bond state changed for: " + device.getAddress()
					+ " new state: " + bondState + " previous: "
					+ previousBondState);

			// Every bond-state event restarts the shared 20-second connection countdown, replacing
			// any running one.
			if (Utils.getTimer() != null) {
				Utils.getTimer().cancel();
			}
			CountDownTimer timer = new ConnectionTimer(mContext,
					20000L, 1000L);
			Utils.setTimer(timer.start());

			// Once the connected device is bonded, the receiver is removed and the paused command
			// resumes with its next operation.
			if (mBluetoothGatt != null
					&& device.getAddress().equals(
							mBluetoothGatt.getDevice().getAddress())
					&& bondState == BluetoothDevice.BOND_BONDED) {

				appStorage.unregisterReceiver(this);
				isBondReceiverRegistered = false;
				System.out.println("unregisterReceiver true ");
				if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {

					processCommand(bdaCommandQueue.get(0));
				}
			} else if (mDevice != null
					&& device.getAddress().equals(mDevice.getAddress())
					&& bondState == BluetoothDevice.BOND_NONE
					&& previousBondState == BluetoothDevice.BOND_BONDING
					&& isBondReceiverRegistered) {
				appStorage.unregisterReceiver(this);
				isBondReceiverRegistered = false;
			}
		}
	};

	/**
	 * Builds the operation request: the request code followed by the current
	 * date and time (month, day, year since 2000, hour, minute, second).
	 * 
	 * @param value
	 *            Contain value on which we performing operation.
	 * @return byte array of an get value.
	 */

	public byte[] generateRequestFormat(String value) {

		// Month is shifted from Calendar's 0-based value, so March (2) is sent as 3, and the year
		// is sent as its offset from 2000.
		Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
		int min = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		int month = cal.get(Calendar.MONTH);
		month++;
		int day = cal.get(Calendar.DAY_OF_MONTH);
		int year = cal.get(Calendar.YEAR);
		year = year - 2000;

		byte[] requestFormat = new byte[7];
		// The request code is parsed as decimal and cut to a byte, so "3" is 0x03 and "200"
		// becomes 0xC8; bytes 4 to 6 hold the time, so 14:05:09 is sent as 14, 5, 9.
		requestFormat[0] = (byte) Integer.parseInt(value);
		requestFormat[1] = (byte) month;
		requestFormat[2] = (byte) day;
		requestFormat[3] = (byte) year;

		requestFormat[4] = (byte) hour;
		requestFormat[5] = (byte) min;
		requestFormat[6] = (byte) second;

		return requestFormat;
	}

	class ScheduleTask extends TimerTask {

		@Override
		public void run() {
			// Runs once, 2 seconds after a ReadWait response, under the callback lock so it cannot
			// interleave with GATT callbacks.
			synchronized (mGattCallback) {
				Log.e(TAG, "ScheduleTask Called");
				try {
					BDACommand bdaCommand = null;
					if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
						bdaCommand = bdaCommandQueue.get(0);
					}

					// A command with no operations left is removed; otherwise its next operation
					// is sent.
					if (bdaCommand != null && (bdaCommand.operationSequenceList == null
							|| bdaCommand.operationSequenceList.size() == 0)) {
						if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
						bdaCommandQueue.remove(0);
					}
					}

					if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
						processCommand(bdaCommandQueue.get(0));
					}

					// The shared value from the earlier notification is checked against
					// expectedValue: "14" is an invite-code failure, any other mismatch a general
					// failure, and StatusQuery is not checked.
					if (bdaCommand != null && bdaCommand.commandName != null) {
					
						if (bdaCommand.commandName
								.equalsIgnoreCase("StatusQuery")) {

						} else {
							if (bdaCommand.expectedValue != null && bdaCommand.expectedValue
									.equalsIgnoreCase(value)) {
								resultSuccess(bdaCommand, value);
							} else {
								if (value.equalsIgnoreCase("14")) {
									resultFail("com.pelmeren.securemote.ACTION_INVITECODE", value);
								} else {
									resultFail("com.pelmeren.securemote.ACTION_FAIL", value);
								}

							}
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "ScheduleTask failed", e);
					// Any exception is reported as a general failure with the current value.
					resultFail("com.pelmeren.securemote.ACTION_FAIL", value);
				} finally {
					// The task cancels itself and its timer in every case, so the 50-second period
					// never repeats.
					scheduleTask.cancel();
					timer.cancel();
				}
			}
		}
	}

	/**
	 * This class implements TimerTask. It broadcasts a connection failure and
	 * cancels itself.
	 */
	class ConnectionFailerTask extends TimerTask {
		@Override
		public void run() {
			// Runs at most once: it cancels itself right after the broadcast.
			broadcastUpdate("com.pelmeren.securemote.ACTION_CONNECT_FAIL");
			failerTask.cancel();
			failTimer.cancel();
		}
	}

	/**
	 * This class implements TimerTask. It is used to extend the connection by
	 * sending the ExtendConnection command while a GATT connection exists.
	 */
	class Connecttask extends TimerTask {
		@Override
		public void run() {
			// Every 15 seconds, while a GATT exists, any command at the head is dropped so
			// performCommand accepts ExtendConnection; once the GATT is gone the timer stops
			// itself.
			synchronized (mGattCallback) {

				Log.e(TAG, "Connecttask Called");
				if (mBluetoothGatt != null) {
					if (bdaCommandQueue != null && bdaCommandQueue.size() > 0) {
						bdaCommandQueue.remove(0);
					}
					Hashtable<String, String> securehashvalue = new Hashtable<String, String>();
					securehashvalue.put("serialNumber", getDeviceSerialNumber());
				
					checkAndPerformCommand("ExtendConnection", securehashvalue);
				
				} else {
					if(connecttask != null){
						connecttask.cancel();
						connectTimer.cancel();
					}
				}
			}
		}
	}

	public void playSound(int sound) {
		// Sound is on unless the "sound" flag in the "BLESound" preferences is false.
		boolean isEnable = mContext.getSharedPreferences(
				"BLESound", Context.MODE_PRIVATE).getBoolean("sound",
				true);

		if (isEnable) {
			MediaPlayer mp = MediaPlayer.create(mContext, sound);
			// Each player releases itself when playback ends, so no reference needs to be kept.
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				@Override
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mp.start();
		}
	}

	/**
	 * This method broadcasts a failed command result with its error code.
	 * 
	 * @param action
	 *            Intent action which have to broadcast
	 * @param errorValue
	 *            Value which get in case of error.
	 */
	private void broadcastUpdateForResultFail(final String action,
			final String errorValue) {
		// Failure broadcasts carry the raw device value as errorCode so receivers can show or map
		// it.
		final Intent intent = new Intent(action);
		intent.putExtra("errorCode", errorValue);
		Log.e(TAG, "Context in broadcastUpdateForResultFail = " + mContext);
		mContext.sendBroadcast(intent);
	}

	private void resultSuccess(BDACommand bdaCommand, String value) {

		// Drives the setup chain: each successful command queues the next one. This first check is
		// separate from the else-if chain below, so ReadSoftwareVersion queues PairInit and then
		// nothing else.
		if (bdaCommand.commandName.equalsIgnoreCase("ReadSoftwareVersion")) {

			Hashtable<String, String> securehashvalue = new Hashtable<String, String>();
			securehashvalue.put("serialNumber", getDeviceSerialNumber());
			securehashvalue.put("userAuthKey", getUserAuthKey());

			checkAndPerformCommand("PairInit", securehashvalue);
		}

		if (bdaCommand.commandName.equalsIgnoreCase("PairInit")) {

			// On KitKat or newer, PairInit is followed by ExtendConnection, whose notification
			// then sends Pair; older versions send Pair at once with a fresh invite code.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

				Hashtable<String, String> securehashvalue = new Hashtable<String, String>();
				securehashvalue.put("serialNumber", getDeviceSerialNumber());

				checkAndPerformCommand("ExtendConnection", securehashvalue);
			} else {
				inviteCode = Utils.getInviteCode();
				Hashtable<String, String> securehashvalue = new Hashtable<String, String>();
				securehashvalue.put("serialNumber", getDeviceSerialNumber());
				securehashvalue.put("userAuthKey", getUserAuthKey());
				securehashvalue.put("userAuthPhone", inviteCode);
				performCommand("Pair", securehashvalue);
			}

		} else if (bdaCommand.commandName.equalsIgnoreCase("Pair")) {

			// Pairing is recorded in memory and in the database together with the invite code,
			// then static properties are read.
			setBleDevicePaired(true);

			dbhelper.updateConnectedDeviceIsPaired(1, inviteCode,
					deviceSerialNumber);

			broadcastUpdate("com.pelmeren.securemote.ACTION_PAIR");

			checkAndPerformCommand("ReadDeviceStaticProperties", null);
		} else if (bdaCommand.commandName.equalsIgnoreCase("Lock")) {
			broadcastUpdate("com.pelmeren.securemote.ACTION_LOCK");
		} else if (bdaCommand.commandName.equalsIgnoreCase("UnLock")) {
			broadcastUpdate("com.pelmeren.securemote.ACTION_UNLOCK");
		} else if (bdaCommand.commandName.equalsIgnoreCase("StatusQuery")) {
			SecuRemote.LOG("Inside Result Success ::::::::->"+value+"mContext"+mContext);
			// During a status query, the device's state is stored for this serial as "1", "0" or
			// "2" for any other value, and the query flag is cleared; otherwise the state is
			// broadcast as lock, unlock or error.
			if( ChangeHomeDeviceActivity.doing_query == true ){
			if (value.equalsIgnoreCase("1")) {
					if( ChangeHomeDeviceActivity.bdablependingStatusAll != null ){
					ChangeHomeDeviceActivity.bdablependingStatusAll.remove(this.getDeviceSerialNumber());
					ChangeHomeDeviceActivity.bdablependingStatusAll.put(this.getDeviceSerialNumber(), "1");
					}
					ChangeHomeDeviceActivity.doing_query =false;
				}else if (value.equalsIgnoreCase("0")){
					ChangeHomeDeviceActivity.bdablependingStatusAll.remove(this.getDeviceSerialNumber());
					ChangeHomeDeviceActivity.bdablependingStatusAll.put(this.getDeviceSerialNumber(), "0");
					ChangeHomeDeviceActivity.doing_query =false;
				}
			else {
					ChangeHomeDeviceActivity.bdablependingStatusAll.remove(this.getDeviceSerialNumber());
					ChangeHomeDeviceActivity.bdablependingStatusAll.put(this.getDeviceSerialNumber(), "2");
					ChangeHomeDeviceActivity.doing_query =false;
				}
			} else {
				if (value.equalsIgnoreCase("0")) {
					broadcastUpdate("com.pelmeren.securemote.ACTION_DEVICE_STATUS_UNLOCK");
				} else if (value.equalsIgnoreCase("1")) {
					broadcastUpdate("com.pelmeren.securemote.ACTION_DEVICE_STATUS_LOCK");
				} else {
					broadcastUpdate("com.pelmeren.securemote.ACTION_DEVICE_STATUS_ERROR");
				}
				
			}
			
		} else if (bdaCommand.commandName
				.equalsIgnoreCase("ReadDeviceProperties")) {

			broadcastUpdate("com.pelmeren.securemote.ACTION_SET_DEVICE_STATUS");

			SecuRemote.dbAdapter.open();
			int dbUserDatabaseRevisionCount = SecuRemote.dbAdapter
					.getUserDatabseRevisionCount(getDeviceMacAddress());
			SecuRemote.dbAdapter.close();

			Log.e(TAG, "userDatabaseRevision == " + userDatabaseRevision);
			Log.e(TAG, "dbUserDatabaseRevisionCount == "
					+ dbUserDatabaseRevisionCount);

			// The revision is saved either way. A mismatch lists users again through RefreshUsers;
			// a match runs the saved request, or starts RSSI sampling when auto-connecting with no
			// request.
			if (dbUserDatabaseRevisionCount != userDatabaseRevision) {
				checkIfDevicePropertyExist("usersDatabaseRevision",
						getDeviceSerialNumber(), getDeviceId(),
						String.valueOf(userDatabaseRevision));
				checkAndPerformCommand("RefreshUsers", null);
			} else {

				checkIfDevicePropertyExist("usersDatabaseRevision",
						getDeviceSerialNumber(), getDeviceId(),
						String.valueOf(userDatabaseRevision));

				if (commandname != null && !commandname.equalsIgnoreCase("")) {
					isEmailReached = true;
					// A saved TempKeyFobCommand is handed to the keyfob handler, and only when
					// that handler has its own GATT connection.
					if (commandname
							.equalsIgnoreCase("TempKeyFobCommand")) {
						if (AddKeyfob.KDA != null
								&& AddKeyfob.KDA.mBluetoothGattForKeyfob != null) {
							AddKeyfob.KDA
									.checkAndPerformCommand(
											"ReadKeyFobDeviceProperties",
											commandvalue);
						}
					} else {
						checkAndPerformCommand(commandname, commandvalue);
					}
				} else if (isautoConnect) {
					Log.e(TAG, "readRemoteRssi");
					getmBluetoothGatt().readRemoteRssi();
				}
			}
		} else if (bdaCommand.commandName
				.equalsIgnoreCase("ReadDeviceStaticProperties")) {
			// Static properties lead to the connection-mode write, whose completion in
			// onCharacteristicWrite queues ReadDeviceProperties.
			if (isautoConnect) {
				checkAndPerformCommand("AutoConnection", null);
			} else {
				checkAndPerformCommand("ManualConnection", null);
			}
		} else if (bdaCommand.commandName.equalsIgnoreCase("RefreshUsers")) {
			// The value must be a decimal count; it sets how many user records UserListing must
			// collect.
			bleUserCount = Integer.parseInt(value);

			Hashtable<String, String> securehashvalue = new Hashtable<String, String>();
			securehashvalue.put("serialNumber", getDeviceSerialNumber());
			securehashvalue.put("userAuthKey", getUserAuthKey());
			securehashvalue.put("userAuthPhone", getInviteCode());

			checkAndPerformCommand("UserListing", securehashvalue);
		} else if (bdaCommand.commandName.equalsIgnoreCase("AddUser")) {
			broadcastUpdate("com.pelmeren.securemote.ACTION_ADD_USER");
		} else if (bdaCommand.commandName.equalsIgnoreCase("UpdateUser")) {
			broadcastUpdate("com.pelmeren.securemote.ACTION_UPDATE_USER");
		} else if (bdaCommand.commandName.equalsIgnoreCase("DeleteUser")) {
			broadcastUpdate("com.pelmeren.securemote.ACTION_DELETE_USER");
		} else if (bdaCommand.commandName.equalsIgnoreCase("UnlinkUser")) {
			broadcastUpdate("com.pelmeren.securemote.ACTION_UNLINK_USER");
		} else if (bdaCommand.commandName
				.equalsIgnoreCase("SetMotionSense")) {
			broadcastUpdate("com.pelmeren.securemote.ACTION_MOTION_SENSOR_CHANGE");
		} else if (bdaCommand.commandName.equalsIgnoreCase("ReadEmail")) {
			Log.e(TAG, "After ReadEmail command == " + commandname);
			// After ReadEmail, the saved request runs; with none pending in auto mode, RSSI
			// sampling starts and auto mode is cleared.
			isEmailReached = true;
			if (commandname != null
					&& !commandname.equalsIgnoreCase("")) {
				if (commandname
						.equalsIgnoreCase("TempKeyFobCommand")) {
					if (AddKeyfob.KDA != null
							&& AddKeyfob.KDA.mBluetoothGattForKeyfob != null) {
						AddKeyfob.KDA
								.checkAndPerformCommand(
										"ReadKeyFobDeviceProperties",
										commandvalue);
					}
				} else {
					checkAndPerformCommand(commandname, commandvalue);
				}
			} else if (isautoConnect) {
				Log.e(TAG, "readRemoteRssi");
				getmBluetoothGatt().readRemoteRssi();
				setIsautoConnect(false);
			}
		} else if (bdaCommand.commandName.equalsIgnoreCase("SetEmail")) {
			broadcastUpdate("com.pelmeren.securemote.ACTION_EMAIL_NOTIFICATION_CHANGE");
		} else if (bdaCommand.commandName
				.equalsIgnoreCase("EmailNotificationUpdateUser")) {
			broadcastUpdate("com.pelmeren.securemote.ACTION_EMAIL_UPDATE_USER");
		} else if (bdaCommand.commandName
				.equalsIgnoreCase("ExternalButtonSettings")) {
			broadcastUpdate("com.pelmeren.securemote.ACTION_EXTERIOR_BUTTON");
		} else if (bdaCommand.commandName.equalsIgnoreCase("DfuMode")) {
			broadcastUpdate("com.pelmeren.common.ACTION_DFUMODE");
		}
	}

	@Override
	public void userLimitExistForSAF(BluetoothDevice selectedDeevice) {

		// Scan callback; only broadcasts that the SAF device has reached its user limit.
		broadcastUpdate("com.pelmeren.securemote.ACTION_USERLIMIT_EXIST");
	}

	@Override
	public void deviceIsNotInAuthorizeModeForSAF(BluetoothDevice selectedDeevice) {

		// Scan callback; only broadcasts that the SAF device is not in authorize mode.
		broadcastUpdate("com.pelmeren.securemote.ACTION_NOT_IN_AUTHORIZEDMODE");
	}

	@Override
	public void run() {

		// Runs on the thread from startThread; in DFU mode it broadcasts the device MAC action
		// instead of connecting.
		if (!Utils.isDfumode) {
			connectDevice(mDevice);
		} else {
			broadcastUpdate("com.pelmeren.common.ACTION_DEVICEMAC");
		}
	}

	/**
	 * This method start thread
	 */
	public void startThread() {
		thread = new Thread(this);
		thread.start();
	}

	/**
	 * This method stop the current thread
	 */
	public void stopThread() {
		if (thread != null) {
			// The field is cleared before the interrupt, so a later startThread creates a fresh
			// thread.
			Thread moribund = thread;
			thread = null;
			moribund.interrupt();
		}
	}

	public void extendConnectionTimer(boolean isTimer) {

		// true schedules Connecttask after 100 ms and then every 15 seconds; false cancels a
		// running one.
		if (isTimer) {
			Log.e(TAG, "extendConnectionTimer called");
			connectTimer = new Timer();
			connecttask = new Connecttask();
			connectTimer.schedule(connecttask, 100L, 15000L);
		} else {

			if(connecttask != null){
				Log.e(TAG, "Connecttask Cancel =======================");
				connecttask.cancel();
				connectTimer.cancel();
			}
		}

	}
	
	/**
	 * Refreshes the GATT cache of the device by calling the hidden refresh
	 * method through reflection.
	 * 
	 * @param gatt
	 *            the GATT connection to refresh
	 * @return true : successfully refresh device cache false : fail to refresh
	 *         device cache
	 */
	private boolean refreshDeviceCache(BluetoothGatt gatt) {
		boolean result = false;
		try {
			BluetoothGatt localBluetoothGatt = gatt;
			// The refresh method is looked up by name through reflection; any failure, including a
			// missing method, is logged and gives false.
			Method localMethod = localBluetoothGatt.getClass().getMethod(
					"refresh");
			if (localMethod != null) {
				result = ((Boolean) localMethod.invoke(localBluetoothGatt))
						.booleanValue();
			}
		} catch (Exception localException) {
			Log.e(TAG, "An exception occured while refreshing device");
		}
		return result;
	}

}
