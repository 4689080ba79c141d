package com.garbelor.greenservice.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garbelor.greenservice.model.MessagesListEntity.MessagesEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores messages in table_message, keyed by their VARCHAR id.
 */
public class DBMessageManager {
	private DBHelper helper;
	private SQLiteDatabase db;
	private static final String TABLE_MESSAGE = "table_message";

	public DBMessageManager(Context context) {
		// 得到一个DBHelper的对象，构造方法一定会被自动调用
		helper = new DBHelper(context);
		// 得到一个数据库的操作对象，整个这个DBHelper类，会被自动调用
		db = helper.getWritableDatabase();
	}

	public void add(List<MessagesEntity> msgs) {
		db.beginTransaction();
		try {
			for (MessagesEntity msg : msgs) {
				// Ids already stored are skipped, so re-adding a fetched list does not break the
				// primary key and existing rows keep their readStatus.
				if(!existsMsg(msg)){
					db.execSQL("INSERT INTO " + TABLE_MESSAGE	+ " VALUES(?, ?, ?, ?, ?,?)",
							new Object[]{msg.id, msg.date,msg.seriesName, msg.readStatus, msg.recentMsg,msg.msgTitle});
				}
			}
			// A failure rolls back the whole batch, but it is only printed and never reaches the
			// caller.
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public void delete(List<MessagesEntity> msgs) {
		db.beginTransaction();
		try {
			for (MessagesEntity msg : msgs) {
				db.execSQL("delete from " + TABLE_MESSAGE + " where id=? ",new Object[]{msg.id});
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * True only when a row with this id is already stored.
	 */
	private boolean existsMsg(MessagesEntity msg){
		Cursor c = db.rawQuery("select id from "+TABLE_MESSAGE+" where id=?", new String[]{msg.id});
		if(c!=null&&c.getCount()!=0){
			return c.getCount() > 0;
		}
		return false;
	}

	/**
	 * @检查未读消息的条数
	 * @return 未读消息的条数
	 */
	public Integer getUnreadMessageCount() {
		// Counts rows that are unread (readStatus 0) and recent (recentMsg 1). Returns 0 if the
		// cursor has no columns.
		Integer count = 0;
		String sql = "SELECT COUNT(id) countNum FROM table_message WHERE readStatus=0 and recentMsg=1";
		Cursor cursor = db.rawQuery(sql, null);
		if (cursor != null && cursor.getColumnCount() > 0) {
			cursor.moveToFirst();
			count = cursor.getInt(cursor.getColumnIndex("countNum"));
			cursor.close();
		}

		return count;

	}

	/**
	 * The existence check runs before the transaction begins, not inside it.
	 */
	public  void add(MessagesEntity msg) {
		if(!existsMsg(msg)){
			db.beginTransaction();
			try {
				db.execSQL("INSERT INTO " + TABLE_MESSAGE	+ " VALUES(?, ?, ?, ?, ?,?)",
						new Object[]{msg.id, msg.date,msg.seriesName, msg.readStatus, msg.recentMsg,msg.msgTitle});
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public void updateMsg(MessagesEntity msg) {
		db.beginTransaction();
		try {
			// Only readStatus and date are changed; title and seriesName keep their stored values.
			db.execSQL("UPDATE " + TABLE_MESSAGE + " set readStatus=? ,date=?" + "where id=?",
					new Object[]{msg.readStatus,msg.date,msg.id});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 通过表id将message实体中的状态更新为readStatus
	 * @param entity
	 */
	public MessagesEntity setMessageReadStatus(MessagesEntity entity) {
		// A null entity is returned unchanged. If the query fails, readStatus keeps whatever value
		// it had before.
		if (entity != null) {
			try {
				String sql = "SELECT readStatus rs FROM table_message WHERE id=?";
				Cursor cursor = db.rawQuery(sql, new String[]{entity.id});
				if (cursor != null && cursor.getColumnCount() > 0) {
					cursor.moveToFirst();
					entity.readStatus = cursor.getInt(cursor.getColumnIndex("rs"));
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return entity;
	}

	/**
	 * Deletes the message whose id equals the entity's id.
	 */
	public void deleteOldPwd(MessagesEntity pwd) {
		db.delete(TABLE_MESSAGE, "id = ?",new String[]{String.valueOf(pwd.id)});
	}

	public List<MessagesEntity> queryAll() {
		ArrayList<MessagesEntity> msgs = new ArrayList<MessagesEntity>();
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			MessagesEntity msg = new MessagesEntity();
			msg.id = c.getString(c.getColumnIndex("id"));
			msg.date = c.getString(c.getColumnIndex("date"));
			msg.msgTitle = c.getString(c.getColumnIndex("msgTitle"));
			msg.readStatus = c.getInt(c.getColumnIndex("readStatus"));
			msg.seriesName = c.getString(c.getColumnIndex("seriesName"));
			msgs.add(msg);
		}
		c.close();
		return msgs;

	}

	/**
	 * 查询最新的6条消息
	 * @return
	 */
	public List<MessagesEntity> queryThreeMsg() {
		ArrayList<MessagesEntity> msgs = new ArrayList<MessagesEntity>();
		try {
			// limit 0,6 means offset 0 and at most six rows, taken from recent messages only, with
			// the newest date first.
			String sql="SELECT * FROM table_message where recentMsg=1 order by date desc limit 0,6";
			Cursor c = db.rawQuery(sql, null);
			while (c.moveToNext()) {
				MessagesEntity msg = new MessagesEntity();
				msg.id = c.getString(c.getColumnIndex("id"));
				msg.date = c.getString(c.getColumnIndex("date"));
				msg.msgTitle = c.getString(c.getColumnIndex("msgTitle"));
				msg.readStatus = c.getInt(c.getColumnIndex("readStatus"));
				msg.recentMsg = c.getInt(c.getColumnIndex("recentMsg"));
				msg.seriesName = c.getString(c.getColumnIndex("seriesName"));
				msgs.add(msg);
			}
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return msgs;

	}

	/**
	 * Returns only rows with recentMsg=1. The caller owns the cursor and must close it.
	 */
	public Cursor queryTheCursor() {
		Cursor c = db
				.rawQuery("SELECT * FROM " + TABLE_MESSAGE + " where recentMsg=1 "
						+ " order by "
						+ "date" + " desc", null);
		return c;
	}

	public Cursor fetchFromDate(String date) throws SQLException {
		String sql = "SELECT * FROM " + TABLE_MESSAGE + " WHERE date = ? order by _id desc";
		Cursor cursor = db.rawQuery(sql, new String[]{date});
		return cursor;
	}
	public void closeDB() {
		db.close();
	}
}
