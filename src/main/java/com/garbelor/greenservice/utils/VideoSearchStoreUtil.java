/*
 * Both methods open the same private SharedPreferences file and key, so save fully replaces
 * whatever get returned before.
 */
package com.garbelor.greenservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Keeps the video search history as one "/"-joined string.
 */
public class VideoSearchStoreUtil {

	/**
	 * 保存视频搜索记录; "" clears the history.
	 */
	public static void save(Context context, String sNames) {
		SharedPreferences pref = context.getSharedPreferences(
				HctConstants.VIDEO_TYPE_SEARCH_FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putString(HctConstants.VIDEO_TYPE_SEARCH_KEY_VALUE, sNames);
		// commit writes to disk on the calling thread before returning; its success flag is not
		// checked.
		editor.commit();
	}

	/**
	 * 读取视频搜索记录; "" when there is none.
	 */
	public static String get(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				HctConstants.VIDEO_TYPE_SEARCH_FILE_NAME, Context.MODE_PRIVATE);
		return pref.getString(HctConstants.VIDEO_TYPE_SEARCH_KEY_VALUE, "");
	}
}
