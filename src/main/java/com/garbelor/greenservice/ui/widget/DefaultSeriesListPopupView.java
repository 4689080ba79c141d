/*
 * Shows a full-width popup that lists the top-level series read from the local database, using a
 * layout picked by the type of the owning activity. A SubmitFeedBackActivityV3 owner always gets
 * the list loaded. A MessageFirstActivityV2 owner gets it only when the popup is built with
 * bShowDataLst set to true. Rows are bound by DefaultSeriesLstAdapter, and updateWindow sends the
 * selected series back to whichever of the two activity types owns the popup.
 */
package com.garbelor.greenservice.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garbelor.greenservice.MessageFirstActivityV2;
import com.garbelor.greenservice.SubmitFeedBackActivityV3;
import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.model.SerieListEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.DefaultSeriesLstAdapter;

import java.util.List;

public class DefaultSeriesListPopupView extends PopupWindow
{
    private Activity mActivity;

    private SerieListEntity.SerieEntity mCurrentFirstEntity;

    private Activity mSelf;

    private View mConvertView;

    /**
     * This defaults to false, so the three-argument constructor never loads the list for a
     * MessageFirstActivityV2 owner.
     */
    private boolean bShowDataLst = false;

    public DefaultSeriesListPopupView(Activity activity, SerieListEntity.SerieEntity currentFirstEntity, Activity self)
    {
        super(activity);

        // 初始化数据
        mActivity = activity;

        mCurrentFirstEntity = currentFirstEntity;

        mSelf = self;

        // 初始化窗口
        initWindow();
    }

    public DefaultSeriesListPopupView(Activity activity, SerieListEntity.SerieEntity currentFirstEntity, Activity self,
            boolean bShowDataLst)
    {
        super(activity);

        // 初始化数据
        mActivity = activity;

        mCurrentFirstEntity = currentFirstEntity;

        mSelf = self;

        this.bShowDataLst = bShowDataLst;

        // 初始化窗口
        initWindow();
    }

    private void initWindow()
    {
        mConvertView = getLayout();

        setContentView(mConvertView);

        setBackgroundDrawable(new BitmapDrawable());

        setOutsideTouchable(true);

        setFocusable(true);

        setWidth(MarginLayoutParams.MATCH_PARENT);

        setHeight(MarginLayoutParams.WRAP_CONTENT);

        // An owner of any other type gets no list loaded here.
        if (mSelf instanceof SubmitFeedBackActivityV3)
        {
            loadDataLst();
        }
        else if (mSelf instanceof MessageFirstActivityV2 && bShowDataLst)
        {
            loadDataLst();
        }

    }

    private View getLayout()
    {
        View layout = null;

        // For an owner of neither type, layout stays null and is returned as is. Both layouts must
        // contain lst_default_list, because loadDataLst looks it up in either one.
        if (mSelf instanceof SubmitFeedBackActivityV3)
            layout = mActivity.getLayoutInflater().inflate(R.layout.popup_default_series_list, null);
        else if (mSelf instanceof MessageFirstActivityV2)
            layout = mActivity.getLayoutInflater().inflate(R.layout.popup_message_top_list, null);

        return layout;
    }

    private void loadDataLst()
    {
        final ListView firstLv = (ListView) mConvertView.findViewById(R.id.lst_default_list);

        // The database query runs synchronously on the calling thread, during construction.
        DbController dbController = new DbController(mActivity);

        List<SerieEntity> entities = dbController.getSerieEntityLst();

        renderDataLst(firstLv, entities);
    }

    private void renderDataLst(ListView firstLv, List<SerieEntity> entities)
    {
        // A null or empty list leaves the list view without an adapter.
        if (null != entities && entities.size() != 0)
        {

            new DefaultSeriesLstAdapter(firstLv, mActivity, entities, mCurrentFirstEntity, this);
        }
    }

    /**
     * A SubmitFeedBackActivityV3 owner gets one call. A MessageFirstActivityV2 owner gets
     * updateSecondEntity and then updateSecondBtn with the same series. Any other owner is left
     * unchanged.
     */
    public void updateWindow(SerieEntity currentFirstEntity)
    {
        if (mSelf instanceof SubmitFeedBackActivityV3)
            ((SubmitFeedBackActivityV3) mSelf).updateSeriesBtn(currentFirstEntity);
        else if (mSelf instanceof MessageFirstActivityV2)
        {
            ((MessageFirstActivityV2) mSelf).updateSecondEntity(currentFirstEntity);

            ((MessageFirstActivityV2) mSelf).updateSecondBtn(currentFirstEntity);
        }

    }

}
