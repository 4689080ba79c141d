/*
 * Finds technical documents of one book type within a two-level series choice. The book type comes
 * from the intent and picks the title. The first- and second-level series are chosen in popups
 * opened by two buttons, or preset from intent extras, and are kept in mCurrentFirstEntity and
 * mCurrentSecondEntity while the button labels show their names. Search requires both labels to be
 * filled, loads the books for the chosen series on a worker thread, and then, on the UI thread,
 * keeps only books of the current type whose name contains the keyword. Pressing back or tapping
 * the background first restores the top bar and drops input focus.
 */
package com.garbelor.greenservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.MachineListEntity.MachineEntity;
import com.garbelor.greenservice.model.SerieListEntity.ChildSerieEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.FuzzySearchBooksListAdapter;
import com.garbelor.greenservice.ui.widget.ChildSeriesListPopupView;
import com.garbelor.greenservice.ui.widget.SeriesListPopupView;
import com.garbelor.greenservice.utils.EntryCatalogUtil;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * TechnicalDataActivityV4
 */
public class TechnicalDataActivityV4 extends ParentActivity {
	/**
	 * Book type code from the intent extra "bookType"; it sets the title and filters search
	 * results. If the extra is absent this is null, and no book's type can equal it.
	 */
	private String bookTypeId;
	
	/**
	 * This activity, handed to both popups when they are built.
	 */
	private TechnicalDataActivityV4 mSelf;
	private SeriesListPopupView mSeriesListPopupView;
	private ChildSeriesListPopupView mChildSeriesListPopupView;
	//辅助数据
	private SerieEntity mCurrentFirstEntity;
	/**
	 * Currently chosen series at each level; they are passed to the popups and used for the book
	 * request, and stay null until something is chosen or preset.
	 */
	private ChildSerieEntity mCurrentSecondEntity;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_techical_data_v4);
		
		mSelf = TechnicalDataActivityV4.this;
		
		initSkinLayout();
		initTitleButtonBar();
		initWindow();
		initClickEdgehide();
		
		initDefaultCurrentEntity();
	}
	
	private void initDefaultCurrentEntity() {
		// Expects a MachineEntity extra, and applies series presets only when its id is non-empty.
		// Each level is applied on its own, so a first-level preset without a second-level one
		// leaves the child label empty and search stays blocked.
		MachineEntity mMachineEntity = (MachineEntity)getIntent().getSerializableExtra("MachineEntity");
		if (!mMachineEntity.id.equals("")) {
			SerieEntity mSerieEntity = (SerieEntity)getIntent().getSerializableExtra("SerieEntity"); 
			ChildSerieEntity mChildSerieEntity = (ChildSerieEntity)getIntent().getSerializableExtra("ChildSerieEntity"); 
			Button seriesBooksBtn = (Button) findViewById(R.id.btn_series);
			Button childSeriesBooksBtn = (Button) findViewById(R.id.btn_child_series);
			if (mSerieEntity != null) {
				mCurrentFirstEntity = mSerieEntity;
				seriesBooksBtn.setText(mSerieEntity.name);
			}
			if (mChildSerieEntity != null) {
				mCurrentSecondEntity = mChildSerieEntity;
				initFuzzySearchEt();
				setFocusable(true);
				childSeriesBooksBtn.setText(mChildSerieEntity.childSeriesName);
			}
		}
	}
	
	private void initClickEdgehide() {
		LinearLayout mLinearLayout = (LinearLayout) findViewById(R.id.lyt_parent);
		mLinearLayout.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Tapping the background acts like the first back press: the top bar returns,
				// focus leaves the input and the keyboard is hidden.
				TechnicalDataActivityV4.this.setTopLayoutVisible();
				KeyboardUtil mKeyboardUtil = new KeyboardUtil();
				mKeyboardUtil.hideSoftKeyboard(v);
			}
		});
	}
	
	/**
	 * Returns true only when the top bar was hidden and has just been shown again; focus is
	 * cleared in both cases.
	 */
	private boolean setTopLayoutVisible() {
		boolean result = false;
		
		LinearLayout mEntryCatalogTopLayout = (LinearLayout) findViewById(R.id.lyt_top);

		// 设置topLayout
		if (mEntryCatalogTopLayout.getVisibility() == View.GONE) {
			mEntryCatalogTopLayout.setVisibility(View.VISIBLE);	
			clearFocus();
			result = true;
		}else {
			clearFocus();
		}
		
		return result;
		
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of a back press is handled here; repeats from a held key go
		// straight to the default handling. When setTopLayoutVisible restores the bar, the press
		// is consumed and the screen stays open; otherwise the default back behaviour applies.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (setTopLayoutVisible()) { 
				return true;
			} else {
				return super.onKeyDown(keyCode, event);
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * initSkinLayout 初始化皮肤模型布局文件
	 */
	private void initSkinLayout() {
		LinearLayout pLayout = (LinearLayout) findViewById(R.id.lyt_parent);
		pLayout.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	/**
	 * initTitleButtonBar 标题框BIND事件
	 */
	private void initTitleButtonBar() {
		
		bookTypeId = getIntent().getStringExtra("bookType");
		
		TextView stw = (TextView) findViewById(R.id.tv_title);
		// Codes "001", "002" and "003" each choose a title string; any other value, including
		// null, keeps the title from the layout.
		if ("001".equals(bookTypeId)) {
			stw.setText(getString(R.string.download_type_dzhc));
		}else if ("002".equals(bookTypeId)) {
			stw.setText(getString(R.string.download_type_zdjs));
		}else if ("003".equals(bookTypeId)) {
			stw.setText(getString(R.string.download_type_pxjc));
		}
		
		
		final ImageButton cBtn = (ImageButton) findViewById(R.id.btn_back);
		cBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
		    	KeyboardUtil mKeyboardUtil = new KeyboardUtil();
		    	mKeyboardUtil.hideSoftKeyboard(v);
				TechnicalDataActivityV4.this.finish();
			}
		});
	}
	
	/**
	 * initWindow
	 */
	private void initWindow() {
		//显示一级系列列表
		initSeriesListPopupView();
		//显示二级系列列表
		initChildSeriesListPopupView();
		//搜索按钮
		initSearchBtn();
	}
	
	private void initChildSeriesListPopupView() {
		final Button seriesBooksBtn = (Button) findViewById(R.id.btn_child_series);
		seriesBooksBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showListPopupView(v);
			}
			
			private void initListPopupView() {
				// Rebuilt on every click so it is created with the first-level series chosen at
				// that moment.
				mChildSeriesListPopupView = new ChildSeriesListPopupView(TechnicalDataActivityV4.this, mCurrentFirstEntity, mCurrentSecondEntity, mSelf);
			}
			
			private void showListPopupView(View v) {
				initListPopupView();
				mChildSeriesListPopupView.showAsDropDown(v);
			}
		});
	}
	
	private void initSeriesListPopupView() {
		final Button seriesBooksBtn = (Button) findViewById(R.id.btn_series);
		seriesBooksBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showListPopupView(v);
			}
			
			private void initListPopupView() {
				// Created once and then reused, so it keeps the series entities that were current
				// at the first click.
				if (mSeriesListPopupView == null) {
					mSeriesListPopupView = new SeriesListPopupView(TechnicalDataActivityV4.this, mCurrentFirstEntity, mCurrentSecondEntity, mSelf);
				}
			}
			
			private void showListPopupView(View v) {
				initListPopupView();
				mSeriesListPopupView.showAsDropDown(v);
			}
		});
	}
	
	/**
	 * Public setters for the chosen series and their button labels, reachable by objects holding
	 * mSelf such as the two popups; they only store or display values and start no search.
	 */
	public void initSerieEntity(SerieEntity item) {
		this.mCurrentFirstEntity = item;
	}
	
	public void initSeriesBtn(SerieEntity item) {
		Button seriesBooksBtn = (Button) findViewById(R.id.btn_series);
		seriesBooksBtn.setText(item.name);
	}
	
	public void initChildSerieEntity(ChildSerieEntity item) {
		this.mCurrentSecondEntity = item;
	}
	
	public void initChildSeriesBtn(ChildSerieEntity item) {
		Button childSeriesBooksBtn = (Button) findViewById(R.id.btn_child_series);
		childSeriesBooksBtn.setText(item.childSeriesName);
	}
	
	public void setFocusable(boolean bCanFocus) {
	}
	
	/**
	 * Blanking the second-level label makes the search button refuse to run until a child series
	 * is chosen again.
	 */
	public void clearChildSeriesBtn() {
		Button childSeriesBooksBtn = (Button) findViewById(R.id.btn_child_series);
		childSeriesBooksBtn.setText("");
	}
		
	public void initBooksList() {
		initFuzzySearchEt();
	}
	
	private void initFuzzySearchEt() {
		LinearLayout layout = (LinearLayout) findViewById(R.id.lyt_top);
		final EditText inputEt = (EditText) findViewById(R.id.et_input);
		inputEt.setOnFocusChangeListener(new View.OnFocusChangeListener()  {
			public void onFocusChange(View v, boolean onfocus) {
			}
			
			private boolean canDoFuzzySearch() {
				Button childSeriesBooksBtn = (Button) findViewById(R.id.btn_child_series);
				return !childSeriesBooksBtn.getText().equals("");
			}
		});
	}
	
	
	
	private void initSearchBtn() {
		final Button seriesBooksBtn = (Button) findViewById(R.id.btn_series);
		final Button childSeriesBooksBtn = (Button) findViewById(R.id.btn_child_series);
		final EditText inputEt = (EditText) findViewById(R.id.et_input);
		final Button searchBtn = (Button) findViewById(R.id.btn_search);
		searchBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//检查一级系列列表
				if (seriesBooksBtn.getText().toString().equals("")) {
					Toast.makeText(TechnicalDataActivityV4.this, R.string.techical_data_two_hint, Toast.LENGTH_SHORT).show();
				}else {
					if (childSeriesBooksBtn.getText().toString().equals("")) {
						Toast.makeText(TechnicalDataActivityV4.this, R.string.techical_data_three_hint, Toast.LENGTH_SHORT).show();
					} else {
						//文本框失去焦点
						TechnicalDataActivityV4.this.setTopLayoutVisible();

						final KeyboardUtil mKeyboardUtil = new KeyboardUtil();
						mKeyboardUtil.hideSoftKeyboard(v);
						
						
						// The keyword is trimmed; an empty keyword still searches, because every
						// name contains the empty string.
						getDbBooksUseChildSeriesId(mCurrentFirstEntity, mCurrentSecondEntity, inputEt.getText().toString().trim());
					}
				}
			}
		});
	}
	
	/**
	 * dataList is the filtered list from the handler and the same list handed to the adapter; the
	 * click position indexes into it.
	 */
	private void initFuzzySearchLv(View fuzzySearchLyt,final ListView fuzzySearchLV, final List<BookEntity>  dataList) {
		FuzzySearchBooksListAdapter mFuzzySearchBooksListAdapter = new FuzzySearchBooksListAdapter(this, fuzzySearchLV, dataList);
		fuzzySearchLV.setOnItemClickListener(new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BookEntity mBookEntity = dataList.get(position);
				EntryCatalogUtil entryCatalogUtil = new EntryCatalogUtil();
				// The top bar is restored only when the catalog screen reports that it started.
				if (entryCatalogUtil.startEntryCatalogActivity(
						TechnicalDataActivityV4.this,
						mBookEntity,
						true)) {
					setTopLayoutVisible();
				}
			}
		});
	}
	
	/**
	 * 清除FocusView focus
	 */
	private void clearFocus() {
		// Focus moves to a placeholder view first, so that clearing the input's focus does not let
		// it land back on the input.
		View requestFocusTv = findViewById(R.id.iv_request_focus);
		requestFocusTv.requestFocus();
		
		final EditText searchInputEt = (EditText) findViewById(R.id.et_input);
		searchInputEt.clearFocus();
	}
	
	
	/**
	 * 查找技术书文档
	 */
	private void getDbBooksUseChildSeriesId(final SerieEntity currentFirstEntity, final ChildSerieEntity currentSecondEntity, final String keyWord) {
		//基本对象
		final View convertView =  findViewById(R.id.lyt_parent);
		final ListView listView = (ListView) convertView.findViewById(R.id.lst_default_list);
		final LinearLayout loadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_list_load);
		final LinearLayout reloadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_list_reload);
		final Button reloadBtn = (Button) convertView.findViewById(R.id.btn_default_list_reload);
		final View fuzzySearchLyt = findViewById(R.id.lyt_fuzzy_search);
		final LinearLayout emptyLyt = (LinearLayout) findViewById(R.id.lyt_default_list_empty);
		
		
		listView.setDivider(getResources().getDrawable(R.drawable.ic_driver));
		
		// Handler handle
		final Handler handler = new Handler() {
			// The Handler is built on the calling UI thread, so results are applied there.
			@Override
			public void handleMessage(Message msg) {

				HctResult hctResult = new HctResult();
				switch (msg.what) {
				case 0:
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.VISIBLE);
					listView.setVisibility(View.GONE);
					emptyLyt.setVisibility(View.GONE);
					
					// Retry reruns the request with the same series and keyword;
					// setOnClickListener replaces any listener left by an earlier failure.
					reloadBtn.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							getDbBooksUseChildSeriesId(currentFirstEntity, currentSecondEntity, keyWord);
						}
					});
					
					break;
				case 2:
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
					
					hctResult = (HctResult) msg.obj;
										
					List<BookEntity> dataList = getSearchTechDataBookLst(hctResult,keyWord);
					if (dataList == null || dataList.size() == 0) {
						listView.setVisibility(View.GONE);
						emptyLyt.setVisibility(View.VISIBLE);
					}else {
						listView.setVisibility(View.VISIBLE);
						emptyLyt.setVisibility(View.GONE);
						initFuzzySearchLv(fuzzySearchLyt,listView, dataList);
					}
					break;

				}
			}
			
			// Keeps a book only when its type equals bookTypeId and its displayName contains
			// keyWord, case-sensitively. For example, with bookTypeId "002" and keyWord "pump", a
			// "002" book named "Pump A" is dropped. Non-matching books are removed from the
			// result's own list in place with removeAll, and a null list becomes an empty one.
			private List<BookEntity> getSearchTechDataBookLst(final HctResult hctResult, final String keyWord) {
				
				List<BookEntity> dataList = (List<BookEntity>) hctResult.data;
				if (dataList != null) {
					// 删除类型不符或名称不含keyWord的书
					List<BookEntity> tmpList = new ArrayList<BookEntity>();
					for ( BookEntity bEntity : dataList) {
						if (!(bEntity.booktypeId.equals(bookTypeId) && bEntity.displayName.contains(keyWord))) {
							tmpList.add(bEntity);
						}
					}
					
					dataList.removeAll(tmpList);
					
					return dataList;
				}else {
					return Collections.emptyList();
				}
			}

		};

		// Visibility
		fuzzySearchLyt.setVisibility(View.VISIBLE);
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);
		emptyLyt.setVisibility(View.GONE);
		
		// Request service
		Thread thread = new Thread() {
			@Override
			public void run() {
				// A new Message has what 0, so an exception in the request still reaches the
				// handler and shows the reload state.
				Message message = new Message();
				try {
					HctController controller = new HctController(TechnicalDataActivityV4.this);
					HctResult result = controller.getDbBooksUseChildSeriesId(currentFirstEntity.id ,currentSecondEntity.childSeriesId);
					// The request uses only the two series ids; filtering by type and keyword
					// happens after the reply, in the handler.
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
		};
		thread.start();
	}
	
	
}
