/*
 * Shows the search results for the type, date and series chosen on MessageFirstActivityV2.
 * onCreate reads the three intent extras, then builds a QueryMessageListHandler with them. It also
 * builds a QueryMessageListAdapter bound to the pull-to-refresh list, passing it the loading and
 * reloading layouts.
 */
package com.garbelor.greenservice;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.QueryMessageListAdapter;
import com.garbelor.greenservice.ui.handler.QueryMessageListHandler;
import com.garbelor.greenservice.ui.widget.PullToRefreshListView;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

public class MessageListActivity extends ParentActivity implements OnClickListener {
	private Activity context;
	/**
	 * The initial value is replaced in onCreate by the "type" extra.
	 */
	private String type="1";
	private String dateFrom;
	private String seriesId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.context = this;
		// Extras are read before initWindow, so the handler has them when it is constructed.
		dateFrom = getIntent().getStringExtra("dateFrom");
		type = getIntent().getStringExtra("type");
		seriesId = getIntent().getStringExtra("seriesId");
		setContentView(R.layout.activity_msg_list);
		initSkinLayout();
		initTitleButtonBar();
		initWindow();
	}

	private void initSkinLayout() {
		LinearLayout parentLyt = (LinearLayout) findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	private void initTitleButtonBar() {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.message_title_hint));

		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closes without setting a result, unlike the back button on
				// MessageFirstActivityV2.
				finish();
			}
		});
	}

	private void initWindow() {
		initRecentMessageList();
	}

	private void initRecentMessageList() {
		View convertView = findViewById(R.id.lyt_parent);
		PullToRefreshListView listView = (PullToRefreshListView) convertView.findViewById(R.id.lst_default_list);
		// The handler takes its arguments in the order dateFrom, type, seriesId, which differs
		// from the order of the fields.
		QueryMessageListHandler handler = new QueryMessageListHandler(this, convertView, dateFrom,type,seriesId);
		// No reference to the adapter is kept in this activity.
		new QueryMessageListAdapter(listView, this, convertView,
				R.layout.layout_loading, R.layout.layout_reloading, handler);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		default:
			break;
		}
	}
}
