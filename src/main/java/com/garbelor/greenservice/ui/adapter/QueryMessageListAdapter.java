/*
 * Binds message entities from a pageable source to a pull-to-refresh list and reacts to taps and
 * pull gestures. The constructor passes the list, loader layouts and data handler to
 * AbstractPageableAdapter, then registers itself as the list's adapter and as its item click,
 * scroll and refresh listener. A tap marks the message read on a background thread and writes it
 * through DBMessageManager. Back on the UI thread it updates the row, broadcasts FRESH_MSG_DATA so
 * RecentMessageListAdapter can sync its copy, and opens MessageDetailActivity. Pulling down asks
 * the QueryMessageListHandler to reload from the top.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garbelor.greenservice.MessageDetailActivity;
import com.garbelor.greenservice.db.DBMessageManager;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.MessagesListEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.handler.QueryMessageListHandler;
import com.garbelor.greenservice.ui.page.AbstractDataLoaderHandler;
import com.garbelor.greenservice.ui.page.AbstractPageableAdapter;
import com.garbelor.greenservice.ui.widget.PullToRefreshListView;

/**
 * Pageable message list adapter with pull-to-refresh
 * 
 */
public class QueryMessageListAdapter extends AbstractPageableAdapter<BaseEntity> implements
        AdapterView.OnItemClickListener, PullToRefreshListView.OnRefreshListener {
    private Activity mActivity;
    private PullToRefreshListView mListView;
    private View mConvertView;
    private QueryMessageListHandler mHandler;

    public QueryMessageListAdapter(PullToRefreshListView lstView, Activity activity,
            View convertView, int loadingViewResourceId, int reLoadViewResourceId,
            AbstractDataLoaderHandler<BaseEntity> mHandler) {
        super(lstView, activity, loadingViewResourceId, reLoadViewResourceId, mHandler);
        this.mListView = lstView;
        this.mActivity = activity;
        this.mConvertView = convertView;
        // The handler passed in must be a QueryMessageListHandler, or this cast throws
        // ClassCastException; onRefresh depends on its refreshTop.
        this.mHandler = (QueryMessageListHandler) mHandler;
        // init list view
        initListView();
    }

    /**
     * Runs at the end of the constructor, after every field is set, so the list only calls back
     * into a fully built adapter; scroll callbacks go to the scroll listener inherited from
     * AbstractPageableAdapter.
     */
    private void initListView() {
        mListView.setAdapter(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        mListView.setOnRefreshListener(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item the handler supplies must be a MessagesEntity, or this cast throws.
        final MessagesListEntity.MessagesEntity entity = (MessagesListEntity.MessagesEntity) getItem(position);
        ViewCache viewCache;
        // A null convertView means there is no recycled row, so one is inflated and given a
        // ViewCache tag; a recycled row reuses its cache, so each child lookup runs once per view.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_recent_message_lst, null);
            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }
        viewCache.getDateTv().setText(entity.date);
        viewCache.getMsgTitleTv().setText(entity.msgTitle);
        // A read status of 0 leaves the checkbox unchecked; any other value, such as the 1 set on
        // tap, checks it.
        if (entity.readStatus == 0) {
            viewCache.getReadedStatusCb().setChecked(false);
        } else {
            viewCache.getReadedStatusCb().setChecked(true);
        }

        return convertView;
    }

    /**
     * Keeps a row's root view and looks up each child on first access, holding the reference for
     * later binds.
     */
    class ViewCache {
        private View baseView;
        private TextView date;
        private TextView msgTitle;
        private CheckBox readedStatusCb;

        public ViewCache(View view) {
            this.baseView = view;
        }

        public TextView getDateTv() {
            if (date == null) {
                date = (TextView) baseView.findViewById(R.id.tv_date);
            }
            return date;
        }

        public TextView getMsgTitleTv() {
            if (msgTitle == null) {
                msgTitle = (TextView) baseView.findViewById(R.id.tv_msg_title);
            }
            return msgTitle;
        }

        public CheckBox getReadedStatusCb() {
            if (readedStatusCb == null) {
                readedStatusCb = (CheckBox) baseView.findViewById(R.id.cb_message_readed_status);
            }
            return readedStatusCb;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, final long id) {
        // Click positions from the pull-to-refresh list run one ahead of adapter indices, so
        // position 1 reads item 0.
        final MessagesListEntity.MessagesEntity entity = (MessagesListEntity.MessagesEntity) getItem(position - 1);// 去除多余的一条数据
        // Runs the database write on a new thread, off the UI thread; overriding run replaces
        // HandlerThread's looper loop, so the thread ends after one pass.
        new HandlerThread("update_status") {
            @Override
            public void run() {
                try {
                    // Already-read messages are not written again; the flag is set on the list's
                    // own entity before updateMsg, so the stored row gets the new status.
                    if (entity.readStatus != 1) {
                        entity.readStatus = 1;
                        DBMessageManager dbMessageManager = new DBMessageManager(mActivity);
                        dbMessageManager.updateMsg(entity);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Adapter changes, the broadcast and the activity start have to run on the UI
                // thread.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        getmList().set(position - 1, entity);
                        // 去除多余的一条数据
                        notifyDataSetChanged();
                        Intent intentB = new Intent();
                        intentB.setAction(RecentMessageListAdapter.FRESH_MSG_DATA);
                        // Limiting the broadcast to this app's package keeps other apps from
                        // receiving the message entity.
                        intentB.setPackage(mActivity.getPackageName());
                        // Sent as a Serializable extra under the key msg, which is the key
                        // FreshDataReceiver in RecentMessageListAdapter reads.
                        intentB.putExtra("msg", entity);
                        mActivity.sendBroadcast(intentB);
                        Intent intent = new Intent();
                        intent.setClass(mActivity, MessageDetailActivity.class);
                        intent.putExtra("MessagesEntity", entity);
                        mActivity.startActivity(intent);
                    }
                });
            };
        }.start();
    }

    @Override
    public void onRefresh() {
        // Passes the current time to the handler as the point to refresh from.
        mHandler.refreshTop(System.currentTimeMillis());
    }

}
