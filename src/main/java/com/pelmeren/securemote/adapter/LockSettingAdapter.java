package com.pelmeren.securemote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmeren.securemote.R;

import java.util.Hashtable;

/**
 * Lock settings list: each ras_setting_inflate row shows a label and its value from the given
 * Hashtable. The table is kept, not copied: LockSettingsActivity updates it in place before
 * notifyDataSetChanged. Clicks are handled by the activity by position.
 */
public class LockSettingAdapter extends BaseAdapter {
	private String[] settings;
	private Hashtable<String, String> values;
	private LayoutInflater linf;

	public LockSettingAdapter(Context context, String[] settings, Hashtable<String, String> values) {
		this.settings = settings;
		this.values = values;
		linf = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return settings.length;
	}

	@Override
	public Object getItem(int position) {
		return settings[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = linf.inflate(R.layout.ras_setting_inflate, parent, false);
		((TextView) convertView.findViewById(R.id.ras_setting_inflate_txtName)).setText(settings[position]);
		((TextView) convertView.findViewById(R.id.ras_setting_inflate_txtValue)).setText(values.get(settings[position]));
		return convertView;
	}
}
