package com.pelmeren.securemote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest extends PhoneHost {

    @Test
    public void firstRunOpensTheSerialNumberForm() {
        SecuRemote home = Robolectric.buildActivity(SecuRemote.class).setup().get();
        ShadowActivity.IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(11, started.requestCode);
        assertEquals(WelcomeActivity.class.getName(), started.intent.getComponent().getClassName());
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class, started.intent).setup().get();
        assertTrue(welcome.findViewById(R.id.edtSerialNumber).isShown());
        assertTrue(welcome.findViewById(R.id.btnsavedevice).isShown());
    }
}
