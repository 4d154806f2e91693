package com.zalranor.xxzh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsActivityTest extends CameraTestBase {
	ActivityController<SettingsActivity> controller;
	SettingsActivity activity;

	/** Opens the screen and waits until what it read from the camera and the settings shows. */
	void open() throws Exception {
		// The previous screen is torn down first, so reopening reads the settings and the camera
		// afresh.
		if (controller != null)
			controller.pause().destroy();
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = controller.get();
		// A filled password field shows the reads have come back; the pause and the looper idle
		// then run whatever was posted to the main thread meanwhile.
		waitFor(() -> text(activity, R.id.textViewPassword).length() > 0);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void close() {
		controller.pause().destroy();
	}

	boolean checked(int id) {
		return ((CompoundButton) activity.findViewById(id)).isChecked();
	}

	@Test
	public void togglesAndResolutionAreSavedAndShownAgain() throws Exception {
		open();
		// One click on each saves local_snapshot and local_rec as 1 and resolution as vga; the
		// reopened screen must show all three on.
		activity.findViewById(R.id.toggleButton).performClick();
		activity.findViewById(R.id.toggleButton2).performClick();
		activity.findViewById(R.id.switchResolution).performClick();
		assertEquals("1", Utils.getPrefString(activity, "local_snapshot"));
		assertEquals("1", Utils.getPrefString(activity, "local_rec"));
		assertEquals("vga", Utils.getPrefString(activity, "resolution"));
		open();
		assertTrue(checked(R.id.toggleButton) && checked(R.id.toggleButton2) && checked(R.id.switchResolution));
	}

	void edit(int button, String value) {
		activity.findViewById(button).performClick();
		// The latest dialog's custom view must be the EditText that takes the new value.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(value);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void cameraNameAndPasswordShownAndChangedOrSavedCopy() throws Exception {
		open();
		assertEquals("AirCraft-01", text(activity, R.id.textViewCameraName));
		assertEquals("87654321", text(activity, R.id.textViewPassword));
		edit(R.id.imageButtonEditName, "Kite & Co");
		edit(R.id.imageButtonEditPassword, "secret99");
		waitFor(() -> text(activity, R.id.textViewCameraName).equals("Kite & Co")
				&& text(activity, R.id.textViewPassword).equals("secret99"));
		assertEquals("Kite & Co", camera.ssid);
		assertEquals("secret99", camera.key);

		// With param.cgi refused the camera read fails, yet the name still shows, so it comes from
		// the saved copy; blanking that copy leaves the defaults AirCraft and 12345678.
		camera.refused.add("/SkyEye/param.cgi");
		open();
		assertEquals("Kite & Co", text(activity, R.id.textViewCameraName));
		Utils.setPrefString(activity, "camera_name", "");
		Utils.setPrefString(activity, "camera_password", "");
		open();
		assertEquals("AirCraft", text(activity, R.id.textViewCameraName));
		assertEquals("12345678", text(activity, R.id.textViewPassword));
	}

	@Test
	public void versionShowsAppAndFirmware() throws Exception {
		open();
		assertEquals("1.0 / Firmware 2.1.0", text(activity, R.id.textViewVersion));
	}

	void format() {
		activity.findViewById(R.id.buttonFormat).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void formatEmptiesTheCardOrFails() throws Exception {
		// A 10-byte file makes the card non-empty, so a successful format is seen to clear it.
		camera.files.put("a.jpg", new byte[10]);
		open();
		format();
		waitFor(() -> activity.getString(R.string.format_ok).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(camera.files.isEmpty());
		// A refused format gets status 500 and must show the failure toast.
		camera.refused.add("/SkyEye/FormatExtStorage.ncgi");
		format();
		waitFor(() -> activity.getString(R.string.format_failed).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void vgaCameraForcesLocalCaptureAndDisablesFormat() throws Exception {
		// An RTSP value of VGA_MJ forces both capture toggles on and locked and disables Format,
		// and a rename must not enable it again.
		camera.rtsp = "VGA_MJ";
		open();
		assertTrue(checked(R.id.toggleButton) && checked(R.id.toggleButton2));
		assertFalse(activity.findViewById(R.id.toggleButton).isEnabled());
		assertFalse(activity.findViewById(R.id.toggleButton2).isEnabled());
		assertFalse(activity.findViewById(R.id.buttonFormat).isEnabled());
		edit(R.id.imageButtonEditName, "Kite");
		waitFor(() -> text(activity, R.id.textViewCameraName).equals("Kite"));
		assertFalse(activity.findViewById(R.id.buttonFormat).isEnabled());

		// With the camera stopped, a fresh screen must still leave Format disabled.
		camera.stop();
		controller.pause().destroy();
		controller = Robolectric.buildActivity(SettingsActivity.class).setup();
		activity = controller.get();
		waitFor(() -> !activity.findViewById(R.id.buttonFormat).isEnabled());
	}
}
