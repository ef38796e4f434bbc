/*
 * Exercises the three modal types in sequence on one activity that was opened without an inline
 * unit. Each section inits its unit, loads it through loadAndWait and shows it. It then finds the
 * resulting dialog fragment by tag, or the heads-up window view by type, and works its buttons or
 * gestures. Afterwards it prints the SDK's isReady and isDisplay state and the requests the
 * AdServerStub logged. The waiting helpers all use Host.runUntil with a 10 s limit, testing a
 * condition on isReady, ExampleActivity.events or the server's request log.
 */
package jp.co.cydalor.polymorphicads.example;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.PolymorphicAdsCallback;
import jp.co.cydalor.polymorphicads.PolymorphicAdsCustomizer;
import jp.co.cydalor.polymorphicads.view.common.FSHeadsUpView;
import stubs.AdServerStub;

/**
 * Runs the modal ad types (INTERSTITIAL, POPUP, SLIDE_IN) from the example app screen under
 * Robolectric against the ad-server stand-in and prints what each does:
 * mvn -q test -Dtest=ModalExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostPaint.class)
public class ModalExample {

    /** The app screen without its inline unit: modal units are initialised without a container. */
    public static ExampleActivity bareActivity() {
        // The "bare" extra makes ExampleActivity.onCreate stop after setting its layout, so no
        // unit is inited or loaded there.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class).putExtra("bare", true);
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
    }

    /** setCallback and load as an app calls them after init, then waits until the unit is ready. */
    public static boolean loadAndWait(ExampleActivity activity, final String unitId) throws Exception {
        // Same order as ExampleActivity.onCreate: callbacks for every type first, then load, so
        // the activity records this unit's events.
        PolymorphicAds.setCallback(unitId, activity, PolymorphicAdsCallback.CallbackType.values());
        PolymorphicAds.load(unitId);
        // Returns true once isReady holds, or false when 10 s pass without it.
        return Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return PolymorphicAds.isReady(unitId);
            }
        }, 10000);
    }

    /** Waits until the callback has received the event, e.g. "onCloseAd unit POPUP". */
    public static boolean awaitEvent(final String event) throws Exception {
        return Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Compares against the whole line, so the string must contain the event name, the
                // unit id and the type, separated by single spaces.
                return ExampleActivity.events.contains(event);
            }
        }, 10000);
    }

    /** Waits until the stand-in has received a request starting with the prefix. */
    public static boolean awaitRequest(final AdServerStub server, final String prefix) throws Exception {
        return Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // Any one logged request that matches the prefix ends the wait.
                return !server.received(prefix).isEmpty();
            }
        }, 10000);
    }

    public static Fragment fragment(ExampleActivity activity, String tag) {
        // Searches only the activity's own fragment manager, not child managers; returns null when
        // no fragment there has the tag.
        return activity.getFragmentManager().findFragmentByTag(tag);
    }

    /** The view of that id name in the fragment's dialog. */
    public static View view(Fragment fragment, String idName) {
        // Works only for a DialogFragment whose dialog exists; the id is resolved from its
        // resource name in the activity's package.
        return ((DialogFragment) fragment).getDialog().findViewById(
                fragment.getResources().getIdentifier(idName, "id", fragment.getActivity().getPackageName()));
    }

    /** The slide-in's heads-up view in the app's windows, or null. */
    public static FSHeadsUpView headsUpView() {
        // The slide-in view is sought among the window views rather than in the activity's layout.
        for (View view : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (view instanceof FSHeadsUpView) return (FSHeadsUpView) view;
        }
        return null;
    }

    /** A finger moving across the view fast, left to right. */
    public static void swipe(View view) {
        long now = SystemClock.uptimeMillis();
        // Four events within 30 ms: x goes 10, 60, 160, 260 while y only drifts from 10 to 16.
        // That is 250 px sideways against 6 px down.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 60, 12, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 160, 14, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 30, MotionEvent.ACTION_UP, 260, 16, 0));
    }

    private static void print(String what) {
        System.out.println(what);
    }

    private static String opened(ExampleActivity activity) {
        // Each call pops the next started intent, so a second call reports a different launch. It
        // returns "nothing" when none is queued.
        Intent intent = Shadows.shadowOf(activity).getNextStartedActivity();
        return intent == null ? "nothing" : intent.getAction() + " " + intent.getDataString();
    }

    @Test
    public void run() throws Exception {
        AdServerStub server = Host.startAdServer();
        try {
            // One activity serves all three sections in order, and their units' callbacks all go
            // into its shared events list.
            ExampleActivity activity = bareActivity();
            interstitial(activity, server);
            popup(activity, server);
            slideIn(activity, server);
            // The request log is never cleared in this class, so this line lists every request
            // from all three sections.
            print("the stand-in received: " + server.received());
        } finally {
            server.stop();
        }
    }

    private void interstitial(ExampleActivity activity, AdServerStub server) throws Exception {
        String unit = "interstitial-example";
        PolymorphicAds.init(activity, unit, PolymorphicAds.AdType.INTERSTITIAL);
        print("INTERSTITIAL before load: isReady " + PolymorphicAds.isReady(unit));
        print("after load: isReady " + loadAndWait(activity, unit) + ", isDisplay " + PolymorphicAds.isDisplay(unit));

        PolymorphicAds.show(unit);
        awaitEvent("onSuccessShowAd " + unit + " INTERSTITIAL");
        // Looked up only after the show callback has been recorded.
        Fragment dialog = fragment(activity, "interstitial_fragment");
        print("show: isDisplay " + PolymorphicAds.isDisplay(unit) + "; the dialog's web ad shows "
                + Host.shown((android.webkit.WebView) view(dialog, "interstitial_web_view"))
                + "; body text: " + ((TextView) view(dialog, "interstitial_body_text_view")).getText());

        // Reuses BannerExample.tap on the dialog's WebView; the 200 ms run after it gives the
        // looper time before the child fragment is looked up.
        BannerExample.tap(view(dialog, "interstitial_web_view"));
        Host.run(200);
        // The two-button dialog is found in the interstitial fragment's child manager, not in the
        // activity's manager.
        Fragment twoButton = dialog.getChildFragmentManager().findFragmentByTag("interstitial_two_button_fragment");
        print("a tap on the web ad opens the two-button interstitial: " + twoButton);
        view(twoButton, "interstitial_two_button_web").performClick();
        // Waits for the click report so the line below can print it.
        awaitRequest(server, "GET /api/measure/click");
        print("its button opened " + opened(activity) + "; the stand-in recorded " + server.received("GET /api/measure/click"));
        Host.run(200);
        print("after it both dialogs are gone: " + (fragment(activity, "interstitial_fragment") == null));

        // Each further show is followed by 300 ms of looper time before the dialog fragment is
        // looked up by tag and its button clicked.
        PolymorphicAds.show(unit);
        Host.run(300);
        view(fragment(activity, "interstitial_fragment"), "interstitial_button").performClick();
        Host.run(300);
        // The count is cumulative: it also includes the click recorded from the two-button dialog
        // above.
        print("the download button opened " + opened(activity) + "; clicks recorded: " + server.received("GET /api/measure/click").size());

        PolymorphicAds.show(unit);
        Host.run(300);
        view(fragment(activity, "interstitial_fragment"), "interstitial_close_button").performClick();
        Host.run(300);
        print("the close button closed it: isDisplay " + PolymorphicAds.isDisplay(unit));

        PolymorphicAds.show(unit);
        Host.run(300);
        // forceClose is called while the string is built, after isDisplay has been read, and its
        // return value is printed.
        print("shown again: isDisplay " + PolymorphicAds.isDisplay(unit) + "; forceClose " + PolymorphicAds.forceClose(unit));
        Host.run(300);
        print("after forceClose: isDisplay " + PolymorphicAds.isDisplay(unit));
        PolymorphicAds.destroy(unit);
        Host.run(300);
        print("after destroy: isReady " + PolymorphicAds.isReady(unit));
    }

    private void popup(ExampleActivity activity, AdServerStub server) throws Exception {
        String unit = "popup-example";
        PolymorphicAds.init(activity, unit, PolymorphicAds.AdType.POPUP);
        print("POPUP after load: isReady " + loadAndWait(activity, unit));
        PolymorphicAds.show(unit);
        awaitEvent("onSuccessShowAd " + unit + " POPUP");
        Fragment popup = fragment(activity, "popup_fragment");
        print("show: title " + ((TextView) view(popup, "popup_dialog_title")).getText()
                + ", message " + ((TextView) view(popup, "popup_dialog_message")).getText());
        // A baseline count, so the line below prints only the clicks this button added, as a
        // difference.
        int clicks = server.received("GET /api/measure/click").size();
        ((AlertDialog) ((DialogFragment) popup).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 500 ms lets the positive button's launch and its report happen before they are printed.
        Host.run(500);
        print("its positive button opened " + opened(activity) + "; clicks recorded: "
                + (server.received("GET /api/measure/click").size() - clicks) + " more; isDisplay " + PolymorphicAds.isDisplay(unit));

        PolymorphicAds.show(unit);
        Host.run(300);
        ((AlertDialog) ((DialogFragment) fragment(activity, "popup_fragment")).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.run(300);
        print("its close button closed it: isDisplay " + PolymorphicAds.isDisplay(unit));
    }

    private void slideIn(ExampleActivity activity, AdServerStub server) throws Exception {
        String unit = "slidein-example";
        // Overlay permission is granted before the unit is inited and shown.
        ShadowSettings.setCanDrawOverlays(true);
        PolymorphicAds.init(activity, unit, PolymorphicAds.AdType.SLIDE_IN);
        // Lists the icon requests the load made to the server.
        print("SLIDE_IN after load: isReady " + loadAndWait(activity, unit) + "; the icon download: " + server.received("GET /www/icon.png"));
        PolymorphicAds.show(unit);
        awaitEvent("onSuccessShowAd " + unit + " SLIDE_IN");
        FSHeadsUpView headsUp = headsUpView();
        print("show: heads-up view in the window " + headsUp + ", isDisplay " + PolymorphicAds.isDisplay(unit));
        // A baseline, as in popup, so only this tap's click reports are counted.
        int clicks = server.received("GET /api/measure/click").size();
        BannerExample.tap(headsUp);
        Host.run(1000);
        print("a tap opened " + opened(activity) + "; clicks recorded: " + (server.received("GET /api/measure/click").size() - clicks)
                + " more; the view is " + (headsUpView() == null ? "gone" : "still there"));

        // Cleared because the same unit and type produce the identical "onSuccessShowAd" line;
        // without clearing, awaitEvent below would match the first show at once.
        ExampleActivity.events.clear();
        PolymorphicAdsCustomizer customizer = new PolymorphicAdsCustomizer(activity, PolymorphicAdsCustomizer.AdType.SLIDE_IN);
        customizer.setDisplayTime(1);
        // Re-inits the same unit id, this time with the customizer, so callbacks and load are set
        // up again after it.
        PolymorphicAds.init(activity, unit, PolymorphicAds.AdType.SLIDE_IN, customizer);
        PolymorphicAds.setCallback(unit, activity, PolymorphicAdsCallback.CallbackType.values());
        PolymorphicAds.load(unit);
        // show follows load directly without waiting for isReady; awaitEvent then waits for the
        // show callback.
        PolymorphicAds.show(unit);
        awaitEvent("onSuccessShowAd " + unit + " SLIDE_IN");
        print("again with a display time of 1 s, shown right after load: isDisplay " + PolymorphicAds.isDisplay(unit));
        // Two seconds, against the display time of 1 set on the customizer, before the window
        // views are checked again.
        Host.run(2000);
        print("2 s later the view is " + (headsUpView() == null ? "gone" : "still there"));

        // Cleared again for the same reason; this third init passes no customizer.
        ExampleActivity.events.clear();
        PolymorphicAds.init(activity, unit, PolymorphicAds.AdType.SLIDE_IN);
        loadAndWait(activity, unit);
        PolymorphicAds.show(unit);
        awaitEvent("onSuccessShowAd " + unit + " SLIDE_IN");
        // Swipes the newly shown heads-up view, found again among the window views.
        swipe(headsUpView());
        Host.run(1000);
        print("again, swiped: the view is " + (headsUpView() == null ? "gone" : "still there"));
    }
}
