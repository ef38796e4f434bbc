// Stand-in for the Unity Ads SDK's IUnityAdsListener (ad service): told about fetch, show, video start/completion and hide.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
    void onHide();

    void onShow();

    void onVideoStarted();

    /** itemKey: the reward item; completed: true when the video played to its end. */
    void onVideoCompleted(String itemKey, boolean completed);

    void onFetchCompleted();

    void onFetchFailed();
}
