/*
 * Gives callers a read-only SQLite handle on the place database shipped in the app's raw
 * resources. openDatabase must run before getDatabase or closeDatabase, because until then
 * database is null. The copy happens only when no file exists at the database path, so a file
 * already there is reused as it is.
 */
package com.garbelor.greenservice.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.AsyncImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Opens the bundled province/city/district database. On first use the file R.raw.city is copied
 * into the app's databases folder; later opens use that copy.
 */
public class DBCityManager {
	/** 城市库名 */
	private static final String DB_NAME = "city.db";

	/**
	 * Kept so that openDatabase can resolve both the database path and the raw resource.
	 */
	private Context mContext;
	private SQLiteDatabase database;

	public DBCityManager(Context context) {
		mContext = context;
	}

	/**
	 * Copies the bundled database if it is not there yet, then opens it read-only.
	 */
	public void openDatabase() {
		File dbFile = mContext.getDatabasePath(DB_NAME);
		if (!dbFile.exists()) {
			try {
				copyRawDatabase(dbFile);
			} catch (IOException e) {
				// A partial copy is removed so the next open copies again.
				dbFile.delete();
				e.printStackTrace();
			}
		}
		database = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	private void copyRawDatabase(File dbFile) throws IOException {
		// On a fresh install the databases folder may not exist yet, and FileOutputStream cannot
		// create a file in a missing folder.
		dbFile.getParentFile().mkdirs();
		AsyncImageLoader.copyStream(-1, mContext.getResources().openRawResource(R.raw.city), new FileOutputStream(dbFile));
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}

	public void closeDatabase() {
		database.close();
	}
}
