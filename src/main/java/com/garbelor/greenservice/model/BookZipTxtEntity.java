/*
 * Parses the text of a book archive into two flat lists, one of title entries and one of content
 * entries. parse fills each list independently from "entryTitleList" and "entryList", passing each
 * element to EntryTitleEntity.parse or EntryEntity.parse in array order. Title entries carry
 * parentId and level fields, and content entries carry entryTitleId; parse keeps all of these as
 * given and does not link or validate them.
 */
package com.garbelor.greenservice.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookZipTxtEntity extends BaseEntity
{
	private static final long	serialVersionUID	= -8739523329733588538L;
	
	private static final String ENTRY_TITLE_LIST    = "entryTitleList";
	private static final String ENTRY_LIST          = "entryList";
	
	/**
	 * Both lists stay null when their key is absent, and are empty lists for an empty array.
	 */
	public List<EntryTitleEntity> entryTitleList = null;
	public List<EntryEntity> entryList           = null;
	
	public BookZipTxtEntity() {
		
	}
	
	/**
	 * 通用解析接口
	 * 
	 * @param jsonObj
	 * @return
	 */
	public static BookZipTxtEntity parse(JSONObject jsonObj) throws JSONException
	{
		BookZipTxtEntity bean = new BookZipTxtEntity();
		
		// The argument must be non-null, because has is called on it directly.
		if(jsonObj.has(ENTRY_TITLE_LIST))
		{
			JSONArray jsonArray = jsonObj.getJSONArray(ENTRY_TITLE_LIST);
			bean.entryTitleList = new ArrayList<EntryTitleEntity>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				// Any element that is not an object throws JSONException, and no bean is returned.
				JSONObject item = jsonArray.getJSONObject(i);
				EntryTitleEntity info = EntryTitleEntity.parse(item);
				bean.entryTitleList.add(info);
			}
		}
		
		if(jsonObj.has(ENTRY_LIST))
		{
			JSONArray jsonArray = jsonObj.getJSONArray(ENTRY_LIST);
			bean.entryList = new ArrayList<EntryEntity>();
			for(int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject item = jsonArray.getJSONObject(i);
				EntryEntity info = EntryEntity.parse(item);
				bean.entryList.add(info);
			}
		}
		
		return bean;
	}
	
	public static class EntryTitleEntity extends BaseEntity
	{
		private static final long	serialVersionUID	= 7590037277344752801L;
		
		public static final String  ID               = "id";
		public static final String  BOOK_ID          = "bookId";
		public static final String  PARENT_ID        = "parentId";
		public static final String  LEVEL            = "level";
		public static final String  TITLE_CONTENTS   = "titleContents";
		
		public String id             = "";
		public String bookId         = "";
		public String parentId       = "";
		/**
		 * level and parentId are kept as strings, with no numeric conversion or range check.
		 */
		public String level          = "";
		public String titleContents  = "";
		
		public EntryTitleEntity() {
		
		}
		
		/**
		 * 通用解析接口
		 * 
		 * @param jsonObj
		 * @return
		 */
		public static EntryTitleEntity parse(JSONObject jsonObj) throws JSONException
		{
			// Every key is optional, and missing ones leave "", so a bean may carry empty ids.
			EntryTitleEntity bean = new EntryTitleEntity();
			
			if(jsonObj.has(ID))
			{
				bean.id = jsonObj.getString(ID);
			}
			
			if(jsonObj.has(BOOK_ID))
			{
				bean.bookId = jsonObj.getString(BOOK_ID);
			}
			
			if(jsonObj.has(PARENT_ID))
			{
				bean.parentId = jsonObj.getString(PARENT_ID);
			}
			
			if(jsonObj.has(LEVEL))
			{
				bean.level = jsonObj.getString(LEVEL);
			}
			
			if(jsonObj.has(TITLE_CONTENTS))
			{
				bean.titleContents = jsonObj.getString(TITLE_CONTENTS);
			}
			
			return bean;
		}
	} // end of class EntryTitleEntity
	
	public static class EntryEntity extends BaseEntity
	{
		private static final long	serialVersionUID	= 3393175299862529528L;
		
		public static final String  ENTRY_TITLE_ID  = "entryTitleId";
		public static final String  CONTENTS        = "contents";
		
		public String entryTitleId = "";
		public String contents     = "";
		
		/**
		 * parse does not set these two fields; they stay "" unless a caller assigns them after
		 * parsing.
		 */
		public String bookId       = "";
		public String titleContents=  "";
		
		
		public EntryEntity() {
		}
		
		/**
		 * 通用解析接口
		 * 
		 * @param jsonObj
		 * @return
		 */
		public static EntryEntity parse(JSONObject jsonObj) throws JSONException
		{
			// Only two keys are read, and a missing key leaves its field as "" rather than null.
			EntryEntity bean = new EntryEntity();
			
			if(jsonObj.has(ENTRY_TITLE_ID))
			{
				bean.entryTitleId = jsonObj.getString(ENTRY_TITLE_ID);
			}
			
			if(jsonObj.has(CONTENTS))
			{
				bean.contents = jsonObj.getString(CONTENTS);
			}			
			return bean;
		}
	} // end of class EntryEntity
}
