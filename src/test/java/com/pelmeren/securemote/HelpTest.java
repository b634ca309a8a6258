/*
 * Robolectric tests of the two ways into help: the help screen's link, and the Details button of
 * an unlock-error dialog raised by a broadcast. Each test builds the home screen over a paired
 * garage, builds each next activity from the intent the previous one started, and checks the URL
 * the help page's WebView loaded. It then reads the bundled help.html to confirm the page or
 * anchor exists.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest extends PhoneHost {

    @Before
    public void freshProcess() {
        DeviceListTest.freshProcess();
    }

    private SecuRemote home() {
        DeviceListTest.paired(RuntimeEnvironment.getApplication(), "GARAGE-1234ABCD", "00:11:22:33:44:55", true);
        SecuRemote home = Robolectric.buildActivity(SecuRemote.class).setup().get();
        // Clears any activity started during setup, so later getNextStartedActivity calls return
        // the one a click started.
        shadowOf(home).getNextStartedActivity();
        return home;
    }

    /** Opens the help page the intent names and returns the address its WebView loaded. */
    private static String pageShown(Intent intent) {
        // Fails at once if the intent names any activity other than HelpTopicActivity.
        assertEquals(HelpTopicActivity.class.getName(), intent.getComponent().getClassName());
        Activity topic = Robolectric.buildActivity(HelpTopicActivity.class, intent).setup().get();
        return shadowOf((WebView) topic.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void helpLinkOpensTheHelpPage() throws Exception {
        SecuRemote home = home();
        home.findViewById(R.id.home_bottom_row_help).performClick();
        Activity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        help.findViewById(R.id.h1_text5).performClick();
        assertEquals("file:///android_asset/help.html", pageShown(shadowOf(help).getNextStartedActivity()));
        try (InputStream page = RuntimeEnvironment.getApplication().getAssets().open("help.html")) {
            // The asset check shows that the loaded URL names a real page, not only a well-formed
            // address.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("SecuRemote Help"));
        }
    }

    @Test
    public void lockErrorDetailsOpenTheHelpAtTheErrorCode() throws Exception {
        SecuRemote home = home();
        Context app = RuntimeEnvironment.getApplication();
        // ShadowMediaPlayer needs media info for a source before it can play; this provider
        // answers for every source so the error sound can play.
        ShadowMediaPlayer.setMediaInfoProvider(sound -> new ShadowMediaPlayer.MediaInfo()); // the phone plays the error sound
        app.sendBroadcast(new Intent("com.pelmeren.securemote.ACTION_UNLOCK_ERROR").putExtra("errorCode", "10"));
        // Idling the main looper delivers the broadcast and lets the error dialog appear.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals("Unlock Error 10", ((TextView) error.findViewById(R.id.ErrorCode)).getText().toString());
        error.findViewById(R.id.btnDetail).performClick();
        String url = pageShown(shadowOf(home).getNextStartedActivity());
        // The errorCode extra becomes the ErrCode anchor, and the asset check below confirms that
        // help.html defines it.
        assertEquals("file:///android_asset/help.html#ErrCode10", url);
        try (InputStream page = app.getAssets().open("help.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("name=\"ErrCode10\""));
        }
    }
}
