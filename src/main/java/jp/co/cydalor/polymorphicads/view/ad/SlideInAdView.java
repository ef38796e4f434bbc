/*
 * Shows a slide-in heads-up video ad. Construction records the interval, skip count and current
 * time through SlideInDao. bindAds takes the first ad and asks the presenter to load its content
 * URL (400), and renderAds queues the show poll (402). The download callbacks set responseReceived
 * and responseSucceeded; 402 waits until one arrives and shows the slide-in only on success.
 * Hiding (403) drops the heads-up view so the next render builds a new one, and destruction also
 * cancels presenter work (404).
 */
package jp.co.cydalor.polymorphicads.view.ad;

import android.content.Context;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;

import java.io.FileInputStream;
import java.util.Date;
import java.util.List;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.c.renderer.SlideInPresenter;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.db.SlideInDao;
import jp.co.cydalor.polymorphicads.db.table.SlideInRecordsDb;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.VideoDownloadTask;
import jp.co.cydalor.polymorphicads.view.common.FSHeadsUpView;

/**
 * Receives download results and the heads-up view's dismiss event; both are turned into presenter
 * messages.
 */
public class SlideInAdView extends BaseAdView implements VideoDownloadTask.DownloadCallback, FSHeadsUpView.DismissCallback {

    private FSHeadsUpView headsUpView;
    private String adUnitId;
    /**
     * Display time handed to the heads-up view each time it is fetched; the Builder defaults it to
     * 6.
     */
    private int displayTime;
    private SlideInPresenter controller;
    private FileInputStream movieStream;
    private FSAdDto adData;
    /**
     * responseReceived and responseSucceeded together tell 402 whether to wait, show, or give up.
     * adReady answers isReady and is set only by a successful download.
     */
    private boolean responseReceived;
    private boolean responseSucceeded;
    private boolean adReady;
    private Context context;

    /**
     * The presenter is created here rather than in initViews, so messages can be sent from the
     * start. A schedule record is written on every construction.
     */
    public SlideInAdView(Builder builder) {
        super(builder.context, builder.fsAdView);
        this.adUnitId = builder.adUnitId;
        this.displayTime = builder.displayTime;
        this.controller = new SlideInPresenter(SlideInAdView.this);
        this.responseReceived = false;
        this.responseSucceeded = false;
        this.adReady = false;
        this.context = builder.context;
        scheduleInterval(builder.intervalTime, builder.skipCount);
    }

    /**
     * Get the HeadsUpView for this ad.
     *
     * @return The HeadsUpView for this AdView, or null if unavailable.
     */
    public FSHeadsUpView getHeadsUpView() {
        if (headsUpView == null) {
            return null;
        }
        // The display time is applied again on every call.
        headsUpView.setDisplayTime(displayTime);
        return headsUpView;
    }

    /**
     * Stores the unit id, interval, skip count, and the current time in milliseconds as the last
     * show date.
     */
    private void scheduleInterval(int intervalTime, int skipCount) {
        SlideInRecordsDb.Record data = new SlideInRecordsDb.Record.Builder(adUnitId)
                .setIntervalTime(intervalTime)
                .setLastShowDate(new Date().getTime())
                .setSkipCount(skipCount)
                .build();
        SlideInDao.insert(getContext(), data);
    }

    private void createHeadsUpView() {
        int layoutId = getResources().getIdentifier("fsad_slide_in_layout", "layout", getActivity().getPackageName());
        // Inflated without a parent; the view is then linked back to this ad view and reports its
        // dismissal here.
        headsUpView = (FSHeadsUpView) LayoutInflater.from(getContext()).inflate(layoutId, null);
        headsUpView.setParentView(SlideInAdView.this);
        headsUpView.setCallback(SlideInAdView.this);
    }

    @Override
    void initViews() {
        createHeadsUpView();
    }

    @Override
    void bindAds(@Nullable List<FSAdDto> ads) {
        // Null is ignored, and a non-null list must hold at least one entry, because only the
        // first ad is used.
        if (ads == null) {
            return;
        }
        this.adData = ads.get(0);
        controller.sendMessage(400, SlideInAdView.this);
    }

    @Override
    void renderAds() {
        // A bound ad is enough: until its download reports back, 402 polls for it.
        if (adData == null || isDisplayed() || PolymorphicAds.isEnabled()) {
            return;
        }
        // A hidden slide-in has lost its view (403 clears it), so a new view is built and the
        // overlay is rebound (401) before the show poll.
        if (headsUpView == null) {
            createHeadsUpView();
            controller.sendMessage(401, SlideInAdView.this);
        }
        controller.sendMessage(402, this);
    }

    @Override
    void clearAds() {
    }

    @Override
    public void onSuccess(FileInputStream input) {
        // Sets all three flags, keeps the stream, and binds it with the ad to the overlay (401).
        responseReceived = true;
        responseSucceeded = true;
        adReady = true;
        movieStream = input;
        controller.sendMessage(401, SlideInAdView.this);

        AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.SUCCESS_RESPONSE_AD_REQUEST, getAdUnitId());
    }

    @Override
    public void onFailure() {
        // Leaves adReady untouched, so the pending 402 stops without showing anything.
        responseReceived = true;
        responseSucceeded = false;

        AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.FAILURE_RESPONSE_AD_REQUEST, getAdUnitId());
    }

    @Override
    public void onDismiss() {
        controller.sendMessage(403, SlideInAdView.this);
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.SLIDE_IN;
    }

    @Override
    public boolean forceClose() {
        // Returns false when nothing is shown; otherwise it queues the hide and returns true.
        if (!isDisplayed()) {
            return false;
        }
        controller.sendMessage(403, SlideInAdView.this);
        return true;
    }

    @Override
    public boolean isReady() {
        return adReady;
    }

    @Override
    public boolean isDisplayed() {
        return controller != null && controller.isShown();
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier("slide_in_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public void onAdStopped(AdFragment fsAdView) {
        controller.sendMessage(403, SlideInAdView.this);
    }

    @Override
    public void onAdDestroyed(AdFragment fsAdView) {
        // Hides the slide-in, cancels presenter work, then destroys the unit in PolymorphicAds.
        controller.sendMessage(403, SlideInAdView.this);
        controller.sendMessage(404, this);
        PolymorphicAds.destroy(getAdUnitId());
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only messages carrying a SlideInAdView are handled; the presenter receives that object.
        if (!(msg.obj instanceof SlideInAdView)) {
            return false;
        }
        SlideInAdView view = (SlideInAdView) msg.obj;
        switch (msg.what) {
            case 400:
                controller.loadUrl(view, adData.getContentData());
                return true;
            case 401:
                controller.bindOverlay(view, SlideInAdView.this.movieStream, SlideInAdView.this.adData);
                return true;
            case 402:
                // Example: before any callback, 402 requeues itself after the retry interval.
                // After onSuccess it shows the slide-in; after onFailure it returns false and
                // stops polling.
                if (!responseReceived) {
                    int retryDurationId = getResources().getIdentifier("common_retry_duration_milli_sec", "integer", getActivity().getPackageName());
                    controller.sendMessageDelayed(402, getResources().getInteger(retryDurationId), SlideInAdView.this);
                    return true;
                } else if (responseSucceeded) {
                    controller.showSlideIn(view, adUnitId, adData);
                    return true;
                } else {
                    return false;
                }
            case 403:
                controller.hideSlideIn(view);
                // Clearing the view makes getHeadsUpView return null and makes renderAds rebuild
                // it.
                headsUpView = null;
                return true;
            case 404:
                if (controller != null) {
                    controller.cancelAll();
                    return true;
                }
                return false;
            default:
                break;
        }
        return false;
    }

    /**
     * Collects optional settings. Negative values passed to the setters are ignored, which keeps
     * the defaults of interval 0, skip count 0 and display time 6.
     */
    public static class Builder {

        private Context context;
        private AdFragment fsAdView;
        private String adUnitId;
        private int intervalTime, skipCount, displayTime;

        public Builder(Context context, AdFragment fsAdView, String adUnitId) {
            this.intervalTime = 0;
            this.skipCount = 0;
            this.displayTime = 6;
            this.context = context;
            this.fsAdView = fsAdView;
            this.adUnitId = adUnitId;
        }

        public Builder setIntervalTime(int intervalTime) {
            if (intervalTime >= 0) {
                this.intervalTime = intervalTime;
            }
            return this;
        }

        public Builder setSkipCount(int skipCount) {
            if (skipCount >= 0) {
                this.skipCount = skipCount;
            }
            return this;
        }

        public Builder setDisplayTime(int displayTime) {
            if (displayTime >= 0) {
                this.displayTime = displayTime;
            }
            return this;
        }

        public SlideInAdView build() {
            return new SlideInAdView(this);
        }

    }
}
