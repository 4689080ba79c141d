/*
 * Shows the logged-in person's feedback list, with buttons to call and to write new feedback. The
 * FeedBackListHandler built in getFeedBackJsonByPersonId is shared: the call button reads the dial
 * number from it, and onActivityResult asks it to refresh after the write screen returns
 * RESULT_OK. A call sets has_contact, so the next onResume, on return from the dialer, opens the
 * phone feedback screen once.
 */
package com.garbelor.greenservice;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.FeedBackListAdapter;
import com.garbelor.greenservice.ui.handler.FeedBackListHandler;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.umeng.analytics.MobclickAgent;

public class FeedbackActivity extends ParentActivity {

	/**
	 * Tags the write-feedback request so onActivityResult reacts only to its result.
	 */
	private static final int REQUEST_CODE = 10000;
	private String dialPhone;
	private boolean has_contact = false;// 是否已拨打电话，返回时进入电话反馈页面，默认false

	/**
	 * Null until initWindow runs; the call button checks for null before using it.
	 */
	private FeedBackListHandler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);
		initSkinLayout();
		initTitleButtonBar();
		initWindow();
	}

	/**
	 * 皮肤设置
	 */
	private void initSkinLayout() {
		FrameLayout parentLyt = (FrameLayout) findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	/**
	 * 按钮栏--初始化标题栏与其相应按钮的显示内容
	 */
	private void initTitleButtonBar() {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.feed_back_title_hint));
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			};
		});
		TextView persionNameTv = (TextView) findViewById(R.id.tv_persion_name);
		persionNameTv.setText(LoginResultStoreUtil.get(this).personName);

		Button callBtn = (Button) findViewById(R.id.btn_call);
		// The call button is hidden, but its listener stays attached.
		callBtn.setVisibility(View.INVISIBLE);
		callBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A call needs a non-blank number from the handler; otherwise the tap does
				// nothing.
				if (handler != null && handler.getDialPhone() != null
						&& !"".equals(handler.getDialPhone().trim())) {
					has_contact = true;
					MobclickAgent.onEvent(FeedbackActivity.this,
							"Account_dial_phone");
					Intent intent = new Intent(Intent.ACTION_CALL,
							Uri.parse("tel:" + handler.getDialPhone()));
					startActivity(intent);
				} 
			};
		});
		Button addFeedbtn = (Button) findViewById(R.id.btn_add_feed);
		addFeedbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				MobclickAgent.onEvent(FeedbackActivity.this, "Write_feadback");
				Intent intent = new Intent();
				intent.setClass(FeedbackActivity.this,
						SubmitFeedBackActivityV3.class);
				startActivityForResult(intent, REQUEST_CODE);
			}
		});
	}

	/**
	 * 窗体 - 初始化
	 */
	public void initWindow() {
		getFeedBackJsonByPersonId(LoginResultStoreUtil.get(this).personId);
	}

	/**
	 * 获取反馈列表数据
	 * 
	 * @param personId
	 */
	private void getFeedBackJsonByPersonId(String personId) {
		View convertView = FeedbackActivity.this
				.findViewById(R.id.lyt_parent);
		ListView listView = (ListView) convertView
				.findViewById(R.id.lst_default_list);

		// false here selects the plain feedback list, where the history screen passes true.
		handler = new FeedBackListHandler(this, convertView, personId, dialPhone,false);
		new FeedBackListAdapter(listView, this, convertView,
				R.layout.layout_loading, R.layout.layout_reloading, handler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (has_contact) {
			// Clearing the flag first makes the phone feedback screen open only once per call.
			has_contact = !has_contact;
			Intent intent = new Intent();
			intent.setClass(this, SubmitPhoneFeedBackActivity.class);
			startActivity(intent);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == REQUEST_CODE) {
			// Reloads the list after feedback was submitted from the write screen.
			handler.refersh();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
