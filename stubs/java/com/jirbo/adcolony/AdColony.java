// Stand-in for the AdColony SDK's AdColony entry class (ad service): configures zones, reports their availability and plays rewarded videos through the listeners.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdColony {

    /** Test switch: false makes every configured zone report no ad ("off"). */
    public static volatile boolean available = true;

    /** Recorded state, for tests. */
    public static volatile boolean configured;
    public static volatile boolean paused;
    public static volatile int adsShown;
    public static volatile String appId;
    public static volatile String clientOptions;
    public static volatile Activity activity;

    private static final Map<String, String> zoneStatus = new LinkedHashMap<String, String>();
    private static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<AdColonyAdAvailabilityListener>();
    private static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<AdColonyV4VCListener>();
    private static volatile boolean playing;

    /** Zones are "loading" until the main thread reports them "active" (or "off" when no ad). */
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
        AdColony.activity = activity;
        AdColony.clientOptions = clientOptions;
        AdColony.appId = appId;
        configured = true;
        final List<String> zones = new ArrayList<String>();
        synchronized (zoneStatus) {
            if (zoneIds != null) {
                for (String zone : zoneIds) {
                    if (zone != null) {
                        zoneStatus.put(zone, "loading");
                        zones.add(zone);
                    }
                }
            }
        }
        final boolean hasApp = appId != null && appId.length() > 0;
        post(new Runnable() {
            @Override
            public void run() {
                // Fill comes only from the available switch and a non-empty appId, with no request
                // to AdColony's servers as the real SDK makes, so each zone turns active or off on
                // the next main-looper turn.
                boolean fill = available && hasApp;
                for (String zone : zones) {
                    synchronized (zoneStatus) {
                        zoneStatus.put(zone, fill ? "active" : "off");
                    }
                    for (AdColonyAdAvailabilityListener l : copy(availabilityListeners)) {
                        l.onAdColonyAdAvailabilityChange(fill, zone);
                    }
                }
            }
        });
    }

    public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        synchronized (availabilityListeners) {
            availabilityListeners.add(listener);
        }
    }

    public static void addV4VCListener(AdColonyV4VCListener listener) {
        synchronized (v4vcListeners) {
            v4vcListeners.add(listener);
        }
    }

    /** "unknown" before configure, "invalid" for a zone not configured, else "loading", "active" or "off". */
    public static String statusForZone(String zoneId) {
        if (!configured) {
            return "unknown";
        }
        synchronized (zoneStatus) {
            String status = zoneStatus.get(zoneId);
            return status != null ? status : "invalid";
        }
    }

    public static void pause() {
        paused = true;
    }

    public static void resume(Activity activity) {
        AdColony.activity = activity;
        paused = false;
    }

    static String firstZone() {
        synchronized (zoneStatus) {
            return zoneStatus.isEmpty() ? null : zoneStatus.keySet().iterator().next();
        }
    }

    /**
     * Unlike the real SDK, no video is played or drawn: a show is only a posted sequence of
     * started, a V4VC reward marked a success, then attempt finished, and while one runs, or when
     * the zone is not active, only attempt finished is posted.
     */
    static void play(final AdColonyAd ad, String zoneId, final AdColonyAdListener listener) {
        if (playing || !"active".equals(statusForZone(zoneId))) {
            post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onAdColonyAdAttemptFinished(ad);
                    }
                }
            });
            return;
        }
        playing = true;
        post(new Runnable() {
            @Override
            public void run() {
                ad.shown = true;
                adsShown++;
                if (listener != null) {
                    listener.onAdColonyAdStarted(ad);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                AdColonyV4VCReward reward = new AdColonyV4VCReward(true);
                for (AdColonyV4VCListener l : copy(v4vcListeners)) {
                    l.onAdColonyV4VCReward(reward);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                playing = false;
                if (listener != null) {
                    listener.onAdColonyAdAttemptFinished(ad);
                }
            }
        });
    }

    private static <T> List<T> copy(List<T> list) {
        synchronized (list) {
            return new ArrayList<T>(list);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
