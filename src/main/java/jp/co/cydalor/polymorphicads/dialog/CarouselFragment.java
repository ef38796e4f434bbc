/*
 * Shows one page of a carousel ad. newInstance puts the ad DTO, page position and unit id into the
 * arguments and keeps the unit in a field. onCreateView inflates the page, fills the footer text
 * and button, and wires the click. The first layout pass after that calls onGlobalLayout, which
 * renders the ad into the page's web view through the unit and then removes itself as a listener.
 * A missing ad inside existing arguments is reported as FAILURE_SHOW_AD with the stored unit id.
 */
package jp.co.cydalor.polymorphicads.dialog;

import android.app.Fragment;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher.EventType;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.ButtonHelper;
import jp.co.cydalor.polymorphicads.media.InfoIconHelper;
import jp.co.cydalor.polymorphicads.media.NoScrollBarAdView;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.view.ad.CarouselAdUnit;
import jp.co.cydalor.polymorphicads.view.common.FSAutoFontSizeTextView;

public class CarouselFragment extends Fragment implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String CAROUSEL_AD = "carousel_ad";
    private static final String CAROUSEL_PAGE_POSITION = "carousel_page_position";
    private static final String CAROUSEL_AD_UNIT_ID = "carousel_ad_unit_id";
    /**
     * The unit this page was made for; the ad is rendered into it. The events report the unit id
     * kept in the arguments, which a re-created page still has.
     */
    private CarouselAdUnit adView;
    private View rootView = null;

    /**
     * With a null DTO no arguments are set and the unit is not kept. onCreateView then returns the
     * bare layout, and onGlobalLayout returns at its first check. getAdUnitId is only called when
     * the DTO is non-null.
     */
    public static CarouselFragment newInstance(CarouselAdUnit fsAdUnit, FSAdDto fsAdDto, int position) {
        CarouselFragment fragment = new CarouselFragment();
        if (fsAdDto != null) {
            Bundle args = new Bundle();
            args.putParcelable(CAROUSEL_AD, fsAdDto);
            args.putInt(CAROUSEL_PAGE_POSITION, position);
            args.putString(CAROUSEL_AD_UNIT_ID, fsAdUnit.getAdUnitId());
            fragment.setArguments(args);
            fragment.adView = fsAdUnit;
        }
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The layout is looked up by name in the host application's package at run time.
        // getIdentifier returns 0 when no resource has that name.
        int layout_id = this.getResources().getIdentifier("fsad_carousel_fragment_layout", "layout", getActivity().getPackageName());
        rootView = inflater.inflate(layout_id, null);
        // render the ad once the layout has been laid out
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        if (getArguments() == null) {
            return rootView;
        }
        final FSAdDto ad = getArguments().getParcelable(CAROUSEL_AD);

        if (ad == null) {
            // The unit id comes from the arguments, so this still works on a page whose unit field
            // was never set.
            AdCallbackDispatcher.dispatchEvent(rootView.getContext(), EventType.FAILURE_SHOW_AD, getArguments().getString(CAROUSEL_AD_UNIT_ID));
            return rootView;
        }
        String body = ad.getBody();
        String buttonText = ad.getButtonText();
        int buttonRes = ButtonHelper.getButtonDrawable(getActivity(), ad.getButtonType(), true);
        int rid_id_button, rid_id_text, rid_id_btext;

        rid_id_button = this.getResources().getIdentifier("carousel_footer_button", "id", getActivity().getPackageName());
        rid_id_text = this.getResources().getIdentifier("carousel_footer_text", "id", getActivity().getPackageName());
        rid_id_btext = this.getResources().getIdentifier("carousel_footer_button_custom_text", "id", getActivity().getPackageName());

        final ImageButton button = (ImageButton) rootView.findViewById(rid_id_button);
        TextView footerText = (TextView) rootView.findViewById(rid_id_text);
        // The custom text view is only looked up when the ad has button text. Without it the
        // variable stays null, the plain image button is shown, and the plain touch filter is
        // applied below.
        FSAutoFontSizeTextView customButtonText = (buttonText == null) ? null : (FSAutoFontSizeTextView) rootView.findViewById(rid_id_btext);

        button.setImageResource(buttonRes);
        footerText.setText(body);

        if (customButtonText != null) {
            customButtonText.setTextWithResize(buttonText);
            customButtonText.setVisibility(View.VISIBLE);
        }

        // A click opens the click URL, then dispatches SUCCESS_CLICK_AD with the unit id from the
        // arguments, then sends the click request for the same DTO.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UrlOpener.open(getActivity(), ad.getClickUrl());
                AdCallbackDispatcher.dispatchEvent(getActivity(), EventType.SUCCESS_CLICK_AD,
                        getArguments().getString(CAROUSEL_AD_UNIT_ID));
                AdRequests.sendClick(getActivity(), ad);
            }
        });

        // Picks the touch feedback that matches the button: the text-aware variant when custom
        // text is shown, the plain colour filter otherwise.
        if (customButtonText != null) {
            ButtonHelper.applyTouchColorAndText(getActivity(), button, customButtonText);
        } else {
            ButtonHelper.applyTouchColorFilter(getActivity(), button);
        }

        return rootView;
    }

    @Override
    public void onGlobalLayout() {
        // The loader is created on every pass, including passes that return early or find no ad.
        NoScrollBarAdView webViewLoader = new NoScrollBarAdView();
        if (getArguments() == null) {
            return;
        }
        FSAdDto ad = getArguments().getParcelable(CAROUSEL_AD);
        // The listener is removed only after an ad has been rendered. Without an ad, or without
        // the unit (a page re-created by the framework), it stays registered and this runs on
        // every layout pass.
        if (ad != null && adView != null) {
            int rid_id_web = this.getResources().getIdentifier("carousel_web_view", "id", getActivity().getPackageName());
            webViewLoader.renderAdInFragment(this, adView, rid_id_web, ad);
            InfoIconHelper.updateInfoIcon(rootView, ad);
            removeLayoutListener(rootView.getViewTreeObserver(), this);
        }
    }

    /**
     * Returns the field set in onCreateView, so it is null before the view is created.
     */
    @Nullable
    @Override
    public View getView() {
        return rootView;
    }

    private void removeLayoutListener(final ViewTreeObserver obs, final ViewTreeObserver.OnGlobalLayoutListener listener) {
        if (obs != null) {
            // removeOnGlobalLayoutListener only exists from API 16 (JELLY_BEAN), so older devices
            // use the older method with the same effect.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                obs.removeGlobalOnLayoutListener(listener);
            } else {
                obs.removeOnGlobalLayoutListener(listener);
            }
        }
    }

}
