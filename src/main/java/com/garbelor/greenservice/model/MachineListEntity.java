/*
 * Parses a machine list reply into a status code, a message and one MachineEntity per element of
 * the "machines" array. The outer parse hands each element to MachineEntity.parse, which copies
 * barcode, name, series id, child series id and id. Any absent key leaves its field as "".
 */
package com.garbelor.greenservice.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MachineListEntity extends BaseEntity {
	public static final String STATUS_CODE = "statusCode";
	public static final String MSG = "msg";
	private static final String MACHINES = "machines";
	
	private static final long serialVersionUID = -8254623654417851462L;
	
	/**
	 * Null when "machines" is absent, empty when the array is empty.
	 */
	public List<MachineEntity> dataList = null;
	
	public String statusCode = "";
	public String msg = "";
	
	public static MachineListEntity parse(JSONObject jsonObject) throws JSONException {
		MachineListEntity bean = new MachineListEntity();
		
		if(jsonObject.has(STATUS_CODE)) {
			bean.statusCode = jsonObject.getString(STATUS_CODE);
		}
		if(jsonObject.has(MSG)) {
			bean.msg = jsonObject.getString(MSG);
		}
		if(jsonObject.has(MACHINES)) {
			JSONArray jsonArray = jsonObject.getJSONArray(MACHINES);
			
			// The list exists only once the key is found, so null still means the reply carried no
			// machine list.
			bean.dataList = new ArrayList<MachineEntity>();
			
			for(int i = 0; i < jsonArray.length(); i++) {
				JSONObject object = jsonArray.getJSONObject(i);
				// A non-object element makes getJSONObject throw, which aborts the whole list
				// rather than skipping that element.
				MachineEntity entity = MachineEntity.parse(object);
				bean.dataList.add(entity);
			}
		}
		
		return bean;
	}
	
	/**
	 * One machine record; every field is kept as a string, including ids, so numeric ids arrive as
	 * their text form.
	 */
	public static class MachineEntity extends BaseEntity {
		public static final String BAR_CODE = "barcode";
		public static final String NAME = "name";
		public static final String SERIES_ID = "seriesId";
		public static final String CHILD_SERIES_ID = "childSeriesId";
		public static final String ID = "id";
		
		private static final long serialVersionUID = 689454275024674468L;

		public String barcode = "";
		public String name = "";
		public String seriesId = "";
		public String childSeriesId = "";
		public String id = "";
		
		/**
		 * The fields are read one by one, each only if its key is present, so a partial object
		 * still yields an entity.
		 */
		public static MachineEntity parse(JSONObject jsonObject) throws JSONException {
			MachineEntity bean = new MachineEntity();

			if(jsonObject.has(BAR_CODE)) {
				bean.barcode = jsonObject.getString(BAR_CODE);
			}
			if(jsonObject.has(NAME)) {
				bean.name = jsonObject.getString(NAME);
			}
			if(jsonObject.has(SERIES_ID)) {
				bean.seriesId = jsonObject.getString(SERIES_ID);
			}
			if(jsonObject.has(CHILD_SERIES_ID)) {
				bean.childSeriesId = jsonObject.getString(CHILD_SERIES_ID);
			}
			if(jsonObject.has(ID)) {
				bean.id = jsonObject.getString(ID);
			}
			
			return bean;
		}
	}
}
