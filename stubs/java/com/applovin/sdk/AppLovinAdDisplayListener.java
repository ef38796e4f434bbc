// Stand-in for the AppLovin SDK's AppLovinAdDisplayListener (ad service): told when an ad appears and when it is closed.
package com.applovin.sdk;

public interface AppLovinAdDisplayListener {
    void adDisplayed(AppLovinAd ad);

    void adHidden(AppLovinAd ad);
}
