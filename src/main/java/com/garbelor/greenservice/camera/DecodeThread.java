/*
 * Runs a looper on its own thread and decodes the camera frames posted to it with one ZXing
 * MultiFormatReader. Each frame is tried first as captured and then turned a quarter. Callers
 * start the thread, take its handler from getHandler, which blocks until run has created it, and
 * then post frames to that handler. Each frame gets exactly one reply on resultHandler. The reader
 * is shared by every frame, so decoding happens only on this thread, one frame at a time.
 */
package com.garbelor.greenservice.camera;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.garbelor.greenservice.sales.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;

/**
 * Background thread with its own looper that decodes camera preview frames for the capture
 * screen. It takes R.id.decode messages (obj = the frame, arg1/arg2 = preview width/height) and
 * R.id.quit, and answers the screen's handler with R.id.decode_succeeded (obj = the text) or
 * R.id.decode_failed.
 */
public final class DecodeThread extends Thread {
	private final Handler resultHandler;
	private final MultiFormatReader reader = new MultiFormatReader();
	/**
	 * Released once by run, after handler is assigned, which also makes that write visible to any
	 * thread returning from await.
	 */
	private final CountDownLatch handlerReady = new CountDownLatch(1);
	private Handler handler;

	public DecodeThread(Handler resultHandler) {
		this.resultHandler = resultHandler;
		// The character set hint tells the reader how to turn byte-encoded barcode content into
		// text.
		Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>();
		hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
		reader.setHints(hints);
	}

	/**
	 * The handler of this thread's looper; waits until the thread has created it.
	 */
	public Handler getHandler() {
		try {
			handlerReady.await();
		} catch (InterruptedException e) {
			// The interrupt flag is restored and handler is returned as it stands, which is null
			// if run has not created it yet.
			Thread.currentThread().interrupt();
		}
		return handler;
	}

	@Override
	public void run() {
		// This must come before the Handler is made: the no-argument Handler constructor binds to
		// the current thread's looper and throws if there is none.
		Looper.prepare();
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == R.id.decode) {
					decode((byte[]) msg.obj, msg.arg1, msg.arg2);
				} else if (msg.what == R.id.quit) {
					// Ends loop() in run, so run returns and the thread finishes; messages still
					// queued are not handled.
					Looper.myLooper().quit();
				}
			}
		};
		handlerReady.countDown();
		Looper.loop();
	}

	/**
	 * Decodes the luminance plane of one frame as it comes from the camera and, if nothing is
	 * found, turned a quarter, so a barcode held across or along the sensor is read either way.
	 */
	private void decode(byte[] data, int width, int height) {
		LuminanceSource source = new YuvLuminanceSource(data, width, height);
		Result result = decode(source);
		if (result == null) {
			// Only reached when the upright pass found nothing; if both passes fail there is still
			// exactly one decode_failed reply.
			result = decode(source.rotateCounterClockwise());
		}
		if (result != null) {
			Message.obtain(resultHandler, R.id.decode_succeeded, result.getText()).sendToTarget();
		} else {
			Message.obtain(resultHandler, R.id.decode_failed).sendToTarget();
		}
	}

	private Result decode(LuminanceSource source) {
		try {
			// decodeWithState keeps the hints set in the constructor instead of clearing them as a
			// plain decode call would.
			return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (ReaderException e) {
			return null;
		} finally {
			// Runs after success and failure alike, clearing reader state before the rotated pass
			// or the next frame.
			reader.reset();
		}
	}

	/**
	 * The luminance (Y) plane of a YUV preview frame (NV21 and the other camera formats start with
	 * it: one byte per pixel, row after row).
	 */
	static final class YuvLuminanceSource extends LuminanceSource {
		private final byte[] yuv;

		YuvLuminanceSource(byte[] yuv, int width, int height) {
			super(width, height);
			this.yuv = yuv;
		}

		@Override
		public byte[] getRow(int y, byte[] row) {
			int width = getWidth();
			if (row == null || row.length < width) {
				row = new byte[width];
			}
			System.arraycopy(yuv, y * width, row, 0, width);
			return row;
		}

		@Override
		public byte[] getMatrix() {
			int area = getWidth() * getHeight();
			// A buffer that holds exactly the plane is returned without a copy; a longer one, such
			// as a frame still carrying its chroma bytes, has only its first width * height bytes
			// copied.
			if (yuv.length == area) {
				return yuv;
			}
			byte[] matrix = new byte[area];
			System.arraycopy(yuv, 0, matrix, 0, area);
			return matrix;
		}

		@Override
		public boolean isRotateSupported() {
			return true;
		}

		@Override
		public LuminanceSource rotateCounterClockwise() {
			int width = getWidth();
			int height = getHeight();
			byte[] rotated = new byte[width * height];
			// Pixel (x, y) moves to column y of row (width - 1 - x); the new width is the old height.
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// For width 3 and height 2, pixel (0, 0) lands at index (3 - 1 - 0) * 2 + 0 =
					// 4, the first column of the last row of the 2-wide result.
					rotated[(width - 1 - x) * height + y] = yuv[y * width + x];
				}
			}
			return new YuvLuminanceSource(rotated, height, width);
		}
	}
}
