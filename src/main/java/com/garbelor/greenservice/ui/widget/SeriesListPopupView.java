/*
 * Builds a full-width popup whose list shows the series read from the local database, then applies
 * the user's pick back to the activity that opened it. The constructor stores the current series
 * choices and the activity, then inflates and fills the window at once, so the list is ready
 * before the popup is shown. SeriesLstAdapter receives this popup along with both current choices,
 * and updateWindow is the way back into TechnicalDataActivityV4.
 */
package com.garbelor.greenservice.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.garbelor.greenservice.TechnicalDataActivityV4;
import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.model.SerieListEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.SeriesLstAdapter;

import java.util.List;

/**
 * Popup listing the top-level series from the local database for TechnicalDataActivityV4; picking
 * one sets it as the activity's series and clears the child series choice.
 */
public class SeriesListPopupView extends PopupWindow
{
	private Activity mActivity;

	private SerieListEntity.SerieEntity mCurrentFirstEntity;

	private SerieListEntity.ChildSerieEntity mCurrentSecondEntity;

	private TechnicalDataActivityV4 mSelf;

	private View mConvertView;

	public SeriesListPopupView(Activity activity, SerieListEntity.SerieEntity currentFirstEntity,
			SerieListEntity.ChildSerieEntity currentSecondEntity, TechnicalDataActivityV4 self)
	{
		super(activity);

		mActivity = activity;

		mCurrentFirstEntity = currentFirstEntity;

		mCurrentSecondEntity = currentSecondEntity;

		mSelf = self;

		// This call must come last, because initWindow reads mActivity and both current entities,
		// which are only set above.
		initWindow();
	}

	private void initWindow()
	{
		// Inflated without a parent, since the popup window itself becomes the container.
		mConvertView = mActivity.getLayoutInflater().inflate(R.layout.popup_default_series_list, null);

		setContentView(mConvertView);

		// A background lets outside touches and the back key dismiss the popup.
		setBackgroundDrawable(new BitmapDrawable());

		setOutsideTouchable(true);

		// Focus lets the popup take the back key instead of the activity beneath it.
		setFocusable(true);

		setWidth(MarginLayoutParams.MATCH_PARENT);

		setHeight(MarginLayoutParams.WRAP_CONTENT);

		loadDataLst();
	}

	/**
	 * Series are read synchronously from the local database on the calling thread.
	 */
	private void loadDataLst()
	{
		ListView firstLv = (ListView) mConvertView.findViewById(R.id.lst_default_list);

		List<SerieEntity> entities = new DbController(mActivity).getSerieEntityLst();

		// A null or empty result leaves the list without an adapter.
		if (null != entities && entities.size() != 0)
		{
			new SeriesLstAdapter(firstLv, mActivity, entities, mCurrentFirstEntity, mCurrentSecondEntity, this);
		}
	}

	/**
	 * Applies the chosen series to the owning activity; its old child series no longer fits, so
	 * that choice is cleared.
	 */
	public void updateWindow(SerieEntity currentFirstEntity)
	{
		// The order matters: the activity's series and button take the new pick before the child
		// series button and entity are reset. The popup itself is not dismissed here.
		mSelf.initSerieEntity(currentFirstEntity);

		mSelf.initSeriesBtn(currentFirstEntity);

		mSelf.clearChildSeriesBtn();

		mSelf.initChildSerieEntity(null);
	}
}
