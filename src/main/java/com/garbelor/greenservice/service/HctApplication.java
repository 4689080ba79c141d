/*
 * Creates the app's five database adapters once when the process starts and starts JPush. The
 * getters expose the adapters so every component shares the same instances, and onTerminate closes
 * all five.
 */
package com.garbelor.greenservice.service;

import android.app.Application;

import cn.jpush.android.api.JPushInterface;

import com.garbelor.greenservice.db.DbAdapter;
import com.garbelor.greenservice.db.DbColumnAdapter;
import com.garbelor.greenservice.db.DbEntryAdapter;
import com.garbelor.greenservice.db.DbFeedBackAdapter;
import com.garbelor.greenservice.db.DbSearchKeywordAdapter;

public class HctApplication extends Application {
	private DbAdapter dbAdapter;
	private DbSearchKeywordAdapter dbKeywordAdapter;
	private DbColumnAdapter dbColumnAdapter;
	private DbEntryAdapter dbEntryAdapter;
	private DbFeedBackAdapter dbFeedBackAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		// Application.onCreate runs before any activity, service or receiver is created, so these
		// fields are already set when components call the getters.
		dbAdapter = new DbAdapter(this);
		dbKeywordAdapter = new DbSearchKeywordAdapter(this);
		dbColumnAdapter = new DbColumnAdapter(this);
		dbEntryAdapter = new DbEntryAdapter(this);
		dbFeedBackAdapter = new DbFeedBackAdapter(this);

		// jpush
		JPushInterface.setDebugMode(false);
		JPushInterface.init(this);
	}

	@Override
	public void onTerminate() {
		dbAdapter.close();
		dbKeywordAdapter.close();
		dbColumnAdapter.close();
		dbEntryAdapter.close();
		dbFeedBackAdapter.close();
	}
	
	public DbAdapter getDbAdapter() {
		return dbAdapter;
	}
	
	public DbSearchKeywordAdapter getDbKeywordAdapter() {
		return dbKeywordAdapter;
	}
	
	public DbColumnAdapter getDbColumnAdapter() {
		return dbColumnAdapter;
	}
	
	public DbEntryAdapter getDbEntryAdapter() {
		return dbEntryAdapter;
	}
	
	public DbFeedBackAdapter getDbFeedBackAdapter() {
		return dbFeedBackAdapter;
	}
	
	@Override
	public void onLowMemory() {
		// Only requests a garbage collection; System.gc is a hint that the VM may ignore.
		System.gc();
	}
}
