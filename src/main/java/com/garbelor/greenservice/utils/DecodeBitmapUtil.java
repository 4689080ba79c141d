/*
 * Reads a picture file in two passes. A bounds-only decode gives the size, then a power-of-two
 * sample factor is chosen so the decoded bitmap's longer side stays within a limit. The barcode
 * path uses a larger limit and then turns portrait results to landscape.
 */
package com.garbelor.greenservice.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

/**
 * Decodes picture files scaled down to a bounded size, so large photos do not exhaust memory.
 */
public class DecodeBitmapUtil {

	/** 列表、缓存图片解码后的最大边长 */
	private static final int MAX_SIDE = 1024;
	/** 条码图片解码后的最大边长 */
	private static final int MAX_BARCODE_SIDE = 1280;

	/**
	 * Decodes the file, sampled down until its longer side is at most 1024 pixels. Returns null
	 * when the file is not a picture.
	 */
	public Bitmap decodeBitmap(String path) {
		return decodeSampled(path, MAX_SIDE);
	}

	/**
	 * Decodes a picture for 1-D barcode reading: sampled down, and turned a quarter clockwise when
	 * it is taller than wide, so the bars run across the width.
	 */
	public Bitmap getHorizontalBitmap(String path) {
		Bitmap bitmap = decodeSampled(path, MAX_BARCODE_SIDE);
		if (bitmap != null && bitmap.getHeight() > bitmap.getWidth()) {
			Matrix matrix = new Matrix();
			matrix.postRotate(90);
			// For example, a 3000x4000 photo samples by 4 to 750x1000, and turning it gives
			// 1000x750. The unrotated bitmap is recycled because only the new one is returned.
			Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
					bitmap.getHeight(), matrix, true);
			bitmap.recycle();
			bitmap = rotated;
		}
		return bitmap;
	}

	private Bitmap decodeSampled(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, no pixels are allocated; only outWidth and outHeight are
		// filled in.
		BitmapFactory.decodeFile(path, options);
		// inSampleSize doubles until the longer side fits, e.g. 4000x3000 with 1024 gives 4.
		int inSampleSize = 1;
		int longSide = Math.max(options.outWidth, options.outHeight);
		while (longSide / inSampleSize > maxSide) {
			inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		return BitmapFactory.decodeFile(path, options);
	}
}
