/*
 * Parses a message list reply into a status code, a message and one MessagesEntity per element of
 * "messageList". The caller passes a recentMsg value that the list parse stamps onto every parsed
 * item. Each item reads its own status code, message, id, title, series, date and content.
 */
package com.garbelor.greenservice.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessagesListEntity extends BaseEntity{
    public static final String STATUS_CODE = "statusCode";
    public static final String MSG = "msg";
    private static final String MESSAGE_LIST = "messageList";
    private static final long serialVersionUID = -8787292749589542322L;
    
    /**
     * Null when "messageList" is absent, empty when the array is empty.
     */
    public List<MessagesEntity> dataList = null;
    
    public String statusCode = "";
    public String msg = "";
    
    /**
     * recentMsg is not in the JSON; the caller supplies it, and it is the same for all items of
     * one call.
     */
    public static MessagesListEntity parse(JSONObject jsonObject, int recentMsg) throws JSONException {
    	MessagesListEntity  bean = new MessagesListEntity ();
        
        if(jsonObject.has(STATUS_CODE)) {
            bean.statusCode = jsonObject.getString(STATUS_CODE);
        }
        if(jsonObject.has(MSG)) {
            bean.msg = jsonObject.getString(MSG);
        }
        if(jsonObject.has(MESSAGE_LIST)) {
            JSONArray jsonArray = jsonObject.getJSONArray(MESSAGE_LIST);
            
            bean.dataList = new ArrayList<MessagesEntity>();
            
            for(int i = 0; i < jsonArray.length(); i++) {
                JSONObject object = jsonArray.getJSONObject(i);
                MessagesEntity entity = MessagesEntity.parse(object);
                // Set after MessagesEntity.parse returns, because the item parse does not know
                // this value.
                entity.recentMsg = recentMsg;
                bean.dataList.add(entity);
            }
        }
        
        return bean;
    }
    
    public static class MessagesEntity extends BaseEntity {
        public static final String ID = "id";
        public static final String MSG_TITLE = "msgTitle";
        public static final String SERIES_NAME = "seriesName";
        public static final String DATE = "date";
        public static final String MSG_CONTENT = "msgContent";
        public static final String STATUS_CODE = "statusCode";
        public static final String MSG = "msg";
        
        private static final long serialVersionUID = 4635307216179275243L;
        
        public String id = "";
        public String msgTitle = "";
        public String seriesName = "";
        public String date = "";
        /**
         * Left at 0 by MessagesEntity.parse; only the list parse assigns it.
         */
        public int recentMsg = 0;
        public String msgContent = "";
        public String statusCode = "";
        public String msg = "";

        //0代表未读取，1代表已读取
        public int readStatus;
        
        /**
         * Item status code and msg are read per element, apart from the list-level ones;
         * readStatus is not read and stays 0.
         */
        public static MessagesEntity parse(JSONObject jsonObject) throws JSONException {
        	MessagesEntity  bean = new MessagesEntity ();
            
            if(jsonObject.has(STATUS_CODE)) {
                bean.statusCode = jsonObject.getString(STATUS_CODE);
            }
            
            if(jsonObject.has(MSG)) {
                bean.msg = jsonObject.getString(MSG);
            }
            
            if(jsonObject.has(ID)) {
                bean.id = jsonObject.getString(ID);
            }
            if(jsonObject.has(MSG_TITLE)) {
                bean.msgTitle = jsonObject.getString(MSG_TITLE);
            }
            if(jsonObject.has(SERIES_NAME)) {
                bean.seriesName = jsonObject.getString(SERIES_NAME);
            }
            if(jsonObject.has(DATE)) {
                bean.date = jsonObject.getString(DATE);
            }
            if(jsonObject.has(MSG_CONTENT)) {
                bean.msgContent = jsonObject.getString(MSG_CONTENT);
            }
            
            return bean;
        }
    }
}
