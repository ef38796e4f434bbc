/*
 * Builds and shows an in-feed ad sized to fit a list cell. The Builder takes the context, fragment
 * and unit id, plus an optional side, image alignment, image height and cell height, each with a
 * default. The private constructor copies these values and makes one info icon visible. initViews
 * resolves the resource ids into static fields and inflates the layout, and getAdRequestBuilder
 * attaches the cell geometry to the ad request. bindAds keeps the first ad, and renderAds posts a
 * message that the presenter hands back to handleMessage, which shows the ad.
 */
package jp.co.cydalor.polymorphicads.view.ad;

import android.app.FragmentManager;
import android.content.Context;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.c.renderer.InfeedAdPresenter;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.AdLayout;
import jp.co.cydalor.polymorphicads.constant.ImageAlign;
import jp.co.cydalor.polymorphicads.dto.ad.BodySize;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.dto.ad.InfeedConfig;
import jp.co.cydalor.polymorphicads.dto.ad.InfeedHolder;
import jp.co.cydalor.polymorphicads.request.ad.AdRequest;
import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * インフィード広告を表示するComponent class
 */
public class InfeedAd extends BaseAdView {

    /**
     * Builder class から生成するコンストラクタ.
     *
     * @param builder Builder class
     */
    private InfeedAd(Builder builder) {
        super(builder.context, builder.fsAdView);
        this.adUnitId = builder.adUnitId;
        this.side = builder.side;
        this.alignment = builder.alignment;
        this.imageHeight = builder.imageHeight;
        this.cellHeight = builder.cellHeight;
        this.events = new InfeedAdPresenter(this);
        this.adLoaded = false;
        this.adShown = false;
        // setup info icon view
        showIcon(builder.side);
    }

    private void showIcon(AdLayout side) {
        // Any side other than RIGHT_AD, including the default LEFT_AD, shows the right-aligned
        // icon; the ids come from the static fields that initViews fills in.
        final boolean isRightAd = side == AdLayout.RIGHT_AD;
        // a right ad shows the left-aligned icon, a left ad the right-aligned one
        getFsAdViewLayout().findViewById(
            isRightAd ? LEFT_INFO_ID : RIGHT_INFO_ID).setVisibility(View.VISIBLE);
    }

    @Override
    protected AdRequest.Builder getAdRequestBuilder() {
        final InfeedHolder body = new InfeedHolder();
        // The extra carries the current screen width in dp and the cell height. With the defaults
        // on a 360dp-wide screen, this is 360 by 120 with a 90dp image.
        final InfeedConfig config = new InfeedConfig(
            new BodySize(
                DeviceUtil.DisplayUtil.getScreenWidthDp(getContext()),
                cellHeight),
            imageHeight, side, alignment);
        body.setInfeed(config);
        return super.getAdRequestBuilder().setExtra(body);
    }

    @Override
    public void initViews() {
        // inflate infeed layout
        if (LEFT_INFO_ID == 0) {
            // The ids are cached in static fields, so they are looked up once and then shared by
            // every instance. A LEFT_INFO_ID of 0 means none has been resolved yet, and
            // getIdentifier returns 0 for a missing name, so in that case the lookup repeats.
            LEFT_INFO_ID = getResources().getIdentifier(
                "infeed_info_icon_align_left", "id", getActivity().getPackageName());
            RIGHT_INFO_ID = getResources().getIdentifier(
                "infeed_info_icon_align_right", "id", getActivity().getPackageName());
            LAYOUT_ID = getResources().getIdentifier(
                "fsad_infeed_layout", "layout", getActivity().getPackageName());
            VIEW_ID = getResources().getIdentifier(
                "infeed_view_id", "id", getActivity().getPackageName());
        }
        // The ad fragment's layout is passed as the root, so the inflated views are attached to
        // it.
        LayoutInflater.from(getContext()).inflate(LAYOUT_ID, (ViewGroup) getFsAdViewLayout());
    }

    @Override
    void bindAds(@Nullable List<FSAdDto> ads) {
        // A null list hides the whole ad layout and leaves adLoaded false, so isReady keeps
        // returning false.
        if (null == ads) {
            // no ads
            getFsAdViewLayout().setVisibility(View.GONE);
            return;
        }
        // bind ads to view
        currentAd = ads.get(0);
        // Only the first ad is used; it stays in currentAd until handleMessage shows it.
        adLoaded = true;
    }

    @Override
    void renderAds() {
        // Showing goes through the presenter's message queue, so adShown only becomes true once
        // handleMessage runs.
        events.sendMessage(MSG_INFEED_SHOW_AD, InfeedAd.this);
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
        return AdFormat.INFEED;
    }

    @Override
    public boolean forceClose() {
        // Reports success without removing anything.
        return true;
    }

    @Override
    public boolean isReady() {
        // In this class "ready" means an ad has been bound, and "displayed" means it has been
        // shown.
        return adLoaded;
    }

    @Override
    public boolean isDisplayed() {
        return adShown;
    }

    @Override
    public int getViewId() {
        return VIEW_ID;
    }

    @Override
    public void onAdStopped(AdFragment fragment) {
        // A null fragment leaves nothing to remove.
        if (null == fragment) {
            return;
        }
        final FragmentManager fm = getActivity().getFragmentManager();
        try {
            // commitAllowingStateLoss lets the removal go through even after state is saved. If it
            // still throws IllegalStateException, the error is logged and FAILURE_SHOW_AD is
            // dispatched for this unit.
            fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            LogUtil.logError(getContext(), e.getMessage());
            AdCallbackDispatcher.dispatchEvent(
                getContext(), AdCallbackDispatcher.EventType.FAILURE_SHOW_AD, adUnitId);
        }
    }

    @Override
    public void onAdDestroyed(AdFragment fragment) {
        // Only adShown is reset, so isReady stays true and a later renderAds can show the same ad
        // again.
        adShown = false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages whose obj is not an InfeedAd are left for other handlers by returning false.
        if (!(msg.obj instanceof InfeedAd)) {
            return false;
        }
        boolean result = true;
        InfeedAd self = (InfeedAd) msg.obj;
        switch (msg.what) {
            case MSG_INFEED_SHOW_AD:
                events.showAd(self, currentAd);
                // Set only after showAd returns, so isDisplayed follows what has actually been
                // asked of the presenter.
                adShown = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    private static final int MSG_INFEED_SHOW_AD = 300;

    private String adUnitId;

    private int imageHeight;

    private int cellHeight;

    private AdLayout side;

    private ImageAlign alignment;

    private FSAdDto currentAd;

    private InfeedAdPresenter events;

    private boolean adLoaded;

    private boolean adShown;

    private static int LEFT_INFO_ID;

    private static int RIGHT_INFO_ID;

    private static int LAYOUT_ID;

    private static int VIEW_ID;

    /**
     * InfeedAdのビルダが必須設定項目を必須化する為の内部クラス
     */
    public static class Builder {

        /**
         * @param context  {@link Context}
         * @param fsAdView {@link AdFragment}
         * @param adUnitId 広告ユニットID
         */
        public Builder(Context context, AdFragment fsAdView, String adUnitId) {
            // These three values are required; the other settings keep their field defaults unless
            // a setter changes them.
            this.context = context;
            this.fsAdView = fsAdView;
            this.adUnitId = adUnitId;
        }

        /**
         * 広告表示領域がアクティビティ中央から左右どちらに位置するかを指定する
         *
         * @param side {@link AdLayout} デフォルトは{@link AdLayout#LEFT_AD}
         * @return Builder the builder for this class
         */
        public Builder setSide(AdLayout side) {
            // A null side is ignored and the earlier value is kept.
            if (null != side) {
                this.side = side;
            }
            return this;
        }

        /**
         * 広告画像の配置を指定する
         *
         * @param alignment {@link ImageAlign} デフォルトは{@link ImageAlign#ALIGN_MIDDLE}
         * @return Builder the builder for this class
         */
        public Builder setAlignment(ImageAlign alignment) {
            if (null != alignment) {
                this.alignment = alignment;
            }
            return this;
        }

        /**
         * 外部から広告画像の高さを指定する デフォルトは90
         *
         * @param imgHeight 画像の高さ(dp)
         * @return Builder the builder for this class
         */
        public Builder setImageHeight(int imgHeight) {
            // Negative heights are ignored and zero is accepted; for example, setImageHeight(-5)
            // keeps 90.
            if (imgHeight >= 0) {
                this.imageHeight = imgHeight;
            }
            return this;
        }

        /**
         * 広告セルの高さを指定する デフォルトは120
         *
         * @param cellHeight セルの高さ(dp)
         * @return Builder the builder for this class
         */
        public Builder setCellHeight(int cellHeight) {
            // Same rule as the image height: setCellHeight(-1) keeps 120.
            if (cellHeight >= 0) {
                this.cellHeight = cellHeight;
            }
            return this;
        }

        /**
         * Creates an infeed adding to view with the arguments supplied to this
         * builder.
         */
        public InfeedAd build() {
            return new InfeedAd(this);
        }

        private ImageAlign alignment = ImageAlign.ALIGN_MIDDLE;

        private AdLayout side = AdLayout.LEFT_AD;

        private Context context;

        private AdFragment fsAdView;

        private String adUnitId;

        private int cellHeight = 120;

        private int imageHeight = 90;

    }

}
