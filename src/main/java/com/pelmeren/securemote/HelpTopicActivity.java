/*
 * Shows the bundled help page in a portrait WebView and, when the starting intent carries an
 * "errorCode" extra, opens it at that error's anchor. A touch on the screen also keeps device
 * sessions alive. Each finger-down checks the shared map of device actors in Utils, and if any of
 * them is connected, it replaces the shared connection timer with a fresh 20-second one.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.MotionEvent;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;

import java.util.Enumeration;

public class HelpTopicActivity extends Activity {

	TextView mTitle;
	TextView body = null;
	Button btnBack = null;
	Context mContext = this;
	static final int REQUEST_PAIRING_DISCOVERY = 7;
	static final int REQUEST_HELP_TOPIC = 14;
	private String errorCode="";
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// The custom title has to be requested before setContentView, and its layout can only be
		// set after the content view exists, which is why these three calls run in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		
		setContentView(R.layout.help2);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		

		// Without the extra, errorCode keeps its empty default and the page opens at the top.
		if(this.getIntent().getStringExtra("errorCode") != null){
			errorCode = this.getIntent().getStringExtra("errorCode");
		}
		WebView myWebView = (WebView) findViewById(R.id.webview);
		try {
			myWebView.loadData("", "text/html", null);
			
			if(errorCode != null && !errorCode.equalsIgnoreCase("")){
				// jump to the anchor of the given error code
				myWebView.loadUrl("file:///android_asset/help.html#ErrCode"+errorCode);
			}
			else{
				myWebView.loadUrl("file:///android_asset/help.html");
			}
			
			myWebView.getSettings().setBuiltInZoomControls(true); //enabling pinch to zoom
			

		} catch (Exception e) {
			SecuRemote.LOG("helpActivity alert "+e.getMessage());
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		final int eventaction = ev.getAction();
		switch (eventaction) {
		case MotionEvent.ACTION_DOWN:
			boolean isanyconnected = false;
			// Stops at the first connected actor; an absent or empty map leaves isanyconnected
			// false.
			if ((Utils.getHashconnectedbda() != null)
					&& Utils.getHashconnectedbda().size() > 0) {
				Enumeration<String> e = Utils.getHashconnectedbda().keys();

				while (e.hasMoreElements()) {
					Object key = e.nextElement();
					PelmerenDeviceActor obj = (PelmerenDeviceActor) Utils
							.getHashconnectedbda().get(key);
					if (obj.isConnected()) {
						isanyconnected = true;
						break;

					}
				}
			}
			if (isanyconnected) {
				// restart the connection timeout on user activity
				if (Utils.getTimer() != null)
					Utils.getTimer().cancel();
				// Runs for 20000 ms with a 1000 ms tick. It is stored through Utils so the next
				// touch, here or elsewhere, can cancel it first.
				CountDownTimer timer = new ConnectionTimer(
						SecuRemote.locContext, 20000, 1000).start();
				Utils.setTimer(timer);
			}
			break;
		}

		// Always hands the event on, so the WebView still scrolls and zooms.
		return super.dispatchTouchEvent(ev);
	} 

}
