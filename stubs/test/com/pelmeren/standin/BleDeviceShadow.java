/*
 * Stand-in for the phone's Bluetooth stack on connectGatt (replaces Robolectric's
 * ShadowBluetoothDevice, which never connects): a BleLock at the device's address is asked to
 * take the connection, and answers on its radio thread. Any BluetoothDevice object with that
 * address reaches the same lock; other addresses behave as the stock shadow.
 */
package com.pelmeren.standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class BleDeviceShadow extends ShadowBluetoothDevice {
	@RealObject BluetoothDevice device;

	@Implementation
	protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
		BluetoothGatt gatt = super.connectGatt(context, autoConnect, callback);
		BleLock lock = BleLock.at(device.getAddress());
		if (lock != null)
			lock.connect((BleGattShadow) Shadow.extract(gatt));
		return gatt;
	}
}
