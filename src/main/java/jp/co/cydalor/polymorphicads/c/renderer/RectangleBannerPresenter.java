/*
 * Shows a rectangle banner ad or its no-ad placeholder inside a RectangleBannerAdView, finding its
 * layout ids by name at run time. showNoAds and showAd both call applyVisibility to switch between
 * the web view and the image view. showAd then hands the ad to the shared WebAdRenderer and posts
 * message 502 through the inherited sender.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.WebAdRenderer;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.RectangleBannerAdView;

public class RectangleBannerPresenter extends DelayedMessageSender {
  /**
   * One renderer instance is kept per presenter and reused on every showAd call.
   */
  private WebAdRenderer bannerLoader = new WebAdRenderer();

  public RectangleBannerPresenter(final MessageCallback receiver) {
    super(receiver);
  }

  /**
   * A null view is ignored. When noAd is true the image view is shown and the web view hidden;
   * when false it is the reverse. The container is made visible in both cases.
   */
  private void applyVisibility(final RectangleBannerAdView rectangleBannerAdView, final boolean noAd) {
    if (rectangleBannerAdView != null) {
      final Activity activity = rectangleBannerAdView.getActivity();
      final int rectangleBannerWebViewId = activity.getResources().getIdentifier("rectangle_banner_web_view", "id", activity.getPackageName());
      final int rectangleBannerImageViewId = activity.getResources().getIdentifier("rectangle_banner_image_view", "id", activity.getPackageName());
      final int rectangleBannerContainerId = activity.getResources().getIdentifier("rectangle_banner_container", "id", activity.getPackageName());

      rectangleBannerAdView.getFsAdViewLayout().findViewById(rectangleBannerWebViewId).setVisibility(noAd ? View.GONE : View.VISIBLE);
      rectangleBannerAdView.getFsAdViewLayout().findViewById(rectangleBannerImageViewId).setVisibility(noAd ? View.VISIBLE : View.GONE);
      rectangleBannerAdView.getFsAdViewLayout().findViewById(rectangleBannerContainerId).setVisibility(View.VISIBLE);

      // Only the no-ad path logs, using the string resource looked up by name.
      if (noAd) {
        final int resourceId = activity.getResources().getIdentifier("create_no_ad_view", "string", activity.getPackageName());
        LogUtil.logInfo(rectangleBannerAdView.getContext(), resourceId);
      }
    }
  }

  public void showNoAds(final RectangleBannerAdView rectangleBannerAdView) {
    applyVisibility(rectangleBannerAdView, true);
  }

  public void showAd(final RectangleBannerAdView rectangleBannerAdView, @NonNull final FSAdDto ad) {
    applyVisibility(rectangleBannerAdView, false);

    // The view must be non-null here because it is dereferenced directly, even though
    // applyVisibility tolerates null.
    final Activity activity = rectangleBannerAdView.getActivity();
    final int webViewId = activity.getResources().getIdentifier("rectangle_banner_web_view", "id", activity.getPackageName());
    bannerLoader.renderAd(rectangleBannerAdView, webViewId, ad);
    sendMessage(502, rectangleBannerAdView);
  }
}
