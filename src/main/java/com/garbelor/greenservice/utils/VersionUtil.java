/*
 * Looks up the app's own PackageInfo through PackageManager and returns its version name.
 */
package com.garbelor.greenservice.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Reads the installed app's version name.
 */
public class VersionUtil {

	/**
	 * The versionName from the manifest, or "" when the package cannot be read.
	 */
	public static String getAppVersionName(Context context) {
		String sVersionName = "";
		try {
			sVersionName = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// The exception is only printed; callers get the empty string set above.
			e.printStackTrace();
		}
		return sVersionName;
	}
}
