/*
 * Plays a video ad into a TextureView inside an inflated layout that has close, sound and repeat
 * buttons, a remaining-seconds label and tap-to-click. loadAd or loadAdFromStream builds a
 * MoviePlayer with the current surfaceTexture, and startMovie creates a MovieTimer and starts
 * playback. Player and timer listener methods forward events to MovieCallback. onTick pauses or
 * resumes playback from the paused flag and from how much of the view is on screen.
 * onRemainingTime writes the seconds into timerText. The TextWatcher copies them into
 * leftTimeText, which the tap handler reads. resetMovie releases and drops the player so another
 * ad can be loaded.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.FileInputStream;

import jp.co.cydalor.polymorphicads.constant.CreativeType;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.ButtonHelper;
import jp.co.cydalor.polymorphicads.media.MoviePlayer;
import jp.co.cydalor.polymorphicads.media.MovieTimer;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.util.LogUtil;

@SuppressWarnings("deprecation")
public class FSMovieView extends RelativeLayout implements
        TextWatcher, TextureView.SurfaceTextureListener, View.OnKeyListener,
        MoviePlayer.MovieListener, MoviePlayer.ProgressListener, MovieTimer.TimerListener {

    public interface MovieCallback {
        void onMoviePlayed();

        void onMovieStarted();

        void onMovieCompleted();

        void onCloseClicked();

        void onProgress(double progress);

        void onProgressTime(int progressTime);

        void onSoundToggled(boolean isSoundOn);

        void onRepeatClicked();

        void onMovieSurfaceReady();

        void onMovieError(MediaPlayer mp, int what, int extra);
    }

    private MovieCallback callback;
    private MoviePlayer player;
    private MovieTimer timer;
    /**
     * Set on completion and at init but not read anywhere in this class.
     */
    private boolean completed;
    /**
     * Enables back-key handling in onKey: loadAd turns it on and loadAdFromStream turns it off.
     */
    private boolean shouldHandleKeyEvent;
    /**
     * Explicit pause flag that onTick honours: true after pauseMovie and at init, false after
     * startMovie, startMovieAt and resumeMovie.
     */
    private boolean paused;
    /**
     * Latest texture reported by the TextureView listener. It is handed to new players and
     * reinstalled when the view is reattached.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Mirror of the timer label text, kept current by onTextChanged, and null until the label
     * first changes.
     */
    private String leftTimeText;
    private ImageButton timerIcon;
    private ImageButton repeatButton;
    private TextView timerText;
    /**
     * The click URL and content type are taken from here. Only loadAd sets it, and resetMovie
     * clears it.
     */
    private FSAdDto adData;
    private String adUnitId;

    private Context context;
    /**
     * While true, taps on the view are ignored.
     */
    private boolean playFullMovie;

    public FSMovieView(Context context) {
        this(context, null);
    }

    public FSMovieView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        this.initLayout(context);
    }

    public void setCallback(MovieCallback callback) {
        this.callback = callback;
    }

    /**
     * Requires an existing player. Nulling it and the ad lets the next loadAd or loadAdFromStream
     * build a new one for its own ad. The texture is shown again and the completion thumbnail
     * hidden.
     */
    public void resetMovie() {
        player.release();

        player = null;
        adData = null;

        // Views are looked up by resource name in the host package at run time, so the layout must
        // define these ids.
        int rid_id_texture = getResources().getIdentifier("movie_texture_view", "id", context.getPackageName());
        int rid_id_thumbnail = getResources().getIdentifier("movie_view_complete_thumbnail", "id", context.getPackageName());

        TextureView movieView = (TextureView) findViewById(rid_id_texture);
        ImageView completeThumbnail = (ImageView) findViewById(rid_id_thumbnail);

        movieView.setVisibility(View.VISIBLE);
        completeThumbnail.setVisibility(View.INVISIBLE);
        showControls();
    }

    public void setShouldHandleKeyEvent(boolean enable) {
        this.shouldHandleKeyEvent = enable;
    }

    public void setPlayFullMovie(boolean enable) {
        this.playFullMovie = enable;
    }

    /**
     * Only the first ad since the last resetMovie is kept in adData, and a player is created only
     * when none exists, so repeat calls are ignored while a player is held. The back key is
     * handled for this path but not for streams.
     */
    public void loadAd(FSAdDto ad, String adUnitId) {
        if (ad == null) {
            return;
        }
        if (this.adData == null) {
            this.adData = ad;
        }
        if (player == null) {
            String contentData = ad.getContentData();
            player = new MoviePlayer(getContext(), contentData, surfaceTexture, adUnitId);
            player.setMovieListener(this);
            player.setProgressListener(this);
            shouldHandleKeyEvent = true;
            this.adUnitId = adUnitId;
        }
    }

    public void loadAdFromStream(FileInputStream inputStream, String adUnitId) {
        // Does nothing for a null stream or while a player is still held. adData is left unset, so
        // taps never count as clicks for this path.
        if (inputStream != null && player == null) {
            player = new MoviePlayer(getContext(), inputStream, surfaceTexture, adUnitId);
            player.setMovieListener(this);
            player.setProgressListener(this);
            shouldHandleKeyEvent = false;
            this.adUnitId = adUnitId;
        }
    }

    public void showCover(FileInputStream imageInputStream) {
        // BitmapFactory.decodeStream returns null for data it cannot decode, which leaves the
        // cover image empty while the container is still shown.
        Bitmap coverBitmap = BitmapFactory.decodeStream(imageInputStream);

        int rid_id_cover = getResources().getIdentifier("movie_view_preparing_cover", "id", context.getPackageName());
        int rid_id_container = getResources().getIdentifier("movie_view_preparing_container", "id", context.getPackageName());

        ImageView coverImageView = (ImageView) findViewById(rid_id_cover);
        coverImageView.setImageBitmap(coverBitmap);
        findViewById(rid_id_container).setVisibility(View.VISIBLE);
    }

    public void hideCover() {
        int rid_id_container = getResources().getIdentifier("movie_view_preparing_container", "id", context.getPackageName());
        findViewById(rid_id_container).setVisibility(View.INVISIBLE);
    }

    public void startMovie() {
        // The timer is only created here. It starts counting when onPlaybackStarted fires.
        // Clearing paused stops onTick from pausing again on the next tick.
        timer = new MovieTimer(this);
        paused = false;
        if (player != null) {
            player.play();
            int rid_id = getResources().getIdentifier("movie_view_container", "id", context.getPackageName());
            findViewById(rid_id).setVisibility(View.VISIBLE);
        }
    }

    public void startMovieAt(double position) {
        timer = new MovieTimer(this);
        paused = false;
        if (player != null) {
            // The position is set before play() so playback begins there rather than from the
            // start.
            player.setPosition(position);
            player.play();
            int rid_id = getResources().getIdentifier("movie_view_container", "id", context.getPackageName());
            findViewById(rid_id).setVisibility(View.VISIBLE);
        }
    }

    public double getMoviePosition() {
        if (player == null) {
            // With no player there is no position, so 0 is returned.
            return 0;
        }
        return player.getPosition();
    }

    public void pauseMovie() {
        // Because paused stays set, every later tick keeps the movie paused until resumeMovie or a
        // start method clears it.
        paused = true;
        if (player != null) {
            player.pause();
        }
    }

    public void resumeMovie() {
        paused = false;
        if (player != null) {
            player.resume();
        }
    }

    public void stopMovie() {
        // The timer is stopped and dropped, but the released player stays referenced, so loadAd
        // and loadAdFromStream create nothing new until resetMovie nulls it.
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (player != null) {
            player.release();
        }
    }

    /**
     * Swaps the countdown label and icon for the repeat button. showControls does the reverse.
     */
    public void showRepeatButton() {
        timerText.setVisibility(View.GONE);
        timerIcon.setVisibility(View.GONE);
        repeatButton.setVisibility(View.VISIBLE);
    }

    public void showControls() {
        timerText.setVisibility(View.VISIBLE);
        timerIcon.setVisibility(View.VISIBLE);
        repeatButton.setVisibility(View.GONE);
    }

    private void initLayout(Context context) {
        int layout_id = getResources().getIdentifier("fsad_movie_view_layout", "layout", context.getPackageName());
        // Inflating into this layout attaches the views as its children, so later findViewById
        // calls on this view find them.
        View layout = LayoutInflater.from(context).inflate(layout_id, this);

        int rid_id_close = getResources().getIdentifier("movie_view_close_button", "id", this.context.getPackageName());
        int rid_id_sound = getResources().getIdentifier("movie_view_sound_button", "id", this.context.getPackageName());
        int rid_id_repeat = getResources().getIdentifier("movie_view_finish_repeat", "id", this.context.getPackageName());

        ImageButton close = (ImageButton) layout.findViewById(rid_id_close);
        ImageButton sound = (ImageButton) layout.findViewById(rid_id_sound);
        ImageButton repeat = (ImageButton) layout.findViewById(rid_id_repeat);
        repeat.setVisibility(View.GONE);

        repeatButton = repeat;

        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onCloseClicked();
                }
            }
        });
        sound.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {

                    int rid_id_sound = getResources().getIdentifier("movie_view_sound_button", "id", context.getPackageName());
                    int drawable_id_on = getResources().getIdentifier("fsad_movie_volume_on_icon", "drawable", context.getPackageName());
                    int drawable_id_off = getResources().getIdentifier("fsad_movie_volume_off_icon", "drawable", context.getPackageName());

                    // toggleMute returns the new state, which picks the icon and is passed on to
                    // the callback.
                    boolean isSoundOn = player.toggleMute();
                    ImageButton imageButton = (ImageButton) layout.findViewById(rid_id_sound);
                    imageButton.setImageResource(isSoundOn ? drawable_id_on : drawable_id_off);
                    if (callback != null) {
                        callback.onSoundToggled(isSoundOn);
                    }
                }
            }
        });
        repeat.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onRepeatClicked();
                }
            }
        });
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Full再生中はOFF
                if (playFullMovie) {
                    return;
                }

                // 残り時間が未設定の場合、広告がない場合(loadAdFromStreamで読み込んだ動画)はなにもしない
                if (leftTimeText == null || adData == null) {
                    return;
                }

                // leftTimeText changes only through the timer label, which onRemainingTime fills
                // from an int. At "0" the countdown is over and the tap is ignored, while "12"
                // opens the click.
                int leftTime = Integer.valueOf(leftTimeText);
                if (leftTime > 0) {
                    FSMovieView.this.onAdClicked(v);
                }
            }
        });

        int rid_id_texture = getResources().getIdentifier("movie_texture_view", "id", this.context.getPackageName());
        int rid_id_timer = getResources().getIdentifier("movie_view_timer_text", "id", this.context.getPackageName());

        TextureView movieView = (TextureView) findViewById(rid_id_texture);
        movieView.setSurfaceTextureListener(this);
        timerText = (TextView) layout.findViewById(rid_id_timer);
        // Keeps leftTimeText equal to the label so the tap handler can read the remaining seconds.
        timerText.addTextChangedListener(this);

        int rid_id_timerIcon = getResources().getIdentifier("movie_view_timer_icon", "id", this.context.getPackageName());
        timerIcon = (ImageButton) layout.findViewById(rid_id_timerIcon);

        ButtonHelper.applyTouchColorFilter(getContext(), close);
        ButtonHelper.applyTouchColorFilter(getContext(), sound);
        ButtonHelper.applyTouchColorFilter(getContext(), repeat);

        shouldHandleKeyEvent = false;
        // Touch-mode focus lets the view receive key events, so the back key reaches onKey.
        setFocusableInTouchMode(true);
        setOnKeyListener(this);
        // Starts paused, so ticks cannot resume playback until startMovie or startMovieAt clears
        // the flag.
        paused = true;
        completed = false;
    }

    /**
     * Compares only heights: the visible part of this view against the parent's hit rect, with a
     * zero-height parent counting as not visible. For a 900 px parent, 700 visible px give 0.78
     * and pass, while 500 give 0.56 and fail.
     */
    private boolean isVisibleEnough(Rect localRect) {
        Rect parentRect = new Rect();
        ViewGroup parent = (ViewGroup) getParent();
        parent.getHitRect(parentRect);

        float visibleHeight = Math.abs(localRect.bottom - localRect.top);
        float containerHeight = Math.abs(parentRect.bottom - parentRect.top);

        return containerHeight != 0
                && (visibleHeight / containerHeight) > 0.66666666f;

    }

    /**
     * Needs adData from loadAd; the click listener skips a movie without it. Playback is paused
     * before the click URL is opened. The click request is sent only for non-NAST content, while
     * the click event is dispatched for all.
     */
    private void onAdClicked(View view) {
        Log.d("NAST", "++ performClick");
        this.pauseMovie();
        // Playback is paused first so the movie does not keep running behind the opened URL.
        UrlOpener.open(view.getContext(), adData.getClickUrl());

        if (adData.getAdContentType() != CreativeType.NAST) {
            AdRequests.sendClick(view.getContext(), adData);
        }

        AdCallbackDispatcher.dispatchEvent(view.getContext(), AdCallbackDispatcher.EventType.SUCCESS_CLICK_AD, this.adUnitId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Uses the same 16:9 fit as the WebView variant, but applies it to the TextureView child's
        // params. These are changed before super.onMeasure, so the same pass measures the child at
        // the new size. For 1280x720 the ratio equals 16/9, is not greater, and gives 1280x720.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec);
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec);

        if (maxHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float screenRatio = (float) maxWidth / maxHeight;
        float movieRatio = 16.0F / 9.0F;

        boolean isLong = screenRatio > movieRatio;
        int actualHeight = isLong ? maxHeight : (int) (maxWidth * 9.0F / 16.0F);
        int actualWidth = isLong ? (int) (maxHeight * 16.0F / 9.0F) : maxWidth;

        int rid_id_texture = getResources().getIdentifier("movie_texture_view", "id", context.getPackageName());

        View playerView = this.findViewById(rid_id_texture);
        ViewGroup.LayoutParams layoutParams = playerView.getLayoutParams();
        layoutParams.height = actualHeight;
        layoutParams.width = actualWidth;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // TextureView.setSurfaceTexture needs API 16. Without a saved texture there is nothing to
        // reinstall.
        if (surfaceTexture == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            return;
        }

        int rid_id_texture = getResources().getIdentifier("movie_texture_view", "id", context.getPackageName());

        TextureView movieView = (TextureView) findViewById(rid_id_texture);
        // Reinstalling the saved texture after reattachment keeps the surface the player draws
        // into. This works because onSurfaceTextureDestroyed returns false.
        if (movieView != null && movieView.getSurfaceTexture() != surfaceTexture) {
            movieView.setSurfaceTexture(surfaceTexture);
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        if (player != null && surfaceTexture != null) {
            // A player created before the surface existed gets it here. onMovieSurfaceReady fires
            // even without a player.
            player.setSurface(new Surface(surfaceTexture));
        }
        if (callback != null) {
            callback.onMovieSurfaceReady();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        surfaceTexture = surface;
        // Returning false tells TextureView not to release the texture, so it stays usable after a
        // detach and can be reinstalled in onAttachedToWindow.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        surfaceTexture = surface;
    }

    @Override
    public void onPrepared() {
        if (callback != null) {
            // The player's prepared event is what reaches the callback as onMovieStarted.
            callback.onMovieStarted();
        }
    }

    @Override
    public void onCompletion() {
        // Pausing sets paused, so later ticks cannot restart the finished movie.
        this.pauseMovie();

        int rid_id_texture = getResources().getIdentifier("movie_texture_view", "id", context.getPackageName());
        int rid_id_thumbnail = getResources().getIdentifier("movie_view_complete_thumbnail", "id", context.getPackageName());

        TextureView movieView = (TextureView) findViewById(rid_id_texture);
        ImageView completeThumbnail = (ImageView) findViewById(rid_id_thumbnail);

        completeThumbnail.setVisibility(View.VISIBLE);

        if (movieView != null && completeThumbnail != null) {
            // The last rendered frame is copied into the thumbnail and the texture hidden, so the
            // final image stays on screen. resetMovie undoes this.
            completeThumbnail.setImageBitmap(movieView.getBitmap());
            movieView.setVisibility(INVISIBLE);
        }

        completed = true;
        if (timer != null) {
            timer.stop();
            timer = null;
        }
        if (callback != null) {
            callback.onMovieCompleted();
        }
    }

    @Override
    public void onPlaybackStarted() {
        if (timer != null) {
            // The timer exists only after startMovie or startMovieAt, so playback begun any other
            // way runs without ticks.
            timer.start();
        }
        if (callback != null) {
            callback.onMoviePlayed();
        }
    }

    @Override
    public void onProgress(double progress) {
        if (callback != null) {
            callback.onProgress(progress);
        }
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        if (timer != null) {
            // The timer is stopped but stays referenced until stopMovie or completion clears it.
            timer.stop();
        }
        if (callback != null) {
            callback.onMovieError(mp, what, extra);
        }
    }

    @Override
    public void onCurrentTime(int progressTime) {
        if (callback != null) {
            callback.onProgressTime(progressTime);
        }
    }

    @Override
    public void onRemainingTime(int leftTime) {
        // Setting the text fires onTextChanged, which updates leftTimeText.
        timerText.setText(String.valueOf(leftTime));
    }

    @Override
    public void onTick(double progress) {

        Rect drawingRect = new Rect();
        // getLocalVisibleRect returns false when no part of the view is on screen, and otherwise
        // fills drawingRect with the visible part that isVisibleEnough measures.
        boolean anyPartVisible = this.getLocalVisibleRect(drawingRect);

        // Checked in order: explicit pause, nothing on screen, less than two thirds visible.
        // pauseMovie sets paused, so an explicit pause holds on later ticks until resumeMovie or
        // startMovie clears it. A pause for visibility leaves paused unset, so playback resumes
        // once the view is visible enough again. resumeMovie is called only while seconds remain.
        if (paused) {
            this.pauseMovie();
        } else if (!anyPartVisible) {
            if (player != null) player.pause();
        } else if (!this.isVisibleEnough(drawingRect)) {
            if (player != null) player.pause();
        } else if (Integer.valueOf(timerText.getText().toString()) > 0) {
            this.resumeMovie();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only real changes are stored and logged, so repeated identical text does nothing.
        if (!s.toString().equals(leftTimeText)) {
            leftTimeText = s.toString();
            LogUtil.logDebug(this.getContext(), "left movie duration: " + s.toString() + " sec");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (shouldHandleKeyEvent) {
            // Only the key release stops the movie, so one press does not stop it twice. Returning
            // false leaves the event unconsumed for other handlers.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                this.stopMovie();
            }
        }
        return false;
    }
}
