/*
 * Plays each movie ad type through the public API on an example activity started by
 * MovieExample.start, and checks the callbacks, the views and the requests the AdServerStub
 * received. Waiting is done by polling with play(activity, condition, timeout) until a callback
 * event, an event count or a server request appears, while run(activity, ms) lets time pass before
 * assertions. setUp starts the server, prepares MovieExample, points it at the stub's movie URL
 * and then clears the received log, so every count in a test starts from zero. Events are matched
 * as the callback name followed by the id string " unit TYPE". The received and viewRates helpers
 * turn the server log into a polling condition and into a string of tpt digits.
 */
package jp.co.cydalor.polymorphicads;

import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.util.Collections;
import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.example.BannerExample;
import jp.co.cydalor.polymorphicads.example.ExampleActivity;
import jp.co.cydalor.polymorphicads.example.Host;
import jp.co.cydalor.polymorphicads.example.HostPaint;
import jp.co.cydalor.polymorphicads.example.MovieExample;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSPinPMovieView;
import stubs.AdServerStub;

import static jp.co.cydalor.polymorphicads.example.MovieExample.count;
import static jp.co.cydalor.polymorphicads.example.MovieExample.event;
import static jp.co.cydalor.polymorphicads.example.MovieExample.find;
import static jp.co.cydalor.polymorphicads.example.MovieExample.fragmentView;
import static jp.co.cydalor.polymorphicads.example.MovieExample.play;
import static jp.co.cydalor.polymorphicads.example.MovieExample.run;
import static jp.co.cydalor.polymorphicads.example.MovieExample.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The three movie types from the public API, as the example app screen calls it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPaint.class)
public class MovieAdsTest {

    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = Host.startAdServer();
        MovieExample.prepare();
        MovieExample.describeUrl(server.rootUrl() + "/www/movie.mp4");
        // Anything received during preparation is discarded, so exact counts such as one GET of
        // movie.mp4 cover only the test itself.
        server.clearReceived();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a polling condition that is true once the server has logged at least one request
     * matching the prefix. Because the prefix can include part of the body, it can wait for one
     * specific report, as the picture-in-picture test does for tpt 4.
     */
    private Callable<Boolean> received(final String prefix) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return !server.received(prefix).isEmpty();
            }
        };
    }

    /**
     * For each view-rate report, in order, the regex keeps only the digits after "tpt":, and these
     * are concatenated. Reports with tpt 1, 2, 3 and 4 give "1234". A report without a tpt field
     * does not match the regex and would be appended whole.
     */
    private String viewRates() {
        StringBuilder out = new StringBuilder();
        for (String vc : server.received("POST /api/measure/vc")) {
            out.append(vc.replaceAll(".*\"tpt\":(\\d+).*", "$1"));
        }
        return out.toString();
    }

    @Test
    public void rewardMovieDownloadsPlaysReportsAndEndsOnTheFinishScreen() throws Exception {
        // The id starts with a space so it can be appended straight onto a callback name.
        String id = " reward-test FORCE_MOVIE";
        ExampleActivity activity = MovieExample.start("reward-test", PolymorphicAds.AdType.FORCE_MOVIE);
        // The movie is downloaded exactly once, before the ready event, and the unit reports ready
        // before show.
        assertTrue(play(activity, event("onReadyPlayMovie" + id), 10000));
        assertEquals(1, server.received("GET /www/movie.mp4").size());
        assertTrue(PolymorphicAds.isReady("reward-test"));

        PolymorphicAds.show("reward-test");
        assertTrue(play(activity, event("onSuccessShowAd" + id), 5000));
        // The wait lets the fragment be attached before display and fragment checks.
        run(activity, 300);
        assertTrue(PolymorphicAds.isDisplay("reward-test"));
        assertNotNull(fragmentView(activity, "force_movie_fragment"));
        assertTrue(play(activity, event("onCompletePlayMovie" + id), 10000));
        run(activity, 300);
        // A full playback sends one impression, view-rate reports with tpt 1 to 4, and one amd
        // report.
        assertEquals(1, server.received("POST /api/measure/imp").size());
        assertEquals("1234", viewRates());
        assertEquals(1, server.received("POST /api/measure/amd").size());
        // On completion, the player fragment is replaced by the finish fragment.
        assertNull(fragmentView(activity, "force_movie_fragment"));

        View finish = fragmentView(activity, "force_movie_finish_fragment");
        assertEquals("Stub ad 1001", text(finish, "force_movie_finish_title"));
        assertEquals("Placeholder ad 1 for reward-test", text(finish, "force_movie_finish_body"));
        assertEquals("Open", text(finish, "force_movie_finish_button_custom_text"));
        // The banner and icon web views must show the stub's cover and icon URLs, and the banner
        // must be visible.
        assertTrue(Host.shown((WebView) find(finish, "force_movie_finish_banner")).endsWith("/www/cover.png"));
        assertTrue(Host.shown((WebView) find(finish, "force_movie_finish_icon")).endsWith("/www/icon.png"));
        assertEquals(View.VISIBLE, find(finish, "force_movie_finish_banner").getVisibility());

        // Repeat plays the movie again; the second completion is awaited with count and brings the
        // impression total to 2, so each playback reports its own impression.
        find(finish, "force_movie_finish_repeat").performClick();
        assertTrue(play(activity, count("onCompletePlayMovie" + id, 2), 10000));
        assertEquals(2, server.received("POST /api/measure/imp").size());
        run(activity, 300);
        // Closing from the finish screen fires onCloseAd and leaves the unit not ready, so it must
        // be loaded again before another show.
        find(fragmentView(activity, "force_movie_finish_fragment"), "force_movie_finish_close").performClick();
        run(activity, 300);
        assertTrue(ExampleActivity.events.contains("onCloseAd" + id));
        assertNull(fragmentView(activity, "force_movie_finish_fragment"));
        assertFalse(PolymorphicAds.isReady("reward-test"));
    }

    @Test
    public void pictureInPictureNeedsTheOverlayPermissionLoopsInItsCornerAndExpandsOnATap() throws Exception {
        String id = " pip-test PICTURE_IN_PICTURE_MOVIE";
        final ExampleActivity activity = MovieExample.start("pip-test", PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE);
        assertTrue(play(activity, event("onReadyPlayMovie" + id), 10000));
        // With overlay drawing refused, show fails with onFailureUseOverlay and no overlay view is
        // created.
        ShadowSettings.setCanDrawOverlays(false);
        PolymorphicAds.show("pip-test", PolymorphicAds.AdPiPPositionType.LEFTTOP);
        run(activity, 200);
        assertTrue(ExampleActivity.events.contains("onFailureUseOverlay" + id));
        assertNull(MovieExample.overlay());

        // After the permission is granted, a second show on the same unit succeeds, so the failed
        // attempt does not block a retry.
        ShadowSettings.setCanDrawOverlays(true);
        PolymorphicAds.show("pip-test", PolymorphicAds.AdPiPPositionType.LEFTTOP);
        // The test waits for the view-rate report carrying tpt 4 for trn1, then for playback to
        // continue in the small view.
        assertTrue(play(activity, received("POST /api/measure/vc {\"trnId\":\"trn1\",\"tpt\":4"), 10000));
        run(activity, 1000);
        View pip = MovieExample.overlay();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) pip.getLayoutParams();
        // x and y count from the display's centre (320x470): the left edge and 1 height below the top
        assertEquals(-160 + lp.width / 2, lp.x);
        assertEquals(-235 + lp.height, lp.y);
        // The corner player is playing, and no completion event has been sent yet.
        FSPinPMovieView small = (FSPinPMovieView) find(pip, "pinp_movie_view");
        assertTrue(small.getMoviePosition() > 0);
        assertFalse(ExampleActivity.events.contains("onCompletePlayMovie" + id));

        // The position is recorded at the tap; the expanded fragment must resume within 150 of it,
        // so expanding continues the movie rather than restarting it.
        double at = small.getMoviePosition();
        BannerExample.tap(pip);
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() {
                View movie = fragmentView(activity, "pinp_movie_fragment");
                return movie != null && ((FSMovieView) movie).getMoviePosition() > 0;
            }
        }, 5000));
        assertTrue(ExampleActivity.events.contains("onExpandedAdView" + id));
        // Expanding removes the corner overlay and fires onExpandedAdView.
        assertNull(MovieExample.overlay());
        assertEquals(at, ((FSMovieView) fragmentView(activity, "pinp_movie_fragment")).getMoviePosition(), 150);

        assertTrue(play(activity, event("onCompletePlayMovie" + id), 10000));
        run(activity, 300);
        View finish = fragmentView(activity, "pinp_movie_finish_fragment");
        assertEquals("Stub ad 1001", text(finish, "force_movie_finish_title"));
        find(finish, "force_movie_finish_close").performClick();
        run(activity, 300);
        assertNull(fragmentView(activity, "pinp_movie_finish_fragment"));
        // By the end, exactly two onCloseAd events must have been recorded for this unit.
        assertEquals(2, Collections.frequency(ExampleActivity.events, "onCloseAd" + id));
    }

    @Test
    public void rectangleMovieShowsItsCoverPlaysOpensTheClickWaitsWhileTheAppIsAwayRepeatsAndCloses() throws Exception {
        String id = " rect-test RECTANGLE_MOVIE";
        ExampleActivity activity = MovieExample.start("rect-test", PolymorphicAds.AdType.RECTANGLE_MOVIE);
        assertTrue(play(activity, event("onSuccessShowAd" + id), 10000));
        // The rectangle movie is found in the activity's own view tree, where it is shown without
        // a separate show call.
        final FSMovieView movie = (FSMovieView) find(activity.getWindow().getDecorView(), "rectangle_movie_view");
        // The preparing container stays visible until playback begins and is then set to
        // INVISIBLE.
        assertEquals(View.VISIBLE, find(movie, "movie_view_preparing_container").getVisibility());
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // seconds left, so a tap opens the ad
                return !text(movie, "movie_view_timer_text").equals("0") && received("POST /api/measure/imp").call();
            }
        }, 5000));
        assertEquals(View.INVISIBLE, find(movie, "movie_view_preparing_container").getVisibility());
        assertEquals(1, server.received("POST /api/measure/imp").size());

        // Tapping the movie while the timer still has seconds left opens the click target for ad
        // 1001 and reports the click.
        movie.performClick();
        assertTrue(play(activity, received("GET /api/measure/click"), 3000));
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertTrue(opened.getDataString().endsWith("/click-target/1001"));
        assertTrue(ExampleActivity.events.contains("onSuccessClickAd" + id));
        // Playback must not move at all (delta 0) for 500 after the click opens another activity;
        // only after the controller's pause and resume does it go on to complete.
        double at = movie.getMoviePosition();
        run(activity, 500);
        assertEquals(at, movie.getMoviePosition(), 0);
        MovieExample.controller.pause();
        MovieExample.controller.resume();
        assertTrue(play(activity, event("onCompletePlayMovie" + id), 5000));
        run(activity, 200);
        // The view-rate reports again run from tpt 1 to 4.
        assertEquals("1234", viewRates());

        // Repeat gives a second completion and a second impression, as with the reward movie.
        find(movie, "movie_view_finish_repeat").performClick();
        assertTrue(play(activity, count("onCompletePlayMovie" + id, 2), 10000));
        assertEquals(2, server.received("POST /api/measure/imp").size());
        // Destroying the unit fires onCloseAd.
        PolymorphicAds.destroy("rect-test");
        run(activity, 200);
        assertTrue(ExampleActivity.events.contains("onCloseAd" + id));
    }

    @Test
    public void rectangleNastAdPlaysTheXmlsVideoAndEndsOnItsCard() throws Exception {
        String id = " rect-nast-test RECTANGLE_MOVIE";
        ExampleActivity activity = MovieExample.start("rect-nast-test", PolymorphicAds.AdType.RECTANGLE_MOVIE);
        // A longer timeout is used for this unit, whose movie is described by an XML ad.
        assertTrue(play(activity, event("onCompletePlayMovie" + id), 15000));
        run(activity, 300);
        // This ad reports its start and completion once each through its own tracking requests and
        // sends no impression.
        assertEquals(1, server.received("POST /api/nast/track/start").size());
        assertEquals(1, server.received("POST /api/nast/track/complete").size());
        assertTrue(server.received("POST /api/measure/imp").isEmpty());

        View nast = find(activity.getWindow().getDecorView(), "rectangle_nast_view");
        assertEquals(View.VISIBLE, nast.getVisibility());
        assertEquals("Stub NAST ad", text(nast, "nast_view_title"));
        assertEquals("Install", text(nast, "nast_view_ad_button_text"));
        // Non-null drawables mean the icon and banner images were loaded into the card.
        assertNotNull(((ImageView) find(nast, "nast_view_ad_icon")).getDrawable());
        assertNotNull(((ImageView) find(nast, "nast_view_ad_banner")).getDrawable());
        // The stars string is read from the card's rating views.
        assertEquals("16 16 16 16 8", MovieExample.stars(nast)); // rating 4.5

        find(nast, "nast_view_ad_button").performClick();
        assertTrue(Shadows.shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/click-target/nast"));
        assertTrue(ExampleActivity.events.contains("onSuccessClickAd" + id));
    }

    @Test
    public void rectangleJavaScriptAdLoadsItsSnippetIntoTheJavaScriptMovieView() throws Exception {
        ExampleActivity activity = MovieExample.start("rect-js-test", PolymorphicAds.AdType.RECTANGLE_MOVIE);
        assertTrue(play(activity, event("onSuccessResponseAdRequest rect-js-test RECTANGLE_MOVIE"), 10000));
        run(activity, 300);
        View js = find(activity.getWindow().getDecorView(), "rectangle_java_script_movie_view");
        assertEquals(View.VISIBLE, js.getVisibility());
        // The web view's HTML must contain a video tag whose src is the stub's movie URL, so the
        // snippet is loaded with the served movie address.
        assertTrue(Host.shown((WebView) js).contains("<video src=\"" + server.rootUrl() + "/www/movie.mp4\""));
    }

    @Test
    public void pictureInPicturesFullScreenMovieHoldsWhileTheAppIsAwayGoesOnAfterAndStopsOnAForceClose() throws Exception {
        String id = " pip-away-test PICTURE_IN_PICTURE_MOVIE";
        final ExampleActivity activity = MovieExample.start("pip-away-test", PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE);
        assertTrue(play(activity, event("onReadyPlayMovie" + id), 10000));
        ShadowSettings.setCanDrawOverlays(true);
        PolymorphicAds.show("pip-away-test");
        // The test waits until the corner player has moved past 0 and then lets it play another
        // 500 before tapping to expand.
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() {
                View pip = MovieExample.overlay();
                return pip != null && ((FSPinPMovieView) find(pip, "pinp_movie_view")).getMoviePosition() > 0;
            }
        }, 10000));
        run(activity, 500);
        BannerExample.tap(MovieExample.overlay());
        // Returns 0 while the expanded fragment does not exist yet, so polling before expansion
        // yields false instead of failing on a null view.
        final Callable<Double> at = new Callable<Double>() {
            public Double call() {
                View movie = fragmentView(activity, "pinp_movie_fragment");
                return movie == null ? 0 : ((FSMovieView) movie).getMoviePosition();
            }
        };
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() throws Exception { return at.call() > 0; }
        }, 5000));

        // While the controller is paused, the position must not change (delta 0) over 500.
        MovieExample.controller.pause();
        final double paused = at.call();
        run(activity, 500);
        assertEquals(paused, at.call(), 0);
        MovieExample.controller.resume();
        // After resume, the position must pass the paused value within 3000.
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() throws Exception { return at.call() > paused; }
        }, 3000));

        // forceClose must return true; after 100 to settle, the position must stay the same
        // through a further 4000, and no completion event may be sent.
        assertTrue(PolymorphicAds.forceClose("pip-away-test"));
        run(activity, 100);
        double stopped = at.call();
        run(activity, 4000);
        assertEquals(stopped, at.call(), 0);
        assertFalse(ExampleActivity.events.contains("onCompletePlayMovie" + id));
    }
}
