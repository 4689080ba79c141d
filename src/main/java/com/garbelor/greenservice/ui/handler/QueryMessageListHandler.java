/*
 * Loads a paged list of messages filtered by a start date, a type and a series id, and feeds it to
 * a list screen through a DataLoadedCallback. getValues starts page 1, getNext asks for the
 * following page, refersh reloads from page 1 and refreshTop replaces the list with a fresh page
 * 1. Each of these runs an AsyncTask whose worker thread calls HctController.getMessagesFromDate
 * and whose onPostExecute reports back through resultAvailable or resultTopAvailable with a
 * numeric code. The tasks and the result handlers share pageNo, mMaxItems and mValues, and the
 * other calls use mCallback, which getValues stores, so getValues has to run first.
 */
package com.garbelor.greenservice.ui.handler;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.page.AbstractDataLoaderHandler;
import com.garbelor.greenservice.ui.page.AbstractDataResponseHandler;
import com.garbelor.greenservice.ui.page.AbstractDataResult;
import com.garbelor.greenservice.utils.HctResult;

import java.util.ArrayList;

public class QueryMessageListHandler implements AbstractDataLoaderHandler<BaseEntity>, AbstractDataResponseHandler<AbstractDataResult<BaseEntity>>{

    //worker
    private HctController mController = null;

    
    /**
     * Every item delivered so far, in arrival order; its size is both the offset handed to
     * BackgroundTask and the left side of getNext's size < mMaxItems test.
     */
    private ArrayList<BaseEntity> mValues = new ArrayList<BaseEntity>();
    /**
     * Total count reported by the server, written on the worker thread by the tasks and lowered to
     * mValues.size() when a page comes back empty, which stops further paging.
     */
    private int mMaxItems;
    /**
     * Set true by getNext and cleared when a first-page, next-page or top result is handled; read
     * through isLoading.
     */
    private boolean mLoading;

    private View mConvertView;
    /**
     * Page number sent to the server: set to 1 by the first-page and top tasks, raised before each
     * next-page request and lowered again when that request fails.
     */
    private int pageNo;

    private String dateFrom;
    private String type;
    private String seriesId;
    /**
     * Receiver of loaded items and of the loading and reloading row state; assigned only by
     * getValues and getNext.
     */
    private DataLoadedCallback<BaseEntity> mCallback;
    
    public QueryMessageListHandler(Activity activity, View conventView,String dateFrom, String type, String seriesId) {
        mController = new HctController(activity);
        mConvertView = conventView;
        this.dateFrom = dateFrom;
        this.type = type;
        this.seriesId = seriesId;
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
        // before page 1 is added.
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

            // Usually already set by BackgroundTask on the worker thread; this only fills it in
            // while it is still 0.
            if (mMaxItems == 0) {
                mMaxItems = value.maxItems;
            }

            if (value.values == null) {
                mCallback.showLoading(false);
            } else if (value.values.size() == 0) {
                // An empty page means nothing lies beyond what is held, so the total is capped at
                // the current size; e.g. with 40 items held and a reported total of 45, mMaxItems
                // becomes 40 and getNext's 40 < 40 test stops paging.
                mMaxItems = mValues.size();
                mCallback.showLoading(false);
            } else {
                mValues.addAll(value.values);
                mCallback.dataLoaded(value.values);
            }
        }
        else if (result == 1) {
            // mMaxItems here comes from the first-page task's totalSize, so a total of 0 or less
            // shows the empty layout and hides the list, loading and reload views.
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

            // First-page failure: the loading layout gives way to the reload layout, whose button
            // restarts the page-1 request.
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

                    new FirstBackgroundTask(QueryMessageListHandler.this).execute( );
                }
            });
        } else if (result == 4) {
            // The failed page was not delivered, so the next request asks for it again.
            pageNo = pageNo - 1;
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
                    
                    // BackgroundTask raises pageNo again, so after the decrement above the same
                    // page is requested; e.g. a failed page 3 leaves pageNo at 2 and the retry
                    // asks for page 3.
                    new BackgroundTask(QueryMessageListHandler.this).execute(mValues.size());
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
        // An empty list means nothing is loaded yet or it was cleared, so page 1 is fetched;
        // otherwise the held items go straight to the new callback without a request.
        if (mValues.isEmpty()) {
            // The state layouts are null-checked here because the view may not contain them.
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
        
        // Paging only runs after a first page has arrived and while fewer items are held than the
        // total; e.g. 20 held of 45 requests the next page, 45 of 45 does nothing.
        if ((mValues.size() < mMaxItems) && (mValues.size() != 0)) {
            // showLoading goes to the callback stored earlier, before it is replaced by the one
            // passed in.
            mCallback.showLoading(true);
            mLoading = true;
            mCallback = callback;

            // BackgroundTask does not read this offset; the page it asks for comes from pageNo.
            new BackgroundTask(this).execute(mValues.size());
        }
    }

    @Override
    public boolean isLoading() {
        return mLoading;
    }

    /**
     * Restarts from page 1 with an empty list; it calls mCallback, so getValues must have run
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
     * The timestamp is not passed on; TopBackgroundTask always fetches page 1 with the stored
     * filters.
     */
    public void refreshTop(long timestamp) {
        new TopBackgroundTask(this).execute();
    }
    
    /**
     * Fetches the next page on a worker thread and reports code 2 on success or 4 on failure.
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
                // Raised before the request; resultAvailable(4) lowers it again if the request
                // fails.
                pageNo = pageNo + 1;
                hr = new HctResult();
                hr = mController.getMessagesFromDate(dateFrom, String.valueOf(pageNo), type, seriesId);
                // Only status 2 builds a result; any other status or an exception leaves result
                // null, which onPostExecute turns into code 4.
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
     * Requests page 1 and reports code 1 on success or 3 on failure; it resets pageNo and, on
     * status 2, overwrites mMaxItems with the server's total.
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
              hr = mController.getMessagesFromDate(dateFrom, String.valueOf(pageNo), type, seriesId);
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
                mResponseHandler.resultAvailable(3, result);
            } else {
                mResponseHandler.resultAvailable(1, result);
            }
        }
    }

    /**
     * Makes the same page-1 request as FirstBackgroundTask, but its result goes to
     * resultTopAvailable with 2 or 4, so the list is replaced rather than built up.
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
                hr = mController.getMessagesFromDate(dateFrom, String.valueOf(pageNo), type, seriesId);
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
