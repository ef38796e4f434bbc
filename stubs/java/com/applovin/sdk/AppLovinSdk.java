// Stand-in for the AppLovin SDK's AppLovinSdk (ad service): one instance per SDK key, which records that it is initialised.
package com.applovin.sdk;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class AppLovinSdk {

    private static final Map<String, AppLovinSdk> instances = new HashMap<String, AppLovinSdk>();

    private final String sdkKey;
    private volatile boolean initialized;

    private AppLovinSdk(String sdkKey) {
        this.sdkKey = sdkKey;
    }

    public static AppLovinSdk getInstance(String sdkKey, AppLovinSdkSettings settings, Context context) {
        synchronized (instances) {
            AppLovinSdk sdk = instances.get(sdkKey);
            if (sdk == null) {
                sdk = new AppLovinSdk(sdkKey);
                instances.put(sdkKey, sdk);
            }
            return sdk;
        }
    }

    public void initializeSdk() {
        initialized = true;
    }

    /** Initialised with a non-empty key (read by the interstitial and by tests). */
    public boolean isInitialized() {
        return initialized && sdkKey != null && sdkKey.length() > 0;
    }
}
