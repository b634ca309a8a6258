/*
 * Scans for a key fob by comparing the 16-byte service ID in each advertisement against a fixed
 * value, and reports the first match to the KeyfobDeviceActor through ScanInterface. The
 * constructor starts the scan at once and arms a timer. If no match arrives within 30 seconds, the
 * timer task stops the scan and broadcasts a not-found action; when the ChangeHomeDeviceActivity
 * query flag is set, it only clears that flag instead. A match or stopLEScan stops the scan and
 * cancels the timer, so the not-found step never runs afterwards.
 */
package com.pelmeren.securemote.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.pelmeren.securemote.ChangeHomeDeviceActivity;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ArrayUtils;

@SuppressLint("NewApi")
@TargetApi(18)
public class ScanKeyFob {

	private ScheduleTask scheduleTask;
	private Timer timer;
	protected final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	private BluetoothAdapter mBluetoothAdapter;
	private Context context;
	public boolean isDeviceConnected = false;
	public ScanInterface scaninterface;
	public BleDbHelper dbhelper;

	public ScanKeyFob(Context mContext, KeyfobDeviceActor kda) {
		this.context = mContext;
		BluetoothManager bluetoothManager = (BluetoothManager) context
				.getSystemService(Context.BLUETOOTH_SERVICE);
		mBluetoothAdapter = bluetoothManager.getAdapter();
		scaninterface = kda;
		scanKeyfobDevice(true);
	}

	@SuppressLint("NewApi")
	private void scanKeyfobDevice(final boolean enable) {
		if(enable)
		{
			timer = new Timer();
			scheduleTask = new ScheduleTask();
			// First run at 30000 ms; the 50000 ms period never repeats because the task cancels
			// the timer when it runs.
			timer.schedule(scheduleTask, 30000, 50000);
			Log.e("ScanKeyfob", "Start LE Scan For Keyfob");
			mBluetoothAdapter.startLeScan(mLeScanCallback);
		}
		else{
			Log.e("ScanKeyfob", "Stop LE Scan For Keyfob in scanKeyfobDevice method");
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
		}		
	}
	class ScheduleTask extends TimerTask {

		@Override
		public void run() {
			Log.e("ScanKeyfob", "Stop LE Scan For Keyfob in ScheduleTask");
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			broadcastUpdate("com.pelmeren.securemote.ACTION_KEYFOB_NOT_FOUND");
			scheduleTask.cancel();
			timer.cancel();
		}

	}
	public void stopLEScan()
	{
		Log.e("ScanKeyfob", "Stop LE Scan For Keyfob in stopLEScan()");
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
		// Cancelling here keeps the not-found broadcast from firing after a manual stop.
		if (scheduleTask != null && timer != null) {
			scheduleTask.cancel();
			timer.cancel();
		}
	}
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
	
		@TargetApi(18)
		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			Log.e("AddDevices", "DeviceName == "+device.getName());
			// A malformed record is logged and skipped without stopping the scan.
			try {
				String keyfobUUID = "22918C90E3C611E2A28F0800200C9A66";
				// Takes the 16 bytes at offsets 5..20 and reverses them, since the advertisement
				// stores a 128-bit UUID least-significant byte first while the constant is written
				// most-significant first.
				byte[] service = ArrayUtils.subarray(scanRecord, 5, 21);
				ArrayUtils.reverse(service);
				String discoveredServiceID = bytesToHex(service);
				Log.e("UUID", "UUID = " + discoveredServiceID);
				if(keyfobUUID.equalsIgnoreCase(discoveredServiceID))
				{
					Log.e("ScanKeyfob", "Stop LE Scan For Keyfob while match");				
					mBluetoothAdapter.stopLeScan(this);					
					if (scheduleTask != null && timer != null) {
						scheduleTask.cancel();
						timer.cancel();
					}
					scaninterface.connectedDevice(device);				
					
				}
			} catch (Exception e) {
				Log.e("ScanKeyfob", "Error handling scan result", e);
			}

		}
	};
	/**
	 * Two uppercase hex digits per byte, high nibble first: {0x0A, 0xFF} gives 0AFF.
	 */
	public static String bytesToHex(byte[] bytes) {
		char[] hexChars = new char[bytes.length * 2];
		for (int j = 0; j < bytes.length; j++) {
			int v = bytes[j] & 0xFF;
			hexChars[j * 2] = hexArray[v >>> 4];
			hexChars[j * 2 + 1] = hexArray[v & 0x0F];
		}
		return new String(hexChars);
	}
	private void broadcastUpdate(final String action) 
	{		
		// A set flag suppresses exactly one not-found broadcast and is then cleared.
		if(ChangeHomeDeviceActivity.doing_query)
		{
			ChangeHomeDeviceActivity.doing_query = false;
			
		}
		else
		{
			Intent intent = new Intent(action);
			context.sendBroadcast(intent);	
		}
		
	}
}
