/*
 * Shows video categories. Each row holds a name, a "more" link and a grid of that category's
 * videos filled by a VideoDetailAdapter. Tapping "more" opens VideoDetailsActivity with the
 * category's name and id, and the left icon cycles through three drawables by row position.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbelor.greenservice.VideoDetailsActivity;
import com.garbelor.greenservice.model.VideoTypeEntity;
import com.garbelor.greenservice.sales.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 显示视频类型的adapter.
 *
 */
public class VideoTypesAdapter extends BaseAdapter {
	private Activity context;
	private List<VideoTypeEntity> myList;

	public VideoTypesAdapter(Activity context, List<VideoTypeEntity> myList) {
		this.context = context;
		this.myList = myList;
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
		if (null == convertView) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.item_video_type_layout, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_type_name);
			holder.tvMore = (TextView) convertView.findViewById(R.id.tv_more);
			holder.gridView = (GridView) convertView.findViewById(R.id.grid_details);
			holder.imageLeft=(ImageView) convertView.findViewById(R.id.img_type_left);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		final VideoTypeEntity typeEntity = myList.get(position);
		holder.tvName.setText(typeEntity.typeName);
		// A new grid adapter is set on every bind; a category with no entries gets an empty one,
		// so a recycled row does not keep the previous category's videos.
		if (typeEntity.entities != null && typeEntity.entities.size() > 0) {
			VideoDetailAdapter detailAdapter = new VideoDetailAdapter(context, typeEntity.entities, holder.gridView);
			holder.gridView.setAdapter(detailAdapter);
		}else{
			VideoDetailAdapter detailAdapter = new VideoDetailAdapter(context, new ArrayList<VideoTypeEntity.VideoDetailEntity>(), holder.gridView);
			holder.gridView.setAdapter(detailAdapter);
		}
		holder.tvMore.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The typeName and typeId extras carry the category to the details screen.
				Intent intent = new Intent(context,VideoDetailsActivity.class );
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra("typeName", typeEntity.typeName);
				intent.putExtra("typeId", typeEntity.typeId);
				context.startActivity(intent);
			}
		});
		// Positions 0, 1, 2, 3, 4 map to hot, install, repaire, hot, install; only a negative
		// position can reach the default branch.
		int type=position%3;
		switch(type){
		case 0:
			holder.imageLeft.setImageResource(R.drawable.ic_type_hot);
			break;
		case 1:
			holder.imageLeft.setImageResource(R.drawable.ic_type_install);
			break;
		case 2:
			holder.imageLeft.setImageResource(R.drawable.ic_type_repaire);
			break;
		default:
			holder.imageLeft.setImageResource(R.drawable.ic_type_hot);
			break;
		}
		return convertView;
	}

	class ViewHolder {
		ImageView imageLeft;
		TextView tvName;
		TextView tvMore;
		GridView gridView;
	}
}
