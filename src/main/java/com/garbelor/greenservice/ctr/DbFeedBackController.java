/*
 * Keeps the feedbacks table in line with a list of feedback entries, each stored with its text
 * fields and its picture names joined into one comma-separated string. A list sync runs inside one
 * transaction: rows whose id is missing from the incoming list are deleted, then each entry is
 * updated if its id exists or inserted otherwise. Reading turns every row back into an entity,
 * splitting the stored picture names into the entity's list. Deletes resolve a missing _id by
 * looking it up from id.
 */
package com.garbelor.greenservice.ctr;

import android.app.Activity;
import android.database.Cursor;

import com.garbelor.greenservice.db.DbFeedBackAdapter;
import com.garbelor.greenservice.model.FeedBackListEntity;
import com.garbelor.greenservice.model.FeedBackListEntity.FeedBackEntity;
import com.garbelor.greenservice.service.HctApplication;

import java.util.ArrayList;
import java.util.List;

public class DbFeedBackController{

    private DbFeedBackAdapter mDbAdapter;

    /**
     * Uses the application's shared feedback adapter; the cast requires the activity's application
     * to be an HctApplication.
     */
    public DbFeedBackController(Activity activity){
        mDbAdapter = ((HctApplication) activity.getApplication()).getDbFeedBackAdapter();
    }

    /**
     * A zero _id is replaced by the _id found for this id and stored back on the entity; -1 means
     * no row, so nothing is deleted and false is returned.
     */
    public boolean delete(FeedBackEntity entity){
        boolean bState = true;
        if (entity._id == 0){
            entity._id = get_idFromDb(entity);
        }
        if (entity._id != -1){
            String sql = "delete from feedbacks where _id=?";
            mDbAdapter.execSQL(sql,new Object[]{entity._id});
        }
        else{
            bState = false;
        }
        return bState;
    }

    /**
     * Always true; whether it updates or inserts depends only on whether a row with this id
     * exists.
     */
    public boolean insertOrUpdate(FeedBackEntity entity){
            if (isExists(entity)){
                update(entity);
            }
            else{
                insert(entity);
            }
        
        return true;
    }

    private void update(FeedBackEntity entity) {
    	
    	// Joins picNames with commas, putting a separator after every name but the last.
    	StringBuffer sb = new StringBuffer();  
        for (int i = 0; i < entity.picNames.size(); i++){  
            String sPicName = entity.picNames.get(i);
            sb.append(sPicName);  
            if(i < entity.picNames.size() - 1){  
               sb.append(",");  
            }  
        }  
    	
        
    	// Every text column and the joined picture names are overwritten for the row with this id,
    	// while its _id stays unchanged.
    	String sql = "update feedbacks set content=?,answerContent=?,title=?,answerName=?,"+
    	"seriesName=?,submitDate=?,picNames=? where id=?";  
    	mDbAdapter.execSQL(sql,new Object[]{entity.content,entity.answerContent,entity.title,
    			entity.answerName,entity.seriesName,entity.submitDate,sb.toString(),entity.id});      
	}

	/**
	 * Finds stored entries whose id appears nowhere in the incoming list and deletes them one by
	 * one; with an empty incoming list every stored row is removed.
	 */
	private void deleteDeprecatedFeedBackListEntity(FeedBackListEntity listEntity) {
    	FeedBackListEntity inDbListEntity = getFeedBackListEntity();
        List<FeedBackEntity> deprecatedList = new ArrayList<FeedBackEntity>();
    	if(inDbListEntity.dataList != null)
    	{
    		for(FeedBackEntity inDbEntity:inDbListEntity.dataList)
        	{
        		boolean bDeprecated = true;
        		for(FeedBackEntity inNetEntity:listEntity.dataList)
        		{
        			if(inDbEntity.id.equals(inNetEntity.id))
        			{
        				bDeprecated = false;
        			}
        		}
        		if(bDeprecated)
        		{
        			deprecatedList.add(inDbEntity);
        		}
        	}
    		for(FeedBackEntity entity:deprecatedList)
    		{
    			delete(entity);
    		}
    	}	
	}
    
    public boolean insert(FeedBackListEntity listEntity){
        
        // Ends up true only when the incoming list has entries, since insertOrUpdate always
        // returns true.
        boolean bState = false;
        // The deletions and all writes share one transaction: setTransactionSuccessful is reached
        // only if no step throws, and endTransaction runs in finally either way, so a failure part
        // way through is never marked successful.
        mDbAdapter.beginTransaction();
        try{
    	    deleteDeprecatedFeedBackListEntity(listEntity);
    	    for (FeedBackEntity entity:listEntity.dataList){
                if (insertOrUpdate(entity) ){
                    bState = true;
                }
            }
    	    mDbAdapter.setTransactionSuccessful();
        }
        finally
        {
            mDbAdapter.endTransaction();
        }
        return bState;
    }
        
    public boolean insert(FeedBackEntity entity){
        boolean bState = false;
            if (!isExists(entity)){
                
                // Same join as in update: names a.jpg and b.jpg become "a.jpg,b.jpg", and an empty
                // list becomes an empty string.
                StringBuffer sb = new StringBuffer();  
                for (int i = 0; i < entity.picNames.size(); i++){  
                    String sPicName = entity.picNames.get(i);
                    sb.append(sPicName);  
                    if(i < entity.picNames.size() - 1){  
                       sb.append(",");  
                    }  
                }  
                String sql = 
                    "insert into feedbacks (id,content,answerContent,title,answerName," +
                    "seriesName,submitDate,picNames) " +
                    "values (?,?,?,?,?,?,?,?);";
                mDbAdapter.execSQL(sql,new Object[]{entity.id,entity.content,entity.answerContent,
                    entity.title,entity.answerName,entity.seriesName,entity.submitDate,sb.toString()});
                bState = true;
            }
        
        return bState;
    }
    
    /**
     * A count above zero for this id means the row exists; the cursor is closed on both branches
     * before returning.
     */
    public boolean isExists(FeedBackEntity entity) { 
        boolean bState= false; 
        
        String sql = "select count(*) from feedbacks where id=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[]{String.valueOf(entity.id)});
        cursor.moveToFirst(); 
        if (cursor.getInt(0) > 0) {
            cursor.close();
            bState = true;
        } else {
            cursor.close();
        }
        return bState; 
    }
    


    public FeedBackListEntity getFeedBackListEntity(){
        
        FeedBackListEntity listEntity = new FeedBackListEntity();
        listEntity.dataList = getFeedBackEntityLst();
        return listEntity;
    }

    public ArrayList<FeedBackEntity> getFeedBackEntityLst(){
        Cursor cursor = getFeedBackLstCursor();
        ArrayList<FeedBackEntity> list = new ArrayList<FeedBackEntity>();

        cursor.moveToFirst();
        // Column indexes are read again for every row; rows come back in ascending _id order, and
        // an empty table gives an empty list.
        while(cursor.isAfterLast() == false)
        {
            FeedBackEntity entity = new FeedBackEntity();

            int _idIndex = cursor.getColumnIndex("_id");
            int idIndex = cursor.getColumnIndex("id");
            int contentIndex = cursor.getColumnIndex("content");
            int answerContentIndex = cursor.getColumnIndex("answerContent");
            int titleIndex = cursor.getColumnIndex("title");
            
            int answerNameIndex = cursor.getColumnIndex("answerName");
            int seriesNameIndex = cursor.getColumnIndex("seriesName");
            int submitDateIndex = cursor.getColumnIndex("submitDate");
            
            int picNamesIndex = cursor.getColumnIndex("picNames");
                        
            entity._id = cursor.getInt(_idIndex);
            entity.id = cursor.getString(idIndex);
            entity.content = cursor.getString(contentIndex);
            entity.answerContent = cursor.getString(answerContentIndex);
            entity.title = cursor.getString(titleIndex);
            entity.answerName = cursor.getString(answerNameIndex);
            entity.seriesName = cursor.getString(seriesNameIndex);
            entity.submitDate = cursor.getString(submitDateIndex);
            
            // Adds to the entity's existing picNames list, so FeedBackEntity must already have
            // created that list.
            addPicNamesList(cursor,entity,picNamesIndex);
            list.add(entity);
            cursor.moveToNext();
        }
        cursor.close();
        return list;
    }

    private void addPicNamesList(Cursor cursor, FeedBackEntity entity, int picNamesIndex) {
        // Splits on commas, so "a.jpg,b.jpg" gives two names, while an empty stored string gives a
        // single empty-string name because split returns the whole input when nothing matches.
        String[] picNameArray = cursor.getString(picNamesIndex).split(",");  
        if (picNameArray != null){
            for (String sPicName:picNameArray){
                entity.picNames.add(sPicName);
            }
        }
    }

    private Cursor getFeedBackLstCursor(){
    	String sql = "select * from feedbacks order by _id asc";
    	Cursor cursor = mDbAdapter.rawQuery(sql, null);

        return cursor;
    }

    private int get_idFromDb(FeedBackEntity entity) {
        String sql = "select _id from feedbacks where id=?";
        Cursor cursor = mDbAdapter.rawQuery(sql, new String[]{String.valueOf(entity.id)});
        // Looks up by id; when nothing matches, getInt throws on the empty cursor, the catch
        // closes it, and -1 is returned.
        cursor.moveToFirst();
        int _idIndex = cursor.getColumnIndex("_id");
        int _id = -1;
        try{
            _id = cursor.getInt(_idIndex);
            cursor.close();
        }catch(Exception e){
            cursor.close();
        }
        return _id;
    }
}
