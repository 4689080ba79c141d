/*
 * Opens greenpwd.db at schema version 9 and holds its table definitions. On a fresh install
 * onCreate creates five tables. On a version change onUpgrade migrates or keeps table_pwd
 * depending on the old version, drops the other tables it lists and calls onCreate again. Every
 * CREATE uses IF NOT EXISTS, so onCreate only rebuilds dropped tables, and tables that survive
 * keep their rows.
 */
package com.garbelor.greenservice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {
	// 数据库的名字就叫做 greenpwd.db
	private static final String DATABASE_NAME = "greenpwd.db";
	// 数据库版本 9
	private static final int DATABASE_VERSION = 9;
	
	/**
	 * DBManager inserts by position into these columns. industry must stay last because the
	 * upgrade copy appends its filler value at the end.
	 */
	private String CREATE_TABLE_PWD = "CREATE TABLE IF NOT EXISTS table_pwd(_id INTEGER PRIMARY KEY AUTOINCREMENT, stripeCode VARCHAR, openPassword VARCHAR, projectName VARCHAR, ownerName VARCHAR, ownerPhone VARCHAR,note TEXT, date VARCHAR, time VARCHAR,province VARCHAR,city VARCHAR,district VARCHAR,street VARCHAR,industry TEXT)";
	
	private String CRETATE_TABLE_MESSAGE = "CREATE TABLE IF NOT EXISTS table_message(id VARCHAR PRIMARY KEY "
											+",date VARCHAR"
											+",seriesName VARCHAR"
											+",readStatus INTEGER"
											+",recentMsg INTEGER"
											+",msgTitle VARCHAR)";
	
	private String CREATE_TABLE_VIDEOPART = "CREATE TABLE IF NOT EXISTS table_video_part("
											+"id VARCHAR PRIMARY KEY "
											+",picUrl VARCHAR"
											+",videoUrl VARCHAR"
											+",videoName VARCHAR"
											+",part VARCHAR)";
	
	private String CREATE_TABLE_VIDEO_DOWNLOAD = "CREATE TABLE IF NOT EXISTS table_video_download("
											+"id VARCHAR PRIMARY KEY "
											+",picUrl VARCHAR"
											+",videoUrl VARCHAR"
											+",videoName VARCHAR"
											+",state VARCHAR"
											+",fileSize VARCHAR"
											+",part VARCHAR)";
	
	/**
	 * DBFeedbackInfoManager inserts by position into these seven columns, so reordering them
	 * breaks its inserts.
	 */
	private String CRETATE_TABLE_FEEDBACK_INFO = "CREATE TABLE IF NOT EXISTS table_feedback_info(id INTEGER PRIMARY KEY AUTOINCREMENT"
											+",date VARCHAR"
											+",seriesName VARCHAR"
											+",content VARCHAR"
											+",videoPath VARCHAR"
											+",filePathes VARCHAR"
											+",title VARCHAR)";
	
	private static final String TABLE_PWD = "table_pwd";
	private static final String TABLE_MESSAGE = "table_message";
	private static final String TABLE_FEEDBACK_INFO = "table_feedback_info";
	private static final String TABLE_FEEDBACK_IMG = "table_feedback_img";
	private static final String TABLE_VIDEO_PART = "table_video_part";
	private static final String TABLE_VIDEO_DOWNLOAD= "table_video_download";
	
	
	public DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_PWD);
		db.execSQL(CRETATE_TABLE_MESSAGE);
		db.execSQL(CRETATE_TABLE_FEEDBACK_INFO);
		db.execSQL(CREATE_TABLE_VIDEOPART);
		db.execSQL(CREATE_TABLE_VIDEO_DOWNLOAD);
	}

	private static final String TABLE_TEMP_PWD = "table_temp_pwd";
	
	/**
	 * Renaming keeps the old rows while CREATE_TABLE_PWD builds a new table_pwd under the original
	 * name.
	 */
	private static final String CREATE_TEMP_PWD_TABLE_SQL = "alter table "+TABLE_PWD+" rename to "+TABLE_TEMP_PWD;
	
	/**
	 * select * yields the old columns in order and '' fills the last column of the new table. This
	 * only fits when the old table has exactly one column fewer, in the same order.
	 */
	private static final String INSERT_TEMP_PWD_TABLE_DATA_2_PWD_TABLE_SQL = "insert into "+TABLE_PWD+" select *,'' from "+TABLE_TEMP_PWD;
	
	private String DROP_TEMP_PWD_TABLE_SQL = "DROP TABLE IF EXISTS "+ TABLE_TEMP_PWD;
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Only an upgrade from version 4 keeps table_pwd rows. It renames the table, recreates it with
		// the new column, copies the rows over and then drops the temp copy. The order matters:
		// the copy needs the recreated table to exist.
		if(oldVersion==4&&newVersion==5){
			// 通过临时表迁移 table_pwd 的数据，并为新增列补空值
			db.execSQL(CREATE_TEMP_PWD_TABLE_SQL);
			db.execSQL(CREATE_TABLE_PWD);
			db.execSQL(CREATE_TABLE_VIDEOPART);
			db.execSQL(INSERT_TEMP_PWD_TABLE_DATA_2_PWD_TABLE_SQL);
			db.execSQL(DROP_TEMP_PWD_TABLE_SQL);
		}else{
			// 版本所变化就会被调用
			if(oldVersion==4){
				// table_video_part is not created here because it is dropped below and onCreate
				// recreates it.
				db.execSQL(CREATE_TEMP_PWD_TABLE_SQL);
				db.execSQL(CREATE_TABLE_PWD);
				db.execSQL(INSERT_TEMP_PWD_TABLE_DATA_2_PWD_TABLE_SQL);
				db.execSQL(DROP_TEMP_PWD_TABLE_SQL);
			}else if(oldVersion<4){
				db.execSQL("DROP TABLE IF EXISTS "+TABLE_PWD);
			}
			// A move from, say, version 7 to 9 empties message, feedback and video part data.
			// table_video_download is never dropped, so it keeps its rows and layout.
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_MESSAGE);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_FEEDBACK_INFO);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_FEEDBACK_IMG);
			db.execSQL("DROP TABLE IF EXISTS "+TABLE_VIDEO_PART);
			onCreate(db);
		}
	}
}
