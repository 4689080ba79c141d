/*
 * Parses a reply carrying a status code, a data version code and a message, with each absent key
 * leaving its field as "".
 */
package com.garbelor.greenservice.model;

import org.json.JSONException;
import org.json.JSONObject;

public class DataVersionCodeEntity extends BaseEntity {
	public static final String STATE_CODE = "statusCode";
	public static final String VERSION_CODE = "versionCode";
	public static final String MSG = "msg";
	
	private static final long serialVersionUID = 893855641600152622L;
	
	public String statusCode = "";
	public String versionCode = "";
	public String msg = "";
	
	/**
	 * Every value is read as a string, so a numeric versionCode such as 3 is stored as "3" and
	 * must be compared by the caller.
	 */
	public static DataVersionCodeEntity parse(JSONObject jsonObject) throws JSONException {
		DataVersionCodeEntity bean = new DataVersionCodeEntity();
		
		if(jsonObject.has(STATE_CODE)) {
			bean.statusCode = jsonObject.getString(STATE_CODE);
		}
		if(jsonObject.has(VERSION_CODE)) {
			bean.versionCode = jsonObject.getString(VERSION_CODE);
		}
		if(jsonObject.has(MSG)) {
			bean.msg = jsonObject.getString(MSG);
		}
		
		return bean;
	}
	
}
