package jp.co.cydalor.polymorphicads.view.ad;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Surface;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.AdNetwork;
import jp.co.cydalor.polymorphicads.constant.ViewRate;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.c.renderer.ForceMoviePresenter;
import jp.co.cydalor.polymorphicads.dialog.ForceMovieFinishFragment;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.dto.info.AdSetting;
import jp.co.cydalor.polymorphicads.media.VideoDownloadTask;
import jp.co.cydalor.polymorphicads.mediation.MediationManager;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;

/**
 * Shows a full-screen movie ad, either from its own downloaded movie or through a mediation SDK.
 * mediationOrder is in priority order, and only its first entry decides when READY_PLAY_MOVIE is
 * reported; later entries act as backups. moviePlayable makes sure READY_PLAY_MOVIE is dispatched
 * at most once.
 */
public class ForceMovieAd extends BaseAdView implements ForceMovieFinishFragment.Callback,
    VideoDownloadTask.DownloadCallback, MediationManager.Listener, FSMovieView.MovieCallback {

    /**
     * ForceMovieAd のコンストラクタ.
     *
     * @param context    {@link Context} param
     * @param adFragment {@link AdFragment} param
     * @param adUnitId   {@link String} param
     */
    public ForceMovieAd(Context context, AdFragment adFragment, String adUnitId) {
        // Every state flag starts false. None of them is ever reset to false later, so each
        // instance can show its movie only once.
        super(context, adFragment);
        this.adUnitId = adUnitId;
        events = new ForceMoviePresenter(this);
        received = false;
        readyToPlay = false;
        movieLoaded = false;
        movieShown = false;
        mediationPrepared = false;
        noAds = false;
        mediationNoAds = false;
        hasMediation = false;
        moviePlayable = false;
    }

    /**
     * Get if the movie has been loaded.
     *
     * @return {@link boolean} the flag showing the movie was loaded
     */
    public boolean isMovieLoaded() {
        return movieLoaded;
    }

    /**
     * 動画フラグメントが表示されているかを返す.
     *
     * @return {@link boolean} param
     */
    public boolean hasMovieFragment() {
        final FragmentManager fm = this.getFsAdView().getChildFragmentManager();
        if (null != fm && null != fm.findFragmentByTag("force_movie_fragment")) {
            return true;
        }
        return false;
    }

    /**
     * 動画再生中かを返す.
     *
     * @return {@link boolean} param
     */
    public boolean isPlaying() {
        return playing;
    }

    /**
     * 動画再生中かを設定する.
     *
     * @param isPlaying {@link boolean} param
     */
    public void setPlaying(boolean isPlaying) {
        // The state is also pushed to PolymorphicAds. InterstitialAd.renderAds checks
        // PolymorphicAds.isEnabled() before it shows anything.
        PolymorphicAds.setEnabled(isPlaying);
        playing = isPlaying;
    }

    /**
     * 動画リソース開放依頼.
     */
    public void requestMovieRelease() {
        if (null != events) {
            events.sendMessage(MSG_LOAD_MOVIE_RELEASE, this);
        }
    }

    @Override
    void initViews() {
        // no action
    }

    @Override
    protected void onAdNetworksReceived(List<AdSetting> adNetworks) {
        // check no ads (for mediation)
        if (null != adNetworks && adNetworks.size() >= 1) {
            // Mediation is on only if a non-empty network list arrives. The entries are copied
            // into networkSettings, which is later handed to MediationManager.
            hasMediation = true;
            networkSettings.clear();
            networkSettings.addAll(adNetworks);
        } else {
            hasMediation = false;
        }
    }

    @Override
    protected void onMediationReceived(List<AdNetwork> mediationTypes, boolean isMediation) {
        // check if mediation is enabled or not.
        if (!hasMediation) {
            return;
        }
        // check if mediation types found or not.
        if (null == mediationTypes || mediationTypes.size() < 1) {
            hasMediation = false;
            return;
        }
        mediationOrder.clear();
        mediationOrder.addAll(mediationTypes);
        // The index starts at the highest-priority network. MSG_PREPARE_MOVIE_ERROR moves it
        // forward.
        mediationIndex = 0;
        MediationManager.startMediation(this, networkSettings);
        mediationReady.clear();
        for (AdNetwork type : mediationTypes) {
            mediationReady.put(type, false);
        }
    }

    @Override
    void bindAds(@Nullable List<FSAdDto> ads) {
        // check if ad found or not.
        if (null == ads || ads.size() < 1) {
            noAds = true;
            if (!hasMediation) {
                // no ads, next event is RECEIVE_NO_ADS
                AdCallbackDispatcher.dispatchEvent(
                    getActivity(), AdCallbackDispatcher.EventType.RECEIVE_NO_ADS, getAdUnitId());
            } else {
                if (mediationNoAds) {
                    // no ads, next event is FAILURE_PREPARE_MOVIE
                    AdCallbackDispatcher.dispatchEvent(
                        getActivity(), AdCallbackDispatcher.EventType.FAILURE_PREPARE_MOVIE, getAdUnitId());
                }
            }
            return;
        }
        // Only the first ad is used.
        currentAd = ads.get(0);
        // start downloading the movie
        events.sendMessage(MSG_LOAD_MOVIE_START_DOWNLOAD, this);
    }

    @Override
    void renderAds() {
        // Nothing is shown unless something is ready and nothing is already on screen.
        if (!isReady()) {
            return;
        }
        if (isDisplayed()) {
            return;
        }
        if (hasMediation) {
            // Networks are tried in priority order, and only the first one that is ready is shown.
            for (AdNetwork network : mediationOrder) {
                if (MediationManager.isReadyNow(network)) {
                    MediationManager.showAd(network);
                    break;
                }
            }
        } else {
            // check if media has downloaded.
            events.sendMessage(MSG_LOAD_MOVIE_REQUEST_PLAY, this);
        }
    }

    @Override
    void clearAds() {
        // no action
    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.FORCE_MOVIE;
    }

    @Override
    public boolean forceClose() {
        // A leftover movie fragment is removed and the player is reset. The method returns true
        // only when that removal was committed. It returns false when there is no fragment or when
        // the commit throws IllegalStateException.
        if (hasMovieFragment()) {
            events.sendMessage(MSG_LOAD_MOVIE_RESET_INSTANCE, this);
            try {
                final FragmentManager fm = this.getFsAdView().getChildFragmentManager();
                final Fragment fragment = fm.findFragmentByTag("force_movie_fragment");
                fm.beginTransaction().remove(fragment).commitAllowingStateLoss();
                return true;
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public boolean isReady() {
        // movieShown is set when our movie completes or a mediation SDK starts playing. From then
        // on this instance never reports ready again.
        if (movieShown) {
            final int strId = getResources().getIdentifier(
                "already_show_reward_movie_for_developer", "string", getActivity().getPackageName());
            LogUtil.logDebug(getActivity(), strId);
            return false;
        }
        if (!hasMediation) {
            return isMovieLoaded();
        }
        // With an empty type list, mediation is switched off for good and readiness falls back to
        // the downloaded movie.
        if (null == mediationOrder || mediationOrder.size() < 1) {
            hasMediation = false;
            return isMovieLoaded();
        }
        // mediation sdk
        return MediationManager.isOrderReady(mediationOrder.get(0));
    }

    @Override
    public boolean isDisplayed() {
        if (!hasMediation) {
            return hasMovieFragment();
        }
        // This needs a non-empty mediationOrder. renderAds calls isReady first, and isReady
        // clears hasMediation when the list is empty. mediationIndex is wrapped to 0 after the
        // last entry, so it stays in range.
        return MediationManager.isEnabled(mediationOrder.get(mediationIndex));
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier(
            "force_movie_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public void onAdPaused(AdFragment fragment) {
        MediationManager.onPause();
    }

    @Override
    public void onAdStopped(AdFragment fragment) {
        events.sendMessage(MSG_FORCE_MOVIE_STOP, this);
    }

    @Override
    public void onAdDestroyed(AdFragment fragment) {
        events.sendMessage(MSG_FORCE_MOVIE_DISMISS, this);
        events.sendMessage(MSG_LOAD_MOVIE_RESET_INSTANCE, this);
        PolymorphicAds.removeAdUnit(getAdUnitId());
        MediationManager.onDestroy();
    }

    @Override
    public void onAdResumed(AdFragment fragment) {
        events.sendMessage(MSG_FORCE_MOVIE_PLAY, this);
        MediationManager.onResume();
    }

    @Override
    public void onCloseClicked() {
        // Not used in this class.
    }

    @Override
    public void onSoundToggled(boolean isSoundOn) {
        // Not used in this class.
    }

    /**
     * 動画再生コントローラからの通知.
     * 表示準備完了を通知する.
     */
    @Override
    public void onMovieSurfaceReady() {
        events.sendMessage(MSG_LOAD_MOVIE_INITIALIZE, this);
    }

    /**
     * 動画再生開始通知.
     */
    @Override
    public void onMovieStarted() {
        events.sendMessage(MSG_LOAD_MOVIE_LOCK_START, this);
    }

    @Override
    public void onMovieCompleted() {
        // Marked as shown before the finish screen appears, so isReady returns false from this
        // point. ViewRate.COMPLETE is reported only here, never from onProgress.
        movieShown = true;
        events.sendMessage(MSG_FORCE_MOVIE_SHOW_FINISH, this);
        AdRequests.sendVideoComplete(getContext(), currentAd, ViewRate.COMPLETE);
        AdRequests.sendAmountDecision(getContext(), currentAd);
    }

    @Override
    public void onMoviePlayed() {
        AdRequests.sendImpression(getContext(), getAdUnitId(), currentAd);
    }

    @Override
    public void onProgressTime(int currentPosition) {

    }

    @Override
    public void onProgress(double playProgress) {
        // Each progress bucket is reported once when it is first reached, because a repeat of the
        // last bucket is skipped. COMPLETE is left to onMovieCompleted.
        final ViewRate progress = ViewRate.fromRatio(playProgress);
        if (null != progress && progress != lastProgress
            && progress != ViewRate.COMPLETE) {
            lastProgress = progress;
            AdRequests.sendVideoComplete(getContext(), currentAd, progress);
        }
    }

    /**
     * メディアプレイヤーエラー発生通知.
     */
    @Override
    public void onMovieError(MediaPlayer mp, int what, int extra) {
        events.sendMessage(MSG_PREPARE_MOVIE_ERROR, this);
    }

    /**
     * 動画DL終了.
     */
    @Override
    public void onSuccess(FileInputStream fileInputStream) {
        // received ends the polling in handleMessage, and readyToPlay lets the queued play,
        // initialize and show steps go ahead.
        received = true;
        readyToPlay = true;
        movieStream = fileInputStream;
        movieLoaded = true;

        if (null != mediationOrder && mediationOrder.size() > 0) {
            if (!moviePlayable) {
                // If our own movie is first in priority, it is now ready to play. If a mediation
                // SDK is first, the movie is only marked as a prepared backup. That network's
                // onFailure then reports READY_PLAY_MOVIE, or this does if it has already failed.
                if (mediationOrder.get(0) == AdNetwork.POLYMORPHICADS || mediationNoAds) {
                    // next event is READY_PLAY_MOVIE
                    AdCallbackDispatcher.dispatchEvent(
                        getActivity(), AdCallbackDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
                    moviePlayable = true;
                } else {
                    if (!mediationPrepared) {
                        mediationPrepared = true;
                    }
                }
            }
        } else {
            // Without mediation, mediationPrepared only serves as a guard, so a second successful
            // download does not report READY_PLAY_MOVIE again.
            if (!mediationPrepared) {
                // next event is READY_PLAY_MOVIE
                AdCallbackDispatcher.dispatchEvent(
                    getActivity(), AdCallbackDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
                mediationPrepared = true;
                moviePlayable = true;
            }
        }
    }

    /**
     * 動画DL失敗.
     */
    @Override
    public void onFailure() {
        // received stops the retries. readyToPlay false makes the queued play steps return false.
        received = true;
        readyToPlay = false;
        // A failed download is still reported as ready when our movie ranks first and another
        // network has already prepared as a backup.
        if (null != mediationOrder && mediationOrder.size() > 0
            && mediationOrder.get(0) == AdNetwork.POLYMORPHICADS && mediationPrepared) {
            // next event is READY_PLAY_MOVIE
            AdCallbackDispatcher.dispatchEvent(
                getActivity(), AdCallbackDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
        } else {
            // next event is FAILURE_PREPARE_MOVIE
            AdCallbackDispatcher.dispatchEvent(
                getActivity(), AdCallbackDispatcher.EventType.FAILURE_PREPARE_MOVIE, getAdUnitId());
        }
    }

    @Override
    public void onRepeatClicked() {
        events.sendMessage(MSG_LOAD_MOVIE_REQUEST_PLAY, this);
    }

    @Override
    public void onClose() {
        events.sendMessage(MSG_FORCE_MOVIE_DISMISS, this);
    }

    @Override
    public void onFailure(AdNetwork sdk) {
        LogUtil.logDebug(this.getActivity(), "mediation " + sdk.getDisplayName() + " is receive no ads.");
        // Only a failure from the highest-priority network matters.
        if (mediationOrder.get(0) != sdk) {
            return;
        }
        // If a backup is already prepared, play can go ahead (reported once). If not,
        // mediationNoAds is remembered, so that a later onPrepared or an empty bindAds can report
        // the outcome.
        if (mediationPrepared && !moviePlayable) {
            // next event is READY_PLAY_MOVIE
            AdCallbackDispatcher.dispatchEvent(
                getActivity(), AdCallbackDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
            moviePlayable = true;
        } else {
            mediationNoAds = true;
        }
    }

    /**
     * メディエーションの準備完了.
     */
    @Override
    public void onPrepared(AdNetwork sdk) {
        if (null == mediationOrder || mediationOrder.size() < 1) {
            return;
        }
        // READY_PLAY_MOVIE has already been sent.
        if (moviePlayable) {
            return;
        }
        if (mediationOrder.get(0) == sdk) {
            // found ads
            LogUtil.logDebug(this.getActivity(), "mediation " + sdk.getDisplayName() + " is ready to play the movie.");
            // next event is READY_PLAY_MOVIE
            AdCallbackDispatcher.dispatchEvent(
                getActivity(), AdCallbackDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
            moviePlayable = true;
        } else {
            // A lower-priority network reports ready only after the first one has already failed.
            // Otherwise it is kept as a prepared backup.
            if (mediationNoAds) {
                // next event is READY_PLAY_MOVIE
                AdCallbackDispatcher.dispatchEvent(
                    getActivity(), AdCallbackDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
                moviePlayable = true;
            }
            mediationPrepared = true;
        }
    }

    @Override
    public void onEnabled(AdNetwork sdk) {
        // Once an SDK starts playing, isReady stays false, and the next attempt starts again at
        // the first network.
        movieShown = true;
        mediationIndex = 0;
        LogUtil.logDebug(this.getActivity(), "mediation " + sdk.getDisplayName() + " plays the movie.");
        // next event is COMPLETE_PLAY_MOVIE
    }

    @Override
    public void onNotPrepared(AdNetwork sdk) {
        // This moves on to the next network in priority order.
        events.sendMessage(MSG_PREPARE_MOVIE_ERROR, this);
        LogUtil.logError(this.getActivity(), "mediation " + sdk.getDisplayName() + " can not play the movie.");
    }

    @Override
    public void onDisabled(AdNetwork sdk) {
        LogUtil.logDebug(this.getActivity(), "mediation " + sdk.getDisplayName() + " completely plays the movie.");
        AdCallbackDispatcher.dispatchEvent(
            getActivity(), AdCallbackDispatcher.EventType.COMPLETE_PLAY_MOVIE, getAdUnitId());
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Messages aimed at other views are left for other handlers by returning false.
        if (!(msg.obj instanceof ForceMovieAd)) {
            return false;
        }
        boolean result = true;
        final int retryDurationId = getResources().getIdentifier("common_retry_duration_milli_sec", "integer",
            getActivity().getPackageName());
        ForceMovieAd self = (ForceMovieAd) msg.obj;
        switch (msg.what) {
            case MSG_LOAD_MOVIE_REQUEST_PLAY:
                // While the download is still running, the same message is reposted after the
                // retry delay from resources. The current pass still runs and returns false if the
                // movie is not ready yet.
                if (!received) {
                    events.sendMessageDelayed(
                        MSG_LOAD_MOVIE_REQUEST_PLAY, getResources().getInteger(retryDurationId), ForceMovieAd.this);
                }
                if (readyToPlay) {
                    setPlaying(true);
                    events.lockOrientation(self);
                    events.sendMessage(MSG_LOAD_MOVIE_LOCK_REG, ForceMovieAd.this);
                } else {
                    result = false;
                }
                break;
            case MSG_LOAD_MOVIE_START_DOWNLOAD:
                events.startDownload(self, currentAd.getContentData());
                break;
            case MSG_LOAD_MOVIE_LOCK_START:
                events.startMovie(self);
                break;
            case MSG_LOAD_MOVIE_INITIALIZE:
                // load the downloaded movie
                if (!received) {
                    events.sendMessageDelayed(
                        MSG_LOAD_MOVIE_INITIALIZE, getResources().getInteger(retryDurationId), ForceMovieAd.this);
                }
                if (readyToPlay) {
                    events.loadMovie(self, movieStream);
                } else {
                    result = false;
                }
                break;
            case MSG_LOAD_MOVIE_LOCK_REG:
                // After lockOrientation, this keeps reposting, without showing, while rotation is
                // still ROTATION_0 or ROTATION_180 and the screen is not landscape (a
                // landscape-natural device stays at ROTATION_0). It also reposts until the download
                // has finished.
                if ((events.getDisplayRotation(self) == Surface.ROTATION_0
                    || events.getDisplayRotation(self) == Surface.ROTATION_180)
                    && getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    events.sendMessageDelayed(
                        MSG_LOAD_MOVIE_LOCK_REG, getResources().getInteger(retryDurationId), ForceMovieAd.this);
                    break;
                }
                if (!received) {
                    events.sendMessageDelayed(
                        MSG_LOAD_MOVIE_LOCK_REG, getResources().getInteger(retryDurationId), ForceMovieAd.this);
                }
                if (readyToPlay) {
                    events.showFragment(self, currentAd);
                } else {
                    result = false;
                }
                break;
            case MSG_LOAD_MOVIE_RESET_INSTANCE:
                events.resetPlayer(self);
                events.cancelAll();
                break;
            case MSG_LOAD_MOVIE_RELEASE:
                events.cancelDownload(self);
                break;
            case MSG_FORCE_MOVIE_PLAY:
                events.resumeMovie(self);
                break;
            case MSG_FORCE_MOVIE_STOP:
                events.pauseMovie(self);
                break;
            case MSG_FORCE_MOVIE_SHOW_FINISH:
                events.showFinishFragment(self, currentAd);
                break;
            case MSG_FORCE_MOVIE_DISMISS:
                events.dismissFragment(self);
                break;
            case MSG_PREPARE_MOVIE_ERROR:
                // The next network gets a chance. After the last one, the index wraps to 0 and no
                // further attempt is made.
                mediationIndex++;
                if (mediationIndex < mediationOrder.size()) {
                    renderAds();
                } else {
                    mediationIndex = 0;
                }
                break;
            default:
                result = false;
        }
        return result;
    }

    /**
     * Message codes must stay distinct within this handler.
     */
    public static final int MSG_LOAD_MOVIE_REQUEST_PLAY = 600;

    private static final int MSG_LOAD_MOVIE_INITIALIZE = 601;

    private static final int MSG_LOAD_MOVIE_LOCK_REG = 602;

    private static final int MSG_LOAD_MOVIE_LOCK_START = 603;

    private static final int MSG_FORCE_MOVIE_STOP = 604;

    private static final int MSG_FORCE_MOVIE_PLAY = 605;

    private static final int MSG_FORCE_MOVIE_SHOW_FINISH = 606;

    private static final int MSG_LOAD_MOVIE_START_DOWNLOAD = 607;

    private static final int MSG_LOAD_MOVIE_RELEASE = 608;

    private static final int MSG_FORCE_MOVIE_DISMISS = 609;

    private static final int MSG_LOAD_MOVIE_RESET_INSTANCE = 610;

    private static final int MSG_PREPARE_MOVIE_ERROR = 611;

    private FSAdDto currentAd;

    private int mediationIndex;

    private List<AdSetting> networkSettings = new ArrayList<>();

    private List<AdNetwork> mediationOrder = new ArrayList<>();

    private Map<AdNetwork, Boolean> mediationReady = new HashMap<>();

    private FileInputStream movieStream;

    private ViewRate lastProgress;

    private boolean received;

    private boolean readyToPlay;

    private boolean movieLoaded;

    private boolean noAds;

    private boolean mediationNoAds;

    private boolean hasMediation;

    private boolean movieShown;

    private boolean playing;

    private boolean mediationPrepared;

    private boolean moviePlayable;

    private ForceMoviePresenter events;

    private String adUnitId;
}
