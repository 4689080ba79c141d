// Stand-in for the app's bundled org.taptwo.android.widget.ExtendedWebView (shipped with the ViewFlow library).
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * The WebView used for entry contents inside a paging container.
 */
public class ExtendedWebView extends WebView {

	public ExtendedWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
