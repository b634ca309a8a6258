package com.pelmeren.securemote.data;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;

import com.pelmeren.securemote.SecuRemote;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The body of a camera's MJPEG stream (multipart/x-mixed-replace), read one JPEG frame at a time
 * for MjpegView.
 */
public class MjpegInputStream extends DataInputStream {
	private static final Pattern CONTENT_LENGTH = Pattern.compile("(?i)content-length\\s*:\\s*(\\d+)");
	private final String url, user, password;

	private MjpegInputStream(InputStream in, String url, String user, String password) {
		super(new BufferedInputStream(in));
		this.url = url;
		this.user = user;
		this.password = password;
	}

	/**
	 * Opens the stream with HTTP Basic authentication (and, like MjpegForceFetcher, the
	 * credentials in the query for the FI9821W V2). Returns null when it cannot be opened.
	 */
	public static MjpegInputStream read(String url, String user, String password) {
		try {
			String requestUrl = url;
			if (SecuRemote.cameraMName != null && SecuRemote.cameraMName.equalsIgnoreCase("FI9821W V2")) {
				requestUrl = url + "&" + "usr=" + URLEncoder.encode(String.valueOf(user), "UTF-8") + "&"
						+ "pwd=" + URLEncoder.encode(String.valueOf(password), "UTF-8");
			}
			HttpURLConnection con = (HttpURLConnection) new URL(requestUrl).openConnection();
			con.setConnectTimeout(5000);
			con.setReadTimeout(5000);
			con.setRequestProperty("Authorization", "Basic "
					+ Base64.encodeToString((user + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP));
			return new MjpegInputStream(con.getInputStream(), url, user, password);
		} catch (Exception e) {
			Log.v("MjpegInputStream", "stream not opened: " + e);
			return null;
		}
	}

	/** Opens the same stream again, e.g. after a timeout. Returns null on failure. */
	MjpegInputStream reopen() {
		return read(url, user, password);
	}

	/**
	 * Reads the next frame: skips the part header up to the JPEG start (FF D8), then takes the
	 * part's Content-Length bytes, or without one everything up to the JPEG end (FF D9). Returns
	 * null when the frame does not decode; a read timeout or the end of the stream throws.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		int prev = 0, b;
		while ((b = readUnsignedByte()) != 0xD8 || prev != 0xFF) {
			header.write(b);
			prev = b;
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		jpeg.write(0xFF);
		jpeg.write(0xD8);
		Matcher m = CONTENT_LENGTH.matcher(header.toString("ISO-8859-1"));
		if (m.find()) {
			byte[] rest = new byte[Integer.parseInt(m.group(1)) - 2];
			readFully(rest);
			jpeg.write(rest);
		} else {
			prev = 0;
			while ((b = readUnsignedByte()) != 0xD9 || prev != 0xFF) {
				jpeg.write(b);
				prev = b;
			}
			jpeg.write(b);
		}
		byte[] data = jpeg.toByteArray();
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}
}
