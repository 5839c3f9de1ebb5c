/*
 * Filters log output through one shared static threshold: each of the five level methods passes
 * its android.util.Log priority to log, which prints only when that priority reaches the current
 * level, and setLogLevel changes the threshold for every later call from any caller.
 */
package com.pelrivo.breakingpush.utils;

import android.util.Log;

/**
 * Writes to android.util.Log the messages at or above the log level (android.util.Log priorities,
 * INFO by default).
 */
public class PushLog {

    private static int logLevel = Log.INFO;

    /**
     * Log.VERBOSE lets all five methods print, while Log.ASSERT silences all of them, ERROR
     * included.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String message) {
        log(Log.VERBOSE, tag, message);
    }

    public static void d(String tag, String message) {
        log(Log.DEBUG, tag, message);
    }

    public static void i(String tag, String message) {
        log(Log.INFO, tag, message);
    }

    public static void w(String tag, String message) {
        log(Log.WARN, tag, message);
    }

    public static void e(String tag, String message) {
        log(Log.ERROR, tag, message);
    }

    private static void log(int priority, String tag, String message) {
        // With the default INFO (4), d at DEBUG (3) is dropped, while w at WARN (5) is printed.
        if (priority >= logLevel) {
            Log.println(priority, tag, message);
        }
    }
}
