/*
 * Parses a video category with its videos, and each video with its parts, through three nested
 * parse methods called top-down: VideoTypeEntity.parse calls VideoDetailEntity.parse for each
 * "videos" element, which calls VideoPartEntity.parse for each "videoPartList" element. Each one
 * returns null for a null input. Otherwise it returns a new object with empty-string defaults,
 * overwritten by the keys that are present. makeVideoFileName then turns a part into a local .mp4
 * path.
 */
package com.garbelor.greenservice.model;

import android.content.Context;

import com.garbelor.greenservice.utils.HctConstants;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoTypeEntity extends BaseEntity {

	private static final long serialVersionUID = 490472138337484883L;

	/**
	 * Null when "videos" is absent, and an empty list when it is present but empty; statusCode and
	 * msg are not filled by parse.
	 */
	public List<VideoDetailEntity> entities;

	public String statusCode = "";

	public String msg = "";

	public String typeName = "";

	public String typeId = "";


	public static VideoTypeEntity parse(JSONObject jsonObject)
			throws JSONException {

		if (jsonObject == null) {
			return null;
		}

		VideoTypeEntity typeEntity = new VideoTypeEntity();
		if (jsonObject.has("typeName")) {
			typeEntity.typeName = jsonObject.getString("typeName");
		}
		if (jsonObject.has("typeId")) {
			typeEntity.typeId = jsonObject.getString("typeId");
		}
		if (jsonObject.has("videos")) {
			typeEntity.entities = new ArrayList<>();
			JSONArray array = jsonObject.getJSONArray("videos");
			// Any element that is not a JSON object makes getJSONObject throw JSONException, and
			// the whole type is abandoned.
			if (array != null && array.length() > 0) {
				for (int i = 0; i < array.length(); i++) {
					JSONObject videoJson = array.getJSONObject(i);
					typeEntity.entities.add(VideoDetailEntity.parse(videoJson));
				}
			}
		}
		return typeEntity;
	}


	public static class VideoDetailEntity extends BaseEntity {

		private static final long serialVersionUID = 17L;

		public String id = "";

		public String picUrl = "";

		public String count = "";
		
		public String name = "";

		public String introduce = "";
		
		public String parts = "";

		public String detail = "";

		/**
		 * Unlike entities above, this stays null both when "videoPartList" is absent and when it
		 * is empty, because the early returns come before the list is created.
		 */
		public List<VideoPartEntity> partEntities;

		public static VideoDetailEntity parse(JSONObject jsonObject)
				throws JSONException {

			if (jsonObject == null) {
				return null;
			}

			VideoDetailEntity detailEntity = new VideoDetailEntity();
			if (jsonObject.has("id")) {
				detailEntity.id = jsonObject.getString("id");
			}
			if (jsonObject.has("picUrl")) {
				detailEntity.picUrl = jsonObject.getString("picUrl");
			}
			if (jsonObject.has("count")) {
				detailEntity.count = jsonObject.getString("count");
			}
			if (jsonObject.has("detail")) {
				detailEntity.detail = jsonObject.getString("detail");
			}

			if (jsonObject.has("name")) {
				detailEntity.name = jsonObject.getString("name");
			}

			if (jsonObject.has("introduce")) {
				detailEntity.introduce = jsonObject.getString("introduce");
			}

			if (jsonObject.has("parts")) {
				detailEntity.parts = jsonObject.getString("parts");
			}

			// The early exit keeps the scalar fields already read, since the part list is the last
			// thing parsed.
			if (!jsonObject.has("videoPartList")) {
				return detailEntity;
			}

			JSONArray jsonArray = jsonObject.getJSONArray("videoPartList");

			if (jsonArray == null || jsonArray.length() <= 0) {
				return detailEntity;
			}

			detailEntity.partEntities = new ArrayList<>();

			for (int i = 0; i < jsonArray.length(); i++) {

				detailEntity.partEntities.add(VideoPartEntity.parse(jsonArray.getJSONObject(i)));

			}

			return detailEntity;
		}


		public static class VideoPartEntity extends BaseEntity {

			private static final long serialVersionUID = 18L;

			public String id = "";

			public String picUrl = "";

			public String videoUrl = "";

			public String part = "";

			/**
			 * parse fills only id, picUrl, videoUrl, part and fileSize; this field and the ones
			 * below keep their defaults: empty strings, null for doWhatClick, and 0 for the ints.
			 */
			public String videoName = "";

			public String fileSize = "";

			public String downloadState = "";

			public String doWhatClick;

			public int progress;

			//通知的id
			public int notificationId;

			public static VideoPartEntity parse(JSONObject jsonObject)
					throws JSONException {

				if (jsonObject == null) {
					return null;
				}

				VideoPartEntity entity = new VideoPartEntity();
				if (jsonObject.has("id")) {
					entity.id = jsonObject.getString("id");
				}
				if (jsonObject.has("picUrl")) {
					entity.picUrl = jsonObject.getString("picUrl");
				}

				if (jsonObject.has("videoUrl")) {
					entity.videoUrl = jsonObject.getString("videoUrl");
				}

				if (jsonObject.has("part")) {
					entity.part = jsonObject.getString("part");
				}

				if (jsonObject.has("fileSize")) {
					entity.fileSize = jsonObject.getString("fileSize");
				}

				return entity;
			}



			/**
			 * Builds the path from the books root path, a fixed cache subfolder and
			 * videoName_part.mp4; for videoName "Intro" and part "2" the path ends in
			 * "/Intro_2.mp4". Because parse leaves videoName empty, a freshly parsed part with
			 * part "2" gives a name ending in "/_2.mp4" unless videoName is set first.
			 */
			public static String makeVideoFileName(VideoPartEntity partEntity, Context applicationContext) {

				String path = HctConstants.getBooksRootPath(applicationContext) + "/hct/gree/sales_service/cache/video/"+partEntity.videoName+"_"+partEntity.part+".mp4";

				return path;
			}
		}
	}
}
