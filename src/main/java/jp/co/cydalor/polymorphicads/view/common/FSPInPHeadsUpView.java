/*
 * A heads-up layout built on TouchGestureLayout: taps go to HeadsUpCallback.onTap, while scroll
 * and fling report nothing handled. Each finger lift posts message 4002 through a
 * DelayedMessageSender after a delay read from resources. handleMessage acts on messages 4000 and
 * 4003 that carry this view, and 4003 clears busy and calls onAutoHide.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.graphics.Point;
import android.os.Message;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import jp.co.cydalor.polymorphicads.R;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.view.ad.BaseAdView;

public class FSPInPHeadsUpView extends TouchGestureLayout implements DelayedMessageSender.MessageCallback {

    private HeadsUpCallback callback;
    private Point displayPoint = new Point();
    private DelayedMessageSender messenger = new DelayedMessageSender(this);
    private FSAdDto ad;
    private BaseAdView parentView;
    /**
     * While set, handleScroll and handleFling return at once; message 4003 clears it.
     */
    private boolean busy = false;

    public void setParentView(BaseAdView parentView) {
        this.parentView = parentView;
    }

    public FSPInPHeadsUpView(Context context) {
        this(context, null);
    }

    public FSPInPHeadsUpView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCallback(HeadsUpCallback callback) {
        this.callback = callback;
    }

    public void setAd(@NonNull FSAdDto ad) {
        this.ad = ad;
    }

    private Point getDisplaySize() {
        Point point = new Point();
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(point);
        return point;
    }

    private void dismiss() {
    }

    /**
     * GestureListener drops this return value and answers false to the detector itself, so it does
     * not decide whether the touch is consumed.
     */
    @Override
    boolean handleTap() {
        if (callback != null) {
            callback.onTap();
        }
        return false;
    }

    @Override
    boolean handleScroll(float distanceX, float distanceY) {
        if (busy) {
            return false;
        }
        return false;
    }

    @Override
    boolean handleFling(float velocityX, float velocityY) {
        if (busy) {
            return false;
        }
        return false;
    }

    @Override
    public void computeScroll() {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Posting does not change the result: the event still goes to TouchGestureLayout, which
        // feeds it to the gesture detector.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // Post message 4002 after the retry duration
            messenger.sendMessageDelayed(4002, getResources().getInteger(R.integer.common_retry_duration_milli_sec), this);
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Only messages whose obj is a FSPInPHeadsUpView are handled, and every path returns
        // false.
        if (!(msg.obj instanceof FSPInPHeadsUpView)) {
            return false;
        }
        switch (msg.what) {
            case 4000:
                dismiss();
                break;
            case 4003:
                busy = false;
                if (callback != null) {
                    callback.onAutoHide();
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Implemented by the owner; onTap runs for each tap the detector reports, and onAutoHide when
     * message 4003 arrives.
     */
    public interface HeadsUpCallback {
        void onTap();
        void onAutoHide();
    }
}
