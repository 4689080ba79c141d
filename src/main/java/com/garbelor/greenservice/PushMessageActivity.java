/*
 * Displays a single push notification. It reads the notification title and alert text from the
 * intent extras and shows them in the message detail layout. The layout's loading, reloading and
 * date views are hidden, and all text comes straight from the intent.
 */
package com.garbelor.greenservice;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.widget.PatchedTextView;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

public class PushMessageActivity extends ParentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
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
		titleTv.setText(getString(R.string.message_detail_title_hint));

		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initWindow() {
		LinearLayout loadLyt = (LinearLayout) findViewById(R.id.lyt_default_load);
		LinearLayout reloadLyt = (LinearLayout) findViewById(R.id.lyt_default_reload); 
		// Nothing is loaded on this screen, so both status layouts are hidden and the text is set
		// directly below.
		loadLyt.setVisibility(View.GONE);
		reloadLyt.setVisibility(View.GONE);
		PatchedTextView msgContentTv = (PatchedTextView) findViewById(R.id.tv_msg_content);
		TextView msgTitleTv = (TextView) findViewById(R.id.tv_msg_title);
		TextView dateTv = (TextView) findViewById(R.id.tv_date);
		dateTv.setVisibility(View.GONE);
		
		// The title and content use the JPush extra keys for the notification title and the alert
		// message.
		Bundle bundle = getIntent().getExtras();
		String title = bundle.getString(JPushInterface.EXTRA_NOTIFICATION_TITLE);
		String content = bundle.getString(JPushInterface.EXTRA_ALERT);
		
		// A missing title hides the title view entirely, so no empty row is left.
		if (title != null) {
			msgTitleTv.setText(title);
		} else {
			msgTitleTv.setVisibility(View.GONE);
		}
		
		if (content != null) {
			msgContentTv.setText(content);
		} else {
			// A missing alert shows empty content, but the content view stays visible.
			msgContentTv.setText("");
		}
	}


}
