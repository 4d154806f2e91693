/*
 * Drives PlayActivity under Robolectric. One radio button lists files in the phone's save folder
 * and the other lists the camera's files. The tests cover listing, switching, falling back when
 * the camera is gone, opening pictures and videos, deleting one file or the checked ones in either
 * place, downloading from the camera, and select-all. Files are written as camera frames so that
 * pictures decode.
 */
package com.zalranor.xxzh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

public class PlayActivityTest extends CameraTestBase {
	/**
	 * Camera files are expected at this prefix plus the file name, both to view and to download.
	 */
	static final String LINK = "http://192.168.100.1/link//mnt/rec_folder/";
	ActivityController<PlayActivity> controller;
	PlayActivity activity;
	/**
	 * Ends in a separator, so folder + name is a path.
	 */
	String folder = Utils.getLocalSaveFolder();

	@After
	public void close() {
		controller.pause().destroy();
	}

	void open(String... localFiles) throws Exception {
		for (String name : localFiles)
			Files.write(new File(folder, name).toPath(), camera.frame());
		controller = Robolectric.buildActivity(PlayActivity.class).setup();
		activity = controller.get();
		showing(localFiles);
	}

	/** Waits until the list shows these names, in any order. */
	void showing(String... names) throws Exception {
		// Also requires every row to be laid out, and the empty notice VISIBLE only for zero names
		// and GONE otherwise.
		waitFor(() -> activity.itemsAdapter.getCount() == names.length && activity.list.containsAll(Arrays.asList(names))
				&& ((ListView) activity.findViewById(R.id.listView)).getChildCount() == names.length
				&& activity.findViewById(R.id.textViewEmpty).getVisibility() == (names.length == 0 ? View.VISIBLE : View.GONE));
	}

	void camera(String... names) throws Exception {
		for (String name : names)
			camera.files.put(name, camera.frame());
		// Switching to the camera reloads the list; with no names, the empty notice is expected.
		activity.findViewById(R.id.radioButtonRemote).performClick();
		showing(names);
	}

	View row(String name) {
		// A ListView child index matches the list index only while the first row is on screen,
		// which holds for these short lists.
		return ((ListView) activity.findViewById(R.id.listView)).getChildAt(activity.list.indexOf(name));
	}

	void check(String name) {
		row(name).findViewById(R.id.checkBox).performClick();
	}

	void longPress(String name, int item) {
		row(name).performLongClick();
		// Menu items go by index: the tests use 1 to delete and 2 to download.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void listsPhoneAndCameraFilesOrEmptyNotice() throws Exception {
		open("a.jpg", "b.mp4");
		// With nothing on the camera the remote list is empty, and the file added afterwards
		// appears only after switching away and back.
		camera();
		camera.files.put("IMG_0001.jpg", camera.frame());
		activity.findViewById(R.id.radioButtonLocal).performClick();
		showing("a.jpg", "b.mp4");
		activity.findViewById(R.id.radioButtonRemote).performClick();
		showing("IMG_0001.jpg");
	}

	@Test
	public void quickSwitchListsPhoneFilesOnce() throws Exception {
		open("a.jpg", "b.jpg");
		camera.files.put("IMG_0001.jpg", camera.frame());
		activity.findViewById(R.id.radioButtonRemote).performClick();
		// Switching back at once must not let the camera's late reply mix in or list the phone's
		// files twice; two seconds of looper time are given for that.
		activity.findViewById(R.id.radioButtonLocal).performClick();
		for (int i = 0; i < 4; i++) {
			Thread.sleep(500);
			shadowOf(Looper.getMainLooper()).idle();
		}
		showing("a.jpg", "b.jpg");
		assertEquals(2, activity.list.size());
	}

	@Test
	public void cameraAwayFallsBackToPhoneWithToast() throws Exception {
		open("a.jpg");
		camera.stop();
		activity.findViewById(R.id.radioButtonRemote).performClick();
		waitFor(() -> activity.getString(R.string.please_connect, "XXZH").equals(ShadowToast.getTextOfLatestToast()));
		// Local stays selectable and its list stays shown after the toast.
		assertTrue(activity.findViewById(R.id.radioButtonLocal).isEnabled());
		showing("a.jpg");
	}

	Intent play(String name) {
		row(name).findViewById(R.id.imageButtonPlay).performClick();
		// The intent that the row's play button started, without launching it.
		return shadowOf(activity).getNextStartedActivity();
	}

	void showsPicture(Intent intent) throws Exception {
		assertEquals(SingleImageViewActivity.class.getName(), intent.getComponent().getClassName());
		SingleImageViewActivity viewer = Robolectric.buildActivity(SingleImageViewActivity.class, intent).setup().get();
		ImageView image = viewer.findViewById(R.id.imageView);
		// The viewer may load on a worker thread, so its drawable is awaited.
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
		assertEquals(CameraStandIn.FRAME_WIDTH, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void playShowsPicturesAndSendsVideosToThePlayer() throws Exception {
		open("a.jpg", "b.mp4");
		Intent picture = play("a.jpg");
		// Local pictures go to the viewer as absolute paths.
		assertEquals(folder + "a.jpg", picture.getStringExtra("url"));
		showsPicture(picture);
		Intent video = play("b.mp4");
		assertEquals(Intent.ACTION_VIEW, video.getAction());
		assertEquals("video/mp4", video.getType());
		assertEquals("file://" + folder + "b.mp4", video.getDataString());

		camera("IMG_0001.jpg");
		picture = play("IMG_0001.jpg");
		// Camera pictures go to the viewer as their LINK URL.
		assertEquals(LINK + "IMG_0001.jpg", picture.getStringExtra("url"));
		showsPicture(picture);
	}

	/** Deletes one file from the long-press menu, then the checked one, which keeps its check. */
	void deleteOneThenChecked(boolean remote) throws Exception {
		if (remote)
			camera("A.jpg", "B.jpg", "C.jpg");
		// Used only when checking the phone case.
		File[] files = { new File(folder, "A.jpg"), new File(folder, "B.jpg"), new File(folder, "C.jpg") };
		check("C.jpg");
		// Item 1 opens the delete confirmation, which is accepted with its positive button.
		longPress("A.jpg", 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		showing("B.jpg", "C.jpg");
		assertFalse(remote ? camera.files.containsKey("A.jpg") : files[0].exists());

		activity.findViewById(R.id.imageButtonDelete).performClick();
		showing("B.jpg");
		assertEquals(Arrays.asList("B.jpg"), remote ? Arrays.asList(camera.files.keySet().toArray()) : Arrays.asList(new File(folder).list()));
		// The progress bar counts the checked batch, here a single file.
		assertEquals(1, ((android.widget.ProgressBar) activity.findViewById(R.id.progressBar)).getMax());
	}

	@Test
	public void deletesOnThePhone() throws Exception {
		open("A.jpg", "B.jpg", "C.jpg");
		deleteOneThenChecked(false);
	}

	@Test
	public void deletesOnTheCamera() throws Exception {
		// No phone files, so the remote list starts from an empty local one.
		open();
		deleteOneThenChecked(true);
	}

	/** The host as an app that targets SDK 22 sees it: legacy storage, where any public folder is a destination under external storage. */
	@Implements(DownloadManager.Request.class)
	public static class LegacyStorageRequest extends ShadowDownloadManager.ShadowRequest {
		@RealObject
		DownloadManager.Request request;

		@Implementation
		protected DownloadManager.Request setDestinationInExternalPublicDir(String dirType, String subPath) {
			// Resolves the public folder under external storage, which puts the destination at
			// external storage / dirType / subPath.
			setDestinationFromBase(new File(Environment.getExternalStorageDirectory(), dirType), subPath);
			return request;
		}
	}

	@Test
	@Config(shadows = LegacyStorageRequest.class)
	public void downloadsOneFromTheMenuOrTheCheckedOnes() throws Exception {
		open();
		camera("A.jpg", "B.mp4", "C.jpg");
		longPress("B.mp4", 2);
		check("A.jpg");
		check("C.jpg");
		activity.findViewById(R.id.imageButtonDownload).performClick();
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// One request from the menu, then one per checked row, in that order.
		assertEquals(3, shadowOf(manager).getRequestCount());
		String[] names = { "B.mp4", "A.jpg", "C.jpg" };
		for (int i = 0; i < 3; i++) {
			DownloadManager.Request request = shadowOf(manager).getRequest(i);
			assertEquals(LINK + names[i], shadowOf(request).getUri().toString());
			// Each download lands in the phone's save folder under the same name.
			assertEquals(folder + names[i], shadowOf(request).getDestination().getPath());
		}
	}

	@Test
	public void selectAllChecksEveryRow() throws Exception {
		open("a.jpg", "b.jpg");
		activity.findViewById(R.id.imageButtonSelectAll).performClick();
		waitFor(() -> ((CheckBox) row("a.jpg").findViewById(R.id.checkBox)).isChecked()
				&& ((CheckBox) row("b.jpg").findViewById(R.id.checkBox)).isChecked());
		assertEquals(2, activity.itemsAdapter.numChecked());
		// a later addAll gives every row the adapter holds a checked state, all cleared
		activity.itemsAdapter.addAll(Arrays.asList("c.jpg"));
		assertFalse(activity.itemsAdapter.isChecked(2));
	}
}

