/*
 * Lists video parts read from the local download database and keeps them updated while downloads
 * run. onCreate loads the list on a worker thread, and the result is posted to a UI-thread Handler
 * that installs mAdapter. onCreate then registers a progress receiver and a completion receiver
 * and binds to VideoDownloaderService. onDestroy reverses all three steps, so the registrations
 * and the bind must stay paired with it. Both receivers ignore broadcasts until mAdapter exists.
 */
package com.garbelor.greenservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.zalrorix.reader.network.BookDownloaderServiceConnection;
import cn.zalrorix.reader.network.VideoDownloaderService;

import com.garbelor.greenservice.db.DBVideoDownloadManager;
import com.garbelor.greenservice.model.VideoTypeEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.VideoDownloadAdapter;
import com.garbelor.greenservice.ui.widget.PullToRefreshListView;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoDownloadActivity extends FragmentActivity {

	private VideoDownloadAdapter mAdapter;
	/**
	 * mLExitTime is when the last throttled progress update was applied, and mLDelayTime is the
	 * minimum gap between them in milliseconds. Because mLExitTime starts at 0, the first plain
	 * progress update always passes.
	 */
	private long mLExitTime = 0;
    private final long mLDelayTime = 2000;
    private DownloadUpdateReceiver mUpdateReceiver;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_video_history);
		// 初始化 皮肤
		initSkinLayout();
		// 初始化标题栏
		initTitleButtonBar();
		// 初始化数据和窗体
		initDataAndWindow();

		initDownloadUpdateReceiver();
		initDownloadSucReceiver();
		
		// The same connection instance is bound here and unbound in onDestroy.
		bindDownloadService();
	}


	/**
	 * Created when the field is initialised, so it exists before bindService runs in onCreate.
	 */
	private BookDownloaderServiceConnection connection = new BookDownloaderServiceConnection();
	
	public BookDownloaderServiceConnection getConnection() {
		return connection;
	}

	private void initDataAndWindow() {

		View convertView = findViewById(R.id.lyt_parent);

		final PullToRefreshListView listView = (PullToRefreshListView) convertView
				.findViewById(R.id.lst_default_list);
		final View loadView = convertView
				.findViewById(R.id.lyt_default_list_load);

		// Message 0 means the database query threw an exception. In that case an adapter over an
		// empty list is set directly, and mAdapter stays null.
		final Handler handler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {

				switch (msg.what) {

				case 0:
					List<VideoTypeEntity.VideoDetailEntity.VideoPartEntity> parts = new ArrayList<VideoTypeEntity.VideoDetailEntity.VideoPartEntity>();
					listView.setAdapter(new VideoDownloadAdapter(VideoDownloadActivity.this, parts, listView));  
					break;

				case 2:
					@SuppressWarnings("unchecked")
					List<VideoTypeEntity.VideoDetailEntity.VideoPartEntity> partEntities = (List<VideoTypeEntity.VideoDetailEntity.VideoPartEntity>) msg.obj;
					// A null or empty result sets no adapter and leaves mAdapter null, so later
					// broadcasts are ignored.
					if (partEntities != null && !partEntities.isEmpty()) {
						// mAdapter is assigned only here, and both receivers depend on it.
						mAdapter = new VideoDownloadAdapter(VideoDownloadActivity.this, partEntities , listView); 
						listView.setAdapter(mAdapter);
					}
					break;
				default:
					break;
				}
				loadView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				super.dispatchMessage(msg);
			}
		};

		// The loading view stays visible until the Handler handles either message.
		loadView.setVisibility(View.VISIBLE);

		new Thread() {

			public void run() {
				DBVideoDownloadManager dbVideoManager;
				try {
					dbVideoManager = new DBVideoDownloadManager(
							getApplicationContext());

					// queryAll supplies every stored part at once; this list is not paged.
					List<VideoTypeEntity.VideoDetailEntity.VideoPartEntity> partEntities = dbVideoManager.queryAll();

					handler.sendMessage(handler.obtainMessage(
							2, partEntities));
				} catch (Exception e) {
					// Any failure to open or query the database becomes message 0.
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}

			};
		}.start();
	}

	private void initDownloadUpdateReceiver() {

		mUpdateReceiver = new DownloadUpdateReceiver();
		IntentFilter filter = new IntentFilter();
		// Progress broadcasts use DLINTENT_UPDATE. Completion broadcasts use DLINTENT_SUC_DOWN and
		// go to the other receiver.
		filter.addAction(DLINTENT_UPDATE);

		this.registerReceiver(mUpdateReceiver, filter);
	}

	private void initSkinLayout() {
		View parentLyt = findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	private void initTitleButtonBar() {

		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.video_downloader_title));

		/* 返回 */
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}

	public static final String DLINTENT_SUC_DOWN = "cn.zalrorix.intent.action.videoshelf.download.update.parts";
	
	public static final String DLINTENT_UPDATE = "cn.zalrorix.intent.action.videoshelf.download.update";

	public class DownloadUpdateReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			
			// download_url tells the adapter which part to update. A missing progress extra is
			// read as 0, and a missing switch flag is read as false.
			String id = intent.getStringExtra("download_url");
			int progress = intent.getIntExtra("progress", 0);
            boolean bSwitchDownloadState = intent.getBooleanExtra("switch.download.state", false);
            if (mAdapter == null) {
            	return;
            }
            // State-switch broadcasts always pass. Plain progress updates pass only if more than
            // 2000 ms have gone by since the last one. For example, after an update at T, an
            // update at T+500 is dropped and one at T+2001 is applied. The window is shared by all
            // parts, so an update for a different download_url can also be dropped.
            if (bSwitchDownloadState) {
            	mAdapter.updateVideosLayout(id,progress);
            } else if (!bSwitchDownloadState && System.currentTimeMillis()-mLExitTime > mLDelayTime) {
                mLExitTime = System.currentTimeMillis();
            	mAdapter.updateVideosLayout(id,progress);
            }
            
		}
	}
	
	@Override
	public void onBackPressed() {
		// Delegates to the default handling, which finishes the activity and so leads to
		// onDestroy.
		super.onBackPressed();
	}

	private DownloadDownReceiver downloadSucReceiver;
	
	private void initDownloadSucReceiver() {
		downloadSucReceiver = new DownloadDownReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction(DLINTENT_SUC_DOWN);
		
		this.registerReceiver(downloadSucReceiver, filter);
	}
	
	public class DownloadDownReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
		// Only redraws the rows already in mAdapter. The database is not queried again, so parts
		// added later do not appear.
		if(mAdapter!=null){
			mAdapter.notifyDataSetChanged();
		}
			
		}
    }
	
	/**
	 * The explicit class intent targets VideoDownloaderService, and BIND_AUTO_CREATE creates the
	 * service if it is not already running.
	 */
	private void bindDownloadService() {
		Intent intent = new Intent();
		intent.setClass(this, VideoDownloaderService.class);
		bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}
	
	@Override
	protected void onDestroy() {
		// unregisterReceiver throws for a receiver that is not registered, so each receiver must
		// be registered exactly once in onCreate.
		super.onDestroy();
		unregisterReceiver(mUpdateReceiver);
		unregisterReceiver(downloadSucReceiver);
		unbindService(connection);
	}
	
}
