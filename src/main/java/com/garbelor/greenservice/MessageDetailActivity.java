/*
 * MessageDetailActivity shows one message. The title and date come from the serialized
 * MessagesEntity in the launching intent, and the HTML body is fetched by id on a worker thread. A
 * Handler toggles the loading and reload layouts and renders the body in a WebView. Link taps are
 * passed to external VIEW intents. After each page load, injected script wires every image to a
 * JavaScript bridge that opens ShowMegaImageActivity.
 */
package com.garbelor.greenservice;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.MessagesListEntity.MessagesEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

/**
 *  消息详情
 */
public class MessageDetailActivity extends ParentActivity {
	/**
	 * Assigned in initMessageContentWebView, which onCreate runs before initWindow starts the
	 * fetch, so the handler always finds it set.
	 */
	private WebView webView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message_detail);
		
		//初始化主体布局
		initSkinLayout();
		
		//初始化消息显示webview
		initMessageContentWebView();
				
		//初始化顶部标题栏
		initTitleButtonBar();
		
		//初始化窗体数据
		initWindow();
	}
	
	//初始化消息显示webview
	private void initMessageContentWebView(){
		webView = (WebView) findViewById(R.id.wv_msg_contents);
		// A color value of 0 is transparent, so the skin background shows through the page.
		webView.setBackgroundColor(0); // 设置背景色 
	}
	
	//初始化主题皮肤
	private void initSkinLayout(){
		LinearLayout parentLyt = (LinearLayout)findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(MessageDetailActivity.this));
	}
	
	//初始化顶部标题栏
	private void initTitleButtonBar(){
		//设置标题
		TextView titleTv=(TextView)findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.message_detail_title_hint));
		
		//设置返回按钮监听器
		ImageButton backBtn=(ImageButton)findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				MessageDetailActivity.this.finish();
			}});
	}
	
	//初始化窗体数据
	private void initWindow(){
		// The caller must supply this extra; its id drives the content fetch below.
		MessagesEntity entity=(MessagesEntity)getIntent().getSerializableExtra("MessagesEntity");
		
		//渲染Message的标题
		renderMessageTitle(entity);
		
		//通过messageId加载消息内容
		initMessageContentById(entity.id);
	}
	
	//渲染Message的标题
	private void renderMessageTitle(MessagesEntity entity){
		TextView msgTitleTv=(TextView)findViewById(R.id.tv_msg_title);
		TextView dateTv=(TextView)findViewById(R.id.tv_date);
		
		msgTitleTv.setText(entity.msgTitle);
		dateTv.setText(entity.date);
	}

	//通过messageId加载消息内容
	private void initMessageContentById(final String id){
		final LinearLayout loadLyt=(LinearLayout)findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt=(LinearLayout)findViewById(R.id.lyt_default_reload);
		final Button reloadBtn=(Button)findViewById(R.id.btn_default_reload);

		@SuppressLint("HandlerLeak")
		final Handler handler=new Handler() {
			@Override
			public void handleMessage(Message msg) {
				HctResult result=new HctResult();
				
				switch(msg.what) {
				// On failure the loading view is swapped for the reload view, and the button
				// retries the same id. The retry shows loading again, builds a new handler and
				// starts a new thread.
				case 0://数据请求错误
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.VISIBLE);
					
					reloadBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							initMessageContentById(id);
						}
					});
					
					break;
				case 1://没数据
					// This case leaves the loading view visible; the worker never sends 1.
					break;
				case 2://有数据
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
					
					result=(HctResult)msg.obj;
					MessagesEntity entity=(MessagesEntity)result.data;
					
					//渲染消息内容
					renderMessageContentUseWebView(entity);
					break;
				default:
					break;
				}
			}
			
			@SuppressLint("JavascriptInterface") 
			private void renderMessageContentUseWebView(MessagesEntity entity){
				webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);  
				// The client supplies the external link handling and the image wiring that runs
				// after each page load.
				webView.setWebViewClient(mWebViewClient);  
				webView.requestFocus(View.FOCUS_DOWN);//设置view获取焦点  
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setSupportZoom(true); // 支持缩放
				webView.getSettings().setDefaultTextEncodingName("UTF-8");
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setJavaScriptEnabled(true);//支持js
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);//允许js自动打开窗口
				webView.getSettings().setPluginState(WebSettings.PluginState.ON);//启动网页中的插件
				webView.getSettings().setSupportMultipleWindows(true);//多窗口
				webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);//正常字体
				
				webView.getSettings().setSaveFormData(false);//不保存表单数据
				webView.getSettings().setSavePassword(false);//不保存密码
				webView.getSettings().setUseWideViewPort(false);
				webView.setSaveEnabled(false);//不保存webview状态
				webView.clearCache(true);//回收缓存
				
				//图片点击放大
				webView.addJavascriptInterface(new JavascriptInterface(MessageDetailActivity.this),"imagelistner");//设置javascript的交互接口
				
				// The HTML string from the server is loaded with no base URL.
				webView.loadDataWithBaseURL(null, entity.msgContent, "text/html", "uft-8", null);  
			}
		};
		
		// Loading is shown and reload hidden before the thread starts, both on the first call and
		// on each retry.
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);
		
		new Thread(){
			public void run(){
				
				// If getMessageById throws, what stays 0, so the reload button appears.
				Message message=new Message();
				try {
					HctController controller=new HctController(MessageDetailActivity.this);
					HctResult result=controller.getMessageById(id);
					
					if(result.status==2){
						message.what=result.status;
						message.obj=result;
					}else{
						message.what=0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				handler.sendMessage(message);
			}
		}.start();
	}
	

	private WebViewClient mWebViewClient=new WebViewClient(){ 
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
		
		@Override
		public void onReceivedHttpAuthRequest(WebView view,HttpAuthHandler handler, String host, String realm) {
			super.onReceivedHttpAuthRequest(view, handler, host, realm);
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}
		
		@Override 
		public void onPageFinished(WebView view, String url) {  
			super.onPageFinished(view, url);  
			// Runs after every load, so images in the rendered content get click handlers.
			addImageClickListner();
		} 

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}
		
		@Override   
		public boolean shouldOverrideUrlLoading(WebView view, String url) {  
			// Every navigation is handed to an external VIEW intent. Returning true stops the
			// WebView loading the URL itself. If no app can handle the link, the exception is only
			// printed.
			Intent intent = new Intent();
			intent.setAction("android.intent.action.VIEW");
			Uri content_url = Uri.parse(url);
			intent.setData(content_url);
			try {
				MessageDetailActivity.this.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
			return true;
		} 
	};
	
	public class JavascriptInterface{
		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}
		
		/**
		 * This annotation exposes the method to page JavaScript on API 17 and above.
		 */
		@android.webkit.JavascriptInterface
		public void openImage(String img) {
			Intent intent = new Intent();
			intent.putExtra("image", img);
			intent.setClass(MessageDetailActivity.this, ShowMegaImageActivity.class);
			// CLEAR_TOP clears activities above an existing ShowMegaImageActivity instance in the
			// task.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
			MessageDetailActivity.this.startActivity(intent);
		}
	} 
	
	private void addImageClickListner() {  
		// The script loops over all img elements and sets each onclick to pass the image's src to
		// openImage.
		webView.loadUrl("javascript:(function(){" +"var objs = document.getElementsByTagName(\"img\"); " +
				"for(var i=0;i<objs.length;i++)  " + "{    objs[i].onclick=function()      " +
				"{          window.imagelistner.openImage(this.src);      }  }" + "})()");  
	}  
}
