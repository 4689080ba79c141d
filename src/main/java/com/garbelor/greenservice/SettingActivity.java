/*
 * Builds the settings screen. onCreate sets the layout, then the title bar, the stored skin
 * background, every settings row and a broadcast receiver, in that order. Most rows only open
 * another activity, some with an "info_type" extra that tells SupportMidActivity what to show. The
 * cache size, cache deletion and version check run on plain Threads and pass their results back to
 * the UI thread, through runOnUiThread or a Handler created on that thread. onActivityResult
 * rebuilds the rows affected by the download-path and theme screens, and the receiver registered
 * in onCreate is unregistered in onDestroy.
 */
package com.garbelor.greenservice;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.CheckVersionEntity;
import com.garbelor.greenservice.model.LoginResultEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.FileCacheUtil;
import com.garbelor.greenservice.utils.HctConstants;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.LanguageSettingUtil;
import com.garbelor.greenservice.utils.LoginInStoreUtil;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.VersionDialogUtil;
import com.garbelor.greenservice.utils.VersionUtil;
import com.garbelor.greenservice.utils.WifiFreshStateStoreUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Locale;

public class SettingActivity extends ParentActivity {
	/**
	 * Request code for the download-path screen; onActivityResult reacts to it whatever result
	 * code comes back.
	 */
	private static final int DOWNLOAD_STORE_POSITION = 18;
	/**
	 * Request code for the theme screen; the background is reapplied only when that screen returns
	 * RESULT_OK.
	 */
	private static final int THEME_SETTING_REQUEST_CODE = 19;
	/**
	 * Created and registered in onCreate and unregistered in onDestroy, so it stays set for the
	 * activity's whole life.
	 */
	private SwitchLanguageReceiver mLanguageReceiver;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before the init calls below, because each of them looks up its
		// views by id in this layout.
		setContentView(R.layout.activity_setting);
		initTitleButtonBar();
		
		initSkinLayout();
		
		initWindow();

		initSwitchLanguageReciever();
	}

	/**
	 * Paints the root layout with the skin chosen in the theme store; it runs again after the
	 * theme screen returns RESULT_OK.
	 */
	private void initSkinLayout() {
		View parentLyt = findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));		
	}

	private void initTitleButtonBar() {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.setting_title_hint));
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Shows the spinner, measures the cache folder on a worker thread, then writes the returned
	 * text into the clear-cache row and hides the spinner; local is the folder to measure.
	 */
	private void updateCacheSize(final String local) {
		final TextView clearCacheTv = (TextView) findViewById(R.id.tv_clear_cache);
		final View loadingView = findViewById(R.id.pb_loading_clear_cashe);
		loadingView.setVisibility(View.VISIBLE);
		Thread thread = new Thread() {
			public void run() {
				ArrayList<String> excludeFilePathList = getExcludeFilePathList();
				FileCacheUtil cacheUtil = new FileCacheUtil();
				final String fileDirectoryPath = cacheUtil.getFileDirectoryLength(
						SettingActivity.this, local, excludeFilePathList);
				// Views may only be touched on the UI thread, so the result from the worker is
				// posted back before the spinner and label are updated.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						loadingView.setVisibility(View.GONE);
						clearCacheTv.setText(fileDirectoryPath);
					}
				});
			}
		};
		thread.start();
	}
	private ArrayList<String> getExcludeFilePathList() {
		long time = System.currentTimeMillis();
		DbController dbController = new DbController(this);
		dbController.getBookListEntityUseSerieId("", "");
		System.out.println(System.currentTimeMillis() - time);
		
		ArrayList<String> excludeFilePathList = new ArrayList<String>();
		System.out.println(System.currentTimeMillis() - time);
		return excludeFilePathList;
	}
	/**
	 * Asks the user to confirm before deleting; only the positive button calls doDeleteCache, and
	 * cancel just closes the dialog.
	 */
	private void clearCacheDiaolg(final FrameLayout parentLyt,final String fileDirectoryPath) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.dialog_default_title_hint)
				.setMessage(getString(R.string.you_make_sure_clear_cache_hint))
				.setNegativeButton(R.string.dialog_cancel_hint,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setPositiveButton(R.string.dialog_confirm_hint,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								doDeleteCache(parentLyt, fileDirectoryPath);
								dialog.dismiss();
							}
						});
		builder.create().show();
	}
	/**
	 * Deletes the cache folder on a worker thread while the row is disabled and the spinner is
	 * shown, then measures the folder again to refresh the size label.
	 */
	private void doDeleteCache(final FrameLayout parentLyt, final String fileDirectoryPath) {
		//添加友盟自定义事件统计
		MobclickAgent.onEvent(this, "Account_clean_cache");
		//需要功能进度条
		final ProgressBar loadingPb = (ProgressBar) findViewById(R.id.pb_loading_clear_cashe);
		
		// Built on the UI thread (this runs from a dialog click), so handleMessage runs there and
		// can change views; it ignores what the message contains.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				int what = msg.what;
				parentLyt.setClickable(true);
				loadingPb.setVisibility(View.GONE);
				updateCacheSize(fileDirectoryPath);
			}
		};
		
		// The row is made unclickable so a second delete cannot start while one is still running;
		// the handler makes it clickable again.
		parentLyt.setClickable(false);
		loadingPb.setVisibility(View.VISIBLE);
		Thread thread = new Thread() {
			public void run() {
				Message message = new Message();
				try {
					ArrayList<String> excludeFilePathList = getExcludeFilePathList();
					FileCacheUtil cacheUtil = new FileCacheUtil();
					cacheUtil.deleteFileDirectory(fileDirectoryPath, excludeFilePathList);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent after the catch block, so the row is re-enabled and the size is re-measured
				// even when deletion throws.
				handler.sendMessage(message);
			}
		};
		thread.start();
	}
	private void initWindow() {
		// 个性化设置
		initThemeSettingLayout();
		//语言设置
		initLanguageSetting();
		// 关于我们
		initAboutUsLayout();
		// 二维码下载
		initQrcodeDownloadLayout();
		// 支持机型
		initSupportMidLayout();
		// 给我们意见
		initAddFeedLayout();
		//更新说明
		initUpgradeDescription();
		// 检查更新
		initVersionUpdateLayout();
		// 清除缓存
		initClearCacheLayout();
		// 注销登陆
		initLoginOutLayout();
		// 下载存储路径
		initDownLoadStoreLayout();
		//流量下的更新
		initWifiFreshState();
		//积分规则
		initPointsRule();
	}
	/**
	 * Shows the current language on the row and opens LanguageSettingActivity when it is tapped.
	 */
	private void initLanguageSetting() {
		LinearLayout langaugeSetting = (LinearLayout) findViewById(R.id.lyt_language_setting);
		TextView tvlanguage = (TextView) findViewById(R.id.tv_language);
		int lset = LanguageSettingUtil.get(getApplicationContext());
		// A stored 0 shows the Chinese label and 1 shows English; any other value except -1 leaves
		// the text as the layout has it.
		switch (lset) {
		case 0:
			tvlanguage.setText("中文版");
			break;
		case 1:
			tvlanguage.setText("English");
			break;
		// -1 means no choice is stored, so the label follows the system locale; a language that
		// ends in neither "zh" nor "en" leaves the text unchanged.
		case -1:
			Locale locale=getResources().getConfiguration().locale;
			String language = locale.getLanguage();
			Log.w("locale.getLanguage()", language);
			if(language.endsWith("zh")){
			tvlanguage.setText("中文版");
			}else if(language.endsWith("en")){
				tvlanguage.setText("English");
			}
			break;
		}
		langaugeSetting.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(SettingActivity.this,LanguageSettingActivity.class));
			}
		});
	}
	private void initPointsRule() {
		LinearLayout supportMidLyt = (LinearLayout) findViewById(R.id.lyt_points_rule);
		supportMidLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,SupportMidActivity.class);
				intent.putExtra("info_type", "Point_Rule");
				startActivity(intent);
			}
		});
	}
	/**
	 * Binds the checkbox to the stored on/off flag for refreshing over mobile data.
	 */
	private void initWifiFreshState() {
		CheckBox tbWifi = (CheckBox) findViewById(R.id.tb_wifi_fresh);
		//保存之前的装态
		if(WifiFreshStateStoreUtil.get(getApplicationContext())){
			// The state is set before the listener is attached, so restoring it does not trigger a
			// save back to the store.
			tbWifi.setChecked(true);
		}else {
			tbWifi.setChecked(false);
		}
		tbWifi.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					WifiFreshStateStoreUtil.save(getApplicationContext(), true);
				}else{
					WifiFreshStateStoreUtil.save(getApplicationContext(), false);
				}
				
			}
		});
	}
	/**
	 * Builds the current storage path label (the books root plus "/Books"), hides it, and opens
	 * the download-path screen for a result.
	 */
	private void initDownLoadStoreLayout() {
		TextView tvPath = (TextView) findViewById(R.id.tv_current_storage);
		tvPath.setText(getString(R.string.download_store_current)+ HctConstants.getBooksRootPath(getApplicationContext())+"/Books");
		//隐藏存储目录
		tvPath.setVisibility(View.GONE);
		View lytDownloadSetting = findViewById(R.id.lyt_download_setting);
		lytDownloadSetting.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),DownloadStoreSettingActivity.class);
				// The result is handled in onActivityResult, which rebuilds this row and the
				// clear-cache row so both use the new root path.
				startActivityForResult(intent, DOWNLOAD_STORE_POSITION);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		
	}

	private void initClearCacheLayout() {
		final FrameLayout clearCacheLyt = (FrameLayout) findViewById(R.id.lyt_clear_cache);
		// The cache folder is the books root with "/Books" appended, for example a root of
		// "/sdcard/app" gives "/sdcard/app/Books".
		final String local = HctConstants.getBooksRootPath(getApplicationContext())+"/Books";
		
		clearCacheLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				clearCacheDiaolg(clearCacheLyt,local);
				
			}
		});
		// The size is measured as soon as the row is built, so the label fills in without a tap.
		updateCacheSize(local);
		
	}

	private void initQrcodeDownloadLayout() {
		LinearLayout qrcodeDownloadLyt = (LinearLayout) findViewById(R.id.lyt_qrcode_download);
		qrcodeDownloadLyt.setOnClickListener(new OnClickListener() {	
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this, QrcodeDownloadActivity.class);
				startActivity(intent);
			}
		});	
	}

	private void initAddFeedLayout() {
		LinearLayout addFeedLyt = (LinearLayout) findViewById(R.id.lyt_add_feed);
		addFeedLyt.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				//添加友盟自定义事件统计
				MobclickAgent.onEvent(SettingActivity.this, "Account_setting_feadback");
				Intent intent = new Intent(SettingActivity.this, AddFeedActivity.class);
				startActivity(intent);
			}
		});
	}

	private void initAboutUsLayout() {
		LinearLayout aboutUsLyt = (LinearLayout) findViewById(R.id.lyt_about_us);
		aboutUsLyt.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				//添加友盟自定义事件统计
				MobclickAgent.onEvent(SettingActivity.this, "Account_about_us");
				Intent intent = new Intent(SettingActivity.this, AboutUsActivity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Opens SupportMidActivity; the "info_type" extra picks the content, and this row, the
	 * points-rule row and the upgrade-notes row differ only in that value.
	 */
	private void initSupportMidLayout() {
		LinearLayout supportMidLyt = (LinearLayout) findViewById(R.id.lyt_support_mid);
		supportMidLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,SupportMidActivity.class);
				intent.putExtra("info_type", "Support_Machine");
				startActivity(intent);
			}
		});
	}
	private void initUpgradeDescription() {
		LinearLayout supportMidLyt = (LinearLayout) findViewById(R.id.lyt_version_description);
		supportMidLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(SettingActivity.this,SupportMidActivity.class);
				intent.putExtra("info_type", "Version_update");
				startActivity(intent);
			}
		});
		
	}

	/**
	 * Shows the installed version name and starts a version check at once; tapping the row checks
	 * again and may show the upgrade dialog.
	 */
	private void initVersionUpdateLayout() {
		final TextView versionNameTv = (TextView) findViewById(R.id.tv_version_name);
		String sVersionName = VersionUtil.getAppVersionName(SettingActivity.this);
		versionNameTv.setText(sVersionName);
		// The value sent to the server as the version code is the version name string read above.
		final String versionCode = String.valueOf(sVersionName);

		LinearLayout versionUpdateLyt = (LinearLayout) findViewById(R.id.lyt_version_update);
		versionUpdateLyt.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				//添加友盟自定义事件统计
				MobclickAgent.onEvent(SettingActivity.this, "Account_version_update");
				// The label shows a waiting hint until renderVersion replaces it; if the check
				// fails, only a toast appears and the hint stays.
				versionNameTv.setText(getString(R.string.click_get_version_hint));
				loadVersionStatus(versionCode, true);
			}
		});
		// The first check runs without a dialog, so opening the screen only updates the label and
		// the "new" badge.
		loadVersionStatus(versionCode, false);
	}

	private void initThemeSettingLayout() {
		LinearLayout themeSettingLyt = (LinearLayout) findViewById(R.id.lyt_theme_setting);
		themeSettingLyt.setOnClickListener(new OnClickListener() {


			@Override
			public void onClick(View v) {
				//添加友盟自定义事件统计
				MobclickAgent.onEvent(SettingActivity.this, "Account_theme_setting");
				Intent intent = new Intent(SettingActivity.this, ThemeSettingActivity.class);
				startActivityForResult(intent, THEME_SETTING_REQUEST_CODE);
			}
		});
	}

	/**
	 * Lets a logged-in user log out, which clears the stored login and auto-login data and
	 * restarts the main screen.
	 */
	private void initLoginOutLayout() {
		LinearLayout logOutView = (LinearLayout) findViewById(R.id.lyt_logout);
		LoginResultEntity entity = LoginResultStoreUtil.get(SettingActivity.this);
		// The row is hidden when there is no stored login or its personId is blank; the listener
		// is still attached below.
		if (entity == null || entity.personId == null || entity.personId.trim().equals("")) {
			logOutView.setVisibility(View.GONE);
		}
		logOutView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//添加友盟自定义事件统计
				MobclickAgent.onEvent(SettingActivity.this, "Account_cancel_login");
				// The login is read before it is deleted so its phone number can still be handed
				// to HctConstants afterwards.
				LoginResultEntity loginResultEntity = LoginResultStoreUtil.get(SettingActivity.this);
				LoginResultStoreUtil.delete(SettingActivity.this);
				LoginInStoreUtil.deleteAutoLoginIn(SettingActivity.this);
				Toast.makeText(SettingActivity.this, getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
				
				Intent intent = new Intent(SettingActivity.this,MainActivityV2.class);
				//通知主界面转到登陆页面
				HctConstants.setFinish_mian_start_login(true);
				HctConstants.setLoginout_phone(loginResultEntity.phone);
				// The main activity is started with FLAG_ACTIVITY_NEW_TASK, and this screen then
				// finishes itself.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
				SettingActivity.this.finish();
			}
		});
	}
	/**
	 * Applies a version check result: "true" shows the up-to-date text, hides the badge and shows
	 * a toast; "false" shows the new-version text and badge, and opens the upgrade dialog only if
	 * bShowDialog is set.
	 */
	private void renderVersion(CheckVersionEntity entity,boolean bShowDialog) {
		TextView versionNameTv = (TextView) findViewById(R.id.tv_version_name);
		ImageView newIv = (ImageView) findViewById(R.id.iv_new);
		// Any isNew value other than "true" or "false" leaves the label and badge unchanged.
		if (entity.isNew.equals("true")) {
			// 已经是最新的
			versionNameTv.setText(getString(R.string.is_new_version_hint));
			newIv.setVisibility(View.GONE);
			Toast.makeText(SettingActivity.this, getString(R.string.is_new_version_hint), Toast.LENGTH_SHORT).show();
		} else if (entity.isNew.equals("false")) {
			// 有新版本
			versionNameTv.setText(getString(R.string.has_new_version_hint));
			newIv.setVisibility(View.VISIBLE);
			if(bShowDialog){
				VersionDialogUtil versionDialogUtil = new VersionDialogUtil();
				versionDialogUtil.updateVersionRecommendDialog(SettingActivity.this, entity);
			}
		}		
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Runs whatever the result code is, so the path label and cache size are rebuilt even if
		// the user just backs out.
		if(requestCode == DOWNLOAD_STORE_POSITION){
			initDownLoadStoreLayout();
			initClearCacheLayout();
		}
		// Only the theme request acts on RESULT_OK; other request codes fall through to the
		// default case.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case THEME_SETTING_REQUEST_CODE:
				initSkinLayout();
				break;
			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Checks the server for a newer version on a worker thread and hands the outcome to a
	 * UI-thread Handler, which hides the spinner, re-enables the row and either renders the result
	 * or shows a network-error toast.
	 */
	private void loadVersionStatus(final String versionCode, final boolean bShowDialog) {
		final FrameLayout versionStatusLyt = (FrameLayout) findViewById(R.id.lyt_version_status);
		final ProgressBar loadingPb = (ProgressBar) versionStatusLyt.findViewById(R.id.pb_loading);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				loadingPb.setVisibility(View.GONE);
				versionStatusLyt.setClickable(true);
				// Case 2 carries the HctResult in msg.obj; case 0 covers every other outcome, so
				// other what values do nothing beyond resetting the spinner.
				switch (msg.what) {
				case 2:
					HctResult hResult = (HctResult) msg.obj;
					CheckVersionEntity entity = (CheckVersionEntity)hResult.data;
					renderVersion(entity,bShowDialog);
					break;
				case 0:
					Toast.makeText(SettingActivity.this, getString(R.string.net_error_hint), Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};
		loadingPb.setVisibility(View.VISIBLE);
		versionStatusLyt.setClickable(false);
		Thread thread = new Thread() {
			public void run() {
				// A new Message has what equal to 0, so if checkVersion throws, the handler still
				// gets 0 and shows the network-error toast.
				Message message = new Message();
				try {
					HctController hctController = new HctController(SettingActivity.this);
					HctResult hResult = hctController.checkVersion(versionCode);
					// Only status 2 is treated as success; any other status is mapped to 0, for
					// example a status of 1 becomes 0 and shows the error toast.
					if (hResult.status == 2) {
						message.what = hResult.status;
						message.obj = hResult;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		};
		thread.start();
	}
	/**
	 * Listens for the "switch_language_action_name" broadcast so this screen can close when the
	 * language changes.
	 */
	private void initSwitchLanguageReciever() {
		mLanguageReceiver = new SwitchLanguageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("switch_language_action_name");
		registerReceiver(mLanguageReceiver, filter);
	}
	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; the receiver is unregistered before the superclass
		// tears the activity down.
		unregisterReceiver(mLanguageReceiver);
		super.onDestroy();
	}
	/**
	 * Inner class so it can reach the enclosing activity; it ignores the intent's extras and just
	 * finishes the screen.
	 */
	public class SwitchLanguageReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			SettingActivity.this.finish();
		}
		
	}
}
