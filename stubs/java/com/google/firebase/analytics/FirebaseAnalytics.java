// Stand-in for Firebase Analytics (com.google.firebase:firebase-analytics), not the real library:
// logged events are kept in memory; nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private final List<String> eventNames = new ArrayList<>();
    private final List<Bundle> eventParams = new ArrayList<>();

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new FirebaseAnalytics();
        return instance;
    }

    public synchronized void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params);
    }

    /** The names of the events logged so far, in order. */
    public synchronized List<String> getEventNames() {
        return new ArrayList<>(eventNames);
    }

    /** The parameters of the events logged so far, in order. */
    public synchronized List<Bundle> getEventParams() {
        return new ArrayList<>(eventParams);
    }
}
