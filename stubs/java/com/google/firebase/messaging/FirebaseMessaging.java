// Stand-in for Firebase's FirebaseMessaging (Google's push service is not rebuilt here): keeps the
// topics the device subscribed to.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new ConcurrentSkipListSet<>();

    public static FirebaseMessaging getInstance() { return instance; }

    /**
     * Only recorded; nothing is sent to Firebase.
     */
    public void subscribeToTopic(String topic) { topics.add(topic); }
}
