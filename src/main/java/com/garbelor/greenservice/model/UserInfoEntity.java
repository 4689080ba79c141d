/*
 * Reads a top-level "state" string, then four user fields from a nested "body" object, and stores
 * them all flat on one object.
 */
package com.garbelor.greenservice.model;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoEntity extends BaseEntity {

	private static final long serialVersionUID = 1763969765820367713L;
	
	public static final String STATE = "state";
	public String state = "";
	
	/**
	 * Only the key of the nested object; it has no field of its own, and its contents go into the
	 * user fields below.
	 */
	private static final String BODY = "body";
	
	
	private static final String USER_ID = "userId";
	public String userId = "";
	
	private static final String USER_NAME = "userName";
	public String userName = "";
	
	private static final String USER_DEPART = "userDepart";
	public String userDepart = "";
	
	private static final String USER_AUT = "userAut";
	public String userAut = "";
	
	
	public static UserInfoEntity parse(JSONObject jsonObject) throws JSONException {
		UserInfoEntity bean = new UserInfoEntity();
		if (jsonObject.has(STATE)) {
			bean.state = jsonObject.getString(STATE);
		}
		// Without "body", userId, userName, userDepart and userAut all stay empty strings; if
		// "body" is present but is not an object, getJSONObject throws JSONException and nothing
		// is returned.
		if (jsonObject.has(BODY)) {
			JSONObject bodyObject = jsonObject.getJSONObject(BODY);
			
			if (bodyObject.has(USER_ID)) {
				bean.userId = bodyObject.getString(USER_ID);
			}
			if (bodyObject.has(USER_NAME)) {
				bean.userName = bodyObject.getString(USER_NAME);
			}
			if (bodyObject.has(USER_DEPART)) {
				bean.userDepart = bodyObject.getString(USER_DEPART);
			}
			if (bodyObject.has(USER_AUT)) {
				bean.userAut = bodyObject.getString(USER_AUT);
			}
			
		}
		
		return bean;
	}
	
}
