/*
 * Runs the screen for writing a feedback entry: a chosen series, a topic, some content, several
 * photos and at most one video. Picked media comes back through onActivityResult. Photos are
 * shrunk and re-encoded into a cache folder before they are added to picList, and videos are
 * checked against a 50 MB limit before they are added to videoList. The grid adapters share both
 * lists. Submitting calls HctController.submitFeedBack on a worker thread and passes the outcome
 * to a main-thread Handler. Leaving the screen can save a draft through DBFeedbackInfoManager, and
 * the history screen can return a saved entity that fills the form again.
 */
package com.garbelor.greenservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.db.DBFeedbackInfoManager;
import com.garbelor.greenservice.model.FeedBackListEntity.FeedBackEntity;
import com.garbelor.greenservice.model.PhotoEntity;
import com.garbelor.greenservice.model.ResultEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.model.VideoEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.SinglePicListAdapter;
import com.garbelor.greenservice.ui.adapter.SingleVideoListAdapter;
import com.garbelor.greenservice.ui.widget.DefaultSeriesListPopupView;
import com.garbelor.greenservice.ui.widget.GridViewIsChildOfScrollView;
import com.garbelor.greenservice.utils.HctConstants;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/*
 * 提交反馈信息
 */
public class SubmitFeedBackActivityV3 extends ParentActivity {
	/**
	 * The same list object is handed to SinglePicListAdapter, so changes made here appear in the
	 * grid after notifyDataSetChanged; entries with an empty path act as placeholder slots.
	 */
	private List<PhotoEntity> picList = new ArrayList<PhotoEntity>();
	private List<VideoEntity> videoList = new ArrayList<VideoEntity>();
	/**
	 * Request codes that onActivityResult switches on; FROM_HISTORY is the one started in this
	 * class.
	 */
	public final int PHOTO_PICKED_WITH_DATA = 1;
	public final int VIDEO_PICKED_WITH_DATA = 2;
	public final int FROM_HISTORY = 3;
	
	/**
	 * Slot index used by updatePhotoList to decide whether a picked photo replaces an entry or is
	 * appended.
	 */
	public int mPosition = -1;
	/**
	 * Non-null when a draft came back from history or was just saved; showExistDialog uses this to
	 * choose between updating a stored row and adding a new one.
	 */
	public FeedBackEntity backEntity;
	private DefaultSeriesListPopupView mSeriesListPopupView;
	private SerieEntity mCurrentFirstEntity;
	private SinglePicListAdapter mAdapter;
	private SingleVideoListAdapter mVideoAdapter;
	/**
	 * Activity reference handed to the adapters and the series popup.
	 */
	private SubmitFeedBackActivityV3 mSelf;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the init helpers below, since each of them looks up views
		// by id.
		setContentView(R.layout.activity_submit_feed_back_v2);
		mSelf = this;
		initSkinLayout();
		initClickEdgehideKeyboard();
		initTitleButtonBar();
		initWindow();
		initSubmitBtn();
	}

	private void initClickEdgehideKeyboard() {
		LinearLayout rootLyt = (LinearLayout) findViewById(R.id.lyt_root);
		// A tap on the empty area of the root layout hides the soft keyboard.
		rootLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtil mKeyboardUtil = new KeyboardUtil(); 
				mKeyboardUtil.hideSoftKeyboard(v);
				
			}
		}); 
	}

	private void initSubmitBtn() {
		final EditText topic_edit = (EditText) findViewById(R.id.title_edit);
		final EditText content_edit = (EditText) findViewById(R.id.content_edit);	
		final Button submitBtn = (Button) findViewById(R.id.sub_btn);
		submitBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The login record is read at click time, so the current person id is used even if
				// it changed after onCreate.
				final String personId = LoginResultStoreUtil.get(SubmitFeedBackActivityV3.this).personId;
				final String topic = topic_edit.getText().toString().trim();
				final String content = content_edit.getText().toString().trim();
				// Checks run in the order series, topic, content, and only the first failing check
				// shows a toast; nothing is sent until all three pass.
				if(mCurrentFirstEntity == null){
					Toast.makeText(SubmitFeedBackActivityV3.this, R.string.submit_feed_serie_input_not_null_hint, Toast.LENGTH_SHORT).show();
				}else if(topic.equals("")){
					Toast.makeText(SubmitFeedBackActivityV3.this,  R.string.submit_feed_topic_input_not_null_hint, Toast.LENGTH_SHORT).show();
				}else if(content.equals("")){
					Toast.makeText(SubmitFeedBackActivityV3.this, R.string.submit_feed_content_input_not_null_hint, Toast.LENGTH_SHORT).show();
				}else{
					// Placeholder slots with an empty path are left out, so only real files are
					// uploaded.
					List<String> file_list = new ArrayList<String>();
					for (PhotoEntity entity : picList) {
						if(!entity.path.equals("")){
							file_list.add(entity.path);
						}
					}	
					
					List<String> videoPathes = new ArrayList<String>();
					for (VideoEntity entity : videoList) {
						if(!entity.path.equals("")){
							videoPathes.add(entity.path);
						}
					}
					
					sub_text(submitBtn,personId, mCurrentFirstEntity.id, topic, content, file_list,videoPathes);
				}
			}
		});
	}

	private void initWindow() {
		 View convertView = findViewById(R.id.lyt_parent);
		initSeriesBtn(convertView);
		initPicGv(convertView);
	}

	
	/**
	 * Stores the selected series, which both submit and save require to be non-null, and shows its
	 * name on the button.
	 */
	public void updateSeriesBtn(SerieEntity currentFirstEntity) {
		mCurrentFirstEntity = currentFirstEntity;
		Button seriesBtn = (Button) findViewById(R.id.btn_series);
		seriesBtn.setText(currentFirstEntity.name);
	}

	private void initSeriesBtn(final View convertView) {
		Button seriesBtn = (Button) findViewById(R.id.btn_series);
		if(backEntity != null){
			if ("".equals(backEntity.seriesName)) {
				
			}
		}
		seriesBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showListPopupView(v);
			}

			private void initListPopupView() {
				// A new popup is built on every click and seeded with the current selection.
				mSeriesListPopupView = new DefaultSeriesListPopupView(
						SubmitFeedBackActivityV3.this, mCurrentFirstEntity,mSelf);
			}

			private void showListPopupView(View v) {
				initListPopupView();
				if (mSeriesListPopupView.isShowing()) {
					mSeriesListPopupView.dismiss();
				} else {
					mSeriesListPopupView.showAsDropDown(v);// 在v的正下方显示popupwindow
				}

			}
		});
	}

	private void initPicGv(final View convertView) {
		if(backEntity!= null){
			// When a draft is restored, picList is rebuilt from its picture names only if there
			// are any; otherwise the existing entries stay.
			if(backEntity.picNames.size() > 0){
				picList.clear();
				for (String path : backEntity.picNames) {
					PhotoEntity entity = new PhotoEntity();
					entity.path = path;
					picList.add(entity);
				}
			}
			
			if(!"".equals(backEntity.videoPath)){
				// updateVideoList notifies mVideoAdapter, so this branch depends on the adapter
				// from an earlier call; on first creation backEntity is still null and the branch
				// is skipped.
				updateVideoList(backEntity.videoPath);
			}
		}
		GridViewIsChildOfScrollView picGv = (GridViewIsChildOfScrollView) findViewById(R.id.gv_pic);
		// The adapters are recreated on each call, so calling this again after a history restore
		// binds the grids to the refreshed lists.
		mAdapter = new SinglePicListAdapter(picGv, this, convertView,
				picList, mSelf);
		
		GridViewIsChildOfScrollView videoGv = (GridViewIsChildOfScrollView) findViewById(R.id.gv_video);
		mVideoAdapter = new SingleVideoListAdapter(videoGv, this, convertView,
				videoList, mSelf);
	}

	private void initSkinLayout() {
		final View parentLyt = findViewById(R.id.lyt_parent);
		// The background comes from the stored skin setting.
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	private void initTitleButtonBar() {
		final TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.submit_feed_back_title_hint));
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showExistDialog();
			}
		});
		Button btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setBackgroundResource(R.drawable.btn_feedback_history_selector);
		btnRight.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SubmitFeedBackActivityV3.this,FeedbackHistoryActivity.class);
				// The history screen is expected to return a FeedBackEntity under the extra
				// "feedbackEntity".
				startActivityForResult(intent, FROM_HISTORY);
			}
		});
	}

	
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
        case PHOTO_PICKED_WITH_DATA: {
        	if (resultCode == RESULT_OK) {
        		Uri uri = data.getData();
        		// An empty or null path ends in an error toast; otherwise a compressed copy of the
        		// image is added to the list.
        		String selectedImagePath = getPath(uri);
        		if (selectedImagePath == null || "".equals(selectedImagePath.trim())) {
                    Toast.makeText(mSelf, getString(R.string.feed_back_get_image_fail), Toast.LENGTH_LONG).show();
                }else {
                	updatePhotoList(zipPhoto(selectedImagePath));
					mAdapter.notifyDataSetChanged();
				}
        	}
        }
            break;
        case VIDEO_PICKED_WITH_DATA:
            if (resultCode == RESULT_OK) {
                Uri uri = data.getData();
                String selectedVideoPath = getViedoPath(uri);
                if (selectedVideoPath == null || "".equals(selectedVideoPath.trim())) {
                    Toast.makeText(mSelf, getString(R.string.feed_back_get_video_fail), Toast.LENGTH_LONG).show();
                }else {
                	Log.w("videoPath","path:"+selectedVideoPath);
                	File file = new File(selectedVideoPath);
                	if(file.exists())
                	{
                		//文件大小不能超过50M
                		if((file.length() <= (50 * 1024 * 1024)))
                		{
                			updateVideoList(selectedVideoPath);
                			break;
                		}
                	}
                	
					// Reached when the file does not exist or is over the limit.
					Toast.makeText(mSelf, getString(R.string.feed_back_video_length_fail), Toast.LENGTH_LONG).show();
				}
            }
            break;
        case FROM_HISTORY:
        	if(resultCode == RESULT_OK)
        	{
        		backEntity = (FeedBackEntity) data.getSerializableExtra("feedbackEntity");
        		
				if (backEntity != null) {
					
					DbController dbController = new DbController(this);
					List<SerieEntity> entities = dbController.getSerieEntityLst();
					// The series is matched by name against the local series table; if no name
					// matches, the current selection is kept.
					for (SerieEntity serieEntity : entities) {
						if(serieEntity.name.equals(backEntity.seriesName)){
							updateSeriesBtn(serieEntity);
							break;
						}
					}
					View convertView = findViewById(R.id.lyt_parent);
					// Reloads the picture and video grids from the restored entity.
					initPicGv(convertView);
					
					EditText topic_edit = (EditText) findViewById(R.id.title_edit);
					EditText content_edit = (EditText) findViewById(R.id.content_edit);	
					topic_edit.setText(backEntity.title);
					content_edit.setText(backEntity.content);
				}
        	}
        	break;
		}
	}
	
	/**
	 * Returns "" when the input is blank or the file is missing; otherwise the copy keeps the
	 * source file name, so two photos with the same name write to one cache file.
	 */
	private String zipPhoto(String photoFile) {
		String resFile = "";
		if (photoFile != null && photoFile.trim().length() != 0) {
			File file = new File(photoFile);
			if(!file.exists()){
				return "";
			}
			resFile = HctConstants.DEFAULT_ROOT_PATH+"/hct/gree/sales_service/cache/img/"+file.getName();
			File res = new File(resFile);
			try {
				if (res.getParentFile() == null
						|| !res.getParentFile().exists()) {
					res.getParentFile().mkdirs();
				}
				if (!res.exists()) {
					res.createNewFile();	
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
			// The larger the source file, the coarser the sampling: a 3 MB file falls in the
			// over-2 MB band, so inSampleSize is 10 and the image is decoded at about a tenth of
			// its width and height (the decoder rounds to a power of two).
			if(file.length() > 10 * 1024 * 1024){
				bitmapOptions.inSampleSize = 30;
			}else if(file.length() > 6 * 1024 * 1024){
				bitmapOptions.inSampleSize = 20;
			}else if(file.length() > 2 * 1024 * 1024){
				bitmapOptions.inSampleSize = 10;
			}
			else if(file.length() > 1024 * 1024){
				bitmapOptions.inSampleSize = 5;
			}else if(file.length() > 512 * 1024){
				bitmapOptions.inSampleSize = 2;
			}else{
				bitmapOptions.inSampleSize = 1;
			}
			Bitmap bmp = BitmapFactory.decodeFile(photoFile, bitmapOptions);
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(res);
				// Writes JPEG at quality 75 into the cache file.
				bmp.compress(Bitmap.CompressFormat.JPEG, 75, fos);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The absolute cache path is returned even when decoding or writing threw, since those
			// exceptions are only printed.
			resFile = res.getAbsolutePath();
		}
		return resFile;
	}

	/**
	 * With picList [A, ""] and mPosition 1, slot 1 becomes the new photo, giving [A, B]; its size
	 * of 2 is below 6 and no slot is empty, so a placeholder is appended, giving [A, B, ""]. When
	 * mPosition is not below the size, the photo is appended and no placeholder is added.
	 */
	private void updatePhotoList(String selectedImagePath) {
		PhotoEntity entity = new PhotoEntity();
		entity.path = selectedImagePath;
		entity.position = mPosition;
		if (mPosition < picList.size()) {
			picList.set(mPosition, entity);

			if (picList.size() < 6) {
				boolean bCanAdd = true;
				for (PhotoEntity photoEntity : picList) {
					if(photoEntity.path.equals("")){
						bCanAdd = false;
					}
				}
				if(bCanAdd == true){
					picList.add(new PhotoEntity());
				}
			}
		} else {
			picList.add(entity);
		}
	}

	/**
	 * Only one video is kept: each pick replaces any earlier one.
	 */
	private void updateVideoList(String selectedVideoPath) {
		VideoEntity entity = new VideoEntity();
		entity.path = selectedVideoPath;
		videoList.clear();
		videoList.add(entity);
		mVideoAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Resolves a content Uri to a file path by reading the DATA column of the first row of the
	 * media query.
	 */
	public String getPath(Uri uri) {
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		return cursor.getString(column_index);
	}
	
	/**
	 * Same lookup as getPath, used for picked videos.
	 */
	public String getViedoPath(Uri uri) {
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void sub_text(final Button sub_btn,final String personId,
			final String seriesId, final String topic, final String content, 
			final List<String> filepaths,final List<String> videoPathes) {
		final ProgressBar loadPb = (ProgressBar) findViewById(R.id.pb_loading);
		// The button stays disabled while the request runs and is enabled again in handleMessage,
		// whatever the outcome.
		sub_btn.setClickable(false);
		loadPb.setVisibility(View.VISIBLE);
		MobclickAgent.onEvent(this , "Normal_feadback");
		// The Handler is created on the main thread, so handleMessage can touch views and show
		// toasts.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				sub_btn.setClickable(true);
				loadPb.setVisibility(View.GONE);
				HctResult hctResult = new HctResult();
				switch (msg.what) {
				case 0:
					Toast.makeText(SubmitFeedBackActivityV3.this, getString(R.string.net_error_hint), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					int points = 2;
					if((picList != null && picList.size() > 0) 
							|| (videoList != null && videoList.size() > 0)){
						points += 1;
					}
					hctResult = (HctResult) msg.obj;
					ResultEntity entity = (ResultEntity) hctResult.data;
					// A status code of "0" means success: the result OK is passed back with the
					// launching intent and the screen closes; any other code shows the server's
					// message.
					if (entity.statusCode.equals("0")) {
						Toast.makeText(SubmitFeedBackActivityV3.this,R.string.add_feed_sucess_hint, Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK, getIntent());
						SubmitFeedBackActivityV3.this.finish();
					} else {
						if (!entity.statusCode.equals("0")) {
							Toast.makeText(SubmitFeedBackActivityV3.this, entity.msg, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				default:
					break;
				}
			}
		};

		new Thread() {
			public void run() {
				// message.what starts at 0, so an exception in the call still sends a message, and
				// the user sees the network error toast.
				Message message = new Message();				
				try {
					HctController controller = new HctController(SubmitFeedBackActivityV3.this);
					HctResult hctResult = controller.submitFeedBack(personId,seriesId,topic, content, filepaths,videoPathes);
					// Only status 2 is forwarded with the result object; any other status is
					// reported as a network error.
					if(hctResult.status == 2)
					{
						message.what = hctResult.status;
						message.obj = hctResult;
					}
					else{
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			};
		}.start();
	}
	
	public void onBackPressed() {
		showExistDialog();
	}
	
	private void showExistDialog(){
		final EditText topic_edit = (EditText) findViewById(R.id.title_edit);
		final EditText content_edit = (EditText) findViewById(R.id.content_edit);	
		final String topic = topic_edit.getText().toString().trim();
		final String content = content_edit.getText().toString().trim();
		//没有输入内容不需要保存
		if(mCurrentFirstEntity == null || "".equals(topic) || "".equals(content))
		{
			finish();
			return;
		}
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
		dialogBuilder
		.setTitle(getString(R.string.feedback_exist_wran_title))  
        .setMessage(getString(R.string.feedback_exist_wran_info))
        .setPositiveButton(getString(R.string.feedback_exist_leave),   
                new DialogInterface.OnClickListener() {  
                    // Leaves without saving the draft.
                    public void onClick(DialogInterface dialog, int whichButton) {  
                    	finish();
                    }  
                })  
        .setNegativeButton(getString(R.string.feedback_exist_cancel), null)  
        .setNeutralButton(getString(R.string.feedback_exist_save), new DialogInterface.OnClickListener() {
        	public void onClick(DialogInterface dialog, int whichButton) { 
        		// Without a loaded draft a new entity is created and inserted; otherwise the
        		// stored one is updated.
        		boolean update = true;
        		if(backEntity == null){
        			update = false;
        			backEntity = new FeedBackEntity();
        		}
        		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");       
        		backEntity.answerContent = content;
        		backEntity.answerName = topic;
        		backEntity.seriesName = mCurrentFirstEntity.name;
        		backEntity.submitDate = formatter.format(new Date());  
        		// Picture paths are joined with commas only when the list has more than one entry.
        		// Entry 0 is always written first, and later entries are added only when
        		// non-empty, so [A, B, ""] becomes "A,B".
        		if(picList != null && picList.size() > 1){
    				StringBuffer sb = new StringBuffer();
    				for(int i=0;i<picList.size();++i){
    					if(i==0){
    						sb.append(picList.get(i).path);
    					}else if(!"".equals(picList.get(i).path)){
    						sb.append(",");
    						sb.append(picList.get(i).path);
    					}
    				}
    				backEntity.picPathes = sb.toString();
    			}
    			// The first video is saved only when its path is non-empty.
    			if(videoList != null && videoList.size()>0 && !"".equals(videoList.get(0).path)){
    				backEntity.videoPath = videoList.get(0).path;
    			}
    			DBFeedbackInfoManager dbFeedbackInfoManager = new DBFeedbackInfoManager(
    					getApplicationContext());
    			if(update){
    				dbFeedbackInfoManager.updateMsg(backEntity);
    			}else{
    				dbFeedbackInfoManager.add(backEntity);
    			}
            	// Closes the screen after the draft is written.
            	finish();
            } 
        }).create().show();
	}
}
