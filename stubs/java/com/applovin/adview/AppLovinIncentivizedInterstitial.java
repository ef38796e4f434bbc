// Stand-in for the AppLovin SDK's AppLovinIncentivizedInterstitial (ad service): preloads one rewarded ad and plays it through the listeners.
package com.applovin.adview;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;

public class AppLovinIncentivizedInterstitial {

    /** Test switch: false makes every preload fail with no fill (204). */
    public static volatile boolean available = true;

    /** Recorded for tests: how many ads were played. */
    public static volatile int adsShown;

    private final AppLovinSdk sdk;
    private volatile AppLovinAd loadedAd;

    private AppLovinIncentivizedInterstitial(AppLovinSdk sdk) {
        this.sdk = sdk;
    }

    public static AppLovinIncentivizedInterstitial create(AppLovinSdk sdk) {
        return new AppLovinIncentivizedInterstitial(sdk);
    }

    public boolean isAdReadyToDisplay() {
        return loadedAd != null;
    }

    /** Answers on the main thread: adReceived with a new ad, or failedToReceiveAd (-1 not initialised, 204 no fill). */
    public void preload(final AppLovinAdLoadListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                if (!sdk.isInitialized()) {
                    if (listener != null) {
                        listener.failedToReceiveAd(-1);
                    }
                } else if (!available) {
                    if (listener != null) {
                        listener.failedToReceiveAd(204);
                    }
                } else {
                    AppLovinAd ad = new AppLovinAd();
                    loadedAd = ad;
                    if (listener != null) {
                        listener.adReceived(ad);
                    }
                }
            }
        });
    }

    /**
     * Plays the loaded ad (displayed, video began, video ended fully watched, hidden) and uses it
     * up; a new preload is needed for the next one. The second argument is the reward listener
     * slot, which the stand-in does not call. Nothing happens when no ad is loaded.
     */
    public void show(Activity activity, Object rewardListener,
                     final AppLovinAdVideoPlaybackListener playbackListener,
                     final AppLovinAdDisplayListener displayListener,
                     final AppLovinAdClickListener clickListener) {
        final AppLovinAd ad = loadedAd;
        if (ad == null) {
            return;
        }
        loadedAd = null;
        adsShown++;
        post(new Runnable() {
            @Override
            public void run() {
                if (displayListener != null) {
                    displayListener.adDisplayed(ad);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (playbackListener != null) {
                    playbackListener.videoPlaybackBegan(ad);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (playbackListener != null) {
                    playbackListener.videoPlaybackEnded(ad, 100.0, true);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                if (displayListener != null) {
                    displayListener.adHidden(ad);
                }
            }
        });
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
