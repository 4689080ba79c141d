/*
 * Presents a message search screen. Three top buttons each open a drop-down popup for choosing a
 * message type, a series and a date range. A search button launches MessageListActivity with those
 * choices, and the list below shows recent messages. The current choices live in three fields that
 * the public update methods write. Each popup is built with the activity itself (mSelf). Choosing
 * a type other than "2" clears any series choice, and bShowDataLst tells the series popup whether
 * to show its data list. The adapter's broadcast registration is released in onDestroy.
 */
package com.garbelor.greenservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.model.MessageTopFirstEntity;
import com.garbelor.greenservice.model.MessageTopThirdEntity;
import com.garbelor.greenservice.model.SerieListEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.RecentMessageListAdapter;
import com.garbelor.greenservice.ui.handler.RecentMessageListHandler;
import com.garbelor.greenservice.ui.widget.DefaultSeriesListPopupView;
import com.garbelor.greenservice.ui.widget.MessageTopFirstPopupView;
import com.garbelor.greenservice.ui.widget.MessageTopThirdPopupView;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.umeng.analytics.MobclickAgent;

public class MessageFirstActivityV2 extends ParentActivity {
	private RecentMessageListAdapter mAdapter;

	/**
	 * Current choices, where null means nothing has been chosen yet. A type choice is required
	 * before searching; the series and date choices are optional.
	 */
	private MessageTopFirstEntity mCurrentFirstEntity;
	private SerieListEntity.SerieEntity mCurrentSecondEntity;
	private MessageTopThirdEntity mCurrentThirdEntity;

	private MessageTopFirstPopupView mFirstPopupView;
	private DefaultSeriesListPopupView mSecondPopupView;
	private MessageTopThirdPopupView mThirdPopupView;

	/**
	 * Same reference as this, handed to each popup constructor from inside the anonymous click
	 * listeners.
	 */
	private MessageFirstActivityV2 mSelf;

	/**
	 * True only while the chosen type is "2". It is read each time the series popup is built.
	 */
	private boolean bShowDataLst = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_first_v2);
		mSelf = this;
		// These setup steps call findViewById, so they must run after setContentView has inflated
		// the layout.
		initSkinLayout();
		initTitleButtonBar();
		initWindow();
	}

	private void initSkinLayout() {
		View parentLyt = findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	private void initTitleButtonBar() {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.message_title_hint));

		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reports RESULT_OK to the caller before closing, matching what onKeyDown does for
				// the hardware back key.
				MessageFirstActivityV2.this.setResult(RESULT_OK);
				MessageFirstActivityV2.this.finish();
			}
		});
	}

	private void initFirstBtn() {
		Button firstBtn = (Button) findViewById(R.id.btn_top_first);
		firstBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showListPopupView(v);
			}

			private void initListPopupView() {
				mFirstPopupView = new MessageTopFirstPopupView(MessageFirstActivityV2.this, mCurrentFirstEntity,
						mSelf);
			}

			private void showListPopupView(View v) {
				// A new popup is built on every click, so it starts from the current type choice
				// rather than from the one it had when first shown.
				initListPopupView();
				mFirstPopupView.showAsDropDown(v);
			}
		});
	}

	private void initSecondBtn() {
		Button secondBtn = (Button) findViewById(R.id.btn_top_second);
		secondBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showListPopupView(v);
			}

			private void initListPopupView() {
				mSecondPopupView = new DefaultSeriesListPopupView(MessageFirstActivityV2.this, mCurrentSecondEntity,
						mSelf, bShowDataLst);
			}

			private void showListPopupView(View v) {
				// Rebuilt per click so it also picks up the latest bShowDataLst, which changes
				// whenever the type choice changes.
				initListPopupView();
				mSecondPopupView.showAsDropDown(v);
			}
		});
	}

	private void initThirdBtn() {
		Button thirdBtn = (Button) findViewById(R.id.btn_top_third);
		thirdBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showListPopupView(v);
			}

			private void initListPopupView() {
				mThirdPopupView = new MessageTopThirdPopupView(MessageFirstActivityV2.this, mCurrentThirdEntity, mSelf);
			}

			private void showListPopupView(View v) {
				initListPopupView();
				mThirdPopupView.showAsDropDown(v);
			}
		});
	}

	private void initWindow() {
		initTopBtn();
		initRecentMessageList();
	}

	private void initTopBtn() {
		initFirstBtn();

		initSecondBtn();

		initThirdBtn();

		initSearchBtn();
	}

	private void initSearchBtn() {
		Button searchBtn = (Button) findViewById(R.id.btn_search);
		searchBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A type must be picked before searching; otherwise only a hint toast is shown and
				// nothing is launched.
				if (null == mCurrentFirstEntity) {
					Toast.makeText(MessageFirstActivityV2.this, R.string.message_top_first_hint, Toast.LENGTH_SHORT)
							.show();
				} else {
					// Date and series fall back to empty strings. For example, a type chosen with
					// no series or date sends dateFrom "" and seriesId "".
					String sDateFrom = "";
					if (mCurrentThirdEntity != null) {
						sDateFrom = mCurrentThirdEntity.dateFrom;
					}
					String sType = mCurrentFirstEntity.type;
					doStartMessageListActivity(sDateFrom, sType,
							(null == mCurrentSecondEntity) ? "" : mCurrentSecondEntity.id);
				}
			}

			private void doStartMessageListActivity(String dateFrom, String type, String seriesId) {
				// Records an analytics event only for searches that actually launch the list
				// screen.
				MobclickAgent.onEvent(MessageFirstActivityV2.this, "Search_notification");
				Intent i = new Intent(MessageFirstActivityV2.this, MessageListActivity.class);
				// If a MessageListActivity is already in the task, the activities above it are
				// closed instead of stacking another copy on top.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// These extra keys must match the ones MessageListActivity reads in onCreate.
				i.putExtra("dateFrom", dateFrom);
				i.putExtra("type", type);
				i.putExtra("seriesId", seriesId);
				startActivity(i);
			}
		});
	}

	private void initRecentMessageList() {
		View convertView = findViewById(R.id.lyt_parent);
		ListView listView = (ListView) convertView.findViewById(R.id.lst_default_list);
		// The handler and the adapter share the same parent view, which is also where the loading
		// and reloading layouts are used.
		RecentMessageListHandler handler = new RecentMessageListHandler(this, convertView);
		mAdapter = new RecentMessageListAdapter(listView, this, convertView, R.layout.layout_loading,
				R.layout.layout_reloading, handler);
	}

	public void updateFirstEntity(MessageTopFirstEntity currentFirstEntity) {
		mCurrentFirstEntity = currentFirstEntity;
		// For example, type "2" keeps any chosen series and turns the series data list on. Type
		// "1" drops the series choice, blanks the series button label and turns the list off.
		if (currentFirstEntity.type.equals("2")) {
			bShowDataLst = true;
		} else {
			clearSecondEntity();
			clearSecondBtn();
			bShowDataLst = false;
		}
	}

	public void updateThirdEntity(MessageTopThirdEntity currentThirdEntity) {
		mCurrentThirdEntity = currentThirdEntity;
	}

	/**
	 * Only changes the label; the stored choice is set separately through updateFirstEntity.
	 */
	public void updateFirstBtn(MessageTopFirstEntity currentFirstEntity) {
		Button firstBtn = (Button) findViewById(R.id.btn_top_first);
		firstBtn.setText(currentFirstEntity.name);
	}

	public void updateThirdBtn(MessageTopThirdEntity currentThirdEntity) {
		Button thirdBtn = (Button) findViewById(R.id.btn_top_third);
		thirdBtn.setText(currentThirdEntity.name);
	}

	public void updateSecondBtn(SerieListEntity.SerieEntity currentEntity) {
		Button seriesBtn = (Button) findViewById(R.id.btn_top_second);
		seriesBtn.setText(currentEntity.name);
	}

	private void clearSecondBtn() {
		Button seriesBtn = (Button) findViewById(R.id.btn_top_second);
		seriesBtn.setText("");
	}

	private void clearSecondEntity() {
		mCurrentSecondEntity = null;
	}

	public void updateSecondEntity(SerieListEntity.SerieEntity currentEntity) {
		mCurrentSecondEntity = currentEntity;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first key-down of a held back key sets the result. Super still handles the key,
		// so the screen closes as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			MessageFirstActivityV2.this.setResult(RESULT_OK);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (mAdapter != null) {
			// Guarded because mAdapter is assigned only in initRecentMessageList.
			mAdapter.unRegisterBroadCast();
		}
		super.onDestroy();
	}
}
