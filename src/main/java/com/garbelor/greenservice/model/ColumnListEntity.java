/*
 * Parses a server reply listing columns into a bean holding the status code, the message and one
 * ColumnEntity per element of the "columns" array. The outer parse hands each array element to
 * ColumnEntity.parse, which reads the id and name and derives an icon address from the id. Keys
 * that are absent leave the matching fields at their defaults.
 */
package com.garbelor.greenservice.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ColumnListEntity extends BaseEntity {
	public static final String STATUS_CODE = "statusCode";
	public static final String MSG = "msg";
	private static final String COLUMNS = "columns";
	
	private static final long serialVersionUID = -3863539524920658048L;
	
	/**
	 * Stays null when the reply has no "columns" key; an empty array gives an empty list instead.
	 */
	public ArrayList<ColumnEntity> dataList = null;
	
	public String statusCode = "";
	public String msg = "";
	
	public static ColumnListEntity parse(JSONObject jsonObject, Context activity) throws JSONException {
		ColumnListEntity bean = new ColumnListEntity();
		
		if(jsonObject.has(STATUS_CODE)) {
			bean.statusCode = jsonObject.getString(STATUS_CODE);
		}
		if(jsonObject.has(MSG)) {
			bean.msg = jsonObject.getString(MSG);
		}
		if(jsonObject.has(COLUMNS)) {
			JSONArray jsonArray = jsonObject.getJSONArray(COLUMNS);
			
			// A fresh list is created only after the key is found, so callers can tell "no columns
			// key" (null) from "no columns" (empty).
			bean.dataList = new ArrayList<ColumnListEntity.ColumnEntity>();
			
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				ColumnEntity entity = ColumnEntity.parse(object,activity);
				bean.dataList.add(entity);
			}
		}
		
		return bean;
	}
	
	public static class ColumnEntity extends BaseEntity {
		public static final String ID = "id";
		public static final String NAME = "name";
		public static final String ICON = "icon";
		
		private static final long serialVersionUID = 4388606491690604123L;

		public String icon = "";
		public String id = "";
		public String name = "";
		/**
		 * Not set by parse; it starts true on every parsed column.
		 */
		public boolean isOff = true;
		/**
		 * Filled by other code, not by parse; it stays null after parsing.
		 */
		public List<BookListEntity.BookEntity> dataList = null;
		
		public static ColumnEntity parse(JSONObject jsonObject,Context activity) throws JSONException {
			ColumnEntity bean = new ColumnEntity();

			if(jsonObject.has(ID)) {
				bean.id = jsonObject.getString(ID);
				// The icon is built only when an id is present; for id "7" the icon is the fixed
				// address with "7" appended, and without an id it stays "".
				bean.icon = buildIconUrl(bean.id);
			}
			if(jsonObject.has(NAME)) {
				bean.name = jsonObject.getString(NAME);
			}
			
			return bean;
		}

		private static String buildIconUrl(String columnId) {
			return "http://aftersales.example:7008/app/sale-source-mobile!getBookTypeColumnPic.do?bookTypeColumnId="
					+ columnId;
		}
	}
}
