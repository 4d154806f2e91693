/*
 * Robolectric tests for small rules the app rests on: reading a value from a camera JSON reply,
 * printing byte counts, making save folders, reading MJPEG frames, clamping drone and widget
 * values, and resending a drone change made mid-request. Two tests bind the http.proxyPort port,
 * one through CameraStandIn and one through a local HttpServer, so each stops its server before it
 * ends.
 */
package com.zalranor.xxzh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

	@Test
	public void replyValuesAreReadOrEmpty() {
		assertEquals("0", Utils.parseRespValue("{\"command\":\"snapshot\",\"value\":\"0\"}", "value"));
		// A missing key and an empty reply both give the empty string, not null.
		assertEquals("", Utils.parseRespValue("{\"command\":\"snapshot\"}", "value"));
		assertEquals("", Utils.parseRespValue("", "value"));
	}

	@Test
	public void byteCountsReadAsHumansDo() {
		// SI divides by 1000 and binary by 1024: 1500 gives 1.5 kB and 1536 gives 1.5 KiB, while
		// 999 stays under one unit and prints as bytes.
		assertEquals("999 B", Utils.humanReadableByteCount(999, true));
		assertEquals("1.5 kB", Utils.humanReadableByteCount(1500, true));
		assertEquals("7.8 GB", Utils.humanReadableByteCount(7800000000L, true));
		assertEquals("1.5 KiB", Utils.humanReadableByteCount(1536, false));
	}

	@Test
	public void saveFoldersAreMadeAndEndInASeparator() {
		String folder = Utils.getLocalSaveFolder();
		assertTrue(folder.endsWith("/XXZH100/Data/") && new File(folder).isDirectory());
		// A named subfolder is the base folder plus the name and a slash, and it is created on
		// disk too.
		assertEquals(folder + "_tmp_/", Utils.getLocalSaveFolder("_tmp_"));
		assertTrue(new File(folder, "_tmp_").isDirectory());
	}

	@Test
	public void mjpegStreamGivesOneFrameAtATimeThenEnds() throws Exception {
		CameraStandIn camera = CameraStandIn.start();
		ByteArrayOutputStream multipart = new ByteArrayOutputStream();
		for (int i = 0; i < 2; i++) {
			multipart.write("--frame\r\nContent-Type: image/jpeg\r\n\r\n".getBytes());
			multipart.write(camera.frame());
			multipart.write("\r\n".getBytes());
		}
		camera.stop();
		MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(multipart.toByteArray()));
		for (int i = 0; i < 2; i++)
			assertEquals(CameraStandIn.FRAME_WIDTH, in.readMjpegFrame().getWidth());
		// A third read must throw EOFException rather than return a frame.
		try {
			in.readMjpegFrame();
			throw new AssertionError("no end of stream");
		} catch (EOFException expected) {
		}
	}

	@Test
	public void dronePartsKeepTheirRanges() {
		DroneControl drone = new DroneControl();
		// Adjustments clamp to ±64 and stick values to 0..255: 100 gives 64, 300 gives 255 and -5
		// gives 0.
		drone.setAdj_left_x(100);
		drone.setAdj_right_y(-100);
		drone.setRightJoystickValue(300, -5);
		assertEquals(64, drone.adj_left_x);
		assertEquals(-64, drone.adj_right_y);
		assertEquals(255, drone.ail);
		assertEquals(0, drone.ele);

		int[] heard = new int[2];
		JoystickView stick = new JoystickView(RuntimeEnvironment.getApplication(), null);
		stick.layout(0, 0, 100, 100);
		stick.setOnJoystickMoveListener((x, y) -> { heard[0] = x; heard[1] = y; }, 100);
		// Letting go reports the centre, 128,128, wherever the touch ends.
		touch(stick, MotionEvent.ACTION_UP, 0, 0);
		assertEquals("128,128", heard[0] + "," + heard[1]);

		VerticalSeekBar bar = new VerticalSeekBar(RuntimeEnvironment.getApplication(), null);
		bar.setMax(100);
		bar.setPadding(10, 0, 10, 0);
		bar.layout(0, 0, 20, 120);
		// On this bar y=10 gives the full 100 and y=85 gives 25, so a move 75 pixels down lowers
		// progress by 75.
		touch(bar, MotionEvent.ACTION_DOWN, 10, 10);
		assertEquals(100, bar.getProgress());
		touch(bar, MotionEvent.ACTION_MOVE, 10, 85);
		assertEquals(25, bar.getProgress());
	}

	@Test
	public void droneSendsAChangeMadeWhileItsCommandIsInFlight() throws Exception {
		DroneControl drone = new DroneControl();
		List<String> sent = new CopyOnWriteArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		server.createContext("/", ex -> {
			sent.add(ex.getRequestURI().getQuery());
			// Changing the stick inside the first request's handler makes the change land while
			// that command is in flight; the second query must still carry ail 200.
			if (sent.size() == 1)
				drone.setRightJoystickValue(200, 128);
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		drone.setFlag(0);
		drone.startSendCommand();
		// Waits at most 40 × 50 ms = 2 s for the second request.
		for (int i = 0; i < 40 && sent.size() < 2; i++)
			Thread.sleep(50);
		drone.stopSendCommand();
		server.stop(0);
		assertTrue(sent.size() > 1 && sent.get(1).contains("value_ail=200&"));
	}

	/**
	 * Dispatches one MotionEvent stamped with the current uptime, so the view's own touch handling
	 * runs.
	 */
	static void touch(android.view.View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}
}
