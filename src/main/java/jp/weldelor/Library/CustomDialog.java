/*
 * Pops up a title-less dialog that shows a rich-push web page above a close button. The dialog
 * takes 80% of the display's width and height. The WebView fills the full width and 88% of that
 * height, and the button takes half the width and the remaining 12%. For a 1080x1920 display that
 * gives an 864x1536 dialog, an 864x1351 page and a 432x184 button. Pressing the button dismisses
 * the dialog and calls setNull on the shared XadPush instance.
 */
package jp.weldelor.Library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

public class CustomDialog extends Dialog {

    private final View.OnClickListener CloseButton_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CustomDialog.this.dismiss();
            XadPush.sharedInstance().setNull();
        }
    };

    /**
     * The URL passed to the two-argument constructor; the WebView loads it when the dialog is
     * created.
     */
    private String richPushUrl;

    public CustomDialog(final Context context) {
        super(context);
    }

    public CustomDialog(final Context context, String url) {
        super(context);
        richPushUrl = url;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestFeature has to come before setContentView below, or Android throws.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Layout
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);

        // Get Window size
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point p = new Point();
        p.x = disp.getWidth();
        p.y = disp.getHeight();

        // The cast truncates, so 80% of a 1081 px width gives 864, not 864.8.
        int size_x = (int)(p.x * 0.8);
        int size_y = (int)(p.y * 0.8);

        // set size
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size_x, size_y);
        setContentView(layout, layoutParams);

        // set RichPush
        WebView wevView = new WebView(getContext());

        wevView.loadUrl(richPushUrl);

        // RichPush appearance
        LinearLayout.LayoutParams viewParam = new LinearLayout.LayoutParams(size_x, (int)(size_y * 0.88));
        layout.addView(wevView, viewParam);

        // 閉じるボタンの設置
        Button closeButton = new Button(getContext());
        closeButton.setText("閉じる");
        LinearLayout.LayoutParams buttonParam = new LinearLayout.LayoutParams(size_x / 2, (int)(size_y * 0.12));
        layout.addView(closeButton, buttonParam);

        layout.setGravity(Gravity.CENTER);

        closeButton.setOnClickListener(CloseButton_Listener);
    }
}
