/*
 * Shows a feedback form's video slot in a grid. An entry with an empty path draws an add button,
 * and an entry with a path draws its thumbnail, file name, size and a delete icon. The constructor
 * adds a blank entry to an empty list, then binds itself to the grid as both adapter and item
 * click listener, so creating it is enough to display it. Tapping the add image stores the
 * position on the submitting activity and offers to record or pick a video, both started for a
 * result with request code 2. Tapping delete resets the list to one blank entry and redraws.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.text.format.Formatter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.SubmitFeedBackActivityV3;
import com.garbelor.greenservice.model.VideoEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.widget.GridViewIsChildOfScrollView;

import java.io.File;
import java.util.List;

public class SingleVideoListAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {

	private GridViewIsChildOfScrollView mGridView;
	private Activity mActivity;
	private View mConvertView;

	/**
	 * Held by reference and changed in place (a blank entry is added, and the list is cleared on
	 * delete), so the caller's list object sees the same changes.
	 */
	private List<VideoEntity> mEntities;
	
	private SubmitFeedBackActivityV3 mSelf;//上传的对象

	public SingleVideoListAdapter(GridViewIsChildOfScrollView gridView,
			Activity activity, View convertView, List<VideoEntity> entities, SubmitFeedBackActivityV3 self) {
		this.mGridView = gridView;
		this.mActivity = activity;
		this.mConvertView = convertView;
		this.mEntities = entities;
		this.mSelf = self;
		// The blank entry is added before setAdapter, so the first layout of the grid already has
		// an item to show the add button in.
		initVideoList();

		mGridView.setAdapter(this);
		mGridView.setOnItemClickListener(this);
	}

	private void initVideoList() {//默认状态下有一个视频
		// Only an empty list gets the placeholder; a list that already has entries is shown as it
		// is.
		if (null==mEntities || mEntities.size() == 0) {
			VideoEntity entity = new VideoEntity();
			mEntities.add(entity);
		}
	}

	@Override
	public int getCount() {
		return mEntities.size();
	}

	@Override
	public Object getItem(int position) {
		return mEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Wraps one inflated row and looks up each child view only on its first request; it is stored
	 * as the row's tag, so recycled rows skip findViewById.
	 */
	class ViewCache {
		
		private View baseView;
		private ImageView addIv;
		private ImageView deleteIv;
		private TextView tvName;
		private TextView tvSize;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public TextView getTvName() {
			if (tvName == null) {
				tvName = (TextView) baseView
						.findViewById(R.id.tv_video_name);
			}
			return tvName;
		}

		public TextView getTvSize() {
			if (tvSize == null) {
				tvSize = (TextView) baseView.findViewById(R.id.tv_video_length);
			}
			return tvSize;
		}

		public ImageView getAddIv() {
			if (addIv == null) {
				addIv = (ImageView) baseView.findViewById(R.id.iv_add);//添加缩略图片
			}
			return addIv;
		}

		/**
		 * 删除图标
		 */
		public ImageView getDeleteIv() {
			if (deleteIv == null) {
				deleteIv = (ImageView) baseView.findViewById(R.id.iv_delete);
			}
			return deleteIv;
		}
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final VideoEntity entity = (VideoEntity) this.getItem(position);

		ViewCache viewCache;
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.item_single_pic_lst,
					null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		// A non-empty path means a video has been chosen; the thumbnail stays the add image's
		// content, so tapping it opens the chooser again.
		if (!"".equals(entity.path)) {//加载图片
		
			File file=new File(entity.path);
			Log.w("video_file", file.exists()+"");
			

			// A null result means no frame could be read from the file as a video.
			Bitmap bitmap = getVideoThumbnail(entity.path,800, 800, MediaStore.Images.Thumbnails.MICRO_KIND);
			
			if (null != bitmap) {//加载缩略图
				viewCache.getAddIv().setImageBitmap(bitmap);
				viewCache.getDeleteIv().setVisibility(View.VISIBLE);

				viewCache.getTvName().setText(file.getName());
				viewCache.getTvSize().setText(Formatter.formatFileSize(mActivity, file.length()));//字节换算
			} else {//视频无法读取，清空路径
				Toast.makeText(mActivity, mActivity.getString(R.string.feedback_video_corrupt_reply), Toast.LENGTH_SHORT).show();
				// Clearing the path sends the next redraw of this row down the empty branch, which
				// restores the add icon.
				entity.path = "";
				
				viewCache.getDeleteIv().setVisibility(View.GONE);
				viewCache.getTvName().setText("");//文件名
				viewCache.getTvSize().setText("");//文件大小
			}
		} else if (entity.path.equals("")) {  
			viewCache.getAddIv().setImageResource(R.drawable.add_pic_btn_u);
			viewCache.getDeleteIv().setVisibility(View.GONE);
			viewCache.getTvName().setText("");
			viewCache.getTvSize().setText("");
		} 
		// Listeners are rebound on every call because a recycled row still carries the ones set
		// for its previous position and entity.
		viewCache.getAddIv().setOnClickListener(new View.OnClickListener() {//添加视频
			@Override
			public void onClick(View v) {

				add(entity, position);
			}
		});
		//删除视频
		viewCache.getDeleteIv().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				delete(entity, position);
			}
		});

		return convertView;
	}

	/**
	 * Ignores which item was tapped: the whole list becomes a single blank entry, and
	 * notifyDataSetChanged redraws it as the add button.
	 */
	private void delete(VideoEntity entity, int position) {
		mEntities.clear();
		mEntities.add(new VideoEntity());//清空添加一个新图标
		this.notifyDataSetChanged();
	}

	private void add(VideoEntity entity, final int position) {
		// Stored before the dialog opens, so the activity holds the position whichever option is
		// chosen.
		mSelf.mPosition=position;//选择的哪个位置--
		try {//选择拍摄 或者 选择已有视频
			final String [] items = mActivity.getResources().getStringArray(R.array.feed_back_get_video);
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(  
					mActivity);

			builder
					.setTitle(mActivity.getString(R.string.feed_back_video_title))
					.setItems(items, new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int item) {
							switch (item) {
							// Both choices share request code 2; index 0 records with the camera,
							// and index 1 picks an existing video.
							case 0:
								//调用系统相机录像
								Intent intent = new Intent("android.media.action.VIDEO_CAPTURE");
								// In the MediaStore convention, quality value 1 asks for high
								// quality and 0 asks for low.
								intent.putExtra(android.provider.MediaStore.EXTRA_VIDEO_QUALITY, 1);
								mActivity.startActivityForResult(intent,2);
								break;
							case 1:
								Intent localIntent = getVideoPickIntent();//选择视频
								mActivity.startActivityForResult(localIntent,2);
							default:
								break;
							}
							

						}
					}).create().show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public static Intent getVideoPickIntent()
	  {
	    Intent intent = new Intent("android.intent.action.GET_CONTENT", null);
	    intent.setType("video/*");
	    return intent;
	  }
	/**
	 * Row taps do nothing; adding and deleting go through the listeners set on each row's image
	 * views in getView.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}
	/** 
	 * 获取视频缩略图 
	 *  
	 * @param videoPath 
	 *            视频的路径 
	 * @param width 
	 *            指定输出视频缩略图的宽度 
	 * @param height 
	 *            指定输出视频缩略图的高度度 
	 * @param kind 
	 *            参照MediaStore.Images.Thumbnails类中的常量MINI_KIND和MICRO_KIND。 
	 *            其中，MINI_KIND: 512 x 384，MICRO_KIND: 96 x 96 
	 * @return 指定大小的视频缩略图 
	 */  
	private Bitmap getVideoThumbnail(String videoPath, int width, int height,  
	        int kind) {  
	    // createVideoThumbnail returns null when no frame can be read. Otherwise extractThumbnail
	    // center-crops and scales the frame to width by height, and OPTIONS_RECYCLE_INPUT recycles
	    // the intermediate bitmap. With the arguments from getView, a 96 by 96 MICRO_KIND frame
	    // comes back as 800 by 800.
	    Bitmap bitmap = null;  
	    // 获取视频的缩略图  
	    bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, kind); 
	    if (bitmap == null) {
	    	bitmap = null;
		}else{
			System.out.println("w"+bitmap.getWidth());  
		    System.out.println("h"+bitmap.getHeight()); 
		    bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height,  
		            ThumbnailUtils.OPTIONS_RECYCLE_INPUT);  
		}
	    return bitmap;  
	}
}
