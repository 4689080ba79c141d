/*
 * Drives the first-level series list in a popup: it shows each series name, highlights the
 * selected one and hands a choice to SeriesListPopupView. The selection is stored in the
 * isSelected flag of the SerieEntity objects themselves, so it survives rebinding. The constructor
 * restores the previous choice from currentFirstEntity, attaches itself to the list, then scrolls
 * to and flags the matching row. A click clears the other flags, flags the clicked series,
 * redraws, and passes the series to the popup's updateWindow before dismissing the popup.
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

import com.garbelor.greenservice.model.SerieListEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.widget.SeriesListPopupView;

import java.util.List;

public class SeriesLstAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private Activity mActivity;
    private List<SerieListEntity.SerieEntity> mEntities;
    private ListView mFirstLv;
    private SeriesListPopupView mListPopupView;
    private SerieListEntity.SerieEntity mCurrentFirstEntity;
    private SerieListEntity.ChildSerieEntity mCurrentSecondEntity;

    public SeriesLstAdapter(ListView firstLv, Activity activity, List<SerieListEntity.SerieEntity> list,
            SerieListEntity.SerieEntity currentFirstEntity, SerieListEntity.ChildSerieEntity currentSecondEntity,
            SeriesListPopupView listPopupView) {
        this.mActivity = activity;
        this.mEntities = list;
        this.mFirstLv = firstLv;
        this.mCurrentFirstEntity = currentFirstEntity;
        // Runs before the list is wired and copies a selection only when the current entity is
        // itself flagged selected; initSelection below flags the match whether or not that flag is
        // set.
        initmEntitiesSelected();
        this.mCurrentSecondEntity = currentSecondEntity;
        this.mListPopupView = listPopupView;
        initListView();
        // Called after initListView, so the list already has this adapter when setSelection
        // scrolls it.
        initSelection(currentFirstEntity);
    }

    /**
     * For each entry whose id equals the current one, scrolls the list there and flags it; a null
     * current entity selects nothing, and each entry's id must be non-null since equals is called
     * on it.
     */
    private void initSelection(SerieListEntity.SerieEntity currentFirstEntity) {
        if (currentFirstEntity != null) {
            for (int i = 0; i < mEntities.size(); i++) {
                SerieListEntity.SerieEntity se = mEntities.get(i);
                if (se.id.equals(currentFirstEntity.id)) {
                    mFirstLv.setSelection(i);
                    se.isSelected = true;
                }
            }
        }
    }

    private void initmEntitiesSelected() {
        if (mCurrentFirstEntity != null && mCurrentFirstEntity.isSelected) {
            for (SerieListEntity.SerieEntity serieEntity : mEntities) {
                if (serieEntity.id.equals(mCurrentFirstEntity.id)) {
                    serieEntity.isSelected = true;
                }
            }
        }
    }

    private void initListView() {
        mFirstLv.setAdapter(this);
        mFirstLv.setOnItemClickListener(this);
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewCache viewCache;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_series_books_first_lst, null);
            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }
        SerieListEntity.SerieEntity entity = (SerieListEntity.SerieEntity) getItem(position);
        viewCache.getItemNameTv().setText(entity.name);
        // Selected rows get the highlight drawable; other rows have their background cleared, so a
        // recycled row does not keep an earlier highlight.
        if (entity.isSelected) {
            viewCache.getSelectorLyt().setBackgroundResource(
                    R.drawable.ic_first_popup_item_selected_bg);
        } else {
            viewCache.getSelectorLyt().setBackgroundDrawable(null);
        }
        return convertView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long viewId) {
        // The flag is set on the shared entity, so later binds and the popup see the same
        // selection.
        SerieListEntity.SerieEntity currentEntity = (SerieListEntity.SerieEntity) getItem(position);
        clearmEntitiesSelected(currentEntity);
        currentEntity.isSelected = true;

        notifyDataSetChanged();// 更新选定状态

        renderDataLst(currentEntity);
    }

    /**
     * Unflags each entry whose id is not the same reference as the clicked entry's id, judged with
     * !=, before onItemClick flags the clicked one.
     */
    private void clearmEntitiesSelected(SerieListEntity.SerieEntity currentEntity) {
        for (SerieListEntity.SerieEntity entity : mEntities) {

            if (entity.id != currentEntity.id) {
                if (entity.isSelected) {
                    entity.isSelected = false;
                }
            }
        }
    }

    /**
     * A null entity is ignored; otherwise the popup is first given the chosen series and then
     * closed.
     */
    private void renderDataLst(SerieListEntity.SerieEntity currentFirstEntity) {
        // 渲染第二级列表数据
        if (currentFirstEntity != null) {
            mListPopupView.updateWindow(currentFirstEntity);
            mListPopupView.dismiss();
        }
    }

    /**
     * Looks up the row's name text and highlight layout on first use and keeps them for later
     * binds.
     */
    class ViewCache {
        private View baseView;
        private TextView itemNameTv;
        private LinearLayout selectorLyt;

        public ViewCache(View baseView) {
            this.baseView = baseView;
        }

        public LinearLayout getSelectorLyt() {
            if (selectorLyt == null) {
                selectorLyt = (LinearLayout) baseView.findViewById(R.id.lyt_selector);
            }
            return selectorLyt;
        }

        public TextView getItemNameTv() {
            if (itemNameTv == null) {
                itemNameTv = (TextView) baseView.findViewById(R.id.tv_item_name);
            }
            return itemNameTv;
        }

    }

}
