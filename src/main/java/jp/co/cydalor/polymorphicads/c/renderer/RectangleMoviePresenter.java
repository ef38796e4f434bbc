/*
 * Drives a rectangle movie ad inside a RectangleMovieAdView, looking up its native movie view and
 * its JavaScript movie view by resource name on every call. loadUrl starts a VideoDownloadTask for
 * the movie URL. showMovieAd loads an ad into the native view and hides the JavaScript view, while
 * showMediation instead feeds content data to the JavaScript view. Cover, start, resume and pause
 * calls are forwarded to the native view. The closed flag is shared by closeAd and closeAdIfOpen,
 * so closeAdIfOpen fires its CLOSE_AD event at most once.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import static jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher.EventType.CLOSE_AD;
import static jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher.EventType.SUCCESS_SHOW_AD;

import android.app.Activity;
import android.view.View;

import java.io.FileInputStream;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.constant.AdNetwork;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.InfoIconHelper;
import jp.co.cydalor.polymorphicads.media.VideoDownloadTask;
import jp.co.cydalor.polymorphicads.view.ad.RectangleMovieAdView;
import jp.co.cydalor.polymorphicads.view.common.FSJavaScriptMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;

public class RectangleMoviePresenter extends DelayedMessageSender {
  /**
   * Set by either close method and never cleared in this class, so once it is true every later
   * closeAdIfOpen call returns without doing anything.
   */
  private boolean closed = false;

  public RectangleMoviePresenter(final MessageCallback receiver) {
    super(receiver);
  }

  /**
   * The download task is built with both the activity and the ad view, and the movie URL is its
   * execute argument.
   */
  public void loadUrl(final RectangleMovieAdView rectangleMovieAdView, final String movieUrl) {
    VideoDownloadTask task = new VideoDownloadTask(rectangleMovieAdView.getActivity(), rectangleMovieAdView);
    task.execute(movieUrl);
  }

  /**
   * The JavaScript movie view is hidden first so that only the native movie view shows the ad. The
   * info icon is updated after loading, from the same ad data.
   */
  public void showMovieAd(final RectangleMovieAdView rectangleMovieAdView, final FSAdDto adDto) {
    Activity activity = rectangleMovieAdView.getActivity();
    final int javaScriptMovieAdViewId = activity.getResources().getIdentifier("rectangle_java_script_movie_view", "id", activity.getPackageName());

    final int rectangleMovieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());

    rectangleMovieAdView.getFsAdViewLayout().findViewById(javaScriptMovieAdViewId).setVisibility(View.GONE);
    FSMovieView rectangleMovieView = (FSMovieView) rectangleMovieAdView.getFsAdViewLayout().findViewById(rectangleMovieViewId);
    rectangleMovieView.loadAd(adDto, rectangleMovieAdView.getAdUnitId());
    InfoIconHelper.updateInfoIcon(rectangleMovieView, adDto);
  }

  public void showCover(final RectangleMovieAdView rectangleMovieAdView, final FileInputStream fileIn) {
    Activity activity = rectangleMovieAdView.getActivity();
    final int rectangleMovieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
    FSMovieView rectangleMovieView = (FSMovieView) rectangleMovieAdView.getFsAdViewLayout().findViewById(rectangleMovieViewId);

    rectangleMovieView.showCover(fileIn);
    // SUCCESS_SHOW_AD is dispatched as soon as the cover image is shown, not when playback starts.
    AdCallbackDispatcher.dispatchEvent(rectangleMovieAdView.getActivity(), SUCCESS_SHOW_AD, rectangleMovieAdView.getAdUnitId());
  }

  public void hideCover(final RectangleMovieAdView rectangleMovieAdView) {
    Activity activity = rectangleMovieAdView.getActivity();
    final int rectangleMovieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
    FSMovieView rectangleMovieView = (FSMovieView) rectangleMovieAdView.getFsAdViewLayout().findViewById(rectangleMovieViewId);

    rectangleMovieView.hideCover();
  }

  public void startMovie(final RectangleMovieAdView rectangleMovieAdView) {
    final Activity activity = rectangleMovieAdView.getActivity();
    final int rectangleMovieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
    final FSMovieView rectangleMovieView = (FSMovieView) rectangleMovieAdView.getFsAdViewLayout().findViewById(rectangleMovieViewId);

    // Unlike closeAd, the start, resume and pause methods quietly do nothing when the movie view
    // is not found.
    if (rectangleMovieView != null) {
      rectangleMovieView.startMovie();
    }
  }

  public void resumeMovie(final RectangleMovieAdView rectangleMovieAdView) {
    final Activity activity = rectangleMovieAdView.getActivity();
    final int rectangleMovieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
    final FSMovieView rectangleMovieView = (FSMovieView) rectangleMovieAdView.getFsAdViewLayout().findViewById(rectangleMovieViewId);

    if (rectangleMovieView != null) {
      rectangleMovieView.resumeMovie();
    }
  }

  public void pauseMovie(final RectangleMovieAdView rectangleMovieAdView) {
    final Activity activity = rectangleMovieAdView.getActivity();
    final int rectangleMovieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());
    final FSMovieView rectangleMovieView = (FSMovieView) rectangleMovieAdView.getFsAdViewLayout().findViewById(rectangleMovieViewId);

    if (rectangleMovieView != null) {
      rectangleMovieView.pauseMovie();
    }
  }

  /**
   * Sets closed and dispatches CLOSE_AD on every call, with no already-closed check. The movie
   * view must exist because its lookup result is dereferenced.
   */
  public void closeAd(final RectangleMovieAdView rectangleMovieAdView) {
    this.closed = true;

    final Activity activity = rectangleMovieAdView.getActivity();
    final int rectangleMovieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());

    rectangleMovieAdView.getFsAdViewLayout().findViewById(rectangleMovieViewId).setVisibility(View.GONE);
    FSMovieView rectangleMovieView = (FSMovieView) rectangleMovieAdView.getFsAdViewLayout().findViewById(rectangleMovieViewId);
    rectangleMovieView.stopMovie();

    AdCallbackDispatcher.dispatchEvent(rectangleMovieAdView.getActivity(), CLOSE_AD, rectangleMovieAdView.getAdUnitId());
  }

  public void closeAdIfOpen(final RectangleMovieAdView rectangleMovieAdView) {
    final Activity activity = rectangleMovieAdView.getActivity();
    final int rectangleMovieViewId = activity.getResources().getIdentifier("rectangle_movie_view", "id", activity.getPackageName());

    final FSMovieView movieView = (FSMovieView) rectangleMovieAdView.getFsAdViewLayout().findViewById(rectangleMovieViewId);
    // A missing movie view returns before closed is set, so a later call can still close the ad
    // once.
    if (movieView == null || closed) return;
    this.closed = true;

    movieView.setVisibility(View.GONE);
    movieView.stopMovie();

    AdCallbackDispatcher.dispatchEvent(activity, CLOSE_AD, rectangleMovieAdView.getAdUnitId());
  }

  /**
   * Only the JavaScript view is touched, and nothing happens if it is missing. It gets the
   * callback and mediation type before loadMovieData, so both are in place when loading begins.
   * The native view's visibility is left as it was.
   */
  public void showMediation(final RectangleMovieAdView rectangleMovieAdView, final FSAdDto adDto, AdNetwork mediationType) {
    Activity activity = rectangleMovieAdView.getActivity();
    final int rectangleJsMovieViewId = activity.getResources().getIdentifier("rectangle_java_script_movie_view", "id", activity.getPackageName());

    FSJavaScriptMovieView jsMovieView = (FSJavaScriptMovieView) rectangleMovieAdView.getFsAdViewLayout().findViewById(rectangleJsMovieViewId);

    if (jsMovieView != null) {
      jsMovieView.setCallback(rectangleMovieAdView);
      jsMovieView.setVisibility(View.VISIBLE);
      jsMovieView.setMediationType(mediationType);
      jsMovieView.loadMovieData(adDto.getContentData());
    }
  }
}
