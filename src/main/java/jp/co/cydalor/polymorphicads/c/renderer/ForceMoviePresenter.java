/*
 * Drives a full-screen forced video ad through its lifecycle. lockOrientation saves the activity's
 * requested orientation and forces landscape, and showFragment adds the video fragment under the
 * tag force_movie_fragment to the ad view's child fragment manager. Each playback method looks
 * that fragment up by tag and forwards to its movie view. startDownload runs one reusable download
 * task. showFinishFragment adds the finish fragment to the activity's fragment manager, dismisses
 * the video fragment and restores the saved orientation.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import java.io.FileInputStream;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.dialog.ForceMovieFinishFragment;
import jp.co.cydalor.polymorphicads.dialog.ForceMovieFragment;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.VideoDownloadTask;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.ForceMovieAd;

/**
 * 強制動画広告の画面の向きとFragmentの管理をするクラス{@code ForceMoviePresenter}。
 */
public class ForceMoviePresenter extends DelayedMessageSender {
    /**
     * Created on the first startDownload and kept for later calls; cancelDownload cancels it but
     * leaves the field set.
     */
    private VideoDownloadTask downloadTask;
    /**
     * Restoring before lockOrientation has run frees the orientation.
     */
    private int savedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;

    public ForceMoviePresenter(MessageCallback messageCallback) {
        super(messageCallback);
    }

    /**
     * 画面を横に固定します。
     * @param forceMovieView 強制動画広告のview
     */
    public void lockOrientation(ForceMovieAd forceMovieView) {
        Activity activity = forceMovieView.getActivity();
        // Saved before the orientation changes, so showFinishFragment and the failure path of
        // showFragment can put it back.
        savedOrientation = activity.getRequestedOrientation();
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int orientation = wm.getDefaultDisplay().getRotation();
        // Only ROTATION_270 selects reverse landscape; ROTATION_0, ROTATION_90 and ROTATION_180
        // all select normal landscape.
        if (orientation == Surface.ROTATION_270) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

    }

    /**
     * 強制動画のフラグメントを表示します。
     * FSAdViewの子FragmentManagerに追加しています
     * @param forceMovieView 強制動画広告のview
     * @param ad 広告の情報
     */
    public void showFragment(ForceMovieAd forceMovieView, FSAdDto ad) {
        // The tag lookup makes repeated calls harmless: if the fragment is already attached,
        // nothing is added and no event is dispatched.
        ForceMovieFragment f = (ForceMovieFragment) getChildManager(forceMovieView).findFragmentByTag("force_movie_fragment");
        if (f == null) {
            f = ForceMovieFragment.newInstance(forceMovieView, ad);
            try {
                // commitAllowingStateLoss lets the commit go ahead after the activity has saved
                // its state; any IllegalStateException the transaction still throws is caught
                // below.
                getChildManager(forceMovieView)
                        .beginTransaction()
                        .add(f, "force_movie_fragment")
                        .commitAllowingStateLoss();
                // Dispatched right after commit, which is asynchronous, so the fragment may not be
                // attached yet when SUCCESS_SHOW_AD is reported.
                AdCallbackDispatcher.dispatchEvent(forceMovieView.getContext(),
                        AdCallbackDispatcher.EventType.SUCCESS_SHOW_AD,
                        forceMovieView.getAdUnitId());
            } catch (IllegalStateException e) {
                LogUtil.logError(forceMovieView.getContext(), e.getMessage());
                AdCallbackDispatcher.dispatchEvent(forceMovieView.getContext(),
                        AdCallbackDispatcher.EventType.FAILURE_SHOW_AD,
                        forceMovieView.getAdUnitId());
                // On failure the screen set up for the video is undone: orientation goes back to
                // the saved value and the fullscreen window flag is cleared.
                forceMovieView.getActivity().setRequestedOrientation(savedOrientation);
                forceMovieView.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
        }
    }

    /**
     * 動画を読み込んで再生します。
     * @param forceMovieView 強制動画広告のview
     * @param inputStream 動画ファイルの入力
     */
    public void loadMovie(ForceMovieAd forceMovieView, FileInputStream inputStream) {
        ForceMovieFragment f = (ForceMovieFragment) getChildManager(forceMovieView)
                .findFragmentByTag("force_movie_fragment");
        // The movie view can be null even when the fragment exists, so both are checked; otherwise
        // only an error is logged and the stream is not read.
        if (f != null && f.getMovieView() != null) {
            f.getMovieView().setVisibility(View.VISIBLE);
            f.getMovieView().loadAdFromStream(inputStream,forceMovieView.getAdUnitId());
        } else {
            Activity activity = forceMovieView.getActivity();
            int str_id = activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName());
            LogUtil.logError(activity, str_id);
        }
    }

    /**
     * 動画を再生させます
     * @param forceMovieView 強制動画広告のview
     */
    public void startMovie(ForceMovieAd forceMovieView) {
        // Same lookup-and-forward pattern as loadMovie, with a logged error when the fragment or
        // its movie view is missing.
        ForceMovieFragment f = (ForceMovieFragment) getChildManager(forceMovieView).findFragmentByTag("force_movie_fragment");
        if (f != null && f.getMovieView() != null) {
            f.getMovieView().startMovie();
        } else {
            Activity activity = forceMovieView.getActivity();
            int str_id = activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName());
            LogUtil.logError(activity, str_id);
        }
    }

    /**
     * 動画を再生させます
     * @param forceMovieView 強制動画広告のview
     */
    public void resumeMovie(ForceMovieAd forceMovieView) {
        ForceMovieFragment f = (ForceMovieFragment) getChildManager(forceMovieView).findFragmentByTag("force_movie_fragment");
        if (f != null && f.getMovieView() != null) {
            f.getMovieView().resumeMovie();
        } else {
            Activity activity = forceMovieView.getActivity();
            int str_id = activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName());
            LogUtil.logError(activity, str_id);
        }
    }

    /**
     * 動画を一時停止させます
     * @param forceMovieView 強制動画広告のview
     */
    public void pauseMovie(ForceMovieAd forceMovieView) {
        ForceMovieFragment f = (ForceMovieFragment) getChildManager(forceMovieView).findFragmentByTag("force_movie_fragment");
        if (f != null && f.getMovieView() != null) {
            f.getMovieView().pauseMovie();
        } else {
            Activity activity = forceMovieView.getActivity();
            int str_id = activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName());
            LogUtil.logError(activity, str_id);
        }
    }

    /**
     * 動画プレイヤーを停止して解放します
     * @param forceMovieView 強制動画広告のview
     */
    public void resetPlayer(ForceMovieAd forceMovieView) {
        ForceMovieFragment f = (ForceMovieFragment) getChildManager(forceMovieView).findFragmentByTag("force_movie_fragment");
        // Unlike the other lookups, a missing fragment or movie view is ignored here without
        // logging.
        if (f != null && f.getMovieView() != null) {
            f.getMovieView().stopMovie();
        }
    }

    /**
     * ダウンロードを開始します
     * @param forceMovieView 強制動画広告のview
     * @param url ダウンロードする動画のurl
     */
    public void startDownload(ForceMovieAd forceMovieView, String url) {
        // Only one task object is ever created; execute is called only when isNotRunning returns
        // true, so a call while it runs does nothing.
        if (downloadTask == null) {
            downloadTask = new VideoDownloadTask(forceMovieView.getActivity(), forceMovieView);
        }
        if (downloadTask.isNotRunning()) {
            downloadTask.execute(url);
        }
    }

    /**
     * ダウンロードを停止します
     * @param forceMovieView 強制動画広告のview
     */
    public void cancelDownload(ForceMovieAd forceMovieView) {
        if (downloadTask != null) {
            // The info message is logged whenever a task object exists, whether or not it was
            // running.
            downloadTask.cancel(true);
            Activity activity = forceMovieView.getActivity();
            int str_id = activity.getResources().getIdentifier("cancel_download_data", "string", activity.getPackageName());
            LogUtil.logInfo(activity, str_id);
        }
    }

    /**
     * 終了画面を表示します
     * @param forceMovieView 強制動画広告のview
     * @param ad 広告の情報
     */
    public void showFinishFragment(ForceMovieAd forceMovieView, FSAdDto ad) {
        // The finish fragment goes to the activity's fragment manager, outside the ad view's child
        // manager that holds the video fragment dismissed below.
        ForceMovieFinishFragment finishFragment =
                ForceMovieFinishFragment.newInstance(forceMovieView, ad);
        finishFragment.setCallback(forceMovieView);

        try {
            getActivityFragmentManager(forceMovieView)
                    .beginTransaction()
                    .add(finishFragment, "force_movie_finish_fragment")
                    .commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            LogUtil.logError(forceMovieView.getContext(), e.getMessage());
        }
        // These steps run even if adding the finish fragment failed, so the video fragment is
        // dismissed, orientation restored and playing set to false either way.
        dismissFragment(forceMovieView);
        forceMovieView.getActivity().setRequestedOrientation(savedOrientation);
        forceMovieView.setPlaying(false);
    }

    /**
     * フラグメントを消します
     * @param forceMovieView 強制動画広告のview
     */
    public void dismissFragment(ForceMovieAd forceMovieView) {
        ForceMovieFragment f = (ForceMovieFragment) getChildManager(forceMovieView).findFragmentByTag("force_movie_fragment");
        // A missing fragment only logs an error; nothing else is changed.
        if (f == null) {
            Activity activity = forceMovieView.getActivity();
            int str_id = activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName());
            LogUtil.logError(activity, str_id);
        } else {
            f.dismiss();
        }
    }

    /**
     * 動画を再起動させます。
     * @param forceMovieView 強制動画広告のview
     */
    public void replayMovie(ForceMovieAd forceMovieView) {
        // Calls stopMovie, the same call resetPlayer makes, but unlike resetPlayer a missing
        // fragment is logged.
        ForceMovieFragment f = (ForceMovieFragment) getChildManager(forceMovieView).findFragmentByTag("force_movie_fragment");
        if (f != null && f.getMovieView() != null) {
            f.getMovieView().stopMovie();
        } else {
            Activity activity = forceMovieView.getActivity();
            int str_id = activity.getResources().getIdentifier("error_fragment_is_not_found", "string", activity.getPackageName());
            LogUtil.logError(activity, str_id);
        }
    }

    /**
     * Returns the default display's Surface.ROTATION_* value, the same value lockOrientation
     * checks.
     */
    public int getDisplayRotation(ForceMovieAd forceMovieView) {
        return ((WindowManager) forceMovieView.getActivity().getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getRotation();
    }

    /**
     * The video fragment and every tag lookup use the ad view's child fragment manager.
     */
    private FragmentManager getChildManager(ForceMovieAd forceMovieView) {
        return forceMovieView.getFsAdView().getChildFragmentManager();
    }

    private FragmentManager getActivityFragmentManager(ForceMovieAd forceMovieView) {
        return forceMovieView.getActivity().getFragmentManager();
    }

}
