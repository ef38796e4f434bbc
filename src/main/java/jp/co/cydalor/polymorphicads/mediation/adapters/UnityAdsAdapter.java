/*
 * Wraps the Unity Ads SDK behind static methods that share one listener object, the current
 * Activity and an app callback in static fields. init sets debug and test mode from
 * PolymorphicAds.isTestMode and registers the listener object with the SDK, and readiness comes
 * straight from UnityAds.canShow. show and onResume hand the current Activity to the SDK before it
 * displays anything. Every SDK event is forwarded unchanged to the registered UnityAdsCallback
 * when one is set. load and onPause read the stored Activity, so init must run first.
 */
package jp.co.cydalor.polymorphicads.mediation.adapters;

import android.app.Activity;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * Adapter for UnityAds.
 */
public class UnityAdsAdapter implements IUnityAdsListener {
    private static UnityAdsAdapter instance;
    private static Activity activity;
    private static UnityAdsCallback callback;

    /**
     * UnityAdsのセットアップを行う。
     * @param actv Activityを渡す。
     * @param gameId UnityAdsのGame ID。
     */
    public static void init(Activity actv, String gameId) {
        instance = new UnityAdsAdapter();
        activity = actv;
        // Both flags follow the same library-wide test setting, so debug output and test ads are
        // switched on or off together.
        UnityAds.setDebugMode(PolymorphicAds.isTestMode());
        UnityAds.setTestMode(PolymorphicAds.isTestMode());
        // The listener object given here is the only route by which SDK events reach this class.
        UnityAds.init(activity, gameId, instance);
        int rid = activity.getResources().getIdentifier("mediation_unity_ads_sdk_call_init", "string", activity.getPackageName());
        LogUtil.logDebug(actv, rid);
    }

    /**
     * UnityAdsのイベントコールバックを登録する。
     * @param cb コールバックオブジェクト。
     */
    public static void setCallback(UnityAdsCallback cb) {
        callback = cb;
    }

    /**
     * 広告がロードされて表示可能か否かを取得する。
     * @return 問題なく動画広告が表示できる状態の場合、true。
     */
    public static boolean isReady() {
        return UnityAds.canShow();
    }

    /**
     * UnityAdsの動画広告のロードを行う。
     */
    public static void load() {
        // Only logs; the SDK is not asked to fetch, and fetch results arrive through
        // onFetchCompleted or onFetchFailed.
        int rid = activity.getResources().getIdentifier("mediation_unity_ads_sdk_call_load", "string", activity.getPackageName());
        LogUtil.logDebug(activity, rid);
    }

    /**
     * UnityAdsの動画広告の表示を行う。
     * @param actv Activityを渡す。
     */
    public static void show(Activity actv) {
        activity = actv;
        if (isReady()) {
            // The SDK is pointed at the calling Activity before show, so the ad opens from it.
            UnityAds.changeActivity(activity);
            UnityAds.show();
            int rid = activity.getResources().getIdentifier("mediation_unity_ads_sdk_call_show", "string", activity.getPackageName());
            LogUtil.logDebug(actv, rid);
        }
    }

    /**
     * UnityAdsのResumeイベントを捕捉する。
     * @param actv Activityを渡す。
     */
    public static void onResume(Activity actv) {
        activity = actv;
        // Keeps the SDK on the Activity that has just resumed.
        UnityAds.changeActivity(activity);
        int rid = activity.getResources().getIdentifier("mediation_unity_ads_sdk_call_on_resume", "string", activity.getPackageName());
        LogUtil.logDebug(actv, rid);
    }

    /**
     * UnityAdsのPauseイベントを捕捉する。
     * @param actv Activityを渡す。
     */
    public static void onPause(Activity actv) {
        // Resolves the resource through the stored Activity, and only the log call uses actv; the
        // SDK is not called.
        int rid = activity.getResources().getIdentifier("mediation_unity_ads_sdk_call_on_pause", "string", activity.getPackageName());
        LogUtil.logDebug(actv, rid);
    }

    @Override
    public void onHide() {
        if (callback != null) {
            callback.onHide();
        }
    }

    @Override
    public void onShow() {
        if (callback != null) {
            callback.onShow();
        }
    }

    @Override
    public void onVideoStarted() {
        if (callback != null) {
            callback.onVideoStarted();
        }
    }

    @Override
    public void onVideoCompleted(final String item, final boolean isCompleted) {
        if (callback != null) {
            callback.onVideoCompleted(item, isCompleted);
        }
    }

    @Override
    public void onFetchCompleted() {
        if (callback != null) {
            callback.onFetchCompleted();
        }
    }

    @Override
    public void onFetchFailed() {
        if (callback != null) {
            callback.onFetchFailed();
        }
    }

    /**
     * UnityAdsEventリスナ
     */
    public interface UnityAdsCallback {
        /**
         * 動画視聴完了後に呼び出される。
         * @param item SDKから渡されるアイテム。
         * @param isCompleted SDKから渡される視聴状態のフラグ。
         */
        void onVideoCompleted(String item, boolean isCompleted);

        /**
         * 動画広告が非表示になった時に呼び出される。
         */
        void onHide();

        /**
         * 動画広告が表示された時に呼び出される。
         */
        void onShow();

        /**
         * 動画視聴開始時に呼び出される。
         */
        void onVideoStarted();

        /**
         * 動画のロードが完了した場合。
         */
        void onFetchCompleted();

        /**
         * 動画の読み込みに失敗した場合。
         */
        void onFetchFailed();
    }
}
