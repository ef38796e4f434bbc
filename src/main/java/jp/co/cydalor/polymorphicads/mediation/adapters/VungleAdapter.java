/*
 * Wraps the Vungle publisher SDK behind static methods that share one listener object, the current
 * Activity, the SDK singleton and an app callback in static fields. init obtains the singleton,
 * starts it with the media id and registers the listener object. show builds an incentivized ad
 * config and plays it when an ad is playable, while onResume and onPause pass lifecycle changes to
 * the SDK. SDK events are reposted to the UI thread of the stored Activity and then reach the
 * registered VungleCallback, if any. Unavailability and playability changes both surface as
 * onPlayableChanged.
 */
package jp.co.cydalor.polymorphicads.mediation.adapters;

import android.app.Activity;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * Adapter for Vungle.
 */
public class VungleAdapter implements EventListener {
    private static VungleAdapter instance;
    private static VungleCallback callback;
    private static Activity activity;
    /**
     * Null until init; isReady, show, onResume and onPause check it, so before init they do
     * nothing and isReady returns false.
     */
    private static VunglePub vunglePub;

    /**
     * Vungleのセットアップを行う。
     * @param actv Activityを渡す。
     * @param mediaId Vungleのメディアid。
     */
    public static void init(Activity actv, String mediaId) {
        instance = new VungleAdapter();
        activity = actv;
        vunglePub = VunglePub.getInstance();
        vunglePub.init(activity, mediaId);
        // Without this registration none of the overrides below would be called.
        vunglePub.setEventListeners(instance);
        int rid = activity.getResources().getIdentifier("mediation_vungle_sdk_call_init", "string", activity.getPackageName());
        LogUtil.logDebug(actv, rid);
    }

    /**
     * Vungleのイベントコールバックを登録する。
     * @param cb コールバックオブジェクト。
     */
    public static void setCallback(VungleCallback cb) {
        callback = cb;
    }

    /**
     * 広告がロードされて表示可能か否かを取得する。
     * @return 問題なく動画広告が表示できる状態の場合、true。
     */
    public static boolean isReady() {
        // Returns false before init; otherwise the SDK reports whether an ad is ready to play.
        return vunglePub == null ? false : vunglePub.isAdPlayable(); 
    }

    /**
     * Vungleの動画広告のロードを行う。
     */
    public static void load() {
        // Only logs and reads the stored Activity, so it needs init first; no SDK load call is
        // made.
        int rid = activity.getResources().getIdentifier("mediation_vungle_sdk_call_load", "string", activity.getPackageName());
        LogUtil.logDebug(activity, rid);
    }

    /**
     * Vungleの動画広告の表示を行う。
     * @param actv Activityを渡す。
     */
    public static void show(Activity actv) {
        activity = actv;
        if (vunglePub != null && isReady()) {
            final AdConfig config = new AdConfig();
            // Marks the ad as rewarded; the four texts that follow set the dialog shown when the
            // viewer tries to close before the end.
            config.setIncentivized(true);
            config.setIncentivizedCancelDialogTitle("Careful!");
            config.setIncentivizedCancelDialogBodyText("If the video isn't completed you won't get your reward! " + "Are you sure you want to close early?");
            config.setIncentivizedCancelDialogCloseButtonText("Close");
            config.setIncentivizedCancelDialogKeepWatchingButtonText("Keep Watching");
            // onAdStart and onAdEnd report this playback through the listener registered in init.
            vunglePub.playAd(config);
            int rid = activity.getResources().getIdentifier("mediation_vungle_sdk_call_show", "string", activity.getPackageName());
            LogUtil.logDebug(actv, rid);
        }
    }

    /**
     * VungleのResumeイベントを捕捉する。
     * @param actv Activityを渡す。
     */
    public static void onResume(Activity actv) {
        activity = actv;
        if (vunglePub != null) {
            vunglePub.onResume();
            int rid = activity.getResources().getIdentifier("mediation_vungle_sdk_call_on_resume", "string", activity.getPackageName());
            LogUtil.logDebug(actv, rid);
        }
    }

    /**
     * VungleのPauseイベントを捕捉する。
     * @param actv Activityを渡す。
     */
    public static void onPause(Activity actv) {
        // Before init this does nothing, not even logging.
        if (vunglePub != null) {
            vunglePub.onPause();
            int rid = actv.getResources().getIdentifier("mediation_vungle_sdk_call_on_pause", "string", actv.getPackageName());
            LogUtil.logDebug(actv, rid);
        }
    }

    /**
     * The boolean from the SDK is ignored; the callback only learns that the ad ended.
     */
    @Override
    public void onAdEnd(final boolean b) {
        // Events are posted to the stored Activity's UI thread so the callback runs there, and
        // with no stored Activity the event is dropped. callback is read inside run, so a callback
        // set or cleared in the meantime takes effect.
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onAdEnded();
                    }
                }
            });
        }
    }

    @Override
    public void onAdStart() {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onAdStarted();
                    }
                }
            });
        }
    }

    /**
     * The message s is dropped and unavailability is reported as onPlayableChanged(false), the
     * same path as a playability change.
     */
    @Override
    public void onAdUnavailable(final String s) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onPlayableChanged(false);
                    }
                }
            });
        }
    }

    @Override
    public void onAdPlayableChanged(final boolean isAdPlayable) {
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (callback != null) {
                        callback.onPlayableChanged(isAdPlayable);
                    }
                }
            });
        }
    }

    /**
     * Required by EventListener but left empty, so view progress is never reported to the
     * callback.
     */
    @Override
    @Deprecated
    public void onVideoView(boolean b, int i, int i1) {
        // unused.
    }

    /**
     * VungleEventリスナ
     */
    public interface VungleCallback {
        /**
         * Vungleの動画広告の再生可否が変化した場合。
         * @param isPlayable 再生可否。
         */
        void onPlayableChanged(boolean isPlayable);

        /**
         * 動画広告の再生が開始された場合。
         */
        void onAdStarted();

        /**
         * 動画広告が終了した場合。
         */
        void onAdEnded();
    }
}
