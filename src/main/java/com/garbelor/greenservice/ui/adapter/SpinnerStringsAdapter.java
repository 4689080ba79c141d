/*
 * Supplies spinner rows for a plain String array, each a new black-text TextView inside a
 * horizontal layout. It works like SpinnerAttrsAdapter except that the items come straight from
 * the array.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.greenservice.sales.R;

public class SpinnerStringsAdapter extends BaseAdapter {
	
	private Activity mActivity;
	/**
	 * Held by reference; its length sets the row count, and getItem returns the raw String.
	 */
	private String[] mEntities;
	public SpinnerStringsAdapter(Activity activity, String[] data) {
		mActivity = activity;
		mEntities = data;
	}

	@Override
	public int getCount() {
		return mEntities.length;
	}

	@Override
	public Object getItem(int position) {
		return mEntities[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {		
		// convertView is ignored, so each call allocates a new row view.
		String sIndustry = mEntities[position];
		MyAdapterView myAdapterView = new MyAdapterView(mActivity, sIndustry);
		return myAdapterView;
	}

	class MyAdapterView extends LinearLayout {

		public MyAdapterView(Context context, String sIndustry) {
			super(context);
			this.setOrientation(HORIZONTAL);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			// Margins are in pixels, not dp: 12 on the sides and 15 above and below the text.
			llParams.setMargins(12, 15, 12, 15);

			TextView name = new TextView(context);
			name.setText(sIndustry);
			name.setTextColor(getResources().getColor(R.color.black));
			this.addView(name, llParams);
		}
	}

}
