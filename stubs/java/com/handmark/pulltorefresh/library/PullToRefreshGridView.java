// Stand-in for the open-source Handmark (Chris Banes) Android-PullToRefresh library: own small code, only what the app uses.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * A GridView that can be pulled down to reload from the start and pulled up to load more at the end.
 */
public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		// The library returns its own GridView subclass with an id set; this stub returns a plain
		// GridView with no id.
		return new GridView(context, attrs);
	}
}
