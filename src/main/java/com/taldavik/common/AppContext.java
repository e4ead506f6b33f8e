package com.taldavik.common;

import android.content.Context;

/**
 * Holds the application Context, set once by the Application at start, and the debug flag.
 */
public class AppContext {
    private static Context context;
    private static boolean debug;

    public static void setContext(Context c) {
        context = c;
    }

    public static Context getContext() {
        return context;
    }

    public static void setDebug(boolean b) {
        debug = b;
    }

    public static boolean isDebug() {
        return debug;
    }
}
