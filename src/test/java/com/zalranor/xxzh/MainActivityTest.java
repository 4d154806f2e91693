package com.zalranor.xxzh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MainActivityTest extends CameraTestBase {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	void connect() throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> text(activity, R.id.textViewStatus).equals(activity.getString(R.string.connected))
				&& activity.mjpegView.currentBitmap != null);
	}

	@After
	public void pause() {
		controller.pause().destroy();
	}

	@Test
	public void connectsShowsLiveViewSetsClockReadsCardThenLosesCamera() throws Exception {
		connect();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mv).getVisibility());
		assertEquals(CameraStandIn.FRAME_WIDTH, activity.mjpegView.currentBitmap.getWidth());
		String size = Utils.humanReadableByteCount(CameraStandIn.TOTAL_KB * 1024, true);
		waitFor(() -> text(activity, R.id.textView_sdcard).equals(size + " / " + size));
		assertTrue(camera.clock.startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date())));

		camera.stop();
		waitFor(() -> text(activity, R.id.textViewStatus).equals(activity.getString(R.string.disconnect)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.mv).getVisibility());
		assertTrue(activity.mShowMenu);
	}
}
