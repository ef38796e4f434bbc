// Stand-in for the AdColony SDK's AdColonyAdListener (ad service): told when an ad starts and when a show attempt ends.
package com.jirbo.adcolony;

public interface AdColonyAdListener {
    void onAdColonyAdStarted(AdColonyAd ad);

    void onAdColonyAdAttemptFinished(AdColonyAd ad);
}
