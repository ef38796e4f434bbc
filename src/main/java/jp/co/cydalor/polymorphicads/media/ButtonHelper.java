package jp.co.cydalor.polymorphicads.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

/**
 * Provides helper methods for working with buttons in our media classes.
 */
public class ButtonHelper {

    /**
     * Gets a drawable for the specified buttonType.
     * @param activity the calling activity.
     * @param buttonType the button type.
     * @return the drawable resource ID.
     */
    public static int getButtonDrawable(final Activity activity, final int buttonType) {
        // Passes isSmall as false, so the full-size drawable is returned.
        return getButtonDrawable(activity, buttonType, false);
    }

    /**
     * Gets a drawable for the specified size and buttonType.
     * @param activity the calling activity.
     * @param buttonType the button type.
     * @param isSmall whether the small icon should be used.
     * @return the drawable resource ID.
     */
    public static int getButtonDrawable(final Activity activity, final int buttonType, final boolean isSmall) {
        // Drawables are resolved by name at runtime. If a drawable file is renamed, getIdentifier
        // returns 0 instead of failing, so the break goes unnoticed.
        int drawable_id = 0;
        int drawable_id_small = 0;
        // Types 1 to 7 map to fixed drawables. Any other value, including 0 and negatives, gets
        // the custom-text drawable.
        switch (buttonType) {
            case 1:
                drawable_id_small = activity.getResources().getIdentifier("fsad_button_small_1_download_jp" , "drawable", activity.getPackageName());
                drawable_id = activity.getResources().getIdentifier("fsad_button_1_download_jp" , "drawable", activity.getPackageName());
                break;
            case 2:
                drawable_id_small = activity.getResources().getIdentifier("fsad_button_small_2_now_download" , "drawable", activity.getPackageName());
                drawable_id = activity.getResources().getIdentifier("fsad_button_2_now_download" , "drawable", activity.getPackageName());
                break;
            case 3:
                drawable_id_small = activity.getResources().getIdentifier("fsad_button_small_3_now_play" , "drawable", activity.getPackageName());
                drawable_id = activity.getResources().getIdentifier("fsad_button_3_now_play" , "drawable", activity.getPackageName());
                break;
            case 4:
                drawable_id_small = activity.getResources().getIdentifier("fsad_button_small_4_free_download" , "drawable", activity.getPackageName());
                drawable_id = activity.getResources().getIdentifier("fsad_button_4_free_download" , "drawable", activity.getPackageName());
                break;
            case 5:
                drawable_id_small = activity.getResources().getIdentifier("fsad_button_small_5_download_en" , "drawable", activity.getPackageName());
                drawable_id = activity.getResources().getIdentifier("fsad_button_5_download_en" , "drawable", activity.getPackageName());
                break;
            case 6:
                drawable_id_small = activity.getResources().getIdentifier("fsad_button_small_6_now_check" , "drawable", activity.getPackageName());
                drawable_id = activity.getResources().getIdentifier("fsad_button_6_now_check" , "drawable", activity.getPackageName());
                break;
            case 7:
                drawable_id_small = activity.getResources().getIdentifier("fsad_button_small_7_view_site" , "drawable", activity.getPackageName());
                drawable_id = activity.getResources().getIdentifier("fsad_button_7_view_site" , "drawable", activity.getPackageName());
                break;
            default:
                drawable_id_small = activity.getResources().getIdentifier("fsad_button_small_0_custom_text" , "drawable", activity.getPackageName());
                drawable_id = activity.getResources().getIdentifier("fsad_button_0_custom_text" , "drawable", activity.getPackageName());
                break;
        }

        // Example: buttonType 3 with isSmall true resolves fsad_button_small_3_now_play.
        return isSmall ? drawable_id_small : drawable_id;
    }

    /**
     * Applies an appropriate event handler for ImageButtons, to control the touch behavior of the button.
     * @param context image button context.
     * @param button image button
     */
    public static void applyTouchColorFilter(final Context context, final ImageButton button) {
        // Replaces any touch listener already set on the button.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // The color is looked up on each press. If button_color_filter is missing, the
                    // id is 0 and getColor throws.
                    final int color_id = context.getResources().getIdentifier("button_color_filter", "color", context.getPackageName());
                    button.setColorFilter(context.getResources().getColor(color_id));
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    button.clearColorFilter();
                }
                // Returning false leaves the event unconsumed, so the button's normal click
                // handling still runs.
                return false;
            }
        });
    }

    /**
     * Applies an appropriate event handler for ImageButtons, to control the touch behavior of the button.
     * @param activity the calling activity
     * @param button the button to apply the filter to.
     * @param text the text to apply the filter to.
     */
    public static void applyTouchColorAndText(final Activity activity, final ImageButton button, final TextView text) {
        // Works like applyTouchColorFilter but also recolors the text. On release the text always
        // becomes white, whatever color it had before the first press.
        button.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    final int color_id_button = activity.getResources().getIdentifier("button_color_filter", "color", activity.getPackageName());
                    final int color_id_text = activity.getResources().getIdentifier("text_color_filter", "color", activity.getPackageName());
                    button.setColorFilter(activity.getResources().getColor(color_id_button));
                    text.setTextColor(text.getResources().getColor(color_id_text));

                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    button.clearColorFilter();
                    text.setTextColor(Color.WHITE);
                }
                // The event is left unconsumed so clicks still reach the button.
                return false;
            }
        });
    }
}
