/*
 * Turns each incoming FCM message into a title and body, taking them from the data payload when it
 * has entries and from the notification payload otherwise, and substituting default texts when
 * either is empty. sendNotification then checks two default shared preferences. Nothing is shown
 * unless "notifications_push" is true. When "Foreground" is true, the text goes out as an
 * in-process local broadcast. Otherwise a system notification that opens MainActivity is posted. A
 * static counter is shared across calls and sets the notification number.
 */
package com.elnovia.mar345;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONObject;

public class MyFcmMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFcmMessagingService";

    /**
     * Reassigned on every sendNotification call, so it only ever holds the most recently fetched
     * preferences handle.
     */
    private SharedPreferences sPref = null;
    /**
     * Shared by every instance in the process and never reset. It starts at 1 and is incremented
     * only after a system notification is posted, not on the foreground broadcast or the disabled
     * path.
     */
    private static int notificationID = 1;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Kept only for the log line below; the sender does not affect what is shown.
        String from = remoteMessage.getFrom();
        String notificationBody = "";
        String notificationTitle = "";

        Log.d(TAG, "From: " + remoteMessage.getFrom());
        // Data payload takes precedence over the notification payload
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            Log.d(TAG, "Message Data size " + remoteMessage.getData().size() + " >>> " + remoteMessage.getData().values());

            // A failed conversion returns without showing anything, unlike an empty payload, which
            // still falls through to the default texts.
            try {
                Map<String, String> mData = remoteMessage.getData();
                // A missing "body" or "title" reads as empty and gets the fallback text below.
                JSONObject object = new JSONObject(mData);
                notificationBody = object.optString("body");
                notificationTitle = object.optString("title");

                Log.d(TAG, "Message Data Body  >>> " + notificationBody);
            } catch (Exception e) {
                Log.d(TAG, "ERROR in converting JSON " + remoteMessage.getNotification());
                return;
            }
        } else if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body  >>> " + remoteMessage.getNotification().getBody());
            notificationBody = remoteMessage.getNotification().getBody();
            notificationTitle = remoteMessage.getNotification().getTitle();
        }

        // The notification payload's getTitle and getBody can be null, so both null and empty are
        // checked.
        if (notificationTitle == null || notificationTitle.length() == 0) {
            notificationTitle = "mar345 Alert";
        }
        if (notificationBody == null || notificationBody.length() == 0) {
            notificationBody = "Unknown event";
        }

        Log.d(TAG, "From:    " + from);
        Log.d(TAG, "Title:   " + notificationTitle);
        Log.d(TAG, "Message: " + notificationBody);
        sendNotification(notificationTitle, notificationBody);
    }


    /**
     * Broadcasts the received FCM message locally when the app is in the foreground,
     * otherwise shows it as a notification.
     *
     * @param title FCM message title received.
     * @param body FCM message body received.
     */
    private void sendNotification(String title, final String body) {

        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults to false, so a user who never set this preference receives nothing at all.
        boolean push_notifications = sPref.getBoolean("notifications_push", false);
        if (!push_notifications) {
            Log.d(TAG, "Notifications push is not selected");
            return;
        }

        // Defaults to true, so with no stored value messages are rebroadcast locally instead of
        // posted to the status bar.
        boolean inForeground = sPref.getBoolean("Foreground", true);
        if (inForeground) {
            Log.d(TAG, "FCM received message in FOREGROUND");

            // Only receivers registered in this process through LocalBroadcastManager for action
            // "update-message" see this. They read the "title" and "body" extras.
            Intent intent2 = new Intent("update-message");
            intent2.putExtra("title", title);
            intent2.putExtra("body", body);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent2);

            return;
        }


        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it are finished, and the
        // intent is delivered to the existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("notificationID", notificationID);
        // FLAG_ONE_SHOT lets this pending intent fire only once. A tap launches MainActivity with
        // the counter value as the "notificationID" extra.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The vibrate array alternates off and on durations in milliseconds: wait 100, vibrate
        // 250, wait 100, vibrate 500. As a group summary with alert-once set, repeated updates may
        // stay silent.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_mar)
                .setContentTitle(title)
                .setNumber(notificationID)
                .setContentText(body)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)

                .setVibrate(new long[] { 100, 250, 100, 500})
                .setWhen(System.currentTimeMillis())
                .setShowWhen(true)
                .setGroup("mar345Alert")
                .setGroupSummary(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent);

        notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(this.getResources(),
                R.drawable.ic_notification));
        notificationBuilder.setSmallIcon(R.drawable.ic_mar);


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Log.d(TAG, "!!! Notification arrived: " + body);

        notificationManager.notify(34543, notificationBuilder.build()); // fixed ID, so a new alert replaces the previous one
        // Since the notify ID stays fixed, only the badge number changes: the third posted alert
        // shows 3, and the counter then becomes 4.
        notificationID++;
    }
}
