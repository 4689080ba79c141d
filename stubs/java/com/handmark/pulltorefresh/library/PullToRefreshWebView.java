// Stand-in for the open-source Handmark (Chris Banes) Android-PullToRefresh library: own small code, only what the app uses.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * A WebView that can be pulled down at the top of its page and pulled up at the bottom.
 */
public class PullToRefreshWebView extends PullToRefreshBase<WebView> {

	public PullToRefreshWebView(Context context, AttributeSet attrs) {
		// The library also sets a WebChromeClient here that ends a refresh when the page finishes
		// loading; this stub sets none.
		super(context, attrs);
	}

	@Override
	protected WebView createRefreshableView(Context context, AttributeSet attrs) {
		return new WebView(context, attrs);
	}
}
