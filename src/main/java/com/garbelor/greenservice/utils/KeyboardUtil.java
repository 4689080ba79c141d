/*
 * Both entry points end in InputMethodManager.hideSoftInputFromWindow, addressed by the window
 * token of a view.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Hides the soft keyboard.
 */
public class KeyboardUtil {

	/**
	 * Hides the soft keyboard of the window that holds the view.
	 */
	public static void hideSoftKeyboard(View v) {
		InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// No flags are passed, so the hide is not limited to a keyboard that was opened
		// implicitly.
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}

	/**
	 * Hides the soft keyboard of the activity's focused view; does nothing when no view has focus.
	 */
	public static void hideSoftKeyboard(Activity activity) {
		View focusView = activity.getCurrentFocus();
		if (focusView != null) {
			hideSoftKeyboard(focusView);
		}
	}
}
