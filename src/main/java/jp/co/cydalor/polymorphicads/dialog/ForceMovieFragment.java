/*
 * Holds the player of a forced movie ad in a fullscreen black dialog that cannot be cancelled.
 * newInstance stores the DTO in the arguments and the unit in a static field shared by all
 * instances. onCreateView makes the host activity fullscreen, hides the preparing container and
 * the close button, and makes the movie view non-clickable. It also gives that view the unit as
 * its callback and updates the info icon from the DTO. Every layout pass sizes the dialog to the
 * display, and onDestroy resets the requested orientation and clears fullscreen.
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

import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.InfoIconHelper;
import jp.co.cydalor.polymorphicads.view.ad.ForceMovieAd;
import jp.co.cydalor.polymorphicads.view.common.FSMovieView;

public class ForceMovieFragment extends DialogFragment implements ViewTreeObserver.OnGlobalLayoutListener {

    private static final String FORCE_MOVIE_AD = "force_movie_ad";
    private static ForceMovieAd adView;

    public static ForceMovieFragment newInstance(ForceMovieAd fsAdUnit, FSAdDto fsAdDto) {
        ForceMovieFragment fragment = new ForceMovieFragment();
        // Set here and again in onCreateDialog. Back presses and outside touches cannot dismiss
        // the dialog.
        fragment.setCancelable(false);
        Bundle args = new Bundle();
        args.putParcelable(FORCE_MOVIE_AD, fsAdDto);
        fragment.setArguments(args);

        adView = fsAdUnit;
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Fullscreen is applied to the host activity's window. onDestroy clears it.
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        int layout_id = this.getResources().getIdentifier("fsad_force_movie_fragment_layout", "layout", getActivity().getPackageName());
        View layout = inflater.inflate(layout_id, null, false);
        // resize the dialog to the screen once the layout has been laid out
        layout.getViewTreeObserver().addOnGlobalLayoutListener(this);

        int rid_id_container = this.getResources().getIdentifier("movie_view_preparing_container", "id", getActivity().getPackageName());
        int rid_id_close = this.getResources().getIdentifier("movie_view_close_button", "id", getActivity().getPackageName());
        int rid_id_view = this.getResources().getIdentifier("force_movie_view", "id", getActivity().getPackageName());

        layout.findViewById(rid_id_container).setVisibility(View.GONE);
        layout.findViewById(rid_id_close).setVisibility(View.GONE);
        // The movie view only plays under control of the unit, which is set as its callback next.
        layout.findViewById(rid_id_view).setClickable(false);

        ((FSMovieView) layout.findViewById(rid_id_view)).setCallback(adView);
        // With no arguments or no ad, the info icon is left as the layout defines it.
        if (getArguments() != null) {
            FSAdDto ad = getArguments().getParcelable(FORCE_MOVIE_AD);
            if (ad != null) {
                InfoIconHelper.updateInfoIcon(layout, ad);
            }
        }
        return layout;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog lDialog = super.onCreateDialog(savedInstanceState);

        Window window = lDialog.getWindow();

        // Features have to be requested before content is set, so this runs on the freshly built
        // dialog.
        window.requestFeature(Window.FEATURE_NO_TITLE);

        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.setBackgroundDrawable(new ColorDrawable(Color.BLACK));

        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
        lDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        lDialog.setCanceledOnTouchOutside(false);
        setCancelable(false);
        return lDialog;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Any orientation requested for the movie is released, along with the fullscreen flag,
        // when the fragment is destroyed.
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The cast only succeeds when the inflated layout's root is an FSMovieView. Before
     * onCreateView has run, this returns null.
     */
    public FSMovieView getMovieView() {
        return (FSMovieView) this.getView();
    }

    @Override
    public void onGlobalLayout() {
        // Runs on every layout pass, and resizeDialog skips the work while getDialog returns null.
        resizeDialog(getDialog());
    }

    private void resizeDialog(Dialog lDialog) {
        if (lDialog != null) {
            Display display = getActivity().getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The window attributes are set to the display's pixel size from Display.getSize, for
            // example 1920×1080 in landscape.
            WindowManager.LayoutParams lp = lDialog.getWindow().getAttributes();
            lp.width = size.x;
            lp.height = size.y;
            lDialog.getWindow().setAttributes(lp);
        }
    }
}
