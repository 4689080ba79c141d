/*
 * Lets the user pick one of four background skins and previews the choice at once. onCreate sets
 * up the title bar, then the tile click handlers, then the skin markers. Tapping a tile stores
 * that skin through ThemeStoreUtil, sets RESULT_OK and re-runs initSkinLayout. initSkinLayout
 * reads the stored id back, shows only the matching marker image and repaints the page background
 * with it.
 */
package com.garbelor.greenservice;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

/**
 * 主题设置 页面
 */
public class ThemeSettingActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_theme_setting);
		
		// 初始化 头部bar
		initTitleButtonBar();
		// 初始化 窗体元素
		initWindow();
		// 初始化 Skin
		initSkinLayout();
	}




	/**
	 * Called once from onCreate and again after every tile tap, so this screen stays in step with
	 * the stored skin. The marker images and the background both come from the same getSkinId
	 * value.
	 */
	private void initSkinLayout() {

		ImageView skin1Iv = (ImageView)findViewById(R.id.iv_skin_1);
		ImageView skin2Iv = (ImageView)findViewById(R.id.iv_skin_2);
		ImageView skin3Iv = (ImageView)findViewById(R.id.iv_skin_3);
		ImageView skin4Iv = (ImageView)findViewById(R.id.iv_skin_4);
		
		// getSkinId returns an int that is compared with the four drawable ids. If it matches none
		// of them, no case runs and the marker visibilities are left as they were.
		// updateSkinLayout still runs afterwards.
		switch (ThemeStoreUtil.getSkinId(this)) {
		
		case R.drawable.ic_default_activity_bg:
			skin1Iv.setVisibility(View.VISIBLE);
			skin2Iv.setVisibility(View.GONE);
			skin3Iv.setVisibility(View.GONE);
			skin4Iv.setVisibility(View.GONE);
			break;

		case R.drawable.ic_skin_2_bg:
			skin1Iv.setVisibility(View.GONE);
			skin2Iv.setVisibility(View.VISIBLE);
			skin3Iv.setVisibility(View.GONE);
			skin4Iv.setVisibility(View.GONE);
			break;
			
		case R.drawable.ic_skin_3_bg:
			skin1Iv.setVisibility(View.GONE);
			skin2Iv.setVisibility(View.GONE);
			skin3Iv.setVisibility(View.VISIBLE);
			skin4Iv.setVisibility(View.GONE);
			break;
			
		case R.drawable.ic_skin_4_bg:
			skin1Iv.setVisibility(View.GONE);
			skin2Iv.setVisibility(View.GONE);
			skin3Iv.setVisibility(View.GONE);
			skin4Iv.setVisibility(View.VISIBLE);
			break;
		}
		updateSkinLayout();
	}
	
	/**
	 * Paints the stored skin drawable as the background of lyt_parent. It runs after the marker
	 * switch, so the preview and the visible marker come from the same stored value.
	 */
	private void updateSkinLayout() {
		LinearLayout parentLyt = (LinearLayout) findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	private void initTitleButtonBar() {

		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.theme_setting_title_hint)); 
		
		/* 返回 */
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		// Finishing here returns RESULT_OK only if a tile was tapped at least once. Otherwise the
		// default Android result, RESULT_CANCELED, is returned.
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initWindow() {

		FrameLayout skin1Lyt = (FrameLayout)findViewById(R.id.lyt_skin_1);
		FrameLayout skin2Lyt = (FrameLayout)findViewById(R.id.lyt_skin_2);
		FrameLayout skin3Lyt = (FrameLayout)findViewById(R.id.lyt_skin_3);
		FrameLayout skin4Lyt = (FrameLayout)findViewById(R.id.lyt_skin_4);
		
		skin1Lyt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 
				// Each tile stores its skin as a name string and then reports RESULT_OK. The
				// caller can use that result to repaint its own screen. Calling initSkinLayout
				// refreshes this page without restarting it.
				ThemeStoreUtil.saveSkinId(ThemeSettingActivity.this, "R.drawable.ic_default_activity_bg");
				setResult(RESULT_OK);
				initSkinLayout();
			}
		});
		
		skin2Lyt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ThemeStoreUtil.saveSkinId(ThemeSettingActivity.this, "R.drawable.ic_skin_2_bg");
				setResult(RESULT_OK);
				initSkinLayout();
			}
		});
		
		skin3Lyt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ThemeStoreUtil.saveSkinId(ThemeSettingActivity.this, "R.drawable.ic_skin_3_bg");
				setResult(RESULT_OK);
				initSkinLayout();
			}
		});
		
		skin4Lyt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ThemeStoreUtil.saveSkinId(ThemeSettingActivity.this, "R.drawable.ic_skin_4_bg");
				setResult(RESULT_OK);
				initSkinLayout();
			}
		});
	}
}
