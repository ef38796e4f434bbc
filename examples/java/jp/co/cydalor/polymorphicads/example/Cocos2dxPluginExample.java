package jp.co.cydalor.polymorphicads.example;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.adapter.FSAdNetworkCocos2dxPlugin;
import stubs.AdServerStub;

/**
 * Does what a cocos2d-x game does with the plug-in (its activity, then getInstance, setContext,
 * initFSAdNetwork on the UI thread and the static calls) and prints the native calls the plug-in
 * makes back into the game (the game's native side is {@link ShadowFSAdNetworkCocos2dxPlugin}):
 * mvn -q test -Dtest=Cocos2dxPluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFSAdNetworkCocos2dxPlugin.class)
public class Cocos2dxPluginExample {

    /** Runs the main looper until the game's native side got this call, or the time is up. */
    public static boolean awaitCall(final String name, long millis) throws Exception {
        return Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowFSAdNetworkCocos2dxPlugin.calls.contains(name);
            }
        }, millis);
    }

    @Test
    public void run() throws Exception {
        AdServerStub server = Host.startAdServer();
        try {
            final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            final FSAdNetworkCocos2dxPlugin plugin = FSAdNetworkCocos2dxPlugin.getInstance();
            plugin.setContext(activity);
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    plugin.initFSAdNetwork(activity);
                }
            });
            FSAdNetworkCocos2dxPlugin.setLogMode(true);

            FSAdNetworkCocos2dxPlugin.initAdBanner("cocos-banner");
            FSAdNetworkCocos2dxPlugin.loadAndShowBanner("cocos-banner");
            awaitCall("onSuccessResponseAdRequestBanner", 8000);
            int bannerViewId = activity.getResources().getIdentifier("banner_web_view", "id", activity.getPackageName());
            System.out.println("banner view in the plug-in's container: " + (activity.findViewById(bannerViewId) != null));
            FSAdNetworkCocos2dxPlugin.hideAdBanner("cocos-banner");
            Host.run(200);
            System.out.println("after hideAdBanner: " + (activity.findViewById(bannerViewId) != null));

            FSAdNetworkCocos2dxPlugin.initAdInterstitial("cocos-interstitial", 0, 0);
            FSAdNetworkCocos2dxPlugin.loadAdInterstitial("cocos-interstitial");
            awaitCall("onSuccessResponseAdRequestInterstitial", 8000);
            System.out.println("interstitial ready: " + FSAdNetworkCocos2dxPlugin.isReadyAdInterstitial("cocos-interstitial"));
            System.out.println("native calls so far: " + ShadowFSAdNetworkCocos2dxPlugin.calls);

            ShadowFSAdNetworkCocos2dxPlugin.calls.clear();
            FSAdNetworkCocos2dxPlugin.showAdInterstitial("cocos-interstitial");
            System.out.println("native calls after showAdInterstitial: " + ShadowFSAdNetworkCocos2dxPlugin.calls);
            Host.run(2000);
            System.out.println("native calls while the interstitial is on screen: " + ShadowFSAdNetworkCocos2dxPlugin.calls);
        } finally {
            server.stop();
        }
    }
}
