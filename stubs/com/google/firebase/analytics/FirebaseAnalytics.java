/*
 * Stand-in for Firebase Analytics (not served in a form that runs on the JVM): each event and
 * its parameters go to logcat under the tag "FA".
 */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        // Only writes the event to logcat under the tag FA; the real logEvent queues the event for
        // upload to Firebase Analytics.
        Log.i("FA", "Logging event: " + name + ", params: " + params);
    }
}
