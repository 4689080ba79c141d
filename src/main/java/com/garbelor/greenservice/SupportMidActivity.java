/*
 * Loads one server-supplied HTML page, chosen by the info_type extra, into a WebView under the
 * skin background. The title comes from the same type. The page comes from
 * HctController.getContentByInfoType on a background thread and returns to a main-thread handler
 * as message 2 with the HctResult, or as message 0 for any failure, which shows the reload panel.
 */
package com.garbelor.greenservice;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.SupportMidEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.HctConstants;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

/**
 * Shows one server-provided information page (supported machines, version notes, points rules or
 * machine help), chosen by the "info_type" extra, as HTML in a WebView.
 */
public class SupportMidActivity extends ParentActivity {
	private WebView webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_support_mid);

		// Null when the extra is absent; getTitleId then falls back to the last title, and the
		// request is made with null.
		String infoType = getIntent().getStringExtra(HctConstants.ON_ACTIVITY_KEY_INFO_TYPE);

		//初始化主题皮肤
		initSkinLayout();

		//初始化顶部标题栏
		initTitleButtonBar(infoType);

		webView = (WebView) findViewById(R.id.wv_content);
		// A transparent background lets the skin behind show through the page.
		webView.setBackgroundColor(0);
		webView.getSettings().setDefaultTextEncodingName("UTF-8");

		//加载页面内容
		initContentByInfoType(infoType);
	}

	private void initSkinLayout() {
		View parentLyt = findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	private void initTitleButtonBar(String infoType) {
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(getTitleId(infoType)));

		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Title of each page type: the settings rows' own names for the points rules and the version
	 * notes, the support title for supported machines, and the other title for machine help.
	 */
	private int getTitleId(String infoType) {
		// Compared with equals on the constant, so a null type reaches the final default.
		if ("Point_Rule".equals(infoType)) {
			return R.string.points_rule_hint;
		} else if ("Version_update".equals(infoType)) {
			return R.string.version_update_description;
		} else if ("Support_Machine".equals(infoType)) {
			return R.string.support_mid_title_hint;
		}
		return R.string.support_mid_title_hint_else;
	}

	/**
	 * Fetches the page on a background thread; a failure or an exception shows the reload panel,
	 * whose button starts the request again.
	 */
	private void initContentByInfoType(final String infoType) {
		final LinearLayout loadLyt = (LinearLayout) findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt = (LinearLayout) findViewById(R.id.lyt_default_reload);
		final Button reloadBtn = (Button) findViewById(R.id.btn_default_reload);

		@SuppressLint("HandlerLeak")
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0://数据请求错误
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.VISIBLE);
					// Each failure sets a new listener, replacing the previous one, and a click
					// starts a fresh request with a new handler.
					reloadBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							initContentByInfoType(infoType);
						}
					});
					break;
				case 2://有数据
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
					HctResult result = (HctResult) msg.obj;
					SupportMidEntity entity = (SupportMidEntity) result.data;
					// The page is given as a string with a null base URL, so relative links in it
					// have no base to resolve against.
					webView.loadDataWithBaseURL(null, entity.content, "text/html", "utf-8", null);
					break;
				default:
					break;
				}
			}
		};

		// Every request, including a reload, shows the loading panel and hides the reload panel
		// first.
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);

		new Thread() {
			public void run() {
				// A new Message has what 0, so an exception also ends in the reload panel.
				Message message = new Message();
				try {
					HctController controller = new HctController(SupportMidActivity.this);
					HctResult result = controller.getContentByInfoType(infoType);
					// Only status 2 counts as data; any other status leaves what at 0 and shows
					// the reload panel.
					if (result.status == 2) {
						message.what = result.status;
						message.obj = result;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent on every path, so the screen always leaves the loading state.
				handler.sendMessage(message);
			}
		}.start();
	}
}
