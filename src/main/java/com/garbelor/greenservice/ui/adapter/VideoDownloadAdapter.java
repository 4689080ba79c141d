/*
 * Shows each queued or downloaded video part as a row with a thumbnail, name, local/total size,
 * progress and speed, and handles the row's delete and download buttons and taps on the row
 * itself. Progress arrives through updateVideosLayout. It records in-progress ids in doownloadIds
 * and last seen file lengths in fileSizeMap, then writes directly into the visible row whose
 * percent view is tagged with that id. getView leaves progress text alone for ids still in
 * doownloadIds. Row taps and child lookups are offset by one from myList indexes. Deletes and
 * re-downloads update DBVideoDownloadManager and send a parts-update broadcast.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalrorix.reader.network.Util;

import com.garbelor.greenservice.VideoDownloadActivity;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.db.DBVideoDownloadManager;
import com.garbelor.greenservice.db.DBVideoManager;
import com.garbelor.greenservice.model.VideoTypeEntity.VideoDetailEntity.VideoPartEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.AsyncImageLoader;
import com.garbelor.greenservice.utils.DownloadUtil;
import com.garbelor.greenservice.utils.Md5Util;
import com.garbelor.greenservice.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示下载要下载的视频的adapter.
 */
public class VideoDownloadAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	/**
	 * Must be a VideoDownloadActivity when a delete is confirmed, because the delete handler casts
	 * it to reach its connection.
	 */
	private Activity context;
	private List<VideoPartEntity> myList;
	private ListView listView;
	/**
	 * Ids reported by updateVideosLayout with a progress other than 99 or 100, removed again on
	 * completion; getView does not reset progress text for these.
	 */
	private List<String> doownloadIds;
	private DBVideoDownloadManager dbVideoDownloadManager;
	/**
	 * Last file length seen per download id, used as the previous sample for the speed in
	 * updateVideosLayout and cleared on completion.
	 */
	private Map<String,Long> fileSizeMap;

	public VideoDownloadAdapter(Activity context, List<VideoPartEntity> myList,ListView listView) {
		this.context = context;
		this.myList = myList;
		this.listView= listView;
		// Registers this adapter for row taps, so onItemClick runs for the given list.
		listView.setOnItemClickListener(this);
		doownloadIds = new ArrayList<String>();
		dbVideoDownloadManager = new DBVideoDownloadManager(context);
		fileSizeMap = new HashMap<String, Long>();
	}

	@Override
	public int getCount() {
		return myList.size();
	}

	@Override
	public Object getItem(int position) {
		return myList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_video_download_layout, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img_video);
			holder.name = (TextView) convertView.findViewById(R.id.tv_video_name);
			holder.fileSize = (TextView) convertView.findViewById(R.id.tv_file_size);
			holder.imgDelete = (ImageView) convertView.findViewById(R.id.img_delete);
			holder.percent = (TextView) convertView.findViewById(R.id.tv_percent);
			holder.imgDownload = (ImageView) convertView.findViewById(R.id.img_download);
			holder.downloadSpeed = (TextView) convertView.findViewById(R.id.tv_speed);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final VideoPartEntity partEntity = myList.get(position);
		holder.name.setText(partEntity.videoName + "_" + partEntity.part);
		if (partEntity.picUrl!=null&&partEntity.picUrl.trim().length() > 0) {
			// The MD5 of the URL becomes the image's tag so the async callback can find the
			// ImageView still bound to this URL; a recycled view that now shows another URL
			// carries another tag and is left alone.
			holder.img.setTag(Md5Util.md5(partEntity.picUrl));
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			Drawable cachedImage = asyncImageLoader.loadDrawable(partEntity.picUrl, context, true,
					new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					ImageView imageViewByTag = (ImageView) listView.findViewWithTag(Md5Util.md5(partEntity.picUrl));
					if (imageViewByTag != null&&imageDrawable!=null) {
						imageViewByTag.setImageDrawable(imageDrawable);
					}
				}
			});

			// A non-null return is shown at once; otherwise the placeholder stays until the
			// callback sets the image.
			if (cachedImage != null) {
				holder.img.setImageDrawable(cachedImage);
			} else {
				holder.img.setImageResource(R.drawable.ic_default_pic);
			}
		}else{
			// Clearing the tag keeps a late callback for an earlier URL from matching this
			// recycled view.
			holder.img.setTag(null);
			holder.img.setImageResource(R.drawable.ic_default_pic);
		}
		setFileSize(holder.fileSize, partEntity);
		holder.imgDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				AlertDialog alert = builder.setMessage(context.getString(R.string.video_delete_message))
						.setTitle(context.getString(R.string.dialog_default_title_hint))
						.setNegativeButton(context.getString(R.string.dialog_cancel_hint), null)
						.setPositiveButton(context.getString(R.string.dialog_confirm_hint), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								((VideoDownloadActivity) context).getConnection().cancelDownloadingUrl(partEntity.videoUrl);
								new Thread() {
									public void run() {
										File file = new File(VideoPartEntity.makeVideoFileName(partEntity, context));
										if (file.exists()) {
											file.delete();
										}
									};
								}.start();
								DBVideoDownloadManager dbVideoDownloadManager = new DBVideoDownloadManager(context);
								dbVideoDownloadManager.delete(partEntity);
								myList.remove(position);
								notifyDataSetChanged();
								Intent intent = new Intent();
								intent.setAction("cn.zalrorix.intent.action.videoshelf.download.update.parts");
								context.sendBroadcast(intent);
							}
						}).create();
				alert.show();
			}
		});
		// updateVideosLayout matches rows by this id tag on the percent view.
		holder.percent.setTag(partEntity.id);
		holder.downloadSpeed.setTag(0L);
		// A stored download record hides the download button.
		if (dbVideoDownloadManager.haveDownloadEntity(partEntity)) {
			holder.imgDownload.setVisibility(View.GONE);
			holder.fileSize.setText(partEntity.fileSize);
		} else {
			holder.imgDownload.setVisibility(View.VISIBLE);
		}
		// Only rows whose id is not downloading get the plain total size back and their percent
		// and speed cleared; for downloading ids the local/total text from setFileSize stays.
		if (!doownloadIds.contains(partEntity.id)) {
			holder.fileSize.setText(partEntity.fileSize);
			holder.percent.setText("");
			holder.downloadSpeed.setText("");
		}
		holder.imgDownload.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The download count is sent on a worker thread and a failure is only printed; the
				// download starts either way.
				new Thread(){
					public void run() {
						HctController hctController = new HctController(context);
						try {
							hctController.addVideoDownloadCount(partEntity.id);
						} catch (Exception e) {
							e.printStackTrace();
						}
					};
				}.start();
				Util.doDownloadVideo(context, partEntity);
			}
		});
		return convertView;
	}

	class ViewHolder {
		ImageView img;
		TextView name;
		TextView fileSize;
		ImageView imgDelete;
		TextView percent;
		TextView downloadSpeed;
		ImageView imgDownload;
	}
	
	/**
	 * Shows local/total when a file exists at the part's path. For example, a 5 MB partial file
	 * with a stored total of 20M gives something like "5.00 MB/20M". Otherwise it shows only the
	 * stored total string.
	 */
	private void setFileSize(TextView textView, VideoPartEntity entity) {
		String filePath = VideoPartEntity.makeVideoFileName(entity, context);
		File file = new File(filePath);
		if (file.exists()) {
			String localFileSize = Formatter.formatFileSize(context, file.length());
			textView.setText(localFileSize + "/" + entity.fileSize);
		}else{
			textView.setText(entity.fileSize);
		}
	}

	/**
	 * Called with a progress value for a download id: 99 or 100 means finished, -1 means waiting,
	 * and any other value is shown as a percentage.
	 */
	public void updateVideosLayout(String downloadId, int progress) {
		// Completion clears tracking for the id and stores the done state whether or not its row
		// is visible, so the next bind shows the plain size again.
		if (progress == 99||progress == 100) {
			doownloadIds.remove(downloadId);
			fileSizeMap.remove(downloadId);
			VideoPartEntity doneEntity = getFromListById(downloadId);
			if (myList.contains(doneEntity)) {
				doneEntity.downloadState = "book.zip.state.download.done";
				dbVideoDownloadManager.updatepartEntity(doneEntity);
			}
		} else if (!doownloadIds.contains(downloadId)) {
			doownloadIds.add(downloadId);
		}
		// Visits child indexes i + 1 for as many entries as myList holds; off-screen children come
		// back null and children without a percent view are skipped.
		for (int i = 0; i < myList.size(); i++) {
			View view = listView.getChildAt(i + 1);
			// Returns a new blank entity if the id is not in myList.
			VideoPartEntity videoPartEntity = getFromListById(downloadId);
			if (view != null) {
				TextView percent = (TextView) view.findViewById(R.id.tv_percent);
				if(percent==null){
					continue;
				}
				TextView downloadSpeed = (TextView) view.findViewById(R.id.tv_speed);
				TextView fileSize = (TextView) view.findViewById(R.id.tv_file_size);
				String videoId = (String) percent.getTag();
				if (downloadId != null && downloadId.equals(videoId)) {
					// Completion resets the visible row to the plain size.
					if (progress == 99||progress == 100) {
						view.findViewById(R.id.img_download).setVisibility(View.GONE);
						percent.setText("");
						downloadSpeed.setText("");
						fileSize.setText(videoPartEntity.fileSize);
					} else if (progress == -1) {
						percent.setText(context.getResources().getString(R.string.download_waiting_hint));
						downloadSpeed.setText("");
					} else {
						// For example, progress 45 displays "45/%".
						percent.setText(progress + "/%");
						percent.invalidate();
						System.out.println(percent.getText());
						File file = new File(VideoPartEntity.makeVideoFileName(videoPartEntity, context));
						if (file.exists()) {
							// dp is the previous length for this id, or 0 on the first update; if
							// the file is now shorter, dp takes the current length, so the speed
							// comes out 0 and is blanked.
							Long dp = fileSizeMap.get(downloadId) == null ? 0 : fileSizeMap.get(downloadId);
							if (dp > file.length()) {
								dp = file.length();
							}
							fileSizeMap.put(downloadId, file.length());
							// Example: a previous length of 1,000,000 bytes and a current one of
							// 1,400,000 give ds 200,000, shown with "/s". On the first update the
							// whole length is halved.
							Long ds = (file.length() - dp) / 2;
							if (ds == 0) {
								downloadSpeed.setText("");
							} else {
								downloadSpeed.setText(Formatter.formatFileSize(context, ds) + "/s");
							}
							fileSize.setText(Formatter.formatFileSize(context, file.length())+"/"+videoPartEntity.fileSize);
						}
					}
				}
			}
		}
	}

	/**
	 * Linear scan in which the last match wins for duplicate ids. It never returns null: a null
	 * id, an empty or null list, or no match gives a new blank entity.
	 */
	private VideoPartEntity getFromListById(String searchId) {
		VideoPartEntity partEntity = new VideoPartEntity();
		if (searchId == null || myList == null || myList.isEmpty()) {
			return partEntity;
		}

		for (int i = 0; i < myList.size(); i++) {
			if (searchId.equals(myList.get(i).id)) {
				partEntity = myList.get(i);
			}
		}
		return partEntity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		// position - 1 maps the list row back to myList, the same offset used in
		// updateVideosLayout.
		final VideoPartEntity entity = myList.get(position - 1);
		DBVideoDownloadManager dbVideoDownloadManager = new DBVideoDownloadManager(context);
		// With a download record, the local file is played. If the file is gone, the stored state
		// is cleared, the list refreshed, a broadcast sent and a re-download dialog shown.
		if (dbVideoDownloadManager.haveDownloadEntity(entity)) {
			String videoPath = VideoPartEntity.makeVideoFileName(entity, context);
			if (videoPath != null && new File(videoPath).exists()) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				Uri uri = Uri.parse("file://" + videoPath);
				intent.setDataAndType(uri, "video/*");
				context.startActivity(intent);
			} else {
				entity.downloadState = "";
				dbVideoDownloadManager.updatepartEntity(entity);
				notifyDataSetChanged();
				Intent intent = new Intent();
				intent.setAction("cn.zalrorix.intent.action.videoshelf.download.update.parts");
				context.sendBroadcast(intent);
				DownloadUtil downloadUtil = new DownloadUtil();
				downloadUtil.makeSureDownloadDiaolg(context, entity);
			}
		} else {
			// Without a record, the user chooses between streaming now and downloading first.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			AlertDialog alert = builder.setMessage(context.getString(R.string.video_download_message))
					.setTitle(context.getString(R.string.dialog_default_title_hint))
					.setNegativeButton(context.getString(R.string.video_download_play_now), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Off Wi-Fi, streaming needs a second confirmation, and only that path
							// records the part through insertDBAndAddCount; on Wi-Fi the URL plays
							// directly.
							if (!Utils.isWifiNetworkConnected(context)) {
								AlertDialog.Builder builder = new AlertDialog
										.Builder(context);
								AlertDialog alert = builder
										.setMessage(context.getString(R.string.video_dialog_network_3g_wran))
										.setTitle(context.getString(R.string.dialog_default_title_hint))
										.setNegativeButton(context.getString(R.string.dialog_cancel_hint), null)
										.setPositiveButton(context.getString(R.string.dialog_confirm_hint), new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												insertDBAndAddCount(entity);
												Intent intent = new Intent(Intent.ACTION_VIEW);
												Uri uri = Uri.parse(entity.videoUrl);
												intent.setDataAndType(uri, "video/*");
												intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
												context.startActivity(intent);
											}
										}).create();
								alert.show();
							}else{
								Intent intent = new Intent(Intent.ACTION_VIEW);
								Uri uri = Uri.parse(entity.videoUrl);
								intent.setDataAndType(uri, "video/*");
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								context.startActivity(intent);
							}

						}
					}).setPositiveButton(context.getString(R.string.video_download_download_first), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Util.doDownloadVideo(context, entity);
						}
					}).create();
			alert.show();
		}
	}
	
	/**
	 * Adds the part to the video database and then sends the play count, both on a worker thread;
	 * an exception from the add skips the count and is only printed.
	 */
	private void insertDBAndAddCount(final VideoPartEntity partEntity) {
		new Thread(){
			public void run() {
				try {
					DBVideoManager dbVideoManager = new DBVideoManager(context);
					dbVideoManager.add(partEntity);
					HctController hctController = new HctController(context);
					hctController.addVideoPalyCount(partEntity.id);
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
		}.start();
	}

}
