/*
 * Shows the audit trail of the device named in SecuRemote.home_screen_device_name as a list. For
 * names starting with "RAS" the records come straight from the database. For any other name,
 * request 31 is sent over SecuRemote.conWrapper and a 6-second timeout is queued on userhandler.
 * The static handleMessage then sends a request held back while connecting, cancels the timeout
 * and passes the reply to upadteauditdbrecord. That method rewrites the stored records and the
 * shared static listItems, and the adapter redraws them. SecuRemote.pendingRequest and pendingRead
 * carry the request state throughout, with 999 meaning nothing outstanding.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmeren.securemote.common.PelmerenDeviceActor;
import com.pelmeren.securemote.common.ConnectionTimer;
import com.pelmeren.securemote.common.Utils;
import com.pelmeren.securemote.dbhelper.BleDbHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class AuditTrailActivity extends Activity {

	/**
	 * Static so the static reply path can reach them: dbhelper is set in onCreate from the
	 * application object, and mContext is whichever instance was created last, used for dialogs.
	 */
	private static BleDbHelper dbhelper;
	private static Context mContext;

	/**
	 * Shared by the adapter and upadteauditdbrecord, which clears and refills this same list and
	 * then calls notifyDataSetChanged on adapter; sendAuditTrailToBle swaps both references for
	 * new ones.
	 */
	static ArrayList<AuditClass> listItems = new ArrayList<AuditClass>();
	static CustomListAdapter adapter;
	ListView listmyview;
	/**
	 * Reassigned for every row in getView, so after drawing they refer only to the last row built.
	 */
	TextView txtaudit_uname = null;
	TextView txtaudit_optype = null;
	TextView txtaudit_optTime = null;
	TextView txtaudit_status = null;
	TextView txtaudit_result = null;
	private securemoteapp appStorage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		SecuRemote.currentActivity = AuditTrailActivity.class;
		SecuRemote.currentActivityContext = this;
		setContentView(R.layout.audittrail);
		appStorage = ((securemoteapp) this.getApplicationContext());
		dbhelper = appStorage.getDbhelper();

		// The adapter is attached before the data source is chosen, so the list has an adapter
		// while a device request is still pending.
		adapter = new CustomListAdapter(getApplicationContext(),
				R.layout.audittrail, listItems);
		listmyview = (ListView) findViewById(R.id.mylist);

		listmyview.setAdapter(adapter);
		
		if (SecuRemote.home_screen_device_name  != null && SecuRemote.home_screen_device_name .startsWith("RAS")) {

			sendAuditTrailToBle();

		} else {
			sendAuditTrailRequest();
		}

		Toast.makeText(mContext, "Please wait while getting auditTrail update", Toast.LENGTH_SHORT).show();
	}
	
	private void sendAuditTrailToBle()
	{
		
		// Replaces the static list and adapter, so any later upadteauditdbrecord call works on
		// this new list.
		listItems=dbhelper.getAuditrialRecord(SecuRemote.home_screen_device_name);
		adapter = new CustomListAdapter(getApplicationContext(),R.layout.audittrail, listItems);
		listmyview = (ListView) findViewById(R.id.mylist);

		listmyview.setAdapter(adapter);

	}

	public ListView getListView() {

		return listmyview;
	}

	/**
	 * getView ignores the recycled view v and inflates audit_deviceview for every call. getCount
	 * reads items, the very list passed in, so changes to that list appear after
	 * notifyDataSetChanged.
	 */
	private class CustomListAdapter extends ArrayAdapter {

		private List<AuditClass> items;
		private int id;
		private Context mContext;
		LayoutInflater inflater;

		public CustomListAdapter(Context context,
				int layoutResourceIdContext,
				ArrayList<AuditClass> listItems) {

			super(context, R.layout.main, listItems);

			this.mContext = context;
			inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.id = layoutResourceIdContext;
			this.items = listItems;
		}

		public int getCount() {
			return items.size();
		}

		public View getView(final int position, View v, ViewGroup parent) {

			View rowView = inflater.inflate(R.layout.audit_deviceview, null);

			txtaudit_uname = (TextView) rowView
					.findViewById(R.id.txtauditusername);
			if (items.get(position) != null) {

				txtaudit_uname.setTextColor(Color.BLACK);
				txtaudit_uname.setText(items.get(position).getAud_username());
			}

			txtaudit_optype = (TextView) rowView
					.findViewById(R.id.txtauditopttype);

			if (items.get(position) != null) {

				txtaudit_optype.setTextColor(Color.BLACK);
				txtaudit_optype.setText(items.get(position).getAud_optReq());
			}

			txtaudit_optTime = (TextView) rowView
					.findViewById(R.id.txtauditoperationtime);
			if (items.get(position) != null) {

				// Rows whose user name starts with "KeyFob" or "keyFob" show an empty time.
				if (items.get(position).getAud_username().toString()
						.startsWith("KeyFob")
						|| items.get(position).getAud_username().toString()
								.startsWith("keyFob")) {

					txtaudit_optTime.setText("");

				} else {
					txtaudit_optTime.setTextColor(Color.BLACK);
					txtaudit_optTime.setText(items.get(position)
							.getAud_optime());

				}

			}

			txtaudit_status = (TextView) rowView
					.findViewById(R.id.txtauditstatus);
			if (items.get(position) != null) {

				// Statuses starting with "Error" are the ones upadteauditdbrecord built for
				// non-success results, and they are drawn red.
				if (items.get(position).getAud_optstaus() != null
						&& items.get(position).getAud_optstaus()
								.startsWith("Error")) {
					txtaudit_status.setTextColor(Color.RED);

				} else {
					txtaudit_status.setTextColor(Color.BLACK);
				}
				txtaudit_status.setText(items.get(position).getAud_optstaus());
			}

			txtaudit_result = (TextView) rowView
					.findViewById(R.id.audittxtresult);
			if (items.get(position) != null) {

				txtaudit_result.setTextColor(Color.BLACK);
				txtaudit_result.setText(items.get(position)
						.getAud_optresult());
			}

			rowView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Only error rows react to a click. The code is the text after the first
					// colon: for "Error Code: 5", RAS devices pass "5", while others parse it and
					// add 200, passing "205" as errorCode to HelpTopicActivity.
					if (items.get(position).getAud_optstaus() != null
							&& items.get(position).getAud_optstaus()
									.startsWith("Error")) {

						String code = items.get(position).getAud_optstaus();

						if (SecuRemote.home_screen_device_name != null && SecuRemote.home_screen_device_name.startsWith("RAS")) {

							code = code.substring(code.indexOf(":") + 1,
									code.length()).trim();
							Log.e("Err", code);
						} else {
							int codvalue = Integer.parseInt(code.substring(
									code.indexOf(":") + 1, code.length()).trim()) + 200;
							code = String.valueOf(codvalue);

							Log.e("Err", code);

						}

						Intent sndMsgIntent = new Intent(
								AuditTrailActivity.this,
								HelpTopicActivity.class);
						sndMsgIntent.putExtra("errorCode", code);
						startActivity(sndMsgIntent);

					}
				}
			});

			return rowView;
		}
	}


	/**
	 * Run by userhandler when the timeout fires, using the context of the last created activity.
	 */
	private static void usertimeout() {

		Utils.simpleDialog(mContext,
				"Connection timeout. please make sure you are with 100 feet range and SR device is powered on.");
	}

	static final int auditTrail_timouet = 1;

	/**
	 * Builds a header stamped with the current local time, the padded owner code and the device
	 * name, then marks request 31 pending and queues the timeout before contacting the device. If
	 * the link is closed it only starts connecting and leaves pendingRequest set, so handleMessage
	 * sends the request later. Otherwise it writes now and moves the number into pendingRead,
	 * which the reply branch checks.
	 */
	public void sendAuditTrailRequest() {

		SecuRemote.lib = new ISSRequestLib();
		Calendar calendar = Calendar.getInstance();
		// Calendar.HOUR_OF_DAY is the 24-hour field (0 to 23), and MONTH is zero-based, hence the +1.
		// Subtracting 2000 leaves a two-digit year.
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE);
		int month = calendar.get(Calendar.MONTH) + 1;
		int day = calendar.get(Calendar.DATE);
		int year = calendar.get(Calendar.YEAR) - 2000;

		// Pads a copy of owner_code with NULs to 12 characters: a 3-character code gets 9. Longer codes are
		// left as they are.
		String code = SecuRemote.owner_code;
		for (int i = SecuRemote.owner_code.length(); i < 12; i++) {
			code = code + "\0";
		}

		SecuRemote.lib.setHeaderParams(code,
				SecuRemote.home_screen_device_name, month, day, year, hour,
				minute);

		SecuRemote.selected_device = SecuRemote.adapter
				.getRemoteDevice(SecuRemote.home_screen_device_mac);
		// Set before the timeout and the connect call, so a connection event raised by
		// connectDevice already finds it.
		SecuRemote.pendingRequest = 31;

		// Fires after 6000 ms unless message 5, 2 or 10 or onStop removes it first.
		final Message timeout = Message.obtain();
		timeout.what = auditTrail_timouet;
		Long delay = 6000L;

		if (userhandler != null) {
			userhandler.sendMessageDelayed(timeout, delay);
		}

		if (SecuRemote.conWrapper.isDeviceClosed()) {

			if (SecuRemote.superDebug) {

				SecuRemote.LOG("Connecting to "
						+ SecuRemote.home_screen_device_name);
			}

			SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);

			SecuRemote.LOG("Please wait... Connecting Device ("
					+ SecuRemote.home_screen_device_mac + ")");

		} else {

			SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib
					.prepareRequest(SecuRemote.pendingRequest));

			SecuRemote.lib.getRequestString();

			SecuRemote.pendingRead = SecuRemote.pendingRequest;

		}

	}

	/**
	 * Created once when the class loads. On the timeout it resets both request markers to 999, so
	 * a late reply falls to the failure dialog instead of being parsed, then shows the timeout
	 * dialog.
	 */
	public static Handler userhandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case auditTrail_timouet:

				SecuRemote.pendingRead = 999;
				SecuRemote.pendingRequest = 999;

				usertimeout();
				break;

			default:
				super.handleMessage(msg);
			}
		}

	};

	/**
	 * Message 3 sends any request still held in pendingRequest and moves it to pendingRead.
	 * Message 5 carries the reply in obj: it cancels the timeout and parses the reply as hex when
	 * pendingRead is 31. Message 10 cancels the timeout and, if a request is outstanding, reports
	 * failure, disconnects and clears both markers; with none outstanding it only logs. Message 2
	 * only cancels the timeout.
	 */
	public static void handleMessage(Message msg) {

		if (msg != null) {

			if (msg.what == 3) {

				if (SecuRemote.pendingRequest != 999) {

					if (SecuRemote.lib == null) {

						if (SecuRemote.superDebug) {
							SecuRemote.LOG("Error: in auditTrail::handleMessage() and lib is null??");
						}
						// the request library is needed to build the pending request
						SecuRemote.lib = new ISSRequestLib();
					}

					SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib
							.prepareRequest(SecuRemote.pendingRequest));
					SecuRemote.lib.getRequestString();
					SecuRemote.pendingRead = SecuRemote.pendingRequest;
					SecuRemote.pendingRequest = 999;
				}

			} else if (msg.what == 5) {
				if (userhandler != null && userhandler.hasMessages(auditTrail_timouet)) {
					userhandler.removeMessages(auditTrail_timouet);
				}

				SecuRemote.sendDelayedBtKill();

				if (SecuRemote.pendingRead == 31) {

					SecuRemote.pendingRequest = 999;
					SecuRemote.pendingRead = 999;
					upadteauditdbrecord(SecuRemote.getHexString(msg.obj
							.toString()));

				} else {
					Utils.simpleDialog(mContext, "Failed to add user.");
				}

			} else if (msg.what == 10) {

				if (userhandler != null && userhandler.hasMessages(auditTrail_timouet)) {
					userhandler.removeMessages(auditTrail_timouet);
				}

				if (SecuRemote.pendingRead == 999
						&& SecuRemote.pendingRequest == 999) {

					SecuRemote.LOG("Socket exception during close");

				} else { // Received socket not open during an active
							// request

					Utils.simpleDialog(mContext, "Unable to get audit trail info. ");

					SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());

					SecuRemote.pendingRead = 999;
					SecuRemote.pendingRequest = 999;
				}

			}

			else if (msg.what == 2) {
				if (userhandler != null && userhandler.hasMessages(auditTrail_timouet)) {
					userhandler.removeMessages(auditTrail_timouet);
				}

			}
			else if(msg.what==SecuRemote.TIMEOUT_BTIDLE){
				SecuRemote.LOG("disconnect 30 seconds links");
				SecuRemote.linkDisconnect(SecuRemote.conWrapper.getHandler());

			}

		}
	}

	/**
	 * Reads the hex reply: characters 6-8 hold the status byte, 10-12 the record count, and
	 * records of 40 hex characters each follow from offset 12. If the reply is too short for a
	 * header field, substring throws, the error is logged and the count stays 0.
	 */
	private static void upadteauditdbrecord(String FullcommandString) {

		String fullcmdStr = SecuRemote.padIt(FullcommandString);

		if (fullcmdStr.length() < 8) {
			SecuRemote.LOG("Hmm, received corrupt pairing response?");
		}

		else {

			byte[] status = new byte[0];
			byte[] numoftrail= new byte[0];

			try {

				SecuRemote.hexStringToByteArray(fullcmdStr.substring(0, 4));
				SecuRemote.hexStringToByteArray(fullcmdStr.substring(4, 6));
				status = SecuRemote.hexStringToByteArray(fullcmdStr.substring(6, 8));
				SecuRemote.hexStringToByteArray(fullcmdStr.substring(8, 10));
				numoftrail=SecuRemote.hexStringToByteArray(fullcmdStr
						.substring(10, 12));
				
			} catch (Exception e) {
				SecuRemote.LOG("Error : " + e.getMessage());
			}

			
			// audit records follow the header, 40 hex characters each
			int startrecordpostion=12;
			int audittrailcount = numoftrail.length > 0 ? SecuRemote.getChar(numoftrail, 0) : 0;
			// The count is capped to what the reply holds: a 92-character reply has room for
			// (92-12)/40 = 2 records, so a stated count of 3 is cut to 2.
			int availablerecords = Math.max(0, (fullcmdStr.length() - startrecordpostion) / 40);
			if (audittrailcount > availablerecords) {
				SecuRemote.LOG("Audit trail response shorter than record count");
				audittrailcount = availablerecords;
			}

			// Only a status byte of 0 is accepted, and then the device's stored records are
			// replaced wholesale by this reply.
			if (status.length > 0 && status[0] == 0) {

				
				// deleting all the list and present status.
				dbhelper.deleteauditRecord(SecuRemote.home_screen_device_name);
				if (listItems != null && listItems.size() > 0) {
					listItems.clear();
				}

				for (int i =0; i < audittrailcount; i++) {

					AuditClass ad = new AuditClass(
							fullcmdStr.substring(startrecordpostion, startrecordpostion+40));
					SecuRemote.LOG("---------------------------------------");
					SecuRemote.LOG("UserName : " + ad.getAud_username() + ":::: AuditTime : "+ ad.getAud_optime());
					SecuRemote.LOG("---------------------------------------");
					startrecordpostion = startrecordpostion + 40;
					// The database keeps the raw type, request and status codes; only the
					// in-memory copy gets the readable strings built below.
					dbhelper.insertauditrecord(ad.getAud_optime(),ad.getAud_opttype(), ad.getAud_username(),ad.getAud_optReq(), ad.getAud_optstaus(),"");


					String optreq=Utils.getoperationRequestString(ad.getAud_opttype(), ad.getAud_optReq());
					String optsstatus=Utils.getstatusStringFromReq(ad.getAud_opttype(), ad.getAud_optstaus());
					ad.setAud_optReq(optreq);

					// For a status other than Success, the status column shows "Error Code: " plus
					// the raw code, which the row click parses, and the result column shows the
					// mapped text.
					if (ad.getAud_optstaus() != null && optsstatus != null &&
							!optsstatus.equalsIgnoreCase("Success")) {
						optsstatus = Utils.getstatusStringFromReq(ad.getAud_opttype(),ad.getAud_optstaus());
						ad.setAud_optstaus("Error Code: " + ad.getAud_optstaus());
						ad.setAud_optresult(optsstatus);
					}
					else
					{
						ad.setAud_optstaus(optsstatus);
					}

					listItems.add(ad);
				}

				// The list is shown in the opposite order to the reply.
				Collections.reverse(listItems);
				adapter.notifyDataSetChanged();

			} else {
				Utils.simpleDialog(mContext, "failed to get audit trail");
			}

		}

	}

	/**
	 * Removing the queued timeout stops its dialog from appearing after the activity is hidden.
	 */
	public synchronized void onStop() {
		super.onStop();
		if (userhandler != null && userhandler.hasMessages(auditTrail_timouet)) {
			userhandler.removeMessages(auditTrail_timouet);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		// On each touch-down, if any actor in Utils.getHashconnectedbda reports connected, the
		// previous timer is cancelled and a new 20-second ConnectionTimer with 1-second ticks is
		// started, so touching the screen restarts the countdown while a device is linked. The
		// event is always passed on.
		int eventaction = ev.getAction();

		switch (eventaction) {
		case MotionEvent.ACTION_DOWN:

			boolean result = false;

			if (Utils.getHashconnectedbda() != null
					&& Utils.getHashconnectedbda().size() > 0) {
				Enumeration e = Utils.getHashconnectedbda().keys();

				while (e.hasMoreElements()) {

					Object key = e.nextElement();

					PelmerenDeviceActor barx = (PelmerenDeviceActor) Utils
							.getHashconnectedbda().get(key);

					if (barx.isConnected()) {

						result = true;
						break;
					}
				}

			}

			if (result) {

				if (Utils.getTimer() != null)
					Utils.getTimer().cancel();

				CountDownTimer t = new ConnectionTimer(SecuRemote.locContext,
						20000L, 1000).start();
				Utils.setTimer(t);
			}

			break;
		}

		return super.dispatchTouchEvent(ev);
	}


}
