/*
 * Shows the child series of one parent series in a popup list and lets the user pick one. The
 * constructor binds itself to the given list view as both adapter and click listener, then flags
 * and scrolls to the child matching the current selection. The highlight lives in each entity's
 * isSelected flag, which getView reads on every bind. A click moves the flag to the clicked child,
 * refreshes the rows, hands the child to the popup through updateWindow and then closes the popup.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.model.SerieListEntity.ChildSerieEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.widget.ChildSeriesListPopupView;

import java.util.List;

public class ChildSeriesLstAdapter extends BaseAdapter implements OnItemClickListener {

	private Activity mActivity;
	private List<ChildSerieEntity> mEntities;
	private ChildSerieEntity mCurrentSecondEntity;
	private SerieEntity mCurrentFirstEntity;
	private ChildSeriesListPopupView mListPopupView;
	private ListView mSecondLv;
	
	public ChildSeriesLstAdapter(ListView secondLv, Activity activity, SerieEntity currentFirstEntity, ChildSerieEntity currentSecondEntity, ChildSeriesListPopupView listPopupView) {
		super();
		this.mSecondLv = secondLv;
		this.mActivity = activity;
		this.mCurrentFirstEntity = currentFirstEntity;
		// This is the parent's own childList, so isSelected flags set here stay on the model
		// objects after the adapter is gone.
		this.mEntities = currentFirstEntity.childList;
		this.mCurrentSecondEntity = currentSecondEntity;
		this.mListPopupView = listPopupView;
		this.mSecondLv.setAdapter(ChildSeriesLstAdapter.this);
		this.mSecondLv.setOnItemClickListener(ChildSeriesLstAdapter.this);
		
		// Runs after setAdapter, so setSelection has an adapter to scroll.
		initSelection(mCurrentSecondEntity);
	}
	
	/**
	 * Compares childSeriesId with equals and does not stop at the first match, so every matching
	 * child is flagged and the list scrolls to the last one. A null current child leaves flags and
	 * scroll position as they are, and flags already on other children are not cleared here.
	 */
	private void initSelection(ChildSerieEntity currentSecondEntity) {
		if(currentSecondEntity != null){
			for(int i = 0; i < mEntities.size(); i++){
				ChildSerieEntity entity = mEntities.get(i);
				if(entity.childSeriesId.equals(currentSecondEntity.childSeriesId)){
					mSecondLv.setSelection(i);
					entity.isSelected = true;
				}
			}
		}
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
		ViewCache viewCache = null;
		if(convertView == null){
			convertView = View.inflate(mActivity, R.layout.item_series_books_second_lst, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache)convertView.getTag();
		}
		
		// The background is set or cleared on every bind, because a recycled row may still carry
		// the highlight of the child it showed before.
		ChildSerieEntity entity = (ChildSerieEntity)getItem(position);
		if(entity.isSelected){
			viewCache.getSelectorLyt().setBackgroundResource(R.drawable.ic_first_popup_item_selected_bg);
		} else {
			viewCache.getSelectorLyt().setBackgroundDrawable(null);
		}
		viewCache.getItemNameTv().setText(entity.childSeriesName);
		
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		ChildSerieEntity currentEntity = (ChildSerieEntity)getItem(position);
		// The other rows are cleared before the clicked one is flagged and before the refresh, so
		// the redraw shows the new highlight. The popup receives the child before it is dismissed.
		clearmEntitiesSelected(currentEntity);
		currentEntity.isSelected = true;
		notifyDataSetChanged();
		mListPopupView.updateWindow(currentEntity);
		mListPopupView.dismiss();
	}
	
	private void clearmEntitiesSelected(ChildSerieEntity currentEntity) {
		for(ChildSerieEntity entity : mEntities){
			if(entity.childSeriesId != currentEntity.childSeriesId){
				if(entity.isSelected){
					entity.isSelected = false;
				}
			}
		}
	}

	/**
	 * Holds one row's views, finding each by id on first use and reusing it afterwards; one
	 * instance rides on each row view through its tag.
	 */
	class ViewCache {
		private View baseView;
		private LinearLayout selectorLyt;
		private TextView itemNameTv;
		
		public ViewCache(View baseView) {
			super();
			this.baseView = baseView;
		}
		
		public LinearLayout getSelectorLyt() {
			if(selectorLyt == null){
				selectorLyt = (LinearLayout)baseView.findViewById(R.id.lyt_selector);
			}
			return selectorLyt;
		}
		
		public TextView getItemNameTv() {
			if(itemNameTv == null){
				itemNameTv = (TextView)baseView.findViewById(R.id.tv_item_name);
			}
			return itemNameTv;
		}
	}
	
}
