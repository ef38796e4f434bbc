/*
 * A base layout that passes every touch to a GestureDetectorCompat, whose listener calls back into
 * this layout, which forwards tap, scroll and fling to the abstract handle methods. These are
 * package-private, so subclasses must be in this package, and GestureListener drops their results.
 * The Scroller is created here and only handed out through getScroller.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Scroller;

public abstract class TouchGestureLayout extends RelativeLayout implements GestureListener.GestureCallback {

    private GestureDetectorCompat gestureDetector;
    private Scroller scroller;

    public TouchGestureLayout(Context context) {
        this(context, null);
    }

    /**
     * The detector and the scroller are created during construction, before any touch can arrive.
     */
    public TouchGestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture(context);
    }

    public Scroller getScroller() {
        return scroller;
    }

    private void initGesture(Context context) {
        gestureDetector = new GestureDetectorCompat(context, new GestureListener(this));
        scroller = new Scroller(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector's result is ignored. ACTION_DOWN is consumed even when the layout is not
        // clickable, so the rest of the gesture reaches the detector.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public boolean onSingleTap() {
        return handleTap();
    }

    @Override
    public boolean onScroll(float distanceX, float distanceY) {
        return handleScroll(distanceX, distanceY);
    }

    @Override
    public boolean onFling(float velocityX, float velocityY) {
        return handleFling(velocityX, velocityY);
    }

    abstract boolean handleTap();

    abstract boolean handleScroll(float distanceX, float distanceY);

    abstract boolean handleFling(float velocityX, float velocityY);

}
