/*
 * Info icon that slides open and closed and opens an info page when clicked while shown. Attaching
 * posts 2000, which calls the presenter's open. A click while not shown posts 2001, which toggles
 * and schedules 2003 to toggle back after an auto-scroll duration; a click while shown posts 2002
 * to toggle and opens the info URL. computeScroll hands each frame to InfoIconPresenter, clicks
 * are ignored while it scrolls, and detaching cancels pending messages.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import jp.co.cydalor.polymorphicads.callback.DelayedMessageSender;
import jp.co.cydalor.polymorphicads.c.renderer.InfoIconPresenter;
import jp.co.cydalor.polymorphicads.constant.WebConstant;
import jp.co.cydalor.polymorphicads.media.UrlOpener;

public class FSInfoIconView extends RelativeLayout implements View.OnClickListener, DelayedMessageSender.MessageCallback {

	/**
	 * Static resource ids shared by all instances and looked up by the first one built;
	 * autoScrollDurationId 0 means not looked up yet, so if that resource is not found the lookup
	 * repeats for every new view.
	 */
	private static int openToLeftLayoutId, openToRightLayoutId;
	private static int autoScrollDurationId;
	private InfoIconPresenter controller;

	public FSInfoIconView(Context context) {
		this(context, null);
	}

	/**
	 * Default constructor for view.
	 * @param context The context.
	 * @param attrs The xml attributes passed.
	 */
	public FSInfoIconView(Context context, AttributeSet attrs) {
		super(context, attrs);

		// "toLeft" picks the left-opening layout; any other tag, or none (a view made in code),
		// picks the right one.
		boolean openToLeft = "toLeft".equals(this.getTag());

		if(autoScrollDurationId == 0) {
			autoScrollDurationId = getResources().getIdentifier("auto_scroll_icon_duration_milli_sec", "integer", getContext().getPackageName());
			openToLeftLayoutId = getResources().getIdentifier("fsad_info_icon_open_to_left_layout", "layout", context.getPackageName());
			openToRightLayoutId = getResources().getIdentifier("fsad_info_icon_open_to_right_layout", "layout", context.getPackageName());
		}

		// The presenter is made with the chosen side before the matching layout is inflated.
		controller = new InfoIconPresenter(context, this, openToLeft);
		int layoutId = openToLeft ? openToLeftLayoutId : openToRightLayoutId;
		LayoutInflater.from(context).inflate(layoutId, this);
		// The whole icon area takes the click.
		this.setOnClickListener(this);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if(controller != null) {
			controller.sendMessage(2000, this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancelling stops pending 2000 and 2003 messages from running after the view has left the
		// window.
		if(controller.isPending()) controller.cancelAll();
	}

	@Override
	public void computeScroll() {
		controller.animate(this);
	}

	@Override
	public void onClick(View v) {
		// Ignoring clicks mid-animation keeps a toggle from starting while another runs.
		if(controller.isScrolling()) return; // ignored while scrolling
		if(!controller.isShown()) {
			controller.sendMessage(2001, this);
		} else {
			controller.sendMessage(2002, this);
			UrlOpener.open(getContext(), WebConstant.INFO_ICON_URL.getUri());
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean handled = false;

		if(msg.obj instanceof FSInfoIconView) {
			final FSInfoIconView view = (FSInfoIconView) msg.obj;
			handled = true;

			switch (msg.what) {
				case 2000:
					controller.open(view);
					break;

				case 2001:
					controller.toggle(view);
					// Schedules the automatic toggle back.
					controller.sendMessageDelayed(2003, getResources().getInteger(autoScrollDurationId), view);
					break;

				case 2003:
					// Skipped when the icon is no longer shown or is still animating, so it is not
					// toggled a second time; the message is then reported as not handled.
					if(!controller.isShown() || controller.isScrolling()) return false;
					controller.toggle(view);
					break;

				case 2002:
					controller.toggle(view);
					break;

				default:
					handled = false;
					break;
			}
		}

		return handled;
	}
}
