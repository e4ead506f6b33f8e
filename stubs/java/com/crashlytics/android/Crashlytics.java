// Stand-in for Crashlytics (com.crashlytics.sdk.android:crashlytics), not the real library: log
// lines are kept in memory; nothing is sent.
package com.crashlytics.android;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics {
    private static final List<String> logs = new ArrayList<>();

    public static synchronized void log(String msg) {
        logs.add(msg);
    }

    /** The lines logged so far, in order. */
    public static synchronized List<String> getLogs() {
        return new ArrayList<>(logs);
    }
}
