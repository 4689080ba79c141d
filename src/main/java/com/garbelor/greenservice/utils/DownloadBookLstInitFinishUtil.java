/*
 * Persists one boolean flag in a private SharedPreferences file; getInitFinished returns false
 * until saveInitFinished has stored a value.
 */
package com.garbelor.greenservice.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class DownloadBookLstInitFinishUtil {
	/**
	 * commit writes synchronously, so the value is stored when the call returns. Any Context works
	 * despite the parameter name.
	 */
	public static void saveInitFinished(Context activity, boolean bInitFinished) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"download.book.lst.init.finish.file.name",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putBoolean("download.book.lst.init.finish.key.value",
				bInitFinished);
		editor.commit();
	}

	public static boolean getInitFinished(Context activity) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"download.book.lst.init.finish.file.name",
				Context.MODE_PRIVATE);
		boolean bInitFinish = sharedPreferences.getBoolean(
				"download.book.lst.init.finish.key.value", false);
		return bInitFinish;
	}
}
