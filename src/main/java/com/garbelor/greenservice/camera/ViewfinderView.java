/*
 * Paints the scanning overlay on every draw: a mask over the four strips around a frame centred in
 * the view, a border just inside the frame edge, and a laser bar. The bar's offset below the top
 * border grows by laserStep each time. Every onDraw asks for the frame area to be redrawn after
 * ANIMATION_DELAY milliseconds, which keeps the laser moving while the view is shown.
 */
package com.garbelor.greenservice.camera;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.garbelor.greenservice.sales.R;

/**
 * Drawn over the camera preview of the capture screen: darkens everything outside a centred
 * scanning frame, outlines the frame and moves a laser line down through it.
 */
public final class ViewfinderView extends View {
	private static final long ANIMATION_DELAY = 30L;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final int maskColor;
	private final int frameColor;
	private final int laserColor;
	private final int lineWidth;
	private final int laserStep;
	private int laserOffset = 0;

	public ViewfinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Resources resources = getResources();
		maskColor = resources.getColor(R.color.viewfinder_mask);
		frameColor = resources.getColor(R.color.viewfinder_frame);
		laserColor = resources.getColor(R.color.viewfinder_laser);
		float density = resources.getDisplayMetrics().density;
		// Sizes scale with screen density but never drop below one pixel; at density 0.75, 2 *
		// 0.75 = 1.5 truncates to 1.
		lineWidth = Math.max(1, (int) (2 * density));
		laserStep = Math.max(1, (int) (3 * density));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int width = getWidth();
		int height = getHeight();
		// A wide frame, three quarters of the width, fits the long barcodes on the units as well
		// as QR codes.
		int frameWidth = width * 3 / 4;
		// For a 1080 by 1920 view the frame is 810 wide and min(540, 1440) = 540 high, placed at
		// left 135 and top 690.
		int frameHeight = Math.min(frameWidth * 2 / 3, height * 3 / 4);
		int left = (width - frameWidth) / 2;
		int top = (height - frameHeight) / 2;
		Rect frame = new Rect(left, top, left + frameWidth, top + frameHeight);

		paint.setColor(maskColor);
		canvas.drawRect(0, 0, width, frame.top, paint);
		canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
		canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
		canvas.drawRect(0, frame.bottom, width, height, paint);

		paint.setColor(frameColor);
		canvas.drawRect(frame.left, frame.top, frame.right, frame.top + lineWidth, paint);
		canvas.drawRect(frame.left, frame.top, frame.left + lineWidth, frame.bottom, paint);
		canvas.drawRect(frame.right - lineWidth, frame.top, frame.right, frame.bottom, paint);
		canvas.drawRect(frame.left, frame.bottom - lineWidth, frame.right, frame.bottom, paint);

		paint.setColor(laserColor);
		int laserY = frame.top + lineWidth + laserOffset;
		canvas.drawRect(frame.left + lineWidth, laserY, frame.right - lineWidth, laserY + lineWidth, paint);
		// The offset wraps so the laser stays inside the border. With lineWidth 6 and frameHeight
		// 540 it runs from 0 to 521, which leaves the bar's bottom at top + 533, above the inner
		// bottom edge at top + 534. Math.max keeps the modulus at least 1 for tiny frames.
		laserOffset = (laserOffset + laserStep) % Math.max(1, frameHeight - 3 * lineWidth);

		// Only the frame needs redrawing for the next laser position.
		postInvalidateDelayed(ANIMATION_DELAY, frame.left, frame.top, frame.right, frame.bottom);
	}
}
