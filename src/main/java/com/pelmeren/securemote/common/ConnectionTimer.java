package com.pelmeren.securemote.common;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

/**
 * Idle timeout of the BLE link. When it runs out, ACTION_DISCONNECTTIMER is broadcast, and
 * SecuRemote's receiver then disconnects and closes every connected device.
 */
public class ConnectionTimer extends CountDownTimer {
	private Context context;

	public ConnectionTimer(Context context, long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
		this.context = context;
	}

	@Override
	public void onTick(long millisUntilFinished) {
	}

	@Override
	public void onFinish() {
		// SecuRemote.locContext, which some callers pass, may still be null.
		if (context != null) {
			context.sendBroadcast(new Intent(Utils.ACTION_DISCONNECTTIMER));
		}
	}
}
