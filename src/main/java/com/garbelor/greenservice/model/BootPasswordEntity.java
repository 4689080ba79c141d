/*
 * Parses a boot-password response into five strings: the request's status code and message, plus a
 * boot status, a boot message and a boot password. Each key is optional, and a missing key leaves
 * its field as "".
 */
package com.garbelor.greenservice.model;

import org.json.JSONException;
import org.json.JSONObject;

public class BootPasswordEntity extends BaseEntity
{
    private static final long serialVersionUID = 439712719693268736L;
	
	public static final String STATUS_CODE     = "statusCode";
	public static final String MSG             = "msg";
	public static final String BOOT_STATUS     = "bootStatus";
	public static final String BOOT_MSG        = "bootMsg";
	public static final String BOOT_PWD        = "bootPwd";
	
	public String statusCode = "";
	public String msg        = "";
	public String bootStatus = "";
	public String bootMsg    = "";
	public String bootPwd    = "";
	
	public BootPasswordEntity() {
	
	}
	
	/**
	 * 通用解析接口
	 * 
	 * @param jsonObj
	 * @return
	 */
	public static BootPasswordEntity parse(JSONObject jsonObj) throws JSONException
	{
		// The argument must be non-null; no value is checked or converted.
		BootPasswordEntity bean = new BootPasswordEntity();
		
		if(jsonObj.has(STATUS_CODE))
		{
			bean.statusCode = jsonObj.getString(STATUS_CODE);
		}
		
		if(jsonObj.has(MSG))
		{
			bean.msg = jsonObj.getString(MSG);
		}
		
		if(jsonObj.has(BOOT_STATUS))
		{
			bean.bootStatus = jsonObj.getString(BOOT_STATUS);
		}
		
		if(jsonObj.has(BOOT_MSG))
		{
			bean.bootMsg = jsonObj.getString(BOOT_MSG);
		}

		if(jsonObj.has(BOOT_PWD)) {
			bean.bootPwd = jsonObj.getString(BOOT_PWD);
		}

		return bean;
	}
}
