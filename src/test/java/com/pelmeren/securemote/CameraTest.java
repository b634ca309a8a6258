/*
 * Checks the camera feature end to end: a local MJPEG server sends frames of one colour, the app
 * is pointed at it either through the help screen's PIN-guarded settings or by writing the camera
 * record straight into its database, and the test reads back the pixels the app drew.
 * MjpegCamera.Screen.shown is shared between the app's drawing and the test: each test clears it,
 * polls until a drawn frame lands there, and assertShowsTheCamera samples that frame. Native
 * graphics mode is what lets the bitmap hold real pixel colours. The @Before resets process-wide
 * app state through DeviceListTest.freshProcess so one test's statics do not carry into the next.
 */
package com.pelmeren.securemote;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.widget.EditText;

import com.pelmeren.securemote.data.MjpegView;
import com.pelmeren.standin.MjpegCamera;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = MjpegCamera.Screen.class)
public class CameraTest extends PhoneHost {

    @Before
    public void freshProcess() {
        DeviceListTest.freshProcess();
    }

    @Test
    public void cameraSetUpBehindTheDeveloperPinShowsItsPictureOnTheHomeScreen() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DeviceListTest.paired(app, "GARAGE-1234ABCD", "00:11:22:33:44:55", true);
        // try-with-resources closes the camera server even when an assertion fails.
        try (MjpegCamera camera = new MjpegCamera("videostream.cgi", "admin", "s3cret")) {
            camera.see(0xFF2266CC);
            // Cleared so the polling loop below accepts only a frame drawn in this test.
            MjpegCamera.Screen.shown = null;
            ActivityController<SecuRemote> home = Robolectric.buildActivity(SecuRemote.class).setup();
            home.get().findViewById(R.id.home_bottom_row_help).performClick();
            ShadowActivity.IntentForResult toHelp = shadowOf(home.get()).getNextStartedActivityForResult();
            shadowOf(home.get()).getNextStartedActivity();
            // The home screen is paused and stopped by hand, as it would be behind the help
            // screen, since Robolectric does not do this when an activity is started.
            home.pause().stop();
            HelpActivity help = Robolectric.buildActivity(HelpActivity.class, toHelp.intent).setup().get();

            help.findViewById(R.id.h1_text6).performClick();
            Dialog pin = ShadowDialog.getLatestDialog();
            ((EditText) pin.findViewById(R.id.txtUserPasswd)).setText("654321");
            pin.findViewById(R.id.btnOK).performClick();
            // A wrong PIN only shows a toast; no activity is started.
            assertEquals("Wrong user pin.", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(help).getNextStartedActivity());
            ((EditText) pin.findViewById(R.id.txtUserPasswd)).setText("123456");
            pin.findViewById(R.id.btnOK).performClick();
            Intent toSettings = shadowOf(help).getNextStartedActivity();
            // The accepted PIN opens RemoteActivity, whose camera fields are filled next.
            assertEquals(RemoteActivity.class.getName(), toSettings.getComponent().getClassName());

            RemoteActivity settings = Robolectric.buildActivity(RemoteActivity.class, toSettings).setup().get();
            // Idles the main looper so work the settings screen posted while starting has run
            // before the fields are filled.
            shadowOf(Looper.getMainLooper()).idle();
            settings.findViewById(R.id.camera_on).performClick();
            ((EditText) settings.findViewById(R.id.etCameraAddress)).setText("127.0.0.1");
            ((EditText) settings.findViewById(R.id.etCameraUserName)).setText("admin");
            ((EditText) settings.findViewById(R.id.etCameraPassword)).setText("s3cret");
            ((EditText) settings.findViewById(R.id.etCameraPort)).setText("123456789012345678901");
            settings.findViewById(R.id.btnSaveSettings).performClick(); // a port past a long is refused
            // The 21-digit port is larger than Long.MAX_VALUE, which has 19 digits, so the save is
            // refused and the screen stays open; with the server's real port the save closes it.
            assertFalse(settings.isFinishing());
            ((EditText) settings.findViewById(R.id.etCameraPort)).setText(String.valueOf(camera.port()));
            settings.findViewById(R.id.btnSaveSettings).performClick();
            assertTrue(settings.isFinishing());
            help.finish();

            // Returns from help in Android's order: restart, deliver the canceled result, then
            // resume, which starts the preview with the saved camera.
            home.restart();
            shadowOf(home.get()).receiveResult(toHelp.intent, Activity.RESULT_CANCELED, null);
            home.resume();
            MjpegView preview = home.get().findViewById(R.id.mjpegViewPreview);
            assertNotNull(preview);
            // Polls up to 100 times at 20 ms, about two seconds of real time, because playback
            // draws from its own thread.
            for (int i = 0; i < 100 && MjpegCamera.Screen.shown == null; i++) Thread.sleep(20);
            // Stopped before the assertions so the playback thread does not keep running if one
            // fails.
            preview.stopPlayback();
            // The server's request log is the failure message, showing what the app asked for when
            // no frame arrived.
            assertNotNull(camera.requests.toString(), MjpegCamera.Screen.shown);
            assertShowsTheCamera();
        }
    }

    @Test
    public void aTapOnThePreviewShowsTheCameraFullScreenUntilATapThere() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The camera record below is stored under this same device name.
        DeviceListTest.paired(app, "GARAGE-1234ABCD", "00:11:22:33:44:55", true);
        try (MjpegCamera camera = new MjpegCamera("videostream.cgi", "admin", "s3cret")) {
            camera.see(0xFF2266CC);
            // The home screen shows the camera of the device named in this static, so it is set to
            // the device the record belongs to.
            SecuRemote.home_screen_device_name = "GARAGE-1234ABCD";
            CamInfo cam = new CamInfo();
            cam.setCamstatus("on");
            cam.setCameraAddress("127.0.0.1");
            cam.setCameraPort(String.valueOf(camera.port()));
            cam.setCameraPath("videostream.cgi");
            cam.setCameraUserName("admin");
            cam.setCameraPassword("s3cret");
            // Writes the camera record straight into the database, skipping the settings screens
            // the first test walks through.
            CameraDBAdapter cams = new CameraDBAdapter(app).open();
            cams.insertCamSetting(cam, "GARAGE-1234ABCD");
            cams.close();
            MjpegCamera.Screen.shown = null;
            ActivityController<SecuRemote> home = Robolectric.buildActivity(SecuRemote.class).setup();
            MjpegView preview = home.get().findViewById(R.id.mjpegViewPreview);
            for (int i = 0; i < 100 && MjpegCamera.Screen.shown == null; i++) Thread.sleep(20);
            // performClick returns true only when a click listener ran, so this also checks the
            // preview has one.
            assertTrue(preview.performClick());
            Intent full = shadowOf(home.get()).getNextStartedActivity();
            assertEquals(CameraFullScreen.class.getName(), full.getComponent().getClassName());

            // the preview's surface goes with the home screen
            home.pause().stop();
            preview.stopPlayback();
            // Waits until no thread whose class name ends in $PlaybackThread is alive, so the
            // frame checked below cannot come from the preview's playback.
            while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getClass().getName().endsWith("$PlaybackThread")))
                Thread.sleep(10);
            // Cleared again so the frame checked next is the full screen's.
            MjpegCamera.Screen.shown = null;
            CameraFullScreen screen = Robolectric.buildActivity(CameraFullScreen.class, full).setup().get();
            for (int i = 0; i < 100 && MjpegCamera.Screen.shown == null; i++) Thread.sleep(20);
            assertNotNull(camera.requests.toString(), MjpegCamera.Screen.shown);
            assertShowsTheCamera();
            // A single touch-down ends the full screen at once.
            screen.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 160, 120, 0));
            assertTrue(screen.isFinishing());
        }
    }

    /** The screen shows the camera's picture (0xFF2266CC). */
    static void assertShowsTheCamera() {
        // Samples one pixel and accepts each channel within 7 of 0x22, 0x66 and 0xCC, so small
        // colour shifts in the streamed frames still pass; the pixel in hex is the failure
        // message.
        int c = MjpegCamera.Screen.shown.getPixel(160, 120);
        assertTrue(Integer.toHexString(c), Math.abs(Color.red(c) - 0x22) < 8 && Math.abs(Color.green(c) - 0x66) < 8
                && Math.abs(Color.blue(c) - 0xCC) < 8);
    }
}
