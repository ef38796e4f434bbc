/*
 * Provides a FrameLayout that hosts ad fragments through the activity's FragmentManager. The view
 * must be created with an Activity context, because getContext() is cast to Activity before each
 * transaction. addAdView tags each fragment "fs_ad_view" plus its position, so a later call for
 * the same position finds the earlier fragment. Inline formats are placed inside this view's id
 * and replace any old fragment there. Overlay formats are added without a parent view, and only
 * when the old fragment has finished. Transactions use commitAllowingStateLoss, and an
 * IllegalStateException is logged rather than rethrown.
 */
package jp.co.cydalor.polymorphicads;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import jp.co.cydalor.polymorphicads.constant.AdFormat;
import jp.co.cydalor.polymorphicads.util.LogUtil;
import jp.co.cydalor.polymorphicads.view.ad.AdFragment;

/**
 * Ad表示用の親Viewです。<br>
 */
public class PolymorphicAdsContainer extends FrameLayout {

    /**
     * Kept so that attachAdView can look up a string resource by the app's package name.
     */
    private Context context;

    public PolymorphicAdsContainer(Context context) {
        this(context, null);
    }

    public PolymorphicAdsContainer(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        // Looks up the layout by name at runtime rather than through a compiled R id.
        int layoutId = getResources().getIdentifier("fsad_container_layout", "layout", context.getPackageName());
        LayoutInflater.from(context).inflate(layoutId, this);
    }

    /**
     * Turns the position into the tag suffix, so position 3 becomes the tag "fs_ad_view3".
     */
    protected void addAdView(final AdFragment adView, int position) {
        attachAdView(adView, String.valueOf(position));
    }

    protected void removeAdView(final AdFragment adView) {
        try {
            FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();

            fragmentManager.beginTransaction().remove(adView).commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }


    /**
     * A null adView returns at once, so nothing is committed.
     */
    private void attachAdView(final AdFragment adView, String tag) {
        if (adView == null) return;

        FragmentManager fragmentManager = ((Activity) getContext()).getFragmentManager();
        AdFragment oldFragment = (AdFragment) fragmentManager.findFragmentByTag("fs_ad_view" + tag);

        boolean isOldFragmentExist = oldFragment != null;
        boolean isInitFinished = oldFragment != null && oldFragment.isResponded();
        boolean isInitSuccess = oldFragment != null && oldFragment.isInitSucceeded();
        boolean isAdLoaded = oldFragment != null && oldFragment.isAdLoaded();
        // Each flag is false when no fragment has this tag yet. The reward state is read only for
        // FORCE_MOVIE, and the open state only for PICTURE_IN_PICTURE_MOVIE.
        boolean isRewardMovie = oldFragment != null && oldFragment.getAdUnitType() == AdFormat.FORCE_MOVIE;
        boolean isRewarded = isRewardMovie && oldFragment.isRewarded();
        boolean isPinpMovie = oldFragment != null && oldFragment.getAdUnitType() == AdFormat.PICTURE_IN_PICTURE_MOVIE;
        boolean isPictureInPictureOpen = isPinpMovie && oldFragment.isPictureInPictureOpen();
        // An overlay may be added again once the old one has responded without an ad, or once it
        // has loaded and is neither rewarded nor an open picture-in-picture.
        boolean isAddReady = (isInitFinished && !isInitSuccess)
                || (isAdLoaded && !isRewarded && !isPictureInPictureOpen);

        // The first group of formats lives inside this view, and the second is added without a
        // parent view. Any value not listed keeps the default of false.
        boolean isUseContainer = false;
        switch (adView.getAdUnitType()) {
            case BANNER:
            case INFEED:
            case CAROUSEL:
            case RECTANGLE_MOVIE:
            case TWIN_PANEL:
            case DOUBLE_SIZE_BANNER:
            case RECTANGLE_BANNER:
                isUseContainer = true;
                break;
            case SLIDE_IN:
            case PICTURE_IN_PICTURE_MOVIE:
            case INTERSTITIAL:
            case POPUP:
            case FORCE_MOVIE:
                isUseContainer = false;
                break;
        }

        try {
            if (isOldFragmentExist) {
                if (isUseContainer) {
                    // An inline format swaps the old fragment for the new one whatever state the
                    // old one is in.
                    fragmentManager
                            .beginTransaction()
                            .replace(getId(), adView, "fs_ad_view" + tag)
                            .commitAllowingStateLoss();
                } else if (isAddReady) {
                    // Resets the old fragment's reward state before the new one is added. The old
                    // fragment itself is not removed here.
                    if (isRewardMovie) {
                        oldFragment.resetReward();
                    }
                    fragmentManager
                            .beginTransaction()
                            .add(adView, "fs_ad_view" + tag)
                            .commitAllowingStateLoss();
                } else {
                    // The new fragment is not added at all. The only result is a debug log of the
                    // format and a message resource.
                    LogUtil.logDebug(getContext(), "++ PolymorphicAdsContainer AdType : " + adView.getAdUnitType().name());
                    int id = getResources().getIdentifier("already_finished_init_for_developer", "string",  context.getPackageName());
                    LogUtil.logDebug(getContext(), id);
                }
            } else {
                if (isUseContainer) {
                    // On the first call for this tag, an inline fragment is added into this view's
                    // id, which therefore must be set.
                    fragmentManager
                            .beginTransaction()
                            .add(getId(), adView, "fs_ad_view" + tag)
                            .commitAllowingStateLoss();
                } else {
                    fragmentManager
                            .beginTransaction()
                            .add(adView, "fs_ad_view" + tag)
                            .commitAllowingStateLoss();
                }
            }
        } catch (IllegalStateException e) {
            LogUtil.logError(getContext(), e.getMessage());
        }
    }

}
