/*
 * Turns GestureDetector events into GestureCallback calls, forwarding tap-up, scroll distances and
 * fling velocities when a callback is set. Each method returns false whatever the callback
 * answers, so the detector never reports these gestures as consumed.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {

    private GestureCallback callback;

    public GestureListener(GestureCallback callback) {
        this.callback = callback;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (callback != null) {
            callback.onSingleTap();
        }
        return false;
    }

    /**
     * distanceX and distanceY are the movement since the previous onScroll call, not since the
     * gesture began.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (callback != null) {
            callback.onScroll(distanceX, distanceY);
        }
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (callback != null) {
            callback.onFling(velocityX, velocityY);
        }
        return false;
    }

    public interface GestureCallback {
        boolean onSingleTap();

        boolean onScroll(float distanceX, float distanceY);

        boolean onFling(float velocityX, float velocityY);
    }

}
