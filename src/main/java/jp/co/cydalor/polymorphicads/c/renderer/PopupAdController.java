/*
 * Shows a popup ad as a dialog fragment tagged "popup_fragment" in the activity's fragment
 * manager, throttled per ad unit through PopupRecords. canShowPopup decides first; a blocked
 * request reports SKIP_SHOW_AD. An existing popup ends the call silently, a failed commit reports
 * FAILURE_SHOW_AD, and a shown popup resets the unit's last show date, reports success and sends
 * an impression.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.app.FragmentManager;
import android.content.Context;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.db.table.PopupRecords;
import jp.co.cydalor.polymorphicads.dialog.PopupAdDialogFragment;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.PopupAdView;

public class PopupAdController extends DelayedMessageSender {
	public PopupAdController(final MessageCallback receiver) {
		super(receiver);
	}

	public void showPopupAd(PopupAdView view, String adUnitId, FSAdDto ad) {
		Context context = view.getContext();
		// Throttle state is updated here even if the request later stops because a popup is
		// already open.
		boolean isShowPopup = canShowPopup(context, adUnitId);

		if (!isShowPopup) {
			AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.SKIP_SHOW_AD, adUnitId);
			return;
		}

		FragmentManager fragmentManager =
				view.getActivity().getFragmentManager();

		PopupAdDialogFragment popup = (PopupAdDialogFragment)
				fragmentManager.findFragmentByTag("popup_fragment");

		if (popup != null) {
			return;
		}

		popup = PopupAdDialogFragment.newInstance(view, ad);

		try {
			fragmentManager.beginTransaction()
					.add(popup, "popup_fragment")
					.commitAllowingStateLoss();
		} catch (IllegalStateException e) {
			LogUtil.logError(view.getContext(), e.getMessage());
			AdCallbackDispatcher.dispatchEvent(view.getContext(), AdCallbackDispatcher.EventType.FAILURE_SHOW_AD, adUnitId);
			return;
		}

		PopupRecords.Manager.resetLastShowDate(context, adUnitId);

		AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.SUCCESS_SHOW_AD, adUnitId);
		AdRequests.sendImpression(context, adUnitId, ad);
	}

	/**
	 * Until the skip limit is reached, each call only raises the unit's skip count and returns
	 * false. After that, the popup is allowed only once the unit's interval has elapsed.
	 */
	private boolean canShowPopup(Context context, String adUnitId) {
		boolean isShowPopup = false;

		if (PopupRecords.Manager.isSkipLimitReached(context, adUnitId)) {
			isShowPopup = PopupRecords.Manager.isIntervalElapsed(context, adUnitId);
		} else {
			PopupRecords.Manager.increaseSkipCount(context, adUnitId);
		}

		return isShowPopup;
	}
}
