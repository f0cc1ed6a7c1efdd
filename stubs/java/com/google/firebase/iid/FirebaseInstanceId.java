// Stand-in for Firebase's instance id (Google's push service is not rebuilt here): makes one random
// token on the device and keeps it for the process.
package com.google.firebase.iid;

import java.security.SecureRandom;
import java.util.Base64;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() { return instance; }

    public synchronized String getToken() {
        // Never null here; Firebase returns null until a token exists.
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        }
        return token;
    }
}
