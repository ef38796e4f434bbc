/*
 * Drives each inline ad type through the example screen and checks what reaches the ad server and
 * what appears on screen: request fields, the HTML in each web view, tap-through intents, click
 * reports and the callback events that ExampleActivity records. The static helpers start, view and
 * received are also imported by InlineAdRulesTest. The three rotating types share rotatingUnit,
 * which takes one unit through show, rotation, tap, pause, resume and destroy, in that order. The
 * infeed unit, the infeed list adapter and the carousel each have their own test, built from the
 * same helpers.
 */
package jp.co.cydalor.polymorphicads;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.example.BannerExample;
import jp.co.cydalor.polymorphicads.example.ExampleActivity;
import jp.co.cydalor.polymorphicads.example.Host;
import stubs.AdServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DOUBLE_SIZE_BANNER, TWIN_PANEL, RECTANGLE_BANNER, INFEED (init and list adapter) and CAROUSEL
 * from the public API, as the example app screen calls it, against the ad-server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class InlineAdTypesTest {

    /**
     * Started fresh for each test, so the recorded requests list begins empty and ad ids start
     * from 1001.
     */
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = Host.startAdServer();
        ExampleActivity.events.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Starts ExampleActivity with the unit id and ad type as intent extras and runs it through
     * setup (create, start, resume). It returns the live activity.
     */
    static ExampleActivity start(String unitId, String type) {
        Intent intent = new Intent().putExtra("unitId", unitId).putExtra("adType", type);
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
    }

    /**
     * Looks up the id by its resource name at run time, so tests can name layout ids as strings.
     */
    static View view(View root, String name) {
        return root.findViewById(root.getResources().getIdentifier(name, "id", root.getContext().getPackageName()));
    }

    /**
     * Searches from the window's decor view, so views outside the content layout are found as
     * well.
     */
    static View view(Activity activity, String name) {
        return view(activity.getWindow().getDecorView(), name);
    }

    /**
     * Builds a condition for Host.runUntil that becomes true once the recorded requests under the
     * prefix contain the given text. It searches the joined toString of the list, so a match in
     * any single body counts.
     */
    static Callable<Boolean> received(final AdServerStub server, final String prefix, final String part) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return server.received(prefix).toString().contains(part);
            }
        };
    }

    private Callable<Boolean> shows(String adId) {
        // The trailing comma stops, for example, adId 1001 from matching 10010.
        return received(server, "POST /api/measure/imp", "\"adId\":" + adId + ",");
    }

    private void assertEvents(String unitId, String type, String... events) {
        for (String event : events) {
            // ExampleActivity records each event as "name unitId type", so the check adds the unit
            // id and type to each name.
            assertTrue(event, ExampleActivity.events.contains(event + " " + unitId + " " + type));
        }
    }

    private void assertTapOpensAndReports(Activity activity, View view, String adId) throws Exception {
        BannerExample.tap(view);
        // The "&" marks the end of the adId value, so "100" cannot match "1001".
        assertTrue(Host.runUntil(received(server, "GET /api/measure/click", "adId=" + adId + "&"), 5000));
        // A tap must both send a click report and start a VIEW intent whose data ends in the ad's
        // click-target path.
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().endsWith("/click-target/" + adId));
    }

    /** Shows, rotates, opens and reports a tap, pauses, resumes and is destroyed. */
    private void rotatingUnit(String type, String unitId, String adTp, String webViewName,
                              String otherWebViewName, String nextAdId) throws Exception {
        ExampleActivity activity = start(unitId, type);
        assertTrue(Host.runUntil(shows("1001"), 10000));
        // Only the first ad request is checked; its adTp value, ended by a comma, must match the
        // type's code.
        assertTrue(server.received("POST /api/ad/request").get(0).contains("\"adTp\":" + adTp + ","));
        WebView webView = (WebView) view(activity, webViewName);
        assertTrue(Host.shown(webView).contains("Stub ad 1001<"));
        // For the twin panel the second panel must show ad 1002 while the first panel shows 1001.
        if (otherWebViewName != null) {
            assertTrue(Host.shown((WebView) view(activity, otherWebViewName)).contains("Stub ad 1002<"));
        }

        // the stand-in's reload time is 3 s
        assertTrue(Host.runUntil(shows(nextAdId), 6000));
        assertTrue(Host.shown(webView).contains("Stub ad " + nextAdId + "<"));
        assertTapOpensAndReports(activity, webView, nextAdId);
        assertEvents(unitId, type, "onSuccessInitRequest", "onSuccessResponseAdRequest", "onSuccessShowAd", "onSuccessClickAd");

        PolymorphicAds.pause(unitId);
        // Four seconds is longer than the 3 s reload, so the unchanged ad proves that the pause
        // stopped rotation.
        Host.run(4000);
        assertTrue(Host.shown(webView).contains("Stub ad " + nextAdId + "<"));
        PolymorphicAds.resume(unitId);
        Host.run(500);
        // Within 500 ms of resume the ad has changed, which is well before a full reload period,
        // so resuming rotates the ad straight away.
        assertTrue(!Host.shown(webView).contains("Stub ad " + nextAdId + "<"));

        PolymorphicAds.destroy(unitId);
        Host.run(100);
        assertEvents(unitId, type, "onCloseAd");
        // After destroy the web view is no longer in the window, so the lookup returns null.
        assertNull(view(activity, webViewName));
    }

    @Test
    public void doubleSizeBanner() throws Exception {
        rotatingUnit("DOUBLE_SIZE_BANNER", "dsb-unit", "100", "double_size_banner_web_view", null, "1002");
    }

    @Test
    public void twinPanelShowsAnAdInEachPanel() throws Exception {
        // the left panel takes the 1st and 3rd ad, the right one the 2nd
        rotatingUnit("TWIN_PANEL", "twin-unit", "90", "twin_panel_left_piece_web_view",
                "twin_panel_right_piece_web_view", "1003");
    }

    @Test
    public void rectangleBanner() throws Exception {
        rotatingUnit("RECTANGLE_BANNER", "rect-unit", "120", "rectangle_banner_web_view", null, "1002");
    }

    /**
     * Parses the request body, which begins at the first "{" because the recorded string starts
     * with the method and path. The ext field is a JSON string, so it is parsed a second time
     * before its inf object is read.
     */
    private void assertInfeedExt(String request) throws Exception {
        JSONObject body = new JSONObject(request.substring(request.indexOf('{')));
        assertEquals(30, body.getInt("adTp"));
        JSONObject inf = new JSONObject(body.getString("ext")).getJSONObject("inf");
        assertEquals("infeed layout-left img-pos-middle", inf.getString("bcls"));
        assertEquals(120, inf.getJSONObject("bsz").getInt("h"));
        assertEquals(90, inf.getInt("isz"));
    }

    @Test
    public void infeedUnitShowsItsAdAndSendsTheInfeedExt() throws Exception {
        ExampleActivity activity = start("infeed-unit", "INFEED");
        assertTrue(Host.runUntil(shows("1001"), 10000));
        assertInfeedExt(server.received("POST /api/ad/request").get(0));
        WebView webView = (WebView) view(activity, "infeed_web_view");
        assertTrue(Host.shown(webView).contains("Stub ad 1001<"));
        assertTapOpensAndReports(activity, webView, "1001");
        assertEvents("infeed-unit", "INFEED", "onSuccessInitRequest", "onSuccessResponseAdRequest", "onSuccessShowAd", "onSuccessClickAd");
    }

    @Test
    public void infeedAdapterPutsAdRowsAtItsPositionsAndTheAppsRowsAtTheRest() throws Exception {
        // The host screen is started only to supply an activity; its content is then replaced by
        // the list.
        ExampleActivity activity = start("infeed-host", "BANNER");
        final List<String> items = Arrays.asList("a", "b", "c", "d");
        final ListView list = new ListView(activity);
        list.setAdapter(new PolymorphicAdsInfeedAdapter<String>(activity, "infeed-list", list, items) {
            public View getOriginalView(int position, View convertView, ViewGroup parent) {
                TextView row = new TextView(parent.getContext());
                row.setText(items.get(position));
                return row;
            }

            public Set<Integer> getInfeedPosition() {
                // Ad positions 1 and 4 among four items give six rows: a, ad, b, c, ad, d.
                return new HashSet<Integer>(Arrays.asList(1, 4));
            }

            public Set<PolymorphicAdsCallback.CallbackType> getCallbackTypes() {
                return EnumSet.allOf(PolymorphicAdsCallback.CallbackType.class);
            }
        });
        activity.setContentView(list);
        // Waits until all six rows exist and both ad rows have loaded HTML. The time limit is 20 s
        // because two ads have to load.
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return list.getChildCount() == 6 && Host.shown((WebView) view(list.getChildAt(1), "infeed_web_view")) != null
                        && Host.shown((WebView) view(list.getChildAt(4), "infeed_web_view")) != null;
            }
        }, 20000));
        // A null entry marks an ad row, which has no app text to check.
        String[] rows = {"a", null, "b", "c", null, "d"};
        for (int i = 0; i < rows.length; i++) {
            if (rows[i] != null) {
                assertEquals(rows[i], ((TextView) list.getChildAt(i)).getText().toString());
            }
        }
        List<String> requests = server.received("POST /api/ad/request");
        int infeedRequests = 0;
        for (String request : requests) {
            if (request.contains("\"untId\":\"infeed-list\"")) {
                assertInfeedExt(request);
                infeedRequests++;
            }
        }
        // There is one infeed request for each ad row, and each request carries the infeed ext.
        assertEquals(2, infeedRequests);

        WebView adRow = (WebView) view(list.getChildAt(1), "infeed_web_view");
        // Pulls the shown ad id out of the HTML. The (?s) flag lets "." match across line breaks.
        String adId = Host.shown(adRow).replaceAll("(?s).*Stub ad (\\d+)<.*", "$1");
        assertTapOpensAndReports(activity, adRow, adId);
        assertEvents("infeed-list", "INFEED", "onSuccessInitRequest", "onSuccessResponseAdRequest", "onSuccessShowAd", "onSuccessClickAd");
    }

    @Test
    public void carouselShowsTheAdsOfOneResponseAsPagesAndItsFooterButtonOpensAndReports() throws Exception {
        final ExampleActivity activity = start("carousel-unit", "CAROUSEL");
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                View pager = view(activity, "carousel_view_pager");
                // The condition is ready once the pager has three pages and ad 1003 has reported
                // an impression.
                return pager != null && ((ViewGroup) pager).getChildCount() == 3 && shows("1003").call();
            }
        }, 10000));
        // One ad request supplies all three pages.
        assertEquals(1, server.received("POST /api/ad/request").size());
        ViewGroup pager = (ViewGroup) view(activity, "carousel_view_pager");
        // several advertisers: no header
        assertEquals(View.INVISIBLE, view(activity, "carousel_header_container").getVisibility());
        for (int i = 0; i < 3; i++) {
            View page = pager.getChildAt(i);
            // Page i shows ad 100(i+1); for example, page 0 shows 1001. Its footer text is checked
            // as well.
            assertTrue(Host.shown((WebView) view(page, "carousel_web_view")).contains("Stub ad 100" + (i + 1) + "<"));
            assertEquals("Placeholder ad " + (i + 1) + " for carousel-unit",
                    ((TextView) view(page, "carousel_footer_text")).getText().toString());
        }

        // The footer button of the second page must report ad 1002 and open its target.
        view(pager.getChildAt(1), "carousel_footer_button").performClick();
        assertTrue(Host.runUntil(received(server, "GET /api/measure/click", "adId=1002&"), 5000));
        assertTrue(Shadows.shadowOf(activity).getNextStartedActivity().getDataString().endsWith("/click-target/1002"));
        assertEvents("carousel-unit", "CAROUSEL", "onSuccessInitRequest", "onSuccessResponseAdRequest", "onSuccessShowAd", "onSuccessClickAd");
    }

    @Test
    public void aCarouselPageReportsItsOwnUnitAfterAnotherCarouselMadeItsPages() throws Exception {
        final ExampleActivity first = start("carousel-first", "CAROUSEL");
        // Two carousel screens are live at the same time.
        ExampleActivity second = start("carousel-second", "CAROUSEL");
        // one callback object at a time: the second screen's now hears the first unit too
        PolymorphicAds.setCallback("carousel-first", second, PolymorphicAdsCallback.CallbackType.values());
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ExampleActivity.events.contains("onSuccessShowAd carousel-first CAROUSEL")
                        && ExampleActivity.events.contains("onSuccessShowAd carousel-second CAROUSEL");
            }
        }, 10000));
        ViewGroup pager = (ViewGroup) view(first, "carousel_view_pager");
        // The click on the first unit's page must be reported as carousel-first only, even though
        // carousel-second built its pages later.
        view(pager.getChildAt(0), "carousel_footer_button").performClick();
        Host.run(300);
        assertEvents("carousel-first", "CAROUSEL", "onSuccessClickAd");
        assertTrue(!ExampleActivity.events.contains("onSuccessClickAd carousel-second CAROUSEL"));
    }
}
