package com.garbelor.greenservice.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.greenservice.model.CityListItem;
import com.garbelor.greenservice.sales.R;

import java.util.List;

/**
 * Spinner adapter for the province, city and district lists, showing each item's name as one
 * black text row; getItem returns the CityListItem.
 */
public class CityAdapter extends BaseAdapter {

	private Context mContext;
	private List<CityListItem> mItems;

	public CityAdapter(Context context, List<CityListItem> items) {
		mContext = context;
		mItems = items;
	}

	@Override
	public int getCount() {
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return new MyAdapterView(mContext, mItems.get(position).getName());
	}

	class MyAdapterView extends LinearLayout {

		public MyAdapterView(Context context, String sName) {
			super(context);
			this.setOrientation(HORIZONTAL);
			LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			llParams.setMargins(12, 15, 12, 15);

			TextView name = new TextView(context);
			name.setText(sName);
			name.setTextColor(getResources().getColor(R.color.black));
			this.addView(name, llParams);
		}
	}

}
