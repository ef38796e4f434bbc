/*
 * Shows the end screen after a picture-in-picture movie ad: a black dialog that fills the screen,
 * with a title, a body, close, repeat and action buttons, and a banner and icon rendered by a
 * ForceMovieFinishView. newInstance and setCallback write static fields, so the movie view, the
 * loader and the callback are shared by every instance. Close and action report ad events and call
 * onClose; repeat calls only onRepeatClicked. While the dialog exists, the activity's window
 * carries FLAG_FULLSCREEN; onDestroy clears it and marks the movie view as not playing.
 */
package jp.co.cydalor.polymorphicads.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Display;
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
import jp.co.cydalor.polymorphicads.media.ForceMovieFinishView;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.view.ad.PictureInPictureAdView;
import jp.co.cydalor.polymorphicads.view.common.FSAutoFontSizeTextView;

/**
 * Listens to global layout so the dialog window can be reset to the display size after each layout
 * pass.
 */
public class PinPMovieFinishFragment extends DialogFragment implements
		ViewTreeObserver.OnGlobalLayoutListener {

	/**
	 * The fragment made by the last newInstance call, with that call's view and ad.
	 */
	private static PinPMovieFinishFragment instance;
	/**
	 * Set by newInstance and used for the unit id in every event and for rendering; onDestroy
	 * checks it for null.
	 */
	private static PictureInPictureAdView movieView;
	private static ForceMovieFinishView imageLoader;
	/**
	 * Static although setCallback is an instance method, so setting it on any instance replaces it
	 * for all of them.
	 */
	private static FinishCallback callback;

	/**
	 * The ad goes into the arguments even when it is null; the failure is reported later in
	 * onCreateView. The view must be non-null, since its activity is read here.
	 */
	public static PinPMovieFinishFragment newInstance(
			PictureInPictureAdView view, FSAdDto ad) {

		instance = new PinPMovieFinishFragment();
		// Allows the back key to close the dialog; onCreateDialog sets this again.
		instance.setCancelable(true);
		final Bundle args = new Bundle();
		args.putParcelable("pinp_movie_finish_ad", ad);
		instance.setArguments(args);
		imageLoader = new ForceMovieFinishView(view.getActivity());
		movieView = view;

		return instance;
	}

	public interface FinishCallback {
		void onRepeatClicked();

		void onClose();
	}

	public void setCallback(FinishCallback callback) {
		PinPMovieFinishFragment.callback = callback;
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

		final int layout_id = getResources().getIdentifier(
				"fsad_force_movie_finish_fragment_layout", "layout",
				getActivity().getPackageName());

		final View layout = inflater.inflate(layout_id, null, false);
		layout.getViewTreeObserver().addOnGlobalLayoutListener(this);

		// Arguments are missing only when the fragment was made without newInstance; the bare
		// layout is returned with no buttons wired.
		if (getArguments() == null) {
			return layout;
		}

		final FSAdDto ad = getArguments().getParcelable("pinp_movie_finish_ad");

		// A null ad reports FAILURE_SHOW_AD with the static movie view's unit id. The layout stays
		// up with no listeners, so it is not removed the way the interstitial dialogs remove
		// themselves.
		if (ad == null) {
			AdCallbackDispatcher.dispatchEvent(layout.getContext(),
					AdCallbackDispatcher.EventType.FAILURE_SHOW_AD,
					movieView.getAdUnitId());
			return layout;
		}
		final String title = ad.getTitle();
		final String body = ad.getBody();
		final String buttonText = ad.getButtonText();
		final int buttonResId = ButtonHelper.getButtonDrawable(getActivity(),
				ad.getButtonType());

		final int rid_id_close = getResources().getIdentifier(
				"force_movie_finish_close", "id", getActivity()
						.getPackageName());
		final int rid_id_button = getResources().getIdentifier(
				"force_movie_finish_button", "id", getActivity()
						.getPackageName());
		final int rid_id_repeat = getResources().getIdentifier(
				"force_movie_finish_repeat", "id", getActivity()
						.getPackageName());
		final int rid_id_title = getResources().getIdentifier(
				"force_movie_finish_title", "id", getActivity()
						.getPackageName());
		final int rid_id_body = getResources().getIdentifier(
				"force_movie_finish_body", "id", getActivity().getPackageName());
		final int rid_id_text = getResources().getIdentifier(
				"force_movie_finish_button_custom_text", "id", getActivity()
						.getPackageName());

		final ImageButton close = (ImageButton) layout
				.findViewById(rid_id_close);
		final ImageButton button = (ImageButton) layout
				.findViewById(rid_id_button);
		final ImageButton repeat = (ImageButton) layout
				.findViewById(rid_id_repeat);
		final TextView titleText = (TextView) layout.findViewById(rid_id_title);
		final TextView bodyText = (TextView) layout.findViewById(rid_id_body);

		final FSAutoFontSizeTextView customButtonText = buttonText == null ? null
				: (FSAutoFontSizeTextView) layout.findViewById(rid_id_text);

		titleText.setText(title);
		bodyText.setText(body);

		if (customButtonText != null) {
			customButtonText.setTextWithResize(buttonText);
			customButtonText.setVisibility(View.VISIBLE);
		}

		// Close order: report CLOSE_AD, dismiss, then notify the callback if one is set.
		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AdCallbackDispatcher.dispatchEvent(getActivity(),
						AdCallbackDispatcher.EventType.CLOSE_AD,
						movieView.getAdUnitId());
				dismiss();
				if (callback != null) {
					callback.onClose();
				}
			}
		});

		// The action button dismisses first, then opens the URL, reports the click, sends the
		// click request and calls onClose. No CLOSE_AD is reported on this path.
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				UrlOpener.open(getActivity(), ad.getClickUrl());
				AdCallbackDispatcher
						.dispatchEvent(
								getActivity(),
								AdCallbackDispatcher.EventType.SUCCESS_CLICK_AD,
								movieView.getAdUnitId());
				AdRequests.sendClick(getActivity(), ad);
				if (callback != null) {
					callback.onClose();
				}
			}
		});

		// Repeat sends no ad event. It only dismisses and hands control to onRepeatClicked.
		repeat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
				if (callback != null) {
					callback.onRepeatClicked();
				}
			}
		});

		// Same id as the action button, so this is the same view; it receives the drawable chosen
		// from the ad's button type.
		final ImageButton imageLayout = (ImageButton) layout
				.findViewById(rid_id_button);
		imageLayout.setImageResource(buttonResId);

		ButtonHelper.applyTouchColorFilter(getActivity(), close);
		ButtonHelper.applyTouchColorFilter(getActivity(), repeat);

		if (customButtonText != null) {
			ButtonHelper.applyTouchColorAndText(getActivity(), button,
					customButtonText);
		} else {
			ButtonHelper.applyTouchColorFilter(getActivity(), button);
		}

		return layout;
	}

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Makes the activity itself fullscreen while this dialog lives; onDestroy clears the flag
		// again.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		final Dialog dialog = super.onCreateDialog(savedInstanceState);
		final Window window = dialog.getWindow();
		window.requestFeature(Window.FEATURE_NO_TITLE);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// Starts at match_parent; fitDialogToScreen later sets the exact pixel size of the
		// display.
		window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setCanceledOnTouchOutside(false);
		setCancelable(true);

		return dialog;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// A missing ad skips the banner and icon, matching the early return in onCreateView.
		final FSAdDto ad = getArguments().getParcelable("pinp_movie_finish_ad");
		if (ad == null) {
			return;
		}

		final int rid_id_banner = getResources().getIdentifier(
				"force_movie_finish_banner", "id", getActivity()
						.getPackageName());

		final int rid_id_icon = getResources().getIdentifier(
				"force_movie_finish_icon", "id", getActivity().getPackageName());

		// The same loader and ad fill two slots, banner and icon, each looked up by name.
		imageLoader.renderAdInFragment(PinPMovieFinishFragment.this, movieView, rid_id_banner, ad);
		imageLoader.renderAdInFragment(PinPMovieFinishFragment.this, movieView, rid_id_icon, ad);

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the flag added in onCreateDialog, which leaves the activity no longer fullscreen
		// even if it was fullscreen before.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		if (movieView != null) {
			// Marks the movie view as not playing once this screen is destroyed, whichever button
			// closed it.
			movieView.setPlaying(false);
		}
	}

	@Override
	public void onGlobalLayout() {
		fitDialogToScreen(getDialog());
	}

	/**
	 * getSize gives the display area available to the app, for example 1080x1920, which becomes
	 * the window's width and height. Unlike the interstitial, the size is written on every layout
	 * pass without comparing it first.
	 */
	private void fitDialogToScreen(Dialog dialog) {
		if (dialog != null) {
			final Display display = getActivity().getWindowManager()
					.getDefaultDisplay();
			final Point size = new Point();
			display.getSize(size);
			WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
			params.width = size.x;
			params.height = size.y;
			dialog.getWindow().setAttributes(params);
		}
	}
}
