/*
 * Shows the welcome screen under a custom two-part title bar, locked to portrait, and reports
 * RESULT_CANCELED by default. It also watches volume-key releases for a hidden sequence. The last
 * five released key codes are kept in a sliding window, and when they read up, up, down, down, up,
 * the collected log lines are joined and handed to Logs.sendLogs. Both key handlers consume the
 * volume keys.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;

public class SearchingDevicesActivity extends Activity {

	static final int REQUEST_PAIRING_DISCOVERY = 20;
	
	Context mContext;
	
	// title text shown in the custom title bar
	TextView mTitle;
	Button btnBeginPairing = null;
	/**
	 * Window of the last five key-up codes, oldest at index 0; it starts as zeros, so nothing can
	 * match until five keys have been released.
	 */
	int keycodes[] = new int[5];

	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext = this;
		// Window features must be requested before setContentView, otherwise Android throws.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setContentView(R.layout.welcome);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.custom_title);
               
           
           setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

           mTitle = (TextView) findViewById(R.id.title_left_text);
           mTitle.setText(R.string.app_name_tm);
           // mTitle is reused, so after this it refers to the right-hand title view.
           mTitle = (TextView) findViewById(R.id.title_right_text);
           mTitle.setText(R.string.gettingstarted);
		
		// A caller that used startActivityForResult gets a cancelled result unless another result
		// is set later.
		setResult(Activity.RESULT_CANCELED);
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)
				|| (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
			// this is for getting logs
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}



	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {



		// Shifts the window left by one and appends the newest code; for example, with ups and
		// downs arriving in the order up, up, down, down, up, the window ends as UP, UP, DOWN,
		// DOWN, UP.
		keycodes[0] = keycodes[1];
		keycodes[1] = keycodes[2];
		keycodes[2] = keycodes[3];
		keycodes[3] = keycodes[4];
		keycodes[4] = keyCode;

		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP && keycodes[0] == KeyEvent.KEYCODE_VOLUME_UP && keycodes[1] == KeyEvent.KEYCODE_VOLUME_UP && keycodes[2] == KeyEvent.KEYCODE_VOLUME_DOWN && keycodes[3] == KeyEvent.KEYCODE_VOLUME_DOWN)
		{
			SecuRemote.LOG("Getting Logs...");
			Logs l = new Logs();
			ArrayList<String> loglines = l.getLogs();
			Toast.makeText(mContext, "Gathering logs...", Toast.LENGTH_LONG).show();

			Iterator<String> iterator=loglines.iterator();
			String emailtext = "SecuRemote Logs\n";
			while(iterator.hasNext())
			{	
				// Each log line is appended with its own newline after the heading line.
				emailtext =emailtext + iterator.next() + "\n";
			}

			String sub = "SecuRemote Debug Logs for device: " + SecuRemote.home_screen_device_name + " from android phone: " + SecuRemote.phone_num;
			l.sendLogs(mContext,"debug-logs@support.example",sub,emailtext);
		}

		// Returning true consumes the volume release, the same as onKeyDown does.
		if(keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			return true;
		}
		if(keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
			return true;
		}

		return super.onKeyUp(keyCode, event);
	}



	protected void onDestroy()
	{ 
		super.onDestroy();
	}


}
