// Stands in for a cocos2d-x game's native side (the C++ JNI functions the game links for the
// plug-in's native methods), which is not rebuilt here: a Robolectric shadow that records each call.
package jp.co.cydalor.polymorphicads.example;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cydalor.polymorphicads.adapter.FSAdNetworkCocos2dxPlugin;

/**
 * The native side of {@link FSAdNetworkCocos2dxPlugin}: every native method, by its own name, adds
 * that name to {@link #calls} and prints it. Use with
 * {@code @Config(shadows = ShadowFSAdNetworkCocos2dxPlugin.class)}.
 */
@Implements(FSAdNetworkCocos2dxPlugin.class)
public class ShadowFSAdNetworkCocos2dxPlugin {

    /** Every native call the plug-in made, in order. */
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Records one native call. The add goes through the synchronized wrapper, so callbacks that
     * arrive on different threads each land whole, in the order they take the list's lock. Nothing
     * in this class clears calls, so the list keeps growing across every test in the same JVM, and
     * a test that checks counts or order should call calls.clear() first. Reading the list while
     * callbacks may still arrive needs synchronized (calls) around the iteration, because the
     * wrapper guards only single operations.
     */
    private static void called(String name) {
        calls.add(name);
        // The echo comes after the add, so the list already holds the name when the line appears.
        // For onCloseAdPopup the printed line is native onCloseAdPopup().
        System.out.println("native " + name + "()");
    }

    @Implementation protected static void onSuccessInitRequestBanner() { called("onSuccessInitRequestBanner"); }
    @Implementation protected static void onFailureInitRequestBanner() { called("onFailureInitRequestBanner"); }
    @Implementation protected static void onFailureSendAdRequestBanner() { called("onFailureSendAdRequestBanner"); }
    @Implementation protected static void onSuccessResponseAdRequestBanner() { called("onSuccessResponseAdRequestBanner"); }
    @Implementation protected static void onFailureResponseAdRequestBanner() { called("onFailureResponseAdRequestBanner"); }
    @Implementation protected static void onReceiveNoAdsBanner() { called("onReceiveNoAdsBanner"); }
    @Implementation protected static void onSuccessClickAdBanner() { called("onSuccessClickAdBanner"); }
    @Implementation protected static void onFailureClickAdBanner() { called("onFailureClickAdBanner"); }
    /**
     * DoubleBanner repeats the banner set of eight with its own suffix. A test that picks entries
     * with endsWith("Banner") also catches every DoubleBanner and RectangleBanner entry, so
     * compare whole names, for example calls.contains("onReceiveNoAdsBanner").
     */
    @Implementation protected static void onSuccessInitRequestDoubleBanner() { called("onSuccessInitRequestDoubleBanner"); }
    @Implementation protected static void onFailureInitRequestDoubleBanner() { called("onFailureInitRequestDoubleBanner"); }
    @Implementation protected static void onFailureSendAdRequestDoubleBanner() { called("onFailureSendAdRequestDoubleBanner"); }
    @Implementation protected static void onSuccessResponseAdRequestDoubleBanner() { called("onSuccessResponseAdRequestDoubleBanner"); }
    @Implementation protected static void onFailureResponseAdRequestDoubleBanner() { called("onFailureResponseAdRequestDoubleBanner"); }
    @Implementation protected static void onReceiveNoAdsDoubleBanner() { called("onReceiveNoAdsDoubleBanner"); }
    @Implementation protected static void onSuccessClickAdDoubleBanner() { called("onSuccessClickAdDoubleBanner"); }
    @Implementation protected static void onFailureClickAdDoubleBanner() { called("onFailureClickAdDoubleBanner"); }
    /**
     * TwinPanel has the same eight callbacks as the banners. The string passed to called must
     * equal the method name, because a copied line with an unchanged string would record another
     * format's event under this one.
     */
    @Implementation protected static void onSuccessInitRequestTwinPanel() { called("onSuccessInitRequestTwinPanel"); }
    @Implementation protected static void onFailureInitRequestTwinPanel() { called("onFailureInitRequestTwinPanel"); }
    @Implementation protected static void onFailureSendAdRequestTwinPanel() { called("onFailureSendAdRequestTwinPanel"); }
    @Implementation protected static void onSuccessResponseAdRequestTwinPanel() { called("onSuccessResponseAdRequestTwinPanel"); }
    @Implementation protected static void onFailureResponseAdRequestTwinPanel() { called("onFailureResponseAdRequestTwinPanel"); }
    @Implementation protected static void onReceiveNoAdsTwinPanel() { called("onReceiveNoAdsTwinPanel"); }
    @Implementation protected static void onSuccessClickAdTwinPanel() { called("onSuccessClickAdTwinPanel"); }
    @Implementation protected static void onFailureClickAdTwinPanel() { called("onFailureClickAdTwinPanel"); }
    /**
     * RectangleBanner repeats the eight-callback set. Its names also end in Banner, which matters
     * when calls is filtered by suffix.
     */
    @Implementation protected static void onSuccessInitRequestRectangleBanner() { called("onSuccessInitRequestRectangleBanner"); }
    @Implementation protected static void onFailureInitRequestRectangleBanner() { called("onFailureInitRequestRectangleBanner"); }
    @Implementation protected static void onFailureSendAdRequestRectangleBanner() { called("onFailureSendAdRequestRectangleBanner"); }
    @Implementation protected static void onSuccessResponseAdRequestRectangleBanner() { called("onSuccessResponseAdRequestRectangleBanner"); }
    @Implementation protected static void onFailureResponseAdRequestRectangleBanner() { called("onFailureResponseAdRequestRectangleBanner"); }
    @Implementation protected static void onReceiveNoAdsRectangleBanner() { called("onReceiveNoAdsRectangleBanner"); }
    @Implementation protected static void onSuccessClickAdRectangleBanner() { called("onSuccessClickAdRectangleBanner"); }
    @Implementation protected static void onFailureClickAdRectangleBanner() { called("onFailureClickAdRectangleBanner"); }
    /**
     * Interstitial, Popup and SlideIn each have ten callbacks: the banner eight plus onSkipShowAd
     * and onCloseAd, which sit between the no-ads entry and the click pair.
     */
    @Implementation protected static void onSuccessInitRequestInterstitial() { called("onSuccessInitRequestInterstitial"); }
    @Implementation protected static void onFailureInitRequestInterstitial() { called("onFailureInitRequestInterstitial"); }
    @Implementation protected static void onFailureSendAdRequestInterstitial() { called("onFailureSendAdRequestInterstitial"); }
    @Implementation protected static void onSuccessResponseAdRequestInterstitial() { called("onSuccessResponseAdRequestInterstitial"); }
    @Implementation protected static void onFailureResponseAdRequestInterstitial() { called("onFailureResponseAdRequestInterstitial"); }
    @Implementation protected static void onReceiveNoAdsInterstitial() { called("onReceiveNoAdsInterstitial"); }
    @Implementation protected static void onSkipShowAdInterstitial() { called("onSkipShowAdInterstitial"); }
    @Implementation protected static void onCloseAdInterstitial() { called("onCloseAdInterstitial"); }
    @Implementation protected static void onSuccessClickAdInterstitial() { called("onSuccessClickAdInterstitial"); }
    @Implementation protected static void onFailureClickAdInterstitial() { called("onFailureClickAdInterstitial"); }
    /**
     * Popup has the same ten callbacks as the interstitial, so its skip and close events appear as
     * separate entries in calls.
     */
    @Implementation protected static void onSuccessInitRequestPopup() { called("onSuccessInitRequestPopup"); }
    @Implementation protected static void onFailureInitRequestPopup() { called("onFailureInitRequestPopup"); }
    @Implementation protected static void onFailureSendAdRequestPopup() { called("onFailureSendAdRequestPopup"); }
    @Implementation protected static void onSuccessResponseAdRequestPopup() { called("onSuccessResponseAdRequestPopup"); }
    @Implementation protected static void onFailureResponseAdRequestPopup() { called("onFailureResponseAdRequestPopup"); }
    @Implementation protected static void onReceiveNoAdsPopup() { called("onReceiveNoAdsPopup"); }
    @Implementation protected static void onSkipShowAdPopup() { called("onSkipShowAdPopup"); }
    @Implementation protected static void onCloseAdPopup() { called("onCloseAdPopup"); }
    @Implementation protected static void onSuccessClickAdPopup() { called("onSuccessClickAdPopup"); }
    @Implementation protected static void onFailureClickAdPopup() { called("onFailureClickAdPopup"); }
    /**
     * SlideIn has the ten-callback set again. Because onSkipShowAdSlideIn and onCloseAdSlideIn are
     * recorded separately, a test can tell a skipped ad from a closed one.
     */
    @Implementation protected static void onSuccessInitRequestSlideIn() { called("onSuccessInitRequestSlideIn"); }
    @Implementation protected static void onFailureInitRequestSlideIn() { called("onFailureInitRequestSlideIn"); }
    @Implementation protected static void onFailureSendAdRequestSlideIn() { called("onFailureSendAdRequestSlideIn"); }
    @Implementation protected static void onSuccessResponseAdRequestSlideIn() { called("onSuccessResponseAdRequestSlideIn"); }
    @Implementation protected static void onFailureResponseAdRequestSlideIn() { called("onFailureResponseAdRequestSlideIn"); }
    @Implementation protected static void onReceiveNoAdsSlideIn() { called("onReceiveNoAdsSlideIn"); }
    @Implementation protected static void onSkipShowAdSlideIn() { called("onSkipShowAdSlideIn"); }
    @Implementation protected static void onCloseAdSlideIn() { called("onCloseAdSlideIn"); }
    @Implementation protected static void onSuccessClickAdSlideIn() { called("onSuccessClickAdSlideIn"); }
    @Implementation protected static void onFailureClickAdSlideIn() { called("onFailureClickAdSlideIn"); }
    /**
     * ForceMovie has fifteen callbacks, more than any other format: the interstitial's ten plus
     * show success and failure and three playback events.
     */
    @Implementation protected static void onSuccessInitRequestForceMovie() { called("onSuccessInitRequestForceMovie"); }
    @Implementation protected static void onFailureInitRequestForceMovie() { called("onFailureInitRequestForceMovie"); }
    @Implementation protected static void onFailureSendAdRequestForceMovie() { called("onFailureSendAdRequestForceMovie"); }
    @Implementation protected static void onSuccessResponseAdRequestForceMovie() { called("onSuccessResponseAdRequestForceMovie"); }
    @Implementation protected static void onFailureResponseAdRequestForceMovie() { called("onFailureResponseAdRequestForceMovie"); }
    @Implementation protected static void onReceiveNoAdsForceMovie() { called("onReceiveNoAdsForceMovie"); }
    /**
     * Among these shadows, only ForceMovie has onSuccessShowAd and onFailureShowAd, so no other
     * format records a show result.
     */
    @Implementation protected static void onSuccessShowAdForceMovie() { called("onSuccessShowAdForceMovie"); }
    @Implementation protected static void onFailureShowAdForceMovie() { called("onFailureShowAdForceMovie"); }
    @Implementation protected static void onSkipShowAdForceMovie() { called("onSkipShowAdForceMovie"); }
    @Implementation protected static void onCloseAdForceMovie() { called("onCloseAdForceMovie"); }
    /**
     * These are the three playback events: ready, failed prepare and complete. ForceMovie and PiP
     * are the only formats that have them.
     */
    @Implementation protected static void onReadyPlayMovieForceMovie() { called("onReadyPlayMovieForceMovie"); }
    @Implementation protected static void onFailurePreparePlayMovieForceMovie() { called("onFailurePreparePlayMovieForceMovie"); }
    @Implementation protected static void onCompletePlayMovieForceMovie() { called("onCompletePlayMovieForceMovie"); }
    @Implementation protected static void onSuccessClickAdForceMovie() { called("onSuccessClickAdForceMovie"); }
    @Implementation protected static void onFailureClickAdForceMovie() { called("onFailureClickAdForceMovie"); }
    /**
     * PiP has thirteen callbacks: the first six that every format has, then close, the three
     * playback events, onExpandedAdViewPiP and the click pair. Unlike ForceMovie, it has no skip
     * entry and no show success or failure entries.
     */
    @Implementation protected static void onSuccessInitRequestPiP() { called("onSuccessInitRequestPiP"); }
    @Implementation protected static void onFailureInitRequestPiP() { called("onFailureInitRequestPiP"); }
    @Implementation protected static void onFailureSendAdRequestPiP() { called("onFailureSendAdRequestPiP"); }
    @Implementation protected static void onSuccessResponseAdRequestPiP() { called("onSuccessResponseAdRequestPiP"); }
    @Implementation protected static void onFailureResponseAdRequestPiP() { called("onFailureResponseAdRequestPiP"); }
    @Implementation protected static void onReceiveNoAdsPiP() { called("onReceiveNoAdsPiP"); }
    @Implementation protected static void onCloseAdPiP() { called("onCloseAdPiP"); }
    @Implementation protected static void onReadyPlayMoviePiP() { called("onReadyPlayMoviePiP"); }
    @Implementation protected static void onFailurePreparePlayMoviePiP() { called("onFailurePreparePlayMoviePiP"); }
    @Implementation protected static void onCompletePlayMoviePiP() { called("onCompletePlayMoviePiP"); }
    /**
     * No other format has this callback, so it is the one entry specific to the PiP view.
     */
    @Implementation protected static void onExpandedAdViewPiP() { called("onExpandedAdViewPiP"); }
    @Implementation protected static void onSuccessClickAdPiP() { called("onSuccessClickAdPiP"); }
    /**
     * Across the nine formats the class shadows 90 native methods (4×8 + 3×10 + 15 + 13). A native
     * method added to the plug-in needs a matching method here, or its calls never reach called
     * and are not recorded.
     */
    @Implementation protected static void onFailureClickAdPiP() { called("onFailureClickAdPiP"); }
}
