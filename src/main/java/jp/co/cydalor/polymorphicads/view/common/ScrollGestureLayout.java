package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import jp.co.cydalor.polymorphicads.callback.GestureListener;

/**
 * Base layout that feeds touches to a GestureListener. Subclasses decide what tap, scroll and
 * fling do.
 */
public abstract class ScrollGestureLayout extends RelativeLayout implements GestureListener.GestureCallback {

    private GestureDetectorCompat gestureDetector;
    private Scroller scroller;

    public ScrollGestureLayout(Context context) {
        this(context, null);
    }

    public ScrollGestureLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initGesture();
    }

    /**
     * The Scroller is created here but only subclasses drive it.
     */
    public Scroller getScroller() {
        return scroller;
    }

    private void initGesture() {
        gestureDetector = new GestureDetectorCompat(getContext(), new GestureListener(this));
        scroller = new Scroller(getContext());
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The detector sees every event, but its result is ignored. ACTION_DOWN is consumed even
        // when the layout is not clickable, so later events of the gesture reach this view.
        gestureDetector.onTouchEvent(event);
        return super.onTouchEvent(event) || event.getActionMasked() == MotionEvent.ACTION_DOWN;
    }

    @Override
    public boolean onTap() {
        return handleTap();
    }

    @Override
    public boolean onScroll(int direction, float distance) {
        return handleScroll(direction, distance);
    }

    @Override
    public boolean onFling(int direction, float velocity) {
        return handleFling(direction, velocity);
    }

    abstract boolean handleTap();

    abstract boolean handleScroll(int direction, float distance);

    abstract boolean handleFling(int direction, float velocity);

}
