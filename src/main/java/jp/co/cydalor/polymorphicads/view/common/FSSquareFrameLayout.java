package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class FSSquareFrameLayout extends FrameLayout implements View.OnTouchListener {

    private boolean matchWidth;

    public FSSquareFrameLayout(Context context) {
        this(context, null);
    }

    public FSSquareFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // "width" makes the side follow the measured width; any other tag, or none (a layout made
        // in code), makes it follow the height.
        matchWidth = "width".equals(getTag());
        setOnTouchListener(this);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is measured normally first, then forced square from one side.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int size = matchWidth ? getMeasuredWidth() : getMeasuredHeight();
        setMeasuredDimension(size, size);
    }

    @Override public boolean onTouch(View v, MotionEvent event) {

        // Consume touches unless they come from the info icon
        int id = v.getId();
        final int rid_id = getResources().getIdentifier("info_icon_view", "id", getContext().getPackageName());

        // The listener is set on this layout, so v is this view. Touches are consumed unless its
        // id matches the info icon.
        return id != rid_id;
    }
}
