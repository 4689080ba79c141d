/*
 * Reads a response's statusCode, msg and content strings into a new object, leaving each as an
 * empty string when its key is absent.
 */
package com.garbelor.greenservice.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SupportMidEntity extends BaseEntity {

	private static final long serialVersionUID = 5407347102675913131L;
	
	/**
	 * The constant is named STATE_CODE but holds the key "statusCode", the same key
	 * SerieListEntity reads.
	 */
	public static final String STATE_CODE = "statusCode";
	public String statusCode = "";
	
	public static final String MSG = "msg";
	public String msg = "";
	
	private static final String CONTENT = "content";
	public String content = "";
	
	
	
	public static SupportMidEntity parse(JSONObject jsonObject) throws JSONException {
		SupportMidEntity bean = new SupportMidEntity();
		if (jsonObject.has(STATE_CODE)) {
			bean.statusCode = jsonObject.getString(STATE_CODE);
		}
		if (jsonObject.has(MSG)) {
			bean.msg = jsonObject.getString(MSG);
		}
		if (jsonObject.has(CONTENT)) {
			bean.content = jsonObject.getString(CONTENT);
		}
	
		return bean;
	}
	
}
