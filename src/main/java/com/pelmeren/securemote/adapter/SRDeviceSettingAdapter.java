package com.pelmeren.securemote.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelmeren.securemote.R;

/**
 * Settings list for an SR device: one ras_setting_inflate row per label, with an empty value.
 * The host activity handles clicks by position, so the rows set no listener of their own.
 */
public class SRDeviceSettingAdapter extends BaseAdapter {
	private String[] settings;
	private LayoutInflater linf;

	public SRDeviceSettingAdapter(Context context, String[] settings) {
		this.settings = settings;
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
		((TextView) convertView.findViewById(R.id.ras_setting_inflate_txtValue)).setText(value(settings[position]));
		return convertView;
	}

	/** The value shown beside a label: none here. */
	protected String value(String setting) {
		return "";
	}
}
