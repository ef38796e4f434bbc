/*
 * Robolectric tests of the rules behind the public PolymorphicAds API and the server response
 * parsers. The API checks collect the message of each refused call through refusal and compare it
 * with the string resource read by name through text. The parser tests feed hand-built JSON to
 * AdCodec and InitProtocol, and check both the parsed fields and the null result for a broken
 * entry. Two further tests cover the location listener count and the body that PostRequestTask
 * returns.
 */
package jp.co.cydalor.polymorphicads;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import jp.co.cydalor.polymorphicads.constant.AdNetwork;
import jp.co.cydalor.polymorphicads.constant.CreativeType;
import jp.co.cydalor.polymorphicads.example.Host;
import jp.co.cydalor.polymorphicads.exception.PolymorphicAdsRuntimeException;
import jp.co.cydalor.polymorphicads.network.PostRequestTask;
import jp.co.cydalor.polymorphicads.network.init.InitProtocol;
import jp.co.cydalor.polymorphicads.network.init.InitResponse;
import jp.co.cydalor.polymorphicads.request.ad.AdCodec;
import jp.co.cydalor.polymorphicads.request.ad.AdResponse;
import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import stubs.AdServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** The rules the public API and the response parsers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PolymorphicAdsRulesTest {

    /**
     * Runs the call and returns the message of the PolymorphicAdsRuntimeException it throws. If
     * nothing is thrown the test fails, and any other exception type passes straight through.
     */
    private static String refusal(Runnable call) {
        try {
            call.run();
        } catch (PolymorphicAdsRuntimeException e) {
            return e.getMessage();
        }
        fail("not refused");
        // Reached only in form, since fail throws. It is needed only to satisfy the compiler.
        return null;
    }

    private static String text(Activity activity, String name) {
        // Reads a string resource by its name, so the expected messages follow the resource text
        // and not a copy written into the test.
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    @Test
    public void callsThatATypeDoesNotTakeAreRefusedWithTheCodesMessages() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final FrameLayout layout = new FrameLayout(activity);
        final PolymorphicAdsContainer container = new PolymorphicAdsContainer(activity);
        // The container gets a generated id and is placed in the content view, so init can find it
        // by that id.
        container.setId(View.generateViewId());
        layout.addView(container);
        activity.setContentView(layout);

        // A banner needs a container id, so init without one is refused.
        assertEquals(text(activity, "required_layout_error_for_app_developer"), refusal(new Runnable() {
            public void run() { PolymorphicAds.init(activity, "rules-banner", PolymorphicAds.AdType.BANNER); }
        }));
        // An interstitial takes no container, so passing one is refused.
        assertEquals(text(activity, "not_required_layout_error_for_app_developer"), refusal(new Runnable() {
            public void run() { PolymorphicAds.init(activity, "rules-modal", PolymorphicAds.AdType.INTERSTITIAL, container.getId()); }
        }));

        // Each init here succeeds, and then the call that type does not take is refused with its
        // own message.
        PolymorphicAds.init(activity, "rules-banner", PolymorphicAds.AdType.BANNER, container.getId());
        assertEquals(text(activity, "not_make_sense_call_show_error_for_app_developer"), refusal(new Runnable() {
            public void run() { PolymorphicAds.show("rules-banner"); }
        }));
        PolymorphicAds.init(activity, "rules-infeed", PolymorphicAds.AdType.INFEED, container.getId());
        assertEquals(text(activity, "not_make_sense_call_resume_error_for_app_developer"), refusal(new Runnable() {
            public void run() { PolymorphicAds.resume("rules-infeed"); }
        }));
        PolymorphicAds.init(activity, "rules-modal", PolymorphicAds.AdType.INTERSTITIAL);
        assertEquals(text(activity, "not_make_sense_call_pause_error_for_app_developer"), refusal(new Runnable() {
            public void run() { PolymorphicAds.pause("rules-modal"); }
        }));

        PolymorphicAds.setLoggingMode(true);
        // With logging on, load on a unit that was never initialised is not refused. It writes an
        // error log naming the unit, and isReady stays false.
        PolymorphicAds.load("never-initialised");
        assertTrue(ShadowLog.getLogsForTag("ERROR").get(0).msg.contains("never-initialised"));
        assertFalse(PolymorphicAds.isReady("never-initialised"));
    }

    @Test
    public void adResponseParsesEachAdAndTheMediationOrderOrNothingWhenBroken() throws Exception {
        // The ids in ntwmo keep their order in getMediationOrder, and isp 1 reads as a single
        // publisher.
        AdResponse response = (AdResponse) new AdCodec().parseResponse(new JSONObject(
                "{\"resultCode\":0,\"isp\":1,\"ntwmo\":[7,1],\"ads\":[{\"adId\":5,\"acttt\":2,\"trnId\":\"t5\","
                        + "\"cttDt\":\"<b>ad</b>\",\"clcUrl\":\"http://c/5\",\"rldTm\":15,\"rtntn\":1,\"urlScm\":\"app.x\"}]}"));
        assertEquals(0, response.getResultCode());
        assertTrue(response.isSinglePublisher());
        assertEquals(AdNetwork.VUNGLE, response.getMediationOrder().get(0));
        assertEquals(AdNetwork.POLYMORPHICADS, response.getMediationOrder().get(1));
        assertEquals(5, response.getAds().get(0).getAdId());
        assertEquals(CreativeType.fromId(2), response.getAds().get(0).getAdContentType());
        assertEquals("http://c/5", response.getAds().get(0).getClickUrl());
        assertEquals(15, response.getAds().get(0).getReloadTime());
        assertEquals("app.x", response.getAds().get(0).getUrlSchema());

        // An ads entry that is not an object makes the whole parse return null rather than a
        // partial response.
        assertNull(new AdCodec().parseResponse(new JSONObject("{\"resultCode\":0,\"ads\":[1]}")));
    }

    @Test
    public void initResponseParsesTheActiveFlagAndNetworksOrNothingWhenBroken() throws Exception {
        InitResponse response = (InitResponse) new InitProtocol().parseResponse(new JSONObject(
                "{\"resultCode\":0,\"auaf\":1,\"urlScm\":[\"app.x\"],\"adns\":[{\"adnId\":3,\"medId\":\"key\",\"untId\":\"http://n\",\"status\":0}]}"));
        assertTrue(response.isAdUnitActive());
        assertEquals("app.x", response.getUrlSchemas().get(0));
        assertEquals("key", response.getAdNetworks().get(0).getMediaId());
        assertEquals("http://n", response.getAdNetworks().get(0).getUnitId());
        // With auaf missing, the unit reads as inactive.
        assertFalse(((InitResponse) new InitProtocol().parseResponse(new JSONObject("{\"resultCode\":0}"))).isAdUnitActive());

        // As with ads, one adns entry that is not an object makes the parse return null.
        assertNull(new InitProtocol().parseResponse(new JSONObject("{\"resultCode\":0,\"adns\":[\"x\"]}")));
    }

    @Test
    public void adRequestsMadeWhileNoLocationFixArrivesLeaveOneLocationListener() {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Permission and an ANDROID_ID are set first, so getGeoLocation goes as far as asking for
        // location updates.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        DeviceUtil.SystemInfo.getGeoLocation(app, false);
        DeviceUtil.SystemInfo.getGeoLocation(app, false);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Two requests made before any fix arrives must leave one network-provider listener, not
        // one per request.
        assertEquals(1, Shadows.shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
    }

    @Test
    public void aPostReplysBodyIsReturned() throws Exception {
        AdServerStub server = Host.startAdServer();
        try {
            String reply = new PostRequestTask(RuntimeEnvironment.getApplication(), server.nastUrl()).sendPost();
            assertTrue(reply.contains("Stub NAST ad"));
        } finally {
            // Stopped in finally so a failed assertion still frees the server.
            server.stop();
        }
    }
}
