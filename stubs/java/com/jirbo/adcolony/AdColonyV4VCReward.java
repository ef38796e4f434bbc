// Stand-in for the AdColony SDK's AdColonyV4VCReward (ad service): whether a rewarded video earned its reward.
package com.jirbo.adcolony;

public class AdColonyV4VCReward {
    private final boolean success;

    AdColonyV4VCReward(boolean success) {
        this.success = success;
    }

    public boolean success() {
        return success;
    }
}
