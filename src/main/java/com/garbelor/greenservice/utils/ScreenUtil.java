/*
 * All three methods read one DisplayMetrics snapshot of the activity's default display, filled
 * anew on each call.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Screen size in pixels, and whether the screen is a long (tall) one.
 */
public class ScreenUtil {

	public int getScreenWidth(Activity activity) {
		return getDisplayMetrics(activity).widthPixels;
	}

	public int getScreenHeight(Activity activity) {
		return getDisplayMetrics(activity).heightPixels;
	}

	/**
	 * True when the screen is taller than 16:10 in portrait (for example 480x800 or 1080x1920);
	 * such screens get the 1082x1537 welcome picture, others the 800x996 one.
	 */
	public boolean bLongScreen(Activity activity) {
		DisplayMetrics dm = getDisplayMetrics(activity);
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		int shortSide = Math.min(dm.widthPixels, dm.heightPixels);
		// Integer cross-multiplication compares the ratio without floats, and taking max and min
		// makes the result the same in either orientation. For example, 1280x800 is exactly 16:10,
		// so 12800 > 12800 fails and the screen is not long.
		return longSide * 10 > shortSide * 16;
	}

	private DisplayMetrics getDisplayMetrics(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm;
	}
}
