/*
 * Runs OnlineComm.gateway_status_update off the UI thread, then chooses the follow-up on the UI
 * thread. On success, if the door or garage flag is set, it posts a gateway status message one
 * second later. It also starts a PendingInstructionTask when OnlineComm.myCount is positive and
 * GW_thread is false. On failure during region monitoring, it only clears a pending instruction
 * timeout. Otherwise it reports ConnectionProblem after 500 ms.
 */
package com.pelmeren.securemote;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

class StatusUpdate extends AsyncTask<String, Integer, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		return OnlineComm.gateway_status_update();
	}

	@Override
	protected void onPostExecute(Boolean boolResult) {
		if (boolResult) {
			try {
				// Either flag queues GW_STATUS_UPDATE on conWrapper's handler with a 1000 ms
				// delay, after cancelMostTimers has run. If there is no handler, nothing is
				// posted.
				if (SecuRemote.SrDoor_status_flag
						|| SecuRemote.SrGarage_status_flag) {
					Handler myLocalHandler = SecuRemote.conWrapper
							.getHandler();
					SecuRemote.cancelMostTimers();
					Message pending_op_message = Message.obtain();
					pending_op_message.what = SecuRemote.GW_STATUS_UPDATE;
					Long delay = (long) 1000;
					if (myLocalHandler != null)
						myLocalHandler.sendMessageDelayed(pending_op_message,
								delay);
				}
				if (OnlineComm.myCount > 0 && !SecuRemote.GW_thread)
					new PendingInstructionTask().execute("");
			} catch (Exception ex) {
				Log.e("StatusUpdate", "Scheduling after status update failed", ex);
			}
		} else if (LocationService.isRegionMonitoring) {
			try {
				if (LocationService.lochandler != null
						&& LocationService.lochandler.hasMessages(LocationService.INSTRUCTION_TIMEOUT)) {
					LocationService.lochandler.removeMessages(LocationService.INSTRUCTION_TIMEOUT);
				}
			} catch (Exception ex) {
			}
		} else if (SecuRemote.conWrapper != null) {
			Handler myLocalHandler = SecuRemote.conWrapper.getHandler();
			SecuRemote.cancelMostTimers();
			Message pending_op_message = Message.obtain();
			pending_op_message.what = SecuRemote.ConnectionProblem;
			Long delay = (long) 500;
			if (myLocalHandler != null)
				myLocalHandler
						.sendMessageDelayed(pending_op_message, delay);
		}
	}
}
