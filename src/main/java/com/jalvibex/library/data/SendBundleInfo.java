/*
 * Collects a report's session id, summary, description and option map, fixed at construction, with
 * type, crash info and e-mail filled in afterwards. toJsonObject flattens all of them into one map
 * and hands it to JsonUtils.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.json.JsonEntity;
import com.jalvibex.library.json.JsonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One report as it is sent to the report service.
 */
public class SendBundleInfo implements JsonEntity {
    public final String SessionId;
    public final String Summary;
    public final String Description;
    public final Map<String, Object> ReportOptions;
    public IssueType Type;
    public CrashInfo CrashInfo;
    public String Email;

    public SendBundleInfo(String sessionId, String summary, String description, Map<String, Object> reportOptions) {
        this.SessionId = sessionId;
        this.Summary = summary;
        this.Description = description;
        this.ReportOptions = reportOptions;
    }

    @Override
    public JSONObject toJsonObject() {
        Map<String, Object> map = new HashMap<>();
        map.put("session_id", SessionId);
        map.put("summary", Summary);
        map.put("description", Description);
        map.put("options", ReportOptions);
        // A null type or crash info is put as null; otherwise the nested crash info is converted
        // first through its own toJsonObject, so an IllegalStateException from it passes straight
        // out.
        map.put("type", Type == null ? null : Type.name());
        map.put("crash_info", CrashInfo == null ? null : CrashInfo.toJsonObject());
        map.put("email", Email);
        try {
            return JsonUtils.toJsonObject(map);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
