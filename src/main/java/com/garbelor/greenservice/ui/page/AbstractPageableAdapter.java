/*
 * Keeps all loaded rows in one growing list and implements the DataLoadedCallback methods that the
 * AbstractDataLoaderHandler is given. The adapter calls getValues once at construction and getNext
 * from onScroll. The loading and reload footers are attached to and removed from the ListView
 * directly. mLoadingShown and mReloadingShown record whether each footer is attached, so an add or
 * a remove is never repeated. Subclasses provide getView.
 */
package com.garbelor.greenservice.ui.page;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.garbelor.greenservice.ui.widget.PullToRefreshListView;

import java.util.ArrayList;

/**
 * List adapter that loads its rows page by page through an AbstractDataLoaderHandler: it shows a
 * loading footer while a page is on its way, a reload footer when a page failed, and asks the
 * handler for the next page when the list is scrolled to its end.
 */
public abstract class AbstractPageableAdapter<T> extends BaseAdapter implements
		AbsListView.OnScrollListener, AbstractDataLoaderHandler.DataLoadedCallback<T> {
	private ArrayList<T> mList = new ArrayList<T>();
	private ListView mListView;
	private AbstractDataLoaderHandler<T> mHandler;
	private View mLoadingView;
	private View mReloadingView;
	/**
	 * True while mLoadingView is attached to the list. It keeps add and remove calls paired, so
	 * the footer is never added twice.
	 */
	private boolean mLoadingShown;
	private boolean mReloadingShown;

	/**
	 * Adds the loading footer and starts the first load; subclasses set the list's adapter and
	 * scroll listener afterwards.
	 */
	public AbstractPageableAdapter(ListView listView, Activity activity, int loadingViewResId,
			int reloadViewResId, AbstractDataLoaderHandler<T> handler) {
		mListView = listView;
		mHandler = handler;
		// Inflated with the list as parent to get list layout params, but not attached. Only
		// addFooterView attaches it.
		mLoadingView = activity.getLayoutInflater().inflate(loadingViewResId, listView, false);
		mReloadingView = activity.getLayoutInflater().inflate(reloadViewResId, listView, false);
		// Adding the footer here, before any adapter is set, also suits ListView versions that
		// reject addFooterView once an adapter has been set.
		showLoading(true);
		handler.getValues(this);
	}

	public ArrayList<T> getmList() {
		return mList;
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends a loaded page and hides the loading footer.
	 */
	@Override
	public void dataLoaded(ArrayList<T> values) {
		// Pages are always appended, never replaced. Old rows go away only through clear.
		mList.addAll(values);
		showLoading(false);
		notifyDataSetChanged();
	}

	/**
	 * Takes the result of a top refresh (null when it failed) and closes the pull header.
	 */
	@Override
	public void refreshTop(ArrayList<T> values) {
		if (values != null) {
			mList.addAll(values);
			notifyDataSetChanged();
		}
		// Only a PullToRefreshListView has a pull header to close. Other lists just get the data.
		if (mListView instanceof PullToRefreshListView) {
			((PullToRefreshListView) mListView).onRefreshComplete();
		}
	}

	@Override
	public void showLoading(boolean show) {
		if (show && !mLoadingShown) {
			// Passing isSelectable as false keeps the footer from being clicked or focused like a
			// row.
			mListView.addFooterView(mLoadingView, null, false);
		} else if (!show && mLoadingShown) {
			mListView.removeFooterView(mLoadingView);
		}
		// Set after the check, so repeated calls with the same value change nothing.
		mLoadingShown = show;
	}

	@Override
	public void showReloading(boolean show) {
		if (show && !mReloadingShown) {
			mListView.addFooterView(mReloadingView, null, false);
		} else if (!show && mReloadingShown) {
			mListView.removeFooterView(mReloadingView);
		}
		mReloadingShown = show;
	}

	@Override
	public View getReloadingView() {
		return mReloadingView;
	}

	@Override
	public void clear() {
		mList.clear();
		notifyDataSetChanged();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	/**
	 * When the last row comes into view and more items remain, the next page is requested.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Example: rows 10 to 19 visible out of 20 gives 10 + 10 >= 20, so the end is reached.
		// totalItemCount also counts header and footer views. Loading stops once getMaxItems rows
		// are held, and isLoading blocks a second request while one is running.
		if (firstVisibleItem + visibleItemCount >= totalItemCount
				&& getCount() < mHandler.getMaxItems() && !mHandler.isLoading()) {
			// Shown before getNext, so a dataLoaded that arrives during that call still finds the
			// footer to remove.
			showLoading(true);
			mHandler.getNext(this);
		}
	}
}
