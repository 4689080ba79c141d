/*
 * Loads a person's feedback list page by page for a list view, running each request in an
 * AsyncTask and reporting back on the UI thread through a DataLoadedCallback. getValues starts the
 * first load, getNext fetches later pages, refersh reloads from scratch and refreshTop reloads
 * page 1. The first load asks the network and falls back to locally stored feedback, or reads only
 * the local history table when fromHistory is set. Each task's onPostExecute calls resultAvailable
 * or resultTopAvailable with an integer status, and those methods update mValues, mMaxItems and
 * the loading, empty, reload and list layouts in mConvertView. The background threads write
 * pageNo, mMaxItems and dialPhone, which later requests and the getters read.
 */
package com.garbelor.greenservice.ui.handler;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.garbelor.greenservice.ctr.DbFeedBackController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.db.DBFeedbackInfoManager;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.FeedBackListEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.page.AbstractDataLoaderHandler;
import com.garbelor.greenservice.ui.page.AbstractDataResponseHandler;
import com.garbelor.greenservice.ui.page.AbstractDataResult;
import com.garbelor.greenservice.utils.HctResult;

import java.util.ArrayList;
import java.util.List;

public class FeedBackListHandler implements AbstractDataLoaderHandler<BaseEntity>,
		AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> {
	private HctController mController = null;
	/**
	 * Total item count reported by the server or the local database; getNext stops once mValues
	 * reaches it, and an empty page lowers it to the current count so paging ends.
	 */
	private int mMaxItems;
	/**
	 * Every item loaded so far, in display order; an empty list means the first load still has to
	 * run.
	 */
	private ArrayList<BaseEntity> mValues = new ArrayList<BaseEntity>();
	private String mPersonId = "";
	/**
	 * 拨打电话
	 */
	private String dialPhone;
	/**
	 * Set by getNext and cleared when a page (status 2) or a first-load result (status 1) arrives;
	 * isLoading reports it.
	 */
	private boolean mLoading;
	/**
	 * Set only by getValues on a first load and by getNext; refersh and the result methods use
	 * whichever was set last.
	 */
	private DataLoadedCallback<BaseEntity> mCallback;
	/**
	 * Number of the last page fetched from the network, counted from 1.
	 */
	private int pageNo;
	private Activity mActivity;
	/**
	 * Root view that holds the list, loading, empty and reload layouts this handler shows and
	 * hides.
	 */
	private View mConvertView;
	/**
	 * When true, the first load reads only the local history table and makes no network request.
	 */
	private boolean fromHistory;

	public FeedBackListHandler(Activity activity, View convertView,
			String personId, String dialPhone, boolean fromHistory) {
		mController = new HctController(activity);
		mActivity = activity;
		mConvertView = convertView;
		mPersonId = personId;
		this.dialPhone = dialPhone;
		this.fromHistory = fromHistory;
	}

	/**
	 * Holds the phone number from the most recent successful network page, or the constructor
	 * value until one arrives.
	 */
	public String getDialPhone() {
		return dialPhone;
	}

	/**
	 * Returns the live list rather than a copy, so changes made by the caller alter the offset
	 * that getNext uses.
	 */
	public ArrayList<BaseEntity> getValues() {
		return mValues;
	}

	/**
	 * Handles TopBackgroundTask results: status 2 replaces every loaded item with the fresh first
	 * page and passes it to refreshTop; status 4 means the request failed, so refreshTop gets null
	 * and the current items stay.
	 */
	@Override
	public void resultTopAvailable(int status,
			AbstractDataResult<BaseEntity> result) {
		if (status == 2) {
			mValues.clear();
			mCallback.clear();

			mLoading = false;

			if (mMaxItems == 0) {
				mMaxItems = result.maxItems;
			}

			if (result.values == null) {
				mCallback.showLoading(false);
			} else if (result.values.size() == 0) {
				// An empty page means no data, so mMaxItems becomes the current count (0 here,
				// since the list was just cleared) and getNext returns early.
				mMaxItems = mValues.size();
				mCallback.showLoading(false);
			} else {
				mValues.addAll(result.values);
				mCallback.refreshTop(result.values);
			}
		} else if (status == 4) {
			mCallback.refreshTop(null);
		}
	}

	/**
	 * 列表数据
	 */
	@Override
	public void resultAvailable(int status,
			AbstractDataResult<BaseEntity> result) {
		if (status == 2) {
			mLoading = false;

			if (mMaxItems == 0) {
				mMaxItems = result.maxItems;
			}

			if (result.values == null) {
				mCallback.showLoading(false);
			} else if (result.values.size() == 0) {
				// Example: with 20 items loaded and a server total of 35, an empty page sets
				// mMaxItems to 20, so getNext's size check stops further requests.
				mMaxItems = mValues.size();
				mCallback.showLoading(false);
			} else {
				mValues.addAll(result.values);
				mCallback.dataLoaded(result.values);
			}

		} else if (status == 1) {
			// A total below 1 means the first load reported no items, so the empty layout replaces
			// the list and any values in the result are not added.
			if (mMaxItems < 1) {
				mLoading = false;
				mCallback.showLoading(false);

				mConvertView.findViewById(R.id.lyt_default_list_load)
						.setVisibility(View.GONE);
				mConvertView.findViewById(R.id.lyt_default_list_reload)
						.setVisibility(View.GONE);
				mConvertView.findViewById(R.id.lst_default_list).setVisibility(
						View.GONE);
				mConvertView.findViewById(R.id.lyt_default_list_empty)
						.setVisibility(View.VISIBLE);

			} else {
				// A first load with data shows the list, hides the other layouts and then adds the
				// items exactly as a status 2 page would.
				mConvertView.findViewById(R.id.lyt_default_list_load)
						.setVisibility(View.GONE);
				mConvertView.findViewById(R.id.lst_default_list).setVisibility(
						View.VISIBLE);
				mConvertView.findViewById(R.id.lyt_default_list_empty)
						.setVisibility(View.GONE);
				mConvertView.findViewById(R.id.lyt_default_list_reload)
						.setVisibility(View.GONE);
				mLoading = false;

				if (mMaxItems == 0) {
					mMaxItems = result.maxItems;
				}

				if (result.values == null) {
					mCallback.showLoading(false);
				} else if (result.values.size() == 0) {
					mMaxItems = mValues.size();
					mCallback.showLoading(false);
				} else {
					mValues.addAll(result.values);
					mCallback.dataLoaded(result.values);
				}
			}

		} else if (status == 3) {

			// Nothing could be loaded: the spinner is hidden and the reload layout is shown, whose
			// button restarts the whole first load.
			mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(
					View.GONE);

			final View reloadView = mConvertView.findViewById(R.id.lyt_default_list_reload);
			reloadView.setVisibility(View.VISIBLE);
			Button btnReload = (Button) reloadView.findViewById(R.id.btn_default_list_reload);
			btnReload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mConvertView.findViewById(R.id.lyt_default_list_load)
							.setVisibility(View.VISIBLE);
					reloadView.setVisibility(View.GONE);

					// FirstBackgroundTask resets pageNo to 1 on the network path, so this retry
					// starts from the first page.
					new FirstBackgroundTask(FeedBackListHandler.this).execute();
				}
			});

		} else if (status == 4) {
			// The footer switches from the loading indicator to the reloading view, whose button
			// asks for the page that failed.
			mCallback.showLoading(false);
			mCallback.showReloading(true);

			Button btnReload = (Button) mCallback.getReloadingView().findViewById(R.id.btn_reloading);
			btnReload.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCallback.showLoading(true);
					mCallback.showReloading(false);

					// Retry resumes paging from the current count. pageNo is advanced only when a
					// page is loaded, so the failed page is requested again.
					new BackgroundTask(FeedBackListHandler.this)
							.execute(mValues.size());
				}
			});
		}
	}

	@Override
	public int getMaxItems() {
		return mMaxItems;
	}

	/**
	 * 查询
	 */
	@Override
	public void getValues(DataLoadedCallback<BaseEntity> callback) {
		// When items are already loaded they are handed straight to the callback with no request,
		// and that callback is not stored. The null checks let this work with a convertView that
		// lacks those layouts.
		if (mValues.isEmpty()) {
			if (mConvertView.findViewById(R.id.lyt_default_list_load) != null) {
				mConvertView.findViewById(R.id.lyt_default_list_load)
						.setVisibility(View.VISIBLE);
			}
			if (mConvertView.findViewById(R.id.lyt_default_list_empty) != null) {
				mConvertView.findViewById(R.id.lyt_default_list_empty)
						.setVisibility(View.GONE);
			}
			mCallback = callback;
			new FirstBackgroundTask(this).execute();
		} else {
			callback.dataLoaded(mValues);
		}
	}

	/**
	 * 下一页
	 */
	@Override
	public void getNext(DataLoadedCallback<BaseEntity> callback) {
		// Nothing is fetched once every item is loaded, or while the first load has not filled the
		// list yet.
		if (mValues.size() >= mMaxItems || mValues.size() == 0) {
			return;
		}
		mCallback.showLoading(true);

		mLoading = true;
		mCallback = callback;

		new BackgroundTask(this).execute(mValues.size());
	}

	@Override
	public boolean isLoading() {
		return mLoading;
	}

	/**
	 * Clears the items and the adapter through the stored callback, shows the full-screen loading
	 * layout and starts a new first load, so getValues must have set mCallback before this is
	 * called.
	 */
	public void refersh() {
		mValues.clear();
		mCallback.clear();
		mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(
				View.VISIBLE);
		mConvertView.findViewById(R.id.lyt_default_list_empty).setVisibility(
				View.GONE);
		mConvertView.findViewById(R.id.lyt_default_list_reload).setVisibility(View.GONE);
		mCallback.showLoading(false);
		new FirstBackgroundTask(this).execute();
	}

	/**
	 * Reloads page 1 in the background; the result goes to resultTopAvailable.
	 */
	public void refreshTop(long timestamp) {
		new TopBackgroundTask(this).execute();
	}

	/**
	 * 列表查询的分页请求
	 */
	private class BackgroundTask extends
			AsyncTask<Integer, Void, AbstractDataResult<BaseEntity>> {
		private AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> mResponseHandler;

		private BackgroundTask(
				AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> responseHandler) {
			mResponseHandler = responseHandler;
		}

		/**
		 * 分页获取服务单列表
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected AbstractDataResult<BaseEntity> doInBackground(
				Integer... params) {
			AbstractDataResult<BaseEntity> result = null;
			try {
				// pageNo only goes up here and is reset to 1 by the first-load and top tasks, so
				// each next-page request asks for the page after the last one
				// loaded. Example: after the first load pageNo is 1, so the next request sends
				// "2".
				int nextPage = pageNo + 1;

				HctResult ret = new HctResult();
				ret = mController.getFeedBackJsonByPersonId(mPersonId, String.valueOf(nextPage));

				// Only a status 2 response counts as loaded; it also replaces dialPhone with the
				// phone number from the response.
				if (ret.status == 2) {
					pageNo = nextPage;
					dialPhone = ret.phone;
					ArrayList<BaseEntity> values = (ArrayList<BaseEntity>) ret.data;
					result = new AbstractDataResult<BaseEntity>();
					// A total equal to Integer.MAX_VALUE leaves mMaxItems as it was; any smaller
					// total replaces it.
					if (ret.totalSize < Integer.MAX_VALUE) {
						mMaxItems = ret.totalSize;
					}
					result.maxItems = mMaxItems;
					result.values = values;
				} 

			} catch (Exception ex) {
				// Any exception leaves result null, which onPostExecute reports as status 4.
				ex.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(AbstractDataResult<BaseEntity> result) {
			// A null result becomes status 4, which shows the retry footer; anything else becomes
			// status 2.
			if (result == null) {
				mResponseHandler
						.resultAvailable(4,
								result);
			} else {
				mResponseHandler.resultAvailable(
						2, result);
			}
		}
	}

	/**
	 * 列表查询-首次进入页面时查询
	 */
	private class FirstBackgroundTask extends
			AsyncTask<Void, Void, AbstractDataResult<BaseEntity>> {
		private AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> mResponseHandler;

		private FirstBackgroundTask(
				AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> responseHandler) {
			mResponseHandler = responseHandler;
		}

		/**
		 * 获取服务单列表
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected AbstractDataResult<BaseEntity> doInBackground(Void... params) {
			AbstractDataResult<BaseEntity> result = null;
			
			// History mode reads only the local history table, so pageNo and dialPhone stay
			// unchanged.
			if (fromHistory) {
				result = getHistoryFeedBackListResult();				
			} else {
				try {
					pageNo = 1;
					HctResult ret = new HctResult();
					ret = mController.getFeedBackJsonByPersonId(mPersonId, String.valueOf(pageNo));
					
					// Any status other than 2, and any exception, falls back to the feedback
					// stored in the local database.
					if (ret.status == 2) {
						dialPhone = ret.phone;
						mMaxItems = ret.totalSize;
						ArrayList<BaseEntity> values = (ArrayList<BaseEntity>) ret.data;
						result = new AbstractDataResult<BaseEntity>();
						result.maxItems = mMaxItems;
						result.values = values;
					} else {
						result = getDbFeedBackListResult();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					result = getDbFeedBackListResult();
				}
			}

			return result;
		}

		/**
		 * 网络查询失败时，在本地数据查询并返回结果
		 */
		@SuppressWarnings("unchecked")
		private AbstractDataResult<BaseEntity> getDbFeedBackListResult() {
			// Reads every stored entry at once and sets mMaxItems to that count, so getNext finds
			// nothing more to fetch. Returns null when there are no entries, which onPostExecute
			// reports as status 3.
			DbFeedBackController dbFeedBackController =  new DbFeedBackController(mActivity);
			List<FeedBackListEntity.FeedBackEntity> reData = dbFeedBackController.getFeedBackEntityLst();
			HctResult ret = new HctResult();
			ret.data = reData;
			ret.totalSize = reData.size();
			ArrayList<BaseEntity> values = (ArrayList<BaseEntity>) ret.data;
			AbstractDataResult<BaseEntity> result = new AbstractDataResult<BaseEntity>();
			if (reData != null && reData.size() > 0) {
				mMaxItems = ret.totalSize;
				result.maxItems = mMaxItems;
				result.values = values;
			} else {
				result = null;
			}
			return result;
		}
		
		/**
		 * 查询历史记录时，在本地数据查询并返回结果
		 */
		@SuppressWarnings("unchecked")
		private AbstractDataResult<BaseEntity> getHistoryFeedBackListResult() {
			// Same shape as the database fallback, but reads every row from the history table
			// through queryAll.
			DBFeedbackInfoManager dbFeedBackController =  new DBFeedbackInfoManager(mActivity);
			List<FeedBackListEntity.FeedBackEntity> reData = dbFeedBackController.queryAll();
			HctResult ret = new HctResult();
			ret.data = reData;
			ret.totalSize = reData.size();
			ArrayList<BaseEntity> values = (ArrayList<BaseEntity>) ret.data;
			AbstractDataResult<BaseEntity> result = new AbstractDataResult<BaseEntity>();
			if (reData != null && reData.size() > 0) {
				mMaxItems = ret.totalSize;
				result.maxItems = mMaxItems;
				result.values = values;
			} else {
				result = null;
			}
			return result;
		}

		@Override
		protected void onPostExecute(AbstractDataResult<BaseEntity> result) {
			// A null result becomes status 3 (nothing found anywhere); otherwise status 1.
			if (result == null) {
				mResponseHandler
						.resultAvailable(
								3,
								result);
			} else {
				mResponseHandler.resultAvailable(
						1,
						result);
			}
		}
	}

	/**
	 * 列表查询-点击使用刷新功能时调用的处理操作
	 */
	private class TopBackgroundTask extends
			AsyncTask<Long, Void, AbstractDataResult<BaseEntity>> {
		private AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> mResponseHandler;

		private TopBackgroundTask(
				AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> responseHandler) {
			mResponseHandler = responseHandler;
		}

		/**
		 * 获取服务单列表
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected AbstractDataResult<BaseEntity> doInBackground(Long... params) {
			AbstractDataResult<BaseEntity> result = null;
			try {
				// Resetting to page 1 makes the next getNext after a top refresh request page 2.
				pageNo = 1;
				
				HctResult ret = new HctResult();
				ret = mController.getFeedBackJsonByPersonId(mPersonId, String.valueOf(pageNo));
				
				// Unlike the first load, this has no database fallback: a failed response or an
				// exception leaves the result null, which is reported as status 4.
				if (ret.status == 2) {
					dialPhone = ret.phone;
					mMaxItems = ret.totalSize;
					ArrayList<BaseEntity> values = (ArrayList<BaseEntity>) ret.data;
					result = new AbstractDataResult<BaseEntity>();
					result.maxItems = mMaxItems;
					result.values = values;
				} 
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
		}

		@Override
		protected void onPostExecute(AbstractDataResult<BaseEntity> result) {
			// Reports to resultTopAvailable, not resultAvailable: null becomes status 4 and a
			// loaded page becomes status 2.
			if (result == null) {
				mResponseHandler
						.resultTopAvailable(
								4,
								result);
			} else {
				mResponseHandler.resultTopAvailable(
						2, result);
			}
		}
	}

	/**
	 * 获取拨打电话号码成功的消息
	 */
	public static final int GET_DIALPHONE_SUCCESS = 0x1111;
}
