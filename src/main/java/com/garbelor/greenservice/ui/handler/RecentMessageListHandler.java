/*
 * Loads the list of recent messages through HctController.getRecentMessages and feeds it to a list
 * screen through a DataLoadedCallback, falling back to messages kept in the local database when
 * the first load gets a status other than 2 or throws. getValues starts the first load, getNext
 * asks for more, refersh reloads and refreshTop replaces the list. Each of these runs an AsyncTask
 * whose worker thread makes the request and whose onPostExecute reports back through
 * resultAvailable or resultTopAvailable with a numeric code. The tasks and the result handlers
 * share pageNo, mMaxItems and mValues, and the other calls use mCallback, which getValues stores,
 * so getValues has to run first.
 */
package com.garbelor.greenservice.ui.handler;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.db.DBMessageManager;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.MessagesListEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.page.AbstractDataLoaderHandler;
import com.garbelor.greenservice.ui.page.AbstractDataResponseHandler;
import com.garbelor.greenservice.ui.page.AbstractDataResult;
import com.garbelor.greenservice.utils.HctResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 最近消息列表数据监控切换者
 */
public class RecentMessageListHandler implements AbstractDataLoaderHandler<BaseEntity>, AbstractDataResponseHandler<AbstractDataResult<BaseEntity>>{

    //worker
    private HctController mController = null;

    /**
     * Every item delivered so far, in arrival order; its size is compared against mMaxItems by
     * getNext to decide whether more can be requested.
     */
    private ArrayList<BaseEntity> mValues = new ArrayList<BaseEntity>();
    /**
     * Total count from the server or from the database fallback, written on the worker thread and
     * lowered to mValues.size() when a load returns an empty list.
     */
    private int mMaxItems;
    /**
     * Set true by getNext and cleared when a first-page, next-page or top result is handled; read
     * through isLoading.
     */
    private boolean mLoading;

    private View mConvertView;
    /**
     * Raised by BackgroundTask and reset to 1 by the other tasks, but getRecentMessages takes no
     * page argument, so its value does not change what is requested.
     */
    private int pageNo;
    /**
     * Receiver of loaded items and of the loading and reloading row state; assigned only by
     * getValues and getNext.
     */
    private DataLoadedCallback<BaseEntity> mCallback;
	/**
	 * Kept as the context for DBMessageManager in the database fallback.
	 */
	private Activity mActivity;
    
    public RecentMessageListHandler(Activity activity, View conventView) {
        mController = new HctController(activity);
        mActivity=activity;
        mConvertView = conventView;
    }

    
    /**
     * Returns the handler's own list rather than a copy, so a caller that changes it also changes
     * what getNext compares against mMaxItems.
     */
    public ArrayList<BaseEntity> getValues() {
        return mValues;
    }

    // result codes: 2 = loaded, 4 = failed
    @Override
    public void resultTopAvailable(int result, AbstractDataResult<BaseEntity> value) {
        // Replaces rather than appends: both the local list and the callback's list are cleared
        // before the new items are added.
        if (result == 2) {
            mValues.clear();
            mCallback.clear();
            mLoading = false;

            if (mMaxItems == 0) {
                mMaxItems = value.maxItems;
            }

            if (value.values == null) {
                mCallback.showLoading(false);
            } else if (value.values.size() == 0) {
                // mValues was just cleared, so this sets mMaxItems to 0 and getNext will not page
                // further.
                mMaxItems = mValues.size();
                mCallback.showLoading(false);
            } else {
                mValues.addAll(value.values);
                mCallback.refreshTop(value.values);
            }
        } else if (result == 4) {
            // A null list tells the callback that the top refresh failed.
            mCallback.refreshTop(null);
        }
    }
    
    // result codes: 1 = first page loaded, 2 = next page loaded, 3 = first page failed, 4 = next page failed
    @Override
    public void resultAvailable(int result, AbstractDataResult<BaseEntity> value) {
        if (result == 2) {
            mLoading = false;

            if (mMaxItems == 0) {
                mMaxItems = value.maxItems;
            }

            if (value.values == null) {
                mCallback.showLoading(false);
            } else if (value.values.size() == 0) {
                // An empty result caps the total at what is held; e.g. 12 held with a reported
                // total of 20 sets mMaxItems to 12, and getNext's 12 < 12 test stops paging.
                mMaxItems = mValues.size();
                mCallback.showLoading(false);
            } else {
                mValues.addAll(value.values);
                mCallback.dataLoaded(value.values);
            }
        }
        else if (result == 1) {
            // A total of 0 or less, from the server or from the database count, shows the empty
            // layout and hides the list, loading and reload views.
            if (mMaxItems < 1) {
                mLoading = false;
                mCallback.showLoading(false);
                mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(View.GONE);
                mConvertView.findViewById(R.id.lyt_default_list_reload).setVisibility(View.GONE);
                mConvertView.findViewById(R.id.lst_default_list).setVisibility(View.GONE);
                mConvertView.findViewById(R.id.lyt_default_list_empty).setVisibility(View.VISIBLE);
            } else {
                // A positive total shows the list and hides every other state layout before the
                // items are added.
                mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(View.GONE);
                mConvertView.findViewById(R.id.lst_default_list).setVisibility(View.VISIBLE);
                mConvertView.findViewById(R.id.lyt_default_list_empty).setVisibility(View.GONE);
                mConvertView.findViewById(R.id.lyt_default_list_reload).setVisibility(View.GONE);

                mLoading = false;

                if (mMaxItems == 0) {
                    mMaxItems = value.maxItems;
                }

                // As in the next-page branch, a missing values list only hides the loading row.
                if (value.values == null) {
                    mCallback.showLoading(false);
                } else if (value.values.size() == 0) {
                    mMaxItems = mValues.size();
                    mCallback.showLoading(false);
                } else {
                    mValues.addAll(value.values);
                    mCallback.dataLoaded(value.values);
                }
            }
        }
        else if (result == 3) {
            mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(View.GONE);

            // First-load failure, reached only when the database fallback also found no rows: the
            // reload layout's button restarts the first load, fallback included.
            final View reloadView = mConvertView.findViewById(R.id.lyt_default_list_reload);
            reloadView.setVisibility(View.VISIBLE);

            final Button btnReload = (Button) reloadView.findViewById(R.id.btn_default_list_reload);
            // setOnClickListener replaces any listener left from an earlier failure, so repeated
            // failures leave a single retry action on the button.
            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(View.VISIBLE);
                    reloadView.setVisibility(View.GONE);

                    new FirstBackgroundTask(RecentMessageListHandler.this).execute( );
                }
            });
        } else if (result == 4) {
            // pageNo is not lowered here; the retry repeats the same getRecentMessages call.
            mCallback.showLoading(false);
            mCallback.showReloading(true);

            // This reload button comes from the callback's own reloading row, not from
            // mConvertView.
            Button btnReload = (Button) mCallback.getReloadingView().findViewById(R.id.btn_reloading);
            btnReload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallback.showLoading(true);
                    mCallback.showReloading(false);
                    
                    new BackgroundTask(RecentMessageListHandler.this).execute(mValues.size());
                }
            });
        }
    }

    @Override
    public int getMaxItems() {
        return mMaxItems;
    }

    
    @Override
    public void getValues(DataLoadedCallback<BaseEntity> callback) {
        // An empty list means nothing is loaded yet or it was cleared, so the first load runs;
        // otherwise the held items go straight to the new callback without a request.
        if (mValues.isEmpty()) {
            if (mConvertView.findViewById(R.id.lyt_default_list_load) != null) {
                mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(View.VISIBLE);
            }
            if (mConvertView.findViewById(R.id.lyt_default_list_empty) != null) {
                mConvertView.findViewById(R.id.lyt_default_list_empty).setVisibility(View.GONE);
            }
            // Stored before the task starts so the result handlers can reach it when onPostExecute
            // runs.
            mCallback = callback;

            new FirstBackgroundTask(this).execute();
        } else {
            callback.dataLoaded(mValues);
        }
    }

    @Override
    public void getNext(DataLoadedCallback<BaseEntity> callback) {
        // More is requested only after a first load has arrived and while fewer items are held
        // than the total; e.g. 10 held of 30 starts BackgroundTask, 30 of 30 does nothing.
        if ((mValues.size() < mMaxItems) && (mValues.size() != 0)) {
            // showLoading goes to the callback stored earlier, before it is replaced by the one
            // passed in.
            mCallback.showLoading(true);
            mLoading = true;
            mCallback = callback;

            new BackgroundTask(this).execute(mValues.size());
        }
    }

    @Override
    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Restarts the first load with an empty list; it calls mCallback, so getValues must have run
     * first.
     */
    public void refersh() {
        mValues.clear();
        mCallback.clear();
        mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(View.VISIBLE);
        mConvertView.findViewById(R.id.lyt_default_list_empty).setVisibility(View.GONE);
        mConvertView.findViewById(R.id.lyt_default_list_reload).setVisibility(View.GONE);
        mCallback.showLoading(false);
        
        new FirstBackgroundTask(this).execute();
    }
    
    /**
     * The timestamp is not passed on; TopBackgroundTask makes the same getRecentMessages request
     * as the first load.
     */
    public void refreshTop(long timestamp) {
        new TopBackgroundTask(this).execute();
    }
    
    /**
     * Runs the follow-up request on a worker thread and reports code 2 on success or 4 on failure,
     * with no database fallback.
     */
    private class BackgroundTask extends AsyncTask<Integer, Void, AbstractDataResult<BaseEntity>> {
        private AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> mResponseHandler;
        private BackgroundTask(AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> rh) {
            mResponseHandler = rh;
        }

        @Override
        protected AbstractDataResult<BaseEntity> doInBackground(Integer... params) {
            HctResult hr = null;
            ArrayList<BaseEntity> lstRecent = null;
            AbstractDataResult<BaseEntity> result = null;
            try {
                pageNo = pageNo + 1;
                hr = new HctResult();
                // The request carries no page or offset, so a follow-up load asks for the same
                // data as the first load.
                hr = mController.getRecentMessages();
                if (hr.status == 2) {
                    lstRecent = (ArrayList<BaseEntity>) hr.data;
                    result = new AbstractDataResult<BaseEntity>();
                    // mMaxItems takes the server's total only while totalSize is below
                    // Integer.MAX_VALUE; otherwise the previous total is kept.
                    if (hr.totalSize < Integer.MAX_VALUE)
                        mMaxItems = hr.totalSize;
                    result.maxItems = mMaxItems;
                    result.values = lstRecent;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(AbstractDataResult<BaseEntity> result) {
            if(result == null) {
                mResponseHandler.resultAvailable(4, result);
            } else {
                mResponseHandler.resultAvailable(2, result);
            }
        }
    }

    /**
     * Runs the first load and reports code 1 when either the server or the database supplies
     * items, and code 3 only when both yield nothing.
     */
    private class FirstBackgroundTask extends AsyncTask<Void, Void, AbstractDataResult<BaseEntity>> {
        private AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> mResponseHandler;
        private FirstBackgroundTask(AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> rh) {
            mResponseHandler = rh;
        }

        @Override
        protected AbstractDataResult<BaseEntity> doInBackground(Void... arg0) {
            HctResult hr = null;
            ArrayList<BaseEntity> lstRecent = null;
            AbstractDataResult<BaseEntity> result = null;
            try {
                pageNo = 1;
                hr = new HctResult();
                hr = mController.getRecentMessages();
                if (hr.status == 2) {
                   mMaxItems = hr.totalSize;
                    lstRecent = (ArrayList<BaseEntity>) hr.data;
                    result = new AbstractDataResult<BaseEntity>();
                    result.maxItems = mMaxItems;
                    result.values = lstRecent;
                } else {
                	// Any status other than 2 switches to the locally stored messages instead of
                	// reporting a failure straight away.
                	result=getDbMessageListResult();
				}
            } catch (Exception e) {
                e.printStackTrace();
                // An exception during the request takes the same database fallback, still on the
                // worker thread.
                result=getDbMessageListResult();
            }
            return result;
        }

		// falls back to the messages stored in the local database
		private AbstractDataResult<BaseEntity> getDbMessageListResult() {
			DBMessageManager dbMessageManager = new DBMessageManager(mActivity);
			List<MessagesListEntity.MessagesEntity> reData = dbMessageManager.queryThreeMsg();
			
			HctResult ret = new HctResult();
			ret.data = reData;
			ret.totalSize = reData.size();
			
		    ArrayList<BaseEntity> lstRecent = (ArrayList<BaseEntity>) ret.data;
		    AbstractDataResult<BaseEntity> result = new AbstractDataResult<BaseEntity>();
		    // Found rows set mMaxItems to their count, so once resultAvailable(1) appends them
		    // mValues.size() equals mMaxItems and getNext requests nothing more; e.g. 5 rows give
		    // mMaxItems 5 and 5 < 5 is false.
		    if (reData != null && reData.size() > 0) {
		    	mMaxItems = ret.totalSize;
		        result.maxItems = mMaxItems;
		        result.values = lstRecent;
		    } else {
				// No rows leaves result null, so onPostExecute reports code 3 and the reload
				// layout appears.
				result=null;
			}
			return result;
		}

        @Override
        protected void onPostExecute(AbstractDataResult<BaseEntity> result) {
            if(result == null) {
                mResponseHandler.resultAvailable(3, result);
            } else {
                mResponseHandler.resultAvailable(1, result);
            }
        }
    }

    /**
     * Makes the same request as FirstBackgroundTask but without the database fallback, reporting
     * to resultTopAvailable with 2 on success or 4 on failure so the list is replaced rather than
     * built up.
     */
    private class TopBackgroundTask extends AsyncTask<Long, Void, AbstractDataResult<BaseEntity>> {

        private AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> mResponseHandler;

        private TopBackgroundTask(AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> rh) {
            mResponseHandler = rh;
        }

        @Override
        protected AbstractDataResult<BaseEntity> doInBackground(Long... params) {
            HctResult hr = null;
            ArrayList<BaseEntity> lstRecent = null;
            AbstractDataResult<BaseEntity> result = null;
            try {
                pageNo = 1;
                hr = new HctResult();
                hr = mController.getRecentMessages();
                if (hr.status == 2) {
                    mMaxItems = hr.totalSize;
                    lstRecent = (ArrayList<BaseEntity>) hr.data;
                    result = new AbstractDataResult<BaseEntity>();
                    result.maxItems = mMaxItems;
                    result.values = lstRecent;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(AbstractDataResult<BaseEntity> result) {
            if(result == null) {
                mResponseHandler.resultTopAvailable(4, result);
            } else {
                mResponseHandler.resultTopAvailable(2, result);
            }
        }
    }

	

   

}
