/*
 * Runs the cocos2d-x banner plug-in from start-up to a served ad in a Robolectric activity, with a
 * local ad server from Host, while ShadowFSAdNetworkCocos2dxPlugin records the name of each
 * callback meant for the game's native side.
 */
package jp.co.cydalor.polymorphicads.adapter;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

import jp.co.cydalor.polymorphicads.PolymorphicAdsContainer;
import jp.co.cydalor.polymorphicads.R;
import jp.co.cydalor.polymorphicads.example.Cocos2dxPluginExample;
import jp.co.cydalor.polymorphicads.example.Host;
import jp.co.cydalor.polymorphicads.example.ShadowFSAdNetworkCocos2dxPlugin;
import stubs.AdServerStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The cocos2d-x plug-in as a cocos2d-x game calls it; the game's native side is the shadow. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFSAdNetworkCocos2dxPlugin.class)
public class Cocos2dxPluginTest {

    @Test
    public void bannerInitAndRequestResultsReachTheGamesNativeSide() throws Exception {
        AdServerStub server = Host.startAdServer();
        try {
            // The shadow's call list is static and outlives each test, so it is emptied first;
            // otherwise subList(0, 2) could pick up callbacks from an earlier test.
            ShadowFSAdNetworkCocos2dxPlugin.calls.clear();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            FSAdNetworkCocos2dxPlugin plugin = FSAdNetworkCocos2dxPlugin.getInstance();
            // The instance gets the activity through setContext and initFSAdNetwork before the
            // static banner calls run, and the test keeps that order.
            plugin.setContext(activity);
            plugin.initFSAdNetwork(activity);
            FSAdNetworkCocos2dxPlugin.initAdBanner("cocos-test-banner");
            FSAdNetworkCocos2dxPlugin.loadAndShowBanner("cocos-test-banner");

            // The ad request is answered by the server asynchronously, so the test waits up to
            // 10000 ms for the response callback before it checks that the init callback came
            // first.
            assertTrue(Cocos2dxPluginExample.awaitCall("onSuccessResponseAdRequestBanner", 10000));
            assertEquals(Arrays.asList("onSuccessInitRequestBanner", "onSuccessResponseAdRequestBanner"),
                    ShadowFSAdNetworkCocos2dxPlugin.calls.subList(0, 2));
            // The unit id given to initAdBanner must appear as "untId" in the first POST body the
            // server received.
            assertTrue(server.received("POST /api/ad/request").get(0).contains("\"untId\":\"cocos-test-banner\""));
            assertTrue(activity.findViewById(R.id.cocos2dx_plugin_container_id) instanceof PolymorphicAdsContainer);
        } finally {
            server.stop();
        }
    }
}
