/*
 * Shows an alert screen for a message passed in the starting intent, and plays the default
 * notification sound in the background up to three times. The "status" extra chooses the buttons:
 * "true" shows Launch and Dismiss for the device named in "devName", and any other value shows
 * only OK. The ringtone is held in the shared LocationService.notifyringtone. Each button stops it
 * and sets that field to null, which is also what ends the replay task. Before opening SecuRemote
 * and closing this screen, Launch fills SecuRemote's home-screen device fields.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ShowAlertDialog extends Activity {

	/**
	 * Set to this activity in onCreate, and the ringtone is created with it.
	 */
	Context context = null;
	/**
	 * Set only when status is "true". Launch passes it on and uses it to look up the device's
	 * alias and MAC.
	 */
	String devname = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		SecuRemote.LOG("ShowAlertDialog Activity");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_alert_dialog);
		SecuRemote.LOG("setContent view defined");
		context = this;
		TextView Tv_msg = (TextView) findViewById(R.id.alertMsg);
		Button okbuttton = (Button) findViewById(R.id.okBtn);
		Button launchbutton = (Button) findViewById(R.id.launchBtn);
		Button dismissbutton = (Button) findViewById(R.id.dismissBtn);
		Intent intent = getIntent();

		String Msg = intent.getStringExtra("Msg");
		String status = intent.getStringExtra("status");

		// Each literal "null" becomes one space, so "Door null opened" shows as "Door   opened".
		// If the extra is missing, contains throws, the exception is swallowed, and the message is
		// shown unchanged.
		try { // replace null with blank //
			if (Msg.contains("null")) {
				Msg = Msg.replace("null", " ");
			}
		} catch (Exception e) {

		}

		SecuRemote.LOG("Msg" + Msg);
		Tv_msg.setText(Msg);

		// The comparison ignores case, so "TRUE" also selects the Launch/Dismiss layout.
		if (status.equalsIgnoreCase("true")) {
			devname = intent.getStringExtra("devName");
			dismissbutton.setVisibility(View.VISIBLE);
			launchbutton.setVisibility(View.VISIBLE);
			okbuttton.setVisibility(View.GONE);
		} else {
			dismissbutton.setVisibility(View.GONE);
			launchbutton.setVisibility(View.GONE);
			okbuttton.setVisibility(View.VISIBLE);
		}

		okbuttton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LocationService.notifyringtone != null) {
					if (LocationService.notifyringtone.isPlaying()) {
						LocationService.notifyringtone.stop();
					}
					// Clearing the shared reference is what makes RingtoneRepeatTask stop
					// replaying.
					LocationService.notifyringtone = null;
				}
				ShowAlertDialog.this.finish();
			}
		});

		dismissbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (LocationService.notifyringtone != null) {
					if (LocationService.notifyringtone.isPlaying()) {
						LocationService.notifyringtone.stop();
					}
					LocationService.notifyringtone = null;
				}
				ShowAlertDialog.this.finish();
			}
		});

		launchbutton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SecuRemote.LOG("Clicked on launch button");
				if (LocationService.notifyringtone != null) {
					if (LocationService.notifyringtone.isPlaying()) {
						LocationService.notifyringtone.stop();
					}
					LocationService.notifyringtone = null;
				}

				Intent intent = new Intent(ShowAlertDialog.this,
						SecuRemote.class);
				intent.putExtra("devName", devname);
				SecuRemote.LOG("device name in launch" + devname);
				// These shared fields are filled before startActivity, so they are already in
				// place when SecuRemote is launched.
				LocationService.isRenderScreen = true;
				SecuRemote.home_screen_device_name = devname;
				SecuRemote.home_screen_device_alias = SecuRemote.deviceAdapter
						.getAliasbyDev(SecuRemote.home_screen_device_name);
				// The location adapter is opened only for the MAC lookup and is closed again right
				// after it.
				LocationService.locationAdapter.open();
				SecuRemote.home_screen_device_mac = LocationService.locationAdapter
						.get_mac_addr(SecuRemote.home_screen_device_name);
				LocationService.locationAdapter.close();
				// The device adapter is queried only when the location store knew a MAC for this
				// device name.
				if (SecuRemote.home_screen_device_mac != null) {
					SecuRemote.deviceAdapter.open();
					SecuRemote.deviceAdapter
							.getEntry(SecuRemote.home_screen_device_mac);
					SecuRemote.deviceAdapter.close();

				}

				startActivity(intent);
				ShowAlertDialog.this.finish();
			}
		});

		Uri notificationSound = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// Stored in the shared field rather than a local, so the buttons and the replay task act
		// on the same instance.
		LocationService.notifyringtone = RingtoneManager.getRingtone(context, notificationSound);

		SecuRemote.LOG("playing notification");

		new RingtoneRepeatTask().execute();

	}

	/**
	 * doInBackground polls the shared ringtone and plays it again each time it is not playing,
	 * counting each start. It stops once the third play has started, or as soon as the field
	 * becomes null.
	 */
	private class RingtoneRepeatTask extends AsyncTask<DeviceInfo, Integer, Boolean> {

		@Override
		protected Boolean doInBackground(DeviceInfo... params) {
			int count = 0;
			try {
				do {
					if (LocationService.notifyringtone == null) {
						// the alert was closed, stop replaying
						break;
					}
					if (!LocationService.notifyringtone.isPlaying() && count < 3) {
						LocationService.notifyringtone.play();
						count++;
					}
				} while (count < 3);
			} catch (Exception e) {
				SecuRemote.LOG("doinBG for alert " + e.getMessage());
			}
			return true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// keys, including back, do not close the alert
		return false;

	}

}
