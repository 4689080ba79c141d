/*
 * Saves a LoginResultEntity as one semicolon-joined string in a private SharedPreferences file and
 * rebuilds the entity from that string on read. save, delete and get are the public entry points.
 * change2String and change2Entity define the stored format, so they must change together.
 */
package com.garbelor.greenservice.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.garbelor.greenservice.model.LoginResultEntity;

/**
 * 文件名:LoginResultStoreUtil<br>
 */
public class LoginResultStoreUtil {

	/**
	 * 保存登录信息
	 */
	public static void save(Context pActivity, LoginResultEntity pLoginResultEntity){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.LOGIN_RESULT_STORE_FILE_NAME, Activity.MODE_PRIVATE);
	    Editor editor = pref.edit();
	    
	    String cUserInfo = change2String(pLoginResultEntity);
	    
	    editor.putString(HctConstants.LOGIN_RESULT_STORE_KEY_VALUE, cUserInfo);
	    editor.commit();
	}
	
	/**
	 * 删除登录信息
	 */
	public static void delete(Activity pActivity){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.LOGIN_RESULT_STORE_FILE_NAME, Activity.MODE_PRIVATE);
	    Editor editor = pref.edit();
	    
	    // Writes an empty string. get then splits it into a single empty part and returns an
	    // entity whose fields are left at their initial values.
	    editor.putString(HctConstants.LOGIN_RESULT_STORE_KEY_VALUE, "");
	    editor.commit();
	}
	
	/**
	 * 登录实体转化为String
	 */
	private static String change2String(LoginResultEntity pLoginResultEntity){
		StringBuffer accum = new StringBuffer();
		
		// The field order is personId;personName;phone;functions. No value may contain a
		// semicolon, because change2Entity splits on it and the later fields would shift. A null
		// field is appended as the text null.
		accum.append(pLoginResultEntity.personId).append(";").append(pLoginResultEntity.personName).append(";").append(pLoginResultEntity.phone).append(";").append(pLoginResultEntity.functions);
		
		return  accum.toString();
	}
	
	/**
	 * 读取登录信息
	 */
	public static LoginResultEntity get(Context pActivity){
		SharedPreferences pref = pActivity.getSharedPreferences(
				HctConstants.LOGIN_RESULT_STORE_FILE_NAME, Activity.MODE_PRIVATE);
	    
	     String cUserInfo = pref.getString(HctConstants.LOGIN_RESULT_STORE_KEY_VALUE, "");
	     
	     return change2Entity(cUserInfo);
	}
	
	/**
	 * String信息转化为登录实体
	 * 
	 * @param pUserInfo 登录信息
	 */
	private static LoginResultEntity change2Entity(String pUserInfo){
		String[] cStringAttays = pUserInfo.split(";");
		
		LoginResultEntity cLoginResultEntity = new LoginResultEntity();
		
		// At least three parts are needed; functions is set only when a fourth exists. Example:
		// "7;A;100" fills personId, personName and phone and leaves functions unset. "7;A;100;"
		// also gives three parts, because split drops trailing empty strings.
		if (null != cStringAttays && cStringAttays.length > 2) {
			cLoginResultEntity.personId = cStringAttays[0];
			cLoginResultEntity.personName = cStringAttays[1];
			cLoginResultEntity.phone = cStringAttays[2];
			if (cStringAttays.length >= 4) {
				cLoginResultEntity.functions = cStringAttays[3];
			}
		}
		return cLoginResultEntity;
	}
}
