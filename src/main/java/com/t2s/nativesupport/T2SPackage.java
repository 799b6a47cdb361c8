/*
 * React Native asks this package for its native modules and view managers; it supplies one
 * T2SNativeModule built on the given context and no view managers.
 */
package com.t2s.nativesupport;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.t2s.nativesupport.module.T2SNativeModule;

import java.util.Collections;
import java.util.List;

/**
 * Registers T2SNativeModule with the React Native host.
 */
public class T2SPackage implements ReactPackage {

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new T2SNativeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // An empty list means the package adds no native UI components.
        return Collections.emptyList();
    }
}
