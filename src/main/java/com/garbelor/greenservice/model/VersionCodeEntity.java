/*
 * Parses a version-check response into a top-level state plus a nested BodyEntity holding code,
 * state, hcode, explain and url strings. The outer parse passes the "body" object to
 * BodyEntity.parse and then makes sure bodyEntity is set. As a result, callers can read bodyEntity
 * after parse without a null check.
 */
package com.garbelor.greenservice.model;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionCodeEntity extends BaseEntity {

	private static final long serialVersionUID = -1229959364723349933L;
	
	public static final String STATE = "state";
	public String state = "";
	
	private static final String BODY = "body";
	public BodyEntity bodyEntity = null;
	
	
	public static VersionCodeEntity parse(JSONObject jsonObject) throws JSONException {
		VersionCodeEntity bean = new VersionCodeEntity();
		if (jsonObject.has(STATE)) {
			bean.state = jsonObject.getString(STATE);
		}
		if (jsonObject.has(BODY)) {
			JSONObject bodyObject = jsonObject.getJSONObject(BODY);
			bean.bodyEntity = BodyEntity.parse(bodyObject);
		}

		// BodyEntity.parse never returns null, so this branch runs only when "body" is absent;
		// callers then get a BodyEntity whose fields are all empty strings.
		if (bean.bodyEntity == null) {
			bean.bodyEntity = new BodyEntity();
		}
		
		return bean;
	}
	
	public static class BodyEntity extends BaseEntity {

		/**
		 * 查询版本号--bean
		 */
		private static final long serialVersionUID = -5277269118034272059L;

		public static final String CODE = "code";
		public String code = "";

		/**
		 * Separate from the outer state: the outer one comes from the top level of the response,
		 * this one from inside "body".
		 */
		public static final String STATE = "state";
		public String state = "";

		public static final String H_CODE = "hcode";
		public String hcode = "";

		public static final String EXPLAIN = "explain";
		public String explain = "";

		public static final String URL = "url";
		public String url = "";

		
		public static BodyEntity parse(JSONObject jsonObject) throws JSONException {
			BodyEntity bean = new BodyEntity();
			if (jsonObject.has(CODE)) {
				bean.code = jsonObject.getString(CODE);
			}
			if (jsonObject.has(STATE)) {
				bean.state = jsonObject.getString(STATE);
			}
			if (jsonObject.has(H_CODE)) {
				bean.hcode = jsonObject.getString(H_CODE);
			}
			if (jsonObject.has(EXPLAIN)) {
				bean.explain = jsonObject.getString(EXPLAIN);
			}
			if (jsonObject.has(URL)) {
				bean.url = jsonObject.getString(URL);
			}
			return bean;
		}
	}

	
}
