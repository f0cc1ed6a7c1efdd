/*
 * Robolectric tests of the pages reached by swiping right: the webcam page and the detector image
 * page. launch starts a detector server, logs in, and sets image_key and the webcam host and port.
 * It builds the activity, waits for the first GET /stat when logged in as admin, then swipes right
 * once. A webcam host of "none" leaves out the webcam page, so the image page comes first. The
 * methods run in name order, so the guest test comes last.
 */
package com.elnovia.mar345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

/** The webcam and detector-image pages. A refused login leaves its status thread trying again: that test comes last */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PicturesTest {
    private Detector detector;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /** webcam: "none", "stand-in" or "absent" (nothing listens) */
    private void launch(String user, String webcam, boolean image) throws Exception {
        detector = new Detector("345");
        detector.pointAppHere(user, "mar345");
        // Only the mode that names the detector server's webcam gets a port with a stream behind
        // it. Every other mode gets a free port with nothing listening.
        int webcamPort = webcam.equals("stand-in") ? detector.webcamPort : Detector.freePort();
        Detector.prefs().edit().putBoolean("image_key", image).putString("webcam_port_key", "" + webcamPort)
                .putString("webcam_host_key", webcam.equals("none") ? "none" : "127.0.0.1").commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // For users other than admin the condition holds at once, since their login gets no
        // status.
        assertTrue(Detector.waitFor(() -> detector.received("GET /stat") || !user.equals("admin")));
        activity.findViewById(R.id.swipeRight).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        detector.stop();
    }

    @Test
    public void imagePageShowsAndSavesTheDetectorImage() throws Exception {
        launch("admin", "none", true);
        assertTrue(Detector.waitFor(() -> text(R.id.ptitle).equals("Image")      // no webcam page
                && Mar345status.getImageNumber() == 1));                            // the status has given the number
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));             // the loader's first run asks for the image
        assertTrue(Detector.waitFor(Mar345status::hasJpeg));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));             // the next shows it and asks for its name
        ImageView view = activity.findViewById(R.id.image_view);
        // A real decoded image is shown, 256 pixels wide, rather than the placeholder.
        assertTrue(view.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 256);
        assertTrue(Detector.waitFor(() -> detector.received("GET /img/name")));
        assertTrue(detector.received("GET /img/jpg"));
        // The image is saved in the app's files directory under a name built from the root and the
        // image number.
        assertTrue(new File(RuntimeEnvironment.getApplication().getFilesDir(), "xtal_00001.jpg").length() > 0);
    }

    private long imageRequests() throws Exception {
        Thread.sleep(1500);         // requests already sent reach the server's log
        // A synchronised list has to be locked by hand while it is streamed.
        synchronized (detector.log) {
            return detector.log.stream().filter(line -> line.startsWith("GET /img")).count();
        }
    }

    @Test
    public void imageRequestsDoNotMultiplyAndStopWhilePaused() throws Exception {
        launch("admin", "none", true);
        assertTrue(Detector.waitFor(() -> text(R.id.ptitle).equals("Image")));
        activity.findViewById(R.id.swipeRight).performClick();     // away and back within the loader's 5 s
        assertTrue(Detector.waitFor(() -> text(R.id.ptitle).equals("Collect")));
        activity.findViewById(R.id.swipeLeft).performClick();
        assertTrue(Detector.waitFor(() -> text(R.id.ptitle).equals("Image")));
        long before = imageRequests();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        // One loader run in 5 seconds adds exactly one request, so coming back to the page did not
        // start a second loader.
        assertEquals(before + 1, imageRequests());

        // While paused, 10 seconds of looper time bring no request. After resuming, the next 5
        // seconds bring one.
        controller.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(before + 1, imageRequests());
        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(before + 2, imageRequests());
    }

    @Test
    public void webcamPageIsRefusedWithoutAStream() throws Exception {
        launch("admin", "absent", false);
        // The URL is built the same way the page builds its message.
        String url = "http://127.0.0.1:" + Detector.prefs().getString("webcam_port_key", "");
        assertTrue(Detector.waitFor(() -> text(R.id.webcam_msg).equals("NOT connected @ " + url)
                && !Webcam.isConnected()));
        // A refused connection never starts playback.
        assertFalse(((MjpegView) activity.findViewById(R.id.webcam)).isStreaming());
    }

    @Test
    public void webcamPagePlaysTheStream() throws Exception {
        launch("admin", "stand-in", false);
        // With a webcam host set, the first page after the swipe is the webcam page.
        assertTrue(Detector.waitFor(() -> text(R.id.ptitle).equals("Web camera")));
        MjpegView webcam = activity.findViewById(R.id.webcam);
        // hasStarted turns true once a decoded frame has been posted to the view.
        assertTrue(Detector.waitFor(() -> MjpegView.hasStarted() && webcam.isStreaming()));
        assertEquals("Connected @ http://127.0.0.1:" + detector.webcamPort, text(R.id.webcam_msg));

        activity.findViewById(R.id.swipeRight).performClick();     // leaving the page stops playback
        assertTrue(Detector.waitFor(() -> text(R.id.ptitle).equals("Collect") && !webcam.isStreaming()));
    }

    @Test
    public void zImageIsNotFetchedBeforeLogin() throws Exception {
        launch("guest", "none", true);
        assertTrue(Detector.waitFor(() -> text(R.id.ptitle).equals("Image")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));            // two runs of the loader
        // waitFor gives up only after 15 seconds, so this assertion takes that long.
        assertFalse(Detector.waitFor(() -> detector.received("GET /img")));
        assertEquals(48, ((ImageView) activity.findViewById(R.id.image_view)).getDrawable().getIntrinsicWidth());   // the placeholder
    }
}
