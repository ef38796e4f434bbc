/*
 * Shows an interstitial ad in a dialog that fills the screen, has no title, has a transparent
 * background and cannot be cancelled. newInstance puts the ad and its unit id into the arguments
 * and keeps the calling ad view and a new web view loader in static fields. onCreateView fills the
 * body text and the action button from the ad and wires the click and close events. onViewCreated
 * then has the loader render the ad into the web view slot. A global layout listener sizes the
 * window from dimension resources. Because the static fields are shared by all instances, the
 * latest newInstance call with an ad decides which view and loader any later onViewCreated uses.
 */
package jp.co.cydalor.polymorphicads.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.ButtonHelper;
import jp.co.cydalor.polymorphicads.media.InterstitialAdView;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.view.ad.InterstitialAd;
import jp.co.cydalor.polymorphicads.view.common.FSAutoFontSizeTextView;

/**
 * Acts as its own global layout listener, so the window is sized only after the views are
 * measured; the body text's height is not known before then.
 */
@SuppressWarnings("deprecation")
public class InterstitialFragment extends DialogFragment implements ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * Holds the fragment made by the latest newInstance call.
	 */
	private static InterstitialFragment instance;
	/**
	 * Read by onViewCreated of whichever instance is shown, not only the one that newInstance
	 * built alongside it.
	 */
	private static InterstitialAd adView;
	private static InterstitialAdView webViewLoader;
	/**
	 * The ad unit id goes into the arguments with the ad, so the button events report this
	 * dialog's unit, also when the fragment is re-created.
	 */
	private static final String INTERSTITIAL_AD_UNIT_ID = "interstitial_ad_unit_id";

	/**
	 * Returns a fresh fragment on every call and overwrites the shared static fields. With a null
	 * ad it sends FAILURE_SHOW_AD and returns a fragment without arguments, which removes
	 * itself once shown. adView and webViewLoader then keep the values from an earlier call.
	 */
	public static InterstitialFragment newInstance(InterstitialAd view, FSAdDto ad) {
		instance = new InterstitialFragment();
		if(ad == null) {
			AdCallbackDispatcher.dispatchEvent(view.getContext(), AdCallbackDispatcher.EventType.FAILURE_SHOW_AD, view.getAdUnitId());
		} else {
			Bundle args = new Bundle();
			args.putParcelable("interstitial_ad", ad);
			args.putString(INTERSTITIAL_AD_UNIT_ID, view.getAdUnitId());
			instance.setArguments(args);
			
			webViewLoader = new InterstitialAdView();
			adView = view;
		}
		
		return instance;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Resources are found by name in the host app's package at run time; getIdentifier returns
		// 0 when a name is missing, so the app must ship this layout and the ids below.
		int layout_id = getResources().getIdentifier("fsad_interstitial_fragment_layout", "layout", getActivity().getPackageName());
		// Inflated without a parent, because the dialog's window hosts the view.
		View layout = inflater.inflate(layout_id, null, false);
		// This listener is never removed here, so adjustDialogSize reruns on every layout pass of
		// this view tree; it sets the window size only when that changes.
		layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		// No ad (see newInstance): nothing to show, so the dialog goes away.
		if(getArguments() == null) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			return layout;
		}
		final FSAdDto ad = getArguments().getParcelable("interstitial_ad");
		
		String body = ad.getBody();
		final String buttonText = ad.getButtonText();
		// The button image is picked from the ad's button type through ButtonHelper.
		int buttonResId = ButtonHelper.getButtonDrawable(getActivity(), ad.getButtonType());
		
		int rid_id_body = getResources().getIdentifier("interstitial_body_text_view", "id", getActivity().getPackageName());
		int rid_id_close = getResources().getIdentifier("interstitial_close_button", "id", getActivity().getPackageName());
		int rid_id_button = getResources().getIdentifier("interstitial_button", "id", getActivity().getPackageName());
		int rid_id_text = getResources().getIdentifier("interstitial_button_custom_text", "id", getActivity().getPackageName());
		
		TextView bodyTextView = (TextView)layout.findViewById(rid_id_body);
		ImageButton closeButton = (ImageButton)layout.findViewById(rid_id_close);
		ImageButton button = (ImageButton)layout.findViewById(rid_id_button);
		
		// The custom label is only looked up when the ad has button text; when the text is null
		// the label is left untouched here and the button gets the plain touch filter below.
		final FSAutoFontSizeTextView customButtonText = buttonText == null ? null : (FSAutoFontSizeTextView)layout.findViewById(rid_id_text);
		
		bodyTextView.setText(body);
		button.setImageResource(buttonResId);
		if(customButtonText != null) {
			customButtonText.setTextWithResize(buttonText);
			customButtonText.setVisibility(View.VISIBLE);
		}
		
		// Order on click: open the ad URL, report the click, send the click request, dismiss, then
		// report CLOSE_AD, so a click yields both events.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlOpener.open(getActivity(), ad.getClickUrl());
				AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.SUCCESS_CLICK_AD, getArguments().getString(INTERSTITIAL_AD_UNIT_ID));
				AdRequests.sendClick(getActivity(), ad);
			dismiss();
				AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.CLOSE_AD, getArguments().getString(INTERSTITIAL_AD_UNIT_ID));
			}
		});
		
		// The close button reports only CLOSE_AD, with no click event or click request.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			dismiss();
				AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.CLOSE_AD, getArguments().getString(INTERSTITIAL_AD_UNIT_ID));
			}
		});
		
		ButtonHelper.applyTouchColorFilter(getActivity(), closeButton);
		
		// With a label, the helper gets both the button and the text view, so the touch effect can
		// cover the label as well.
		if(customButtonText != null) {
			ButtonHelper.applyTouchColorAndText(getActivity(), button, customButtonText);
		} else {
			ButtonHelper.applyTouchColorFilter(getActivity(), button);
		}
		
		return layout;
	}
		
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Arguments are null only for the no-ad fragment that removes itself, so rendering is
		// skipped for it.
		FSAdDto ad = getArguments() == null ? null : getArguments().getParcelable("interstitial_ad");
		if(ad != null) {
			int rid_id_web = getResources().getIdentifier("interstitial_web_view", "id", getActivity().getPackageName());
			
			// Uses the static loader and ad view, so this renders with whatever the latest
			// newInstance call with an ad stored.
			webViewLoader.renderAdInFragment(this, adView, rid_id_web, ad);
		}
	}
	
	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		Window window = dialog.getWindow();
		// requestFeature must come before the content view is set; the dialog does not yet have
		// its content at this point, so the title bar can still be dropped here.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		// Together with setCancelable(false), neither a touch outside the dialog nor the back key
		// closes it; only the two buttons can.
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		return dialog;
	}

	@Override
	public void onGlobalLayout() {
		// getDialog can be null, for example when the fragment is not shown as a dialog, and
		// adjustDialogSize checks for that.
		adjustDialogSize(getDialog());
	}
	
	private void adjustDialogSize(Dialog dialog) {
		if(dialog != null) {
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		
		int dimen_id_header_height = getResources().getIdentifier("interstitial_header_container_height", "dimen", getActivity().getPackageName());
		int dimen_id_ad_height = getResources().getIdentifier("interstitial_ad_container_height", "dimen", getActivity().getPackageName());
		int dimen_id_ad_width = getResources().getIdentifier("interstitial_ad_container_width", "dimen", getActivity().getPackageName());
		int dimen_id_vertical = getResources().getIdentifier("interstitial_background_padding_vertical", "dimen", getActivity().getPackageName());
		int dimen_id_horizontal = getResources().getIdentifier("interstitial_background_padding_horizontal", "dimen", getActivity().getPackageName());
		int dimen_id_dialog_vertical = getResources().getIdentifier("interstitial_dialog_body_text_padding_vertical", "dimen", getActivity().getPackageName());
		int dimen_id_button_height = getResources().getIdentifier("interstitial_button_height", "dimen", getActivity().getPackageName());
		
		int headerHeight = (int)getResources().getDimension(dimen_id_header_height);
		int adContainerHeight = (int)getResources().getDimension(dimen_id_ad_height);
		int adContainerWidth = (int)getResources().getDimension(dimen_id_ad_width);
		// The dimension is cast to int before doubling, which covers both sides: 12.5px becomes
		// 12, then 24.
		int backgroundVerticalPadding = (int)getResources().getDimension(dimen_id_vertical) * 2;
		int backgroundHorizontalPadding = (int)getResources().getDimension(dimen_id_horizontal) * 2;
		
		int rid_id_body = getResources().getIdentifier("interstitial_body_text_view", "id", getActivity().getPackageName());
		TextView body = (TextView)dialog.findViewById(rid_id_body);
		
		// An empty body decides three things below: its vertical padding, its share of the footer
		// height and whether it takes up space at all.
		boolean containText = body.getText().length() > 0;
		
		int paddingVertical = 0;
		if(containText) {
		paddingVertical = (int)getResources().getDimension(dimen_id_dialog_vertical);
		}
		
		// The left compound padding is reused on the right, so the horizontal padding stays
		// symmetric while the vertical padding switches between 0 and the dimension.
		int left = body.getCompoundPaddingLeft();
		body.setPadding(left, paddingVertical, left, paddingVertical);
		
		// Uses the body's measured height from the current layout pass. Example: header 40, ad
		// 250, body 60, button 50 and padding 10 per side give a height of 40+250+110+20=420; an
		// ad width of 300 gives a width of 300+20=320.
		int footerHeight = (containText ? body.getHeight() : 0) + (int)getResources().getDimension(dimen_id_button_height);
		
		// GONE drops an empty body from the layout, so it takes no room inside the window size
		// computed above.
		body.setVisibility(containText ? View.VISIBLE : View.GONE);
		
		int height = headerHeight + adContainerHeight + footerHeight + backgroundVerticalPadding;
		int width = adContainerWidth + backgroundHorizontalPadding;
		
		// setAttributes lays the window out again, which calls this listener again: only a changed
		// size is set, so the passes stop once the size holds.
		if(params.height != height || params.width != width) {
			params.height = height;
			params.width = width;
			dialog.getWindow().setAttributes(params);
		}
		}
	}
}
