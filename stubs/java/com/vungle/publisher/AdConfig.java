// Stand-in for the Vungle SDK's AdConfig (ad service): the play options set before playAd.
package com.vungle.publisher;

public class AdConfig {
    boolean incentivized;
    String incentivizedCancelDialogTitle;
    String incentivizedCancelDialogBodyText;
    String incentivizedCancelDialogCloseButtonText;
    String incentivizedCancelDialogKeepWatchingButtonText;

    public void setIncentivized(boolean incentivized) {
        this.incentivized = incentivized;
    }

    public void setIncentivizedCancelDialogTitle(String title) {
        this.incentivizedCancelDialogTitle = title;
    }

    public void setIncentivizedCancelDialogBodyText(String bodyText) {
        this.incentivizedCancelDialogBodyText = bodyText;
    }

    public void setIncentivizedCancelDialogCloseButtonText(String closeButtonText) {
        this.incentivizedCancelDialogCloseButtonText = closeButtonText;
    }

    public void setIncentivizedCancelDialogKeepWatchingButtonText(String keepWatchingButtonText) {
        this.incentivizedCancelDialogKeepWatchingButtonText = keepWatchingButtonText;
    }

    public boolean isIncentivized() {
        return incentivized;
    }
}
