package com.pelmeren.securemote.adapter;

import android.content.Context;

import java.util.Hashtable;

/**
 * Lock settings list: each ras_setting_inflate row shows a label and its value from the given
 * Hashtable. The table is kept, not copied: LockSettingsActivity updates it in place before
 * notifyDataSetChanged. Clicks are handled by the activity by position.
 */
public class LockSettingAdapter extends SRDeviceSettingAdapter {
	private Hashtable<String, String> values;

	public LockSettingAdapter(Context context, String[] settings, Hashtable<String, String> values) {
		super(context, settings);
		this.values = values;
	}

	@Override
	protected String value(String setting) {
		return values.get(setting);
	}
}
