/*
 * Row holder filled through setters; only the property name and value have getters, so the row id,
 * device id and serial number are stored but cannot be read back from here.
 */
package com.pelmeren.securemote.model;

/**
 * One DeviceProperties row: a value read from a BLE device, kept per serial number.
 */
public class DevicePropertiesModel {
	private int id;
	private int deviceId;
	private String deviceSerialNumber;
	private String propertyName;
	/**
	 * Every value is kept as a String, as are the name and the serial number.
	 */
	private String propertyValue;

	public void setId(int id) {
		this.id = id;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	public void setDeviceSerialNumber(String deviceSerialNumber) {
		this.deviceSerialNumber = deviceSerialNumber;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(String propertyValue) {
		this.propertyValue = propertyValue;
	}
}
