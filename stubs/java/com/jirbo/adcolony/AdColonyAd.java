// Stand-in for the AdColony SDK's AdColonyAd (ad service): one show attempt, which knows whether it was shown.
package com.jirbo.adcolony;

public class AdColonyAd {
    volatile boolean shown;

    public boolean shown() {
        return shown;
    }
}
