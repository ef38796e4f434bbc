/*
 * Drives the banner ad through the example activity under Robolectric against a local ad server.
 * It checks the impression, click and lifecycle requests the server receives and the callback
 * events the activity records. Each test starts the server and clears the shared event list first,
 * and stops the server afterwards.
 */
package jp.co.cydalor.polymorphicads;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.example.BannerExample;
import jp.co.cydalor.polymorphicads.example.ExampleActivity;
import jp.co.cydalor.polymorphicads.example.Host;
import stubs.AdServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** BANNER from the public API, as the example app screen calls it, against the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BannerTest {

    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        server = Host.startAdServer();
        // events is static, so without clearing it one test's callbacks could satisfy the next
        // test's assertions.
        ExampleActivity.events.clear();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Builds the condition passed to Host.runUntil with a millisecond timeout. It turns true once
     * any impression request contains the given adId as an unquoted JSON number.
     */
    private Callable<Boolean> shows(final String adId) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return server.received("POST /api/measure/imp").toString().contains("\"adId\":" + adId);
            }
        };
    }

    @Test
    public void bannerShowsRotatesOpensAndReportsClickPausesResumesAndIsDestroyed() throws Exception {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertTrue(Host.runUntil(shows("1001"), 10000));
        assertTrue(ExampleActivity.events.contains("onSuccessInitRequest banner-example BANNER"));
        assertTrue(ExampleActivity.events.contains("onSuccessShowAd banner-example BANNER"));
        WebView webView = BannerExample.bannerWebView(activity);
        assertTrue(Host.shown(webView).contains("Stub ad 1001"));
        // The first ad request must carry adTp 1.
        assertTrue(server.received("POST /api/ad/request").get(0).contains("\"adTp\":1"));

        // the stand-in's reload time is 3 s
        assertTrue(Host.runUntil(shows("1002"), 6000));
        assertTrue(Host.shown(webView).contains("Stub ad 1002"));

        // Tapping the second ad must send one click measurement for 1002 and start a VIEW intent
        // whose URL ends with that ad's click-target path.
        BannerExample.tap(webView);
        assertTrue(Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return !server.received("GET /api/measure/click").isEmpty();
            }
        }, 5000));
        assertTrue(server.received("GET /api/measure/click").get(0).contains("adId=1002"));
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertTrue(opened.getDataString().endsWith("/click-target/1002"));
        assertTrue(ExampleActivity.events.contains("onSuccessClickAd banner-example BANNER"));

        // While paused, 4000 ms passes, more than one reload period, with no third impression.
        // After resume it must arrive within 2000 ms.
        PolymorphicAds.pause("banner-example");
        Host.run(4000);
        assertFalse(shows("1003").call());
        PolymorphicAds.resume("banner-example");
        assertTrue(Host.runUntil(shows("1003"), 2000));

        // Destroy must fire onCloseAd and remove the banner WebView from the activity.
        PolymorphicAds.destroy("banner-example");
        Host.run(100);
        assertTrue(ExampleActivity.events.contains("onCloseAd banner-example BANNER"));
        assertNull(BannerExample.bannerWebView(activity));
    }

    @Test
    public void tapOnAnAdWithoutAClickUrlReportsAFailedClickOnly() throws Exception {
        // The override returns a single ad whose clcUrl is empty. A tap must then report
        // onFailureClickAd only, with no click request and no started activity.
        server.override("/api/ad/request", 200, "application/json", "{\"resultCode\":0,\"isp\":0,\"ntwmo\":[],"
                + "\"ads\":[{\"adId\":1001,\"acttt\":2,\"trnId\":\"trn1\",\"cttDt\":\"<html><body>Stub ad 1001</body></html>\","
                + "\"ttl\":\"t\",\"bdy\":\"b\",\"cmpny\":\"c\",\"clcUrl\":\"\",\"rtntn\":0,\"urlScm\":\"\",\"rldTm\":30,"
                + "\"aprRng\":100,\"miconUrl\":\"\",\"mbrUrl\":\"\",\"btyp\":0,\"btxt\":\"Open\",\"isin\":1,\"mMediaId\":\"m\"}]}");
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        assertTrue(Host.runUntil(shows("1001"), 10000));
        BannerExample.tap(BannerExample.bannerWebView(activity));
        Host.run(1000);
        assertTrue(ExampleActivity.events.contains("onFailureClickAd banner-example BANNER"));
        assertFalse(ExampleActivity.events.contains("onSuccessClickAd banner-example BANNER"));
        assertTrue(server.received("GET /api/measure/click").isEmpty());
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
