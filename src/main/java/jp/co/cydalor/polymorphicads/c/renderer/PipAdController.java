/*
 * Runs a picture-in-picture video ad in two forms: a small heads-up overlay added to the
 * WindowManager as a system alert window, and a full-screen ForceMovieDialogFragment tagged
 * "pinp_movie_fragment" in the ad view's child fragment manager. showPipAd must run first, because
 * it creates windowManager and layoutParams, which rotateOverlay, getDisplaySize, the touch
 * listener and both animations read and change. The overlay slides in from a side edge and can be
 * dragged, tapped (reported through the static PipCallback) or dragged past an edge, which slides
 * it out and closes the ad. layoutParams.x/y are treated as offsets from the screen centre, so
 * half the display size converts them to and from raw touch coordinates.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.FileInputStream;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.R;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.dialog.ForceMovieDialogFragment;
import jp.co.cydalor.polymorphicads.dialog.PinPMovieFinishFragment;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.AdEnvironment;
import jp.co.cydalor.polymorphicads.media.InfoIconHelper;
import jp.co.cydalor.polymorphicads.media.VideoDownloadTask;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.PictureInPictureAdView;
import jp.co.cydalor.polymorphicads.view.common.FSPInPHeadsUpView;
import jp.co.cydalor.polymorphicads.view.common.FSPinPMovieView;

public class PipAdController extends DelayedMessageSender {
	/**
	 * Static, so one callback is shared by every controller, and the last setCallback call wins
	 * for all of them.
	 */
	private static PipCallback callback;

	/**
	 * Created on the first preloadUrl call and reused afterwards.
	 */
	private VideoDownloadTask urlLoader;

	/**
	 * Stays null until showPipAd adds the overlay; once it is set, showPipAd returns early, so an
	 * overlay is added at most once per controller.
	 */
	private WindowManager windowManager;
	private WindowManager.LayoutParams layoutParams;
	private boolean overlayAttached;
	private Point overlaySize;

	/**
	 * SCREEN_ORIENTATION_UNSPECIFIED is what gets restored if lockOrientation never ran.
	 */
	private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

	/**
	 * Set when the overlay is added and cleared by removeOverlay; the slide-in runnable stops once
	 * it is false.
	 */
	private boolean overlayShown = false;
	/**
	 * True from ACTION_DOWN until the first ACTION_MOVE, so at ACTION_UP it tells a tap apart from
	 * a drag.
	 */
	private boolean touchPressed = false;
	/**
	 * Finger position minus overlay centre at ACTION_DOWN, so a drag keeps the same grab point
	 * under the finger.
	 */
	private int touchOffsetX = 0;
	private int touchOffsetY = 0;
	/**
	 * Distance covered by the slide-in so far: +20 per step for right-side positions and -20 per
	 * step for left-side ones.
	 */
	private int slideOffset = 0;
	/**
	 * Set when the slide-in reaches its target; until then the touch listener ignores all events.
	 */
	private boolean positioned = false;
	private boolean edgeReached = false;
	/**
	 * Set when the full-screen movie fragment is added; while it is true, rotation, touches and
	 * slide-out steps do nothing.
	 */
	private boolean movieLoading = false;

	/**
	 * Bound to the looper of the thread that builds the controller; both animations post their 1
	 * ms steps here.
	 */
	private Handler animationHandler = new Handler();

	public PipAdController(final MessageCallback receiver) {
		super(receiver);
	}

	public void setCallback(final PipCallback callback) {
		PipAdController.callback = callback;
	}

	/**
	 * Swaps the x and y centre offsets after a rotation so the overlay keeps its place relative to
	 * the screen, negating both first when their signs differ. Example: x=300, y=-500 becomes
	 * -300, 500 and then x=500, y=-300. Only x is then clamped to the new width: on a 1080 px wide
	 * display with a 320 px overlay, x must lie in [-380, 380], so 500 becomes 380.
	 */
	public void rotateOverlay(final PictureInPictureAdView view) {
		if (movieLoading)
			return;

		if (windowManager != null) {
			FSPInPHeadsUpView overlay = view.getHeadsUpView();
			if (overlay != null) {
				int offset_x = layoutParams.x;
				int offset_y = layoutParams.y;

				if(offset_x < 0 && offset_y > 0 ||
						offset_x > 0 && offset_y < 0)
				{
					offset_x = offset_x * -1;
					offset_y = offset_y * -1;
				}

				layoutParams.x = offset_y;
				layoutParams.y = offset_x;

		        // オーバーレイを画面の横幅内に収める
		        if((layoutParams.x) < -(getDisplaySize().x / 2) + layoutParams.width / 2) {
		        	layoutParams.x = -(getDisplaySize().x / 2) + layoutParams.width / 2;
		        }

		        if((layoutParams.x) > (getDisplaySize().x / 2) - layoutParams.width / 2) {
		        	layoutParams.x = (getDisplaySize().x / 2) - layoutParams.width / 2;
		        }

				windowManager.updateViewLayout(overlay, layoutParams);
			}
		}


	}

	/**
	 * Saves the current requested orientation for later restoring, then locks to landscape, or to
	 * reverse landscape when the display is rotated 270 degrees.
	 */
	public void lockOrientation(final PictureInPictureAdView view) {
			Activity activity = view.getActivity();
			savedOrientation = activity.getRequestedOrientation();
			final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
			final int rotation = wm.getDefaultDisplay().getRotation();
			if(rotation == Surface.ROTATION_270) {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
			} else {
				activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			}
	}

	public int getDisplayRotation(final PictureInPictureAdView view) {
		final Activity activity = view.getActivity();
		final WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
		return wm.getDefaultDisplay().getRotation();
	}

	private FragmentManager getChildManager(final PictureInPictureAdView view) {
		return view.getFsAdView().getChildFragmentManager();
	}

	private FragmentManager getActivityFragmentManager(final PictureInPictureAdView view)
	{
		final Activity activity = view.getActivity();
		return activity.getFragmentManager();
	}

	/**
	 * Adds the movie fragment only when none with the tag exists; with an existing fragment, no
	 * event is dispatched. movieLoading is set before the commit. On failure the orientation and
	 * fullscreen flag are restored and FAILURE_SHOW_AD is sent.
	 */
	public void showMovieFragment(final PictureInPictureAdView view, FSAdDto dto) {
		ForceMovieDialogFragment movie = (ForceMovieDialogFragment) getChildManager(view).findFragmentByTag(
				"pinp_movie_fragment");
		if (movie == null) {
			movieLoading = true;
			movie = ForceMovieDialogFragment.newInstance(view, dto);
			try {
				getChildManager(view).beginTransaction().add(movie, "pinp_movie_fragment").commitAllowingStateLoss();
			} catch (IllegalStateException e) {
				LogUtil.logError(view.getContext(), e.getMessage());
				AdCallbackDispatcher.dispatchEvent(view.getContext(), AdCallbackDispatcher.EventType.FAILURE_SHOW_AD, view.getAdUnitId());
				view.getActivity().setRequestedOrientation(savedOrientation);
				view.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				return;
			}
			AdCallbackDispatcher.dispatchEvent(view.getContext(), AdCallbackDispatcher.EventType.SUCCESS_SHOW_AD, view.getAdUnitId());
		}
	}

	/**
	 * This method and the restart, pause, resume and stop methods look up the fragment by tag.
	 * When it or its movie view is missing, they log an error string resolved by name at runtime
	 * and do nothing else.
	 */
	public void loadMovie(final PictureInPictureAdView view, final FileInputStream movieStream)
	{
		ForceMovieDialogFragment movie = (ForceMovieDialogFragment) getChildManager(view).findFragmentByTag(
				"pinp_movie_fragment");
		if (movie == null || movie.getMovieView() == null) {
			Activity activity = view.getActivity();
			int id = activity.getResources().getIdentifier(
					"error_fragment_is_not_found", "string", activity.getPackageName());
			LogUtil.logError(activity, id);
		} else {
			movie.getMovieView().setVisibility(View.VISIBLE);
			movie.getMovieView().loadAdFromStream(movieStream, view.getAdUnitId());
			movie.getMovieView().setShouldHandleKeyEvent(false);
			movie.getMovieView().setPlayFullMovie(true);
		}
	}

	/**
	 * Continues from the heads-up player's position so the full-screen movie picks up where the
	 * small one stopped. It starts from the beginning when is_replay is set or there is no
	 * heads-up view.
	 */
	public void restartMovie(final PictureInPictureAdView view, final boolean is_replay)
	{
		ForceMovieDialogFragment movie = (ForceMovieDialogFragment) getChildManager(view).findFragmentByTag(
				"pinp_movie_fragment");
		if (movie == null || movie.getMovieView() == null) {
			Activity activity = view.getActivity();
			int id = activity.getResources().getIdentifier(
					"error_fragment_is_not_found", "string", activity.getPackageName());
			LogUtil.logError(activity, id);
		} else {
			FSPinPMovieView headsup = view.getMovieView();
			if (headsup != null && !is_replay) {
				movie.getMovieView().startMovieAt(headsup.getMoviePosition());
			} else {
				movie.getMovieView().startMovie();
			}
		}
	}

	public void pauseMovie(final PictureInPictureAdView view)
	{
		ForceMovieDialogFragment movie = (ForceMovieDialogFragment) getChildManager(view).findFragmentByTag(
				"pinp_movie_fragment");
		if (movie == null || movie.getMovieView() == null) {
			Activity activity = view.getActivity();
			int id = activity.getResources().getIdentifier(
					"error_fragment_is_not_found", "string", activity.getPackageName());
			LogUtil.logError(activity, id);
		} else {
			movie.getMovieView().pauseMovie();
		}
	}

	public void resumeMovie(final PictureInPictureAdView view)
	{
		ForceMovieDialogFragment movie = (ForceMovieDialogFragment) getChildManager(view).findFragmentByTag(
				"pinp_movie_fragment");
		if (movie == null || movie.getMovieView() == null) {
			Activity activity = view.getActivity();
			int id = activity.getResources().getIdentifier(
					"error_fragment_is_not_found", "string", activity.getPackageName());
			LogUtil.logError(activity, id);
		} else {
			movie.getMovieView().resumeMovie();
		}
	}

	/**
	 * The finish fragment goes into the activity's fragment manager, not the child one that holds
	 * the movie fragment. A failed commit is only logged; dismissing the movie, restoring the
	 * orientation and clearing the playing state happen either way.
	 */
	public void showFinishFragment(final PictureInPictureAdView view, final FSAdDto dto) {
		PinPMovieFinishFragment finishFragment = PinPMovieFinishFragment.newInstance(view, dto);
		finishFragment.setCallback(view);
		try {
			getActivityFragmentManager(view).beginTransaction().add(finishFragment, "pinp_movie_finish_fragment").commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			LogUtil.logError(view.getContext(), e.getMessage());
		}

		dismissMovieFragment(view);

		view.getActivity().setRequestedOrientation(savedOrientation);
		view.setPlaying(false);
	}

	/**
	 * Needs only the fragment itself, not its movie view, to dismiss it.
	 */
	public void dismissMovieFragment(final PictureInPictureAdView view)
	{
		ForceMovieDialogFragment movie = (ForceMovieDialogFragment) getChildManager(view).findFragmentByTag(
				"pinp_movie_fragment");
		if (movie == null) {
			Activity activity = view.getActivity();
			int id = activity.getResources().getIdentifier(
					"error_fragment_is_not_found", "string", activity.getPackageName());
			LogUtil.logError(activity, id);
		} else {
			movie.dismiss();
		}
	}

	public void stopMovie(final PictureInPictureAdView view)
	{
		ForceMovieDialogFragment movie = (ForceMovieDialogFragment) getChildManager(view).findFragmentByTag(
				"pinp_movie_fragment");
		if (movie == null || movie.getMovieView() == null) {
			Activity activity = view.getActivity();
			int id = activity.getResources().getIdentifier(
					"error_fragment_is_not_found", "string", activity.getPackageName());
			LogUtil.logError(activity, id);
		} else {
			movie.getMovieView().stopMovie();
		}
	}

	/**
	 * A new download starts only while the shared task reports that it is not running; calls made
	 * during a download are dropped.
	 */
	public void preloadUrl(final PictureInPictureAdView view, final String url) {
		if (urlLoader == null) {
			urlLoader = new VideoDownloadTask(view.getActivity(), view);
		}

		if (urlLoader.isNotRunning()) {
			urlLoader.execute(url);
		}
	}

	/**
	 * Prepares the heads-up player and its info icon only; the overlay window itself is added by
	 * showPipAd.
	 */
	public void showOverlay(final PictureInPictureAdView view, final FileInputStream inputStream, final FSAdDto dto)
	{
		final Activity activity = view.getActivity();
		FSPinPMovieView movieview = view.getMovieView();
		movieview.preparePlayer(inputStream, view.getAdUnitId());
		final FSPInPHeadsUpView overlay = view.getHeadsUpView();

		// インフォアイコンあれば表示
		InfoIconHelper.updateInfoIcon(overlay, dto);
	}

	public void showCover(final PictureInPictureAdView view, final FileInputStream inputStream)
	{
		final FSPinPMovieView movieview = view.getMovieView();
		if (movieview != null) {
			movieview.showCover(inputStream);
		}
	}

	public void hideCover(final PictureInPictureAdView view)
	{
		final FSPinPMovieView movieview = view.getMovieView();
		if (movieview != null) {
			movieview.hideCover();
		}
	}

	public void playMovieView(final PictureInPictureAdView view)
	{
		final FSPinPMovieView movieview = view.getMovieView();
		if (movieview != null) {
			movieview.play();

			// Sent on every play call on a present movie view, in addition to the event from
			// showPipAd.
			AdCallbackDispatcher.dispatchEvent(view.getActivity(), AdCallbackDispatcher.EventType.SUCCESS_SHOW_AD, view.getAdUnitId());
		}
	}

	public void pauseMovieView(final PictureInPictureAdView view)
	{
		final FSPinPMovieView movieview = view.getMovieView();
		if (movieview != null) {
			movieview.pause();
		}
	}

	public void resumeMovieView(final PictureInPictureAdView view)
	{
		final FSPinPMovieView movieview = view.getMovieView();
		if (movieview != null) {
			movieview.resume();
		}
	}

	/**
	 * Shared by both close methods: closeMovie always closes a present view and sets it, so a
	 * later closeMovieOnce does nothing and sends no second CLOSE_AD.
	 */
	private boolean closed = false;
	public void closeMovie(final PictureInPictureAdView view)
	{
		final FSPinPMovieView movieview = view.getMovieView();
		if (movieview != null) {
			closed = true;
			movieview.setVisibility(View.GONE);
			movieview.release();

			AdCallbackDispatcher.dispatchEvent(view.getActivity(), AdCallbackDispatcher.EventType.CLOSE_AD, view.getAdUnitId());
		}
	}

	public void closeMovieOnce(final PictureInPictureAdView view)
	{
		Activity activity = view.getActivity();

		final FSPinPMovieView movieview = view.getMovieView();
		if (movieview != null && !closed) {
			closed = true;
			movieview.setVisibility(View.GONE);
			movieview.release();

			AdCallbackDispatcher.dispatchEvent(activity, AdCallbackDispatcher.EventType.CLOSE_AD, view.getAdUnitId());
		}
	}

	/**
	 * Returns (0, 0) while windowManager is null, that is, before showPipAd has added the overlay.
	 */
	private Point getDisplaySize()
	{
		Point size = new Point();

		if (windowManager != null) {
			Display display = windowManager.getDefaultDisplay();
			display.getSize(size);
		}

		return size;
	}

	/**
	 * Checks run in order: an earlier attach, then overlay permission (NOT_USE_OVERLAY is sent
	 * when it is denied), then a missing heads-up view, then an existing windowManager. Only when
	 * all pass is the overlay added, success and an impression sent, the slide-in started and the
	 * touch listener set. Once windowManager is set, this method never reaches the add again.
	 */
	public void showPipAd(final PictureInPictureAdView view, final String unitId, final FSAdDto dto) {
		final Context context = view.getContext();

		// すでにオーバーレイ表示されたことがある場合はここに来ない
		if (overlayAttached) {
			return;
		}

		if (!AdEnvironment.isOverlayGranted(view.getActivity())) {
			AdCallbackDispatcher.dispatchEvent(view.getActivity(), AdCallbackDispatcher.EventType.NOT_USE_OVERLAY, unitId);
			return;
		}

		final FSPInPHeadsUpView overlay = view.getHeadsUpView();
		if (overlay != null) {
			// すでにオーバーレイが追加された場合は追加しない
			if (windowManager != null) {
				return;
			}

			overlayAttached = true;

			windowManager = (WindowManager) view.getActivity().getSystemService(Context.WINDOW_SERVICE);

			if (overlayShown) {
				AdCallbackDispatcher.dispatchEvent(view.getActivity(), AdCallbackDispatcher.EventType.FAILURE_SHOW_AD, unitId);
				return;
			}

			overlayShown = true;

			overlaySize = new Point();
			// Dimension resources are cast to int, so fractional pixels are truncated.
			overlaySize.x = (int) view.getActivity().getResources().getDimension(R.dimen.pinp_view_width);
			overlaySize.y = (int) view.getActivity().getResources().getDimension(R.dimen.pinp_view_height);

			layoutParams = createLayoutParams(overlaySize.x, overlaySize.y);

			windowManager.addView(overlay, layoutParams);

			AdCallbackDispatcher.dispatchEvent(view.getActivity(), AdCallbackDispatcher.EventType.SUCCESS_SHOW_AD, unitId);
			AdRequests.sendImpression(context, unitId, dto);

			placeOverlay(overlay);

			{
				overlay.setOnTouchListener(
						new View.OnTouchListener() {
							@Override
							public boolean onTouch(View v, MotionEvent event) {
								float x = event.getRawX();
								float y = event.getRawY();

								// Touches are ignored until the slide-in has finished and while
								// the full-screen movie is loading.
								if (!positioned || movieLoading) {
									return false;
								}

								// オーバーレイのタッチが始まったら位置を記録
								if (event.getAction() == MotionEvent.ACTION_DOWN) {
									touchPressed = true;
									// Converts the overlay's centre offset to raw screen
									// coordinates. Example: on a 1080x1920 display with x=380,
									// y=800, the centre is (920, 1760), and a touch at (900, 1700)
									// stores offsets (-20, -60).
									int posx = getDisplaySize().x / 2 + layoutParams.x;
									int posy = getDisplaySize().y / 2 + layoutParams.y;

									touchOffsetX = (int) x - posx;
									touchOffsetY = (int) y - posy;
								}

								// オーバーレイをタッチしたままにしていたら、クリックイベントじゃないのでクリックフラグをOFF
								if (event.getAction() == MotionEvent.ACTION_MOVE) {
									touchPressed = false;
									// New offset equals raw position minus half the display minus
									// the grab offset. Continuing the example, a raw (600, 1000)
									// gives x=600-540+20=80 and y=1000-960+60=100.
									float offsetx = x - getDisplaySize().x / 2;
									float offsety = y - getDisplaySize().y / 2;

									float add_x = offsetx - touchOffsetX;
									float add_y = offsety - touchOffsetY;

									layoutParams.x = (int)add_x;
									layoutParams.y = (int)add_y;

									windowManager.updateViewLayout(overlay, layoutParams);
								}

								// オーバーレイを話した時、位置を判定する
								if (event.getAction() == MotionEvent.ACTION_UP) {
									if (touchPressed) {
										if (callback != null) {
											callback.onClick();
										}
									} else {
										// After a drag, each edge is checked separately: the
										// slide-out starts in that direction as soon as any part
										// of the overlay crosses that screen edge. Example: with
										// max_x=540 and a 320 px overlay, x below -380 slides it
										// out to the left (type 0).
										Point size = getDisplaySize();

										int max_x = size.x / 2;
										int max_y = size.y / 2;

										// まだ画面の内側だったら、消さない
										if (-max_x > layoutParams.x - overlaySize.x / 2) {
											slideOutOverlay(overlay, view, 0);
										}

										if (max_x < layoutParams.x + overlaySize.x / 2) {
											slideOutOverlay(overlay, view, 1);
										}

										if (-max_y > layoutParams.y - overlaySize.y / 2) {
											slideOutOverlay(overlay, view, 2);
										}

										if (max_y < layoutParams.y + overlaySize.y / 2) {
											slideOutOverlay(overlay, view, 3);
										}
									}
								}

								// Returning false leaves the event to the overlay view's own touch
								// handling.
								return false;
							}
						});
			}
		}
	}

	// オーバーレイを長押しして、画面外まで移動した場合、オーバーレイを消す
	private void slideOutOverlay(
			final FSPInPHeadsUpView overlay,
			final PictureInPictureAdView view,
			final int removeType) {
		// removeType 0 to 3 moves the overlay 20 px per 1 ms step to the left, right, up or down
		// from its release position. Stepping stops when the overlay is fully off screen, and the
		// ad is then closed. Example: released at x=-400 with max_x=540 and a 320 px overlay, it
		// needs -400-20n+160 < -540, so it closes after 16 steps at x=-720.
		if (overlay == null || view == null) {
			return;
		}

		if (windowManager != null) {
			// オーバーレイが消えるときもアニメーションさせる
			final Point addPos = new Point();
			if (removeType == 0) {
				addPos.x = -20;
			}

			if (removeType == 1) {
				addPos.x = 20;
			}

			if (removeType == 2) {
				addPos.y = -20;
			}

			if (removeType == 3) {
				addPos.y = 20;
			}

			final Point addOffset = new Point();
			final Point startPos = new Point(layoutParams.x, layoutParams.y);

			animationHandler.postDelayed(
					new Runnable() {
						@Override
						public void run() {
							// A movie load that starts mid-slide stops the slide for good, because
							// the runnable is not reposted.
							if (movieLoading) {
								return;
							}

							if (overlay != null &&
									windowManager != null) {
								Point size = getDisplaySize();

								int max_x = size.x / 2;
								int max_y = size.y / 2;

								// カウント
								addOffset.x += addPos.x;
								addOffset.y += addPos.y;

								// 座標計算
								int add_x = startPos.x + addOffset.x;
								int add_y = startPos.y + addOffset.y;

								layoutParams.x = add_x;
								layoutParams.y = add_y;

								windowManager.updateViewLayout(overlay, layoutParams);

								// まだ画面の内側だったら、消さない
								if (-max_x > layoutParams.x + overlaySize.x / 2 ||
										max_x < layoutParams.x - overlaySize.x / 2 ||
										-max_y > layoutParams.y + overlaySize.y / 2 ||
										max_y < layoutParams.y - overlaySize.y / 2) {
									edgeReached = true;

									view.closeAd();
								} else {
									animationHandler.postDelayed(this, 1);
								}
							}
						}
					}, 1);
		}
	}

	/**
	 * Starts the overlay just outside the chosen side, with its centre at ±(half display width +
	 * half overlay width), and slides it 20 px per 1 ms step until it lies flush with that edge. A
	 * missing position setting defaults to RIGHTBOTTOM. Types other than the two right ones count
	 * as left horizontally, and types other than the two top ones count as bottom vertically.
	 */
	private void placeOverlay(final FSPInPHeadsUpView overlay) {
		if (overlay == null || windowManager == null) {
			return;
		}

		// Adフォーマットデフォルトは右下
		PolymorphicAds.AdPiPPositionType positionType = PolymorphicAds.getPiPPosition();
		if (positionType == null) {
			positionType = PolymorphicAds.AdPiPPositionType.RIGHTBOTTOM;
		}

		final PolymorphicAds.AdPiPPositionType fpositionType = positionType;

		final Point size = getDisplaySize();

		// Target centre x is flush with the left edge, or with the right edge for right-side
		// types. Example: 1080 px display and 320 px overlay gives -380 or 380.
		int startpos_x = -(size.x / 2) + layoutParams.width / 2;

		if (positionType == PolymorphicAds.AdPiPPositionType.RIGHTTOP ||
				positionType == PolymorphicAds.AdPiPPositionType.RIGHTBOTTOM) {
			startpos_x = (size.x / 2) - layoutParams.width / 2;
		}

		final int fstartpos_x = startpos_x;

		// These first values are replaced just below by the side-specific start position.
		layoutParams.x = size.x / 2 + layoutParams.width / 2;
		layoutParams.y = size.y / 2 - layoutParams.height;

		if (positionType == PolymorphicAds.AdPiPPositionType.RIGHTTOP ||
				positionType == PolymorphicAds.AdPiPPositionType.RIGHTBOTTOM) {
			layoutParams.x = size.x / 2 + layoutParams.width / 2;
		}
		else {
			layoutParams.x = -(size.x / 2) - layoutParams.width / 2;
		}

		if (positionType == PolymorphicAds.AdPiPPositionType.LEFTTOP ||
				positionType == PolymorphicAds.AdPiPPositionType.RIGHTTOP) {
			// Vertical placement uses a full overlay height from centre, leaving half a height of
			// margin. Example: 1920 px high with a 180 px overlay gives y=-780 at the top, with
			// the top edge 90 px below the screen top.
			layoutParams.y = -(size.y / 2) + layoutParams.height;
		}
		else {
			layoutParams.y = size.y / 2 - layoutParams.height;
		}

		windowManager.updateViewLayout(overlay, layoutParams);

		slideOffset = 0;

		animationHandler.postDelayed(
				new Runnable() {
					@Override
					public void run() {
						// An overlay removed while it slides in (a tap expands it) is not moved on.
						if (!overlayShown) {
							return;
						}

						// カウント
						if (fpositionType == PolymorphicAds.AdPiPPositionType.RIGHTTOP ||
								fpositionType == PolymorphicAds.AdPiPPositionType.RIGHTBOTTOM) {
							slideOffset += 20;

							// 座標計算
							int add_x = getDisplaySize().x / 2 + layoutParams.width / 2 - slideOffset;
							layoutParams.x = add_x;

							windowManager.updateViewLayout(overlay, layoutParams);
						}
						else {
							slideOffset -= 20;

							// 座標計算
							int add_x = -(getDisplaySize().x / 2) - layoutParams.width / 2 - slideOffset;
							layoutParams.x = add_x;

							windowManager.updateViewLayout(overlay, layoutParams);
						}

						// Stepping ends at the first step at or beyond the target, so the overlay
						// can pass the target by up to 19 px when the distance is not a multiple
						// of 20.
						if (fpositionType == PolymorphicAds.AdPiPPositionType.RIGHTTOP ||
								fpositionType == PolymorphicAds.AdPiPPositionType.RIGHTBOTTOM) {
							if (layoutParams.x > fstartpos_x) {
								animationHandler.postDelayed(this, 1);
							}
							else {
								positioned = true;
							}
						}
						else {
							if (layoutParams.x < fstartpos_x) {
								animationHandler.postDelayed(this, 1);
							}
							else {
								positioned = true;
							}
						}
					}
				}, 1);
	}

	/**
	 * overlayShown is cleared even when the heads-up view is missing or removal throws, which
	 * stops any running slide-in. windowManager stays set, so showPipAd will not add the overlay
	 * again.
	 */
	public void removeOverlay(final PictureInPictureAdView view) {
		if (view == null || windowManager == null) {
			return;
		}

		final FSPInPHeadsUpView overlay = view.getHeadsUpView();
		if (overlay == null) {
			overlayShown = false;
		} else {
			try {
				overlayShown = false;
				windowManager.removeView(overlay);
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Not focusable, so key input stays with the app. Not touch-modal, so touches outside the
	 * overlay reach the windows behind it. No layout limits, so the overlay can sit partly or
	 * fully off screen, which both slide animations need.
	 */
	private WindowManager.LayoutParams createLayoutParams(int overlayWidth, int overlayHeight) {
		WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
		layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
		layoutParams.width = overlayWidth;
		layoutParams.height = overlayHeight;
		layoutParams.flags |= WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
		layoutParams.format = PixelFormat.TRANSLUCENT;
		layoutParams.dimAmount = 0.2f;
		return layoutParams;
	}

	/**
	 * onClick fires on an ACTION_UP that follows no ACTION_MOVE, and only once the slide-in has
	 * finished.
	 */
	public static interface PipCallback
	{
		public void onClick();
	}
}
