/*
 * Shows one entry of a book in a WebView and lets the user search and highlight text inside it.
 * All inputs come from the host activity's intent: the entry title id, the book id and a machine
 * name. A worker thread fetches the entry through HctController, and a Handler built on the UI
 * thread renders it. If the entry has no body of its own, the code fetches and joins its
 * sub-entries instead. Before loading, the HTML has its image links rewritten to local unzipped
 * files and its marked tables filtered by machine name. Searching reruns the same HTML through a
 * highlight pipeline on another thread, and the search history list is read from and written to a
 * keyword database.
 */
package com.garbelor.greenservice.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbelor.greenservice.ShowMegaImageActivity;
import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.DbKeywordController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.BookListEntity;
import com.garbelor.greenservice.model.BookZipTxtEntity;
import com.garbelor.greenservice.model.KeywordListEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.service.HctApplication;
import com.garbelor.greenservice.ui.adapter.SearchHistoryListAdapter;
import com.garbelor.greenservice.ui.widget.ScrollWebView;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.UnZipUtil;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntryDetailFragment extends Fragment {
	/**
	 * Root of the inflated layout. Every findViewById here goes through it, so no helper may run
	 * before onCreateView has set it.
	 */
	private View view;
	/**
	 * Set by the scroll callback to whether the last overscroll hit the top or bottom edge.
	 */
	private boolean fromY;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with a null parent, so the layout's root layout params are not resolved against
		// the fragment container.
		view = inflater.inflate(R.layout.activity_entry_detail_fragment, null);
		
		initSkinLayout();

		//获取按钮栏
		initTitleButtonBar();

		//加载内容
		initWindow();
		
		return view;
	}

	private void initSkinLayout() {
		View parentLyt = view.findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(getActivity()));
	}

	/**
	 * 隐藏历史列表，原本可见时返回true
	 */
	private boolean setHistoryViewGone() {
		boolean bFound = false;
		View historyView = view.findViewById(R.id.lyt_search_history);
		if (historyView.getVisibility() == View.VISIBLE) {
			// The list is hidden before clearFocus runs. Losing focus fires the focus listener,
			// which calls this method again, but by then the list is already GONE, so the second
			// call returns false and stops.
			historyView.setVisibility(View.GONE);
			clearFocus();
			bFound = true;
		}

		return bFound;
	}
	private void initTitleButtonBar() {
		// The title text comes straight from the activity intent; a missing extra leaves the
		// TextView empty.
		String titleContents = getActivity().getIntent().getStringExtra("titleContents");
		TextView titleTv = (TextView) view.findViewById(R.id.tv_title);
		titleTv.setText(titleContents);

		ImageButton backBtn = (ImageButton) view.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().finish();
			}
		});
	}

	/**
	 * 是否使用当前书籍ID true:使用 false:不使用
	 */
	private boolean bUseCurrentId() {
		// True when the "BookEntity.id" extra is an empty string. The extra must be present,
		// because equals is called on it directly.
		return getActivity().getIntent().getStringExtra("BookEntity.id").equals("");
	}

	private void initWindow() {
		Intent intent = getActivity().getIntent();
		String sEntryTitleId = intent.getStringExtra("entryTitleId");
		String machineName = intent.getStringExtra("search.machine.name");
		// Both branches load the same way and differ only in which intent extra supplies the book
		// id.
		if(bUseCurrentId()){
			String bookId = intent.getStringExtra("BookEntity.currentBookId");
			initContentById(sEntryTitleId, bookId,machineName);
		} else{
			String bookId = intent.getStringExtra("BookEntity.id");
			//只展示某一个型号的信息
			initContentById(sEntryTitleId, bookId,machineName);
		}
	}
	
	private void initSearchCount(final WebView webView,final String sHtmlContents, final String sSearchInput){
		final FrameLayout searchCountLyt = (FrameLayout) view.findViewById(R.id.lyt_search_count);
		final ProgressBar searchCountPb = (ProgressBar) view.findViewById(R.id.pb_search_count);
		// An empty query reloads the plain HTML with no highlighting and hides the count bar. The
		// clear button relies on this path to undo a search.
		if (sSearchInput.equals("")){
			searchCountLyt.setVisibility(View.GONE);//隐藏进度条，与字数总数
			
			webView.loadDataWithBaseURL(null, sHtmlContents,"text/html", "uft-8", null);
		} else if (!sSearchInput.equals("")) {
			// Created on the UI thread, so handleMessage runs there and may touch the WebView.
			// what carries the match count and obj carries the highlighted HTML.
			Handler handler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					String sHighlightContents = (String) msg.obj;
					webView.loadDataWithBaseURL(null, sHighlightContents,"text/html", "uft-8", null);
					
					renderSearchCountTv(msg.what);
					searchCountPb.setVisibility(View.GONE);//隐藏进度条，显示字数总数
				}
			};
			
			searchCountLyt.setVisibility(View.VISIBLE);
			searchCountPb.setVisibility(View.VISIBLE);//显示进度条
			
			// Highlighting walks the whole page with regexes and repeated string replacement, so
			// it runs off the UI thread while the progress bar shows.
			new Thread(){
				@Override
				public void run() {
					HightLightEntity entity = null;
					try {
						entity = setHighLightV2(sHtmlContents, sSearchInput);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// If setHighLightV2 throws, no message is sent, and the WebView keeps whatever
					// it showed before.
					if (entity != null){
						Message message = new Message();
						message.what = entity.iCount;
						message.obj = entity.sContents;
						handler.sendMessage(message);
					}
				}
			}.start();
		}
	}
	
	
	/**
	 * Highlights only text between tags, never tag names or attributes. The text is swapped out
	 * for numbered placeholders, counted and wrapped, then put back. For "<p>ab</p>" with query
	 * "ab": the match is ">ab<", the shell becomes "<p>[[{0}]]</p>", the count is 1, and the
	 * result is "<p><font ...>ab</font></p>".
	 */
	private HightLightEntity setHighLightV2(String sHtmlContents, String sSearchInput){
		HightLightEntity lightEntity = new HightLightEntity();
		
		ArrayList<String> matches = new ArrayList<String>();
		String temp = protectContent(sHtmlContents, matches);
		
		int iCount = updateSearchCount(matches, sSearchInput);
		ArrayList<String> highLightMatches = setMachesHightLightBackground(matches, sSearchInput);
		
		String sHighlightContents = restoreHtml(temp, highLightMatches);
		
		lightEntity.sContents = sHighlightContents;
		lightEntity.iCount = iCount;
		
		return lightEntity;
	}
	
	private ArrayList<String> setMachesHightLightBackground(ArrayList<String> matches, String sSearchInput){
		ArrayList<String> highLightMatches = new ArrayList<String>();
		for (String bean : matches){
			// Each stored match still carries the ">" and "<" from the regex. Dropping the first
			// and last character leaves only the text, and the brackets stay behind in the
			// placeholder shell.
			String subBean = bean.substring(1, bean.length() - 1);
			String highLightMatche = setHightLightBackground(subBean, sSearchInput);
			highLightMatches.add(highLightMatche);
		}
		
		return highLightMatches;
	}
	
	private int updateSearchCount(ArrayList<String> matches, String sSearchInput){
		int iCount = 0;
		
		for (String bean : matches){
			String subBean = bean.substring(1, bean.length() - 1);
			int start = 0;
			// Counts non-overlapping hits by restarting after each one. For "abab" and "ab": a hit
			// at 0 gives start 2, a hit at 2 gives start 4, and 4 is not below the length 4, so
			// the count is 2. The query must be non-empty, which initSearchCount guarantees.
			while ((subBean.indexOf(sSearchInput, start) >= 0) && start < subBean.length()) {
				iCount++;
				start = subBean.indexOf(sSearchInput, start) + sSearchInput.length();
			}
		}
		
		return iCount;
	}
	
    //把标签之间的文本替换为编号占位符，文本存入matches
    private String protectContent(String input, ArrayList<String> matches) {
        // Non-greedy, so each find spans from one ">" to the next "<". DOTALL lets text that
        // crosses line breaks be captured as one piece.
        String regEx = ">(.*?)<";
        Pattern htmlReg = Pattern.compile(regEx, Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
        Matcher matcher = htmlReg.matcher(input);
        while (matcher.find()) {
        	String matche = matcher.group();
        	// ">" directly followed by "<" holds no text, so it is not stored and not numbered.
        	if (!matche.trim().equals("><"))
        		matches.add(matche);
        }
        
        // Keeps the surrounding ">" and "<" so the tag structure stays intact. The closing brace
        // keeps "[[{1}]]" from matching inside "[[{10}]]" when the shell is restored.
        String markFormat = ">[[{%1$d}]]<";
        for (int i = 0; i < matches.size(); i++) {
            // Matches are replaced in the order they were found, each at its first remaining
            // occurrence. Pattern.quote stops page text such as "(" or "*" from being read as
            // regex syntax.
            input = input.replaceFirst(Pattern.quote(matches.get(i)), String.format(markFormat, i));
        }

        return input;
    }
	
	private String setHightLightBackground(String sHtmlContents, String sSearchInput){
		// Every occurrence in this text piece is wrapped in an orange-background font tag.
		// quoteReplacement keeps "$" or "\" in the query literal.
		if (sHtmlContents.contains(sSearchInput)){
			sHtmlContents = sHtmlContents.replaceAll(Pattern.quote(sSearchInput), Matcher.quoteReplacement("<font style=color:white;background:orange>"+sSearchInput+"</font>"));
		}
		
		return sHtmlContents;
	}
	
	private String restoreHtml(String input, ArrayList<String> matches) {
        // No angle brackets here, because protectContent left ">" and "<" around each placeholder.
        // Index i of the list must line up with placeholder i.
        String markFormat = "[[{%1$d}]]";
        for (int i = 0; i < matches.size(); i++) {
            // quoteReplacement is needed because page text may contain "$" or "\", which
            // replaceFirst would otherwise treat as group references.
            input = input.replaceFirst(Pattern.quote(String.format(markFormat, i)), Matcher.quoteReplacement(matches.get(i)));
        }

        return input;
    }
	
	private void initSearchHistroyLv(final EditText searchInputEt, final WebView webView, final String sHtmlContents){
		//设置历史列表
		LinearLayout searchHistoryLyt = (LinearLayout) view.findViewById(R.id.lyt_search_history);
		ListView searchHistoryLv = (ListView) view.findViewById(R.id.lst_default_list_search);
		HctApplication application = (HctApplication) getActivity().getApplication();
		DbKeywordController dbKeywordController = new DbKeywordController(application.getDbKeywordAdapter());
		final KeywordListEntity listEntity = dbKeywordController.getKeywordListEntity();
		// A non-empty list shows the history panel and a null list hides it and stops. An empty
		// but non-null list leaves the panel as it was and still goes on to set up the adapter and
		// click listener.
		if ((listEntity.dataList != null) && (listEntity.dataList.size() > 0)) {
			searchHistoryLyt.setVisibility(View.VISIBLE);
		} else if (listEntity.dataList == null) {
			//返回空值，隐藏该ListView
			searchHistoryLyt.setVisibility(View.GONE);
			return;
		}

		// The adapter is built with the ListView and is not stored here.
		new SearchHistoryListAdapter(getActivity(), searchHistoryLv, listEntity.dataList, 0);
		searchHistoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				// The position indexes the same dataList given to the adapter, so list order and
				// row order must match.
				KeywordListEntity.KeywordEntity entity = listEntity.dataList.get(position);
				searchInputEt.setText(entity.keyword);

				//隐藏历史列表
				setHistoryViewGone();

				//进行模糊查询，同时获取关键字以及数量
				initSearchCount(webView, sHtmlContents, searchInputEt.getEditableText().toString().trim());

				//隐藏软键盘
				new KeyboardUtil().hideSoftKeyboard(getActivity());

				//清除焦点
				clearFocus();
			}
		});
	}
	
	private void clearFocus(){
		ImageView searchIconIv = (ImageView) view.findViewById(R.id.iv_search_icon);
		// Moving focus to the search icon takes it off the input field. The explicit clearFocus
		// then makes sure the field's focus listener fires with hasFocus false.
		searchIconIv.requestFocus();
		final EditText searchInputEt = (EditText) view.findViewById(R.id.et_search_input);
		searchInputEt.clearFocus();
	}

	private void initSearchBar(final WebView webView, final String sHtmlContents) {
        final EditText searchInputEt = (EditText) view.findViewById(R.id.et_search_input);
        final ImageButton clearBtn = (ImageButton) view.findViewById(R.id.btn_clear);
        searchInputEt.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Shows the clear button only while the trimmed input is non-empty, so a query of
                // only spaces counts as empty.
                String sInput = searchInputEt.getText().toString().trim();
                if (sInput.equals("")) {
                    clearBtn.setVisibility(View.GONE);
                } else if (!sInput.equals("")) {
                    clearBtn.setVisibility(View.VISIBLE);
                }
            }
        });
        searchInputEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Gaining focus reloads the history from the database on every gain, so keywords
                // saved by an earlier search appear. Losing focus hides the list.
                if (!hasFocus) {//失去焦点
                    setHistoryViewGone();
                } else if (hasFocus) {//获取焦点
                	initSearchHistroyLv(searchInputEt, webView, sHtmlContents);
                }
            }
        });
        searchInputEt.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                int iSearchKey = 84;//搜索键
                int iReturnKey = 0;//部分输入法的回车键
                int iCompleteKey = 66;//回车/完成键
                boolean bFound = false;
                // Any of the three keys runs a search; returning true consumes the key so the
                // field does not also act on it.
                if ((keyCode == iSearchKey) || (keyCode == iReturnKey) || (keyCode == iCompleteKey)) {
                    setHistoryViewGone();
                    
                    //进行模糊查询，同时获取关键字以及数量
					initSearchCount(webView, sHtmlContents, searchInputEt.getEditableText().toString().trim());
					
                    // Runs after the search has started. Only the trimmed, non-empty query is
                    // stored as history.
                    insert2Db(searchInputEt);

                    //隐藏软键盘
                    new KeyboardUtil().hideSoftKeyboard(v);

                    //清除焦点
                    clearFocus();

                    bFound = true;
                }

                return bFound;
            }

            // Opens a new keyword controller on the application's shared keyword adapter for each
            // insert. Empty input is skipped.
            private void insert2Db(EditText searchInputEt) {
                //将输入的关键字插入表
                String sInput = searchInputEt.getEditableText().toString().trim();
                if (!sInput.equals("")) {//不空，可以插入
                    HctApplication application = (HctApplication) getActivity().getApplication();
                    DbKeywordController dbKeywordController = new DbKeywordController(application.getDbKeywordAdapter());

                    KeywordListEntity.KeywordEntity entity = new KeywordListEntity.KeywordEntity();
                    entity.keyword = sInput;
                    dbKeywordController.insert(entity);
                }
            }
        });

        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires the text watcher, which hides this button. The search
                // that follows with "" restores the unhighlighted page and hides the count.
                searchInputEt.setText("");
                
                //隐藏历史列表
				setHistoryViewGone();
				
				//进行模糊查询，同时获取关键字以及数量
				initSearchCount(webView, sHtmlContents, searchInputEt.getEditableText().toString().trim());

                //隐藏软键盘
                new KeyboardUtil().hideSoftKeyboard(v);

                //清除焦点
                clearFocus();
            }
        });
    }
	
	/**
	 * The string resource is used as a format pattern and receives the count as its only argument.
	 */
	private void renderSearchCountTv(int iCount){
		TextView searchCountTv = (TextView) view.findViewById(R.id.tv_search_count);
		String sCount = getString(R.string.search_count_hint);
		sCount = String.format(sCount, iCount);
		
		searchCountTv.setText(sCount);
	}
	/**
	 * Text between pairs of the marker span holds per-machine tables. With no machine name the
	 * markers are just removed. Otherwise, for "A M T M B" where M is the marker and T holds
	 * tables whose first cell reads "X100" and "X200", machine "X100" gives "A" + the X100 table +
	 * "B". Segments outside marker pairs are always kept.
	 */
	private String dealTable(String contents,String machineName) {
		if(contents.contains("<span >****####</span>")){

			if(contents.contains("<span >****####</span>") && machineName.equals("")){
				// machineName must not be null here, since equals is called on it.
				contents = contents.replaceAll(Pattern.quote("<span >****####</span>"), "");
			}else{

				// Splitting on the marker makes odd indexes the text inside a marker pair and even
				// indexes the text outside.
				String[] aContents = contents.split(Pattern.quote("<span >****####</span>"));
				String tmpContents = "";
				for(int i = 0 ; i < aContents.length ; i++){
					// Segments outside marker pairs are copied through unchanged.
					if(i%2 != 1){
						tmpContents = tmpContents + aContents[i];
					}
					// Inside a pair, only tables are kept; an odd segment with no "</table>"
					// contributes nothing.
					if(i%2 == 1 && aContents[i].contains("</table>")){
						String[] tableContents = aContents[i].split("</table>");
						String tmpTableContents = "";
						for(int j = 0; j < tableContents.length; j++ ){
							if(tableContents[j].contains("</td>")){
								String[] tdContents = tableContents[j].split("</td>");
								// A table is kept when the text before its first "</td>" contains
								// the machine name. The "</table>" eaten by the split is added
								// back.
								if(tdContents.length>0 && tdContents[0].contains(machineName)){
									tmpTableContents = tmpTableContents + tableContents[j] + "</table>";
								}
							}
						}
						tmpContents = tmpContents + tmpTableContents;
					}
				}
				contents = tmpContents;
			}
		}

		return contents;
	}
	
	/**
	 * Shows the loading layout, fetches the entry on a worker thread and hands the result to a
	 * UI-thread Handler. Message what 2 means a result arrived and 0 means failure. On failure the
	 * reload button calls this method again with the same arguments.
	 */
	private void initContentById(final String id, final String bookId, final String machineName) {
		final LinearLayout loadLyt = (LinearLayout) view.findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt = (LinearLayout) view.findViewById(R.id.lyt_default_reload);
		Button reloadBtn = (Button) view.findViewById(R.id.btn_default_reload);
		
		final ScrollWebView webView = (ScrollWebView) view.findViewById(R.id.wv_contents);
		webView.setOnTouchListener(new View.OnTouchListener()
		    {
		        @Override
		        public boolean onTouch(View v, MotionEvent event)
		        {
		        	event.getAction();
		            
		            return false;
		        }
		    });
         // Logs each overscroll and stores clampedY in fromY.
         webView.setOnScrolledCallback(new ScrollWebView.OnScrolledCallback() {
             @Override
             public void onScroll(int scrollX, int scrollY,
                     boolean clampedX, boolean clampedY) {

                 Log.w("setOnScrolledCallback", "scrollX=" + scrollX + ",scrollY=" + scrollY + ",clampedX=" + clampedX + ",clampedY="+ clampedY);
                 //记录纵向滚动是否到达边界
                 fromY = clampedY;
             }
         });

		webView.setOnScrollChangedCallback(new ScrollWebView.OnScrollChangedCallback() {
			@Override
			public void onScroll(int left, int top) {
			}
		});
		
		// Built on the UI thread so all view work in handleMessage and the WebViewClient runs
		// there. The client is shared by every render this handler does.
		Handler handler = new Handler(){
			private WebViewClient mWebViewClient = new WebViewClient() {  
				  
			    /** 
			     * 当载入的资源出错时，发生的通知 
			     */  
			    @Override  
			    public void onReceivedError(WebView view, int errorCode,  
			            String description, String failingUrl) {  
			        super.onReceivedError(view, errorCode, description, failingUrl);  
			    }  
			  
			    /** 
			     * 收到 Auth 认证请求时的回调通知 
			     */  
			    @Override  
			    public void onReceivedHttpAuthRequest(WebView view,  
			            HttpAuthHandler handler, String host, String realm) {  
			        super.onReceivedHttpAuthRequest(view, handler, host, realm);  
			    }  
			  
			    /** 
			     * 当前 WebView 加载的资源时回调 
			     */  
			    @Override  
			    public void onLoadResource(WebView view, String url) {  
			        super.onLoadResource(view, url);  
			    }  
			  
			    /** 
			     * 页面加载完毕时的回调通知 
			     */  
			    @Override  
			    public void onPageFinished(WebView view, String url) {  
			        // Image click handlers can only be attached once the page's img elements
			        // exist, so the injection waits for load to finish. Only then are the loading
			        // and reload layouts hidden.
			        super.onPageFinished(view, url);  
			        addImageClickListner(webView);
			        loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
			    }  
			  
			    /** 
			     * 页面开始加载时的回调通知 
			     */  
			    @Override  
			    public void onPageStarted(WebView view, String url,  
			            Bitmap favicon) {  
			        super.onPageStarted(view, url, favicon);  
			    }  
			  
			    /** 
			     * 点击 WebView 子页面时的回调通知 
			     */  
			    @Override  
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {  
					// Every link opens in an outside app through ACTION_VIEW instead of inside
					// this WebView; returning true stops the WebView from navigating. With no app
					// to handle the link, the exception is printed and nothing else happens.
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
			        return true;
			    }  
			};  

			
			@Override
			public void handleMessage(Message msg) {
				HctResult hctResult = new HctResult();
				// what is 0 both when the status was not 2 and when the worker threw, since a new
				// Message starts with what 0.
				switch (msg.what) {
				case 0://获取内容错误
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.VISIBLE);
					// Reloading repeats the whole fetch with the same ids and machine name.
					reloadBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							initContentById(id, bookId,machineName);
						}
					});
					break;
				case 2://获取内容正确
					hctResult = (HctResult) msg.obj;
					BookZipTxtEntity.EntryEntity entity = (BookZipTxtEntity.EntryEntity) hctResult.data;

					// Empty contents means the title only groups sub-entries. The view is then
					// filled by initMultiContentById, whose own handler hides the loading layout.
					if (!entity.contents.equals("")){
						//有内容可以显示
						renderEntryContentsUseWebView(entity);
					} else if (entity.contents.equals("")){
						//标题下还有多个次级标题，继续去获取
						initMultiContentById(id, bookId,machineName);
					}
					break;

				default:
					break;
				}
			}

			// The view is configured on each render. modifySrcTag must run before loading, since
			// it rewrites entity.contents in place.
			private void renderEntryContentsUseWebView(BookZipTxtEntity.EntryEntity entity) {
			    webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);  
	  
	            webView.setWebViewClient(mWebViewClient);  
	  
	            webView.requestFocus(View.FOCUS_DOWN);
	  
	            webView.getSettings().setBlockNetworkImage(false);  
	  
	            webView.getSettings().setSupportZoom(true);  
	            webView.getSettings().setDefaultTextEncodingName("UTF-8");   
	            webView.getSettings().setBuiltInZoomControls(true);
	  
	            // JavaScript is required for the image click script injected in onPageFinished.
	            webView.getSettings().setJavaScriptEnabled(true);  
	  
	            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  
	            webView.getSettings().setPluginState(WebSettings.PluginState.ON);  
	            webView.getSettings().setSupportMultipleWindows(true);  
	            webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);  
	            webView.getSettings().setSaveFormData(false);  
	            webView.getSettings().setSavePassword(false);  
	            webView.getSettings().setUseWideViewPort(false);  
	  
	            webView.setSaveEnabled(false);  
	  
	            webView.clearCache(true);
	            
	            modifySrcTag(entity);
	            
	            // The name "imagelistner" must match window.imagelistner in the script from
	            // addImageClickListner. It is registered before loading so the page can reach it.
	            webView.addJavascriptInterface(new JavascriptInterface(getActivity()), "imagelistner"); 
				
				// 加载content所指向的内容并显示
				webView.loadDataWithBaseURL(null, entity.contents,"text/html", "uft-8", null);
				
				// The search bar gets the rewritten contents, so a search reload keeps local image
				// paths and the filtered tables.
				initSearchBar(webView, entity.contents);
			}

			// Finds the book record, with the lookup depending on bUseCurrentId, and derives the
			// folder the book's archive unzips to. It points "BOOKID=" links at local files, then
			// filters machine tables. The book record must exist, since its fields are read
			// directly.
			private void modifySrcTag(BookZipTxtEntity.EntryEntity entryEntity) {
				DbController dbController = new DbController(getActivity());
				BookListEntity.BookEntity bookEntity;
				if(bUseCurrentId()){
					bookEntity = dbController.getBookEntityUseCurrentId(entryEntity.bookId);
				}else{
					bookEntity = dbController.getBookEntity(entryEntity.bookId);
				}
				String suffix = bookEntity.suffix;
				String bookFilePath = BookListEntity.BookEntity.makeBookFileName(bookEntity.download_url, suffix, getActivity());
				String dePath = UnZipUtil.getDeCompressionFilePath(bookFilePath);
				String sContents = entryEntity.contents.replace("BOOKID=", "file://" + dePath + "/").replace("&ID=", "/");
				sContents = dealTable(sContents, machineName);
				entryEntity.contents = sContents;
			}
		};
			
		// Zero is a fully transparent color, so the skin background set in initSkinLayout shows
		// through.
		webView.setBackgroundColor(0);

		// The loading layout stays visible until onPageFinished or the error branch hides it.
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);

		new Thread(){
			@Override
			public void run() {
				Message message = new Message();
				// Any exception leaves the message at what 0, so the handler shows the reload
				// layout. The message is always sent.
				try {
					HctController controller = new HctController(getActivity());
					HctResult hctResult = controller.getEntryContent(bookId, id);

					// Only status 2 is treated as success and passed on with the result; any other
					// status becomes what 0.
					if (hctResult.status == 2){
						message.what = hctResult.status;
						message.obj = hctResult;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				//发送消息
				handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Same load, error and reload flow as initContentById, but it fetches the list of sub-entries
	 * under the title and shows them one after another in the same WebView.
	 */
	private void initMultiContentById(final String id, final String bookId,final String machineName) {
		final LinearLayout loadLyt = (LinearLayout) view.findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt = (LinearLayout) view.findViewById(R.id.lyt_default_reload);
		Button reloadBtn = (Button) view.findViewById(R.id.btn_default_reload);

		ScrollWebView webView = (ScrollWebView) view.findViewById(R.id.wv_contents);

		webView.setOnScrollChangedCallback(new ScrollWebView.OnScrollChangedCallback() {
			@Override
			public void onScroll(int left, int top) {
			}
		});

		// A final copy of the WebView for the anonymous Handler and client to capture.
		final ScrollWebView webView2 = webView;
		
		Handler handler = new Handler(){
			private WebViewClient mWebViewClient = new WebViewClient() {  
				  
			    /** 
			     * 当载入的资源出错时，发生的通知 
			     */  
			    @Override  
			    public void onReceivedError(WebView view, int errorCode,  
			            String description, String failingUrl) {  
			        super.onReceivedError(view, errorCode, description, failingUrl);  
			    }  
			  
			    /** 
			     * 收到 Auth 认证请求时的回调通知 
			     */  
			    @Override  
			    public void onReceivedHttpAuthRequest(WebView view,  
			            HttpAuthHandler handler, String host, String realm) {  
			        super.onReceivedHttpAuthRequest(view, handler, host, realm);  
			    }  
			  
			    /** 
			     * 当前 WebView 加载的资源时回调 
			     */  
			    @Override  
			    public void onLoadResource(WebView view, String url) {  
			        super.onLoadResource(view, url);  
			    }  
			  
			    /** 
			     * 页面加载完毕时的回调通知 
			     */  
			    @Override  
			    public void onPageFinished(WebView view, String url) {  
			        super.onPageFinished(view, url);
			        // As in the single-entry load, image clicks are wired only after the page
			        // finishes.
			        addImageClickListner(webView2);
			        loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
			    }  
			  
			    /** 
			     * 页面开始加载时的回调通知 
			     */  
			    @Override  
			    public void onPageStarted(WebView view, String url,  
			            Bitmap favicon) {  
			        super.onPageStarted(view, url, favicon);  
			    }  
			  
			    /** 
			     * 点击 WebView 子页面时的回调通知 
			     */  
			    @Override  
			    public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					Uri content_url = Uri.parse(url);
					intent.setData(content_url);
					try {
						startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
			        return true;
			    }  
			};  

			
			@Override
			public void handleMessage(Message msg) {
				HctResult hctResult = new HctResult();
				switch (msg.what) {
				case 0://获取内容错误
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.VISIBLE);

					reloadBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							initMultiContentById(id, bookId,machineName);
						}
					});
					break;
				case 2://获取内容正确
					hctResult = (HctResult) msg.obj;
					BookZipTxtEntity bean = (BookZipTxtEntity) hctResult.data;
					
					renderMultiEntryContentsUseWebView(bean);
					break;

				default:
					break;
				}
			}

			private void renderMultiEntryContentsUseWebView(BookZipTxtEntity bean) {
				// With no entry list, nothing is loaded and only the loading and reload layouts
				// are hidden.
				if (bean.entryList != null){
					//先把各条目中的图片链接修改为本地文件链接
					for (BookZipTxtEntity.EntryEntity entryEntity : bean.entryList){
						// Every entry's links and tables are rewritten before joining, since each
						// entry may name its own book id.
						modifySrcTag(entryEntity);
					}
					
					//组织多个html
					String sMultiContents = "";
					for (BookZipTxtEntity.EntryEntity entryEntity : bean.entryList){
						// Each entry gets a bold left-aligned title paragraph followed by its
						// body, in list order.
						String sTitle = "<p align=left style=font-size:14pt;font-weight:bold;color:black>" + entryEntity.titleContents + "</p>";
						sMultiContents = sMultiContents + sTitle + entryEntity.contents;
					}
					
					webView2.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);  
					
		            webView2.setWebViewClient(mWebViewClient);  
		  
		            webView2.requestFocus(View.FOCUS_DOWN);
		  
		            webView2.getSettings().setBlockNetworkImage(false);  
		  
		            webView2.getSettings().setSupportZoom(true);  
		            webView2.getSettings().setDefaultTextEncodingName("UTF-8");   
		            webView2.getSettings().setBuiltInZoomControls(true);
		  
		            webView2.getSettings().setJavaScriptEnabled(true);  
		  
		            webView2.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);  
		            webView2.getSettings().setPluginState(WebSettings.PluginState.ON);  
		            webView2.getSettings().setSupportMultipleWindows(true);  
		            webView2.getSettings().setTextSize(WebSettings.TextSize.NORMAL);  
		            webView2.getSettings().setSaveFormData(false);  
		            webView2.getSettings().setSavePassword(false);  
		            webView2.getSettings().setUseWideViewPort(false);  
		  
		            webView2.setSaveEnabled(false);  
		  
		            webView2.clearCache(true);
		            
		            webView2.addJavascriptInterface(new JavascriptInterface(getActivity()), "imagelistner"); 
					
					// 加载content所指向的内容并显示
					webView2.loadDataWithBaseURL(null, sMultiContents,"text/html", "uft-8", null);
					
					// Search runs over the joined HTML, so the count covers all sub-entries
					// together.
					initSearchBar(webView2, sMultiContents);
				} else {
					//隐藏进度条
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
				}
			}

			private void modifySrcTag(BookZipTxtEntity.EntryEntity entryEntity) {
				DbController dbController = new DbController(getActivity());
				BookListEntity.BookEntity bookEntity;
				if(bUseCurrentId()){
					bookEntity = dbController.getBookEntityUseCurrentId(entryEntity.bookId);
				}else{
					bookEntity = dbController.getBookEntity(entryEntity.bookId);
				}
				String suffix = bookEntity.suffix;
				String bookFilePath = BookListEntity.BookEntity.makeBookFileName(bookEntity.download_url, suffix, getActivity());
				String dePath = UnZipUtil.getDeCompressionFilePath(bookFilePath);
				String sContents = entryEntity.contents.replace("BOOKID=", "file://" + dePath + "/").replace("&ID=", "/");
				sContents = dealTable(sContents, machineName);
				entryEntity.contents = sContents;
			}
		};
			
		webView.setBackgroundColor(0);

		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);
		
new Thread(){
			
			@Override
			public void run() {
				Message message = new Message();
				try {
					HctController controller = new HctController(getActivity());
					// Uses the same bookId and title id as the single-entry fetch, but asks for
					// the sub-entry list.
					HctResult hctResult = controller.getMultiEntryContentLst(bookId, id);
					
					if (hctResult.status == 2){
						message.what = hctResult.status;
						message.obj = hctResult;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				//发送消息
				handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Carries the result from the highlight worker to the UI handler: the highlighted HTML and the
	 * total number of matches.
	 */
	public static class HightLightEntity extends BaseEntity {
		private static final long serialVersionUID = -9042256048143460873L;
		
		public String sContents = "";
		public int iCount = 0;
	}
	
	private void addImageClickListner(WebView webView) { 
		// 这段js函数的功能就是，遍历所有的img节点，并添加onclick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去 
		webView.loadUrl("javascript:(function(){" + "var objs = document.getElementsByTagName(\"img\"); " + "for(var i=0;i<objs.length;i++) " + " {"
				+ "    objs[i].onclick=function() " 
				+ "     {  " 
				+ "        window.imagelistner.openImage(this.src); " +
				"     }  " + "}" + "})()"); 
	}
	
	/**
	 * Bridge object exposed to page JavaScript as "imagelistner". It is an inner class so it can
	 * start activities through the fragment.
	 */
	public class JavascriptInterface { 
		  
		  private Context context; 
		  
		  public JavascriptInterface(Context context){ 
		   this.context = context; 
		  } 
		  
		  /**
		   * Only methods with this annotation can be called from JavaScript on newer Android
		   * versions.
		   */
		  @android.webkit.JavascriptInterface
		  public void openImage(String img){ 
		   Intent intent = new Intent(); 
		   intent.putExtra("image", img); 
		   intent.setClass(getActivity(), ShowMegaImageActivity.class);
		   // CLEAR_TOP reuses an existing ShowMegaImageActivity in the task by clearing the
		   // activities above it instead of stacking another copy.
		   intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   startActivity(intent); 
		  } 
		  
		 } 
	
	/**
	 * Returns a plain new fragment; it reads its inputs from the host activity's intent, not from
	 * fragment arguments.
	 */
	public static EntryDetailFragment getInstance(String id) {
		EntryDetailFragment detailFragment = new EntryDetailFragment();
		
		return detailFragment;
	}
	
	/**
	 * 滚动触摸的处理
	 */
	private class TouchListenerImpl implements View.OnTouchListener {
	
	    private WebView webView;
	
	    @Override
	    public boolean onTouch(View view, MotionEvent motionEvent) {
	        switch (motionEvent.getAction()) {
	            case MotionEvent.ACTION_MOVE: // 滚动事件
	                // 滚动视图
	                int scrollY = view.getScrollY();
	                // 视图高度
	                int height = view.getHeight();
	                
	                // WebView内容高度
	                int scrollViewMeasuredHeight = webView.getChildAt(0).getMeasuredHeight();
	
	                if (scrollY == 0) {
	                    System.out.println("滑动到了顶端 view.getScrollY()=" + scrollY);
	                }
	                if ((scrollY + height) == scrollViewMeasuredHeight) {
	                    System.out.println("滑动到了底部 scrollY=" + scrollY);
	                    System.out.println("滑动到了底部 height=" + height);
	                    System.out.println("滑动到了底部 scrollViewMeasuredHeight=" + scrollViewMeasuredHeight);
	                }
	                break;
	        }
	
	        //返回false，事件继续交给视图处理
	        return false;
	    }
	}
}
