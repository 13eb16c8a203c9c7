package com.rennedor.config;

import android.os.Environment;

import java.io.File;

/**
 * Roots of the storage volumes PathConfig writes under: the built-in one and, when present, a
 * removable one.
 */
public class SdCardUtils {

	public static String getFirstExternPath() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * The first mounted directory of SECONDARY_STORAGE that is not the built-in volume, or null
	 * when there is no second volume.
	 */
	public static String getSecondExternPath() {
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (secondary == null) {
			return null;
		}
		for (String path : secondary.split(":")) {
			File dir = new File(path);
			if (dir.isDirectory() && !path.equals(getFirstExternPath())) {
				return dir.getAbsolutePath();
			}
		}
		return null;
	}
}
