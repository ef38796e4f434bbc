/*
 * Bridges a native game layer and the PolymorphicAds library on Android. Public static methods set
 * up, load, show and tear down nine ad formats, each keyed by a publisher id. The library reports
 * events through the callback interfaces, and this class forwards each one to a private native
 * method named after the event and the format. initFSAdNetwork stores the shared context and
 * banner container that the init methods read, and getInstance stores the singleton that every
 * init method registers as listener, so both must run before any init call. Event routing uses
 * only the ad type and ignores the publisher id.
 */
package jp.co.cydalor.polymorphicads.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.PolymorphicAdsCallback;
import jp.co.cydalor.polymorphicads.PolymorphicAdsContainer;
import jp.co.cydalor.polymorphicads.PolymorphicAdsCustomizer;

/**
 * Turns off Android lint's check that looks for a JNI implementation behind each native
 * declaration below. The class itself is the listener for the five callback interfaces, so one
 * object handles events for every format.
 */
@SuppressWarnings("JniMissingFunction")
public class FSAdNetworkCocos2dxPlugin implements
        PolymorphicAdsCallback.Callbackable, PolymorphicAdsCallback.ClickCallback,
        PolymorphicAdsCallback.DisplayCallback, PolymorphicAdsCallback.InitializeCallback,
        PolymorphicAdsCallback.MovieCallback, PolymorphicAdsCallback.RequestCallback {

    /**
     * Shorthand for the layout constants used to size the overlay layout and the banner container
     * in initFSAdNetwork.
     */
    private static final int FP = ViewGroup.LayoutParams.FILL_PARENT;
    private static final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;

    /**
     * Static and shared: the banner, double banner, twin panel and rectangle init methods all hand
     * this same container to the library. It stays null until initFSAdNetwork runs.
     */
    private static PolymorphicAdsContainer mContainer = null;
    /**
     * Static context passed to every PolymorphicAds.init call and customizer. initFSAdNetwork sets
     * it to the Activity; setContext can replace it with any Context.
     */
    private static Context sContext = null;

    /**
     * Listener object registered with setCallback by every init method. Only getInstance assigns
     * it, so an init call made before getInstance registers null.
     */
    private static FSAdNetworkCocos2dxPlugin sInstance = null;

    /**
     * Lazy singleton with no locking. Calls that first arrive from two threads at once could each
     * build an instance, and only the last one assigned is kept.
     */
    public static FSAdNetworkCocos2dxPlugin getInstance() {
        if (sInstance == null) {
            sInstance = new FSAdNetworkCocos2dxPlugin();
        }
        return sInstance;
    }

    /**
     * Public, so other code can build instances. A directly built object does not become sInstance
     * and is never registered by the init methods.
     */
    public FSAdNetworkCocos2dxPlugin() {
        super();
    }

    /**
     * Writes the static field even though it is an instance method, so the value is shared by all
     * instances and all static entry points.
     */
    public void setContext(Context context) {
        sContext = context;
    }

    /**
     * Must run once before any init method, on the thread that may touch the Activity's views. It
     * sets the context, builds an overlay layout on top of the Activity content and places the
     * shared banner container in it. A second call adds another overlay and replaces mContainer,
     * but only for init calls made afterwards.
     */
    public void initFSAdNetwork(Activity activity) {
        setContext(activity);
        RelativeLayout relativeLayout = new RelativeLayout(activity);
        // addContentView stacks this layout over the existing content rather than replacing it, so
        // the game view stays beneath the ads.
        activity.addContentView(relativeLayout, new RelativeLayout.LayoutParams(WC, WC));
        // Looks up the id resource by name at runtime. getIdentifier returns 0 when the app
        // defines no such id, and then the container gets id 0.
        int rid_id_container = activity.getResources().getIdentifier("cocos2dx_plugin_container_id",
                "id", activity.getPackageName());
        mContainer = new PolymorphicAdsContainer(activity);
        mContainer.setId(rid_id_container);
        // The container spans the full width with wrap-content height and is aligned to the bottom
        // edge of the overlay layout.
        RelativeLayout.LayoutParams paramsContainer = new RelativeLayout.LayoutParams(FP, WC);
        paramsContainer.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        relativeLayout.addView(mContainer, paramsContainer);
    }

    /**
     * Static pass-through to the library's global test switch; it is not tied to any publisher id.
     */
    public static void setTestMode(boolean isTestMode) {
        PolymorphicAds.setTestMode(isTestMode);
    }

    /**
     * Static pass-through that turns the library's own logging on or off. The Log.i calls in this
     * class are not affected.
     */
    public static void setLogMode(boolean isLogging) {
        PolymorphicAds.setLoggingMode(isLogging);
    }

    // Banner
    public static void initAdBanner(String publisherId) {
        // Banner setup: the library gets the shared container, so initFSAdNetwork must already
        // have run or mContainer is null here. Registers INITIALIZE, REQUEST, DISPLAY and CLICK
        // events; MOVIE is left out.
        PolymorphicAds.initWithContainer(sContext, publisherId, PolymorphicAds.AdType.BANNER, mContainer);
        PolymorphicAds.setCallback(publisherId, sInstance
                ,PolymorphicAdsCallback.CallbackType.INITIALIZE
                ,PolymorphicAdsCallback.CallbackType.REQUEST
                ,PolymorphicAdsCallback.CallbackType.DISPLAY
                ,PolymorphicAdsCallback.CallbackType.CLICK
        );
    }

    /**
     * Only calls load; no show call follows for this format.
     */
    public static void loadAndShowBanner(String publisherId) {
        PolymorphicAds.load(publisherId);
    }

    /**
     * pause and resume act on the id alone, so they work the same way for every format that uses
     * the shared container.
     */
    public static void pauseAdBanner(String publisherId) {
        PolymorphicAds.pause(publisherId);
    }

    public static void resumeAdBanner(String publisherId) {
        PolymorphicAds.resume(publisherId);
    }

    /**
     * Calls destroy for the id, not a visibility change.
     */
    public static void hideAdBanner(String publisherId) {
        PolymorphicAds.destroy(publisherId);
    }

    /**
     * Native targets for banner events, called only from the dispatch methods below when adType is
     * BANNER. There is no show-success or close target for this format, so those events only log.
     */
    private static native void onSuccessInitRequestBanner();
    private static native void onFailureInitRequestBanner();
    private static native void onFailureSendAdRequestBanner();
    private static native void onSuccessResponseAdRequestBanner();
    private static native void onFailureResponseAdRequestBanner();
    private static native void onReceiveNoAdsBanner();
    private static native void onSuccessClickAdBanner();
    private static native void onFailureClickAdBanner();

    // DoubleSizeBanner
    public static void initAdDoubleBanner(String publisherId) {
        // Same flow as initAdBanner with DOUBLE_SIZE_BANNER, placed in the same shared container
        // as the other container formats.
        PolymorphicAds.initWithContainer(sContext, publisherId, PolymorphicAds.AdType.DOUBLE_SIZE_BANNER, mContainer);
        PolymorphicAds.setCallback(publisherId, sInstance
                ,PolymorphicAdsCallback.CallbackType.INITIALIZE
                ,PolymorphicAdsCallback.CallbackType.REQUEST
                ,PolymorphicAdsCallback.CallbackType.DISPLAY
                ,PolymorphicAdsCallback.CallbackType.CLICK
        );
    }

    /**
     * Only calls load, as the plain banner does.
     */
    public static void loadAndShowDoubleBanner(String publisherId) {
        PolymorphicAds.load(publisherId);
    }

    public static void pauseAdDoubleBanner(String publisherId) {
        PolymorphicAds.pause(publisherId);
    }

    public static void resumeAdDoubleBanner(String publisherId) {
        PolymorphicAds.resume(publisherId);
    }

    /**
     * Calls destroy for the id, as every hide method in this class does.
     */
    public static void hideAdDoubleBanner(String publisherId) {
        PolymorphicAds.destroy(publisherId);
    }

    /**
     * Native targets reached when adType is DOUBLE_SIZE_BANNER. The set matches the plain banner's
     * eight events.
     */
    private static native void onSuccessInitRequestDoubleBanner();
    private static native void onFailureInitRequestDoubleBanner();
    private static native void onFailureSendAdRequestDoubleBanner();
    private static native void onSuccessResponseAdRequestDoubleBanner();
    private static native void onFailureResponseAdRequestDoubleBanner();
    private static native void onReceiveNoAdsDoubleBanner();
    private static native void onSuccessClickAdDoubleBanner();
    private static native void onFailureClickAdDoubleBanner();

    // TwinPanel
    public static void initAdTwinPanel(String publisherId) {
        // Container-based setup with TWIN_PANEL and the same four callback types as the other
        // banners.
        PolymorphicAds.initWithContainer(sContext, publisherId, PolymorphicAds.AdType.TWIN_PANEL, mContainer);
        PolymorphicAds.setCallback(publisherId, sInstance
                ,PolymorphicAdsCallback.CallbackType.INITIALIZE
                ,PolymorphicAdsCallback.CallbackType.REQUEST
                ,PolymorphicAdsCallback.CallbackType.DISPLAY
                ,PolymorphicAdsCallback.CallbackType.CLICK
        );
    }

    /**
     * Only calls load; the container formats have no separate show call.
     */
    public static void loadAndShowAdTwinPanel(String publisherId) {
        PolymorphicAds.load(publisherId);
    }

    public static void pauseAdTwinPanel(String publisherId) {
        PolymorphicAds.pause(publisherId);
    }

    public static void resumeAdTwinPanel(String publisherId) {
        PolymorphicAds.resume(publisherId);
    }

    /**
     * Calls destroy for the id.
     */
    public static void hideAdTwinPanel(String publisherId) {
        PolymorphicAds.destroy(publisherId);
    }

    /**
     * Native targets reached when adType is TWIN_PANEL.
     */
    private static native void onSuccessInitRequestTwinPanel();
    private static native void onFailureInitRequestTwinPanel();
    private static native void onFailureSendAdRequestTwinPanel();
    private static native void onSuccessResponseAdRequestTwinPanel();
    private static native void onFailureResponseAdRequestTwinPanel();
    private static native void onReceiveNoAdsTwinPanel();
    private static native void onSuccessClickAdTwinPanel();
    private static native void onFailureClickAdTwinPanel();

    // RectangleBanner
    //レクタングルバナー
    public static void initAdRectangleBanner(String publisherId) {
        // Container-based setup with RECTANGLE_BANNER, which shares mContainer with the other
        // three container formats.
        PolymorphicAds.initWithContainer(sContext, publisherId, PolymorphicAds.AdType.RECTANGLE_BANNER, mContainer);
        PolymorphicAds.setCallback(publisherId, sInstance
                ,PolymorphicAdsCallback.CallbackType.INITIALIZE
                ,PolymorphicAdsCallback.CallbackType.REQUEST
                ,PolymorphicAdsCallback.CallbackType.DISPLAY
                ,PolymorphicAdsCallback.CallbackType.CLICK
        );
    }

    /**
     * Only calls load.
     */
    public static void loadAndShowRectangleBanner(String publisherId) {
        PolymorphicAds.load(publisherId);
    }

    public static void pauseAdRectangleBanner(String publisherId) {
        PolymorphicAds.pause(publisherId);
    }

    public static void resumeAdRectangleBanner(String publisherId) {
        PolymorphicAds.resume(publisherId);
    }

    /**
     * Calls destroy for the id.
     */
    public static void hideAdRectangleBanner(String publisherId) {
        PolymorphicAds.destroy(publisherId);
    }

    /**
     * Native targets reached when adType is RECTANGLE_BANNER.
     */
    private static native void onSuccessInitRequestRectangleBanner();
    private static native void onFailureInitRequestRectangleBanner();
    private static native void onFailureSendAdRequestRectangleBanner();
    private static native void onSuccessResponseAdRequestRectangleBanner();
    private static native void onFailureResponseAdRequestRectangleBanner();
    private static native void onReceiveNoAdsRectangleBanner();
    private static native void onSuccessClickAdRectangleBanner();
    private static native void onFailureClickAdRectangleBanner();

    // Interstitial
    //intervalTime: 表示間隔, skipCount: 抜ける回数
    public static void initAdInterstitial(String publisherId, int intervalTime, int skipCount) {
        // Full-screen formats use a customizer instead of the shared container, so they depend
        // only on sContext from initFSAdNetwork.
        PolymorphicAdsCustomizer customizer = new PolymorphicAdsCustomizer(
                sContext, PolymorphicAdsCustomizer.AdType.INTERSTITIAL);
        // Both values go to the library unchanged; this code neither checks them nor limits their
        // range.
        customizer.setIntervalTime(intervalTime);
        customizer.setSkipCount(skipCount);
        // The customizer must be fully set up before this call, because init is the only place it
        // is handed over.
        PolymorphicAds.init(sContext, publisherId, PolymorphicAds.AdType.INTERSTITIAL, customizer);
        PolymorphicAds.setCallback(publisherId, sInstance
                ,PolymorphicAdsCallback.CallbackType.INITIALIZE
                ,PolymorphicAdsCallback.CallbackType.REQUEST
                ,PolymorphicAdsCallback.CallbackType.DISPLAY
                ,PolymorphicAdsCallback.CallbackType.CLICK
        );
    }

    /**
     * Loading is separate from showing here. isReadyAdInterstitial reports whether a later
     * showAdInterstitial has something to display.
     */
    public static void loadAdInterstitial(String publisherId) {
        PolymorphicAds.load(publisherId);
    }

    /**
     * show acts on whatever the last load for this id produced; this class does not check
     * readiness first.
     */
    public static void showAdInterstitial(String publisherId) {
        PolymorphicAds.show(publisherId);
    }

    public static void hideAdInterstitial(String publisherId) {
        PolymorphicAds.destroy(publisherId);
    }

    /**
     * Returns the library's answer directly. Nothing is cached here, so each call asks again.
     */
    public static boolean isReadyAdInterstitial(String publisherId) {
        return PolymorphicAds.isReady(publisherId);
    }

    /**
     * Native targets reached when adType is INTERSTITIAL. Adds skip and close events, which the
     * container banners do not receive.
     */
    private static native void onSuccessInitRequestInterstitial();
    private static native void onFailureInitRequestInterstitial();
    private static native void onFailureSendAdRequestInterstitial();
    private static native void onSuccessResponseAdRequestInterstitial();
    private static native void onFailureResponseAdRequestInterstitial();
    private static native void onReceiveNoAdsInterstitial();
    private static native void onSkipShowAdInterstitial();
    private static native void onCloseAdInterstitial();
    private static native void onSuccessClickAdInterstitial();
    private static native void onFailureClickAdInterstitial();

    // Popup
    //intervalTime: 表示間隔, skipCount: 抜ける回数
    public static void initAdPopup(String publisherId, int intervalTime, int skipCount) {
        // Same customizer flow as the interstitial with the POPUP type in both enums.
        PolymorphicAdsCustomizer customizer = new PolymorphicAdsCustomizer(
                sContext, PolymorphicAdsCustomizer.AdType.POPUP);
        customizer.setIntervalTime(intervalTime);
        customizer.setSkipCount(skipCount);
        // The two AdType enums differ: the customizer uses PolymorphicAdsCustomizer.AdType and
        // init uses PolymorphicAds.AdType, and both must name the same format.
        PolymorphicAds.init(sContext, publisherId, PolymorphicAds.AdType.POPUP, customizer);
        PolymorphicAds.setCallback(publisherId, sInstance
                ,PolymorphicAdsCallback.CallbackType.INITIALIZE
                ,PolymorphicAdsCallback.CallbackType.REQUEST
                ,PolymorphicAdsCallback.CallbackType.DISPLAY
                ,PolymorphicAdsCallback.CallbackType.CLICK
        );
    }

    /**
     * Loads the popup for this id; showAdPopup then displays it.
     */
    public static void loadAdPopup(String publisherId) {
        PolymorphicAds.load(publisherId);
    }

    /**
     * Unlike the interstitial, popup has no readiness query, so callers learn about load results
     * only from the request callbacks.
     */
    public static void showAdPopup(String publisherId) {
        PolymorphicAds.show(publisherId);
    }

    public static void hideAdPopup(String publisherId) {
        PolymorphicAds.destroy(publisherId);
    }

    /**
     * Native targets reached when adType is POPUP, with the same ten events as the interstitial.
     */
    private static native void onSuccessInitRequestPopup();
    private static native void onFailureInitRequestPopup();
    private static native void onFailureSendAdRequestPopup();
    private static native void onSuccessResponseAdRequestPopup();
    private static native void onFailureResponseAdRequestPopup();
    private static native void onReceiveNoAdsPopup();
    private static native void onSkipShowAdPopup();
    private static native void onCloseAdPopup();
    private static native void onSuccessClickAdPopup();
    private static native void onFailureClickAdPopup();

    /**
     * Slide-in setup: like the popup, plus a displayTime passed to the customizer.
     */
    public static void initAdSlideIn(String publisherId, int intervalTime, int skipCount, int displayTime) {
        PolymorphicAdsCustomizer customizer = new PolymorphicAdsCustomizer(
                sContext, PolymorphicAdsCustomizer.AdType.SLIDE_IN);
        customizer.setIntervalTime(intervalTime);
        customizer.setSkipCount(skipCount);
        // The only customizer in this class that gets a display time; its unit is set by the
        // library.
        customizer.setDisplayTime(displayTime);
        PolymorphicAds.init(sContext, publisherId, PolymorphicAds.AdType.SLIDE_IN, customizer);
        PolymorphicAds.setCallback(publisherId, sInstance
                ,PolymorphicAdsCallback.CallbackType.INITIALIZE
                ,PolymorphicAdsCallback.CallbackType.REQUEST
                ,PolymorphicAdsCallback.CallbackType.DISPLAY
                ,PolymorphicAdsCallback.CallbackType.CLICK
        );
    }

    /**
     * Loads the slide-in for this id; showAdSlideIn then displays it.
     */
    public static void loadAdSlideIn(String publisherId) {
        PolymorphicAds.load(publisherId);
    }

    /**
     * Shows the slide-in for this id, with no readiness check first.
     */
    public static void showAdSlideIn(String publisherId) {
        PolymorphicAds.show(publisherId);
    }

    public static void hideAdSlideIn(String publisherId) {
        PolymorphicAds.destroy(publisherId);
    }

    /**
     * Native targets reached when adType is SLIDE_IN.
     */
    private static native void onSuccessInitRequestSlideIn();
    private static native void onFailureInitRequestSlideIn();
    private static native void onFailureSendAdRequestSlideIn();
    private static native void onSuccessResponseAdRequestSlideIn();
    private static native void onFailureResponseAdRequestSlideIn();
    private static native void onReceiveNoAdsSlideIn();
    private static native void onSkipShowAdSlideIn();
    private static native void onCloseAdSlideIn();
    private static native void onSuccessClickAdSlideIn();
    private static native void onFailureClickAdSlideIn();

    // ForceMovieAd
    public static void initAdForceMovieAd(String publisherId) {
        // Init without a container or customizer. The callback list below adds MOVIE, the one type
        // the non-movie formats leave out.
        PolymorphicAds.init(sContext, publisherId, PolymorphicAds.AdType.FORCE_MOVIE);
        PolymorphicAds.setCallback(publisherId, sInstance
                ,PolymorphicAdsCallback.CallbackType.INITIALIZE
                ,PolymorphicAdsCallback.CallbackType.REQUEST
                ,PolymorphicAdsCallback.CallbackType.DISPLAY
                ,PolymorphicAdsCallback.CallbackType.CLICK
                ,PolymorphicAdsCallback.CallbackType.MOVIE
        );
    }

    /**
     * Loads the movie for this id; isReadyAdForceMovieAd reports when a show can follow.
     */
    public static void loadAdForceMovieAd(String publisherId) {
        PolymorphicAds.load(publisherId);
    }

    public static void showAdForceMovieAd(String publisherId) {
        PolymorphicAds.show(publisherId);
    }

    public static void hideAdForceMovieAd(String publisherId) {
        PolymorphicAds.destroy(publisherId);
    }

    /**
     * Readiness query, returned straight from the library.
     */
    public static boolean isReadyAdForceMovieAd(String publisherId) {
        return PolymorphicAds.isReady(publisherId);
    }

    /**
     * Reports whether the library currently shows this id, which lets callers avoid a second show
     * while one is open.
     */
    public static boolean isDisplayAdForceMovieAd(String publisherId) {
        return PolymorphicAds.isDisplay(publisherId);
    }

    /**
     * Native targets reached when adType is FORCE_MOVIE. It is the only format with show-success
     * and show-failure targets, so it is the only one that hears about onSuccessShowAd and
     * onFailureShowAd.
     */
    private static native void onSuccessInitRequestForceMovie();
    private static native void onFailureInitRequestForceMovie();
    private static native void onFailureSendAdRequestForceMovie();
    private static native void onSuccessResponseAdRequestForceMovie();
    private static native void onFailureResponseAdRequestForceMovie();
    private static native void onReceiveNoAdsForceMovie();
    private static native void onSuccessShowAdForceMovie();
    private static native void onFailureShowAdForceMovie();
    private static native void onSkipShowAdForceMovie();
    private static native void onCloseAdForceMovie();
    private static native void onReadyPlayMovieForceMovie();
    private static native void onFailurePreparePlayMovieForceMovie();
    private static native void onCompletePlayMovieForceMovie();
    private static native void onSuccessClickAdForceMovie();
    private static native void onFailureClickAdForceMovie();

    // PiP
    public static void initAdPiP(String publisherId) {
        // Picture-in-picture movie setup, registering the same five callback types as the forced
        // movie.
        PolymorphicAds.init(sContext, publisherId, PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE);
        PolymorphicAds.setCallback(publisherId, sInstance
                ,PolymorphicAdsCallback.CallbackType.INITIALIZE
                ,PolymorphicAdsCallback.CallbackType.REQUEST
                ,PolymorphicAdsCallback.CallbackType.DISPLAY
                ,PolymorphicAdsCallback.CallbackType.CLICK
                ,PolymorphicAdsCallback.CallbackType.MOVIE
        );
    }

    public static void loadAdPiP(String publisherId) {
        PolymorphicAds.load(publisherId);
    }

    /**
     * The int from the caller is turned into the library's position enum by
     * AdPiPPositionType.getType. What each number means and what happens to an unknown value are
     * decided there.
     */
    public static void showAdPiP(String publisherId, int positionType) {
        PolymorphicAds.show(publisherId, PolymorphicAds.AdPiPPositionType.getType(positionType));
    }

    public static void hideAdPiP(String publisherId) {
        PolymorphicAds.destroy(publisherId);
    }

    /**
     * Readiness query, returned straight from the library.
     */
    public static boolean isReadyAdPiP(String publisherId) {
        return PolymorphicAds.isReady(publisherId);
    }

    /**
     * Reports whether the library currently shows this id.
     */
    public static boolean isDisplayAdPiP(String publisherId) {
        return PolymorphicAds.isDisplay(publisherId);
    }

    /**
     * Native targets reached when adType is PICTURE_IN_PICTURE_MOVIE. It is the only format with
     * an expanded-view target and has close but no skip target.
     */
    private static native void onSuccessInitRequestPiP();
    private static native void onFailureInitRequestPiP();
    private static native void onFailureSendAdRequestPiP();
    private static native void onSuccessResponseAdRequestPiP();
    private static native void onFailureResponseAdRequestPiP();
    private static native void onReceiveNoAdsPiP();
    private static native void onCloseAdPiP();
    private static native void onReadyPlayMoviePiP();
    private static native void onFailurePreparePlayMoviePiP();
    private static native void onCompletePlayMoviePiP();
    private static native void onExpandedAdViewPiP();
    private static native void onSuccessClickAdPiP();
    private static native void onFailureClickAdPiP();

    /**
     * RequestCallbackの実装
     */
    @Override
    public void onSuccessInitRequest(String publisherId, PolymorphicAds.AdType adType) {
        // Each dispatch method logs the event name and then tests adType against the nine formats
        // in turn. Enum constants are distinct, so at most one native call fires. A null or
        // unlisted type matches nothing and is only logged.
        Log.i(this.getClass().getSimpleName(), "onSuccessInitRequest");
        // Routing ignores publisherId. For example, two interstitial ids that both finish init
        // each cause one onSuccessInitRequestInterstitial call, and the native side cannot tell
        // them apart.
        if(adType == PolymorphicAds.AdType.BANNER) onSuccessInitRequestBanner();
        if(adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) onSuccessInitRequestDoubleBanner();
        if(adType == PolymorphicAds.AdType.TWIN_PANEL) onSuccessInitRequestTwinPanel();
        if(adType == PolymorphicAds.AdType.INTERSTITIAL) onSuccessInitRequestInterstitial();
        if(adType == PolymorphicAds.AdType.POPUP) onSuccessInitRequestPopup();
        if(adType == PolymorphicAds.AdType.SLIDE_IN) onSuccessInitRequestSlideIn();
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onSuccessInitRequestPiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onSuccessInitRequestForceMovie();
        if(adType == PolymorphicAds.AdType.RECTANGLE_BANNER) onSuccessInitRequestRectangleBanner();
    }

    @Override
    public void onFailureInitRequest(String publisherId, PolymorphicAds.AdType adType) {
        // Init failure uses the same nine-way routing as init success.
        Log.i(this.getClass().getSimpleName(), "onFailureInitRequest");
        if(adType == PolymorphicAds.AdType.BANNER) onFailureInitRequestBanner();
        if(adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) onFailureInitRequestDoubleBanner();
        if(adType == PolymorphicAds.AdType.TWIN_PANEL) onFailureInitRequestTwinPanel();
        if(adType == PolymorphicAds.AdType.INTERSTITIAL) onFailureInitRequestInterstitial();
        if(adType == PolymorphicAds.AdType.POPUP) onFailureInitRequestPopup();
        if(adType == PolymorphicAds.AdType.SLIDE_IN) onFailureInitRequestSlideIn();
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onFailureInitRequestPiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onFailureInitRequestForceMovie();
        if(adType == PolymorphicAds.AdType.RECTANGLE_BANNER) onFailureInitRequestRectangleBanner();
    }

    @Override
    public void onFailureSendAdRequest(String publisherId, PolymorphicAds.AdType adType) {
        // Reached when sending a request fails, as opposed to a failed response, which goes to
        // onFailureResponseAdRequest.
        Log.i(this.getClass().getSimpleName(), "onFailureSendAdRequest");
        if(adType == PolymorphicAds.AdType.BANNER) onFailureSendAdRequestBanner();
        if(adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) onFailureSendAdRequestDoubleBanner();
        if(adType == PolymorphicAds.AdType.TWIN_PANEL) onFailureSendAdRequestTwinPanel();
        if(adType == PolymorphicAds.AdType.INTERSTITIAL) onFailureSendAdRequestInterstitial();
        if(adType == PolymorphicAds.AdType.POPUP) onFailureSendAdRequestPopup();
        if(adType == PolymorphicAds.AdType.SLIDE_IN) onFailureSendAdRequestSlideIn();
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onFailureSendAdRequestPiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onFailureSendAdRequestForceMovie();
        if(adType == PolymorphicAds.AdType.RECTANGLE_BANNER) onFailureSendAdRequestRectangleBanner();
    }

    @Override
    public void onSuccessResponseAdRequest(String publisherId, PolymorphicAds.AdType adType) {
        // Successful request responses are forwarded for every format, the container banners
        // included.
        Log.i(this.getClass().getSimpleName(), "onSuccessResponseAdRequest");
        if(adType == PolymorphicAds.AdType.BANNER) onSuccessResponseAdRequestBanner();
        if(adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) onSuccessResponseAdRequestDoubleBanner();
        if(adType == PolymorphicAds.AdType.TWIN_PANEL) onSuccessResponseAdRequestTwinPanel();
        if(adType == PolymorphicAds.AdType.INTERSTITIAL) onSuccessResponseAdRequestInterstitial();
        if(adType == PolymorphicAds.AdType.POPUP) onSuccessResponseAdRequestPopup();
        if(adType == PolymorphicAds.AdType.SLIDE_IN) onSuccessResponseAdRequestSlideIn();
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onSuccessResponseAdRequestPiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onSuccessResponseAdRequestForceMovie();
        if(adType == PolymorphicAds.AdType.RECTANGLE_BANNER) onSuccessResponseAdRequestRectangleBanner();
    }

    @Override
    public void onFailureResponseAdRequest(String publisherId, PolymorphicAds.AdType adType) {
        // Failed request responses use the same nine-way routing.
        Log.i(this.getClass().getSimpleName(), "onFailureResponseAdRequest");
        if(adType == PolymorphicAds.AdType.BANNER) onFailureResponseAdRequestBanner();
        if(adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) onFailureResponseAdRequestDoubleBanner();
        if(adType == PolymorphicAds.AdType.TWIN_PANEL) onFailureResponseAdRequestTwinPanel();
        if(adType == PolymorphicAds.AdType.INTERSTITIAL) onFailureResponseAdRequestInterstitial();
        if(adType == PolymorphicAds.AdType.POPUP) onFailureResponseAdRequestPopup();
        if(adType == PolymorphicAds.AdType.SLIDE_IN) onFailureResponseAdRequestSlideIn();
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onFailureResponseAdRequestPiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onFailureResponseAdRequestForceMovie();
        if(adType == PolymorphicAds.AdType.RECTANGLE_BANNER) onFailureResponseAdRequestRectangleBanner();
    }

    @Override
    public void onReceiveNoAds(String publisherId, PolymorphicAds.AdType adType) {
        // Kept apart from the failure events, so the native side can tell "no ad to show" from an
        // error.
        Log.i(this.getClass().getSimpleName(), "onReceiveNoAds");
        if(adType == PolymorphicAds.AdType.BANNER) onReceiveNoAdsBanner();
        if(adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) onReceiveNoAdsDoubleBanner();
        if(adType == PolymorphicAds.AdType.TWIN_PANEL) onReceiveNoAdsTwinPanel();
        if(adType == PolymorphicAds.AdType.INTERSTITIAL) onReceiveNoAdsInterstitial();
        if(adType == PolymorphicAds.AdType.POPUP) onReceiveNoAdsPopup();
        if(adType == PolymorphicAds.AdType.SLIDE_IN) onReceiveNoAdsSlideIn();
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onReceiveNoAdsPiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onReceiveNoAdsForceMovie();
        if(adType == PolymorphicAds.AdType.RECTANGLE_BANNER) onReceiveNoAdsRectangleBanner();

    }

    /**
     * DisplayCallbackの実装
     */

    @Override
    public void onSuccessShowAd(String publisherId, PolymorphicAds.AdType adType) {
        // Forwarded only for FORCE_MOVIE; show success for any other format is only logged.
        Log.i(this.getClass().getSimpleName(), "onSuccessShowAd");
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onSuccessShowAdForceMovie();
    }

    @Override
    public void onFailureShowAd(String publisherId, PolymorphicAds.AdType adType) {
        Log.i(this.getClass().getSimpleName(), "onFailureShowAd");
        // Forwarded only for FORCE_MOVIE, like show success.
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onFailureShowAdForceMovie();
    }

    @Override
    public void onSkipShowAd(String publisherId, PolymorphicAds.AdType adType) {
        // Skip is forwarded for the four formats with a skip target: interstitial, popup, slide-in
        // and forced movie. PiP and the container banners only log it.
        Log.i(this.getClass().getSimpleName(), "onSkipShowAd");
        if(adType == PolymorphicAds.AdType.INTERSTITIAL) onSkipShowAdInterstitial();
        if(adType == PolymorphicAds.AdType.POPUP) onSkipShowAdPopup();
        if(adType == PolymorphicAds.AdType.SLIDE_IN) onSkipShowAdSlideIn();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onSkipShowAdForceMovie();
    }

    @Override
    public void onCloseAd(String publisherId, PolymorphicAds.AdType adType) {
        // Close covers the full-screen formats and PiP. The container banners have no close
        // target.
        Log.i(this.getClass().getSimpleName(), "onCloseAd");
        if(adType == PolymorphicAds.AdType.INTERSTITIAL) onCloseAdInterstitial();
        if(adType == PolymorphicAds.AdType.POPUP) onCloseAdPopup();
        if(adType == PolymorphicAds.AdType.SLIDE_IN) onCloseAdSlideIn();
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onCloseAdPiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onCloseAdForceMovie();
    }

    @Override
    public void onFailureUseOverlay(String publisherId, PolymorphicAds.AdType adType) {
        // The only handler that logs the ad type's name and forwards nothing, so native code is
        // never told about overlay problems. It also calls adType.name() directly, so it needs a
        // non-null type.
        Log.i(this.getClass().getSimpleName(), "AdType[" + adType.name() + "] Overlay使用許可が設定されていない");
    }

    /**
     * ClickCallbackの実装
     */

    @Override
    public void onSuccessClickAd(String publisherId, PolymorphicAds.AdType adType) {
        // Click success is forwarded for all nine formats.
        Log.i(this.getClass().getSimpleName(), "onSuccessClickAd");
        if(adType == PolymorphicAds.AdType.BANNER) onSuccessClickAdBanner();
        if(adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) onSuccessClickAdDoubleBanner();
        if(adType == PolymorphicAds.AdType.TWIN_PANEL) onSuccessClickAdTwinPanel();
        if(adType == PolymorphicAds.AdType.INTERSTITIAL) onSuccessClickAdInterstitial();
        if(adType == PolymorphicAds.AdType.POPUP) onSuccessClickAdPopup();
        if(adType == PolymorphicAds.AdType.SLIDE_IN) onSuccessClickAdSlideIn();
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onSuccessClickAdPiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onSuccessClickAdForceMovie();
        if(adType == PolymorphicAds.AdType.RECTANGLE_BANNER) onSuccessClickAdRectangleBanner();
    }

    @Override
    public void onFailureClickAd(String publisherId, PolymorphicAds.AdType adType) {
        // Click failure is forwarded for all nine formats.
        Log.i(this.getClass().getSimpleName(), "onFailureClickAd");
        if(adType == PolymorphicAds.AdType.BANNER) onFailureClickAdBanner();
        if(adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) onFailureClickAdDoubleBanner();
        if(adType == PolymorphicAds.AdType.TWIN_PANEL) onFailureClickAdTwinPanel();
        if(adType == PolymorphicAds.AdType.INTERSTITIAL) onFailureClickAdInterstitial();
        if(adType == PolymorphicAds.AdType.POPUP) onFailureClickAdPopup();
        if(adType == PolymorphicAds.AdType.SLIDE_IN) onFailureClickAdSlideIn();
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onFailureClickAdPiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onFailureClickAdForceMovie();
        if(adType == PolymorphicAds.AdType.RECTANGLE_BANNER) onFailureClickAdRectangleBanner();
    }

    /**
     * MovieCallbackの実装
     */

    @Override
    public void onReadyPlayMovie(String publisherId, PolymorphicAds.AdType adType) {
        // Movie events come only from the two movie formats, which are the only ones that register
        // MOVIE. Any other type is only logged.
        Log.i(this.getClass().getSimpleName(), "onReadyPlayMovie");
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onReadyPlayMoviePiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onReadyPlayMovieForceMovie();
    }

    @Override
    public void onFailurePreparePlayMovie(String publisherId, PolymorphicAds.AdType adType) {
        // Forwarded to the PiP or forced-movie target when preparing the movie fails.
        Log.i(this.getClass().getSimpleName(), "onFailurePreparePlayMovie");
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onFailurePreparePlayMoviePiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onFailurePreparePlayMovieForceMovie();
    }

    @Override
    public void onCompletePlayMovie(String publisherId, PolymorphicAds.AdType adType) {
        // Playback completion is reported apart from close, so callers can tell a finished movie
        // from one dismissed early.
        Log.i(this.getClass().getSimpleName(), "onCompletePlayMovie");
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onCompletePlayMoviePiP();
        if(adType == PolymorphicAds.AdType.FORCE_MOVIE) onCompletePlayMovieForceMovie();
    }

    @Override
    public void onExpandedAdView(String publisherId, PolymorphicAds.AdType adType) {
        // Only PiP has a target for the expanded view; any other type is just logged.
        Log.i(this.getClass().getSimpleName(), "onExpandedAdView");
        if(adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) onExpandedAdViewPiP();
    }
}
