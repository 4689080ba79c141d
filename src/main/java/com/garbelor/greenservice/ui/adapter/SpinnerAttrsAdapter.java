/*
 * Supplies spinner rows that each show an AttrEntity's name in black text. Every getView call
 * builds a new row view and does not reuse convertView.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.greenservice.model.AttrEntity;
import com.garbelor.greenservice.sales.R;

import java.util.List;

public class SpinnerAttrsAdapter extends BaseAdapter {
	
	private Activity mActivity;
	/**
	 * Held by reference: getCount reads its size directly, so changes the caller makes show up
	 * after notifyDataSetChanged.
	 */
	private List<AttrEntity> mEntities;
	public SpinnerAttrsAdapter(Activity activity, List<AttrEntity> data) {
		mActivity = activity;
		mEntities = data;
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		String sIndustry = mEntities.get(position).name;
		MyAdapterView myAdapterView = new MyAdapterView(mActivity, sIndustry);
		return myAdapterView;
	}

	/**
	 * A horizontal LinearLayout holding one TextView. The margins are raw pixels (12 left and
	 * right, 15 top and bottom), so they do not scale with screen density.
	 */
	class MyAdapterView extends LinearLayout {

		public MyAdapterView(Context context, String sIndustry) {
			super(context);
			this.setOrientation(HORIZONTAL);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			llParams.setMargins(12, 15, 12, 15);

			TextView name = new TextView(context);
			name.setText(sIndustry);
			name.setTextColor(getResources().getColor(R.color.black));
			this.addView(name, llParams);
		}
	}

}
