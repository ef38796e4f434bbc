/*
 * Animates the horizontal slide of an info icon with a Scroller. toggle starts a timed scroll
 * between a closed offset and an open offset, and animate must be called from the view's drawing
 * cycle to apply each step. Both offsets come from integer resources in dp converted to pixels,
 * with their signs flipped when openToLeft is set. The scroller's current x is the only moving
 * state, and isShown and isScrolling both read it.
 */
package jp.co.cydalor.polymorphicads.c.renderer;

import android.content.Context;
import android.widget.Scroller;

import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.util.DeviceUtil.DisplayUtil;
import jp.co.cydalor.polymorphicads.view.common.FSInfoIconView;

public class InfoIconPresenter extends DelayedMessageSender {
    private Scroller scroller;
    private Context context;
    /**
     * Closed position in pixels; negative when openToLeft is true.
     */
    private int startOffset;
    /**
     * Signed distance from closed to open, always of the opposite sign to startOffset. Example at
     * density 2 with 10 dp start and 30 dp distance: openToLeft false gives 20 and -60 (open at
     * -40), true gives -20 and 60 (open at 40).
     */
    private int scrollDistance;

    public InfoIconPresenter(Context context, MessageCallback messageCallback, boolean openToLeft) {
        super(messageCallback);
        int integer_id_start = context.getResources().getIdentifier("info_icon_start_x", "integer",
                context.getPackageName());
        int integer_id_distance = context.getResources().getIdentifier("info_icon_scroll_horizontal_distance", "integer",
                context.getPackageName());
        this.context = context;
        scroller = new Scroller(this.context);
        startOffset = DisplayUtil.dpToPx(this.context, this.context.getResources().getInteger(integer_id_start))
                * (openToLeft ? -1 : 1);
        scrollDistance = DisplayUtil.dpToPx(this.context, this.context.getResources().getInteger(integer_id_distance))
                * (openToLeft ? 1 : -1);
    }

    /**
     * アイコンが開いた位置にあるかどうか
     *
     * @return 開始位置からscrollDistanceだけ移動した位置にあるならtrue
     */
    public boolean isShown() {
        final int currentScrolledX = scroller.getCurrX();
        // The first check only matters when scrollDistance is 0, where open and closed coincide
        // and the icon counts as closed.
        return currentScrolledX != startOffset && currentScrolledX == startOffset + scrollDistance;
    }

    public boolean isScrolling() {
        final int currentScrolledX = scroller.getCurrX();
        // Also true when x rests anywhere other than the two end positions, such as the initial x
        // of 0 when startOffset is not 0, so toggle does nothing until open has moved the icon.
        return !scroller.isFinished() || (currentScrolledX != startOffset && currentScrolledX != startOffset + scrollDistance);
    }

    public void open(FSInfoIconView iconView) {
        final int currentScrolledX = scroller.getCurrX();
        scroller.forceFinished(true);
        // startScroll takes a delta, so with zero duration x jumps to currentScrolledX +
        // startOffset, which equals startOffset when starting from 0.
        scroller.startScroll(currentScrolledX, 0, startOffset, 0, 0);
        iconView.invalidate();
    }

    public void toggle(FSInfoIconView iconView) {
        if (isScrolling()) {
            return;
        }
        final int integer_id = context.getResources().getIdentifier("scroll_icon_duration_milli_sec", "integer",
                context.getPackageName());
        final int currentScrolledX = scroller.getCurrX();
        scroller.forceFinished(true);
        // Open moves by -scrollDistance back to startOffset, closed moves by +scrollDistance; with
        // startOffset 20 and scrollDistance -60, opening goes from 20 to -40 over the resource
        // duration.
        scroller.startScroll(currentScrolledX, 0, (isShown() ? -1 : 1) * scrollDistance, 0,
                context.getResources().getInteger(integer_id));
        iconView.invalidate();
    }

    public void animate(FSInfoIconView iconView) {
        // computeScrollOffset returns false once the scroll is finished, so the icon then stops
        // scrolling and re-posting invalidates.
        if (scroller.computeScrollOffset()) {
            iconView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            iconView.postInvalidate();
        }
    }
}
