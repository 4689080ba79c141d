/*
 * Runs the same paging cycle as the flat adapter, but for the groups of an ExpandableListView.
 * Each loaded element becomes one group, and the group count drives both the display and the
 * getMaxItems check in onScroll. The footers are attached to the ExpandableListView directly, and
 * the two flags keep add and remove calls paired. Unlike the flat adapter, refreshTop here closes
 * no pull header. Subclasses supply the children and all row views.
 */
package com.garbelor.greenservice.ui.page;

import android.app.Activity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;

/**
 * Expandable list adapter whose groups are loaded page by page through an
 * AbstractDataLoaderHandler, with the same loading and reload footers as AbstractPageableAdapter;
 * subclasses supply the children and the row views.
 */
public abstract class AbstractPageableExpandableAdapter<T> extends BaseExpandableListAdapter
		implements AbsListView.OnScrollListener, AbstractDataLoaderHandler.DataLoadedCallback<T> {
	private ArrayList<T> mList = new ArrayList<T>();
	private ExpandableListView mListView;
	private AbstractDataLoaderHandler<T> mHandler;
	private View mLoadingView;
	private View mReloadingView;
	/**
	 * True while mReloadingView is attached, so showReloading never adds or removes it twice.
	 */
	private boolean mLoadingShown;
	private boolean mReloadingShown;

	/**
	 * Adds the loading footer and starts the first load; subclasses set the list's adapter and
	 * scroll listener afterwards.
	 */
	public AbstractPageableExpandableAdapter(ExpandableListView listView, Activity activity,
			int loadingViewResId, int reloadViewResId, AbstractDataLoaderHandler<T> handler) {
		mListView = listView;
		mHandler = handler;
		// Inflated with the list as parent for layout params. Only addFooterView attaches the
		// view.
		mLoadingView = activity.getLayoutInflater().inflate(loadingViewResId, listView, false);
		mReloadingView = activity.getLayoutInflater().inflate(reloadViewResId, listView, false);
		showLoading(true);
		handler.getValues(this);
	}

	public ArrayList<T> getmList() {
		return mList;
	}

	@Override
	public int getGroupCount() {
		return mList.size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mList.get(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// The id is the group's position, so a group's id changes if groups before it are removed.
		return groupPosition;
	}

	/**
	 * Appends a loaded page of groups and hides the loading footer.
	 */
	@Override
	public void dataLoaded(ArrayList<T> values) {
		// Groups are always appended. Earlier pages stay until clear.
		mList.addAll(values);
		showLoading(false);
		notifyDataSetChanged();
	}

	/**
	 * Appends the groups of a top refresh; null means the refresh failed.
	 */
	@Override
	public void refreshTop(ArrayList<T> values) {
		// A failed refresh leaves the current groups and the display unchanged.
		if (values != null) {
			mList.addAll(values);
			notifyDataSetChanged();
		}
	}

	@Override
	public void showLoading(boolean show) {
		if (show && !mLoadingShown) {
			// Passing isSelectable as false keeps the footer from being clicked or focused like a
			// group row.
			mListView.addFooterView(mLoadingView, null, false);
		} else if (!show && mLoadingShown) {
			mListView.removeFooterView(mLoadingView);
		}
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
	 * When the last row comes into view and more groups remain, the next page is requested.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		// Here firstVisibleItem and totalItemCount count flattened rows, including expanded
		// children and footers, while the limit counts only groups. For example, 5 groups with 20
		// expanded children can reach the list end well before getMaxItems groups are loaded.
		if (firstVisibleItem + visibleItemCount >= totalItemCount
				&& getGroupCount() < mHandler.getMaxItems() && !mHandler.isLoading()) {
			showLoading(true);
			// The loading footer goes up before the request, so a result delivered during getNext
			// can take it down again.
			mHandler.getNext(this);
		}
	}
}
