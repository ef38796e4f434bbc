/*
 * Shows an interstitial with a web button and a close button in a transparent dialog that cannot
 * be cancelled, sized once from fixed dimension resources. newInstance keeps no static state: the
 * ad and its unit id travel only in the arguments. Both buttons end in closeDialog, which also
 * dismisses a parent InterstitialFragment when there is one and reports CLOSE_AD only in that
 * case. The layout listener removes itself after the first sizing pass, because the size does not
 * depend on the content.
 */
package jp.co.cydalor.polymorphicads.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.ButtonHelper;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.view.ad.InterstitialAd;
import jp.co.cydalor.polymorphicads.view.common.FSAutoFontSizeTextView;

/**
 * Sizes its window from the first global layout pass, then stops listening.
 */
@SuppressWarnings("deprecation")
public class TwoButtonInterstitialFragment extends DialogFragment implements ViewTreeObserver.OnGlobalLayoutListener {
	
	/**
	 * The ad unit id goes into the arguments with the ad, so the click and close events report
	 * this dialog's unit, also when the fragment is re-created.
	 */
	private static final String TWO_BUTTON_AD_UNIT_ID = "interstitial_two_button_ad_unit_id";
	
	/**
	 * Kept so adjustDialogSize can reach the view tree observer that the listener was added to.
	 */
	private View layout;
	
	/**
	 * With a null ad it sends FAILURE_SHOW_AD and returns a fragment without arguments, which
	 * removes itself once shown.
	 */
	public static TwoButtonInterstitialFragment newInstance(InterstitialAd view, FSAdDto ad) {
		// A local instance, so unlike InterstitialFragment no static field is written here.
		TwoButtonInterstitialFragment instance = new TwoButtonInterstitialFragment();
		
		if(ad == null) {
			AdCallbackDispatcher.dispatchEvent(view.getContext(), AdCallbackDispatcher.EventType.FAILURE_SHOW_AD, view.getAdUnitId());
		} else {
			Bundle args = new Bundle();
			args.putParcelable("interstitial_two_button_ad", ad);
			args.putString(TWO_BUTTON_AD_UNIT_ID, view.getAdUnitId());
			instance.setArguments(args);
		}
		
		return instance;
	}
	
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		int layout_id = getResources().getIdentifier("fsad_interstitial_two_button_fragment_layout", "layout", getActivity().getPackageName());
		layout = inflater.inflate(layout_id, null, false);
		layout.getViewTreeObserver().addOnGlobalLayoutListener(this);
		
		// No ad (see newInstance): nothing to show, so the dialog goes away.
		if(getArguments() == null) {
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
			return layout;
		}
		final FSAdDto ad = getArguments().getParcelable("interstitial_two_button_ad");
		String buttonText = ad.getButtonText();
		int buttonResId = ButtonHelper.getButtonDrawable(getActivity(), ad.getButtonType());
		
		int rid_id_close = getResources().getIdentifier("interstitial_two_button_close", "id", getActivity().getPackageName());
		int rid_id_web = getResources().getIdentifier("interstitial_two_button_web", "id", getActivity().getPackageName());
		int rid_id_text = getResources().getIdentifier("interstitial_button_custom_text", "id", getActivity().getPackageName());
		
		ImageButton closeButton = (ImageButton)layout.findViewById(rid_id_close);
		ImageButton webButton = (ImageButton)layout.findViewById(rid_id_web);
		
		// The label is looked up only when the ad has button text; otherwise it is not touched
		// here.
		FSAutoFontSizeTextView view = buttonText == null ? null : (FSAutoFontSizeTextView)layout.findViewById(rid_id_text);
		
		webButton.setImageResource(buttonResId);
		if(view != null) {
			view.setTextWithResize(buttonText);
			view.setVisibility(View.VISIBLE);
		}
		
		// Order on click: open the URL, report the click, close the dialogs, then send the click
		// request.
		webButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UrlOpener.open(getActivity(), ad.getClickUrl());
				AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.SUCCESS_CLICK_AD, getArguments().getString(TWO_BUTTON_AD_UNIT_ID));
				closeDialog();
				AdRequests.sendClick(getActivity(), ad);
			}
		});
		
		// Closing reports CLOSE_AD only through closeDialog, that is, only when there is a parent
		// InterstitialFragment.
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeDialog();
			}
		});
		
		/*
		 * タッチイベントを関連づける(色の変更)
		 */
		ButtonHelper.applyTouchColorFilter(getActivity(), webButton);
		ButtonHelper.applyTouchColorFilter(getActivity(), closeButton);
		
		
		return layout;
	}
		
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		
		Window window = dialog.getWindow();
		
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(false);
		
		return dialog;
	}
		
	@Override
	public void onGlobalLayout() {
		adjustDialogSize(getDialog());
	}
	
	/**
	 * Both paddings come from one dimension. Example: a container of 300x250 with 8px padding
	 * gives a window of 316 by 266.
	 */
	private void adjustDialogSize(Dialog dialog) {
		if(dialog != null) {
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		
		int dimen_id_height = getResources().getIdentifier("interstitial_two_button_container_height", "dimen", getActivity().getPackageName());
		int dimen_id_width = getResources().getIdentifier("interstitial_two_button_container_width", "dimen", getActivity().getPackageName());
		int dimen_id_padding = getResources().getIdentifier("interstitial_two_button_container_padding", "dimen", getActivity().getPackageName());
		
		int containerHeight = (int)getResources().getDimension(dimen_id_height);
		int containerWidth = (int)getResources().getDimension(dimen_id_width);
		int backgroundVerticalPadding = (int)getResources().getDimension(dimen_id_padding) * 2;
		int backgroundHorizontalPadding = (int)getResources().getDimension(dimen_id_padding) * 2;
		
		params.height = containerHeight + backgroundVerticalPadding;
		params.width = containerWidth + backgroundHorizontalPadding;
		
		dialog.getWindow().setAttributes(params);
		
		// Sizing does not depend on the content, so one pass is enough; removing the listener also
		// stops setAttributes from setting off further passes.
		removeLayoutListener(layout.getViewTreeObserver(), this);
		}
	}
	
	/**
	 * 親のダイアログを含めてダイアログを閉じる
	 *
	 * ->クリックした時のみ
	 */
	private void closeDialog() {
		// getParentFragment is null when this dialog is not nested in another fragment; a parent
		// of any other type makes the cast throw ClassCastException.
		InterstitialFragment fragment = (InterstitialFragment)getParentFragment();
		if(fragment != null) {
			fragment.dismiss();
			// CLOSE_AD is only reported when a parent was dismissed; a stand-alone dialog closes
			// silently.
			AdCallbackDispatcher.dispatchEvent(getActivity(), AdCallbackDispatcher.EventType.CLOSE_AD, getArguments().getString(TWO_BUTTON_AD_UNIT_ID));
		}
		// Always dismisses itself, with or without a parent.
		dismiss();
	}
	
	/**
	 * リスナの解除
	 */
	private void removeLayoutListener(ViewTreeObserver observer, ViewTreeObserver.OnGlobalLayoutListener listener) {
		if(observer != null) {
		// Before API 16 only removeGlobalOnLayoutListener exists; removeOnGlobalLayoutListener
		// replaces it from Jelly Bean on.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			observer.removeGlobalOnLayoutListener(listener);
		} else {
			observer.removeOnGlobalLayoutListener(listener);
		}
		}
	}
}
