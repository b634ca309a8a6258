/*
 * Mutable step holder filled through setters and then read by the code that runs the step. The
 * three int ids have setters only; the eight String fields have both. BDACommand scans the
 * expected value of every step and keeps the last one that is neither null nor empty as the reply
 * the whole command must end with.
 */
package com.pelmeren.securemote.model;

/**
 * One step of a BLE command: an OperationSequence row joined with its characteristic, service
 * and operation type (see BleDbHelper.performOperation).
 */
public class OperationModel {
	/**
	 * Ids of the row and of the characteristic and operation it refers to; they can be set but not
	 * read through this class.
	 */
	private int id;
	private int charRefId;
	private int operationRefId;
	private String charUUID;
	/**
	 * May be null or empty on a step that awaits no reply; BDACommand skips both cases, so a later
	 * empty step never clears an earlier expected value.
	 */
	private String expectedValue;
	private String operation;
	private String serviceUUID;
	private String operationName;
	private String charName;
	private String charReturnType;
	private String value;

	public void setId(int id) {
		this.id = id;
	}

	public void setCharRefId(int charRefId) {
		this.charRefId = charRefId;
	}

	public void setOperationRefId(int operationRefId) {
		this.operationRefId = operationRefId;
	}

	public String getCharUUID() {
		return charUUID;
	}

	public void setCharUUID(String charUUID) {
		this.charUUID = charUUID;
	}

	public String getExpectedValue() {
		return expectedValue;
	}

	public void setExpectedValue(String expectedValue) {
		this.expectedValue = expectedValue;
	}

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getServiceUUID() {
		return serviceUUID;
	}

	public void setServiceUUID(String serviceUUID) {
		this.serviceUUID = serviceUUID;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getCharName() {
		return charName;
	}

	public void setCharName(String charName) {
		this.charName = charName;
	}

	public String getCharReturnType() {
		return charReturnType;
	}

	public void setCharReturnType(String charReturnType) {
		this.charReturnType = charReturnType;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
