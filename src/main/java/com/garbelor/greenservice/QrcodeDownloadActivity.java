/*
 * Shows a QR code download page. Its top banner image is sized to the full screen width at a fixed
 * 640:330 ratio, set once in onCreate after the skin background and title bar are applied.
 */
package com.garbelor.greenservice;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.ScreenUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

public class QrcodeDownloadActivity extends ParentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_qrcode_download);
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
		titleTv.setText(getString(R.string.qrcode_download_hint));

		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWindow() {
		dealTopBannerParams();
	}

	private void dealTopBannerParams() {
		ScreenUtil screenUtil = new ScreenUtil();
		int screenWidth = screenUtil.getScreenWidth(QrcodeDownloadActivity.this);

		// Multiplying before dividing keeps integer precision. For example, a 1080 px wide screen
		// gives 1080*330/640 = 556 px, with 556.875 truncated.
		int topBannerHeight = screenWidth * 330 / 640;
		ImageView topBannerIv = (ImageView) findViewById(R.id.iv_qrcode_banner);
		// The width fills the parent and the height is the computed value; these params replace
		// the banner's own layout params.
		ViewGroup.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, topBannerHeight);
		topBannerIv.setLayoutParams(params);
	}
}
