/*
 * Stores video-part download records in the table_video_download table of the database opened
 * through DBHelper. Each row is keyed by the part id and holds the picture and video URLs, the
 * name, the download state, the file size and the part. The constructor opens one writable
 * connection, and every method shares it until closeDB closes it. Both add methods insert only ids
 * that existspartEntity does not find, while updatepartEntity rewrites every data column of an
 * existing row. Reads come back as VideoPartEntity lists from queryAll or as an open cursor from
 * queryTheCursor.
 */
package com.garbelor.greenservice.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbelor.greenservice.model.VideoTypeEntity.VideoDetailEntity.VideoPartEntity;

import java.util.ArrayList;
import java.util.List;

public class DBVideoDownloadManager {
	
	private DBHelper helper;
	private SQLiteDatabase db;
	private static final String TABLE_VIDEO_DOWNLOAD = "table_video_download";

	public DBVideoDownloadManager(Context context) 
	{
		helper = new DBHelper(context);
		// Opening the writable database here creates or upgrades the file during construction, on
		// the caller's thread.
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
				// The check runs on the same connection inside the open transaction, so it sees
				// rows inserted earlier in this loop: a list holding id "7" twice inserts it only
				// once.
				if(!existspartEntity(partEntity))
				{
					// Values are bound by position, so their order must match the table's column
					// order; queryAll reads by column name instead.
					db.execSQL("INSERT INTO " + TABLE_VIDEO_DOWNLOAD + " VALUES(?, ?, ?, ?,?,?,?)",
							new Object[]{partEntity.id,partEntity.picUrl,partEntity.videoUrl,partEntity.videoName,partEntity.downloadState,partEntity.fileSize,partEntity.part});
				}
				
			}
			db.setTransactionSuccessful();  //设置事务处理成功，不设置会自动回滚不提交
			
		} 
		catch (Exception e) 
		{
			// If any insert fails, setTransactionSuccessful is skipped, so every insert already
			// made for this list is rolled back; the error is printed and not passed to the
			// caller.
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
				db.execSQL("delete from " + TABLE_VIDEO_DOWNLOAD + " where id=? ", new Object[]{partEntity.id});
			}
			db.setTransactionSuccessful();  
		} 
		catch (Exception e) 
		{
			// As in add, one failing delete undoes the whole batch and the caller is not told.
			e.printStackTrace();
		}
		finally
		{
			db.endTransaction();
		}
	}

	/**
	 * Returns true when at least one row has the given id; a null cursor or an empty result gives
	 * false.
	 */
	public boolean existspartEntity(VideoPartEntity partEntity)
	{
		boolean exists = true;
		// The cursor is closed before returning.
		Cursor cursor=db.rawQuery("select id from "+TABLE_VIDEO_DOWNLOAD+" where id=?",new String[]{partEntity.id});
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
	 * Like existspartEntity, but the row must also have its state column equal to
	 * book.zip.state.download.done; a row with that id in any other state gives false.
	 */
	public boolean haveDownloadEntity(VideoPartEntity partEntity)
	{
		boolean exists = true;
		Cursor cursor=db.rawQuery("select id from "+TABLE_VIDEO_DOWNLOAD+" where id=? and state=?",new String[]{partEntity.id,"book.zip.state.download.done"});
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
		return exists;
	}
	/**
	 * add a video part if it is not stored yet
	 * @param partEntity
	 */
	public void add(VideoPartEntity partEntity)
	{
		// The existence check runs before the transaction opens; there is no catch here, so an
		// insert error rolls back and then propagates to the caller.
		if(!existspartEntity(partEntity))
		{
			db.beginTransaction(); 
			try 
			{
				
				String str = "INSERT INTO " + TABLE_VIDEO_DOWNLOAD + " VALUES(?, ?, ?, ?,?,?,?)";
				db.execSQL(str, new Object[]{partEntity.id,partEntity.picUrl,partEntity.videoUrl,partEntity.videoName,partEntity.downloadState,partEntity.fileSize,partEntity.part});
			    
				db.setTransactionSuccessful();  
				
			} 
			finally 
			{
				db.endTransaction(); 
			}
		}
	}
	
	
	/**
	 * Overwrites all six data columns of the row whose id matches; if no row has that id, nothing
	 * changes and no error is raised.
	 */
	public void updatepartEntity(VideoPartEntity partEntity) 
	{
		db.beginTransaction();  
		try 
		{
			db.execSQL("UPDATE " + TABLE_VIDEO_DOWNLOAD + " set picUrl=?, videoUrl=?, videoName=?, state=?,fileSize=?,part=? where id=?",
					new Object[] {partEntity.picUrl,partEntity.videoUrl,partEntity.videoName,partEntity.downloadState,partEntity.fileSize,partEntity.part, partEntity.id});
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
	public void delete(VideoPartEntity partEntity) 
	{
		
			// Runs outside any explicit transaction, so the delete is committed immediately.
			db.delete(TABLE_VIDEO_DOWNLOAD, ("id = ?"), new String[] { String.valueOf(partEntity.id) });
	}
	
	/**
	 * query all video parts, return list
	 * @return List<VideoPartEntity>
	 */
	public List<VideoPartEntity> queryAll() 
	{
		// Columns are read by name, so table column order does not matter; the state column fills
		// downloadState, and an empty table gives an empty list.
		ArrayList<VideoPartEntity> partEntities = new ArrayList<VideoPartEntity>();
		Cursor c = queryTheCursor();
		while (c.moveToNext())
		{

			VideoPartEntity partEntity = new VideoPartEntity();
			partEntity.id= c.getString(c.getColumnIndex("id"));
			partEntity.picUrl= c.getString(c.getColumnIndex("picUrl"));
			partEntity.videoUrl= c.getString(c.getColumnIndex("videoUrl"));
			partEntity.videoName= c.getString(c.getColumnIndex("videoName"));
			partEntity.downloadState= c.getString(c.getColumnIndex("state"));
			partEntity.part= c.getString(c.getColumnIndex("part"));
			partEntity.fileSize= c.getString(c.getColumnIndex("fileSize"));
			partEntities.add(partEntity);
		}
		// The cursor from queryTheCursor is closed here; anyone calling queryTheCursor directly
		// must close it themselves.
		c.close();
		return partEntities;
	}

	
	/**
	 * query all video parts, return cursor
	 * @return	Cursor
	 */
	public Cursor queryTheCursor() 
	{
		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_VIDEO_DOWNLOAD, null);
		return c;
	}
	/**
	 * close database
	 */
	public void closeDB() 
	{
		// Closes the connection shared by every method, so later calls on this instance cannot use
		// the database.
		db.close();
	}
}
