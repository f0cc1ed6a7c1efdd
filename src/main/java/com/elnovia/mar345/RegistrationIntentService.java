/*
 * Runs registration or unregistration for FCM on the IntentService worker thread, one intent at a
 * time. The boolean extra "register" chooses the path. When false, the stored REG_ID and OLD_ID
 * are cleared and the old token goes to FcmSharedPreferences.delId. When true, the stored token is
 * reused, or a new one is fetched from FirebaseInstanceId. That token is saved along with
 * REG_SUCCESS, passed to FcmSharedPreferences.addId, and followed by topic subscriptions. Every
 * run ends with a local REGISTRATION_COMPLETE broadcast whose "prefix" extra tells listeners
 * whether the token was fresh or old.
 */
package com.elnovia.mar345;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;

public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    /**
     * Subscribed to in this order on every registration; the token plays no part in the
     * subscription.
     */
    private static final String[] TOPICS = {"global", "mar345"};
    /**
     * Assigned at the start of each onHandleIntent before any read or write.
     */
    SharedPreferences sPref;

    public RegistrationIntentService() {
        // IntentService uses this name for its worker thread.
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        sPref = PreferenceManager.getDefaultSharedPreferences(this);
        Intent newIntent = new Intent(FcmSharedPreferences.REGISTRATION_COMPLETE);

        // Stays empty on the unregister path. It also stays empty when an exception occurs before
        // either token branch sets it.
        newIntent.putExtra("prefix", "");
        // An empty default means no token is stored yet, which forces a fetch on the register
        // path.
        String oldToken = sPref.getString(FcmSharedPreferences.REG_ID, "");
        Log.i(TAG, "onHandleIntent::Token: " + oldToken);

        try {
            FirebaseInstanceId instanceID = FirebaseInstanceId.getInstance();
            Log.i(TAG, "onHandleIntent::Fid: " + instanceID);

            // A missing "register" extra reads as false and unregisters. An intent with no extras
            // at all makes getExtras() return null, so the resulting exception lands in the catch
            // below.
            boolean registering = intent.getExtras().getBoolean("register");
            if (! registering) {
                // Both IDs are cleared before delId runs, so they stay empty even if that call
                // throws.
                sPref.edit().putString(FcmSharedPreferences.REG_ID,"").apply();
                sPref.edit().putString(FcmSharedPreferences.OLD_ID,"").apply();
                unregisterFromServer(oldToken);
            }
            else {
                String refreshingToken = oldToken;
                // A missing "tokenRefreshed" extra reads as false, so the stored token is reused
                // unless none exists.
                if (intent.getExtras().getBoolean("tokenRefreshed") || oldToken.equals("")) {
                    // Fetch a fresh token when asked to or when none is stored yet
                    refreshingToken = instanceID.getToken();
                    newIntent.putExtra("prefix", "Fresh Token:\n");
                } else {
                    newIntent.putExtra("prefix", "Old Token:\n");
                }
                Log.i(TAG, "\nFCM Token: " + refreshingToken);
                Log.i(TAG, "\nFCM ID   : " + instanceID);


                // Save the FCM InstanceID 'token' to SharedPreferences
                sPref.edit().putString(FcmSharedPreferences.REG_ID, refreshingToken).apply();
                // Set true before registering and subscribing. If either step throws, the catch
                // resets it to false, though REG_ID keeps the token just saved.
                sPref.edit().putBoolean(FcmSharedPreferences.REG_SUCCESS, true).apply();

                // Register the token
                registerWithServer(refreshingToken, instanceID);

                // Subscribe to topic channels
                subscribeTopics(refreshingToken);
            }

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sPref.edit().putBoolean(FcmSharedPreferences.REG_SUCCESS, false).apply();
        }

        // Sent on every path, including unregister and failure, so listeners always get a
        // completion event.
        LocalBroadcastManager.getInstance(this).sendBroadcast(newIntent);
        Log.i(TAG, "onHandleIntent::Token: completed");
    }

    /**
     * Adds the token to FcmSharedPreferences.
     *
     * @param token The new token.
     */
    private void registerWithServer(String token, FirebaseInstanceId instanceID) {
        Log.d(TAG, "registerWithServer Token: " + token);
        Log.d(TAG, "registerWithServer ID:    " + instanceID);

        FcmSharedPreferences.addId(token);
    }


    /**
     * Removes the token from FcmSharedPreferences.
     *
     * @param token The old token.
     */
    private void unregisterFromServer(String token) {
        Log.d(TAG, "unregisterFromServer Token: " + token);

        FcmSharedPreferences.delId(token);
    }

    /**
     * Subscribe to each topic in the TOPICS constant.
     *
     * @param token FCM token
     */
    private void subscribeTopics(String token) throws IOException {
        for (String topic : TOPICS) {
            // The subscription completes asynchronously, so a failed subscription does not reach
            // the catch in onHandleIntent.
            FirebaseMessaging pubSub = FirebaseMessaging.getInstance();
            pubSub.subscribeToTopic(topic);
        }
    }


}
