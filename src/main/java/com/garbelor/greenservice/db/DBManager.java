/*
 * Stores and reads PwdEntity records in table_pwd through one writable SQLiteDatabase that the
 * constructor opens. Inserts roll back on any exception, and that exception then reaches the
 * caller. Reads walk a cursor ordered by _id descending and copy all fourteen columns into new
 * PwdEntity objects. queryAll and queryByDate share that row mapping but take their cursors from
 * queryTheCursor and fetchFromDate.
 */
package com.garbelor.greenservice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.garbelor.greenservice.model.PwdEntity;

import java.util.ArrayList;
import java.util.List;

public class DBManager {
	private DBHelper helper;
	private SQLiteDatabase db;
	private static final String TABLE_PWD = "table_pwd";

	public DBManager(Context context) {
		// 得到一个DBHelper的对象，构造方法一定会被自动调用
		helper = new DBHelper(context);
		// 得到一个数据库的操作对象，整个这个DBHelper类，会被自动调用
		db = helper.getWritableDatabase();
	}

	public void add(List<PwdEntity> pwds) {
		// 代表开始一个事务，***上面的getWritableDatabase并没有开始事务
		db.beginTransaction();
		try {
			// 参数1：SQL语句，参数2：就是SQL中婶婶的那个参数。数组是固定的长度。
			for (PwdEntity pwd : pwds) {
				// null takes the AUTOINCREMENT _id and the thirteen placeholders follow
				// table_pwd's column order in DBHelper, so a column added there needs a
				// placeholder and a value here.
				db.execSQL("INSERT INTO " + TABLE_PWD + " VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[]{pwd.stripeCode, pwd.openPassword,
								pwd.projectName, pwd.ownerName,
								pwd.ownerPhone, pwd.note, pwd.date,
								pwd.time, pwd.province, pwd.city, pwd.district,
								pwd.street, pwd.industry});
			}
			// 需要写上这一行代码，才算真正的成功事务，掉面的try语句中如果有异常，
			// 这行代码就不会被调用了。
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}


	/**
	 * Runs the same statement as the list version for a single row in its own transaction.
	 */
	public void add(PwdEntity pwd) {
		// 代表开始一个事务，***上面的getWritableDatabase并没有开始事务
		db.beginTransaction();
		try {
			// 参数1：SQL语句，参数2：就是SQL中婶婶的那个参数。数组是固定的长度。
				db.execSQL("INSERT INTO " + TABLE_PWD + " VALUES(null, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
						new Object[]{pwd.stripeCode, pwd.openPassword,
								pwd.projectName, pwd.ownerName,
								pwd.ownerPhone, pwd.note, pwd.date,
								pwd.time, pwd.province, pwd.city, pwd.district,
								pwd.street, pwd.industry});
			// 需要写上这一行代码，才算真正的成功事务，掉面的try语句中如果有异常，
			// 这行代码就不会被调用了。
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * 更新数据的 用不了
	 * @param pwd
	 */
	public void updateAge(PwdEntity pwd) {
		ContentValues cv = new ContentValues();
	}

	/**
	 * Removes the row whose _id equals pwd._id. The other fields are ignored, and no matching row
	 * means nothing changes.
	 */
	public void deleteOldPwd(PwdEntity pwd) {
		db.delete(TABLE_PWD, "_id = ?",
				new String[]{String.valueOf(pwd._id)});
	}

	/**
	 * Newest rows come first because AUTOINCREMENT gives each insert a larger _id.
	 */
	public List<PwdEntity> queryAll() {
		ArrayList<PwdEntity> pwds = new ArrayList<PwdEntity>();
		Cursor c = queryTheCursor();
		while (c.moveToNext()) {
			PwdEntity pwd = new PwdEntity();
			pwd._id = c.getInt(c.getColumnIndex("_id"));
			pwd.stripeCode = c.getString(c.getColumnIndex("stripeCode"));
			pwd.openPassword = c.getString(c.getColumnIndex("openPassword"));
			pwd.projectName = c.getString(c.getColumnIndex("projectName"));
			pwd.ownerName = c.getString(c.getColumnIndex("ownerName"));
			pwd.ownerPhone = c.getString(c.getColumnIndex("ownerPhone"));
			pwd.note = c.getString(c.getColumnIndex("note"));
			pwd.date = c.getString(c.getColumnIndex("date"));
			pwd.time = c.getString(c.getColumnIndex("time"));
			pwd.province = c.getString(c.getColumnIndex("province"));
			pwd.city = c.getString(c.getColumnIndex("city"));
			pwd.district = c.getString(c.getColumnIndex("district"));
			pwd.street = c.getString(c.getColumnIndex("street"));
			pwd.industry = c.getString(c.getColumnIndex("industry"));
			pwds.add(pwd);
		}
		c.close();
		return pwds;

	}
	
	/**
	 * The caller owns this cursor and must close it.
	 */
	public Cursor queryTheCursor() {
		Cursor c = db
				.rawQuery("SELECT * FROM " + TABLE_PWD + " order by "
						+ "_id" + " desc", null);
		return c;
	}

	/**
	 * Repeats queryAll's column mapping, so any schema change has to be made in both loops.
	 */
	public List<PwdEntity> queryByDate(String date) {
		ArrayList<PwdEntity> pwds = new ArrayList<PwdEntity>();
		Cursor c = fetchFromDate(date);
		while (c.moveToNext()) {
			PwdEntity pwd = new PwdEntity();
			pwd._id = c.getInt(c.getColumnIndex("_id"));
			pwd.stripeCode = c.getString(c.getColumnIndex("stripeCode"));
			pwd.openPassword = c.getString(c.getColumnIndex("openPassword"));
			pwd.projectName = c.getString(c.getColumnIndex("projectName"));
			pwd.ownerName = c.getString(c.getColumnIndex("ownerName"));
			pwd.ownerPhone = c.getString(c.getColumnIndex("ownerPhone"));
			pwd.note = c.getString(c.getColumnIndex("note"));
			pwd.date = c.getString(c.getColumnIndex("date"));
			pwd.time = c.getString(c.getColumnIndex("time"));
			pwd.province = c.getString(c.getColumnIndex("province"));
			pwd.city = c.getString(c.getColumnIndex("city"));
			pwd.district = c.getString(c.getColumnIndex("district"));
			pwd.street = c.getString(c.getColumnIndex("street"));
			pwd.industry = c.getString(c.getColumnIndex("industry"));
			pwds.add(pwd);
		}
		c.close();
		return pwds;

	}
	/**
	 * This is a substring match: "12" becomes "%12%" and finds every date text containing 12. An
	 * empty argument matches every non-null date, and % or _ in the argument act as wildcards.
	 */
	public Cursor fetchFromDate(String date) throws SQLException {
		String sql = "SELECT * FROM " + TABLE_PWD + " WHERE date like ? order by _id desc";
		Cursor cursor = db.rawQuery(sql, new String[]{"%" + date + "%"});
		return cursor;
	}

	/**
	 * Closes the handle every method uses, and nothing reopens it.
	 */
	public void closeDB() {
		db.close();
	}
}
