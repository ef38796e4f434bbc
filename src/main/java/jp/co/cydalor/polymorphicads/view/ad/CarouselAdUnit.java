/*
 * Shows all bound ads together through CarouselAdPresenter, using a single message code 500 whose
 * arg1 carries single mode. renderAds marks the unit started and queues 500; handleMessage then
 * draws the whole list and sets shown and active, and until onSingleAdChanged has run it also
 * schedules another 500 after a resource-defined delay. onAdStopped clears shown so that a later
 * onAdResumed queues the show again, and onAdDestroyed cancels queued work and unregisters the
 * unit.
 */
package jp.co.cydalor.polymorphicads.view.ad;

import android.content.Context;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.c.renderer.CarouselAdPresenter;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;

public class CarouselAdUnit extends BaseAdView {
  private List<FSAdDto> adList = new ArrayList<>();
  private CarouselAdPresenter scheduler;
  /**
   * Set once onSingleAdChanged has run; until then every show also queues a retry.
   */
  private boolean configured;
  private boolean single;
  /**
   * Set after each show and cleared on stop.
   */
  private boolean shown;
  /**
   * Set by renderAds; before it, resuming queues nothing.
   */
  private boolean started;
  private boolean loaded;
  private boolean active;
  private String adUnitId;



  public CarouselAdUnit(final Context context, final AdFragment fsAdView, String adUnitId) {
    super(context, fsAdView);
    this.adUnitId = adUnitId;
    scheduler = new CarouselAdPresenter(this);
    configured = false;
    single = false;
    shown = false;
    started = false;
    loaded = false;
    active = false;
  }

  @Override
  void initViews() {
    int layoutId = getResources().getIdentifier("fsad_carousel_layout", "layout", getActivity().getPackageName());
    LayoutInflater.from(getContext()).inflate(layoutId, (ViewGroup) getFsAdViewLayout());
  }

  @Override
  void bindAds(@Nullable List<FSAdDto> ads) {
    // A null list keeps the previous ads, while any other list, even an empty one, replaces them
    // and marks the unit ready.
    if (ads != null) {
      adList.clear();
      adList.addAll(ads);
      loaded = true;
    }
  }

  @Override
  protected void onSingleAdChanged(boolean isSingle) {
    configured = true;
    single = isSingle;
  }

  @Override
  void renderAds() {
    started = true;
    // arg1 is 1 in single mode and 0 otherwise, read when the message is sent.
    scheduler.sendMessage(500, this, (single) ? 1 : 0);
  }

  @Override
  void clearAds() {

  }

  @Override
  public String getAdUnitId() {
    return adUnitId;
  }

  @Override
  public AdFormat getAdUnitType() {
    return AdFormat.CAROUSEL;
  }

  @Override
  public boolean forceClose() {
    return true;
  }

  @Override
  public boolean isReady() {
    return loaded;
  }

  @Override
  public boolean isDisplayed() {
    return active;
  }

  @Override
  public int getViewId() {
    return getResources().getIdentifier("carousel_view_id", "id", getActivity().getPackageName());
  }

  @Override
  public void onAdResumed(AdFragment fsAdView) {
    // shown is set after each show and cleared by onAdStopped, so a resume shows again only after
    // a stop.
    if (started && !shown) {
      scheduler.sendMessage(500, this, (single) ? 1 : 0);
    }
  }

  @Override
  public void onAdStopped(AdFragment fsAdView) {
    shown = false;
  }

  @Override
  public void onAdDestroyed(AdFragment fsAdView) {
    AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.CLOSE_AD, getAdUnitId());
    active = false;
    if (scheduler != null) {
      scheduler.cancelAll();
      PolymorphicAds.removeAdUnit(getAdUnitId());
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    if (!(msg.obj instanceof CarouselAdUnit)) return false;
    final CarouselAdUnit view = (CarouselAdUnit) msg.obj;
    switch (msg.what) {
      case 500: // show carousel
        if (!configured) {
          int commonRetryDurationId = getResources().getIdentifier("common_retry_duration_milli_sec", "integer", getActivity().getPackageName());
          // The retry carries the same arg1, and the delay is the integer resource
          // common_retry_duration_milli_sec.
          scheduler.sendMessageDelayed(500, getResources().getInteger(commonRetryDurationId), this, msg.arg1);
        }
        // The carousel is drawn on every pass, including one that also queued a retry.
        scheduler.showCarousel(view, adList, (msg.arg1 == 1));
        shown = true;
        active = true;
        return true;
      default:
        return false;
    }
  }
}
