package jp.co.cydalor.polymorphicads.example;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Paint;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPaint;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;
import jp.co.cydalor.polymorphicads.view.common.FSPInPHeadsUpView;
import jp.co.cydalor.polymorphicads.view.common.FSPinPMovieView;
import stubs.AdServerStub;

/**
 * Runs the three movie ad types (FORCE_MOVIE, PICTURE_IN_PICTURE_MOVIE, RECTANGLE_MOVIE) under
 * Robolectric against the ad-server stand-in and prints what each does:
 * mvn -q test -Dtest=MovieExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MovieExample.SizedTextPaint.class)
public class MovieExample {

    /**
     * Robolectric's Paint measures a text by its length alone; a font measures it by its size too
     * (the finish screen's button text grows its size until the text fills the button).
     */
    @Implements(Paint.class)
    public static class SizedTextPaint extends ShadowPaint {
        @Implementation
        protected float measureText(String text) {
            return text.length() * getTextSize() / 2;
        }
    }

    private static final Set<TextureView> surfaced =
            Collections.newSetFromMap(new WeakHashMap<TextureView, Boolean>());

    /**
     * Sets the host up for movies: the device decoder's part for Robolectric's MediaPlayer (a
     * downloaded file is described by the duration its mp4 header gives), and frames drawn only as
     * the clock moves on (the movie dialogs resize themselves on every layout pass, which an
     * unpaused Robolectric choreographer replays without end inside one idle()).
     */
    public static void prepare() {
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                String key = "movie-fd-" + System.identityHashCode(fd);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key),
                        new ShadowMediaPlayer.MediaInfo(mp4Duration(read(fd)), 0));
                return key;
            }
        });
        ShadowChoreographer.setPaused(true);
    }

    /** The decoder's part for a movie streamed from a URL (the stand-in's, on 127.0.0.1). */
    public static void describeUrl(String url) throws IOException {
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(mp4Duration(out.toByteArray()), 0));
        } finally {
            in.close();
        }
    }

    /** The start of a file, read without moving the stream's own position. */
    static byte[] read(FileDescriptor fd) {
        try {
            FileChannel channel = new FileInputStream(fd).getChannel();
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(channel.size(), 4096));
            channel.read(buffer, 0);
            return buffer.array();
        } catch (IOException e) {
            return new byte[0];
        }
    }

    /** The duration in ms from an mp4's mvhd box (version 0); 0 when there is none. */
    static int mp4Duration(byte[] b) {
        for (int i = 0; i + 24 < b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                ByteBuffer box = ByteBuffer.wrap(b, i + 16, 8);
                long timescale = box.getInt() & 0xffffffffL;
                long duration = box.getInt() & 0xffffffffL;
                return (int) (duration * 1000 / timescale);
            }
        }
        return 0;
    }

    /**
     * Like Host.runUntil, but with the clock moving on (frames, timers, playback) and the device's
     * part done on each step: a TextureView gets its SurfaceTexture once attached (the hardware
     * renderer's part, which Robolectric lacks), and the display turns as the activity's requested
     * orientation asks.
     */
    public static boolean play(Activity activity, Callable<Boolean> condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Host.finishPageLoads();
            List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
            for (View root : new ArrayList<View>(roots)) {
                giveSurfaces(root);
            }
            int requested = activity.getRequestedOrientation();
            int rotation = requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Surface.ROTATION_90
                    : requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ? Surface.ROTATION_270
                    : Surface.ROTATION_0;
            Shadows.shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(rotation);
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** play for the given time. */
    public static void run(Activity activity, long millis) throws Exception {
        play(activity, new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, millis);
    }

    private static void giveSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            if (texture.isAttachedToWindow() && texture.getSurfaceTextureListener() != null
                    && surfaced.add(texture)) {
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                        Math.max(1, texture.getWidth()), Math.max(1, texture.getHeight()));
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                giveSurfaces(group.getChildAt(i));
            }
        }
    }

    public static Callable<Boolean> event(final String event) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return ExampleActivity.events.contains(event);
            }
        };
    }

    public static Callable<Boolean> count(final String event, final int times) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return Collections.frequency(ExampleActivity.events, event) >= times;
            }
        };
    }

    /** The controller of the activity last started. */
    public static ActivityController<ExampleActivity> controller;

    public static ExampleActivity start(String unitId, PolymorphicAds.AdType type) {
        ExampleActivity.events.clear();
        Intent intent = new Intent().putExtra("unitId", unitId).putExtra("adType", type.name());
        controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        return controller.get();
    }

    /** The view of a fragment found by tag in the activity or in any fragment's children, or null. */
    public static View fragmentView(Activity activity, String tag) {
        Fragment found = activity.getFragmentManager().findFragmentByTag(tag);
        if (found == null) {
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                found = f.getChildFragmentManager().findFragmentByTag(tag);
                if (found != null) {
                    break;
                }
            }
        }
        return found == null ? null : found.getView();
    }

    public static View find(View root, String idName) {
        return root.findViewById(root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
    }

    public static String text(View root, String idName) {
        return String.valueOf(((TextView) find(root, idName)).getText());
    }

    static String loaded(View webView) {
        return Shadows.shadowOf((android.webkit.WebView) webView).getLastLoadedUrl();
    }

    static void printFinishScreen(View finish) {
        System.out.println("  finish screen: title \"" + text(finish, "force_movie_finish_title") + "\", body \""
                + text(finish, "force_movie_finish_body") + "\", button \""
                + text(finish, "force_movie_finish_button_custom_text") + "\", banner "
                + loaded(find(finish, "force_movie_finish_banner")) + ", icon "
                + loaded(find(finish, "force_movie_finish_icon")));
    }

    static List<String> after(List<String> received, String prefix) {
        List<String> out = new java.util.ArrayList<String>();
        for (String r : received) {
            if (r.startsWith(prefix)) {
                out.add(r.substring(prefix.length()).trim());
            }
        }
        return out;
    }

    @Test
    public void run() throws Exception {
        AdServerStub server = Host.startAdServer();
        prepare();
        if (System.getenv("MOVIE_LOG") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        try {
            if (System.getenv("MOVIE_ONLY_RECT") == null) {
                forceMovie(server);
                pictureInPicture(server);
            }
            rectangleMovie(server, "rect-example", "plain movie");
            rectangleMovie(server, "rect-nast-example", "NAST");
            rectangleMovie(server, "rect-js-example", "JavaScript");
        } finally {
            server.stop();
        }
    }

    static void forceMovie(AdServerStub server) throws Exception {
        System.out.println("== FORCE_MOVIE (reward movie)");
        String unit = "reward-example";
        ExampleActivity activity = start(unit, PolymorphicAds.AdType.FORCE_MOVIE);
        play(activity, event("onReadyPlayMovie " + unit + " FORCE_MOVIE"), 10000);
        System.out.println("  after load: isReady " + PolymorphicAds.isReady(unit));
        PolymorphicAds.show(unit);
        play(activity, event("onSuccessShowAd " + unit + " FORCE_MOVIE"), 5000);
        run(activity, 300);
        System.out.println("  while playing: isDisplay " + PolymorphicAds.isDisplay(unit));
        play(activity, event("onCompletePlayMovie " + unit + " FORCE_MOVIE"), 10000);
        run(activity, 300);
        View finish = fragmentView(activity, "force_movie_finish_fragment");
        printFinishScreen(finish);
        System.out.println("  reports: imp " + server.received("POST /api/measure/imp").size() + ", view rates "
                + after(server.received(), "POST /api/measure/vc") + ", amd " + server.received("POST /api/measure/amd").size());

        find(finish, "force_movie_finish_repeat").performClick();
        play(activity, count("onCompletePlayMovie " + unit + " FORCE_MOVIE", 2), 10000);
        System.out.println("  repeat played it again: " + Collections.frequency(ExampleActivity.events, "onCompletePlayMovie " + unit + " FORCE_MOVIE") + " completions");
        run(activity, 300);
        finish = fragmentView(activity, "force_movie_finish_fragment");
        find(finish, "force_movie_finish_button").performClick();
        run(activity, 500);
        System.out.println("  button opened: " + Shadows.shadowOf(activity).getNextStartedActivity());
        System.out.println("  click report: " + server.received("GET /api/measure/click"));
        System.out.println("  after the button the finish screen is " + (fragmentView(activity, "force_movie_finish_fragment") == null ? "gone" : "still there"));
        System.out.println("  app callbacks: " + ExampleActivity.events);
    }

    /** The picture-in-picture overlay among the app's windows, or null. */
    public static View overlay() {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        for (View root : roots) {
            if (root instanceof FSPInPHeadsUpView) {
                return root;
            }
        }
        return null;
    }

    static void pictureInPicture(final AdServerStub server) throws Exception {
        System.out.println("== PICTURE_IN_PICTURE_MOVIE");
        String unit = "pip-example";
        String type = " " + unit + " PICTURE_IN_PICTURE_MOVIE";
        ShadowSettings.setCanDrawOverlays(false);
        final ExampleActivity activity = start(unit, PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE);
        play(activity, event("onReadyPlayMovie" + type), 10000);
        PolymorphicAds.show(unit, PolymorphicAds.AdPiPPositionType.LEFTTOP);
        run(activity, 300);
        System.out.println("  without the overlay permission: " + ExampleActivity.events.contains("onFailureUseOverlay" + type)
                + " (onFailureUseOverlay), overlay " + overlay());

        ShadowSettings.setCanDrawOverlays(true);
        PolymorphicAds.show(unit, PolymorphicAds.AdPiPPositionType.LEFTTOP);
        play(activity, new Callable<Boolean>() {
            public Boolean call() {
                return !server.received("POST /api/measure/vc").isEmpty();
            }
        }, 5000);
        run(activity, 1500);
        View pip = overlay();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) pip.getLayoutParams();
        FSPinPMovieView small = (FSPinPMovieView) find(pip, "pinp_movie_view");
        System.out.println("  with it: overlay " + pip.getWidth() + "x" + pip.getHeight() + " at (" + lp.x + ", " + lp.y
                + ") from the centre of a " + activity.getWindowManager().getDefaultDisplay().getWidth() + "x"
                + activity.getWindowManager().getDefaultDisplay().getHeight() + " display, type " + lp.type
                + ", small movie at " + small.getMoviePosition() + " ms, imp " + server.received("POST /api/measure/imp").size()
                + ", view rates " + after(server.received(), "POST /api/measure/vc"));

        double smallAt = small.getMoviePosition();
        BannerExample.tap(pip);
        play(activity, new Callable<Boolean>() {
            public Boolean call() {
                View movie = fragmentView(activity, "pinp_movie_fragment");
                return movie != null && ((FSMovieView) movie).getMoviePosition() > 0;
            }
        }, 5000);
        System.out.println("  tap: " + ExampleActivity.events.contains("onExpandedAdView" + type) + " (onExpandedAdView), overlay "
                + (overlay() == null ? "removed" : "still there") + ", full-screen movie starts at "
                + ((FSMovieView) fragmentView(activity, "pinp_movie_fragment")).getMoviePosition()
                + " ms (small player was at " + smallAt + " ms)");
        play(activity, event("onCompletePlayMovie" + type), 10000);
        run(activity, 300);
        View finish = fragmentView(activity, "pinp_movie_finish_fragment");
        printFinishScreen(finish);
        find(finish, "force_movie_finish_close").performClick();
        run(activity, 300);
        System.out.println("  close: the finish screen is " + (fragmentView(activity, "pinp_movie_finish_fragment") == null ? "gone" : "still there"));
        System.out.println("  app callbacks: " + ExampleActivity.events);
    }

    static String stars(View nast) {
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            android.graphics.drawable.Drawable star = ((ImageView) find(nast, "nast_view_ad_rate_0" + i)).getDrawable();
            out.append(i > 1 ? " " : "").append(star.getIntrinsicHeight());
        }
        return out.toString();
    }

    static void rectangleMovie(final AdServerStub server, String unit, String kind) throws Exception {
        System.out.println("== RECTANGLE_MOVIE, " + kind);
        describeUrl(server.rootUrl() + "/www/movie.mp4");
        String type = " " + unit + " RECTANGLE_MOVIE";
        final ExampleActivity activity = start(unit, PolymorphicAds.AdType.RECTANGLE_MOVIE);
        if (kind.equals("JavaScript")) {
            play(activity, event("onSuccessResponseAdRequest" + type), 10000);
            run(activity, 500);
            System.out.println("  the JavaScript movie view shows: " + Host.shown((android.webkit.WebView) find(activity.getWindow().getDecorView(), "rectangle_java_script_movie_view")));
            System.out.println("  app callbacks: " + ExampleActivity.events);
            return;
        }
        play(activity, event("onSuccessShowAd" + type), 10000);
        final FSMovieView movie = (FSMovieView) find(activity.getWindow().getDecorView(), "rectangle_movie_view");
        System.out.println("  shown: cover " + (find(movie, "movie_view_preparing_container").getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        play(activity, new Callable<Boolean>() {
            public Boolean call() {
                return movie.getMoviePosition() > 0;
            }
        }, 5000);
        System.out.println("  playing at " + movie.getMoviePosition() + " ms, cover " + (find(movie, "movie_view_preparing_container").getVisibility() == View.VISIBLE ? "visible" : "hidden"));
        if (kind.equals("NAST")) {
            play(activity, event("onCompletePlayMovie" + type), 10000);
            run(activity, 500);
            View nast = find(activity.getWindow().getDecorView(), "rectangle_nast_view");
            System.out.println("  after the movie: NAST view " + (nast.getVisibility() == View.VISIBLE ? "visible" : "hidden")
                    + ", title \"" + text(nast, "nast_view_title") + "\", button \"" + text(nast, "nast_view_ad_button_text")
                    + "\", icon " + ((ImageView) find(nast, "nast_view_ad_icon")).getDrawable()
                    + ", banner " + ((ImageView) find(nast, "nast_view_ad_banner")).getDrawable() + ", star heights " + stars(nast));
            find(nast, "nast_view_ad_button").performClick();
            run(activity, 300);
            System.out.println("  button opened: " + Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        } else {
            movie.performClick();
            play(activity, new Callable<Boolean>() {
                public Boolean call() {
                    return !server.received("GET /api/measure/click").isEmpty();
                }
            }, 3000);
            System.out.println("  tap opened: " + Shadows.shadowOf(activity).getNextStartedActivity().getDataString()
                    + ", click report " + server.received("GET /api/measure/click"));
            double at = movie.getMoviePosition();
            run(activity, 500);
            System.out.println("  the movie waits at " + movie.getMoviePosition() + " ms (was " + at + ") while the app is away");
            controller.pause();
            controller.resume();
            play(activity, event("onCompletePlayMovie" + type), 10000);
            run(activity, 300);
            System.out.println("  back in the app it plays to the end; repeat button "
                    + (find(movie, "movie_view_finish_repeat").getVisibility() == View.VISIBLE ? "visible" : "hidden"));
            find(movie, "movie_view_finish_repeat").performClick();
            play(activity, count("onCompletePlayMovie" + type, 2), 10000);
            System.out.println("  repeat played it again: " + Collections.frequency(ExampleActivity.events, "onCompletePlayMovie" + type) + " completions");
        }
        PolymorphicAds.destroy(unit);
        run(activity, 300);
        System.out.println("  app callbacks: " + ExampleActivity.events);
        System.out.println("  the stand-in received: " + after(server.received(), "").subList(server.received().size() - 12, server.received().size()));
    }
}
