// Stand-in for the AppLovin SDK's AppLovinAdLoadListener (ad service): told whether a preload got an ad.
package com.applovin.sdk;

public interface AppLovinAdLoadListener {
    void adReceived(AppLovinAd ad);

    void failedToReceiveAd(int errorCode);
}
