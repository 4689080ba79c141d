/*
 * Parses a reply with a status code, an id and a text, each read as a string and "" when absent.
 */
package com.garbelor.greenservice.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LoadingInfoEntity extends BaseEntity {
	public static final String STATE_CODE = "statusCode";
	public static final String ID = "id";
	public static final String MESSAGE = "message";
	
	private static final long serialVersionUID = -710404169361709516L;
	public String statusCode = "";
	public String id = "";
	public String message = "";
	
	public static LoadingInfoEntity parse(JSONObject jsonObject) throws JSONException {
		LoadingInfoEntity bean = new LoadingInfoEntity();
		
		if(jsonObject.has(STATE_CODE)) {
			bean.statusCode = jsonObject.getString(STATE_CODE);
		}
		if(jsonObject.has(ID)) {
			bean.id = jsonObject.getString(ID);
		}
		if(jsonObject.has(MESSAGE)) {
			// This reply uses the key "message", not "msg" as the other replies do.
			bean.message = jsonObject.getString(MESSAGE);
		}
		
		return bean;
	}
}
