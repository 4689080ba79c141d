/*
 * Shows one catalog entry as HTML in a pull-to-refresh web view, lets the user pull to step to the
 * previous or next entry, and searches the shown text with highlighting and a hit count. Startup
 * flattens the catalog from the intent into an ordered map of entry id to book id, plus a parallel
 * title list, and picks the starting index; initWindow then loads that index through
 * initContentById. Content is fetched on a worker thread and handed to a main-thread Handler. An
 * entry with empty contents falls back to initMultiContentById, which joins several entries. Both
 * render paths rewrite resource paths, filter marked tables by machine name and then wire the
 * search bar.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.webkit.HttpAuthHandler;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebSettings.TextSize;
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

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.DbKeywordController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.BookZipTxtEntity;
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EntryDetailV3Activity extends ParentActivity {
	/**
	 * Insertion order matters: initWindow turns the key set into an array, and its positions must
	 * line up with titleNames. That holds only while entry ids are unique, because putting an
	 * existing key keeps its first position while titleNames still grows by one.
	 */
	private LinkedHashMap<String, String> bookIds = new LinkedHashMap<String, String>();
	private List<String> titleNames = new ArrayList<String>();
	/**
	 * Shared position in bookIds/titleNames. It is set while flattening and moved by one on each
	 * pull-to-refresh; it stays 0 when nothing matches.
	 */
	private int currentIndex;
	private boolean fromY;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_entry_detail_v3);

		// Order matters: the title set from the intent here is replaced by the flattened title
		// once initDataAndWindow reaches initWindow.
		initSkinLayout();
		initTitleButtonBar();
		initDataAndWindow();
	}// end onCreate

	
	/**
	 * Result of one background highlight pass. sContents travels to the UI handler as msg.obj and
	 * iCount as msg.what.
	 */
	static public class HightLightEntity extends BaseEntity {
		private static final long serialVersionUID = -9042256048143460873L;
		public String sContents = "";
		public int iCount = 0;
	}

	/**
	 * Does nothing unless the intent carries an EntryCatalogEntity, so in that case no content is
	 * loaded. The level extra decides which statically stored entity is used to find the starting
	 * page. Level 1 matches top-level leaves; levels 2 and 3 match a level-2 node.
	 */
	private void initDataAndWindow() {
		Intent goIntent = this.getIntent();
		EntryCatalogEntity catalogEntity = (EntryCatalogEntity) goIntent
				.getSerializableExtra("EntryCatalogEntity");
		if (catalogEntity != null) {
			Intent intent = this.getIntent();
			String sEntryTitleId = intent.getStringExtra("entryTitleId");
			String machineName = intent.getStringExtra("search.machine.name");
			String bookId;
			// When the BookEntity.id extra is the empty string, the current-book id extra is used
			// instead.
			if (bUseCurrentId()) {
				bookId = intent.getStringExtra("BookEntity.currentBookId");
			} else {
				bookId = intent.getStringExtra("BookEntity.id");
			}
			int level = intent.getIntExtra("level", 1);

			EntryLevel1Entity level1Entity = null;
			EntryLevel2Entity level2Entity = null;

			switch (level) {
			case 1:
				// The static holder is read once and then cleared, so a later opening of this
				// screen cannot pick up the same entity.
				level1Entity = HctConstants.getLevel1Entity();
				HctConstants.level1Entity = null;
				break;
			case 2:
				level2Entity = HctConstants.getLevel2Entity();
				HctConstants.level2Entity = null;
				break;

			case 3:
				level2Entity = HctConstants.getLevel2Entity();
				HctConstants.level2Entity = null;
				break;
			}

			// Flattening rules: a top-level entity with no children becomes one page. An entity
			// with children adds each level-2 child instead. At level 3, the matched level-2 child
			// is followed by all its level-3 children. Example: catalog [A, B(B1, B2)] at level 2
			// with stored entity B2 gives order A, B1, B2 and currentIndex 2.
			if (catalogEntity.dataList != null) {
				if (!catalogEntity.dataList.isEmpty()) {
					for (int i = 0; i < catalogEntity.dataList.size(); i++) {
						EntryLevel1Entity entity = catalogEntity.dataList
								.get(i);
						if (entity.dataList == null) {
							bookIds.put(entity.id, entity.bookId);
							titleNames.add(entity.titleContents);
							if (level == 1) {
								if (isEquals(level1Entity, entity)) {
									currentIndex = i;
								}
							}
						} else {
							for (int j = 0; j < entity.dataList.size(); j++) {
								EntryLevel2Entity entity2 = entity.dataList
										.get(j);
									// At level 1 level2Entity is null and isEquals returns false,
									// so every child takes the plain else branch.
									if (isEquals(level2Entity, entity2)) {
										bookIds.put(entity2.id, entity2.bookId);
										titleNames.add(entity2.titleContents);
										if (level == 2) {
											// size()-1 is the position of the entry just added.
											currentIndex = bookIds.size() - 1;
										} else if (level == 3) {
											// Level-3 children are added right after their matched
											// parent. Example: with A, B1, B2 already present and
											// B2 holding C1, C2, the list becomes A, B1, B2, C1,
											// C2. If C2 has the intent's book id and title id,
											// currentIndex becomes 4. A match needs both ids to be
											// equal.
											for (int k = 0; k < entity2.dataList
													.size(); k++) {
												EntryLevel3Entity entity3 = entity2.dataList
														.get(k);
												bookIds.put(entity3.id,
														entity3.bookId);
												titleNames
														.add(entity3.titleContents);
												if (bookId
														.equals(entity3.bookId)
														&& sEntryTitleId
																.equals(entity3.id)) {
													currentIndex = bookIds
															.size() - 1;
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
			}

			// If nothing matched, currentIndex keeps its default of 0 and the first flattened page
			// is shown.
			initWindow(currentIndex, machineName);
		}

	}

	private void initSkinLayout() {
		View parentLyt = this.findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press only closes a visible search-history list and is consumed. The
		// activity handles back normally only when the list is already hidden.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			// 按下BACK，同时没有重复
			boolean bIsHistoryGone = setHistoryViewGone();
			if (bIsHistoryGone) {
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Returns true only if the list was visible and was just hidden. Hiding happens before
	 * clearFocus, so when the focus listener calls back into this method it finds the list gone
	 * and stops.
	 */
	private boolean setHistoryViewGone() {
		boolean bIsHistoryGone = false;
		View historyLyt = findViewById(R.id.lyt_search_history);
		if (historyLyt.getVisibility() == View.VISIBLE) {
			historyLyt.setVisibility(View.GONE);
			bIsHistoryGone = true;

			clearFocus();
		}
		return bIsHistoryGone;
	}

	private void initTitleButtonBar() {
		Intent goIntent = this.getIntent();
		String titleContents = goIntent.getStringExtra("titleContents");

		TextView titleTv = (TextView) this.findViewById(R.id.tv_title);
		titleTv.setText(titleContents);

		ImageButton backBtn = (ImageButton) this.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * Returns true when the BookEntity.id extra is exactly the empty string. The same test picks
	 * the book-id extra in initDataAndWindow and the book lookup in modifySrcTag.
	 */
	private boolean bUseCurrentId() {
		Intent goIntent = this.getIntent();
		return goIntent.getStringExtra("BookEntity.id").equals("");
	}

	/**
	 * Called once at startup and again on every pull, each time with the updated index. It re-runs
	 * initContentById, which re-registers all the listeners.
	 */
	private void initWindow(final int currentIndex, final String machineName) {
		// Array positions follow the map's insertion order, matching titleNames index for index.
		final Object[] keys = bookIds.keySet().toArray();
		TextView titleTv = (TextView) this.findViewById(R.id.tv_title);
		titleTv.setText(titleNames.get(currentIndex));

		Button btnRight = (Button) this.findViewById(R.id.btn_right);
		btnRight.setBackgroundResource(R.drawable.btn_advice_selector);
		// The advice button is kept invisible, but its listener still carries the current entry
		// id.
		btnRight.setVisibility(View.INVISIBLE);
		btnRight.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(),
						SubmitAdviceActivity.class);
				intent.putExtra("entry_titleId", keys[currentIndex].toString());
				startActivity(intent);
			}
		});

		initContentById(keys[currentIndex].toString(),bookIds.get(keys[currentIndex]),
				machineName);
	}

	/**
	 * An empty query reloads the plain HTML synchronously and hides the counter. Any other query
	 * shows a spinner and highlights on a worker thread. The Handler is created on the UI thread
	 * and delivers the result there. If highlighting throws, no message is sent and the spinner
	 * stays visible.
	 */
	private void initSearchCount(final WebView webView, final String sHtmlContents,final String sSearchInput)

	{
		final FrameLayout searchCountLyt = (FrameLayout) this
				.findViewById(R.id.lyt_search_count);
		final ProgressBar searchCountPb = (ProgressBar) findViewById(R.id.pb_search_count);
		if (sSearchInput.equals("")) {
			searchCountLyt.setVisibility(View.GONE);
			webView.loadDataWithBaseURL(null, sHtmlContents, "text/html", "uft-8", null);
		} else if (!sSearchInput.equals("")) {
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

			Thread thread = new Thread() {
				@Override
				public void run() {
					HightLightEntity entity = null;

					try {
						entity = setHighLightV2(sHtmlContents, sSearchInput);
					} catch (Exception e) {
						e.printStackTrace();
					}

					if (entity != null) {

						Message message = new Message();
						message.what = entity.iCount;
						message.obj = entity.sContents;
						handler.sendMessage(message);

					}

				}
			};

			thread.start();

		}
	}

	/**
	 * Pipeline example for "<p>ab ab</p>" with query "ab": protectContent pulls out ">ab ab<" and
	 * leaves "<p>[[{0}]]</p>"; the hit count is 2; each "ab" gets wrapped in a font tag;
	 * restoreHtml puts the wrapped text back between the tags. Only text between tags is touched,
	 * so tag names and attributes are never highlighted.
	 */
	private HightLightEntity setHighLightV2(String sHtmlContents, String sSearchInput) {
		HightLightEntity lightEntity = new HightLightEntity();
		//1, 获取字符串集合
		ArrayList<String> matches = new ArrayList<String>();
		String temp = protectContent(sHtmlContents, matches);
		//2,设置搜索计数
		int iCount = updateSearchCount(matches, sSearchInput);
		//3,设置背景色
		ArrayList<String> highLightMatches = setMachesHightLightBackground(matches, sSearchInput);
		//4,还原html
		String sHighlightContents = restoreHtml(temp, highLightMatches);
		lightEntity.sContents = sHighlightContents;
		lightEntity.iCount = iCount;
		return lightEntity;
	}

	private ArrayList<String> setMachesHightLightBackground(ArrayList<String> matches, String sSearchInput) {
		ArrayList<String> highLightMatches = new ArrayList<String>();
		for (String bean : matches) {
			// Drops the leading '>' and trailing '<' caught by the regex, because the placeholder
			// in the skeleton already keeps those brackets.
			String subBean = bean.substring(1, bean.length() - 1);
			String highLightMatche = setHightLightBackground(subBean, sSearchInput);
			highLightMatches.add(highLightMatche);
		}
		return highLightMatches;
	}

	/**
	 * Counts non-overlapping hits by jumping past each match. For example "aaa" with query "aa"
	 * counts 1. It relies on a non-empty query, which initSearchCount guarantees; an empty one
	 * would never advance start.
	 */
	private int updateSearchCount(ArrayList<String> matches, String sSearchInput) {
		int iCount = 0;

		for (String bean : matches) {
			String subBean = bean.substring(1, bean.length() - 1);

			int start = 0;
			while ((subBean.indexOf(sSearchInput, start)) >= 0 && start < subBean.length()) {
				iCount++;
				start = subBean.indexOf(sSearchInput, start) + sSearchInput.length();
			}

		}

		return iCount;
	}

	/**
	 * The lazy, DOTALL regex captures each run of text from a tag's '>' to the next '<', across
	 * line breaks. Runs that are only "><" (adjacent tags) are skipped. Each kept run is then
	 * swapped, in order, for a numbered placeholder.
	 */
	private String protectContent(String input, ArrayList<String> matches) {
		Pattern htmlReg = Pattern.compile(">(.*?)<", Pattern.CASE_INSENSITIVE | Pattern.MULTILINE | Pattern.DOTALL);
		Matcher matcher = htmlReg.matcher(input);
		while (matcher.find()) {
			String matche = matcher.group();
			if (!matche.trim().equals("><")) {
				matches.add(matche);
			}
		}
		// 插入非html标签
		String markFormat = ">[[{%1$d}]]<";
		for (int i = 0; i < matches.size(); i++) {
			// replaceFirst always hits the earliest remaining copy. Earlier runs are already
			// placeholders, so run i lands on placeholder i even when two runs have identical
			// text. Pattern.quote keeps regex characters in page text literal.
			input = input.replaceFirst(Pattern.quote(matches.get(i)), String.format(markFormat, i));
		}

		return input;
	}

	private String setHightLightBackground(String sHtmlContents, String sSearchInput) {
		String sContents = sHtmlContents;
		if (sHtmlContents.contains(sSearchInput)) {
			// quote and quoteReplacement make queries such as "." or "$1" match and appear
			// literally instead of acting as regex syntax.
			sContents = sHtmlContents.replaceAll(Pattern.quote(sSearchInput), Matcher.quoteReplacement("<font style=color:white;background:orange>" + sSearchInput + "</font>"));
		}

		return sContents;
	}

	/**
	 * Puts the processed text back by number. The closing brackets keep "[[{1}]]" distinct from
	 * "[[{10}]]", and quoteReplacement protects any '$' or '\' in the text.
	 */
	private String restoreHtml(String input, ArrayList<String> matches) {
		String markFormat = "[[{%1$d}]]";
		for (int i = 0; i < matches.size(); i++) {
			input = input.replaceFirst(Pattern.quote(String.format(markFormat, i)), Matcher.quoteReplacement(matches.get(i)));
		}
		return input;
	}

	/**
	 * Re-reads saved keywords from the database each time the input gains focus. A non-empty list
	 * is shown and a null list hides the panel. An empty but non-null list leaves the panel's
	 * visibility unchanged.
	 */
	private void initSearchHistroyLv(final EditText searchInputEt,final WebView webView,final String sHtmlContents) {

		LinearLayout searchHistoryLyt = (LinearLayout) this
				.findViewById(R.id.lyt_search_history);
		ListView searchHistoryLv = (ListView) this
				.findViewById(R.id.lst_default_list_search);

		HctApplication application = (HctApplication) getApplication();
		DbKeywordController dbKeywordController = new DbKeywordController(
				application.getDbKeywordAdapter());

		final KeywordListEntity listEntity = dbKeywordController
				.getKeywordListEntity();
		if (listEntity.dataList != null && listEntity.dataList.size() > 0) {
			searchHistoryLyt.setVisibility(View.VISIBLE);
		} else if (listEntity.dataList == null) {

			searchHistoryLyt.setVisibility(View.GONE);
			return;
		}

		@SuppressWarnings("unused")
		SearchHistoryListAdapter searchHisListAdapt = new SearchHistoryListAdapter(
				this, searchHistoryLv, listEntity.dataList, 0);

		searchHistoryLv
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Picking a history item fills the input and re-runs the search with that
						// keyword against the original, unhighlighted HTML.
						KeywordListEntity.KeywordEntity entity = listEntity.dataList
								.get(position);
						searchInputEt.setText(entity.keyword);
						setHistoryViewGone();
						initSearchCount(webView, sHtmlContents,searchInputEt
								.getEditableText().toString().trim());// 当前可见切换为选中项搜索

						KeyboardUtil keyboardUtil = new KeyboardUtil();
						keyboardUtil.hideSoftKeyboard(EntryDetailV3Activity.this);
						clearFocus();

					}
				});
	}

	/**
	 * Moving focus to the icon makes the input lose focus, which fires its focus listener and
	 * hides the history list.
	 */
	private void clearFocus() {
		ImageView searchIconIv = (ImageView) this
				.findViewById(R.id.iv_search_icon);
		searchIconIv.requestFocus();

		// 防止焦点停留在输入框上
		EditText searchInputEt = (EditText) this
				.findViewById(R.id.et_search_input);
		searchInputEt.clearFocus();
	}

	/**
	 * Called after every render with that render's HTML. Every search starts from this captured,
	 * unhighlighted text, so earlier highlight tags never stack up.
	 */
	private void initSearchBar(final WebView webView,final String sHtmlContents) {
		final EditText searchInputEt = (EditText) this
				.findViewById(R.id.et_search_input);
		final ImageButton clearBtn = (ImageButton) this
				.findViewById(R.id.btn_clear);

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
				// The clear button shows only while the trimmed input is non-empty.
				String sInput = searchInputEt.getText().toString().trim();
				if (sInput.equals("")) {
					clearBtn.setVisibility(View.GONE);
				} else if (!sInput.equals("")) {
					clearBtn.setVisibility(View.VISIBLE);
				}
			}
		});

		searchInputEt
				.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						// Gaining focus loads and shows the history; losing it hides the list.
						if (!hasFocus) {
							setHistoryViewGone();
						} else if (hasFocus) {
							initSearchHistroyLv(searchInputEt,webView,sHtmlContents);
						}

					}
				});

		searchInputEt.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if ((keyCode == KeyEvent.KEYCODE_ENTER)
						|| (keyCode == KeyEvent.KEYCODE_SEARCH)
						|| (keyCode == KeyEvent.ACTION_DOWN)) {

					// On a matching key the handler searches the trimmed text, saves it as a
					// keyword, hides the keyboard and returns true to consume the key.
					setHistoryViewGone();
					initSearchCount(webView, sHtmlContents,searchInputEt
							.getEditableText().toString().trim());// search & insert 2 db

					insert2Db(searchInputEt);

					KeyboardUtil keyboardUtil = new KeyboardUtil();
					keyboardUtil.hideSoftKeyboard(v);
					clearFocus();

					return true;
				} else {
					return false;
				}

			}

			private void insert2Db(EditText searchInputEt) {
				String sInput = searchInputEt.getEditableText().toString()
						.trim();
				// Blank input is never saved.
				if (!sInput.equals("")) {
					HctApplication application = (HctApplication) getApplication();
					DbKeywordController dbKeywordController = new DbKeywordController(
							application.getDbKeywordAdapter());

					KeywordEntity entity = new KeywordEntity();
					entity.keyword = sInput;
					dbKeywordController.insert(entity);
				}

			}
		});

		clearBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing the text makes initSearchCount take its empty-query branch, which
				// reloads the plain HTML and hides the counter.
				searchInputEt.setText("");
				setHistoryViewGone();
				initSearchCount(webView, sHtmlContents,searchInputEt
						.getEditableText().toString().trim());// 搜索刷新
				KeyboardUtil keyboardUtil = new KeyboardUtil();
				keyboardUtil.hideSoftKeyboard(v);
				clearFocus();
			}
		});
	}

	private void renderSearchCountTv(int iCount) {
		TextView searchCountTv = (TextView) findViewById(R.id.tv_search_count);
		String sCount = getString(R.string.search_count_hint);
		// The string resource is formatted with a single int argument, the hit count.
		sCount = String.format(sCount, iCount);
		searchCountTv.setText(sCount);
	}

	/**
	 * Segments between pairs of the span marker are table blocks. With a machine name, text
	 * outside the markers is kept, and inside them only tables whose first cell mentions the name
	 * survive. Example: "X" M "T1</table>T2</table>" M "Y" splits into three parts; if only T1's
	 * first cell contains the name, the result is "X T1</table> Y". Without a machine name, the
	 * markers are simply removed.
	 */
	private String dealTable(String contents, String machineName) {
		if (contents.contains("<span >****####</span>")) {
			if (contents.contains("<span >****####</span>")
					&& !(machineName.equals(""))) {
				String[] aContents = contents.split(Pattern.quote("<span >****####</span>"));
				String tmpContents = "";
				for (int i = 0; i < aContents.length; i++) {
					// Even indexes lie outside marker pairs and are copied unchanged. Odd indexes
					// lie inside a pair, and an odd part with no "</table>" is dropped completely.
					if (i % 2 != 1) {
						tmpContents += aContents[i];
					}

					if (i % 2 == 1 && aContents[i].contains("</table>")) {
						String[] tableContents = aContents[i]
								.split("</table>");
						String tmpTableContents = "";
						for (int j = 0; j < tableContents.length; j++) {
							if (tableContents[j].contains("</td>")) {
								String[] tdContents = tableContents[j]
										.split("</td>");
								if (tdContents.length > 0) {
									// The first cell is the text before the first "</td>" of that
									// table chunk.
									if (tdContents[0].contains(machineName)) {
										tmpTableContents = tmpTableContents
												+ tableContents[j]
												+ "</table>";
									}
								}
							}
						}

						tmpContents += tmpTableContents;

					}

				}
				contents = tmpContents;
			} else if (contents.contains("<span >****####</span>")
					&& machineName.equals("")) {
				contents = contents.replaceAll(Pattern.quote("<span >****####</span>"), "");
			}
		}
		return contents;
	}

	/**
	 * Shows the loading layout, fetches one entry on a worker thread, and lets the Handler choose
	 * between reload, render and the multi-entry fallback. Pulling from the start steps back and
	 * pulling from the end steps forward. At either end of bookIds the pull only finishes the
	 * refresh animation.
	 */
	private void initContentById(final String id, final String bookId,
			final String machineName) {

		final LinearLayout loadLyt = (LinearLayout) this
				.findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt = (LinearLayout) this
				.findViewById(R.id.lyt_default_reload);
		final Button reloadBtn = (Button) this.findViewById(R.id.btn_default_reload);

		final PullToRefreshWebView pullRefreshWebView = (PullToRefreshWebView) this.findViewById(R.id.wv_contents);
		final WebView webView = pullRefreshWebView.getRefreshableView();
		
		pullRefreshWebView.setOnRefreshListener(new OnRefreshListener<WebView>() {
			@Override
			public void onRefresh(PullToRefreshBase<WebView> refreshView) {
				if (refreshView.getCurrentMode() == Mode.PULL_FROM_START) {
					if (currentIndex > 0) {
						currentIndex--;
						initWindow(currentIndex,machineName);
					} else {
						pullRefreshWebView.onRefreshComplete();
					}
				} else if (refreshView.getCurrentMode() == Mode.PULL_FROM_END) {
					if (currentIndex < bookIds.size() - 1) {
						currentIndex++;
						initWindow(currentIndex,machineName);
					} else {
						pullRefreshWebView.onRefreshComplete();
					}

				}

			}
		});
		

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				HctResult hctResult = new HctResult();
				switch (msg.what) {

				// what 0 covers both a non-2 status and a thrown exception. The retry button
				// reloads the same ids.
				case 0:
					
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.VISIBLE);
					reloadBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							initContentById(id,bookId,machineName);
						}
					});

					pullRefreshWebView.onRefreshComplete();

					break;
				case 2:
					hctResult = (HctResult) msg.obj;
					BookZipTxtEntity.EntryEntity entity = (BookZipTxtEntity.EntryEntity) hctResult.data;
					if (!entity.contents.equals("")) {
						renderEntryContentsUseWebView(entity);
					} else if (entity.contents.equals("")) {
						initMultiContentById(id, bookId,machineName); // 切换可能一次显示多个titleId对应的entry
					}

					// Finishing the refresh here stops the pull animation once data has arrived.
					// The loading layout itself is hidden later, in onPageFinished.
					pullRefreshWebView.onRefreshComplete();

					break;
				default:
					break;
				}

			}

			// Most overrides only delegate. onPageFinished is where image click handlers are
			// injected and where the loading and reload layouts disappear.
			private WebViewClient mWebViewClient = new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@Override
				public void onReceivedHttpAuthRequest(WebView view,
						HttpAuthHandler handler, String host, String realm) {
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
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				// open links in an external app
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					// Every link the page tries to follow is handed to an external app via
					// ACTION_VIEW. Returning true keeps the web view from navigating; a missing
					// handler is only logged.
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

			// The settings are applied on every render. Paths are rewritten before loading, and
			// the bridge is registered under "imagelistner", the name the injected script calls.
			// The search bar then gets the same rewritten HTML, so a reload after searching still
			// resolves images.
			@SuppressLint("JavascriptInterface")
			private void renderEntryContentsUseWebView(
					final BookZipTxtEntity.EntryEntity entity) {

				webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
				webView.setWebViewClient(mWebViewClient);
				webView.requestFocus(View.FOCUS_DOWN);
				webView.getSettings().setBlockNetworkImage(false);
				webView.getSettings().setSupportZoom(true);
				webView.getSettings().setDefaultTextEncodingName("UTF-8");
				webView.getSettings().setBuiltInZoomControls(true);
				webView.getSettings().setJavaScriptEnabled(true);
				webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(
						true);
				webView.getSettings().setPluginState(PluginState.ON);
				webView.getSettings().setSupportMultipleWindows(true);
				webView.getSettings().setTextSize(TextSize.NORMAL);
				webView.getSettings().setSaveFormData(false);
				webView.getSettings().setSavePassword(false);
				webView.getSettings().setUseWideViewPort(false);
				webView.setSaveEnabled(false);
				webView.clearCache(true);
				
				modifySrcTag(entity);
				
				webView.addJavascriptInterface(new JavascriptInterface(EntryDetailV3Activity.this), "imagelistner");
				
				webView.loadDataWithBaseURL(null, entity.contents, "text/html",
						"uft-8", null);

				initSearchBar(webView,entity.contents);

			}

			private void modifySrcTag(BookZipTxtEntity.EntryEntity entity) {
				DbController baseadapter = new DbController(EntryDetailV3Activity.this);
				BookEntity bookEntity;
				if (bUseCurrentId()) {
					bookEntity = baseadapter
							.getBookEntityUseCurrentId(entity.bookId);
				} else {
					bookEntity = baseadapter.getBookEntity(entity.bookId);
				}
				String filePath = BookEntity.makeBookFileName(
						bookEntity.download_url, bookEntity.suffix,
						getApplicationContext());
				String dePath = UnZipUtil
						.getDeCompressionFilePath(filePath);

				String sContents = entity.contents.replace("BOOKID=",
						"file://" + dePath + "/").replace("&ID=", "/");
				sContents = dealTable(sContents, machineName);
				entity.contents = sContents;

			}
		};

		// Background colour 0 is fully transparent, so the skin behind shows through while
		// loading.
		webView.setBackgroundColor(0);
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);

		Thread thread = new Thread() {
			@Override
			public void run() {
				// Message.what defaults to 0, so an exception in the fetch still produces a
				// message that leads to the reload screen.
				Message message = new Message();

				try {
					HctController hctController = new HctController(
							EntryDetailV3Activity.this);
					HctResult hctResult = hctController.getEntryContent(bookId,id);
					if (hctResult.status == 2) {
						message.what = hctResult.status;
						message.obj = hctResult;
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
	 * Same fetch-and-render flow as initContentById, but for a list of entries under one title. It
	 * registers no pull listener of its own, so the one set by initContentById stays active.
	 */
	private void initMultiContentById(final String id, final String bookId,final String machineName) {

		final LinearLayout loadLyt = (LinearLayout) this
				.findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt = (LinearLayout) this
				.findViewById(R.id.lyt_default_reload);
		final Button reloadBtn = (Button) this.findViewById(R.id.btn_default_reload);
		final PullToRefreshWebView pullToRefreshWebView = (PullToRefreshWebView) this.findViewById(R.id.wv_contents);
		final WebView webView = pullToRefreshWebView.getRefreshableView();

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				HctResult hctResult = new HctResult();
				switch (msg.what) {

				case 0:
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.VISIBLE);
					reloadBtn.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							initMultiContentById(id, bookId, machineName);
						}
					});
					break;
				case 2:
					hctResult = (HctResult) msg.obj;
					BookZipTxtEntity entity = (BookZipTxtEntity) hctResult.data;
					renderMultiEntryContentsUseWebView(entity);
					break;
				default:
					break;
				}

			}

			private WebViewClient mWebViewClient = new WebViewClient() {

				@Override
				public void onReceivedError(WebView view, int errorCode,
						String description, String failingUrl) {
					super.onReceivedError(view, errorCode, description,
							failingUrl);
				}

				@Override
				public void onReceivedHttpAuthRequest(WebView view,
						HttpAuthHandler handler, String host, String realm) {
					super.onReceivedHttpAuthRequest(view, handler, host, realm);
				}

				@Override
				public void onLoadResource(WebView view, String url) {
					super.onLoadResource(view, url);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					super.onPageFinished(view, url);
					
					addImageClickListner(webView);//add js监听click图片
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
				}

				@Override
				public void onPageStarted(WebView view, String url,
						Bitmap favicon) {
					super.onPageStarted(view, url, favicon);
				}

				// open links in an external app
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

			@SuppressLint("JavascriptInterface")
			private void renderMultiEntryContentsUseWebView(
					final BookZipTxtEntity bean) {
				// Paths are rewritten for every entry before joining. Each entry's contents are
				// then preceded by a bold left-aligned title paragraph. A null list only hides the
				// indicators, so whatever the web view showed before stays on screen.
				if (bean.entryList != null) {
					for (BookZipTxtEntity.EntryEntity entity : bean.entryList) {
						modifySrcTag(entity);
					}

					String sMultiContents = "";
					for (BookZipTxtEntity.EntryEntity entity : bean.entryList) {
						String sTitle = "<p align=left style=font-size:14pt;font-weight:bold;color:black>"
								+ entity.titleContents + "</p>";
						sMultiContents += sTitle + entity.contents;
					}

					webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
					webView.setWebViewClient(mWebViewClient);
					webView.requestFocus(View.FOCUS_DOWN);
					webView.getSettings().setBlockNetworkImage(false);
					webView.getSettings().setSupportZoom(true);
					webView.getSettings().setDefaultTextEncodingName("UTF-8");
					webView.getSettings().setBuiltInZoomControls(true);
					webView.getSettings().setJavaScriptEnabled(true);
					webView.getSettings()
							.setJavaScriptCanOpenWindowsAutomatically(true);
					webView.getSettings().setPluginState(PluginState.ON);
					webView.getSettings().setSupportMultipleWindows(true);
					webView.getSettings().setTextSize(TextSize.NORMAL);
					webView.getSettings().setSaveFormData(false);
					webView.getSettings().setSavePassword(false);
					webView.getSettings().setUseWideViewPort(false);
					webView.setSaveEnabled(false);
					webView.clearCache(true);
					
					webView.addJavascriptInterface(new JavascriptInterface(EntryDetailV3Activity.this), "imagelistner");
					
					webView.loadDataWithBaseURL(null, sMultiContents,
							"text/html", "uft-8", null);

					// Search runs over the joined document, so counts and highlights span all the
					// entries.
					initSearchBar(webView,sMultiContents);

				} else {
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
				}
			}

			// Same path rewriting and table filtering as the single-entry renderer, applied to
			// each entry of the list.
			private void modifySrcTag(BookZipTxtEntity.EntryEntity entity) {
				DbController baseadapter = new DbController(EntryDetailV3Activity.this);
				BookEntity bookEntity;
				if (bUseCurrentId()) {
					bookEntity = baseadapter
							.getBookEntityUseCurrentId(entity.bookId);
				} else {
					bookEntity = baseadapter.getBookEntity(entity.bookId);
				}
				String filePath = BookEntity.makeBookFileName(
						bookEntity.download_url, bookEntity.suffix,
						getApplicationContext());
				String dePath = UnZipUtil
						.getDeCompressionFilePath(filePath);

				String sContents = entity.contents.replace("BOOKID=",
						"file://" + dePath + "/").replace("&ID=", "/");
				sContents = dealTable(sContents, machineName);
				entity.contents = sContents;
			}
		};

		webView.setBackgroundColor(0);
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);

		Thread thread = new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				try {

					HctController hctController = new HctController(
							EntryDetailV3Activity.this);
					HctResult hctResult = hctController.getMultiEntryContentLst(
							bookId, id);

					if (hctResult.status == 2) {
						message.what = hctResult.status;
						message.obj = hctResult;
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
	 * Bridge object exposed to page scripts. Only methods marked with the webkit
	 * JavascriptInterface annotation can be called from JavaScript on newer platform levels.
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
			intent.setClass(EntryDetailV3Activity.this, ShowMegaImageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}

	}
	
	/**
	 * Must run after the page has loaded so the img elements exist; onPageFinished calls it on
	 * every load. The script's window.imagelistner must match the name given to
	 * addJavascriptInterface.
	 */
	private void addImageClickListner(WebView webView) {
		// 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，在还是执行的时候调用本地java接口方法
		webView.loadUrl("javascript:(function(){"
				+ "var objs = document.getElementsByTagName(\"img\"); "
				+ "for(var i=0;i<objs.length;i++)  " + "{    "
				+ "objs[i].onclick=function()   " + "   {  "
				+ "        window.imagelistner.openImage(this.src);  "
				+ "    }  " + "}" + "})()");
	}
	
	/**
	 * On move events it compares the scroll position with zero and with the first child's measured
	 * height to log reaching the top or bottom. It returns false so the event still reaches the
	 * view. webView must be assigned, with a child, before a move event arrives.
	 */
	private class TouchListenerImpl implements OnTouchListener{

		private WebView webView;
		
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
               switch(motionEvent.getAction()){
               case MotionEvent.ACTION_MOVE:
            	   int scrollY = view.getScrollY();
                   int height = view.getHeight();
                   int scrollViewMeasuredHeight = webView.getChildAt(0).getMeasuredHeight();
                   if(scrollY==0){
                       System.out.println("滑动到了顶端 view.getScrollY()="+scrollY);
                   }
                   if((scrollY+height)==scrollViewMeasuredHeight){
                       System.out.println("滑动到了底部 scrollY="+scrollY);
                       System.out.println("滑动到了底部 height="+height);
                       System.out.println("滑动到了底部 scrollViewMeasuredHeight="+scrollViewMeasuredHeight);
                   }
                   
                  break;
               }

			return false;
		}
		
	}
	
	/**
	 * Entries match on both id and bookId. A null on either side gives false, which is how a
	 * missing stored entity leaves currentIndex at 0.
	 */
	private boolean isEquals(EntryLevel1Entity l,EntryLevel1Entity r){
		
		if((l != null && r != null) && (l.id.equals(r.id) && l.bookId.equals(r.bookId))){
			return true;
		}
		return false;
	}
	
	/**
	 * Same rule for level-2 nodes. At level 1 the stored node is null, so this always returns
	 * false there.
	 */
	private boolean isEquals(EntryLevel2Entity l,EntryLevel2Entity r){
		
		if((l != null && r != null) && (l.id.equals(r.id) && l.bookId.equals(r.bookId))){
			return true;
		}
		return false;
	}
}
