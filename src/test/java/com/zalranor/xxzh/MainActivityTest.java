/*
 * Drives MainActivity under Robolectric against the camera object from CameraTestBase. Tests
 * preload it with state (recording, refused, rtsp, files) and afterwards inspect clock, flipped,
 * lastKeys and keydowns. Each test connects, acts through real views and polls with waitFor,
 * because the activity's work completes across threads and the main looper. The expectations cover
 * connecting and losing the camera, recording, snapshots on the camera or phone, local MP4
 * recording, flipping, the sliding menu and the drone controls.
 */
package com.zalranor.xxzh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends CameraTestBase {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/**
	 * Connected means a live frame has arrived and the card line has text.
	 */
	void connect() throws InterruptedException {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		waitFor(() -> activity.mjpegView.currentBitmap != null && text(activity, R.id.textView_sdcard).length() > 0);
	}

	@After
	public void pause() {
		// Runs before the base class stops the camera, since JUnit 4 runs a subclass's @After
		// methods first.
		controller.pause().destroy();
	}

	@Test
	public void connectsShowsLiveViewSetsClockReadsCardThenLosesCamera() throws Exception {
		connect();
		assertEquals(activity.getString(R.string.connected), text(activity, R.id.textViewStatus));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.mv).getVisibility());
		assertEquals(CameraStandIn.FRAME_WIDTH, activity.mjpegView.currentBitmap.getWidth());
		// Used and total space are both expected to show the camera's full TOTAL_KB, in SI units.
		String size = Utils.humanReadableByteCount(CameraStandIn.TOTAL_KB * 1024, true);
		waitFor(() -> text(activity, R.id.textView_sdcard).equals(size + " / " + size));
		// The activity is expected to have set the camera clock to today's date on connecting.
		assertTrue(camera.clock.startsWith(new SimpleDateFormat("yyyyMMdd").format(new Date())));

		camera.stop();
		waitFor(() -> text(activity, R.id.textViewStatus).equals(activity.getString(R.string.disconnect)));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.mv).getVisibility());
		// Losing the camera hides the video and leaves the menu shown.
		assertTrue(activity.mShowMenu);
	}

	@Test
	public void pauseDuringTheLogoPollsOnlyAfterResume() throws Exception {
		controller = Robolectric.buildActivity(MainActivity.class).setup().pause();
		activity = controller.get();
		// Three seconds of looper time while paused must not start the device check; it begins
		// only after resume.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(activity.checkDeviceOperation);
		controller.resume();
		waitFor(() -> activity.mjpegView.currentBitmap != null && text(activity, R.id.textView_sdcard).length() > 0);
	}

	boolean buttonShows(int id, int drawable) {
		// Matches the resource the button's drawable was created from.
		return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId() == drawable;
	}

	void click(int id) throws InterruptedException {
		// The click waits up to waitFor's 15 s for the button to become enabled, and fails the
		// test otherwise.
		waitFor(() -> activity.findViewById(id).isEnabled());
		activity.findViewById(id).performClick();
	}

	@Test
	public void recordPicksUpRunningRecordingStopsAndStartsAgain() throws Exception {
		// A recording already running on the camera must show as the stop button and the REC label
		// after connecting.
		camera.recording = true;
		connect();
		waitFor(() -> buttonShows(R.id.button_rec, R.drawable.stop_button)
				&& activity.findViewById(R.id.textViewRec).getVisibility() == View.VISIBLE);

		click(R.id.button_rec);
		waitFor(() -> !camera.recording && buttonShows(R.id.button_rec, R.drawable.record_button)
				&& activity.findViewById(R.id.textViewRec).getVisibility() == View.INVISIBLE);

		click(R.id.button_rec);
		// The status becomes a timer counting from zero, so within the first ten seconds it reads
		// 00:00:0 followed by a digit.
		waitFor(() -> camera.recording && text(activity, R.id.textViewStatus).matches("00:00:0\\d"));
		assertTrue(buttonShows(R.id.button_rec, R.drawable.stop_button));
	}

	@Test
	public void refusedRecordShowsError() throws Exception {
		connect();
		// A refused start leaves the status at the error text and the camera not recording.
		camera.refused.add("start_record_pipe");
		click(R.id.button_rec);
		waitFor(() -> text(activity, R.id.textViewStatus).equals(activity.getString(R.string.error)));
		assertFalse(camera.recording);
	}

	@Test
	public void snapshotOnCameraFlashesAndToastsOrShowsRefusal() throws Exception {
		connect();
		camera.refused.add("snapshot");
		click(R.id.button_snapshot);
		waitFor(() -> text(activity, R.id.textViewStatus).equals(activity.getString(R.string.error)));
		// The refused snapshot stores no file on the camera.
		assertTrue(camera.files.isEmpty());

		camera.refused.clear();
		click(R.id.button_snapshot);
		// One looper pass is enough to show the flash image, which hides again once the toast has
		// appeared.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.imageViewSnapshot).getVisibility());
		waitFor(() -> activity.getString(R.string.snapshot_done).equals(ShadowToast.getTextOfLatestToast())
				&& activity.findViewById(R.id.imageViewSnapshot).getVisibility() == View.INVISIBLE);
		assertTrue(camera.files.containsKey("IMG_0001.jpg"));
	}

	@Test
	public void localSnapshotSavesTheFrame() throws Exception {
		// With local_snapshot at "1", the current frame is saved as a JPEG in the phone's save
		// folder.
		Utils.setPrefString(org.robolectric.RuntimeEnvironment.getApplication(), "local_snapshot", "1");
		connect();
		click(R.id.button_snapshot);
		File folder = new File(Utils.getLocalSaveFolder());
		waitFor(() -> folder.list().length == 1);
		String name = folder.list()[0];
		assertTrue(name.matches("snapshot_\\d{8}_\\d{6}\\.jpg"));
		Bitmap saved = BitmapFactory.decodeFile(new File(folder, name).getPath());
		assertEquals(CameraStandIn.FRAME_HEIGHT, saved.getHeight());
	}

	@Test
	public void vgaCameraForcesLocalRecordingIntoMp4() throws Exception {
		camera.rtsp = "VGA_MJ";
		connect();
		// A camera reporting VGA_MJ must switch local_rec to "1" on connect.
		assertEquals("1", Utils.getPrefString(activity, "local_rec"));
		click(R.id.button_rec);
		waitFor(() -> camera.recording);
		File tmp = new File(Utils.getLocalSaveFolder(), "_tmp_");
		// Recording collects frames as files in the _tmp_ subfolder, and at least ten are awaited
		// before stopping.
		waitFor(() -> tmp.list() != null && tmp.list().length >= 10);
		click(R.id.button_rec);
		File folder = new File(Utils.getLocalSaveFolder());
		// Stopping turns those frames into one MP4, deletes _tmp_ and hides the loading notice.
		waitFor(() -> !tmp.exists() && folder.list().length == 1
				&& activity.findViewById(R.id.textViewLoading).getVisibility() == View.INVISIBLE);
		String name = folder.list()[0];
		assertTrue(name.matches("rec_\\d{8}_\\d{6}\\.mp4"));
		byte[] mp4 = Files.readAllBytes(new File(folder, name).toPath());
		// Bytes 4..7 of an MP4 hold its ftyp box type, and avc1 marks H.264 video.
		assertEquals("ftyp", new String(mp4, 4, 4, "US-ASCII"));
		assertTrue(new String(mp4, "ISO-8859-1").contains("avc1"));
	}

	@Test
	public void reverseFlipsTheCamera() throws Exception {
		connect();
		click(R.id.button_reverse);
		waitFor(() -> camera.flipped);
	}

	@Test
	public void touchingTheVideoHidesAndShowsTheMenu() throws Exception {
		connect();
		View panel = activity.findViewById(R.id.menu_panel);
		touch(activity.findViewById(R.id.mv), MotionEvent.ACTION_DOWN, 10, 10);
		// The first touch slides the menu panel out by its full width, and the second brings it
		// back.
		waitFor(() -> panel.getTranslationX() == panel.getWidth() && panel.getWidth() > 0);
		touch(activity.findViewById(R.id.mv), MotionEvent.ACTION_DOWN, 10, 10);
		waitFor(() -> panel.getTranslationX() == 0);
	}

	static void touch(View view, int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	@Test
	public void droneSendsJoystickTrimAndButtonUntilHidden() throws Exception {
		connect();
		click(R.id.button_drone);
		waitFor(() -> activity.findViewById(R.id.dronePanel).getVisibility() == View.VISIBLE
				&& activity.findViewById(R.id.droneButtons).getVisibility() == View.VISIBLE);
		View stick = activity.findViewById(R.id.rightJoystickView);
		touch(stick, MotionEvent.ACTION_DOWN, stick.getWidth() / 4f, stick.getHeight() * 3 / 4f);
		((ViewGroup) ((ViewGroup) stick.getParent()).getChildAt(1)).getChildAt(2).performClick();
		((ViewGroup) activity.findViewById(R.id.droneButtons)).getChildAt(2).performClick();
		// ail: a quarter across (64) plus the right trim's +2; ele: three quarters down (191)
		waitFor(() -> "66".equals(camera.lastKeys.get("value_ail")) && "191".equals(camera.lastKeys.get("value_ele"))
				&& "8".equals(camera.lastKeys.get("value_flag")));
		// The keys the touched stick doesn't drive stay at 128.
		assertEquals("128", camera.lastKeys.get("value_thr"));
		assertEquals("128", camera.lastKeys.get("value_rudd"));
		// full right plus the trim's +2 is sent as 255
		touch(stick, MotionEvent.ACTION_MOVE, stick.getWidth(), 0);
		waitFor(() -> "255".equals(camera.lastKeys.get("value_ail")) && "0".equals(camera.lastKeys.get("value_ele")));

		// Release returns the stick to 128, and the +2 trim makes value_ail 130.
		touch(stick, MotionEvent.ACTION_UP, 0, 0);
		waitFor(() -> "130".equals(camera.lastKeys.get("value_ail")));
		click(R.id.button_drone);
		waitFor(() -> activity.findViewById(R.id.dronePanel).getVisibility() == View.INVISIBLE);
		// After the panel hides, sending must stop: a drone button click within 400 ms adds no
		// keydown.
		Thread.sleep(300);
		int sent = camera.keydowns;
		((ViewGroup) activity.findViewById(R.id.droneButtons)).getChildAt(0).performClick();
		Thread.sleep(400);
		assertEquals(sent, camera.keydowns);
	}
}
