// Stand-in for the Vungle SDK's EventListener (ad service): told about playability, ad start, the view and ad end.
package com.vungle.publisher;

public interface EventListener {
    void onAdEnd(boolean wasCallToActionClicked);

    void onAdStart();

    void onAdUnavailable(String reason);

    void onAdPlayableChanged(boolean isAdPlayable);

    /** isCompletedView: the video was watched to its end; times in milliseconds. */
    @Deprecated
    void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);
}
