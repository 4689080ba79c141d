/*
 * Keeps two boolean login flags, first install and auto login, in two separate private
 * SharedPreferences files named by HctConstants. Each method opens its file from the Activity,
 * then either reads with a default or writes through an editor followed by commit.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class LoginInStoreUtil {
	
	/**
	 * 保存是否第一次安装
	 */
	public static void saveFirstInstall(Activity pActivity, boolean bFirstInstall){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.IS_FIRST_INSTALL_STORE_FILE_NAME, Activity.MODE_PRIVATE);
	    Editor editor = pref.edit();
	    
	    editor.putBoolean(HctConstants.IS_FIRST_INSTALL_STORE_KEY_VALUE, bFirstInstall);
	    editor.commit();
	}
	
	/**
	 * 是否第一次安装
	 */
	public static boolean isFirstInstall(Activity pActivity){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.IS_FIRST_INSTALL_STORE_FILE_NAME, Activity.MODE_PRIVATE);
	    
	    // Defaults to true, so with no saved flag the app counts as freshly installed until
	    // saveFirstInstall stores false.
	    boolean bFirstInstall = pref.getBoolean(HctConstants.IS_FIRST_INSTALL_STORE_KEY_VALUE, true);
	    
	    return bFirstInstall;
	}
	
	/**
	 * 读取是否自动登入
	 */
	public static boolean isAutoLoginIn(Activity pActivity){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.IS_AUTO_LOGIN_IN_STORE_FILE_NAME, Activity.MODE_PRIVATE);
	    
	    // Defaults to false, so auto login stays off until saveAutoLoginIn stores true.
	    boolean bAutoLoginIn = pref.getBoolean(HctConstants.IS_AUTO_LOGIN_IN_STORE_KEY_VALUE, false);
	    
	    return bAutoLoginIn;
	}
	
	/**
	 * 保存是否自动登入
	 */
	public static void saveAutoLoginIn(Activity pActivity, boolean bAutoLoginIn){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.IS_AUTO_LOGIN_IN_STORE_FILE_NAME, Activity.MODE_PRIVATE);
	    Editor editor = pref.edit();
	    
	    editor.putBoolean(HctConstants.IS_AUTO_LOGIN_IN_STORE_KEY_VALUE, bAutoLoginIn);
	    editor.commit();
	}
	
	/**
	 * 删除是否自动登入
	 */
	public static void deleteAutoLoginIn(Activity pActivity){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.IS_AUTO_LOGIN_IN_STORE_FILE_NAME, Activity.MODE_PRIVATE);
	    Editor editor = pref.edit();
	    
	    // Writes false instead of removing the key. This reads back the same as a missing value,
	    // because isAutoLoginIn also defaults to false.
	    editor.putBoolean(HctConstants.IS_AUTO_LOGIN_IN_STORE_KEY_VALUE, false);
	    editor.commit();
	}
	
	
}
