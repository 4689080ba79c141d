/*
 * Shows the book columns for one machine, passed in the intent extra "MachineEntity", with an
 * optional keyword search. Loading runs in two chained background steps. First, getBookClick
 * fetches click data through HctController. Its UI-thread handler then calls getAllColumnLst,
 * which loads the columns from the database and hands them to DebugBooksColumnListAdapter. The
 * search bar reruns the chain with the typed keyword, or with an empty keyword through initWindow
 * when the input is empty or cleared. Both steps share the loading and reload overlays, which each
 * shows and hides around its request.
 */
package com.garbelor.greenservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BookClickListEntity;
import com.garbelor.greenservice.model.ColumnListEntity.ColumnEntity;
import com.garbelor.greenservice.model.MachineListEntity.MachineEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.DebugBooksColumnListAdapter;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

import java.util.ArrayList;

public class DebugBooksActivity extends ParentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug_books);
		initSkinLayout();
		initTitleButtonBar();
		initWindow();
		initSearchBar();
	}
	
	private void initSkinLayout(){
		View parentLyt = findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	private void initTitleButtonBar(){
		// 返回按钮
		ImageButton backBtn = (ImageButton)findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// 隐藏键盘
				KeyboardUtil.hideSoftKeyboard(v);
				finish();
			}
		});
		
		// The series name from the database becomes the title; if no series matches
		// entity.seriesId, the layout's own title text stays.
		MachineEntity entity = (MachineEntity)getIntent().getSerializableExtra("MachineEntity");
		
		// 标题
		TextView titleTv = (TextView)findViewById(R.id.tv_title);
		HctController controller = new HctController(this);
		SerieEntity sEntity = controller.selectSerieEntityFromDb(entity.seriesId);
		if (sEntity != null){
			titleTv.setText(sEntity.name);
		}
		
	}
	
	private void initWindow(){
		MachineEntity entity = (MachineEntity)getIntent().getSerializableExtra("MachineEntity");
		// An empty keyword loads all columns without filtering them.
		getBookClick(entity, "");
	}
	
	private void getBookClick(final MachineEntity entity, final String sKeyword){
		final LinearLayout loadLyt = (LinearLayout)findViewById(R.id.lyt_default_list_load);
		final LinearLayout reloadLyt = (LinearLayout)findViewById(R.id.lyt_default_list_reload);
		
		// Created on the UI thread, so handleMessage runs there and may touch views. Both cases go
		// on to load the columns; case 0 just passes null instead of click data.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				HctResult hctResult = new HctResult();
				switch(msg.what){
				case 0:
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
					getAllColumnLst(entity, sKeyword, null);
					break;
				case 2:
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
					hctResult = (HctResult)msg.obj;
					final BookClickListEntity bookClickEntity = (BookClickListEntity)hctResult.data;
					getAllColumnLst(entity, sKeyword, bookClickEntity);
					break;
				}
			}
		};
		
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);
		new Thread(){
			public void run() {
				// A fresh Message has what 0, so if the request throws, the handler still gets
				// case 0 and the column load goes ahead without click data.
				Message message = new Message();
				try{
					HctController controller = new HctController(DebugBooksActivity.this);
					HctResult hctResult = controller.getBookClick(entity.id);
					// Only status 2 carries its result forward; any other status is sent as 0.
					if (hctResult.status == 2){
						message.what = hctResult.status;
						message.obj = hctResult;
					}else{
						message.what = 0;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				handler.sendMessage(message);
			};
		}.start();
	}
	
	/**
	 * Loads the columns for the machine and keyword on a background thread, then renders them on
	 * the UI thread together with the click data from getBookClick, which may be null.
	 */
	private void getAllColumnLst(final MachineEntity entity, final String sKeyword, final BookClickListEntity clickListEntity){
		final LinearLayout loadLyt = (LinearLayout)findViewById(R.id.lyt_default_list_load);
		final LinearLayout reloadLyt = (LinearLayout)findViewById(R.id.lyt_default_list_reload);
		final Button reloadBtn = (Button)findViewById(R.id.btn_default_list_reload);
		
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				HctResult hctResult = new HctResult();
				switch(msg.what){
				// On failure the reload overlay appears, and its button reruns this method with
				// the same machine, keyword and click data.
				case 0:
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.VISIBLE);
					reloadBtn.setOnClickListener(new View.OnClickListener(){
						public void onClick(View v) {
							getAllColumnLst(entity, sKeyword, clickListEntity);
						}
					});
					break;
				case 2:
					loadLyt.setVisibility(View.GONE);
					reloadLyt.setVisibility(View.GONE);
					hctResult = (HctResult)msg.obj;
					ArrayList<ColumnEntity> cataloglst = (ArrayList<ColumnEntity>)hctResult.data;
					renderBookCatalog(cataloglst, entity, sKeyword, clickListEntity);
					break;
				}
			}
			
			// Appends a final row that has only a name, taken from the technical_service_book_hint
			// string.
			private void addTechnicalServiceBook(ArrayList<ColumnEntity> cataloglst){
				ColumnEntity cEntity = new ColumnEntity();
				cEntity.name = getString(R.string.technical_service_book_hint);
				cataloglst.add(cEntity);
			}
			
			@SuppressWarnings("unchecked")
			private void renderBookCatalog(ArrayList<ColumnEntity> cataloglst, MachineEntity entity, String sKeyword, BookClickListEntity clickListEntity){
				View convertView = findViewById(R.id.lyt_parent);
				final ListView dataLv = (ListView)convertView.findViewById(R.id.lst_default_list);
				dataLv.setVisibility(View.VISIBLE);
				// With a keyword, columns whose dataList is null or empty are dropped first; for
				// example, columns with 3 entries, 0 entries and a null list leave just the first.
				// The extra row is appended after filtering, so it is never dropped.
				if (!sKeyword.equals("")){
					cataloglst = initHasDataList(cataloglst);
					addTechnicalServiceBook(cataloglst);
					new DebugBooksColumnListAdapter(DebugBooksActivity.this, convertView, dataLv, cataloglst, entity, clickListEntity);
				}else if(sKeyword.equals("")){
					addTechnicalServiceBook(cataloglst);
					new DebugBooksColumnListAdapter(DebugBooksActivity.this, convertView, dataLv, cataloglst, entity, clickListEntity);
				}
			}
			
			private ArrayList<ColumnEntity> initHasDataList(ArrayList<ColumnEntity> cataloglst){
				ArrayList<ColumnEntity> newLst = new ArrayList<ColumnEntity>();
				for (ColumnEntity cEntity : cataloglst){
					if (cEntity.dataList != null){
						if (cEntity.dataList.size() > 0){
							newLst.add(cEntity);
						}
					}
				}
				return newLst;
			}
		};
		// Giving the overlays click listeners makes them clickable, so taps on them are consumed
		// instead of reaching the views behind.
		loadLyt.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {}});
		reloadLyt.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {}});
		
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);
		new Thread(){
			public void run() {
				Message message = new Message();
				try{
					HctController controller = new HctController(DebugBooksActivity.this);
					HctResult hctResult = controller.getAllColumnsFromDb(entity, sKeyword);
					if (hctResult.status == 2){
						message.what = hctResult.status;
						message.obj = hctResult;
					}else{
						message.what = 0;
					}
				}catch(Exception e){
					e.printStackTrace();
				}
				// As in getBookClick, an exception leaves what at 0, which shows the reload
				// overlay.
				handler.sendMessage(message);
			};
		}.start();
	}

	
	/**
	 * Focus is first moved to the search icon so that it has a view to go to when the input gives
	 * it up.
	 */
	private void clearFocus(){
		ImageView searchIconIv = (ImageView)findViewById(R.id.iv_search_icon);
		searchIconIv.requestFocus();
		EditText searchInputEt = (EditText)findViewById(R.id.et_search_input);
		searchInputEt.clearFocus();
	}
	
	private void initSearchBar(){
		final MachineEntity entity = (MachineEntity)getIntent().getSerializableExtra("MachineEntity");
		
		final EditText searchInputEt = (EditText)findViewById(R.id.et_search_input);
		
		final ImageButton clearBtn = (ImageButton)findViewById(R.id.btn_clear);
		
		searchInputEt.addTextChangedListener(new TextWatcher(){
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				// Whitespace-only input counts as empty, so "  " hides the clear button.
				String sInput = searchInputEt.getText().toString().trim();
				if (sInput.equals("")){
					clearBtn.setVisibility(View.GONE);
				}else if (!sInput.equals("")){
					clearBtn.setVisibility(View.VISIBLE);
				}
			}
		});
		
		searchInputEt.setOnKeyListener(new View.OnKeyListener(){
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean cosume = false;
				// Search, Enter and unknown key codes all start a search, and returning true
				// consumes the key.
				if (keyCode == KeyEvent.KEYCODE_SEARCH ||
					keyCode == KeyEvent.KEYCODE_UNKNOWN ||
					keyCode == KeyEvent.KEYCODE_ENTER){
					String sSearchKey = searchInputEt.getEditableText().toString().trim();
					if (!sSearchKey.equals("")){
						// 显示处理
						getBookClick(entity, sSearchKey);
					}else if(sSearchKey.equals("")){
						initWindow();
					}
					// 隐藏键盘
					KeyboardUtil.hideSoftKeyboard(v);
					// 清除输入焦点
					clearFocus();
					cosume = true;
				}
				return cosume;
			}
		});
		
		clearBtn.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Clearing the text hides the clear button through the watcher, and initWindow
				// reloads the unfiltered list.
				searchInputEt.setText("");
				initWindow();
			}
		});
	}

}
