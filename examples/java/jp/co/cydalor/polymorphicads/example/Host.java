package jp.co.cydalor.polymorphicads.example;

import android.os.Looper;

import org.robolectric.Shadows;

import java.util.concurrent.Callable;

import stubs.AdServerStub;

/**
 * What the host (Robolectric here) does for the examples and tests: starts the ad-server
 * stand-in, points the SDK at it, and runs the main looper while the SDK's background requests
 * come back.
 */
public class Host {

    public static AdServerStub startAdServer() throws java.io.IOException {
        AdServerStub server = AdServerStub.start(0);
        System.setProperty("polymorphicads.api.base", server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds or the time is up; returns the condition. */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
    }

    /** Runs the main looper, with the clock moving on, for the given time. */
    public static void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }
}
