/*
 * Plays an ad video on a TextureView inside this layout and passes the player's events on to a
 * MovieCallback. The surface texture arrives through the listener methods and is kept in
 * surfaceTexture. preparePlayer builds the MoviePlayer with whatever texture is known at that
 * point, and onSurfaceTextureAvailable passes a new Surface to a player that already exists. play,
 * pause and resume drive the player and the playing flag, onCompletion marks finished, and
 * onAttachedToWindow puts the kept texture back on the view after it is attached again.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.FileInputStream;

import jp.co.cydalor.polymorphicads.media.MoviePlayer;
import jp.co.cydalor.polymorphicads.util.LogUtil;

public class FSPinPMovieView extends RelativeLayout implements TextWatcher, TextureView.SurfaceTextureListener, View.OnKeyListener, MoviePlayer.MovieListener, MoviePlayer.ProgressListener {

    private Context appContext;
    private MoviePlayer moviePlayer;
    private MovieCallback callback;
    /**
     * Kept because onSurfaceTextureDestroyed returns false, which leaves the texture unreleased so
     * it can be set back on the TextureView later.
     */
    private SurfaceTexture surfaceTexture;
    private boolean backKeyEnabled;
    private boolean playing;
    private boolean finished;
    private String adUnitId;
    /**
     * The last text seen by onTextChanged, so each distinct value is logged once, however many
     * times it is repeated.
     */
    private String lastDurationText;

    public FSPinPMovieView(Context context) {
        this(context, null);
    }

    public FSPinPMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
        appContext = context;
        initViews(context);
    }

    public void setCallback(MovieCallback callback) {
        this.callback = callback;
    }

    /**
     * Builds the player only on the first call with a non-null stream, and later calls change
     * nothing. surfaceTexture is still null here if the TextureView is not ready yet.
     */
    public void preparePlayer(FileInputStream input, String adUnitId) {
        if (input != null && moviePlayer == null) {

            moviePlayer = new MoviePlayer(getContext(), input, surfaceTexture, adUnitId, true);

            moviePlayer.setMovieListener(this);
            moviePlayer.setProgressListener(this);

            backKeyEnabled = false;
            this.adUnitId = adUnitId;
        }
    }

    /**
     * Shows the decoded image in the preparing container; hideCover uses INVISIBLE, so the
     * container keeps its space.
     */
    public void showCover(FileInputStream input) {
        Bitmap coverBitmap = BitmapFactory.decodeStream(input);

        int rid_id_cover = getResources().getIdentifier("movie_view_preparing_cover", "id", this.appContext.getPackageName());
        int rid_id_container = getResources().getIdentifier("movie_view_preparing_container", "id", this.appContext.getPackageName());

        ((ImageView) findViewById(rid_id_cover)).setImageBitmap(coverBitmap);
        findViewById(rid_id_container).setVisibility(VISIBLE);
    }

    public void hideCover() {
        int rid_id_container = getResources().getIdentifier("movie_view_preparing_container", "id", this.appContext.getPackageName());
        findViewById(rid_id_container).setVisibility(INVISIBLE);
    }

    /**
     * play, pause and resume set the playing flag and forward to the player only when one exists.
     * With no player they change the flag alone.
     */
    public void pause() {
        playing = false;
        if (moviePlayer != null) {
            moviePlayer.pause();
        }
    }

    public double getMoviePosition() {
        if (moviePlayer == null) {
            return 0;
        }

        return moviePlayer.getPosition();
    }

    public void play() {
        playing = true;
        if (moviePlayer != null) {
            moviePlayer.play();
        }
    }

    public void resume() {
        playing = true;
        if (moviePlayer != null) {
            moviePlayer.resume();
        }
    }

    public void release() {
        if (moviePlayer != null) {
            moviePlayer.release();
        }
    }

    /**
     * Runs from the constructor after appContext is set, which the id lookup needs. Being
     * focusable in touch mode with a key listener lets this view receive the back key once it has
     * focus.
     */
    private void initViews(Context context) {

        int layout_id = getResources().getIdentifier("fsad_pinp_movie_view_layout", "layout", context.getPackageName());
        LayoutInflater.from(context).inflate(layout_id, this);

        int rid_id_texture = getResources().getIdentifier("movie_texture_view", "id", this.appContext.getPackageName());
        TextureView movieView = (TextureView) findViewById(rid_id_texture);
        movieView.setSurfaceTextureListener(this);
        backKeyEnabled = false;
        setFocusableInTouchMode(true);
        setOnKeyListener(this);

        playing = true;
        finished = false;
    }

    /**
     * Sizes the texture view to the largest 16:9 box inside the given size before the children are
     * measured. 1280×720 is exactly 16/9, is not above it, and keeps 1280×720; a tall 720×1280
     * gets 720×405.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        if (viewHeight <= 0) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        float viewRatio = (float) viewWidth / viewHeight;
        boolean useFullHeight = viewRatio > ((float) 16 / 9);

        int rid_id_texture = getResources().getIdentifier("movie_texture_view", "id", this.appContext.getPackageName());
        View textureView = findViewById(rid_id_texture);
        ViewGroup.LayoutParams param = textureView.getLayoutParams();
        param.height = useFullHeight ? viewHeight : (int) ((float) viewWidth * 9 / 16);
        param.width = useFullHeight ? (int) ((float) viewHeight * 16 / 9) : viewWidth;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // TextureView.setSurfaceTexture exists only from JELLY_BEAN on, hence the version check.
        // The same-texture test avoids setting the texture the view already holds.
        if (surfaceTexture != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int rid_id_texture = getResources().getIdentifier("movie_texture_view", "id", this.appContext.getPackageName());
            TextureView movieView = (TextureView) findViewById(rid_id_texture);
            if (movieView != null && movieView.getSurfaceTexture() != surfaceTexture) {
                movieView.setSurfaceTexture(surfaceTexture);
            }
        }
    }

    /**
     * A player built earlier gets its Surface now, and the callback hears that the surface is
     * ready even when no player exists yet.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
        if (moviePlayer != null && surfaceTexture != null) {
            moviePlayer.setSurface(new Surface(surfaceTexture));
        }
        if (callback != null) {
            callback.onSurfaceReady();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        surfaceTexture = surface;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false tells TextureView not to release the texture, so it stays usable for
        // onAttachedToWindow.
        surfaceTexture = surface;
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        surfaceTexture = surface;
    }

    @Override
    public void onPrepared() {
        if (callback != null) {
            callback.onStart();
        }
    }

    @Override
    public void onCompletion() {
        // pause runs first, so playing is false and the player is paused before finished is set
        // and the callback is told.
        pause();
        finished = true;
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    public void onPlaybackStarted() {
        if (callback != null) {
            callback.onBuffer();
        }
    }

    @Override
    public void onProgress(double rate) {
        if (callback != null) {
            callback.onRatio(rate);
        }
    }

    @Override
    public void onError(MediaPlayer mp, int what, int extra) {
        if (callback != null) {
            callback.onPlayerError(mp, what, extra);
        }
    }

    @Override
    public void onCurrentTime(int timeSec) {
        if (callback != null) {
            callback.onTime(timeSec);
        }
    }

    @Override
    public void onRemainingTime(int timeSec) {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (!s.toString().equals(lastDurationText)) {
            lastDurationText = s.toString();

            LogUtil.logDebug(this.getContext(), "left movie duration: " + s.toString() + " sec");
        }
    }

    @Override
    public void afterTextChanged(Editable s) {}

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (!backKeyEnabled) {
            return false;
        }

        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            release();

        }
        return false;
    }

    public interface MovieCallback {
        void onRatio(double rate); // 再生率

        void onTime(int timeSec); // 動画の再生ポジション

        void onPlayerError(MediaPlayer mp, int what, int extra); // MediaPlayerエラー

        void onSurfaceReady(); // SurfaceTextureの初期化完了

        void onStart();

        void onComplete();

        void onBuffer();

    }

}
