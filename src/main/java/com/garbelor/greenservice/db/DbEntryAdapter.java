/*
 * Manages the entry.db database of book tables of contents and entry texts: entryTitleList holds
 * titles with their parent id, level and book id, and entryList holds contents keyed by an entry
 * title id and a book id. Statements, inserts and raw queries go straight to one writable
 * connection opened in the constructor, and their errors propagate. The three transaction methods
 * have empty bodies, so grouping work needs the SQLiteDatabase from getDatabase.
 */
package com.garbelor.greenservice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbEntryAdapter {

	private static final String DATABASE_NAME = "entry.db";
	private static final int DBVERSION = 1;
	private SQLiteDatabase mDatabase;
	private Context mContext;
	private DBHelper mHelper;
	
	/**
	 * parentId and level let a title row point to its parent title, so the contents list forms a
	 * tree within one book.
	 */
	private static final String CREATE_ENTRY_TITLE_LST_TABLE_SQL = "create table entryTitleList (_id integer primary key autoincrement, "
			+ "id text, parentId text, level text, bookId text, titleContents text);";
	
	/**
	 * entryTitleId holds the id of the entryTitleList row that an entry's contents belong to; the
	 * link is stored as text and is not enforced by the schema.
	 */
	private static final String CREATE_ENTRY_LST_TABLE_SQL = "create table entryList (_id integer primary key autoincrement, "
			+ "entryTitleId text, bookId text, contents text);";
	
	public DbEntryAdapter(Context context) {
		mContext = context;
		mHelper = new DBHelper(mContext);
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
		return mDatabase.rawQuery(sql, selectionArgs);
	}
	
	public void close(){
		mDatabase.close();
	} 
	
	public SQLiteDatabase getDatabase(){
		return mDatabase;
	}
	
	/**
	 * Calling these changes nothing on mDatabase; statements still commit one by one.
	 */
	public void beginTransaction(){
	}
	
	public void setTransactionSuccessful(){
	}
	
	public void endTransaction(){
	}
	
	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DBVERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_ENTRY_TITLE_LST_TABLE_SQL);//保存目录标题列表
			db.execSQL(CREATE_ENTRY_LST_TABLE_SQL);//保存条目内容列表
		}

		/**
		 * Empty at version 1, so the schema stays as onCreate made it.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			
		}
		
	}
	
}
