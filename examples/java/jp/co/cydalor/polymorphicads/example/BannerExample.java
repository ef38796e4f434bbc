/*
 * Drives ExampleActivity's default inline unit, "banner-example" as BANNER, through each stage and
 * prints what happens. It starts the AdServerStub, builds the activity (whose onCreate inits and
 * loads the unit) and waits for the recorded show callback. It then lets time pass, taps the
 * WebView and waits for the click report, and finally pauses, resumes and destroys the unit. Host
 * runs the main looper throughout, and the static helpers bannerWebView and tap are reused by
 * ModalExample and MovieExample.
 */
package jp.co.cydalor.polymorphicads.example;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import stubs.AdServerStub;

/**
 * Runs the example app screen under Robolectric against the ad-server stand-in and prints what
 * happened: mvn -q test -Dtest=BannerExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class BannerExample {

    /** The banner's WebView in the activity, or null before it is shown. */
    public static WebView bannerWebView(ExampleActivity activity) {
        // The id is resolved by its resource name at run time, so the lookup needs no compiled R
        // field.
        int id = activity.getResources().getIdentifier("banner_web_view", "id", activity.getPackageName());
        return (WebView) activity.findViewById(id);
    }

    /** A tap as a finger gives it: down, then up at the same place. */
    public static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // Both events share the down time, and the up comes 50 ms later at the same point (10,
        // 10), so the view receives a short press with no movement.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    @Test
    public void run() throws Exception {
        // Started before the activity is built, so the base URL property that startAdServer sets
        // is already in place when onCreate runs init and load.
        final AdServerStub server = Host.startAdServer();
        try {
            final ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
            Host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return ExampleActivity.events.contains("onSuccessShowAd banner-example BANNER");
                }
            }, 10000);
            WebView webView = bannerWebView(activity);
            System.out.println("banner shows: " + Host.shown(webView));

            Host.run(3500);
            System.out.println("after its reload time the banner shows: " + Host.shown(webView));

            tap(webView);
            Host.runUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return !server.received("GET /api/measure/click").isEmpty();
                }
            }, 5000);
            // Pops the next intent the activity started, which is the one the tap opened.
            Intent opened = Shadows.shadowOf(activity).getNextStartedActivity();
            System.out.println("tap opened: " + opened.getAction() + " " + opened.getDataString());
            System.out.println("the stand-in recorded the click: " + server.received("GET /api/measure/click"));

            PolymorphicAds.pause("banner-example");
            PolymorphicAds.resume("banner-example");
            PolymorphicAds.destroy("banner-example");
            // Gives the main looper time to process the destroy before the view is looked up
            // again.
            Host.run(200);
            System.out.println("after destroy the banner view is " + (bannerWebView(activity) == null ? "gone" : "still there"));
            System.out.println("the stand-in received: " + server.received());
        } finally {
            server.stop();
        }
    }
}
