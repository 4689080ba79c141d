/*
 * Extends WebView so that other code can follow its scrolling through two optional listeners, one
 * for each hook. Each overridden hook first runs the WebView's own handling and only then forwards
 * the arguments, so a listener sees the view already scrolled. Each setter keeps a single listener
 * and replaces the previous one; passing null stops the reports.
 */
package com.garbelor.greenservice.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView that reports its scrolling: over-scroll results (with the clamped flags that tell the
 * top or bottom was reached) and every scroll position change.
 */
public class ScrollWebView extends WebView {
	/**
	 * Called from onOverScrolled.
	 */
	public interface OnScrolledCallback {
		void onScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY);
	}

	/**
	 * Called from onScrollChanged with the new scroll position.
	 */
	public interface OnScrollChangedCallback {
		void onScroll(int l, int t);
	}

	/**
	 * Both listeners start null and each hook checks for null, so nothing is reported until a
	 * setter is called.
	 */
	private OnScrolledCallback mOnScrolledCallback;
	private OnScrollChangedCallback mOnScrollChangedCallback;

	public ScrollWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnScrolledCallback(OnScrolledCallback onScrolledCallback) {
		mOnScrolledCallback = onScrolledCallback;
	}

	public void setOnScrollChangedCallback(OnScrollChangedCallback onScrollChangedCallback) {
		mOnScrollChangedCallback = onScrollChangedCallback;
	}

	@Override
	protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		if (mOnScrolledCallback != null) {
			mOnScrolledCallback.onScroll(scrollX, scrollY, clampedX, clampedY);
		}
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		if (mOnScrollChangedCallback != null) {
			mOnScrollChangedCallback.onScroll(l, t);
		}
	}
}
