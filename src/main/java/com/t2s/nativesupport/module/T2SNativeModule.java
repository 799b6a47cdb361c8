/*
 * Exposes this app's build metadata to React Native JavaScript as a native module. The bridge
 * registers it under the name from getName, and getBuildInformation copies ten BuildConfig values
 * into a JSONObject and hands its string form to the JavaScript callback.
 */
package com.t2s.nativesupport.module;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.t2s.BuildConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class T2SNativeModule extends ReactContextBaseJavaModule {

    public T2SNativeModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript finds this module under this exact string, so renaming it breaks those
        // callers.
        return "T2SNativeModule";
    }

    @ReactMethod
    public void getBuildInformation(Callback callback) {
        // The build's identity only: no password, key, key id, keystore or account file URL.
        JSONObject information = new JSONObject();
        try {
            information.put("applicationId", BuildConfig.APPLICATION_ID);
            information.put("versionName", BuildConfig.VERSION_NAME);
            information.put("versionCode", BuildConfig.VERSION_CODE);
            information.put("buildNo", BuildConfig.buildNo);
            information.put("buildUniqueId", BuildConfig.buildUniqueId);
            information.put("branch", BuildConfig.branch);
            information.put("flavor", BuildConfig.FLAVOR);
            information.put("buildType", BuildConfig.BUILD_TYPE);
            information.put("appType", BuildConfig.APP_TYPE);
            information.put("storeId", BuildConfig.STORE_ID);
        } catch (JSONException e) {
            // Each key here is a literal, so a JSONException points to a broken build value, and
            // it is rethrown unchecked instead of being passed to the callback.
            throw new IllegalStateException(e);
        }
        // The callback gets serialized JSON text, not a map, so the JavaScript side must parse it;
        // a React Native callback may be invoked only once.
        callback.invoke(information.toString());
    }
}
