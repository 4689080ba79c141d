/*
 * Stores search keywords in the keywords table, one row per distinct keyword text, and reads them
 * back highest _id first. Unlike the column and feedback tables, keywords have no update or list
 * sync: entries are only inserted when absent and deleted by _id.
 */
package com.garbelor.greenservice.ctr;

import android.database.Cursor;

import com.garbelor.greenservice.db.DbSearchKeywordAdapter;
import com.garbelor.greenservice.model.KeywordListEntity;
import com.garbelor.greenservice.model.KeywordListEntity.KeywordEntity;

import java.util.ArrayList;

public class DbKeywordController {

	private DbSearchKeywordAdapter mDbAdapter;
    
	public DbKeywordController(DbSearchKeywordAdapter dbAdapter){
		mDbAdapter = dbAdapter;
	}
	
	/**
	 * With _id 0 the row is found by its keyword text; -1 from that lookup returns false without
	 * running SQL.
	 */
	public boolean delete(KeywordEntity entity){
		boolean bState = true;
		if (entity._id == 0){
			entity._id = get_idFromDb(entity);
		}
		if (entity._id != -1){
		    String sql = "delete from keywords where _id=?";
		    mDbAdapter.execSQL(sql, new Object[]{entity._id});	
		}
		else{
			bState = false;
		}
		return bState;
	}
	
	public boolean insert(KeywordEntity entity){
		boolean bState = false;
			// Skips keyword text already stored, so repeated inserts of the same text keep a
			// single row and return false.
			if (!isExists(entity)){
			    String sql = "insert into keywords (keyword) values (?);";
			    mDbAdapter.execSQL(sql, new Object[]{entity.keyword});
			    bState = true;
			}
		
		return bState;
	}
	public boolean isExists(KeywordEntity entity) { 
		boolean bState= false; 
		
		String sql = "select count(*) from keywords where keyword=?";
		Cursor cursor = mDbAdapter.rawQuery(sql, new String[]{String.valueOf(entity.keyword)});
		cursor.moveToFirst(); 
        if (cursor.getInt(0) > 0) {
            cursor.close();
            bState = true;
        } else {
            cursor.close();
        }
		return bState; 
	}
	
	
	public KeywordListEntity getKeywordListEntity(){
		Cursor cursor = getKeywordLstCursor();
		KeywordListEntity listEntity = new KeywordListEntity();
		cursor.moveToFirst();
		while(cursor.isAfterLast() == false)
		{
			KeywordEntity entity = new KeywordEntity();

			int _idIndex = cursor.getColumnIndex("_id");
			int keywordIndex = cursor.getColumnIndex("keyword");
			
			entity._id = cursor.getInt(_idIndex);
			entity.keyword = cursor.getString(keywordIndex);
			// dataList is created only when the first row is read, so a table with no keywords
			// returns an entity whose dataList is null.
			if (listEntity.dataList == null){
				listEntity.dataList = new ArrayList<KeywordEntity>();
			}
			listEntity.dataList.add(entity);
			cursor.moveToNext();
		}
		cursor.close();
		return listEntity;
	}
	
	private Cursor getKeywordLstCursor(){
		String sql = "select * from keywords order by _id desc";
		Cursor cursor = mDbAdapter.rawQuery(sql, null);
		return cursor;
	}

	private int get_idFromDb(KeywordEntity entity) {
	    String sql = "select _id from keywords where keyword=?";
	    Cursor cursor = mDbAdapter.rawQuery(sql, new String[]{String.valueOf(entity.keyword)});
	    cursor.moveToFirst();
	    int _idIndex = cursor.getColumnIndex("_id");
        int _id = -1;
        // getInt throws when no row matched; the catch closes the cursor, and -1 stays as the
        // not-found value.
        try{
            _id = cursor.getInt(_idIndex);
            cursor.close();
        }catch(Exception e){
            cursor.close();
        }
        return _id;
    }
}
