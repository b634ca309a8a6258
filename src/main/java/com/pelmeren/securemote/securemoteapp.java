package com.pelmeren.securemote;

import android.app.Application;

import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.io.IOException;

/**
 * The application object. It owns the one BleDbHelper that every screen and device actor gets
 * through getDbhelper(), and copies and opens the BLE command database when the process starts.
 */
public class securemoteapp extends Application {
	private BleDbHelper dbhelper;

	@Override
	public void onCreate() {
		super.onCreate();
		dbhelper = new BleDbHelper(this);
		try {
			dbhelper.createDataBase();
		} catch (IOException e) {
			e.printStackTrace();
		}
		dbhelper.openDataBase();
	}

	public BleDbHelper getDbhelper() {
		return dbhelper;
	}
}
