/*
 * Builds a three-level accordion list of catalog entries: each level-1 row is inflated fresh in
 * getView, its level-2 rows are nested into its footer, and each level-2 row's level-3 rows are
 * nested into that row's own footer. The isOff flag on each level-1 entity is the only open/closed
 * state; the click handlers change it and getView reads it. Tapping a level-1 row that has
 * children opens it and closes every other row, or closes it if already open. Tapping a childless
 * level-1 row, or any level-2 or level-3 row, stores an entity in HctConstants and starts the
 * detail screen through EntryDetailUtil, passing the row's level 1, 2 or 3.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.EntryCatalogEntity;
import com.garbelor.greenservice.model.EntryCatalogEntity.EntryLevel1Entity;
import com.garbelor.greenservice.model.EntryCatalogEntity.EntryLevel1Entity.EntryLevel2Entity;
import com.garbelor.greenservice.model.EntryCatalogEntity.EntryLevel1Entity.EntryLevel2Entity.EntryLevel3Entity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.EntryDetailUtil;
import com.garbelor.greenservice.utils.HctConstants;

import java.util.List;

/**
 * 説明書類のリストView用のアダプター
 */

public class EntryCatalogListAdapter extends BaseAdapter implements
		OnItemClickListener, OnScrollListener {
	// アクティビティ
	private Activity mActivity;
	// リストView
	private ListView mListView;
	
	// 各リスト用のView
	private View mConvertView;
	/**
	 * Passed unchanged to every detail-screen launch, whatever level the tapped row is on.
	 */
	private EntryCatalogEntity catalogEntity;
	
	// アダプター用のエンティティ
	private List<EntryCatalogEntity.EntryLevel1Entity> mEntities;
	
	/**
	 * Passed with bUseCurrentId to each detail launch.
	 */
	private String mMachineName;
	private boolean bUseCurrentId;

	/**
	 * コンストラクタ
	 * @param listView
	 * 				リストView
	 * @param activity
	 * 				アクティビティ
	 * @param machineName
	 * 				マシン名
	 * @param bUseCurrentId
	 * 			   現在使用のマシンかのフラグ
	 */
	public EntryCatalogListAdapter(ListView listView, Activity activity,
			View convertView, EntryCatalogEntity catalogEntity,
			List<EntryCatalogEntity.EntryLevel1Entity> entities,
			String machineName, boolean bUseCurrentId) {
		super();
		this.mListView = listView;
		this.mActivity = activity;
		this.mConvertView = convertView;
		this.catalogEntity = catalogEntity;
		// Each instance keeps its own list, which it reads in getCount, getItem and the
		// accordion loop in the click handler.
		this.mEntities = entities;
		this.mMachineName = machineName;
		this.bUseCurrentId = bUseCurrentId;

		// Registering here means creating the adapter is enough to attach it; the list-level
		// callbacks below have empty bodies, and taps are handled by per-row listeners set in
		// getView.
		this.mListView.setAdapter(this);
		this.mListView.setOnScrollListener(this);
		this.mListView.setOnItemClickListener(this);
	}

	@Override
	public int getCount() {
		// mEntities must be non-null; an empty list yields no rows.
		return this.mEntities.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the id, so ids shift when the list changes.
		return position;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Each item is assumed to be an EntryLevel1Entity; any other type throws
		// ClassCastException.
		final EntryLevel1Entity entity = (EntryLevel1Entity) getItem(position);
		
		// 下位レベルのViewを毎回追加するため、常に新しいViewを作成する
		View baseView = View.inflate(this.mActivity,
				R.layout.item_entry_catalog_lst, null);
		// The cache lets this method find child views without repeating lookups.
		ViewCache viewCache = new ViewCache(baseView);
		baseView.setTag(viewCache);
		
		TextView titleContentsTv = viewCache.getTitleContentsTv();
		titleContentsTv.setText(entity.titleContents);
	
		// An open row shows its nested level-2 footer with the on icon; a closed row hides the
		// footer entirely (GONE, so it takes no space).
		if (entity.isOff) { // 설명서의 아답터가 숨기고 있을때
			(viewCache.getLevel1FooterLyt()).setVisibility(View.GONE);
			(viewCache.getSwitchTv()).setBackgroundResource(R.drawable.ic_off);
		} else if (!entity.isOff) { // 설명서 아답터 보일때
			(viewCache.getLevel1FooterLyt()).setVisibility(View.VISIBLE);
			(viewCache.getSwitchTv()).setBackgroundResource(R.drawable.ic_on);
		}
		
		FrameLayout level1Lyt = viewCache.getLevel1Lyt();
		// The listener captures this row's entity and position, so each tap acts on the item the
		// view was built for.
		level1Lyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A null dataList marks a leaf, which opens the detail screen at level 1 instead
				// of expanding.
				if (entity.dataList == null) { // 最下位の項目
					HctConstants.level1Entity = entity;
					EntryDetailUtil detailUtil = new EntryDetailUtil();
					detailUtil.startEntryDetailActivity(mActivity, catalogEntity, 
							bUseCurrentId, 
							mMachineName,
							entity.id, entity.titleContents, entity.bookId,
							1);
					
				} else {
					// Opening a row: every level-1 entity is set closed first, so at most one row
					// is open after the tap.
					if (entity.isOff) { // 設定書のヘッダタイトルから「＋」をクリックする時
						// "ABD"の内容が表示している時に、他のタイトルをクリックする時、ABDの内容を消さないと駄目
						for (BaseEntity tmpEntity : EntryCatalogListAdapter.this.mEntities) {
							((EntryLevel1Entity) tmpEntity).isOff = true;
						}

						entity.isOff = false;
						// Rebuilds all rows from the new flags; getView re-inflates, so the
						// footers are rebuilt as well.
						notifyDataSetChanged();
						if (!entity.isOff) {
							// Moves the list so the newly opened row at this position is brought
							// into view.
							mListView.setSelection(position);
						}
						// Without this return the collapse branch below would run next, see isOff
						// now false, and close the row it just opened.
						return ;
					}

					// 「＋」に戻す
					if (!entity.isOff) {
						// The guard above means isOff is false here, so this always sets it to
						// true and the row collapses.
						entity.isOff = (entity.isOff) ? false : true;
						notifyDataSetChanged();
					}
				}
			}
		});
		
		// Leaf rows have nothing to expand, so the on/off icon is hidden.
		if (entity.dataList == null) { // 最下位レベルにあり
			(viewCache.getSwitchTv()).setVisibility(View.GONE);
		} 
		// 2レベル目設定
		initLevel2Layout(viewCache.getLevel1FooterLyt(), (EntryLevel1Entity) entity);
		return baseView;
	}
	
	/**
	 * Holds one row's views and finds each one on first request only.
	 */
	class ViewCache {
		private View baseView;
		private FrameLayout level1Lyt;
		private LinearLayout level1FooterLyt;
		private TextView titleContentsTv;
		private ImageView switchIv;
		
		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public FrameLayout getLevel1Lyt() {
			if (this.level1Lyt == null) {
				this.level1Lyt = (FrameLayout) baseView
						.findViewById(R.id.lyt_level_1);
			}
			return level1Lyt;
		}
		
		public LinearLayout getLevel1FooterLyt() {
			if (this.level1FooterLyt == null) {
				this.level1FooterLyt = (LinearLayout) baseView
						.findViewById(R.id.lyt_level_1_footer);
			}
			return level1FooterLyt;
		}
		
		public TextView getTitleContentsTv() {
			if (this.titleContentsTv == null) {
				this.titleContentsTv = (TextView) baseView
						.findViewById(R.id.tv_title_contents);
			}
			return titleContentsTv;
		}
		
		public ImageView getSwitchTv() {
			if (this.switchIv == null) {
				this.switchIv = (ImageView) baseView.findViewById(R.id.iv_switch);
			}
			return switchIv;
		}
	}
	
	/**
	 * 2レベル目設定
	 * @param Level1FooterLyt
	 * @param level1Entity
	 */
	private void initLevel2Layout(LinearLayout Level1FooterLyt, EntryLevel1Entity level1Entity) {
		// A level-1 entity with a null dataList gets no level-2 rows.
		if (level1Entity.dataList != null) {
			for (int i = 0; i < level1Entity.dataList.size(); i++) {
				LinearLayout level2Lyt = (LinearLayout) 
						mActivity.getLayoutInflater().inflate(
								R.layout.item_entry_catalog_level_2_lst, null);
				
				final EntryLevel2Entity entity = level1Entity.dataList.get(i);
				// Ids equal the index within the parent list, so they repeat across different
				// parents.
				level2Lyt.setId(i);
				TextView titleContentsTv = (TextView) level2Lyt.findViewById(R.id.tv_title_contents);
				titleContentsTv.setText(entity.titleContents);
				
				level2Lyt.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The level-2 entity goes into shared static state before the detail
						// screen starts, with level argument 2.
						HctConstants.level2Entity = entity;
						EntryDetailUtil detailUtil = new EntryDetailUtil();
						detailUtil.startEntryDetailActivity(mActivity, catalogEntity,
								bUseCurrentId,
								mMachineName,
								entity.id, entity.titleContents, entity.bookId,
								2);
					}
				});
				
				// 3レベル目設定
				initLevel3Layout(level2Lyt, (EntryLevel2Entity) entity);
				// Inserting at index i keeps the level-2 rows in dataList order.
				Level1FooterLyt.addView(level2Lyt, i);
			}
		}
	}
	
	/**
	 * 3レベル目の設定
	 * @param level2Lyt
	 * @param level2Entity
	 */
	private void initLevel3Layout(LinearLayout level2Lyt, final EntryLevel2Entity level2Entity) {
		// A null dataList leaves the level-2 row without level-3 children.
		if (level2Entity.dataList != null) {
			for (int i = 0; i < level2Entity.dataList.size(); i++) {
				final LinearLayout level3Lyt = (LinearLayout) 
						mActivity.getLayoutInflater().inflate(
								R.layout.item_entry_catalog_level_3_lst, null);
				
				final EntryLevel3Entity entity = level2Entity.dataList.get(i);
				level3Lyt.setId(i);
				TextView titleContentsTv = (TextView) level3Lyt.findViewById(R.id.tv_title_contents);
				titleContentsTv.setText(entity.titleContents);
				
				// The level-2 row's footer holds its level-3 rows; it is looked up again on each
				// pass but is the same view.
				LinearLayout level2FooterLyt = (LinearLayout) level2Lyt.findViewById(R.id.lyt_level_2_footer);
				
				level3Lyt.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// A level-3 tap stores the parent level-2 entity, while id, title and
						// bookId come from the level-3 entity and the level argument is 3.
						HctConstants.level2Entity = level2Entity;
						EntryDetailUtil detailUtil = new EntryDetailUtil();
						detailUtil.startEntryDetailActivity(mActivity, catalogEntity,
								bUseCurrentId,
								mMachineName,
								entity.id, entity.titleContents, entity.bookId,
								3);
					}
				});
				
				// Inserting at index i keeps level-3 rows in dataList order.
				level2FooterLyt.addView(level3Lyt, i);
			}
		}
	}
	
	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget.AbsListView,
	 *      int, int, int)
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
	}

	/**
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(android.widget.AbsListView,
	 *      int)
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

}
