/*
 * Shows an ad movie in a full-screen dialog that cannot be cancelled. newInstance puts the ad in
 * the fragment arguments and keeps the given ad view in a static field. onCreateView passes that
 * view to the movie view as its callback, so every instance uses the view from the latest
 * newInstance call. onCreateView also sets the activity full screen and registers the fragment as
 * a global layout listener, so each layout pass resizes the dialog window to the display size.
 * Tapping the layout toggles the close button. onDestroyView stops playback, and onDestroy resets
 * the activity's orientation and full-screen flag.
 */
package jp.co.cydalor.polymorphicads.dialog;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.ActivityInfo;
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

import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.InfoIconHelper;
import jp.co.cydalor.polymorphicads.view.ad.PictureInPictureAdView;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;

public class ForceMovieDialogFragment extends DialogFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Static, so all instances share it and each newInstance call overwrites it; onCreateView
     * reads it when the view is built.
     */
    private static PictureInPictureAdView callback;
    public static ForceMovieDialogFragment newInstance(PictureInPictureAdView view, FSAdDto adObj) {

        ForceMovieDialogFragment fragment = new ForceMovieDialogFragment();
        // Back and outside touches cannot close the dialog; onCreateDialog sets this again.
        fragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putParcelable("pinp_movie_ad", adObj);
        fragment.setArguments(args);
        callback = view;

        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The host activity goes full screen while the dialog lives, and onDestroy clears this
        // flag again.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The layout and view ids are looked up by name in the host app's package at run time, so
        // resources with these names must exist there.
        int layout_id = this.getResources().getIdentifier("fsad_force_movie_fragment_layout", "layout", this.getActivity().getPackageName());
        final View layout = inflater.inflate(layout_id, null, false);
        // The listener gets onGlobalLayout on every layout pass of this view tree, which keeps the
        // dialog sized to the display.
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        int rid_id_container = this.getResources().getIdentifier("movie_view_preparing_container", "id", this.getActivity().getPackageName());
        int rid_id_close = this.getResources().getIdentifier("movie_view_close_button", "id", this.getActivity().getPackageName());
        int rid_id_view = this.getResources().getIdentifier("force_movie_view", "id", this.getActivity().getPackageName());

        // The preparing container and close button start hidden, and the movie view is made
        // non-clickable; only the layout itself gets a click listener below.
        layout.findViewById(rid_id_container).setVisibility(View.GONE);
        layout.findViewById(rid_id_close).setVisibility(View.GONE);
        layout.findViewById(rid_id_view).setClickable(false);
        ((FSMovieView)layout.findViewById(rid_id_view)).setCallback(callback);

        // The info icon and the tap toggle are set up only when the arguments hold an ad.
        if (this.getArguments() != null) {

            FSAdDto ad = this.getArguments().getParcelable("pinp_movie_ad");
            if (ad != null) {
                InfoIconHelper.updateInfoIcon(layout, ad);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int rid_id_close = getResources().getIdentifier("movie_view_close_button", "id", getActivity().getPackageName());
                        ImageButton close = (ImageButton)layout.findViewById(rid_id_close);
                        // Each tap flips the close button: visible becomes gone, and gone or
                        // invisible becomes visible.
                        boolean isVisible = (close.getVisibility() == View.VISIBLE);
                        close.setVisibility(isVisible ? View.GONE : View.VISIBLE);
                    }
                });
            }
        }

        return layout;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The title removal and full-screen flags go on the window here, before the dialog's
        // content is set, as requestFeature requires.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        Window window = dialog.getWindow();
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        // A black background and match-parent size fill the screen until onGlobalLayout sets exact
        // pixel sizes.
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(false);
        this.setCancelable(false);

        return dialog;
    }

    @Override
    public void onDestroyView() {
        // Playback is stopped while the view is still there: it is gone by onDestroy.
        if (this.getView() != null) this.getMovieView().stopMovie();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Runs after super.onDestroy and undoes the activity changes: the orientation goes back to
        // unspecified and the full-screen flag set in onCreateView is cleared.
        this.getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        this.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    public FSMovieView getMovieView() {
        // Returns the fragment's root view, which is the layout inflated in onCreateView, cast to
        // FSMovieView. getView is null before that view exists and after it is destroyed.
        return (FSMovieView)this.getView();
    }

    @Override
    public void onGlobalLayout() {
        // getDialog can be null here, and resizeToDisplay checks for that.
        this.resizeToDisplay(this.getDialog());
    }


    /**
     * フルスクリーン用レイアウトに変更する
     */
    private void resizeToDisplay(Dialog dialog) {
        if (dialog != null) {
            // The default display's size in pixels becomes the window's width and height; for
            // example, a 1080 by 1920 display gives params of 1080 and 1920.
            Display disp = this.getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            disp.getSize(size);

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            params.width = size.x;
            params.height = size.y;

            dialog.getWindow().setAttributes(params);
        }
    }
}
