/*
 * Keeps one string, passed in as date, in a private SharedPreferences file. get returns an empty
 * string until save has stored a value, and save commits synchronously.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class EntryCataStoreUtil {
	public static String get(Activity activity) {

		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"book_refresh_data.store.file.name",
				Context.MODE_PRIVATE);
		String date = sharedPreferences.getString(
				"book_refresh_data.store.key.value", "");
		return date;
	}

	public static void save(Activity activity, String date) {
		SharedPreferences sharedPreferences = activity.getSharedPreferences(
				"book_refresh_data.store.file.name",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("book_refresh_data.store.key.value", date);
		editor.commit();
	}
}
