package io.qualetor.tlotgcamera.utils;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * File and bitmap helpers of the accessory camera screen.
 */
public class UtilTools {

	/** Local time to the millisecond, e.g. "2024-05-01-12:30:05:123"; callers swap ':' for '_' in file names. */
	public static String getMsecTimeFromLong(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss:SSS", Locale.US).format(new Date(millis));
	}

	/** Creates the empty file (its folder must exist); true when the file is there afterwards. */
	public static boolean createFileInfSdcard(String path) {
		File file = new File(path);
		try {
			return file.createNewFile() || file.isFile();
		} catch (IOException e) {
			return false;
		}
	}

	/** Writes the bitmap to path as a JPEG; true on success. */
	public static boolean bytesToImageBitmap(Bitmap bitmap, String path) {
		try (FileOutputStream out = new FileOutputStream(path)) {
			return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		} catch (IOException e) {
			return false;
		}
	}

	/** The bitmap turned by degrees (a new bitmap; the source is left as it is). */
	public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}
}
