/*
 * Holds whether a crash came from native code, along with its uuid and timestamp, and renders them
 * as JSON through JsonUtils.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.json.JsonEntity;
import com.jalvibex.library.json.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashInfo implements JsonEntity {
    public boolean isNdkCrash;
    public String uuid;
    public long timestamp;

    @Override
    public JSONObject toJsonObject() {
        Map<String, Object> map = new HashMap<>();
        map.put("is_ndk_crash", isNdkCrash);
        map.put("uuid", uuid);
        map.put("timestamp", timestamp);
        try {
            return JsonUtils.toJsonObject(map);
        } catch (JSONException e) {
            // The checked JSONException becomes an IllegalStateException so toJsonObject fits the
            // JsonEntity signature, which declares no checked exception.
            throw new IllegalStateException(e);
        }
    }
}
