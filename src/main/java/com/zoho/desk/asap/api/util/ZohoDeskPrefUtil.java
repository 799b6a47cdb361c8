/*
 * Lazily creates one shared instance over the application context's private preferences file.
 * Calls after the first ignore their context, and synchronized keeps concurrent first calls from
 * building two.
 */
package com.zoho.desk.asap.api.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The one helper over the part's private preferences.
 */
public class ZohoDeskPrefUtil {
    private static ZohoDeskPrefUtil instance;

    private final SharedPreferences preferences;

    private ZohoDeskPrefUtil(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("community_preferences", Context.MODE_PRIVATE);
    }

    public static synchronized ZohoDeskPrefUtil getInstance(Context context) {
        if (instance == null) {
            instance = new ZohoDeskPrefUtil(context);
        }
        return instance;
    }
}
