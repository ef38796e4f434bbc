/*
 * Coordinates several third-party video ad SDK adapters and the in-house movie ad behind one
 * static API. startMediation stores the view and the network list, sets per-network ready and
 * enabled flags, and either marks an SDK ready at once or registers a fresh instance as its
 * callback and starts init and load. Adapter callbacks arrive on those instances, update the
 * shared static maps and pass prepared, failure, enabled and disabled events on to the listener,
 * which is the same view. showAd, isOrderReady, isEnabled and isReadyNow read these maps and
 * adView, so startMediation must run before them.
 */
package jp.co.cydalor.polymorphicads.mediation;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cydalor.polymorphicads.constant.AdNetwork;
import jp.co.cydalor.polymorphicads.c.renderer.ForceMoviePresenter;
import jp.co.cydalor.polymorphicads.dto.info.AdSetting;
import jp.co.cydalor.polymorphicads.media.MediationSdkChecker;
import jp.co.cydalor.polymorphicads.mediation.adapters.AdColonyAdapter;
import jp.co.cydalor.polymorphicads.mediation.adapters.AppLovinAdapter;
import jp.co.cydalor.polymorphicads.mediation.adapters.UnityAdsAdapter;
import jp.co.cydalor.polymorphicads.mediation.adapters.VungleAdapter;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.ForceMovieAd;

/**
 * メディエーション管理クラス
 */
public class MediationManager implements AdColonyAdapter.AdColonyCallback, AppLovinAdapter.AppLovinCallback, UnityAdsAdapter.UnityAdsCallback, VungleAdapter.VungleCallback {

    /**
     * Per-network events sent to the view given to startMediation: readiness after loading, and
     * enabled or disabled as a network's ad starts or ends playing.
     */
    public interface Listener {
        void onPrepared(AdNetwork adNetwork);
        void onFailure(AdNetwork adNetwork);
        void onNotPrepared(AdNetwork adNetwork) ;
        void onEnabled(AdNetwork adNetwork);
        void onDisabled(AdNetwork adNetwork);
    }

    /**
     * All state is static, so every callback instance made by createInstance reads and writes the
     * same fields.
     */
    private static ForceMoviePresenter pollingTask;
    private static ForceMovieAd adView;
    private static Listener listener;
    private static boolean paused;
    /**
     * True when a network has an ad that can be shown; showAd plays a network only when its entry
     * here is true.
     */
    private static Map<AdNetwork, Boolean> readyStates = new HashMap<>();
    /**
     * True while a network's ad is playing; it is set by the start callbacks and cleared by the
     * end callbacks.
     */
    private static Map<AdNetwork, Boolean> enabledStates = new HashMap<>();
    private static List<AdSetting> adNetworks = new ArrayList<>();

    /**
     * 広告(ムービー)の表示順のセット。
     * @param view 広告View
     * @param adNetworks 広告のセット
     */
    public static void startMediation(ForceMovieAd view, List<AdSetting> adNetworks) {
        // A null view or a null or empty list does nothing and leaves the previous state in place.
        if(view != null && adNetworks != null && adNetworks.size() >= 1) {
            final Activity activity = view.getActivity();
            pollingTask = new ForceMoviePresenter(view);
            // Clearing before addAll makes each call replace the stored list rather than add to
            // it.
            MediationManager.adNetworks.clear();
            MediationManager.adNetworks.addAll(adNetworks);
            adView = view;
            listener = view;
            // The in-house entry is marked ready without checking; isReadyNow and hasOtherReady
            // ask adView.isMovieLoaded for it instead.
            readyStates.put(AdNetwork.POLYMORPHICADS, true);
            enabledStates.put(AdNetwork.POLYMORPHICADS, adView.hasMovieFragment());
            for (AdSetting adNetwork : adNetworks) {
                final AdNetwork sdk = adNetwork.getAdNetwork();
                // Each listed network starts out not ready and not enabled, so one whose SDK is
                // missing from the app stays false and is reported as a failure below.
                readyStates.put(sdk, false);
                enabledStates.put(sdk, false);
                final Context context = adView.getActivity();
                switch (sdk) {
                    case AD_COLONY:
                        if(MediationSdkChecker.isAdColonyAvailable(context)) {
                            // An SDK that is already loaded is marked ready at once and is not
                            // initialized again.
                            if(AdColonyAdapter.isReady()) {
                                readyStates.put(sdk, true);
                                final int str_id = context.getResources().getIdentifier("mediation_ad_colony_sdk_prepared", "string", context.getPackageName());
                                LogUtil.logDebug(context, str_id);
                            } else {
                                // Any new instance will do as the callback target, because the
                                // callbacks only touch static state.
                                AdColonyAdapter.setCallback(createInstance());
                                AdColonyAdapter.init(activity, adNetwork.getMediaId(), adNetwork.getUnitId());
                                AdColonyAdapter.load();
                            }
                        }
                        break;
                    case APP_LOVIN:
                        if(MediationSdkChecker.isAppLovinAvailable(context)) {
                            // When the setting reports no success, a bundle-mismatch error is
                            // logged and APP_LOVIN stays not ready, so it gets onFailure below.
                            if(!adNetwork.isSuccess()) {
                                final int str_id = context.getResources().getIdentifier("mediation_mis_match_bundle_id_on_app_lovin", "string", context.getPackageName());
                                LogUtil.logError(context, str_id);
                            } else if(AppLovinAdapter.isReady()) {
                                readyStates.put(sdk, true);
                                final int str_id = context.getResources().getIdentifier("mediation_app_lovin_sdk_prepared", "string", context.getPackageName());
                                LogUtil.logDebug(context, str_id);
                            } else {
                                AppLovinAdapter.setCallback(createInstance());
                                AppLovinAdapter.init(activity, adNetwork.getMediaId());
                                AppLovinAdapter.load();
                            }
                        }
                        break;
                    case UNITY_ADS:
                        if(MediationSdkChecker.isUnityAdsAvailable(context)) {
                            if(UnityAdsAdapter.isReady()) {
                                readyStates.put(sdk, true);
                                final int str_id = context.getResources().getIdentifier("mediation_unity_ads_sdk_prepared", "string", context.getPackageName());
                                LogUtil.logDebug(context, str_id);
                            } else {
                                UnityAdsAdapter.setCallback(createInstance());
                                UnityAdsAdapter.init(activity, adNetwork.getMediaId());
                                UnityAdsAdapter.load();
                            }
                        }
                        break;
                    case VUNGLE:
                        if(MediationSdkChecker.isVungleAvailable(context)) {
                            // Vungle has no already-ready shortcut: it is initialized and loaded
                            // on every call, and it becomes ready only through onPlayableChanged.
                            VungleAdapter.setCallback(createInstance());
                            VungleAdapter.init(activity, adNetwork.getMediaId());
                            VungleAdapter.load();
                        }
                        break;
                }
                // Reports each network right after its setup while paused is false. A network
                // whose load is still pending gets onFailure now and may get onPrepared later from
                // its callback. For example, with [UNITY_ADS, VUNGLE] and Unity already ready, the
                // listener gets onPrepared(UNITY_ADS) and then onFailure(VUNGLE).
                if(!paused) {
                    if (readyStates.containsKey(sdk) && listener != null) {
                        final boolean isPrepared = readyStates.get(sdk);
                        if (isPrepared) {
                            listener.onPrepared(sdk);
                        } else {
                            listener.onFailure(sdk);
                        }
                    }
                }
            }
            // paused is cleared only after the loop, so it holds back the reports for this whole
            // call.
            paused = false;
        }
    }

    /**
     * 広告を表示する。
     * @param type 広告の種類
     */
    public static void showAd(AdNetwork type) {
        // A null type is ignored without any listener call.
        if(type != null) {
            // POLYMORPHICADS stays true after startMediation, so it reaches the play request even
            // when no movie is loaded; isReadyNow checks that.
            if(readyStates.containsKey(type) && readyStates.get(type)) {
                final Activity activity = adView.getActivity();
                // With no activity nothing is shown, and onNotPrepared is not sent either.
                if(activity != null) {
                    switch (type) {
                        case AD_COLONY:
                            AdColonyAdapter.show(activity);
                            break;
                        case APP_LOVIN:
                            AppLovinAdapter.show(activity);
                            break;
                        case UNITY_ADS:
                            UnityAdsAdapter.show(activity);
                            break;
                        case VUNGLE:
                            VungleAdapter.show(activity);
                            break;
                        case POLYMORPHICADS:
                            // The in-house movie is played by posting a play-request message with
                            // the view to the presenter.
                            pollingTask.sendMessage(ForceMovieAd.MSG_LOAD_MOVIE_REQUEST_PLAY, adView);
                            break;
                    }
                }
            } else {
                // A network that is not ready, or that has no entry, is reported as not prepared.
                listener.onNotPrepared(type);
            }
        }
    }

    /**
     * 指定した広告SDK、または他の有効な広告SDKの準備が完了しているかを確認する。
     * @param orderTop 優先する広告SDKの種類
     * @return trueの場合は、いずれかの準備が完了
     */
    public static boolean isOrderReady(AdNetwork orderTop) {
        // For example, with orderTop VUNGLE not ready and UNITY_ADS ready, isReadyNow logs an
        // error and returns false, then hasOtherReady returns true, so the result is true.
        return orderTop != null && (isReadyNow(orderTop) || hasOtherReady(orderTop));
    }

    /**
     * 広告SDKがenableか否かを取得する。
     * @param type SDKの種類
     * @return trueの場合はenable
     */
    public static boolean isEnabled(AdNetwork type) {
        boolean result = false;
        if(type != null) {
            // The in-house state is read live from the view and not from enabledStates.
            if(type == AdNetwork.POLYMORPHICADS) {
                result = adView.hasMovieFragment();
            } else if(enabledStates.containsKey(type)){
                result = enabledStates.get(type);
            }
        }
        return result;
    }

    /**
     * MediationManager自体の再開を行う
     */
    public static void onResume() {
        // Each SDK present in the app is resumed, whether or not it appears in the stored network
        // list.
        if(adView != null) {
            final Activity activity = adView.getActivity();
            if (MediationSdkChecker.isAdColonyAvailable(activity)) {
                AdColonyAdapter.onResume(activity);
            }
            if (MediationSdkChecker.isAppLovinAvailable(activity)) {
                AppLovinAdapter.onResume(activity);
            }
            if (MediationSdkChecker.isUnityAdsAvailable(activity)) {
                UnityAdsAdapter.onResume(activity);
            }
            if (MediationSdkChecker.isVungleAvailable(activity)) {
                VungleAdapter.onResume(activity);
            }
        }
    }

    /**
     * MediationManager自体の停止を行う
     */
    public static void onPause() {
        // Like onResume, this pauses every SDK present in the app, listed or not.
        if(adView != null) {
            final Activity activity = adView.getActivity();
            if (MediationSdkChecker.isAdColonyAvailable(activity)) {
                AdColonyAdapter.onPause(activity);
            }
            if (MediationSdkChecker.isAppLovinAvailable(activity)) {
                AppLovinAdapter.onPause(activity);
            }
            if (MediationSdkChecker.isUnityAdsAvailable(activity)) {
                UnityAdsAdapter.onPause(activity);
            }
            if (MediationSdkChecker.isVungleAvailable(activity)) {
                VungleAdapter.onPause(activity);
            }
        }
    }

    /**
     * MediationManager自体の破棄を行う。
     */
    public static void onDestroy() {
        // Only the presenter's pending work is cancelled; the maps, view and listener keep their
        // values.
        if(pollingTask != null) {
            pollingTask.cancelAll();
        }
    }

    /**
     * 現時点で準備が完了しているかを確認する。
     * @param orderTop 確認を行う広告SDKの種類
     * @return trueの場合は、準備完了。falseの場合は準備未完了
     */
    public static boolean isReadyNow(AdNetwork orderTop) {
        boolean isReadyOrderTop = false;
        if(orderTop != null) {
            // The in-house ad counts as ready only once its movie is loaded. An unknown network
            // returns false with no log, while a known one that is not ready logs an error.
            if (orderTop == AdNetwork.POLYMORPHICADS) {
                isReadyOrderTop = adView.isMovieLoaded();
            } else if(readyStates.containsKey(orderTop)) {
                isReadyOrderTop = readyStates.get(orderTop);
                if(!isReadyOrderTop) {
                    LogUtil.logError(adView.getActivity(), "mediation " + orderTop.getDisplayName() + " is not ready.");
                }
            }
        }
        return isReadyOrderTop;
    }

    /**
     * 他のSDKの準備完了状態を取得する。
     * @param orderTop 除外する優先順
     * @return trueの場合は準備完了、falseの場合は準備未完了
     */
    private static boolean hasOtherReady(AdNetwork orderTop) {
        if(orderTop != null) {
            // HashMap order is not fixed, so which ready network is found first can vary, but only
            // the boolean result is used. An error is logged for each not-ready network checked
            // before a ready one is found.
            for (AdNetwork type : readyStates.keySet()) {
                if (type != orderTop && enabledStates.containsKey(type)) {
                    final boolean isReady;
                    if (type == AdNetwork.POLYMORPHICADS) {
                        isReady = adView.isMovieLoaded();
                    } else {
                        isReady = readyStates.get(type);
                    }
                    if (isReady) {
                        return true;
                    } else {
                        LogUtil.logError(adView.getActivity(), "mediation " + type.getDisplayName() + " is not ready.");
                    }
                }
            }
        }
        return false;
    }

    /**
     * The instance has no fields of its own; it only gives the adapters an object that implements
     * their callback interfaces.
     */
    private static MediationManager createInstance() {
        return new MediationManager();
    }

    @Override
    public void onAvailabilityChange(boolean available, String zoneId) {
        readyStates.put(AdNetwork.AD_COLONY, available);
        final Context context = adView.getActivity();
        final int identifier = context.getResources().getIdentifier("mediation_ad_colony_sdk_prepared", "string", context.getPackageName());
        final int str_id_failure = context.getResources().getIdentifier("mediation_ad_colony_sdk_failure_initialize", "string", context.getPackageName());
        LogUtil.logDebug(context, !available? str_id_failure : identifier);
        if(listener != null) {
            if(available) {
                listener.onPrepared(AdNetwork.AD_COLONY);
            } else {
                listener.onFailure(AdNetwork.AD_COLONY);
            }
        }
    }

    /**
     * Rewards are not handled.
     */
    @Override
    public void onReward() {
        // 何もしない。
    }

    /**
     * While AdColony plays, isEnabled(AD_COLONY) returns true.
     */
    @Override
    public void onAdColonyAdStarted() {
        enabledStates.put(AdNetwork.AD_COLONY, true);
        if(listener != null) {
            listener.onEnabled(AdNetwork.AD_COLONY);
        }
    }

    @Override
    public void onAdFinished() {
        enabledStates.put(AdNetwork.AD_COLONY, false);
        if(listener != null) {
            listener.onDisabled(AdNetwork.AD_COLONY);
        }
    }

    /**
     * This AppLovin callback marks the end of playback and clears the enabled flag that
     * onVideoBegan set.
     */
    @Override
    public void onVideoEnded() {
        enabledStates.put(AdNetwork.APP_LOVIN, false);
        if(listener != null) {
            listener.onDisabled(AdNetwork.APP_LOVIN);
        }
    }

    @Override
    public void onVideoBegan() {
        enabledStates.put(AdNetwork.APP_LOVIN, true);
        if(listener != null) {
            listener.onEnabled(AdNetwork.APP_LOVIN);
        }
    }

    /**
     * A failed AppLovin load makes showAd report onNotPrepared for it until onAdLoaded sets it
     * ready again.
     */
    @Override
    public void onAdFailed() {
        readyStates.put(AdNetwork.APP_LOVIN, false);
        final Activity activity = adView.getActivity();
        final int str_id = activity.getResources().getIdentifier("mediation_app_lovin_sdk_failure_initialize", "string", activity.getPackageName());
        LogUtil.logDebug(activity, str_id);
        if(listener != null) {
            listener.onFailure(AdNetwork.APP_LOVIN);
        }
    }

    @Override
    public void onAdHidden() {
        // 何もしない。
    }

    /**
     * A successful AppLovin load makes it showable and notifies the listener.
     */
    @Override
    public void onAdLoaded() {
        readyStates.put(AdNetwork.APP_LOVIN, true);
        final Activity activity = adView.getActivity();
        final int str_id = activity.getResources().getIdentifier("mediation_app_lovin_sdk_prepared", "string", activity.getPackageName());
        LogUtil.logDebug(activity, str_id);
        if(listener != null) {
            listener.onPrepared(AdNetwork.APP_LOVIN);
        }
    }

    @Override
    public void onAdShown() {
        // 何もしない。
    }

    @Override
    public void onAdClicked() {
        // 何もしない。
    }

    @Override
    public void onHide() {
        // 何もしない。
    }

    @Override
    public void onShow() {
        // 何もしない。
    }

    /**
     * Unity Ads playback start sets its enabled flag; onVideoCompleted clears it whatever the
     * completed argument is.
     */
    @Override
    public void onVideoStarted() {
        enabledStates.put(AdNetwork.UNITY_ADS, true);
        if(listener != null) {
            listener.onEnabled(AdNetwork.UNITY_ADS);
        }
    }

    @Override
    public void onVideoCompleted(String zoneId, boolean completed) {
        enabledStates.put(AdNetwork.UNITY_ADS, false);
        if(listener != null) {
            listener.onDisabled(AdNetwork.UNITY_ADS);
        }
    }

    /**
     * A finished Unity Ads fetch marks it ready; onFetchFailed below sets it back to not ready.
     */
    @Override
    public void onFetchCompleted() {
        readyStates.put(AdNetwork.UNITY_ADS, true);
        final Activity activity = adView.getActivity();
        final int str_id = activity.getResources().getIdentifier("mediation_unity_ads_sdk_prepared", "string", activity.getPackageName());
        LogUtil.logDebug(activity, str_id);
        if(listener != null) {
            listener.onPrepared(AdNetwork.UNITY_ADS);
        }
    }

    @Override
    public void onFetchFailed() {
        readyStates.put(AdNetwork.UNITY_ADS, false);
        final Activity activity = adView.getActivity();
        final int str_id = activity.getResources().getIdentifier("mediation_unity_ads_sdk_failure_initialize", "string", activity.getPackageName());
        LogUtil.logDebug(activity, str_id);
        if(listener != null) {
            listener.onFailure(AdNetwork.UNITY_ADS);
        }
    }

    /**
     * Readiness is always stored, but the listener is told only while no Vungle ad is playing, so
     * availability changes during playback change the map without any event.
     */
    @Override
    public void onPlayableChanged(boolean available) {
        readyStates.put(AdNetwork.VUNGLE, available);
        final Activity activity = adView.getActivity();
        final int identifier = activity.getResources().getIdentifier("mediation_vungle_sdk_prepared", "string", activity.getPackageName());
        final int str_id_failure = activity.getResources().getIdentifier("mediation_vungle_sdk_failure_initialize", "string", activity.getPackageName());
        LogUtil.logDebug(activity, !available?str_id_failure:identifier);
        if(!isEnabled(AdNetwork.VUNGLE) && listener != null) {
            if (available) {
                listener.onPrepared(AdNetwork.VUNGLE);
            } else {
                listener.onFailure(AdNetwork.VUNGLE);
            }
        }
    }

    /**
     * onAdStarted and onAdEnded switch the Vungle enabled flag, which controls whether
     * onPlayableChanged notifies the listener.
     */
    @Override
    public void onAdStarted() {
        enabledStates.put(AdNetwork.VUNGLE, true);
        if(listener != null) {
            listener.onEnabled(AdNetwork.VUNGLE);
        }
    }

    @Override
    public void onAdEnded() {
        enabledStates.put(AdNetwork.VUNGLE, false);
        if(listener != null) {
            listener.onDisabled(AdNetwork.VUNGLE);
        }
    }
}
