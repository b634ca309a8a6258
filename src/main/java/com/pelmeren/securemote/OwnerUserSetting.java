/*
 * Holds one owner's per-device settings as plain strings read and written through getters and
 * setters; all four fields start as null. OLDSRSettingUser reads AdminPinRequired to decide
 * whether to offer the admin PIN dialog.
 */
package com.pelmeren.securemote;

public class OwnerUserSetting {
	
	/**
	 * The "" initializer is overwritten by the constructor, so the value starts as null.
	 */
	String GlobalNotificationBit="";
	
	public OwnerUserSetting() {
		GlobalNotificationBit = null;		
	}
	
	public String getGlobalNotificationBit() {
		return GlobalNotificationBit;
	}

	public void setGlobalNotificationBit(String globalNotificationBit) {
		GlobalNotificationBit = globalNotificationBit;
	}

	
	String PintoOperateDevice=null;
	
	/**
	 * OLDSRSettingUser treats "1" (case-insensitive) as requiring the admin PIN.
	 */
	String AdminPinRequired = null;
	String localNotifiationBit=null;
	
	public String getAdminPinRequired() {
		return AdminPinRequired;
	}

	public void setAdminPinRequired(String adminPinRequired) {
		AdminPinRequired = adminPinRequired;
	}

	public String getLocalNotifiationBit() {
		return localNotifiationBit;
	}

	public void setLocalNotifiationBit(String localNotifiationBit) {
		this.localNotifiationBit = localNotifiationBit;
	}
	
	public String getPintoOperateDevice() {
		return PintoOperateDevice;
	}

	public void setPintoOperateDevice(String pintoOperateDevice) {
		PintoOperateDevice = pintoOperateDevice;
	}
	
}
