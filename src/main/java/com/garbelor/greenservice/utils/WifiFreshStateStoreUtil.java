/*
 * Persists one boolean under a fixed key in its own private preferences file and reads it back, so
 * the Wi-Fi update switch survives restarts. Writers and readers share only that file name and
 * key.
 */
package com.garbelor.greenservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Keeps the "update data automatically on Wi-Fi" switch of the settings screen.
 */
public class WifiFreshStateStoreUtil {

	/**
	 * 保存WiFi自动更新开关
	 */
	public static void save(Context context, boolean bFresh) {
		SharedPreferences pref = context.getSharedPreferences(
				HctConstants.WIFI_FRESH_STATE_FILE_NAME, Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		editor.putBoolean(HctConstants.WIFI_FRESH_STATE_KEY_VALUE, bFresh);
		// commit writes synchronously, so a get that follows this save sees the new value.
		editor.commit();
	}

	/**
	 * 读取WiFi自动更新开关; off until the user turns it on.
	 */
	public static boolean get(Context context) {
		SharedPreferences pref = context.getSharedPreferences(
				HctConstants.WIFI_FRESH_STATE_FILE_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(HctConstants.WIFI_FRESH_STATE_KEY_VALUE, false);
	}
}
