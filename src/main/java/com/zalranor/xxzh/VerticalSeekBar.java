package com.zalranor.xxzh;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright: the top is its max, the bottom 0.
 */
public class VerticalSeekBar extends SeekBar {

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Width and height are swapped, so the base SeekBar lays its track along the view's
		// height.
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measured as a horizontal bar with the specs swapped, then the result is swapped back to
		// stand upright.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		// After turning -90 degrees, shifting by the height brings the horizontal drawing back
		// into view, with the bar's start at the bottom.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// the thumb is placed for the rotated size again
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled bar lets the touch pass on to its parent.
		if (!isEnabled())
			return false;
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
		case MotionEvent.ACTION_UP:
			// Upright, the bar's left and right padding lie at the bottom and the top: the
			// track runs between them, as SeekBar maps a touch across.
			int track = Math.max(1, getHeight() - getPaddingLeft() - getPaddingRight());
			// The distance from the bottom padding, scaled to max. At height 200, padding 10 each
			// side, max 100 and y 55: 100 * (200 - 10 - 55) / 180 = 75. Touches beyond the track
			// fall outside 0..max, and setProgress clamps them.
			setProgress((int) (getMax() * (getHeight() - getPaddingLeft() - event.getY()) / track));
			break;
		}
		return true;
	}
}
