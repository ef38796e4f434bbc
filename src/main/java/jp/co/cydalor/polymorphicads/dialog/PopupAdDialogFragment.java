/*
 * Shows a popup ad as an AlertDialog with a title, a body, an info icon and two buttons.
 * newInstance puts the ad and its ad unit id in the arguments, or reports a failure when there is
 * no ad. onCreateDialog reads the arguments back and builds the dialog from a layout and strings
 * resolved by name. The download button opens the ad's click URL, reports a click and sends a
 * click request, then dismisses the popup and reports its close. The close button only dismisses
 * the popup and reports the close, and all events go to the unit id stored in the arguments.
 */
package jp.co.cydalor.polymorphicads.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher.EventType;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.InfoIconHelper;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.view.ad.PopupAdView;

public class PopupAdDialogFragment extends DialogFragment {

    /**
     * The ad unit id goes into the arguments with the ad, so the button handlers report this
     * popup's unit, also when the fragment is re-created.
     */
    private static final String POPUP_AD_UNIT_ID = "popup_ad_unit_id";

    public static PopupAdDialogFragment newInstance(PopupAdView view, FSAdDto adObj) {

        PopupAdDialogFragment fragment = new PopupAdDialogFragment();

        // A null ad reports FAILURE_SHOW_AD for the view's ad unit. The fragment is then returned
        // without arguments, and removes itself once shown.
        if (adObj == null) {

            AdCallbackDispatcher.dispatchEvent(view.getContext(), EventType.FAILURE_SHOW_AD, view.getAdUnitId());

        } else {
            Bundle args = new Bundle();
            args.putParcelable("popup_ad", adObj);
            args.putString(POPUP_AD_UNIT_ID, view.getAdUnitId());
            fragment.setArguments(args);
            // Only a popup with an ad is made non-cancelable, so back or an outside touch cannot
            // close it and the button handlers are the way out, each reporting CLOSE_AD.
            fragment.setCancelable(false);
        }

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // No ad (see newInstance): nothing to show, so the dialog goes away.
        if (getArguments() == null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            // onCreateDialog still has to return a Dialog, so the plain one from the superclass is
            // returned while the removal is pending.
            return super.onCreateDialog(savedInstanceState);
        }
        // Arguments exist only when newInstance had a non-null ad, so ad is that ad.
        final FSAdDto ad = getArguments().getParcelable("popup_ad");

        String title = ad.getTitle();
        String body = ad.getBody();

        final String clickUrl = ad.getClickUrl();

        // The layout, view ids and button strings are found by name in the host app's package at
        // run time.
        int layout_id = this.getResources().getIdentifier("fsad_popup_fragment_layout", "layout", this.getActivity().getPackageName());
        int rid_id_title = this.getResources().getIdentifier("popup_dialog_title", "id", this.getActivity().getPackageName());
        int rid_id_message = this.getResources().getIdentifier("popup_dialog_message", "id", this.getActivity().getPackageName());

        View layout = LayoutInflater.from(getActivity()).inflate(layout_id, null);
        ((TextView) layout.findViewById(rid_id_title)).setText(title);
        ((TextView) layout.findViewById(rid_id_message)).setText(body);
        InfoIconHelper.updateInfoIcon(layout, ad);

        int str_id_download = this.getResources().getIdentifier("dialog_download_button_text", "string", getActivity().getPackageName());
        int str_id_close = this.getResources().getIdentifier("dialog_close_button_text", "string", getActivity().getPackageName());

        // Both buttons are given as string resource ids rather than text.
        return new AlertDialog.Builder(getActivity())
                .setPositiveButton(str_id_download, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The steps run in this order: open the URL, report SUCCESS_CLICK_AD, send
                        // the click, dismiss, then report CLOSE_AD.
                        UrlOpener.open(getActivity(), clickUrl);
                        AdCallbackDispatcher.dispatchEvent(getActivity(), EventType.SUCCESS_CLICK_AD, getArguments().getString(POPUP_AD_UNIT_ID));
                        AdRequests.sendClick(getActivity(), ad);

                        PopupAdDialogFragment.this.dismiss();
                        AdCallbackDispatcher.dispatchEvent(getActivity(), EventType.CLOSE_AD, getArguments().getString(POPUP_AD_UNIT_ID));
                    }
                })
                .setNegativeButton(str_id_close, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {

                        // Closing without a click reports only CLOSE_AD.
                        PopupAdDialogFragment.this.dismiss();
                        AdCallbackDispatcher.dispatchEvent(getActivity(), EventType.CLOSE_AD, getArguments().getString(POPUP_AD_UNIT_ID));
                    }
                })
                .setView(layout)
                .create();
    }
}
