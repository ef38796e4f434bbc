/*
 * Robolectric tests of the movie ad rules, run against a stub ad server that each test starts
 * fresh. Some tests drive one piece directly (MoviePlayer, MovieTimer, FSMovieView, FSNastView,
 * FSJavaScriptMovieView, AdXmlResponse). Others start a whole unit through MovieExample.start and
 * wait for the callback lines that ExampleActivity.events collects. Waiting goes through the
 * static MovieExample helpers. play is given a condition and a limit in milliseconds, and its
 * boolean result is asserted wherever the wait must succeed. run lets a set time pass so that
 * timers, threads and animations can act before a value is sampled.
 */
package jp.co.cydalor.polymorphicads;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.view.WindowManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowSettings;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import jp.co.cydalor.polymorphicads.constant.ViewRate;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.example.BannerExample;
import jp.co.cydalor.polymorphicads.example.ExampleActivity;
import jp.co.cydalor.polymorphicads.example.Host;
import jp.co.cydalor.polymorphicads.example.HostPaint;
import jp.co.cydalor.polymorphicads.example.MovieExample;
import jp.co.cydalor.polymorphicads.media.MoviePlayer;
import jp.co.cydalor.polymorphicads.media.MovieTimer;
import jp.co.cydalor.polymorphicads.network.AdXmlResponse;
import jp.co.cydalor.polymorphicads.view.common.FSJavaScriptMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSNastView;
import stubs.AdServerStub;

import static jp.co.cydalor.polymorphicads.example.MovieExample.event;
import static jp.co.cydalor.polymorphicads.example.MovieExample.find;
import static jp.co.cydalor.polymorphicads.example.MovieExample.fragmentView;
import static jp.co.cydalor.polymorphicads.example.MovieExample.play;
import static jp.co.cydalor.polymorphicads.example.MovieExample.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the movie jobs rest on: view-rate points, the NAST reply, the finish screen's button. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPaint.class)
public class MovieRulesTest {

    /**
     * Stub ad server for the current test. Its rootUrl, baseUrl and nastUrl build the expected
     * values, so no test depends on the port it got, and received lists the requests it saw, for
     * checking reports.
     */
    private AdServerStub server;

    /**
     * The server must be up before describeUrl, because the movie URL is built from its rootUrl.
     */
    @Before
    public void setUp() throws Exception {
        server = Host.startAdServer();
        MovieExample.prepare();
        MovieExample.describeUrl(server.rootUrl() + "/www/movie.mp4");
    }

    @After
    public void tearDown() {
        // Stopping here lets the next test's setUp start its own server with no leftover overrides
        // or received requests.
        server.stop();
    }

    /**
     * Fetches the stub's NAST XML as one string. Tests parse it as it is, or edit it with a plain
     * text replace before parsing.
     */
    private String nastReply() throws Exception {
        InputStream in = new URL(server.nastUrl()).openStream();
        try {
            // With the "\\A" delimiter, Scanner hands back the whole stream as one token. An empty
            // body would make next() throw, so this helper suits only replies that have content.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            // Closed in finally so a failed read does not leave the connection open for later
            // tests.
            in.close();
        }
    }

    @Test
    public void moviePlayerReportsEachViewRatePointAndTheSecondsLeftAndHoldsWhilePaused() throws Exception {
        // Both lists record each new value once, so the assertions read a clean sequence of
        // view-rate points and countdown seconds rather than every progress callback.
        final List<ViewRate> rates = new ArrayList<ViewRate>();
        final List<Integer> secondsLeft = new ArrayList<Integer>();
        // Index 0 turns true on onPrepared and index 1 on onCompletion. An array is used because
        // the anonymous listener can only change state through a final reference.
        final boolean[] prepared = new boolean[2];
        final MoviePlayer player = new MoviePlayer(RuntimeEnvironment.getApplication(),
                new FileInputStream("stubs/www/movie.mp4"), new SurfaceTexture(0), "unit");
        player.setMovieListener(new MoviePlayer.MovieListener() {
            public void onPrepared() { prepared[0] = true; }
            public void onProgress(double position) {
                ViewRate rate = ViewRate.fromRatio(position);
                // fromRatio gives null between points, and those calls are skipped. A point is
                // added only when it differs from the last one added, so repeated progress inside
                // one band counts once.
                if (rate != null && (rates.isEmpty() || rates.get(rates.size() - 1) != rate)) rates.add(rate);
            }
            public void onError(MediaPlayer mp, int what, int extra) { }
            public void onCompletion() { prepared[1] = true; }
            public void onPlaybackStarted() { }
        });
        player.setProgressListener(new MoviePlayer.ProgressListener() {
            public void onCurrentTime(int sec) { }
            public void onRemainingTime(int sec) {
                // Adds the remaining seconds only when the value changes, giving a countdown such
                // as 3, 2, 1, 0.
                if (secondsLeft.isEmpty() || secondsLeft.get(secondsLeft.size() - 1) != sec) secondsLeft.add(sec);
            }
        });
        // Null is passed as the activity to play and run, since this player is not attached to any
        // screen.
        ExampleActivity activity = null;
        play(activity, new Callable<Boolean>() {
            public Boolean call() { return prepared[0]; }
        }, 3000);
        run(activity, 300); // the duration is read on a background thread
        // Playback starts only after prepare and the background duration read have had time.
        // Calling play earlier would race the preparation.
        player.play();
        play(activity, new Callable<Boolean>() {
            public Boolean call() { return player.getPosition() >= 1000; }
        }, 3000);
        // Once paused, the position must not move over the next 500 ms, which is checked with an
        // exact delta of 0.
        player.pause();
        double at = player.getPosition();
        run(activity, 500);
        assertEquals(at, player.getPosition(), 0);
        player.resume();
        play(activity, new Callable<Boolean>() {
            public Boolean call() { return prepared[1]; }
        }, 5000);
        // Only the first three entries are checked, so any later point reached near the end does
        // not affect the test.
        assertEquals("[QUARTER, HALF, THREE_QUARTER]", rates.subList(0, 3).toString());
        assertEquals("[3, 2, 1, 0]", secondsLeft.toString());
    }

    @Test
    public void nastReplyIsReadByPosition() throws Exception {
        // AdXmlResponse exposes the reply by slot (first and second image, video, first, third and
        // fourth text, action, first and second tracker). Each expected value comes from the
        // stub's reply, with its URLs built from the server.
        AdXmlResponse nast = new AdXmlResponse(nastReply());
        assertEquals(server.rootUrl() + "/www/cover.png", nast.firstImage.url);
        assertEquals(64, nast.firstImage.width);
        assertEquals(34, nast.firstImage.height);
        assertEquals(server.rootUrl() + "/www/icon.png", nast.secondImage.url);
        assertEquals(server.rootUrl() + "/www/movie.mp4", nast.video.url);
        assertEquals(36, nast.video.height);
        assertEquals("Stub NAST ad", nast.firstText.text);
        assertEquals("Install", nast.thirdText.text);
        assertEquals("4.5", nast.fourthText.text);
        assertEquals(server.baseUrl() + "/click-target/nast", nast.action.url);
        assertEquals(server.baseUrl() + "/nast/track/start", nast.firstTracker.url);
        assertEquals(server.baseUrl() + "/nast/track/complete", nast.secondTracker.url);
    }

    @Test
    public void nastCardWithAWholeNumberRatingKeepsItsLastStars() throws Exception {
        // Changes the rating in the stub's reply from 4.5 to 4 before the unit asks for it, so the
        // card is built from a whole-number rating.
        server.override("/api/nast", 200, "text/xml", nastReply().replace(">4.5<", ">4<"));
        ExampleActivity activity = MovieExample.start("rules-nast-rating", PolymorphicAds.AdType.RECTANGLE_MOVIE);
        assertTrue(play(activity, event("onCompletePlayMovie rules-nast-rating RECTANGLE_MOVIE"), 15000));
        View nast = find(activity.getWindow().getDecorView(), "rectangle_nast_view");
        // With a whole rating, all five entries of the stars string are equal. For comparison, 4.5
        // on the same card gives "16 16 16 16 8".
        assertEquals("16 16 16 16 16", MovieExample.stars(nast));
    }

    @Test
    public void emptyNastReplyMovesOnToTheNextAd() throws Exception {
        // An empty NAST body is served, yet the unit must still reach onCompletePlayMovie instead
        // of stalling.
        server.override("/api/nast", 200, "text/xml", "");
        ExampleActivity activity = MovieExample.start("rules-nast-empty", PolymorphicAds.AdType.RECTANGLE_MOVIE);
        assertTrue(play(activity, event("onCompletePlayMovie rules-nast-empty RECTANGLE_MOVIE"), 15000));
        // The first impression POST names ad 1002, so the unit went on to the next ad instead of
        // the one whose NAST reply was empty.
        assertTrue(server.received("POST /api/measure/imp").get(0).contains("\"adId\":1002"));
    }

    @Test
    public void finishScreenButtonOpensTheAdReportsTheClickAndCloses() throws Exception {
        // The leading space lets the id be appended straight to a callback name, giving lines such
        // as "onReadyPlayMovie rules-finish FORCE_MOVIE".
        String id = " rules-finish FORCE_MOVIE";
        ExampleActivity activity = MovieExample.start("rules-finish", PolymorphicAds.AdType.FORCE_MOVIE);
        assertTrue(play(activity, event("onReadyPlayMovie" + id), 10000));
        PolymorphicAds.show("rules-finish");
        assertTrue(play(activity, event("onCompletePlayMovie" + id), 10000));
        // Gives the finish fragment time to attach after completion, before it is looked up.
        run(activity, 300);
        View finish = fragmentView(activity, "force_movie_finish_fragment");
        assertEquals("Stub ad 1001", MovieExample.text(finish, "force_movie_finish_title"));
        find(finish, "force_movie_finish_button").performClick();
        // The click report is sent asynchronously, so the test waits for it before checking its
        // query, the started intent and the callback.
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() { return !server.received("GET /api/measure/click").isEmpty(); }
        }, 3000));
        assertTrue(server.received("GET /api/measure/click").get(0).contains("adId=1001"));
        assertTrue(Shadows.shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/click-target/1001"));
        assertTrue(ExampleActivity.events.contains("onSuccessClickAd" + id));
        // After the click, the finish fragment must be gone, so the button both opens the ad and
        // closes the screen.
        assertNull(fragmentView(activity, "force_movie_finish_fragment"));
    }

    @Test
    public void aRectangleMovieScrolledPartlyAwayHoldsAndPlaysOnOnceFullyBack() throws Exception {
        ExampleActivity activity = MovieExample.start("rules-scroll", PolymorphicAds.AdType.RECTANGLE_MOVIE);
        final FSMovieView movie = (FSMovieView) find(activity.getWindow().getDecorView(), "rectangle_movie_view");
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() { return movie.getMoviePosition() > 0; }
        }, 15000));
        View frame = (View) movie.getParent();
        // Scrolls the frame by half its height so the movie is only partly on screen.
        frame.scrollTo(0, frame.getHeight() / 2);
        // The 300 ms wait lets the view react to the scroll before the position is sampled.
        // Sampling at once could catch frames still playing.
        run(activity, 300);
        double at = movie.getMoviePosition();
        run(activity, 500);
        assertEquals(at, movie.getMoviePosition(), 0);
        // Back at scroll 0 the movie is fully visible, and within 500 ms its position must pass
        // the held value.
        frame.scrollTo(0, 0);
        run(activity, 500);
        assertTrue(movie.getMoviePosition() > at);
    }

    @Test
    public void aMovieTapOpensTheAdLoadedAfterAResetAndATapOnAStreamedMovieOpensNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FSAdDto first = new FSAdDto(), second = new FSAdDto();
        first.setContentData(server.rootUrl() + "/www/movie.mp4");
        first.setClickUrl("http://127.0.0.1/first");
        second.setContentData(server.rootUrl() + "/www/movie.mp4");
        second.setClickUrl("http://127.0.0.1/second");
        FSMovieView movie = new FSMovieView(activity);
        ((TextView) find(movie, "movie_view_timer_text")).setText("3");
        movie.loadAd(first, "unit");
        // Between the two loads, so the tap must use the second ad's click URL and not one kept
        // from the first.
        movie.resetMovie();
        movie.loadAd(second, "unit");
        movie.performClick();
        // getNextStartedActivity also takes the intent off the shadow's queue, so the null check
        // below sees only what the streamed view's tap started.
        assertEquals("http://127.0.0.1/second", Shadows.shadowOf(activity).getNextStartedActivity().getDataString());

        FSMovieView streamed = new FSMovieView(activity);
        // A stream carries no ad DTO and so no click URL, so a tap on this view must start
        // nothing.
        streamed.loadAdFromStream(new FileInputStream("stubs/www/movie.mp4"), "unit");
        ((TextView) find(streamed, "movie_view_timer_text")).setText("3");
        streamed.performClick();
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }

    /**
     * Minimal WebResourceRequest for feeding errors to the client by hand. Only isForMainFrame
     * varies, and the URL, method and headers are fixed values the tests do not read.
     */
    private static WebResourceRequest request(final boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://127.0.0.1/ad"); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void javaScriptMovieEndsWhenItsPageFailsButNotWhenAnImageOnItFails() {
        final List<String> calls = new ArrayList<String>();
        FSJavaScriptMovieView view = new FSJavaScriptMovieView(RuntimeEnvironment.getApplication());
        view.setCallback(new FSJavaScriptMovieView.MovieViewCallback() {
            public void onOpenUri(Uri uri) { calls.add("open " + uri); }
            public void onNoInventory() { calls.add("no inventory"); }
        });
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        };
        // The view's own WebViewClient is taken from the shadow and called directly, so no page
        // load is needed.
        WebViewClient client = Shadows.shadowOf((WebView) view).getWebViewClient();
        // A failed sub-resource such as an image must leave the callback silent.
        client.onReceivedError(view, request(false), error);
        assertEquals("[]", calls.toString());
        // The same error on the main frame must call onNoInventory exactly once and open no URI.
        client.onReceivedError(view, request(true), error);
        assertEquals("[no inventory]", calls.toString());
    }

    @Test
    public void aNastCardGivenASecondAdCutsItsStarsFromWholeStars() throws Exception {
        FSNastView card = new FSNastView(Robolectric.buildActivity(Activity.class).setup().get());
        // One card is loaded twice, first with 3.5 and then with 4.5, to check that the second
        // load rebuilds every entry from whole stars instead of keeping the earlier one.
        card.setNastData(new AdXmlResponse(nastReply().replace(">4.5<", ">3.5<")));
        // For 3.5 the odd entry is the fourth; after the 4.5 load it has moved to the fifth, and
        // the fourth is back in line with the first three.
        assertEquals("16 16 16 8 16", MovieExample.stars(card));
        card.setNastData(new AdXmlResponse(nastReply()));
        assertEquals("16 16 16 16 8", MovieExample.stars(card));
    }

    @Test
    public void movieTimerTicksOnceEvery100msAfterAPauseOrAStopFollowedAtOnceByAStartAndTakesTwoStops() throws Exception {
        final int[] ticks = new int[1];
        MovieTimer timer = new MovieTimer(new MovieTimer.TimerListener() {
            public void onTick(double elapsed) { ticks[0]++; }
        });
        timer.start();
        // Runs the main looper 250 ms so a tick is due when the pause and start come straight
        // after.
        ShadowLooper.idleMainLooper(250, TimeUnit.MILLISECONDS);
        timer.pause();
        timer.start();
        // The count is cleared after the restart, so only ticks from the next 1000 ms are counted.
        ticks[0] = 0;
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Exactly 10 ticks in 1000 ms means one tick per 100 ms. A restart that left the old
        // schedule running would give more.
        assertEquals(10, ticks[0]);
        timer.stop();
        timer.start();
        ticks[0] = 0;
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // A stop followed at once by a start must also leave one 100 ms schedule.
        assertEquals(10, ticks[0]);
        // a second stop queued before the first is handled, as a due tick's listener sends it
        timer.stop();
        timer.stop();
        ticks[0] = 0;
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // After the two stops, no tick may arrive in a whole second.
        assertEquals(0, ticks[0]);
    }

    @Test
    public void moviePlayerEndsAFailedPlayWithTheErrorAloneAndAReleaseBeforeTheDurationFreesTheTaskQueue() throws Exception {
        // Offset in milliseconds into the fake 3000 ms media at which the shadow raises its error.
        final int failAt = 500;
        // Each file descriptor the player opens is registered as its own fake media under a key
        // made from the descriptor's identity hash. Every play therefore gets a 3000 ms clip that
        // fails at failAt.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            public String toString(FileDescriptor fd, long offset) {
                String key = "failing-" + System.identityHashCode(fd);
                ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(3000, 0);
                info.scheduleErrorAtOffset(failAt, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key), info);
                return key;
            }
        });
        final List<String> heard = new ArrayList<String>();
        final MoviePlayer player = new MoviePlayer(RuntimeEnvironment.getApplication(),
                new FileInputStream("stubs/www/movie.mp4"), new SurfaceTexture(0), "unit");
        player.setMovieListener(new MoviePlayer.MovieListener() {
            public void onPrepared() { heard.add("prepared"); }
            public void onProgress(double position) { }
            public void onError(MediaPlayer mp, int what, int extra) { heard.add("error"); }
            public void onCompletion() { heard.add("completion"); }
            public void onPlaybackStarted() { }
        });
        ExampleActivity activity = null;
        run(activity, 300);
        player.play();
        run(activity, 1500);
        // Only prepared and error may be heard. Completion must not follow the error, even though
        // 1500 ms passes.
        assertEquals("[prepared, error]", heard.toString());

        // a file without an mp4 header reads as duration 0 until released, which a device refuses after
        MovieExample.prepare();
        // In EMULATE mode the shadow handles calls made in a wrong state by emulating a device
        // instead of using its default behaviour, so the release below meets device-like rules.
        ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
            public void onCreate(MediaPlayer mp, ShadowMediaPlayer shadow) {
                shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            }
        });
        MoviePlayer unknownLength = new MoviePlayer(RuntimeEnvironment.getApplication(),
                new FileInputStream("stubs/www/cover.png"), new SurfaceTexture(0), "unit");
        run(activity, 300);
        // Released right after creation, while the duration of this file is still being read.
        unknownLength.release();
        final boolean[] ran = new boolean[1];
        // AsyncTask.SERIAL_EXECUTOR runs one task at a time, so this marker runs only once the
        // player's earlier task has finished. It finishing within 2000 ms shows the release freed
        // the queue.
        AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
            public void run() { ran[0] = true; }
        });
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() { return ran[0]; }
        }, 2000));
    }

    @Test
    public void theFullScreenMovieStopsWhenItsDialogIsDismissedWhilePlaying() throws Exception {
        final ExampleActivity activity = MovieExample.start("rules-pip", PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE);
        assertTrue(play(activity, event("onReadyPlayMovie rules-pip PICTURE_IN_PICTURE_MOVIE"), 10000));
        // Overlay permission is granted so the picture-in-picture overlay can be added.
        ShadowSettings.setCanDrawOverlays(true);
        PolymorphicAds.show("rules-pip", PolymorphicAds.AdPiPPositionType.LEFTTOP);
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() { // slid in to the left edge of the 320-wide display
                View pip = MovieExample.overlay();
                WindowManager.LayoutParams lp = pip == null ? null : (WindowManager.LayoutParams) pip.getLayoutParams();
                return lp != null && lp.x == -160 + lp.width / 2;
            }
        }, 10000));
        // A tap on the overlay expands the movie into the pinp_movie_fragment dialog, which is
        // then waited for until it is playing.
        BannerExample.tap(MovieExample.overlay());
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() {
                View movie = fragmentView(activity, "pinp_movie_fragment");
                return movie != null && ((FSMovieView) movie).getMoviePosition() > 0;
            }
        }, 5000));
        FSMovieView movie = (FSMovieView) fragmentView(activity, "pinp_movie_fragment");
        // The dialog is a child fragment, so it is searched for in each top-level fragment's child
        // manager and dismissed there.
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            Fragment dialog = f.getChildFragmentManager().findFragmentByTag("pinp_movie_fragment");
            if (dialog != null) ((DialogFragment) dialog).dismiss();
        }
        // The 100 ms wait lets the dismissal take effect before the position is sampled. The next
        // 500 ms must leave it unchanged.
        run(activity, 100);
        double at = movie.getMoviePosition();
        run(activity, 500);
        assertEquals(at, movie.getMoviePosition(), 0);
    }

    @Test
    public void eachPictureInPictureFinishScreenClosesItsOwnUnit() throws Exception {
        // Two units run in turn so the second finish screen's close can be checked against the
        // second unit's name.
        for (final String unit : new String[] {"rules-pip-a", "rules-pip-b"}) {
            final ExampleActivity activity = MovieExample.start(unit, PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE);
            assertTrue(play(activity, event("onReadyPlayMovie " + unit + " PICTURE_IN_PICTURE_MOVIE"), 10000));
            ShadowSettings.setCanDrawOverlays(true);
            PolymorphicAds.show(unit, PolymorphicAds.AdPiPPositionType.LEFTTOP);
            assertTrue(play(activity, new Callable<Boolean>() {
                public Boolean call() {
                    View pip = MovieExample.overlay();
                    WindowManager.LayoutParams lp = pip == null ? null : (WindowManager.LayoutParams) pip.getLayoutParams();
                    return lp != null && lp.x == -160 + lp.width / 2;
                }
            }, 10000));
            BannerExample.tap(MovieExample.overlay());
            assertTrue(play(activity, event("onCompletePlayMovie " + unit + " PICTURE_IN_PICTURE_MOVIE"), 15000));
            run(activity, 300);
            // Closes the finish screen using its close button, after 300 ms have let it attach.
            find(fragmentView(activity, "pinp_movie_finish_fragment"), "force_movie_finish_close").performClick();
            run(activity, 300);
            // Only the last recorded event is compared. ExampleActivity.events keeps lines from
            // earlier units, so the close must name the current unit and nothing may follow it.
            assertEquals("[onCloseAd " + unit + " PICTURE_IN_PICTURE_MOVIE]", ExampleActivity.events.subList(
                    ExampleActivity.events.size() - 1, ExampleActivity.events.size()).toString());
        }
    }

    @Test
    public void aTapOnThePictureInPictureOverlayWhileItSlidesInExpandsIt() throws Exception {
        ExampleActivity activity = MovieExample.start("rules-pip-slide", PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE);
        assertTrue(play(activity, event("onReadyPlayMovie rules-pip-slide PICTURE_IN_PICTURE_MOVIE"), 10000));
        ShadowSettings.setCanDrawOverlays(true);
        PolymorphicAds.show("rules-pip-slide", PolymorphicAds.AdPiPPositionType.LEFTTOP);
        // Steps the main looper 1 ms at a time, so the tap lands on the first frame the overlay
        // exists, while it is still sliding in.
        while (MovieExample.overlay() == null) {
            ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        }
        BannerExample.tap(MovieExample.overlay());
        run(activity, 500);
        // Within 500 ms of the tap the overlay must be gone and the full-screen fragment present.
        assertNull(MovieExample.overlay());
        assertNotNull(fragmentView(activity, "pinp_movie_fragment"));
    }

    /**
     * Starts a movie unit and opens its full-screen movie (FORCE_MOVIE: show; PiP: show and a tap
     * on the overlay) with the display held at ROTATION_0; returns the screen.
     */
    private ExampleActivity openAtRotation0(String unit, PolymorphicAds.AdType type) throws Exception {
        ExampleActivity activity = MovieExample.start(unit, type);
        // The rotation is fixed before the unit is ready, so every orientation check it makes
        // reads ROTATION_0.
        Shadows.shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_0);
        assertTrue(play(null, event("onReadyPlayMovie " + unit + " " + type), 10000));
        if (type == PolymorphicAds.AdType.FORCE_MOVIE) {
            PolymorphicAds.show(unit);
        } else {
            ShadowSettings.setCanDrawOverlays(true);
            PolymorphicAds.show(unit, PolymorphicAds.AdPiPPositionType.LEFTTOP);
            // A second for the overlay to slide in before it is tapped.
            run(null, 1000);
            BannerExample.tap(MovieExample.overlay());
        }
        // Gives the full-screen movie 1500 ms to appear if it is going to, so callers can test
        // whether it is there yet.
        run(null, 1500);
        return activity;
    }

    @Test
    public void fullScreenMoviesWaitForTheScreenToTurnAndShowOnce() throws Exception {
        // Each pair holds an ad type name and the tag of the full-screen fragment that type shows.
        String[][] units = {{"FORCE_MOVIE", "force_movie_fragment"}, {"PICTURE_IN_PICTURE_MOVIE", "pinp_movie_fragment"}};
        for (final String[] unit : units) {
            // a portrait screen: nothing shows until the display has turned
            PolymorphicAds.AdType type = PolymorphicAds.AdType.valueOf(unit[0]);
            final ExampleActivity activity = openAtRotation0("rules-turn-" + unit[0], type);
            // In portrait the fragment is still absent after the 1500 ms that openAtRotation0
            // waited, and it must then appear within 5 s more.
            assertNull(unit[0], fragmentView(activity, unit[1]));
            assertTrue(unit[0], play(activity, new Callable<Boolean>() {
                public Boolean call() { return fragmentView(activity, unit[1]) != null; }
            }, 5000));
        }
        // a landscape-natural screen reads ROTATION_0 in landscape: shown once, and not again after
        RuntimeEnvironment.setQualifiers("+land");
        for (String[] unit : units) {
            String id = " rules-land-" + unit[0] + " " + unit[0];
            ExampleActivity activity = openAtRotation0("rules-land-" + unit[0], PolymorphicAds.AdType.valueOf(unit[0]));
            assertEquals(Configuration.ORIENTATION_LANDSCAPE, activity.getResources().getConfiguration().orientation);
            // The show count is taken here, after opening, so only shows after this point can
            // change it.
            int shows = Collections.frequency(ExampleActivity.events, "onSuccessShowAd" + id);
            assertTrue(unit[0], play(null, event("onCompletePlayMovie" + id), 10000));
            run(null, 1500);
            assertNull(unit[0], fragmentView(activity, unit[1]));
            // After completion and 1500 ms, the fragment is gone and onSuccessShowAd has not been
            // sent again, so the screen was shown once.
            assertEquals(unit[0], shows, Collections.frequency(ExampleActivity.events, "onSuccessShowAd" + id));
        }
    }
}
