/*
 * Shows the feedback screen's chosen photos in a grid, where a PhotoEntity with an empty path
 * serves as the add-picture slot. Rows with a path show the decoded bitmap and a delete button;
 * the empty slot shows the add button. Tapping a cell's image stores its position in
 * SubmitFeedBackActivityV3.mPosition and launches an image picker with request code 1, while
 * delete removes or blanks a photo and then makes sure an empty slot exists. The list passed in is
 * changed directly, so the activity and the adapter share it.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garbelor.greenservice.SubmitFeedBackActivityV3;
import com.garbelor.greenservice.model.PhotoEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.widget.GridViewIsChildOfScrollView;
import com.garbelor.greenservice.utils.DecodeBitmapUtil;

import java.util.List;

/**
 * Picture list adapter for SubmitFeedBackActivityV3
 */
public class SinglePicListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private GridViewIsChildOfScrollView mGridView;
    private Activity mActivity;
    private View mConvertView;
    private List<PhotoEntity> mEntities;
    private SubmitFeedBackActivityV3 mSelf;

    public SinglePicListAdapter(GridViewIsChildOfScrollView lstView, Activity activity,
            View convertView, List<PhotoEntity> mEntities, SubmitFeedBackActivityV3 self) {
        this.mGridView = lstView;
        this.mActivity = activity;
        this.mConvertView = convertView;
        this.mEntities = mEntities;
        this.mSelf = self;
        initPhotoList();
        // init list view
        initListView();
    }

    /**
     * An empty list gets one placeholder, so the grid first shows just the add button.
     */
    private void initPhotoList() {
        if (mEntities == null || mEntities.size() == 0) {
            PhotoEntity entity = new PhotoEntity();
            mEntities.add(entity);
        }
    }

    private void initListView() {
        mGridView.setAdapter(this);
        mGridView.setOnItemClickListener(this);
    }

    @Override
    public int getCount() {
        return this.mEntities.size();
    }

    @Override
    public Object getItem(int position) {
        return this.mEntities.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final PhotoEntity entity = (PhotoEntity) getItem(position);
        ViewCache viewCache;
        if (convertView == null) {
            convertView = View.inflate(mActivity, R.layout.item_single_pic_lst, null);
            viewCache = new ViewCache(convertView);
            convertView.setTag(viewCache);
        } else {
            viewCache = (ViewCache) convertView.getTag();
        }
        // An empty path marks the placeholder; every path must be non-null since equals is called
        // on it, and the bitmap is decoded on the UI thread at each bind.
        if (!entity.path.equals("")) {
            DecodeBitmapUtil decodeBitmap = new DecodeBitmapUtil();
            viewCache.getAddIv().setImageBitmap(decodeBitmap.decodeBitmap(entity.path));
            viewCache.getDeleteIv().setVisibility(View.VISIBLE);
        } else if (entity.path.equals("")) {
            viewCache.getAddIv().setImageResource(R.drawable.add_pic_btn_u);
            viewCache.getDeleteIv().setVisibility(View.GONE);
        }
        // Listeners are set again at each bind, replacing those of a recycled view, so they
        // capture this cell's entity and position.
        viewCache.getAddIv().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                add(entity, position);
            }
        });
        viewCache.getDeleteIv().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                delete(entity, position);

            }
        });
        return convertView;
    }

    /**
     * Placeholders cannot be deleted. For example, with [A, B], deleting A at 0 removes it and
     * leaves [B]; no empty path remains, so a placeholder is appended, giving [B, empty]. With [A]
     * alone, A's path is blanked instead, so A becomes the placeholder.
     */
    private void delete(final PhotoEntity entity, int position) {
        if (!entity.path.equals("")) {
            if (position != 0) {
                this.mEntities.remove(position);
            } else if (position == 0 && mEntities.size() == 1) {
                entity.path = "";
                this.mEntities.set(0, entity);
            } else if (position == 0 && mEntities.size() > 0) {
                this.mEntities.remove(position);
            }
            // Appends a new placeholder only when no entry has an empty path, so the grid keeps an
            // add slot.
            boolean bCanAdd = true;
            for (PhotoEntity photoEntity : mEntities) {
                if (photoEntity.path.equals("")) {
                    bCanAdd = false;
                }
            }
            if (bCanAdd) {
                PhotoEntity emptyEntity = new PhotoEntity();
                this.mEntities.add(emptyEntity);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * The tapped slot index is stored on the activity before the picker starts; a failure to start
     * it is only logged.
     */
    private void add(final PhotoEntity entity, int position) {
        mSelf.mPosition = position;
        try {
            Intent intent = getPhotoPickIntent();
            mActivity.startActivityForResult(intent, 1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**选图片*/
    public static Intent getPhotoPickIntent() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        return intent;
    }

    /**
     * Left empty; taps are handled by the click listeners that getView sets on each cell's image
     * views.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Looks up the add and delete image views on first use and keeps them for later binds.
     */
    class ViewCache {
        private View baseView;
        private ImageView addIv;
        private ImageView deleteIv;

        public ViewCache(View convertView) {
            this.baseView = convertView;
        }

        public ImageView getAddIv() {
            if (addIv == null) {
                addIv = (ImageView) baseView.findViewById(R.id.iv_add);
            }
            return addIv;
        }

        public ImageView getDeleteIv() {
            if (deleteIv == null) {
                deleteIv = (ImageView) baseView.findViewById(R.id.iv_delete);
            }
            return deleteIv;
        }

    }

}
