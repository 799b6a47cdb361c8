/*
 * Checks that T2SPackage creates exactly one native module, named "T2SNativeModule". Its
 * getBuildInformation calls the callback once with a JSON string that holds BuildConfig's identity
 * values under exactly ten keys.
 */
package com.t2s.nativesupport;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.t2s.BuildConfig;
import com.t2s.nativesupport.module.T2SNativeModule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class T2SPackageTest {

    @Test
    public void packageCreatesTheModuleThatHandsOverTheBuildIdentityOnly() throws Exception {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = new T2SPackage().createNativeModules(context);
        assertEquals(1, modules.size());
        assertEquals("T2SNativeModule", modules.get(0).getName());

        List<Object[]> calls = new ArrayList<>();
        ((T2SNativeModule) modules.get(0)).getBuildInformation(args -> calls.add(args));

        assertEquals(1, calls.size());
        JSONObject information = new JSONObject((String) calls.get(0)[0]);
        assertEquals(BuildConfig.APPLICATION_ID, information.getString("applicationId"));
        assertEquals(BuildConfig.VERSION_CODE, information.getInt("versionCode"));
        assertEquals(BuildConfig.buildNo, information.getString("buildNo"));
        assertEquals(BuildConfig.STORE_ID, information.getString("storeId"));
        // the identity fields and nothing else: no password, key, key id, keystore or account file URL
        Set<String> keys = new TreeSet<>();
        // The keys are copied into a TreeSet so the comparison ignores order and catches any extra
        // key.
        information.keys().forEachRemaining(keys::add);
        assertEquals(new TreeSet<>(Arrays.asList("applicationId", "versionName", "versionCode", "buildNo",
                "buildUniqueId", "branch", "flavor", "buildType", "appType", "storeId")), keys);
    }
}
