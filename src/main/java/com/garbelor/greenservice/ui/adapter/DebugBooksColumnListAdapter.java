/*
 * Lists columns of books as expandable rows, each with a name, an icon, an on/off indicator and a
 * container holding one clickable entry per book. Before binding, the constructor copies click
 * counts from the given click list onto matching books and sorts each column's books with the
 * most-clicked first. Tapping a row header opens that column and closes the others, or closes it
 * if it was open. The last row instead loads the machine's series on a background thread and,
 * through a Handler, opens the technical data screen. Open or closed state is kept in each
 * column's isOff flag, which getView reads on every bind.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbelor.greenservice.TechnicalDataActivityV4;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BookClickListEntity;
import com.garbelor.greenservice.model.BookClickListEntity.BookClickEntity;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.ColumnListEntity.ColumnEntity;
import com.garbelor.greenservice.model.MachineListEntity.MachineEntity;
import com.garbelor.greenservice.model.SerieListEntity.ChildSerieEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.AsyncImageLoader;
import com.garbelor.greenservice.utils.EntryCatalogUtil;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.Md5Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class DebugBooksColumnListAdapter extends BaseAdapter implements OnItemClickListener {

	private Activity mActivity;
	private View mConvertView;
	private ArrayList<ColumnEntity> mEntities;
	private ListView mListView;
	private MachineEntity mMachineEntity;
	
	public DebugBooksColumnListAdapter(Activity activity, View convertView, ListView listView, ArrayList<ColumnEntity> entities, MachineEntity machineEntity, BookClickListEntity clickListEntity) {
		super();
		this.mActivity = activity;
		this.mConvertView = convertView;
		this.mListView = listView;
		this.mEntities = entities;
		this.mMachineEntity = machineEntity;
		
		// Sorting in place before setAdapter means the first layout already shows books in click
		// order, and the caller's lists are reordered too.
		sortBookList(mEntities, clickListEntity);
		this.mListView.setAdapter(DebugBooksColumnListAdapter.this);
		this.mListView.setOnItemClickListener(DebugBooksColumnListAdapter.this);
	}
	
	/**
	 * Does nothing unless the click list has entries. For each book, every click entry with an
	 * equal bookId overwrites its clickCount, so with duplicate entries the last one wins. Books
	 * with no entry keep their current count, and columns with a null or empty book list are
	 * skipped.
	 */
	private void sortBookList(ArrayList<ColumnEntity> entities, BookClickListEntity clickListEntity) {
		if(clickListEntity != null && clickListEntity.dataList != null && clickListEntity.dataList.size() != 0){
			for(ColumnEntity cEntity : entities){
				if(cEntity.dataList != null && cEntity.dataList.size() > 0){
					for(BookEntity bEntity : cEntity.dataList){
						for(BookClickEntity clickEntity : clickListEntity.dataList){
							if(bEntity.id.equals(clickEntity.bookId)){
								bEntity.clickCount = clickEntity.clickCount;
							}
						}
					}
					Collections.sort(cEntity.dataList, comparator);
				}
			}
		}
	}
	
	/**
	 * Orders books by numeric click count, highest first: comparing counts 3 and 7 gives 1, so the
	 * 7 goes ahead. Equal counts give 0, and because Collections.sort is stable, such books keep
	 * their existing order.
	 */
	private static Comparator<BookEntity> comparator = new Comparator<BookEntity>() {
		@Override
		public int compare(BookEntity entity1, BookEntity entity2) {
			return Integer.valueOf(entity1.clickCount)<Integer.valueOf(entity2.clickCount)?1: (Integer.valueOf(entity1.clickCount).equals(Integer.valueOf(entity2.clickCount))?0: -1);
		}
	};

	@Override
	public int getCount() {
		return this.mEntities.size();
	}

	@Override
	public Object getItem(int position) {
		return this.mEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final ColumnEntity entity = (ColumnEntity)getItem(position);
		ViewCache viewCache = null;
		if(convertView == null){
			convertView = View.inflate(this.mActivity, R.layout.item_debug_book_column_lst, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache)convertView.getTag();
		}
		viewCache.getNameTv().setText(entity.name);
		initOffRb(viewCache, entity);
		initIconIv(viewCache, entity, position);
		// Child rows are rebuilt on every bind, so a recycled view shows only this column's
		// books.
		initChildContainerLayout(viewCache, entity.dataList);
		// Final copy so the click listener can reach this row's progress bar.
		final ViewCache cache = viewCache;
		// A new listener replaces the one from the row's previous column on each bind, with
		// position and entity captured from this bind.
		viewCache.getColumnLyt().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The last column opens the technical data of the machine's series
				if(position == mEntities.size() -1 ){
					loadSerieEntityAndChildSerieEntity(v, cache.getLoadingPb());
				} else {
					// Opening a closed column first marks every column closed and then reopens
					// this one, so after such a click only this column is open. Scrolling to
					// position brings it into view.
					if(entity.isOff == true){
						for(ColumnEntity bean : mEntities){
							bean.isOff = true;
						}
						entity.isOff = false;
						notifyDataSetChanged();

						if(entity.isOff == false){
							mListView.setSelection(position);
						}
					}else if(entity.isOff == false){
						// The column was open, so this closes it and leaves the others unchanged.
						entity.isOff = !entity.isOff ? true : false;
						notifyDataSetChanged();
					}
				}
			}
			
			
			private void loadSerieEntityAndChildSerieEntity(final View v, final ProgressBar loadingPb) {
				// Created on the UI thread, so handleMessage runs there and may touch the progress
				// bar and the clicked view, and start the activity.
				final Handler handler = new Handler(){
					@Override
					public void handleMessage(Message msg) {
						HctResult hctResult = new HctResult();
						// Only what 2 carries a result and opens the screen. A new Message starts
						// with what 0, so an exception in the worker lands in case 0, which just
						// hides the spinner and re-enables the view.
						switch (msg.what) {
						case 0:
							loadingPb.setVisibility(View.GONE);
							v.setClickable(true);
							break;
						case 2:
							loadingPb.setVisibility(View.GONE);
							v.setClickable(true);
							hctResult = (HctResult)msg.obj;
							SerieEntity serieEntity = (SerieEntity)hctResult.data;
							ChildSerieEntity childSerieEntity = initChildSerieEntity(serieEntity);
							startTechDataActivity(serieEntity, childSerieEntity);
							break;
						default:
							break;
						}
					}
					// Picks the child series whose childSeriesId equals the machine's, keeping the
					// last match. It returns null when the series, its child list or a match is
					// missing, and that null still goes into the intent.
					private ChildSerieEntity initChildSerieEntity(SerieEntity serieEntity) {
						ChildSerieEntity childSerieEntity = null;
						if(serieEntity != null && serieEntity.childList != null){
							for(ChildSerieEntity cEntity : serieEntity.childList){
								if(mMachineEntity.childSeriesId.equals(cEntity.childSeriesId)){
									childSerieEntity = cEntity;
								}
							}
						}
						return childSerieEntity;
					}
					
					@Deprecated
					private SerieEntity initDefaultSerieEntity(List<SerieEntity> dataList) {
						SerieEntity serieEntity = null;
						for(SerieEntity sEntity : dataList){
							if(mMachineEntity.seriesId.equals(sEntity.id)){
								serieEntity = sEntity;
							}
						}
						return serieEntity;
					}
					
					// Passes the machine, the series and the possibly null child series as extras
					// keyed by their type names.
					private void startTechDataActivity(SerieEntity serieEntity, ChildSerieEntity childSerieEntity) {
						final Intent intent = new Intent();
						intent.setClass(mActivity, TechnicalDataActivityV4.class);
						intent.putExtra("MachineEntity", mMachineEntity);
						intent.putExtra("SerieEntity", serieEntity);
						intent.putExtra("ChildSerieEntity", childSerieEntity);
						mActivity.startActivity(intent);
					}
				};
				// The clicked view is disabled and the spinner shown before the worker starts, so
				// repeated taps cannot start a second load. Both outcomes, what 0 and what 2,
				// restore them.
				v.setClickable(false);
				loadingPb.setVisibility(View.VISIBLE);
				new Thread(){
					@Override
					public void run() {
						Message message = new Message();
						try {
							final HctController controller = new HctController(mActivity);
							// Any status other than 2 is sent as what 0 without the result.
							HctResult result = controller.getDbSingleSeriesWithDbChildSeries(mMachineEntity.seriesId);
							if(result.status == 2){
								message.what = result.status;
								message.obj = result;
							} else {
								message.what = 0;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.sendMessage(message);
					}
				}.start();
			}
		});
		
		return convertView;
	}

	/**
	 * Empties the container first, so a recycled row drops the previous column's books. Each book
	 * then gets an inflated row with its id set to its index, whose click opens that book's
	 * catalog entry. A null list leaves the container empty.
	 */
	private void initChildContainerLayout(ViewCache viewCache, List<BookEntity> childEntities) {
		viewCache.getChildContainerLyt().removeAllViews();
		if(childEntities != null){
			for(int i = 0; i < childEntities.size(); i++){
				final LinearLayout childLyt = (LinearLayout)mActivity.getLayoutInflater().inflate(R.layout.item_debug_book_column_child_lst, null);
				final BookEntity entity = childEntities.get(i);
				childLyt.setId(i);
				TextView nameTv = (TextView)childLyt.findViewById(R.id.tv_name);
				nameTv.setText(entity.displayName);
				childLyt.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						final EntryCatalogUtil catalogUtil = new EntryCatalogUtil();
						catalogUtil.startEntryCatalogActivity(mActivity ,entity, true);
					}
				});
				viewCache.getChildContainerLyt().addView(childLyt, i);
			}	
		}
	}

	/**
	 * A column with no book list hides the toggle icon with INVISIBLE, keeping its space; its
	 * container is not touched here but has already been emptied by initChildContainerLayout.
	 * Otherwise isOff chooses either the closed icon with a hidden container or the open icon with
	 * a shown one.
	 */
	private void initOffRb(ViewCache viewCache, ColumnEntity entity) {
		if(entity.dataList == null){
			viewCache.getOffIv().setVisibility(View.INVISIBLE);
		} else {
			viewCache.getOffIv().setVisibility(View.VISIBLE);
			if(entity.isOff == true){
				viewCache.getChildContainerLyt().setVisibility(View.GONE);
				viewCache.getOffIv().setImageResource(R.drawable.ic_off_normal);
			} else if(entity.isOff == false){
				viewCache.getChildContainerLyt().setVisibility(View.VISIBLE);
				viewCache.getOffIv().setImageResource(R.drawable.ic_on_normal);
			}
		}
	}

	private void initIconIv(ViewCache viewCache, ColumnEntity entity, int position) {
		// Uses the same last-position test as the click handler, so that row gets a fixed icon and
		// no download. With a single column, that column counts as last.
		if(position == mEntities.size() -1 ){
			viewCache.getIconIv().setImageResource(R.drawable.ic_default_book_icon);
		} else {
			// The view is tagged before loading starts, so the callback can find it through the
			// list later.
			viewCache.getIconIv().setTag(Md5Util.md5(entity.icon));
			AsyncImageLoader imageLoader = new AsyncImageLoader();
			// Returns a drawable at once when one is cached. Otherwise the callback later looks up
			// the image view through the list by tag, and sets the drawable only if such a view is
			// found and the drawable is non-null.
			Drawable cacheDrawable = imageLoader.loadDrawable(entity.icon, mActivity, true, new AsyncImageLoader.ImageCallback() {
				@Override
				public void imageLoaded(Drawable imageDrawable, String imageUrl) {
					ImageView tagImage = (ImageView)mListView.findViewWithTag(imageUrl);
					if(tagImage != null && imageDrawable != null){
						tagImage.setImageDrawable(imageDrawable);
					}
				}
			});
			
			// Without a cached drawable, the view keeps whatever image it last showed until the
			// callback sets a new one.
			if(cacheDrawable != null){
				viewCache.getIconIv().setImageDrawable(cacheDrawable);
			}
		}
	}

	/**
	 * Holds one row's views, finding each by id on first use and reusing it afterwards; one
	 * instance rides on each row view through its tag.
	 */
	class ViewCache {
		private View baseView;
		private TextView nameTv;
		private ImageView iconIv;
		private ImageView offIv;
		private LinearLayout parentLyt;
		private LinearLayout childLyt;
		private ProgressBar loadingPb;
		
		public ViewCache(View baseView) {
			super();
			this.baseView = baseView;
		}

		public TextView getNameTv() {
			if(nameTv == null){
				nameTv = (TextView)baseView.findViewById(R.id.tv_column_name);
			}
			return nameTv;
		}
		
		public ImageView getIconIv() {
			if(iconIv == null){
				iconIv = (ImageView)baseView.findViewById(R.id.iv_column_icon);
			}
			return iconIv;
		}
		
		public ImageView getOffIv() {
			if(offIv == null){
				offIv = (ImageView)baseView.findViewById(R.id.iv_off);
			}
			return offIv;
		}

		public LinearLayout getColumnLyt() {
			if(parentLyt == null){
				parentLyt = (LinearLayout)baseView.findViewById(R.id.lyt_column);
			}
			return parentLyt;
		}
		
		public LinearLayout getChildContainerLyt() {
			if(childLyt == null){
				childLyt = (LinearLayout)baseView.findViewById(R.id.lyt_child_container);
			}
			return childLyt;
		}
		
		public ProgressBar getLoadingPb() {
			if(loadingPb == null){
				loadingPb = (ProgressBar)baseView.findViewById(R.id.pb_loading);
			}
			return loadingPb;
		}
	}
	
	/**
	 * Does nothing; taps are handled by the listeners getView sets on the header and on each book
	 * row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		;
	}
	
}
