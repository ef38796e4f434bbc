/*
 * Hosts one ad unit inside a retained fragment and sequences its loading through posted messages.
 * Builder values go into the argument bundle, and onActivityCreated reads them back, starts an
 * AdInitializer and builds the matching BaseAdView subclass into the inflated layout. Replies from
 * the initializer and from the EventRequest controller arrive in handleMessage. It keeps
 * re-posting load and show requests until the fragment is resumed, the initializer has responded
 * and the view reports its ads loaded. The view reports back through onAdLoaded and
 * onRequestFinished, whose flags gate those loops, while lifecycle callbacks forward to the view
 * and cancel pending messages.
 */
package jp.co.cydalor.polymorphicads.view.ad;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.PolymorphicAdsCallback;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.callback.EventRequest;
import jp.co.cydalor.polymorphicads.c.renderer.AdInitializer;
import jp.co.cydalor.polymorphicads.c.renderer.BannerAdPresenter;
import jp.co.cydalor.polymorphicads.c.renderer.DoubleSizeBannerPresenter;
import jp.co.cydalor.polymorphicads.c.renderer.RectangleBannerPresenter;
import jp.co.cydalor.polymorphicads.c.renderer.TwinPanelPresenter;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.AdLayout;
import jp.co.cydalor.polymorphicads.constant.ImageAlign;
import jp.co.cydalor.polymorphicads.dto.info.AdSetting;

public class AdFragment extends Fragment implements DelayedMessageSender.MessageCallback, BaseAdView.AdViewListener {

    private BaseAdView adView;

    private AdInitializer adLoader;

    private EventRequest adController;

    /**
     * Set by handleMessage when the initializer replies: true for one reply code and false for the
     * other. The load branch only requests an ad when this is true.
     */
    private boolean hasAd = false;

    /**
     * Becomes true once the initializer has replied either way; until then the load branch keeps
     * deferring.
     */
    private boolean responded = false;

    /**
     * Set in onActivityCreated and onResume and never cleared in this class, so after the first
     * start the load and show branches stop waiting on it.
     */
    private boolean resumed = false;

    /**
     * Set by onAdLoaded, which the view calls after every finished response, including failures
     * and no fill. It is cleared on fresh creation and on destroy. It stops further load requests
     * and unblocks delivery.
     */
    private boolean adReady = false;

    /**
     * Set by onRequestFinished after each delivery; for non-overlay units it keeps later show
     * messages from delivering again.
     */
    private boolean requestPaused = false;

    /**
     * Set to true in createAdView for the interstitial, popup, slide-in, picture-in-picture and
     * force-movie formats; such units deliver on every show message.
     */
    private boolean isOverlay = false;

    /**
     * The inflated root is kept on the retained instance, so onCreateView can hand back the same
     * view after recreation and getView returns it.
     */
    private View view;

    private AdFormat adUnitType;

    /**
     * These are static and resolved once in onCreate, so every instance shares the same layout id
     * and retry delay. A zero retryDurationResId marks them as not yet resolved.
     */
    private static int layoutResId;
    private static int retryDurationResId;
    private static int retryDuration;

    /**
     * Stores each builder value under a fixed key, with enums saved by their int id.
     * onActivityCreated and createAdView read the same keys back and convert the ids with fromId.
     */
    private static AdFragment createFragment(Builder builder) {
        AdFragment fragment = new AdFragment();
        Bundle bundle = new Bundle();
        bundle.putString("ad_unit_id", builder.adUnitId);
        bundle.putInt("ad_type", builder.adUnitType.getId());
        bundle.putInt("interval_time", builder.intervalTime);
        bundle.putInt("skip_count", builder.skipCount);
        bundle.putInt("display_time", builder.displayTime);
        bundle.putInt("infeed_view_type", builder.viewType.getId());
        bundle.putInt("infeed_image_position", builder.positionType.getId());
        bundle.putInt("infeed_image_height", builder.imageHeight);
        bundle.putInt("infeed_row_height", builder.rowHeight);
        fragment.setArguments(bundle);
        return fragment;
    }

    public AdFormat getAdUnitType() {
        return adUnitType;
    }

    /**
     * Converts through the shared int id rather than a direct enum mapping, so both enums must
     * give a format the same id.
     */
    public void setAdUnitType(PolymorphicAds.AdType type) {
        this.adUnitType = AdFormat.fromId(type.getId());
    }

    /**
     * Creates the controller lazily, with this fragment as its callback, and reuses it on later
     * calls. Each call posts a fresh load request, which handleMessage keeps re-posting until its
     * conditions allow a request.
     */
    public void startController() {
        if (this.adController == null) {
            this.adController = new EventRequest(this);
        }
        adController.sendLoad();
    }

    /**
     * This and the two rotation methods do nothing before startController has created the
     * controller.
     */
    public void resumeController() {
        if (this.adController != null) {
            this.adController.sendShow();
        }
    }

    public void pauseRotation() {
        if (this.adController != null) {
            this.adController.sendPause();
        }
    }
    public void resumeRotation() {
        if (this.adController != null) {
            this.adController.sendResume();
        }
    }

    public boolean forceClose() {
        return adView != null && adView.forceClose();
    }

    public boolean isReady() {
        return adView != null && adView.isReady();
    }

    public boolean isDisplayed() {
        return adView != null && adView.isDisplayed();
    }

    public boolean isResponded() {
        return responded;
    }

    /**
     * Tells a reply that had ads apart from one that did not; before any reply, both this and
     * isResponded return false.
     */
    public boolean isInitSucceeded() {
        return responded && hasAd;
    }

    public boolean isAdLoaded() {
        return adReady;
    }

    /**
     * True only while a ForceMovieAd view reports that it is playing; any other unit type gives
     * false.
     */
    public boolean isRewarded() {
        boolean isReward = false;
        if (adView != null && adView instanceof ForceMovieAd) {
            ForceMovieAd rewardView = (ForceMovieAd) adView;
            isReward = rewardView.isPlaying();
        }
        return isReward;
    }

    public boolean isPictureInPictureOpen() {
        boolean pictureInPicture = false;
        if (adView != null && adView instanceof PictureInPictureAdView) {
            PictureInPictureAdView pictureInPictureAd = (PictureInPictureAdView)adView;
            pictureInPicture = pictureInPictureAd.isPlaying();
        }
        return pictureInPicture;
    }

    public void resetReward() {
        if (adView != null && adView instanceof ForceMovieAd) {
            ForceMovieAd rewardView = (ForceMovieAd) adView;
            rewardView.requestMovieRelease();
        }
    }

    /**
     * Each listed type installs the same callback object, cast to that type's interface, so the
     * object must implement every interface named or the cast throws ClassCastException. The ad
     * unit id is registered once after the loop, even when no types are given.
     */
    public void registerCallback(String adUnitId, PolymorphicAds.AdType type,
                                 PolymorphicAdsCallback.Callbackable callback, PolymorphicAdsCallback.CallbackType... callbackTypes) {
        for (PolymorphicAdsCallback.CallbackType callbackType : callbackTypes) {
            switch (callbackType) {
                case INITIALIZE:
                    AdCallbackDispatcher.setInitializeCallback((PolymorphicAdsCallback.InitializeCallback) callback);
                    break;
                case REQUEST:
                    AdCallbackDispatcher.setRequestCallback((PolymorphicAdsCallback.RequestCallback) callback);
                    break;
                case DISPLAY:
                    AdCallbackDispatcher.setDisplayCallback((PolymorphicAdsCallback.DisplayCallback) callback);
                    break;
                case CLICK:
                    AdCallbackDispatcher.setClickCallback((PolymorphicAdsCallback.ClickCallback) callback);
                    break;
                case MOVIE:
                    AdCallbackDispatcher.setMovieCallback((PolymorphicAdsCallback.MovieCallback) callback);
                    break;
            }
        }
        AdCallbackDispatcher.registerAdUnitId(adUnitId, type, callback);
    }

    @Nullable
    @Override
    public View getView() {
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the view, ad view, controller and flags across activity
        // recreation, which onCreateView and onActivityCreated rely on to skip rebuilding.
        setRetainInstance(true);
        // The lookups run only once because the fields are static; later instances reuse the
        // stored ids and delay.
        if (retryDurationResId == 0) {
            retryDurationResId = getResources().getIdentifier("common_retry_duration_milli_sec", "integer", getActivity().getPackageName());
            retryDuration = getResources().getInteger(retryDurationResId);
            layoutResId = getResources().getIdentifier("fsad_layout", "layout", getActivity().getPackageName());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // On recreation, a retained instance already has its view, which still holds the attached
        // ad view, so that view is returned instead of a new, empty layout.
        if (savedInstanceState != null && this.view != null) {
            return this.view;
        }
        this.view = inflater.inflate(layoutResId, container, false);
        return this.view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        resumed = true;
        if (this.view != null) {
            // The tag is refreshed to the current activity each time because
            // BaseAdView.getActivity reads the activity from it. The tag must be in place before
            // attachAdView constructs the view.
            this.view.setTag(getActivity());
        }
        // Only a fresh creation resets the flags and builds the ad view; after recreation the
        // retained view and its state are kept as they are.
        if (savedInstanceState == null) {
            AdFormat type = AdFormat.fromId(getArguments().getInt("ad_type"));
            this.adReady = false;
            this.requestPaused = false;
            this.isOverlay = false;
            this.attachAdView(type, getArguments());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (adView != null) {
            adView.onAdPaused(this);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only the initializer's pending work is cancelled here and the controller keeps its
        // queue. suspendUpdates makes any request the view starts while stopped cancel itself
        // before fetching.
        if (adLoader != null && adLoader.isPending()) {
            adLoader.cancel();
        }

        if (adView != null) {
            adView.onAdStopped(this);
            adView.suspendUpdates();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        if (adView != null) {
            adView.onAdResumed(this);
            adView.resumeUpdates();
        }
    }

    @Override
    public void onDestroy() {
        if (adView != null) {
            adView.onAdDestroyed(this);
        }
        // Unlike onStop, this drops all pending messages of both the initializer and the
        // controller, so no retry loop outlives the fragment.
        if (adLoader != null && adLoader.isPending()) {
            adLoader.cancelAll();
        }
        if (adController != null && adController.isPending()) {
            adController.cancelAll();
        }
        this.adReady = false;
        this.requestPaused = false;
        this.isOverlay = false;
        super.onDestroy();
    }

    @Override
    public void onAdLoaded() {
        adReady = true;
    }

    @Override
    public void onRequestFinished() {
        requestPaused = true;
    }

    /**
     * The initializer starts before the view exists, which is why handleMessage re-posts replies
     * after the retry delay while adView is still null. The listener is set right after the view
     * is added, because the view calls it when a response finishes.
     */
    private void attachAdView(AdFormat type, Bundle args) {
        this.adLoader = new AdInitializer(getActivity(), args.getString("ad_unit_id"), this);
        this.adLoader.start();
        this.adView = createAdView(type, args);
        ((ViewGroup) view).addView(adView);
        adView.setCallback(this);
    }

    /**
     * The given args are copied into the fragment's own bundle first, so every value is read
     * through getArguments. A null type or args, or a format with no case, returns null.
     */
    private BaseAdView createAdView(AdFormat type, Bundle args) {
        BaseAdView adView = null;
        if (type != null && args != null) {
            getArguments().putAll(args);
            String adUnitId = getArguments().getString("ad_unit_id");
            int intervalTime = getArguments().getInt("interval_time");
            int skipCount = getArguments().getInt("skip_count");
            switch (type) {
                case BANNER:
                    adView = new BannerAdUnit(getActivity(), this, adUnitId);
                    break;
                case INTERSTITIAL:
                    isOverlay = true;
                    adView = new InterstitialAd.Builder(getActivity(), this, adUnitId).setIntervalTime(intervalTime).setSkipCount(skipCount).build();
                    break;
                case INFEED:
                    adView = new InfeedAd.Builder(getActivity(), this, adUnitId).
                            setSide(AdLayout.fromId(getArguments().getInt("infeed_view_type"))).
                            setAlignment(ImageAlign.fromId(getArguments().getInt("infeed_image_position"))).
                            setImageHeight(getArguments().getInt("infeed_image_height")).
                            setCellHeight(getArguments().getInt("infeed_row_height")).build();
                    break;
                case POPUP:
                    isOverlay = true;
                    adView = new PopupAdView.Builder(getActivity(), this, adUnitId).setIntervalTime(intervalTime).setSkipCount(skipCount).build();
                    break;
                case SLIDE_IN:
                    isOverlay = true;
                    adView = new SlideInAdView.Builder(getActivity(), this, adUnitId).setIntervalTime(intervalTime).setSkipCount(skipCount).setDisplayTime(getArguments().getInt("display_time")).build();
                    break;
                case CAROUSEL:
                    adView = new CarouselAdUnit(getActivity(), this, adUnitId);
                    break;
                case PICTURE_IN_PICTURE_MOVIE:
                    isOverlay = true;
                    adView = new PictureInPictureAdView(getActivity(), this, adUnitId);
                    break;
                case FORCE_MOVIE:
                    isOverlay = true;
                    adView = new ForceMovieAd(getActivity(), this, adUnitId);
                    break;
                case RECTANGLE_MOVIE:
                    adView = new RectangleMovieAdView(getActivity(), this, adUnitId);
                    break;
                case TWIN_PANEL:
                    adView = new TwinPanelAdView(getActivity(), this, adUnitId);
                    break;
                case DOUBLE_SIZE_BANNER:
                    adView = new DoubleSizeBannerAdUnit(getActivity(), this, adUnitId);
                    break;
                case RECTANGLE_BANNER:
                    adView = new RectangleBannerAdView(getActivity(), this, adUnitId);
                    break;
            }
        }
        return adView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            // Records a reply with ads, so the load branch can now request.
            case 3000:
                responded = true;
                hasAd = true;
                handled = true;
                break;
            // Records a reply without ads and asks the view to reload. If the view is not built
            // yet, the same code is re-posted after retryDuration and handled again then.
            case 3001:
                responded = true;
                hasAd = false;
                if (adView != null) {
                    adView.reload();
                } else {
                    handled = true;
                    adLoader.sendMessageDelayed(3001, retryDuration);
                }
                break;
            // Passes the list to the view once it exists; otherwise it re-posts the same payload
            // after retryDuration. A payload that is not a List leaves the message unhandled.
            case 3002:
                if (msg.obj instanceof List) {
                    handled = true;
                    if (adView != null) {
                        adView.onAdNetworksReceived((List<AdSetting>) msg.obj);
                    } else {
                        adLoader.sendMessageDelayed(3002, retryDuration, msg.obj);
                    }
                }
                break;
            case 10000:
                // The request is deferred through sendLoadDelayed until the fragment has resumed
                // and a response has come. After that it requests only if ads exist and none are
                // loaded yet. A response without ads leaves the message unhandled with nothing
                // re-posted, so the cycle stops.
                if (!resumed) {
                    handled = true;
                    adController.sendLoadDelayed();
                } else if (!responded) {
                    handled = true;
                    adController.sendLoadDelayed();
                } else if (hasAd && !adReady) {
                    handled = true;
                    adView.requestAd();
                }
                break;
            case 10001:
                // Delivery waits, through sendShowDelayed, for resume and a loaded response.
                // Non-overlay units deliver once: after onRequestFinished sets requestPaused, the
                // message falls through unhandled. Overlay units deliver every time.
                if (!resumed) {
                    handled = true;
                    adController.sendShowDelayed();
                } else if (!adReady) {
                    handled = true;
                    adController.sendShowDelayed();
                } else if (!isOverlay && requestPaused) {
                    break;
                } else {
                    handled = true;
                    adView.deliverAds();
                }
                break;
            case 10002:
                // Forwarded to the presenter for banner, double-size banner, twin-panel or
                // rectangle banner units. The twin panel gets one message per panel, indexes 0 and
                // 1. Any other unit still reports the message handled.
                handled = true;
                if (adView instanceof BannerAdUnit) {
                    BannerAdPresenter bannerPresenter = new BannerAdPresenter(adView);
                    bannerPresenter.sendMessage(4, adView);
                }
                if (adView instanceof DoubleSizeBannerAdUnit) {
                    DoubleSizeBannerPresenter doubleSizeBannerPresenter = new DoubleSizeBannerPresenter(adView);
                    doubleSizeBannerPresenter.sendMessage(1004, adView);
                }
                if (adView instanceof TwinPanelAdView) {
                    TwinPanelPresenter twinPanelPresenter = new TwinPanelPresenter(adView);
                    twinPanelPresenter.sendMessage(904, adView, 0);
                    twinPanelPresenter.sendMessage(904, adView, 1);
                }
                if (adView instanceof RectangleBannerAdView) {
                    new RectangleBannerPresenter(adView).sendMessage(504, adView);
                }
                break;
            // Mirrors the previous case with the other set of presenter codes; a new presenter is
            // created for each message.
            case 10003:
                handled = true;
                if (adView instanceof BannerAdUnit) {
                    BannerAdPresenter bannerPresenter = new BannerAdPresenter(adView);
                    bannerPresenter.sendMessage(5, adView);
                }
                if (adView instanceof DoubleSizeBannerAdUnit) {
                    DoubleSizeBannerPresenter doubleSizeBannerPresenter = new DoubleSizeBannerPresenter(adView);
                    doubleSizeBannerPresenter.sendMessage(1005, adView);
                }
                if (adView instanceof TwinPanelAdView) {
                    TwinPanelPresenter twinPanelPresenter = new TwinPanelPresenter(adView);
                    twinPanelPresenter.sendMessage(905, adView, 0);
                    twinPanelPresenter.sendMessage(905, adView, 1);
                }
                if (adView instanceof RectangleBannerAdView) {
                    new RectangleBannerPresenter(adView).sendMessage(505, adView);
                }
                break;
        }
        return handled;
    }

    /**
     * Collects the settings for one fragment, and build stores them in the arguments bundle.
     * Setters for display time, view type, image position and heights ignore non-positive or null
     * values and keep the defaults, while interval time and skip count accept any int. Example:
     * setImageHeight(0) leaves 90, while setImageHeight(120) stores 120.
     */
    public static class Builder {
        private String adUnitId;
        private AdFormat adUnitType;
        private int intervalTime = 0;
        private int skipCount = 0;
        /**
         * These defaults apply when a setter is never called or is given a value it ignores.
         */
        private int displayTime = 6;
        private AdLayout viewType = AdLayout.LEFT_AD;
        private ImageAlign positionType = ImageAlign.ALIGN_MIDDLE;
        private int imageHeight = 90;
        private int rowHeight = 120;

        public Builder(String adUnitId, AdFormat type) {
            this.adUnitId = adUnitId;
            this.adUnitType = type;
        }

        public Builder setIntervalTime(int intervalTime) {
            this.intervalTime = intervalTime;
            return this;
        }

        public Builder setSkipCount(int skipCount) {
            this.skipCount = skipCount;
            return this;
        }

        public Builder setDisplayTime(int displayTime) {
            if (displayTime > 0) {
                this.displayTime = displayTime;
            }
            return this;
        }

        public Builder setViewType(AdLayout viewType) {
            if (viewType != null) {
                this.viewType = viewType;
            }
            return this;
        }

        public Builder setPositionType(ImageAlign positionType) {
            if (positionType != null) {
                this.positionType = positionType;
            }
            return this;
        }

        public Builder setImageHeight(int imageHeight) {
            if (imageHeight > 0) {
                this.imageHeight = imageHeight;
            }
            return this;
        }

        public Builder setRowHeight(int rowHeight) {
            if (rowHeight > 0) {
                this.rowHeight = rowHeight;
            }
            return this;
        }
        public AdFragment build() {
            return createFragment(this);
        }
    }
}
