/*
 * Robolectric tests of the app's first screens. A SecuRemote built with nothing paired by the test
 * must start WelcomeActivity for a result with the serial form showing. On that form, five
 * volume-key releases in a set order must start a mail intent carrying the logs.
 */
package com.pelmeren.securemote;

import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends PhoneHost {

    @Test
    public void firstRunOpensTheSerialNumberForm() {
        SecuRemote home = Robolectric.buildActivity(SecuRemote.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        // Both the request code and the target class are checked, so a different code or screen
        // fails the test.
        assertEquals(11, started.requestCode);
        assertEquals(WelcomeActivity.class.getName(), started.intent.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, started.intent).setup().get();
        assertTrue(welcome.findViewById(R.id.edtSerialNumber).isShown());
        assertTrue(welcome.findViewById(R.id.btnsavedevice).isShown());
    }

    /** The hidden volume-key sequence up, up, down, down, up on the serial form mails the app's logs to support. */
    @Test
    public void volumeKeySequenceMailsTheLogs() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // onKeyUp is called directly with ACTION_UP events, and the order of the five keys is what
        // the form matches.
        for (int key : new int[] {KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP})
            welcome.onKeyUp(key, new KeyEvent(KeyEvent.ACTION_UP, key));
        // If the sequence started nothing, this returns null and the next assertion fails.
        Intent mail = shadowOf(welcome).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] {"support@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("SecuRemote Logs"));
    }
}
