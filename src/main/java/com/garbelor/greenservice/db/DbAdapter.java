/*
 * Opens the main database file sales_service.db at schema version 12 and passes statements,
 * inserts, raw queries and explicit transactions straight through to a single writable connection.
 * The private DBHelper creates six tables: series, machines, book types, books, and two lists
 * linking machine ids and child-series ids to book ids. On upgrade it either drops the older
 * tables or migrates the books rows, then calls onCreate again. onCreate relies on every create
 * statement using IF NOT EXISTS, so the tables the upgrade kept are left untouched.
 */
package com.garbelor.greenservice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbAdapter {

	private static final String DATABASE_NAME = "sales_service.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open;
	 * the branches there assume 12 as the target.
	 */
	private static final int DBVERSION = 12;
	private SQLiteDatabase mDatabase;
	private Context mContext;
	private DBHelper mHelper;
	
	/**
	 * IF NOT EXISTS lets onCreate run again at the end of onUpgrade without failing on tables the
	 * upgrade kept.
	 */
	private static final String CREATE_SERIES_TABLE_SQL = "create table IF NOT EXISTS series (_id integer primary key autoincrement, "
			+ "id text, seriesTypeName text,name text);";
	
	private static final String CREATE_MACHINE_TABLE_SQL = "create table IF NOT EXISTS machines (_id integer primary key autoincrement, "
			+ "seriesId text, name text, childSeriesId text, barcode text, id text);";
	
	private static final String CREATE_BOOK_TYPES_TABLE_SQL = "create table IF NOT EXISTS book_types (_id integer primary key autoincrement, "
			+ "id text, name text);";
	
	/**
	 * Counting _id, this table has 21 columns; the version-12 migration's select * plus three
	 * literals depends on that count and order.
	 */
	private static final String CREATE_BOOKS_TABLE_SQL = "create table IF NOT EXISTS books (_id integer primary key autoincrement, "
			+ "id text, bookName text, booktypeId text, booktypeName text, seriesId text, bookFileSize text, "
			+ "versionCode text, download_url text, childSeriesId text, bookZipState text, progress integer, " +
			"bCanUpdate text, childSeriesName text, doWhatClick text, column text, suffix text," +
			"displayName text, bookFileLongSize text, currentBookFileLongSize text, currentBookId text);";
	
	/**
	 * Each link row holds all of a machine's book ids in one text value.
	 */
	private static final String CREATE_MACHINE_BOOK_LST_TABLE_SQL = "create table IF NOT EXISTS machineBooks (_id integer primary key autoincrement, "
			+ "machineId text, machineBookIdList text);";
	
	private static final String CREATE_CHILD_SERIES_BOOK_LST_TABLE_SQL = "create table IF NOT EXISTS childSeriesBooks (_id integer primary key autoincrement, "
			+ "childSeriesId text, childSeriesName text, seriesId text, childSeriesBookIdList text);";
	
	public DbAdapter(Context context) {
		mContext = context;
		mHelper = new DBHelper(mContext);
		// Getting the writable database here runs onCreate or onUpgrade immediately if the file is
		// new or older.
		mDatabase = mHelper.getWritableDatabase();
	}
	
	/**
	 * Errors are printed and swallowed, so callers cannot tell whether the statement ran.
	 */
	public void execSQL(String sql) {
		try{
			mDatabase.execSQL(sql);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * This overload discards errors without even printing them.
	 */
	public void execSQL(String sql,Object[] bindArgs) {
		try{
			mDatabase.execSQL(sql,bindArgs);
		}catch(Exception e){
		}
	}
	
	/**
	 * Returns the new row id, or -1 when the insert fails, as SQLiteDatabase.insert does.
	 */
	public long insert(String table, String nullColumnHack, ContentValues values){
		return mDatabase.insert(table, nullColumnHack, values);
	}
	
	/**
	 * The cursor comes back open; the caller must close it.
	 */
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
	 * Call these three in order on one thread, with endTransaction in a finally block; work is
	 * committed only if setTransactionSuccessful was called first.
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
		
		/**
		 * Renaming keeps the old books rows under temp_books so a fresh books table with the
		 * current schema can take the name.
		 */
		private static final String CREATE_TEMP_BOOKS_TABLE_SQL = "alter table books rename to temp_books";
		
		private static final String INSERT_TEMP_BOOKS_TABLE_DATA_2_BOOKS_TABLE_DB_VERSION_9_SQL = "insert into books select *,'' from temp_books";
		
		/**
		 * Works only when temp_books has exactly three fewer columns than books: _id and the other
		 * old values are copied as they are, and bookFileLongSize, currentBookFileLongSize and
		 * currentBookId get '', '0' and '0'.
		 */
		private static final String INSERT_TEMP_BOOKS_TABLE_DATA_2_BOOKS_TABLE_DB_VERSION_12_SQL = "insert into books select *,'','0','0' from temp_books";
		
		private String DROP_TEMP_BOOKS_TABLE_SQL = "DROP TABLE IF EXISTS temp_books";

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DBVERSION);
		}

		/**
		 * Runs when the file is first created and again at the end of every onUpgrade.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(CREATE_SERIES_TABLE_SQL);//保存系列列表
			db.execSQL(CREATE_MACHINE_TABLE_SQL);//保存机型列表
			db.execSQL(CREATE_BOOK_TYPES_TABLE_SQL);//保存书籍类型
			db.execSQL(CREATE_BOOKS_TABLE_SQL);//保存书籍列表
			db.execSQL(CREATE_MACHINE_BOOK_LST_TABLE_SQL);//保存机型id与书籍建立的关联关系列表
			db.execSQL(CREATE_CHILD_SERIES_BOOK_LST_TABLE_SQL);//保存子系列id与书籍建立的关联关系列表
		}
		
		/**
		 * Databases older than 11 lose all their tables and data; version 11 has its books rows
		 * copied into the new books schema; series is always dropped and rebuilt.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			if(oldVersion < 11){
				db.execSQL("DROP TABLE IF EXISTS " + "machines");
		        db.execSQL("DROP TABLE IF EXISTS " + "book_types");
		        db.execSQL("DROP TABLE IF EXISTS " + "books");
		        db.execSQL("DROP TABLE IF EXISTS " + "machineBooks");
		        db.execSQL("DROP TABLE IF EXISTS " + "childSeriesBooks");
			} else if(oldVersion < 12){
				// The order matters: the rename must free the books name before the create, and
				// temp_books is dropped only after its rows are copied.
				db.execSQL(CREATE_TEMP_BOOKS_TABLE_SQL);
				db.execSQL(CREATE_BOOKS_TABLE_SQL);
				db.execSQL(INSERT_TEMP_BOOKS_TABLE_DATA_2_BOOKS_TABLE_DB_VERSION_12_SQL);
				db.execSQL(DROP_TEMP_BOOKS_TABLE_SQL);
			}
			// Reached on every upgrade path, so series always comes back empty; onCreate then
			// rebuilds whichever tables are missing, which after the first branch is all of them.
			db.execSQL("DROP TABLE IF EXISTS " + "series");
	        onCreate(db);
		}
		
	}
	
}
