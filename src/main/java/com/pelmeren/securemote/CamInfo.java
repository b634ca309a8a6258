/*
 * Holds one camera's settings (type, type name, model, model name, status, address, port, user
 * name, password, door and path, plus a force-fetch flag), each with a plain getter and setter.
 * Every String field starts as "", so a new instance returns "" rather than null until a setter
 * stores something else, and forceFetch starts false. The fields are package-private, so classes
 * in this package can also read or write them without the accessors.
 */
package com.pelmeren.securemote;

public class CamInfo {
	String camType = "";
	public String getCamModelName() {
		return camModelName;
	}

	public void setCamModelName(String camModelName) {
		this.camModelName = camModelName;
	}

	public String getCamTypeName() {
		return camTypeName;
	}

	/**
	 * Writes camTypeName, which is separate from camType and has its own getter.
	 */
	public void setCamTypeName(String camType_Name) {
		this.camTypeName = camType_Name;
	}

	String camstatus = "";
	String camTypeName = "";
	String camModelName = "";
	String camModel = "";
	public String getCamModel() {
		return camModel;
	}

	public void setCamModel(String cmodel) {
		this.camModel = cmodel;
	}

	String cameraAddress = "";
	String cameraPort = "";
	String cameraUserName = "";
	String cameraPassword = "";
	String cameraDoor = "";
	String cameraPath = "";
	/**
	 * Only stored and returned by this class; nothing here acts on it.
	 */
	boolean forceFetch = false;
	
	public String getCamstatus() {
		return camstatus;
	}

	public void setCamstatus(String cstatus) {
		this.camstatus = cstatus;
	}

	public String getCamType() {
		return camType;
	}

	public void setCamType(String camType) {
		this.camType = camType;
	}

	public String getCameraAddress() {
		return cameraAddress;
	}
	
	public void setCameraAddress(String camadd) {
		this.cameraAddress = camadd;
	}
	
	public String getCameraPort() {
		return cameraPort;
	}
	
	public void setCameraPort(String cport) {
		this.cameraPort = cport;
	} 

	public String getCameraUserName() {
		return cameraUserName;
	}
	
	public void setCameraUserName(String cusername) {
		this.cameraUserName = cusername;
	}

	public String getCameraPassword() {
		return cameraPassword;
	}
	
	public void setCameraPassword(String cpwd) {
		this.cameraPassword = cpwd;
	}
	
	public String getCameraDoor() {
		return cameraDoor;
	}
	
	public void setCameraDoor(String cdoor) {
		this.cameraDoor = cdoor;
	}
	
	public String getCameraPath() {
		return cameraPath;
	}
	
	public void setCameraPath(String cpath) {
		this.cameraPath = cpath;
	}
	
	public boolean isForceFetch() {
		return forceFetch;
	}
	
	public void setForceFetch(boolean fetch) {
		this.forceFetch = fetch;
	}
}
