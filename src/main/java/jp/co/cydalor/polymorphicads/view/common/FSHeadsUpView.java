/*
 * Shows one ad as a banner that scrolls down into place, waits, then leaves, and lets the user
 * drag it sideways or fling it away. Attaching posts 4000, which starts the slide-in and schedules
 * 4001 to dismiss upward after displayTime seconds. Each exit, dismissUp or slideOut, sets exiting
 * and posts 4003 after the animation duration, which clears the flag and calls the
 * DismissCallback. Gestures move the content through the Scroller, computeScroll applies each
 * frame, and onScrollChanged turns the horizontal offset into visibleRatio and alpha. A finger
 * lift schedules 4002, which slides the banner out or back by visibleRatio; detaching cancels
 * pending messages and stops and destroys the parent ad view.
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
import android.widget.Scroller;

import jp.co.cydalor.polymorphicads.callback.AdCallbackDispatcher;
import jp.co.cydalor.polymorphicads.callback.AdRequests;
import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.dto.ad.FSAdDto;
import jp.co.cydalor.polymorphicads.media.UrlOpener;
import jp.co.cydalor.polymorphicads.view.ad.BaseAdView;

/**
 * Heads-up ad view that slides in from the top of the screen.
 * Dismisses itself automatically after the display time.
 */
public class FSHeadsUpView extends ScrollGestureLayout implements DelayedMessageSender.MessageCallback {

	/**
	 * Must be set before a tap or a detach, since both call it without a null check.
	 */
	private BaseAdView parentView;
	/**
	 * May stay null; 4003 checks before calling it.
	 */
	private DismissCallback callback;
	/**
	 * Must be set before a tap, which reads its click URL and reports the click.
	 */
	private FSAdDto ad;

	// generic values
	private Point viewSize = new Point(), displaySize;
	/**
	 * displayTime is in seconds, so the default dismisses after 6000 ms. centerX tracks the view's
	 * horizontal center as it scrolls; displayCenterX is half the screen width.
	 */
	private int displayTime = 6, centerX, displayCenterX;
	/**
	 * 1 when the view is centered on screen, falling toward 0 and below as it moves aside; 0.5
	 * decides between sliding out and back.
	 */
	private float visibleRatio;
	private DelayedMessageSender handler = new DelayedMessageSender(this);
	/**
	 * True from the start of an exit animation until 4003 runs; while set, taps, scrolls, flings
	 * and settling do nothing.
	 */
	private boolean exiting = false;

	public FSHeadsUpView(Context context) {
		this(context, null);
	}

	public FSHeadsUpView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setParentView(BaseAdView parent) {
		this.parentView = parent;
	}

	public void setCallback(DismissCallback callback) {
		this.callback = callback;
	}

	public void setAd(@NonNull FSAdDto ad) {
		this.ad = ad;
	}

	public void setDisplayTime(int displayTime) {
		this.displayTime = displayTime;
	}

	/**
	 * Slides the view out when it is mostly faded, otherwise back to its position.
	 */
	private void settleAfterGesture() {
		if(!exiting) {
			// Below half visible the banner leaves; otherwise it returns to its resting position.
			if (visibleRatio < 0.5f) {
				slideOut();
			} else {
				slideBack();
			}
			this.postInvalidate();
		}
	}

	private void slideBack() {
		if(!exiting) {
			Scroller scroller = getScroller();
			int currentX = scroller.getCurrX();
			int currentY = scroller.getCurrY();
			// Scrolls X back to 0, leaving Y as it is.
			int dx = -currentX;
			int dy = 0;
			int integer_id = getResources().getIdentifier("gesture_floating_view_exit_animation_duration", "integer", getContext().getPackageName());
			scroller.startScroll(currentX, currentY, dx, dy, getResources().getInteger(integer_id));
			this.postInvalidate();
		}
	}

	private void slideOut() {
		exiting = true;
		Scroller scroller = getScroller();
		int currentX = scroller.getCurrX();
		int currentY = scroller.getCurrY();
		int dx, dy = 0;
		// A positive scroll X keeps moving the same way. Example: currentX 200 on a 1080 px screen
		// gives dx 880, ending at 1080; currentX -150 with a 1000 px view gives dx -850, ending at
		// -1000.
		boolean left = currentX > 0;
		if (left) {
			dx = displaySize.x - currentX;
		} else {
			dx = 0 - currentX - viewSize.x;
		}

		int integer_id = getResources().getIdentifier("gesture_floating_view_exit_animation_duration", "integer", getContext().getPackageName());
		scroller.startScroll(currentX, currentY, dx, dy, getResources().getInteger(integer_id));
		this.postInvalidate();
		// Scheduled with the same duration as the animation, so the dismiss callback follows the
		// move off screen.
		handler.sendMessageDelayed(4003, getResources().getInteger(integer_id), this);
	}

	/**
	 * Slide in banner from top side of device. It automatically dismiss after retaining a certain time.
	 * The display time is set by setDisplayTime.
	 */
	private void slideIn() {
		// Reset so a settle after the slide-in treats the banner as fully visible.
		visibleRatio = 1f;
		int dimen_id = getResources().getIdentifier("slide_in_view_height", "dimen", this.getContext().getPackageName());
		Scroller scroller = getScroller();
		int currentX = 0;
		// The scroll starts offset by slide_in_view_height and runs to 0, so the content moves
		// down into place.
		int currentY = getResources().getDimensionPixelSize(dimen_id);
		int dx = 0;
		int dy = -currentY;
		int integer_id = getResources().getIdentifier("gesture_floating_view_exit_animation_duration", "integer", getContext().getPackageName());
		scroller.startScroll(currentX, currentY, dx, dy, getResources().getInteger(integer_id));
		this.postInvalidate();

		// Auto-dismiss timer.
		handler.sendMessageDelayed(4001, displayTime * 1000, this);
	}

	private void dismissUp() {
		exiting = true;
		Scroller scroller = getScroller();
		// Aborting jumps the scroller to its end position, so the upward move starts from where a
		// running animation would have ended.
		if(!scroller.isFinished()) {
			scroller.abortAnimation();
		}
		int currentX = scroller.getCurrX();
		int currentY = scroller.getCurrY();
		// Scrolling up by the view's own height moves its content out past the top.
		int dx = 0, dy = this.viewSize.y;
		int integer_id = getResources().getIdentifier("gesture_floating_view_exit_animation_duration", "integer", getContext().getPackageName());
		scroller.startScroll(currentX, currentY, dx, dy, getResources().getInteger(integer_id));
		this.postInvalidate();

		handler.sendMessageDelayed(4003, getResources().getInteger(integer_id), this);
	}

	/**
	 * Update view size and its center position x.
	 */
	private void updateSize(int width, int height) {
		viewSize.x = width;
		viewSize.y = height;
		centerX = viewSize.x / 2;
		// Read on every measure, so a change in screen width is picked up.
		displaySize = getDisplaySize();
		displayCenterX = displaySize.x / 2;
	}

	private Point getDisplaySize() {
		Point point = new Point();
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getSize(point);
		return point;
	}

	@Override
	boolean handleTap() {
		// A tap while the view is already leaving is ignored, so a click is opened and reported once.
		if(exiting) return false;
		dismissUp();
		UrlOpener.open(getContext(), ad.getClickUrl());
		AdCallbackDispatcher.dispatchEvent(getContext(), AdCallbackDispatcher.EventType.SUCCESS_CLICK_AD, parentView.getAdUnitId());
		AdRequests.sendClick(getContext(), ad);
		return false;
	}

	@Override
	boolean handleScroll(int direction, float distance) {
		if(!exiting) {
			Scroller scroller = getScroller();
			if(scroller == null) return false;
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			int currentX = scroller.getCurrX();
			int currentY = scroller.getCurrY();
			int dx;
			// Direction 0 negates the distance and 2 uses it as is; any other direction returns
			// without moving, after any running animation has been aborted. The move uses the
			// Scroller's default duration.
			switch (direction) {
				case 0:
					dx = (int) -distance;
					break;

				case 2:
					dx = (int) distance;
					break;

				default:
					return false;
			}
			scroller.startScroll(currentX, currentY, dx, 0);
			this.postInvalidate();
		}
		return false;
	}

	@Override
	boolean handleFling(int direction, float velocity) {
		if(!exiting) {
			Scroller scroller = getScroller();
			if (scroller == null) return false;
			if (!scroller.isFinished()) {
				scroller.abortAnimation();
			}
			// Directions 0 and 2 slide out sideways, 1 dismisses upward; any other value only
			// aborts the running animation.
			switch (direction) {
				case 0:
				case 2:
					slideOut();
					break;

				case 1:
					dismissUp();
					break;
			}
		}
		return false;
	}

	@Override
	public void computeScroll() {
		Scroller scroller = getScroller();
		// False once the animation is done, so the scroll position changes only while one runs.
		if(scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), scroller.getCurrY());
		}
	}

	@SuppressWarnings("SuspiciousNameCombination")
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		updateSize(getMeasuredWidth(), getMeasuredHeight());
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		// The center moves by half the scroll change. Example: scroll X going from 0 to 200 adds
		// 100 to centerX; with the view centered on a 1080 px screen, visibleRatio = 1 - 100 /
		// 540, about 0.81.
		int differenceX = oldl - l;
		differenceX /= 2;
		centerX = centerX - differenceX;

		visibleRatio = 1f - Math.abs((float)(centerX - displayCenterX) / displayCenterX);
		// The ratio goes negative once the center is more than half a screen away, so it is
		// clamped at 0 for alpha.
		setAlpha(Math.max(visibleRatio, 0));
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Each attach starts a new slide-in.
		handler.sendMessage(4000, this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if(handler != null) {
			// Cancelling first keeps 4001 and 4003 from running after the view has left the
			// window.
			handler.cancelAll();
			parentView.onAdStopped(null);
			parentView.suspendUpdates();
			parentView.onAdDestroyed(null);
			AdCallbackDispatcher.dispatchEvent(getContext(), AdCallbackDispatcher.EventType.CLOSE_AD, parentView.getAdUnitId());
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if(event.getAction() == MotionEvent.ACTION_UP) {
			int integer_id = getResources().getIdentifier("common_retry_duration_milli_sec", "integer", getContext().getPackageName());
			// The settle is delayed; if a fling has started an exit in the meantime, exiting turns
			// the settle into a no-op.
			handler.sendMessageDelayed(4002, getResources().getInteger(integer_id), this);
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Only messages carrying a view of this type are acted on, and false is returned for every
		// message.
		if(msg.obj instanceof FSHeadsUpView) {
			switch (msg.what) {
				case 4000:
					slideIn();
					break;

				case 4001:
					dismissUp();
					break;

				case 4003:
					// Clearing exiting lets gestures act again on a later showing.
					exiting = false;
					if (callback != null)
						callback.onDismiss();
					break;

				case 4002:
					settleAfterGesture();
					break;

				default:
					break;
			}
		}
		return false;
	}

	/**
	 * Callback invoked when the ad view has been dismissed.
	 */
	public interface DismissCallback {
		/**
		 * ad view on dismissed.
		 */
		void onDismiss();
	}
}
