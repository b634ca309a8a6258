/*
 * Shows a device's manufacturer, model, hardware revision and software revision. Each value comes
 * in as an optional intent extra. Each extra that is present is padded with Utils.padIt and
 * converted with Utils.hexStringToAscii before it is shown. A missing extra leaves its label as
 * the layout defines it. As on the other settings screens, a touch while any device is connected
 * restarts the shared inactivity timer.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Window;
import android.widget.TextView;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;

import java.util.Enumeration;

public class SettingsAbout extends Activity{

	private TextView txtManufacture;
	private TextView txtModel;
	private TextView txtHardwareRevision;
	private TextView txtSoftwareRevision;
	/**
	 * These empty defaults are replaced by getStringExtra, which can return null when a key is
	 * absent.
	 */
	private String manufacture="";
	private String modelNo="";
	private String hardwareRevision="";
	private String softwareRevision="";
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.ble_setting_about);
		
		// Has to run before the extras are shown, because the TextViews are bound here.
		initialization();

		// getExtras is null when the intent carries no extras, and then all four labels keep their
		// layout values.
		if(getIntent().getExtras()!=null)
		{
			manufacture=getIntent().getStringExtra("manufacture");
			modelNo=getIntent().getStringExtra("model");
			hardwareRevision=getIntent().getStringExtra("hardware");
			softwareRevision=getIntent().getStringExtra("software");
			
			
			// Each extra is checked on its own, so any subset of the four can be supplied.
			if(manufacture!=null)
			{
				
				Log.e("ManuFacturer",manufacture);
				// The hex text is padded first so that hexStringToAscii receives the form it
				// converts.
				String manu = Utils.padIt(manufacture);
				txtManufacture.setText(Utils.hexStringToAscii(manu));
				
			}
			if(modelNo!=null)
			{
				String mNo = Utils.padIt(modelNo);
				txtModel.setText(Utils.hexStringToAscii(mNo));				
			}
			if(hardwareRevision!=null)
			{
				String hre = Utils.padIt(hardwareRevision);
				txtHardwareRevision.setText(Utils.hexStringToAscii(hre));
				
			}
			if(softwareRevision!=null)
			{
				String sre = Utils.padIt(softwareRevision);
				txtSoftwareRevision.setText(Utils.hexStringToAscii(sre));
				
			}
		}
	}
	
	private void initialization() {
		txtManufacture=(TextView)findViewById(R.id.txtmanuvalue);
		txtModel=(TextView)findViewById(R.id.txtmodelvalue);
		txtHardwareRevision=(TextView)findViewById(R.id.txthwrevisionvalue);
		txtSoftwareRevision=(TextView)findViewById(R.id.txtswrevisionvalue);
	}
	
	//On a touch while any device is connected, restarts the 20 second inactivity timer
		public boolean dispatchTouchEvent(android.view.MotionEvent ev) {
			final int eventaction=ev.getAction();
			switch(eventaction)
			{
			case MotionEvent.ACTION_DOWN:
			{
				boolean isanyconnected=false;
				// A null or empty map leaves isanyconnected false, so no timer is started.
				if(Utils.getHashconnectedbda()!=null && Utils.getHashconnectedbda().size()>0)
				{
					Enumeration<String> e= Utils.getHashconnectedbda().keys();
					while(e.hasMoreElements()) {
						Object obj=e.nextElement();
						PelmerenDeviceActor temp=Utils.getHashconnectedbda().get(obj);
						// The first connected device found is enough, so the loop stops there.
						if(temp.isConnected())
						{
							isanyconnected=true;
							break;
						}

					}
				}
				if(isanyconnected)
				{
					//Sets the timer
					if(Utils.getTimer()!=null)
						Utils.getTimer().cancel();
					// A fresh timer replaces the cancelled one and is stored globally, so other
					// screens cancel this same instance.
					ConnectionTimer timer = new ConnectionTimer(SecuRemote.locContext, 20000,1000);
					timer.start(); 
					Utils.setTimer(timer);
				}          

				break;
			}
			}
			// Every touch still reaches the views, whether or not a timer was restarted.
			return super.dispatchTouchEvent(ev);
		}
}
