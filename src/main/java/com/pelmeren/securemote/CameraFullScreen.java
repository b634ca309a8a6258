/*
 * Shows a camera's MJPEG stream in a title-less full-screen view that closes on the first touch.
 * Each onResume starts a background task that builds the stream URL from SecuRemote's static
 * camera fields. The task then attaches either a frame fetcher or a continuous stream to the view.
 * Every touch-down also restarts the shared ConnectionTimer while any device actor reports that it
 * is connected.
 */
package com.pelmeren.securemote;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.StrictMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.data.MjpegForceFetcher;
import com.pelmeren.securemote.data.MjpegInputStream;
import com.pelmeren.securemote.data.MjpegView;

import java.util.Enumeration;

@SuppressLint("NewApi")
public class CameraFullScreen extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		 requestWindowFeature(Window.FEATURE_NO_TITLE);

		 setContentView(R.layout.camera_full_screen);
		 MjpegView mv = (MjpegView)findViewById(R.id.mjpegViewFullScreen);
		 // Any touch-down on the stream ends the activity; other actions are left unconsumed.
		 mv.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean eventConsumed = false;
				int action = event.getAction();
				if(action == MotionEvent.ACTION_DOWN)
				{
					finish();
					eventConsumed = true;
				}
				
				
				return eventConsumed;
			}
		});
		 
		 
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		// A new task is created on each resume because an AsyncTask instance can be executed only
		// once. The empty-string argument is unused.
		VideoStreamStarterAsyncTask videoStreamStarter = new VideoStreamStarterAsyncTask(this);
		videoStreamStarter.execute("");

	}
	
	private class VideoStreamStarterAsyncTask extends AsyncTask<String, Void, String>
	{
		private Context mContext;
		public VideoStreamStarterAsyncTask(Context context) {
			mContext = context;
			
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
		
		}
		private void pullVideoStream() {
			SecuRemote.getCamparameter();
			String completeURL = "http://" + SecuRemote.cameraAddress + ":"
					+ SecuRemote.cameraPort + "/" + SecuRemote.cameraPath;
			// permitAll applies only to the calling thread, here the task's worker, so network
			// calls made on it are not flagged by StrictMode.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();

			StrictMode.setThreadPolicy(policy);

			MjpegView mv = (MjpegView) findViewById(R.id.mjpegViewFullScreen);
			if (SecuRemote.forceFetch) {
				mv.forceFramePull = true;
				MjpegForceFetcher fetcher = new MjpegForceFetcher(completeURL,
						SecuRemote.cameraUserName,
						SecuRemote.cameraPassword);
				mv.setForceFetcher(fetcher);
				 
			} else {
				MjpegInputStream inputStream = MjpegInputStream.read(completeURL,
						SecuRemote.cameraUserName,
						SecuRemote.cameraPassword);
				// When the stream cannot be opened, the toast is posted to the UI thread and the
				// view is given no source.
				if(null == inputStream) {
					runOnUiThread(new Runnable() {
						@Override
						  public void run() {
							Toast.makeText(mContext, mContext.getString(R.string.cant_contact_server), Toast.LENGTH_LONG).show();
					}
				});
					return;
				}
				mv.forceFramePull = false;
				mv.setSource(inputStream);
			}
			mv.setDisplayMode(4);
			mv.showFps(false);

		}
		@Override
		protected String doInBackground(String... params) {
			pullVideoStream();
			return "";
		}
		@Override
		protected void onPostExecute(String result) {	
		}
		
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Runs before the view's own touch listener. On touch-down, if any actor in the shared
		// connected map reports isConnected, the old timer is cancelled and a new ConnectionTimer
		// started with 20*1000 and 1*1000 replaces it. With no actor connected, the timer is left
		// alone. The event always continues to super.
		int eventaction=event.getAction();
		switch(eventaction)
		{
		case MotionEvent.ACTION_DOWN: 
			SecuRemote.LOG("CameraFullScreen On touch called.");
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
