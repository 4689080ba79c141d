/*
 * Stores a single int index in multi-process preferences and reads it back, returning 0 when
 * nothing has been saved yet.
 */
package com.garbelor.greenservice.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class SelectStoreUtil {
	
	public static void save(Context context,int index){
		
		// save and get must use the same file name, key and mode for get to see what save wrote.
		SharedPreferences sp = context.getSharedPreferences("download.store.code.store.file.name", Context.MODE_MULTI_PROCESS); 
		Editor editor = sp.edit();
		
		editor.putInt(
				"download.store.code.store.key.value",
				index);
		editor.commit();
	}
	

	public static  int get(Context context){
		SharedPreferences sp = context.getSharedPreferences("download.store.code.store.file.name", Context.MODE_MULTI_PROCESS);  
		return sp.getInt("download.store.code.store.key.value", 0);
	}
	

}
