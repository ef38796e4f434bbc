/*
 * Wraps the AdColony SDK behind static methods that keep one listener object, the current
 * Activity, the zone ID and one app callback in static fields, so the whole process shares a
 * single adapter state. init configures the SDK and registers the listener object for availability
 * and reward events. show checks the zone status and plays a reward video with that same object as
 * its ad listener. SDK events then land in the overrides, which forward them to the registered
 * AdColonyCallback only when one is set. init must run before load, show or onPause, because those
 * read the stored Activity.
 */
package jp.co.cydalor.polymorphicads.mediation.adapters;

import android.app.Activity;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * Adapter for AdColony.
 */
public class AdColonyAdapter implements AdColonyAdAvailabilityListener, AdColonyAdListener, AdColonyV4VCListener {
    /**
     * Created by init and passed to the SDK as availability, reward and ad listener, so every SDK
     * event reaches the overrides below.
     */
    private static AdColonyAdapter instance;
    private static Activity activity;
    private static AdColonyCallback callback;
    private static String zoneId;

    /**
     * AdColonyのセットアップを行う。
     * @param actv Activityを渡す。
     * @param clientId AdColonyのクライアントID。
     * @param zone AdColonyのゾーンID。
     */
    public static void init(Activity actv, String clientId, String zone) {
        instance = new AdColonyAdapter();
        activity = actv;
        zoneId = zone;
        // Extra option string built from the app version; for an app version of 1.2 it becomes
        // "version:1.2,store:google".
        final String additionOption = String.format("version:%s,store:google", DeviceUtil.SystemInfo.getAppVersion(activity));
        AdColony.configure(activity, additionOption, clientId, zone);
        AdColony.addAdAvailabilityListener(instance);
        AdColony.addV4VCListener(instance);
        // getIdentifier resolves the string resource by name in the app's own package and yields
        // its numeric id, or 0 when no such resource exists. The id, not the text, goes to
        // LogUtil.logDebug, and every method below follows the same pattern.
        int rid = activity.getResources().getIdentifier("mediation_ad_colony_sdk_call_init", "string", activity.getPackageName());
        LogUtil.logDebug(actv, rid);
    }

    /**
     * AdColonyのイベントコールバックを登録する。
     * @param cb コールバックオブジェクト。
     */
    public static void setCallback(AdColonyCallback cb) {
        callback = cb;
    }

    /**
     * 広告がロードされて表示可能か否かを取得する。
     * @return 問題なく動画広告が表示できる状態の場合、true。
     */
    public static boolean isReady() {
        // Ready only when the SDK reports the stored zone's status as exactly "active"; any other
        // status returns false.
        return AdColony.statusForZone(zoneId).equals("active");
    }

    /**
     * AdColonyの動画広告のロードを行う。
     */
    public static void load() {
        // Only logs; no SDK call is made here, so readiness depends solely on what the SDK reports
        // for the zone.
        int rid = activity.getResources().getIdentifier("mediation_ad_colony_sdk_call_load", "string", activity.getPackageName());
        LogUtil.logDebug(activity, rid);
    }

    /**
     * AdColonyの動画広告の表示を行う。
     * @param actv Activityを渡す。
     */
    public static void show(Activity actv) {
        // Stored before the readiness check so the later log lookup uses the Activity that asked
        // to show.
        activity = actv;
        if (isReady()) {
            // The builder turns on the SDK's confirmation and results dialogs and attaches the
            // shared listener, so start, finish and reward events come back through this class.
            // When the zone is not ready, nothing is shown and no event fires.
            AdColonyV4VCAd v4vc = new AdColonyV4VCAd().withConfirmationDialog().withResultsDialog().withListener(instance);
            v4vc.show();
            int rid = activity.getResources().getIdentifier("mediation_ad_colony_sdk_call_show", "string", activity.getPackageName());
            LogUtil.logDebug(actv, rid);
        }
    }

    /**
     * AdColonyのResumeイベントを捕捉する。
     * @param actv Activityを渡す。
     */
    public static void onResume(Activity actv) {
        activity = actv;
        AdColony.resume(actv);
        int rid = activity.getResources().getIdentifier("mediation_ad_colony_sdk_call_on_resume", "string", activity.getPackageName());
        LogUtil.logDebug(actv, rid);
    }

    /**
     * AdColonyのPauseイベントを捕捉する。
     * @param actv Activityを渡す。
     */
    public static void onPause(Activity actv) {
        AdColony.pause();
        int rid = activity.getResources().getIdentifier("mediation_ad_colony_sdk_call_on_pause", "string", activity.getPackageName());
        LogUtil.logDebug(actv, rid);
    }

    @Override
    public void onAdColonyAdAvailabilityChange(final boolean available, final String zoneId) {
        if (callback != null) {
            callback.onAvailabilityChange(available, zoneId);
        }
    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
        // Rewards that did not succeed are dropped without notifying the callback.
        if (reward.success() && callback != null) {
            callback.onReward();
        }
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
        // Attempts where the ad was not shown produce no onAdFinished.
        if (ad.shown() && callback != null) {
            callback.onAdFinished();
        }
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {
        if (callback != null) {
            callback.onAdColonyAdStarted();
        }
    }

    /**
     * AdColonyEventリスナ
     */
    public interface AdColonyCallback {
        /**
         * 動画広告の配信可否が変化した場合。
         * @param available 配信可否。
         * @param zoneId ゾーンID。
         */
        void onAvailabilityChange(boolean available, String zoneId);

        /**
         * 動画の閲覧完了。(報酬が得られる状態になる。)
         */
        void onReward();

        /**
         * 表示された動画広告が終了した場合。
         */
        void onAdFinished();

        /**
         * 動画広告の再生が開始された場合。
         */
        void onAdColonyAdStarted();
    }
}
