/*
 * Turns a click-count response into a status code, a message and a list of per-book click entries.
 * The outer parse reads the top-level fields, then hands each element of the "bookClickList" array
 * to the nested BookClickEntity.parse, keeping array order. Both the counts and the ids are kept
 * as strings.
 */
package com.garbelor.greenservice.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookClickListEntity extends BaseEntity
{
	private static final long		serialVersionUID	= -8763630950370969985L;
	public static final String		STATUS_CODE			= "statusCode";
	public static final String		MSG					= "msg";
	private static final String		BOOK_CLICK_LIST		= "bookClickList";
	/**
	 * Stays null when the response has no "bookClickList" key, while an empty array gives an empty
	 * list, so null and empty mean different things.
	 */
	public ArrayList<BookClickEntity>	dataList			= null;
	public String					statusCode			= "";
	public String					msg					= "";
	
	public BookClickListEntity() {
		
	}
	
	/**
	 * 通用解析接口
	 * 
	 * @param jsonObj
	 * @return
	 */
	public static BookClickListEntity parse(JSONObject jsonObj) throws JSONException
	{
		JSONArray jsonArray = null;
		BookClickListEntity bean = new BookClickListEntity();
		
		// The argument must be non-null, because has is called on it directly.
		if(jsonObj.has(STATUS_CODE))
		{
			bean.statusCode = jsonObj.getString(STATUS_CODE);
		}
		
		if(jsonObj.has(MSG))
		{
			bean.msg = jsonObj.getString(MSG);
		}
		
		if(jsonObj.has(BOOK_CLICK_LIST))
		{
			jsonArray = jsonObj.getJSONArray(BOOK_CLICK_LIST);
			bean.dataList = new ArrayList<BookClickEntity>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				// getJSONObject throws JSONException if an element is not an object, which aborts
				// the whole parse rather than skipping that element.
				JSONObject item = jsonArray.getJSONObject(i);
				BookClickEntity info = BookClickEntity.parse(item);
				bean.dataList.add(info);
			}
		}
		return bean;
	}
	
	public static class BookClickEntity extends BaseEntity
	{
		private static final long	serialVersionUID	= -4768147878772825110L;
		public static final String	BOOK_ID				= "bookId";
		public static final String	CLICK_COUNT			= "clickCount";
		
		/**
		 * Kept as the string that was sent; no numeric check is done here.
		 */
		public String				clickCount			= "";
		public String				bookId				= "";
		
		public BookClickEntity() {
			
		}
		
		/**
		 * 通用解析接口
		 * 
		 * @param jsonObj
		 * @return
		 */
		public static BookClickEntity parse(JSONObject jsonObj) throws JSONException
		{
			BookClickEntity bean = new BookClickEntity();
			
			if(jsonObj.has(BOOK_ID))
			{
				bean.bookId = jsonObj.getString(BOOK_ID);
			}
			
			if(jsonObj.has(CLICK_COUNT))
			{
				bean.clickCount = jsonObj.getString(CLICK_COUNT);
			}

			return bean;
		}
	}
}
