package com.instabug.library;

import android.content.Context;

/**
 * The started SDK: the app's context and the app token that every report carries.
 */
public class Instabug {
    /**
     * Volatile, so a value set on one thread is seen by readers on others, such as the preferences
     * executor.
     */
    private static volatile Context applicationContext;
    private static volatile String appToken;

    /** Starts the SDK with the app's context and its token. */
    public static void start(Context context, String token) {
        // Keeps the application context, not the one passed in. A second start replaces both
        // values.
        applicationContext = context.getApplicationContext();
        appToken = token;
    }

    public static String getAppToken() {
        return appToken;
    }

    /** The app's context, or null before start. */
    public static Context getApplicationContext() {
        return applicationContext;
    }

    private Instabug() {
    }
}
