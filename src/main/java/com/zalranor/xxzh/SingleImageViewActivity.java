/*
 * Shows one image from the "url" extra: a missing or 0 "source" decodes it as a local file at
 * once, while any other value downloads it on a worker thread and sets it back on the UI thread.
 */
package com.zalranor.xxzh;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Shows one picture: extras "url" and "source" (0: a file on the phone, 1: the camera's /link/
 * address).
 */
public class SingleImageViewActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.single_image_view);

		final ImageView imageView = (ImageView) findViewById(R.id.imageView);
		final String url = getIntent().getStringExtra("url");

		if (getIntent().getIntExtra("source", 0) == 0) {
			imageView.setImageBitmap(BitmapFactory.decodeFile(url));
			return;
		}

		// Android doesn't allow network reads on the main thread, hence the worker.
		new Thread(new Runnable() {
			public void run() {
				try {
					InputStream in = new URL(url).openStream();
					final Bitmap bitmap = BitmapFactory.decodeStream(in);
					in.close();
					runOnUiThread(new Runnable() {
						public void run() {
							imageView.setImageBitmap(bitmap);
						}
					});
				} catch (IOException e) {
					// On failure the image stays empty and only the stack trace is logged.
					e.printStackTrace();
				}
			}
		}).start();
	}
}
