/*
 * Saves a LoadingInfoEntity's id and message as one joined string in a private preferences file,
 * and rebuilds a new entity from that string later. save and get must use the same file name and
 * key from HctConstants, and get sets only the fields that the stored string holds.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.garbelor.greenservice.model.LoadingInfoEntity;

/**
 * Keeps the last welcome-picture info (id and message) for the next launch's splash screen.
 */
public class WelcomePicUtil {

	/**
	 * 保存欢迎页信息
	 */
	public static void save(Activity pActivity, LoadingInfoEntity pEntity) {
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.WELCOME_PIC_STORE_FILE_NAME, Activity.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Stored as "id;message"; the id never holds ';', so the message may.
		editor.putString(HctConstants.WELCOME_PIC_STORE_KEY_VALUE, pEntity.id + ";" + pEntity.message);
		editor.commit();
	}

	/**
	 * 读取欢迎页信息; never null, fields stay "" when nothing was saved.
	 */
	public static LoadingInfoEntity get(Activity pActivity) {
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.WELCOME_PIC_STORE_FILE_NAME, Activity.MODE_PRIVATE);
		String sInfo = pref.getString(HctConstants.WELCOME_PIC_STORE_KEY_VALUE, "");

		LoadingInfoEntity entity = new LoadingInfoEntity();
		// Split at the first ';' only, so a ';' in the message is kept.
		String[] parts = sInfo.split(";", 2);
		entity.id = parts[0];
		if (parts.length > 1) {
			entity.message = parts[1];
		}
		return entity;
	}
}
