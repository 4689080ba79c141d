/*
 * Shows a full-width popup with three fixed choices for MessageFirstActivityV2, each pairing a
 * resource string with a dateFrom start date. getDateFrom computes these dates from the current
 * clock when the popup is built. The entries are built before the window so that window setup can
 * render them through MessageTopThirdLstAdapter. updateWindow hands the chosen entry to the
 * activity's third-entity and third-button updates.
 */
package com.garbelor.greenservice.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garbelor.greenservice.MessageFirstActivityV2;
import com.garbelor.greenservice.model.MessageTopThirdEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.MessageTopThirdLstAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageTopThirdPopupView extends PopupWindow
{

    private Activity mActivity;

    private MessageTopThirdEntity mCurrentFirstEntity;

    private MessageFirstActivityV2 mSelf;

    private View mConvertView;

    /**
     * This is filled once in the constructor with three entries, whose dates stay fixed for the
     * life of the popup.
     */
    private ArrayList<MessageTopThirdEntity> mEntities = new ArrayList<MessageTopThirdEntity>();

    public MessageTopThirdPopupView(Activity activity, MessageTopThirdEntity currentFirstEntity,
            MessageFirstActivityV2 self)
    {
        super(activity);

        mActivity = activity;

        mCurrentFirstEntity = currentFirstEntity;

        mSelf = self;

        // This must run before initWindow, because window setup renders mEntities and skips an
        // empty list.
        initDataLst();

        initWindow();

    }

    /**
     * Works in whole seconds: dividing by 1000 drops the milliseconds, the offset is subtracted,
     * and the result is scaled back to milliseconds. For types 0 the offset is 30*24*60*60*3 =
     * 7,776,000 s, which is 90 days. For types 1 it is 365*24*60*60 = 31,536,000 s, which is 365
     * days with leap days ignored. Both products fit in an int. Any other value returns the empty
     * string.
     */
    @SuppressLint("SimpleDateFormat")
    private String getDateFrom(int types)
    {
        long lTime;

        Date date = new Date();

        // Dates are formatted as yyyy-MM-dd in the default time zone and locale; the SuppressLint
        // annotation covers the lint warning about the missing explicit locale.
        SimpleDateFormat df0 = new SimpleDateFormat("yyyy-MM-dd");

        String dateFrom = "";

        if (types == 0)
        {
            // 三个月
            lTime = (date.getTime() / 1000) - 30 * 24 * 60 * 60 * 3;

            date.setTime(lTime * 1000);

            dateFrom = df0.format(date);
        }
        else if (types == 1)
        {
            // 一年
            lTime = (date.getTime() / 1000) - 365 * 24 * 60 * 60;

            date.setTime(lTime * 1000);

            dateFrom = df0.format(date);
        }

        return dateFrom;
    }

    private void initDataLst()
    {
        MessageTopThirdEntity entity = new MessageTopThirdEntity();

        entity.name = mActivity.getString(R.string.message_top_third_01_hint);

        // The date is computed once here, so a popup that stays alive past midnight keeps the
        // earlier start day.
        entity.dateFrom = getDateFrom(0);

        mEntities.add(entity);

        entity = new MessageTopThirdEntity();

        entity.name = mActivity.getString(R.string.message_top_third_02_hint);

        entity.dateFrom = getDateFrom(1);

        mEntities.add(entity);

        entity = new MessageTopThirdEntity();

        entity.name = mActivity.getString(R.string.message_top_third_03_hint);

        // The value 2 matches neither branch in getDateFrom, so this entry's dateFrom is the empty
        // string.
        entity.dateFrom = getDateFrom(2);

        mEntities.add(entity);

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

        loadDataLst();
    }

    private View getLayout()
    {
        View layout = mActivity.getLayoutInflater().inflate(R.layout.popup_message_top_list, null);

        return layout;
    }

    private void loadDataLst()
    {
        ListView firstLv = (ListView) mConvertView.findViewById(R.id.lst_default_list);

        renderDataLst(firstLv, mEntities);
    }

    private void renderDataLst(ListView firstLv, List<MessageTopThirdEntity> entities)
    {
        if (null != entities && entities.size() != 0)
        {

            // The adapter receives the current entry and this popup, and is not kept here.
            new MessageTopThirdLstAdapter(firstLv, mActivity, entities, mCurrentFirstEntity, this);
        }
    }

    /**
     * Updates the activity's third entity first and then its button; it does not dismiss the
     * popup.
     */
    public void updateWindow(MessageTopThirdEntity currentThirdEntity)
    {

        mSelf.updateThirdEntity(currentThirdEntity);

        mSelf.updateThirdBtn(currentThirdEntity);

    }

}
