// Stand-in for the Vungle SDK's VunglePub (ad service): one shared instance that reports playability after init and plays ads through the event listeners.
package com.vungle.publisher;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VunglePub {

    /** Test switch: false makes init report no playable ad and playAd report it unavailable. */
    public static volatile boolean available = true;

    private static final VunglePub instance = new VunglePub();

    private static final int VIDEO_MILLIS = 15000;

    private final List<EventListener> listeners = new ArrayList<EventListener>();
    private volatile boolean initialized;
    private volatile boolean playable;
    private volatile boolean playing;
    private volatile boolean paused;
    private volatile String appId;
    private volatile AdConfig lastAdConfig;
    private volatile int adsPlayed;

    public static VunglePub getInstance() {
        return instance;
    }

    /** Records the app id; playability is reported on the main thread (true when there is an ad and an app id). */
    public boolean init(Context context, final String appId) {
        this.appId = appId;
        initialized = true;
        post(new Runnable() {
            @Override
            public void run() {
                playable = available && appId != null && appId.length() > 0;
                for (EventListener l : listeners()) {
                    l.onAdPlayableChanged(playable);
                }
            }
        });
        return true;
    }

    /** Replaces the registered listeners. */
    public void setEventListeners(EventListener... eventListeners) {
        synchronized (listeners) {
            listeners.clear();
            if (eventListeners != null) {
                for (EventListener l : eventListeners) {
                    if (l != null) {
                        listeners.add(l);
                    }
                }
            }
        }
    }

    public boolean isAdPlayable() {
        return initialized && playable && !playing;
    }

    /** Plays: onAdStart, onVideoView(completed), onAdEnd(no click); or onAdUnavailable when nothing is playable. */
    public void playAd(AdConfig config) {
        lastAdConfig = config;
        if (!isAdPlayable() || !available) {
            post(new Runnable() {
                @Override
                public void run() {
                    for (EventListener l : listeners()) {
                        l.onAdUnavailable("No ad available to play");
                    }
                }
            });
            return;
        }
        playing = true;
        adsPlayed++;
        post(new Runnable() {
            @Override
            public void run() {
                for (EventListener l : listeners()) {
                    l.onAdStart();
                }
            }
        });
        post(new Runnable() {
            @Override
            @SuppressWarnings("deprecation")
            public void run() {
                for (EventListener l : listeners()) {
                    l.onVideoView(true, VIDEO_MILLIS, VIDEO_MILLIS);
                }
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                playing = false;
                for (EventListener l : listeners()) {
                    l.onAdEnd(false);
                }
            }
        });
    }

    public void onResume() {
        paused = false;
    }

    public void onPause() {
        paused = true;
    }

    /** Recorded state, for tests. */
    public boolean isPaused() {
        return paused;
    }

    public String getAppId() {
        return appId;
    }

    public AdConfig getLastAdConfig() {
        return lastAdConfig;
    }

    public int getAdsPlayed() {
        return adsPlayed;
    }

    private List<EventListener> listeners() {
        synchronized (listeners) {
            return new ArrayList<EventListener>(listeners);
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
