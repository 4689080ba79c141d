/*
 * Stores and returns one string, the main page refresh value, in its own private SharedPreferences
 * file. get yields an empty string until save has run.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 文件名:MainFreshStoreUtil<br>
 */
public class MainFreshStoreUtil {

	/**
	 * 取得主页面刷新的时间
	 */
	public static String get(Activity pActivity){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.MAIN_REFRESH_DATA_STORE_FILE_NAME, Activity.MODE_PRIVATE);
		String cValue = pref.getString(HctConstants.MAIN_REFRESH_DATA_STORE_KEY_VALUE, "");
		return cValue;
	}
	
	/**
	 * 保存主页面刷新的时间
	 */
	public static void save(Activity pActivity, String pStoreDate){
		SharedPreferences pref = pActivity.getSharedPreferences(
					HctConstants.MAIN_REFRESH_DATA_STORE_FILE_NAME, Activity.MODE_PRIVATE);
		Editor editor = pref.edit();
	    
	    // The string is stored as given, with no format check, so any reader must parse whatever
	    // save was passed.
	    editor.putString(HctConstants.MAIN_REFRESH_DATA_STORE_KEY_VALUE, pStoreDate);
	    editor.commit();
	}
}
