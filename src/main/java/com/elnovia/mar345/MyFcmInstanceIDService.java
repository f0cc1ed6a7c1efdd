package com.elnovia.mar345;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class MyFcmInstanceIDService extends FirebaseInstanceIdService {

    static final String TAG = "MyFcmIIDService";

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        // The token may be null if one is not yet available, so the log line can show "null".
        Log.d(TAG, "Refreshed token: " + refreshedToken);

        // Runs on every token refresh, so whatever is here must cope with repeated calls.
        sendRegistrationToServer(refreshedToken);
    }

    /**
     * Adds the new token to FcmSharedPreferences, which hands it to the server on connecting.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        FcmSharedPreferences.addId(token);
    }
}
