/*
 * Routes ad lifecycle events to the app callback set for each event's group, but only for ad unit
 * IDs that were registered against that same callback object. Callers first pass callbacks to the
 * setters and register each ad unit ID with its ad type and callback. dispatchEvent then looks up
 * the ID's type and asks isRegisteredAdUnit whether the ID belongs to the group's current
 * callback. It then invokes the matching method and logs a message found by resource name. All
 * state is static, so registrations and callbacks are shared by every caller in the process.
 */
package jp.co.cydalor.polymorphicads.callback;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.PolymorphicAdsCallback;
import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * This class manages AdCallback of advertisement. If As PolymorphicAdsCallback callback
 * is performed, it attempts to manage corresponding with advertising agency callback.
 *
 */
public class AdCallbackDispatcher {

    /**
     * Registered callbacks
     */
    private static PolymorphicAdsCallback.InitializeCallback initCallback;
    /**
     * Each group holds one callback at a time, and a later setter call replaces it. Registrations
     * stay keyed to the old object, so IDs must be registered again with the new callback before
     * its events are dispatched.
     */
    private static PolymorphicAdsCallback.RequestCallback requestCallback;
    private static PolymorphicAdsCallback.DisplayCallback displayCallback;
    private static PolymorphicAdsCallback.ClickCallback clickCallback;
    private static PolymorphicAdsCallback.MovieCallback movieCallback;

    /**
     * Ad unit IDs registered per callback
     */
    private static Map<PolymorphicAdsCallback.Callbackable, List<String>> callbackAdUnitIds = new HashMap<>();

    /**
     * Ad type per ad unit ID
     */
    private static Map<String, PolymorphicAds.AdType> adTypes = new HashMap<>();

    /**
     * PolymorphicAds callback events.
     * Each event is dispatched to the callback of its group.
     *
     */
    public enum EventType {
        /*** Initialize ***/
        /**When Initialize call is success**/
        SUCCESS_INIT_REQUEST(0),
        /**When Initialize call is failed**/
        FAILURE_INIT_REQUEST(1),
        /*** Request ***/
        /**When Sending Ad Request is failed**/
        FAILURE_SEND_AD_REQUEST(10),
        /**When Response Ad Request is success**/
        SUCCESS_RESPONSE_AD_REQUEST(11),
        /**When Response Ad Request is failed**/
        FAILURE_RESPONSE_AD_REQUEST(12),
        /**When Receiving Ad Request is nothing**/
        RECEIVE_NO_ADS(13),
        /*** Display ***/
        /**When Showing Ad is success**/
        SUCCESS_SHOW_AD(30),
        /**When Showing Ad is failed**/
        FAILURE_SHOW_AD(31),
        /**When Ad showing is skipped**/
        SKIP_SHOW_AD(32),
        /**When Close Ad view**/
        CLOSE_AD(33),
        /**When Ad doesn't use overlay view**/
        NOT_USE_OVERLAY(34),
        /*** Click ***/
        /**When Click Ad view by user**/
        SUCCESS_CLICK_AD(40),
        /**When Clicking Ad view is failed**/
        FAILURE_CLICK_AD(41),
        /*** Movie ***/
        /**When the movie is ready to play**/
        READY_PLAY_MOVIE(50),
        /**When preparing the movie is failed**/
        FAILURE_PREPARE_MOVIE(51),
        /**When the movie has finished playing**/
        COMPLETE_PLAY_MOVIE(52),
        /**When the Ad view is expanded**/
        EXPANDED_ADVIEW(53);

        /**
         * Codes group by tens digit: 0s for initialize, 10s for request, 30s for display, 40s for
         * click and 50s for movie. Dispatch switches on the constant itself, not on this number.
         */
        private int code;

        EventType(int code) {
            this.code = code;
        }
    };

    /**
     * Register Adunitids in Events
     */
    public static void registerAdUnitId(String adUnitId, PolymorphicAds.AdType adType, PolymorphicAdsCallback.Callbackable callbackable) {
        // Ad unit ID list preparation
        List<String> adUnitIdList = callbackAdUnitIds.get(callbackable);
        // An existing non-empty list is reused and appended to, while a missing or empty one is
        // replaced by a new list. Adding the same ID twice leaves a duplicate entry, which does
        // not change the later contains check.
        if(adUnitIdList == null || adUnitIdList.size() < 1) {
            adUnitIdList = new ArrayList<>();
        }

        // Register adUnitIds into the list
        adUnitIdList.add(adUnitId);
        // The callback object is the map key, so dispatch finds this list only when an equal
        // object is the group's current callback.
        callbackAdUnitIds.put(callbackable, adUnitIdList);
        // Types are keyed by ID alone, so registering one ID again with another type overwrites it
        // for every callback. For example, registering ID A as one type for the display callback
        // and then as another for the request callback leaves only the second type.
        adTypes.put(adUnitId, adType);
    }

    /*** Add InitializeCallback functionality to PolymorphicAd  ***/
    public static void setInitializeCallback(PolymorphicAdsCallback.InitializeCallback callback) {
        initCallback = callback;
    }

    /*** Add RequestCallback functionality to PolymorphicAd  ***/
    public static void setRequestCallback(PolymorphicAdsCallback.RequestCallback callback) {
        requestCallback = callback;
    }

    /*** Add DisplayCallback functionality to PolymorphicAd  ***/
    public static void setDisplayCallback(PolymorphicAdsCallback.DisplayCallback callback) {
        displayCallback = callback;
    }

    /*** Add Click Callback functionality to PolymorphicAd  ***/
    public static void setClickCallback(PolymorphicAdsCallback.ClickCallback callback) {
        clickCallback = callback;
    }

    /*** Add Movie Callback functionality to PolymorphicAd  ***/
    public static void setMovieCallback(PolymorphicAdsCallback.MovieCallback callback) {
        movieCallback = callback;
    }

    /**
     * Both guards must pass before any callback runs: the ID needs a stored type, and it must be
     * listed under the group's current callback. An unregistered ID or an unset group callback
     * makes the call a silent no-op.
     */
    public static void dispatchEvent(Context context, EventType callEvent, String adUnitId) {
        PolymorphicAds.AdType adType = adTypes.get(adUnitId);

        // isRegisteredAdUnit returns false when the group's callback field is null, so every
        // callback call below is reached only with that field set.
        if (adType == null || !isRegisteredAdUnit(callEvent, adUnitId)) {
            return;
        }

        // Callback calling by PolymorphicAds events
        switch (callEvent) {
            /*** Initialize ***/
            case SUCCESS_INIT_REQUEST:
                // The app callback runs first, and only then is the log message resolved and
                // written.
                initCallback.onSuccessInitRequest(adUnitId, adType);

                // The message is looked up by resource name in the app's own package at run time;
                // getIdentifier returns 0 when no string resource has that name.
                int debugRes = context.getResources().getIdentifier("success_init_request", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            case FAILURE_INIT_REQUEST:
                initCallback.onFailureInitRequest(adUnitId, adType);

                int errorRes = context.getResources().getIdentifier("failure_init_request", "string", context.getPackageName());
                LogUtil.logError(context, errorRes);
                break;
            /*** Request ***/
            case FAILURE_SEND_AD_REQUEST:
                requestCallback.onFailureSendAdRequest(adUnitId, adType);

                // errorRes was declared in the FAILURE_INIT_REQUEST case, but its scope spans the
                // whole switch block, so later cases reassign it instead of redeclaring it;
                // debugRes works the same way.
                errorRes = context.getResources().getIdentifier("failure_send_ad_request", "string", context.getPackageName());
                LogUtil.logError(context, errorRes);
                break;
            case SUCCESS_RESPONSE_AD_REQUEST:
                requestCallback.onSuccessResponseAdRequest(adUnitId, adType);

                debugRes = context.getResources().getIdentifier("success_response_ad_request", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            case FAILURE_RESPONSE_AD_REQUEST:
                requestCallback.onFailureResponseAdRequest(adUnitId, adType);

                errorRes = context.getResources().getIdentifier("failure_response_ad_request", "string", context.getPackageName());
                LogUtil.logError(context, errorRes);
                break;
            case RECEIVE_NO_ADS:
                requestCallback.onReceiveNoAds(adUnitId, adType);

                debugRes = context.getResources().getIdentifier("receive_no_ads", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            /*** Display ***/
            case SUCCESS_SHOW_AD:
                displayCallback.onSuccessShowAd(adUnitId, adType);

                debugRes = context.getResources().getIdentifier("success_show_ad", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            case FAILURE_SHOW_AD:
                displayCallback.onFailureShowAd(adUnitId, adType);

                errorRes = context.getResources().getIdentifier("failure_show_ad", "string", context.getPackageName());
                LogUtil.logError(context, errorRes);
                break;
            case SKIP_SHOW_AD:
                displayCallback.onSkipShowAd(adUnitId, adType);

                debugRes = context.getResources().getIdentifier("skip_show_ad", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            case CLOSE_AD:
                displayCallback.onCloseAd(adUnitId, adType);

                debugRes = context.getResources().getIdentifier("close_ad", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            case NOT_USE_OVERLAY:
                // This constant maps to onFailureUseOverlay and the failure_use_overlay string,
                // whose names differ from the constant's.
                displayCallback.onFailureUseOverlay(adUnitId, adType);

                debugRes = context.getResources().getIdentifier("failure_use_overlay", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            /*** Click ***/
            case SUCCESS_CLICK_AD:
                clickCallback.onSuccessClickAd(adUnitId, adType);

                debugRes = context.getResources().getIdentifier("success_click_ad", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            case FAILURE_CLICK_AD:
                clickCallback.onFailureClickAd(adUnitId, adType);

                errorRes = context.getResources().getIdentifier("failure_click_ad", "string", context.getPackageName());
                LogUtil.logError(context, errorRes);
                break;
            /*** Movie ***/
            case READY_PLAY_MOVIE:
                movieCallback.onReadyPlayMovie(adUnitId, adType);

                debugRes = context.getResources().getIdentifier("ready_play_movie", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            case FAILURE_PREPARE_MOVIE:
                // This failure logs at debug level, as NOT_USE_OVERLAY does, while the other
                // failure events log at error level.
                movieCallback.onFailurePreparePlayMovie(adUnitId, adType);

                debugRes = context.getResources().getIdentifier("failure_prepare_play_movie", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            case COMPLETE_PLAY_MOVIE:
                movieCallback.onCompletePlayMovie(adUnitId, adType);

                debugRes = context.getResources().getIdentifier("complete_play_movie", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            case EXPANDED_ADVIEW:
                movieCallback.onExpandedAdView(adUnitId, adType);

                debugRes = context.getResources().getIdentifier("expanded_adview", "string", context.getPackageName());
                LogUtil.logDebug(context, debugRes);
                break;
            // Every constant has its own case, and isRegisteredAdUnit already returns false for
            // any event it does not group, so this branch does nothing.
            default:

                break;
        }
    }

    /**
     * Maps the event to its group's callback field, then checks whether the ID is in the list
     * registered under that object. For example, CLOSE_AD for ID X picks displayCallback and
     * returns true only if X was registered with that display callback.
     */
    private static boolean isRegisteredAdUnit(EventType callEvent, String adUnitId) {
        PolymorphicAdsCallback.Callbackable callbackable;

        // Callback type judgement by PolymorphicAds events
        switch (callEvent) {
            /*** Initialize ***/
            case SUCCESS_INIT_REQUEST:
            case FAILURE_INIT_REQUEST:
                // The cast turns the group's callback into the map key, so each callback passed to
                // a setter must implement Callbackable.
                callbackable = (PolymorphicAdsCallback.Callbackable) initCallback;

                break;
            /*** Request ***/
            case FAILURE_SEND_AD_REQUEST:
            case SUCCESS_RESPONSE_AD_REQUEST:
            case FAILURE_RESPONSE_AD_REQUEST:
            case RECEIVE_NO_ADS:
                callbackable = (PolymorphicAdsCallback.Callbackable) requestCallback;

                break;
            /*** Display ***/
            case SUCCESS_SHOW_AD:
            case FAILURE_SHOW_AD:
            case SKIP_SHOW_AD:
            case CLOSE_AD:
            case NOT_USE_OVERLAY:
                callbackable = (PolymorphicAdsCallback.Callbackable) displayCallback;

                break;
            /*** Click ***/
            case SUCCESS_CLICK_AD:
            case FAILURE_CLICK_AD:
                callbackable = (PolymorphicAdsCallback.Callbackable) clickCallback;

                break;
            /*** Movie ***/
            case READY_PLAY_MOVIE:
            case FAILURE_PREPARE_MOVIE:
            case COMPLETE_PLAY_MOVIE:
            case EXPANDED_ADVIEW:
                callbackable = (PolymorphicAdsCallback.Callbackable) movieCallback;

                break;
            default:
                // An event with no group gives false, the same result as an unset group callback.
                callbackable = null;

                break;
        }

        // containsKey compares with the callback's equals and hashCode, matching the key stored by
        // registerAdUnitId.
        if(callbackable != null && callbackAdUnitIds.containsKey(callbackable)){
            List<String> adUnitIdList = callbackAdUnitIds.get(callbackable);
            // registerAdUnitId always stores a list holding at least one ID, so this normally
            // reduces to the contains check.
            if(adUnitIdList != null && adUnitIdList.size() >= 1) {
                return adUnitIdList.contains(adUnitId);
            }
        }

        return false;
    }

}
