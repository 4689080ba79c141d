/*
 * Parses a login reply into status, login result, person details, score data, a tag set and a
 * function string. Tags go into a sorted set, and each function code is wrapped in "!" and joined
 * into one string. Callers can then check access with contains on the FUNCTION_* constants.
 */
package com.garbelor.greenservice.model;

import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResultEntity extends BaseEntity {
	public static final String STATUS_CODE = "statusCode";
	public static final String MSG = "msg";
	public static final String LOGIN_STATUS = "loginStatus";
	public static final String LOGIN_MSG = "loginMsg";
	public static final String PERSON_ID = "personId";
	public static final String PERSON_NAME = "personName";
	public static final String TAGS = "tags";
	public static final String FUNCTIONS = "functions";
	
	//功能模块及其标签
	public static final String FUNCTION_MESSAGEFIRST = "!10!";  //消息首页
	/**
	 * Each code is stored with "!" on both sides, matching how parse joins the functions array.
	 */
	public static final String FUNCTION_ZDJS = "!11!";	        //指导技术
	public static final String FUNCTION_DZHC = "!12!";  		//电子货柜
	public static final String FUNCTION_PXJC = "!13!";  		//培训教材
	public static final String FUNCTION_DOWNLOADMANAGER = "!14!"; //下载管理
	public static final String FUNCTION_SETTING = "!15!";       //问题设置
	
	public static final String FUNCTION_TAG = "!";              //模块间分隔符
	
	private static final long serialVersionUID = 3095817584996924828L;
	
	public String statusCode = "";
	public String msg = "";
	public String loginStatus = "";
	public String loginMsg = "";
	public String personId = "";
	public String personName = "";
	/**
	 * Stays null when the key is missing or the array is empty; otherwise a TreeSet, so tags come
	 * back sorted with duplicates dropped.
	 */
	public Set<String> tags = null;
	
	
	/**
	 * Codes ["10", "12"] become "!10!!12!", so contains(FUNCTION_DZHC) is true, while
	 * contains("!1!") is false because each code is bounded by "!".
	 */
	public String functions = "";//声明功能的拥有和权限状况
	
	public String rank = "";    //排名
	public String rating = "";	//评级
	public String points = "";  //积分
	public String addPoints = "";//新增积分
	/**
	 * parse does not read phone, so it stays "".
	 */
	public String phone = "";//技术员电话

	public static LoginResultEntity parse(JSONObject jsonObject) throws JSONException {
		LoginResultEntity bean = new LoginResultEntity();
		
		if(jsonObject.has(STATUS_CODE)) {
			bean.statusCode = jsonObject.getString(STATUS_CODE);
		}
		if(jsonObject.has(MSG)) {
			bean.msg = jsonObject.getString(MSG);
		}
		
		if(jsonObject.has(LOGIN_STATUS)) {
			bean.loginStatus = jsonObject.getString(LOGIN_STATUS);
		}
		if(jsonObject.has(LOGIN_MSG)) {
			bean.loginMsg = jsonObject.getString(LOGIN_MSG);
		}
		
		if(jsonObject.has(PERSON_ID)) {
			bean.personId = jsonObject.getString(PERSON_ID);
		}
		if(jsonObject.has(PERSON_NAME)) {
			bean.personName = jsonObject.getString(PERSON_NAME);
		}
		
		if(jsonObject.has("rating")) {
			bean.rating = jsonObject.getString("rating");
		}
		if(jsonObject.has("rank")) {
			bean.rank = jsonObject.getString("rank");
		}
		if(jsonObject.has("points")) {
			bean.points = jsonObject.getString("points");
		}
		if(jsonObject.has("addPoints")) {
			bean.addPoints = jsonObject.getString("addPoints");
		}
		
		if(jsonObject.has(TAGS)) {
			JSONArray jTags = jsonObject.getJSONArray(TAGS);
			if(jTags != null && jTags.length() > 0) {
				// The set is built only for a non-empty array, so a caller must null-check tags
				// before using them.
				bean.tags = new TreeSet<String>();
				
				for(int i = 0; i < jTags.length(); i++) {
					bean.tags.add(jTags.getString(i));
				}
			}
		}
		
		if(jsonObject.has(FUNCTIONS)) {
			JSONArray jFunc = jsonObject.getJSONArray(FUNCTIONS);
			if(jFunc != null && jFunc.length() > 0) {
				for(int i = 0; i < jFunc.length(); i++) {
					// Appending to the "" default means a repeated code is stored twice; that does
					// not change contains checks.
					bean.functions +=  FUNCTION_TAG + jFunc.getString(i) + FUNCTION_TAG;
				}
			}
		}

		return bean;
	}
	
}
