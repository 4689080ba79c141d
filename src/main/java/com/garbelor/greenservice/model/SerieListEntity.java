/*
 * Maps a JSON response into a status code, a message and a list of series, each read by
 * SerieEntity.parse; ChildSerieEntity.parse separately reads a child series with its book ids.
 * Every parse starts from a new object with empty-string defaults and copies a key only when has
 * reports it, so missing keys keep their defaults. A key holding the wrong JSON type makes
 * getJSONArray or getJSONObject throw JSONException, which ends the whole parse.
 */
package com.garbelor.greenservice.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SerieListEntity extends BaseEntity {

	private static final long serialVersionUID = 2717167378367248608L;
	
	/**
	 * Stays null when the response has no "series" key, and becomes an empty list when the key
	 * holds an empty array, so callers must handle both cases.
	 */
	public List<SerieEntity> dataList = null;
		
	public static final String STATUS_CODE = "statusCode";
	public String statusCode = "";

	public static final String MSG = "msg";
	public String msg = "";

	private static final String SERIES = "series";
	
	public static SerieListEntity parse(JSONObject jsonObject, Context activity)
			throws JSONException {
		SerieListEntity bean = new SerieListEntity();
		if (jsonObject.has(STATUS_CODE)) {
			bean.statusCode = jsonObject.getString(STATUS_CODE);
		}
		if (jsonObject.has(MSG)) {
			bean.msg = jsonObject.getString(MSG);
		}
		if (jsonObject.has(SERIES)) {
			
			JSONArray jsonArray = jsonObject.getJSONArray(SERIES);
			bean.dataList = new ArrayList<SerieListEntity.SerieEntity>();

			// Elements keep the array's order; any element that is not a JSON object makes
			// getJSONObject throw, and no bean is returned.
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				SerieEntity entity = SerieEntity.parse(object, activity);
				bean.dataList.add(entity);
			}
		}
		return bean;
	}


	public static class SerieEntity extends BaseEntity {

		private static final long serialVersionUID = -1184120074012623470L;
		
		public List<ChildSerieEntity> childList = null;
		
		public static final String ID = "id";
		public String id = "";

		public static final String NAME = "name";
		public String name = "";

		public String seriesTypeName = "";

		public boolean isOff = true;

		public List<BookListEntity.BookEntity> dataList = null;

		public boolean isSelected = false;

		/**
		 * Fills only id, name and seriesTypeName; childList, dataList, isOff and isSelected keep
		 * their defaults (null, null, true, false).
		 */
		public static SerieEntity parse(JSONObject jsonObject, Context activity)
				throws JSONException {
			SerieEntity bean = new SerieEntity();
			if (jsonObject.has(ID)) {
				bean.id = jsonObject.getString(ID);
			}
			if (jsonObject.has(NAME)) {
				bean.name = jsonObject.getString(NAME);
			}
			// The JSON key "seriesType" is stored in seriesTypeName, so the key and the field name
			// differ.
			if (jsonObject.has("seriesType")) {
				bean.seriesTypeName = jsonObject.getString("seriesType");
			}
			return bean;
		}
	}
	
	/**
	 * 连载里的连载类型
	 *
	 */
	public static class ChildSerieEntity extends BaseEntity {

		private static final long serialVersionUID = 8090264377822604019L;
		
		public static final String SERIES_ID = "seriesId";//所在连载id
		public String seriesId = "";
		
		public static final String CHILD_SERIES_ID = "childSeriesId";
		public String childSeriesId = "";

		public static final String CHILD_SERIES_NAME = "childSeriesName";
		public String childSeriesName = "";

		public String seriesName = "";
		public int childSeriesCount = 0;

		public List<BookListEntity.BookEntity> dataList = null;

		public boolean isSelected = false;

		public boolean isOff = true;
		
		public static final String CHILD_SERIES_BOOK_ID_LIST = "childSeriesBookIdList";
		/**
		 * Starts as an empty list, and parse replaces it only when the key is present, so it is
		 * never null after parse; for example ["12","15"] gives two ids in that order.
		 */
		public ArrayList<String> childSeriesBookIdList = new ArrayList<>();

		/**
		 * Leaves seriesName, childSeriesCount, dataList, isSelected and isOff at their defaults;
		 * only the three id and name keys and the book id list come from JSON.
		 */
		public static ChildSerieEntity parse(JSONObject jsonObject)
				throws JSONException {
			ChildSerieEntity bean = new ChildSerieEntity();
			if (jsonObject.has(CHILD_SERIES_ID)) {
				bean.childSeriesId = jsonObject.getString(CHILD_SERIES_ID);
			}
			if (jsonObject.has(CHILD_SERIES_NAME)) {
				bean.childSeriesName = jsonObject.getString(CHILD_SERIES_NAME);
			}
			if (jsonObject.has(SERIES_ID)) {
				bean.seriesId = jsonObject.getString(SERIES_ID);
			}
			if (jsonObject.has(CHILD_SERIES_BOOK_ID_LIST)) {
				JSONArray jsonArray = jsonObject.getJSONArray(CHILD_SERIES_BOOK_ID_LIST);
				bean.childSeriesBookIdList = new ArrayList<String>();

				for(int i = 0; i < jsonArray.length(); i++) {
					String bookId = jsonArray.getString(i);
					bean.childSeriesBookIdList.add(bookId);
				}
			}
			return bean;
		}
	}

}
