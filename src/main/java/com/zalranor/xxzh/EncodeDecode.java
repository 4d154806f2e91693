/*
 * Builds an MP4 from JPEG files: each path is decoded to a Bitmap in list order and appended by
 * jcodec's SequenceEncoder, whose finish() after the last frame completes the file.
 */
package com.zalranor.xxzh;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.jcodec.api.android.SequenceEncoder;

/**
 * Turns saved JPEG frames into an MP4, through jcodec.
 */
public class EncodeDecode {
	private final ArrayList<String> jpegPaths;
	private final File mp4;

	public EncodeDecode(ArrayList<String> jpegPaths, File mp4) {
		this.jpegPaths = jpegPaths;
		this.mp4 = mp4;
	}

	public void encodeDecodeVideoFromBuffer() throws IOException {
		SequenceEncoder encoder = new SequenceEncoder(mp4);
		for (String path : jpegPaths)
			encoder.encodeImage(Utils.decodeBMPFile(path));
		encoder.finish();
	}
}
