/*
 * Binds a list of machines to a ListView, showing each machine's name and barcode in a simple row
 * layout.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.model.MachineListEntity.MachineEntity;
import com.garbelor.greenservice.sales.R;

import java.util.List;

public class FuzzySearchListAdapter extends BaseAdapter {

	private static List<MachineEntity> mEntities;
	private ListView mListView;	
	private Activity mActivity;

	/**
	 * Attaches itself to listView as its adapter and sets the divider drawable; the given list is
	 * stored by reference.
	 */
	public FuzzySearchListAdapter(Activity activity, ListView listView, List<MachineEntity> entities) {		
		mActivity = activity;
		mListView = listView;
		mEntities = entities;
		mListView.setAdapter(this);
		mListView.setDivider(mActivity.getResources().getDrawable(R.drawable.ic_driver));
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
	 * A fresh row is inflated and tagged with a ViewCache, and a recycled row reuses the holder in
	 * its tag. Both text fields are set on every bind, so recycled rows never keep stale text.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final MachineEntity entity = (MachineEntity) getItem(position);
		ViewCache viewCache = null;
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.item_fuzzy_search_lst, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		viewCache.getNameTv().setText(entity.name);
		viewCache.getBarcodeTv().setText(entity.barcode);
		return convertView;
	}

	/**
	 * Looks up each child view on first access and caches it for later binds of the same row.
	 */
	class ViewCache {
		private View baseView;
		private TextView nameTv;
		private TextView barcodeTv;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public TextView getNameTv() {
			if (nameTv == null) {
				nameTv = (TextView) baseView.findViewById(R.id.tv_name);
			}
			return nameTv;
		}

		public TextView getBarcodeTv() {
			if (barcodeTv == null) {
				barcodeTv = (TextView) baseView.findViewById(R.id.tv_barcode);
			}
			return barcodeTv;
		}
	}

}
