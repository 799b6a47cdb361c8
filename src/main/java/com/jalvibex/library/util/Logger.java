/*
 * Wraps android.util.Log behind one on/off switch shared by every caller.
 */
package com.jalvibex.library.util;

import android.util.Log;

/**
 * The SDK's log; silent while enabled is false.
 */
public class Logger {
    /**
     * Volatile, so a change made on one thread is seen by logging calls on other threads without
     * locking.
     */
    public static volatile boolean enabled = true;

    public static void error(String tag, String message, Throwable error) {
        if (enabled) {
            Log.e(tag, message, error);
        }
    }

    public static void warning(String tag, String message) {
        if (enabled) {
            Log.w(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (enabled) {
            Log.i(tag, message);
        }
    }

    private Logger() {
    }
}
