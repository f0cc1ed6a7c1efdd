/*
 * Robolectric tests of push registration and push messages, run against a detector server with an
 * admin login started before each test. launch builds MainActivity and waits for GET /type; after
 * that the tests look for /cmd/fcm/add or /cmd/fcm/del with the token. register runs
 * RegistrationIntentService's handler on the test thread. message hands a RemoteMessage to
 * MyFcmMessagingService and runs the looper briefly. A message in front shows an alert. With the
 * activity stopped it becomes notification 34543, or is dropped while notifications_push is off.
 */
package com.elnovia.mar345;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

/** Push registration reaching the detector, and the delivery of push messages */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private Detector detector;
    private ActivityController<MainActivity> controller;

    @Before
    public void startDetector() throws Exception {
        detector = new Detector("345");
        detector.pointAppHere("admin", "mar345");
    }

    @After
    public void stop() throws Exception {
        if (controller != null)
            controller.pause().stop().destroy();
        detector.stop();
    }

    private void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(Detector.waitFor(() -> detector.received("GET /type")));
    }

    private void register(boolean on) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RegistrationIntentService.class)
                .putExtra("register", on).putExtra("tokenRefreshed", false);
        // Calling onHandleIntent directly runs registration synchronously, so its result can be
        // checked on the next line.
        Robolectric.buildService(RegistrationIntentService.class, intent).create().get().onHandleIntent(intent);
    }

    private void message(Map<String, String> data, RemoteMessage.Notification notification) {
        Robolectric.buildService(MyFcmMessagingService.class).create().get()
                .onMessageReceived(new RemoteMessage("mar345", data, notification));
        // A condition that is always true runs the main looper for one 20 ms step, so work posted
        // by the service gets to run.
        Detector.waitFor(() -> true);
    }

    private NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void pushOnRegistersTheTokenWithTheDetector() {
        Detector.prefs().edit().putBoolean("notifications_push", true).commit();
        register(true);
        String token = FirebaseInstanceId.getInstance().getToken();
        // Registration stores the current token under REG_ID.
        assertEquals(token, Detector.prefs().getString(FcmSharedPreferences.REG_ID, ""));

        launch();
        // With push on, start-up adds the token to the detector and does not delete it.
        assertTrue(Detector.waitFor(() -> detector.received("GET /cmd/fcm/add/" + token)));
        assertFalse(detector.received("GET /cmd/fcm/del"));
        // Start-up also starts the registration service with register set to true.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("register", false));
    }

    @Test
    public void pushOffDeletesTheTokenFromTheDetector() {
        // notifications_push is left unset here, and start-up sends a delete for the registered
        // token.
        register(true);
        String token = FirebaseInstanceId.getInstance().getToken();
        FcmSharedPreferences.getId();                   // handed on already

        launch();
        assertTrue(Detector.waitFor(() -> detector.received("GET /cmd/fcm/del/" + token)));
        assertFalse(detector.received("GET /cmd/fcm/add"));
    }

    @Test
    public void refreshedTokenIsHandedOn() {
        FcmSharedPreferences.getId();
        // Running the instance-ID service once makes the app hand the current token on again, so
        // start-up adds it.
        Robolectric.buildService(MyFcmInstanceIDService.class).create().startCommand(0, 1);
        launch();
        assertTrue(Detector.waitFor(() -> detector.received("GET /cmd/fcm/add/" + FirebaseInstanceId.getInstance().getToken())));
    }

    @Test
    public void pushSwitchInSettingsStartsRegistrationAfterGarbageCollection() {
        launch();
        // Services started by launch are cleared, so only those started by the preference changes
        // are seen.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // SharedPreferences keeps its change listeners only by weak reference. A collection here
        // checks that the listener is still reachable.
        System.gc();
        for (boolean on : new boolean[] {true, false}) {
            Detector.prefs().edit().putBoolean("notifications_push", on).commit();
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(RegistrationIntentService.class.getName(), started.getComponent().getClassName());
            // The default is the opposite value, so a missing extra fails the check.
            assertEquals(on, started.getBooleanExtra("register", !on));
        }
    }

    @Test
    public void messageInFrontShowsTheAlert() {
        Detector.prefs().edit().putBoolean("notifications_push", true).commit();
        launch();
        // The title and body come from the data map, and there is no notification payload.
        message(Map.of("title", "Collection", "body", "Frame 12 done"), null);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Collection", shadowOf(alert).getTitle().toString());
        assertEquals("Frame 12 done", shadowOf(alert).getMessage().toString());
        alert.dismiss();            // an open dialog keeps Robolectric's frames running
        // A message shown as an alert in front posts no notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
    }

    @Test
    public void messageInBackgroundIsANotification() {
        Detector.prefs().edit().putBoolean("notifications_push", true).commit();
        launch();
        // Stopping the activity puts the app in the background for the message.
        controller.pause().stop();
        message(Map.of(), new RemoteMessage.Notification("Shutter", "Shutter is open"));

        Notification n = shadowOf(notifications()).getNotification(34543);
        assertEquals("Shutter", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Shutter is open", n.extras.getString(Notification.EXTRA_TEXT));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        // Brings the activity back to resumed before @After pauses and destroys it.
        controller.start().resume();
    }

    @Test
    public void messagesAreDroppedWithPushOffAndGetFallbackTextWithoutTitleAndBody() {
        launch();
        controller.pause().stop();
        message(Map.of(), new RemoteMessage.Notification("Shutter", "Shutter is open"));
        // With push still off, the message leaves no notification.
        assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
        Detector.prefs().edit().putBoolean("notifications_push", true).commit();
        // With no title and no body, the notification falls back to a default title and text.
        message(Map.of("event", "shutter"), null);

        Notification n = shadowOf(notifications()).getNotification(34543);
        assertEquals("mar345 Alert", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Unknown event", n.extras.getString(Notification.EXTRA_TEXT));
        controller.start().resume();
    }
}
