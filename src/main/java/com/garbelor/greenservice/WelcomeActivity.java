/*
 * Splash screen that applies the stored language, shows the cached welcome picture and message,
 * refreshes loading info in the background, then moves on after a delay or a tap. Language works
 * in two passes. The first pass, without the "second_time" extra, sets the locale and relaunches
 * this activity; the relaunched pass skips that step. welcome() can be scheduled more than once
 * (timer and taps), but bFirstSwitchActivity lets only the first firing start the next screen.
 * Loading info fetched now is stored through WelcomePicUtil, while this launch renders whatever
 * was stored earlier.
 */
package com.garbelor.greenservice;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.LoadingInfoEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.AsyncImageLoader;
import com.garbelor.greenservice.utils.HctConstants;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.LanguageSettingUtil;
import com.garbelor.greenservice.utils.LoginInStoreUtil;
import com.garbelor.greenservice.utils.Md5Util;
import com.garbelor.greenservice.utils.ScreenUtil;
import com.garbelor.greenservice.utils.SelectStoreUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.WelcomePicUtil;
import com.mato.sdk.proxy.Proxy;
import com.umeng.analytics.MobclickAgent;

import java.util.Locale;

public class WelcomeActivity extends ParentActivity {
	/**加载时间 */
	private static final long LOADING_TIME = 100L;
	/**
	 * Delay in milliseconds before the automatic switch; a tap uses the 100 ms LOADING_TIME
	 * instead.
	 */
	private static final long SWITCH_TIME = 10000L;
	/**
	 * Set by the first switch message handled; later messages see true and do nothing.
	 */
	private boolean bFirstSwitchActivity = false;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When a relaunch has just been started, this instance stops here, with no layout and no
        // timers.
        if(initLanguage())
        	return;
        Proxy.start(this);
        setContentView(R.layout.activity_welcome);
        initSwitchOnClick();
        initWebView();
        loadWelcomePic(WelcomePicUtil.get(this));
        getLoadingInfo();
        welcome(SWITCH_TIME);
	}
	
	/**
	 * Returns true only when it started a relaunch: stored value 0 gives Chinese and 1 gives
	 * English. Any other value, or the second pass, returns false and keeps the current locale.
	 */
	private boolean initLanguage() {
		int iLanguage;
		String secondTime = getIntent().getStringExtra("second_time");
		if(secondTime == null || secondTime.trim().length() == 0) {
			iLanguage = LanguageSettingUtil.get(this);
		}
		else {
			return false;
		}
		boolean result = false;
		switch(iLanguage){
		case 0:
			switchLanguage(Locale.CHINESE);
			result = true;
			break;
		case 1:
			switchLanguage(Locale.ENGLISH);
			result = true;
			break;
		}
		return result;
	}
	private void switchLanguage(Locale locale) {    
	    // 得到系统当前Configuration对象    
	    Resources resources = getResources();  
	    Configuration config = resources.getConfiguration();    
	    // 得到当前的分辨率    
	    DisplayMetrics dm = resources.getDisplayMetrics();    
	    // Changes the shared resources configuration in place, so the relaunched instance loads
	    // its strings in the new locale.
	    config.locale = locale;    
	    resources.updateConfiguration(config, dm); 
	    Intent intent = new Intent(this, WelcomeActivity.class);
	    // The original extras are carried over. "second_time" makes initLanguage return false in
	    // the new instance, which stops it relaunching again.
	    intent.putExtras(getIntent());
	    intent.putExtra("second_time", "true");
	    startActivity(intent);
	    finish();
	}
	
	private void initSwitchOnClick() {
		View touchV = this.findViewById(R.id.tv_touch);
		touchV.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				// Each tap schedules another switch; the flag makes any extra ones do nothing.
				welcome(LOADING_TIME);
			}
		});
	}
	private void initWebView() {  
		WebView webView = (WebView) findViewById(R.id.wv_top);
		// Color 0 is fully transparent, so what lies behind shows through until a picture loads.
		webView.setBackgroundColor(0);
		dealWebViewParams(webView);
	}
	
	private void dealWebViewParams(WebView webView) {
		ImageView topIv = (ImageView)this.findViewById(R.id.iv_top);
		ScreenUtil screenUtil = new ScreenUtil();
		int screenWidth = screenUtil.getScreenWidth(this);
		// Height scales with screen width, using integer division. For a 1080-wide screen:
		// 1080*996/800 = 1344 normally, or 1080*1537/1082 = 1534 on a long screen. The same params
		// size both the WebView and the ImageView.
		if(!screenUtil.bLongScreen(this)) {
			int webViewHeight = screenWidth * 996/800;
			LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					webViewHeight);
			webView.setLayoutParams(params);
			topIv.setLayoutParams(params);
		}
		else if(screenUtil.bLongScreen(this)) {
			int webViewHeight = screenWidth * 1537/1082;
			LayoutParams params = new FrameLayout.LayoutParams(
					LayoutParams.MATCH_PARENT,
					webViewHeight);
			webView.setLayoutParams(params);
			topIv.setLayoutParams(params);
		}
	}
	/**
	 * umeng analytics
	 */
	@Override
	protected void onResume() {
		// Push and analytics SDKs are told of resume before super, and of pause after super.
		JPushInterface.onResume(this);
		MobclickAgent.onResume(this);
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
		MobclickAgent.onPause(this);
	}
	
	private void welcome(final long longTime) {
		// Built on the main thread, so the activity switch runs there; the worker thread only
		// supplies the delay.
		final Handler activitySwitcher = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(bFirstSwitchActivity != true) {
					if (LoginInStoreUtil.isFirstInstall(WelcomeActivity.this)) {
						// On first install, the skin and selection are reset to defaults before
						// TipsActivity opens.
						ThemeStoreUtil.saveSkinId(WelcomeActivity.this, "R.drawable.ic_default_activity_bg");
						SelectStoreUtil.save(WelcomeActivity.this, 0);
						Intent i = new Intent();
						i.setClass(WelcomeActivity.this, TipsActivity.class);
						WelcomeActivity.this.startActivity(i);
						WelcomeActivity.this.finish();
					}
					else {
						Intent i = new Intent();
						// Incoming extras are passed on to Login, without the language relaunch
						// marker.
						if(WelcomeActivity.this.getIntent().getExtras() != null) {
								i.putExtras(WelcomeActivity.this.getIntent().getExtras());
								i.removeExtra("second_time");
						}
						i.setClass(WelcomeActivity.this, LoginActivity.class);
						WelcomeActivity.this.startActivity(i);
						WelcomeActivity.this.finish();
					}
					// Set in the same main-thread call that started the next screen, so a later
					// message sees it.
					bFirstSwitchActivity = true;
				}
			}
		};
		
		new Thread(){
			@Override
			public void run() {
				try {
					Thread.sleep(longTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent even if the sleep is interrupted, so the switch still happens, just early.
				activitySwitcher.sendEmptyMessage(0);
			}
		}.start();
	}
	
	private String buildGifUrl(String id) {
		ScreenUtil screenUtil = new ScreenUtil();
		// Long screens request index 5 and others index 4; appKind is fixed.
		String index = screenUtil.bLongScreen(WelcomeActivity.this) ? "&index=5" : "&index=4";
		String sUrl = "http://aftersales.example:7008/app/loading-mobile!outPicStream.do?id=" + id;
		sUrl = sUrl + index + "&appKind=saleApp";
		return sUrl;
	}
	private void loadWelcomePic(final LoadingInfoEntity entity) {
		final String gifUrl = buildGifUrl(entity.id);
		final AsyncImageLoader imageLoader = new AsyncImageLoader();
		// If the drawable is already cached, the page is rendered at once from the MD5 of the URL.
		// Otherwise the callback renders later, building the path from the imageUrl it is given.
		Drawable cacheDrawable = imageLoader.loadDrawable(gifUrl, WelcomeActivity.this, true,
				new AsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Drawable imageDrawable, String imageUrl) {
						// A null drawable renders nothing, so the message text is not shown
						// either.
						if(imageDrawable != null){
							renderWeclomePic("file://" + HctConstants.DEFAULT_ROOT_PATH
									+ "/hct/gree/sales_service/cache/" + imageUrl, entity.message);
						}
					}
				});
		if(cacheDrawable != null) {
			String md5Url = Md5Util.md5(gifUrl);
			renderWeclomePic("file://" + HctConstants.DEFAULT_ROOT_PATH
					+ "/hct/gree/sales_service/cache/" + md5Url, entity.message);
		}
	}
	/**
	 * Shows the welcome picture and the message text.
	 * @param sMessage
	 */
	private void renderWeclomePic(String filePath, String sMessage) {
		WebView webView = (WebView)findViewById(R.id.wv_top);
		// The image is stretched to fill the WebView's full width and height.
		String html = "<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, minimum-scale=0.5, maximum-scale=2.0, user-scalable=yes\" /></head>"
				+ "<body style=\"padding:0;margin:0;width:100%;height:100%;\"><img style=\"width:100%;height:100%;border:0;margin:0;padding:0;\" src=\""
				+ filePath + "\"></body>";
		webView.loadDataWithBaseURL(null, html, "text/html", "uft-8", null);
		
		TextView messageTv = (TextView)this.findViewById(R.id.tv_message);
		// An empty or whitespace-only message hides the text view.
		if(sMessage.trim().equals(""))
			messageTv.setVisibility(View.GONE);
		else {
			messageTv.setText(sMessage);
			messageTv.setVisibility(View.VISIBLE);
		}
	}
	
	private void getLoadingInfo() {
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				// The fetched entity is only saved for the next launch; nothing on screen changes
				// now.
				HctResult dnsResult = new HctResult();
				switch(msg.what){
				case 2:
					dnsResult = (HctResult) msg.obj;
					LoadingInfoEntity entity = (LoadingInfoEntity) dnsResult.data;
					WelcomePicUtil.save(WelcomeActivity.this, entity);
					break;
				}
			}
		};
		new Thread(){
			@Override
			public void run() {
				Message message = new Message();
				try {
					HctController controller = new HctController(WelcomeActivity.this);
					HctResult result = controller.getLoadingInfo();
					// Only status 2 is passed on. Any other status, or an exception, leaves what
					// at 0, which the handler ignores.
					if (result.status == 2) {
						message.what = result.status;
						message.obj = result;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}
}
