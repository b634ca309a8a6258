/*
 * Offers two choices, security settings and device settings, for the current device. Each choice
 * opens its own activity for a result. Every result is passed back to this activity's caller,
 * after a pending-value adjustment for the device settings path. The list adapter is static and is
 * built in onResume only for device names starting with "DOOR-" or when an adapter already exists.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmeren.securemote.adapter.SRDeviceSettingAdapter;

public class SettingsPickActivity extends Activity {

	private ListView listOfDeviceSettings;
	/**
	 * This is static, so for a device name without the "DOOR-" prefix, the settings list from an
	 * earlier instance is shown again.
	 */
	private static SRDeviceSettingAdapter srdeviceAdapter;

	private TextView txtDeviceName;
	Context mContext;

	Button btnDeviceSettings = null;
	Button btnSecuritySettings = null;
	TextView mTitle = null;

	/**
	 * Tap positions index this array directly, so its order must match the rows the adapter shows.
	 */
	String[] doorsetting = new String[] { "Security Settings", "Device Settings" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.setting_for_ras);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// The caller gets RESULT_CANCELED unless a child activity's result replaces it.
		setResult(Activity.RESULT_CANCELED);

		mContext = getApplicationContext();

		initilization();

	}

	private void initilization() {
		txtDeviceName = (TextView) findViewById(R.id.setting_for_ras_txt_devicename);
		listOfDeviceSettings = (ListView) findViewById(R.id.setting_for_ras_list);
		
		listOfDeviceSettings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> av, View arg1, int position, long arg3) {
				settingclick(av,position);
			}

		});
		
	}
	/**
	 * Position 0 opens SettingsActivity with request code 13, and position 1 opens
	 * LockSettingsActivity with request code 16.
	 */
	protected void settingclick(AdapterView<?> av, int position) {
		String itemclicked = doorsetting[position];
		
		if (itemclicked != null
				&& itemclicked.startsWith("Security Settings")) {
			Intent sndMsgIntent4 = new Intent(mContext,SettingsActivity.class);
			startActivityForResult(sndMsgIntent4,13);
		}
		else if (itemclicked != null
				&& itemclicked.startsWith("Device Settings")) {
			Intent sndMsgIntent3 = new Intent(mContext,LockSettingsActivity.class);
			startActivityForResult(sndMsgIntent3,16);

		}

		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 16:
			// For request 16, if either pending value is 999, both are set to 999.
			if ((SecuRemote.pendingRequest == 999)
					|| (SecuRemote.pendingRead == 999)) {
				SecuRemote.pendingRead = 999;
				SecuRemote.pendingRequest = 999;
			}
			break;
		default:
			break;
		}
		// Every child result, whatever its request code, becomes this activity's result, data
		// included.
		setResult(resultCode,data);
	}
	@Override
	protected void onResume() {
		super.onResume();
		txtDeviceName.setText(SecuRemote.home_screen_device_alias);
		
		// On a first visit for a name without "DOOR-", no adapter exists yet, so the list stays
		// empty.
		if ((SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("DOOR-"))
				|| srdeviceAdapter != null) {
			srdeviceAdapter = new SRDeviceSettingAdapter(this,doorsetting);
		}
		if (srdeviceAdapter != null) {
			listOfDeviceSettings.setAdapter(srdeviceAdapter);
		}
	}

	@Override
	protected void onDestroy() {
		// Swaps in an adapter built on the application context instead of this activity and keeps
		// the field non-null, so the next onResume rebuilds it.
		if (srdeviceAdapter != null) {
			srdeviceAdapter = new SRDeviceSettingAdapter(mContext, doorsetting);
		}
		super.onDestroy();
	}
}
