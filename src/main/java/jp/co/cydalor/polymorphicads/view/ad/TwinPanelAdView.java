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
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.GestureListener;
import jp.co.cydalor.polymorphicads.c.renderer.TwinPanelPresenter;
import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.constant.BooleanFlag;
import jp.co.cydalor.polymorphicads.constant.WebConstant;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.util.DeviceUtil;
import jp.co.cydalor.polymorphicads.util.LogUtil;

/**
 * Twin panel ad view.
 * Shows two banners in a left and a right panel.
 */
public class TwinPanelAdView extends BaseAdView {

	/**
	 * Ads are split into two lists: the left panel reads primaryAds and the right panel reads
	 * secondaryAds.
	 */
	private List<FSAdDto> primaryAds = new ArrayList<>(), secondaryAds = new ArrayList<>();
	private String adUnitId;
	private TwinPanelPresenter panelController;

	/**
	 * Rotation positions into primaryAds and secondaryAds. Only message 902 moves them, and only
	 * forward.
	 */
	private int leftIndex, rightIndex;
	private boolean adsEmpty, adsLoaded, loading, stopped;

	public TwinPanelAdView(Context context, AdFragment view, String adUnitId) {
		super(context, view);

		this.adUnitId = adUnitId;
		this.panelController = new TwinPanelPresenter(this);

		leftIndex = rightIndex = 0;
		adsEmpty = adsLoaded = loading = false;
	}

	/**
	 * Distribute ads to primary and secondary ad set alternatively.
	 * @param ads list of ads.
	 */
	private void addAds(List<FSAdDto> ads) {
		// add ads to cache
		if(ads != null && ads.size() >= 1) {
			for(FSAdDto ad : ads) {
				// Alternates between the lists, so primaryAds is never more than one ad ahead. For
				// example, five ads give primary 3 and secondary 2.
				if(primaryAds.size() <= secondaryAds.size()) {
					primaryAds.add(ad);
				} else {
					secondaryAds.add(ad);
				}
			}
		}
	}

	/**
	 * Request ad module to show online or offline ad.
	 * @param offline true to load offline banner.
	 */
	private void requestAds(boolean offline) {
		// isDisplayed reports this flag. Only onAdDestroyed resets it.
		loading = true;
		if(offline) {
			// One message per panel, with arg 0 for left and 1 for right. 900 shows the offline
			// banner; 901 tries the panel's next ad.
			panelController.sendMessage(900, this, 0);
			panelController.sendMessage(900, this, 1);
		} else {
			panelController.sendMessage(901, this, 0);
			panelController.sendMessage(901, this, 1);
		}
	}

	/**
	 * Check whether the given ad can be shown.<br/>
	 * The ad can <strong>NOT</strong> be shown if:<br/>
	 * <ul>
	 * <li>Ad is null.</li>
	 * <li>Its flag is not TRUE and its package is already installed.</li>
	 * </ul>
	 * @param ad FSAdDto instance.
	 * @return true if the ad can be shown.
	 */
	private boolean shouldDisplay(FSAdDto ad) {
		boolean display = false;

		if(ad != null) {
			boolean isText = ad.getRetentionFlag() == BooleanFlag.TRUE.getValue();
			boolean isPackageInstalled = DeviceUtil.SystemInfo.isPackageInstalled(getContext(), ad.getUrlSchema());

			if(isText || !isPackageInstalled) {
				display = true;
			}
		}

		return display;
	}


	/*
	======================== OVERRIDES ========================
	 */

	@Override
	void initViews() {
		// The layout and ids are looked up by name in the host app's package. getIdentifier
		// returns 0 when the name is not found.
		int layoutId = getResources().getIdentifier("fsad_twin_panel_layout", "layout", getActivity().getPackageName());
		View layout = LayoutInflater.from(getContext()).inflate(layoutId, (ViewGroup) getFsAdViewLayout());
		// Both panels share one detector, so a tap on either panel opens the offline ad URL.
		// Scrolls and flings are consumed.
		final GestureDetectorCompat detector = new GestureDetectorCompat(getActivity(), new GestureListener(new GestureListener.GestureCallback() {
			@Override
			public boolean onTap() {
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
		int leftImageViewId = getResources().getIdentifier("twin_panel_left_piece_image_view", "id", getActivity().getPackageName());
		int rightImageViewId = getResources().getIdentifier("twin_panel_right_piece_image_view", "id", getActivity().getPackageName());
		layout.findViewById(leftImageViewId).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				// Consuming every event, ACTION_DOWN included, keeps the rest of the gesture
				// coming to this panel so the detector can recognize a tap.
				return true;
			}
		});
		layout.findViewById(rightImageViewId).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				detector.onTouchEvent(event);
				return true;
			}
		});
	}

	@Override
	void bindAds(@Nullable List<FSAdDto> ads) {
		// A non-empty list is appended to the cache, and starts both panels when it ends offline
		// mode. A null or empty list switches to offline mode and starts both panels at once.
		if(ads != null && ads.size() >= 1) {
			addAds(ads);
			if(adsEmpty) {
				requestAds(false);
			}
			adsEmpty = false;
			adsLoaded = true;
		} else {
			adsEmpty = true;
			requestAds(adsEmpty);
		}
	}

	@Override
	void renderAds() {
		requestAds(adsEmpty);
	}

	@Override
	void clearAds() {
		// Only the flag changes. Cached ads and indexes stay, and the next renderAds requests
		// offline banners.
		adsEmpty = true;
	}

	@Override
	public String getAdUnitId() {
		return this.adUnitId;
	}

	@Override
	public AdFormat getAdUnitType() {
		return AdFormat.TWIN_PANEL;
	}

	@Override
	public boolean forceClose() {
		return true;
	}

	@Override
	public boolean isReady() {
		return adsLoaded;
	}

	@Override
	public boolean isDisplayed() {
		return loading;
	}

	@Override
	public int getViewId() {
		return getResources().getIdentifier("double_size_banner_view_id", "id", getActivity().getPackageName());
	}

	@Override
	public void onAdStopped(AdFragment fsAdView) {
		// 904 blocks the presenter for each panel. 901 and 903 do nothing while blocked until 905
		// unblocks and restarts. Only a stop that blocks is undone on resume; an app's pause stays.
		stopped = !panelController.isBlocked();
		panelController.sendMessage(904, this, 0);
		panelController.sendMessage(904, this, 1);
	}

	@Override
	public void onAdResumed(AdFragment fsAdView) {
		// A blocked presenter drops its own sends, so 905 goes through the fragment's resume path.
		if(stopped) {
			stopped = false;
			fsAdView.resumeRotation();
		}
	}

	@Override
	public void onAdDestroyed(AdFragment fsAdView) {
		AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.CLOSE_AD, getAdUnitId());
		loading =  false;
		// Drops delayed 901/903 messages so nothing fires for this unit after it is removed.
		if(panelController.isPending()) {
			panelController.cancelAll();
		}
		PolymorphicAds.removeAdUnit(getAdUnitId());
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;
		if(msg.obj instanceof TwinPanelAdView) {
			boolean isLeft = msg.arg1 == 0; // arg1 is 0 for the left panel.
			// Passed back on follow-up messages so they target the same panel.
			final int panelIndex = msg.arg1;
			final TwinPanelAdView view = (TwinPanelAdView) msg.obj;
			final List<FSAdDto> ads = isLeft ? primaryAds : secondaryAds;
			FSAdDto ad = null;

			switch (msg.what) {
				case 901:
					if(!panelController.isBlocked()) {
						if(isLeft) {
							// The index is past the end, so the message is reported unhandled and
							// no follow-up is posted for this panel.
							if(leftIndex >= ads.size()) return handled;
							ad = ads.get(leftIndex);
						} else {
							if(rightIndex >= ads.size()) return handled;
							ad = ads.get(rightIndex);
						}
						// check whether creative should be shown or not.
						if(!shouldDisplay(ad)) {
							// fall back to the offline ad.
							panelController.sendMessage(900, view, panelIndex);
						} else {
							panelController.showAd(view, ad, isLeft);
						}
					}
					handled = true;
					break;

				case 902:
					// Requires the panel's index to point at an existing ad in its list.
					ad = ads.get(isLeft ? leftIndex : rightIndex);
					// Reload time is in seconds; for example, 30 becomes 30000 ms before the next
					// 901.
					int rotateDurationMilliSec = ad.getReloadTime() * 1000;
					if(isLeft) {
						leftIndex++;
						if(leftIndex >= ads.size()) {
							// Past the last ad a reload (903) is queued. The delayed 901 below
							// still posts and returns early on the exhausted index.
							panelController.sendMessage(903, view, panelIndex);
							int str_id = getResources().getIdentifier("finish_ad_rotation", "string", getActivity().getPackageName());
							LogUtil.logDebug(getContext(), str_id);
						}
					} else {
						rightIndex++;
						if(rightIndex >= ads.size()) {
							panelController.sendMessage(903, view, panelIndex);
							int str_id = getResources().getIdentifier("finish_ad_rotation", "string", getActivity().getPackageName());
							LogUtil.logDebug(getContext(), str_id);
						}
					}

					panelController.sendMessageDelayed(901, rotateDurationMilliSec, view, panelIndex);
					handled = true;
					break;

				case 900:
					panelController.showNoAds(view, isLeft);
					int reloadDurationId = getResources().getIdentifier("offline_banner_reload_duration_milli_sec", "integer", getActivity().getPackageName());
					// The offline banner stays for a duration taken from an integer resource, then
					// 903 reloads.
					panelController.sendMessageDelayed(903, getResources().getInteger(reloadDurationId), view, panelIndex);
					handled = true;
					break;

				case 903:
					if(!panelController.isBlocked()) {
						requestAd();
					}
					handled = true;
					break;

				case 904:
					panelController.block();
					handled = true;
					break;

				case 905:
					if(panelController.isBlocked()) {
						panelController.unblock();
						// Restarts in the current mode: offline when adsEmpty is set, online
						// otherwise.
						requestAds(adsEmpty);
					}
					handled = true;
					break;

				default:
					handled = false;
					break;
			}
		}

		return handled;
	}
}
