/*
 * Shows a single popup ad as a fragment tagged "popup_fragment". Instances come only from Builder,
 * and construction at once stores a PopupRecords row holding the interval, skip count and current
 * time. bindAds keeps the first ad and marks the view ready. renderAds queues 200 only when ready,
 * no popup fragment is present and PolymorphicAds.isEnabled() is false, which the
 * picture-in-picture view sets while it plays. handleMessage then asks the controller to show the
 * popup.
 */
package jp.co.cydalor.polymorphicads.view.ad;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.os.Message;
import android.support.annotation.Nullable;

import java.util.Date;
import java.util.List;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.c.renderer.PopupAdController;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.db.PopupDao;
import jp.co.cydalor.polymorphicads.db.table.PopupRecords;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;

/**
 * Popup AdView.
 */
public class PopupAdView extends BaseAdView {

    /**
     * Set by the first non-null bind and never cleared here; it is what isReady returns.
     */
    private boolean loaded;
    private String adUnitId;
    private FSAdDto adDto;
    private PopupAdController controller;

    private PopupAdView(Builder builder) {
        super(builder.context, builder.fsAdView);
        this.adUnitId = builder.adUnitId;
        this.controller = new PopupAdController(this);
        this.loaded = false;
        // The record is written before any ad is bound, with lastShowDate set to construction time
        // in epoch milliseconds.
        scheduleLog(builder.intervalTime, builder.skipCount);
    }

    private void scheduleLog(int intervalTime, int skipCount) {
        PopupRecords.Record data = new PopupRecords.Record.Builder(adUnitId)
                .setIntervalTime(intervalTime)
                .setLastShowDate(new Date().getTime())
                .setSkipCount(skipCount)
                .build();
        PopupDao.insertPopup(getContext(), data);
    }

    @Override
    void initViews() {

    }

    @Override
    void bindAds(@Nullable List<FSAdDto> adDtos) {
        // A non-null list must hold at least one ad, because get(0) is not guarded by a size
        // check.
        if (adDtos == null) {
            return;
        }

        adDto = adDtos.get(0);
        loaded = true;
    }

    @Override
    void renderAds() {
        // PolymorphicAds.isEnabled() being true, for example while the picture-in-picture view is
        // playing, suppresses the popup.
        if (isReady() && !isDisplayed() && !PolymorphicAds.isEnabled()) {
            controller.sendMessage(200, this);
        }
    }

    @Override
    void clearAds() {

    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.POPUP;
    }

    @Override
    public boolean forceClose() {
        if (!isDisplayed()) {
            return false;
        }

        // commitAllowingStateLoss lets removal proceed even after the activity saved its state; an
        // IllegalStateException is logged and reported as false.
        try {
            FragmentManager manager = getActivity().getFragmentManager();
            Fragment f = manager.findFragmentByTag("popup_fragment");
            manager.beginTransaction()
                    .remove(f)
                    .commitAllowingStateLoss();
            return true;
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean isReady() {
        return loaded;
    }

    @Override
    public boolean isDisplayed() {
        // isDisplayed is true exactly while a fragment tagged "popup_fragment" is present.
        FragmentManager manager = getActivity().getFragmentManager();
        return manager != null && manager.findFragmentByTag("popup_fragment") != null;
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier("popup_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public void onAdDestroyed(AdFragment fsAdView) {
        // Drops any queued 200 so a popup is not shown after the unit is destroyed.
        if (controller.isPending()) {
            controller.cancelAll();
        }
        PolymorphicAds.removeAdUnit(getAdUnitId());
    }

    @Override
    public boolean handleMessage(Message message) {
        if (!(message.obj instanceof  PopupAdView)) {
            return false;
        }

        PopupAdView adView = (PopupAdView) message.obj;
        switch (message.what) {
            case 200:
                controller.showPopupAd(adView, adUnitId, adDto);
                break;
            default:
                return false;
        }
        return true;
    }

    public static class Builder {

        private Context context;
        private AdFragment fsAdView;
        private String adUnitId;
        /**
         * Both default to 0; the setters ignore negative values, so setIntervalTime(-1) leaves 0
         * in place.
         */
        private int intervalTime = 0;
        private int skipCount = 0;

        public Builder(Context context, AdFragment fsAdView, String adUnitId) {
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

        public PopupAdView build() {
            return new PopupAdView(this);
        }
    }
}
