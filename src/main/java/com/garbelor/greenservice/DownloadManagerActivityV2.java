/*
 * Lists the books of the "bookType" category from the intent, grouped by series, and keeps the
 * list in step with downloads. onCreate builds the list, then registers a receiver for download
 * update broadcasts and binds BookDownloaderService. The receiver forwards each update URL to the
 * current adapter. onDestroy undoes both the registration and the binding.
 */
package com.garbelor.greenservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.zalrorix.reader.network.BookDownloaderService;
import cn.zalrorix.reader.network.BookDownloaderServiceConnection;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.AllBooksWithDbAllSeriesListAdapterV5;
import com.garbelor.greenservice.ui.handler.AllBooksWithDbAllSeriesListHandlerV3;
import com.garbelor.greenservice.utils.EntryCataStoreUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DownloadManagerActivityV2 extends ParentActivity {
	private AllBooksWithDbAllSeriesListAdapterV5 mAdapter;
	/**
	 * Held for the activity's lifetime, so the same connection is bound in onCreate, unbound in
	 * onDestroy and handed out through getConnection.
	 */
	private BookDownloaderServiceConnection connection = new BookDownloaderServiceConnection();
	
	/**
	 * Time of the last throttled refresh; starting at 0 lets the first progress update through.
	 */
	private long mLExitTime = 0;
	private final long mLDelayTime = 2000;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_manager);
		initSkinLayout();
		initTitleButtonBar();
		// initWindow must run before the receiver is registered, because onReceive uses mAdapter.
		initWindow();
		initDownloadUpdateReceiver();
		bindDownloadService();
	}
	
	private void bindDownloadService(){
		Intent intent = new Intent();
		intent.setClass(this, BookDownloaderService.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
	
	private void initSkinLayout(){
		FrameLayout parentLyt = (FrameLayout)findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	private DownloadUpdateReceiver mUpdateReceiver;
	private void initDownloadUpdateReceiver(){
		mUpdateReceiver = new DownloadUpdateReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("cn.zalrorix.intent.action.bookshelf.download.update");
		DownloadManagerActivityV2.this.registerReceiver(mUpdateReceiver, filter);
	}
	
	public class DownloadUpdateReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String downloadUrl = intent.getStringExtra("download_url");
			boolean bSwitchDownloadState = intent.getBooleanExtra("switch.download.state", false);
			// Broadcasts that switch the download state always refresh and leave mLExitTime alone;
			// other updates refresh at most once per 2000 ms. For example, with updates at 10000,
			// 10500 and 12100 ms, the first and third refresh, and the middle one is dropped
			// because only 500 ms have passed.
			if (bSwitchDownloadState){
				mAdapter.updateBooksLayout(downloadUrl);
			}else if(!bSwitchDownloadState){
				if ((System.currentTimeMillis() - mLExitTime) > mLDelayTime){
					mLExitTime = System.currentTimeMillis();
					mAdapter.updateBooksLayout(downloadUrl);
				}
			}
		}
	}
	
	public BookDownloaderServiceConnection getConnection(){
		return this.connection;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mUpdateReceiver);
		unbindService(connection);
	}

	private void initTitleButtonBar(){
		String bookType = getIntent().getStringExtra("bookType");
		
		// 标题
		TextView titleTv = (TextView)findViewById(R.id.tv_title);
		// An unknown or missing bookType leaves the layout's title text as is.
		if ("001".equals(bookType)){
			titleTv.setText(getString(R.string.download_type_dzhc));
		}else if("002".equals(bookType)){
			titleTv.setText(getString(R.string.download_type_zdjs));
		}else if("003".equals(bookType)){
			titleTv.setText(getString(R.string.download_type_pxjc));
		}

		// 返回按钮
		ImageButton backBtn = (ImageButton)findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	private void initDataLst(){
		getAllBooksWithDbAllSeries(false);
	}
	
	public void refreshDataLst(){
		getAllBooksWithDbAllSeries(true);
	}
	
	/**
	 * Stores today's date as "yyyy-MM-dd" in EntryCataStoreUtil when it differs from the saved
	 * one. It then builds a new handler and adapter for the list, replacing mAdapter. bTopRefresh
	 * is false for the first load and true when called from refreshDataLst.
	 */
	private void getAllBooksWithDbAllSeries(boolean bTopRefresh){
		String shareDate = EntryCataStoreUtil.get(this);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String nowDate = dateFormat.format(new Date()).toString();
		if (!shareDate.equals(nowDate)){
			EntryCataStoreUtil.save(this, nowDate);
		}
		
		String booktypeId = getIntent().getStringExtra("bookType");
		
		View convertView = findViewById(R.id.lyt_parent);
		final ExpandableListView listView = (ExpandableListView)convertView.findViewById(R.id.lst_default_list);
		AllBooksWithDbAllSeriesListHandlerV3 handler = new AllBooksWithDbAllSeriesListHandlerV3(this, convertView, bTopRefresh, booktypeId);
		mAdapter = new AllBooksWithDbAllSeriesListAdapterV5(listView, this, convertView, R.layout.layout_loading, R.layout.layout_reloading, handler);
	}

	private void initWindow(){
		initDataLst();
	}
}
