/*
 * Stand-in for the zxing Android scanner (com.google.zxing.client.android.CaptureActivity), which
 * is not served here. In place of the camera it decodes one picture file with zxing core: the
 * path comes from the intent extra "SCAN_IMAGE", or else from the system property
 * "zxing.scan.image". The text comes back as "SerialNumber" (WelcomeActivity) and as
 * "SCAN_RESULT" with "SCAN_RESULT_FORMAT"; with no picture, or no code in it, RESULT_CANCELED.
 */
package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CaptureActivity extends Activity {
	public static final String EXTRA_IMAGE = "SCAN_IMAGE";
	public static final String IMAGE_PROPERTY = "zxing.scan.image";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String path = getIntent().getStringExtra(EXTRA_IMAGE);
		if (path == null)
			path = System.getProperty(IMAGE_PROPERTY);
		Bitmap picture = path != null ? BitmapFactory.decodeFile(path) : null;
		setResult(RESULT_CANCELED);
		if (picture != null) {
			int w = picture.getWidth(), h = picture.getHeight();
			int[] pixels = new int[w * h];
			picture.getPixels(pixels, 0, w, 0, 0, w, h);
			try {
				Result result = new MultiFormatReader().decode(
						new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(w, h, pixels))));
				setResult(RESULT_OK, new Intent().putExtra("SerialNumber", result.getText())
						.putExtra("SCAN_RESULT", result.getText())
						.putExtra("SCAN_RESULT_FORMAT", result.getBarcodeFormat().toString()));
			} catch (NotFoundException e) {
			}
		}
		finish();
	}
}
