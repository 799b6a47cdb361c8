package com.t2s.nativesupport.module;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

/**
 * Native module registered with the React Native bridge; JavaScript reaches it through the name
 * returned by getName.
 */
public class T2SNativeModule extends ReactContextBaseJavaModule {

    public T2SNativeModule(ReactApplicationContext context) {
        super(context);
    }

    @Override
    public String getName() {
        // JavaScript looks the module up by this exact string, so renaming it breaks every
        // script-side caller.
        return "T2SNativeModule";
    }

    @ReactMethod
    public void getBuildInformation(Callback callback) {
        // Does nothing; the callback is never invoked.
    }
}
