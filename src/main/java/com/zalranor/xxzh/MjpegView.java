/*
 * Reads frames from an MjpegInputStream on a background thread and paints each onto the
 * SurfaceView, optionally with a running frame rate. The volatile thread field is the stop signal:
 * the loop runs only while it still names the running thread, so stopPlayback or a later setSource
 * ends it after the frame being read. Surface callbacks gate drawing, and frames that arrive
 * without a surface are still kept in currentBitmap.
 */
package com.zalranor.xxzh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Shows the frames of an MjpegInputStream on its own thread.
 */
public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Any other display mode draws the frame at its own pixel size from the top-left corner.
	 */
	public static final int SIZE_FULLSCREEN = 8;

	/** The last frame shown. */
	public Bitmap currentBitmap;

	private volatile Thread thread;
	private boolean surfaceReady;
	private boolean showFps;
	private int displayMode = SIZE_FULLSCREEN;
	private final Paint paint = new Paint();

	public MjpegView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public void init(Context context) {
		getHolder().addCallback(this);
		setFocusable(true);
		paint.setColor(Color.WHITE);
		paint.setTextSize(24);
	}

	public void setSource(final MjpegInputStream source) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				play(source);
			}
		});
		thread = t;
		t.start();
	}

	public void setDisplayMode(int mode) {
		displayMode = mode;
	}

	public void showFps(boolean show) {
		showFps = show;
	}

	public void stopPlayback() {
		thread = null;
	}

	private void play(MjpegInputStream in) {
		// The shown rate is the average since playback began: 50 frames after 2500 ms give 50 *
		// 1000 / 2500 = 20, and max(1, …) avoids dividing by zero when the first frame arrives in
		// the same millisecond.
		long start = System.currentTimeMillis();
		int frames = 0;
		try {
			while (thread == Thread.currentThread()) {
				Bitmap bitmap = in.readMjpegFrame();
				// A frame that BitmapFactory can't decode is skipped and not counted.
				if (bitmap == null)
					continue;
				currentBitmap = bitmap;
				frames++;
				draw(bitmap, frames * 1000L / Math.max(1, System.currentTimeMillis() - start));
			}
		} catch (IOException e) {
			// the stream ended or broke: playback stops
		}
		// Reached both when stopped and when reading fails, so the stream is closed either way.
		try {
			in.close();
		} catch (IOException e) {
		}
	}

	private void draw(Bitmap bitmap, long fps) {
		if (!surfaceReady)
			return;
		SurfaceHolder holder = getHolder();
		Canvas canvas = holder.lockCanvas();
		// lockCanvas gives null while the surface isn't available, and the frame is then dropped.
		if (canvas == null)
			return;
		Rect dest = displayMode == SIZE_FULLSCREEN ? new Rect(0, 0, getWidth(), getHeight())
				: new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawColor(Color.BLACK);
		canvas.drawBitmap(bitmap, null, dest, null);
		if (showFps)
			canvas.drawText(fps + " fps", 10, 30, paint);
		holder.unlockCanvasAndPost(canvas);
	}

	public void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = true;
	}

	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = false;
	}
}
