/*
 * Parses a version-check response into strings for the status code, the message, whether a new
 * version exists, the new version code and an update flag.
 */
package com.garbelor.greenservice.model;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionEntity extends BaseEntity {
	private static final long	serialVersionUID				= -9130516995986776298L;
	
	private static final String	IS_NEW							= "isNew";
	/**
	 * Reads the key "theNewVersionCode" into theNewVersionCode, despite the constant's name.
	 */
	private static final String	IS_NEW_VERSION_CODE				= "theNewVersionCode";
	private static final String	UPDATE_FLAG						= "updateFlag";

    public static final String  MSG								= "msg";
	public static final String  STATE_CODE						= "statusCode";
	
	public String				isNew							= "";
	public String				theNewVersionCode				= "";
	/**
	 * Holds the raw flag text; parse does not convert it to UpdateFlag, so callers have to map it
	 * themselves.
	 */
	public String				updateFlag						= "";

    public String		        statusCode						= "";
    public String               msg                             = "";
	

	/**
	 * Three update policies; nothing in parse assigns them.
	 */
	public enum UpdateFlag {Enforce, Recommend, Ignore};

	/**
	 * 通用解析接口
	 * 
	 * @param jsonObj
	 * @return
	 */
	public static CheckVersionEntity parse(JSONObject jsonObj)
			throws JSONException {
		// There is no null check on the argument, and a missing key leaves its field as "".
		CheckVersionEntity bean = new CheckVersionEntity();

		if (jsonObj.has(STATE_CODE)) {
			bean.statusCode = jsonObj.getString(STATE_CODE);
		}
		
		if (jsonObj.has(MSG)) {
			bean.msg = jsonObj.getString(MSG);
		}
		
		if (jsonObj.has(IS_NEW)) {
			bean.isNew = jsonObj.getString(IS_NEW);
		}

		if (jsonObj.has(IS_NEW_VERSION_CODE)) {
			bean.theNewVersionCode = jsonObj.getString(IS_NEW_VERSION_CODE);
		}

		if (jsonObj.has(UPDATE_FLAG)) {
			bean.updateFlag = jsonObj.getString(
					UPDATE_FLAG);
		}

		return bean;
	}
}
