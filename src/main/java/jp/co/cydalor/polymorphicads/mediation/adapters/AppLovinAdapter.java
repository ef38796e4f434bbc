/*
 * Wraps the AppLovin SDK's incentivized interstitial behind static methods that share one listener
 * object, the current Activity, the ad object and an app callback in static fields. init builds
 * the SDK from the key and the stored user settings, then creates the ad. load preloads it with
 * the listener object, and show plays it once it is ready, passing that object for playback,
 * display and click events. Each SDK event is forwarded, without its arguments, to the registered
 * AppLovinCallback if one is set. show and onResume read the stored Activity, so init should come
 * first.
 */
package jp.co.cydalor.polymorphicads.mediation.adapters;

import android.app.Activity;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdClickListener;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdVideoPlaybackListener;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkSettings;
import com.applovin.sdk.AppLovinSdkUtils;

import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * Adapter for AppLovin.
 */
public class AppLovinAdapter implements AppLovinAdClickListener, AppLovinAdDisplayListener, AppLovinAdLoadListener, AppLovinAdVideoPlaybackListener {
    private static AppLovinAdapter instance;
    private static Activity activity;
    /**
     * Null until init runs; isReady and load check it, so before init they return false or do
     * nothing.
     */
    private static AppLovinIncentivizedInterstitial ad;
    private static AppLovinCallback callback;

    /**
     * AppLovinのセットアップを行う。
     * @param actv Activityを渡す。
     * @param sdkKey AppLovinのSDKキー。
     */
    public static void init(Activity actv, String sdkKey) {
        instance = new AppLovinAdapter();
        activity = actv;
        // The app's stored user settings are passed with the key to get the SDK instance, which is
        // initialized before the ad is created from it.
        AppLovinSdkSettings settings = AppLovinSdkUtils.retrieveUserSettings(activity);
        AppLovinSdk sdk = AppLovinSdk.getInstance(sdkKey, settings, actv);
        sdk.initializeSdk();

        ad = AppLovinIncentivizedInterstitial.create(sdk);

        int rid = actv.getResources().getIdentifier("mediation_app_lovin_sdk_call_init", "string", actv.getPackageName());
        LogUtil.logDebug(actv, rid);
    }

    /**
     * AppLovinのイベントコールバックを登録する。
     * @param cb コールバックオブジェクト。
     */
    public static void setCallback(AppLovinCallback cb) {
        callback = cb;
    }

    /**
     * 広告がロードされて表示可能か否かを取得する。
     * @return 問題なく動画広告が表示できる状態の場合、true。
     */
    public static boolean isReady() {
        // Returns false before init; otherwise the ad object answers whether a preloaded ad can be
        // shown.
        return (ad == null) ? false : ad.isAdReadyToDisplay();
    }

    /**
     * AppLovinの動画広告のロードを行う。
     */
    public static void load() {
        if (ad != null) {
            // The listener object then receives adReceived or failedToReceiveAd, which become
            // onAdLoaded or onAdFailed.
            ad.preload(instance);
            int rid = activity.getResources().getIdentifier("mediation_app_lovin_sdk_call_load", "string", activity.getPackageName());
            LogUtil.logDebug(activity, rid);
        }
    }

    /**
     * AppLovinの動画広告の表示を行う。
     * @param actv Activityを渡す。
     */
    public static void show(Activity actv) {
        activity = actv;
        if (isReady() && ad != null) {
            // The second argument is null; instance fills the playback, display and click listener
            // slots, so those events reach the overrides below.
            ad.show(activity, null, instance, instance, instance);
            int rid = activity.getResources().getIdentifier("mediation_app_lovin_sdk_call_show", "string", activity.getPackageName());
            LogUtil.logDebug(activity, rid);
        }
    }

    /**
     * AppLovinのResumeイベントを捕捉する。
     * @param actv Activityを渡す。
     */
    public static void onResume(Activity actv) {
        // Only updates the stored Activity and logs; the SDK is not told about the resume.
        activity = actv;
        int rid = activity.getResources().getIdentifier("mediation_app_lovin_sdk_call_on_resume", "string", activity.getPackageName());
        LogUtil.logDebug(activity, rid);
    }

    /**
     * AppLovinのPauseイベントを捕捉する。
     * @param actv Activityを渡す。
     */
    public static void onPause(Activity actv) {
        // Resolves the resource through the passed Activity, so it does not depend on init; the
        // SDK is not called.
        int rid = actv.getResources().getIdentifier("mediation_app_lovin_sdk_call_on_pause", "string", actv.getPackageName());
        LogUtil.logDebug(actv, rid);
    }

    @Override
    public void adClicked(AppLovinAd appLovinAd) {
        if (callback != null) {
            callback.onAdClicked();
        }
    }

    @Override
    public void adDisplayed(AppLovinAd appLovinAd) {
        if (callback != null) {
            callback.onAdShown();
        }
    }

    @Override
    public void adHidden(AppLovinAd appLovinAd) {
        if (callback != null) {
            callback.onAdHidden();
        }
    }

    @Override
    public void adReceived(AppLovinAd appLovinAd) {
        if (callback != null) {
            callback.onAdLoaded();
        }
    }

    @Override
    public void failedToReceiveAd(int errorCode) {
        // The error code is not passed on; the callback learns only that loading failed.
        if (callback != null) {
            callback.onAdFailed();
        }
    }

    @Override
    public void videoPlaybackBegan(AppLovinAd appLovinAd) {
        if (callback != null) {
            callback.onVideoBegan();
        }
    }

    @Override
    public void videoPlaybackEnded(AppLovinAd appLovinAd, double percentViewed, boolean fullyWatched) {
        // onVideoEnded fires whatever percentViewed and fullyWatched say, so a partly watched
        // video looks the same to the callback as a full one.
        if (callback != null) {
            callback.onVideoEnded();
        }
    }

    /**
     * AppLovinEventリスナ
     */
    public interface AppLovinCallback {
        /**
         * AppLovinの動画視聴完了後に呼び出される。
         */
        void onVideoEnded();

        /**
         * AppLovinの動画視聴開始時に呼び出される。
         */
        void onVideoBegan();

        /**
         * 動画の読み込みに失敗した場合。
         */
        void onAdFailed();

        /**
         * 動画の読み込みに成功した場合。
         */
        void onAdLoaded();

        /**
         * 動画広告が非表示になった時に呼び出される。
         */
        void onAdHidden();

        /**
         * 動画広告が表示された時に呼び出される。
         */
        void onAdShown();

        /**
         * 動画広告がクリックされた時に呼び出される。
         */
        void onAdClicked();
    }
}
