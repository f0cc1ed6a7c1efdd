package com.elnovia.mar345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.preference.PreferenceActivity;
import android.widget.ToggleButton;

import eu.hansolo.enzo.Lcd;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The Settings menu against the detector's stand-in */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Set only by launch, and stop dereferences it, so every test must call launch before it ends.
     */
    private Detector detector;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void launch(String password) throws Exception {
        detector = new Detector("345");
        detector.pointAppHere("admin", password);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void stop() throws Exception {
        controller.pause().stop().destroy();
        detector.stop();
    }

    @Test
    public void settingsShowEveryPreferenceAndApplyOnReturn() throws Exception {
        launch("mar345");
        assertTrue(Detector.waitFor(() -> ((Lcd) activity.findViewById(R.id.Stsdist)).getValue() == 150f));
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        // The main activity is paused and stopped as it would be when the settings screen covers
        // it.
        controller.pause().stop();
        ActivityController<SettingsActivity> settingsScreen = Robolectric.buildActivity(SettingsActivity.class, settings).setup();
        PreferenceActivity screen = settingsScreen.get();
        for (String key : new String[] {"hostname_key", "port_key", "user_key", "password_key", "interval_key", "dist_key",
                "bkg_key", "image_key", "notifications_push", "notifications_vibrate", "webcam_host_key", "webcam_port_key",
                "webcam_x_key", "webcam_y_key"})
            assertNotNull(key, screen.findPreference(key));

        // the user changes the step and vibrate, then comes back (the list's scroll bars keep Robolectric's frames
        // running while it shows)
        Detector.prefs().edit().putString("dist_key", "25").putBoolean("notifications_vibrate", true).commit();
        // The settings screen closes first and the main activity then starts and resumes, the same
        // order as returning with Back.
        settingsScreen.pause().stop().destroy();
        controller.start().resume();
        ((ToggleButton) activity.findViewById(R.id.Distpos)).performClick();

        // With the step set to 25 and the distance at 150, the toggle asks for 150 + 25 = 175.0.
        assertTrue(detector.received("GET /cmd/move/distance/175.0"));
        assertTrue(Detector.waitFor(() -> ((Lcd) activity.findViewById(R.id.Stsdist)).getValue() == 175f));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // notifications_vibrate was turned on, and the test expects a 50 ms vibration after the
        // move.
        assertEquals(50, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void passwordCorrectedInSettingsLogsInAndStartsStatus() throws Exception {
        launch("wrong");
        assertTrue(Detector.waitFor(() -> "mar345 - Wrong user/password".equals(activity.getActionBar().getTitle())));
        // Only the stored password changes, with no relaunch, so the app itself must notice the
        // new value, log in and start its status updates.
        Detector.prefs().edit().putString("password_key", "mar345").commit();

        assertTrue(Detector.waitFor(() -> "mar345 - Administrator".equals(activity.getActionBar().getTitle())));
        assertTrue(Detector.waitFor(() -> ((Lcd) activity.findViewById(R.id.Stsdist)).getValue() == 150f));
    }
}
