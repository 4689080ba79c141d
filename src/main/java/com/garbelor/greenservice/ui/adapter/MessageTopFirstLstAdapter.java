/*
 * Backs a ListView of first-level message categories shown in a popup, marking entries as selected
 * by matching their type. The constructor flags entries whose type equals the current entity's,
 * binds itself as both adapter and item-click listener, and scrolls to the match. A click moves
 * the selected flag to the clicked entry, redraws the rows, hands the entry to the popup and
 * closes it. Selection lives in each entity's own isSelected field, so the flag stays on the
 * entity objects after the adapter is gone.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.model.MessageTopFirstEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.widget.MessageTopFirstPopupView;

import java.util.List;

public class MessageTopFirstLstAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener {

    private Activity mActivity;
    private List<MessageTopFirstEntity> mEntities;
    private ListView mFirstLv;
    private MessageTopFirstPopupView mListPopupView;
    /**
     * Entity the popup was opened with; when null, the constructor flags nothing and the list
     * keeps whatever flags it arrived with.
     */
    private MessageTopFirstEntity mCurrentFirstEntity;

    public MessageTopFirstLstAdapter(ListView firstLv, Activity activity,
            List<MessageTopFirstEntity> entities,
            MessageTopFirstEntity currentFirstEntity,
            MessageTopFirstPopupView listPopupView) {
        this.mActivity = activity;
        this.mEntities = entities;
        this.mFirstLv = firstLv;
        this.mCurrentFirstEntity = currentFirstEntity;
        initmEntitiesSelected();
        this.mListPopupView = listPopupView;
        mFirstLv.setAdapter(this);
        mFirstLv.setOnItemClickListener(this);
        initSelection(currentFirstEntity);
    }

    /**
     * Flags every entry whose type equals the current one and scrolls to it; with several matches
     * the scroll ends on the last. Unlike initmEntitiesSelected, it does not require the current
     * entity to be selected already.
     */
    private void initSelection(MessageTopFirstEntity currentFirstEntity) {
        if (currentFirstEntity != null)
            for (int i = 0; i < mEntities.size(); i++) {
                MessageTopFirstEntity entity = mEntities.get(i);
                if (entity.type.equals(currentFirstEntity.type)) {
                    mFirstLv.setSelection(i);
                    entity.isSelected = true;
                }
            }
    }

    private void initmEntitiesSelected() {
        // Runs before the adapter is attached, and only when the current entity is itself flagged
        // as selected.
        if (mCurrentFirstEntity != null && mCurrentFirstEntity.isSelected) {
            for (MessageTopFirstEntity entity : mEntities) {
                if (entity.type.equals(mCurrentFirstEntity.type)) {
                    entity.isSelected = true;
                }
            }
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewCache viewCache;
        // Rows are recycled: a new row gets a ViewCache in its tag, and a recycled row reuses the
        // one it carries.
        if (convertView == null) {
            convertView = View.inflate(mActivity,
                    R.layout.item_series_books_first_lst, null);
            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }
        MessageTopFirstEntity entity = (MessageTopFirstEntity) getItem(position);

        viewCache.getItemNameTv().setText(entity.name);

        if (entity.isSelected) {
            viewCache.getSelectorLyt().setBackgroundResource(
                    R.drawable.ic_first_popup_item_selected_bg);
        } else {
            // Clearing is needed because a recycled row may still show the selected background of
            // the entry it last displayed.
            viewCache.getSelectorLyt().setBackgroundDrawable(null);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        MessageTopFirstEntity currentEntity = (MessageTopFirstEntity) getItem(position);
        // The clicked entry is flagged after the clear, so it ends up selected whatever its
        // earlier state.
        clearmEntitiesSelected(currentEntity);
        currentEntity.isSelected = true;
        notifyDataSetChanged();

        renderDataLst(currentEntity);
    }

    private void clearmEntitiesSelected(MessageTopFirstEntity currentEntity) {
        for (MessageTopFirstEntity entity : mEntities) {
            // Type is compared with != here, so only entries whose type is the very same object as
            // the clicked entry's keep their flag.
            if (entity.type != currentEntity.type && entity.isSelected) {
                entity.isSelected = false;
            }
        }
    }

    private void renderDataLst(MessageTopFirstEntity currentFirstEntity) {
        if (currentFirstEntity != null) {
            // Passes the chosen category to the popup before closing it.
            mListPopupView.updateWindow(currentFirstEntity);
            mListPopupView.dismiss();
        }
    }

    class ViewCache {

        private View baseView;
        private LinearLayout selectorLyt;
        private TextView itemNameTv;

        public ViewCache(View view) {
            this.baseView = view;
        }

        public LinearLayout getSelectorLyt() {
            // Looks the view up on first use and caches it, so later binds of the same row skip
            // findViewById.
            if (selectorLyt == null) {
                selectorLyt = (LinearLayout) baseView
                        .findViewById(R.id.lyt_selector);
            }
            return selectorLyt;
        }

        public TextView getItemNameTv() {
            if (itemNameTv == null) {
                itemNameTv = (TextView) baseView
                        .findViewById(R.id.tv_item_name);
            }
            return itemNameTv;
        }
    }
}
