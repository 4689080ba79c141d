/*
 * Supplies a fixed list of ten industry categories, each with a display name and an English key,
 * built once in the constructor. Positions follow insertion order, so a selected position maps
 * directly to an IndustryEntity. getView builds a new horizontal layout holding one black TextView
 * with the display name. getIndustryList hands out the same backing list the adapter reads.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.greenservice.model.IndustryEntity;
import com.garbelor.greenservice.sales.R;

import java.util.ArrayList;

public class IndustryListAdapter extends BaseAdapter {
	private ArrayList<IndustryEntity> mEntities = new ArrayList<IndustryEntity>();
	private Activity mActivity;

	public IndustryListAdapter(Activity activity) {
		this.mActivity = activity;
		initDataLst();
	}	
	
	/**
	 * Returns the live backing list, not a copy, so a caller that changes it also changes what
	 * getCount and getView report.
	 */
	public ArrayList<IndustryEntity> getIndustryList(){
		return mEntities;
	}
	
	/**
	 * Insertion order fixes the positions: for example "House" is position 0, "Hotel" is 2 and
	 * "Other" is last at 9.
	 */
	private void initDataLst(){
		IndustryEntity entity1 = new IndustryEntity();
		entity1.name = "地产住宅";
		entity1.en_name = "House";
		mEntities.add(entity1);
		
		IndustryEntity entity2 = new IndustryEntity();
		entity2.name = "商业办公";
		entity2.en_name = "Office";
		mEntities.add(entity2);
		
		IndustryEntity entity3 = new IndustryEntity();
		entity3.name = "酒店餐饮";
		entity3.en_name = "Hotel";
		mEntities.add(entity3);
		
		IndustryEntity entity4 = new IndustryEntity();
		entity4.name = "交通运输";
		entity4.en_name = "Traffic";
		mEntities.add(entity4);
		
		IndustryEntity entity5 = new IndustryEntity();
		entity5.name = "市政机关";
		entity5.en_name = "Government";
		mEntities.add(entity5);
		
		IndustryEntity entity6 = new IndustryEntity();
		entity6.name = "金融通讯";
		entity6.en_name = "Financial";
		mEntities.add(entity6);
		
		IndustryEntity entity7 = new IndustryEntity();
		entity7.name = "医疗卫生";
		entity7.en_name = "Medical";
		mEntities.add(entity7);
		
		IndustryEntity entity8 = new IndustryEntity();
		entity8.name = "工业生产";
		entity8.en_name = "Production";
		mEntities.add(entity8);
		
		IndustryEntity entity9 = new IndustryEntity();
		entity9.name = "文体科研";
		entity9.en_name = "Sports";
		mEntities.add(entity9);
		
		IndustryEntity entity10 = new IndustryEntity();
		entity10.name = "其他";
		entity10.en_name = "Other";
		mEntities.add(entity10);
	}

	@Override
	public int getCount() {
		return mEntities.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the IndustryEntity itself, so callers cast the result to read name or en_name.
		return mEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only the display name is shown; en_name stays in the entity for callers to read through
		// getItem or getIndustryList.
		String sIndustry = mEntities.get(position).name;
		return new MyAdapterView(mActivity, sIndustry);
	}

	class MyAdapterView extends LinearLayout {
		public MyAdapterView(Context context, String sIndustry) {
			super(context);
			
			this.setOrientation(LinearLayout.HORIZONTAL);
			// The text fills the row's width, and the row's height wraps the text.
			LayoutParams layoutParams = new LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,  LinearLayout.LayoutParams.WRAP_CONTENT);
			// setMargins takes raw pixels, so this 12 is not scaled for screen density.
			layoutParams.setMargins(12, 12, 12, 12);
			
			TextView name = new TextView(context);
			name.setText(sIndustry);
			name.setTextColor(getResources().getColor(R.color.black));
			this.addView(name, layoutParams);
		}
	}
}
