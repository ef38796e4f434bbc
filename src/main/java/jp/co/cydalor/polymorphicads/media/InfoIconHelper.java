/*
 * Shows or hides an ad container's info icon, which is found by an id looked up by name, and dims
 * it to 70 percent opacity.
 */
package jp.co.cydalor.polymorphicads.media;

import android.content.Context;
import android.view.View;

import jp.co.cydalor.polymorphicads.constant.PublisherType;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;

/**
 * helper class handling the info icon of an ad view.
 */
public class InfoIconHelper {

    public static void updateInfoIcon(final View containerView, final FSAdDto ad) {
        if (null == containerView) {
            return;
        }
        Context context = containerView.getContext();
        int rid_id = context.getResources().getIdentifier("info_icon_view", "id", context.getPackageName());
        final View infoIcon = containerView.findViewById(rid_id);
        if (null == infoIcon || null == ad) {
            return;
        }
        // The icon is hidden only when the ad's internal flag equals PublisherType.OTHER, and any
        // other value shows it. A null container, icon or ad returns before anything changes.
        infoIcon.setVisibility(ad.getIsInternal() == PublisherType.OTHER.getValue() ? View.GONE : View.VISIBLE);
        final float alpha = 0.7f;
        infoIcon.setAlpha(alpha);
    }
}
