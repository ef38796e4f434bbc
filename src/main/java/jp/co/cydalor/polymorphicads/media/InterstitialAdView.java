/*
 * Renders interstitial ads. showAd reveals the WebView and refreshes the info icon inside the
 * fragment tagged "interstitial_fragment". A click on a view that is an InterstitialAd sends a
 * type-2 show message through a new InterstitialController.
 */
package jp.co.cydalor.polymorphicads.media;

import android.app.Fragment;
import android.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;

import jp.co.cydalor.polymorphicads.c.renderer.InterstitialController;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.view.ad.BaseAdView;
import jp.co.cydalor.polymorphicads.view.ad.InterstitialAd;

/**
 * Defines a media renderer for use with Interstitial ads.
 */
public class InterstitialAdView extends WebAdRenderer {

    @Override
    protected void showAd(final WebView webView, final BaseAdView viewBase, final FSAdDto ad) {
        // All three arguments are required; if any is null, the view's visibility is left
        // unchanged.
        if (webView == null || viewBase == null || ad == null) {
            return;
        }
        webView.setVisibility(View.VISIBLE);

        final FragmentManager fragmentManager = viewBase.getActivity().getFragmentManager();
        // If no fragment carries this tag, the info icon is not updated.
        final Fragment fragment = fragmentManager.findFragmentByTag("interstitial_fragment");

        // Update the info icon
        if (fragment != null) {
            InfoIconHelper.updateInfoIcon(fragment.getView(), ad);
        }
    }

    @Override
    protected void onAdClicked(final BaseAdView viewBase, final Fragment fragment, final FSAdDto ad) {
        // Any other BaseAdView type ignores the click here.
        if (viewBase instanceof InterstitialAd) {
            new InterstitialController(viewBase).sendMessage(InterstitialAd.MSG_INTERSTITIAL_SHOW_TYPE_2, viewBase);
        }
    }
}
