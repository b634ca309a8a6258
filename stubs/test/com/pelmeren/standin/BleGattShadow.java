/*
 * Stand-in for the phone's Bluetooth stack on the GATT client side (replaces Robolectric's
 * synchronous ShadowBluetoothGatt for devices a BleLock answers at that address): each call the app
 * makes is handed to the lock, and the lock calls the app back later on its own radio thread.
 * close() ends the callbacks, as unregistering the client does on a phone.
 */
package com.pelmeren.standin;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@Implements(BluetoothGatt.class)
public class BleGattShadow extends ShadowBluetoothGatt {
	@RealObject BluetoothGatt gatt;
	/** Characteristics the app asked to be told about, and those whose CCCD it enabled. */
	final Set<UUID> notifying = ConcurrentHashMap.newKeySet(), subscribed = ConcurrentHashMap.newKeySet();
	volatile boolean closed;

	private BleLock lock() {
		return BleLock.at(gatt.getDevice().getAddress());
	}

	BluetoothGattCallback callback() {
		return getGattCallback();
	}

	@Implementation
	protected boolean discoverServices() {
		BleLock l = lock();
		if (l == null)
			return super.discoverServices();
		l.discover(this);
		return true;
	}

	@Implementation
	protected List<BluetoothGattService> getServices() {
		BleLock l = lock();
		return l == null ? super.getServices() : l.services;
	}

	@Implementation
	protected BluetoothGattService getService(UUID uuid) {
		BleLock l = lock();
		if (l == null)
			return super.getService(uuid);
		for (BluetoothGattService s : l.services)
			if (s.getUuid().equals(uuid))
				return s;
		return null;
	}

	@Implementation
	protected boolean setCharacteristicNotification(BluetoothGattCharacteristic c, boolean enable) {
		if (lock() == null)
			return super.setCharacteristicNotification(c, enable);
		if (enable)
			notifying.add(c.getUuid());
		else
			notifying.remove(c.getUuid());
		return true;
	}

	@Implementation
	protected boolean writeDescriptor(BluetoothGattDescriptor d) {
		BleLock l = lock();
		if (l == null)
			return super.writeDescriptor(d);
		l.writeDescriptor(this, d, d.getValue() == null ? null : d.getValue().clone());
		return true;
	}

	@Implementation
	protected boolean writeCharacteristic(BluetoothGattCharacteristic c) {
		BleLock l = lock();
		if (l == null)
			return super.writeCharacteristic(c);
		if (c.getService() == null || c.getValue() == null)
			return false;
		l.write(this, c, c.getValue().clone());
		return true;
	}

	@Implementation
	protected boolean readCharacteristic(BluetoothGattCharacteristic c) {
		BleLock l = lock();
		if (l == null)
			return super.readCharacteristic(c);
		l.read(this, c);
		return true;
	}

	@Implementation
	protected boolean readRemoteRssi() {
		BleLock l = lock();
		if (l == null)
			return super.readRemoteRssi();
		l.readRssi(this);
		return true;
	}

	@Implementation
	protected void disconnect() {
		BleLock l = lock();
		if (l == null)
			super.disconnect();
		else
			l.disconnect(this);
	}

	@Implementation
	protected void close() {
		closed = true;
		super.close();
		BleLock l = lock();
		if (l != null)
			l.disconnect(this);
	}
}
