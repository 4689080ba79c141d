/*
 * Shows a full-width popup that lists the child series of the current top-level series. The
 * constructor inflates the layout, configures the window and starts loading. A worker thread asks
 * HctController for the series with its children and posts the outcome to a Handler, which
 * switches between the loading, reload and list views. A failure shows a reload button that
 * restarts the same load. Rows are bound by ChildSeriesLstAdapter, and updateWindow pushes a
 * chosen child series back into TechnicalDataActivityV4.
 */
package com.garbelor.greenservice.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garbelor.greenservice.TechnicalDataActivityV4;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.SerieListEntity;
import com.garbelor.greenservice.model.SerieListEntity.ChildSerieEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.ChildSeriesLstAdapter;
import com.garbelor.greenservice.utils.HctResult;

public class ChildSeriesListPopupView extends PopupWindow
{

    private Activity mActivity;

    private SerieListEntity.SerieEntity mCurrentFirstEntity;

    private SerieListEntity.ChildSerieEntity mCurrentSecondEntity;

    private TechnicalDataActivityV4 mSelf;

    private View mConvertView;

    public ChildSeriesListPopupView(Activity activity, SerieListEntity.SerieEntity currentFirstEntity,
            ChildSerieEntity currentSecondEntity, TechnicalDataActivityV4 self)
    {
        super(activity);

        mActivity = activity;

        mCurrentFirstEntity = currentFirstEntity;

        mCurrentSecondEntity = currentSecondEntity;

        mSelf = self;

        initWindow();

    }

    private void initWindow()
    {
        mConvertView = getLayout();

        setContentView(mConvertView);

        // Setting a background together with outside-touchable and focusable lets a PopupWindow be
        // dismissed by a touch outside it or by the back key.
        setBackgroundDrawable(new BitmapDrawable());

        setOutsideTouchable(true);

        setFocusable(true);

        setWidth(MarginLayoutParams.MATCH_PARENT);

        setHeight(MarginLayoutParams.WRAP_CONTENT);

        // This needs mConvertView, so it must run after the layout is inflated above.
        loadDataLst();
    }

    private View getLayout()
    {
        View layout = mActivity.getLayoutInflater().inflate(R.layout.popup_series_list, null);

        return layout;
    }

    private void loadDataLst()
    {
        // The views are final so that the Handler and the reload listener can both use them; each
        // call looks them up again in mConvertView.
        final LinearLayout loadLyt = (LinearLayout) mConvertView.findViewById(R.id.lyt_default_list_load);

        final LinearLayout reloadLyt = (LinearLayout) mConvertView.findViewById(R.id.lyt_default_list_reload);

        final ListView firstLv = (ListView) mConvertView.findViewById(R.id.lst_default_list);

        final Button reloadBtn = (Button) mConvertView.findViewById(R.id.btn_default_list_reload);

        // A Handler made with no arguments binds to the looper of the thread that creates it, so
        // handleMessage and its view changes run there and not on the worker thread.
        final Handler handler = new Handler()
        {

            @Override
            public void handleMessage(Message msg)
            {
                // This instance is only a placeholder; case 2 replaces it with msg.obj before
                // reading data.
                HctResult hctResult = new HctResult();

                switch (msg.what)
                {
                    // loaded successfully
                    case 2:

                        loadLyt.setVisibility(View.GONE);

                        reloadLyt.setVisibility(View.GONE);

                        firstLv.setVisibility(View.VISIBLE);

                        hctResult = (HctResult) msg.obj;

                        // The controller's result data must be a SerieEntity, or this cast throws.
                        SerieEntity sEntity = (SerieEntity) hctResult.data;

                        renderDataLst(firstLv, sEntity);

                        break;

                    // loading failed, offer a reload
                    case 0:

                        loadLyt.setVisibility(View.GONE);

                        reloadLyt.setVisibility(View.VISIBLE);

                        firstLv.setVisibility(View.GONE);

                        // Each failure installs a new listener that replaces the earlier one. A
                        // click calls loadDataLst again, which shows loading and starts a new
                        // thread with a new Handler.
                        reloadBtn.setOnClickListener(new OnClickListener()
                        {

                            @Override
                            public void onClick(View v)
                            {
                                loadDataLst();

                            }
                        });
                        break;

                    default:
                        break;
                }
            }
        };

        // With no current series no request is made; only the loading view is hidden, and the
        // reload layout and list keep the visibility set in the layout file.
        if (null == mCurrentFirstEntity)
            loadLyt.setVisibility(View.GONE);
        else
        {
            // 显示加载中
            loadLyt.setVisibility(View.VISIBLE);

            reloadLyt.setVisibility(View.GONE);

            // 子线程发送请求
            new Thread()
            {
                @Override
                public void run()
                {
                    // A new Message has what equal to 0, so if the controller throws, the handler
                    // still receives 0 and shows the reload button.
                    Message message = new Message();

                    HctController controller;

                    try
                    {
                        controller = new HctController(mActivity);

                        HctResult result = controller.getDbSingleSeriesWithDbChildSeries(mCurrentFirstEntity.id);

                        // Only status 2 is passed on along with its result; every other status
                        // becomes 0, the failure case.
                        if (result.status == 2)
                        {
                            message.what = result.status;

                            message.obj = result;
                        }
                        else
                            message.what = 0;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }

                    // The send sits outside the try, so the handler hears back on success, on
                    // failure and after an exception.
                    handler.sendMessage(message);
                }
            }.start();

        }
    }

    private void renderDataLst(ListView secondLv, SerieEntity serieEntity)
    {
        // A null series or a null child list leaves the list view without an adapter.
        if (null != serieEntity && null != serieEntity.childList)
        {

            // The adapter is not kept here. It receives the list view, the fetched series, the
            // current child series and this popup.
            new ChildSeriesLstAdapter(secondLv, mActivity, serieEntity, mCurrentSecondEntity, this);
        }
    }

    /**
     * Passes the chosen child series to the activity in a fixed order: initChildSerieEntity,
     * initChildSeriesBtn, setFocusable(true), then initBooksList. It does not dismiss the popup
     * itself.
     */
    public void updateWindow(SerieListEntity.ChildSerieEntity currentSecondEntity)
    {
        mSelf.initChildSerieEntity(currentSecondEntity);

        mSelf.initChildSeriesBtn(currentSecondEntity);

        mSelf.setFocusable(true);

        mSelf.initBooksList();

    }
}
