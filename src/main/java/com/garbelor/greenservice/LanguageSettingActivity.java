/*
 * Lets the user pick Chinese or English by reusing the two-row download-settings layout with
 * relabeled rows. On open, the two check boxes mirror the value stored by LanguageSettingUtil,
 * where -1 means follow the system locale. A tap saves 0 or 1, checks one box and unchecks the
 * other, and then calls switchLanguage. switchLanguage applies the locale to the app resources,
 * sends a broadcast, and restarts from WelcomeActivity.
 */
package com.garbelor.greenservice;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.LanguageSettingUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

import java.util.Locale;

public class LanguageSettingActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The download-settings layout is reused: the "inner" row stands for Chinese and the
		// "outter" row for English.
		setContentView(R.layout.activity_download_setting);
		
		initSkinLayout();
		initTitleButtonBar();
		initWindow();
	}
	
	private void initSkinLayout(){
		LinearLayout parentLyt = (LinearLayout)findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	private void initTitleButtonBar() {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.download_stroe_setting_name));
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initWindow() {
		//CheckBox
		final CheckBox cbInner = (CheckBox)findViewById(R.id.cb_inner);
		TextView tvChinese = (TextView)findViewById(R.id.tv_first_setting);
		TextView tvEnglish = (TextView)findViewById(R.id.tv_second_setting);
		tvChinese.setText(getResources().getString(R.string.language_setting_chinese));
		tvEnglish.setText(getResources().getString(R.string.language_setting_english));
		final CheckBox cbOutter = (CheckBox)findViewById(R.id.cb_outter);
		
		//各个下载设置的整块区域
		View innerSd = findViewById(R.id.lyt_download_inner_sd);
		View outterSd = findViewById(R.id.lyt_download_outter_sd);

		
		innerSd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The choice is saved before switchLanguage, which finishes this activity, so the
				// stored value is already in place when the app restarts.
				LanguageSettingUtil.save(getApplicationContext(), 0);
				cbInner.setChecked(true);
				cbOutter.setChecked(false);
				switchLanguage(Locale.CHINESE);
			}
		});
		outterSd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LanguageSettingUtil.save(getApplicationContext(), 1);
				cbOutter.setChecked(true);
				cbInner.setChecked(false);
				switchLanguage(Locale.ENGLISH);
			}
		});
		
		// Stored values: -1 follows the system, 0 is Chinese, 1 is English; any other value leaves
		// both boxes as the layout set them.
		int setting = LanguageSettingUtil.get(getApplicationContext());
		switch(setting){
			case -1:	//System
				Locale locale = getResources().getConfiguration().locale;
				// Tests the locale's language code, so "zh" checks the Chinese row and "en" checks
				// the English row.
				if(locale.getLanguage().endsWith("zh")){	//local language is Chinese
					cbInner.setChecked(true);
					cbOutter.setChecked(false);
				}else{	//local language is not Chinese
					cbInner.setChecked(false);
					cbOutter.setChecked(true);
				}
				break;
			case 0:	//Chinese
				cbInner.setChecked(true);
				cbOutter.setChecked(false);
				break;
			case 1:	//English
				cbInner.setChecked(false);
				cbOutter.setChecked(true);
				break;
		}
	}
	
	private void switchLanguage(Locale locale){
		Resources resources = getResources();
		Configuration config = resources.getConfiguration();
		DisplayMetrics dm = resources.getDisplayMetrics();
		// Changes the configuration object taken from these resources and applies it with
		// updateConfiguration, so strings loaded after this use the new locale.
		config.locale=locale;
		resources.updateConfiguration(config, dm);
		// Broadcast with a plain action string so that receivers listening for it can react to the
		// change.
		Intent broad = new Intent("switch_language_action_name");
		sendBroadcast(broad);
		// Restarts from the welcome screen with the "second_time" extra; CLEAR_TOP drops
		// activities above an existing welcome instance, and finish removes this screen.
		Intent it = new Intent(LanguageSettingActivity.this, WelcomeActivity.class);
		it.putExtra("second_time", "true");
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(it);
		finish();
	}
}
