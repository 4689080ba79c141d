/*
 * Saves, clears and reads one string of main menu data in a private SharedPreferences file.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 文件名:MainMenuStoreUtil<br>
 *
 */
public class MainMenuStoreUtil {

	/**
	 * 保存主页面菜单数据
	 */
	public static void save(Context pActivity, String pkeyItems){
		// save takes a Context, while delete needs an Activity, so save can also be called from
		// code that is not an Activity.
		SharedPreferences pref = pActivity.getSharedPreferences(
	    		HctConstants.MAIN_MENU_STORE_FILE_NAME, Activity.MODE_PRIVATE);
	    Editor editor = pref.edit();
	    
		editor.putString(HctConstants.MAIN_MENU_STORE_KEY_VALUE, pkeyItems);
		editor.commit();
	}
	
	/**
	 * 删除主页面菜单数据
	 */
	public static void delete(Activity pActivity){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.MAIN_MENU_STORE_FILE_NAME, Activity.MODE_PRIVATE);
	    Editor editor = pref.edit();
	    
	    // Clearing writes an empty string rather than removing the key, so get returns the same
	    // empty string whether the data was deleted or never saved.
	    editor.putString(HctConstants.MAIN_MENU_STORE_KEY_VALUE, "");
	    editor.commit();
	}
	
	/**
	 * 读取主页面菜单数据
	 */
	public static String get(Context pActivity){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.MAIN_MENU_STORE_FILE_NAME, Activity.MODE_PRIVATE);
		
		return pref.getString(HctConstants.MAIN_MENU_STORE_KEY_VALUE, "");
	}
	
}
