/*
 * Loads a list of BaseEntity items for one book type through HctController and feeds them to a
 * DataLoadedCallback, while switching the loading, empty, reload and list layouts inside the given
 * convert view. getValues starts a FirstBackgroundTask, getNext starts a BackgroundTask for
 * further pages, and refreshTop starts a TopBackgroundTask. Each task fetches on a worker thread,
 * then reports from onPostExecute on the UI thread through resultAvailable or resultTopAvailable.
 * mValues accumulates every item shown, and mMaxItems caps paging. getValues with an empty cache
 * must run first, because the other paths dereference the callback it stores.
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

public class AllBooksWithDbAllSeriesListHandlerV3 implements AbstractDataLoaderHandler<BaseEntity>, 
AbstractDataResponseHandler<AbstractDataResult<BaseEntity>>
{
	/**
	 * Receives all results; set by getValues when the cache is empty and by getNext, while the
	 * cached branch of getValues bypasses it.
	 */
	private DataLoadedCallback<BaseEntity> mCallback;
	private HctController mController = null;
	/**
	 * Every item delivered so far, in arrival order; its size is compared with mMaxItems and
	 * passed to paging tasks.
	 */
	private ArrayList<BaseEntity> mValues = new ArrayList<BaseEntity>();
	/**
	 * Total count reported by the server, 0 until known; background tasks write it on worker
	 * threads and getNext reads it on the UI thread.
	 */
	private int mMaxItems;
	/**
	 * Set only by getNext and cleared by each success branch; the failure branches leave it
	 * unchanged.
	 */
	private boolean mLoading;
	/**
	 * Reset to 1 by first and top loads and incremented by each paging task, all on worker
	 * threads.
	 */
	private int pageNo;
	private View mConvertView;
	private boolean mBTopRefresh;
	private String booktypeId;
	
	public AllBooksWithDbAllSeriesListHandlerV3(Activity activity,View convertView,boolean bTopRefresh,String booktypeId)
	{
		mController = new HctController(activity);
		mConvertView = convertView;
		mBTopRefresh = bTopRefresh;
		this.booktypeId = booktypeId;
	}
	
	public ArrayList<BaseEntity> getValues()
    {
        return mValues;
    }
	
	/**
	 * Runs on the UI thread after a TopBackgroundTask; on success it replaces the list instead of
	 * appending, so mValues and the displayed list are emptied first, while a failure keeps the
	 * old items.
	 */
	@Override
	public void resultTopAvailable(int status,AbstractDataResult<BaseEntity> result) 
	{
		if(status == TopBackgroundTask.STATUS_SUCCESS)
        {
		    mValues.clear();
		    mCallback.clear();//清空原有显示的listview
		    
            mLoading = false;
            // The task already copied ret.totalSize into mMaxItems, so this only fills a limit
            // that is still 0.
            if(mMaxItems == 0)
            {
	            mMaxItems = result.maxItems;
            }
            if (result.values == null)
            {
                mCallback.showLoading(false);
            }
            else if (result.values.size() == 0)
            {
            	//本来不应该出现这种情况，但为了防止服务器一直返回数据造成循环请求
                mMaxItems = mValues.size();
                mCallback.showLoading(false);
            }
            else
            {
                mValues.addAll(result.values);
                mCallback.refreshTop(result.values);
            }
        }
        else if(status ==  TopBackgroundTask.STATUS_FAIL)
        {
        	mCallback.refreshTop(null);
        }
	}
	
	/**
	 * Shared sink for first-load and paging tasks; FirstBackgroundTask reports 1 and 3 while
	 * BackgroundTask reports 2 and 4, so the status alone picks the branch.
	 */
	@Override
	public void resultAvailable(int status,AbstractDataResult<BaseEntity> result) 
	{
		if(status == BackgroundTask.STATUS_SUCCESS)
        {
            mLoading = false;
            if(mMaxItems == 0)
            {
	            mMaxItems = result.maxItems;
            }
            if (result.values == null)
            {
                mCallback.showLoading(false);
            }
            else if (result.values.size() == 0)
            {
            	//本来不应该出现这种情况，但为了防止服务器一直返回数据造成循环请求
                mMaxItems = mValues.size();
                mCallback.showLoading(false);
            }
            else
            {
                mValues.addAll(result.values);
                mCallback.dataLoaded(result.values);
            }
        }
        else if(status ==  FirstBackgroundTask.STATUS_SUCCESS)
        {
        	// mMaxItems holds ret.totalSize from the task, so a total below 1 shows the empty
        	// layout and any returned values are not added.
        	if(mMaxItems < 1)
        	{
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
        	}
        	else
        	{
        		// A positive total reveals the list and hides the other three layouts before the
        		// items are appended.
        		mConvertView.findViewById(R.id.lyt_default_list_load)
						.setVisibility(View.GONE);
				mConvertView.findViewById(R.id.lst_default_list).setVisibility(
						View.VISIBLE);
				mConvertView.findViewById(R.id.lyt_default_list_empty)
						.setVisibility(View.GONE);
				mConvertView.findViewById(R.id.lyt_default_list_reload)
						.setVisibility(View.GONE);

	            mLoading = false;
	            if(mMaxItems == 0)
	            {
		            mMaxItems = result.maxItems;
	            }
	            // The first-load success branch, like the paging branch, treats a null list as
	            // "stop loading".
	            if (result.values == null)
	            {
	                mCallback.showLoading(false);
	            }
	            else if (result.values.size() == 0)
	            {
	            	//本来不应该出现这种情况，但为了防止服务器一直返回数据造成循环请求
	                mMaxItems = mValues.size();
	                mCallback.showLoading(false);
	            }
	            else
	            {
	                mValues.addAll(result.values);
	                mCallback.dataLoaded(result.values);
	            }
        	}
        }
        else if(status == FirstBackgroundTask.STATUS_FAIL)
        {
			// setOnClickListener replaces any earlier listener, so repeated first-load failures
			// never stack retries.
			mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(View.GONE);
			final View reloadView = mConvertView.findViewById(R.id.lyt_default_list_reload);
			reloadView.setVisibility(View.VISIBLE);
			
			final Button btnReload = (Button)reloadView.findViewById(R.id.btn_default_list_reload);
			btnReload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(View.VISIBLE);
                	reloadView.setVisibility(View.GONE);
                	// Retries the whole first load; its outcome comes back here with status 1 or
                	// 3.
                	new FirstBackgroundTask(AllBooksWithDbAllSeriesListHandlerV3.this).execute();
                }
            });
        }
        else if(status == BackgroundTask.STATUS_FAIL)
        {
            // Paging failure swaps the footer spinner for the callback's reload view; mLoading
            // stays true.
            mCallback.showLoading(false);
            mCallback.showReloading(true);
            
            //添加重试按钮监听
            final Button btnReload = (Button)mCallback.getReloadingView().findViewById(R.id.btn_reloading);
            btnReload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    mCallback.showLoading(true);
                    mCallback.showReloading(false);
                    // The failure did not change mValues, so the retry passes the same count as
                    // the failed attempt.
                    new BackgroundTask(AllBooksWithDbAllSeriesListHandlerV3.this).execute(mValues.size());
                }
            });
        }
	}
	
	@Override
	public int getMaxItems() 
	{
		return mMaxItems;
	}

	/**
	 * Starts a first load only when nothing is cached; otherwise the cached items go straight to
	 * the given callback, which is then not stored.
	 */
	@Override
	public void getValues(DataLoadedCallback<BaseEntity> callback) 
	{
		if (mValues.isEmpty())
        {
			if(mConvertView.findViewById(R.id.lyt_default_list_load) != null){
				mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(View.VISIBLE);
			}
			if(mConvertView.findViewById(R.id.lyt_default_list_empty) != null){
				mConvertView.findViewById(R.id.lyt_default_list_empty).setVisibility(View.GONE);
			}
           
			// Stored before the task starts, because resultAvailable dereferences mCallback when
			// the task finishes.
			mCallback = callback;
			new FirstBackgroundTask(this).execute();
        }
        else
        {
            callback.dataLoaded(mValues);
        }
	}

	@Override
	public void getNext(DataLoadedCallback<BaseEntity> callback) 
	{
		// Stops when every reported item is cached or nothing has loaded yet. Example: 40 of 40
		// returns at once; 20 of 40 starts a task.
		if (mValues.size() >= mMaxItems || mValues.size() == 0)
        {
            return;
        }
		
		// This reaches the previously stored callback; the new one replaces it only afterwards.
		mCallback.showLoading(true);
        mLoading = true;
		mCallback = callback;
		// Passes the current count, e.g. 20, as the task argument.
		new BackgroundTask(this).execute(mValues.size());
	}

	@Override
	public boolean isLoading() 
	{
		return mLoading;
	}
	
	/**
     * 刷新列表
     */
    public void refersh()
    {
    	//清空原有显示的listview
        mValues.clear();
        // Needs mCallback already set by an earlier getValues or getNext.
        mCallback.clear();
        
        //显示第一次进入的那种大loading，置空table及显示loading
		mConvertView.findViewById(R.id.lyt_default_list_load).setVisibility(View.VISIBLE);
		mConvertView.findViewById(R.id.lyt_default_list_empty).setVisibility(View.GONE);
		mConvertView.findViewById(R.id.lyt_default_list_reload).setVisibility(View.GONE);
        // The footer spinner is hidden because the full-page loading layout is shown instead.
        mCallback.showLoading(false);
        
        //重新载入列表
        new FirstBackgroundTask(this).execute();
    }
    
    /**
     * 顶部刷新列表
     */
    public void refreshTop(long pubDate)
    {
    	// Its result replaces the list in resultTopAvailable rather than appending to it.
    	new TopBackgroundTask(this).execute();
    }
    
	/**
	 * Fetches the first page off the UI thread and reports to resultAvailable with codes kept
	 * apart from the paging codes.
	 */
	private class FirstBackgroundTask extends AsyncTask<Void, Void, AbstractDataResult<BaseEntity>>
	{		
		private static final int STATUS_SUCCESS = 1;
		private static final int STATUS_FAIL = 3;
		
		private AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> mResponseHandler;
		
		private FirstBackgroundTask(AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> responseHandler)
		{
			mResponseHandler = responseHandler;
		}
		
		@Override
		protected AbstractDataResult<BaseEntity> doInBackground(Void... params) 
		{
			AbstractDataResult<BaseEntity> result;
			
			try
			{
				// pageNo is shared with the other tasks, so the first load restarts paging from 1.
				pageNo = 1;
				HctResult ret = new HctResult();
				ret = mController.getSortChildSeriesAndDbSerieName(mBTopRefresh,booktypeId);
			
				// Only status 2 counts as success; any other status, or any exception including a
				// failed cast of ret.data, yields a null result.
				if(ret.status == 2)
				{
					// Written on the worker thread before onPostExecute, so resultAvailable
					// already sees the new total.
					mMaxItems = ret.totalSize;
					ArrayList<BaseEntity> values = (ArrayList<BaseEntity>) ret.data;
					result = new AbstractDataResult<BaseEntity>();
					result.maxItems = mMaxItems;
					result.values = values;
				}
				else
				{
					//失败
					result =  null;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				result =  null;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(AbstractDataResult<BaseEntity> result) 
		{
			// A null result is the only failure signal passed on to the handler.
			if(result == null)
			{
				mResponseHandler.resultAvailable(STATUS_FAIL, result);
			}
			else
			{
				mResponseHandler.resultAvailable(STATUS_SUCCESS, result);
			}
		}
	}
	
	/**
	 * Same fetch as the first load, but it reports to resultTopAvailable, so reusing
	 * BackgroundTask's codes 2 and 4 causes no clash.
	 */
	private class TopBackgroundTask extends AsyncTask<Long, Void, AbstractDataResult<BaseEntity>>
	{		
		private static final int STATUS_SUCCESS = 2;
		private static final int STATUS_FAIL = 4;
		
		private AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> mResponseHandler;
		
		private TopBackgroundTask(AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> responseHandler)
		{
			mResponseHandler = responseHandler;
		}
		
		@Override
		protected AbstractDataResult<BaseEntity> doInBackground(Long... params)
		{
			AbstractDataResult<BaseEntity> result;
			
			try
			{
				//参数
				pageNo = 1;
				
				HctResult ret = new HctResult();
				ret = mController.getSortChildSeriesAndDbSerieName(mBTopRefresh,booktypeId);
				
				if(ret.status == 2)
				{
					mMaxItems = ret.totalSize;
					ArrayList<BaseEntity> values = (ArrayList<BaseEntity>) ret.data;
					result = new AbstractDataResult<BaseEntity>();
					result.maxItems = mMaxItems;
					result.values = values;
				}
				else
				{
					//失败
					result = null;
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				result =  null;
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(AbstractDataResult<BaseEntity> result) 
		{
			if(result == null)
			{
				mResponseHandler.resultTopAvailable(STATUS_FAIL, result);
			}
			else
			{
				mResponseHandler.resultTopAvailable(STATUS_SUCCESS, result);
			}
		}
	}
	
	/**
	 * Paging fetch that advances pageNo and reports to resultAvailable with codes 2 and 4.
	 */
	private class BackgroundTask extends AsyncTask<Integer, Void, AbstractDataResult<BaseEntity>>
    {
        private static final int STATUS_SUCCESS = 2;
        private static final int STATUS_FAIL = 4;
        
        private AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> mResponseHandler;
        
        private BackgroundTask(AbstractDataResponseHandler<AbstractDataResult<BaseEntity>> responseHandler)
        {
            mResponseHandler = responseHandler;
        }

        @Override
        protected AbstractDataResult<BaseEntity> doInBackground(Integer... params)
        {
        	AbstractDataResult<BaseEntity> result;
			
			try
			{
				//参数
				pageNo = pageNo +1;
				
				HctResult ret = new HctResult();
				ret = mController.getSortChildSeriesAndDbSerieName(mBTopRefresh,booktypeId);
				
				if(ret.status == 2)
				{
					ArrayList<BaseEntity> values = (ArrayList<BaseEntity>) ret.data;
					 // A total of Integer.MAX_VALUE keeps the previous limit; any smaller total
					 // overwrites it.
					 if(ret.totalSize<Integer.MAX_VALUE)
					 {
						 mMaxItems=ret.totalSize;
					 }
					result = new AbstractDataResult<BaseEntity>();
					result.maxItems = mMaxItems;
					result.values = values;
				}
				else
				{
					//失败
					result = null;
					
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				result =  null;
			}
			
			return result;
		}
        
        @Override
        protected void onPostExecute(AbstractDataResult<BaseEntity> result)
        {
        	// STATUS_FAIL here makes resultAvailable show the footer reload button.
        	if(result == null)
    		{
    			mResponseHandler.resultAvailable(STATUS_FAIL, result);
    		}
        	else
        	{
        		mResponseHandler.resultAvailable(STATUS_SUCCESS, result);
        	}
        }
    }
}
