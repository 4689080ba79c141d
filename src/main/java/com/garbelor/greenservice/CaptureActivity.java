/*
 * Runs a barcode scanner on the camera preview. Once the surface exists, initCamera opens the
 * camera and starts a DecodeThread. Each requested one-shot frame is posted to that thread, which
 * answers the main handler with decode_succeeded or decode_failed. A failure asks for the next
 * frame, so one frame at a time is being decoded. closeCamera runs on every pause: it stops the
 * thread and the camera and drops pending messages, so a resumed screen starts fresh.
 */
package com.garbelor.greenservice;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;

import com.garbelor.greenservice.camera.DecodeThread;
import com.garbelor.greenservice.sales.R;

/**
 * Camera barcode / QR code scanner. Preview frames are decoded one at a time on a DecodeThread;
 * the first code read beeps and is returned with RESULT_OK in the String extra "result".
 * The cancel button returns RESULT_CANCELED.
 */
public class CaptureActivity extends ParentActivity implements SurfaceHolder.Callback {
	/**
	 * Delay between the end of one autoFocus and the next request.
	 */
	private static final long AUTO_FOCUS_INTERVAL = 1500L;

	private Camera camera;
	private DecodeThread decodeThread;
	/**
	 * Set by surfaceCreated and cleared by surfaceDestroyed. onResume uses it to decide whether to
	 * open the camera at once or wait for the callback.
	 */
	private boolean hasSurface = false;
	/** True while a one-shot preview frame has been asked for and not yet delivered. */
	private boolean waitingForFrame = false;

	@SuppressLint("HandlerLeak")
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case R.id.auto_focus:
				requestAutoFocus();
				break;
			case R.id.decode_failed:
				requestPreviewFrame();
				break;
			case R.id.decode_succeeded:
				// The message object is cast to String as the decoded text.
				handleDecode((String) msg.obj);
				break;
			default:
				break;
			}
		}
	};

	private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			// Drops frames that arrive when no request is open, such as after closeCamera has
			// reset the flag.
			if (!waitingForFrame) {
				return;
			}
			waitingForFrame = false;
			Camera.Size size = camera.getParameters().getPreviewSize();
			// The frame bytes travel with the preview width and height as arg1 and arg2, which the
			// decoder needs to read them.
			decodeThread.getHandler().obtainMessage(R.id.decode, size.width, size.height, data).sendToTarget();
		}
	};

	private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			// Runs whether or not focus succeeded, so focusing repeats every 1500 ms until
			// closeCamera removes the delayed message.
			handler.sendEmptyMessageDelayed(R.id.auto_focus, AUTO_FOCUS_INTERVAL);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera);

		Button cancelBtn = (Button) findViewById(R.id.btn_cancel_scan);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		SurfaceHolder holder = ((SurfaceView) findViewById(R.id.preview_view)).getHolder();
		if (hasSurface) {
			initCamera(holder);
		} else {
			// The camera is opened once the preview surface exists.
			holder.addCallback(this);
		}
	}

	@Override
	protected void onPause() {
		closeCamera();
		// The callback was added only while waiting for the surface, so it is removed only in that
		// case.
		if (!hasSurface) {
			((SurfaceView) findViewById(R.id.preview_view)).getHolder().removeCallback(this);
		}
		super.onPause();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (!hasSurface) {
			hasSurface = true;
			initCamera(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}

	/**
	 * Opens the back camera, starts the preview and the decode thread, then asks for the first
	 * frame. A camera that cannot be opened ends the screen without a result.
	 */
	private void initCamera(SurfaceHolder holder) {
		try {
			camera = Camera.open();
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
				// Rotates only the displayed preview for portrait; the frame bytes passed to the
				// decoder keep the sensor orientation.
				camera.setDisplayOrientation(90);
			}
			camera.setPreviewDisplay(holder);
		} catch (Exception e) {
			e.printStackTrace();
			// Camera.open may have succeeded before a later step threw, so the camera is released
			// before finishing.
			if (camera != null) {
				camera.release();
				camera = null;
			}
			finish();
			return;
		}
		// The decode thread starts before the first frame request, because onPreviewFrame posts to
		// its handler.
		decodeThread = new DecodeThread(handler);
		decodeThread.start();
		camera.startPreview();
		requestPreviewFrame();
		requestAutoFocus();
	}

	/**
	 * Stops the decode thread and releases the camera; results still queued from them are dropped.
	 */
	private void closeCamera() {
		if (decodeThread != null) {
			// Quit is sent and the thread joined before the camera is released, so no decode is
			// still running when the result messages are cleared below.
			Message.obtain(decodeThread.getHandler(), R.id.quit).sendToTarget();
			try {
				decodeThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			decodeThread = null;
		}
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		waitingForFrame = false;
		handler.removeMessages(R.id.auto_focus);
		// Results posted before the thread quit are removed, so they cannot act on a closed
		// camera.
		handler.removeMessages(R.id.decode_succeeded);
		handler.removeMessages(R.id.decode_failed);
	}

	private void requestPreviewFrame() {
		waitingForFrame = true;
		// One-shot: at most one frame reaches the callback, and the next one is requested only
		// after decode_failed.
		camera.setOneShotPreviewCallback(previewCallback);
	}

	/**
	 * Focuses again every AUTO_FOCUS_INTERVAL ms, for cameras whose focus mode needs autoFocus().
	 */
	private void requestAutoFocus() {
		String focusMode = camera.getParameters().getFocusMode();
		// Other focus modes start no focus loop.
		if (Camera.Parameters.FOCUS_MODE_AUTO.equals(focusMode)
				|| Camera.Parameters.FOCUS_MODE_MACRO.equals(focusMode)) {
			camera.autoFocus(autoFocusCallback);
		}
	}

	private void handleDecode(String text) {
		playBeep();
		Intent intent = new Intent();
		intent.putExtra("result", text);
		setResult(RESULT_OK, intent);
		finish();
	}

	private void playBeep() {
		// create() returns null when the sound cannot be prepared; the result is returned anyway.
		MediaPlayer player = MediaPlayer.create(getApplicationContext(), R.raw.beep);
		if (player == null) {
			return;
		}
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Released when playback completes, which may be after the activity has already
				// finished.
				mp.release();
			}
		});
		player.start();
	}
}
