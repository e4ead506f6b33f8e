/*
 * Writes debug and info lines to the Android log under one shared static tag, and only while a
 * static switch is on. The nested builder changes that switch and tag for every caller at once,
 * and each setter returns the builder so calls can chain.
 */
package com.taldavik.common.log;

import android.util.Log;

/**
 * Debug log to android.util.Log; LogConfigBuilder sets the switch and the tag.
 */
public class DebugLog {
    private static boolean logSwitch = true;
    private static String tag = "DebugLog";

    /**
     * With no args the format string is logged as is, so a literal percent sign in it is never
     * parsed; with args it goes through String.format.
     */
    public static void log(String format, Object... args) {
        if (logSwitch)
            Log.d(tag, args.length == 0 ? format : String.format(format, args));
    }

    public static void write(String format, Object... args) {
        if (logSwitch)
            Log.i(tag, args.length == 0 ? format : String.format(format, args));
    }

    /**
     * Each frame goes out as its own debug line prefixed with "at", as in a Java stack trace.
     */
    public static void logStack(StackTraceElement[] stack) {
        if (!logSwitch)
            return;
        for (StackTraceElement element : stack)
            Log.d(tag, "    at " + element);
    }

    public static class LogConfigBuilder {
        public LogConfigBuilder setLogSwitch(boolean on) {
            logSwitch = on;
            return this;
        }

        public LogConfigBuilder setTag(String t) {
            tag = t;
            return this;
        }

        /**
         * This setter and the three below it change no state and only return the builder.
         */
        public LogConfigBuilder setBorderSwitch(boolean on) {
            return this;
        }

        public LogConfigBuilder setStackDepth(int depth) {
            return this;
        }

        public LogConfigBuilder setConsoleSwitch(boolean on) {
            return this;
        }

        public LogConfigBuilder setLogHeadSwitch(boolean on) {
            return this;
        }
    }
}
