/*
 * Turns GestureDetector taps, scrolls and flings into GestureCallback calls. Each motion is
 * reduced to its dominant axis, a direction code from 0 to 3 and an unsigned magnitude.
 */
package jp.co.cydalor.polymorphicads.callback;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class GestureListener extends GestureDetector.SimpleOnGestureListener {

  private GestureCallback	listener;

  public GestureListener(GestureCallback listener) {
    this.listener = listener;
  }

  public interface GestureCallback {
    boolean onScroll(int dir, float dist);
    boolean onFling(int dir, float speed);
    boolean onTap();
  }

  @Override
  public boolean onSingleTapUp(MotionEvent e) {
    if (listener != null)
      listener.onTap();
    // Returning false leaves the event unconsumed, and the callback's own boolean result is
    // ignored; onScroll and onFling below do the same.
    return false;
  }

  @Override
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
    if (listener != null) {
      // Equal magnitudes fall to the vertical branch. For example, distanceX -12 and distanceY 5
      // give code 0 with distance 12; distanceX is the previous position minus the current one.
      boolean scrollSide = Math.abs(distanceX) > Math.abs(distanceY);

      if (scrollSide)
        listener.onScroll(distanceX < 0 ? 0 : 2, Math.abs(distanceX));
      else
        listener.onScroll(distanceY < 0 ? 1 : 3, Math.abs(distanceY));
    }

    return false;
  }

  @Override
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
    if (listener != null) {
      boolean flingSide = Math.abs(velocityX) > Math.abs(velocityY);

      // For example, velocityX -800 and velocityY 300 give code 0 with speed 800, and a positive
      // dominant vertical velocity gives code 3.
      if (flingSide)
        listener.onFling(velocityX < 0 ? 0 : 2, Math.abs(velocityX));
      else
        listener.onFling(velocityY < 0 ? 1 : 3, Math.abs(velocityY));
    }

    return false;
  }
}
