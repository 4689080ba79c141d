/*
 * Copies address parts from a JSON object into a serializable bean, one field per key, with no
 * conversion or checking of the values.
 */
package com.garbelor.greenservice.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduAddressEntity implements Serializable
{
	private static final long	serialVersionUID	= 1L;
	
	/**
	 * Unlike the other beans, these fields start as null, not "", so callers must null-check any
	 * part the response left out.
	 */
	public String	city;
	public String	district;
	public String	province;
	public String	street;
	public String	street_number;
	
	/**
	 * 解析服务器返回的JSON, 获取相应属性的值
	 * 
	 * @param json
	 * @return
	 */
	public static BaiduAddressEntity parse(JSONObject json) throws JSONException
	{
		BaiduAddressEntity bean = new BaiduAddressEntity();
		// A null argument returns a bean whose fields are all null.
		if(json != null)
		{
			if(json.has("city"))
			{
				bean.city = json.getString("city");
			}
			if(json.has("district"))
			{
				bean.district = json.getString("district");
			}
			if(json.has("province"))
			{
				bean.province = json.getString("province");
			}
			if(json.has("street"))
			{
				bean.street = json.getString("street");
			}
			if(json.has("street_number"))
			{
				bean.street_number = json.getString("street_number");
			}
		}
		return bean;
	}
}
