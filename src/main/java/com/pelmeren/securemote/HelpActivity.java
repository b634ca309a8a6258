/*
 * A help screen with two bold, underlined text links. One opens HelpTopicActivity for a result.
 * The other opens a PIN dialog, and a matching PIN loads the home device's camera settings into
 * SecuRemote static fields and starts RemoteActivity. Every touch-down restarts the shared
 * connection timer while any device is connected.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;

import java.util.Enumeration;

public class HelpActivity extends Activity 
{
	Button btnBeginPairing = null;
	Context mContext = this;

	ListView pairedDevicesListView = null;

	private ArrayAdapter<String> mPairedDevicesArrayAdapter;
	TextView txthelpview, txtdeveloperview, mTitle;
	static final int REQUEST_PAIRING_DISCOVERY = 7;
	static final int REQUEST_HELP_TOPIC = 14;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.helpview);
		
		txthelpview = (TextView) findViewById(R.id.h1_text5);
		txtdeveloperview = (TextView) findViewById(R.id.h1_text6);

		txtdeveloperview.setTypeface(null, Typeface.BOLD);
		txthelpview.setTypeface(null, Typeface.BOLD);

		txthelpview.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		txtdeveloperview.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);

		// No other line in this class sets a result, so the caller always receives
		// RESULT_CANCELED.
		setResult(Activity.RESULT_CANCELED);

		txtdeveloperview.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				verifyUserPasswd();
			}
		});

		txthelpview.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent sndMsgIntent = new Intent(mContext,
						HelpTopicActivity.class);
				startActivityForResult(sndMsgIntent, REQUEST_HELP_TOPIC);
			}
		});

	}// END ONCREATE

	/**
	 * Shows the PIN dialog. It stays open until either the correct PIN is entered or Cancel is
	 * pressed.
	 */
	public void verifyUserPasswd() {
		final Dialog dlg = new Dialog(this);

		dlg.setContentView(R.layout.dlgdeveloper);
		dlg.setTitle("ENTER PASSWORD :");
		// Back and outside touches cannot close the dialog, so only its two buttons end it.
		dlg.setCancelable(false);

		Button b1 = (Button) dlg.findViewById(R.id.btnOK);
		EditText etUserPassword = (EditText)dlg.findViewById(R.id.txtUserPasswd);
		// Focuses the PIN field and asks for the soft keyboard once the dialog is shown.
		etUserPassword.requestFocus();
		dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		b1.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				EditText et;
				et = (EditText) dlg.findViewById(R.id.txtUserPasswd);
				if (et != null) {
					// The text must equal a fixed literal exactly, with no trimming. Any other
					// input only shows a toast and leaves the dialog open for another try.
					if (et.getText().toString().equals("123456")) {
						dlg.dismiss();
						// get the corresponding cam details from DB to
						// SecuRemote static variables and then start RemoteActivity
						CamInfo c = SecuRemote.camdbAdapter
								.getcamParam(SecuRemote.home_screen_device_name);
						// The lookup is keyed by home_screen_device_name. When no record is found,
						// the camera fields keep their earlier values and RemoteActivity still
						// starts.
						if (c != null) {
							SecuRemote.cameraAddress = c.getCameraAddress();
							SecuRemote.cameraPort = c.getCameraPort();
							SecuRemote.cameraUserName = c.getCameraUserName();
							SecuRemote.cameraPassword = c.getCameraPassword();
							SecuRemote.cameraPath = c.getCameraPath();
							SecuRemote.forceFetch = c.isForceFetch();
							SecuRemote.cameraType = c.getCamType();
							SecuRemote.camerastatus = c.getCamstatus();
							SecuRemote.cameraModel = c.getCamModel();
							SecuRemote.cameraMName = c.getCamModelName();
							SecuRemote.cameraTName = c.getCamTypeName();

						}

						Intent sndMsgIntent5 = new Intent(mContext,
								RemoteActivity.class);
						startActivity(sndMsgIntent5);

					} else
						Toast.makeText(mContext, "Wrong user pin.",
								Toast.LENGTH_SHORT).show();
				}
			}
		});

		Button b2 = (Button) dlg.findViewById(R.id.btndlgcan);
		b2.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		dlg.show();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Same as the other screens: a touch-down while any shared connection is live cancels the
	 * shared timer and starts a new ConnectionTimer, and the event always goes on to super.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		int eventaction = ev.getAction();
		switch (eventaction) {

		case MotionEvent.ACTION_DOWN:

			// check for any connected PelmerenDeviceActor object
			boolean isanyconnected = false;
			if (Utils.getHashconnectedbda() != null
					&& Utils.getHashconnectedbda().size() > 0) {
				Enumeration en = Utils.getHashconnectedbda().keys();

				while (en.hasMoreElements()) {
					String addr = (String) en.nextElement();
					PelmerenDeviceActor mBda = (PelmerenDeviceActor) Utils
							.getHashconnectedbda().get(addr);
					if (mBda.isConnected()) {
						isanyconnected = true;
						break;
					}
				}

			}

			// if any of the PelmerenBdeviceActor is connected then only initiate
			// timer
			if (isanyconnected) {

				if (Utils.getTimer() != null)
					Utils.getTimer().cancel();
				CountDownTimer mTimer = new ConnectionTimer(
						SecuRemote.locContext, 20000, 1000);
				mTimer.start();
				Utils.setTimer(mTimer);
			}
			break;
		}

		return super.dispatchTouchEvent(ev);
	}
}
