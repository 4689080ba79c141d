/*
 * Parses a book-type response into a status code, a message and a list of id and name pairs. parse
 * reads the top-level strings, then hands each element of the "booktypes" array to
 * BookTypeEntity.parse in array order.
 */
package com.garbelor.greenservice.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookTypeListEntity extends BaseEntity
{
	private static final long			serialVersionUID	= -6369655887298214108L;
	public static final String			STATUS_CODE			= "statusCode";
	public static final String			MSG					= "msg";
	private static final String			BOOK_TYPES			= "booktypes";
	/**
	 * Null when "booktypes" is absent, and an empty list when the array is empty.
	 */
	public List<BookTypeEntity>			dataList			= null;
	public String						statusCode			= "";
	public String						msg					= "";
	
	public BookTypeListEntity() {
		
	}
	
	/**
	 * 通用解析接口
	 * 
	 * @param jsonObj
	 * @return
	 */
	public static BookTypeListEntity parse(JSONObject jsonObj) throws JSONException
	{
		BookTypeListEntity bean = new BookTypeListEntity();
		
		// The argument must be non-null, because has is called on it directly.
		if(jsonObj.has(STATUS_CODE))
		{
			bean.statusCode = jsonObj.getString(STATUS_CODE);
		}
		
		if(jsonObj.has(MSG))
		{
			bean.msg = jsonObj.getString(MSG);
		}
		
		if(jsonObj.has(BOOK_TYPES))
		{
			JSONArray jsonArray = jsonObj.getJSONArray(BOOK_TYPES);
			bean.dataList = new ArrayList<BookTypeEntity>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				// An element that is not an object throws JSONException, and the caller gets no
				// partial list.
				JSONObject item = jsonArray.getJSONObject(i);
				BookTypeEntity info = BookTypeEntity.parse(item);
				bean.dataList.add(info);
			}
		}
		
		return bean;
	}
	
	public static class BookTypeEntity extends BaseEntity
	{
		private static final long	serialVersionUID	= 6265669583798259579L;
		public static final String	NAME				= "name";
		public static final String	ID					= "id";
		
		public String				name				= "";
		public String				id					= "";
		
		public BookTypeEntity() {
			
		}
		
		/**
		 * 通用解析接口
		 * 
		 * @param jsonObj
		 * @return
		 */
		public static BookTypeEntity parse(JSONObject jsonObj) throws JSONException
		{
			// Each key is optional, and a missing one leaves its field as "".
			BookTypeEntity bean = new BookTypeEntity();
			
			if(jsonObj.has(NAME))
			{
				bean.name = jsonObj.getString(NAME);
			}
			
			if(jsonObj.has(ID))
			{
				bean.id = jsonObj.getString(ID);
			}
			
			return bean;
		}
	}
}
