// Stand-in for the app's bundled org.taptwo.android.widget.MyXListView (an XListView shipped with the ViewFlow library).
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A list that can offer pull-to-refresh at the top and load-more at the bottom; both can be
 * switched off, which leaves a plain list.
 */
public class MyXListView extends ListView {

	private boolean pullRefreshEnable = true;
	private boolean pullLoadEnable = true;

	public MyXListView(Context context) {
		super(context);
	}

	public MyXListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MyXListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Whether pulling the list down past its top asks for a refresh.
	 */
	public void setPullRefreshEnable(boolean enable) {
		pullRefreshEnable = enable;
	}

	/**
	 * Whether the list offers to load more items at its bottom.
	 */
	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
	}
}
