/*
 * Renders the banner and icon of a force-movie-finish ad in WebViews and keeps them from reacting
 * to touch. findWebView compares the requested view id with two ids looked up by name in the
 * activity's package. It then loads the banner or icon URL with an initial scale taken from the
 * display or from a dimension resource, and sends any other id to the base class loader. showAd
 * only makes the view visible, and the touch handler swallows every event.
 */
package jp.co.cydalor.polymorphicads.media;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.view.ad.BaseAdView;

/**
 * Defines a media renderer for use in Force Movie Finish ads.
 */
public class ForceMovieFinishView extends WebAdRenderer {

    private Activity activity;

    public ForceMovieFinishView(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected WebView findWebView(final View containerView, final int webViewResId, final FSAdDto ad) {
        if (containerView == null) return null;
        WebView webView = (WebView) containerView.findViewById(webViewResId);
        if (webView == null) return null;
        // Without an ad, the view is returned as found, before any configuration or loading.
        if (ad == null) {
            return webView;
        }
        configureWebView(webView);

        int rid_id_banner = activity.getResources().getIdentifier("force_movie_finish_banner", "id", activity.getPackageName());
        int rid_id_icon = activity.getResources().getIdentifier("force_movie_finish_icon", "id", activity.getPackageName());
        if (webViewResId == rid_id_banner) {
            webView = loadBannerUrl(webView, ad);
        } else if (webViewResId == rid_id_icon) {
            webView = loadIconUrl(webView, ad);
        } else {
            // A WebView that is neither the banner nor the icon gets the shared loading path of
            // the base renderer.
            webView = super.loadAdData(webView, ad);
        }

        return webView;
    }

    private int getScalePercent() {
        boolean isVertical = false;
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int deviceRotation = windowManager.getDefaultDisplay().getRotation();
        if (deviceRotation == Surface.ROTATION_0 || deviceRotation == Surface.ROTATION_180) {
            isVertical = true;
        } else {
            isVertical = false;
        }
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        int height = size.y;
        // Rotation 0 or 180 takes the width and 90 or 270 takes the height, so the scale follows
        // one screen axis. That axis is treated as 640 units wide: 1080 pixels gives round(1080 /
        // 640 * 100) = 169 percent.
        final float scale = isVertical ? (float) width : (float) height;
        return Math.round(scale / 640 * 100);
    }

    private int getIconScalePercent() {
        int dimen_id = activity.getResources().getIdentifier("force_movie_finish_icon_size", "dimen", activity.getPackageName());
        // The icon dimension, in pixels, is scaled against 116 and truncated by the cast, so 174
        // pixels gives 150 percent.
        return (int)(activity.getResources().getDimension(dimen_id)/116*100);
    }

    private WebView loadBannerUrl(WebView webView, FSAdDto ad) {
        if (webView == null) {
            return null;
        }
        // Scale and scrollbar style are applied even when the ad is null; only the URL load
        // depends on it.
        webView.setInitialScale(getScalePercent());
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        if (ad == null) {
            return webView;
        }
        final String banner = UrlCompat.adjustUrlScheme(ad.getMovieBanner());
        webView.loadUrl(banner);
        return webView;
    }

    private WebView loadIconUrl(WebView webView, FSAdDto ad) {
        if (webView == null) {
            return null;
        }
        webView.setInitialScale(getIconScalePercent());
        if (ad == null) {
            return webView;
        }
        final String icon = UrlCompat.adjustUrlScheme(ad.getMovieIcon());
        webView.loadUrl(icon);
        return webView;
    }

    @Override
    protected void showAd(WebView webView, BaseAdView viewBase, FSAdDto ad) {
        // Only visibility changes here; the ad data and the info icon are left alone.
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    @Override // Ignore touches.
    protected void attachTouchHandler(WebView webView, BaseAdView viewBase, Fragment fragment, FSAdDto ad) {
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes each touch, so the WebView never handles it and the ad
                // can be neither scrolled nor tapped.
                return true;
            }
        });
    }
}
