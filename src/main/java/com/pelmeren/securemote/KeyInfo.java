package com.pelmeren.securemote;

/**
 * One keys.db row (KeyDBAdapter): the online operation key for a device, as the server's Base64
 * text, with its expiry time in epoch milliseconds and the device's address.
 */
public class KeyInfo {
	String okey = null, expires = null, device = null;

	public String getOkey() {
		return okey;
	}

	public void setOkey(String okey) {
		this.okey = okey;
	}

	public String getExpires() {
		return expires;
	}

	public void setExpires(String expires) {
		this.expires = expires;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}
}
