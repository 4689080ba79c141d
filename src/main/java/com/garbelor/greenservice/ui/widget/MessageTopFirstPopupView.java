/*
 * Shows a full-width popup with a fixed menu of three entries, built from string resources with
 * the type codes "1", "2" and "3" and no outside data source. The constructor builds the entries
 * before it configures the window, because window setup renders them straight into the list
 * through MessageTopFirstLstAdapter. updateWindow hands the chosen entry to
 * MessageFirstActivityV2.
 */
package com.garbelor.greenservice.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garbelor.greenservice.MessageFirstActivityV2;
import com.garbelor.greenservice.model.MessageTopFirstEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.MessageTopFirstLstAdapter;

import java.util.ArrayList;
import java.util.List;

public class MessageTopFirstPopupView extends PopupWindow
{

    private Activity mActivity;

    private MessageTopFirstEntity mCurrentFirstEntity;

    private MessageFirstActivityV2 mSelf;

    private View mConvertView;

    /**
     * This is filled once in the constructor and is not changed again in this class.
     */
    private ArrayList<MessageTopFirstEntity> mEntities = new ArrayList<MessageTopFirstEntity>();

    public MessageTopFirstPopupView(Activity activity, MessageTopFirstEntity currentFirstEntity,
            MessageFirstActivityV2 self)
    {
        super(activity);

        mActivity = activity;

        mCurrentFirstEntity = currentFirstEntity;

        mSelf = self;

        // This must come before initWindow. Window setup calls loadDataLst, which renders
        // mEntities, and renderDataLst skips an empty list.
        initDataLst();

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

        loadDataLst();
    }

    private void initDataLst()
    {
        // Each entry pairs a display name from resources with a type code, and the order added
        // here is the order handed to the adapter.
        MessageTopFirstEntity entity = new MessageTopFirstEntity();

        entity.name = mActivity.getString(R.string.message_top_first_01_hint);

        entity.type = "1";

        mEntities.add(entity);

        entity = new MessageTopFirstEntity();

        entity.name = mActivity.getString(R.string.message_top_first_02_hint);

        entity.type = "2";

        mEntities.add(entity);

        entity = new MessageTopFirstEntity();

        entity.name = mActivity.getString(R.string.message_top_first_03_hint);

        entity.type = "3";

        mEntities.add(entity);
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

    private void renderDataLst(ListView firstLv, List<MessageTopFirstEntity> entities)
    {
        if (null != entities && entities.size() != 0)
        {

            // The adapter receives the current entry and this popup, and is not kept here.
            new MessageTopFirstLstAdapter(firstLv, mActivity, entities, mCurrentFirstEntity, this);
        }
    }

    /**
     * Updates the activity's entity first and then its button; it does not dismiss the popup.
     */
    public void updateWindow(MessageTopFirstEntity currentFirstEntity)
    {

        mSelf.updateFirstEntity(currentFirstEntity);

        mSelf.updateFirstBtn(currentFirstEntity);

    }

}
