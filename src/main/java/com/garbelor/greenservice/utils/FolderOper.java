/*
 * Thin wrappers over Environment for the external storage root.
 */
package com.garbelor.greenservice.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * External storage checks and folder creation for the image cache.
 */
public class FolderOper {

	/**
	 * Whether external storage is mounted and writable.
	 */
	public static boolean isExistSdcard(Context context) {
		// Only MEDIA_MOUNTED counts; a read-only mount reports a different state and gives false.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Creates the folder relDir (for example "/hct/gree/sales_service/cache/") under the external
	 * storage root.
	 */
	public static void createSDCardDir(String relDir) {
		// relDir is appended as it stands, so it must begin with a separator; mkdirs also creates
		// any missing parents.
		File dir = new File(Environment.getExternalStorageDirectory().getPath() + relDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}
}
