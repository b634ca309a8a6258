/*
 * Lets the user view and change the serial number of the current device, SecuRemote.BDA. A new
 * serial is written to the database, the device object, the home-screen name and the saved
 * preferences. Input is forced to upper case as it is typed, and editing is disabled once the
 * device is paired. A save is refused when a stored device is already found with the entered
 * serial. Each touch-down restarts the shared connection timer while any device is connected.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.Enumeration;

public class ChangeDeviceSerialNumber extends Activity {
	private EditText edtSerialNumber;
	private Button btnSave;
	private BleDbHelper dbhelper;
	private TextView txtMsg;
	/**
	 * Database id found by the device's current serial. It stays 0 when BDA or its serial is null.
	 */
	private int deviceId;
	private securemoteapp appStorage;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ble_setting_serialnumber);

		// Must run before the listener and the prefill below, which use the fields it sets.
		initialization();

		edtSerialNumber.addTextChangedListener(checkpattern);
		if (SecuRemote.BDA != null&& SecuRemote.BDA.getDeviceSerialNumber()!= null) {
			edtSerialNumber.setText(SecuRemote.BDA.getDeviceSerialNumber());
			deviceId = dbhelper.getConnectedDeviceId(SecuRemote.BDA.getDeviceSerialNumber());
			if(SecuRemote.BDA.isBleDevicePaired())
			{
				edtSerialNumber.setEnabled(false);
				btnSave.setEnabled(false);
				txtMsg.setVisibility(TextView.GONE);
			}
		}

		btnSave.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A blank field shows a dialog, and a serial already found in the database shows a
				// toast and keeps the screen open. Otherwise the row for deviceId is updated, and
				// only a result of 0 or more copies the value into BDA, the home-screen name and
				// the preferences. The screen finishes either way.
				if (!edtSerialNumber.getText().toString().equalsIgnoreCase("")) {
					boolean isdeviceFound = dbhelper.checkIsDeviceFound(edtSerialNumber.getText().toString());
					if (!isdeviceFound) {
						long isdevicenameupdated = dbhelper.updateSerialNumber(edtSerialNumber.getText().toString().trim(),deviceId);
						if (isdevicenameupdated >= 0) {
							SecuRemote.BDA.setDeviceSerialNumber(edtSerialNumber.getText().toString());
							SecuRemote.home_screen_device_name = edtSerialNumber.getText().toString();
							SecuRemote.savePreferences(SecuRemote.currentActivityContext);
						}
						finish();
					} else {
						Toast t = Toast
								.makeText(
										ChangeDeviceSerialNumber.this,
										"SR device with this serial number already paired.",
										Toast.LENGTH_SHORT);
						t.show();
					}
				} else {
					Utils.simpleDialog(ChangeDeviceSerialNumber.this,
							"Field should not be blank.");
				}

			}

		});
	}

	private void initialization() {
		edtSerialNumber = (EditText) findViewById(R.id.edtbleserialNumber);
		btnSave = (Button) findViewById(R.id.btnbleserialSave);
		txtMsg = (TextView) findViewById(R.id.txtmsg);
		appStorage =  (securemoteapp) getApplicationContext();
		dbhelper = appStorage.getDbhelper();
	}

	private TextWatcher checkpattern = new TextWatcher() {

		// Replacing the text with its upper-case form calls this method again, but the text then
		// already equals its upper-case form, so it does not loop. For example, typing "ab1"
		// becomes "AB1" with the cursor moved to the end.
		@Override
		public void afterTextChanged(Editable edt) {
			String strUserID = null;
			if (edtSerialNumber.getText() != null
					&& edtSerialNumber.getText().length() > 0) {
				strUserID = edtSerialNumber.getText().toString();
				if (!strUserID.equals(strUserID.toUpperCase())) {
					strUserID = strUserID.toUpperCase();
					edtSerialNumber.setText(strUserID);
					edtSerialNumber.setSelection(edtSerialNumber.getText().toString().length());
				}
			}

		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {

		}

	};
	/**
	 * On touch-down, the ConnectionTimer is cancelled and restarted only when some actor in the
	 * shared map is connected. The event always continues to super.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int eventaction=event.getAction();
		switch(eventaction)
		{
		case MotionEvent.ACTION_DOWN: 
			boolean isanyconnected = false;
			
			if(Utils.getHashconnectedbda() != null && Utils.getHashconnectedbda().size() > 0)
			{
				Enumeration<String> e = Utils.getHashconnectedbda().keys();
				 while(e.hasMoreElements()){
					 Object object = e.nextElement();
					 PelmerenDeviceActor actor = (PelmerenDeviceActor)Utils.getHashconnectedbda().get(object);
					 if(actor.isConnected())
					 {
						 isanyconnected = true;
						 break;
					 }
				 }
			}
			if(isanyconnected)
			{
				if(Utils.getTimer() != null)
				{
					Utils.getTimer().cancel();
				}
				CountDownTimer countdownTimer = new ConnectionTimer(SecuRemote.locContext, 20*1000, 1*1000).start();
				Utils.setTimer(countdownTimer);
			}
			
			break;

		default:
			break;
		}
		return super.dispatchTouchEvent(event);
	}
}
