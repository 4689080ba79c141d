/*
 * Wraps a gallery pick with crop extras: doCropImage starts the picker for a result, and after the
 * result arrives the caller reads the cropped JPEG from getTmpFilePath.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

/**
 * Lets the user pick a picture from the gallery and crop it; the cropped picture is written to a
 * fixed temp file that is read back in onActivityResult.
 */
public class ImageCropUtil {

	/** 截图临时文件名 */
	private static final String TMP_FILE_NAME = "crop_tmp.jpg";

	/**
	 * Starts the gallery pick-and-crop screen for a result with the given request code.
	 */
	public void doCropImage(Activity activity, int requestCode) {
		File tmpFile = new File(getTmpFilePath());
		// The folder may not exist yet, and the cropping screen needs it to write the output file.
		tmpFile.getParentFile().mkdirs();

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		// With return-data false the picture is not put into the result Intent. It is only written
		// to the EXTRA_OUTPUT file, which each crop overwrites.
		intent.putExtra("return-data", false);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(tmpFile));
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * Path of the temp file the cropped picture is written to; the same for every instance.
	 */
	public String getTmpFilePath() {
		return HctConstants.DEFAULT_ROOT_PATH + HctConstants.DEFAULT_IMG_STORE_PATH + TMP_FILE_NAME;
	}
}
