package com.jalvibex.library.json;

import org.json.JSONObject;

/**
 * An object that has a JSON form.
 */
public interface JsonEntity {
    /**
     * The form is built anew on each call in the implementations here.
     */
    JSONObject toJsonObject();
}
