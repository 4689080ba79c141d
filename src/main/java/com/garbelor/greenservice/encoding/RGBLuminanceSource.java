/*
 * Turns a Bitmap into the grey image, one byte per pixel, that ZXing's binarizers read. All
 * conversion happens once in the constructor. getRow and getMatrix then only hand out one row or
 * the whole array, stored row by row, width × height bytes.
 */
package com.garbelor.greenservice.encoding;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * ZXing luminance source over a Bitmap's pixels, so a picture from the gallery can be decoded
 * like a camera frame.
 */
public class RGBLuminanceSource extends LuminanceSource {

	/** 每个像素的灰度值，逐行存放 */
	private final byte[] luminances;

	public RGBLuminanceSource(Bitmap bitmap) {
		super(bitmap.getWidth(), bitmap.getHeight());
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int[] pixels = new int[width * height];
		// The stride equals the width, so pixel (x, y) lands at index y * width + x, which is the
		// layout getRow relies on.
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		luminances = new byte[width * height];
		for (int i = 0; i < pixels.length; i++) {
			int pixel = pixels[i];
			// The alpha in the top byte is dropped. For example, 0xFF204060 gives r=32, g=64,
			// b=96, so the luminance is (32+64+64+96)>>2 = 64.
			int r = (pixel >> 16) & 0xff;
			int g = (pixel >> 8) & 0xff;
			int b = pixel & 0xff;
			// Green counts twice, as the eye is most sensitive to it: (R + 2G + B) / 4.
			luminances[i] = (byte) ((r + g + g + b) >> 2);
		}
	}

	@Override
	public byte[] getRow(int y, byte[] row) {
		int width = getWidth();
		if (row == null || row.length < width) {
			row = new byte[width];
		}
		// Copies row y starting at y * width. A caller's buffer that is longer than width keeps
		// its extra bytes untouched.
		System.arraycopy(luminances, y * width, row, 0, width);
		return row;
	}

	@Override
	public byte[] getMatrix() {
		// Returns the backing array itself rather than a copy. Its length is exactly width *
		// height.
		return luminances;
	}
}
