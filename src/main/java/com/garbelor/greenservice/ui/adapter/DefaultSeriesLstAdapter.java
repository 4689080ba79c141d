/*
 * Shows the top-level series in a popup list and lets the user pick one. The constructor flags the
 * entries matching the current series, binds itself to the list view as adapter and click
 * listener, and scrolls to the match. Rows read each entity's isSelected flag on bind. A click
 * moves the flag to the clicked series, refreshes the rows, and passes the series to the popup's
 * updateWindow before dismissing the popup.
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

import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.widget.DefaultSeriesListPopupView;

import java.util.List;

public class DefaultSeriesLstAdapter extends BaseAdapter implements OnItemClickListener {

	private Activity mActivity;
	private List<SerieEntity> mEntities;
	private SerieEntity mCurrentFirstEntity;
	private DefaultSeriesListPopupView mListPopupView;
	private ListView mFirstLv;
	
	public DefaultSeriesLstAdapter(ListView firstLv, Activity activity, List<SerieEntity> entities, SerieEntity currentFirstEntity, DefaultSeriesListPopupView listPopupView) {
		super();
		this.mActivity = activity;
		// Kept as given, so flags set here change the caller's entities.
		this.mEntities = entities;
		this.mFirstLv = firstLv;
		this.mCurrentFirstEntity = currentFirstEntity;
		// Runs before setAdapter, and flags matching entries only when the current series is
		// itself flagged as selected.
		initmEntitiesSelected();
		this.mListPopupView = listPopupView;
		this.mFirstLv.setAdapter(DefaultSeriesLstAdapter.this);
		this.mFirstLv.setOnItemClickListener(DefaultSeriesLstAdapter.this);
		
		initSelection(mCurrentFirstEntity);
	}

	/**
	 * Flags every entry whose id equals the current one's, whether or not the current entity
	 * carries the flag, and scrolls to the last match. A null current series leaves everything as
	 * is, and other entries keep any flag they had.
	 */
	private void initSelection(SerieEntity currentFirstEntity) {
		if(currentFirstEntity!= null){
			for(int i = 0; i < mEntities.size(); i++){
				SerieEntity entity = mEntities.get(i);
				if(entity.id.equals(currentFirstEntity.id)){
					mFirstLv.setSelection(i);
					entity.isSelected = true;
				}
			}
		}
	}
	
	private void initmEntitiesSelected() {
		if(mCurrentFirstEntity != null && mCurrentFirstEntity.isSelected == true){
			for(SerieEntity entity : mEntities){
				if(entity.id.equals(mCurrentFirstEntity.id)){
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
			convertView = View.inflate(mActivity, R.layout.item_series_books_first_lst, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache)convertView.getTag();
		}
		
		SerieEntity entity = (SerieEntity)getItem(position);
		viewCache.getItemNameTv().setText(entity.name);
		// The background is set or cleared on every bind, because a recycled row may carry the
		// previous series' highlight.
		if(entity.isSelected){
			viewCache.getSelectorLyt().setBackgroundResource(R.drawable.ic_first_popup_item_selected_bg);
		} else {
			viewCache.getSelectorLyt().setBackgroundDrawable(null);
		}
		
		return convertView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		SerieEntity currentEntity = (SerieEntity)getItem(position);
		// The other entries are cleared before the clicked one is flagged and before the refresh,
		// so the redraw shows the change before the popup is updated and closed.
		clearmEntitiesSelected(currentEntity);
		currentEntity.isSelected = true;
		notifyDataSetChanged();
		renderDataLst(currentEntity);
	}
	
	private void clearmEntitiesSelected(SerieEntity currentEntity) {
		for(SerieEntity entity : mEntities){
			if(entity.id != currentEntity.id){
				if(entity.isSelected){
					entity.isSelected = false;
				}
			}
		}
	}
	
	/**
	 * Updates the popup with the chosen series before closing it; a null series does neither.
	 */
	private void renderDataLst(SerieEntity currentFirstEntity) {
		if(currentFirstEntity != null){
			mListPopupView.updateWindow(currentFirstEntity);
			mListPopupView.dismiss();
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
