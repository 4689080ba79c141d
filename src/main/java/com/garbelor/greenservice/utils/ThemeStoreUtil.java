/*
 * Keeps the chosen skin as a string naming a drawable, e.g. "R.drawable.ic_skin_2_bg", under one
 * preferences key; saveSkinId writes it and the two getters map that same string to either the
 * page background or the matching list item background resource.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.garbelor.greenservice.sales.R;

public class ThemeStoreUtil {

	/**
	 * sSkinId should be one of the four strings the getters compare against; any other value is
	 * stored as given and later read as the default skin.
	 */
	public static void saveSkinId(Activity context, String sSkinId) {

		SharedPreferences sp = context.getSharedPreferences("theme.setting.store.file.name",Context.MODE_PRIVATE);  
		Editor editor = sp.edit();

		editor.putString("theme.setting.store.key.value",sSkinId);
		editor.commit();
	}

	public static int getSkinId(Activity context) {
		SharedPreferences sp = context.getSharedPreferences("theme.setting.store.file.name", Context.MODE_PRIVATE);  
		// This default string makes an unset preference resolve to the default background.
		String sSkinId = sp.getString("theme.setting.store.key.value","R.drawable.ic_default_activity_bg");
		int iResId = R.drawable.ic_default_activity_bg;
		
		if(sSkinId.equals("R.drawable.ic_default_activity_bg")){
			iResId = R.drawable.ic_default_activity_bg;
		}else if(sSkinId.equals("R.drawable.ic_skin_2_bg")){
			iResId = R.drawable.ic_skin_2_bg;
		}else if(sSkinId.equals("R.drawable.ic_skin_3_bg")){
			iResId = R.drawable.ic_skin_3_bg;
		}else if(sSkinId.equals("R.drawable.ic_skin_4_bg")){
			iResId = R.drawable.ic_skin_4_bg;
		}
		
		return iResId;
	}

	
	/**
	 * Uses the same chain of comparisons as getSkinId, so a stored "R.drawable.ic_skin_3_bg" gives
	 * lyt_skin_3_item_bg here; an unknown string falls back to lyt_skin_1_item_bg.
	 */
	public static int getItemLayoutSkinId(Activity context) {
		SharedPreferences sp = context.getSharedPreferences("theme.setting.store.file.name",Context.MODE_PRIVATE);  
		String sSkinId = sp.getString("theme.setting.store.key.value","R.drawable.ic_default_activity_bg");
		int iResId = R.drawable.lyt_skin_1_item_bg;
		
		if(sSkinId.equals("R.drawable.ic_default_activity_bg")){
			iResId = R.drawable.lyt_skin_1_item_bg;
		}else if(sSkinId.equals("R.drawable.ic_skin_2_bg")){
			iResId = R.drawable.lyt_skin_2_item_bg;
		}else if(sSkinId.equals("R.drawable.ic_skin_3_bg")){
			iResId = R.drawable.lyt_skin_3_item_bg;
		}else if(sSkinId.equals("R.drawable.ic_skin_4_bg")){
			iResId = R.drawable.lyt_skin_4_item_bg;
		}
		
		return iResId;
	}

}
