/*
 * An Activity that hosts one ad unit the way an app would. onCreate builds a FrameLayout holding a
 * PolymorphicAdsContainer with a freshly generated id. Unless the "bare" extra is set, it then
 * inits the unit (with the container id for inline types, without it for modal ones), registers
 * itself for every callback type and loads. Every callback funnels through record, which prints a
 * line and appends it to the static events list that the examples poll to know a stage was
 * reached.
 */
package jp.co.cydalor.polymorphicads.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.PolymorphicAdsCallback;
import jp.co.cydalor.polymorphicads.PolymorphicAdsContainer;

/**
 * The README's example: an app screen whose layout holds a PolymorphicAdsContainer and that shows
 * an inline ad in it, calling PolymorphicAds as an app does. The unit id and type may be given as
 * the extras "unitId" and "adType" (an AdType name); the default is a BANNER. Every callback is
 * printed and kept in {@link #events}.
 */
public class ExampleActivity extends Activity implements PolymorphicAdsCallback.Callbackable,
        PolymorphicAdsCallback.InitializeCallback, PolymorphicAdsCallback.RequestCallback,
        PolymorphicAdsCallback.DisplayCallback, PolymorphicAdsCallback.ClickCallback,
        PolymorphicAdsCallback.MovieCallback {

    /**
     * Static, so it outlives any one activity and collects lines from every unit in the process.
     * Nothing here clears it; the examples do that between runs.
     */
    public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

    public String unitId;
    /**
     * Generated in onCreate and passed to init only for types that are not modal.
     */
    public int containerId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras the unit is "banner-example" of type BANNER.
        unitId = getIntent().hasExtra("unitId") ? getIntent().getStringExtra("unitId") : "banner-example";
        // valueOf needs the exact enum constant name and throws IllegalArgumentException for any
        // other string, such as a lower-case "banner".
        PolymorphicAds.AdType type = PolymorphicAds.AdType.valueOf(
                getIntent().hasExtra("adType") ? getIntent().getStringExtra("adType") : "BANNER");

        FrameLayout layout = new FrameLayout(this);
        PolymorphicAdsContainer container = new PolymorphicAdsContainer(this);
        containerId = View.generateViewId();
        container.setId(containerId);
        // The container takes the full width and sizes its height to its content.
        layout.addView(container, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(layout);
        // ModalExample sets this extra to get the screen alone and init its own units later. The
        // layout is already set by this point, so the screen still shows.
        if (getIntent().getBooleanExtra("bare", false)) {
            return; // the screen without its inline unit: modal units are initialised by the caller
        }

        PolymorphicAds.setLoggingMode(true);
        // Types that isModal accepts are inited without a container; all others are given the
        // container id made above.
        if (PolymorphicAds.AdType.isModal(type)) {
            PolymorphicAds.init(this, unitId, type);
        } else {
            PolymorphicAds.init(this, unitId, type, containerId);
        }
        // Every CallbackType value is registered before load, so each callback the load produces
        // has this activity as its receiver.
        PolymorphicAds.setCallback(unitId, this, PolymorphicAdsCallback.CallbackType.values());
        PolymorphicAds.load(unitId);
    }

    private void record(String event, String adUnitId, PolymorphicAds.AdType adType) {
        // For example, event "onCloseAd" with unit "popup-example" and type POPUP gives the line
        // "onCloseAd popup-example POPUP", the exact string the examples wait for.
        String line = event + " " + adUnitId + " " + adType;
        System.out.println("callback: " + line);
        events.add(line);
    }

    /**
     * Each override only passes its own name, the unit id and the type on to record.
     */
    @Override public void onSuccessInitRequest(String id, PolymorphicAds.AdType t) { record("onSuccessInitRequest", id, t); }
    @Override public void onFailureInitRequest(String id, PolymorphicAds.AdType t) { record("onFailureInitRequest", id, t); }
    @Override public void onSuccessResponseAdRequest(String id, PolymorphicAds.AdType t) { record("onSuccessResponseAdRequest", id, t); }
    @Override public void onFailureResponseAdRequest(String id, PolymorphicAds.AdType t) { record("onFailureResponseAdRequest", id, t); }
    @Override public void onReceiveNoAds(String id, PolymorphicAds.AdType t) { record("onReceiveNoAds", id, t); }
    @Override public void onFailureSendAdRequest(String id, PolymorphicAds.AdType t) { record("onFailureSendAdRequest", id, t); }
    @Override public void onSuccessShowAd(String id, PolymorphicAds.AdType t) { record("onSuccessShowAd", id, t); }
    @Override public void onFailureShowAd(String id, PolymorphicAds.AdType t) { record("onFailureShowAd", id, t); }
    @Override public void onSkipShowAd(String id, PolymorphicAds.AdType t) { record("onSkipShowAd", id, t); }
    @Override public void onCloseAd(String id, PolymorphicAds.AdType t) { record("onCloseAd", id, t); }
    @Override public void onFailureUseOverlay(String id, PolymorphicAds.AdType t) { record("onFailureUseOverlay", id, t); }
    @Override public void onSuccessClickAd(String id, PolymorphicAds.AdType t) { record("onSuccessClickAd", id, t); }
    @Override public void onFailureClickAd(String id, PolymorphicAds.AdType t) { record("onFailureClickAd", id, t); }
    @Override public void onReadyPlayMovie(String id, PolymorphicAds.AdType t) { record("onReadyPlayMovie", id, t); }
    @Override public void onFailurePreparePlayMovie(String id, PolymorphicAds.AdType t) { record("onFailurePreparePlayMovie", id, t); }
    @Override public void onCompletePlayMovie(String id, PolymorphicAds.AdType t) { record("onCompletePlayMovie", id, t); }
    @Override public void onExpandedAdView(String id, PolymorphicAds.AdType t) { record("onExpandedAdView", id, t); }
}
