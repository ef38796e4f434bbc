/*
 * Tests the behaviour the inline ad units rely on by running the example screen under Robolectric
 * against a local ad server that is started fresh for each test. The tests read back what the
 * server recorded, namely impression posts and ad requests, to check which ads were shown, in what
 * order, and how many requests were sent. Two helpers turn those recorded bodies into ad ids or
 * into request counts for one unit. The main looper is moved forward with idleFor, so reload and
 * retry delays are skipped rather than waited out in real time. The infeed and square-view tests
 * use only plain views built in code and do not use the server.
 */
package jp.co.cydalor.polymorphicads;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.example.ExampleActivity;
import jp.co.cydalor.polymorphicads.example.Host;
import jp.co.cydalor.polymorphicads.view.common.FSInfoIconView;
import jp.co.cydalor.polymorphicads.view.common.FSSquareFrameLayout;
import jp.co.cydalor.polymorphicads.view.common.FSSquareWebView;
import stubs.AdServerStub;

import static jp.co.cydalor.polymorphicads.InlineAdTypesTest.received;
import static jp.co.cydalor.polymorphicads.InlineAdTypesTest.start;
import static jp.co.cydalor.polymorphicads.InlineAdTypesTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the inline types rest on: rotation and refresh, offline fallback, infeed positions. */
@RunWith(RobolectricTestRunner.class)
public class InlineAdRulesTest {

    /**
     * Replaced in setUp for every test, and replaced once more partway through the rotation test,
     * so the helpers always read the records of the server that is currently running.
     */
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = Host.startAdServer();
        // The events list is static and shared by all tests, so it is cleared here to stop
        // callbacks from an earlier test from satisfying this test's checks.
        ExampleActivity.events.clear();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the next setUp can start a new server.
        server.stop();
    }

    /**
     * Returns the adId of each recorded impression post in the order the posts arrived. The regex
     * keeps only the digits after "adId":, so a body containing "adId":1003, yields "1003". A body
     * without that key has no match and is returned whole.
     */
    private List<String> shownAdIds() {
        List<String> ids = new ArrayList<String>();
        for (String imp : server.received("POST /api/measure/imp")) {
            ids.add(imp.replaceAll(".*\"adId\":(\\d+).*", "$1"));
        }
        return ids;
    }

    /**
     * Counts only the ad requests whose untId field names this unit, so requests from other units
     * on the same server are left out. The closing quote stops "offline-X" from also matching
     * "offline-XY".
     */
    private int requests(String unitId) {
        int count = 0;
        for (String request : server.received("POST /api/ad/request")) {
            count += request.contains("\"untId\":\"" + unitId + "\"") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void rotationShowsEachAdOnceInTurnAndAsksForNewAdsWhenTheyRunOut() throws Exception {
        // The unit shows ads 1001 to 1004 and makes exactly two ad requests, which is the case the
        // test name describes: new ads are requested only once the held ones run out.
        start("rotation-dsb", "DOUBLE_SIZE_BANNER");
        assertTrue(Host.runUntil(received(server, "POST /api/measure/imp", "\"adId\":1004,"), 15000));
        // The whole list is compared in order, so an ad that repeats or is skipped fails the
        // check.
        assertEquals(Arrays.asList("1001", "1002", "1003", "1004"), shownAdIds());
        assertEquals(2, server.received("POST /api/ad/request").size());
        PolymorphicAds.destroy("rotation-dsb");

        // Twin panel: the ads are dealt to the panels in turn (left 1st and 3rd, right 2nd), each
        // panel rotates on its own and asks for new ads when its own run out.
        server.stop();
        // A fresh server starts with empty records, so the twin panel's request count starts from
        // zero and its expected ad ids start over.
        server = Host.startAdServer();
        ExampleActivity twin = start("rotation-twin", "TWIN_PANEL");
        assertTrue(Host.runUntil(received(server, "POST /api/measure/imp", "\"adId\":1002,"), 10000));
        // Waiting for a second request shows that the panels asked for new ads after using up the
        // first batch.
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return server.received("POST /api/ad/request").size() == 2;
            }
        }, 5000));
        assertTrue(Host.runUntil(received(server, "POST /api/measure/imp", "\"adId\":1004,"), 6000));
        // Ad 1003 in the left panel and ad 1004 in the right show that each panel moved on to its
        // own next ad. The "<" after each id stops, for example, 1003 from matching 10030.
        assertTrue(Host.shown((WebView) view(twin, "twin_panel_left_piece_web_view")).contains("Stub ad 1003<"));
        assertTrue(Host.shown((WebView) view(twin, "twin_panel_right_piece_web_view")).contains("Stub ad 1004<"));
        PolymorphicAds.destroy("rotation-twin");
    }

    @Test
    public void whenAdRequestsFailTheOfflineImageShowsAndARetryShowsTheAdsItBrings() throws Exception {
        // Each row pairs an ad type with the id prefix of its image view and web view. For the
        // twin panel only the left piece is checked.
        String[][] units = {
            {"DOUBLE_SIZE_BANNER", "double_size_banner"},
            {"TWIN_PANEL", "twin_panel_left_piece"},
            {"RECTANGLE_BANNER", "rectangle_banner"},
        };
        for (String[] unit : units) {
            String unitId = "offline-" + unit[0];
            // Makes every ad request fail with 503, so the unit's first request fails. The
            // override is set inside the loop because clearOverrides at the end of each pass
            // removes it.
            server.override("/api/ad/request", 503, "text/plain", "unavailable");
            ExampleActivity activity = start(unitId, unit[0]);
            assertTrue(Host.runUntil(received(server, "POST /api/ad/request", unitId), 10000));
            // Gives the failure time to reach the views before their visibility is read.
            Host.run(500);
            View image = view(activity, unit[1] + "_image_view");
            View web = view(activity, unit[1] + "_web_view");
            // The type is passed as the assertion message so a failure names the unit type.
            assertEquals(unit[0], View.VISIBLE, image.getVisibility());
            assertEquals(unit[0], View.GONE, web.getVisibility());
            assertTrue(ExampleActivity.events.contains("onFailureResponseAdRequest " + unitId + " " + unit[0]));

            // the retry comes after offline_banner_reload_duration_milli_sec (30 s)
            server.clearOverrides();
            // Twenty-eight seconds is still short of the 30 s reload, so the count below must
            // still be 1, meaning no retry has been sent yet.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(28));
            Host.run(300);
            assertEquals(1, requests(unitId));
            // Two more seconds reaches 30 s, so the retry goes out; it now succeeds, and its ad
            // replaces the offline image.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(unit[0], Host.runUntil(received(server, "POST /api/measure/imp", unitId), 10000));
            assertEquals(unit[0], View.GONE, image.getVisibility());
            assertEquals(unit[0], View.VISIBLE, web.getVisibility());
            PolymorphicAds.destroy(unitId);
        }
    }

    @Test
    public void infeedAdapterMapsViewPositionsToTheAppsDataPositions() {
        // The adapter is never set on the list; the test calls its methods directly.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<String> items = Arrays.asList("a", "b", "c", "d", "e");
        ListView list = new ListView(activity);
        PolymorphicAdsInfeedAdapter<String> adapter = new PolymorphicAdsInfeedAdapter<String>(activity, "positions", list, items) {
            public View getOriginalView(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(parent.getContext());
                row.setText(items.get(position));
                return row;
            }

            // Ad positions 0, 2 and 5 among five data items give this row layout: 0 ad, 1 a, 2 ad,
            // 3 b, 4 c, 5 ad, 6 d, 7 e.
            public Set<Integer> getInfeedPosition() {
                return new HashSet<Integer>(Arrays.asList(0, 2, 5));
            }

            public Set<PolymorphicAdsCallback.CallbackType> getCallbackTypes() {
                return null;
            }
        };
        // The count is five data items plus three ad positions, which makes 8.
        assertEquals(8, adapter.getCount());
        int[] dataRows = {1, 3, 4, 6, 7};
        for (int i = 0; i < dataRows.length; i++) {
            assertEquals(items.get(i), adapter.getItem(dataRows[i]));
            // The item id is the data index, not the view position; for example, view row 6 gives
            // id 3 ("d").
            assertEquals(i, adapter.getItemId(dataRows[i]));
            assertEquals(items.get(i), ((TextView) adapter.getView(dataRows[i], null, list)).getText().toString());
        }
    }

    @Test
    public void infoIconAndSquareViewsMadeInCodeWithoutATagAreBuiltAndSquaresFollowTheHeight() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // When an info icon view is built from a context alone, it must still build its one child.
        FSInfoIconView icon = new FSInfoIconView(activity);
        assertEquals(1, icon.getChildCount());
        View[] squares = {new FSSquareFrameLayout(activity), new FSSquareWebView(activity, null)};
        for (View square : squares) {
            // The size is 100 wide by 60 high, both exact, and each square view takes the height
            // as its width, giving 60.
            square.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(60, View.MeasureSpec.EXACTLY));
            assertEquals(60, square.getMeasuredWidth());
        }
    }

    @Test
    public void rotatingUnitsRotateAgainWhenTheirScreenComesBackUnlessTheAppPausedThem() throws Exception {
        // Each rotating type is run in turn through the same stop, start and pause cycle.
        for (String type : new String[] {"BANNER", "DOUBLE_SIZE_BANNER", "TWIN_PANEL", "RECTANGLE_BANNER"}) {
            final String unitId = "stopped-" + type;
            ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class,
                    new Intent().putExtra("unitId", unitId).putExtra("adType", type)).setup();
            assertTrue(type, Host.runUntil(received(server, "POST /api/measure/imp", unitId), 10000));
            Host.run(300);
            // The impression count is taken after a short settle, so the next check counts only
            // impressions made while the screen is stopped.
            final int shown = server.received("POST /api/measure/imp").size();
            screen.pause().stop();
            // Four seconds is longer than the 3 s reload the other tests rely on, so a rotating
            // unit would have shown a new ad if the stop had not halted it.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
            Host.run(300);
            assertEquals(type, shown, server.received("POST /api/measure/imp").size());
            screen.start().resume();
            // The first new impression after the screen restarts shows that rotation resumed
            // without any call from the app.
            assertTrue(type, Host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return server.received("POST /api/measure/imp").size() > shown;
                }
            }, 5000));
            // Only the plain banner is used to check that a pause requested by the app survives a
            // full screen stop and restart.
            if (type.equals("BANNER")) {
                // a pause the app asked for outlasts the screen's stop and start
                PolymorphicAds.pause(unitId);
                Host.run(100);
                screen.pause().stop().start().resume();
                Host.run(300);
                // The count is taken after the lifecycle cycle has settled; no impression may
                // follow it during the next four seconds.
                int paused = server.received("POST /api/measure/imp").size();
                Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
                Host.run(300);
                assertEquals(paused, server.received("POST /api/measure/imp").size());
            }
            PolymorphicAds.destroy(unitId);
            // Lets the destroy finish before the next type starts on the same server.
            Host.run(100);
        }
    }
}
