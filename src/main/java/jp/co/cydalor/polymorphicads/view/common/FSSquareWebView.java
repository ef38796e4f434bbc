/*
 * Forces a WebView to be square: after normal measurement, the side is the measured width when the
 * view's tag is "width", and otherwise the measured height. The two-argument constructor also
 * installs a touch listener that returns true, which consumes each touch before the WebView's own
 * handling.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

public class FSSquareWebView extends WebView implements View.OnTouchListener {

    private boolean matchWidth;

    /**
     * Made in code, the view gets no touch listener, and matchWidth stays false, so it sizes by
     * height.
     */
    public FSSquareWebView(Context context) {
        super(context);
    }

    public FSSquareWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        matchWidth = "width".equals(getTag());
        setOnTouchListener(this);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int size = matchWidth ? getMeasuredWidth() : getMeasuredHeight();
        setMeasuredDimension(size, size);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return true;
    }

}
