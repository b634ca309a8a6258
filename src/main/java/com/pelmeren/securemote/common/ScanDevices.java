package com.pelmeren.securemote.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelmeren.securemote.ChangeHomeDeviceActivity;
import com.pelmeren.securemote.dbhelper.BleDbHelper;


/**
 * Scans for the BLE device with the given serial number, decoding each advertisement as
 * ScanDevicesInBackground does, and hands the device to the ScanInterface when found. After 30 s
 * without it, ACTION_DEVICE_NOT_FOUND is broadcast; ACTION_BLESTACK_FAIL when no scan can start.
 */
@SuppressLint("NewApi")
@TargetApi(18)
public class ScanDevices {
	private static final long SCAN_PERIOD = 30000;
	private String serialNumber;
	private Context context;
	private ScanInterface scaninterface;
	private BluetoothAdapter mBluetoothAdapter;
	private Handler handler = new Handler(Looper.getMainLooper());

	public ScanDevices(String serialNumber, Context context,
			ScanInterface scaninterface, BleDbHelper dbhelper) {
		this.serialNumber = serialNumber;
		this.context = context;
		this.scaninterface = scaninterface;
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		Log.e("ScanDevices", "Start LE Scan for " + serialNumber);
		if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled()
				|| !mBluetoothAdapter.startLeScan(mLeScanCallback)) {
			broadcastUpdate(Utils.ACTION_BLESTACK_FAIL);
			return;
		}
		handler.postDelayed(notFound, SCAN_PERIOD);
	}

	private Runnable notFound = new Runnable() {
		@Override
		public void run() {
			Log.e("ScanDevices", "Stop LE Scan, device not found");
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			broadcastUpdate(Utils.ACTION_DEVICE_NOT_FOUND);
		}
	};

	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			String scanUUID = ScanDevicesInBackground.serialOf(scanRecord);
			if (serialNumber != null
					&& scanUUID.trim().equalsIgnoreCase(serialNumber.trim())) {
				mBluetoothAdapter.stopLeScan(this);
				handler.removeCallbacks(notFound);
				scaninterface.connectedDevice(device);
			}
		}
	};

	/**
	 * A failure met while ChangeHomeDeviceActivity queries the status of all devices only ends
	 * that device's query, as in ScanKeyFob.
	 */
	private void broadcastUpdate(final String action) {
		if (ChangeHomeDeviceActivity.doing_query) {
			ChangeHomeDeviceActivity.doing_query = false;
		} else {
			context.sendBroadcast(new Intent(action));
		}
	}
}
