/*
 * Parses one message of a feedback thread, reading its type, content, date and picture path from
 * fixed keys.
 */
package com.garbelor.greenservice.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackMessageEntity extends BaseEntity
{
	private static final long serialVersionUID = 1L;
	public String messageType = "";
	public String messageContent = "";
	public String messageDate = "";
	public String messagePicPath = "";
	
	/**
	 * A null argument returns an entity with every field "", so the caller gets no exception for a
	 * missing message object.
	 */
	public static FeedBackMessageEntity parse(JSONObject jsonObject) throws JSONException
	{
		FeedBackMessageEntity messageEntity = new FeedBackMessageEntity();
		
		if(jsonObject != null)
		{
			if (jsonObject.has("messageType"))
			{
				messageEntity.messageType = jsonObject.getString("messageType");
			}
			if (jsonObject.has("messageContent"))
			{
				messageEntity.messageContent = jsonObject.getString("messageContent");
			}
			if (jsonObject.has("messageDate"))
			{
				messageEntity.messageDate = jsonObject.getString("messageDate");
			}
			if (jsonObject.has("messagePicPath"))
			{
				messageEntity.messagePicPath = jsonObject.getString("messagePicPath");
			}
		}
		
		return messageEntity;
	}
	
}
