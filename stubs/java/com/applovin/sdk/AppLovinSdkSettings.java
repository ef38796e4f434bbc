// Stand-in for the AppLovin SDK's AppLovinSdkSettings (ad service): the settings an SDK instance is made with (defaults only).
package com.applovin.sdk;

public class AppLovinSdkSettings {
}
