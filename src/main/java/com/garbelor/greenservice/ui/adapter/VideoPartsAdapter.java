/*
 * Lists the parts of a video by part name, each with a marker icon that is visible only when
 * DBVideoDownloadManager has a download record for that part. The record is checked on every bind,
 * so a refresh after a download shows the new state.
 */
package com.garbelor.greenservice.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbelor.greenservice.db.DBVideoDownloadManager;
import com.garbelor.greenservice.model.VideoTypeEntity.VideoDetailEntity.VideoPartEntity;
import com.garbelor.greenservice.sales.R;

import java.util.List;

/**
 * 下载视频的一个分集的 adapter.
 */
public class VideoPartsAdapter extends BaseAdapter{
	private Context context;
	private List<VideoPartEntity> myList;
	private DBVideoDownloadManager dbVideoDownloadManager;

	public VideoPartsAdapter(Context context, List<VideoPartEntity> myList) {
		this.context = context;
		this.myList = myList;
		// One manager serves every bind of this adapter.
		dbVideoDownloadManager = new DBVideoDownloadManager(context);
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
		if(null == convertView){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_video_part_layout, null);
			holder.name = (TextView) convertView.findViewById(R.id.part_name);
			holder.imgDownload = (ImageView) convertView.findViewById(R.id.img_have_downlaod);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final VideoPartEntity videoPartEntity = myList.get(position);
		holder.name.setText(videoPartEntity.part);
		// Visibility is set both ways because a recycled row keeps the previous part's state.
		if(dbVideoDownloadManager.haveDownloadEntity(videoPartEntity)){
			holder.imgDownload.setVisibility(View.VISIBLE);
		}else{
			holder.imgDownload.setVisibility(View.GONE);
		}
		return convertView;
	}
	
	class ViewHolder{
		TextView name;
		ImageView imgDownload;
	}

}
