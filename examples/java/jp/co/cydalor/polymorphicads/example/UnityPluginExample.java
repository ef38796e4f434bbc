/*
 * Drives the Unity plug-in the way a game would under Robolectric. It starts a local ad server,
 * creates the Unity activity and initialises the plug-in, loads a banner and an interstitial, then
 * shows the interstitial and prints the engine's messages at each stage. Each message is a
 * three-string array read as object, method and argument, and awaitMessage matches on the method
 * slot.
 */
package jp.co.cydalor.polymorphicads.example;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.adapter.FSAdNetworkUnityPlugin;
import stubs.AdServerStub;

/**
 * Does what a Unity game does with the plug-in (the Unity stand-in's activity, then the plug-in's
 * static calls) and prints the messages the plug-in sends back to the engine:
 * mvn -q test -Dtest=UnityPluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class UnityPluginExample {

    /** Runs the main looper until the engine got a message for this method, or the time is up. */
    public static boolean awaitMessage(final String method, long millis) throws Exception {
        return Host.runUntil(new Callable<Boolean>() {
            public Boolean call() {
                // The scan locks messages so that no add can happen mid-iteration. Any earlier
                // message with that method name also ends the wait, not only a new one.
                synchronized (UnityPlayer.messages) {
                    for (String[] m : UnityPlayer.messages) {
                        if (m[1].equals(method)) return true;
                    }
                    return false;
                }
            }
        }, millis);
    }

    private static void printMessages() {
        System.out.println("the engine received:");
        synchronized (UnityPlayer.messages) {
            for (String[] m : UnityPlayer.messages) {
                System.out.println("  " + m[0] + "." + m[1] + "(\"" + m[2] + "\")");
            }
        }
    }

    @Test
    public void run() throws Exception {
        AdServerStub server = Host.startAdServer();
        try {
            Robolectric.buildActivity(UnityPlayerNativeActivity.class).setup();
            FSAdNetworkUnityPlugin.getInstance();
            FSAdNetworkUnityPlugin.initFSAdNetwork(UnityPlayer.currentActivity);
            FSAdNetworkUnityPlugin.setLogMode(true);

            FSAdNetworkUnityPlugin.initAdBanner("unity-banner");
            FSAdNetworkUnityPlugin.loadAndShowBanner("unity-banner");
            // run ignores the boolean result, so if the message does not arrive within 8000 ms it
            // moves on instead of failing.
            awaitMessage("finishedCreateFSAdBannerView", 8000);

            FSAdNetworkUnityPlugin.initAdInterstitial("unity-interstitial", 0, 0);
            FSAdNetworkUnityPlugin.loadAdInterstitial("unity-interstitial");
            awaitMessage("finishedResponseAdRequestFSAdInterstitial", 8000);
            System.out.println("interstitial ready: " + FSAdNetworkUnityPlugin.isReadyAdInterstitial("unity-interstitial"));
            printMessages();

            // After this clear, the next two printouts hold only what showing the interstitial
            // produced: first what had arrived when showAdInterstitial returned, then anything
            // added during Host.run(2000).
            UnityPlayer.messages.clear();
            FSAdNetworkUnityPlugin.showAdInterstitial("unity-interstitial");
            System.out.println("after showAdInterstitial:");
            printMessages();
            Host.run(2000);
            System.out.println("while the interstitial is on screen:");
            printMessages();
        } finally {
            server.stop();
        }
    }
}
