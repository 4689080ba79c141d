/*
 * Binds watched video parts to history rows that show a thumbnail and the name joined to the part
 * with an underscore. Thumbnails load through AsyncImageLoader, with the URL's MD5 as the
 * ImageView tag so the callback updates only a view still bound to that URL; the default picture
 * shows until then. The part label is filled in but then hidden.
 */
package com.garbelor.greenservice.ui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.model.VideoTypeEntity.VideoDetailEntity.VideoPartEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.AsyncImageLoader;
import com.garbelor.greenservice.utils.Md5Util;

import java.util.List;

/**
 * 显示视频观看历史的listview 的adapter.
 */
public class VideoHistoryAdapter extends BaseAdapter{
	private Context context;
	private List<VideoPartEntity> myList;
	private ListView listView;

	/**
	 * listView is kept only for the image callback's lookup by tag.
	 */
	public VideoHistoryAdapter(Context context, List<VideoPartEntity> myList,ListView listView) {
		this.context = context;
		this.myList = myList;
		this.listView= listView;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if(null == convertView){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_video_history_layout, null);
			holder.img = (ImageView) convertView.findViewById(R.id.img_video);
			holder.part = (TextView) convertView.findViewById(R.id.tv_video_part);
			holder.name = (TextView) convertView.findViewById(R.id.tv_video_name);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		final VideoPartEntity partEntity = myList.get(position);
		holder.name.setText(partEntity.videoName+"_"+partEntity.part);
		// A blank or missing URL clears the tag and shows the placeholder, so a late callback for
		// an earlier URL cannot match this recycled view.
		if(partEntity.picUrl!=null&&partEntity.picUrl.trim().length()>0){
			holder.img.setTag(Md5Util.md5(partEntity.picUrl));
			AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
			Drawable cachedImage = asyncImageLoader.loadDrawable(partEntity.picUrl, context, true, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					ImageView imageViewByTag = (ImageView) listView.findViewWithTag(Md5Util.md5(partEntity.picUrl));
					if (imageViewByTag != null&&imageDrawable!=null) {
						imageViewByTag.setImageDrawable(imageDrawable);
					}
				}
			});
			if (cachedImage != null) {
				holder.img.setImageDrawable(cachedImage);
			} else {
				holder.img.setImageResource(R.drawable.ic_default_pic);
			}
		}else{
			holder.img.setTag(null);
			holder.img.setImageResource(R.drawable.ic_default_pic);
		}
		// The label is built from the prefix string, the part and the footer string, then set GONE
		// on every bind.
		holder.part.setText(context.getString(R.string.video_history_parts_tag)+partEntity.part+context.getString(R.string.video_update_part_footer));
		holder.part.setVisibility(View.GONE);
		return convertView;
	}
	
	class ViewHolder{
		ImageView img;
		TextView name;
		TextView part;
	}
}
