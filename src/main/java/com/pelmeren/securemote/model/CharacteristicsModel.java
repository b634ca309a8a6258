/*
 * Plain row holder filled through setters; of its six fields only charUUID and observable can be
 * read back, so the id, name, service id and device id are stored without getters.
 */
package com.pelmeren.securemote.model;

/**
 * One Characteristics row. observable is 1 when the app enables notifications on it.
 */
public class CharacteristicsModel {
	private int id;
	private String charName;
	private String charUUID;
	private int serviceId;
	private int deviceId;
	private int observable;

	public void setId(int id) {
		this.id = id;
	}

	public void setCharName(String charName) {
		this.charName = charName;
	}

	public String getCharUUID() {
		return charUUID;
	}

	public void setCharUUID(String charUUID) {
		this.charUUID = charUUID;
	}

	public void setServiceId(int serviceId) {
		this.serviceId = serviceId;
	}

	public void setDeviceId(int deviceId) {
		this.deviceId = deviceId;
	}

	/**
	 * Returns the stored int itself, not a boolean, despite the is prefix.
	 */
	public int isObservable() {
		return observable;
	}

	public void setObservable(int observable) {
		this.observable = observable;
	}
}
