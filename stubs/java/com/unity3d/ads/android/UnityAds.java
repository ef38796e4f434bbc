// Stand-in for the Unity Ads SDK's UnityAds (ad service): init fetches one ad, show plays it through the listener.
package com.unity3d.ads.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class UnityAds {

    /** Test switch: false makes the fetch after init fail (no ad). */
    public static volatile boolean available = true;

    /** Recorded state, for tests. */
    public static volatile boolean debugMode;
    public static volatile boolean testMode;
    public static volatile boolean initialized;
    public static volatile String gameId;
    public static volatile Activity activity;
    public static volatile int adsShown;

    private static volatile IUnityAdsListener listener;
    private static volatile boolean fetched;
    private static volatile boolean showing;

    public static void setDebugMode(boolean debug) {
        debugMode = debug;
    }

    public static void setTestMode(boolean test) {
        testMode = test;
    }

    /** Records the game and answers on the main thread with onFetchCompleted, or onFetchFailed (no game id or no ad). */
    public static void init(Activity activity, final String gameId, IUnityAdsListener listener) {
        UnityAds.activity = activity;
        UnityAds.gameId = gameId;
        UnityAds.listener = listener;
        initialized = true;
        fetched = false;
        post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener l = UnityAds.listener;
                if (available && gameId != null && gameId.length() > 0) {
                    fetched = true;
                    if (l != null) {
                        l.onFetchCompleted();
                    }
                } else if (l != null) {
                    l.onFetchFailed();
                }
            }
        });
    }

    public static boolean canShow() {
        return initialized && fetched && !showing;
    }

    public static void changeActivity(Activity activity) {
        UnityAds.activity = activity;
    }

    /** Plays the fetched ad: onShow, onVideoStarted, onVideoCompleted("default", true), onHide. */
    public static boolean show() {
        if (!canShow()) {
            return false;
        }
        showing = true;
        adsShown++;
        post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener l = listener;
                if (l != null) {
                    l.onShow();
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener l = listener;
                if (l != null) {
                    l.onVideoStarted();
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                IUnityAdsListener l = listener;
                if (l != null) {
                    l.onVideoCompleted("default", true);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                showing = false;
                IUnityAdsListener l = listener;
                if (l != null) {
                    l.onHide();
                }
            }
        });
        return true;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
