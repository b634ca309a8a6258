package com.pelmeren.securemote;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

/**
 * Support logs: collects this app's log lines and hands them to a mail app.
 */
public class Logs {
	/** Callers join all lines into one mail body, so only the latest lines are kept. */
	private static final int MAX_LINES = 1000;

	public ArrayList<String> getLogs() {
		ArrayList<String> lines = new ArrayList<String>();
		try {
			Process process = Runtime.getRuntime().exec(
					new String[] { "logcat", "-d", "-v", "time" });
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
				if (lines.size() > MAX_LINES)
					lines.remove(0);
			}
			reader.close();
		} catch (IOException e) {
			SecuRemote.LOG("getLogs: " + e);
		}
		return lines;
	}

	public void sendLogs(Context ctx, String to, String subject, String body) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, body);
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SecuRemote.LOG("sendLogs: no mail app");
		}
	}
}
