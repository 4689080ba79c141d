/*
 * Backs a ListView of message date ranges shown in a popup, reusing the first-level list row
 * layout and marking entries as selected by matching dateFrom. On construction it flags entries
 * whose dateFrom equals the current entity's, registers itself as adapter and click listener, and
 * scrolls to the match. Clicking an entry moves the selected flag to it, redraws the list, sends
 * the entry to the popup and closes it. The selection state is each entity's isSelected field, so
 * it stays on the entity objects after the adapter is gone.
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

import com.garbelor.greenservice.model.MessageTopThirdEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.widget.MessageTopThirdPopupView;

import java.util.List;

public class MessageTopThirdLstAdapter extends BaseAdapter implements
        AdapterView.OnItemClickListener {

    private Activity mActivity;
    private List<MessageTopThirdEntity> mEntities;
    private ListView mFirstLv;
    private MessageTopThirdPopupView mListPopupView;
    /**
     * Entity the popup was opened with; when null, the constructor flags nothing and existing
     * flags in the list remain.
     */
    private MessageTopThirdEntity mCurrentFirstEntity;

    public MessageTopThirdLstAdapter(ListView firstLv, Activity activity,
            List<MessageTopThirdEntity> entities,
            MessageTopThirdEntity currentFirstEntity,
            MessageTopThirdPopupView listPopupView) {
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
     * Flags every entry whose dateFrom equals the current one and scrolls there; if several match,
     * the last match decides the scroll. It does not require the current entity to be selected,
     * unlike initmEntitiesSelected.
     */
    private void initSelection(MessageTopThirdEntity currentFirstEntity) {
        if (currentFirstEntity != null)
            for (int i = 0; i < mEntities.size(); i++) {
                MessageTopThirdEntity entity = mEntities.get(i);
                if (entity.dateFrom.equals(currentFirstEntity.dateFrom)) {
                    mFirstLv.setSelection(i);
                    entity.isSelected = true;
                }
            }
    }

    private void initmEntitiesSelected() {
        // Runs before the adapter is attached, and only if the current entity is itself marked
        // selected.
        if (mCurrentFirstEntity != null && mCurrentFirstEntity.isSelected) {
            for (MessageTopThirdEntity entity : mEntities) {
                if (entity.dateFrom.equals(mCurrentFirstEntity.dateFrom)) {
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
        // Rows are recycled: a fresh row stores a new ViewCache as its tag, and a reused row
        // fetches it back.
        if (convertView == null) {
            convertView = View.inflate(mActivity,
                    R.layout.item_series_books_first_lst, null);
            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }
        MessageTopThirdEntity entity = (MessageTopThirdEntity) getItem(position);

        viewCache.getItemNameTv().setText(entity.name);

        if (entity.isSelected) {
            viewCache.getSelectorLyt().setBackgroundResource(
                    R.drawable.ic_first_popup_item_selected_bg);
        } else {
            // Clearing matters because a reused row may still carry the selected background from
            // the entry it showed before.
            viewCache.getSelectorLyt().setBackgroundDrawable(null);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        MessageTopThirdEntity currentEntity = (MessageTopThirdEntity) getItem(position);
        // Flagging after the clear means the clicked entry is selected regardless of its previous
        // state.
        clearmEntitiesSelected(currentEntity);
        currentEntity.isSelected = true;
        notifyDataSetChanged();

        renderDataLst(currentEntity);
    }

    private void clearmEntitiesSelected(MessageTopThirdEntity currentEntity) {
        for (MessageTopThirdEntity entity : mEntities) {
            // dateFrom is compared with != here, so only entries whose dateFrom is the same object
            // as the clicked entry's keep their flag.
            if (entity.dateFrom != currentEntity.dateFrom && entity.isSelected) {
                entity.isSelected = false;
            }
        }
    }

    private void renderDataLst(MessageTopThirdEntity currentFirstEntity) {
        if (currentFirstEntity != null) {
            // Hands the chosen range to the popup before closing it.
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
            // Finds the view on first access and keeps it, so rebinding the same row skips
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
