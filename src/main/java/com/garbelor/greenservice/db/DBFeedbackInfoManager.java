/*
 * Stores and reads feedback records in table_feedback_info, mapping FeedBackEntity fields to
 * columns: submitDate to date, answerContent to content, picPathes to filePathes and answerName to
 * title. The batch and single writes and the update run inside transactions. Reads either hand
 * back raw cursors or build entity lists from the date-ordered cursor. setMessageReadStatus is the
 * one method that reads another table, copying readStatus onto a MessagesEntity.
 */
package com.garbelor.greenservice.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garbelor.greenservice.model.FeedBackListEntity.FeedBackEntity;
import com.garbelor.greenservice.model.MessagesListEntity.MessagesEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps table_feedback_info in the shared greenpwd.db. Each instance opens its own DBHelper and
 * writable handle, which stay open until closeDB is called. A message's read status is read from
 * table_message, where messages keep it.
 */
public class DBFeedbackInfoManager {
	private DBHelper helper;
	private SQLiteDatabase db;
	private static final String TABLE_FEEDBACK_INFO = "table_feedback_info";

	public DBFeedbackInfoManager(Context context) {
		helper = new DBHelper(context);
		db = helper.getWritableDatabase();
	}

	/**
	 * Any exception is printed and swallowed, so setTransactionSuccessful is skipped and the whole
	 * batch rolls back without the caller being told.
	 */
	public void add(List<FeedBackEntity> msgs) {
		db.beginTransaction();
		try {
			for (FeedBackEntity msg : msgs) {
				// The positional VALUES list follows the column order in DBHelper's CREATE
				// statement, and the leading null lets SQLite assign the AUTOINCREMENT id.
				db.execSQL("INSERT INTO " + TABLE_FEEDBACK_INFO + " VALUES(?,?, ?, ?, ?, ?,?)",
						new Object[]{null, msg.submitDate
					, msg.seriesName, msg.answerContent, msg.videoPath, msg.picPathes, msg.answerName});
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	public void delete(List<FeedBackEntity> msgs) {
		db.beginTransaction();
		try {
			for (FeedBackEntity msg : msgs) {
				db.execSQL("delete from " + TABLE_FEEDBACK_INFO + " where id=? ",
						new Object[]{msg.id});
			}
			db.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Unlike the list version, an exception here reaches the caller after endTransaction rolls the
	 * insert back.
	 */
	public void add(FeedBackEntity msg) {
		db.beginTransaction();
		try {
			db.execSQL("INSERT INTO " + TABLE_FEEDBACK_INFO + " VALUES(?,?, ?, ?, ?, ?,?)", new Object[]{
					null, msg.submitDate,msg.seriesName, msg.answerContent, msg.videoPath, msg.picPathes, msg.answerName});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Rewrites every column but id for the row whose id equals msg.id; no matching row means no
	 * change.
	 */
	public void updateMsg(FeedBackEntity msg) {
		db.beginTransaction();
		try {
			db.execSQL("UPDATE " + TABLE_FEEDBACK_INFO
							+ " set date=? ,seriesName=? ,content=?,videoPath=? ,filePathes=? ,title=? where id=?",
					new Object[]{msg.submitDate,msg.seriesName, msg.answerContent,
							msg.videoPath, msg.picPathes, msg.answerName,msg.id});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Returns the object it was given, with readStatus taken from the table_message row of the
	 * same id. A null entity comes back as null, and a query error is printed and leaves
	 * readStatus unchanged.
	 */
	public MessagesEntity setMessageReadStatus(MessagesEntity entity) {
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

	public void delete(FeedBackEntity entity) {
		db.delete(TABLE_FEEDBACK_INFO, "id = ?",
				new String[]{String.valueOf(entity.id)});
	}

	/**
	 * If reading a row throws, the rows built so far are still returned.
	 */
	public List<FeedBackEntity> queryAll() {
		ArrayList<FeedBackEntity> msgs = new ArrayList<FeedBackEntity>();
		Cursor c = queryTheCursor();
		try {
			while (c.moveToNext()) {
				FeedBackEntity msg = new FeedBackEntity();
				msg.id = c.getString(c.getColumnIndex("id"));
				msg.picPathes = c.getString(c.getColumnIndex("filePathes"));
				msg.content = c.getString(c.getColumnIndex("content"));
				msg.title = c.getString(c.getColumnIndex("title"));
				msg.seriesName =c.getString(c.getColumnIndex("seriesName"));
				msg.videoPath = c.getString(c.getColumnIndex("videoPath"));
				msg.submitDate = c.getString(c.getColumnIndex("date"));
				// A non-blank filePathes value is split on commas into picNames, so "a.jpg,b.jpg"
				// adds two entries.
				if (msg.picPathes != null && !"".equals(msg.picPathes.trim())) {
					String[] pics = msg.picPathes.split(",");
					if (pics != null && pics.length > 0) {
						for (String string : pics) {
							msg.picNames.add(string);
						}
					}
				}
				msgs.add(msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		c.close();
		return msgs;

	}

	/**
	 * date is VARCHAR, so the ordering is by text comparison. The caller must close the returned
	 * cursor.
	 */
	public Cursor queryTheCursor() {
		Cursor c = db.rawQuery("SELECT * FROM table_feedback_info order by date desc", null);
		return c;
	}

	/**
	 * Matches date exactly, newest id first, and the caller closes the cursor.
	 */
	public Cursor fetchFromDate(String date) throws SQLException {
		String sql = "SELECT * FROM table_feedback_info WHERE date = ? order by id desc";
		Cursor cursor = db.rawQuery(sql, new String[]{date});
		return cursor;
	}

	/**
	 * Nothing reopens the handle, so later calls on this instance fail.
	 */
	public void closeDB() {
		db.close();
	}
}
