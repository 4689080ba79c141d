/*
 * Saves and reads one version-code string in a private SharedPreferences file. get returns an
 * empty string until save has been called. commit writes synchronously, so a get right after save
 * sees the new value.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class DataVersionCodeUtil {
	public static void save(Activity activity, String sVersionCode) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"data.version.code.store.file.name", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("data.version.code.store.key.value", sVersionCode);
		editor.commit();
	}

	public static String get(Activity activity) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"data.version.code.store.file.name", Context.MODE_PRIVATE);
		String sVersionCode = sharedPreferences.getString(
				"data.version.code.store.key.value", "");

		return sVersionCode;
	}
}
