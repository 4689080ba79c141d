/*
 * Manages the search_keyword.db database, which has one keywords table holding one keyword text
 * per row. The constructor opens one writable connection, and statement, insert and raw-query
 * calls go straight to it with their errors propagating. There are no transaction methods here, so
 * batching needs the SQLiteDatabase from getDatabase.
 */
package com.garbelor.greenservice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbSearchKeywordAdapter {

	private static final String DATABASE_NAME = "search_keyword.db";
	private static final int DBVERSION = 1;
	private SQLiteDatabase mDatabase;
	private Context mContext;
	private DBHelper mHelper;
	
	/**
	 * Nothing prevents the same keyword from being stored twice; the autoincrement _id gives rows
	 * a unique insertion order.
	 */
	private static final String CREATE_SEARCH_KEYWORD_TABLE_SQL = "create table keywords (_id integer primary key autoincrement, "
			+ "keyword text);";
	
	public DbSearchKeywordAdapter(Context context) {
		mContext = context;
		mHelper = new DBHelper(mContext);
		// Creating the adapter opens the file and makes the table on first use.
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
		// Results come back as an open cursor that the caller must close.
		return mDatabase.rawQuery(sql, selectionArgs);
	}
	
	public void close(){
		mDatabase.close();
	}
	
	public SQLiteDatabase getDatabase(){
		return mDatabase;
	}
	
	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DBVERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_SEARCH_KEYWORD_TABLE_SQL);
		}

		/**
		 * Empty at version 1, so the table stays as onCreate made it.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
	
}
