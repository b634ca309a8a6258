/*
 * Callback contract through which the scanners report a matched BluetoothDevice.
 */
package com.pelmeren.securemote.common;

import android.bluetooth.BluetoothDevice;

public interface ScanInterface {
	public void connectedDevice(BluetoothDevice device);
	public void deviceIsNotInAuthorizeModeForSAF(BluetoothDevice device);
	public void userLimitExistForSAF(BluetoothDevice device);
}
