/*
 * Changes only measurement. The width spec from the parent is passed through unchanged, and only
 * the height spec is replaced.
 */
package com.garbelor.greenservice.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * GridView for use inside a ScrollView: it measures itself at its full content height, so all
 * rows show and the ScrollView does the scrolling.
 */
public class GridViewIsChildOfScrollView extends GridView {
	public GridViewIsChildOfScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// AT_MOST with a very large size makes GridView report the height of all its rows. The
		// size is shifted right by 2 because MeasureSpec keeps its mode in the top two bits, so a
		// larger size would not fit.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
