/*
 * Renders an ad into an infeed unit's web view, found by the resource name infeed_web_view in the
 * unit's activity package, through a renderer created once in the constructor. Unlike the banner
 * presenters, it changes no visibility and sends no message after rendering.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.app.Activity;

import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.WebAdRenderer;
import jp.co.cydalor.polymorphicads.view.ad.InfeedAd;

/**
 * Infeed広告のviewに広告を表示するクラス{@code InfeedAdPresenter}。
 */
public class InfeedAdPresenter extends DelayedMessageSender {
    private WebAdRenderer loader;

    public InfeedAdPresenter(MessageCallback messageCallback) {
        super(messageCallback);
        loader = new WebAdRenderer();
    }

    /**
     * 広告を表示させます。
     * @param infeedUnit adの骨格
     * @param ad 広告のデータを格納したクラス
     */
    public void showAd(InfeedAd infeedUnit, FSAdDto ad) {
        Activity activity = infeedUnit.getActivity();
        // getIdentifier returns 0 when the name is missing, and that 0 is passed to the renderer
        // unchanged.
        int rid_id_web = activity.getResources().getIdentifier("infeed_web_view", "id", activity.getPackageName());
        loader.renderAd(infeedUnit, rid_id_web, ad);
    }
}
