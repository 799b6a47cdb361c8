/*
 * Forwards each call to android.util.Log under a tag that tagOf prefixes with IBG-.
 */
package com.instabug.library.util;

import android.util.Log;

/**
 * The SDK's log; a tag is a String or the object whose class names it.
 */
public class InstabugSDKLogger {
    private static final String PREFIX = "IBG-";

    public static void d(Object tag, String message) {
        Log.d(tagOf(tag), message);
    }

    public static void w(Object tag, String message) {
        Log.w(tagOf(tag), message);
    }

    public static void e(Object tag, String message, Throwable error) {
        Log.e(tagOf(tag), message, error);
    }

    public static void addVerboseLog(Object tag, String message) {
        Log.v(tagOf(tag), message);
    }

    private static String tagOf(Object tag) {
        // A String is used as given and any other object gives its class's simple name, so tag
        // "Net" becomes IBG-Net; a null tag fails with a NullPointerException at getClass.
        return PREFIX + (tag instanceof String ? (String) tag : tag.getClass().getSimpleName());
    }

    private InstabugSDKLogger() {
    }
}
