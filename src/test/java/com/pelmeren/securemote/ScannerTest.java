/*
 * Checks the serial form's QR path from end to end. The test encodes a serial as a QR image, saves
 * it as a PNG and points CaptureActivity at that file through a system property. It then clicks
 * WelcomeActivity's QR button, builds the scanner from the recorded for-result intent and feeds
 * the scanner's result back to the form.
 */
package com.pelmeren.securemote;

import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScannerTest extends PhoneHost {

    /** The serial form's QR button: the scanner reads the device's label and the serial fills the field. */
    @Test
    public void qrLabelFillsTheSerialNumber() throws Exception {
        // 200x200 is the module grid size, and the loop maps each cell to one pixel.
        BitMatrix code = new QRCodeWriter().encode("RAS0123456789ABC", BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage label = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 200; y++) label.setRGB(x, y, code.get(x, y) ? 0 : 0xFFFFFF);
        File picture = new File("target/serial-label.png");
        ImageIO.write(label, "png", picture);
        // The scanner reads the picture path from this property instead of a camera, so it has to
        // be set before the scanner is built.
        System.setProperty(CaptureActivity.IMAGE_PROPERTY, picture.getAbsolutePath());

        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        welcome.findViewById(R.id.qrcode).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(welcome).getNextStartedActivityForResult();
        // The scanner answers during setup, so its result code and intent can be read right away.
        ShadowActivity scanner = shadowOf(Robolectric.buildActivity(CaptureActivity.class, scan.intent).setup().get());
        shadowOf(welcome).receiveResult(scan.intent, scanner.getResultCode(), scanner.getResultIntent());

        assertEquals("RAS0123456789ABC", ((EditText) welcome.findViewById(R.id.edtSerialNumber)).getText().toString());
        // The save button is enabled only once the field holds a serial.
        assertTrue(welcome.findViewById(R.id.btnsavedevice).isEnabled());
    }
}
