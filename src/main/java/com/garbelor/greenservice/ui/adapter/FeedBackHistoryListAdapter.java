/*
 * Shows saved feedback entries in a paged list built on AbstractPageableAdapter, which gets the
 * list, activity, loading and reload view resources and the data handler. Each row shows series
 * name, submit date, and title and content with label prefixes. Tapping a row returns its
 * FeedBackEntity to the calling screen and closes this one. A long press asks for confirmation,
 * deletes the entry through DBFeedbackInfoManager and asks the FeedBackListHandler to reload the
 * list.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.db.DBFeedbackInfoManager;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.FeedBackListEntity.FeedBackEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.handler.FeedBackListHandler;
import com.garbelor.greenservice.ui.page.AbstractDataLoaderHandler;
import com.garbelor.greenservice.ui.page.AbstractPageableAdapter;

/**
 * フィードバック履歴のリストViewアダプター
 */
public class FeedBackHistoryListAdapter extends
		AbstractPageableAdapter<BaseEntity> implements OnItemClickListener, OnItemLongClickListener{
	// アクティビティ
	private Activity mActivity;
	// リストView
	private ListView mListView;
	// ハンドラー
	private FeedBackListHandler mHandler;
	// 各リスト用のView
	@SuppressWarnings("unused")
	private View mConvertView;

	/**
	 * コンストラクタ
	 * 
	 * @param listView
	 *            リストView
	 * @param activity
	 *            アクティビティ
	 * @param convertView
	 *            各リスト用のView
	 * @param loadingViewResourceId
	 *            ローディングView
	 * @param reloadViewResourceId
	 *            再接続View
	 * @param handler
	 *            ハンドラー
	 */
	public FeedBackHistoryListAdapter(ListView listView, Activity activity,
			View convertView, int loadingViewResourceId,
			int reloadViewResourceId,
			AbstractDataLoaderHandler<BaseEntity> handler) {
		// The base adapter receives the handler as given, and this class keeps a cast copy for
		// reloading after a delete.
		super(listView, activity, loadingViewResourceId, reloadViewResourceId,
				handler);
		this.mListView = listView;
		this.mActivity = activity;
		this.mConvertView = convertView;
		// The handler must be a FeedBackListHandler, or this cast throws ClassCastException.
		this.mHandler = (FeedBackListHandler) handler;
		this.mListView.setAdapter(this);
		// The base class must be an OnScrollListener for this call to compile; scroll events go to
		// its paging logic.
		this.mListView.setOnScrollListener(this);
		this.mListView.setOnItemClickListener(this);
		this.mListView.setOnItemLongClickListener(this);

		// リストViewのDividerを設定
		Drawable d = activity.getResources()
				.getDrawable(R.drawable.ic_driver);
		// Rows are separated by the ic_driver drawable instead of the default divider.
		this.mListView.setDivider(d);
	}

	/**
	 * @see android.widget.BaseAdapter#getView(int, android.view.View,
	 *      android.view.ViewGroup)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		FeedBackEntity entity = (FeedBackEntity) getItem(position);
		// 各項目リスト用のView
		View baseView;
		ViewCache viewCache;
		// Without a recycled view a row is inflated and its cache is stored as the tag; otherwise
		// the recycled view's tag is reused.
		if (convertView == null) {
			baseView = View.inflate(this.mActivity,
					R.layout.item_feed_back_history_lst, null);
			viewCache = new ViewCache(baseView);
			baseView.setTag(viewCache);
		} else {
			baseView = convertView;
			viewCache = (ViewCache) baseView.getTag();
		}
		
		// Every field is set on each call, so a recycled row never keeps the previous entry's
		// text.
		viewCache.getSeriesNameTv().setText(entity.seriesName);
		viewCache.getSubmitDateTv().setText(entity.submitDate);
		// Content and title get label strings from resources put in front of the raw value.
		viewCache.getContentTv().setText(mActivity.getString(R.string.feedback_adapter_content_tag)+entity.content);
		viewCache.getTitleTv().setText(mActivity.getString(R.string.feedback_adapter_theme_tag)+entity.title);
		
		//ItemClickのイベントを設定
		viewCache.baseView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The position captured when the row was bound is used to fetch the entry again
				// when the tap happens.
				FeedBackEntity entity = (FeedBackEntity) getItem(position);
				Intent intent = mActivity.getIntent();
				intent.putExtra("feedbackEntity", entity);
				// The chosen entry goes back to the caller in the launching intent under
				// "feedbackEntity", and this screen closes.
				mActivity.setResult(Activity.RESULT_OK,intent);
				mActivity.finish();
			}
		});
		
		//Item LongClickのイベントを設定
		viewCache.baseView.setOnLongClickListener(new OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				// The negative button has no listener, so cancel only closes the dialog.
				AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
				builder.setMessage(mActivity.getString(R.string.feedback_delete_message))
				.setTitle(mActivity.getString(R.string.dialog_default_title_hint))
				.setNegativeButton(mActivity.getString(R.string.dialog_cancel_hint), null)
				.setPositiveButton(mActivity.getString(R.string.dialog_confirm_hint), new DialogInterface.OnClickListener(){

					@Override
					public void onClick(DialogInterface dialog, int which) {
						DBFeedbackInfoManager dbFeedBackController=new DBFeedbackInfoManager(mActivity);
						// The entry deleted is the item at this row's bound position when the user
						// confirms, not when the dialog opened.
						dbFeedBackController.delete((FeedBackEntity) getItem(position));
						// After the delete the list is reloaded through the handler.
						mHandler.refersh();

					}
					
				}).create().show();
				// 長押しを消費し、クリックによる画面終了を防ぐ
				return true;
			}
		});
		
		return baseView;
	}

	/**
	 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returns the entry to the caller the same way as the row's own click listener.
		FeedBackEntity entity = (FeedBackEntity) getItem(position);
		Intent intent = mActivity.getIntent();
		intent.putExtra("feedbackEntity", entity);
		mActivity.setResult(Activity.RESULT_OK,intent);
		mActivity.finish();
	}

	/**
	 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView,
	 *      android.view.View, int, long)
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view,
			int position, long id) {
		// Returning false leaves the long press unconsumed here; deletion is offered by the row's
		// own long-click listener.
		return false;
	}
	
	/**
	 * Stored as each row's tag so recycled rows find their text views without searching again.
	 */
	class ViewCache{
		private View baseView;
		private TextView submitDate;
		private TextView title;
		private TextView content;
		private TextView seriesName;
		
		public ViewCache(View baseView) {
			this.baseView = baseView;
		}
		
		/**
		 * Each getter calls findViewById once and keeps the result for later calls.
		 */
		public TextView getSubmitDateTv() {
			if (submitDate == null) {
				submitDate = (TextView) baseView
						.findViewById(R.id.tv_submit_date);
			}
			return submitDate;
		}

		public TextView getTitleTv() {
			if (title == null) {
				title = (TextView) baseView
						.findViewById(R.id.tv_title);
			}
			return title;
		}
		
		public TextView getContentTv() {
			if (content == null) {
				content = (TextView) baseView
						.findViewById(R.id.tv_content);
			}
			return content;
		}
		
		public TextView getSeriesNameTv() {
			if (seriesName == null) {
				seriesName = (TextView) baseView
						.findViewById(R.id.tv_series_name);
			}
			return seriesName;
		}
	}


}
