package com.zalranor.xxzh;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The camera's multipart MJPEG reply, handed out one JPEG frame at a time.
 */
public class MjpegInputStream extends DataInputStream {

	public MjpegInputStream(InputStream in) {
		// read() is called once per byte, so a large buffer keeps most calls off the socket.
		super(new BufferedInputStream(in, 64 * 1024));
	}

	/**
	 * Opens the stream through java.net.URL; null when the camera doesn't serve it.
	 */
	public static MjpegInputStream readNew(String url) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			return new MjpegInputStream(conn.getInputStream());
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * The next frame: the bytes from a JPEG start marker (FF D8) to its end marker (FF D9), decoded.
	 * Throws EOFException when the stream ends.
	 */
	public Bitmap readMjpegFrame() throws IOException {
		// Skips the part headers and boundary lines up to and including FF D8. Those two bytes are
		// consumed, not kept.
		readUntil(0xD8, null);
		ByteArrayOutputStream frame = new ByteArrayOutputStream();
		// The start marker was read without being kept, so it is written back before the body.
		frame.write(0xFF);
		frame.write(0xD8);
		readUntil(0xD9, frame);
		byte[] data = frame.toByteArray();
		// Bytes that don't decode give null rather than an exception. MjpegView skips such frames.
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Reads until an FF byte followed by the marker. With keep, every byte read is copied, the
	 * marker included. prev starts at 0, so a marker byte can't match as the first byte read.
	 */
	private void readUntil(int marker, ByteArrayOutputStream keep) throws IOException {
		for (int prev = 0, b; ; prev = b) {
			b = read();
			if (b < 0)
				throw new EOFException();
			if (keep != null)
				keep.write(b);
			if (prev == 0xFF && b == marker)
				return;
		}
	}
}
