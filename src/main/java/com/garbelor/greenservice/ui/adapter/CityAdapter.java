/*
 * Adapts a list of CityListItem to the shared spinner adapter. The names are copied out once for
 * display, and the original list is kept so that a selection returns the full item with its code.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;

import com.garbelor.greenservice.model.CityListItem;

import java.util.List;

/**
 * Spinner adapter for the province, city and district lists: SpinnerStringsAdapter's rows over
 * the items' names, while getItem returns the CityListItem.
 */
public class CityAdapter extends SpinnerStringsAdapter {

	private List<CityListItem> mItems;

	public CityAdapter(Activity activity, List<CityListItem> items) {
		super(activity, names(items));
		mItems = items;
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	/**
	 * Must be static because it runs inside the super call, before instance methods may be used.
	 */
	private static String[] names(List<CityListItem> items) {
		String[] names = new String[items.size()];
		for (int i = 0; i < names.length; i++) {
			names[i] = items.get(i).getName();
		}
		return names;
	}
}
