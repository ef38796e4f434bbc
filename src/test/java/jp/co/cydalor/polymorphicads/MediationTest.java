/*
 * Plays FORCE_MOVIE units through mediation and checks which video network ends up playing, or
 * whether the SDK's own movie plays when no network can. The setUp starts the ad server, prepares
 * MovieExample and marks each of the four network SDK classes as available, and tests switch some
 * of them off to force a fallback. Results are read from the networks' static counters, from the
 * recorded events, and from log text captured by ShadowLog.
 */
package jp.co.cydalor.polymorphicads;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.jirbo.adcolony.AdColony;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.VunglePub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.Collections;
import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.example.ExampleActivity;
import jp.co.cydalor.polymorphicads.example.Host;
import jp.co.cydalor.polymorphicads.example.HostPaint;
import jp.co.cydalor.polymorphicads.example.MovieExample;
import stubs.AdServerStub;

import static jp.co.cydalor.polymorphicads.example.MovieExample.event;
import static jp.co.cydalor.polymorphicads.example.MovieExample.fragmentView;
import static jp.co.cydalor.polymorphicads.example.MovieExample.play;
import static jp.co.cydalor.polymorphicads.example.MovieExample.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** FORCE_MOVIE through MediationManager: the ad reply's order (ntwmo) over the init's networks (adns). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPaint.class)
public class MediationTest {

    private AdServerStub server;

    /**
     * The availability flags are static, so they are reset to true before each test; otherwise a
     * flag switched off by one test would carry into the next.
     */
    @Before
    public void setUp() throws Exception {
        server = Host.startAdServer();
        MovieExample.prepare();
        AdColony.available = true;
        AppLovinIncentivizedInterstitial.available = true;
        UnityAds.available = true;
        VunglePub.available = true;
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Returns true if any captured log message contains the text.
     */
    private boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void mediatedRewardMoviePlaysTheTopNetworkWhoseEndReachesTheApp() throws Exception {
        // The suffix matches the " unitId TYPE" part of each recorded event.
        String id = " med-adcolony-polymorphicads FORCE_MOVIE";
        ExampleActivity activity = MovieExample.start("med-adcolony-polymorphicads", PolymorphicAds.AdType.FORCE_MOVIE);
        assertTrue(play(activity, event("onReadyPlayMovie" + id), 10000));
        assertTrue(PolymorphicAds.isReady("med-adcolony-polymorphicads"));
        // Pausing the activity must pause both the AdColony and Vungle SDKs, and resuming must
        // undo both.
        MovieExample.controller.pause();
        assertTrue(AdColony.paused);
        assertTrue(VunglePub.getInstance().isPaused());
        MovieExample.controller.resume();
        assertFalse(AdColony.paused);
        assertFalse(VunglePub.getInstance().isPaused());

        // The counter is static, so it is read before the show and the check is made relative to
        // that value.
        int shown = AdColony.adsShown;
        PolymorphicAds.show("med-adcolony-polymorphicads");
        assertTrue(play(activity, event("onCompletePlayMovie" + id), 5000));
        assertEquals(shown + 1, AdColony.adsShown);
        // Once the movie completes its fragment is gone and the unit is no longer ready.
        assertNull(fragmentView(activity, "force_movie_fragment"));
        assertFalse(PolymorphicAds.isReady("med-adcolony-polymorphicads"));
    }

    @Test
    public void aNetworkThatIsNotPlayableIsPassedOverForTheNextInOrder() throws Exception {
        // With Vungle unavailable, the next network in the order must play instead.
        VunglePub.available = false;
        String id = " med-vungle-unityads-polymorphicads FORCE_MOVIE";
        ExampleActivity activity = MovieExample.start("med-vungle-unityads-polymorphicads", PolymorphicAds.AdType.FORCE_MOVIE);
        assertTrue(play(activity, event("onReadyPlayMovie" + id), 10000));
        run(activity, 500);
        assertTrue(logged("Failed to initialize the Vungle SDK."));
        // The ready event must fire only once even though the first network failed.
        assertEquals(1, Collections.frequency(ExampleActivity.events, "onReadyPlayMovie" + id));
        int played = VunglePub.getInstance().getAdsPlayed();
        int shown = UnityAds.adsShown;
        PolymorphicAds.show("med-vungle-unityads-polymorphicads");
        assertTrue(play(activity, event("onCompletePlayMovie" + id), 5000));
        // Vungle's play count stays the same while Unity's rises by one, so the show went to the
        // next network.
        assertEquals(played, VunglePub.getInstance().getAdsPlayed());
        assertEquals(shown + 1, UnityAds.adsShown);
    }

    @Test
    public void withNoNetworkToPlayTheSdksOwnMovieIsReadyAndPlays() throws Exception {
        VunglePub.available = false;
        String id = " med-appcm-vungle-polymorphicads FORCE_MOVIE";
        ExampleActivity activity = MovieExample.start("med-appcm-vungle-polymorphicads", PolymorphicAds.AdType.FORCE_MOVIE);
        assertTrue(play(activity, event("onReadyPlayMovie" + id), 10000));
        // networks outside the order (adns) may report ready first: show once the SDK's own movie is in
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() {
                return logged("Downloaded the data.");
            }
        }, 10000));
        assertTrue(logged("mediation AppCM is receive no ads."));
        assertTrue(logged("Failed to initialize the Vungle SDK."));
        PolymorphicAds.show("med-appcm-vungle-polymorphicads");
        assertTrue(play(activity, event("onSuccessShowAd" + id), 5000));
        run(activity, 300);
        // The SDK's own movie plays in the force_movie_fragment.
        assertNotNull(fragmentView(activity, "force_movie_fragment"));
        assertTrue(play(activity, event("onCompletePlayMovie" + id), 10000));
    }

    @Test
    public void whenTheTopNetworkFailsBeforeTheSdksOwnMovieIsDownloadedThatMovieIsReadyAndPlays() throws Exception {
        // Every network is switched off, so the SDK's own movie is the only one that can play.
        AdColony.available = false;
        AppLovinIncentivizedInterstitial.available = false;
        UnityAds.available = false;
        VunglePub.available = false;
        String id = " med-appvador-polymorphicads FORCE_MOVIE";
        ExampleActivity activity = MovieExample.start("med-appvador-polymorphicads", PolymorphicAds.AdType.FORCE_MOVIE);
        assertTrue(play(activity, event("onReadyPlayMovie" + id), 10000));
        assertTrue(logged("mediation AppVador is receive no ads."));
        // (a network outside the order, ready from an earlier test, may report ready first)
        assertTrue(play(activity, new Callable<Boolean>() {
            public Boolean call() {
                return logged("Downloaded the data.");
            }
        }, 10000));
        PolymorphicAds.show("med-appvador-polymorphicads");
        assertTrue(play(activity, event("onSuccessShowAd" + id), 5000));
        assertTrue(play(activity, event("onCompletePlayMovie" + id), 10000));
    }
}
