/*
 * Shows recent messages in a plain ListView backed by the pageable base adapter and keeps their
 * read flags in step with other screens. Construction wires the adapter and its click and scroll
 * listeners and registers a FreshDataReceiver for FRESH_MSG_DATA on the activity; the owner has to
 * call unRegisterBroadCast to undo that registration. A tap marks the message read on a worker
 * thread through DBMessageManager, then updates the row and opens MessageDetailActivity on the UI
 * thread. Incoming broadcasts, such as the one QueryMessageListAdapter sends, copy the read status
 * onto entries with the same id.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.HandlerThread;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.MessageDetailActivity;
import com.garbelor.greenservice.db.DBMessageManager;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.MessagesListEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.handler.RecentMessageListHandler;
import com.garbelor.greenservice.ui.page.AbstractDataLoaderHandler;
import com.garbelor.greenservice.ui.page.AbstractPageableAdapter;

public class RecentMessageListAdapter extends AbstractPageableAdapter<BaseEntity> implements
        AdapterView.OnItemClickListener {
    /**
     * Action shared by QueryMessageListAdapter, which sends it, and FreshDataReceiver here, which
     * listens for it.
     */
    public static final String FRESH_MSG_DATA = "com.garbelor.greenservice.fresh_msg_data";
    private Activity mActivity;
    private ListView mListView;
    private View mConvertView;
    private RecentMessageListHandler mHandler;
    private FreshDataReceiver mDataReceiver;

    public RecentMessageListAdapter(ListView lstView, Activity activity, View convertView,
            int loadingViewResourceId, int reLoadViewResourceId,
            AbstractDataLoaderHandler<BaseEntity> mHandler) {
        super(lstView, activity, loadingViewResourceId, reLoadViewResourceId, mHandler);
        this.mListView = lstView;
        this.mActivity = activity;
        this.mConvertView = convertView;
        // The handler passed in must be a RecentMessageListHandler, or this cast throws
        // ClassCastException.
        this.mHandler = (RecentMessageListHandler) mHandler;
        // init list view
        initListView();
    }

    /**
     * The receiver stays registered on the activity until unRegisterBroadCast runs, which has to
     * happen before the activity is destroyed.
     */
    private void initListView() {
        mListView.setAdapter(this);
        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(this);
        // Rows are separated by the ic_driver drawable, the same divider SearchHistoryListAdapter
        // uses.
        mListView.setDivider(mActivity.getResources().getDrawable(R.drawable.ic_driver));
        mDataReceiver = new FreshDataReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(FRESH_MSG_DATA);
        mActivity.registerReceiver(mDataReceiver, filter);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every item the handler supplies must be a MessagesEntity, or this cast throws.
        final MessagesListEntity.MessagesEntity entity = (MessagesListEntity.MessagesEntity) getItem(position);
        ViewCache viewCache;
        // Inflates and tags a new row only when no recycled view is offered; otherwise the row's
        // ViewCache is reused.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_recent_message_lst, null);
            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }
        viewCache.getDateTv().setText(entity.date);
        viewCache.getMsgTitleTv().setText(entity.msgTitle);
        // A status of 0 leaves the box unchecked; any other value checks it.
        if (entity.readStatus == 0) {
            viewCache.getReadedStatusCb().setChecked(false);
        } else {
            viewCache.getReadedStatusCb().setChecked(true);
        }

        return convertView;
    }

    /**
     * Matches the registerReceiver call in initListView; a second call throws
     * IllegalArgumentException because the receiver is no longer registered.
     */
    public void unRegisterBroadCast() {
        mActivity.unregisterReceiver(mDataReceiver);
    }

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
        // Positions in this plain ListView equal adapter indices, so no offset is applied.
        final MessagesListEntity.MessagesEntity entity = (MessagesListEntity.MessagesEntity) getItem(position);
        new HandlerThread("update_status") {
            @Override
            public void run() {
                // Only unread messages are written; the entity in the list is changed in place
                // before updateMsg.
                if (entity.readStatus != 1) {
                    entity.readStatus = 1;
                    DBMessageManager dbMessageManager = new DBMessageManager(mActivity);
                    dbMessageManager.updateMsg(entity);
                }
                // The row refresh and activity launch wait until the write has finished, then run
                // on the UI thread.
                mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Sets the same object back at its index; notifyDataSetChanged is what
                        // redraws the checkbox.
                        getmList().set(position, entity);
                        notifyDataSetChanged();
                        Intent intent = new Intent();
                        intent.setClass(mActivity, MessageDetailActivity.class);
                        intent.putExtra("MessagesEntity", entity);
                        mActivity.startActivity(intent);
                    }
                });
            };
        }.start();
    }

    /**
     * Copies the read status from a broadcast entity onto list entries with an equal id; for
     * example, an entity with id X and readStatus 1 sets readStatus 1 on each entry whose id
     * equals X and leaves the others unchanged.
     */
    class FreshDataReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both the intent and the msg extra are checked, so a broadcast without an entity
            // changes nothing.
            if (intent != null && intent.getSerializableExtra("msg") != null) {
                MessagesListEntity.MessagesEntity entity = (MessagesListEntity.MessagesEntity) intent.getSerializableExtra("msg");
                if (entity != null) {
                    for (int i = 0; i < getmList().size(); i++) {
                        MessagesListEntity.MessagesEntity msgEn = (MessagesListEntity.MessagesEntity) getmList().get(i);
                        // An incoming null id matches no entry; entries keep their own objects and
                        // only readStatus is copied.
                        if (entity.id != null && entity.id.equals(msgEn.id)) {
                            msgEn.readStatus = entity.readStatus;
                            getmList().set(i, msgEn);
                        }
                    }
                    // Redraws once after the whole scan, even if no entry matched.
                    notifyDataSetChanged();
                }

            }
        }
    }
}
