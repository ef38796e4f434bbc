// Stand-in for the AdColony SDK's AdColonyV4VCAd (ad service): a rewarded video shown in the first configured zone.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {
    private final String zoneId;
    private AdColonyAdListener listener;
    boolean confirmationDialog;
    boolean resultsDialog;

    public AdColonyV4VCAd() {
        this.zoneId = AdColony.firstZone();
    }

    public AdColonyV4VCAd withConfirmationDialog() {
        confirmationDialog = true;
        return this;
    }

    public AdColonyV4VCAd withResultsDialog() {
        resultsDialog = true;
        return this;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    /** Plays when the zone is active (start, reward, finished); otherwise the attempt finishes unshown. */
    public void show() {
        AdColony.play(this, zoneId, listener);
    }
}
