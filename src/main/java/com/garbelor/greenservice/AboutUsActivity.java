/*
 * Shows a fixed about page: the layout supplies the text, and the parent view takes the current
 * skin background from ThemeStoreUtil. The title bar gets its text and a back button that finishes
 * the activity.
 */
package com.garbelor.greenservice;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

/**
 * "About us" page opened from the settings screen: static texts of the layout under the skin
 * background, with a back button.
 */
public class AboutUsActivity extends ParentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about_us);
		initSkinLayout();
		initTitleButtonBar();
	}

	//初始化主题皮肤
	private void initSkinLayout() {
		View parentLyt = findViewById(R.id.lyt_parent);
		// Must run after setContentView, since findViewById finds nothing before the layout is
		// set.
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	//初始化顶部标题栏
	private void initTitleButtonBar() {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.about_us_title_hint));

		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
