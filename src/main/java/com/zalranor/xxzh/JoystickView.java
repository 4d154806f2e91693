/*
 * Draws a round pad with a knob that follows the finger, and reports the knob's place to one
 * listener as two values on the 0..255 scale. A touch-down starts a self-reposting Runnable on the
 * view's handler that samples the current knob coordinates every repeatInterval ms, so a finger
 * held still keeps reporting, while moves only update those coordinates. Release or cancel stops
 * the repeats and sends the centre once.
 */
package com.zalranor.xxzh;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A pad with a knob. The knob's place is told as x and y on 0..255 across and down the pad, 128 at
 * the centre, every repeatInterval ms while it is held; let go, it returns to the centre.
 */
public class JoystickView extends View {

	public interface OnJoystickMoveListener {
		void onValueChanged(int x, int y);
	}

	private OnJoystickMoveListener listener;
	private long repeatInterval;
	/**
	 * -1 marks no touch, and onDraw then puts the knob at the centre.
	 */
	private float knobX = -1, knobY = -1;
	private final Paint padPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final Runnable repeater = new Runnable() {
		public void run() {
			tell(value(knobX, getWidth()), value(knobY, getHeight()));
			postDelayed(this, repeatInterval);
		}
	};

	public JoystickView(Context context, AttributeSet attrs) {
		super(context, attrs);
		padPaint.setColor(0x80404040);
		knobPaint.setColor(Color.rgb(0, 160, 230));
	}

	public void setOnJoystickMoveListener(OnJoystickMoveListener listener, long repeatInterval) {
		this.listener = listener;
		this.repeatInterval = repeatInterval;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Clamped to the view, so a finger dragged past the right edge still reports the
			// maximum.
			knobX = Utils.numberBetween((int) event.getX(), 0, getWidth());
			knobY = Utils.numberBetween((int) event.getY(), 0, getHeight());
			if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
				// Removing first keeps a second touch-down from starting a second chain that would
				// double the report rate.
				removeCallbacks(repeater);
				post(repeater);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(repeater);
			// The centre is sent once here, so the listener ends centred even when the release
			// falls between repeats.
			knobX = knobY = -1;
			tell(DroneControl.MID_VALUE, DroneControl.MID_VALUE);
			break;
		}
		invalidate();
		return true;
	}

	/**
	 * A zero size before layout gives the centre instead of dividing by zero; on a 400-wide pad a
	 * touch at 100 gives round(100 * 255 / 400) = 64.
	 */
	private static int value(float place, int size) {
		return size == 0 ? DroneControl.MID_VALUE : Math.round(place * DroneControl.MAX_VALUE / size);
	}

	private void tell(int x, int y) {
		if (listener != null)
			listener.onValueChanged(x, y);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float r = Math.min(cx, cy);
		canvas.drawCircle(cx, cy, r, padPaint);
		canvas.drawCircle(knobX < 0 ? cx : knobX, knobY < 0 ? cy : knobY, r / 3, knobPaint);
	}
}
