// Stand-in for firebase-messaging's FirebaseMessaging (the real one needs a configured FirebaseApp
// and talks to Google's servers, neither of which this host has): topic subscriptions are kept here.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9-_.~%]{1,900}");
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    /** Topics this app instance is subscribed to. */
    public final Set<String> topics = new CopyOnWriteArraySet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        if (topic == null || !TOPIC_NAME.matcher(topic).matches())
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        topics.add(topic);
        return Tasks.forResult(null);
    }
}
