package com.garbelor.greenservice;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.AsyncImageLoader;
import com.garbelor.greenservice.utils.HctConstants;
import com.garbelor.greenservice.utils.Md5Util;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

public class ShowMegaImageActivity extends ParentActivity
{

    /**
     * (non-Javadoc)
     * 
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The layout must be set before initSkinLayout and initWindow look up their views, or
        // findViewById returns null.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_mega_image);
        initSkinLayout();
        initWindow();
    }

    /**
     * @Title: initSkinLayout
     * @Description: 初始化皮肤
     * @param
     * @return void
     * @throws
     */
    private void initSkinLayout()
    {
        // 1.皮肤
        View parentLyt = this.findViewById(R.id.lyt_parent);
        parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
    }

    private void initWindow()
    {
        // 1.如果链接是本地的，直接展示
        String path = this.getIntent().getStringExtra("image");
        WebView webView = (WebView) this.findViewById(R.id.wv_contents);
        // initWebView configures the view it is given and returns that same instance.
        webView = this.initWebView(webView);
        // The close-on-tap listener is attached before either branch runs, so a user can also
        // leave while a remote image is still loading.
        this.initLoadLayoutClick();
        // A local file is rendered directly and the loading layout hidden; remote URLs load
        // asynchronously; a path with any other prefix runs neither branch, so nothing is
        // rendered.
        if (path.startsWith("file://"))
        {
            this.renderWebView(webView, path);
            LinearLayout loadLyt = (LinearLayout) this.findViewById(R.id.lyt_default_load);
            loadLyt.setVisibility(View.GONE);
        }
        else if (path.startsWith("http://") || path.startsWith("https://"))
        {
            this.loadImage(path, webView);
        }

    }

    /**
     * @Title: loadImage
     * @Description: 加载网络图片到本地缓存后展示，失败时显示重新加载按钮
     * @param
     * @return void
     * @throws
     */
    private void loadImage(final String path, final WebView webView)
    {
        final LinearLayout loadLyt = (LinearLayout) this.findViewById(R.id.lyt_default_load);
        final LinearLayout reLoadLyt = (LinearLayout) this.findViewById(R.id.lyt_default_reload);
        final Button reLoadBtn = (Button) this.findViewById(R.id.btn_default_reload);
        // Root path plus a fixed sub-folder plus the MD5 of the full URL, so one URL always maps
        // to one file name; both the immediate branch and the callback render this file rather
        // than the returned Drawable.
        final String sCacheUrl = HctConstants.DEFAULT_ROOT_PATH + "/hct/gree/sales_service/cache/" + Md5Util.md5(path);
        AsyncImageLoader imageLoader = new AsyncImageLoader();

        // The return value decides whether the image can be shown now; the callback handles the
        // later outcome.
        Drawable cacheDrawable = imageLoader.loadDrawable(path, this, true, new AsyncImageLoader.ImageCallback()
        {

            @Override
            public void imageLoaded(Drawable imageDrawable, String imageUrl)
            {
                // A null drawable hides the spinner and shows the reload layout, whose button
                // calls loadImage again with the same path and view, restarting with the spinner
                // visible.
                if (imageDrawable != null)
                {
                    ShowMegaImageActivity.this.renderWebView(webView, "file://" + sCacheUrl);
                    loadLyt.setVisibility(View.GONE);
                }
                else
                {
                    loadLyt.setVisibility(View.GONE);
                    reLoadLyt.setVisibility(View.VISIBLE);
                    reLoadBtn.setOnClickListener(new View.OnClickListener()
                    {
                        public void onClick(View v)
                        {
                            ShowMegaImageActivity.this.loadImage(path, webView);
                        }
                    });
                }
            }
        });
        // A non-null return means the image is already available, so it is rendered without
        // waiting and both placeholder layouts are hidden; otherwise the spinner stays until the
        // callback runs.
        if (cacheDrawable != null)
        {
            this.renderWebView(webView, "file://" + sCacheUrl);
            loadLyt.setVisibility(View.GONE);
            reLoadLyt.setVisibility(View.GONE);
        }
        else
        {
            loadLyt.setVisibility(View.VISIBLE);
            reLoadLyt.setVisibility(View.GONE);
        }
    }

    /**
     * @Title: initLoadLayoutClick
     * @Description: 点击加载区域时关闭页面
     * @param
     * @return void
     * @throws
     */
    private void initLoadLayoutClick()
    {
        LinearLayout loadLyt = (LinearLayout) this.findViewById(R.id.lyt_default_load);
        loadLyt.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                ShowMegaImageActivity.this.finish();
            }
        });
    }

    /**
     * 呈现页面内容到WebView
     * 
     * @param
     * @return void
     */
    private void renderWebView(WebView webView, String path)
    {
        StringBuilder sHtml = this.makeHtmlContent(path);
        webView.loadDataWithBaseURL(null, sHtml.toString(), "text/html", "uft-8", null);
    }

    @SuppressLint("JavascriptInterface")
    private WebView initWebView(WebView webView)
    {
        // 设置背景色
        webView.setBackgroundColor(0); // 设置背景色
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);// 设置滚动条
        // This client passes link clicks to other apps and injects the body-click script after
        // every page load.
        webView.setWebViewClient(this.mWebViewClient);
        webView.requestFocus(View.FOCUS_DOWN);
        // 不阻止加载网络图片
        webView.getSettings().setBlockNetworkImage(false);
        // 是否开启缩放功能
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setSupportMultipleWindows(true);
        webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setSavePassword(false);
        webView.getSettings().setUseWideViewPort(true);
        webView.setSaveEnabled(false);
        // Passing true clears disk files as well as the in-memory cache.
        webView.clearCache(true);
        // The injected script calls window.onBodyClickListner.onBodyClick(), so this registered
        // name must match the one in addImageClickListner exactly.
        webView.addJavascriptInterface(new JavascriptInterface(this), "onBodyClickListner");
        return webView;
    }

    private StringBuilder makeHtmlContent(String path)
    {
        StringBuilder sHtml = new StringBuilder();
        sHtml.append("<head>");
        // The viewport fits the page to the device width and lets the user pinch-zoom between 0.5x
        // and 4x.
        sHtml.append("<meta name=\"viewport\" content=\"width=device-width,height=device-height, initial-scale=1.0, minimum-scale=0.5, maximum-scale=4.0, user-scalable=yes\" />");
        sHtml.append("</head>");
        sHtml.append("<body style=\"width:100%;height:100%;border:0;margin:0;padding:0;\">");
        // A full-size table cell with centre and middle alignment centres the image both
        // horizontally and vertically.
        sHtml.append("<table style=\"width:100%;height:100%;\">");
        sHtml.append("<tr>");
        sHtml.append("<td align=\"center\" valign=\"middle\">");
        sHtml.append("<img style=\"width:100%;height:auto;\" src='");
        // 转义后再放入单引号属性值中
        sHtml.append(path.replace("&", "&amp;").replace("'", "&#39;"));
        sHtml.append("'>");
        sHtml.append("</td>");
        sHtml.append("</tr>");
        sHtml.append("</table>");
        sHtml.append("</body>");
        return sHtml;
    }

    private void addImageClickListner(WebView webView)
    {
        // 给body添加onclick函数，点击时调用本地接口关闭页面
        StringBuilder sBodyClickJs = new StringBuilder();
        // A javascript: URL runs the function inside the current page instead of navigating away
        // from it.
        sBodyClickJs.append("javascript:(function(){");
        sBodyClickJs.append("var objs = document.getElementsByTagName(\"body\"); ");
        sBodyClickJs.append("for(var i=0;i<objs.length;i++)  ");
        sBodyClickJs.append("{");
        sBodyClickJs.append("    objs[i].onclick=function()  ");
        sBodyClickJs.append("    {  ");
        sBodyClickJs.append("        window.onBodyClickListner.onBodyClick();  ");
        sBodyClickJs.append("    }  ");
        sBodyClickJs.append("}");
        sBodyClickJs.append("})()");
        webView.loadUrl(sBodyClickJs.toString());
    }

    // 注入js函数监听
    public class JavascriptInterface
    {
        private Context context;

        public JavascriptInterface(Context context)
        {
            this.context = context;
        }

        /**
         * The annotation marks this method as callable from page script on newer WebView versions;
         * without it the body tap would do nothing.
         */
        @android.webkit.JavascriptInterface
        public void onBodyClick()
        {
            ShowMegaImageActivity.this.finish();
        }

    }

    private WebViewClient mWebViewClient = new WebViewClient()
    {

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            super.onReceivedError(view, errorCode, description, failingUrl);

        }

        @Override
        public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
        {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }

        @Override
        public void onLoadResource(WebView view, String url)
        {
            super.onLoadResource(view, url);
        }

        // A new document replaces the old body on every load, including each renderWebView call,
        // so the click handler is injected again after every finished page.
        public void onPageFinished(WebView view, String url)
        {
            super.onPageFinished(view, url);
            addImageClickListner(view);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            super.onPageStarted(view, url, favicon);

        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Every navigation the page tries is sent out as an ACTION_VIEW intent for the parsed
            // URL.
            Intent intent = new Intent();
            intent.setAction("android.intent.action.VIEW");
            Uri content_url = Uri.parse(url);
            intent.setData(content_url);
            try
            {
                startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                e.printStackTrace();
            }
            // Returning true stops the WebView from loading the URL itself.
            return true;
        }
    };
}
