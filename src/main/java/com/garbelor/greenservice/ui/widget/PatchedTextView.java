/*
 * Changes only measurement. Text that measures normally goes through untouched, and the fallback
 * runs only when the first measure throws.
 */
package com.garbelor.greenservice.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView working around the Android 4.1 bug where laying out some spanned text throws
 * IndexOutOfBoundsException: on that error the text is set again as a plain string.
 */
public class PatchedTextView extends TextView {
	public PatchedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		try {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} catch (IndexOutOfBoundsException e) {
			// Rebuilding from toString drops all spans, so styling such as links or colours is
			// lost for this text. The second measure then runs on the plain characters, and an
			// exception there is not caught.
			setText(getText().toString());
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
