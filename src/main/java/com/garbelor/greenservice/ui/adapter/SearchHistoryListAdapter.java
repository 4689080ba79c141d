/*
 * Lists search history keywords in a ListView and wires the activity's clear-history control. The
 * constructor binds the adapter to the given list and hooks a clear button found in the activity
 * layout, so that layout must already hold lyt_clear_search_history and lyt_search_history. What
 * clearing does depends on type: 0 deletes each keyword through DbKeywordController, and 1 stores
 * an empty string with VideoSearchStoreUtil. In every case the shown list is then emptied and the
 * history section hidden.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.ctr.DbKeywordController;
import com.garbelor.greenservice.model.KeywordListEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.service.HctApplication;
import com.garbelor.greenservice.utils.VideoSearchStoreUtil;

import java.util.List;

public class SearchHistoryListAdapter extends BaseAdapter {
    private Activity mActivity;
    private ListView mListView;
    /**
     * Each adapter instance keeps its own list, which its clear handler also uses.
     */
    private List<KeywordListEntity.KeywordEntity> mEntities;
    /**
     * Chooses how clear removes the stored history: 0 for the keyword database, 1 for
     * VideoSearchStoreUtil; any other value only empties the on-screen list.
     */
    private int type;

    public SearchHistoryListAdapter(Activity activity, ListView listView,List<KeywordListEntity.KeywordEntity> entities,int type) {
        mActivity = activity;
        mListView = listView;
        // The caller's list is kept by reference, so clearing it in the click handler empties the
        // caller's list as well.
        mEntities = entities;
        mListView.setDivider(activity.getResources().getDrawable(R.drawable.ic_driver));
        mListView.setAdapter(this);
        this.type =type;
        initClearHistoryBtn();
    }

    private void initClearHistoryBtn() {
        // Both views come from the activity layout, not from list rows; clearHistoryView must
        // exist, or setOnClickListener throws NullPointerException.
        View clearHistoryView = mActivity.findViewById(R.id.lyt_clear_search_history);
        final View historyView = mActivity.findViewById(R.id.lyt_search_history);
        clearHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (type){
                    case 0:
                        HctApplication application = ((HctApplication) mActivity.getApplication());
                        DbKeywordController dbKeywordController = new DbKeywordController(application.getDbKeywordAdapter());
                        // Deletes keywords one at a time from the list as it is at click time,
                        // before it is cleared below.
                        for (KeywordListEntity.KeywordEntity keywordEntity:mEntities){
                            dbKeywordController.delete(keywordEntity);
                        }
                        break;
                    case 1:
                        VideoSearchStoreUtil.save(mActivity,"");
                        break;
                }
                // Runs after the switch for every type, leaving zero rows and hiding the whole
                // history section.
                mEntities.clear();
                notifyDataSetChanged();
                historyView.setVisibility(View.GONE);
            }
        });
    }

    class ViewCache {
        private View baseView;
        private TextView keywordTv;

        public ViewCache(View baseView) {
            this.baseView = baseView;
        }

        public TextView getKeywordTv() {
            if (keywordTv == null) {
                keywordTv = (TextView) baseView.findViewById(R.id.tv_search_keyword);
            }
            return keywordTv;
        }

    }

    @Override
    public int getCount() {
        return mEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return mEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Rows have no stable ids, so the position serves as the id.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        KeywordListEntity.KeywordEntity entity = (KeywordListEntity.KeywordEntity) getItem(position);
        ViewCache viewCache;
        // Inflates a row and its ViewCache only when no recycled view is given.
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_search_history_lst, null);
            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }
        viewCache.getKeywordTv().setText(entity.keyword);

        return convertView;
    }
}
