package com.jalvibex.library.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Creates an entity from its JSON form; may return null for an object it doesn't take.
 */
public interface JsonEntityFactory<T extends JsonEntity> {
    /**
     * Callers must handle a null result. A malformed object can throw JSONException.
     */
    T create(JSONObject object) throws JSONException;
}
