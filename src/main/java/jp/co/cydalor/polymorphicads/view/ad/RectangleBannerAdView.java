/*
 * Rotates through bound banner ads, showing each for its own reload time, and falls back to an
 * offline banner when there are none. handleMessage is the state machine: 501 shows
 * adList[adIndex] or diverts to 500, 500 shows the no-ad view and schedules 503 after a resource
 * delay, 502 advances the index and schedules the next 501, and 503 requests more ads unless
 * blocked. 504 blocks the controller and 505 unblocks and restarts. offlineFlag chooses between
 * 500 and 501 at each restart, and stopped records whether a stop should be undone on resume.
 */
package jp.co.cydalor.polymorphicads.view.ad;

import android.content.Context;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.R;
import jp.co.cydalor.polymorphicads.c.renderer.RectangleBannerPresenter;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.GestureListener;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.BooleanFlag;
import jp.co.cydalor.polymorphicads.constant.WebConstant;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * Rectangle banner view.
 */
public class RectangleBannerAdView extends BaseAdView {

    private RectangleBannerPresenter controller;
    private String adUnitId;
    /**
     * Index of the ad to show next; only 502 changes it, by incrementing, and nothing in this
     * class resets it.
     */
    private int adIndex;
    /**
     * Chooses the restart code in scheduleReload: true restarts with 500 (offline view), false
     * with 501 (next ad).
     */
    private boolean offlineFlag;
    private List<FSAdDto> adList = new ArrayList<>();
    private boolean loaded;
    private boolean shown;
    /**
     * Set by onAdStopped and consumed by onAdResumed.
     */
    private boolean stopped;

    public RectangleBannerAdView(Context context, AdFragment fsAdView, String adUnitId) {
        super(context, fsAdView);
        this.adUnitId = adUnitId;
        this.controller = new RectangleBannerPresenter(this);
        this.adIndex = 0;
        this.offlineFlag = false;
        this.loaded = false;
        this.shown = false;
    }

    /**
     * Marks the banner shown (isDisplayed true), then queues 500 when offline and 501 otherwise.
     */
    private void scheduleReload(boolean offline) {
        shown = true;
        if (offline) {
            controller.sendMessage(500, this);
        } else {
            controller.sendMessage(501, this);
        }
    }

    private boolean shouldDisplay(FSAdDto adDto) {
        // A null ad is not displayed. Otherwise it is displayed when retentionFlag equals
        // BooleanFlag.TRUE or the package named by getUrlSchema is not installed.
        boolean display = false;
        if (adDto != null) {
            int flag = adDto.getRetentionFlag();
            boolean isInstalledFlag = DeviceUtil.SystemInfo.isPackageInstalled(getContext(), adDto.getUrlSchema());
            if (flag == BooleanFlag.TRUE.getValue() || !isInstalledFlag) {
                display = true;
            }
        }

        return display;
    }

    @Override
    void initViews() {
        int layoutId = getResources().getIdentifier("fsad_rectangle_banner_layout", "layout", getActivity().getPackageName());
        // Inflated directly into the fragment's layout. Taps on the banner image open the offline
        // ad URL, and scroll or fling gestures are consumed without effect.
        View rectangleView = LayoutInflater.from(getContext()).inflate(layoutId, (ViewGroup) getFsAdViewLayout());
        final GestureDetectorCompat detector = new GestureDetectorCompat(getActivity(),
                new GestureListener(new GestureListener.GestureCallback() {
                    @Override
                    public boolean onTap() {
                        UrlOpener.open(getContext(), WebConstant.OFFLINE_AD_URL.getUri());
                        return false;
                    }

                    @Override
                    public boolean onScroll(int scrollX, float bannerWidth) {
                        return true;
                    }

                    @Override
                    public boolean onFling(int flingX, float bannerWidth) {
                        return true;
                    }
                }));
        rectangleView.findViewById(R.id.rectangle_banner_image_view)
                .setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true claims every touch on the image, so the detector sees the whole
                // gesture.
                detector.onTouchEvent(event);
                return true;
            }
        });
    }

    @Override
    void bindAds(@Nullable List<FSAdDto> adDtos) {
        if (adDtos != null && adDtos.size() >= 1) {
            // New ads are appended to the existing list and adIndex is not reset; ads that end
            // offline are shown. A null or empty list switches to offline and queues 500 at once.
            this.adList.addAll(adDtos);
            // Only a return from offline restarts display here; otherwise showing waits for
            // renderAds.
            if (offlineFlag) {
                scheduleReload(false);
            }
            this.offlineFlag = false;
            this.loaded = true;
        } else {
            offlineFlag = true;
            scheduleReload(offlineFlag);
        }
    }

    @Override
    void renderAds() {
        // Each render marks the banner shown and restarts from the current adIndex, or from the
        // offline view if offlineFlag is set.
        scheduleReload(offlineFlag);
    }

    @Override
    void clearAds() {
        // Only flags offline; nothing visible changes until the next scheduleReload queues 500.
        this.offlineFlag = true;
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.RECTANGLE_BANNER;
    }

    @Override
    public boolean forceClose() {
        // Reports success without removing or hiding anything.
        return true;
    }

    @Override
    public boolean isReady() {
        return loaded;
    }

    @Override
    public boolean isDisplayed() {
        return shown;
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier("rectangle_banner_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public void onAdStopped(AdFragment fsAdView) {
        // Only a stop that blocks the banner is undone on resume; a pause the app asked for stays.
        stopped = !controller.isBlocked();
        controller.sendMessage(504, this);
    }

    @Override
    public void onAdResumed(AdFragment fsAdView) {
        // A blocked controller drops its own sends, so 505 goes through the fragment's resume path.
        if (stopped) {
            stopped = false;
            fsAdView.resumeRotation();
        }
    }

    @Override
    public void onAdDestroyed(AdFragment fsAdView) {
        // The host is told CLOSE_AD first. shown is cleared and pending rotation messages
        // cancelled before the unit is unregistered.
        AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.CLOSE_AD, getAdUnitId());
        shown = false;
        if (controller.isPending()) {
            controller.cancelAll();
        }
        PolymorphicAds.removeAdUnit(getAdUnitId());
    }

    @Override
    public boolean handleMessage(Message message) {
        if (!(message.obj instanceof RectangleBannerAdView)) {
            return false;
        }

        RectangleBannerAdView adView = (RectangleBannerAdView) message.obj;
        switch (message.what) {
            case 501: {
                // While blocked, 501 is consumed but shows nothing. With adIndex past the end of
                // adList, it is declined with false and no ad is shown.
                if (!controller.isBlocked()) {
                    if (adIndex < adList.size()) {
                        FSAdDto adDto = adList.get(adIndex);
                        // An ad filtered out by shouldDisplay switches to the offline view instead
                        // of skipping to the next ad.
                        if (!shouldDisplay(adDto)) {
                            controller.sendMessage(500, adView);
                            break;
                        }
                        controller.showAd(adView, adDto);
                    } else {
                        return false;
                    }
                }
                break;
            }
            case 500: {
                controller.showNoAds(adView);
                int offlineBannerId = getResources().getIdentifier("offline_banner_reload_duration_milli_sec", "integer", getActivity().getPackageName());
                // The offline view stays for the host-defined delay, then 503 asks for fresh ads.
                controller.sendMessageDelayed(503, getResources().getInteger(offlineBannerId), adView);
                break;
            }
            case 502: {
                // The delay is read before the increment, so it belongs to the ad just shown: a
                // reloadTime of 15 gives 15000 ms. With two ads and adIndex 1, adIndex becomes 2,
                // 503 requests more ads at once, and 501 runs after 15000 ms; if a bind has
                // appended ads by then, the first new one is shown, otherwise 501 returns false.
                int rotateDurationMilliSec = adList.get(adIndex).getReloadTime() * 1000;
                ++adIndex;
                if (adIndex >= adList.size()) {
                    controller.sendMessage(503, adView);
                    int msgId = getResources().getIdentifier("finish_ad_rotation", "string", getActivity().getPackageName());
                    LogUtil.logDebug(getContext(), msgId);
                }
                controller.sendMessageDelayed(501, rotateDurationMilliSec, adView);
                break;
            }
            case 503: {
                if (!controller.isBlocked()) {
                    requestAd();
                }
                break;
            }
            case 504: {
                controller.block();
                break;
            }

            case 505: {
                // Acts only while blocked, so repeated resumes do not queue extra restarts.
                if (controller.isBlocked()) {
                    controller.unblock();
                    scheduleReload(offlineFlag);
                }
                break;
            }

            default:
                return false;
        }
        return true;
    }
}
