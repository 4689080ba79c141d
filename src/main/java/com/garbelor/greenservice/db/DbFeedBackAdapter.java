/*
 * Manages the feed_back.db database, which has one feedbacks table of submitted feedback and its
 * answer, all stored as text. One writable connection opened in the constructor handles
 * statements, inserts, raw queries and explicit transactions, and errors propagate to the caller.
 * Transactions follow SQLiteDatabase rules: begin, mark successful, then end, or the work is
 * rolled back.
 */
package com.garbelor.greenservice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbFeedBackAdapter {

	private static final String DATABASE_NAME = "feed_back.db";
	private static final int DBVERSION = 1;
	private SQLiteDatabase mDatabase;
	private Context mContext;
	private DBHelper mHelper;
	
	// title answerContent answerName seriesName submitDate
	private static final String CREATE_FEED_BACK_TABLE_SQL = "create table feedbacks (_id integer primary key autoincrement, "
			+ "id text, content text, answerContent text, title text, answerName text, seriesName text, submitDate text, picNames text);";
	
	public DbFeedBackAdapter(Context context) {
		mContext = context;
		mHelper = new DBHelper(mContext);
		// Opening here creates the file and its table on first use.
		mDatabase = mHelper.getWritableDatabase();
	}
	
	public void execSQL(String sql) {
		mDatabase.execSQL(sql);
	}
	
	public void execSQL(String sql,Object[] bindArgs) {
		mDatabase.execSQL(sql,bindArgs);
	}
	
	public long insert(String table, String nullColumnHack, ContentValues values){
		return mDatabase.insert(table, nullColumnHack, values);
	}
	
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		// The cursor is returned open; the caller must close it.
		return mDatabase.rawQuery(sql, selectionArgs);
	}
	
	public void close(){
		mDatabase.close();
	}
	
	public SQLiteDatabase getDatabase(){
		return mDatabase;
	}
	
	/**
	 * Call beginTransaction, setTransactionSuccessful and endTransaction in that order, with
	 * endTransaction in a finally block.
	 */
	public void beginTransaction(){
		mDatabase.beginTransaction();
	}
	
	public void setTransactionSuccessful(){
		mDatabase.setTransactionSuccessful();
	}
	
	public void endTransaction(){
		mDatabase.endTransaction();
	}
	
	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DBVERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_FEED_BACK_TABLE_SQL);
		}

		/**
		 * Empty at version 1, so an existing feedbacks table keeps its columns.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
	
}
