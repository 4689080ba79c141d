/*
 * Fills a grid with video cards, each showing a name, play count, description, an episode line
 * built from two string resources around the part count, and a cover image fetched through
 * AsyncImageLoader. Rows are recycled through a ViewHolder kept in the view's tag. The cover
 * ImageView is tagged with the MD5 of its URL, so a late image callback can find the view still
 * meant for that URL. The constructor registers the adapter as the grid's item click listener but
 * does not call setAdapter, and a tap opens VideoPartsActivity with the video's id and name.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbelor.greenservice.VideoPartsActivity;
import com.garbelor.greenservice.model.VideoTypeEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.AsyncImageLoader;
import com.garbelor.greenservice.utils.Md5Util;
import com.garbelor.greenservice.utils.ScreenUtil;

import java.util.List;

public class VideoDetailAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
	private List<VideoTypeEntity.VideoDetailEntity> myList;
	private Activity context;
	private GridView gridView;
	private ScreenUtil screenUtil;//抽取的屏幕工具包
	public VideoDetailAdapter(Activity context,List<VideoTypeEntity.VideoDetailEntity> myList,GridView gridView){
		this.context = context;
		this.myList = myList;
		this.gridView = gridView;
		this.gridView.setOnItemClickListener(this);
		// Used only to read the screen width that sizes the cover height.
		this.screenUtil = new ScreenUtil();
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
	 ViewHolder holder;  
        if (convertView == null)  
        {  
            holder = new ViewHolder();  
            convertView = LayoutInflater.from(context).inflate(R.layout.item_video_detail_layout, null);  
            holder.count = (TextView) convertView.findViewById(R.id.tv_count);
            holder.img = (ImageView) convertView.findViewById(R.id.img_video);
            holder.introduce = (TextView) convertView.findViewById(R.id.tv_introduce);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            holder.parts = (TextView) convertView.findViewById(R.id.tv_part);
            convertView.setTag(holder);  
        }  
        else  
        {  
            holder = (ViewHolder) convertView.getTag();  
        }  
        // Read after the holder is ready; every field below is then rewritten, replacing whatever
        // a recycled row showed before.
        final VideoTypeEntity.VideoDetailEntity detailEntity =  myList.get(position);
        holder.name.setText(detailEntity.name);
        //图片
        if (detailEntity.picUrl != null && detailEntity.picUrl.trim().length() > 0) {
                    //先为ImageView设置一个Tag。
                holder.img.setTag(Md5Util.md5(detailEntity.picUrl));
                // The MD5 tag set just above is what the callback's findViewWithTag matches. If
                // this view is recycled for another URL, its tag changes and the old callback no
                // longer finds it.
                AsyncImageLoader asyncImageLoader = new AsyncImageLoader();
                // A non-null return is applied right below. On null the default picture is shown,
                // and the callback may supply the image later.
                Drawable bitmap = asyncImageLoader.loadDrawable(detailEntity.picUrl, context, true,
                	new AsyncImageLoader.ImageCallback() {
                    
                    @Override
                    public void imageLoaded(Drawable imageDrawable, String imageUrl) {
                        // Looks the view up in the grid instead of capturing holder.img, because
                        // by the time the image arrives the captured view may be showing another
                        // row.
                        ImageView imageViewByTag = (ImageView) gridView.findViewWithTag(Md5Util.md5(detailEntity.picUrl));
                        if (imageViewByTag != null && imageDrawable != null) {
                                //必须加此判断，否则会出现空指针异常
                                BitmapDrawable bitmapDrawable = (BitmapDrawable)imageDrawable;
                                Bitmap bitmapTemp = bitmapDrawable.getBitmap();
                                if (bitmapTemp != null) {
                                    // Half the screen width minus 35, then four fifths, in integer
                                    // arithmetic: a 1080-pixel screen gives (540 - 35) * 4 / 5 =
                                    // 404 pixels. Passing 0 as the first argument leaves the
                                    // layout width unchanged.
                                    int height = ((screenUtil.getScreenWidth(context)) / 2 - 35) * 4 / 5;
                                    setLayoutHeightAndWidth(0, height, imageViewByTag);
                                }
                                imageViewByTag.setImageDrawable(imageDrawable);
                        }
                    }
                });
                if (bitmap != null) {
                    BitmapDrawable bitmapDrawable = (BitmapDrawable)bitmap;
                    Bitmap bitmapTemp = bitmapDrawable.getBitmap();
                    if (bitmapTemp != null) {
                        // Same height as in the callback, so covers that come from the immediate
                        // return and covers that arrive later are sized alike.
                        int height = ((screenUtil.getScreenWidth(context)) / 2 - 35) * 4 / 5;
                        setLayoutHeightAndWidth(0, height, holder.img);
                    }
                    holder.img.setImageDrawable(bitmap);
                } else {
                    holder.img.setImageResource(R.drawable.ic_default_pic);
                }
        } else {
            // Clearing the tag keeps a pending callback for the URL this recycled view used to
            // show from finding it.
            holder.img.setTag(null);
            holder.img.setImageResource(R.drawable.ic_default_pic);
        }
        
        //介绍
        holder.introduce.setText(detailEntity.introduce);
        //播放次数
        holder.count.setText(detailEntity.count);
        //集数
        holder.parts.setText(context.getResources()
        	.getString(R.string.video_update_part_head)
        	+detailEntity.parts
        	+ context.getResources()
        	.getString(R.string.video_update_part_footer));
        
	return convertView;
    }
    
	/**
	 * Caches the row's five child views, so findViewById runs only when a row is first inflated.
	 */
	class ViewHolder {  
        ImageView img;//视频图片   
        TextView name;//视频名字  
        TextView parts;//更新集数  
        TextView count;//已播放学习次数  
        TextView introduce;//介绍  
    }  
    
    
    
    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1,  int position, long arg3) {
	// position indexes myList directly, matching the order getView used to draw the card.
	final VideoTypeEntity.VideoDetailEntity detailEntity =  myList.get(position);
	Intent intent = new Intent(context,VideoPartsActivity.class);
	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	intent.putExtra("videoId",detailEntity.id);
	intent.putExtra("videoName", detailEntity.name);
	context.startActivity(intent);
	
    }
   
    /**
     * 重新设置Image大小
     */
    private void setLayoutHeightAndWidth(int weight,int height,View viewGroup) {
        // A zero argument keeps the current value for that dimension. The params are changed and
        // then set again through setLayoutParams, which makes the view request a new layout.
        android.view.ViewGroup.LayoutParams layoutParams = viewGroup.getLayoutParams();

        if (weight != 0) {
            layoutParams.width = weight;
        }
        if (height != 0) {
            layoutParams.height = height;
        }

        viewGroup.setLayoutParams(layoutParams);
    }
}
