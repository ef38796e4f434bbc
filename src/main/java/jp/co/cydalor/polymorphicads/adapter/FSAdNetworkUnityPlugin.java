/*
 * Connects Unity scripts on Android to the PolymorphicAds library. Unity calls the static methods
 * to set up, load, show, pause, resume and destroy ads, each ad identified by a string tag. One
 * shared instance receives the library's callbacks and turns each one into a UnitySendMessage call
 * to the Unity object "FSAdNetwork". The required order is initFSAdNetwork first, then the init*
 * method for a tag, then its load/show calls. The banner kinds draw into one shared container
 * view. The interstitial, popup and slide-in kinds are set up with a PolymorphicAdsCustomizer
 * instead.
 */
package jp.co.cydalor.polymorphicads.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.unity3d.player.UnityPlayer;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.PolymorphicAdsCallback;
import jp.co.cydalor.polymorphicads.PolymorphicAdsContainer;
import jp.co.cydalor.polymorphicads.PolymorphicAdsCustomizer;

/**
 * Implements all six callback interfaces, so the same object can be passed to
 * PolymorphicAds.setCallback for every tag and every CallbackType a tag registers. The instance
 * methods only log and forward events to Unity and hold no state of their own; the static methods
 * are the entry points Unity calls.
 */
public class FSAdNetworkUnityPlugin implements PolymorphicAdsCallback.Callbackable, PolymorphicAdsCallback.ClickCallback,
        PolymorphicAdsCallback.DisplayCallback, PolymorphicAdsCallback.InitializeCallback,
        PolymorphicAdsCallback.MovieCallback, PolymorphicAdsCallback.RequestCallback {

    /**
     * Activity handed in by initFSAdNetwork, which is the only place it is assigned. The UI-thread
     * Runnable reads it to build the container layout.
     */
    private static Activity mUnityActivity = null;
    /**
     * Context passed to every init, initWithContainer and PolymorphicAdsCustomizer call below. It
     * stays null until setContext or initFSAdNetwork runs, and any init* call made before then
     * passes null on to the library.
     */
    private static Context sContext = null;
    /**
     * The one callback receiver that every init* registers through setCallback. It is created
     * lazily by getInstance and never replaced afterwards.
     */
    private static FSAdNetworkUnityPlugin sInstance = null;
    /**
     * One container shared by BANNER, DOUBLE_SIZE_BANNER, TWIN_PANEL and RECTANGLE_BANNER. Each of
     * their init* methods passes this same view to initWithContainer.
     */
    private static PolymorphicAdsContainer mContainer = null;

    /**
     * Short aliases that keep the LayoutParams constructors in initFSAdNetwork compact: WC for
     * WRAP_CONTENT and FP for MATCH_PARENT.
     */
    private final static int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    private final static int FP = ViewGroup.LayoutParams.MATCH_PARENT;

    /**
     * Lazy accessor. The first call creates the instance and every later call returns that same
     * object. It is not called from the callbacks, only from initFSAdNetwork.
     */
    public static FSAdNetworkUnityPlugin getInstance() {
        if (sInstance == null) {
            sInstance = new FSAdNetworkUnityPlugin();
        }
        return sInstance;
    }

    /**
     * Replaces the context used by every later init call. initFSAdNetwork sets it to the Unity
     * activity.
     */
    public static void setContext(Context c) {
        sContext = c;
    }

    /**
     * Must run before any init* method: it is the only place mContainer and, unless setContext was
     * called, sContext get set. The instance is created first so sInstance is non-null when the
     * init* methods pass it to setCallback. sContext is set at once; the layout work is posted to
     * the UI thread, so until that Runnable has run, mContainer stays null and banner init* calls
     * made straight after this one receive null.
     */
    public static void initFSAdNetwork(Activity activity) {
        // Called only for its side effect of creating sInstance; the returned reference is
        // discarded.
        FSAdNetworkUnityPlugin.getInstance();
        mUnityActivity = activity;
        FSAdNetworkUnityPlugin.setContext(mUnityActivity);
        // Android lets only the UI thread touch the view hierarchy, so the layout work is handed
        // to runOnUiThread. That call runs the Runnable at once when already on the UI thread and
        // otherwise queues it for later.
        mUnityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RelativeLayout relativeLayout = new RelativeLayout(mUnityActivity);
                // addContentView adds the wrapper on top of the activity's existing content
                // instead of replacing it, so the Unity view stays in place underneath. The
                // wrapper sizes to its content in both dimensions.
                mUnityActivity.addContentView(relativeLayout,new RelativeLayout.LayoutParams(WC,WC));
                // Looks up an id resource by name in the app's own package. If no resource with
                // that name is defined, getIdentifier returns 0, and 0 is the value then given to
                // the container.
                int rid_id_container = mUnityActivity.getResources().getIdentifier("unity_plugin_container_id","id", mUnityActivity.getPackageName());

                mContainer = new PolymorphicAdsContainer(mUnityActivity);
                mContainer.setId(rid_id_container);
                // The container spans the wrapper's full width, takes only the height its content
                // needs, and is pinned to the wrapper's bottom edge.
                RelativeLayout.LayoutParams containerParam = new RelativeLayout.LayoutParams(FP, WC);
                containerParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                relativeLayout.addView(mContainer,containerParam);
            }
        });
    }

    /**
     * Forwards a single flag to the library. The flag is not tied to any tag, so it is not scoped
     * to one ad.
     */
    public static void setTestMode(boolean test) {
        PolymorphicAds.setTestMode(test);
    }

    /**
     * Forwards the logging flag to PolymorphicAds.setLoggingMode. Like test mode, it is not scoped
     * to a tag.
     */
    public static void setLogMode(boolean useLog) {
        PolymorphicAds.setLoggingMode(useLog);
    }

    /* ----------------------------------------------------------------------
              バナー広告の初期化
       ---------------------------------------------------------------------- */
    public static void initAdBanner(String adTag) {
        // Binds the tag to the BANNER type and the shared container. setCallback then registers
        // sInstance for INITIALIZE, REQUEST, DISPLAY and CLICK. MOVIE is left out, so movie
        // callbacks are not registered for banner tags.
        PolymorphicAds.initWithContainer(sContext, adTag, PolymorphicAds.AdType.BANNER, mContainer);

        PolymorphicAds.setCallback(adTag,
                sInstance,
                PolymorphicAdsCallback.CallbackType.INITIALIZE,
                PolymorphicAdsCallback.CallbackType.REQUEST,
                PolymorphicAdsCallback.CallbackType.DISPLAY,
                PolymorphicAdsCallback.CallbackType.CLICK);
    }

    /**
     * Only calls load. This method issues no separate show call.
     */
    public static void loadAndShowBanner(String adTag){
        PolymorphicAds.load(adTag);
    }

    /**
     * Pause and resume pass the tag straight to the library. They need the tag to have been set up
     * by initAdBanner first.
     */
    public static void pauseAdBanner(String adTag) {
        PolymorphicAds.pause(adTag);
    }

    public static void resumeAdBanner(String adTag) {
        PolymorphicAds.resume(adTag);
    }

    /**
     * Hiding calls PolymorphicAds.destroy on the tag, not a visibility change. Any later use of
     * the tag goes through the library's handling of a destroyed tag.
     */
    public static void hideAdBanner(String adTag) {
        PolymorphicAds.destroy(adTag);
    }

    /* ----------------------------------------------------------------------
              ダブルサイズバナー広告の初期化
       ---------------------------------------------------------------------- */
    public static void initAdDoubleBanner(String adTag){
        // Same sequence as initAdBanner but with the DOUBLE_SIZE_BANNER type. It draws into the
        // same mContainer that the other banner kinds use.
        PolymorphicAds.initWithContainer(sContext, adTag, PolymorphicAds.AdType.DOUBLE_SIZE_BANNER, mContainer);
        PolymorphicAds.setCallback(adTag,
                sInstance,
                PolymorphicAdsCallback.CallbackType.INITIALIZE,
                PolymorphicAdsCallback.CallbackType.REQUEST,
                PolymorphicAdsCallback.CallbackType.DISPLAY,
                PolymorphicAdsCallback.CallbackType.CLICK);
    }

    /**
     * Like loadAndShowBanner, this only calls load for the tag.
     */
    public static void loadAndShowDoubleBanner(String adTag){
        PolymorphicAds.load(adTag);
    }
    public static void pauseAdDoubleBanner(String adTag) {
        PolymorphicAds.pause(adTag);
    }

    public static void resumeAdDoubleBanner(String adTag) {
        PolymorphicAds.resume(adTag);
    }

    /**
     * Calls destroy, the same as the other hide* methods.
     */
    public static void hideAdDoubleBanner(String adTag) {
        PolymorphicAds.destroy(adTag);
    }

    /* ----------------------------------------------------------------------
              ツインパネル広告の初期化
       ---------------------------------------------------------------------- */
    public static void initAdTwinPanel(String adTag){
        // TWIN_PANEL set-up: the shared container plus the same four callback types as the other
        // banner kinds.
        PolymorphicAds.initWithContainer(sContext, adTag, PolymorphicAds.AdType.TWIN_PANEL, mContainer);

        PolymorphicAds.setCallback(adTag,
                sInstance,
                PolymorphicAdsCallback.CallbackType.INITIALIZE,
                PolymorphicAdsCallback.CallbackType.REQUEST,
                PolymorphicAdsCallback.CallbackType.DISPLAY,
                PolymorphicAdsCallback.CallbackType.CLICK);
    }

    /**
     * Only load is called; there is no show step here.
     */
    public static void loadAndShowAdTwinPanel(String adTag){
        PolymorphicAds.load(adTag);
    }

    public static void pauseAdTwinPanel(String adTag) {
        PolymorphicAds.pause(adTag);
    }

    public static void resumeAdTwinPanel(String adTag) {
        PolymorphicAds.resume(adTag);
    }

    /**
     * Destroys the tag through the library.
     */
    public static void hideAdTwinPanel(String adTag) {
        PolymorphicAds.destroy(adTag);
    }

    /* ----------------------------------------------------------------------
              インタースティシャル広告の初期化
       ---------------------------------------------------------------------- */
    public static void initAdInterstitial(String adTag, int intervalTime, int checkSkipNum){
        // The interval and skip count go from Unity into the customizer unchanged. This code does
        // no range checks, and any units are whatever the library applies.
        PolymorphicAdsCustomizer customizer = new PolymorphicAdsCustomizer(sContext, PolymorphicAdsCustomizer.AdType.INTERSTITIAL);
        customizer.setIntervalTime(intervalTime);
        customizer.setSkipCount(checkSkipNum);

        // Overlay kinds are initialised with the customizer instead of mContainer, so this path
        // does not depend on the UI-thread container set-up finishing.
        PolymorphicAds.init(sContext,
                adTag,
                PolymorphicAds.AdType.INTERSTITIAL,
                customizer);

        // Registers the same four callback types as the banner kinds. The customizer-driven skip
        // is reported through onSkipShowAd.
        PolymorphicAds.setCallback(adTag,
                sInstance,
                PolymorphicAdsCallback.CallbackType.INITIALIZE,
                PolymorphicAdsCallback.CallbackType.REQUEST,
                PolymorphicAdsCallback.CallbackType.DISPLAY,
                PolymorphicAdsCallback.CallbackType.CLICK);
    }

    /**
     * Unlike the banners, the interstitial splits loading and showing into two calls. Unity can
     * check isReadyAdInterstitial between them before calling showAdInterstitial.
     */
    public static void loadAdInterstitial(String adTag){
        PolymorphicAds.load(adTag);
    }

    public static void showAdInterstitial(String adTag){
        // Asks the library to display the ad that was loaded for this tag. The outcome arrives
        // through onSuccessShowAd, onFailureShowAd or onSkipShowAd.
        PolymorphicAds.show(adTag);
    }

    public static void hideAdInterstitial(String adTag) {
        PolymorphicAds.destroy(adTag);
    }

    /**
     * Returns the library's readiness flag for the tag unchanged.
     */
    public static boolean isReadyAdInterstitial(String adTag){
        return PolymorphicAds.isReady(adTag);
    }

    /* ----------------------------------------------------------------------
              ポップアップ広告の初期化
       ---------------------------------------------------------------------- */
    public static void initAdPopup(String adTag, int intervalTime, int checkSkipNum){
        // Same customizer set-up as the interstitial, but with the POPUP type in both the
        // customizer and init.
        PolymorphicAdsCustomizer customizer = new PolymorphicAdsCustomizer(sContext, PolymorphicAdsCustomizer.AdType.POPUP);
        customizer.setIntervalTime(intervalTime);
        customizer.setSkipCount(checkSkipNum);
        PolymorphicAds.init(sContext,adTag, PolymorphicAds.AdType.POPUP, customizer);
        PolymorphicAds.setCallback(adTag,
                sInstance,
                PolymorphicAdsCallback.CallbackType.INITIALIZE,
                PolymorphicAdsCallback.CallbackType.REQUEST,
                PolymorphicAdsCallback.CallbackType.DISPLAY,
                PolymorphicAdsCallback.CallbackType.CLICK);
    }

    /**
     * Load and show are separate calls, as with the interstitial. This one only loads.
     */
    public static void loadAdPopup(String adTag){
        PolymorphicAds.load(adTag);
    }

    /**
     * Displays the popup for the tag. The library reports the result back through the DISPLAY
     * callbacks.
     */
    public static void showAdPopup(String adTag){
        PolymorphicAds.show(adTag);
    }

    /**
     * Destroys the popup tag through the library.
     */
    public static void hideAdPopup(String adTag) {
        PolymorphicAds.destroy(adTag);
    }

    /* ----------------------------------------------------------------------
              スライドイン広告の初期化
       ---------------------------------------------------------------------- */
    public static void initAdSlideIn(String adTag, int intervalTime, int checkSkipNum, int timeUntilClosed){
        // Slide-in takes one more parameter, timeUntilClosed, which is passed to setDisplayTime.
        // The interval and skip count are handled as in initAdInterstitial.
        PolymorphicAdsCustomizer customizer = new PolymorphicAdsCustomizer(sContext, PolymorphicAdsCustomizer.AdType.SLIDE_IN);
        customizer.setIntervalTime(intervalTime);
        customizer.setSkipCount(checkSkipNum);
        customizer.setDisplayTime(timeUntilClosed);
        PolymorphicAds.init(sContext,adTag, PolymorphicAds.AdType.SLIDE_IN, customizer);

        PolymorphicAds.setCallback(adTag,
                sInstance,
                PolymorphicAdsCallback.CallbackType.INITIALIZE,
                PolymorphicAdsCallback.CallbackType.REQUEST,
                PolymorphicAdsCallback.CallbackType.DISPLAY,
                PolymorphicAdsCallback.CallbackType.CLICK);
    }

    /**
     * Loads the slide-in; a separate showAdSlideIn call displays it.
     */
    public static void loadAdSlideIn(String adTag){
        PolymorphicAds.load(adTag);
    }

    /**
     * Displays the slide-in. A close is reported through onCloseAd as hideFSAdSlideIn.
     */
    public static void showAdSlideIn(String adTag){
        PolymorphicAds.show(adTag);
    }

    /**
     * Destroys the slide-in tag.
     */
    public static void hideAdSlideIn(String adTag) {
        PolymorphicAds.destroy(adTag);
    }

    /* ----------------------------------------------------------------------
              強制ムービー広告の初期化
       ---------------------------------------------------------------------- */
    public static void initAdForceMovieAd(String adTag){
        // The plain init overload is used, with no customizer and no container. The MOVIE callback
        // type is added, so the three movie callbacks can reach this tag.
        PolymorphicAds.init(sContext,adTag, PolymorphicAds.AdType.FORCE_MOVIE);
        PolymorphicAds.setCallback(adTag,
                sInstance,
                PolymorphicAdsCallback.CallbackType.INITIALIZE,
                PolymorphicAdsCallback.CallbackType.REQUEST,
                PolymorphicAdsCallback.CallbackType.DISPLAY,
                PolymorphicAdsCallback.CallbackType.CLICK,
                PolymorphicAdsCallback.CallbackType.MOVIE);
    }

    /**
     * Loads the movie ad. Readiness is reported both by onReadyPlayMovie and by
     * isReadyAdForceMovieAd.
     */
    public static void loadAdForceMovieAd(String adTag){
        PolymorphicAds.load(adTag);
    }

    /**
     * Shows the forced movie once it is loaded.
     */
    public static void showAdForceMovieAd(String adTag){
        PolymorphicAds.show(adTag);
    }

    /**
     * Destroys the forced-movie tag.
     */
    public static void hideAdForceMovieAd(String adTag) {
        PolymorphicAds.destroy(adTag);
    }

    /**
     * Returns the library's readiness flag for the tag as is.
     */
    public static boolean isReadyAdForceMovieAd(String adTag){
        return PolymorphicAds.isReady(adTag);
    }

    /**
     * Returns the library's on-screen flag for the tag. Only the two movie kinds expose this
     * query.
     */
    public static boolean isDisplayAdForceMovieAd(String adTag){
        return PolymorphicAds.isDisplay(adTag);
    }

    /* ----------------------------------------------------------------------
              ピクチャー・イン・ピクチャー広告の初期化
       ---------------------------------------------------------------------- */
    public static void initAdPiP(String adTag){
        // PiP set-up mirrors the forced movie: plain init, and the same five callback types
        // including MOVIE.
        PolymorphicAds.init(sContext,adTag, PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE);
        PolymorphicAds.setCallback(adTag,
                sInstance,
                PolymorphicAdsCallback.CallbackType.INITIALIZE,
                PolymorphicAdsCallback.CallbackType.REQUEST,
                PolymorphicAdsCallback.CallbackType.DISPLAY,
                PolymorphicAdsCallback.CallbackType.CLICK,
                PolymorphicAdsCallback.CallbackType.MOVIE);
    }

    /**
     * Loads the PiP movie for the tag.
     */
    public static void loadAdPiP(String adTag){
        PolymorphicAds.load(adTag);
    }

    public static void showAdPiP(String adTag, int positionType){
        // Unity passes the position as a plain int, and AdPiPPositionType.getType maps it to the
        // library's enum. The mapping from int to position is defined by that enum, not here.
        PolymorphicAds.AdPiPPositionType type = PolymorphicAds.AdPiPPositionType.getType(positionType);
        PolymorphicAds.show(adTag, type);
    }

    /**
     * Destroys the PiP tag through the library.
     */
    public static void hideAdPiP(String adTag) {
        PolymorphicAds.destroy(adTag);
    }

    /**
     * Returns the library's readiness flag for the PiP tag.
     */
    public static boolean isReadyAdPiP(String adTag){
        return PolymorphicAds.isReady(adTag);
    }

    /**
     * Returns whether the library reports the PiP ad as on screen.
     */
    public static boolean isDisplayAdPiP(String adTag){
        return PolymorphicAds.isDisplay(adTag);
    }

    /* ----------------------------------------------------------------------
              四角形バナーの初期化
       ---------------------------------------------------------------------- */
    public static void initAdRectangleBanner(String adTag){
        // RECTANGLE_BANNER set-up, with the same shared container and callback types as the other
        // three container kinds.
        PolymorphicAds.initWithContainer(sContext, adTag, PolymorphicAds.AdType.RECTANGLE_BANNER, mContainer);
        PolymorphicAds.setCallback(adTag,
                sInstance,
                PolymorphicAdsCallback.CallbackType.INITIALIZE,
                PolymorphicAdsCallback.CallbackType.REQUEST,
                PolymorphicAdsCallback.CallbackType.DISPLAY,
                PolymorphicAdsCallback.CallbackType.CLICK);
    }

    /**
     * Only loads the rectangle banner.
     */
    public static void loadAndShowRectangleBanner(String adTag){
        PolymorphicAds.load(adTag);
    }

    /**
     * Pause and resume are forwarded by tag, as for the other banner kinds.
     */
    public static void pauseAdRectangleBanner(String adTag) {
        PolymorphicAds.pause(adTag);
    }

    public static void resumeAdRectangleBanner(String adTag) {
        PolymorphicAds.resume(adTag);
    }

    /**
     * Destroys the rectangle banner tag.
     */
    public static void hideAdRectangleBanner(String adTag) {
        PolymorphicAds.destroy(adTag);
    }

    /* ----------------------------------------------------------------------
              イベントコールバック
       ---------------------------------------------------------------------- */
    @Override
    public void onSuccessInitRequest(String adTag, PolymorphicAds.AdType adType) {
        // Each callback is a chain of independent ifs rather than else-ifs. An enum value equals
        // at most one constant, so at most one message goes out. A null or unlisted type falls
        // through every check, so only the log line is written. For example, RECTANGLE_BANNER
        // sends "finishInitAdFSAdRectangleBannerView".
        Log.i(getClass().getSimpleName(), "onSuccessInitRequest");
        if (adType == PolymorphicAds.AdType.BANNER) {
            // UnitySendMessage(object, method, message) calls the method with the given name on
            // the Unity object with the given name, passing the string. Here the string is always
            // empty. The method-name strings must match the Unity-side names exactly, so renaming
            // one here silently stops that event from arriving.
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishInitAdFSAdBannerView","");
        }
        if (adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishInitAdFSAdDoubleBannerView","");
        }
        if (adType == PolymorphicAds.AdType.TWIN_PANEL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishInitAdFSAdTwinPanelView","");
        }
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishInitAdFSAdInterstitial","");
        }
        if (adType == PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishInitAdFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishInitAdFSAdSlideIn","");
        }
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishInitAdFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            // The FORCE_MOVIE type is sent under the "ForcedMovie" suffix, so the message names do
            // not follow the enum name.
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishInitAdFSAdForcedMovie","");
        }
        if (adType == PolymorphicAds.AdType.RECTANGLE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishInitAdFSAdRectangleBannerView","");
        }
    }

    @Override
    public void onFailureInitRequest(String adTag, PolymorphicAds.AdType adType) {
        // Init failure uses the "failedInit" prefix and the same per-type suffixes as the success
        // case.
        Log.i(getClass().getSimpleName(), "onFailureInitRequest");
        if (adType == PolymorphicAds.AdType.BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedInitAdFSAdBannerView","");
        }
        if (adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedInitAdFSAdDoubleBannerView","");
        }
        if (adType == PolymorphicAds.AdType.TWIN_PANEL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedInitAdFSAdTwinPanelView","");
        }
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedInitAdFSAdInterstitial","");
        }
        if (adType == PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedInitAdFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedInitAdFSAdSlideIn","");
        }
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedInitAdFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedInitAdFSAdForcedMovie","");
        }
        if (adType == PolymorphicAds.AdType.RECTANGLE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedInitAdFSAdRectangleBannerView","");
        }
    }

    @Override
    public void onFailureSendAdRequest(String adTag, PolymorphicAds.AdType adType) {
        // Reports a request that could not be sent. Unity receives "failedSendAdRequest" plus the
        // type suffix; the adTag is not included.
        Log.i(getClass().getSimpleName(), "onFailureSendAdRequest");
        if (adType == PolymorphicAds.AdType.BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedSendAdRequestFSAdBannerView","");
        }
        if (adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedSendAdRequestFSAdDoubleBannerView","");
        }
        if (adType == PolymorphicAds.AdType.TWIN_PANEL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedSendAdRequestFSAdTwinPanelView","");
        }
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedSendAdRequestFSAdInterstitial","");
        }
        if (adType == PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedSendAdRequestFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedSendAdRequestFSAdSlideIn","");
        }
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedSendAdRequestFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedSendAdRequestFSAdForcedMovie","");
        }
        if (adType == PolymorphicAds.AdType.RECTANGLE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedSendAdRequestFSAdRectangleBannerView","");
        }
    }

    @Override
    public void onSuccessResponseAdRequest(String adTag, PolymorphicAds.AdType adType) {
        // Success of an ad request, sent as "finishedResponseAdRequest" plus the suffix. The adTag
        // is only logged, never forwarded, so Unity cannot tell two tags of the same type apart.
        Log.i(getClass().getSimpleName(), "onSuccessResponseAdRequest");
        if (adType == PolymorphicAds.AdType.BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedResponseAdRequestFSAdBannerView","");
        }
        if (adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedResponseAdRequestFSAdDoubleBannerView","");
        }
        if (adType == PolymorphicAds.AdType.TWIN_PANEL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedResponseAdRequestFSAdTwinPanelView","");
        }
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedResponseAdRequestFSAdInterstitial","");
        }
        if (adType == PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedResponseAdRequestFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedResponseAdRequestFSAdSlideIn","");
        }
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedResponseAdRequestFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedResponseAdRequestFSAdForcedMovie","");
        }
        if (adType == PolymorphicAds.AdType.RECTANGLE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedResponseAdRequestFSAdRectangleBannerView","");
        }
    }

    @Override
    public void onFailureResponseAdRequest(String adTag, PolymorphicAds.AdType adType) {
        // Failed response, sent as "failedResponseAdRequest" plus the suffix. This is distinct
        // from both the send failure and the no-ads case.
        Log.i(getClass().getSimpleName(), "onFailureResponseAdRequest");
        if (adType == PolymorphicAds.AdType.BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedResponseAdRequestFSAdBannerView","");
        }
        if (adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedResponseAdRequestFSAdDoubleBannerView","");
        }
        if (adType == PolymorphicAds.AdType.TWIN_PANEL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedResponseAdRequestFSAdTwinPanelView","");
        }
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedResponseAdRequestFSAdInterstitial","");
        }
        if (adType == PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedResponseAdRequestFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedResponseAdRequestFSAdSlideIn","");
        }
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedResponseAdRequestFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedResponseAdRequestFSAdForcedMovie","");
        }
        if (adType == PolymorphicAds.AdType.RECTANGLE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedResponseAdRequestFSAdRectangleBannerView","");
        }
    }

    @Override
    public void onReceiveNoAds(String adTag, PolymorphicAds.AdType adType) {
        // A response that carried no ads is reported separately from a failure, under the
        // "emptyAdResponseAdRequest" prefix.
        Log.i(getClass().getSimpleName(), "onReceiveNoAds");
        if (adType == PolymorphicAds.AdType.BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","emptyAdResponseAdRequestFSAdBannerView","");
        }
        if (adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","emptyAdResponseAdRequestFSAdDoubleBannerView","");
        }
        if (adType == PolymorphicAds.AdType.TWIN_PANEL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","emptyAdResponseAdRequestFSAdTwinPanelView","");
        }
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","emptyAdResponseAdRequestFSAdInterstitial","");
        }
        if (adType == PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","emptyAdResponseAdRequestFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","emptyAdResponseAdRequestFSAdSlideIn","");
        }
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","emptyAdResponseAdRequestFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","emptyAdResponseAdRequestFSAdForcedMovie","");
        }
        if (adType == PolymorphicAds.AdType.RECTANGLE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","emptyAdResponseAdRequestFSAdRectangleBannerView","");
        }
    }

    @Override
    public void onSuccessShowAd(String adTag, PolymorphicAds.AdType adType) {
        // The naming is not uniform. INTERSTITIAL, POPUP and SLIDE_IN use "finishedAdCreate…",
        // while the other six types use "finishedCreate…". For example, POPUP sends
        // "finishedAdCreateFSAdPopup" and BANNER sends "finishedCreateFSAdBannerView".
        Log.i(getClass().getSimpleName(), "onSuccessShowAd");
        if (adType == PolymorphicAds.AdType.BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedCreateFSAdBannerView","");
        }
        if (adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedCreateFSAdDoubleBannerView","");
        }
        if (adType == PolymorphicAds.AdType.TWIN_PANEL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedCreateFSAdTwinPanelView","");
        }
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdCreateFSAdInterstitial","");
        }
        if (adType == PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdCreateFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdCreateFSAdSlideIn","");
        }
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedCreateFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedCreateFSAdForcedMovie","");
        }
        if (adType == PolymorphicAds.AdType.RECTANGLE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedCreateFSAdRectangleBannerView","");
        }
    }

    @Override
    public void onFailureShowAd(String adTag, PolymorphicAds.AdType adType) {
        // Follows the same split as onSuccessShowAd: "failedAdCreate…" for the three customizer
        // kinds and "failedCreate…" for the rest.
        Log.i(getClass().getSimpleName(), "onFailureShowAd");
        if (adType == PolymorphicAds.AdType.BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedCreateFSAdBannerView","");
        }
        if (adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedCreateFSAdDoubleBannerView","");
        }
        if (adType == PolymorphicAds.AdType.TWIN_PANEL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedCreateFSAdTwinPanelView","");
        }
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdCreateFSAdInterstitial","");
        }
        if (adType == PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdCreateFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdCreateFSAdSlideIn","");
        }
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedCreateFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedCreateFSAdForcedMovie","");
        }
        if (adType == PolymorphicAds.AdType.RECTANGLE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedCreateFSAdRectangleBannerView","");
        }
    }

    @Override
    public void onSkipShowAd(String adTag, PolymorphicAds.AdType adType) {
        // Handles only the three types that init* configures with setSkipCount. Any other type
        // only produces the log line.
        Log.i(getClass().getSimpleName(), "onSkipShowAd");
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","skipAdCreateFSAdInterstitial","");
        }
        if (adType ==PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","skipAdCreateFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","skipAdCreateFSAdSlideIn","");
        }
    }

    @Override
    public void onCloseAd(String adTag, PolymorphicAds.AdType adType) {
        // Handles the five overlay and movie types. None of the four container banner kinds is
        // mapped, so their close events are only logged.
        Log.i(getClass().getSimpleName(), "onCloseAd");
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","hideFSAdInterstitial","");
        }
        if (adType == PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","hideFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","hideFSAdSlideIn","");
        }
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","hideAdViewFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","hideAdViewFSAdForcedMovie","");
        }
    }

    @Override
    public void onFailureUseOverlay(String adTag, PolymorphicAds.AdType adType) {
        // Only logs the type name with a message about overlay permission. Nothing is sent to
        // Unity, so the game is not told about this failure.
        Log.i(getClass().getSimpleName(), "AdType["+adType.name()+"] Overlay使用許可が設定されていない");

    }

    @Override
    public void onSuccessClickAd(String adTag, PolymorphicAds.AdType adType) {
        // Click success for all nine types, sent as "finishedAdClick" plus the suffix.
        Log.i(getClass().getSimpleName(), "onSuccessClickAd");
        if (adType == PolymorphicAds.AdType.BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdClickFSAdBannerView","");
        }
        if (adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdClickFSAdDoubleBannerView","");
        }
        if (adType == PolymorphicAds.AdType.TWIN_PANEL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdClickFSAdTwinPanelView","");
        }
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdClickFSAdInterstitial","");
        }
        if (adType == PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdClickFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdClickFSAdSlideIn","");
        }
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdClickFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdClickFSAdForcedMovie","");
        }
        if (adType == PolymorphicAds.AdType.RECTANGLE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedAdClickFSAdRectangleBannerView","");
        }
    }

    @Override
    public void onFailureClickAd(String adTag, PolymorphicAds.AdType adType) {
        // Click failure mirrors the success mapping, using the "failedAdClick" prefix.
        Log.i(getClass().getSimpleName(), "onFailureClickAd");
        if (adType == PolymorphicAds.AdType.BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdClickFSAdBannerView","");
        }
        if (adType == PolymorphicAds.AdType.DOUBLE_SIZE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdClickFSAdDoubleBannerView","");
        }
        if (adType == PolymorphicAds.AdType.TWIN_PANEL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdClickFSAdTwinPanelView","");
        }
        if (adType == PolymorphicAds.AdType.INTERSTITIAL) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdClickFSAdInterstitial","");
        }
        if (adType == PolymorphicAds.AdType.POPUP) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdClickFSAdPopup","");
        }
        if (adType == PolymorphicAds.AdType.SLIDE_IN) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdClickFSAdSlideIn","");
        }
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdClickFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdClickFSAdForcedMovie","");
        }
        if (adType == PolymorphicAds.AdType.RECTANGLE_BANNER) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedAdClickFSAdRectangleBannerView","");
        }
    }

    @Override
    public void onReadyPlayMovie(String adTag, PolymorphicAds.AdType adType) {
        // Maps only PICTURE_IN_PICTURE_MOVIE and FORCE_MOVIE, the two kinds whose init registers
        // the MOVIE callback type.
        Log.i(getClass().getSimpleName(), "onReadyPlayMovie");
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedReadyMovieFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","finishedReadyMovieFSAdForcedMovie","");
        }
    }

    @Override
    public void onFailurePreparePlayMovie(String adTag, PolymorphicAds.AdType adType) {
        // Movie preparation failure for the same two kinds, sent as "failedReadyMovie" plus the
        // suffix.
        Log.i(getClass().getSimpleName(), "onFailurePreparePlayMovie");
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedReadyMovieFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","failedReadyMovieFSAdForcedMovie","");
        }
    }

    @Override
    public void onCompletePlayMovie(String adTag, PolymorphicAds.AdType adType) {
        // Movie completion for the two movie kinds, sent as "completedMovie" plus the suffix.
        Log.i(getClass().getSimpleName(), "onCompletePlayMovie");
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","completedMovieFSAdPiP","");
        }
        if (adType == PolymorphicAds.AdType.FORCE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","completedMovieFSAdForcedMovie","");
        }
    }

    @Override
    public void onExpandedAdView(String adTag, PolymorphicAds.AdType adType) {
        // Only the PiP kind is mapped; an expansion event for any other type is just logged.
        Log.i(getClass().getSimpleName(), "onExpandedAdView");
        if (adType == PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE) {
            UnityPlayer.UnitySendMessage("FSAdNetwork","expandedAdViewFSAdPiP","");
        }
    }
}
