/*
 * Parses the common reply shape of a status code and a message, each "" when its key is absent.
 */
package com.garbelor.greenservice.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ResultEntity extends BaseEntity {
	public static final String STATE_CODE = "statusCode";
	public static final String MSG = "msg";
	
	private static final long serialVersionUID = 1763969765820367713L;
	
	public String statusCode = "";
	public String msg = "";
	
	/**
	 * Reads only the two shared keys and ignores any other key in the reply.
	 */
	public static ResultEntity parse(JSONObject jsonObject) throws JSONException {
		ResultEntity bean = new ResultEntity();
		
		if(jsonObject.has(STATE_CODE)) {
			bean.statusCode = jsonObject.getString(STATE_CODE);
		}
		
		if(jsonObject.has(MSG)) {
			bean.msg = jsonObject.getString(MSG);
		}
		
		return bean;
	}
}
