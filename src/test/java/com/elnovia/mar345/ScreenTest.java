/*
 * Robolectric checks of MainActivity's screen with the connection settings aimed at a loopback
 * port where no detector is expected to answer. pointAtNothing stores that host and port before
 * every test, and launch builds the activity and waits until the flipper shows the control page.
 * Each test then works through views, menu clicks, touch events or stored preferences, and waits
 * with Detector.waitFor where the app updates the screen later. The toast shadow gives toasts a
 * message view, so the about test can read the colour the app sets on it.
 */
package com.elnovia.mar345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.Entry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

/** About, chart, pages, background and user roles, with no detector answering */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ScreenTest.ShadowToastWithView.class)
public class ScreenTest {

    /** The host's part: a device with targetSdk 28 gives a toast's text view, Robolectric's toast has none */
    @Implements(Toast.class)
    public static class ShadowToastWithView extends ShadowToast {
        /**
         * Built on the first getView call and then reused, so every later call for the same toast
         * returns the same layout and the colour set on it.
         */
        private View view;

        @Implementation
        protected View getView() {
            if (view == null) {
                LinearLayout layout = new LinearLayout(RuntimeEnvironment.getApplication());
                TextView message = new TextView(RuntimeEnvironment.getApplication());
                // The id android.R.id.message is what lets the about test find this view.
                message.setId(android.R.id.message);
                layout.addView(message);
                view = layout;
            }
            return view;
        }
    }

    @Before
    public void pointAtNothing() {
        // Runs before every test, so each launch starts from the loopback host and a port taken
        // from Detector.freePort().
        Detector.prefs().edit().putString("hostname_key", "127.0.0.1").putString("port_key", "" + Detector.freePort()).commit();
    }

    private MainActivity launch() {
        // setup() takes the activity through create, start and resume, so its views exist when the
        // flipper is checked.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewFlipper main = activity.findViewById(R.id.Flipper_main);
        // The assertion fails if waitFor gives false, meaning the control page never came up.
        assertTrue(Detector.waitFor(() -> main.getCurrentView().getId() == R.id.page1));    // the control pages show
        return activity;
    }

    private String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.ptitle)).getText().toString();
    }

    @Test
    public void aboutShowsVersionNameAndCode() {
        MainActivity activity = launch();
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals("mar345 version name: 1.0\nmar345 version code: 1", ShadowToast.getTextOfLatestToast());
        TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        // The colour is read back from the message view the shadow supplied, so it holds only what
        // the app set on that view.
        assertEquals(Color.parseColor("#a12312"), message.getCurrentTextColor());
    }

    @Test
    public void seekBarsSetTheLabelsAndATapCentresOnTheNearestReading() throws Exception {
        MainActivity activity = launch();
        ((SeekBar) activity.findViewById(R.id.seekBar1)).setProgress(19);
        assertEquals("20", ((TextView) activity.findViewById(R.id.tvXMax)).getText().toString());
        assertEquals("100", ((TextView) activity.findViewById(R.id.tvYMax)).getText().toString());

        // Thread.sleep takes real time, so this loop adds about 1.2 s to the test.
        for (int i = 0; i < 4; i++) {      // readings 0.3 s apart, as the status task gives them
            Mar345status.setXray(10 + i);
            activity.mar345Progress("SHOW");
            Thread.sleep(300);
        }
        LineChart chart = activity.findViewById(R.id.ic_chart);
        chart.setVisibleXRangeMaximum(0.5f);     // zoomed in: the window shows the last 0.5 s
        Entry third = chart.getData().getDataSetByIndex(0).getEntryForIndex(2);
        // For example, with readings near 0, 0.3, 0.6 and 0.9 s the window starts at 0.4 and the
        // third reading sits 0.2 / 0.5 = 0.4 of the width from the left.
        float x = (third.getX() - chart.getLowestVisibleX()) / 0.5f * chart.getWidth();
        long now = SystemClock.uptimeMillis();  // a tap on the third reading centres the window on it
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 10, 0));
        // In the same example the tap maps back to 0.6 and selects the third reading. Centring it
        // gives a left edge of 0.6 - 0.25 = 0.35, which is below the limit 0.9 - 0.5 = 0.4 and so
        // is kept.
        assertEquals(third.getX() - 0.25f, chart.getLowestVisibleX(), 0.001f);
    }

    @Test
    public void swipesAndFlingsMoveBetweenThePages() {
        // The page list below expects Web camera and Image, so their settings are stored before
        // launch.
        Detector.prefs().edit().putString("webcam_host_key", "127.0.0.1").putBoolean("image_key", true).commit();
        MainActivity activity = launch();
        View left = activity.findViewById(R.id.swipeLeft);
        View right = activity.findViewById(R.id.swipeRight);
        String[] pages = {"Web camera", "Image", "Collect", "Goniometer"};
        for (String page : pages) {
            // Each click moves one page to the right. The title changes later, so the test waits
            // for it instead of reading it at once.
            right.performClick();
            assertTrue(page, Detector.waitFor(() -> title(activity).equals(page)));
        }
        left.performClick();
        assertTrue(Detector.waitFor(() -> title(activity).equals("Collect")));

        // The finger moves 200 px to the right in 40 ms, about 5000 px/s, which takes the flipper
        // back one page, from Collect to Image.
        long now = SystemClock.uptimeMillis();          // a fling to the right goes back
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 150, 300, 0));
        activity.onTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 250, 300, 0));
        assertTrue(Detector.waitFor(() -> title(activity).equals("Image")));
    }

    @Test
    public void backgroundFollowsTheChoice() {
        // The choice is stored before launch. The check after it expects value 4 to give the
        // leather picture and to set USE_BITMAP.
        Detector.prefs().edit().putString("bkg_key", "4").commit();
        MainActivity activity = launch();
        View page = activity.findViewById(R.id.page1);
        assertEquals(R.drawable.bg_leather, shadowOf(page.getBackground()).getCreatedFromResId());
        assertTrue(Detector.prefs().getBoolean("USE_BITMAP", false));

        Detector.prefs().edit().putString("bkg_key", "1").commit();     // a colour: no picture
        // Asks for a layout pass; the test then waits until the app clears USE_BITMAP for the
        // colour choice.
        page.requestLayout();
        Detector.waitFor(() -> !Detector.prefs().getBoolean("USE_BITMAP", true));
        // Both reads default to true, so a missing key fails the test the same way as a flag that
        // stays set.
        assertFalse(Detector.prefs().getBoolean("USE_BITMAP", true));
    }

    @Test
    public void userNamesMapToRoles() {
        MainActivity activity = launch();
        // Administrator maps to admin, Standard and mar map to mar345, and guest, the case that
        // matches neither, maps to none. c[0] names the case in a failure message.
        String[][] cases = {{"Administrator", "admin"}, {"Standard", "mar345"}, {"mar", "mar345"}, {"guest", "none"}};
        for (String[] c : cases) {
            // Each case stores a different password, so getPass must follow the latest stored
            // value and not one read earlier.
            Detector.prefs().edit().putString("user_key", c[0]).putString("password_key", "pw " + c[0]).commit();
            assertEquals(c[0], c[1], Rest.getUser());
            assertEquals("pw " + c[0], Rest.getPass());
        }
    }
}
