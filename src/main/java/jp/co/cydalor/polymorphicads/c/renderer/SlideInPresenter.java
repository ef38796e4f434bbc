/*
 * Displays a slide-in ad as a heads-up view added directly to the window manager on top of the
 * activity, and removes it again. loadUrl starts a VideoDownloadTask for the given URL.
 * bindOverlay fills the heads-up view with a circular image made from a file stream, plus the ad's
 * title and body. showSlideIn checks overlay permission and the skip and interval records in
 * SlideInRecordsDb before it adds the view and reports the impression; hideSlideIn removes the
 * view. The shown flag and the cached windowManager link these two calls.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import static jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher.EventType.FAILURE_SHOW_AD;
import static jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher.EventType.NOT_USE_OVERLAY;
import static jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher.EventType.SKIP_SHOW_AD;
import static jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher.EventType.SUCCESS_SHOW_AD;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.view.Display;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;

import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.db.table.SlideInRecordsDb;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.AdEnvironment;
import jp.co.cydalor.polymorphicads.media.InfoIconHelper;
import jp.co.cydalor.polymorphicads.media.VideoDownloadTask;
import jp.co.cydalor.polymorphicads.view.ad.SlideInAdView;
import jp.co.cydalor.polymorphicads.view.common.FSHeadsUpView;

public class SlideInPresenter extends DelayedMessageSender {
  private WindowManager windowManager;
  /**
   * True from the moment the view is added until hideSlideIn runs; while it is true, showSlideIn
   * returns at once.
   */
  private boolean shown = false;
  /**
   * Built from the first stream passed to bindOverlay and reused afterwards, so later calls keep
   * the first image even if fileIn differs.
   */
  private RoundedBitmapDrawable circleDrawable;

  public SlideInPresenter(final MessageCallback receiver) {
    super(receiver);
  }

  public boolean isShown() {
    return shown;
  }

  public void loadUrl(final SlideInAdView slideInAdView, final String movieUrl) {
    VideoDownloadTask task = new VideoDownloadTask(slideInAdView.getActivity(), slideInAdView);
    task.execute(movieUrl);
  }

  public void bindOverlay(final SlideInAdView slideInAdView, final FileInputStream fileIn, final FSAdDto adData) {
    FSHeadsUpView headsUpView = slideInAdView.getHeadsUpView();
    if (headsUpView != null) {
      if (circleDrawable == null) {
        circleDrawable = RoundedBitmapDrawableFactory.create(slideInAdView.getResources(), fileIn);
        // A radius of half the width turns a square bitmap into a circle; for example, 120 px wide
        // gives radius 60. Integer division drops the odd half, so 121 also gives 60.
        circleDrawable.setCornerRadius(circleDrawable.getIntrinsicWidth() / 2);
        circleDrawable.setAntiAlias(true);
      }

      Activity activity = slideInAdView.getActivity();
      final int circleImageViewId = activity.getResources().getIdentifier("slide_in_circle_image_view", "id", activity.getPackageName());
      final int slideInTitleViewId = activity.getResources().getIdentifier("slide_in_title", "id", activity.getPackageName());
      final int slideInBodyViewId = activity.getResources().getIdentifier("slide_in_body", "id", activity.getPackageName());
      InfoIconHelper.updateInfoIcon(headsUpView, adData);
      ((ImageView) headsUpView.findViewById(circleImageViewId)).setImageDrawable(circleDrawable);
      ((TextView) headsUpView.findViewById(slideInTitleViewId)).setText(adData.getTitle());
      ((TextView) headsUpView.findViewById(slideInBodyViewId)).setText(adData.getBody());

      headsUpView.setAd(adData);
    }
  }

  public void showSlideIn(final SlideInAdView slideInAdView, final String adUnitId, final FSAdDto adDto) {
    if (shown) return;

    Context context = slideInAdView.getContext();

    // Without overlay permission only NOT_USE_OVERLAY is sent. A missing heads-up view ends the
    // call with no event at all.
    if (!AdEnvironment.isOverlayGranted(slideInAdView.getActivity())) {
      AdCallbackDispatcher.dispatchEvent(slideInAdView.getActivity(), NOT_USE_OVERLAY, adUnitId);
    } else {
      FSHeadsUpView headsUpView = slideInAdView.getHeadsUpView();
      if (headsUpView != null) {
        // The skip and interval check uses the view's own ad unit id, while the record reset, the
        // events and the impression use the adUnitId argument.
        if (!canShowOverlay(slideInAdView.getActivity(), slideInAdView.getAdUnitId())) {
          AdCallbackDispatcher.dispatchEvent(slideInAdView.getActivity(), SKIP_SHOW_AD, adUnitId);
        } else {
          // The show record is reset before addView runs, so it changes even if adding the view
          // fails.
          SlideInRecordsDb.Manager.resetLastShowDate(context, adUnitId);

          windowManager = (WindowManager) slideInAdView.getActivity().getSystemService(Context.WINDOW_SERVICE);
          if (shown) {
            AdCallbackDispatcher.dispatchEvent(slideInAdView.getActivity(), FAILURE_SHOW_AD, adUnitId);
          } else {
            shown = true;
            windowManager.addView(headsUpView, createLayoutParams(computeOverlaySize(slideInAdView.getActivity()).y));
            AdCallbackDispatcher.dispatchEvent(slideInAdView.getActivity(), SUCCESS_SHOW_AD, adUnitId);
            AdRequests.sendImpression(context, adUnitId, adDto);
          }
        }
      }
    }
  }

  /**
   * Does nothing until showSlideIn has fetched the window manager. shown is cleared before
   * removeView is called, and exceptions from removeView, such as for a view that is not attached,
   * are ignored, so a second call leaves shown false without throwing.
   */
  public void hideSlideIn(final SlideInAdView slideInAdView) {
    if (windowManager != null) {
      FSHeadsUpView headsUpView = slideInAdView.getHeadsUpView();
      if (headsUpView == null) {
        shown = false;
      } else {
        try {
          shown = false;
          windowManager.removeView(headsUpView);
        } catch (Exception e) {
        }
      }
    }
  }

  /**
   * Builds a full-width window of height y, pinned to the top centre. FLAG_NOT_FOCUSABLE leaves
   * key input with the window below, and FLAG_DIM_BEHIND with dimAmount 0.2 slightly darkens what
   * lies behind.
   */
  private WindowManager.LayoutParams createLayoutParams(int y) {
    WindowManager.LayoutParams params = new WindowManager.LayoutParams();
    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
    params.width = WindowManager.LayoutParams.MATCH_PARENT;
    params.height = y;
    params.flags = params.flags
        | WindowManager.LayoutParams.FLAG_DIM_BEHIND
        | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
    params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    params.format = PixelFormat.TRANSLUCENT;
    params.dimAmount = 0.2f;
    return params;
  }

  /**
   * The caller uses only y. The display size is read first, then y is replaced by the
   * slide_in_view_height dimension in pixels, truncated by the int cast (79.5 px becomes 79).
   */
  private Point computeOverlaySize(Activity activity) {
    Point size = new Point();
    Display display = activity.getWindowManager().getDefaultDisplay();
    display.getSize(size);
    final int slideInHeightId = activity.getResources().getIdentifier("slide_in_view_height", "dimen", activity.getPackageName());
    size.y = (int) activity.getResources().getDimension(slideInHeightId);
    return size;
  }

  /**
   * Each call made before the skip limit is reached counts one more skip and refuses. Once the
   * limit is reached, the ad shows only if the interval has elapsed, so this check writes to the
   * records as a side effect.
   */
  private boolean canShowOverlay(Context context, String adUnitId) {
    if (!SlideInRecordsDb.Manager.isSkipLimitReached(context, adUnitId)) {
      SlideInRecordsDb.Manager.increaseSkipCount(context, adUnitId);
      return false;
    }
    return SlideInRecordsDb.Manager.isIntervalElapsed(context, adUnitId);
  }
}
