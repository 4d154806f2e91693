/*
 * Static helpers shared by the app: a blocking HTTP GET that turns every failure into an empty
 * string, which findWifiCam uses as its reachability test, and parsing of the camera's JSON
 * replies. Also string settings in the private "settings" preferences, and folders under external
 * storage returned with a trailing separator so callers append file names directly. The rest are
 * file, bitmap and formatting helpers.
 */
package com.zalranor.xxzh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	/**
	 * The reply's body, or "" when the camera can't be reached or answers with an error status.
	 */
	public static String GET(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(3000);
			conn.setReadTimeout(5000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return "";
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// read returns -1 at end of stream, which ends the loop.
			for (int n; (n = in.read(buf)) > 0; )
				out.write(buf, 0, n);
			in.close();
			return out.toString("UTF-8");
		} catch (IOException e) {
			return "";
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public static String getPrefString(Context context, String key) {
		// An unset key reads as "", the same as a key stored empty.
		return context.getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setPrefString(Context context, String key, String value) {
		// commit writes to disk before returning.
		context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/**
	 * Whether the camera answers on its Wi-Fi.
	 */
	public static boolean findWifiCam() {
		return GET("http://" + Constants.DEVICE_IP + "/SkyEye/DeviceName.ncgi").length() > 0;
	}

	/**
	 * The key's value in a server.command reply, such as {"command":"snapshot","value":"0"}; "" when
	 * it has none.
	 */
	public static String parseRespValue(String reply, String key) {
		try {
			return new JSONObject(reply).optString(key, "");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * External storage + LOCAL_DATA_FOLDER, made if missing and ending in a separator; null when it
	 * can't be made.
	 */
	public static String getLocalSaveFolder() {
		return makeFolder(new File(Environment.getExternalStorageDirectory(), Constants.LOCAL_DATA_FOLDER));
	}

	public static String getLocalSaveFolder(String name) {
		String folder = getLocalSaveFolder();
		// The subfolder is made only inside the main one; if that can't be made, null is passed
		// on.
		return folder == null ? null : makeFolder(new File(folder, name));
	}

	private static String makeFolder(File dir) {
		// An existing folder is kept, and mkdirs also makes missing parents.
		if (!dir.isDirectory() && !dir.mkdirs())
			return null;
		return dir.getAbsolutePath() + File.separator;
	}

	public static String getDayTimeString() {
		// Locale.US keeps ASCII digits whatever the phone's language, giving 8 digits, an
		// underscore and 6 digits.
		return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
	}

	public static void saveBitmap(Bitmap bitmap, String path) {
		if (bitmap == null)
			return;
		try {
			FileOutputStream out = new FileOutputStream(path);
			// JPEG at quality 90; a null bitmap is ignored and write errors are only logged.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static Bitmap decodeBMPFile(String path) {
		return BitmapFactory.decodeFile(path);
	}

	public static boolean deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.isDirectory())
					deleteDirectory(f);
				else
					f.delete();
			}
		}
		// Files that failed to delete leave the folder non-empty, so this then returns false.
		return dir.delete();
	}

	/**
	 * For example 1234567890 bytes give "1.2 GB" (si) or "1.1 GiB".
	 */
	public static String humanReadableByteCount(long bytes, boolean si) {
		int unit = si ? 1000 : 1024;
		if (bytes < unit)
			return bytes + " B";
		// exp picks the unit: for 1536 bytes in binary, log(1536)/log(1024) ≈ 1.06 gives exp 1,
		// prefix "Ki" and "1.5 KiB".
		int exp = (int) (Math.log(bytes) / Math.log(unit));
		String prefix = (si ? "kMGTPE" : "KMGTPE").charAt(exp - 1) + (si ? "" : "i");
		return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(unit, exp), prefix);
	}

	public static int numberBetween(int value, int min, int max) {
		// Clamps value into [min, max]: (300, 0, 255) gives 255 and (-4, 0, 255) gives 0.
		return Math.max(min, Math.min(max, value));
	}
}
