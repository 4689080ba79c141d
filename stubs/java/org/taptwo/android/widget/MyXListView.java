// Stand-in for the app's bundled org.taptwo.android.widget.MyXListView (an XListView shipped with the ViewFlow library).
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the boot-password history. The app switches its pull-to-refresh and load-more off,
 * which leaves a plain list, so this stand-in has neither and the two switches change nothing.
 */
public class MyXListView extends ListView {

	public MyXListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setPullRefreshEnable(boolean enable) {
	}

	public void setPullLoadEnable(boolean enable) {
	}
}
