package com.zalranor.xxzh;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the stand-in camera for each test and lets the main looper run while the app works. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTestBase {
	CameraStandIn camera;

	@Before
	public void startCamera() throws IOException {
		camera = CameraStandIn.start();
		// Every data source is reported as a 100 ms clip, so MediaPlayer can be prepared under
		// Robolectric.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@After
	public void stopCamera() {
		camera.stop();
	}

	/** Runs the main looper, 50 ms at a time, until the condition holds (15 s at most). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The sleep gives the app's own threads real time, and idleFor runs the main-looper tasks
		// due in those 50 ms. 300 rounds make the 15 s.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// Checked once more, so a timeout fails here with the condition still false.
		assertTrue(condition.getAsBoolean());
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
