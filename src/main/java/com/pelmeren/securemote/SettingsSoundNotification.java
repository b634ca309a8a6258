/*
 * Settings screen for sound notifications, stored as the boolean "sound" in the private
 * preferences file BLESound. The switch image shows the stored value, and tapping it saves the
 * opposite value and closes the screen at once, so the image is never redrawn. Each of the three
 * other images plays a preview sound. Touch-downs restart the shared idle connection timer while
 * any device is connected.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;

import java.util.Enumeration;

public class SettingsSoundNotification extends Activity implements View.OnClickListener{

	ImageView imgSound,imgConnect,imgDisconnect,imgFailure;

	private SharedPreferences mySharedPrefs;

	/**
	 * Defaults to on; loadPreference overwrites it and has to run after initView, which opens the
	 * preferences.
	 */
	boolean isSoundEnable = true;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ble_setting_sound);
		initView();
		loadPreference();
		prepareView();
		startListner();
	}

	private void loadPreference() {
	
	// A missing key reads as true, so sound is on until it is first changed.
	isSoundEnable = mySharedPrefs.getBoolean("sound", true);
	
}


private void initView() {
	imgSound = (ImageView)findViewById(R.id.sound_btn_switch);
	imgConnect = (ImageView)findViewById(R.id.sound_btn_onConnect);
	imgDisconnect = (ImageView)findViewById(R.id.sound_btn_onDisconnect);
	imgFailure = (ImageView)findViewById(R.id.sound_btn_onFailure);
	mySharedPrefs = SettingsSoundNotification.this.getSharedPreferences("BLESound", Context.MODE_PRIVATE);

}

private void prepareView() {
	
	if(isSoundEnable)
	setDefaultSettings(true);
	else
	setDefaultSettings(false);
	
}

private void startListner() {
	imgSound.setOnClickListener(this);	
	
	imgConnect.setOnClickListener(this);
	imgDisconnect.setOnClickListener(this);
	imgFailure.setOnClickListener(this);
}

@Override
public void onClick(View v) {
	if(v.getId() == R.id.sound_btn_switch) {
		// savePreference writes the inverse of the loaded value, so one tap is one toggle: a
		// loaded true stores false.
		savePreference();
		Toast t = Toast.makeText(getApplicationContext(), "Sound notification settings changed", Toast.LENGTH_SHORT);
		t.show();
		finish();	
		
	}else {
		// Any other clicked view goes to playSound, which ignores ids it does not handle.
		playSound(v.getId());
	}
		

}

// Stores the toggled sound setting
private void savePreference() {
	SharedPreferences.Editor editor = mySharedPrefs.edit();
	if(isSoundEnable){			
		editor.putBoolean("sound", false);
	}else {			
		editor.putBoolean("sound", true);
	}
	// commit writes before returning, so the value is stored before finish closes the screen.
	editor.commit();
}
private void playSound(int id) {
	switch (id) {
	case R.id.sound_btn_onConnect:
		// Each tap creates a new player, which is released in its completion callback, so taps
		// during playback overlap players.
		final MediaPlayer mpConnect = MediaPlayer.create(this, R.raw.connect);
		mpConnect.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
		    public void onCompletion(MediaPlayer mp) {
		        mpConnect.release();
		    }
		});
		mpConnect.start();
		break;
	case R.id.sound_btn_onDisconnect:
		final MediaPlayer mpDisconnect = MediaPlayer.create(this, R.raw.disconnect);
		mpDisconnect.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
		    public void onCompletion(MediaPlayer mp) {
				  mpDisconnect.release();
			}
		});
		mpDisconnect.start();
		break;
	case R.id.sound_btn_onFailure:
		final MediaPlayer mpFailure = MediaPlayer.create(this, R.raw.error);		
		mpFailure.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
		    public void onCompletion(MediaPlayer mp) {
				  mpFailure.release();
			}
		});
		mpFailure.start();
		break;
	}

}



private void setDefaultSettings(final Boolean isSmartEnable) {

	if (isSmartEnable) {
		imgSound.setImageResource(R.drawable.on_btn);
	} else {
		
		imgSound.setImageResource(R.drawable.off_btn);
	}

}

@Override
protected void onDestroy() {
	super.onDestroy();
}

public boolean dispatchTouchEvent(MotionEvent event)
{
	int eventaction = event.getAction(); 
	
	switch(eventaction )
	{
	case MotionEvent.ACTION_DOWN:
		SecuRemote.LOG("CameraFullScreen On touch called.");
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
		// A touch-down with a connection cancels the running timer and starts a fresh one, keeping
		// the countdown at 20 s from the latest touch.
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
	}
		
	// The event is always passed on, so the views still receive every touch.
	return super.dispatchTouchEvent(event); 
}
}
