/*
 * Parses a feedback reply into a bean with status code, message, phone and a list of
 * FeedBackEntity items taken from the "feedbacks" array. The outer parse passes each array element
 * to FeedBackEntity.parse. That method reads the text fields, then the "picNames" array and the
 * "messages" array, handing each message object to FeedBackMessageEntity.parse. A key that is
 * absent leaves its field at the default; an element of the wrong JSON type raises JSONException
 * and ends the whole parse.
 */
package com.garbelor.greenservice.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackListEntity extends BaseEntity
{
	
	public static final String STATUS_CODE = "statusCode";
	public static final String MSG = "msg";
	public static final String PHONE = "phone";
	
	private static final String FEED_BACKS = "feedbacks";
	private static final long serialVersionUID = -7297446194764688277L;
	/**
	 * Null when the reply has no "feedbacks" key; empty when the array is empty.
	 */
	public List<FeedBackEntity> dataList = null;
	
	public String statusCode = "";
	public String msg = "";
	public String phone = "";
	
	public static FeedBackListEntity parse(JSONObject jsonObject) throws JSONException
	{
		FeedBackListEntity bean = new FeedBackListEntity();
		
		if (jsonObject.has(STATUS_CODE))
		{
			bean.statusCode = jsonObject.getString(STATUS_CODE);
		}
		if (jsonObject.has(MSG))
		{
			bean.msg = jsonObject.getString(MSG);
		}
		
		if (jsonObject.has(PHONE))
		{
			bean.phone = jsonObject.getString(PHONE);
		}
		
		if (jsonObject.has(FEED_BACKS))
		{
			JSONArray jsonArray = jsonObject.getJSONArray(FEED_BACKS);
			
			// The list is created only once the key is known to exist, keeping null and empty
			// apart.
			bean.dataList = new ArrayList<FeedBackEntity>();
			
			for (int i = 0; i < jsonArray.length(); i++)
			{
				JSONObject object = jsonArray.getJSONObject(i);
				FeedBackEntity entity = FeedBackEntity.parse(object);
				bean.dataList.add(entity);
			}
		}
		
		return bean;
	}
	
	public static class FeedBackEntity extends BaseEntity
	{
		
		public static final String TITLE = "title";
		public static final String CONTENT = "content";
		public static final String ANSWER_CONTENT = "answerContent";
		public static final String ID = "id";
		public static final String ANSWER_NAME = "answerName";
		public static final String SERIES_NAME = "seriesName";
		public static final String SUBMIT_DATE = "submitDate";
		
		public static final String SCORE = "score";
		
		public static final String PIC_NAMES = "picNames";
		
		public static final String PIC_FILE_SEPRATOR = ",";
		
		public static final String MESSAGES = "messages";
		
		private static final long serialVersionUID = 3307012525680511212L;
		
		public String id = "";
		
		public String content = "";
		public String answerContent = "";
		public String title = "";
		public String answerName = "";
		public String seriesName = "";
		public String submitDate = "";
		
		public String score = "";
		/**
		 * parse leaves videoPath and picPathes at "".
		 */
		public String videoPath = "";
		
		public String picPathes = "";
		/**
		 * Starts as an empty list; parse replaces it with a new list only when "picNames" is
		 * present.
		 */
		public List<String> picNames = new ArrayList<String>();
		/**
		 * Starts empty and parse only appends to it, one entry per message object.
		 */
		public List<FeedBackMessageEntity> msgs = new ArrayList<FeedBackMessageEntity>();
		
		public static FeedBackEntity parse(JSONObject jsonObject) throws JSONException
		{
			FeedBackEntity bean = new FeedBackEntity();
			
			if (jsonObject.has(ID))
			{
				bean.id = jsonObject.getString(ID);
			}
			if (jsonObject.has(CONTENT))
			{
				bean.content = jsonObject.getString(CONTENT);
			}
			if (jsonObject.has(ANSWER_CONTENT))
			{
				bean.answerContent = jsonObject.getString(ANSWER_CONTENT);
			}
			if (jsonObject.has(TITLE))
			{
				bean.title = jsonObject.getString(TITLE);
			}
			if (jsonObject.has(ANSWER_NAME))
			{
				bean.answerName = jsonObject.getString(ANSWER_NAME);
			}
			if (jsonObject.has(SERIES_NAME))
			{
				bean.seriesName = jsonObject.getString(SERIES_NAME);
			}
			if (jsonObject.has(SUBMIT_DATE))
			{
				bean.submitDate = jsonObject.getString(SUBMIT_DATE);
			}
			
			if (jsonObject.has(SCORE))
			{
				bean.score = jsonObject.getString(SCORE);
			}
			
			if (jsonObject.has(PIC_NAMES))
			{
				JSONArray jsonArray = jsonObject.getJSONArray(PIC_NAMES);
				// Blank names are skipped, but kept names are stored untrimmed: ["a.jpg", " ", "
				// b.jpg"] yields ["a.jpg", " b.jpg"].
				bean.picNames = new ArrayList<String>();
				for (int i = 0; i < jsonArray.length(); i++)
				{
					if ("".equals(jsonArray.getString(i).trim()))
					{
						continue;
					}
					bean.picNames.add(jsonArray.getString(i));
				}
			}
			
			if (jsonObject.has(MESSAGES))
			{
				JSONArray jsonArray = jsonObject.getJSONArray(MESSAGES);
				if(jsonArray == null || jsonArray.length() <= 0)
				{
					// Messages are the last field read, so returning here on an empty array gives
					// the same bean as falling through.
					return bean;
				}
				else
				{
					for (int i = 0; i < jsonArray.length(); i++)
					{
						// Each element must be a JSON object, or getJSONObject throws and the
						// whole feedback parse fails.
						JSONObject jo = jsonArray.getJSONObject(i);
						bean.msgs.add(FeedBackMessageEntity.parse(jo));
					}
				}
			}
			
			return bean;
		}
		
	}
}
