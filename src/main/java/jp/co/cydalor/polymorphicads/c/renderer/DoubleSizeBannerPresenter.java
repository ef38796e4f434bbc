/*
 * Switches a double-size banner ad unit between a web view that shows a rendered ad and an image
 * view used when no ad is available. Ids are resolved by name at run time
 * (double_size_banner_web_view, double_size_banner_image_view, double_size_banner_container) from
 * the unit's activity package. showAd applies the visible state, renders the ad into the web view
 * through a renderer created once per presenter, and then sends message code 1002 with the unit to
 * the callback given at construction.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.WebAdRenderer;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.DoubleSizeBannerAdUnit;

/**
 * DoubleSizeBannerをviewとして見ることのできるクラス{@code DoubleSizeBannerPresenter}。
 */
public class DoubleSizeBannerPresenter extends DelayedMessageSender {
    /**
     * Shared by every showAd call on this presenter.
     */
    private WebAdRenderer loader;

    public DoubleSizeBannerPresenter(MessageCallback messageLooper) {
        super(messageLooper);
        loader = new WebAdRenderer();
    }

    /**
     * 広告を表示できる状態に設定します。
     * @param bannerUnit adの骨格
     * @param isNoAds 広告が無い場合はtrue,ある場合はfalse
     */
    private void applyVisibility(DoubleSizeBannerAdUnit bannerUnit, boolean isNoAds) {
        // A null unit skips all view changes, so showNoAds(null) has no effect.
        if (bannerUnit != null) {
            Activity activity = bannerUnit.getActivity();
            int rid_id_web = activity.getResources().getIdentifier("double_size_banner_web_view", "id", activity.getPackageName());
            int rid_id_image = activity.getResources().getIdentifier("double_size_banner_image_view", "id", activity.getPackageName());
            int rid_id_container = activity.getResources().getIdentifier("double_size_banner_container", "id", activity.getPackageName());
            // The web and image views are always set to opposite states, while the container is
            // shown whether or not there is an ad.
            bannerUnit.getFsAdViewLayout().findViewById(rid_id_web).setVisibility(isNoAds ? View.GONE : View.VISIBLE);
            bannerUnit.getFsAdViewLayout().findViewById(rid_id_image).setVisibility(isNoAds ? View.VISIBLE : View.GONE);
            bannerUnit.getFsAdViewLayout().findViewById(rid_id_container).setVisibility(View.VISIBLE);
            if (isNoAds) {
                // The logged text comes from the string resource create_no_ad_view, the same name
                // the single banner uses.
                int str_id = activity.getResources().getIdentifier("create_no_ad_view", "string", activity.getPackageName());
                LogUtil.logInfo(activity, str_id);
            }
        }
    }

    /**
     * 広告が配信できない状態にする。
     * @param bannerUnit adの骨格
     */
    public void showNoAds(DoubleSizeBannerAdUnit bannerUnit) {
        applyVisibility(bannerUnit, true);
    }

    /**
     * 広告を表示させます。
     * @param bannerUnit adの骨格
     * @param ad 広告のデータを格納したクラス
     */
    public void showAd(DoubleSizeBannerAdUnit bannerUnit, @NonNull FSAdDto ad) {
        // The web view is made VISIBLE before the renderer draws into it.
        applyVisibility(bannerUnit, false);
        Activity activity = bannerUnit.getActivity();
        int rid_id_web = activity.getResources().getIdentifier("double_size_banner_web_view", "id", activity.getPackageName());
        loader.renderAd(bannerUnit, rid_id_web, ad);
        // Message code 1002 is sent only after rendering returns, carrying the unit.
        sendMessage(1002, bannerUnit);
    }

}
