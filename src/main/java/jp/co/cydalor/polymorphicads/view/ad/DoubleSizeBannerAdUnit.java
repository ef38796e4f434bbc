/*
 * Rotates through a list of ads in a double-size banner, one at a time, using codes 1000 to 1005
 * that DoubleSizeBannerPresenter queues and hands back to handleMessage. bindAds appends ads, or
 * with none marks the unit offline and queues the no-ads display, which then schedules a refresh
 * after a resource-defined delay. Code 1001 shows adList[adIndex] when shouldDisplay allows and
 * otherwise falls back to 1000, and 1002 advances adIndex and schedules the next 1001 after that
 * ad's reload time in seconds. Codes 1004 and 1005 block and unblock the presenter for the
 * lifecycle callbacks, and destroy cancels queued work and unregisters the unit.
 */
package jp.co.cydalor.polymorphicads.view.ad;

import android.content.Context;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.view.GestureDetectorCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.cydalor.polymorphicads.PolymorphicAds;
import jp.co.cydalor.polymorphicads.c.renderer.DoubleSizeBannerPresenter;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.GestureListener;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.BooleanFlag;
import jp.co.cydalor.polymorphicads.constant.WebConstant;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import jp.co.cydalor.polymorphicads.util.LogUtil;

public class DoubleSizeBannerAdUnit extends BaseAdView {
  private List<FSAdDto> adList = new ArrayList<>();
  private DoubleSizeBannerPresenter scheduler;
  /**
   * Position in adList that codes 1001 and 1002 act on; after construction it is only ever
   * incremented, and 1001 returns false once it reaches the list size.
   */
  private int adIndex;
  /**
   * True after a bind with no ads or after clearAds; renderAds and code 1005 pass it to requestAd
   * to pick 1000 over 1001.
   */
  private boolean offline;
  private boolean loaded;
  private boolean requested;
  /**
   * Set by onAdStopped when the presenter was not already blocked, and read and cleared by
   * onAdResumed.
   */
  private boolean stopped;
  private String adUnitId;



  public DoubleSizeBannerAdUnit(final Context context, final AdFragment view, String adUnitId) {
    super(context, view);
    this.adUnitId = adUnitId;
    scheduler = new DoubleSizeBannerPresenter(this);
    adIndex = 0;
    offline = false;
    loaded = false;
    requested = false;
  }

  /**
   * Sets requested, which isDisplayed reports, then queues 1000 or 1001 for this unit.
   */
  private void requestAd(boolean offline) {
    requested = true;
    if (offline) {
      scheduler.sendMessage(1000, this);
    } else {
      scheduler.sendMessage(1001, this);
    }
  }

  /**
   * False only for a null ad; otherwise true for a retention ad or when the package named by
   * getUrlSchema is not installed.
   */
  private boolean shouldDisplay(FSAdDto ad) {
    // Network state is not checked, so only a null ad or the package test leads to the offline
    // display.
    if (ad == null) {
      return false;
    }
    boolean isMovie = ad.getRetentionFlag() == BooleanFlag.TRUE.getValue();
    boolean isInstalled = DeviceUtil.SystemInfo.isPackageInstalled(getContext(), ad.getUrlSchema());

    return isMovie || !isInstalled; // 動画アイコン付き広告、又は、リッチメディア広告が未インストールの場合のみ配信可
  }

  @Override
  void initViews() {
    // The layout and the view id below are looked up by name in the host app's package, so that
    // app must ship resources with these names.
    int layoutId = getResources().getIdentifier("fsad_double_size_banner_layout", "layout", getActivity().getPackageName());
    final View layout = LayoutInflater.from(getContext()).inflate(layoutId, (ViewGroup) getFsAdViewLayout());

    GestureDetectorCompat detector = new GestureDetectorCompat(getActivity(), new GestureListener(new GestureListener.GestureCallback() {
      @Override
      public boolean onTap() {
        // A tap always opens the fixed offline URL, whichever ad is showing.
        UrlOpener.open(getContext(), WebConstant.OFFLINE_AD_URL.getUri());
        return false;
      }

      @Override
      public boolean onScroll(int direction, float distance) {
        return true;
      }

      @Override
      public boolean onFling(int direction, float velocity) {
        return true;
      }
    }));

    int imageViewId = getResources().getIdentifier("double_size_banner_image_view", "id", getActivity().getPackageName());
    layout.findViewById(imageViewId).setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(final View view, MotionEvent motionEvent) {
        detector.onTouchEvent(motionEvent);
        // Returning true consumes every event, so the detector receives the whole down-to-up
        // sequence it needs to recognise a tap.
        return true;
      }
    });
  }

  @Override
  void bindAds(@Nullable List<FSAdDto> ads) {
    // Null or empty input switches to offline and queues the offline display at once. Other input
    // is appended to earlier ads, and adIndex is kept; ads that end the offline display are shown.
    if (ads == null || ads.size() < 1) {
      offline = true;
      requestAd(offline);
    } else {
      adList.addAll(ads);
      if (offline) {
        requestAd(false);
      }
      offline = false;
      // Set only when ads arrive, so isReady stays false after empty binds.
      loaded = true;
    }
  }

  @Override
  void renderAds() {
    requestAd(offline);
  }

  @Override
  void clearAds() {
    // Only the flag changes; the list and adIndex stay, and the next renderAds or resume queues
    // the offline display.
    offline = true;
  }

  @Override
  public String getAdUnitId() {
    return adUnitId;
  }

  @Override
  public AdFormat getAdUnitType() {
    return AdFormat.DOUBLE_SIZE_BANNER;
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
    return requested;
  }

  @Override
  public int getViewId() {
    return getResources().getIdentifier("double_size_banner_view_id", "id", getActivity().getPackageName());
  }

  @Override
  public void onAdStopped(AdFragment fsAdView) {
    // Only a stop that blocks the unit is undone on resume; a pause the app asked for stays.
    stopped = !scheduler.isBlocked();
    scheduler.sendMessage(1004, this);
  }

  /**
   * Resuming is handled through message 1005, sent by the fragment's resume path since a blocked
   * scheduler drops its own sends.
   */
  @Override
  public void onAdResumed(AdFragment fsAdView) {
    if (stopped) {
      stopped = false;
      fsAdView.resumeRotation();
    }
  }

  @Override
  public void onAdDestroyed(AdFragment fsAdView) {
    AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.CLOSE_AD, getAdUnitId());
    requested = false;
    if (scheduler.isPending()) {
      scheduler.cancelAll();
    }
    PolymorphicAds.removeAdUnit(getAdUnitId());
  }

  @Override
  public boolean handleMessage(Message msg) {
    // Messages for other objects return false and are left unhandled here.
    if (!(msg.obj instanceof DoubleSizeBannerAdUnit)) return false;
    final DoubleSizeBannerAdUnit view = (DoubleSizeBannerAdUnit) msg.obj;
    switch (msg.what) {
      case 1000: // offline ad, then refresh after a delay
        scheduler.showNoAds(view);
        int reloadDurationId = getResources().getIdentifier("offline_banner_reload_duration_milli_sec", "integer", getActivity().getPackageName());
        // The refresh delay is the integer resource offline_banner_reload_duration_milli_sec, so
        // the offline view keeps retrying through code 1003.
        scheduler.sendMessageDelayed(1003, getResources().getInteger(reloadDurationId), view);
        return true;
      case 1001: // request ad
        // While paused, a request is consumed without showing anything.
        if (scheduler.isBlocked()) {
          return true;
        }
        if (adIndex < adList.size()) {
          final FSAdDto ad = adList.get(adIndex);
          if (shouldDisplay(ad)) {
            scheduler.showAd(view, ad);
          } else {
            // An ad that may not be shown gets the offline display and its delayed refresh, but
            // the offline flag is left unchanged.
            scheduler.sendMessage(1000, view);
          }
        } else {
          // False when adIndex has passed the list, so nothing is shown.
          return false;
        }
        return true;
      case 1002: // rotate to next ad
        // The reload time is in seconds, so a reloadTime of 15 gives 15000 ms; adIndex must still
        // be inside the list here.
        int rotateDurationMilliSec = adList.get(adIndex).getReloadTime() * 1000;
        // With three ads and adIndex 2, adIndex becomes 3, code 1003 is queued, and the delayed
        // 1001 then finds the index past the list and returns false.
        if (++adIndex >= adList.size()) {
          scheduler.sendMessage(1003, view);
          int finishStringId = getResources().getIdentifier("finish_ad_rotation", "string", getActivity().getPackageName());
          LogUtil.logDebug(getContext(), finishStringId);
        }
        scheduler.sendMessageDelayed(1001, rotateDurationMilliSec, view);
        return true;
      case 1003: // refresh ads
        // A refresh that arrives while paused is dropped.
        if (scheduler.isBlocked()) {
          return true;
        }
        requestAd();
        return true;
      case 1004: // pause
        scheduler.block();
        return true;
      case 1005: // resume
        // A resume while not blocked does nothing, so no duplicate request is queued.
        if (scheduler.isBlocked()) {
          scheduler.unblock();
          requestAd(offline);
        }
        return true;
      default:
        return false;
    }
  }
}
