/*
 * Each call here only writes one log line, unlike Firebase Analytics, which records events for
 * upload to Firebase.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeSet;

/**
 * Stand-in for Firebase Analytics, which needs Google Play services and Firebase's servers. It
 * holds only the members this library and its example call, and writes each call to the log
 * (tag "FirebaseAnalytics") with its name and values, as the service would receive them.
 */
public class FirebaseAnalytics {

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    public static class Event {
        public static final String VIEW_ITEM = "view_item";
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setCurrentScreen(Activity activity, String screenName, String screenClassOverride) {
        Log.d(TAG, "setCurrentScreen " + screenName + " " + screenClassOverride);
    }

    public void setUserProperty(String name, String value) {
        Log.d(TAG, "setUserProperty " + name + "=" + value);
    }

    /** Params are written in key order; strings are quoted, numbers are not. */
    public void logEvent(String name, Bundle params) {
        StringBuilder line = new StringBuilder("logEvent " + name);
        for (String key : new TreeSet<>(params.keySet())) {
            Object value = params.get(key);
            line.append(' ').append(key).append('=')
                    .append(value instanceof String ? "\"" + value + "\"" : value);
        }
        Log.d(TAG, line.toString());
    }
}
