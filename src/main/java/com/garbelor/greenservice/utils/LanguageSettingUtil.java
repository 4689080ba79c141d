/*
 * Persists one integer language setting in a private SharedPreferences file and reads it back,
 * returning -1 when nothing has been saved.
 */
package com.garbelor.greenservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * 
 * 文件名:LanguageSettingUtil<br>
 *
 */
public class LanguageSettingUtil {

	public static void save(Context pActivity, int save){
		SharedPreferences pref = pActivity.getSharedPreferences(
	    		HctConstants.LANGUAGE_SETTING_FILE_NAME, Context.MODE_PRIVATE);
	    Editor editor = pref.edit();
	    
		editor.putInt(HctConstants.LANGUAGE_SETTING_KEY_VALUE, save);
		// commit writes synchronously, so a get called right after save sees the new value.
		editor.commit();
	}
	
	public static int get(Context pActivity){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.LANGUAGE_SETTING_FILE_NAME, Context.MODE_PRIVATE);
		
		return pref.getInt(HctConstants.LANGUAGE_SETTING_KEY_VALUE, -1);
	}
	
}
