/*
 * Declares a paged-loading contract. A loader fetches values and reports them through
 * DataLoadedCallback, which accepts loaded lists, top-refresh lists, loading and reloading state,
 * clearing, and a reload view. Paging starts at FIRST_PAGENO, which is 1. The four REQUEST_ codes
 * tell a first request apart from a later one.
 */
package com.garbelor.greenservice.ui.page;

import android.view.View;

import java.util.ArrayList;

public interface AbstractDataLoaderHandler<T>
{
    public void getNext(DataLoadedCallback<T> callback);

    public void getValues(DataLoadedCallback<T> callback);

    public boolean isLoading();

    public static final int FIRST_PAGENO = 1;

    /**
     * Codes 1 and 2 mark success and codes 3 and 4 mark failure; within each pair, the lower code
     * is the first request.
     */
    public static final int REQUEST_FIRST_SUCCESS = 1;

    public static final int REQUEST_SUCCESS = 2;

    public static final int REQUEST_FIRST_FAILED = 3;

    public static final int REQUEST_FAILED = 4;

    /**
     * Interface for receiving update information
     * 
     */
    public interface DataLoadedCallback<T>
    {
        public void dataLoaded(ArrayList<T> values);

        public void refreshTop(ArrayList<T> values);

        public void showLoading(boolean success);

        public void clear();

        public void showReloading(boolean success);

        public View getReloadingView();
    }

    public int getMaxItems();
}
