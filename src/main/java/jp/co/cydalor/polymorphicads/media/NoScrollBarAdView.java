package jp.co.cydalor.polymorphicads.media;

import android.app.Fragment;
import android.view.View;
import android.webkit.WebView;

import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.view.ad.BaseAdView;

/**
 * Implement a media renderer object for WebViews whose scrollbars are drawn inside the content
 * and which get no touch handler.
 */
public class NoScrollBarAdView extends WebAdRenderer {

    /**
     * Keeps the base lookup and only switches the scrollbars to overlay the content instead of
     * taking layout space.
     */
    @Override
    protected WebView findWebView(final View containerView, final int webViewResId, final FSAdDto ad) {
        final WebView webView = super.findWebView(containerView, webViewResId, ad);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        return webView;
    }

    @Override
    // No touch handler is attached.
    protected void attachTouchHandler(WebView webView, BaseAdView viewBase, Fragment fragment, FSAdDto ad) {}
}
