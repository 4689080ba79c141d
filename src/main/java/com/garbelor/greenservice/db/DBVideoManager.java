/*
 * Keeps a list of video parts in the table_video_part table of the database opened through
 * DBHelper; each row holds a part's id, picture and video URLs, name and part, with no state or
 * size. One writable connection, opened in the constructor, serves every method until closeDB.
 * Both add methods skip ids already stored, checked through the private existspartEntity, and
 * updatepartEntity rewrites the other four columns for a matching id. Reads return a
 * VideoPartEntity list from queryAll or an open cursor from queryTheCursor.
 */
package com.garbelor.greenservice.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbelor.greenservice.model.VideoTypeEntity.VideoDetailEntity.VideoPartEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * video part manager
 */
public class DBVideoManager {
	
	private DBHelper helper;
	private SQLiteDatabase db;
	private static final String TABLE_VIDEO_PART = "table_video_part";

	public DBVideoManager(Context context) 
	{
		helper = new DBHelper(context);
		// The file is opened, and created or upgraded if needed, as soon as the manager is
		// constructed.
		db = helper.getWritableDatabase();
	}

	/**
	 * add video parts that are not stored yet
	 * @param partEntities
	 */
	public void add(List<VideoPartEntity> partEntities) 
	{
		db.beginTransaction();  //开始事务
		try 
		{
			for (VideoPartEntity partEntity : partEntities) 
			{
				// The lookup shares the open transaction, so a duplicate id later in the same list
				// sees the earlier insert and is skipped.
				if(!existspartEntity(partEntity))
				{
					// Five values bound by position; their order must match the table's column
					// order.
					db.execSQL("INSERT INTO " + TABLE_VIDEO_PART + " VALUES(?, ?, ?, ?,?)",
							new Object[]{partEntity.id,partEntity.picUrl,partEntity.videoUrl,partEntity.videoName,partEntity.part});
				}
				
			}
			db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
			
		} 
		catch (Exception e) 
		{
			// A failure skips setTransactionSuccessful, so the whole list's inserts are rolled
			// back and the caller only sees the printed trace.
			e.printStackTrace();
		}
		finally 
		{
			db.endTransaction();    //处理完成
		}
	}

	/**
	 * delete video parts
	 * @param partEntities
	 */
	public void delete(List<VideoPartEntity> partEntities) 
	{
		db.beginTransaction();  
		try 
		{
			for (VideoPartEntity partEntity : partEntities) 
			{
				db.execSQL("delete from " + TABLE_VIDEO_PART + " where id=? ", new Object[]{partEntity.id});
			}
			db.setTransactionSuccessful();  
		} 
		catch (Exception e) 
		{
			// One failing delete rolls back every delete in this list.
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	
	/**
	 * True when any row has this id; a null or empty cursor gives false, and the cursor is closed
	 * either way.
	 */
	private boolean existspartEntity(VideoPartEntity partEntity)
	{
		boolean exists = true;
		Cursor cursor=db.rawQuery("select id from "+TABLE_VIDEO_PART+" where id=?",new String[]{partEntity.id});
		if(cursor!=null&&cursor.getCount()!=0)
		{
			if(cursor.getCount()>0)
			{
				exists = true;
			}
			else 
			{
				exists=false;
			}
		}
		else 
		{
			exists=false;
		}
		if(cursor!=null)
		{
			cursor.close();
		}
		return exists;
	}
	
	/**
	 * add a video part if it is not stored yet
	 * @param partEntity
	 */
	public void add(VideoPartEntity partEntity)
	{
		// The check happens before the transaction; an insert error is not caught here and reaches
		// the caller after rollback.
		if(!existspartEntity(partEntity))
		{
			db.beginTransaction(); 
			try 
			{
				
				String str = "INSERT INTO " + TABLE_VIDEO_PART + " VALUES(?, ?, ?, ?, ?)";
				db.execSQL(str, new Object[]{partEntity.id,partEntity.picUrl,partEntity.videoUrl,partEntity.videoName,partEntity.part});
			    
				db.setTransactionSuccessful();  
				
			} 
			finally 
			{
				db.endTransaction(); 
			}
		}
	}
	
	
	/**
	 * Updates picUrl, videoUrl, videoName and part where id matches; an unknown id changes no row.
	 */
	public void updatepartEntity(VideoPartEntity partEntity) 
	{
		db.beginTransaction();  
		try 
		{
			db.execSQL("UPDATE " + TABLE_VIDEO_PART + " set picUrl=? , videoUrl=? , videoName=?, part=?where id=?",
					new Object[] {partEntity.picUrl,partEntity.videoUrl,partEntity.videoName,partEntity.part, partEntity.id});
			db.setTransactionSuccessful();  
		} 
		finally 
		{
			db.endTransaction(); 
		}
	}
	
	/**
	 * delete a video part
	 * @param partEntity
	 */
	public void deleteOldPwd(VideoPartEntity partEntity) 
	{
		
			// Deletes every row with this id at once, without a transaction.
			db.delete(TABLE_VIDEO_PART, ("id = ?"), new String[] { String.valueOf(partEntity.id) });
	}
	
	/**
	 * query all video parts, return list
	 * @return List<VideoPartEntity>
	 */
	
	public List<VideoPartEntity> queryAll() 
	{
		ArrayList<VideoPartEntity> partEntities = new ArrayList<VideoPartEntity>();
		Cursor c = queryTheCursor();
		// Columns are looked up by name, so the result does not depend on table column order; an
		// empty table yields an empty list.
		while (c.moveToNext())
		{

			VideoPartEntity partEntity = new VideoPartEntity();
			partEntity.id= c.getString(c.getColumnIndex("id"));
			partEntity.picUrl= c.getString(c.getColumnIndex("picUrl"));
			partEntity.videoUrl= c.getString(c.getColumnIndex("videoUrl"));
			partEntity.videoName= c.getString(c.getColumnIndex("videoName"));
			partEntity.part= c.getString(c.getColumnIndex("part"));
			partEntities.add(partEntity);
		}
		// queryAll closes the cursor it obtained; direct callers of queryTheCursor must close
		// theirs.
		c.close();
		return partEntities;
	}
	/**
	 * query all video parts, return cursor
	 * @return	Cursor
	 */
	public Cursor queryTheCursor() 
	{
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_VIDEO_PART, null);
		return c;
	}
	/**
	 * close database
	 */
	public void closeDB() 
	{
		// After this, the shared connection is closed and the other methods can no longer use it.
		db.close();
	}
}
