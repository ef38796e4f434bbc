/*
 * Shows an interstitial ad by adding a fragment tagged "interstitial_fragment" to the activity's
 * fragment manager, after a skip-count and interval check kept per ad unit in InterstitialRecords.
 * A successful show resets the unit's last-show date, sends a success event and records an
 * impression. showTwoButton relies on that tag: it adds its fragment as a child of the
 * interstitial fragment and does nothing if that fragment is not found.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.db.table.InterstitialRecords;
import jp.co.cydalor.polymorphicads.dialog.InterstitialFragment;
import jp.co.cydalor.polymorphicads.dialog.TwoButtonInterstitialFragment;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.InterstitialAd;

/**
 * Shows interstitial ads as fragments.
 */
public class InterstitialController extends DelayedMessageSender {

    /**
     * @param messageReceiver
     */
    public InterstitialController(MessageCallback messageReceiver) {
        super(messageReceiver);
    }

    /**
     * Shows the interstitial fragment unless it is skipped or already shown.
     *
     * @param view InterstitialAd
     */
    public void show(InterstitialAd view, String adUnitId, FSAdDto ad) {
        Context context = view.getContext();
        // A skipped show also counts toward the skip limit, because canShowAd increments the count
        // before returning false.
        if (!canShowAd(context, adUnitId)) {
            AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.SKIP_SHOW_AD, adUnitId);
            return;
        }

        FragmentManager fm = view.getActivity().getFragmentManager();
        // If a fragment with this tag already exists, show() returns without any event, impression
        // or record update.
        InterstitialFragment interstitialFragment = (InterstitialFragment) fm.findFragmentByTag("interstitial_fragment");

        // Only add a fragment if none is shown yet
        if (interstitialFragment == null) {
            interstitialFragment = InterstitialFragment.newInstance(view, ad);

            try {
                // commitAllowingStateLoss lets the commit go through after the activity state is
                // saved; a failure here sends FAILURE_SHOW_AD and leaves the last-show date and
                // impression untouched.
                fm.beginTransaction().add(interstitialFragment, "interstitial_fragment").commitAllowingStateLoss();
            } catch (IllegalStateException e) {
                LogUtil.logError(context, e.getMessage());
                AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.FAILURE_SHOW_AD, adUnitId);
                return;
            }

            // Reset only after the commit succeeds, so a failed show does not restart the interval
            // measured by isIntervalElapsed.
            InterstitialRecords.Manager.resetLastShowDate(context, adUnitId);
            AdCallbackDispatcher.dispatchEvent(context, AdCallbackDispatcher.EventType.SUCCESS_SHOW_AD, adUnitId);
            AdRequests.sendImpression(context, adUnitId, ad);
        }
    }


    /**
     * Adds the two-button fragment as a child of the shown interstitial fragment.
     *
     * @param view InterstitialAd
     */
    public void showTwoButton(InterstitialAd view, FSAdDto ad) {
        FragmentManager fm = view.getActivity().getFragmentManager();
        if (fm != null) {
            Fragment fragment = fm.findFragmentByTag("interstitial_fragment");
            if (fragment != null) {
                // The two-button fragment goes into the child manager so it belongs to the
                // interstitial fragment rather than the activity.
                FragmentManager cfm = fragment.getChildFragmentManager();
                TwoButtonInterstitialFragment tbiFragment = TwoButtonInterstitialFragment.newInstance(view, ad);
                try {
                    cfm.beginTransaction().add(tbiFragment, "interstitial_two_button_fragment").commitAllowingStateLoss();
                } catch (IllegalStateException e) {
                    LogUtil.logError(view.getContext(), e.getMessage());

                    // This uses the view's own ad unit ID, since this method takes no adUnitId
                    // parameter.
                    AdCallbackDispatcher.dispatchEvent(view.getContext(), AdCallbackDispatcher.EventType.FAILURE_SHOW_AD, view.getAdUnitId());
                }
            }
        }
    }

    /**
     * @return true if the ad may be shown, false if it is skipped
     */
    private boolean canShowAd(Context ctx, String adUnitId) {
        // While the skip limit is not reached, each call adds one skip and returns false, so the
        // ad is held back until the count reaches the limit.
        if (!InterstitialRecords.Manager.isSkipLimitReached(ctx, adUnitId)) {
            InterstitialRecords.Manager.increaseSkipCount(ctx, adUnitId);
            return false;
        }

        // Once the skip limit is reached, showing also needs the interval since the last show,
        // which show() resets, to have passed.
        return InterstitialRecords.Manager.isIntervalElapsed(ctx, adUnitId);
    }
}
