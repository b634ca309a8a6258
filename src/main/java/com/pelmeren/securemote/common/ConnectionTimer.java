package com.pelmeren.securemote.common;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Looper;

import java.lang.reflect.Field;

/**
 * Idle timeout of the BLE link. When it runs out, ACTION_DISCONNECTTIMER is broadcast, and
 * SecuRemote's receiver then disconnects and closes every connected device.
 */
public class ConnectionTimer extends CountDownTimer {
	private Context context;

	public ConnectionTimer(Context context, long millisInFuture, long countDownInterval) {
		super(lendMainLooper(millisInFuture, Looper.getMainLooper()), countDownInterval);
		if (Looper.myLooper() == Looper.getMainLooper() && Looper.getMainLooper().getThread() != Thread.currentThread())
			lendMainLooper(0, null);
		this.context = context;
	}

	/**
	 * CountDownTimer's handler runs on the Looper of the thread that makes the timer. A thread
	 * without one, such as a GATT callback's, is lent the main Looper while the timer is made
	 * (then given none again), so the timer runs on the main thread.
	 */
	@SuppressWarnings("unchecked")
	private static long lendMainLooper(long millisInFuture, Looper looper) {
		if (Looper.myLooper() == null || looper == null) try {
			Field threadLooper = Looper.class.getDeclaredField("sThreadLocal");
			threadLooper.setAccessible(true);
			((ThreadLocal<Looper>) threadLooper.get(null)).set(looper);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return millisInFuture;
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
