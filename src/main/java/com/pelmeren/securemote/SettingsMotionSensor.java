/*
 * Edits only the motion-sensor part of a device's combined setting. The other three flags arrive
 * unchanged from intent extras. The starting motion state is kept in isPrevious, and Save is
 * enabled only while the toggle differs from it. Save asks the user to turn Bluetooth on when the
 * adapter is off and sends the setting from onActivityResult; otherwise it sends at once. Either
 * path packs the four flags into one number with Utils.getAutolockUnlockNumber and sends
 * "SetMotionSense" through the shared device actor. A static context lets finishActivity close the
 * current instance from outside.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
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

import java.util.Enumeration;
import java.util.Hashtable;

public class SettingsMotionSensor extends Activity implements View.OnClickListener {
	private ImageView btnMotionSensor;

	private Button btnSave;

	/**
	 * Set in onCreate and read by finishActivity. onDestroy clears it only while it still points
	 * at the instance being destroyed.
	 */
	static Context context;
	/**
	 * isPrevious is the motion state at start and stays fixed. isMotion follows the toggle.
	 */
	private boolean isMotion, isExterior, isPrevious, isAutolock,
			isAutounlock;

	/**
	 * Runs before onCreate, so isPrevious is false until the extras are read.
	 */
	public SettingsMotionSensor() {
		isPrevious = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ble_setting_motion);
		context = this;
		// Without extras, all four flags stay false and the toggle starts off.
		if (getIntent().getExtras() != null) {
			isMotion = getIntent().getBooleanExtra("Motion", false);
			isExterior = getIntent().getBooleanExtra("ExteriorButton", false);
			isAutounlock = getIntent().getBooleanExtra("IsAutoUnLock", false);
			isAutolock = getIntent().getBooleanExtra("IsAutoLock", false);
			// Baseline for deciding whether Save should be enabled.
			isPrevious = isMotion;
		}
		Log.e("SettingsMotionSensor", "isMotion = " + isMotion);
		Log.e("SettingsMotionSensor", "isExterior = " + isExterior);
		Log.e("SettingsMotionSensor", "isAutounlock = " + isAutounlock);
		Log.e("SettingsMotionSensor", "isAutoLock = " + isAutolock);

		// Views must be found before listeners are attached. Save starts disabled because nothing
		// has changed yet.
		initView();
		prepareView();
		startListner();
		btnSave.setEnabled(false);
		if (!isMotion) {
			btnMotionSensor
					.setImageResource(R.drawable.off_btn);
		} else {
			btnMotionSensor.setImageResource(R.drawable.on_btn);
		}
	}

	private void initView() {
		btnMotionSensor = (ImageView) findViewById(R.id.motion_btn_switch);

		btnSave = (Button) findViewById(R.id.setting_motion_save);
	}

	private void prepareView() {
		setDefaultSettings(false);
	}

	private void startListner() {
		btnMotionSensor.setOnClickListener(this);

		btnSave.setOnClickListener(this);

	}

	@Override
	public void onClick(View v) {
		// Each tap flips isMotion and compares it with isPrevious. For example, starting on and
		// tapping twice returns to on, which disables Save again.
		if (v.getId() == R.id.motion_btn_switch) {
			if (!isMotion) {
				btnMotionSensor.setImageResource(R.drawable.on_btn);
				isMotion = true;
				if (isMotion != isPrevious) {
					btnSave.setEnabled(true);
				} else {
					btnSave.setEnabled(false);
				}

			} else {
				btnMotionSensor
						.setImageResource(R.drawable.off_btn);
				isMotion = false;
				if (isMotion != isPrevious) {
					btnSave.setEnabled(true);
				} else {
					btnSave.setEnabled(false);
				}

			}

		} else if (v.getId() == R.id.setting_motion_save) {
			// Save does nothing while the state equals the starting one.
			if (isMotion != isPrevious) {
				// When SecuRemote.adapter is null, the enable request is skipped and the setting
				// is sent directly.
				if (SecuRemote.adapter != null && !SecuRemote.adapter.isEnabled()) {
					Intent enableIntent = new Intent(
							BluetoothAdapter.ACTION_REQUEST_ENABLE);
					// The send then happens in onActivityResult once the user answers.
					startActivityForResult(enableIntent, SecuRemote.REQUEST_ENABLE_BT);
				} else {
					// The device keeps all four flags in one number, so the other three are sent
					// as they were passed in. For example, motion on with auto-lock gives 10 by
					// the bit layout used in SettingsForRas.
					int no = Utils.getAutolockUnlockNumber(isMotion, isExterior,
							isAutounlock, isAutolock);
					
					Log.e("Number","Actual Autolock number == "+no);
					Log.e("Number", "Autolock number == " + no);
					// Without a device actor, nothing is shown or sent.
					if (SecuRemote.BDA != null) {
						Toast t = Toast
								.makeText(
										this,
										"Please wait while updating Motion Sensor setting",
										Toast.LENGTH_SHORT);
						t.show();
						// Serial number, auth key and invite code go with the new number in one
						// table.
						Hashtable<String, String> values = new Hashtable<String, String>();
						values.put("serialNumber",
								SecuRemote.BDA.getDeviceSerialNumber());
						values.put("userAuthKey",
								SecuRemote.BDA.getUserAuthKey());
						values.put("userAuthPhone",
								SecuRemote.BDA.getInviteCode());

						values.put("autoLockUnlock", String.valueOf(no));
						SecuRemote.BDA.deviceIsReadyForCommunication(
								"SetMotionSense", values);
					}
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Repeats the Save path after the Bluetooth request started by Save returns. The flags are
		// read as they are now, so a change made before the prompt is kept.
		case SecuRemote.REQUEST_ENABLE_BT:
			if (resultCode == Activity.RESULT_OK) {
				int no = Utils.getAutolockUnlockNumber(isMotion, isExterior,
						isAutounlock, isAutolock);
				
				Log.e("Number","Actual Autolock number == "+no);
				Log.e("Number", "Autolock number == " + no);
				if (SecuRemote.BDA != null) {
					Toast t = Toast
							.makeText(
									this,
									"Please wait while updating Motion Sensor setting",
									Toast.LENGTH_SHORT);
					t.show();
					Hashtable<String, String> values = new Hashtable<String, String>();
					values.put("serialNumber",
							SecuRemote.BDA.getDeviceSerialNumber());
					values.put("userAuthKey",
							SecuRemote.BDA.getUserAuthKey());
					values.put("userAuthPhone",
							SecuRemote.BDA.getInviteCode());

					values.put("autoLockUnlock", String.valueOf(no));
					SecuRemote.BDA.deviceIsReadyForCommunication(
							"SetMotionSense", values);
				}
			} else {
				Toast.makeText(this,
						"Please enable Bluetooth from Settings->Connections",
						Toast.LENGTH_SHORT).show();
			}
			break;

		}
	}

	/**
	 * Sets the background rather than the image. It is only called here with false, which gives
	 * off_btn.
	 */
	private void setDefaultSettings(Boolean isSmartEnable) {
		btnMotionSensor
				.setBackgroundResource(isSmartEnable ? R.drawable.on_btn
						: R.drawable.off_btn);
	}

	/**
	 * Closes the current instance 2000 ms later. The no-argument Handler binds to the calling
	 * thread's Looper, so the caller needs one. The context is read again when the delay ends, so
	 * an instance already destroyed is skipped.
	 */
	public static void finishActivity() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (SettingsMotionSensor.context != null)
					((Activity) SettingsMotionSensor.context).finish();
			}
		}, 2000);

	}

	// Restart the connection timeout on touch while any device is connected
	@Override
	public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
		// Same as the other settings screens: a touch restarts the 20000 ms connection timer while
		// any device is connected.
		final int eventaction = ev.getAction();
		switch (eventaction) {
		case MotionEvent.ACTION_DOWN:
			boolean isanyconnected = false;
			if (null != Utils.getHashconnectedbda()
					&& Utils.getHashconnectedbda().size() > 0) {
				Enumeration<String> e = Utils.getHashconnectedbda().keys();
				while (e.hasMoreElements()) {
					String bdinformationtobeused = (String) e.nextElement();
					PelmerenDeviceActor deviceactor = (PelmerenDeviceActor) Utils
							.getHashconnectedbda().get(bdinformationtobeused);
					if (deviceactor.isConnected()) {
						isanyconnected = true;
						break;
					}
				}
			}
			if (isanyconnected) {
				if (Utils.getTimer() != null)
					Utils.getTimer().cancel();
				CountDownTimer tmr = new ConnectionTimer(SecuRemote.locContext,
						20000, 1000).start();
				Utils.setTimer(tmr);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onDestroy() {
		// A newer instance may already have replaced the static reference. Clearing it only when
		// it is still this instance keeps finishActivity pointed at the live screen.
		if (context == this) {
			context = null;
		}
		super.onDestroy();
	}
}
