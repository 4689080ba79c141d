/*
 * Builds an id and name pair from a JSON object, leaving either field as an empty string when its
 * key is absent.
 */
package com.garbelor.greenservice.model;

import org.json.JSONException;
import org.json.JSONObject;

public class AttrEntity extends BaseEntity
{
	private static final long	serialVersionUID	= 7084740916307013863L;
	
	public String	id	= "";
	public String	name	= "";
	
	public AttrEntity()
	{
		
	}
	
	/**
	 * 通用解析接口
	 * 
	 * @param jsonObj
	 * @return
	 */
	public static AttrEntity parse(JSONObject jsonObj) throws JSONException
	{
		AttrEntity bean = new AttrEntity();
		
		// A null object yields a bean with both fields empty rather than an exception.
		if(jsonObj != null)
		{
			if(jsonObj.has("id"))
			{
				bean.id = jsonObj.getString("id");
			}
			if(jsonObj.has("name"))
			{
				bean.name = jsonObj.getString("name");
			}
		}
		
		return bean;
	}
}
