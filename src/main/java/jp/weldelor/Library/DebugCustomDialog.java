/*
 * Shows a rich-push JSON text with buttons that copy that JSON or a token to the clipboard, plus a
 * close button. The dialog covers 80% of the display. The text takes 70% of the dialog height, and
 * each of the three buttons takes half the width and 10%, so together they fill the height
 * exactly. For a 1080x1920 display the text area is 864x1075 and each button 432x153. onCreate
 * sets size_x, size_y and layout before TextViewInit and ButtonInit run, since both read them.
 */
package jp.weldelor.Library;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DebugCustomDialog extends Dialog {
    Button jsonButton;
    Button tokenButton;
    Button closeButton;

    /**
     * One listener serves all three buttons and tells them apart by identity against the fields,
     * so the fields must hold the same Button objects that were added to the layout.
     */
    private final View.OnClickListener Button_Listener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == closeButton) {
                DebugCustomDialog.this.dismiss();
                XadPush.sharedInstance().setNull();
            }
            if (v == jsonButton) {
                clipButtonEvent(jsonText);
            }
            if (v == tokenButton) {
                clipButtonEvent(tokenText);
            }
        }
    };

    private String jsonText;
    private String tokenText;
    /**
     * Dialog size in pixels, set in onCreate and used by the init helpers to size every child.
     */
    private int size_x;
    private int size_y;

    LinearLayout layout;

    public DebugCustomDialog(final Context context, String json, String token) {
        super(context);
        jsonText = json;
        tokenText = token;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Layout
        layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);

        // Get Window size
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display disp = wm.getDefaultDisplay();
        Point p = new Point();
        p.x = disp.getWidth();
        p.y = disp.getHeight();

        size_x = (int)(p.x * 0.8);
        size_y = (int)(p.y * 0.8);

        // set size
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(size_x, size_y);
        setContentView(layout, layoutParams);

        // set RichPush JsonText
        TextViewInit();

        jsonButton = new Button(getContext());
        tokenButton = new Button(getContext());
        closeButton = new Button(getContext());

        // Buttons are added in call order, so they appear below the text as JSON copy, token copy,
        // close.
        ButtonInit(jsonButton , "JSONコピー");
        ButtonInit(tokenButton, "トークンコピー");
        ButtonInit(closeButton, "閉じる");
    }

    private void clipButtonEvent(String text) {
        // A null text leaves the clipboard unchanged, while an empty string is still copied.
        if(text != null){
            ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            // android.text.ClipboardManager is the text-only clipboard API; setText replaces
            // whatever was copied before.
            cm.setText(text);
        }
    }

    private void TextViewInit(){
        TextView text = new TextView(getContext());
        text.setText(jsonText);

        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(size_x, (int)(size_y * 0.7));
        layout.addView(text, textParam);
    }

    /**
     * Each button is half the dialog width, centered by the layout's gravity, and 10% of its
     * height.
     */
    private void ButtonInit(Button button, String text){
        button.setText(text);
        button.setOnClickListener(Button_Listener);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size_x / 2, (int)(size_y * 0.1));
        layout.addView(button, params);
    }
}
