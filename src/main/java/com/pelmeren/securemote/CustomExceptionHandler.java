/*
 * When installed as a thread's uncaught-exception handler, it schedules the given PendingIntent
 * through AlarmManager 100 ms ahead and then ends the process with status 2.
 */
package com.pelmeren.securemote;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

	private PendingIntent _penIntent;
    Context cont;

	public CustomExceptionHandler(PendingIntent intent,Context cont) {

		_penIntent = intent;
        this.cont = cont;
	}

	public void uncaughtException(Thread t, Throwable e) {
		
		AlarmManager mgr = (AlarmManager)cont.getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC,System.currentTimeMillis() + 100 , _penIntent);
		System.exit(2);

	}

}
