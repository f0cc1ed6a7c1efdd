/*
 * One Robolectric test of MainActivity starting with no server at the set port. After 3 seconds of
 * looper time the welcome page is replaced by the first control page. The failed connection shows
 * in a toast and in the title, and the shutter click is refused. A detector server is then started
 * and the status task, held in MainActivity's static field mar345ctl, is cancelled through
 * reflection. The test checks that no ping reaches the new server.
 */
package com.elnovia.mar345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void welcomeGivesWayToControlPagesAndNoServerMeansDisconnectedAndShutterRefused() throws Exception {
        // freePort closes its socket before returning, so nothing listens on this port.
        int port = Detector.freePort();     // nothing listens there
        Detector.prefs().edit().putString("hostname_key", "127.0.0.1").putString("port_key", "" + port).commit();

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ViewFlipper main = activity.findViewById(R.id.Flipper_main);
        assertEquals(R.id.welcome, main.getCurrentView().getId());

        // idleFor moves the main looper's clock forward by 3 seconds and runs everything due in
        // that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(R.id.page1, main.getCurrentView().getId());
        // The welcome view is removed from the layout, not just hidden.
        assertNull(activity.findViewById(R.id.welcome));

        String notConnected = "Not connected to " + port + " @ 127.0.0.1";
        assertTrue(Detector.waitFor(() -> ShadowToast.showedToast(notConnected)));
        assertEquals("mar345 - Disconnected", activity.getActionBar().getTitle());

        ToggleButton shutter = activity.findViewById(R.id.Shutter);
        shutter.performClick();
        assertFalse(shutter.isChecked());
        // The toast names the user "mar", and the click does not stay checked.
        assertTrue(ShadowToast.showedToast("Action ignored for user mar"));

        Detector detector = new Detector("345");    // a server comes up, but the status task is cancelled in its wait
        // The port is changed so that any later ping would go to the new server.
        Detector.prefs().edit().putString("port_key", "" + detector.port).commit();
        Field task = MainActivity.class.getDeclaredField("mar345ctl");
        task.setAccessible(true);
        ((Mar345ctl) task.get(null)).cancel(true);
        // Long enough for a ping to reach the server log if the cancelled task still sent one.
        Thread.sleep(1500);
        assertFalse(detector.received("GET /ping"));
        detector.stop();
    }
}
