/*
 * Builds request 19 in a new ISSRequestLib, stamped with the current time, the phone number and
 * the home-screen device, carrying the old version bytes. It then sends or queues the request,
 * depending on the shared connection state in SecuRemote. When no home-screen MAC is known, it
 * returns false and does nothing. After the task, onPostExecute cancels SecuRemote's timers.
 */
package com.pelmeren.securemote;

import android.os.AsyncTask;

import java.util.Calendar;

public class bgVersionTask extends AsyncTask<String, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		return swapVersionInfo();
	}

	protected Boolean swapVersionInfo() {
		Boolean boolRetval = true;
		if (SecuRemote.home_screen_device_mac == null) {
			boolRetval = false;
		} else
		{
			SecuRemote.doing_query = false;
			SecuRemote.lib = new ISSRequestLib();
			Calendar Cal = Calendar.getInstance();
			int hr = Cal.get(Calendar.HOUR_OF_DAY);
			int min = Cal.get(Calendar.MINUTE);
			// Calendar months start at 0, so 1 is added, and the year is sent as its offset from
			// 2000.
			int mm = Cal.get(Calendar.MONTH) + 1;
			int dd = Cal.get(Calendar.DAY_OF_MONTH);
			int yy = Cal.get(Calendar.YEAR) - 2000;
			SecuRemote.lib.setHeaderParams(SecuRemote.phone_num,
					SecuRemote.home_screen_device_name, mm, dd, yy, hr, min);
			SecuRemote.lib.setVersion(SecuRemote.old_version.getBytes());

			// Called before the branches, so it is scheduled on every path that gets this far.
			SecuRemote.sendDelayedOpCancel((long) 6000);

			// start sending it to Gateway/SR device
			if (SecuRemote.pendingRequest == -1) {
				SecuRemote.pendingRequest = 19;
			} else if (SecuRemote.conWrapper.isDeviceClosed()
					&& SecuRemote.pendingRead != -1) {
				SecuRemote.selected_device = SecuRemote.adapter
						.getRemoteDevice(SecuRemote.home_screen_device_mac);
				SecuRemote.pendingRequest = 19;
				if (SecuRemote.conWrapper.isDeviceClosed()
						&& SecuRemote.pendingRead != -1)
				{
					SecuRemote.conWrapper.connectDevice(SecuRemote.selected_device);
					SecuRemote.home_screen_device_changed = false;
				}
			} // end of else if
			else {
				// The link is treated as open. The request goes out now, pendingRead records 19 as
				// the reply being awaited, and pendingRequest becomes 999.
				SecuRemote.sendDelayedBtKill();
				SecuRemote.pendingRequest = 19;
				SecuRemote.pendingRead = SecuRemote.pendingRequest;
				if (SecuRemote.superDebug)
					SecuRemote.LOG("set pendingRead = "
							+ SecuRemote.pendingRead);

				SecuRemote.conWrapper.writeDataToDevice(SecuRemote.lib
						.prepareRequest(SecuRemote.pendingRequest));
				SecuRemote.lib.getRequestString();
				SecuRemote.pendingRequest = 999;
				if (SecuRemote.superDebug)
					SecuRemote.LOG("set pendingRequest = 999");

			} // end of if Gateway/SR device already connected
		} // end of if else

		return boolRetval;
	}

	@Override
	protected void onPostExecute(Boolean boolResult) {
		SecuRemote.cancelMostTimers();
	}
}
