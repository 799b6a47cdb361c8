package com.t2s.nativesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.t2s.BuildConfig;
import com.t2s.nativesupport.module.T2SNativeModule;

import java.util.ArrayList;
import java.util.List;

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
        assertTrue(new T2SPackage().createViewManagers(context).isEmpty());

        List<Object[]> calls = new ArrayList<>();
        ((T2SNativeModule) modules.get(0)).getBuildInformation(args -> calls.add(args));

        assertEquals(1, calls.size());
        String text = (String) calls.get(0)[0];
        JSONObject information = new JSONObject(text);
        assertEquals(BuildConfig.APPLICATION_ID, information.getString("applicationId"));
        assertEquals(BuildConfig.VERSION_CODE, information.getInt("versionCode"));
        assertEquals(BuildConfig.buildNo, information.getString("buildNo"));
        assertEquals(BuildConfig.STORE_ID, information.getString("storeId"));
        for (String secret : new String[]{BuildConfig.keystorePassword, BuildConfig.keyAliasPassword,
                BuildConfig.keychainPassword, BuildConfig.SERVER_KEY, BuildConfig.appStoreKeyId,
                BuildConfig.keystoreUrl, BuildConfig.playstoreFileUrl, BuildConfig.androidFirebaseKeyUrl}) {
            assertFalse(secret, text.contains(secret));
        }
    }
}
