/*
 * Shows one video's description and its parts for the videoId passed in the intent. A background
 * thread fetches the detail through HctController and posts it to a main-thread Handler, which
 * fills in the description, cover image and parts grid and wires up the download button, play
 * button and grid clicks. playVideo prefers a downloaded file and otherwise streams. Through
 * insertDBAndAddCount it records the part in the watch history and raises its play count. A
 * broadcast receiver, registered in onCreate and unregistered in onDestroy, refreshes the grid on
 * download updates.
 */
package com.garbelor.greenservice;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.db.DBVideoDownloadManager;
import com.garbelor.greenservice.db.DBVideoManager;
import com.garbelor.greenservice.model.VideoTypeEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.VideoPartsAdapter;
import com.garbelor.greenservice.utils.AsyncImageLoader;
import com.garbelor.greenservice.utils.DownloadUtil;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.ScreenUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.Utils;

import java.io.File;

public class VideoPartsActivity extends ParentActivity {
	/**
	 * Set only once details with parts arrive and null before that, so playVideo and the receiver
	 * both check it before refreshing.
	 */
	private VideoPartsAdapter mAdapter; 
	private DownloadDownReceiver mUpdateReceiver;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_part_detail);

		initSkinLayout();
		initTitleButtonBar();
		initDownloadDownReceiver();
		initDataAndWindow();
	}

	@SuppressLint({ "HandlerLeak", "NewApi" })
	private void initDataAndWindow() {
		final String videoId = getIntent().getStringExtra("videoId");

		final ImageView videoImg = (ImageView) findViewById(R.id.video_img);
		final TextView tvContent = (TextView) findViewById(R.id.tv_content);
		final GridView gridView = (GridView) findViewById(R.id.grid_parts);
		View loadView = findViewById(R.id.lyt_load_view);

		// Only message 2, carrying an HctResult in obj, fills the screen; message 0 from a failed
		// fetch just hides the loading view.
		final Handler handler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {
				switch (msg.what) {
				case 2: {
					HctResult hctResult = (HctResult) msg.obj;
					final VideoTypeEntity.VideoDetailEntity detailEntity = (VideoTypeEntity.VideoDetailEntity) hctResult.data;
					if (detailEntity != null) {
						// The detail is HTML; fromHtml(...).toString() keeps only its plain text.
						tvContent.setText(Html.fromHtml(detailEntity.detail).toString());
						// Without parts, the download button, cover image, grid and play button
						// are all left unset.
						if (detailEntity.partEntities != null&& !detailEntity.partEntities.isEmpty()) {
							Button btnRight = (Button)findViewById(R.id.btn_right);
							btnRight.setBackgroundResource(R.drawable.btn_video_downloader_selector);
							btnRight.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View arg0) {
									// The thread stamps every part with the video's name, then
									// stores all parts in the download table. The download screen
									// opens on the UI thread afterwards even if storing threw,
									// because runOnUiThread is outside the try.
									new Thread("start_download"){
										@Override
										public void run() {
											try {
												for (VideoTypeEntity.VideoDetailEntity.VideoPartEntity partEntity : detailEntity.partEntities) {
										        	partEntity.videoName = detailEntity.name;
										        }
												DBVideoDownloadManager dbVideoDownloadManager = new DBVideoDownloadManager(getApplicationContext());
										        dbVideoDownloadManager.add(detailEntity.partEntities);
											} catch (Exception e) {
												e.printStackTrace();
											}
											runOnUiThread(new Runnable() {
												@Override
												public void run() {
													startActivity(new Intent(VideoPartsActivity.this,VideoDownloadActivity.class));
												}
											});
											super.run();
										}
									}.start();
								}
							});
							AsyncImageLoader imageLoader = new AsyncImageLoader();
							// The cover comes from the first part's picUrl. A drawable returned
							// directly and one delivered later to imageLoaded are both scaled the
							// same way.
							Drawable bitmapDrawable = imageLoader.loadDrawable(detailEntity.partEntities.get(0).picUrl, getApplicationContext(),true, new AsyncImageLoader.ImageCallback() {
								public void imageLoaded(Drawable imageDrawable,String imageUrl) {
									if (imageDrawable != null) {
										BitmapDrawable drawable = (BitmapDrawable)imageDrawable;
										Bitmap bmp = drawable.getBitmap();
										if(bmp != null)
										{
											ScreenUtil screenUtil = new ScreenUtil();
											// The height is scaled to keep the aspect ratio at
											// full screen width: a 400x300 bitmap on a
											// 1080-pixel-wide screen gets height 300*1080/400 =
											// 810.
											int newHeght = bmp.getHeight()*screenUtil.getScreenWidth(VideoPartsActivity.this)/bmp.getWidth();  
											setLayoutHeightAndWidth(screenUtil.getScreenWidth(VideoPartsActivity.this), newHeght, videoImg);
										}
										videoImg.setImageDrawable(imageDrawable);
									}
								}
							});
							
			                if (bitmapDrawable != null) {
			                	BitmapDrawable drawable = (BitmapDrawable)bitmapDrawable;
								Bitmap bmp = drawable.getBitmap();
								if(bmp != null)
								{
									ScreenUtil screenUtil = new ScreenUtil();
									int newHeght = bmp.getHeight()*screenUtil.getScreenWidth(VideoPartsActivity.this)/bmp.getWidth();  
									setLayoutHeightAndWidth(screenUtil.getScreenWidth(VideoPartsActivity.this), newHeght, videoImg);
								}
			                	videoImg.setImageDrawable(bitmapDrawable);
							} else {
								// With no drawable returned, a default picture is shown until
								// imageLoaded, if called, replaces it.
								videoImg.setImageResource(R.drawable.ic_default_pic);
							}
							mAdapter = new VideoPartsAdapter(getApplicationContext(), detailEntity.partEntities);
							gridView.setAdapter(mAdapter);
							gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(
										AdapterView<?> arg0, View arg1,
										int position, long arg3) {
									// Grid positions index partEntities directly, with no offset.
									playVideo(detailEntity,detailEntity.partEntities.get(position));
								}
							});

							ImageView btnPlay = (ImageView) findViewById(R.id.img_play_video);
							btnPlay.setOnClickListener(new View.OnClickListener() {
								//播放第一个视频
								@Override
								public void onClick(View v) {
									// The play button always starts the first part.
									playVideo(detailEntity,detailEntity.partEntities.get(0));
								}
							});
						}
					}
				}
				break;
				}
				// This runs for any message, so the loading view disappears on success and failure
				// alike.
				loadView.setVisibility(View.GONE);
				super.dispatchMessage(msg);
			}
		};

		loadView.setVisibility(View.VISIBLE);
		// The network call runs off the main thread; an exception becomes message 0.
		new Thread() {
			public void run() {
				HctController hctController = new HctController(
						VideoPartsActivity.this);
				try {
					HctResult hctResult = hctController
							.getVideoDetailById(videoId);
					handler.sendMessage(handler.obtainMessage(2, hctResult));
				} catch (Exception e) {
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			};
		}.start();

	}

	private void playVideo(final VideoTypeEntity.VideoDetailEntity detailEntity,final VideoTypeEntity.VideoDetailEntity.VideoPartEntity partEntity) {
		DBVideoDownloadManager downloadManager = new DBVideoDownloadManager(getApplicationContext());
		if(downloadManager.haveDownloadEntity(partEntity))
		{
			//本地有直接调用本地视频播放
        	partEntity.videoName = detailEntity.name;
			// videoName is assigned just before the file name is built from partEntity.
			String fileName = VideoTypeEntity.VideoDetailEntity.VideoPartEntity.makeVideoFileName(partEntity, this);
			// A download record with no file on disk is reset instead of played. Its downloadState
			// is cleared, the row is updated, the grid is refreshed and the user is offered the
			// download again.
			if(fileName == null || !new File(fileName).exists()){
				partEntity.downloadState = "";
				downloadManager.updatepartEntity(partEntity);
				if(mAdapter != null) mAdapter.notifyDataSetChanged();
				
				DownloadUtil downloadUtil = new DownloadUtil();
				downloadUtil.makeSureDownloadDiaolg(this, partEntity);
				return;
			}
			
			// History and play count are recorded before the player starts.
			insertDBAndAddCount(detailEntity,partEntity);

			Handler handler = new Handler();
			// The player starts 20 ms later from a new main-thread Handler, and the path is
			// rebuilt inside the runnable. Unlike the streaming branches, no NEW_TASK flag is
			// added.
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					Intent intent = new Intent("android.intent.action.VIEW");
					Uri uri = Uri.parse("file://"+VideoTypeEntity.VideoDetailEntity.VideoPartEntity.makeVideoFileName(partEntity, VideoPartsActivity.this));   //文件路径
					intent.setDataAndType(uri, "video/*");
					startActivity(intent);  
				}
			}, 20);
		}
		else
		{
			//本地没有
			if (!Utils.isWifiNetworkConnected(getApplicationContext())) {
				//非wifi网络的处理
				AlertDialog.Builder builder = new AlertDialog.Builder(this);   
				// Off Wi-Fi nothing is recorded or played until the positive button is pressed;
				// cancel only dismisses.
				builder.setMessage(getString(R.string.video_dialog_network_3g_wran))   
				.setTitle(getString(R.string.dialog_default_title_hint))   
				.setNegativeButton(getString(R.string.dialog_cancel_hint), null)   
				.setPositiveButton(getString(R.string.dialog_confirm_hint), new DialogInterface.OnClickListener() {  
					@Override
					public void onClick(DialogInterface dialog, int which) {
						//用视频播放
						insertDBAndAddCount(detailEntity,partEntity);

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
				insertDBAndAddCount(detailEntity,partEntity);

				// On Wi-Fi the part is recorded and streamed at once.
				Intent intent = new Intent("android.intent.action.VIEW");
				Uri uri = Uri.parse(partEntity.videoUrl);
				intent.setDataAndType(uri, "video/*");
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
				startActivity(intent);
			}
		}
	}

	/**
	 * Database and network work run on a new thread. The history row written here is what
	 * VideoHistoryActivity reads back with queryAll. If add throws, the play-count call is skipped
	 * and the exception is only printed.
	 */
	private void insertDBAndAddCount(final VideoTypeEntity.VideoDetailEntity detailEntity,final VideoTypeEntity.VideoDetailEntity.VideoPartEntity partEntity) {
		//异步插入数据，记录观看历史，调接口将统计数加1
		new Thread(){
			@Override
			public void run() {
				try{
					//插入数据库
					DBVideoManager dbVideoManager = new DBVideoManager(VideoPartsActivity.this);
					partEntity.videoName = detailEntity.name;
					dbVideoManager.add(partEntity);
					
					HctController controller = new HctController(VideoPartsActivity.this);
					controller.addVideoPalyCount(partEntity.id);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@SuppressLint("NewApi")
	private void initSkinLayout(){
		View parentLyt = findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	private void initTitleButtonBar() {
		String typeName = getIntent().getStringExtra("videoName");

		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(typeName);

		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoPartsActivity.this.finish();
			}
		});
	}

	/**
	 * A zero width or height leaves that dimension as the layout had it; the weight parameter is
	 * used as the width.
	 */
	private void setLayoutHeightAndWidth(int weight , int height,View viewGroup)
	{
		ViewGroup.LayoutParams gLayoutParams = viewGroup.getLayoutParams();
		if(weight != 0) gLayoutParams.width = weight;
		if(height != 0)  gLayoutParams.height = height;
		viewGroup.setLayoutParams(gLayoutParams);
	}

	@Override
	protected void onDestroy() {
		if(mUpdateReceiver != null)
		{
			// This pairs with the registration in initDownloadDownReceiver so the receiver does
			// not outlive the activity.
			unregisterReceiver(mUpdateReceiver);
		}
		super.onDestroy();
	}

	private void initDownloadDownReceiver() {
        mUpdateReceiver = new DownloadDownReceiver();
        IntentFilter intentFilter = new IntentFilter();
        // Only broadcasts with this action reach DownloadDownReceiver.
        intentFilter.addAction("cn.zalrorix.intent.action.videoshelf.download.update.parts");
        registerReceiver(mUpdateReceiver, intentFilter);
    }

    public class DownloadDownReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        	// Before the details load, mAdapter is null and the broadcast is ignored; afterwards
        	// the grid is redrawn from its current data.
        	if(mAdapter != null){
        		mAdapter.notifyDataSetChanged();
        	}
        }
    }
}
