/*
 * Manages a separate database file, column.db, with one columns table of id, icon and name text
 * values. Statements, inserts and raw queries pass straight through to a single writable
 * connection opened in the constructor. Errors from these calls are not caught, so they reach the
 * caller.
 */
package com.garbelor.greenservice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbColumnAdapter {

	private static final String DATABASE_NAME = "column.db";
	private static final int DBVERSION = 1;
	private SQLiteDatabase mDatabase;
	private Context mContext;
	private DBHelper mHelper;
	
	/**
	 * Plain create without IF NOT EXISTS, because only onCreate runs it, and SQLiteOpenHelper
	 * calls onCreate just once, when the file is first made.
	 */
	private static final String CREATE_COLUMN_TABLE_SQL = "create table columns (_id integer primary key autoincrement, "
			+ "id text, icon text, name text);";
	
	public DbColumnAdapter(Context context) {
		mContext = context;
		mHelper = new DBHelper(mContext);
		// The database file is opened or created here, so construction fails if it cannot be
		// opened.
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
		// The cursor stays open until the caller closes it.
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
			db.execSQL(CREATE_COLUMN_TABLE_SQL);
		}

		/**
		 * With DBVERSION at 1 this is not reached; any later version increase would leave the
		 * existing table as it is.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
	}
	
}
