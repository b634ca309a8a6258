package com.pelmeren.securemote.data;

import android.util.Patterns;

import java.util.regex.Pattern;

/**
 * Checks for the camera address typed in RemoteActivity. The address is later put into
 * "http://" + address + ":" + port + "/" + path, so it must be a bare IPv4 address or host name.
 */
public class TextValidator {
	private static final String OCTET = "(25[0-5]|2[0-4][0-9]|1[0-9][0-9]|[1-9]?[0-9])";
	private static final Pattern IP = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");

	/** True for a dotted IPv4 address with each part 0-255, e.g. "192.168.1.20". */
	public boolean validateIp(String ip) {
		return IP.matcher(ip).matches();
	}

	/** True for a host name such as "camera.example.com", with no scheme, port or path. */
	public boolean validateURL(String url) {
		return Patterns.DOMAIN_NAME.matcher(url).matches();
	}
}
