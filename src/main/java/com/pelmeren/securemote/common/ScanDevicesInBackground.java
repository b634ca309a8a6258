/*
 * Waits three seconds, then runs a Bluetooth LE scan that decrypts a serial from each
 * advertisement. It hands the first nearby device whose serial is in the actor table and equals
 * the target name to a ScanInterface. Either the constructor or initialization supplies the table,
 * adapter and target and then arms the timer. The timer task starts the scan, and the callback
 * stops it on a match or at once when the table is empty. On a match, the home-screen actor is
 * reused if it already holds a GATT connection; otherwise makeandconnectBDA prepares the table's
 * actor and makes it the callback target.
 */
package com.pelmeren.securemote.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.util.Log;

import com.pelmeren.securemote.SecuRemote;
import com.pelmeren.securemote.dbhelper.BleDbHelper;
import com.pelmeren.securemote.securemoteapp;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class ScanDevicesInBackground {
	private ScheduleTask scheduleTask;
	private Timer timer;
	/**
	 * Actors keyed by trimmed decrypted serial; a scan result is acted on only if its serial is a
	 * key here.
	 */
	public Hashtable<String, PelmerenDeviceActor> bdahas = null;
	public Context mcontext;
	public BluetoothAdapter mBluetoothAdapter;
	public String deviceName;
	public securemoteapp appStorage;
	public BleDbHelper dbhelper;
	public ScanInterface scaninterface;
	/**
	 * With a null context only an empty table is set and no scan is armed; otherwise the caller's
	 * table replaces that empty one and scanning is armed.
	 */
	public ScanDevicesInBackground(Context context, Hashtable<String, PelmerenDeviceActor> hash,String devicename) {
		SecuRemote.LOG("Context" + context);
		bdahas = new Hashtable<String, PelmerenDeviceActor>();
		if (context != null) {
			appStorage = (securemoteapp) context.getApplicationContext();
			dbhelper = appStorage.getDbhelper();
			BluetoothManager bluetoothManager = (BluetoothManager) context
					.getSystemService(Context.BLUETOOTH_SERVICE);
			mBluetoothAdapter = bluetoothManager.getAdapter();
			mcontext = context;
			bdahas = hash;
			this.deviceName = devicename;		
			SecuRemote.LOG("mBluetoothAdapter " + mBluetoothAdapter);
			SecuRemote.LOG("starting le device scanning in background"
					+ context);
			scanLEDevices();
		} else {
			SecuRemote.LOG("Error in context" + context);
		}
	}

	/**
	 * Setup for callers that already hold an adapter and helper; unlike the constructor it leaves
	 * appStorage unset, and each call arms a fresh timer.
	 */
	public void initialization(Context sContext,
			Hashtable<String, PelmerenDeviceActor> bda, String devicename,
			BluetoothAdapter sBluetoothAdapter,BleDbHelper dbhelper) {
		this.bdahas = bda;
		this.mcontext = sContext;
		this.deviceName = devicename;
		this.mBluetoothAdapter = sBluetoothAdapter;
		this.dbhelper =dbhelper;
		scanLEDevices();
	}

	private void scanLEDevices() {

		timer = new Timer();
		scheduleTask = new ScheduleTask();
		// The 10000 ms period never recurs because the task cancels itself and the timer on its
		// first run, so this is a one-shot start after 3000 ms.
		timer.schedule(scheduleTask, 3000, 10000);
	}

	class ScheduleTask extends TimerTask {

		@Override
		public void run() {
			scheduleTask.cancel();
			timer.cancel();
			SecuRemote.LOG("Timer cancled start scanning "+mBluetoothAdapter);
			mBluetoothAdapter.startLeScan(mLeScanCallback);			
		}

	}

	/** The lock's serial, TEA-encrypted in bytes 10..25 of its advertisement. */
	static String serialOf(byte[] scanRecord) {
		// copyOfRange zero-fills past the end of a record shorter than 26 bytes and throws if the
		// record has fewer than 10.
		byte[] UUIDfromScanRecord = Arrays.copyOfRange(scanRecord, 10, 26);

		String scanData = Utils.bytesToHex(UUIDfromScanRecord);
		int values[] = new int[4];
		// Parsed as long then narrowed so words above 7FFFFFFF survive: 80000000 gives
		// 2147483648L, cast to -2147483648, where Integer.parseInt would throw.
		values[0] = (int) Long.parseLong(scanData.substring(0, 8), 16);
		values[1] = (int) Long.parseLong(scanData.substring(8, 16), 16);
		values[2] = (int) Long.parseLong(scanData.substring(16, 24), 16);
		values[3] = (int) Long.parseLong(scanData.substring(24, 32), 16);

		return Utils.decrypt(values);
	}

	public BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@TargetApi(18)
		@Override
		public void onLeScan(final BluetoothDevice device, final int rssi,
				byte[] scanRecord) {
			String scanUUID = serialOf(scanRecord);
			SecuRemote.LOG("ScanDevicesInBackground name == " + scanUUID+" == bdahas == "+(bdahas != null ? bdahas.size() : 0)+" == RSSI == "+rssi+" device == "+deviceName); 
			if (bdahas != null && bdahas.size() > 0) {
				// All three must hold: the serial is in the table, it equals deviceName ignoring
				// case and padding, and the signal is at least -70 dBm; -65 passes, while -75 is
				// skipped and scanning goes on.
				if (bdahas.containsKey(scanUUID.trim())&&scanUUID.trim().equalsIgnoreCase(deviceName.trim())&&rssi >= -70) {
					SecuRemote.LOG("Scan RSSI matched to -70");
					
					mBluetoothAdapter.stopLeScan(this);
					if (SecuRemote.home_screen_device_name != null) {
						if (SecuRemote.home_screen_device_name
								.equalsIgnoreCase(scanUUID.trim())) {
							SecuRemote.LOG(" if  scaninterface + SecuRemote.BDA"+SecuRemote.BDA.mBluetoothGatt);
							// The home-screen actor is reused only when it already has a GATT
							// connection; otherwise the table's actor is prepared.
							if (SecuRemote.BDA.mBluetoothGatt != null) {
								SecuRemote.BDA.setIsautoConnect(true);
								scaninterface = SecuRemote.BDA;
							} else {
								makeandconnectBDA(scanUUID);
							}
						} else {
							makeandconnectBDA(scanUUID);
						}
					} else {
						makeandconnectBDA(scanUUID);
					}
					// scaninterface has been set by whichever branch above ran.
					scaninterface.connectedDevice(device);
				}
			}else{
				// With no actors to match, the first result ends the scan.
				mBluetoothAdapter.stopLeScan(this);
			}
		}
	};

	private void makeandconnectBDA(String scanUUID) {
		// The key is present because onLeScan checked containsKey with the same trimmed serial.
		PelmerenDeviceActor BDA = bdahas.get(scanUUID.trim());
		SecuRemote.LOG("else scaninterface + BDA"+BDA.getmBluetoothGatt()+";;;"+BDA.getDeviceSerialNumber());

			SecuRemote.security_token = SecuRemote.getPreference("securityToken",
					mcontext);
			Log.e("ScanDeviceInBackground", "security token " + (SecuRemote.security_token != null ? "loaded" : "missing"));
			// The stored token, formatted to 16 bytes, becomes the user auth key passed to
			// setvariable.
			String userAuthkey = new String(Utils
					.getFormattedBytes(SecuRemote.security_token, 16));
		BDA.initializVariable(mcontext);
		BDA.setvariable(BDA.deviceSerialNumber, userAuthkey, BDA.isBleDevicePaired(), BDA.getmBluetoothGatt(), BDA.isEmailNotiEnable(), BDA.isExteriorEnable());
		BDA.setIsautoConnect(true);
		// Clears any pending command so the reconnect starts with nothing queued.
		BDA.commandname = "";
		BDA.commandvalue.clear();
		securemoteapp appStorage = (securemoteapp) mcontext
				.getApplicationContext();
		BleDbHelper dbHelper = appStorage.getDbhelper();
		SecuRemote.home_screen_device_mac = BDA.deviceMacAddress;
		// Only serials starting with RAS get their device id from the database.
		if (scanUUID.startsWith("RAS")) {
			BDA.setDeviceId(dbHelper.getDeviceId("RAS"));
		}
		scaninterface = BDA;
	}

}
