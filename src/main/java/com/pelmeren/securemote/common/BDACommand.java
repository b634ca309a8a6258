package com.pelmeren.securemote.common;

import android.content.Context;

import com.pelmeren.securemote.model.OperationModel;
import com.pelmeren.securemote.securemoteapp;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One command for a BLE device: its steps come from the OperationSequence rows of the command
 * database, with the given values put in place of the stored ones. The device actors pop the
 * steps one by one into currentModel.
 */
public class BDACommand {
	public String commandName;
	public ArrayList<OperationModel> operationSequenceList;
	public OperationModel currentModel;
	/** The value the device's final reply must equal; "" when no step expects a reply. */
	public String expectedValue = "";

	public BDACommand(Context context, String commandName,
			Hashtable<String, String> values, int deviceId) {
		this.commandName = commandName;
		operationSequenceList = ((securemoteapp) context.getApplicationContext())
				.getDbhelper().performOperation(commandName, deviceId, values);
		for (int i = 0; i < operationSequenceList.size(); i++) {
			String value = operationSequenceList.get(i).getExpectedValue();
			if (value != null && !value.equals("")) {
				expectedValue = value;
			}
		}
	}
}
