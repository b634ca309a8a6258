/*
 * Runs the flow for pairing a keyfob with a lock. After the user confirms a dialog, it either asks
 * Android to turn on Bluetooth or starts a keyfob scan through KeyfobDeviceActor. It then reacts
 * to broadcast actions by swapping animations, saving the new user and closing. The receiver
 * registered in onCreate and unregistered in onDestroy also restarts the shared 20-second
 * ConnectionTimer kept in Utils, as do touches while any lock is connected. The static KDA,
 * isKeyFobConfig and context fields are shared with static code such as finishActvity.
 */
package com.pelmeren.securemote;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.KeyfobDeviceActor;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.Enumeration;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class AddKeyfob extends Activity {

	private static final String TAG = AddKeyfob.class.getSimpleName();
	private RelativeLayout rl;
	/**
	 * Static so that finishActvity and onDestroy can reach the scanner and keyfob GATT; a fresh
	 * instance is created each time a scan starts.
	 */
	public static KeyfobDeviceActor KDA;
	private ImageView imgKeyfob;
	private AnimationDrawable frameAnimation;
	AnimationDrawable framerotate;
	private ImageView imgrotate;
	private TextView textview, txtsearch;
	private RelativeLayout reltop;
	/**
	 * Set true only when the add-user action arrives. A later GATT disconnect reads it to choose
	 * between silently staying and a failure toast. It is reset in onDestroy and when the success
	 * dialog is confirmed.
	 */
	public static Boolean isKeyFobConfig = false;
	public BleDbHelper dbhelper;
	public securemoteapp appStorage;
	/**
	 * Set in onCreate; showkeyfobsuccess builds its dialog from it and the static finishActvity
	 * finishes the activity it points to, so both need onCreate to have run.
	 */
	private static Context context;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.addkeyfob);
		context = this;
		appStorage = (securemoteapp) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
		imgKeyfob = ((ImageView) findViewById(R.id.addKeyfob_image));
		textview = ((TextView) findViewById(R.id.textView2));
		txtsearch = ((TextView) findViewById(R.id.textseraching));
		rl = ((RelativeLayout) AddKeyfob.this
				.findViewById(R.id.relativekeyfob));
		imgrotate = ((ImageView) findViewById(R.id.anirotate));
		reltop = ((RelativeLayout) findViewById(R.id.reltop));

		// Registered before the dialog opens, so broadcasts from the scan started in the dialog
		// are already caught; onDestroy unregisters it.
		registerReceiver(mKeyfobUpdateReceiver,
				Utils.makeKeyfobUpdateIntentFilter());
		
		openDialog();
	}

	private void openDialog() {
		final Dialog dlg = new Dialog(AddKeyfob.this);
		dlg.setContentView(R.layout.dialog_keyfob);
		dlg.setTitle("Add keyfob");
		dlg.setCancelable(true);
		Button b1 = (Button) dlg.findViewById(R.id.btnOK);
		b1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				dlg.dismiss();
				// A null adapter or one already enabled goes straight to scanning. Otherwise
				// Android is asked to enable Bluetooth, and scanning resumes in onActivityResult
				// with REQUEST_ENABLE_BT.
				if (SecuRemote.adapter != null && !SecuRemote.adapter.isEnabled()) {
					dlg.dismiss();
					Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
					startActivityForResult(enableIntent, SecuRemote.REQUEST_ENABLE_BT);
				}else{
					KDA = new KeyfobDeviceActor();
					KDA.initializVariable(AddKeyfob.this);
					rl.setVisibility(View.VISIBLE);
					startAnimation(R.drawable.keyfob_drawable_red_green);
					// Marks the keyfob flow as active; it is cleared on keyfob-not-found, in
					// onDestroy and in finishActvity.
					Utils.isKeyfob = true;
					KDA.scanDeviceObject();
					// One second after the scan starts, a lock actor that exists but is not
					// connected has its pending command name and values cleared and is handed the
					// "TempKeyFobCommand" command.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						
						@Override
						public void run() {
							if (SecuRemote.BDA != null && !SecuRemote.BDA.isConnected()) {
								
								SecuRemote.BDA.commandname = "";
								if (SecuRemote.BDA.commandvalue != null && SecuRemote.BDA.commandvalue.size() > 0) {
									SecuRemote.BDA.commandvalue.clear();
								}
								SecuRemote.BDA.deviceIsReadyForCommunication("TempKeyFobCommand", null);
								
							}
						}
					}, 1000);
				}
			}
		});
		dlg.show();
	}

	/**
	 * The cast assumes image_id names an AnimationDrawable resource; any other drawable throws
	 * ClassCastException here.
	 */
	private void startAnimation(int image_id) {
		imgKeyfob.setImageResource(image_id);
		frameAnimation = (AnimationDrawable) imgKeyfob.getBackground();
		frameAnimation = (AnimationDrawable) imgKeyfob.getDrawable();
		frameAnimation.start();
	}

	private final BroadcastReceiver mKeyfobUpdateReceiver = new BroadcastReceiver() {
		@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Every action except the disconnect-timer and the two keyfob GATT connect/disconnect
			// actions cancels the current timer and installs a new 20-second, 1-second-tick
			// ConnectionTimer.
			if (!"com.pelmeren.securemote.ACTION_DISCONNECTTIMER".equals(action)
					&& !"com.pelmeren.securemote.ACTION_KEYFOB_GATT_DISCONNECTED".equals(action)
					&& !"com.pelmeren.securemote.ACTION_KEYFOB_GATT_CONNECTED".equals(action)) {
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
				CountDownTimer timer = new ConnectionTimer(
						SecuRemote.locContext, 20000, 1000);

				timer.start();

				Utils.setTimer(timer);
			}

			if ("com.pelmeren.securemote.ACTION_KEYFOB_GATT_CONNECTED".equals(action)) {
				if (frameAnimation != null)
					frameAnimation.stop();
				startAnimation(R.drawable.keyfob_drawable_connect);
			} else if ("com.pelmeren.securemote.ACTION_KEYFOB_GATT_DISCONNECTED".equals(action)) {
				if (frameAnimation != null)
					frameAnimation.stop();
				if (framerotate != null)
					framerotate.stop();
				if (reltop != null) {
					reltop.setVisibility(View.GONE);
				}
				// A disconnect before the add-user action means configuration failed, so a toast
				// is shown and the activity finishes; after success it stays open for the success
				// dialog.
				if (!isKeyFobConfig) {
					Toast t = Toast.makeText(getApplicationContext(),
							"Failed to configure Keyfob. Please try again",
							Toast.LENGTH_LONG);
					t.show();
					finish();
				}
			} else if ("com.pelmeren.securemote.ACTION_KEYFOB_NOT_FOUND".equals(action)) {
				Toast t = Toast.makeText(getApplicationContext(),
						"Make sure keyfob is in range and in configuration mode (blinking Red and Green).",
						Toast.LENGTH_LONG);
				t.show();
				if (frameAnimation != null)
					frameAnimation.stop();
				rl.setVisibility(View.GONE);
				Utils.isKeyfob = false;
				finish();
			} else if ("com.pelmeren.securemote.ACTION_FAIL".equals(action)) {
				Toast t = Toast.makeText(getApplicationContext(),
						"Result Failed.", Toast.LENGTH_SHORT);
				t.show();
				if (frameAnimation != null)
					frameAnimation.stop();
				rl.setVisibility(View.GONE);
				finish();
			} else if ("com.pelmeren.securemote.ACTION_KEYFOB_START_ANIM".equals(action)) {
				reltop.setVisibility(View.VISIBLE);
				txtsearch.setText("Configuring Keyfob, please wait");
				startSpin();
			} else if ("com.pelmeren.securemote.ACTION_ADD_KEYFOB_USER".equals(action)) {
				Log.e(TAG, "Utils.ACTION_ADD_KEYFOB_USER");
				isKeyFobConfig = true;
				if (frameAnimation != null)
					frameAnimation.stop();
				if (framerotate != null)
					framerotate.stop();
				reltop.setVisibility(View.GONE);
				startAnimation(R.drawable.keyfob_drawable_configure);
				txtsearch.setText("Keyfob button is configured.");
				textview.setText("");
				textview.setText("Green blinks twice:\nKeyfob button is configured to operate the Smart Deadbolt.");
				// The pending user from KeyfobDeviceActor is inserted once, then the lock's
				// usersCount property is bumped.
				if(KeyfobDeviceActor.uiadduser != null) {
					SecuRemote.dbAdapter.open();
					SecuRemote.dbAdapter.insertEntry(KeyfobDeviceActor.uiadduser);
					SecuRemote.dbAdapter.close();
					if (SecuRemote.BDA != null) {
						// A stored count of 0 inserts a new property row with "1"; a count of 3
						// updates the row to "4".
						int usercount = dbhelper.isUserExist("usersCount",SecuRemote.BDA.getDeviceSerialNumber(),SecuRemote.BDA.getDeviceId());
						if (usercount != 0) {
							String str_usercount = String.valueOf(usercount + 1);
							dbhelper.updateDeviceProperties("usersCount", SecuRemote.BDA.getDeviceSerialNumber(), SecuRemote.BDA.getDeviceId(), str_usercount);

						} else {
							String str_usercount = String.valueOf(usercount + 1);
							dbhelper.insertDeviceProperties(
									"usersCount",
									SecuRemote.BDA
											.getDeviceSerialNumber(),
									SecuRemote.BDA.getDeviceId(),
									str_usercount);
						}
					}
					// Clearing it keeps a repeated add-user broadcast from inserting the same user
					// again.
					KeyfobDeviceActor.uiadduser = null;
				}
				// After success, a connected lock has its command name cleared and its GATT
				// connection dropped.
				if (SecuRemote.BDA != null) {
					if (SecuRemote.BDA.isConnected()
							&& SecuRemote.BDA.getmBluetoothGatt() != null) {
						SecuRemote.BDA.commandname = "";
						SecuRemote.BDA.getmBluetoothGatt().disconnect();
					}
					
				}
				// The success dialog is shown 3 seconds after the configured animation starts; any
				// exception while showing it is printed and swallowed.
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						try {
							Log.e(TAG, "showkeyfobsuccess");
							showkeyfobsuccess();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}, 3000);
			}
		}

	};

	/**
	 * Resets both static flags so the next run starts clean, and stops an LE scan still held by
	 * KDA.
	 */
	protected void onDestroy() {
		super.onDestroy();
		Utils.isKeyfob = false;
		isKeyFobConfig = false;
		if (mKeyfobUpdateReceiver != null)
			this.unregisterReceiver(mKeyfobUpdateReceiver);

		if (KDA != null) {
			if (KDA.scan != null) {
				KDA.scan.stopLEScan();
			}
		}
	}

	public void startSpin() {
		startSpin(R.drawable.animations);
	}

	/**
	 * Stops any running spin before its drawable is replaced; the AnimationDrawable cast
	 * assumption from startAnimation applies here too.
	 */
	public void startSpin(int anim_id) {
		if (framerotate != null)
			framerotate.stop();
		imgrotate.setImageResource(anim_id);
		framerotate = (AnimationDrawable) imgrotate.getBackground();
		framerotate = (AnimationDrawable) imgrotate.getDrawable();
		framerotate.start();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode,
			final Intent data) {
		switch (requestCode) {
		case SecuRemote.REQUEST_ENABLE_BT:
			// Accepting repeats the same scan start as the dialog's OK path. Refusing shows a
			// toast and leaves the activity open without scanning.
			if (resultCode == Activity.RESULT_OK) {
				KDA = new KeyfobDeviceActor();
				KDA.initializVariable(AddKeyfob.this);
				rl.setVisibility(View.VISIBLE);
				startAnimation(R.drawable.keyfob_drawable_red_green);
				Utils.isKeyfob = true;
				KDA.scanDeviceObject();
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						if (SecuRemote.BDA != null && !SecuRemote.BDA.isConnected()) {
							
							SecuRemote.BDA.commandname = "";
							if (SecuRemote.BDA.commandvalue != null && SecuRemote.BDA.commandvalue.size() > 0) {
								SecuRemote.BDA.commandvalue.clear();
							}
							SecuRemote.BDA.deviceIsReadyForCommunication("TempKeyFobCommand", null);
							
						}
					}
				}, 1000);
			} else {
				Toast.makeText(this,
						"Please enable Bluetooth from Settings->Connections",
						Toast.LENGTH_SHORT).show();
				break;
			}
			break;
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Only ACTION_DOWN is inspected, and every event is still passed to the superclass so
		// touches behave normally.
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:

			Log.e("AddKeyfob", "On touch called.");

			boolean isanyconnected = false;
			if (Utils.getHashconnectedbda() != null
					&& Utils.getHashconnectedbda().size() > 0) {
				// Stops at the first connected actor; an empty or null table leaves isanyconnected
				// false and the timer untouched.
				Enumeration<String> e = Utils.getHashconnectedbda().keys();
				while (e.hasMoreElements()) {
					PelmerenDeviceActor bda = Utils.getHashconnectedbda().get(
							e.nextElement());
					if (bda.isConnected()) {
						isanyconnected = true;
						break;
					}
				}
			}

			// Restart the connection timeout while any lock is still connected
			if (isanyconnected) {
				if (Utils.getTimer() != null) {
					Utils.getTimer().cancel();
				}
				CountDownTimer timer = new ConnectionTimer(
						SecuRemote.locContext, 20000, 1000);

				timer.start();

				Utils.setTimer(timer);
			}
		}
		return super.dispatchTouchEvent(event);
	}
	
	/**
	 * Confirming clears isKeyFobConfig before finishing, so the onDestroy disconnect path does not
	 * see a stale success flag.
	 */
	private void showkeyfobsuccess(){
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context);
		alertBuilder.setTitle("SecuRemote");
		alertBuilder.setMessage("Keyfob activated to work with this Smart Deadbolt \nBy pressing the button : \n"+"\n"+"Connecting - Blue LED \nUnlocking - GREEN LED for 3 seconds \nLocking - RED LED for 3 seconds");
		alertBuilder.setPositiveButton("Ok",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						isKeyFobConfig = false;
						dialog.dismiss();
						finish();
					}
				});
		AlertDialog alertDialog = alertBuilder.create();
		alertDialog.show();
		
	}
	
	/**
	 * The keyfob GATT is disconnected and closed only when KDA holds one and Utils.isKeyConnected
	 * is set; the activity is finished either way.
	 */
	public static void finishActvity(){
		Utils.isKeyfob = false;
		if (KDA != null && KDA.mBluetoothGattForKeyfob != null && Utils.isKeyConnected) {
			KDA.mBluetoothGattForKeyfob.disconnect();
			KDA.mBluetoothGattForKeyfob.close();
		}
		((Activity) context).finish();

	}

}
