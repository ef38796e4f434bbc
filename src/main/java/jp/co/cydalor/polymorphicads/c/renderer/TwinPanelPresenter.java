/*
 * Shows one half of a two-panel ad, left or right, inside a TwinPanelAdView, switching that side
 * between its web view and its image view by layout ids found by name. showNoAds and showAd both
 * change visibility through applyPanelVisibility. showAd then renders the ad into the chosen web
 * view with a new TwinPanelWebAdView and posts message 902 with the side as its argument.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.view.View;

import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.TwinPanelWebAdView;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.TwinPanelAdView;

public class TwinPanelPresenter extends DelayedMessageSender {
  public TwinPanelPresenter(final MessageCallback receiver) {
    super(receiver);
  }

  /**
   * Only the side chosen by isLeft is changed; the other panel keeps its current visibility. A
   * null view is ignored. When noAd is true the image view is shown and the web view hidden.
   */
  private void applyPanelVisibility(final TwinPanelAdView twinPanelAdView, final boolean noAd, boolean isLeft) {
    if (twinPanelAdView != null) {
      final Activity activity = twinPanelAdView.getActivity();
      final int twinPanelLeftWebViewId = activity.getResources().getIdentifier("twin_panel_left_piece_web_view", "id", activity.getPackageName());
      final int twinPanelRightWebViewId = activity.getResources().getIdentifier("twin_panel_right_piece_web_view", "id", activity.getPackageName());
      final int twinPanelLeftImageViewId = activity.getResources().getIdentifier("twin_panel_left_piece_image_view", "id", activity.getPackageName());
      final int twinPanelRightImageViewId = activity.getResources().getIdentifier("twin_panel_right_piece_image_view", "id", activity.getPackageName());
      final int twinPanelLeftContainerId = activity.getResources().getIdentifier("twin_panel_left_piece_container", "id", activity.getPackageName());
      final int twinPanelRightContainerId = activity.getResources().getIdentifier("twin_panel_right_piece_container", "id", activity.getPackageName());

      twinPanelAdView.getFsAdViewLayout().findViewById(isLeft ? twinPanelLeftWebViewId : twinPanelRightWebViewId).setVisibility(noAd ? View.GONE : View.VISIBLE);
      twinPanelAdView.getFsAdViewLayout().findViewById(isLeft ? twinPanelLeftImageViewId : twinPanelRightImageViewId).setVisibility(noAd ? View.VISIBLE : View.GONE);
      twinPanelAdView.getFsAdViewLayout().findViewById(isLeft ? twinPanelLeftContainerId : twinPanelRightContainerId).setVisibility(View.VISIBLE);

      if (noAd) {
        final int resourceId = activity.getResources().getIdentifier("create_no_ad_view", "string", activity.getPackageName());
        // The no-ad log uses the activity as its context.
        LogUtil.logInfo(activity, resourceId);
      }
    }
  }

  public void showNoAds(final TwinPanelAdView twinPanelAdView, boolean isLeft) {
    applyPanelVisibility(twinPanelAdView, true, isLeft);
  }

  public void showAd(final TwinPanelAdView twinPanelAdView, @NonNull final FSAdDto adDto, boolean isLeft) {
    applyPanelVisibility(twinPanelAdView, false, isLeft);

    // The view must be non-null here because it is dereferenced after applyPanelVisibility
    // returns.
    Activity activity = twinPanelAdView.getActivity();
    final int twinPanelLeftWebViewId = activity.getResources().getIdentifier("twin_panel_left_piece_web_view", "id", activity.getPackageName());
    final int twinPanelRightWebViewId = activity.getResources().getIdentifier("twin_panel_right_piece_web_view", "id", activity.getPackageName());
    // A fresh renderer is created on every call, built with the same side flag as the web view id
    // it targets.
    new TwinPanelWebAdView(isLeft).renderAd(twinPanelAdView, isLeft ? twinPanelLeftWebViewId : twinPanelRightWebViewId, adDto);
    // The side is sent as the message argument: 0 for left, 1 for right.
    sendMessage(902, twinPanelAdView, isLeft ? 0 : 1);
  }
}
