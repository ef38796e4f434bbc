/*
 * Finds the largest whole-pixel font size whose text fits within 80% of the view's width and
 * height, applies it, then makes the view visible. setTextWithResize sets the text, marks a resize
 * as pending and invalidates; each following onMeasure runs the size search with the view's
 * current width and height before the normal measuring. The view starts invisible, so text is not
 * shown before a size has been chosen.
 */
package jp.co.cydalor.polymorphicads.view.common;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Custom text view in order to implements auto re-sizing text content.
 */
public class FSAutoFontSizeTextView extends TextView {

	private boolean resizePending;
	/**
	 * A separate Paint used only for measuring, so trying sizes does not change the size the view
	 * draws with.
	 */
	private Paint textPaint;

	public FSAutoFontSizeTextView(Context context) {
		this(context, null);
	}

	public FSAutoFontSizeTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.textPaint = new Paint();
		this.resizePending = false;

		// set initial visibility to INVISIBLE, to prevent abnormal text size displayed
		this.setVisibility(View.INVISIBLE);
	}

	public void setTextWithResize(String text) {
		this.resizePending = true;
		this.setText(text);
		this.invalidate();
	}

	private void resizeText(int layoutWidth, int layoutHeight) {
		// Plain setText calls leave resizePending unchanged, so they do not start a search on
		// their own.
		if(!resizePending) return; // not in resizing.

		// Example: in a 100 by 40 view the loop stops at the first size where the text is at least
		// 80 px wide or its line is at least 32 px tall, and textSize - 1 is the last size that
		// fit both. A 0-wide view never enters the loop and gets size 0.
		float textSize = 1;
		float buffer = 0.8f;
		while(layoutWidth * buffer > measureTextWidth(textSize) && layoutHeight * buffer > measureTextHeight(textSize)) {
			textSize++;
		}
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize - 1);

		// done resizing. change visibility to visible
		this.setVisibility(View.VISIBLE);
	}

	private float measureTextWidth(float textSize) {
		textPaint.setTextSize(textSize);
		return textPaint.measureText(this.getText().toString());
	}

	private float measureTextHeight(float textSize) {
		textPaint.setTextSize(textSize);
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		return fontMetrics.bottom - fontMetrics.top;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		resizeText(getWidth(), getHeight());
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
