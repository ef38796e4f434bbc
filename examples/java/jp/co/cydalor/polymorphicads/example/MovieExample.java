/*
 * Runs the movie ad types and mediation on fresh ExampleActivity instances under Robolectric,
 * doing the device's part that Robolectric lacks. prepare registers a transform so each file
 * descriptor handed to MediaPlayer gets media info whose duration comes from the file's mvhd box,
 * and describeUrl does the same for the streamed URL. play steps the paused choreographer's clock,
 * finishes WebView pages, gives each newly attached TextureView a SurfaceTexture and rotates the
 * display to the requested orientation. Each scenario starts its activity through start, waits on
 * callback lines with event or count, inspects fragments and overlay windows, and prints
 * measurement requests through reports, which clears the server log on each call.
 */
package jp.co.cydalor.polymorphicads.example;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.applovin.adview.AppLovinIncentivizedInterstitial;
import com.jirbo.adcolony.AdColony;
import com.unity3d.ads.android.UnityAds;
import com.vungle.publisher.VunglePub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowMediaPlayer;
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
@Config(shadows = HostPaint.class)
public class MovieExample {

    /**
     * Held weakly, so a TextureView is given a surface only once, and views that are no longer
     * referenced can be collected.
     */
    private static final Set<TextureView> surfaced =
            Collections.newSetFromMap(new WeakHashMap<TextureView, Boolean>());

    /**
     * Sets the host up for movies: the device decoder's part for Robolectric's MediaPlayer (a
     * downloaded file is described by the duration its mp4 header gives), and frames drawn only as
     * the clock moves on (the movie dialogs resize themselves on every layout pass, which an
     * unpaused Robolectric choreographer replays without end inside one idle()).
     */
    public static void prepare() {
        // Robolectric calls this when MediaPlayer is given a file descriptor. The returned key
        // becomes the data source, and the MediaInfo is registered under that same key first, so
        // playback of that source has a known duration.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                // identityHashCode makes one key per descriptor object, so two descriptors for the
                // same file get two separate keys.
                String key = "movie-fd-" + System.identityHashCode(fd);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(key),
                        new ShadowMediaPlayer.MediaInfo(mp4Duration(read(fd)), 0));
                return key;
            }
        });
        // While the choreographer is paused, frame callbacks run only as idleFor moves the clock,
        // so the dialogs' relayouts happen once per step rather than repeating inside a single
        // idle.
        ShadowChoreographer.setPaused(true);
    }

    /** The decoder's part for a movie streamed from a URL (the stand-in's, on 127.0.0.1). */
    public static void describeUrl(String url) throws IOException {
        // The whole response is read into memory, so mp4Duration searches all of it, unlike
        // read(fd), which takes at most 4096 bytes.
        InputStream in = new URL(url).openStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            // Registered under the URL itself, which is the data source a player is given when it
            // streams that URL.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                    new ShadowMediaPlayer.MediaInfo(mp4Duration(out.toByteArray()), 0));
        } finally {
            in.close();
        }
    }

    /** The start of a file, read without moving the stream's own position. */
    static byte[] read(FileDescriptor fd) {
        try {
            // The positional read at offset 0 leaves the descriptor's own position unchanged, so
            // whoever reads the descriptor next starts where it already was.
            FileChannel channel = new FileInputStream(fd).getChannel();
            // At most 4096 bytes; a shorter file gives an array of exactly its size.
            ByteBuffer buffer = ByteBuffer.allocate((int) Math.min(channel.size(), 4096));
            channel.read(buffer, 0);
            // Any bytes the single read did not fill stay zero.
            return buffer.array();
        } catch (IOException e) {
            // On an I/O error the empty array makes mp4Duration return 0.
            return new byte[0];
        }
    }

    /** The duration in ms from an mp4's mvhd box (version 0); 0 when there is none. */
    static int mp4Duration(byte[] b) {
        // The condition i + 24 < length keeps the 24 bytes from the box type to the end of the
        // duration field inside the array.
        for (int i = 0; i + 24 < b.length; i++) {
            if (b[i] == 'm' && b[i + 1] == 'v' && b[i + 2] == 'h' && b[i + 3] == 'd') {
                // In a version 0 mvhd, the 16 bytes from the start of "mvhd" are the type itself,
                // 4 bytes of version and flags, and the 4-byte creation and modification times.
                // The next 8 bytes are the 32-bit timescale and duration.
                ByteBuffer box = ByteBuffer.wrap(b, i + 16, 8);
                // Both fields are masked so they are read as unsigned. For example, timescale 600
                // and duration 9000 give 9000 * 1000 / 600 = 15000 ms.
                long timescale = box.getInt() & 0xffffffffL;
                long duration = box.getInt() & 0xffffffffL;
                return (int) (duration * 1000 / timescale);
            }
        }
        // Reached when no mvhd fits within the bytes searched.
        return 0;
    }

    /**
     * Like Host.runUntil, but with the clock moving on (frames, timers, playback) and the device's
     * part done on each step: a TextureView gets its SurfaceTexture once attached (the hardware
     * renderer's part, which Robolectric lacks), and the display turns as the activity's requested
     * orientation asks.
     */
    public static boolean play(Activity activity, Callable<Boolean> condition, long timeoutMillis) throws Exception {
        // Unlike Host.runUntil, each step sleeps 10 ms, and the condition is checked at least once
        // even when the time is already up on entry.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Host.finishPageLoads();
            // The window roots are copied before iteration, so the loop walks a fixed list even if
            // a step adds or removes a window.
            List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
            for (View root : new ArrayList<View>(roots)) {
                giveSurfaces(root);
            }
            // A null activity skips the rotation.
            if (activity != null) {
                int requested = activity.getRequestedOrientation();
                // A LANDSCAPE request turns the display to 90 degrees, REVERSE_LANDSCAPE to 270,
                // and any other request back to 0.
                Shadows.shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(
                        requested == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE ? Surface.ROTATION_90
                        : requested == ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE ? Surface.ROTATION_270
                        : Surface.ROTATION_0);
            }
            if (condition.call()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** Plays for the given time. */
    public static void run(Activity activity, long millis) throws Exception {
        // Its condition is never true, so play runs for the whole time and returns false; at least
        // one step runs even for 0 ms.
        play(activity, new Callable<Boolean>() {
            public Boolean call() {
                return false;
            }
        }, millis);
    }

    private static void giveSurfaces(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            // Needs an attached view with a listener; surfaced.add returns false for a view
            // already handled, so each TextureView gets onSurfaceTextureAvailable only once.
            if (texture.isAttachedToWindow() && texture.getSurfaceTextureListener() != null
                    && surfaced.add(texture)) {
                // Width and height are at least 1, since a view that has not been laid out reports
                // 0.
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
                // The test is at least, not exactly: count(x, 2) holds once the line has been
                // recorded twice, as when a movie completes and then completes again after a
                // repeat.
                return Collections.frequency(ExampleActivity.events, event) >= times;
            }
        };
    }

    /** The controller of the activity last started. */
    public static ActivityController<ExampleActivity> controller;

    /**
     * Clears the shared events list first, so each scenario's waits see only its own callbacks.
     * The extras are the unitId and adType that ExampleActivity reads, without "bare", so onCreate
     * inits and loads the unit.
     */
    public static ExampleActivity start(String unitId, PolymorphicAds.AdType type) {
        ExampleActivity.events.clear();
        Intent intent = new Intent().putExtra("unitId", unitId).putExtra("adType", type.name());
        // The controller is kept in the static field so rectangleMovie can pause and resume this
        // activity.
        controller = Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        return controller.get();
    }

    /** The view of a fragment found by tag in the activity or in any fragment's children, or null. */
    public static View fragmentView(Activity activity, String tag) {
        // Searches the activity's own manager first, then one level of child managers, stopping at
        // the first match; deeper nesting is not searched.
        Fragment found = activity.getFragmentManager().findFragmentByTag(tag);
        if (found == null) {
            for (Fragment f : activity.getFragmentManager().getFragments()) {
                found = f.getChildFragmentManager().findFragmentByTag(tag);
                if (found != null) {
                    break;
                }
            }
        }
        // Also returns null when the fragment exists but has no view.
        return found == null ? null : found.getView();
    }

    public static View find(View root, String idName) {
        // The id is resolved by resource name in the package of the view's context.
        return root.findViewById(root.getResources().getIdentifier(idName, "id", root.getContext().getPackageName()));
    }

    public static String text(View root, String idName) {
        return String.valueOf(((TextView) find(root, idName)).getText());
    }

    /** The picture-in-picture overlay among the app's windows, or null. */
    public static View overlay() {
        List<View> roots = ReflectionHelpers.getField(WindowManagerGlobal.getInstance(), "mViews");
        // Only window roots are checked, so the overlay is found only when it is the root of its
        // own window.
        for (View root : roots) {
            if (root instanceof FSPInPHeadsUpView) {
                return root;
            }
        }
        return null;
    }

    /** The heights of the NAST card's five rating stars. */
    public static String stars(View nast) {
        StringBuilder out = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            // Reads the ids "nast_view_ad_rate_01" to "nast_view_ad_rate_05" and appends each
            // drawable's intrinsic height, separated by spaces.
            out.append(i > 1 ? " " : "").append(((ImageView) find(nast, "nast_view_ad_rate_0" + i)).getDrawable().getIntrinsicHeight());
        }
        return out.toString();
    }

    static String finishScreen(View finish) {
        // The banner and icon entries print what each WebView was last given, through Host.shown.
        return "title \"" + text(finish, "force_movie_finish_title") + "\", body \"" + text(finish, "force_movie_finish_body")
                + "\", button \"" + text(finish, "force_movie_finish_button_custom_text") + "\", banner "
                + Host.shown((WebView) find(finish, "force_movie_finish_banner")) + ", icon "
                + Host.shown((WebView) find(finish, "force_movie_finish_icon"));
    }

    static String reports(AdServerStub server) {
        String out = "";
        for (String r : server.received()) {
            // Keeps only measurement and NAST requests; any other request is dropped from the
            // output.
            if (r.startsWith("POST /api/measure/") || r.startsWith("GET /api/measure/") || r.startsWith("POST /api/nast/")) {
                // A body that holds "tpt" shrinks to that field's single digit, and any other body
                // is dropped, so a request with body {"a":1,"tpt":3} prints as its method and path
                // followed by 3. The greedy first ".*" picks the last "tpt" when there are
                // several.
                out += (out.isEmpty() ? "" : ", ") + r.replaceAll(" \\{.*\"tpt\":(\\d).*", " $1").replaceAll(" \\{.*", "");
            }
        }
        // Clearing makes each call report only the requests since the previous call, so the
        // scenarios also call it just to discard requests they do not print.
        server.clearReceived();
        return out;
    }

    static String shown(View view) {
        // INVISIBLE and GONE both print as "hidden".
        return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
    }

    @Test
    public void run() throws Exception {
        AdServerStub server = Host.startAdServer();
        // prepare runs before any activity exists, so every movie file later handed to a player
        // gets media info.
        prepare();
        dalvik.system.CloseGuard.setEnabled(false); // the players' surfaces are never released: keep the output short
        // Registers the streamed movie's duration before any unit can play it.
        describeUrl(server.rootUrl() + "/www/movie.mp4");
        try {
            // The scenarios run in sequence, each starting its own activity; start clears the
            // events and reports clears the server log between them.
            forceMovie(server);
            pictureInPicture(server);
            rectangleMovie(server, "rect-example", "a plain movie");
            rectangleMovie(server, "rect-nast-example", "a NAST ad");
            rectangleMovie(server, "rect-js-example", "a JavaScript ad");
            mediation("med-adcolony-polymorphicads", "med-applovin-polymorphicads", "med-unityads-polymorphicads",
                    "med-vungle-polymorphicads", "med-appcm-polymorphicads");
        } finally {
            server.stop();
        }
    }

    static void forceMovie(AdServerStub server) throws Exception {
        System.out.println("== FORCE_MOVIE (reward movie)");
        // id is appended to each callback name, for example "onReadyPlayMovie reward-example
        // FORCE_MOVIE", which is the exact line ExampleActivity records.
        String unit = "reward-example", id = " " + unit + " FORCE_MOVIE";
        ExampleActivity activity = start(unit, PolymorphicAds.AdType.FORCE_MOVIE);
        play(activity, event("onReadyPlayMovie" + id), 10000);
        System.out.println("  load downloaded the movie; isReady " + PolymorphicAds.isReady(unit));
        PolymorphicAds.show(unit);
        play(activity, event("onSuccessShowAd" + id), 5000);
        // Allows extra time after the show callback before the full-screen fragment is looked up.
        run(activity, 300);
        System.out.println("  show: full-screen movie " + (fragmentView(activity, "force_movie_fragment") != null) + ", isDisplay " + PolymorphicAds.isDisplay(unit));
        play(activity, event("onCompletePlayMovie" + id), 10000);
        run(activity, 300);
        System.out.println("  reports: " + reports(server));
        View finish = fragmentView(activity, "force_movie_finish_fragment");
        System.out.println("  finish screen: " + finishScreen(finish));
        find(finish, "force_movie_finish_repeat").performClick();
        // The events are not cleared after the first completion, so the repeat is detected by a
        // second occurrence of the same line.
        play(activity, count("onCompletePlayMovie" + id, 2), 10000);
        run(activity, 300);
        System.out.println("  repeat played it again; reports: " + reports(server));
        find(fragmentView(activity, "force_movie_finish_fragment"), "force_movie_finish_button").performClick();
        run(activity, 500);
        // getNextStartedActivity pops the intent the finish screen's button opened.
        System.out.println("  the button opened " + Shadows.shadowOf(activity).getNextStartedActivity().getDataString()
                + " and closed the finish screen (" + (fragmentView(activity, "force_movie_finish_fragment") == null) + "); reports: " + reports(server));
        System.out.println("  the app's callbacks: " + ExampleActivity.events);
    }

    static void pictureInPicture(final AdServerStub server) throws Exception {
        System.out.println("== PICTURE_IN_PICTURE_MOVIE");
        String unit = "pip-example", id = " " + unit + " PICTURE_IN_PICTURE_MOVIE";
        final ExampleActivity activity = start(unit, PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE);
        play(activity, event("onReadyPlayMovie" + id), 10000);
        // The first show runs without overlay permission; the line below prints whether
        // onFailureUseOverlay was recorded and what overlay finds.
        ShadowSettings.setCanDrawOverlays(false);
        PolymorphicAds.show(unit, PolymorphicAds.AdPiPPositionType.LEFTTOP);
        run(activity, 300);
        System.out.println("  show without the overlay permission: onFailureUseOverlay "
                + ExampleActivity.events.contains("onFailureUseOverlay" + id) + ", overlay " + overlay());
        ShadowSettings.setCanDrawOverlays(true);
        PolymorphicAds.show(unit, PolymorphicAds.AdPiPPositionType.LEFTTOP);
        // Four seconds, so the small movie plays for a while before its size, place and position
        // are read.
        run(activity, 4000);
        View pip = overlay();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) pip.getLayoutParams();
        FSPinPMovieView small = (FSPinPMovieView) find(pip, "pinp_movie_view");
        System.out.println("  with it (LEFTTOP): a " + pip.getWidth() + "x" + pip.getHeight() + " overlay centred at (" + lp.x + ", " + lp.y
                + ") from the middle of the 320x470 display, looping, now at " + small.getMoviePosition() + " ms; reports: " + reports(server));
        // Kept to compare with the position the full-screen movie starts from after the tap.
        double at = small.getMoviePosition();
        BannerExample.tap(pip);
        // Waits until the full-screen fragment exists and its movie position has moved past 0.
        play(activity, new Callable<Boolean>() {
            public Boolean call() {
                View movie = fragmentView(activity, "pinp_movie_fragment");
                return movie != null && ((FSMovieView) movie).getMoviePosition() > 0;
            }
        }, 5000);
        System.out.println("  a tap: overlay " + overlay() + ", full-screen movie from " + ((FSMovieView) fragmentView(activity, "pinp_movie_fragment")).getMoviePosition()
                + " ms (the small one was at " + at + " ms)");
        play(activity, event("onCompletePlayMovie" + id), 10000);
        run(activity, 300);
        View finish = fragmentView(activity, "pinp_movie_finish_fragment");
        System.out.println("  at the end the second finish screen: " + finishScreen(finish) + "; reports: " + reports(server));
        find(finish, "force_movie_finish_close").performClick();
        run(activity, 300);
        System.out.println("  its close button closed it (" + (fragmentView(activity, "pinp_movie_finish_fragment") == null) + ")");
        System.out.println("  the app's callbacks: " + ExampleActivity.events);

        // start clears the events, so the line printed below lists only this second unit's
        // callbacks.
        ExampleActivity other = start("pip-close-example", PolymorphicAds.AdType.PICTURE_IN_PICTURE_MOVIE);
        play(other, event("onReadyPlayMovie pip-close-example PICTURE_IN_PICTURE_MOVIE"), 10000);
        PolymorphicAds.show("pip-close-example", PolymorphicAds.AdPiPPositionType.RIGHTBOTTOM);
        run(other, 1000);
        find(overlay(), "pinp_close_button").performClick();
        run(other, 300);
        System.out.println("  another unit's overlay close button: overlay " + overlay() + ", callbacks " + ExampleActivity.events);
        // Called only to clear the log before the next scenario.
        reports(server);
    }

    static void rectangleMovie(final AdServerStub server, String unit, String kind) throws Exception {
        System.out.println("== RECTANGLE_MOVIE, " + kind);
        String id = " " + unit + " RECTANGLE_MOVIE";
        ExampleActivity activity = start(unit, PolymorphicAds.AdType.RECTANGLE_MOVIE);
        // All lookups in this method start from the window's decor view.
        View screen = activity.getWindow().getDecorView();
        // The branch is picked by substring of kind: "a JavaScript ad" stops early, "a NAST ad"
        // goes to the NAST card, and "a plain movie" takes the tap, pause and repeat path.
        if (kind.contains("JavaScript")) {
            play(activity, event("onSuccessResponseAdRequest" + id), 10000);
            run(activity, 300);
            System.out.println("  the JavaScript movie view (" + shown(find(screen, "rectangle_java_script_movie_view")) + ") shows: "
                    + Host.shown((WebView) find(screen, "rectangle_java_script_movie_view")));
            // Returns without destroying the unit and without printing reports.
            return;
        }
        play(activity, event("onSuccessShowAd" + id), 10000);
        final FSMovieView movie = (FSMovieView) find(screen, "rectangle_movie_view");
        System.out.println("  in its container: cover " + shown(find(movie, "movie_view_preparing_container")));
        // Waits until playback has moved past 0 ms, so the cover's state can be compared with the
        // state shown before.
        play(activity, new Callable<Boolean>() {
            public Boolean call() {
                return movie.getMoviePosition() > 0;
            }
        }, 5000);
        System.out.println("  playing at " + movie.getMoviePosition() + " ms, cover " + shown(find(movie, "movie_view_preparing_container")));
        if (kind.contains("NAST")) {
            play(activity, event("onCompletePlayMovie" + id), 10000);
            run(activity, 300);
            View nast = find(screen, "rectangle_nast_view");
            System.out.println("  at the end the NAST card (" + shown(nast) + "): title \"" + text(nast, "nast_view_title") + "\", button \""
                    + text(nast, "nast_view_ad_button_text") + "\", icon " + shown(find(nast, "nast_view_ad_icon")) + ", banner "
                    + shown(find(nast, "nast_view_ad_banner")) + ", star heights " + stars(nast));
            find(nast, "nast_view_ad_button").performClick();
            System.out.println("  its button opened " + Shadows.shadowOf(activity).getNextStartedActivity().getDataString());
        } else {
            movie.performClick();
            run(activity, 500);
            System.out.println("  a tap opened " + Shadows.shadowOf(activity).getNextStartedActivity().getDataString()
                    + "; the movie waits at " + movie.getMoviePosition() + " ms while the app is away");
            // Pausing and then resuming through the controller acts out leaving the app and coming
            // back.
            controller.pause();
            controller.resume();
            play(activity, event("onCompletePlayMovie" + id), 10000);
            System.out.println("  back in the app it plays to the end; repeat button " + shown(find(movie, "movie_view_finish_repeat")));
            find(movie, "movie_view_finish_repeat").performClick();
            // The repeat is detected by the second completion line, since the events were not
            // cleared in between.
            play(activity, count("onCompletePlayMovie" + id, 2), 10000);
            run(activity, 300);
        }
        // The unit is destroyed, and 300 ms pass before the reports, so any requests the destroy
        // makes are included.
        PolymorphicAds.destroy(unit);
        run(activity, 300);
        System.out.println("  reports: " + reports(server));
        System.out.println("  the app's callbacks: " + ExampleActivity.events);
    }

    static String played() {
        // Totals read from the four mediation classes, taken before and after a show so the change
        // shows which one played.
        return "AdColony " + AdColony.adsShown + ", AppLovin " + AppLovinIncentivizedInterstitial.adsShown + ", Unity Ads "
                + UnityAds.adsShown + ", Vungle " + VunglePub.getInstance().getAdsPlayed();
    }

    static void mediation(String... units) throws Exception {
        System.out.println("== FORCE_MOVIE through MediationManager (the ad reply's ntwmo over the init's adns)");
        for (String unit : units) {
            String id = " " + unit + " FORCE_MOVIE";
            // start clears the events, so each unit's printed callbacks are its own.
            ExampleActivity activity = start(unit, PolymorphicAds.AdType.FORCE_MOVIE);
            play(activity, event("onReadyPlayMovie" + id), 10000);
            // After the unit is ready, a further second passes before the baseline counts are
            // taken.
            run(activity, 1000);
            String before = played();
            PolymorphicAds.show(unit);
            play(activity, event("onCompletePlayMovie" + id), 10000);
            // Prints the change in the counters alongside whether an onSuccessShowAd line was
            // recorded for this unit.
            System.out.println("  " + unit + ": played (before " + before + ") now " + played() + "; the SDK's own movie "
                    + (ExampleActivity.events.contains("onSuccessShowAd" + id)) + "; the app's callbacks: " + ExampleActivity.events);
            run(activity, 500);
        }
    }
}
