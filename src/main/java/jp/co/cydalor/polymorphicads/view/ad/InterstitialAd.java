/*
 * Shows an interstitial ad and saves its display schedule. Building the ad stores a record for the
 * unit with the interval, the skip count and the current time through InterstitialDao. bindAds
 * keeps the first ad. renderAds posts a show message only when an ad is loaded, no interstitial
 * fragment is on screen, and PolymorphicAds.isEnabled() is false. handleMessage sends the two show
 * messages to the controller, and the displayed state is read from the activity's fragment manager
 * by tag.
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
import jp.co.cydalor.polymorphicads.c.renderer.InterstitialController;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.db.InterstitialDao;
import jp.co.cydalor.polymorphicads.db.table.InterstitialRecords;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;

/**
 * インタースティシャル広告を表示するComponent class
 */
public class InterstitialAd extends BaseAdView {

    /**
     * Builder class から生成するコンストラクタ.
     *
     * @param builder Builder class
     */
    private InterstitialAd(Builder builder) {
        super(builder.context, builder.fsAdView);
        this.adUnitId = builder.adUnitId;
        this.events = new InterstitialController(this);
        this.loaded = false;
        // Scheduling runs at construction, so each build writes a record whose last show date is
        // the moment of building.
        scheduleInterval(builder.intervalTime, builder.skipCount);
    }

    private void scheduleInterval(int intervalTime, int skipCount) {
        // The builder's values have already been checked: negative intervals and skip counts never
        // get this far and are replaced by their defaults of 0.
        final InterstitialRecords.Record data = new InterstitialRecords.Record.Builder(adUnitId)
            .setIntervalTime(intervalTime)
            .setLastShowDate(new Date().getTime())
            .setSkipCount(skipCount)
            .build();
        InterstitialDao.insertInterstitial(getContext(), data);
    }

    @Override
    void initViews() {
        // No initializing required.
    }

    @Override
    void bindAds(@Nullable List<FSAdDto> ads) {
        // A null list leaves loaded unchanged and keeps any ad bound earlier.
        if (null != ads) {
            this.ad = ads.get(0);
            loaded = true;
        }
    }

    @Override
    void renderAds() {
        // All three conditions must hold; if any fails, nothing is queued and nothing is retried.
        if (isReady() && !isDisplayed()) {
            // no movie playing.
            if (!PolymorphicAds.isEnabled()) {
                events.sendMessage(MSG_INTERSTITIAL_SHOW_TYPE_1, this);
            }
        }
    }

    @Override
    void clearAds() {
        // no action
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.INTERSTITIAL;
    }

    @Override
    public boolean forceClose() {
        // Removal is tried only while a fragment with the interstitial tag exists. If
        // commitAllowingStateLoss throws IllegalStateException, the trace is printed and false is
        // returned.
        if (isDisplayed()) {
            try {
                final FragmentManager fm = this.getActivity().getFragmentManager();
                final Fragment fragment = fm.findFragmentByTag("interstitial_fragment");
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
                return true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean isReady() {
        return loaded;
    }

    @Override
    public boolean isDisplayed() {
        final FragmentManager fm = this.getActivity().getFragmentManager();
        // The displayed state comes from the fragment manager, not a field, so it also reflects a
        // removal made by any other path.
        return (null != fm && null != fm.findFragmentByTag("interstitial_fragment"));
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier(
            "interstitial_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public void onAdDestroyed(AdFragment fragment) {
        // Pending show messages are cancelled so that a queued show cannot run after the fragment
        // is destroyed; then the unit is removed through PolymorphicAds.
        if (events.isPending()) {
            events.cancelAll();
        }
        PolymorphicAds.removeAdUnit(getAdUnitId());
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (!(msg.obj instanceof InterstitialAd)) {
            return false;
        }
        boolean result = true;
        final InterstitialAd self = (InterstitialAd) msg.obj;
        switch (msg.what) {
            case MSG_INTERSTITIAL_SHOW_TYPE_1:
                events.show(self, adUnitId, ad);
                break;
            // This constant is public and is not sent by this class itself.
            case MSG_INTERSTITIAL_SHOW_TYPE_2:
                events.showTwoButton(self, ad);
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    private static final int MSG_INTERSTITIAL_SHOW_TYPE_1 = 100;

    public static final int MSG_INTERSTITIAL_SHOW_TYPE_2 = 101;

    private String adUnitId;

    private FSAdDto ad;

    private InterstitialController events;

    private boolean loaded;

    /**
     * InterstitialAdのビルダが必須設定項目を必須化する為の内部クラス
     */
    public static class Builder {

        /**
         * @param context  {@link Context}
         * @param fsAdView {@link AdFragment}
         * @param adUnitId 広告ユニットID
         */
        public Builder(Context context, AdFragment fsAdView, String adUnitId) {
            this.context = context;
            this.fsAdView = fsAdView;
            this.adUnitId = adUnitId;
        }

        /**
         * インタースティシャルを表示する間隔を指定する デフォルトは0
         *
         * @param period 表示間隔
         * @return Builder the builder for this class
         */
        public Builder setIntervalTime(int period) {
            // A negative period is ignored; for example, setIntervalTime(-1) keeps the default of
            // 0.
            if (period >= 0) {
                this.intervalTime = period;
            }
            return this;
        }

        /**
         * インタースティシャルの表示をスキップする回数を指定する デフォルトは0
         *
         * @param count スキップする回数
         * @return Builder the builder for this class
         */
        public Builder setSkipCount(int count) {
            // A negative count is ignored and the earlier value is kept, while zero is accepted.
            if (count >= 0) {
                this.skipCount = count;
            }
            return this;
        }

        /**
         * Creates an interstitial adding to view with the arguments supplied to
         * this builder.
         */
        public InterstitialAd build() {
            return new InterstitialAd(this);
        }

        private Context context;

        private AdFragment fsAdView;

        private String adUnitId;

        private int intervalTime = 0;

        private int skipCount = 0;

    }

}
