/*
 * Plays a downloaded video ad, first as a floating overlay and then, after a tap, as a full-screen
 * movie fragment followed by a finish fragment. Lifecycle, player, overlay and download callbacks
 * each queue one or more numeric codes through PipAdController, and handleMessage maps each code
 * to a controller call with this view as message.obj. Shared flags (ready, active, adShown,
 * adCompleted, expanded, surfaceReady, progress) decide which codes take effect, so order matters.
 * bindAds queues the preload (721), onSuccess stores movieStream and sets ready, renderAds then
 * queues 702, and 709 waits for surfaceReady before handing movieStream to the overlay. Impression
 * and five-second requests each fire at most once, and view-rate requests fire only when the rate
 * rises.
 */
package jp.co.cydalor.polymorphicads.view.ad;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.ImageButton;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.c.renderer.PipAdController;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.ViewRate;
import jp.co.cydalor.polymorphicads.dialog.PinPMovieFinishFragment;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.VideoDownloadTask;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSPInPHeadsUpView;
import jp.co.cydalor.polymorphicads.view.common.FSPinPMovieView;

/**
 * Picture in Picture AdView.
 */
public class PictureInPictureAdView
        extends BaseAdView
        implements View.OnKeyListener,
        PipAdController.PipCallback,
        PinPMovieFinishFragment.FinishCallback,
        VideoDownloadTask.DownloadCallback,
        FSMovieView.MovieCallback,
        FSPInPHeadsUpView.HeadsUpCallback,
        FSPinPMovieView.MovieCallback {

    /**
     * Created in the constructor and registered for PipCallback, so it both queues the codes
     * decoded in handleMessage and performs every overlay and movie operation.
     */
    private PipAdController controller;
    private String adUnitId;
    private FSAdDto adDto;
    /**
     * Replaced wholesale on each non-empty bind; only its first element becomes adDto.
     */
    private List<FSAdDto> adList = new ArrayList<>();
    /**
     * playing mirrors the global PolymorphicAds enabled flag through setPlaying; ready is what
     * isReady() returns and active is what isDisplayed() returns.
     */
    private boolean playing;
    private boolean ready;
    private boolean active;
    /**
     * Set by onStart; 705 and 706 do nothing until the player has started, so an early pause or
     * resume is ignored.
     */
    private boolean adShown;
    /**
     * Set on the first buffer or on movie completion; once true, 702 no longer shows the overlay,
     * so renderAds cannot bring a finished ad back.
     */
    private boolean adCompleted;
    /**
     * Highest ViewRate reported so far, starting at NONE; both onRatio and onProgress drop any
     * rate whose id is not above it, so each rate is reported once.
     */
    private ViewRate progress;
    /**
     * Shared by onBuffer and onMoviePlayed so that one impression covers both overlay and
     * full-screen play; nothing here resets it, so a rebind sends no second impression.
     */
    private boolean firstPlayLogged;
    /**
     * Shared by onTime and onProgressTime in the same way, so the five-second request is sent once
     * across both players.
     */
    private boolean fiveSecondReached;
    /**
     * Set only by the wrap-around case in onRatio and cleared by bindAds, so it stops further
     * onRatio reports until the next bind.
     */
    private boolean completionSent;
    private FSPInPHeadsUpView headsUpView;
    private FSPinPMovieView movieView;
    private boolean surfaceReady;
    /**
     * Null until onSuccess; 709, 710 and 715 all pass this same stream to the controller.
     */
    private FileInputStream movieStream;
    private boolean movieReady;
    /**
     * True from the first onClick or onTap until onMoviePlayed sends the impression; it blocks a
     * second expansion and makes onKey let every key through.
     */
    private boolean expanded;
    /**
     * Passed to restartMovie by 716; only onRepeatClicked sets it, so the first full-screen play
     * uses the false default.
     */
    private boolean soundEnabled;
    private Context context;

    public PictureInPictureAdView(Context context, AdFragment fsAdView, String adUnitId) {
        super(context, fsAdView);
        this.context = context;
        this.adUnitId = adUnitId;
        controller = new PipAdController(this);
        controller.setCallback(this);
        this.ready = false;
        this.active = false;
        this.progress = ViewRate.NONE;
    }

    public FSPInPHeadsUpView getHeadsUpView() {
        return headsUpView;
    }

    public FSPinPMovieView getMovieView() {
        return movieView;
    }

    /**
     * Only acts while playing is true. It marks the view displayed and queues 722 to rotate the
     * overlay.
     */
    private void resumePlayback() {
        if (playing) {
            active = true;
            controller.sendMessage(722, this);
        }
    }

    /**
     * Layout and view ids are looked up by name in the host package at runtime, so the host must
     * ship resources with these names. The close button tears the whole unit down through
     * PolymorphicAds.destroy.
     */
    private void createHeadsUpView() {
        int layoutId = getResources().getIdentifier("fsad_pinp_view_layout", "layout", getActivity().getPackageName());
        // Inflated with no parent; the overlay is attached elsewhere by the controller.
        headsUpView = (FSPInPHeadsUpView) LayoutInflater.from(getContext()).inflate(layoutId, null);
        headsUpView.setParentView(this);
        headsUpView.setCallback(this);

        int movieViewId = getResources().getIdentifier("pinp_movie_view", "id", getActivity().getPackageName());
        movieView = (FSPinPMovieView) headsUpView.findViewById(movieViewId);
        movieView.setCallback(this);

        int closeId = getResources().getIdentifier("pinp_close_button", "id", getActivity().getPackageName());
        ImageButton closeButton = (ImageButton) headsUpView.findViewById(closeId);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAd();
            }
        });
    }

    @Override
    public void reload() {
    }

    @Override
    public void initViews() {
        if (headsUpView == null) {
            createHeadsUpView();
        }
    }

    @Override
    void bindAds(@Nullable List<FSAdDto> adList) {
        // A null or empty list keeps the previous ad and list, and queues nothing.
        if (adList != null && adList.size() >= 1) {
            this.adList.clear();
            this.adList.addAll(adList);
            this.adDto = adList.get(0);
            controller.sendMessage(721, this);
            completionSent = false;
        }
    }

    @Override
    void renderAds() {
        // Proceeds only after onSuccess or onStart has set ready and while active is false.
        // headsUpView may have been nulled by 703, so it is rebuilt before 702 is queued.
        if (isReady() && !isDisplayed()) {
            if (headsUpView == null) {
                createHeadsUpView();
            }
            controller.sendMessage(702, this);
        }
    }

    @Override
    void clearAds() {

    }

    @Override
    public String getAdUnitId() {
        return adUnitId;
    }

    @Override
    public AdFormat getAdUnitType() {
        return AdFormat.PICTURE_IN_PICTURE_MOVIE;
    }

    public void setPlaying(boolean flag) {
        PolymorphicAds.setEnabled(flag);
        playing = flag;
    }

    public boolean isPlaying() {
        return playing;
    }

    @Override
    public boolean forceClose() {
        // Returns false without queuing anything when not displayed. Otherwise 703 removes the
        // overlay and 720 stops the movie.
        if (!isDisplayed()) {
            return false;
        }

        controller.sendMessage(703, this);
        controller.sendMessage(720, this);
        return true;
    }

    @Override
    public boolean isReady() {
        return ready;
    }

    @Override
    public boolean isDisplayed() {
        return active;
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier("rectangle_movie_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public void onAdStopped(AdFragment fsAdView) {
        // Pauses without the ready/displayed check used by onAdPaused: 717 pauses the full-screen
        // movie, and 705 pauses the overlay if playback ever started.
        controller.sendMessage(717, this);
        controller.sendMessage(705, this);
    }

    @Override
    public void onAdPaused(AdFragment fsAdView) {
        if (!isReady() || !isDisplayed()) {
            return;
        }

        controller.sendMessage(717, this);
        controller.sendMessage(705, this);
    }

    @Override
    public void onAdResumed(AdFragment fsAdView) {
        if (!isReady() || !isDisplayed()) {
            return;
        }

        // Order: the overlay is rotated if playing (722), the overlay player resumes (706), then
        // the full-screen movie resumes (718).
        resumePlayback();
        controller.sendMessage(706, this);
        controller.sendMessage(718, this);
    }

    @Override
    public void onAdDestroyed(AdFragment fsAdView) {
        // Full teardown: remove the overlay, close the movie and cancel pending work, stop the
        // movie, dismiss the movie fragment, then unregister the unit.
        controller.sendMessage(703, this);
        controller.sendMessage(704, this);
        controller.sendMessage(720, this);
        controller.sendMessage(719, this);
        PolymorphicAds.removeAdUnit(getAdUnitId());
    }

    public void closeAd() {
        PolymorphicAds.destroy(getAdUnitId());
    }

    @Override
    public void onSurfaceReady() {
        // surfaceReady is set before 709 is queued, so the first 709 shows the overlay instead of
        // rescheduling.
        surfaceReady = true;
        controller.sendMessage(709, this);
    }

    @Override
    public void onStart() {
        // Setting ready here as well as in onSuccess lets renderAds pass once playback has begun;
        // 707 then marks the view active and the SDK playing.
        adShown = true;
        ready = true;
        controller.sendMessage(707, this);
    }

    @Override
    public void onComplete() {

    }

    @Override
    public void onBuffer() {
        // The first buffer hides the cover (708) and counts as the impression when onMoviePlayed
        // has not already sent it.
        controller.sendMessage(708, this);
        adCompleted = true;
        if (!firstPlayLogged) {
            firstPlayLogged = true;
            AdRequests.sendImpression(getContext(), getAdUnitId(), adDto);
        }
    }

    @Override
    public void onTime(int position) {
        // For example, position 4 sends nothing; the first call with 5 or more sends the amount
        // decision and later calls are skipped.
        if (!fiveSecondReached && position >= 5) {
            fiveSecondReached = true;
            AdRequests.sendAmountDecision(getActivity(), adDto);
        }
    }

    @Override
    public void onRatio(double ratio) {
        if (completionSent) {
            return;
        }

        // A ratio of 0 to 0.1 after three-quarters is read as playback looping back to the start
        // and reported as COMPLETE. For example, with progress at THREE_QUARTER, a ratio of 0.05
        // sends COMPLETE and sets completionSent, which silences onRatio until the next bindAds.
        if (progress.getId() >= ViewRate.THREE_QUARTER.getId() && ratio >= 0 && ratio <= 0.1) {
            completionSent = true;
            AdRequests.sendVideoComplete(getContext(), adDto, ViewRate.COMPLETE);
            progress = ViewRate.COMPLETE;
            return;
        }

        // fromRatio may return null for a ratio it does not map; such values and rates not above
        // progress are dropped.
        ViewRate rate = ViewRate.fromRatio(ratio);
        if (rate == null || rate.getId() <= progress.getId()) {
            return;
        }

        progress = rate;
        AdRequests.sendVideoComplete(getContext(), adDto, rate);
    }

    @Override
    public void onPlayerError(MediaPlayer mediaPlayer, int what, int extra) {
    }

    @Override
    public void onClick() {
        // Expands at most once per expanded cycle. Unlike onTap, it also tells the host through
        // EXPANDED_ADVIEW.
        if (!expanded) {
            expanded = true;
            controller.sendMessage(712, this);
            AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.EXPANDED_ADVIEW, getAdUnitId());
        }
    }

    @Override
    public void onTap() {
        if (!expanded) {
            expanded = true;
            controller.sendMessage(712, this);
        }
    }

    @Override
    public void onCloseClicked() {
        // Leaving full screen: pause the movie (717), dismiss its fragment (719), then show the
        // finish fragment (714).
        controller.sendMessage(717, this);
        controller.sendMessage(719, this);
        controller.sendMessage(714, this);
    }

    @Override
    public void onSoundToggled(boolean flag) {
    }

    @Override
    public void onRepeatClicked() {
        // Replays through the same 712 path, which expanded does not guard; soundEnabled makes the
        // later 716 restart with sound.
        soundEnabled = true;
        controller.sendMessage(712, this);
    }

    @Override
    public void onClose() {

    }

    @Override
    public void onMovieSurfaceReady() {
        // The full-screen surface exists, so 715 loads the downloaded stream into it.
        controller.sendMessage(715, this);
    }

    @Override
    public void onMovieStarted() {
        controller.sendMessage(716, this);
    }

    @Override
    public void onMovieCompleted() {
        // COMPLETE is sent here only if onRatio or onProgress has not already raised progress to
        // it, so a completion is not reported twice.
        adCompleted = true;
        controller.sendMessage(714, this);

        ViewRate rate = ViewRate.COMPLETE;
        if (rate.getId() <= progress.getId()) {
            return;
        }

        progress = rate;
        AdRequests.sendVideoComplete(getContext(), adDto, ViewRate.COMPLETE);
    }

    @Override
    public void onMoviePlayed() {
        // expanded is cleared only when this call sends the impression; if onBuffer already sent
        // it, expanded stays true.
        if (!firstPlayLogged) {
            firstPlayLogged = true;
            AdRequests.sendImpression(getContext(), getAdUnitId(), adDto);
            expanded = false;
        }
    }

    @Override
    public void onProgressTime(int position) {
        if (!fiveSecondReached && position >= 5) {
            fiveSecondReached = true;
            AdRequests.sendAmountDecision(getActivity(), adDto);
        }
    }

    @Override
    public void onProgress(double ratio) {
        // Shares progress with onRatio, so a rate the overlay already reported is not sent again
        // in full screen.
        ViewRate rate = ViewRate.fromRatio(ratio);
        if (rate == null || rate.getId() <= progress.getId()) {
            return;
        }

        progress = rate;
        AdRequests.sendVideoComplete(getContext(), adDto, rate);
    }

    @Override
    public void onMovieError(MediaPlayer mediaPlayer, int what, int extra) {
        AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.FAILURE_PREPARE_MOVIE, getAdUnitId());
    }

    @Override
    public void onSuccess(FileInputStream fis) {
        // ready lets renderAds proceed. The stream is held for 709, 710 and 715, and the host is
        // told the movie can be played.
        movieReady = true;
        ready = true;

        movieStream = fis;
        AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
    }

    @Override
    public void onFailure() {
        AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.FAILURE_PREPARE_MOVIE, getAdUnitId());
    }

    @Override
    public void onAutoHide() {
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Returns false on every path so the key still propagates. Only a back-key release outside
        // full screen closes the movie, cancels pending work (704) and unregisters the unit.
        if (expanded) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP) {
            controller.sendMessage(704, this);
            PolymorphicAds.removeAdUnit(getAdUnitId());
        }
        return false;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Messages carrying any other object are declined with false so other handlers can take
        // them.
        if (!(message.obj instanceof PictureInPictureAdView)) {
            return false;
        }

        // Retry delay for 709 and 713, read from the host's integer resource each time a message
        // is handled.
        int retryDurationId = getResources().getIdentifier("common_retry_duration_milli_sec", "integer", getActivity().getPackageName());
        PictureInPictureAdView adView = (PictureInPictureAdView) message.obj;
        switch (message.what) {
            case 702:
                // Once adCompleted is set, 702 is consumed without showing anything.
                if (adCompleted) {
                    break;
                }

                controller.showPipAd(adView, adUnitId, adDto);
                break;
            case 703:
                controller.closeMovie(adView);
                controller.removeOverlay(adView);
                // Cleared so the next initViews or renderAds inflates a fresh overlay.
                headsUpView = null;
                break;

            case 704:
                // On a null controller the message is reported unhandled instead of being
                // consumed.
                if (controller != null) {
                    controller.closeMovieOnce(adView);
                    controller.cancelAll();
                    break;
                }
                return false;

            case 705:
                if (adShown) {
                    controller.pauseMovieView(adView);
                }
                break;
            case 706:
                if (adShown) {
                    controller.resumeMovieView(adView);
                }
                break;
            case 707:
                controller.playMovieView(adView);
                // Apart from resumePlayback, this is the only place that sets active, which makes
                // isDisplayed true.
                active = true;
                setPlaying(true);
                break;
            case 708:
                controller.hideCover(adView);
                break;
            case 709:
                // Retry until the surface is ready
                if (!surfaceReady) {
                    controller.sendMessageDelayed(709, getResources().getInteger(retryDurationId), this);
                    break;
                }

                controller.showOverlay(adView, movieStream, adDto);
                break;
            case 710:
                controller.showCover(adView, movieStream);
                break;
            case 711:
                String url = adDto.getContentData();
                controller.preloadUrl(adView, url);
                break;
            case 712:
                // Switches to full screen: tear down the overlay player and view, mark playing,
                // lock orientation, then let 713 wait for landscape before the movie fragment
                // appears.
                controller.pauseMovieView(adView);
                controller.closeMovie(adView);
                controller.removeOverlay(adView);
                setPlaying(true);
                controller.lockOrientation(adView);
                controller.sendMessage(713, this);
                break;

            case 713:
                // ROTATION_0 and ROTATION_180, while the screen is not landscape (a landscape-natural
                // device stays at 0), schedule another 713 after the retry delay and show nothing yet.
                if ((controller.getDisplayRotation(adView) == Surface.ROTATION_0 ||
                        controller.getDisplayRotation(adView) == Surface.ROTATION_180) &&
                        getActivity().getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                    controller.sendMessageDelayed(713, getResources().getInteger(retryDurationId), this);
                    break;
                }
                controller.showMovieFragment(adView, adDto);
                break;

            case 714:
                controller.showFinishFragment(adView, adDto);
                break;

            case 715:
                controller.loadMovie(adView, movieStream);
                break;

            case 716:
                controller.restartMovie(adView, soundEnabled);
                break;

            case 717:
                controller.pauseMovie(adView);
                break;

            case 718:
                controller.resumeMovie(adView);
                break;

            case 719:
                controller.dismissMovieFragment(adView);
                break;

            case 720:
                controller.stopMovie(adView);
                break;

            case 721:
                // Unlike 711, which preloads contentData unchanged, this preloads it after
                // replaceAll removes matches of the pattern ".m3u8".
                controller.preloadUrl(adView, adDto.getContentData().replaceAll(".m3u8", ""));
                break;

            case 722:
                controller.rotateOverlay(adView);
                break;

            default:
                return false;
        }
        return true;
    }
}
