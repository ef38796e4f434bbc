/*
 * Switches a banner ad unit between a web view that shows a rendered ad and an image view used
 * when no ad is available. Resource ids are looked up by name at run time from the unit's activity
 * package, so the unit's layout must define banner_web_view, banner_image_view and
 * banner_container. showAd first makes the web view visible, then renders the ad into it, then
 * sends message code 2 with the unit to the callback given at construction.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.WebAdRenderer;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.BannerAdUnit;

/**
 * <ul>
 * <li>{@code BannerAd}を見て扱えるのは{@code BannerAdUnit}</li>
 * <li>メンバーも{@code BannerAdUnit}専用の物</li>
 * </ul>
 */
public class BannerAdPresenter extends DelayedMessageSender {
    /**
     * Created once per presenter and reused by every showAd call.
     */
    private WebAdRenderer loader;

    public BannerAdPresenter(DelayedMessageSender.MessageCallback messageLooper) {
        super(messageLooper);
        loader = new WebAdRenderer();
    }

    /**
     * 広告を表示できる状態に設定します。
     *
     * @param bannerUnit adの骨格
     * @param isNoAds    広告が無い場合はtrue,ある場合はfalse
     */
    private void applyVisibility(BannerAdUnit bannerUnit, boolean isNoAds) {
        // A null unit makes this a no-op, so showNoAds does nothing for null.
        if (bannerUnit != null) {
            Activity activity = bannerUnit.getActivity();
            int rid_id_web = activity.getResources().getIdentifier("banner_web_view", "id", activity.getPackageName());
            int rid_id_image = activity.getResources().getIdentifier("banner_image_view", "id", activity.getPackageName());
            int rid_id_container = activity.getResources().getIdentifier("banner_container", "id", activity.getPackageName());
            // The web and image views always take opposite states: with no ads the image is shown
            // and the web view is gone. The container is made visible in both cases.
            bannerUnit.getFsAdViewLayout().findViewById(rid_id_web).setVisibility(isNoAds ? View.GONE : View.VISIBLE);
            bannerUnit.getFsAdViewLayout().findViewById(rid_id_image).setVisibility(isNoAds ? View.VISIBLE : View.GONE);
            bannerUnit.getFsAdViewLayout().findViewById(rid_id_container).setVisibility(View.VISIBLE);
            if (isNoAds) {
                // The logged text comes from the string resource named create_no_ad_view.
                int str_id = activity.getResources().getIdentifier("create_no_ad_view", "string", activity.getPackageName());
                LogUtil.logInfo(activity, str_id);
            }
        }
    }

    /**
     * 広告が配信できない状態にする。
     *
     * @param bannerUnit adの骨格
     */
    public void showNoAds(BannerAdUnit bannerUnit) {
        applyVisibility(bannerUnit, true);
    }

    /**
     * 広告を表示させます。
     *
     * @param bannerUnit adの骨格
     * @param ad         広告のデータを格納したクラス
     */
    public void showAd(BannerAdUnit bannerUnit, @NonNull FSAdDto ad) {
        // Visibility is applied before rendering, so the web view is already VISIBLE when the
        // renderer fills it.
        applyVisibility(bannerUnit, false);
        Activity activity = bannerUnit.getActivity();
        int rid_id_web = activity.getResources().getIdentifier("banner_web_view", "id", activity.getPackageName());
        loader.renderAd(bannerUnit, rid_id_web, ad);
        // Sent only after renderAd returns, with the unit as the message payload.
        sendMessage(2, bannerUnit);
    }

}
