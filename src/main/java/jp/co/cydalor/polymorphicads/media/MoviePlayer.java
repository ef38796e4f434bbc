/*
 * Wraps a MediaPlayer that renders an ad video onto a SurfaceTexture and reports playback to
 * listeners. Each public constructor builds the player from a file descriptor or a path and starts
 * asynchronous preparation. Once the player is prepared, play, pause and resume drive both the
 * MediaPlayer and a MovieTimer. The timer's 100 ms ticks come back through onTick, which polls the
 * current position and reports the progress fraction and the elapsed and remaining whole seconds.
 * The prepared and completed flags gate play, pause and resume; completion or an error stops the
 * timer. Audio starts muted, and release frees the player and the surface.
 */
package jp.co.cydalor.polymorphicads.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Surface;

import java.io.FileInputStream;
import java.io.IOException;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.util.LogUtil;

import static jp.co.cydalor.polymorphicads.util.DeviceUtil.MathUtil.divide;
import static jp.co.cydalor.polymorphicads.util.DeviceUtil.MathUtil.subtract;

public class MoviePlayer implements MovieTimer.TimerListener {

    private Context context;

    private MediaPlayer player;
    private Surface surface;

    /**
     * Set only in onPrepared and cleared by release; play, pause and resume do nothing while it is
     * false.
     */
    private boolean prepared;
    private boolean soundEnabled;
    /**
     * Set by completion or by an error and never cleared, so a finished or failed video cannot be
     * started again with play or resume.
     */
    private boolean completed;
    /**
     * Cleared by play so that onPlaybackStarted fires once after each play call.
     */
    private boolean startNotified;

    /**
     * Milliseconds; refreshed from getCurrentPosition on each tick, or set by setPosition.
     */
    private double position;
    /**
     * Milliseconds; it can stay 0 after preparation until the background poll in onPrepared
     * delivers the real length.
     */
    private double duration;

    /**
     * Position captured at preparation; onTick compares the live position with it to detect that
     * frames are actually moving.
     */
    private double resumePosition;

    private MovieTimer timer = new MovieTimer(this);

    private String adUnitId;

    public interface MovieListener {
        void onPrepared();
        void onProgress(double position);
        void onError(MediaPlayer mp, int what, int extra);
        void onCompletion();
        void onPlaybackStarted();
    }

    public interface ProgressListener {
        void onCurrentTime(int sec);
        void onRemainingTime(int sec);
    }

    private MovieListener movieListener;
    private ProgressListener progressListener;

    /**
     * 動画プレーヤーを作成します
     * @param context : コンテキスト
     * @param streams : メモリーストリーム
     * @param surfaceTexture サーフェス
     * @param adUnitId アドユニットID
     */
    public MoviePlayer(Context context, FileInputStream streams, SurfaceTexture surfaceTexture, String adUnitId) {
        this(context);
        // With a null texture no MediaPlayer is built and adUnitId is not stored, so hasPlayer
        // stays false and play, pause, resume and release do nothing.
        if(surfaceTexture != null) {
            // The Surface is kept in a field so that release can free it along with the player.
            player = prepareFromStream(streams, surface = new Surface(surfaceTexture), false);
            this.adUnitId = adUnitId;
        }
    }

    /**
     * 動画プレーヤーを作成します
     * @param context コンテキスト
     * @param path 動画ファイルパス
     * @param surfaceTexture サーフェス
     * @param adUnitId アドユニットID
     */
    public MoviePlayer(Context context, String path, SurfaceTexture surfaceTexture, String adUnitId) {
        this(context);
        if(surfaceTexture != null) {
            // Same as the stream constructor but reads from a path; looping is off.
            player = prepareFromPath(path, surface = new Surface(surfaceTexture), false);
            this.adUnitId = adUnitId;
        }
    }

    /**
     * 動画プレーヤーを作成します
     * @param context : コンテキスト
     * @param streams : メモリーストリーム
     * @param surfaceTexture サーフェス
     * @param adUnitId アドユニットID
     * @param isLoop ループ再生するか否か
     */
    public MoviePlayer(Context context, FileInputStream streams, SurfaceTexture surfaceTexture, String adUnitId, boolean isLoop) {
        this(context);
        if(surfaceTexture != null) {
            // Only this constructor lets the caller turn on looping.
            player = prepareFromStream(streams, surface = new Surface(surfaceTexture), isLoop);
            this.adUnitId = adUnitId;
        }
    }

    private MoviePlayer(Context context) {
        this.context = context;
        prepared = false;
        soundEnabled = false;
        completed = false;
    }

    /**
     * 再生時間（スライダーにつかうトラックポジション）の現在の値を取得します
     *
     * @return 動画のポジション（ミリ秒単位）
     */
    public double getPosition() {
        return position;
    }

    /**
     * トラックポジションを変更し再生時間を変更します
     *
     * @param newPosition : 変更する動画ポジション（ミリ秒単位）
     */
    public void setPosition(double newPosition) {
        this.position = newPosition;
        // Seeks only when a player exists and the target is not 0, so 0 is just stored. A value
        // set before preparation is applied in onPrepared.
        if (this.player != null && this.position != 0) {
            this.player.seekTo((int)this.position);
        }
    }

    /**
     * 動画の再生を開始（または再開）します。
     */
    public void play() {
        if (hasPlayer() && prepared && !completed && !player.isPlaying()) {
            // Resetting this lets the next movement of the position raise onPlaybackStarted again;
            // resume skips the reset and reports no new start.
            startNotified = false;
            player.start();
            timer.start();
        }
    }

    /**
     * 動画の再生を停止します。
     */
    public void pause() {
        if (hasPlayer() && prepared && !completed && player.isPlaying()) {
            player.pause();
            timer.pause();
        }
    }

    /**
     * 動画を再開します。
     */
    public void resume() {
        if (hasPlayer() && prepared && !completed && !player.isPlaying()) {
            player.start();
            timer.start();
        }
    }

    /**
     * 動画の音声ミュートを切り替えします。
     * @return 音声が有効になった場合はtrue
     */
    public boolean toggleMute() {
        this.soundEnabled = !this.soundEnabled;
        // Both channels get the same volume: 1.0 when sound is on and 0.0 when it is off. Starting
        // from the muted player made by createPlayer, the first call turns sound on and returns
        // true.
        player.setVolume(this.soundEnabled ? 1.0f :0.0f, !this.soundEnabled ? 0.0f : 1.0f);
        return this.soundEnabled;
    }

    /**
     * プレーヤーを解放します
     */
    public void release() {
        // Cleared before the null check, so the controls stop working even when no player was ever
        // created.
        prepared = false;
        if(hasPlayer()) {
            if(player.isPlaying()) {
                player.stop();
            }
            player.release();
            player = null;
            // The surface is never null here, because each constructor sets it in the same
            // statement that creates the player.
            surface.release();
            // Stops the tick chain; a tick already queued that finds no player also stops the
            // timer from onTick.
            timer.stop();
        }
    }

    /**
     * プレーヤーのサーフェスを変更します
     * @param surface サーフェス
     */
    public void setSurface(Surface surface) {
        if(player != null) {
            player.setSurface(surface);
        }
    }

    /**
     * リスナーを登録します
     * @param movieListener リスナー
     */
    public void setMovieListener(MovieListener movieListener) {
        this.movieListener = movieListener;
    }

    /**
     * リスナーを登録 します
     *
     * @param progressListener
     */
    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    private MediaPlayer prepareFromStream(FileInputStream stream, Surface surface, boolean isLoop){
        // Player is still null when a constructor calls this; any earlier player would be freed
        // before a new one is built.
        if(player != null) {
            player.release();
            player = null;
        }
        MediaPlayer result = createPlayer();
        try {
            result.setLooping(isLoop);
            result.setDataSource(stream.getFD());
            result.setSurface(surface);
            // prepareAsync returns at once, and preparation finishes later in the
            // OnPreparedListener set by createPlayer.
            result.prepareAsync();
        } catch (IllegalArgumentException illegalArgument) {
            int messageIdForInstance = context.getResources().getIdentifier("error_init_media_player", "string", context.getPackageName());
            LogUtil.logError(context, messageIdForInstance);
            LogUtil.logError(context, illegalArgument.getMessage());
        } catch (IOException e) {
            int messageIdForInstance = context.getResources().getIdentifier("error_init_media_player", "string", context.getPackageName());
            LogUtil.logError(context, messageIdForInstance);
            e.printStackTrace();
        }
        // After a caught setup error the unprepared player is still returned, so prepared never
        // becomes true and the controls stay inactive.
        return result;
    }

    private MediaPlayer prepareFromPath(String path, Surface surface, boolean isLoop){
        if(player != null) {
            player.release();
            player = null;
        }
        MediaPlayer result = createPlayer();
        try {
            // UrlCompat returns the path unchanged, so the path must already be a form that
            // Uri.parse and setDataSource accept.
            String target = UrlCompat.adjustUrlScheme(path);
            result.setLooping(isLoop);
            result.setDataSource(context, Uri.parse(target));
            result.setSurface(surface);
            result.prepareAsync();
        } catch (IllegalArgumentException illegalArgument) {
            int messageIdForInstance = context.getResources().getIdentifier("error_init_media_player", "string", context.getPackageName());
            LogUtil.logError(context, messageIdForInstance);
            LogUtil.logError(context, illegalArgument.getMessage());
        } catch (IOException e) {
            int messageIdForInstance = context.getResources().getIdentifier("error_init_media_player", "string", context.getPackageName());
            LogUtil.logError(context, messageIdForInstance);
            e.printStackTrace();
        }
        return result;
    }

    private MediaPlayer createPlayer() {
        MediaPlayer result = new MediaPlayer();
        result.setOnErrorListener(new MediaPlayer.OnErrorListener(){
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Handled here, so the player does not also report a completion for the failed
                // play; the play ends as a completion would end it.
                completed = true;
                // Stops ticks so that no progress is reported after a failure.
                timer.stop();
                if(movieListener != null) {
                    movieListener.onError(mp, what, extra);
                }
                return true;
            }
        });
        result.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                MoviePlayer.this.prepared = true;

                // getDuration may still report 0 right after preparation. What it reports now is
                // used until the value polled on a background thread is applied on the main thread
                // in onPostExecute.
                MoviePlayer.this.duration = mp.getDuration();
                new AsyncTask<MediaPlayer, Double, Double>(){
                    @Override
                    protected Double doInBackground(MediaPlayer... params) {
                        return pollDuration(params);
                    }
                    @Override
                    protected void onPostExecute(Double result) {
                        applyDuration(result);
                    }

                    protected Double pollDuration(MediaPlayer... params) {
                        // 動画の長さが取得できるまで0.1秒間隔で問い合わせる
                        int limit = 10* 1000;
                        double result = 0.0;

                        int ts = 100;
                        int count = 0;
                        // Polls every 100 ms, stopping at the first non-zero duration. Because
                        // count runs from 0 through 10000, there can be up to 10001 reads, about
                        // 1000 seconds.
                        while (result == 0.0 && count <= limit) {
                            try {
                                result = params[0].getDuration();
                                count++;
                                Thread.sleep(ts);
                            } catch (InterruptedException e) {
                            } catch (IllegalStateException e) {
                                // Released before a duration came: none will come.
                                break;
                            }
                        }
                        return result;
                    }

                    protected void applyDuration(Double result) {
                        // Runs from onPostExecute on the main thread; the superclass onPostExecute
                        // does nothing more.
                        super.onPostExecute(result);
                        MoviePlayer.this.duration = result;
                    }
                }.execute(mp);


                // Snapshot that onTick uses to tell when playback has really moved on from the
                // start point.
                resumePosition = MoviePlayer.this.position;

                // Applies a position given through setPosition before preparation finished.
                if (MoviePlayer.this.position != 0) {
                    player.seekTo((int) MoviePlayer.this.position);
                }

                // Uses the duration read just above, which may still be 0. For example, 30000 ms
                // of duration and 5000 ms of position give 30 − 5 = 25 seconds remaining.
                double totalSec = divide(MoviePlayer.this.duration, 1000.0d);
                double currentSec = divide(MoviePlayer.this.position, 1000.0d);

                if(progressListener != null) {

                    double remainSec = subtract(totalSec, currentSec);
                    // The cast truncates, so 24.7 seconds is reported as 24.
                    progressListener.onRemainingTime((int)remainSec);
                }

                if(movieListener != null) {
                    movieListener.onPrepared();
                }
            }
        });
        result.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                completed = true;
                timer.stop();
                if(movieListener != null) {
                    movieListener.onCompletion();
                    // The completion event is dispatched only when a movie listener is set.
                    AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.COMPLETE_PLAY_MOVIE, adUnitId);
                }
            }
        });

        result.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // Muted on both channels to match soundEnabled = false, so the first toggleMute call
        // unmutes.
        result.setVolume(0.0f, 0.0f);
        return result;
    }

    private boolean hasPlayer() {
        return player != null;
    }

    @Override
    public void onTick(double elapsed) {

        // A tick that arrives after release finds no player and ends the timer.
        if (hasPlayer()) {

            position = player.getCurrentPosition();
            // Fires once after each play, when the position first leaves the preparation snapshot.
            // It is not marked without a listener, so it can still fire once a listener is set.
            if (!startNotified && resumePosition != position) {
                if (movieListener != null) {
                    startNotified = true;
                    movieListener.onPlaybackStarted();
                }
            }

            if (movieListener != null) {
                // The fraction played; for example, 15000 ms of a 60000 ms video gives 0.25.
                double progress = divide(position, duration);
                movieListener.onProgress(progress);
            }

            if(progressListener != null) {
                double totalSec = divide(duration, 1000.0d);
                double currentSec = divide(position, 1000.0d);
                double remainSec = subtract(totalSec, currentSec);
                remainSec = Math.max(0.0d, remainSec);//マイナス値は0に丸める

                // Both values truncate: 12.9 s elapsed is reported as 12, and 47.1 s remaining is
                // reported as 47.
                progressListener.onCurrentTime((int) currentSec);
                progressListener.onRemainingTime((int)remainSec);
            }
        } else {
            timer.stop();
        }
    }
}
