/*
 * Saves a user record and a password in two separate private SharedPreferences files, each under a
 * single key, and reads them back. The record is written as its four fields joined by semicolons
 * and rebuilt on load by splitting that string. The record and the password are stored
 * independently, so either can be present without the other.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.garbelor.greenservice.model.UserInfoEntity;

public class UserInfoStoreUtil {
	
	public static void saveUserInfo(Activity context,UserInfoEntity userInfoEntity){
		
		SharedPreferences sp = context.getSharedPreferences("user.info.store.file.name", Context.MODE_PRIVATE); 
		Editor editor = sp.edit();
		String userInfo = userInfoEntity2UserInfoString(userInfoEntity);
		
		editor.putString(
				"user.info.store.key.value",
				userInfo);
		// commit writes the change synchronously before the method returns.
		editor.commit();
	}

	private static String userInfoEntity2UserInfoString(
			UserInfoEntity entity) {
		
		// String concatenation writes a null field as the text "null".
		return entity.userId+";"+entity.userName+";"+entity.userDepart+";"+entity.userAut;
	}

	public static  UserInfoEntity getUserInfo(Activity context){
		SharedPreferences sp = context.getSharedPreferences("user.info.store.file.name", Context.MODE_PRIVATE);  
		String userInfo = sp.getString("user.info.store.key.value", "");
		return userInfoString2UserInfoEntity(userInfo);
	}

	private static UserInfoEntity userInfoString2UserInfoEntity(String userInfo) {
		// A limit of -1 keeps trailing empty fields, so "7;Ann;;" still splits into four parts.
		String [] strings = userInfo.split(";", -1);
		UserInfoEntity info = new UserInfoEntity();
		// Any other count leaves the entity's fields unset. That includes the empty default from a
		// missing key, which splits into one part.
		if(strings!=null&&strings.length==4){
			info.userId = strings[0];
			info.userName = strings[1];
			info.userDepart = strings[2];
			info.userAut = strings[3];
		}
		
		return info;
	}
	
	public static void savePassword(Activity context,String password){
		
		SharedPreferences sp = context.getSharedPreferences("password.store.file.name", Context.MODE_PRIVATE); 
		Editor editor = sp.edit();
		
		editor.putString(
				"password.store.key.value",
				password);
		editor.commit();
	}
	
	public static String getPassword(Activity context){
		SharedPreferences sp = context.getSharedPreferences("password.store.file.name", Context.MODE_PRIVATE);  
		// Returns "" when no password has been saved.
		String password = sp.getString("password.store.key.value", "");
		return password;
	}

}
