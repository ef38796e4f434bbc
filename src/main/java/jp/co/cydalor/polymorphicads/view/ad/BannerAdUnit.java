/*
 * Shows one ad at a time from a list in a banner view, driven by integer codes that
 * BannerAdPresenter queues and hands back to handleMessage. bindAds fills the list, or with no ads
 * marks the unit offline and queues the no-ads display at once; renderAds then queues a request
 * for the current ad. Code 1 shows adList[adIndex] or falls back to code 0, and code 2 advances
 * adIndex and schedules the next request after that ad's reload time. The lifecycle callbacks from
 * AdFragment go through codes 4 and 5, which block and unblock the presenter, and destroy cancels
 * queued work and unregisters the unit.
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
import jp.co.cydalor.polymorphicads.c.renderer.BannerAdPresenter;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.GestureListener;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.BooleanFlag;
import jp.co.cydalor.polymorphicads.constant.WebConstant;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import jp.co.cydalor.polymorphicads.util.LogUtil;

public class BannerAdUnit extends BaseAdView {
  private List<FSAdDto> adList = new ArrayList<>();
  private BannerAdPresenter scheduler;
  /**
   * Position in adList that codes 1 and 2 act on; after construction it is only ever incremented,
   * and code 1 returns false once it reaches the list size.
   */
  private int adIndex;
  /**
   * True after a bind with no ads or after clearAds; renderAds and code 5 pass it to requestAd to
   * pick code 0 over code 1.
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



  public BannerAdUnit(final Context context, final AdFragment view, String adUnitId) {
    super(context, view);
    this.adUnitId = adUnitId;
    scheduler = new BannerAdPresenter(this);
    adIndex = 0;
    offline = false;
    loaded = false;
    requested = false;
  }

  /**
   * Sets requested first, which isDisplayed reports, then queues code 0 or 1 for this unit.
   */
  private void requestAd(boolean offline) {
    requested = true;
    if (offline) {
      scheduler.sendMessage(0, this);
    } else {
      scheduler.sendMessage(1, this);
    }
  }

  /**
   * False with no network or a null ad; otherwise true only for a retention ad or when the
   * package named by getUrlSchema is not installed.
   */
  private boolean shouldDisplay(FSAdDto ad) {
    // A lost connection is treated like a null ad, so code 1 falls back to the offline display.
    if (!DeviceUtil.NetworkUtil.isNetworkConnected(getActivity()) || ad == null) {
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
    int layoutId = getResources().getIdentifier("fsad_banner_layout", "layout", getActivity().getPackageName());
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

    int imageViewId = getResources().getIdentifier("banner_image_view", "id", getActivity().getPackageName());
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
    if (ads == null || ads.size() < 1) {
      offline = true;
      requestAd(offline);
    } else {
      // Ads are appended to earlier ones and adIndex is kept; nothing is queued here, so display
      // waits for renderAds.
      adList.addAll(ads);
      offline = false;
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
    return AdFormat.BANNER;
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
    return getResources().getIdentifier("banner_view_id", "id", getActivity().getPackageName());
  }

  @Override
  public void onAdStopped(AdFragment fsAdView) {
    // Only a stop that blocks the unit is undone on resume; a pause the app asked for stays.
    stopped = !scheduler.isBlocked();
    scheduler.sendMessage(4, this);
  }

  @Override
  public void onAdResumed(AdFragment fsAdView) {
    // The fragment's resume path (code 5) undoes the stop; the blocked scheduler drops its own sends.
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
    if (!(msg.obj instanceof BannerAdUnit)) return false;
    final BannerAdUnit view = (BannerAdUnit) msg.obj;
    switch (msg.what) {
      case 0: // offline ad
        // Only the no-ads view is shown; no refresh is scheduled from this code.
        scheduler.showNoAds(view);
        return true;
      case 1: // request ad
        // While paused, a request is consumed without showing anything.
        if (scheduler.isBlocked()) {
          return true;
        }
        if (adIndex < adList.size()) {
          FSAdDto ad = adList.get(adIndex);
          if (shouldDisplay(ad)) {
            scheduler.showAd(view, ad);
          } else {
            // An ad that may not be shown gets the offline display, but the offline flag is left
            // unchanged.
            scheduler.sendMessage(0, view);
          }
        } else {
          return false;
        }
        return true;
      case 2: // rotate to next ad
        // The reload time is in seconds, so a reloadTime of 15 gives 15000 ms; adIndex must still
        // be inside the list here.
        int rotateDurationMilliSec = adList.get(adIndex).getReloadTime() * 1000;
        // With three ads and adIndex 2, adIndex becomes 3, code 3 is queued, and the delayed code
        // 1 then finds the index past the list and returns false.
        if (++adIndex >= adList.size()) {
          scheduler.sendMessage(3, view);
          int finishStringId = getResources().getIdentifier("finish_ad_rotation", "string", getActivity().getPackageName());
          LogUtil.logDebug(getContext(), finishStringId);
        }
        scheduler.sendMessageDelayed(1, rotateDurationMilliSec, view);
        return true;
      case 3: // refresh ads
        if (scheduler.isBlocked()) {
          return true;
        }
        requestAd();
        return true;
      case 4: // pause
        scheduler.block();
        return true;
      case 5: // resume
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
