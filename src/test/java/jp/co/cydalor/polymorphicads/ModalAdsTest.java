/*
 * Drives the interstitial, popup and slide-in ad types through PolymorphicAds init, loadAndWait,
 * show and destroy on a bare example activity, then checks both what is on screen and which
 * requests the AdServerStub received. Each test gets a fresh server in setUp, which tearDown
 * stops. ExampleActivity.events is a static list shared by every test, so it is cleared before
 * each test and again between show rounds inside one test. Callback events are matched as strings
 * made of the callback name, the unit id and the type. assertOpenedAndReported holds the checks
 * shared by every click path.
 */
package jp.co.cydalor.polymorphicads;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import jp.co.cydalor.polymorphicads.example.BannerExample;
import jp.co.cydalor.polymorphicads.example.ExampleActivity;
import jp.co.cydalor.polymorphicads.example.Host;
import jp.co.cydalor.polymorphicads.example.HostPaint;
import jp.co.cydalor.polymorphicads.example.ModalExample;
import stubs.AdServerStub;

import static jp.co.cydalor.polymorphicads.example.ModalExample.awaitEvent;
import static jp.co.cydalor.polymorphicads.example.ModalExample.fragment;
import static jp.co.cydalor.polymorphicads.example.ModalExample.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** INTERSTITIAL, POPUP and SLIDE_IN from the public API, as an app screen calls it, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPaint.class)
public class ModalAdsTest {

    /**
     * A new stub per test; its received log is what the request assertions count, so counts such
     * as get(0) refer only to this test's traffic.
     */
    private AdServerStub server;
    private ExampleActivity activity;

    @Before
    public void setUp() throws Exception {
        server = Host.startAdServer();
        // The list is static, so without this, events left by an earlier test would satisfy
        // awaitEvent and contains checks in this one.
        ExampleActivity.events.clear();
        activity = ModalExample.bareActivity();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Waits for the click measurement, takes the next started intent (it must be ACTION_VIEW),
     * strips everything up to "/click-target/" from its URL to get the ad id, and requires the
     * first click request to carry that same id. For example, data ending "/click-target/1001"
     * gives adId "1001", so the request must contain "adId=1001". Finally, it waits for
     * onSuccessClickAd for the given unit and type.
     */
    private void assertOpenedAndReported(String unit, String type) throws Exception {
        assertTrue(ModalExample.awaitRequest(server, "GET /api/measure/click"));
        Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        String adId = opened.getDataString().replaceAll(".*/click-target/", "");
        assertTrue(server.received("GET /api/measure/click").get(0).contains("adId=" + adId));
        assertTrue(awaitEvent("onSuccessClickAd " + unit + " " + type));
    }

    @Test
    public void interstitialShowsItsDialogWhoseWebAdOpensTheTwoButtonOneAndWhoseButtonsOpenAndClose() throws Exception {
        PolymorphicAds.init(activity, "inter", PolymorphicAds.AdType.INTERSTITIAL);
        assertTrue(ModalExample.loadAndWait(activity, "inter"));
        // Only the earliest ad request is checked; its JSON body must contain "adTp":10 for this
        // type.
        assertTrue(server.received("POST /api/ad/request").get(0).contains("\"adTp\":10"));
        assertTrue(ExampleActivity.events.contains("onSuccessInitRequest inter INTERSTITIAL"));
        assertTrue(ExampleActivity.events.contains("onSuccessResponseAdRequest inter INTERSTITIAL"));

        PolymorphicAds.show("inter");
        assertTrue(awaitEvent("onSuccessShowAd inter INTERSTITIAL"));
        assertTrue(ModalExample.awaitRequest(server, "POST /api/measure/imp"));
        Fragment dialog = fragment(activity, "interstitial_fragment");
        assertTrue(Host.shown((WebView) view(dialog, "interstitial_web_view")).contains("Stub ad 1001"));
        // The body text embeds the unit id, so a mix-up between units would show up here.
        assertEquals("Placeholder ad 1 for inter", ((TextView) view(dialog, "interstitial_body_text_view")).getText().toString());

        // Tapping the web ad opens a second fragment inside the dialog's own child fragment
        // manager, which is why it is looked up there and not on the activity; Host.run(200) comes
        // first so the lookup can find it.
        BannerExample.tap(view(dialog, "interstitial_web_view"));
        Host.run(200);
        Fragment twoButton = dialog.getChildFragmentManager().findFragmentByTag("interstitial_two_button_fragment");
        view(twoButton, "interstitial_two_button_web").performClick();
        assertOpenedAndReported("inter", "INTERSTITIAL");
        assertTrue(awaitEvent("onCloseAd inter INTERSTITIAL"));
        // The click also closed the interstitial, so its fragment must be gone from the activity.
        assertNull(fragment(activity, "interstitial_fragment"));

        // Second round: the same loaded unit can be shown again, and clearing the events makes
        // awaitEvent wait for this round's callbacks, not the first round's.
        ExampleActivity.events.clear();
        PolymorphicAds.show("inter");
        assertTrue(awaitEvent("onSuccessShowAd inter INTERSTITIAL"));
        view(fragment(activity, "interstitial_fragment"), "interstitial_button").performClick();
        assertTrue(awaitEvent("onCloseAd inter INTERSTITIAL"));
        // The main button both reports a click and closes the dialog.
        assertTrue(ExampleActivity.events.contains("onSuccessClickAd inter INTERSTITIAL"));
        assertTrue(Shadows.shadowOf(activity).getNextStartedActivity().getDataString().contains("/click-target/"));

        ExampleActivity.events.clear();
        PolymorphicAds.show("inter");
        assertTrue(awaitEvent("onSuccessShowAd inter INTERSTITIAL"));
        view(fragment(activity, "interstitial_fragment"), "interstitial_close_button").performClick();
        assertTrue(awaitEvent("onCloseAd inter INTERSTITIAL"));
        // Third round: the close button ends the ad without any click event, and the unit no
        // longer counts as displayed.
        assertFalse(ExampleActivity.events.contains("onSuccessClickAd inter INTERSTITIAL"));
        assertFalse(PolymorphicAds.isDisplay("inter"));

        // After destroy, the unit is no longer ready and the named fragment is absent.
        PolymorphicAds.destroy("inter");
        Host.run(100);
        assertFalse(PolymorphicAds.isReady("inter"));
        assertNull(fragment(activity, "fs_ad_view10"));
    }

    @Test
    public void popupShowsTitleAndMessageAndItsPositiveButtonOpensAndReportsTheClick() throws Exception {
        PolymorphicAds.init(activity, "pop", PolymorphicAds.AdType.POPUP);
        assertTrue(ModalExample.loadAndWait(activity, "pop"));
        PolymorphicAds.show("pop");
        assertTrue(awaitEvent("onSuccessShowAd pop POPUP"));
        // The popup's title and message come from the ad data, the message again embedding the
        // unit id.
        DialogFragment popup = (DialogFragment) fragment(activity, "popup_fragment");
        assertEquals("Stub ad 1001", ((TextView) view(popup, "popup_dialog_title")).getText().toString());
        assertEquals("Placeholder ad 1 for pop", ((TextView) view(popup, "popup_dialog_message")).getText().toString());

        ((AlertDialog) popup.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button click follows the same open-and-report path as the other types, then
        // closes the popup.
        assertOpenedAndReported("pop", "POPUP");
        assertTrue(awaitEvent("onCloseAd pop POPUP"));
        assertFalse(PolymorphicAds.isDisplay("pop"));
    }

    @Test
    public void slideInDownloadsItsIconSlidesInOverTheAppAndATapOpensReportsAndClosesIt() throws Exception {
        // The overlay permission is granted before init so the slide-in can be drawn over the app.
        ShadowSettings.setCanDrawOverlays(true);
        PolymorphicAds.init(activity, "slide", PolymorphicAds.AdType.SLIDE_IN);
        assertTrue(ModalExample.loadAndWait(activity, "slide"));
        // The icon is downloaded exactly once, during loading and before show.
        assertEquals(1, server.received("GET /www/icon.png").size());
        assertTrue(ExampleActivity.events.contains("onSuccessResponseAdRequest slide SLIDE_IN"));

        PolymorphicAds.show("slide");
        assertTrue(awaitEvent("onSuccessShowAd slide SLIDE_IN"));
        assertTrue(PolymorphicAds.isDisplay("slide"));
        // The slide-in view is read through headsUpView, and its title is found by resource name
        // through getIdentifier.
        TextView title = (TextView) ModalExample.headsUpView().findViewById(
                activity.getResources().getIdentifier("slide_in_title", "id", activity.getPackageName()));
        assertEquals("Stub ad 1001", title.getText().toString());

        BannerExample.tap(ModalExample.headsUpView());
        assertOpenedAndReported("slide", "SLIDE_IN");
        assertTrue(awaitEvent("onCloseAd slide SLIDE_IN"));
        // Once closed, headsUpView returns null.
        assertNull(ModalExample.headsUpView());
    }
}
