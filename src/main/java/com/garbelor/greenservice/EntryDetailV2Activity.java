/*
 * Shows a catalog of entries as vertically paged web views, one page per entry, and lets the user
 * search the text of the current page with highlighting and a keyword history. initDataAndWindow
 * flattens the serialized catalog from the intent into the ordered bookIds map and the titleNames
 * list, and picks the start page. initWindow then builds one view per key. Each view fetches its
 * HTML on a background thread and renders it on the main thread through a Handler. Rendered pages
 * store their HTML in pageContents, and only the current page takes over the shared search bar;
 * page changes rebind the bar to the newly selected page. A search runs the highlight pipeline
 * (protectContent, count, highlight, restoreHtml) off the main thread and posts the result back.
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
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.TextSize;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.DbKeywordController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.BookZipTxtEntity;
import com.garbelor.greenservice.model.BookZipTxtEntity.EntryEntity;
import com.garbelor.greenservice.model.EntryCatalogEntity;
import com.garbelor.greenservice.model.EntryCatalogEntity.EntryLevel1Entity;
import com.garbelor.greenservice.model.EntryCatalogEntity.EntryLevel1Entity.EntryLevel2Entity;
import com.garbelor.greenservice.model.EntryCatalogEntity.EntryLevel1Entity.EntryLevel2Entity.EntryLevel3Entity;
import com.garbelor.greenservice.model.KeywordListEntity;
import com.garbelor.greenservice.model.KeywordListEntity.KeywordEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.service.HctApplication;
import com.garbelor.greenservice.ui.adapter.SearchHistoryListAdapter;
import com.garbelor.greenservice.utils.HctConstants;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.UnZipUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.taptwo.android.widget.ExtendedWebView;
import org.taptwo.android.widget.PagerAdapter;
import org.taptwo.android.widget.VerticalViewPager;

/**
 * Reads the extras EntryCatalogEntity, entryTitleId, level, titleContents, search.machine.name,
 * BookEntity.id and BookEntity.currentBookId. BookEntity.id must be present, because bUseCurrentId
 * calls equals on it and getStringExtra returns null for a missing key.
 */
public class EntryDetailV2Activity extends FragmentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The skin, title bar and pages all look up views in this layout, so it must be set before
		// the init calls. initDataAndWindow comes last: it builds the pager, and the pager's
		// listeners update tv_title and btn_right.
		setContentView(R.layout.activity_entry_detail_v2);
		initSkinLayout();
		initTitleButtonBar();
		initDataAndWindow();
	}
	
	/**
	 * Maps entry id to book id. Its insertion order is the page order, and titleNames is filled in
	 * step, so index i in the key array and in titleNames refers to the same page.
	 */
	private LinkedHashMap<String, String> bookIds = new LinkedHashMap<String, String>();
	private List<String> titleNames = new ArrayList<String>();
	/**
	 * Rendered HTML of each page, keyed by entry id, filled as background loads finish. A page
	 * whose load has not finished has no entry here, so selecting it leaves the search bar bound
	 * to the previous page.
	 */
	private LinkedHashMap<String, String> pageContents = new LinkedHashMap<String, String>();
	/**
	 * Index of the page the pager shows. bindSearchBar compares against it, so only the visible
	 * page's late-arriving content takes over the search bar.
	 */
	private int currentPage;
	/**
	 * The one watcher currently attached to et_search_input. It is kept so initSearchBar can
	 * remove it before adding a new one; otherwise every rebinding would stack another watcher.
	 */
	private TextWatcher searchWatcher;
	private boolean fromY;
	/**
	 * Flattens the catalog into pages. A level-1 entry without children becomes one page. For a
	 * level-1 entry with children, every level-2 child becomes a page, and when level is 3 the
	 * children of the child matching the level-2 selection follow it as extra pages. Example,
	 * level 2, catalog [A (no children), B{B1, B2}], selection B2: pages A, B1, B2, start index 2.
	 */
	private void initDataAndWindow() {
		EntryCatalogEntity catalogEntity = (EntryCatalogEntity) getIntent().getSerializableExtra("EntryCatalogEntity");
		// Without the catalog extra nothing is built and the pager stays empty.
		if (catalogEntity != null) {
			Intent intent = getIntent();
			String sEntryTitleId = intent.getStringExtra("entryTitleId");
			intent.getStringExtra("search.machine.name");
			
			// An empty BookEntity.id means the caller passed the book through
			// BookEntity.currentBookId instead. The chosen id is used only to match level-3
			// entries.
			String bookId = "";
			if (bUseCurrentId()) {
				bookId = intent.getStringExtra("BookEntity.currentBookId");
			} else {
				bookId = intent.getStringExtra("BookEntity.id");
			}
			
			// Defaults to 1 when absent. Any value other than 1, 2 or 3 leaves both selections
			// null, so no page matches and the start page is 0.
			int level = intent.getIntExtra("level", 1);
			
			EntryLevel1Entity level1Entity = null;
			EntryLevel2Entity level2Entity = null;
			switch (level) {
				case 1:
					// The selection is handed over through a static field. Clearing it right after
					// reading means a later launch without a new selection finds null.
					level1Entity = HctConstants.getLevel1Entity();
					HctConstants.level1Entity = null;
					break;
				case 2:
					level2Entity = HctConstants.getLevel2Entity();
					HctConstants.level2Entity = null;
					break;
				// Level 3 also reads the level-2 selection, because level-3 pages are expanded
				// only under the matching level-2 parent.
				case 3:
					level2Entity = HctConstants.getLevel2Entity();
					HctConstants.level2Entity = null;
					break;
			}
			
			// Stays 0 when no page matches the selection.
			int curruntItem = 0;
			if (catalogEntity.dataList != null && !catalogEntity.dataList.isEmpty()) {
				for (int i = 0; i < catalogEntity.dataList.size(); i++) {
					EntryLevel1Entity entity = catalogEntity.dataList.get(i);
					
					if (entity.dataList == null) {
						bookIds.put(entity.id, entity.bookId);
						titleNames.add(entity.titleContents);
						// isEquals is false when level1Entity is null, so only a level-1 launch
						// with a selection can move the start page here.
						if (level == 1 && isEquals(level1Entity, entity)) {
							curruntItem = bookIds.size() - 1;
						}
					} else {
						for (int j = 0; j < entity.dataList.size(); j++) {
							EntryLevel2Entity entity2 = entity.dataList.get(j);
							// When level is 1 the level-2 selection is null, so every child takes
							// the else branch and becomes a plain page.
							if (isEquals(level2Entity, entity2)) {
								bookIds.put(entity2.id, entity2.bookId);
								titleNames.add(entity2.titleContents);
								if (level == 2) {
									curruntItem = bookIds.size() - 1;
								} else if (level == 3) {
									// Only the matching parent's level-3 entries are expanded. A
									// level-3 start page needs both the requested book id and
									// entryTitleId to match; if several match, the last one wins.
									for (int k = 0; k < entity2.dataList.size(); k++) {
										EntryLevel3Entity entity3 = entity2.dataList.get(k);
										bookIds.put(entity3.id, entity3.bookId);
										titleNames.add(entity3.titleContents);
										if (bookId.equals(entity3.bookId) && sEntryTitleId.equals(entity3.id)) {
											curruntItem = bookIds.size() - 1;
										}
									}
								}
							} else {
								bookIds.put(entity2.id, entity2.bookId);
								titleNames.add(entity2.titleContents);
							}
						}
					}
				}
			}
			
			// Runs even when the catalog list is empty, which gives a pager with no pages and a
			// start index of 0.
			initWindow(curruntItem);
		}
	}
	
	/**
	 * Applies the background resource returned by ThemeStoreUtil.getSkinId to the root layout.
	 */
	private void initSkinLayout() {
		View parentLyt = findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first Back press while the history list is shown only closes the list. Repeats of a
		// held key, and presses when the list is hidden, fall through to the default handling,
		// which closes the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {	
			if (setHistoryViewGone())
				return true;
		} 
		
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Hides the search history panel if it is showing and moves focus off the search input.
	 * Returns true only when something was actually hidden, which onKeyDown uses to decide whether
	 * Back was consumed.
	 */
	private boolean setHistoryViewGone() {
		boolean bClearHistoryEdt = false;
		View historyView = findViewById(R.id.lyt_search_history);
		if (historyView.getVisibility() == View.VISIBLE) {
			historyView.setVisibility(View.GONE);
			bClearHistoryEdt = true;
			// clearFocus fires the input's focus listener with hasFocus false, which calls back
			// into this method. The panel is already GONE by then, so the nested call does
			// nothing; hiding before clearing focus keeps that nesting from repeating.
			clearFocus();
		}
		return bClearHistoryEdt;
	}
	
	private void initTitleButtonBar() {
		// Sets the caller's title for the start. onPageSelected replaces it with the selected
		// page's title.
		String titleContents = getIntent().getStringExtra("titleContents");
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(titleContents);

		ImageButton backBtn = (ImageButton) this.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * True when BookEntity.id is empty. That picks BookEntity.currentBookId in initDataAndWindow
	 * and the current-id book lookup in modifySrcTag.
	 */
	private boolean bUseCurrentId() {
		return ((getIntent().getStringExtra("BookEntity.id").equals("")) ? true
				: false);
	}
	
	/**
	 * Builds every page view up front, one per bookIds key, and each view starts its own
	 * background load. It then wires the adapter, the page listener and the advice button.
	 */
	private void initWindow(int currentItem) {
		Intent intent = getIntent();
		final String machineName = intent.getStringExtra("search.machine.name");
		intent.getStringExtra("BookEntity.id");
		
		final VerticalViewPager pager = (VerticalViewPager) findViewById(R.id.pager);
		final List<View> views = new ArrayList<View>();
		// Snapshot of the keys in page order. The listeners index it by page position.
		final Object[] keys = bookIds.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			View view = initContentById(keys[i].toString(), bookIds.get(keys[i]), machineName);
			views.add(view);
		}
		pager.setAdapter(new PagerAdapter() {

			// Each View is created once and kept in views. The adapter only attaches it to the
			// container and detaches it again, so the same view object returns when a page scrolls
			// back.
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				((VerticalViewPager) container).addView(views.get(position), 0);
				return views.get(position);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				((VerticalViewPager) container).removeView(views.get(position));
			}

			// Left empty; page tracking happens in onPageSelected instead.
			@Override
			public void setPrimaryItem(ViewGroup container, int position,
					Object object) {

			}
		});
		pager.setOnPageChangeListener(new VerticalViewPager.OnPageChangeListener() {

			// Both scroll callbacks reset the pager background to transparent on every scroll
			// event.
			public void onPageScrollStateChanged(int state) {
				pager.setBackgroundColor(getResources().getColor(R.color.transparent));
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
				pager.setBackgroundColor(getResources().getColor(R.color.transparent));
			}

			// Records the page and rebinds the search bar to this page's HTML if it has loaded. It
			// then updates the title and points the advice button at this page's entry id.
			public void onPageSelected(int position) {
				currentPage = position;
				String sPageContents = pageContents.get(keys[position].toString());
				if (sPageContents != null)
					initSearchBar((WebView) views.get(position).findViewById(R.id.wv_contents), sPageContents);
				
				TextView titleTv = (TextView) findViewById(R.id.tv_title);
				titleTv.setText(titleNames.get(position));
				
				Button btnRight = (Button) findViewById(R.id.btn_right);
				btnRight.setBackgroundResource(R.drawable.btn_advice_selector);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent intent = new Intent(getApplicationContext(), SubmitAdviceActivity.class);
						intent.putExtra("entry_titleId", keys[position].toString());
						startActivity(intent);
					}
				});
			}

		});
		
		// Set before setCurrentItem, so a page that finishes loading later is compared against the
		// start page in bindSearchBar.
		currentPage = currentItem;
		pager.setCurrentItem(currentItem);
		
		// The advice button is also wired here for the start page, whether or not the pager fires
		// onPageSelected for the initial item.
		Button btnRight = (Button) findViewById(R.id.btn_right);
		btnRight.setBackgroundResource(R.drawable.btn_advice_selector);
		btnRight.setVisibility(View.VISIBLE);
		btnRight.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), SubmitAdviceActivity.class);
				// Sends the start page's id. After the first page change, onPageSelected replaces
				// this listener.
				intent.putExtra("entry_titleId", keys[currentItem].toString());
				startActivity(intent);
			}
		});
	}

	/**
	 * Renders a page for a search term. An empty term hides the count bar and reloads the plain
	 * HTML. Otherwise the count bar shows a spinner, a worker thread runs setHighLightV2, and the
	 * Handler loads the highlighted HTML and shows the count. If highlighting throws, no message
	 * is sent and the spinner stays visible.
	 */
	private void initSearchCount(final WebView webView, final String sHtmlContents, final String sSearchInput) {
		final FrameLayout searchCountLyt = (FrameLayout) findViewById(R.id.lyt_search_count);
		final ProgressBar searchCountPb   = (ProgressBar) findViewById(R.id.pb_search_count);
		
		if (sSearchInput.equals("")) { 
			searchCountLyt.setVisibility(View.GONE);
			webView.loadDataWithBaseURL(null, sHtmlContents, "text/html", "uft-8", null);
		} else if (!sSearchInput.equals("")) {
			// Created on the calling main thread, so handleMessage runs there and may touch the
			// WebView. msg.what carries the match count and msg.obj the highlighted HTML.
			Handler handler = new Handler() {
				@Override
				public void handleMessage(final Message msg) {
					String sHighlightContents = (String) msg.obj;
					
					webView.loadDataWithBaseURL(null, sHighlightContents, "text/html", "uft-8", null);
					
					renderSearchCountTv(msg.what);
					
					searchCountPb.setVisibility(View.GONE);
				}
			};
			
			searchCountLyt.setVisibility(View.VISIBLE);
			searchCountPb.setVisibility(View.VISIBLE);
			
			new Thread() {
				public void run() {
					HightLightEntity endity = null;
					try {
						endity = setHighLightV2(sHtmlContents, sSearchInput);
					} catch (Exception e) {
						e.printStackTrace();
					}
					if (endity != null) {
						Message message = new Message();
						message.what = endity.iCount;
						message.obj = endity.sContents;
						handler.sendMessage(message);
					}
				}
			}.start();
		}
	}
	
	/**
	 * Result passed from the worker thread to the Handler: the highlighted HTML and the number of
	 * occurrences.
	 */
	public static class HightLightEntity extends  BaseEntity {
		private static final long serialVersionUID = -9042256048143460873L;
		public String sContents = "";
		public int iCount = 0;
	}
	
	/**
	 * Example: HTML '<p>ab ab</p>' with term 'ab'. protectContent collects '>ab ab<' and leaves
	 * '<p>[[{0}]]</p>'; the count is 2; 'ab ab' gets each 'ab' wrapped in a font tag; restoreHtml
	 * puts that text back in place of the marker. Only text between a '>' and the next '<' is
	 * touched, so tag names and attributes stay unchanged.
	 */
	private HightLightEntity setHighLightV2(final String sHtmlContents, final String sSearchInput) {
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
	
	private ArrayList<String> setMachesHightLightBackground(ArrayList<String> matches, String sSearchInput) {
		ArrayList<String> highLightMatches = new ArrayList<String>();
		Iterator<String> it = matches.iterator();
		while (it.hasNext()) {
			String bean = it.next();
			// Drops the leading '>' and trailing '<' that the protectContent regex captured. The
			// marker keeps its own brackets in the skeleton, and those surround the restored text.
			String subBean = bean.substring(1, bean.length() - 1);
			String highLightMatche = setHightLightBackground(subBean, sSearchInput);
			highLightMatches.add(highLightMatche);
		}
		return highLightMatches;
	}
	
	/**
	 * Counts non-overlapping occurrences in each text segment, because after a hit the search
	 * restarts past its end. 'aa' in 'aaaa' gives index 0, then index 2, then -1, so 2.
	 * initSearchCount never passes an empty term here.
	 */
	private int updateSearchCount(ArrayList<String> matches, String sSearchInput) {
		int iCount = 0;
		
		Iterator<String> it = matches.iterator();
		while (it.hasNext()) {
			String bean = it.next();
			String subBean = bean.substring(1, bean.length() - 1);
			for (int startIndex = 0; (subBean.indexOf(sSearchInput, startIndex) >= 0) 
									 && (startIndex < subBean.length()); 
				startIndex = subBean.indexOf(sSearchInput, startIndex) + sSearchInput.length()) {
				iCount ++;
			}
		}
		return iCount;
	}
	
	private String protectContent(String input, ArrayList<String> matches) {
		// Lazy match across lines: each run of text from a '>' to the next '<', both included.
		// Only the exact empty run '><' is skipped.
		Pattern htmlReg = Pattern.compile(">(.*?)<", Pattern.CASE_INSENSITIVE | Pattern.DOTALL | Pattern.MULTILINE);
		Matcher matcher = htmlReg.matcher(input);
		while (matcher.find()) {   
			String matche = matcher.group();
			if (!matche.trim().equals("><"))
				matches.add(matche);
		}
		// Markers keep the '>' and '<' so the skeleton stays tag-shaped. restoreHtml searches for
		// the marker without them.
		String markFormat = ">[[{%1$d}]]<";
		for (int i = 0; i < matches.size(); i++)
			input = input.replaceFirst(Pattern.quote(matches.get(i)), String.format(markFormat, i));
		return input;
	}
	
	/**
	 * Wraps every literal occurrence of the term in a white-on-orange font tag. Matching is case
	 * sensitive, like the count. Pattern.quote and quoteReplacement keep characters such as '.' or
	 * '$' in the term literal.
	 */
	private String setHightLightBackground(String sHtmlContents, final String sSearchInput) {
		if (sHtmlContents.contains(sSearchInput)) {
			sHtmlContents = sHtmlContents.replaceAll(Pattern.quote(sSearchInput), 
					Matcher.quoteReplacement("<font style=color:white;background:orange>" + sSearchInput + "</font>"));
		} 
		
		return sHtmlContents;
	}
	
	/**
	 * Replaces marker i with highlighted segment i, in order. quoteReplacement keeps '$' or
	 * backslashes in page text from being read as group references.
	 */
	private String restoreHtml(String input, ArrayList<String> matches) {
		String markFormat = "[[{%1$d}]]";
		for (int i = 0; i < matches.size(); i++)
			input = input.replaceFirst(Pattern.quote(String.format(markFormat, i)), Matcher.quoteReplacement(matches.get(i)));
		return input;
	}
	
	/**
	 * Shows the saved keywords under the search input when it gains focus. Tapping one fills the
	 * input, hides the panel, runs the search on this page's HTML and drops the keyboard.
	 */
	private void initSearchHistroyLv(final  EditText searchInputEt, final WebView webView, final String sHtmlContents) {
		LinearLayout searchHistoryLyt = (LinearLayout) findViewById(R.id.lyt_search_history);
		ListView searchHistoryLv = (ListView) findViewById(R.id.lst_default_list_search);
		
		HctApplication application = (HctApplication) getApplication();
		DbKeywordController dbKeywordController = new DbKeywordController(application.getDbKeywordAdapter());
		final KeywordListEntity listEntity = dbKeywordController.getKeywordListEntity();
		
		// An empty but non-null list leaves the panel's visibility unchanged and still gets an
		// adapter. A null list hides the panel and returns before any adapter or click listener is
		// set.
		if (listEntity.dataList != null && listEntity.dataList.size() > 0)
			searchHistoryLyt.setVisibility(View.VISIBLE); 
		else if (listEntity.dataList == null) {
			searchHistoryLyt.setVisibility(View.GONE);
			return ;
		}
		
		// No setAdapter call happens here; the ListView is passed to the adapter's constructor
		// instead.
		new SearchHistoryListAdapter(this, searchHistoryLv, listEntity.dataList, 0);
		
		searchHistoryLv.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// set search input by history content then clear history view, check match and hide keyboard
				KeywordEntity entity = (KeywordEntity) listEntity.dataList.get(position);
				// setText fires the attached text watcher, which shows the clear button for a
				// non-empty keyword.
				searchInputEt.setText(entity.keyword);

				setHistoryViewGone();

				initSearchCount(webView, sHtmlContents, searchInputEt.getEditableText().toString().trim());
				
				KeyboardUtil.hideSoftKeyboard(EntryDetailV2Activity.this);
				
				clearFocus();
			}
		});

	}
	
	/**
	 * Moving focus to the search icon and clearing the input's focus fires the input's focus
	 * listener with hasFocus false, which hides the history panel.
	 */
	private void clearFocus() {
		ImageView searchIconIv = (ImageView) findViewById(R.id.iv_search_icon);
		searchIconIv.requestFocus(); 
		
		EditText searchInputEt = (EditText) findViewById(R.id.et_search_input);
		searchInputEt.clearFocus();
	}
	
	/**
	 * Records a page's rendered HTML and attaches the search bar only if that page is current.
	 * Pages loaded in the background are picked up later by onPageSelected from pageContents.
	 */
	private void bindSearchBar(String id, WebView webView, String sHtmlContents) {
		pageContents.put(id, sHtmlContents);
		if (new ArrayList<String>(bookIds.keySet()).indexOf(id) == currentPage)
			initSearchBar(webView, sHtmlContents);
	}
	
	/**
	 * Rebinds the single shared search input and clear button to one page. It replaces the text
	 * watcher and sets new focus, key and click listeners, all capturing this page's WebView and
	 * HTML, so every later search goes to this page until the next rebinding.
	 */
	private void initSearchBar(final WebView webView, final String sHtmlContents) {
		final EditText searchInputEt = (EditText) findViewById(R.id.et_search_input);
		final ImageButton clearBtn 	 = (ImageButton) findViewById(R.id.btn_clear);
		
		if (searchWatcher != null)
			searchInputEt.removeTextChangedListener(searchWatcher);
		searchWatcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			public void afterTextChanged(Editable s) {
				// The clear button follows whether the trimmed input is non-empty, so whitespace
				// alone keeps it hidden.
				String sInput = searchInputEt.getText().toString().trim();
				if (sInput.equals(""))
					clearBtn.setVisibility(View.GONE);
				else if (!sInput.equals(""))
					clearBtn.setVisibility(View.VISIBLE);
			}

		};
		searchInputEt.addTextChangedListener(searchWatcher);
		
		searchInputEt.setOnFocusChangeListener(new OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					setHistoryViewGone();
				} else if (hasFocus) {
					initSearchHistroyLv(searchInputEt, webView, sHtmlContents);
				}
			}
		});
		
		searchInputEt.setOnKeyListener(new OnKeyListener(){
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean bConsuming = false;
				// Search, Enter and unknown key codes all trigger a search. Returning true keeps
				// the key from further handling; other keys return false and type normally.
				if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_UNKNOWN)
						|| (keyCode == KeyEvent.KEYCODE_ENTER)) {
					setHistoryViewGone();
					
					// The search runs before insert2Db, and both use the same trimmed input.
					initSearchCount(webView, sHtmlContents, searchInputEt.getEditableText().toString().trim());
					
					insert2Db(searchInputEt);
					
					KeyboardUtil.hideSoftKeyboard(v);
					
					clearFocus();
					
					bConsuming = true;
				}
				return bConsuming;
			}
			
			// Saves the trimmed input as a keyword through the application's keyword database.
			// Empty input is not stored.
			private void insert2Db(EditText searchInputEt) {
				String sInput = searchInputEt.getEditableText().toString().trim();
				if (!sInput.equals("")) {
					HctApplication application = (HctApplication) getApplication();
					DbKeywordController dbKeywordController = new DbKeywordController(application.getDbKeywordAdapter());
					KeywordEntity entity = new KeywordEntity();
					entity.keyword = sInput;
					dbKeywordController.insert(entity);
				}
			}
		});
		
		clearBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Empties the input, so the following search with the empty string hides the count
				// bar and reloads the unhighlighted HTML.
				searchInputEt.setText("");
				
				setHistoryViewGone();
				
				initSearchCount(webView, sHtmlContents, searchInputEt.getEditableText().toString().trim());
				
				KeyboardUtil.hideSoftKeyboard(v);
				
				clearFocus();
			}
		});
		
	}
	
	/**
	 * Fills the search_count_hint format string with the count and shows it in tv_search_count.
	 */
	private void renderSearchCountTv(int iCount) {
		TextView searchCountTv = (TextView) findViewById(R.id.tv_search_count);
		String sCount = getString(R.string.search_count_hint);
		sCount = String.format(sCount, iCount);
		searchCountTv.setText(sCount);
	}

	/**
	 * deal for table.
	 */
	private String dealTable(String contents, String machineName) {

		// Keeps only the tables for one machine name. The marker span splits the HTML into parts:
		// even indices are ordinary content kept as is, odd indices hold tables. Example: 'a M t1
		// M b' splits into [a, t1, b]; a and b are kept, and t1 is kept only if its first cell
		// contains machineName. With an empty machine name every marker is simply removed.
		if (contents.contains("<span >****####</span>")) {
			if (contents.contains("<span >****####</span>")
					&& machineName.equals("")) {
				contents = contents.replaceAll(
						Pattern.quote("<span >****####</span>"), "");
				return contents;
			}

			String[] aContents = contents.split(Pattern
					.quote("<span >****####</span>"));
			String tmpContents = "";
			for (int i = 0; i < aContents.length; i++) {
				// 奇数表示 table内容项。 偶数表示普通项。

				if (i % 2 != 1) {
					tmpContents = tmpContents + aContents[i];
				}

				if (i % 2 == 1) {
					// check table
					if (aContents[i].contains("</table>")) {
						// Each piece before a '</table>' is one table, tested on the text up to
						// its first '</td>', which includes its opening tags. Kept pieces get
						// '</table>' appended again. An odd part without '</table>' contributes
						// nothing.
						String[] tableContents = aContents[i].split("</table>");
						String tmpTableContents = "";

						for (int j = 0; j < tableContents.length; j++) {

							if (tableContents[j].contains("</td>")) {
								String[] tdContents = tableContents[j]
										.split("</td>");
								if (tdContents.length > 0) {
									// contains would be true for an empty machineName, but that
									// case already returned above.
									if (tdContents[0].contains(machineName)) {
										tmpTableContents = tmpTableContents
												+ tableContents[j] + "</table>";
									}
								}
							}
						}
						tmpContents = tmpContents + tmpTableContents;
					}

				}

			}

			contents = tmpContents;
		}

		return contents;
	}

	/**
	 * Inflates one page and starts a worker thread that loads the entry through HctController. The
	 * Handler renders the result on the main thread; when the entry has no text of its own, it
	 * hands the same view to initMultiContentById to show the sub-entries. The view is returned at
	 * once and filled in later.
	 */
	private View initContentById(final String id, final String bookId, final String machineName) {
		View view = getLayoutInflater().inflate(R.layout.activity_entry_detail_webview, null);
		final ExtendedWebView webView = (ExtendedWebView) view.findViewById(R.id.wv_contents);
		webView.setVisibility(View.VISIBLE);
		
		Handler handler = new Handler() {
			
			// Most overrides only call super. onPageFinished installs the image click hook after
			// each load. shouldOverrideUrlLoading sends every link to an external VIEW intent and
			// returns true, so the WebView never navigates itself; with no app to open the link,
			// the exception is printed and nothing else happens.
			private WebViewClient mWebViewClient = new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		             super.onReceivedError(view, errorCode, description, failingUrl);
		         }

		         public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		             super.onReceivedHttpAuthRequest(view, handler, host, realm);
		         }

		         public void onLoadResource(WebView view, String url) {
		             super.onLoadResource(view, url);

		         }

		         public void onPageFinished(WebView view, String url) {
		             super.onPageFinished(view, url);
		             addImageClickListner(webView);
		         }

		         public void onPageStarted(WebView view, String url, Bitmap favicon) {
		             super.onPageStarted(view, url, favicon);
		         }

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
				// Status 2 marks a loaded result. The worker sends what 0 for other statuses, and
				// an empty message, also 0, when it throws; neither is rendered, so the page stays
				// blank.
				switch (msg.what) {
				case 2:
					hctResult = (HctResult) msg.obj;
					EntryEntity entity = (EntryEntity) hctResult.data;
					if (!entity.contents.equals("")) {
						renderEntryContentsUseWebView(entity);
					} else if (entity.contents.equals("")) {
						// no single contents, load the entry's sub entries instead
						initMultiContentById(id, bookId, machineName, view);
					}

					break;

				}
			}

			/**
			 * render entry contents with webView.
			 */
			@SuppressWarnings("deprecation")
			private void renderEntryContentsUseWebView(EntryEntity entity) {
				// Settings, the src rewrite and the bridge registration all happen before
				// loadDataWithBaseURL. The script injected in onPageFinished calls
				// window.imagelistner.openImage, which needs the interface registered under that
				// name.
				webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				webView.setWebViewClient(mWebViewClient);
				webView.requestFocus(View.FOCUS_DOWN);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setDefaultTextEncodingName("UTF-8");
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
				webView.getSettings().setPluginState(PluginState.ON);
				webView.getSettings().setSupportMultipleWindows(true);
				webView.getSettings().setTextSize(TextSize.NORMAL);
				webView.getSettings().setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);
				webView.getSettings().setSaveFormData(false);
				webView.getSettings().setSavePassword(false);
				webView.getSettings().setUseWideViewPort(false);
				webView.setSaveEnabled(false);
				webView.clearCache(true);
				
				modifySrcTag(entity);
				
				webView.addJavascriptInterface(new JavascriptInterface(EntryDetailV2Activity.this), "imagelistner");
				webView.loadDataWithBaseURL(null, entity.contents, "text/html", "uft-8", null);
				// The stored search HTML is the rewritten, table-filtered content, so highlighting
				// works on what is actually shown.
				bindSearchBar(id, webView, entity.contents);
			}

			/**
			 * modify contents src flag.
			 */
			private void modifySrcTag(EntryEntity entryEntity) {
				DbController dbController = new DbController(EntryDetailV2Activity.this);
				BookEntity bookEntity;

				if (bUseCurrentId())
					bookEntity = dbController.getBookEntityUseCurrentId(entryEntity.bookId);
				else
					bookEntity = dbController.getBookEntity(entryEntity.bookId);

				String filePath = BookEntity.makeBookFileName(bookEntity.download_url,
						bookEntity.suffix, getApplicationContext());
				String dePath = UnZipUtil.getDeCompressionFilePath(filePath);
				String sContents = entryEntity.contents;
				sContents = sContents.replace("BOOKID=", "file://" + dePath + "/").replace("&ID=", "/");
				
				sContents = dealTable(sContents, machineName);
				
				// Changes the entity in place; the caller loads entity.contents afterwards.
				entryEntity.contents = sContents;
			}
			
		};
		
		// Colour 0 is fully transparent, so the skin behind the pager shows through.
		webView.setBackgroundColor(0);
		
		// Runs the content query off the main thread. The result reaches the Handler above, which
		// was created on the main thread.
		new Thread() {
			public void run() {
				Message message = new Message();
				try {
					HctController controller = new HctController(
							EntryDetailV2Activity.this);
					HctResult result = controller.getEntryContent(bookId, id);
					if (result.status == 2) {
						message.what = result.status;
						message.obj = result;
					} else
						message.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// Sent in every case, including after an exception, when the message still has
				// what 0.
				handler.sendMessage(message);
			}
		}.start();
		
		return view;
	}
	
	/**
	 * Handles entries without text of their own. It loads the list of sub-entries for the same
	 * book and id, rewrites each one's resource paths, and renders them on one page with a bold
	 * title paragraph before each body. It reuses the view created by initContentById, so the
	 * pager keeps the same page view.
	 */
	private void initMultiContentById(final String id, final String bookId, final String machineName, 
			View view) {
		final ExtendedWebView webView = (ExtendedWebView) view.findViewById(R.id.wv_contents);
		
		Handler handler = new Handler() {
			
			private WebViewClient mWebViewClient = new WebViewClient() {
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		             super.onReceivedError(view, errorCode, description, failingUrl);
		         }

		         public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		             super.onReceivedHttpAuthRequest(view, handler, host, realm);
		         }

		         public void onLoadResource(WebView view, String url) {
		             super.onLoadResource(view, url);

		         }

		         public void onPageFinished(WebView view, String url) {
		             super.onPageFinished(view, url);
		             addImageClickListner(webView);
		         }

		         public void onPageStarted(WebView view, String url, Bitmap favicon) {
		             super.onPageStarted(view, url, favicon);
		         }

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
				case 2:
					hctResult = (HctResult) msg.obj;
					BookZipTxtEntity bean = (BookZipTxtEntity) hctResult.data;
					renderMultiEntryContentsUseWebView(bean);
					break;

				}
			}

			@SuppressWarnings("deprecation")
			private void renderMultiEntryContentsUseWebView(BookZipTxtEntity bean) {
				// A null entry list renders nothing and leaves the page blank; an empty list still
				// loads an empty page.
				if (bean.entryList != null) {
					for (EntryEntity entryEntity : bean.entryList) {
						modifySrcTag(entryEntity);
					}
				} else return;
				
				String sMultiContents = "";
				// Example: sub-entries T1/B1 and T2/B2 give '<p ...>T1</p>B1<p ...>T2</p>B2'.
				for (EntryEntity entryEntity : bean.entryList) {
					String sTitle = "<p align=left style=font-size:14pt;font-weight:bold;color:black>" 
							+ entryEntity.titleContents + "</p>";
					sMultiContents += sTitle + entryEntity.contents;
				}

				// Same settings as the single-entry page, except that no layout algorithm is set.
				webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				webView.setWebViewClient(mWebViewClient);
				webView.requestFocus(View.FOCUS_DOWN);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setDefaultTextEncodingName("UTF-8");
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true); 
				webView.getSettings().setPluginState(PluginState.ON);
				webView.getSettings().setSupportMultipleWindows(true);
				webView.getSettings().setTextSize(TextSize.NORMAL);
				webView.getSettings().setSaveFormData(false);
				webView.getSettings().setSavePassword(false);
				webView.getSettings().setUseWideViewPort(false);
				webView.setSaveEnabled(false);
				webView.clearCache(true);
				
				webView.addJavascriptInterface(new JavascriptInterface(EntryDetailV2Activity.this), "imagelistner");
				webView.loadDataWithBaseURL(null, sMultiContents, "text/html", "uft-8", null); 
				// Registers the combined HTML under the parent entry's id, so one search covers
				// all sub-entries together.
				bindSearchBar(id, webView, sMultiContents);
			}

			// Same rewrite as the single-entry modifySrcTag, applied to each sub-entry with that
			// sub-entry's own book id.
			private void modifySrcTag(EntryEntity entryEntity) {
				DbController dbController = new DbController(EntryDetailV2Activity.this);
				BookEntity bookEntity;

				if (bUseCurrentId())
					bookEntity = dbController.getBookEntityUseCurrentId(entryEntity.bookId);
				else
					bookEntity = dbController.getBookEntity(entryEntity.bookId);

				String filePath = BookEntity.makeBookFileName(bookEntity.download_url,
						bookEntity.suffix, getApplicationContext());
				String dePath = UnZipUtil.getDeCompressionFilePath(filePath);
				String sContents = entryEntity.contents;
				sContents = sContents.replace("BOOKID=", "file://" + dePath + "/").replace("&ID=", "/");
				
				sContents = dealTable(sContents, machineName);
				
				entryEntity.contents = sContents;
			}
			
		};
		
		webView.setBackgroundColor(0);
		
		// Same worker pattern as initContentById, but it queries the sub-entry list; the result
		// reaches the Handler created above on the main thread.
		new Thread() {
			public void run() {
				Message message = new Message();
				try {
					HctController controller = new HctController(
							EntryDetailV2Activity.this);
					HctResult result = controller.getMultiEntryContentLst(bookId, id);
					if (result.status == 2) {
						message.what = result.status;
						message.obj = result;
					} else
						message.what = 0;
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}
	
	/**
	 * Injects a script that gives every img in the loaded page an onclick calling the imagelistner
	 * bridge with the image's src. It must run after the page loads, which is why onPageFinished
	 * calls it; images the page adds later get no handler.
	 */
	private void addImageClickListner(WebView webView) {
	    webView.loadUrl("javascript:(function(){"
	            + "var objs = document.getElementsByTagName(\"img\"); "
	            + "for(var i=0;i<objs.length;i++)  {"
	            + "    objs[i].onclick=function()  " + "    {  "
	            + "        window.imagelistner.openImage(this.src);  "
	            + "    }" + "  }" + "})()");
	}

	/**
	 * Bridge object exposed to page scripts as imagelistner. On newer platform levels only methods
	 * with the JavascriptInterface annotation are callable from JavaScript. openImage starts
	 * activities through the outer activity, not the stored context.
	 */
	public class JavascriptInterface {
		private Context context;

		public JavascriptInterface(Context context) {
			this.context = context;
		}

		@android.webkit.JavascriptInterface
		public void openImage(String img) {
			Intent intent = new Intent();
			intent.putExtra("image", img);
			intent.setClass(EntryDetailV2Activity.this,ShowMegaImageActivity.class);
			// With FLAG_ACTIVITY_CLEAR_TOP, if an image viewer is already in the task, the
			// activities above it are finished instead of stacking another copy.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	/**
	 * On move events, compares the scroll position with the view and content heights to detect the
	 * top and bottom of the content and logs them. Returning false leaves the event to the view.
	 * The webView field must be set before use, since its first child is read on every move.
	 */
	private class TouchListenerImpl implements View.OnTouchListener {

		private WebView webView;

		public boolean onTouch(View view, MotionEvent motionEvent) {

			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// 当前显示区域顶部y坐标
				int scrollY = view.getScrollY();
				// 当前显示区域高度
				int height = view.getHeight();
				// WebView内容高度
				int scrollViewMeasuredHeight = webView.getChildAt(0)
						.getMeasuredHeight();

				if (scrollY == 0) {
					System.out.println("滑动到了顶端 view.getScrollY()=" + scrollY);
				}

				// The bottom is reached when the scroll offset plus the visible height equals the
				// content height, e.g. 1200 + 800 == 2000.
				if (scrollY + height == scrollViewMeasuredHeight) {
					System.out.println("滑动到了底部 scrollY=" + scrollY);
					System.out.println("滑动到了底部 height=" + height);
					System.out.println("滑动到了底部 scrollViewMeasuredHeight="
							+ scrollViewMeasuredHeight);
				}
				break;

			}
			return false;
		}

	}
		
	/**
	 * Matches on both id and bookId. A null on either side is never equal, which is how an absent
	 * selection matches no page.
	 */
	private boolean isEquals(EntryLevel1Entity l, EntryLevel1Entity r) {
		return (l != null && r != null 
				&& l.id.equals(r.id) && l.bookId.equals(r.bookId));
	}
	
	private boolean isEquals(EntryLevel2Entity l, EntryLevel2Entity r) {
		return (l != null && r != null 
				&& l.id.equals(r.id) && l.bookId.equals(r.bookId));
	}
	
}
