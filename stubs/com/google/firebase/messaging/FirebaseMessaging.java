/*
 * The tasks returned here are already complete, unlike Firebase's, which finish only after
 * reaching its servers.
 */
package com.google.firebase.messaging;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Firebase Cloud Messaging, which needs Google Play services and Firebase's servers.
 * It keeps the set of subscribed topics and writes it to the log (tag "FirebaseMessaging") after
 * each change. A topic that is empty or has a character outside [a-zA-Z0-9-_.~%] fails the task.
 */
public class FirebaseMessaging {

    private static final String TAG = "FirebaseMessaging";
    private static FirebaseMessaging instance;

    private final Set<String> topics = new TreeSet<>();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        return change(topic, true);
    }

    public Task<Void> unsubscribeFromTopic(String topic) {
        return change(topic, false);
    }

    private synchronized Task<Void> change(String topic, boolean subscribe) {
        if (topic == null || !topic.matches("[a-zA-Z0-9-_.~%]+")) {
            return Tasks.forException(new IllegalArgumentException("Invalid topic name: " + topic));
        }
        if (subscribe) {
            topics.add(topic);
        } else {
            topics.remove(topic);
        }
        Log.d(TAG, "topics " + topics);
        return Tasks.forResult(null);
    }
}
