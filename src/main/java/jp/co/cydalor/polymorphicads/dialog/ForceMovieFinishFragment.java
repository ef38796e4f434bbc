/*
 * Shows the end card after a forced movie ad, in a fullscreen black dialog with a title, body,
 * click button, close button and repeat button. newInstance stores the DTO in the arguments, but
 * the fragment, unit and image loader go into static fields. Those fields and the callback are
 * therefore shared by every instance, and the latest call or setCallback wins. onCreateDialog
 * builds the window, onCreateView fills the texts and wires the buttons, and onViewCreated loads
 * the banner and icon images. Each layout pass then sizes the dialog to the display, and onDestroy
 * clears fullscreen and marks the unit as not playing.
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
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher.EventType;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.ButtonHelper;
import jp.co.cydalor.polymorphicads.media.ForceMovieFinishView;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.view.ad.ForceMovieAd;
import jp.co.cydalor.polymorphicads.view.common.FSAutoFontSizeTextView;

public class ForceMovieFinishFragment extends DialogFragment implements ViewTreeObserver.OnGlobalLayoutListener {
    private static final String FORCE_MOVIE_FINISH_AD = "force_movie_finish_ad";
    /**
     * The fragment made by the last newInstance call, with that call's DTO, unit and image loader.
     */
    private static ForceMovieFinishFragment instance;
    /**
     * This unit supplies the id for every dispatched event and is told to stop playing in
     * onDestroy.
     */
    private static ForceMovieAd adView;
    private static ForceMovieFinishView imageLoader;
    /**
     * Set through setCallback. While it is null, the buttons only dismiss and dispatch their
     * events.
     */
    private static Callback callback;

    public static ForceMovieFinishFragment newInstance(ForceMovieAd fsAdUnit, FSAdDto fsAdDto) {
        instance = new ForceMovieFinishFragment();
        // Cancelling with back dismisses the dialog without the CLOSE_AD event or a callback call.
        // Only the buttons make those.
        instance.setCancelable(true);
        Bundle args = new Bundle();
        args.putParcelable(FORCE_MOVIE_FINISH_AD, fsAdDto);
        instance.setArguments(args);
        // The image loader is built from the unit's activity, and onViewCreated uses it for the
        // banner and the icon.
        imageLoader = new ForceMovieFinishView(fsAdUnit.getActivity());
        adView = fsAdUnit;
        return instance;
    }

    public void setCallback(Callback callback) {
        ForceMovieFinishFragment.callback = callback;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int layout_id = this.getResources().getIdentifier("fsad_force_movie_finish_fragment_layout", "layout", getActivity().getPackageName());
        View layout = inflater.inflate(layout_id, null, false);
        // resize the dialog to the screen once the layout has been laid out
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        if (getArguments() == null)
            return layout;
        final FSAdDto ad = getArguments().getParcelable(FORCE_MOVIE_FINISH_AD);

        if (ad == null) {
            // The failure event uses the unit id from the static unit, since the arguments here
            // hold no id.
            AdCallbackDispatcher.dispatchEvent(layout.getContext(), EventType.FAILURE_SHOW_AD, adView.getAdUnitId());
            return layout;
        }
        final String title = ad.getTitle();
        final String body = ad.getBody();
        String buttonText = ad.getButtonText();
        int buttonResId = ButtonHelper.getButtonDrawable(getActivity(), ad.getButtonType());
        int rid_id_close, rid_id_button, rid_id_repeat, rid_id_title, rid_id_body, rid_id_text;
        rid_id_close = this.getResources().getIdentifier("force_movie_finish_close", "id", getActivity().getPackageName());
        rid_id_button = this.getResources().getIdentifier("force_movie_finish_button", "id", getActivity().getPackageName());
        rid_id_repeat = this.getResources().getIdentifier("force_movie_finish_repeat", "id", getActivity().getPackageName());
        rid_id_title = this.getResources().getIdentifier("force_movie_finish_title", "id", getActivity().getPackageName());
        rid_id_body = this.getResources().getIdentifier("force_movie_finish_body", "id", getActivity().getPackageName());
        rid_id_text = this.getResources().getIdentifier("force_movie_finish_button_custom_text", "id", getActivity().getPackageName());

        final ImageButton close = (ImageButton) layout.findViewById(rid_id_close);
        final ImageButton button = (ImageButton) layout.findViewById(rid_id_button);
        final ImageButton repeat = (ImageButton) layout.findViewById(rid_id_repeat);
        TextView titleText = (TextView) layout.findViewById(rid_id_title);
        TextView bodyText = (TextView) layout.findViewById(rid_id_body);
        // The custom text view is only used when the ad has button text, which also decides the
        // touch handling below.
        FSAutoFontSizeTextView customButtonText = (buttonText == null) ? null : (FSAutoFontSizeTextView) layout.findViewById(rid_id_text);

        titleText.setText(title);
        bodyText.setText(body);
        if (customButtonText != null) {
            customButtonText.setTextWithResize(buttonText);
            customButtonText.setVisibility(View.VISIBLE);
        }

        // Events
        close.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Close dispatches CLOSE_AD before dismissing. onClose runs last, after the dialog
                // has been asked to go away.
                AdCallbackDispatcher.dispatchEvent(getActivity(), EventType.CLOSE_AD, adView.getAdUnitId());
                dismiss();
                if (callback != null) callback.onClose();
            }
        });

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The dialog is dismissed first. Then the URL is opened, SUCCESS_CLICK_AD is
                // dispatched, the click request is sent, and finally onClose runs.
                dismiss();
                UrlOpener.open(getActivity(), ad.getClickUrl());
                AdCallbackDispatcher.dispatchEvent(getActivity(), EventType.SUCCESS_CLICK_AD,
                        adView.getAdUnitId());
                AdRequests.sendClick(getActivity(), ad);
                if (callback != null) callback.onClose();
            }
        });

        repeat.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
                // Repeat only dismisses and calls onRepeatClicked. No ad event is dispatched.
                if (callback != null) callback.onRepeatClicked();
            }
        });

        ((ImageButton) layout.findViewById(rid_id_button)).setImageResource(buttonResId);
        // Close and repeat always get the plain colour filter. The click button gets the
        // text-aware variant when its custom text is visible.
        ButtonHelper.applyTouchColorFilter(getActivity(), close);
        ButtonHelper.applyTouchColorFilter(getActivity(), repeat);
        if (customButtonText != null) {
            ButtonHelper.applyTouchColorAndText(getActivity(), button, customButtonText);
        } else {
            ButtonHelper.applyTouchColorFilter(getActivity(), button);
        }

        return layout;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The host activity's window is made fullscreen as well as the dialog's, and onDestroy
        // clears that flag again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Dialog lDialog = super.onCreateDialog(savedInstanceState);
        Window window = lDialog.getWindow();
        // A window feature has to be requested before content is set. The dialog from
        // super.onCreateDialog has no content yet, so this is the point to do it.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // MATCH_PARENT is set here. onGlobalLayout later replaces it with the display's pixel
        // size.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A touch outside never dismisses. Back still does, because the dialog is cancelable.
        lDialog.setCanceledOnTouchOutside(false);
        setCancelable(true);

        return lDialog;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // get FSAdDto
        FSAdDto ad = getArguments().getParcelable(FORCE_MOVIE_FINISH_AD);
        if (ad != null) {
            int rid_id_banner, rid_id_icon;
            rid_id_banner = this.getResources().getIdentifier("force_movie_finish_banner", "id", getActivity().getPackageName());
            rid_id_icon = this.getResources().getIdentifier("force_movie_finish_icon", "id", getActivity().getPackageName());
            // The same DTO is rendered twice through the shared loader: once into the banner view
            // and once into the icon view.
            imageLoader.renderAdInFragment(this, adView, rid_id_banner, ad);
            imageLoader.renderAdInFragment(this, adView, rid_id_icon, ad);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the activity fullscreen flag set in onCreateDialog.
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Marks the shared unit as no longer playing, whichever button or back press ended the
        // dialog.
        if (adView != null) adView.setPlaying(false);
    }

    @Override
    public void onGlobalLayout() {
        // The listener is never removed, so the dialog is re-sized on every layout pass.
        resizeDialog(getDialog());
    }

    private void resizeDialog(Dialog lDialog) {
        if (lDialog != null) {
            // Display.getSize gives the usable display area in pixels. On a 1080×1920 area the
            // window attributes become width 1080 and height 1920.
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            WindowManager.LayoutParams lp = lDialog.getWindow().getAttributes();
            lp.width = size.x;
            lp.height = size.y;
            lDialog.getWindow().setAttributes(lp);
        }
    }

    public interface Callback {
        /**
         * onRepeatClicked is called from the repeat button. onClose is called from the close button and
         * the click button.
         */
        void onRepeatClicked();

        void onClose();
    }
}
