/*
 * Declares the listener interfaces an app can implement to hear about ad lifecycle stages:
 * initialization, ad request, display, click and movie playback. Every method receives the ad unit
 * id and the PolymorphicAds.AdType it concerns. Callbackable is the marker type that the infeed
 * adapter looks for on its activity before it registers callbacks. CallbackType names the five
 * groups, so a caller can choose which of them to subscribe to.
 */
package jp.co.cydalor.polymorphicads;

import java.util.EventListener;

public class PolymorphicAdsCallback {

    /**
     * Declares no methods of its own. PolymorphicAdsInfeedAdapter casts its activity to this type
     * when it passes the activity to AdFragment.registerCallback.
     */
    public static interface Callbackable extends EventListener {
    }

    public static interface InitializeCallback {

        public void onSuccessInitRequest(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onFailureInitRequest(final String adUnitId, final PolymorphicAds.AdType adType);
    }


    public static interface RequestCallback {

        public void onSuccessResponseAdRequest(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onFailureResponseAdRequest(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onReceiveNoAds(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onFailureSendAdRequest(final String adUnitId, final PolymorphicAds.AdType adType);

    }


    public static interface DisplayCallback {

        public void onSuccessShowAd(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onFailureShowAd(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onSkipShowAd(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onCloseAd(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onFailureUseOverlay(final String adUnitId, final PolymorphicAds.AdType adType);

    }


    public static interface ClickCallback {

        public void onSuccessClickAd(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onFailureClickAd(final String adUnitId, final PolymorphicAds.AdType adType);

    }

    public static interface MovieCallback {

        public void onReadyPlayMovie(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onFailurePreparePlayMovie(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onCompletePlayMovie(final String adUnitId, final PolymorphicAds.AdType adType);

        public void onExpandedAdView(final String adUnitId, final PolymorphicAds.AdType adType);

    }


    /**
     * Holds one constant per listener group above, with ids 0 to 4 in declaration order. The
     * infeed adapter copies a set of these into an array that selects which groups a fragment
     * reports to.
     */
    public enum CallbackType {

        INITIALIZE(0),
        REQUEST(1),
        DISPLAY(2),
        CLICK(3),
        MOVIE(4);

        private int id;

        CallbackType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

    }

}
