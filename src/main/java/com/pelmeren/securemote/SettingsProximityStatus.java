/*
 * Shows a single on/off switch for the proximity setting of the current device (SecuRemote.BDA)
 * and saves it to the database. onCreate reads the stored value into a static flag, and each tap
 * on the switch flips that flag and redraws its image. The save button is enabled only while the
 * flag differs from the value loaded, and it writes 1 or 0 and closes the screen. If Bluetooth is
 * off, saving waits for the system enable dialog and completes in onActivityResult. Every
 * touch-down also restarts the shared idle connection timer while any device is connected.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.Enumeration;

public class SettingsProximityStatus extends Activity implements View.OnClickListener {

	private static final int REQUEST_ENABLE_BT = 2;

	ImageView btnProximityButton;
	private Button btnSave;

	
	/**
	 * Static, so the value outlives the activity: when SecuRemote.BDA is null, onCreate leaves the
	 * last instance's value in place, and finishActivity reads it without an instance.
	 */
	static boolean isProximityEnable = false;
	private boolean isPrevious = false;
	/**
	 * Static handle to the latest instance, set in onCreate and used by finishActivity to close
	 * it.
	 */
	private static Context context;
	
	private securemoteapp appStorage;
	private static BleDbHelper dbhelper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ble_setting_proximity);
		initView();
		context = this;
		
		if(SecuRemote.BDA != null) {
			// The database returns an int, and only 1 counts as enabled, so any other value reads
			// as off.
			int isEnable = dbhelper.getdeviceProximityStatus(SecuRemote.BDA.deviceSerialNumber);
			if (isEnable == 1) {
				isProximityEnable = true;
			} else {
				isProximityEnable = false;
			}
		}
		// Baseline for the save button, which is enabled only while the flag differs from this
		// value.
		isPrevious = isProximityEnable;
		prepareView();
		startListner();
		btnSave.setEnabled(false);
	}
	@Override
	protected void onDestroy() {
		// Cleared only while it still points at this instance, so destroying an older instance
		// does not drop a newer one.
		if (context == this) {
			context = null;
		}
		super.onDestroy();
	}
	private void initView() {
		btnProximityButton = (ImageView) findViewById(R.id.proximity_btn_switch);
		btnSave = (Button) findViewById(R.id.setting_proximity_save);
		appStorage = (securemoteapp)getApplicationContext();
		// dbhelper is static and assigned here, so it stays null for finishActivity until one
		// instance has run onCreate.
		dbhelper = appStorage.getDbhelper();
	}

	private void prepareView() {
		setDefaultSettings(isProximityEnable);
	}

	private void startListner() {
		btnProximityButton.setOnClickListener(this);
		btnSave.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.proximity_btn_switch) {
			if (!isProximityEnable) {
				isProximityEnable = true;
				// Example: loaded off (isPrevious false), the first tap turns it on and enables
				// save, and a second tap turns it off and disables save again.
				if(isProximityEnable != isPrevious) {
					btnSave.setEnabled(true);
				}else {
					btnSave.setEnabled(false);
				}
				setDefaultSettings(isProximityEnable);

			} else {
				isProximityEnable = false;

				if(isProximityEnable != isPrevious) {
					btnSave.setEnabled(true);
				}else {
					btnSave.setEnabled(false);
				}
				setDefaultSettings(isProximityEnable);
			}

		}else if(v.getId() == R.id.setting_proximity_save) {
			// With no adapter the check is skipped and the value is saved at once. A disabled
			// adapter sends the user to the system enable dialog, whose answer arrives in
			// onActivityResult under REQUEST_ENABLE_BT.
			if (SecuRemote.adapter!=null && !SecuRemote.adapter.isEnabled()) {
				Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableIntent, REQUEST_ENABLE_BT);
			}else{
				Log.e("Setting Proximity", "isProximityEnable = "+isProximityEnable);
				if(isProximityEnable)
				{
					isPrevious = isProximityEnable;
					dbhelper.updateProximityStatus(SecuRemote.BDA.deviceSerialNumber, 1);
				}else
				{
					dbhelper.updateProximityStatus(SecuRemote.BDA.deviceSerialNumber, 0);
					isPrevious = isProximityEnable;
				}
				Toast t = Toast.makeText(this, "Proximity Settings change successfully",Toast.LENGTH_SHORT);
				t.show();
				finish();
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Check which request we're responding to
		switch (requestCode) {
		// Repeats the save path from onClick only when the user turned Bluetooth on; a refusal
		// leaves the choice unsaved and the screen open.
		case REQUEST_ENABLE_BT:
			// Make sure the request was successful
			if (resultCode == RESULT_OK) {
				Log.e("Setting Proximity", "isProximityEnable = "+isProximityEnable);
				if(isProximityEnable)
				{
					isPrevious = isProximityEnable;
					dbhelper.updateProximityStatus(SecuRemote.BDA.deviceSerialNumber, 1);
				}else
				{
					dbhelper.updateProximityStatus(SecuRemote.BDA.deviceSerialNumber, 0);
					isPrevious = isProximityEnable;
				}
				Toast t = Toast.makeText(this, "Proximity Settings change successfully",Toast.LENGTH_SHORT);
				t.show();
				finish();
			}else {
				Toast.makeText(this, "Please enable Bluetooth from Settings->Connections", Toast.LENGTH_SHORT).show();
			}
			break;

		default:
            break;
		}
	}

	private void setDefaultSettings(final Boolean isSmartEnable) {

		if (isSmartEnable) {
			btnProximityButton.setImageResource(R.drawable.on_btn);
		} else {
			btnProximityButton.setImageResource(R.drawable.off_btn);
		}
			
	}
	public static void finishActivity() {
		if(SecuRemote.BDA != null) {
			// Copies the current flag onto the device object and into the database row for its
			// serial number, then closes the instance held in context, if there is one.
			SecuRemote.BDA.setExteriorEnable(isProximityEnable);
			dbhelper.updateExteriorButton(SecuRemote.BDA.getDeviceSerialNumber(), isProximityEnable);
		}
		if (context != null) {
			((Activity)context).finish();
		}
		}	
	
	public boolean dispatchTouchEvent(MotionEvent event) 
	{
		int eventaction = event.getAction(); 

		switch(eventaction ) 
		{
		case MotionEvent.ACTION_DOWN:

			boolean isanyconnected = false;
			// Scans the shared map of actors and stops at the first one that reports a connection.
			if(Utils.getHashconnectedbda() !=null && Utils.getHashconnectedbda().size()>0)
			{
				
				Enumeration<String> e = Utils.getHashconnectedbda().keys();
				PelmerenDeviceActor actor =null;
				while(e.hasMoreElements()) {
					Object object = e.nextElement();
					actor = (PelmerenDeviceActor) Utils.getHashconnectedbda().get(object);
					if(actor.isConnected()){
						isanyconnected = true;
						break;
					}
				}

			}
			// Each touch-down with a connection cancels the running timer and starts a fresh one,
			// so the countdown runs out only after 20 s without touches. With no connection the
			// timer is left alone.
			if(isanyconnected) {
				if(Utils.getTimer()!=null) {
					Utils.getTimer().cancel();
				}
				// Restart the idle connection timer: 20 s total, 1 s ticks
				CountDownTimer contimer = new ConnectionTimer(SecuRemote.locContext, 20000L, 1000L);
				contimer.start();
				Utils.setTimer(contimer);
			}
			break;

		default:

			break;
		}

		// The event is always passed on, so the views still receive every touch.
		return super.dispatchTouchEvent(event); 
	}

}
