/*
 * Shows one book entry as HTML in a WebView, using the entry id and book id taken from the
 * launching Intent. The entry is fetched on a worker thread and handed back through a Handler
 * bound to the UI thread. If the single entry comes back with empty contents, the activity fetches
 * a list of entries instead and joins them under bold titles. Before display, placeholders in the
 * HTML are rewritten to file paths inside the book's unpacked folder, and marker-delimited tables
 * are filtered by machine name. A search bar highlights and counts keyword hits in the text
 * between tags and saves searched keywords to a history list. Tapped images open in
 * ShowMegaImageActivity through a JavaScript bridge.
 */
package com.garbelor.greenservice;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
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
import android.widget.Toast;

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

/**
 * Each init call below looks up views with findViewById, so it only works after setContentView.
 * The single field fromY is shared by two scroll callbacks.
 */
public class EntryDetailActivity extends ParentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be inflated before initSkinLayout, initTitleButtonBar and initWindow
		// run, because all three look up views in it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry_detail);

		initSkinLayout();
		initTitleButtonBar();
		initWindow();
	}

	private void initSkinLayout() {
		View parentLyt = findViewById(R.id.lyt_parent);
		// The root layout's background comes from the skin resource id that ThemeStoreUtil returns
		// for this context, so the page follows the chosen theme.
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first back press is handled here; key repeats (getRepeatCount() > 0) go
		// straight to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& event.getRepeatCount() == 0) {
			// If the history dropdown was open, this press only closes it and the event is
			// consumed. Otherwise the default back behaviour runs.
			if (setHistoryViewGone()) {
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	private boolean setHistoryViewGone() {
		// Returns true only when the dropdown was visible and got hidden, which is what lets
		// onKeyDown decide whether to consume back.
		boolean result = false;

		View historyView = findViewById(R.id.lyt_search_history);
		if (historyView.getVisibility() == View.VISIBLE) {
			historyView.setVisibility(View.GONE);
			// clearFocus makes the search box lose focus, and that fires its focus listener with
			// hasFocus false. The listener calls back into this method, but the view is already
			// GONE, so that second call returns false and stops there.
			clearFocus();

			result = true;
		}

		return result;
	}

	private void initTitleButtonBar() {
		Intent intent = getIntent();
		// The page title is the "titleContents" extra, shown exactly as passed.
		String titleContents = intent.getStringExtra("titleContents");

		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(titleContents);

		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);

		// 单击返回按钮关闭页面
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Closing the page is a plain finish(); any worker thread still running will post
				// to a Handler whose views belong to a finished activity.
				finish();
			}
		});
	}

	private boolean bUseCurrentId() {
		Intent intent = getIntent();
		// Precondition: the Intent must carry "BookEntity.id". An empty value means "use the
		// current-book id", and initWindow and both modifySrcTag helpers make the same choice.
		final String id = intent.getStringExtra("BookEntity.id");

		if (id.equals("")) {
			return true;
		} else {
			return false;
		}
	}

	private void initWindow() {
		Intent intent = getIntent();
		final String sEntryTitleId = intent.getStringExtra("entryTitleId");
		final String machineName = intent.getStringExtra("search.machine.name");

		// Both branches pass the same entry id and machine name; only the extra used as the book
		// id differs.
		if (bUseCurrentId()) {
			final String bookId = intent.getStringExtra("BookEntity.currentBookId");
			initContentById(sEntryTitleId, bookId, machineName);
		} else {
			final String bookId = intent.getStringExtra("BookEntity.id");
			initContentById(sEntryTitleId, bookId, machineName);
		}
	}

	private void initSearchCount(final WebView webView, final String sHtmlContents, final String sSearchInput) {
		final FrameLayout searchCountLyt = (FrameLayout) findViewById(R.id.lyt_search_count);
		final ProgressBar searchCountPb = (ProgressBar) findViewById(R.id.pb_search_count);

		// An empty query restores the unhighlighted HTML and hides the count bar. Because callers
		// trim the input first, a query of only spaces also takes this path.
		if (sSearchInput.equals("")) {
			searchCountLyt.setVisibility(View.GONE);
			webView.loadDataWithBaseURL(null, sHtmlContents, "text/html", "uft-8", null);
		} else if (!sSearchInput.equals("")) {
			// Created on the UI thread, so handleMessage runs there and may touch the WebView and
			// other views; the worker thread below never touches views directly.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					String sHighlightContents = (String) msg.obj;

					webView.loadDataWithBaseURL(null, sHighlightContents, "text/html", "uft-8", null);
					renderSearchCountTv(msg.what);
					searchCountPb.setVisibility(View.GONE);
				}
			};

			searchCountLyt.setVisibility(View.VISIBLE);
			searchCountPb.setVisibility(View.VISIBLE);
			// Highlighting scans the whole document with regexes, so it runs off the UI thread
			// while the progress bar is shown.
			new Thread() {
				@Override
				public void run() {
					HightLightEntity entity = null;

					try {
						entity = setHighLightV2(sHtmlContents, sSearchInput);
					} catch (Exception e) {
						e.printStackTrace();
					}

					// If setHighLightV2 throws, entity stays null and no message is posted, so the
					// page is not reloaded and the count is not updated.
					if (entity != null) {
						// 返回消息
						Message message = new Message();
						// The hit count travels in what and the highlighted HTML in obj;
						// handleMessage reads them back in that same layout.
						message.what = entity.iCount;
						message.obj  = entity.sContents;
						handler.sendMessage(message);
					}
				}
			}.start();
		}
	}

	/**
	 * Plain result holder passed from the highlight thread to the Handler: the highlighted HTML
	 * and the number of hits.
	 */
	public static class HightLightEntity extends BaseEntity {
		private static final long serialVersionUID = -9042256048143460873L;

		public String sContents = "";
		public int iCount = 0;
	}

	// 设置搜索关键字高亮显示
	private HightLightEntity setHighLightV2(String champion, String challenger) {
		// Steps: hide text segments behind numbered placeholders, count hits, highlight each
		// segment, then put the segments back. Example with "<p>ab ab</p>" and "ab": the saved
		// segment is ">ab ab<" and the page becomes "<p>[[{0}]]</p>". The count is 2. The segment
		// becomes two font-wrapped "ab", and restoring gives "<p><font…>ab</font>
		// <font…>ab</font></p>". Tags and attributes are never searched.
		HightLightEntity entity = new HightLightEntity();

		String sProtectChampion = "";
		ArrayList<String> arrayList = new ArrayList<String>();
		sProtectChampion = protectContent(champion, arrayList);

		// 更新搜索计数
		int iCount = updateSearchCount(arrayList, challenger);

		// 设置高亮背景
		ArrayList<String> backgroundList = setMachesHightLightBackground(arrayList, challenger);

		// 还原Html标签
		String sHightLightChampion = restoreHtml(sProtectChampion, backgroundList);

		entity.sContents = sHightLightChampion;
		entity.iCount = iCount;

		return entity;
	}

	private ArrayList<String> setMachesHightLightBackground(ArrayList<String> arrayList, String challenger) {
		// The result list keeps the same order as the input, so entry i lines up with placeholder
		// i in restoreHtml.
		ArrayList<String> resultArrayList = new ArrayList<String>();

		for (String bean : arrayList) {
			// Removes the leading '>' and trailing '<' that the capture regex included. The
			// placeholder kept those two brackets, so the restored text fits back between the
			// tags.
			String subBean = bean.substring(1, bean.length()-1);
			String highLightMatche = setHightLightBackground(subBean, challenger);
			resultArrayList.add(highLightMatche);
		}

		return resultArrayList;
	}

	// 更新搜索计数
	private int updateSearchCount(ArrayList<String> arrayList, String challenger) {
		// Counts hits without overlap: after each hit the search restarts just past it. For
		// example, "aaa" with "aa" gives 1, because the next search starts at index 2. The query
		// must be non-empty, which initSearchCount guarantees.
		int iCount = 0;
		for (String bean : arrayList) {
			String subBean = bean.substring(1, bean.length()-1);

			int start = 0;
			while (subBean.indexOf(challenger,start) >= 0
					&& start < subBean.length()) {
				start = subBean.indexOf(challenger,start) + challenger.length();
				iCount += 1;
			}
		}
		return iCount;
	}

	// 把标签之间的文本替换成编号占位符，文本存入arrayList
	private String protectContent(String sInput, ArrayList<String> arrayList) {
		// Lazy match from a '>' to the next '<', so each match is the text between two tags.
		// DOTALL lets a match run across line breaks.
		Pattern htmlReg = Pattern.compile(">(.*?)<", Pattern.DOTALL | Pattern.CASE_INSENSITIVE | Pattern.MULTILINE);
        Matcher matcher = htmlReg.matcher(sInput);

        while (matcher.find()) {
        	String matche = matcher.group();
        	// An empty gap between adjacent tags is skipped. A gap holding only whitespace is
        	// still saved, because trim() leaves the brackets in place.
        	if (!matche.trim().equals("><")) {
        		arrayList.add(matche);
        	}
        }

        // The placeholder keeps the '>' and '<' around it, so the tag structure stays intact while
        // the text is hidden.
        String markFormat = ">[[{%1$d}]]<";
        for (int i=0; i<arrayList.size(); i++) {
        	// Pattern.quote is needed because page text may contain regex characters. replaceFirst
        	// works left to right: earlier copies of a repeated segment are already placeholders,
        	// so each repeat replaces the next occurrence. The formatted replacement contains no
        	// '$' or '\', so it is inserted literally.
        	sInput = sInput.replaceFirst (Pattern.quote(arrayList.get(i)), String.format(markFormat, i));
        }

        return sInput;
	}

	// 设置搜索关键字高亮显示
	private String setHightLightBackground(String sHtmlContents, String sSearchInput) {
		// Pattern.quote and Matcher.quoteReplacement make characters such as '$', '\' or '.' in
		// the query count as plain text. Matching is case-sensitive, the same as in
		// updateSearchCount.
		if (sHtmlContents.contains(sSearchInput)) {
			sHtmlContents = sHtmlContents.replaceAll (Pattern.quote(sSearchInput), Matcher.quoteReplacement("<font style=color:white;background:orange>" + sSearchInput + "</font>"));
		}
		return sHtmlContents;
	}

	// 还原Html标签
	private String restoreHtml(String sHtmlContents, ArrayList<String> arrayList) {
		// The placeholder here has no brackets, since protectContent left them in the page. Index
		// 1 gives "[[{1}]]", which cannot match inside "[[{10}]]" because the closing brace
		// differs. quoteReplacement keeps '$' in page text literal.
		String markFormat = "[[{%1$d}]]";
        for (int i=0; i<arrayList.size(); i++) {
        	sHtmlContents = sHtmlContents.replaceFirst (Pattern.quote(String.format(markFormat, i)), Matcher.quoteReplacement(arrayList.get(i)));
        }
		return sHtmlContents;
	}

	private void initSearchHistroyLv(final EditText searchInputEt, final WebView webView, final String sHtmlContents) {
		// Runs each time the search box gains focus, so the dropdown always reflects the current
		// keyword table.
		LinearLayout searchHistoryLyt = (LinearLayout) findViewById(R.id.lyt_search_history);
		ListView searchHistoryLv = (ListView) findViewById(R.id.lst_default_list_search);

		HctApplication application = (HctApplication) getApplication();
		final DbKeywordController dbKeywordController = new DbKeywordController(
				application.getDbKeywordAdapter());

		// 获取数据
		final KeywordListEntity listEntity = dbKeywordController
				.getKeywordListEntity();

		// 渲染搜索历史下拉列表
		if (listEntity.dataList != null && listEntity.dataList.size() > 0) {
			searchHistoryLyt.setVisibility(View.VISIBLE);
		} else if (listEntity.dataList == null) {
			searchHistoryLyt.setVisibility(View.GONE);
			return;
		}
		SearchHistoryListAdapter adapter = new SearchHistoryListAdapter(this, searchHistoryLv,
				listEntity.dataList, 0);
		searchHistoryLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				KeywordListEntity.KeywordEntity entity = listEntity.dataList.get(position);

				// Picking a history item fills the box and searches right away. Unlike the key
				// path, it does not add the keyword to the database again.
				searchInputEt.setText(entity.keyword);
				setHistoryViewGone();
				initSearchCount(webView, sHtmlContents, searchInputEt.getEditableText().toString().trim());

				KeyboardUtil keyboardUtil = new KeyboardUtil();
				KeyboardUtil.hideSoftKeyboard(EntryDetailActivity.this);

				clearFocus();
			}
		});
	}

	private void clearFocus() {
		// Focus is moved to the search icon first, so the EditText has a place to hand focus to.
		// Its clearFocus then fires the focus listener with hasFocus false.
		ImageView searchIconIv = (ImageView) findViewById(R.id.iv_search_icon);
		searchIconIv.requestFocus();

		EditText searchInputEt = (EditText) findViewById(R.id.et_search_input);
		searchInputEt.clearFocus();
	}

	private void initSearchBar(final WebView webView, final String sHtmlContents) {
		// Called after each render with the HTML just loaded. The listeners capture that webView
		// and that HTML, so later searches always start from the unhighlighted copy.
		final EditText searchInputEt = (EditText) findViewById(R.id.et_search_input);
		final ImageButton clearBtn = (ImageButton) findViewById(R.id.btn_clear);

		searchInputEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The clear button follows the trimmed text, so text of only spaces keeps it
				// hidden.
				String sInput = searchInputEt.getText().toString().trim();

				if (sInput.equals("")) {
					clearBtn.setVisibility(View.GONE);
				} else if (!sInput.equals("")) {
					clearBtn.setVisibility(View.VISIBLE);
				}
			}
		});

		searchInputEt
				.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Losing focus closes the dropdown; gaining focus reloads the history from
						// the database and may open it.
						if (!hasFocus) {
							setHistoryViewGone();
						} else if (hasFocus) {
							initSearchHistroyLv(searchInputEt, webView, sHtmlContents);
						}
					}
				});

		searchInputEt.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// On a matching key: close the dropdown, search, save the keyword, hide the
				// keyboard and drop focus. Returning true consumes the key so the EditText never
				// gets it.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_UNKNOWN) || (keyCode == KeyEvent.KEYCODE_ENTER)) {
					setHistoryViewGone();
					initSearchCount(webView, sHtmlContents, searchInputEt.getEditableText().toString().trim());
					insert2Db(searchInputEt);

					KeyboardUtil keyboardUtil = new KeyboardUtil();
					KeyboardUtil.hideSoftKeyboard(v);

					clearFocus();

					return true;
				}
				return false;
			}

			private void insert2Db(EditText searchInputEt) {
				// Only non-empty trimmed input is stored. Whether repeated keywords become
				// duplicate rows depends on DbKeywordController.insert.
				String sInput = searchInputEt.getEditableText().toString().trim();
				if (!sInput.equals("")) {
					HctApplication application = (HctApplication) getApplication();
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
				// Setting "" fires afterTextChanged, which hides the clear button. The search call
				// below then gets an empty query and reloads the original HTML without highlights.
				searchInputEt.setText("");
				setHistoryViewGone();
				initSearchCount(webView, sHtmlContents, searchInputEt.getEditableText().toString().trim());

				KeyboardUtil keyboardUtil = new KeyboardUtil();
				KeyboardUtil.hideSoftKeyboard(v);

				clearFocus();
			}
		});
	}

	private void renderSearchCountTv(int iCount) {
		TextView searchCountTv = (TextView) findViewById(R.id.tv_search_count);
		// The resource string is a format pattern that takes the hit count; a count of 3 is filled
		// into its placeholder.
		String sCount = getString(R.string.search_count_hint);
		sCount = String.format(sCount, iCount);;
		searchCountTv .setText(sCount);
	}

	private String dealTable(String contents, final String machineName) {
		// Tables are wrapped between pairs of this marker span. With no machine name, the markers
		// are just removed and every table stays.
		if (contents.contains("<span >****####</span>")) {
			// Precondition: machineName must be non-null, since equals is called on it.
			if (contents.contains("<span >****####</span>") && machineName.equals("")) {
				contents = contents.replaceAll(Pattern.quote("<span >****####</span>"), "");
			} else {
				String sTable = "<span >****####</span>";  // 表格结构
				String sTr    = "</table>";                // 表格记录结构
				String sTd    = "</td>";                   // 表格字段结构

				// Splitting on the marker puts text outside tables at even indexes and table
				// blocks at odd indexes. For example, "A<m>T<m>B" gives ["A","T","B"], where T is
				// a table. Trailing empty pieces are dropped by split.
				String[] aContents = contents.split(Pattern.quote(sTable));
				String tmpContents = "";
				for (int i=0; i<aContents.length; i++) {
					if (i % 2 != 1) {
						tmpContents += aContents[i];
					}
					// An odd-index block without any "</table>" adds nothing, so it disappears
					// from the output.
					if (i % 2 == 1 && aContents[i].contains(sTr)) { // Table
						// Each "</table>" ends one record, so each piece is one record. A piece is
						// kept only if it has a "</td>" and its first cell (the text before the
						// first "</td>") contains machineName. For example, with "M1", a record
						// starting "<td>M1</td>" stays and one starting "<td>M2</td>" is dropped.
						String[] tableContents = aContents[i].split(sTr);
						String tmpTableContents = "";
						for (int j=0; j<tableContents.length; j++) {
							if (tableContents[j].contains("</td>")) {
								String[] tdContents = tableContents[j].split(sTd);
								if (tdContents.length > 0) {
									if (tdContents[0].contains(machineName)) {
										// The split removed the "</table>" closer, so it is added
										// back to each kept record.
										tmpTableContents += tableContents[j] + sTr;
									}
								}
							}
						}
						tmpContents += tmpTableContents;
					}
				}
				contents = tmpContents;
			}
		}

		return contents;
	}

	private void initContentById(final String id, final String bookId, final String machineName) {
		// Every call re-fetches and rebinds the WebView, so the reload button can call this method
		// again with the same arguments.
		final LinearLayout loadLyt = (LinearLayout) findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt = (LinearLayout) findViewById(R.id.lyt_default_reload);
		final Button reloadBtn = (Button) findViewById(R.id.btn_default_reload);
		final ScrollWebView webView = (ScrollWebView) findViewById(R.id.wv_contents);

		// Returning false lets the WebView handle every touch as usual.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch (motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
						break;

					case MotionEvent.ACTION_MOVE:
	    			    break;
				}
				return false;
			}
		});
		// Records the clampedY value reported by ScrollWebView. The scroll-changed callback below
		// only shows its top or bottom toast while that flag is set.
		webView.setOnScrolledCallback(new ScrollWebView.OnScrolledCallback() {
			@Override
			public void onScroll(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
				Log.w("setOnScrolledCallback", "scrollX=" + scrollX + ",scrollY=" + scrollY + ",clampedX=" + clampedX + ",clampedY=" + clampedY);
				fromY = clampedY;
			}
		});
		webView.setOnScrollChangedCallback(new ScrollWebView.OnScrollChangedCallback() {
			@Override
			public void onScroll(int l, int t) {
				Log.w("setOnScrollChangedCallback", "l=" + l + ",t=" + t);
				float contentHeight = webView.getContentHeight() * webView.getScale();
				float viewBottom = webView.getHeight() + webView.getScrollY();

				// "Bottom" means the scaled content height minus (view height + scroll offset) is
				// exactly 0. For example, content 1000 at scale 1.5 gives 1500, and view height
				// 500 plus scrollY 1000 also gives 1500. The flag is then cleared, so one clamp
				// gives at most one toast.
				if (webView.getContentHeight() * webView.getScale() - (webView.getHeight() + webView.getScrollY()) == 0 && fromY) {
					Toast.makeText(EntryDetailActivity.this, "底部", Toast.LENGTH_LONG).show();
					fromY = false;
				}
				if (webView.getScrollY() == 0 && fromY) {
					Toast.makeText(EntryDetailActivity.this, "顶部", Toast.LENGTH_LONG).show();
					fromY = false;
				}
			}
		});
		// Created on the UI thread, so the worker's result is handled there. It also holds the
		// WebViewClient that render installs.
		final Handler handler = new Handler() {
			// 页面加载完成后绑定图片点击，链接交给外部应用打开
			private WebViewClient mWebViewClient = new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}

				// Images exist only once the page is loaded, so click handlers are injected here.
				// This also runs after each search reload, so highlighted pages get their handlers
				// bound again. Both overlays are hidden here, not when the data arrives.
				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					addImageClickListner(webView);
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Every link tap is sent out as an ACTION_VIEW intent. Returning true keeps
					// the WebView on the current entry. If no app can handle the link, the
					// exception is caught and nothing opens.
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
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
				// 加载失败
				case 0:
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.VISIBLE);

					reloadBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							initContentById(id, bookId, machineName);
						}
					});
					break;

				// 获取数据成功
				case 2:
					// 获取消息
					hctResult = (HctResult) msg.obj;
					// 取出数据
					BookZipTxtEntity.EntryEntity entity = (BookZipTxtEntity.EntryEntity) hctResult.data;

					// Empty contents mean the entry has no single body, so the list endpoint is
					// tried instead and its loading and reload cycle takes over.
					if (!entity.contents.equals("")) {
						renderEntryContentsUseWebView(entity);
					} else if (entity.contents.equals("")) {
						initMultiContentById(id, bookId, machineName);
					}
					break;
				}
			}

			private void renderEntryContentsUseWebView(final BookZipTxtEntity.EntryEntity entity) {
				// modifySrcTag must run before loadDataWithBaseURL, because it rewrites the
				// placeholders into file paths that the page needs.
				webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				webView.setWebViewClient(mWebViewClient);
				webView.requestFocus(View.FOCUS_DOWN);

				// webView设置是否加载网络图片
				webView.getSettings().setBlockNetworkImage(false);

				// 支持缩放
				webView.getSettings().setSupportZoom(true);
				// WebView使用UTF-8编码
				webView.getSettings().setDefaultTextEncodingName("UTF-8");
				// 启用内置缩放控件
				webView.getSettings().setBuiltInZoomControls(true);
				// 启用javascript
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
						true);
				// 启用插件
				webView.getSettings().setPluginState(WebSettings.PluginState.ON);
				// 设置支持多窗口
				webView.getSettings().setSupportMultipleWindows(true);
				// 设置字体大小
				webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
				// 设置不保存表单数据
				webView.getSettings().setSaveFormData(false);
				// 设置密码不保存
				webView.getSettings().setSavePassword(false);
				webView.getSettings().setUseWideViewPort(false);
				webView.setSaveEnabled(false);

				// 清除缓存
				webView.clearCache(true);

				// This changes entity.contents in place, and both the WebView load and
				// initSearchBar then use the rewritten HTML.
				modifySrcTag(entity);
				// 渲染webView的内容
				webView.addJavascriptInterface(new JavascriptInterface(EntryDetailActivity.this), "imagelistner");
				webView.loadDataWithBaseURL(null, entity.contents, "text/html", "uft-8", null);

				// The search bar keeps this processed HTML as its base copy, so a search reload
				// keeps the file paths and the table filtering.
				initSearchBar(webView, entity.contents);
			}

			private void modifySrcTag(BookZipTxtEntity.EntryEntity entryEntity) {
				// The book is looked up by the same empty-id rule as bUseCurrentId, using the book
				// id stored on the entry itself.
				DbController dbController = new DbController(EntryDetailActivity.this);
				BookListEntity.BookEntity bookEntity;

				if (bUseCurrentId()) {
					bookEntity = dbController.getBookEntityUseCurrentId(entryEntity.bookId);
				} else {
					bookEntity = dbController.getBookEntity(entryEntity.bookId);
				}

				String filePath = BookListEntity.BookEntity.makeBookFileName(bookEntity.download_url, bookEntity.suffix, getApplicationContext());
				String dePath = UnZipUtil.getDeCompressionFilePath(filePath);
				String sContents = entryEntity.contents.replace("BOOKID=", "file://" + dePath + "/").replace("&ID=", "/");
				sContents = dealTable(sContents, machineName);
				entryEntity.contents = sContents;
			}
		};

		// 透明背景
		webView.setBackgroundColor(0);
		// 初始化重新刷新按钮
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);

		// 开启新线程获取数据
		new Thread() {
			@Override
			public void run() {
				// A new Message has what 0, so an exception here falls through to the failure
				// branch and shows the reload button.
				Message message = new Message();

				try {
					final HctController controller = new HctController(EntryDetailActivity.this);
					HctResult result = controller.getEntryContent(bookId, id);

					// Status 2 marks success and matches the Handler's case 2; any other status is
					// sent as a failure.
					if (result.status == 2) {
						message.what = result.status;
						message.obj = result;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 发送消息
				handler.sendMessage(message);
			}
		}.start();
	}

	private void initMultiContentById(final String id, final String bookId, final String machineName) {
		// Works like initContentById but fetches a list of entries. Its reload button retries this
		// list fetch, not the single-entry one.
		final LinearLayout loadLyt = (LinearLayout) findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt = (LinearLayout) findViewById(R.id.lyt_default_reload);
		final Button reloadBtn = (Button) findViewById(R.id.btn_default_reload);
		final ScrollWebView webView = (ScrollWebView) findViewById(R.id.wv_contents);

		// Unlike the single-entry version, these toasts do not check fromY, so one shows whenever
		// a scroll event lands exactly on the top or bottom edge.
		webView.setOnScrollChangedCallback(new ScrollWebView.OnScrollChangedCallback() {
			@Override
			public void onScroll(int l, int t) {
				float contentHeight = webView.getContentHeight() * webView.getScale();
				float viewBottom = webView.getHeight() + webView.getScrollY();

		        if (webView.getContentHeight() * webView.getScale() - (webView.getHeight() + webView.getScrollY()) == 0) {
		        	Toast.makeText(EntryDetailActivity.this, "底部", Toast.LENGTH_LONG).show();
		        }
		        if (webView.getScrollY() == 0) {
		        	Toast.makeText(EntryDetailActivity.this, "顶部", Toast.LENGTH_LONG).show();
		        }
			}
		});
		final Handler handler = new Handler() {
			// 页面加载完成后绑定图片点击，链接交给外部应用打开
			private WebViewClient mWebViewClient = new WebViewClient() {
				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description, failingUrl);
				}

				@Override
				public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);

					addImageClickListner(webView);
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
				}

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					super.onPageStarted(view, url, favicon);

				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					Intent intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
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
				// 加载失败
				case 0:
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.VISIBLE);

					reloadBtn.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							initMultiContentById(id, bookId, machineName);
						}
					});
					break;

				// 获取数据成功
				case 2:
					// 获取消息
					hctResult = (HctResult) msg.obj;
					// 取出数据
					BookZipTxtEntity bean = (BookZipTxtEntity) hctResult.data;

					renderMultiEntryContentsUseWebView(bean);
					break;
				}
			}

			private void renderMultiEntryContentsUseWebView(BookZipTxtEntity bean) {
				// Every entry is rewritten before any are joined. A null list only hides both
				// overlays and loads nothing.
				if (bean.entryList != null) {
					for (BookZipTxtEntity.EntryEntity entryEntity : bean.entryList) {
						modifySrcTag(entryEntity);
					}

					String sMultiContents = "";
					for (BookZipTxtEntity.EntryEntity entryEntity : bean.entryList) {
						// Each entry's title is put unescaped into a bold left-aligned paragraph
						// placed before its contents.
						String sTitle = "<p align=left style=font-size:14pt;font-weight:bold;color:black>" +entryEntity.titleContents+ "</p>";
						sMultiContents += sTitle + entryEntity.contents;
					}

					webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
					webView.setWebViewClient(mWebViewClient);
					webView.requestFocus(View.FOCUS_DOWN);

					// webView设置是否加载网络图片
					webView.getSettings().setBlockNetworkImage(false);

					// 支持缩放
					webView.getSettings().setSupportZoom(true);
					// WebView使用UTF-8编码
					webView.getSettings().setDefaultTextEncodingName("UTF-8");
					// 启用内置缩放控件
					webView.getSettings().setBuiltInZoomControls(true);
					// 启用javascript
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
					// 启用插件
					webView.getSettings().setPluginState(WebSettings.PluginState.ON);
					// 设置支持多窗口
					webView.getSettings().setSupportMultipleWindows(true);
					// 设置字体大小
					webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
					// 设置不保存表单数据
					webView.getSettings().setSaveFormData(false);
					// 设置密码不保存
					webView.getSettings().setSavePassword(false);
					webView.getSettings().setUseWideViewPort(false);
					webView.setSaveEnabled(false);

					// 清除缓存
					webView.clearCache(true);

					webView.addJavascriptInterface(new JavascriptInterface(EntryDetailActivity.this), "imagelistner");
					// 渲染webView的内容
					webView.loadDataWithBaseURL(null, sMultiContents, "text/html", "uft-8", null);

					// Searching covers the joined page, titles included, and reloads from this
					// joined copy.
					initSearchBar(webView, sMultiContents);
				} else {
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
				}
			}

			private void modifySrcTag(BookZipTxtEntity.EntryEntity entryEntity) {
				// Same rewrite as the single-entry helper: the book is resolved by the entry's
				// bookId, then the placeholders and tables are processed.
				DbController dbController = new DbController(EntryDetailActivity.this);
				BookListEntity.BookEntity bookEntity;

				if (bUseCurrentId()) {
					bookEntity = dbController.getBookEntityUseCurrentId(entryEntity.bookId);
				} else {
					bookEntity = dbController.getBookEntity(entryEntity.bookId);
				}

				String filePath = BookListEntity.BookEntity.makeBookFileName(bookEntity.download_url, bookEntity.suffix, getApplicationContext());
				String dePath = UnZipUtil.getDeCompressionFilePath(filePath);
				String sContents = entryEntity.contents.replace("BOOKID=", "file://" + dePath + "/").replace("&ID=", "/");
				sContents = dealTable(sContents, machineName);
				entryEntity.contents = sContents;
			}
		};

		// 透明背景
		webView.setBackgroundColor(0);
		// 初始化重新刷新按钮
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);

		// 开启新线程获取数据
		new Thread() {
			@Override
			public void run() {
				Message message = new Message();

				try {
					final HctController controller = new HctController(EntryDetailActivity.this);
					// Same success rule as the single-entry fetch: only status 2 carries the
					// result; anything else, or an exception, is treated as failure.
					HctResult result = controller.getMultiEntryContentLst(bookId, id);

					if (result.status == 2) {
						message.what = result.status;
						message.obj = result;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				// 发送消息
				handler.sendMessage(message);
			}
		}.start();
	}

	private class TouchListenerImpl implements View.OnTouchListener {
		private WebView webView;

		@Override
	    public boolean onTouch(View view, MotionEvent motionEvent) {
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN: // 按下
				break;

			case MotionEvent.ACTION_MOVE: // 移动
				int scrollY = view.getScrollY();
				int height = view.getHeight();
				int scrollViewMeasuredHeight =  webView.getChildAt(0).getMeasuredHeight();

				if (scrollY == 0){
					System.out.println("滑动到了顶端 view.getScrollY()=" + scrollY);
				}
				// "Bottom" means the scroll offset plus the view height equals the first child's
				// measured height. For example, 300 + 500 = 800.
				if ((scrollY + height) == scrollViewMeasuredHeight) {
					System.out.println("滑动到了底部 scrollY="+scrollY);
					System.out.println("滑动到了底部 height="+height);
					System.out.println("滑动到了底部 scrollViewMeasuredHeight="+scrollViewMeasuredHeight    );
				}
				break;
			}
			return false;
	    }
	}

	private void addImageClickListner(WebView webView) {
        // 这段js函数的功能就是，遍历所有的img节点，并添加onclick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去
		webView.loadUrl("javascript:(function(){" +
                "var objs = document.getElementsByTagName(\"img\"); " +
                "for(var i=0;i<objs.length;i++)  " +
                "{" +
                "    objs[i].onclick=function()  " +
                "    {  " +
                "        window.imagelistner.openImage(this.src);  " +
                "    }  " +
                "}" +
                "})()");
    }

	// js通信接口
	/**
      * 对WebView进行监听处理Js
      */
    public class JavascriptInterface {
            /**
             * Stored by the constructor; openImage starts the activity through the outer
             * EntryDetailActivity.
             */
            private Context context;

            public JavascriptInterface(Context context) {
                    this.context = context;
            }

            /**
             * 点击查看大图
             *
             * @param img
             */
            @android.webkit.JavascriptInterface
            public void openImage(String img) {
            	// Called from page JavaScript, which the WebView runs on its own background thread
            	// rather than the UI thread. The image URL goes in the "image" extra, and
            	// FLAG_ACTIVITY_CLEAR_TOP reuses an existing ShowMegaImageActivity on the back
            	// stack.
            	Intent intent = new Intent();
            	intent.putExtra("image", img);
            	intent.setClass(EntryDetailActivity.this, ShowMegaImageActivity.class);
            	intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            	startActivity(intent);
            }
    }

	/**
	 * Set from clampedY in the onScrolled callback. The scroll-changed callback in initContentById
	 * reads it and then resets it to false.
	 */
	private boolean fromY;
}
