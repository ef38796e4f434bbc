/*
 * Drives a rectangle video ad inside an ad fragment. It keeps a list of bound ads, picks the
 * current one by adIndex, and routes every step through numbered messages sent to a
 * RectangleMoviePresenter, which come back to handleMessage. renderAds picks the path by creative
 * type: JavaScript ads go to mediation (808), NAST ads wait for the asynchronous NAST request
 * started in onAdNetworksReceived (812), and other ads load their movie banner URL (810). Player
 * and download callbacks set the state flags, post further messages and send tracking requests,
 * and failures (809) move on to the next ad. initViews must run before any message is sent,
 * because it creates the presenter.
 */
package jp.co.cydalor.polymorphicads.view.ad;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.c.renderer.RectangleMoviePresenter;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.AdNetwork;
import jp.co.cydalor.polymorphicads.constant.CreativeType;
import jp.co.cydalor.polymorphicads.constant.ViewRate;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.dto.info.AdSetting;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.media.VideoDownloadTask;
import jp.co.cydalor.polymorphicads.network.AdXmlResponse;
import jp.co.cydalor.polymorphicads.network.NastClient;
import jp.co.cydalor.polymorphicads.network.PostClient;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.common.FSJavaScriptMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSNastView;

/**
 * Acts as the listener for keys, downloads, the JavaScript movie view, the native movie view and
 * the NAST view, so all their callbacks land here and share the flags below.
 */
public class RectangleMovieAdView extends BaseAdView implements View.OnKeyListener, VideoDownloadTask.DownloadCallback, FSJavaScriptMovieView.MovieViewCallback, FSMovieView.MovieCallback, FSNastView.NastCallback {

    private Context context;
    private String adUnitId;
    /**
     * Last reported viewing milestone. onProgress sends a report only when ViewRate.fromRatio
     * gives a value that differs from this one and is not COMPLETE.
     */
    private ViewRate progressState;
    private FSMovieView movieView;
    private FSNastView nastView;
    /**
     * Set by onMovieStarted. Pause (804) and resume (805) do nothing until it is true.
     */
    private boolean movieStarted;
    private boolean movieReady;
    private boolean movieShown;
    /**
     * Limits the amount-decision report in onProgressTime to a single send.
     */
    private boolean viewableReported;
    /**
     * Set by onMovieSurfaceReady. Message 800 polls on it before showing the movie.
     */
    private boolean surfaceReady;
    /**
     * False while a NAST request is in flight, and message 812 polls on it. It becomes true once
     * the request finishes, whatever the result, or at once when no APP_LOVIN setting is present.
     */
    private boolean nastLoaded;
    /**
     * Together with nastCompleteSent, ensures each NAST tracker URL (the first on play, the second
     * on completion) is requested at most once per view instance; no code here resets them.
     */
    private boolean nastPlaybackSent;
    private boolean nastCompleteSent;
    private RectangleMoviePresenter controller;
    /**
     * Stream handed over by a successful download. Message 801 passes it to the presenter as the
     * cover.
     */
    private FileInputStream movieStream;
    /**
     * Parsed NAST response. It stays null when the request failed or returned an empty string,
     * which makes applyNastData take the failure path.
     */
    private AdXmlResponse nastData;
    private List<FSAdDto> adList = new ArrayList<>();
    private List<AdNetwork> mediationList = new ArrayList<>();
    /**
     * Index of the ad now in use, in adList and also in mediationList. Message 809 advances it and
     * wraps it to 0 past the end.
     */
    private int adIndex;

    public RectangleMovieAdView(Context context, AdFragment fsAdView, String adUnitId) {
        super(context, fsAdView);
        this.context = context;
        this.adUnitId = adUnitId;
        this.movieStarted = false;
        this.movieReady = false;
        this.movieShown = false;
        this.viewableReported = false;
        this.surfaceReady = false;
    }

    /**
     * Returns false when no ads are bound, so callbacks that arrive before bindAds take the
     * non-JavaScript path; isNastAd follows the same rule.
     */
    private boolean isJavaScriptAd() {
        if (adList == null || adList.size() < 1) {
            return false;
        }
        return adList.get(adIndex).getAdContentType() == CreativeType.JAVASCRIPT;
    }

    private boolean isNastAd() {
        if (adList == null || adList.size() < 1) {
            return false;
        }
        return adList.get(adIndex).getAdContentType() == CreativeType.NAST;
    }

    /**
     * Sends a request to a NAST tracker URL off the main thread with a PostClient. Exceptions are
     * logged and produce a null result.
     */
    public void loadNastXml(String url) {
        final Context fContext = context;
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] os) {
                return loadXml((String[]) os);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleXml((String) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            // Runs on the worker thread. If the task was cancelled before it started, it returns
            // null without making a request.
            protected String loadXml(String... str) {
                if (!isCancelled()) {
                    PostClient client = new PostClient.PostClientBuilder(fContext).build();
                    try {
                        return client.execute(url);
                    } catch (Exception e) {
                        LogUtil.logError(fContext, e.getMessage());
                        return null;
                    }
                } else {
                    return null;
                }
            }

            protected void handleXml(String data) {
                super.onPostExecute(data);
                if (isCancelled()) {
                    return;
                }
            }

        };
        // The argument array is not read by loadXml; the URL comes from the captured url.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
    }

    /**
     * Fetches the NAST XML for url with the given SDK key off the main thread. nastLoaded is
     * cleared first so that message 812 waits for this result.
     */
    public void requestNast(String url, String sdkKey) {
        nastLoaded = false;
        final Context fContext = context;
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] os) {
                return loadNast((String[]) os);
            }

            @Override
            protected void onPostExecute(Object o) {
                handleNast((String) o);
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            // Returns null when the task is cancelled or when the request throws; the exception
            // message is logged.
            protected String loadNast(String... str) {
                if (!isCancelled()) {
                    NastClient client = new NastClient.NastClientBuilder(fContext)
                            .withSdkKey(sdkKey)
                            .withUrl(url)
                            .build();
                    try {
                        return client.execute();
                    } catch (Exception e) {
                        LogUtil.logError(fContext, e.getMessage());
                        return null;
                    }
                } else {
                    return null;
                }
            }

            protected void handleNast(String data) {
                super.onPostExecute(data);
                // Set before the cancellation check, so a cancelled task still releases the 812
                // wait while leaving nastData unchanged.
                nastLoaded = true;
                if (isCancelled()) {
                    return;
                }
                // NastRequestTask gives "" when the request failed.
                if (data != null && data.length() > 0) {
                    RectangleMovieAdView.this.nastData = new AdXmlResponse(data);
                }
            }

        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{"", null, null});
    }

    /**
     * Runs from 812 once the request is done. Without data it reports failure through 809 so the
     * next ad is tried. With data it copies the response's image, video and action URLs into the
     * current ad, keeps the NAST end view hidden, and continues with the movie banner load (810).
     */
    private void applyNastData() {
        if (nastData == null) {
            controller.sendMessage(809, RectangleMovieAdView.this);
        } else {
            nastView.setNastData(nastData);
            nastView.setVisibility(View.GONE);
            adList.get(adIndex).setMovieBanner(nastData.firstImage.url);
            adList.get(adIndex).setContentData(nastData.video.url);
            adList.get(adIndex).setClickUrl(nastData.action.url);
            controller.sendMessage(810, RectangleMovieAdView.this);
        }
    }

    /**
     * Starts a NAST request only for the first APP_LOVIN setting, using its unit id as the URL and
     * its media id as the SDK key. Without one, nastLoaded is set at once and nastData cleared, so
     * a later 812 goes straight to 809.
     */
    @Override
    protected void onAdNetworksReceived(List<AdSetting> adNetworks) {
        boolean isNast = false;
        for (AdSetting adNetwork : adNetworks) {
            AdNetwork sdk = adNetwork.getAdNetwork();
            if (sdk == AdNetwork.APP_LOVIN) {
                requestNast(adNetwork.getUnitId(), adNetwork.getMediaId());
                isNast = true;
                break;
            }
        }
        if (!isNast) {
            nastLoaded = true;
            nastData = null;
        }
    }

    @Override
    protected void onMediationReceived(List<AdNetwork> mediationTypes, boolean isSpecifiedMediationOrder) {
        // A null or empty list keeps the previous mediation entries.
        if (mediationTypes == null || mediationTypes.size() < 1) {
            return;
        }
        this.mediationList.clear();
        this.mediationList.addAll(mediationTypes);
    }

    @Override
    public void reload() {
        // Does nothing before initViews has created the presenter.
        if (controller != null) {
            controller.sendMessage(807, this);
        }
    }

    /**
     * Resources are looked up by name in the host package, so the layout and both view ids must
     * exist there. The NAST view starts hidden, and the presenter is created last because every
     * message path needs it.
     */
    @Override
    public void initViews() {
        int layoutId = getResources().getIdentifier("fsad_rectangle_movie_layout", "layout", getActivity().getPackageName());
        View layout = LayoutInflater.from(getContext()).inflate(layoutId, (ViewGroup) getFsAdViewLayout());
        int nastViewId = getResources().getIdentifier("rectangle_nast_view", "id", getActivity().getPackageName());
        nastView = (FSNastView) layout.findViewById(nastViewId);
        nastView.setCallback(this);
        nastView.setVisibility(View.GONE);
        int movieViewId = getResources().getIdentifier("rectangle_movie_view", "id", getActivity().getPackageName());
        movieView = (FSMovieView) layout.findViewById(movieViewId);
        movieView.setCallback(this);
        controller = new RectangleMoviePresenter(this);
    }

    @Override
    void bindAds(@Nullable List<FSAdDto> ads) {
        // Null or empty input keeps the earlier ads. adIndex is not reset here, so it must stay
        // below the size of the new list.
        if (ads == null || ads.size() < 1) {
            return;
        }
        adList.clear();
        adList.addAll(ads);
    }

    /**
     * Example: with ads [NAST, other] and adIndex 0, this sends 812; if the NAST data is missing,
     * 809 raises adIndex to 1 and calls this again, which now sends 810.
     */
    @Override
    void renderAds() {
        if (isJavaScriptAd()) {
            controller.sendMessage(808, RectangleMovieAdView.this);
        } else if (isNastAd()) {
            controller.sendMessage(812, RectangleMovieAdView.this);
        } else {
            controller.sendMessage(810, RectangleMovieAdView.this);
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
        return AdFormat.RECTANGLE_MOVIE;
    }

    @Override
    public boolean forceClose() {
        return true;
    }

    @Override
    public boolean isReady() {
        return movieReady;
    }

    @Override
    public boolean isDisplayed() {
        return movieShown;
    }

    @Override
    public int getViewId() {
        return getResources().getIdentifier("rectangle_movie_view_id", "id", getActivity().getPackageName());
    }

    @Override
    public void onAdPaused(AdFragment fsAdView) {
        // Pause is forwarded only for non-JavaScript ads, and 804 acts only once the movie has
        // started; onAdResumed follows the same rule with 805.
        if (!isJavaScriptAd()) {
            controller.sendMessage(804, RectangleMovieAdView.this);
        }
    }

    @Override
    public void onAdResumed(AdFragment fsAdView) {
        if (!isJavaScriptAd()) {
            controller.sendMessage(805, RectangleMovieAdView.this);
        }
    }

    @Override
    public void onAdDestroyed(AdFragment fsAdView) {
        // Queues the close-if-open step (807), then removes the unit from PolymorphicAds.
        controller.sendMessage(807, RectangleMovieAdView.this);
        PolymorphicAds.removeAdUnit(getAdUnitId());
    }

    @Override
    public void onClose() {
        nastView.setVisibility(View.GONE);
        AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.CLOSE_AD, getAdUnitId());
    }

    @Override
    public void onAdClick(String adClickUrl) {
        UrlOpener.open(context, adClickUrl);
        AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.SUCCESS_CLICK_AD, adUnitId);
    }

    /**
     * Swaps from the NAST end view back to the movie, rewinds it, and shows it again through 800,
     * which waits for the surface.
     */
    @Override
    public void onRepeat() {
        nastView.setVisibility(View.GONE);
        movieView.setVisibility(View.VISIBLE);
        movieView.resetMovie();
        controller.sendMessage(800, RectangleMovieAdView.this);
    }

    @Override
    public void onCloseClicked() {
        if (!isJavaScriptAd()) {
            controller.sendMessage(806, RectangleMovieAdView.this);
        }
    }

    @Override
    public void onSoundToggled(boolean isSoundOn) {
    }

    @Override
    public void onRepeatClicked() {
        movieView.resetMovie();
        controller.sendMessage(800, RectangleMovieAdView.this);
    }

    @Override
    public void onMovieSurfaceReady() {
        surfaceReady = true;
    }

    /**
     * Marks the movie started and ready, then queues 803, which starts playback and marks the ad
     * shown.
     */
    @Override
    public void onMovieStarted() {
        movieStarted = true;
        movieReady = true;
        controller.sendMessage(803, RectangleMovieAdView.this);
    }

    /**
     * For NAST ads, the second tracker is requested once and the end view replaces the movie.
     * Other ads show the repeat button and report a COMPLETE view rate each time they finish.
     */
    @Override
    public void onMovieCompleted() {
        if (isNastAd()) {
            if (!nastCompleteSent) {
                loadNastXml(nastData.secondTracker.url);
                nastCompleteSent = true;
            }
            movieView.setVisibility(View.GONE);
            nastView.setVisibility(View.VISIBLE);
        } else {
            movieView.showRepeatButton();
            AdRequests.sendVideoComplete(getContext(), adList.get(adIndex), ViewRate.COMPLETE);
        }
    }

    /**
     * Hides the cover (802) and records playback. NAST ads hit the first tracker once, while other
     * ads send an impression on every call.
     */
    @Override
    public void onMoviePlayed() {
        controller.sendMessage(802, RectangleMovieAdView.this);
        if (isNastAd()) {
            if (!nastPlaybackSent) {
                loadNastXml(nastData.firstTracker.url);
                nastPlaybackSent = true;
            }
        } else {
            AdRequests.sendImpression(getContext(), getAdUnitId(), adList.get(adIndex));
        }
    }

    @Override
    public void onProgressTime(int time) {
        // Example: time 4 sends nothing; the first call with time 5 or more sends one report for
        // an ordinary ad, and viewableReported blocks any later one.
        if (!isJavaScriptAd() && !isNastAd() && !viewableReported && time >= 5) {
            viewableReported = true;
            AdRequests.sendAmountDecision(getActivity(), adList.get(adIndex));
        }
    }

    @Override
    public void onProgress(double ratio) {
        // NAST ads send no progress. COMPLETE is left to onMovieCompleted, and a null rate from
        // fromRatio sends nothing.
        if (!isNastAd()) {
            ViewRate type = ViewRate.fromRatio(ratio);
            if (type != null) {
                if (type != progressState && type != ViewRate.COMPLETE) {
                    progressState = type;
                    AdRequests.sendVideoComplete(getContext(), adList.get(adIndex), type);
                }
            }
        }
    }

    @Override
    public void onMovieError(MediaPlayer mp, int what, int extra) {
        // A player error is handled like a missing ad: 809 moves on to the next one, just as
        // onNoInventory does.
        controller.sendMessage(809, RectangleMovieAdView.this);
    }

    @Override
    public void onOpenUri(Uri uri) {
        if (uri != null) {
            UrlOpener.open(getActivity(), uri);
        }
    }

    @Override
    public void onNoInventory() {
        controller.sendMessage(809, RectangleMovieAdView.this);
    }

    /**
     * The stream is kept for the cover. 800 (show once the surface is ready) is queued before 801
     * (show the cover), and then the host is told the movie is ready.
     */
    @Override
    public void onSuccess(FileInputStream input) {
        movieReady = true;
        movieStream = input;

        controller.sendMessage(800, RectangleMovieAdView.this);
        controller.sendMessage(801, RectangleMovieAdView.this);

        AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.READY_PLAY_MOVIE, getAdUnitId());
    }

    @Override
    public void onFailure() {
        AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.FAILURE_PREPARE_MOVIE, getAdUnitId());
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Releasing the back key closes the ad and removes the unit, as onAdDestroyed does.
        // Returning false lets other listeners still receive the key.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            controller.sendMessage(807, RectangleMovieAdView.this);
            PolymorphicAds.removeAdUnit(getAdUnitId());
        }
        return false;
    }

    /**
     * Only messages whose obj is a RectangleMovieAdView are handled. The presenter receives that
     * object, while adList, adIndex and the flags come from this instance. The retry delay is read
     * from the host integer resource common_retry_duration_milli_sec.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (!(msg.obj instanceof RectangleMovieAdView)) {
            return false;
        }
        int retryDurationId = getResources().getIdentifier("common_retry_duration_milli_sec", "integer", getActivity().getPackageName());
        RectangleMovieAdView view = (RectangleMovieAdView) msg.obj;
        switch (msg.what) {
            case 804:
                if (movieStarted) {
                    controller.pauseMovie(view);
                }
                return true;
            case 805:
                if (movieStarted) {
                    controller.resumeMovie(view);
                }
                return true;
            // Keeps requeuing itself at the retry interval until onMovieSurfaceReady sets
            // surfaceReady. The ad is only shown after that callback.
            case 800:
                if (surfaceReady) {
                    controller.showMovieAd(view, adList.get(adIndex));
                } else {
                    controller.sendMessageDelayed(800, getResources().getInteger(retryDurationId), RectangleMovieAdView.this);
                }
                return true;
            case 801:
                controller.showCover(view, movieStream);
                return true;
            case 802:
                controller.hideCover(view);
                return true;
            case 803:
                // movieShown becomes true only here, and goes back to false only on 806.
                controller.startMovie(view);
                movieShown = true;
                return true;
            case 811:
                // Acknowledged without any action.
                return true;
            case 810:
                controller.loadUrl(view, adList.get(adIndex).getMovieBanner());
                return true;
            case 809:
                // Try the next ad; after the last one, start over from the first.
                adIndex++;
                // Example: with three ads and adIndex 2, adIndex becomes 3, which is not below the
                // size, so it returns to 0 and nothing renders until renderAds is called again.
                if (adIndex < adList.size()) {
                    renderAds();
                    return false;
                } else {
                    adIndex = 0;
                }
                return true;
            case 808:
                // mediationList is read at the same index as adList, so it needs an entry at every
                // position that holds a JavaScript ad.
                controller.showMediation(view, adList.get(adIndex), mediationList.get(adIndex));
                return true;
            case 806:
                // Close requested by the user: marks the ad not shown, closes it, and drops the
                // presenter's queued work.
                movieShown = false;
                controller.closeAd(view);
                controller.cancelAll();
                return true;
            case 807:
                // Unlike 806, this closes only an open ad and leaves movieShown unchanged.
                controller.closeAdIfOpen(view);
                controller.cancelAll();
                return true;
            case 812:
                // Polls at the retry interval until the NAST request has finished.
                if (!nastLoaded) {
                    controller.sendMessageDelayed(812, getResources().getInteger(retryDurationId), RectangleMovieAdView.this);
                } else {
                    applyNastData();
                }
                return true;
            default:
                return false;
        }
    }
}
