/*
 * Shows the user's watch history. A background thread reads every saved video part from
 * DBVideoManager and posts the result to a main-thread Handler, which builds the list adapter and
 * swaps the loading view for the list. Tapping an entry calls playVideo. If DBVideoDownloadManager
 * reports a downloaded copy, that copy is opened. Otherwise the part's URL is streamed in an
 * external video player, after a confirmation when the device is not on Wi-Fi.
 */
package com.garbelor.greenservice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garbelor.greenservice.db.DBVideoDownloadManager;
import com.garbelor.greenservice.db.DBVideoManager;
import com.garbelor.greenservice.model.VideoTypeEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.VideoHistoryAdapter;
import com.garbelor.greenservice.ui.widget.PullToRefreshListView;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class VideoHistoryActivity extends FragmentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_history);
		
		initSkinLayout();
		initTitleButtonBar();
		initDataAndWindow();
	}

	@SuppressLint("HandlerLeak")
	private void initDataAndWindow() {
		final View convertView = findViewById(R.id.lyt_parent);
		final PullToRefreshListView listView = (PullToRefreshListView)convertView.findViewById(R.id.lst_default_list);
		final View loadView = convertView.findViewById(R.id.lyt_default_list_load);

		// The handler is created on the main thread during onCreate, so dispatchMessage runs there
		// and may touch views. Message 0 means the query failed; message 2 carries the queried
		// list in obj.
		final  Handler handler = new Handler() {
			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
					// On a failed query an empty adapter is installed, so the list shows no rows.
					case 0:
					{
						List<VideoTypeEntity.VideoDetailEntity.VideoPartEntity> data = new ArrayList<VideoTypeEntity.VideoDetailEntity.VideoPartEntity>();
						VideoHistoryAdapter historyAdapter = new VideoHistoryAdapter(getApplicationContext(), data,listView);
						listView.setAdapter(historyAdapter);
						break;
					}

					case 2:
					{
						final List<VideoTypeEntity.VideoDetailEntity.VideoPartEntity> partEntities = (List<VideoTypeEntity.VideoDetailEntity.VideoPartEntity>)msg.obj;
						// A null or empty result leaves the list without an adapter or click
						// listener, yet the loading view is still hidden below.
						if(partEntities != null && !partEntities.isEmpty())
						{
							VideoHistoryAdapter historyAdapter = new VideoHistoryAdapter(getApplicationContext(), partEntities,listView);
							listView.setAdapter(historyAdapter);
							listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								
								@Override
								public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
									// The clicked position is reduced by one before indexing, so a
									// click reported at position 1 plays partEntities.get(0).
									playVideo(partEntities.get(arg2-1));
								}
							});
						}
					}
					break;
				}
				// This runs for every message, so the loading indicator is hidden whether the
				// query succeeded, failed or returned nothing.
				loadView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);

				super.dispatchMessage(msg);
			}
		};

		loadView.setVisibility(View.VISIBLE);
		// The database read happens off the main thread; any exception from DBVideoManager or
		// queryAll is turned into message 0.
		new Thread(){
			@Override
			public void run() {
				try {
					DBVideoManager dbVideoManager = new DBVideoManager(VideoHistoryActivity.this);
					List<VideoTypeEntity.VideoDetailEntity.VideoPartEntity> partEntities = dbVideoManager.queryAll();
					handler.sendMessage(handler.obtainMessage(2, partEntities));
				} catch (Exception e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
		}.start();
	}

	private void playVideo(final VideoTypeEntity.VideoDetailEntity.VideoPartEntity partEntity) {
		DBVideoDownloadManager downloadManager = new DBVideoDownloadManager(getApplicationContext());
		if(downloadManager.haveDownloadEntity(partEntity))
		{
			//本地有直接调用本地视频播放
			Intent intent = new Intent("android.intent.action.VIEW");
			Uri uri = Uri.parse("file://"+VideoTypeEntity.VideoDetailEntity.VideoPartEntity.makeVideoFileName(partEntity, getApplicationContext()));   //文件路径
			intent.setDataAndType(uri, "video/*");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
			startActivity(intent);  
		}
		else
		{	
			//本地没有
			if (!Utils.isWifiNetworkConnected(getApplicationContext())) {
				//非wifi网络的处理
				AlertDialog.Builder builder = new AlertDialog.Builder(this);   
				// Off Wi-Fi the stream starts only from the positive button; the negative button
				// has a null listener, so cancelling just dismisses the dialog.
				builder.setMessage(getString(R.string.video_dialog_network_3g_wran))   
				.setTitle(getString(R.string.dialog_default_title_hint))   
				.setNegativeButton(getString(R.string.dialog_cancel_hint), null)   
				.setPositiveButton(getString(R.string.dialog_confirm_hint), new DialogInterface.OnClickListener() {  
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//用视频播放
						Intent intent = new Intent("android.intent.action.VIEW");
						Uri uri = Uri.parse(partEntity.videoUrl);
						intent.setDataAndType(uri, "video/*");
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
						startActivity(intent);  
					}  
				});   
				builder.create().show(); 

			}else {
				//wifi网络的处理
				//用视频播放
				Intent intent = new Intent("android.intent.action.VIEW");
				// On Wi-Fi the part's videoUrl is streamed at once, with no prompt.
				Uri uri = Uri.parse(partEntity.videoUrl);
				intent.setDataAndType(uri, "video/*");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(intent);
			}
		}
	}

	private void initSkinLayout()
	{
		View parentLyt = findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	private void initTitleButtonBar() {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.video_history_title));

		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoHistoryActivity.this.finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
