// Stand-in for the AppLovin SDK's AppLovinSdkUtils (ad service): gives the settings for the SDK.
package com.applovin.sdk;

import android.content.Context;

public class AppLovinSdkUtils {

    public static AppLovinSdkSettings retrieveUserSettings(Context context) {
        return new AppLovinSdkSettings();
    }
}
