/*
 * Renders an ad through the inherited WebView flow, but when the page finishes loading it shows
 * the ad in one of two side-by-side panels chosen at construction. It picks the left or right
 * container by resource ID name, updates that container's info icon, then reports a successful
 * show and sends an impression.
 */
package jp.co.cydalor.polymorphicads.media;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.view.ad.BaseAdView;

/**
 * 汎用的なWebView利用による広告レンダリングサービスです。<br/>
 * 2パネルタイプの左右いずれかのパネルへ広告を描画します。<br/>
 */
public class TwinPanelWebAdView extends WebAdRenderer {
    public TwinPanelWebAdView(boolean isLeftPanel) {
        super();
        // Fixed at construction and read on each showAd to pick the panel.
        leftPanel = isLeftPanel;
    }

    boolean leftPanel;

    /**
     * 広告をバインドします。(親オーバーライド).<br/>
     * @param webView 広告表示対象 WebView
     * @param layoutView 広告表示対象View
     */
    @Override
    protected void showAd(WebView webView, BaseAdView layoutView, FSAdDto adData) {

        // A null WebView skips both the show event and the impression.
        if(webView == null) return;

        webView.setVisibility(View.VISIBLE);

        Context context = webView.getContext();

        int leftContainerId = context.getResources().getIdentifier("twin_panel_left_piece_container", "id", context.getPackageName());
        int rightContainerId = context.getResources().getIdentifier("twin_panel_right_piece_container", "id", context.getPackageName());

        int containerId = leftPanel ? leftContainerId: rightContainerId;

        View fsAdViewLayout = layoutView.getFsAdViewLayout();
        // The panel container is looked up in the ad layout, not inside the WebView.
        View targetView = fsAdViewLayout.findViewById(containerId);

        InfoIconHelper.updateInfoIcon(targetView, adData);

        AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.SUCCESS_SHOW_AD, layoutView.getAdUnitId());
        AdRequests.sendImpression(layoutView.getContext(), layoutView.getAdUnitId(), adData);
    }
}
