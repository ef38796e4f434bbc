/*
 * Checks that the Unity plug-in reports banner and interstitial results to the engine as
 * three-string messages held in UnityPlayer.messages, against a local ad server from Host. The
 * banner test calls everything from the test thread and expects the init message first, then the
 * response message. The interstitial test makes the start-up and init calls on a separate thread
 * and loads from the test thread, then waits for the response message.
 */
package jp.co.cydalor.polymorphicads.adapter;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import jp.co.cydalor.polymorphicads.PolymorphicAdsContainer;
import jp.co.cydalor.polymorphicads.R;
import jp.co.cydalor.polymorphicads.example.Host;
import jp.co.cydalor.polymorphicads.example.UnityPluginExample;
import stubs.AdServerStub;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The Unity plug-in as a Unity game calls it, with the Unity stand-in and the ad-server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginTest {

    @Test
    public void bannerInitAndRequestResultsReachTheEngineAsMessages() throws Exception {
        AdServerStub server = Host.startAdServer();
        try {
            // Messages accumulate in a static list, so it is cleared first; otherwise index 0
            // below could hold a message from an earlier test.
            UnityPlayer.messages.clear();
            Activity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
            FSAdNetworkUnityPlugin.getInstance();
            // The test relies on building UnityPlayerNativeActivity above to set
            // UnityPlayer.currentActivity, which is the context handed to the plug-in here.
            FSAdNetworkUnityPlugin.initFSAdNetwork(UnityPlayer.currentActivity);
            FSAdNetworkUnityPlugin.initAdBanner("unity-test-banner");
            FSAdNetworkUnityPlugin.loadAndShowBanner("unity-test-banner");

            // The response message arrives asynchronously after the server answers, so the test
            // waits up to 10000 ms for it.
            assertTrue(UnityPluginExample.awaitMessage("finishedResponseAdRequestFSAdBannerView", 10000));
            // The first message must be the banner init result: object name, method name and an
            // empty third string.
            assertArrayEquals(new String[]{"FSAdNetwork", "finishInitAdFSAdBannerView", ""}, UnityPlayer.messages.get(0));
            assertTrue(server.received("POST /api/ad/request").get(0).contains("\"untId\":\"unity-test-banner\""));
            // the plug-in's container lies over the game's activity under its id resource
            assertTrue(activity.findViewById(R.id.unity_plugin_container_id) instanceof PolymorphicAdsContainer);
        } finally {
            server.stop();
        }
    }

    @Test
    public void anInterstitialInitMadeRightAfterTheStartUpCallFromUnitysThreadWorks() throws Exception {
        AdServerStub server = Host.startAdServer();
        try {
            UnityPlayer.messages.clear();
            final Activity activity = Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup().get();
            // Drops the context stored by an earlier test, so the start-up call below is the first
            // to give the plug-in an activity.
            FSAdNetworkUnityPlugin.setContext(null);
            // A one-element array lets the anonymous Runnable hand an exception back to the test
            // thread, because a captured local must be final.
            final Throwable[] failure = {null};
            // Unity calls the plug-in on its own thread, so the start-up call's UI-thread work waits
            Thread unity = new Thread(new Runnable() {
                public void run() {
                    try {
                        FSAdNetworkUnityPlugin.initFSAdNetwork(activity);
                        FSAdNetworkUnityPlugin.initAdInterstitial("unity-early-interstitial", 0, 0);
                    } catch (Throwable t) {
                        failure[0] = t;
                    }
                }
            });
            unity.start();
            // join makes both calls finish before the assertions; an exception from either call
            // ends up in failure[0] and fails the next line.
            unity.join();
            assertNull(failure[0]);
            // The load is made from the test thread after the other thread has finished, and its
            // result is checked through the message it sends to Unity.
            FSAdNetworkUnityPlugin.loadAdInterstitial("unity-early-interstitial");
            assertTrue(UnityPluginExample.awaitMessage("finishedResponseAdRequestFSAdInterstitial", 10000));
        } finally {
            server.stop();
        }
    }
}
