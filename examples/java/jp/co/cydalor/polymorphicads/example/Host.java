package jp.co.cydalor.polymorphicads.example;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import stubs.AdServerStub;

/**
 * What the host (Robolectric here) does for the examples and tests: starts the ad-server
 * stand-in, points the SDK at it, and runs the main looper while the SDK's background requests
 * come back. Robolectric's WebView renders nothing, so the host also finishes each page a WebView
 * was given, as a device's web engine would (WebViewClient.onPageFinished).
 */
public class Host {

    private static final Map<WebView, Object> finishedLoads = new WeakHashMap<WebView, Object>();

    /** What a WebView was last given to show: the data it loaded, or its URL. */
    public static String shown(WebView webView) {
        ShadowWebView shadow = Shadows.shadowOf(webView);
        if (shadow.getLastLoadData() != null) return shadow.getLastLoadData().data;
        if (shadow.getLastLoadDataWithBaseURL() != null) return shadow.getLastLoadDataWithBaseURL().data;
        return shadow.getLastLoadedUrl();
    }

    /** Calls onPageFinished once for each new page of every WebView in the app's windows. */
    public static void finishPageLoads() {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : new ArrayList<View>(roots)) {
            finishPageLoads(root);
        }
    }

    private static void finishPageLoads(View view) {
        if (view instanceof WebView) {
            WebView webView = (WebView) view;
            ShadowWebView shadow = Shadows.shadowOf(webView);
            Object load = shadow.getLastLoadData() != null ? shadow.getLastLoadData()
                    : shadow.getLastLoadDataWithBaseURL() != null ? shadow.getLastLoadDataWithBaseURL()
                    : shadow.getLastLoadedUrl();
            WebViewClient client = shadow.getWebViewClient();
            if (load != null && client != null && finishedLoads.get(webView) != load) {
                finishedLoads.put(webView, load);
                client.onPageFinished(webView, shadow.getLastLoadedUrl());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                finishPageLoads(group.getChildAt(i));
            }
        }
    }

    public static AdServerStub startAdServer() throws java.io.IOException {
        AdServerStub server = AdServerStub.start(0);
        System.setProperty("polymorphicads.api.base", server.baseUrl());
        return server;
    }

    /**
     * Runs the main looper, its clock moving on with real time, until the condition holds or the
     * time is up; returns the condition.
     */
    public static boolean runUntil(Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            finishPageLoads();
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
            finishPageLoads();
            Thread.sleep(20);
        }
    }
}
