/*
 * Tests the rules behind the popup, interstitial and slide-in types: the per-unit record each type
 * keeps in its own table, and the skip count and interval read from that record; what isReady,
 * isDisplay and forceClose answer at each stage; slide-in timing, swipes and taps; the overlay
 * permission check; and the refusal of settings a type does not take. The setUp starts the ad
 * server, clears events, builds a bare activity and grants overlay permission, which one test
 * later takes away. Several tests go beyond the public API: they write records through the DAOs,
 * hold AsyncTask work with ShadowPausedAsyncTask, count cursor closes with a custom shadow, and
 * read a unit's ad view out of its fragment by reflection.
 */
package jp.co.cydalor.polymorphicads;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.database.sqlite.SQLiteCursor;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import jp.co.cydalor.polymorphicads.db.InterstitialDao;
import jp.co.cydalor.polymorphicads.db.PopupDao;
import jp.co.cydalor.polymorphicads.db.SlideInDao;
import jp.co.cydalor.polymorphicads.db.table.InterstitialRecords;
import jp.co.cydalor.polymorphicads.db.table.PopupRecords;
import jp.co.cydalor.polymorphicads.db.table.SlideInRecordsDb;
import jp.co.cydalor.polymorphicads.dialog.InterstitialFragment;
import jp.co.cydalor.polymorphicads.dialog.PopupAdDialogFragment;
import jp.co.cydalor.polymorphicads.exception.PolymorphicAdsRuntimeException;
import jp.co.cydalor.polymorphicads.example.BannerExample;
import jp.co.cydalor.polymorphicads.example.ExampleActivity;
import jp.co.cydalor.polymorphicads.example.Host;
import jp.co.cydalor.polymorphicads.example.HostPaint;
import jp.co.cydalor.polymorphicads.example.ModalExample;
import jp.co.cydalor.polymorphicads.view.common.FSHeadsUpView;
import jp.co.cydalor.polymorphicads.view.common.FSPInPHeadsUpView;
import jp.co.cydalor.polymorphicads.view.ad.AdFragment;
import jp.co.cydalor.polymorphicads.view.ad.BaseAdView;
import jp.co.cydalor.polymorphicads.view.ad.InterstitialAd;
import jp.co.cydalor.polymorphicads.view.ad.PopupAdView;
import stubs.AdServerStub;

import static jp.co.cydalor.polymorphicads.example.ModalExample.awaitEvent;
import static jp.co.cydalor.polymorphicads.example.ModalExample.fragment;
import static jp.co.cydalor.polymorphicads.example.ModalExample.headsUpView;
import static jp.co.cydalor.polymorphicads.example.ModalExample.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.util.reflector.Reflector.reflector;

/** The rules the modal types rest on: show/skip records, state answers, slide-in timing and refusals. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPaint.class)
public class ModalAdRulesTest {

    private AdServerStub server;
    /**
     * A bare example activity built again for each test; most units are initialised on it.
     */
    private ExampleActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Host.startAdServer();
        ExampleActivity.events.clear();
        activity = ModalExample.bareActivity();
        // Slide-ins need permission to draw overlays, so it is granted before each test.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds a customizer with the given interval and skip count for one modal type.
     */
    private static PolymorphicAdsCustomizer customizer(Context context, PolymorphicAdsCustomizer.AdType type, int interval, int skips) {
        PolymorphicAdsCustomizer customizer = new PolymorphicAdsCustomizer(context, type);
        customizer.setIntervalTime(interval);
        customizer.setSkipCount(skips);
        return customizer;
    }

    @Test
    public void theCustomizersSkipCountAndIntervalDecideThroughTheStoredRecordWhetherAShowIsSkipped() throws Exception {
        // With a skip count of 1 the first show is skipped and adds no popup fragment, and the
        // second show goes through.
        PolymorphicAds.init(activity, "skip", PolymorphicAds.AdType.POPUP, customizer(activity, PolymorphicAdsCustomizer.AdType.POPUP, 0, 1));
        assertTrue(ModalExample.loadAndWait(activity, "skip"));
        PolymorphicAds.show("skip");
        assertTrue(awaitEvent("onSkipShowAd skip POPUP"));
        assertNull(fragment(activity, "popup_fragment"));
        PolymorphicAds.show("skip");
        assertTrue(awaitEvent("onSuccessShowAd skip POPUP"));

        // the interval counts from init, then from each show
        PolymorphicAds.init(activity, "every-minute", PolymorphicAds.AdType.INTERSTITIAL, customizer(activity, PolymorphicAdsCustomizer.AdType.INTERSTITIAL, 60, 0));
        assertTrue(ModalExample.loadAndWait(activity, "every-minute"));
        PolymorphicAds.show("every-minute");
        // The show comes within 60 s of init, so it is skipped.
        assertTrue(awaitEvent("onSkipShowAd every-minute INTERSTITIAL"));
        InterstitialRecords.Record stored = InterstitialDao.loadInterstitial(activity, "every-minute");
        assertEquals(60, stored.getIntervalTime());
        // Moves the stored last show date back 61 s, which puts it past the 60 s interval, so the
        // next show goes through.
        InterstitialDao.updateInterstitial(activity, new InterstitialRecords.Record.Builder("every-minute").setIntervalTime(60)
                .setLastShowDate(System.currentTimeMillis() - 61000).build());
        PolymorphicAds.show("every-minute");
        assertTrue(awaitEvent("onSuccessShowAd every-minute INTERSTITIAL"));
        assertTrue(PolymorphicAds.forceClose("every-minute"));
        // The earlier skip event is still in the list, so it is cleared first; otherwise the wait
        // below would match it at once.
        ExampleActivity.events.clear();
        PolymorphicAds.show("every-minute");
        // The show just made restarts the 60 s interval, so an immediate second show is skipped.
        assertTrue(awaitEvent("onSkipShowAd every-minute INTERSTITIAL"));
    }

    @Test
    public void eachModalTypeKeepsItsShowRecordInItsOwnTable() {
        Context context = RuntimeEnvironment.getApplication();
        // The same unit id is given a different skip count in each of the three tables.
        InterstitialDao.insertInterstitial(context, new InterstitialRecords.Record.Builder("same").setSkipCount(1).build());
        PopupDao.insertPopup(context, new PopupRecords.Record.Builder("same").setSkipCount(0).build());
        SlideInDao.insert(context, new SlideInRecordsDb.Record.Builder("same").setSkipCount(2).build());
        SlideInRecordsDb.Manager.increaseSkipCount(context, "same");

        // Interstitial (limit 1, no skips) is not reached, popup (limit 0) is reached at once, and
        // slide-in (limit 2, one skip) is not reached yet; a second skip then reaches its limit.
        assertFalse(InterstitialRecords.Manager.isSkipLimitReached(context, "same"));
        assertTrue(PopupRecords.Manager.isSkipLimitReached(context, "same"));
        assertFalse(SlideInRecordsDb.Manager.isSkipLimitReached(context, "same"));
        SlideInRecordsDb.Manager.increaseSkipCount(context, "same");
        assertTrue(SlideInRecordsDb.Manager.isSkipLimitReached(context, "same"));
        SlideInRecordsDb.Manager.resetLastShowDate(context, "same");
        // Resetting the slide-in's last show date sets its performed skips back to 0. The
        // interstitial count is also 0 because its table was never increased.
        assertEquals(0, SlideInDao.load(context, "same").getPerformSkipCount());
        assertEquals(0, InterstitialDao.loadInterstitial(context, "same").getPerformSkipCount());
    }

    @Test
    public void isReadyIsDisplayAndForceCloseAnswerBeforeAndAfterLoadAndShow() throws Exception {
        // An id that was never initialised is not ready.
        assertFalse(PolymorphicAds.isReady("state"));
        PolymorphicAds.init(activity, "state", PolymorphicAds.AdType.INTERSTITIAL);
        // After init but before load, the unit is still not ready.
        assertFalse(PolymorphicAds.isReady("state"));
        assertTrue(ModalExample.loadAndWait(activity, "state"));
        assertFalse(PolymorphicAds.isDisplay("state"));
        // While nothing is displayed, forceClose answers false.
        assertFalse(PolymorphicAds.forceClose("state"));
        PolymorphicAds.show("state");
        assertTrue(awaitEvent("onSuccessShowAd state INTERSTITIAL"));
        assertTrue(PolymorphicAds.isDisplay("state"));
        assertTrue(PolymorphicAds.forceClose("state"));
        Host.run(100);
        assertFalse(PolymorphicAds.isDisplay("state"));
        // The unit stays ready after its dialog is closed.
        assertTrue(PolymorphicAds.isReady("state"));

        PolymorphicAds.init(activity, "state-slide", PolymorphicAds.AdType.SLIDE_IN);
        assertTrue(ModalExample.loadAndWait(activity, "state-slide"));
        PolymorphicAds.show("state-slide");
        assertTrue(awaitEvent("onSuccessShowAd state-slide SLIDE_IN"));
        assertTrue(PolymorphicAds.forceClose("state-slide"));
        assertTrue(awaitEvent("onCloseAd state-slide SLIDE_IN"));
        // A force-closed slide-in reports the close and removes its heads-up view.
        assertNull(headsUpView());
    }

    @Test
    public void aSlideInShownBeforeItsIconHasArrivedSlidesInWhenItArrives() throws Exception {
        final List<Runnable> held = new ArrayList<Runnable>();
        // The flag sits in a one-element array so the anonymous executor can read it while the
        // test switches it off.
        final boolean[] holding = {true};
        // a slow network: what starts after the ad request (the icon download) waits
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                if (holding[0] && !server.received("POST /api/ad/request").isEmpty()) held.add(task);
                else AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
        });
        try {
            PolymorphicAds.init(activity, "early", PolymorphicAds.AdType.SLIDE_IN);
            PolymorphicAds.setCallback("early", activity, PolymorphicAdsCallback.CallbackType.values());
            PolymorphicAds.load("early");
            PolymorphicAds.show("early");
            // The show is called before the held work has arrived, and the test waits until some
            // work is being held.
            assertTrue(Host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !held.isEmpty();
                }
            }, 10000));
            // One more second passes with the icon still held, after the show was already called.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            holding[0] = false;
            for (Runnable task : held) {
                AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
            }
            assertTrue(awaitEvent("onSuccessShowAd early SLIDE_IN"));
            assertNotNull(headsUpView());
        } finally {
            // The executor override is removed in finally, so it does not leak into other tests.
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void theDisplayTimeOrASwipeClosesTheSlideInAndWithoutOverlayPermissionItReportsThat() throws Exception {
        PolymorphicAdsCustomizer oneSecond = new PolymorphicAdsCustomizer(activity, PolymorphicAdsCustomizer.AdType.SLIDE_IN);
        oneSecond.setDisplayTime(1);
        PolymorphicAds.init(activity, "timed", PolymorphicAds.AdType.SLIDE_IN, oneSecond);
        assertTrue(ModalExample.loadAndWait(activity, "timed"));
        PolymorphicAds.show("timed");
        assertTrue(awaitEvent("onSuccessShowAd timed SLIDE_IN"));
        long shownAt = SystemClock.uptimeMillis();
        assertTrue(awaitEvent("onCloseAd timed SLIDE_IN"));
        // The close comes at least 1000 ms after the show, which matches the 1 s display time.
        assertTrue(SystemClock.uptimeMillis() - shownAt >= 1000);
        assertNull(headsUpView());

        PolymorphicAds.init(activity, "swiped", PolymorphicAds.AdType.SLIDE_IN);
        assertTrue(ModalExample.loadAndWait(activity, "swiped"));
        PolymorphicAds.show("swiped");
        assertTrue(awaitEvent("onSuccessShowAd swiped SLIDE_IN"));
        long swipedAt = SystemClock.uptimeMillis();
        ModalExample.swipe(headsUpView());
        assertTrue(awaitEvent("onCloseAd swiped SLIDE_IN"));
        assertTrue(SystemClock.uptimeMillis() - swipedAt < 6000); // before the display time
        // A swipe closes the slide-in without counting as a click.
        assertFalse(ExampleActivity.events.contains("onSuccessClickAd swiped SLIDE_IN"));
        assertNull(headsUpView());

        ShadowSettings.setCanDrawOverlays(false);
        PolymorphicAds.init(activity, "no-overlay", PolymorphicAds.AdType.SLIDE_IN);
        assertTrue(ModalExample.loadAndWait(activity, "no-overlay"));
        PolymorphicAds.show("no-overlay");
        // Without overlay permission the show reports onFailureUseOverlay and adds no view.
        assertTrue(awaitEvent("onFailureUseOverlay no-overlay SLIDE_IN"));
        assertNull(headsUpView());
    }

    @Test
    public void onlyASlideInTakesADisplayTime() {
        PolymorphicAdsCustomizer customizer = new PolymorphicAdsCustomizer(activity, PolymorphicAdsCustomizer.AdType.INTERSTITIAL);
        try {
            customizer.setDisplayTime(3);
            // Reached only if setDisplayTime on an interstitial did not throw.
            fail("not refused");
        } catch (PolymorphicAdsRuntimeException e) {
            assertEquals(activity.getString(activity.getResources().getIdentifier(
                    "not_customizable_error_for_app_developer", "string", activity.getPackageName())), e.getMessage());
        }
        // The refused call leaves the display time at 6.
        assertEquals(6, customizer.getDisplayTime());
    }

    /** Counts the database cursors closed. */
    @Implements(SQLiteCursor.class)
    public static class ClosedCursors {
        static int count;
        @RealObject SQLiteCursor real;

        @Implementation
        protected void close() {
            count++;
            reflector(Real.class, real).close();
        }

        @ForType(SQLiteCursor.class)
        interface Real {
            @Direct void close();
        }
    }

    @Test
    @Config(shadows = ClosedCursors.class)
    public void eachModalTypesRecordLoadClosesItsCursor() {
        Context context = RuntimeEnvironment.getApplication();
        InterstitialDao.insertInterstitial(context, new InterstitialRecords.Record.Builder("closed").build());
        // Three loads, one for each type's table, must close exactly three cursors.
        int before = ClosedCursors.count;
        InterstitialDao.loadInterstitial(context, "closed");
        PopupDao.loadPopup(context, "closed");
        SlideInDao.load(context, "closed");
        assertEquals(before + 3, ClosedCursors.count);
    }

    @Test
    public void aSecondTapOnASlideInWhileItLeavesOpensAndReportsNothingMore() throws Exception {
        PolymorphicAds.init(activity, "tapped", PolymorphicAds.AdType.SLIDE_IN);
        assertTrue(ModalExample.loadAndWait(activity, "tapped"));
        PolymorphicAds.show("tapped");
        assertTrue(awaitEvent("onSuccessShowAd tapped SLIDE_IN"));
        FSHeadsUpView headsUp = headsUpView();
        BannerExample.tap(headsUp);
        // The second tap arrives while the slide-in is leaving.
        BannerExample.tap(headsUp);
        assertTrue(awaitEvent("onCloseAd tapped SLIDE_IN"));
        Host.run(500);
        // Only one click event and one click report result from the two taps.
        assertEquals(1, Collections.frequency(ExampleActivity.events, "onSuccessClickAd tapped SLIDE_IN"));
        assertEquals(1, server.received("GET /api/measure/click").size());
    }

    @Test
    public void headsUpViewsMadeInCodeGetTheWholeGestureAndAShortDragAfterOneMeasureKeepsTheSlideInVisible() {
        final List<String> taps = new ArrayList<String>();
        FSPInPHeadsUpView pip = new FSPInPHeadsUpView(activity);
        // The callback records a tap, so a tap on the PiP view can be counted.
        pip.setCallback(new FSPInPHeadsUpView.HeadsUpCallback() {
            public void onTap() { taps.add("tap"); }
            public void onAutoHide() { }
        });
        FSHeadsUpView slideIn = new FSHeadsUpView(activity);
        View[] views = {pip, slideIn};
        for (View view : views) {
            FrameLayout parent = new FrameLayout(activity);
            parent.addView(view);
            // Both views sit in a parent sized 320 by 100 and are laid out once before the
            // gestures.
            parent.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), // the display's width
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            parent.layout(0, 0, 320, 100);
            long now = SystemClock.uptimeMillis();
            parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 50, 0));
            // The PiP gets a press with no movement, which is a tap. The slide-in is dragged 60 px
            // left, from x 100 to x 40, before release.
            parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, view == pip ? 100 : 40, 50, 0));
            parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, view == pip ? 100 : 40, 50, 0));
        }
        assertEquals(1, taps.size());
        // A non-zero scroller target shows the slide-in moved after the drag ended.
        assertTrue(slideIn.getScroller().getFinalX() != 0);
        slideIn.scrollTo(30, 0);
        // At a 30 px scroll the slide-in's alpha stays above 0.5.
        assertTrue(slideIn.getAlpha() > 0.5f);
    }

    /**
     * Scans the activity's fragments for AdFragments and reads each one's private adView field by
     * reflection. It returns the view whose unit id matches, or null if none does.
     */
    private static Object unit(ExampleActivity activity, String unitId) {
        for (Fragment f : activity.getFragmentManager().getFragments()) {
            Object unit = f instanceof AdFragment ? ReflectionHelpers.getField(f, "adView") : null;
            if (unit != null && unitId.equals(((BaseAdView) unit).getAdUnitId())) return unit;
        }
        return null;
    }

    @Test
    public void aDialogMadeWithoutAnAdReportsTheFailureAndGoesAwayWhenShown() throws Exception {
        PolymorphicAds.init(activity, "no-ad", PolymorphicAds.AdType.INTERSTITIAL);
        PolymorphicAds.init(activity, "no-ad-popup", PolymorphicAds.AdType.POPUP);
        PolymorphicAds.setCallback("no-ad", activity, PolymorphicAdsCallback.CallbackType.values());
        PolymorphicAds.setCallback("no-ad-popup", activity, PolymorphicAdsCallback.CallbackType.values());
        // Lets init add its fragments, so unit() can find each ad view.
        Host.run(100);
        // Both dialogs are built from units that never loaded an ad.
        activity.getFragmentManager().beginTransaction()
                .add(InterstitialFragment.newInstance((InterstitialAd) unit(activity, "no-ad"), null), "interstitial_fragment")
                .add(PopupAdDialogFragment.newInstance((PopupAdView) unit(activity, "no-ad-popup"), null), "popup_fragment")
                .commitAllowingStateLoss();
        Host.run(300);
        assertTrue(ExampleActivity.events.contains("onFailureShowAd no-ad INTERSTITIAL"));
        assertTrue(ExampleActivity.events.contains("onFailureShowAd no-ad-popup POPUP"));
        // Each dialog reports a failed show and removes its fragment.
        assertNull(fragment(activity, "interstitial_fragment"));
        assertNull(fragment(activity, "popup_fragment"));
    }

    @Test
    public void aDialogsButtonsReportItsOwnUnitAfterAnotherUnitsDialogWasMade() throws Exception {
        // A second activity, so the two units' dialogs live on different screens.
        ExampleActivity other = ModalExample.bareActivity();
        PolymorphicAds.init(activity, "first-popup", PolymorphicAds.AdType.POPUP);
        assertTrue(ModalExample.loadAndWait(activity, "first-popup"));
        PolymorphicAds.init(other, "second-popup", PolymorphicAds.AdType.POPUP);
        assertTrue(ModalExample.loadAndWait(activity, "second-popup")); // one callback for both
        PolymorphicAds.show("first-popup");
        assertTrue(awaitEvent("onSuccessShowAd first-popup POPUP"));
        PolymorphicAds.show("second-popup");
        assertTrue(awaitEvent("onSuccessShowAd second-popup POPUP"));
        ((AlertDialog) ((DialogFragment) fragment(activity, "popup_fragment")).getDialog())
                .getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(awaitEvent("onCloseAd first-popup POPUP"));

        String first = " first INTERSTITIAL";
        PolymorphicAds.init(activity, "first", PolymorphicAds.AdType.INTERSTITIAL);
        assertTrue(ModalExample.loadAndWait(activity, "first"));
        PolymorphicAds.init(other, "second", PolymorphicAds.AdType.INTERSTITIAL);
        assertTrue(ModalExample.loadAndWait(activity, "second")); // one callback for both
        PolymorphicAds.show("first");
        assertTrue(awaitEvent("onSuccessShowAd" + first));
        PolymorphicAds.show("second");
        assertTrue(awaitEvent("onSuccessShowAd second INTERSTITIAL"));
        // The close button on the first interstitial must close "first", not "second".
        view(fragment(activity, "interstitial_fragment"), "interstitial_close_button").performClick();
        assertTrue(awaitEvent("onCloseAd" + first));

        PolymorphicAds.show("first");
        // Waits for the first unit's interstitial fragment to come back after the second show.
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return fragment(activity, "interstitial_fragment") != null;
            }
        }, 5000));
        Host.run(300);
        Fragment firstDialog = fragment(activity, "interstitial_fragment");
        BannerExample.tap(view(firstDialog, "interstitial_web_view"));
        // Taps the web views of both dialogs; the first tap should lead to a two-button fragment
        // inside the first dialog.
        BannerExample.tap(view(fragment(other, "interstitial_fragment"), "interstitial_web_view"));
        Host.run(300);
        view(firstDialog.getChildFragmentManager().findFragmentByTag("interstitial_two_button_fragment"),
                "interstitial_two_button_close").performClick();
        Host.run(300);
        // Two closes for "first" (the earlier one and this one) and none for "second" show that
        // each dialog's buttons report their own unit.
        assertEquals(2, Collections.frequency(ExampleActivity.events, "onCloseAd" + first));
        assertFalse(ExampleActivity.events.contains("onCloseAd second INTERSTITIAL"));
    }
}
