/*
 * Shows a themed list of video categories loaded on a background thread, plus a search box with a
 * dropdown of saved keywords. onCreate sets up the title bar, the two right-hand buttons and the
 * search bar, then starts the load. The worker thread posts its result to a main-thread Handler,
 * which swaps the loading view for the list. Search history is one "/"-joined string kept by
 * VideoSearchStoreUtil: focusing the field rebuilds the dropdown from it, and submitting a query
 * appends to it. Picking a keyword or submitting a query opens VideoDetailsActivity, with the same
 * text as both "searchName" and "typeName".
 */
package com.garbelor.greenservice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.KeywordListEntity;
import com.garbelor.greenservice.model.KeywordListEntity.KeywordEntity;
import com.garbelor.greenservice.model.VideoTypeEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.SearchHistoryListAdapter;
import com.garbelor.greenservice.ui.adapter.VideoTypesAdapter;
import com.garbelor.greenservice.ui.widget.PullToRefreshListView;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.VideoSearchStoreUtil;

import java.util.ArrayList;
import java.util.List;

public class VideoTypesActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This layout holds lyt_parent, the list and the search views that every init method below
		// looks up, so it must be set first.
		setContentView(R.layout.activity_video_detail);
		initSkinLayout();
		initTitleButtonBar();
		initRightButton();
		initSearchBar();
		// Runs last, because it starts the worker thread that fills the list.
		initDataAndWindow();
	}

	private void initRightButton() {
		Button downloadRightBtn = (Button)this.findViewById(R.id.btn_right_first);
		Button historyRightBtn = (Button)this.findViewById(R.id.btn_right);
		downloadRightBtn.setBackgroundResource(R.drawable.btn_video_download);
		downloadRightBtn.setVisibility(View.VISIBLE);
		historyRightBtn.setBackgroundResource(R.drawable.btn_pwd_history_selector);
		historyRightBtn.setVisibility(View.VISIBLE);
		historyRightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(VideoTypesActivity.this, VideoHistoryActivity.class);
				startActivity(intent);
			}
		});
		downloadRightBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				VideoTypesActivity.this.startActivity(new Intent(VideoTypesActivity.this, VideoDownloadActivity.class));
			}
		});
	}
	private void initDataAndWindow() {
		final View convertView = this.findViewById(R.id.lyt_parent);
		final PullToRefreshListView listView = (PullToRefreshListView)convertView.findViewById(R.id.lst_default_list);
		final View loadView = convertView.findViewById(R.id.lyt_default_list_load);
		// The Handler is created on the main thread in onCreate, so dispatchMessage runs there and
		// may touch views. Message 0 means failure and 2 carries the result.
		Handler handler = new Handler(){
			@Override
			public void dispatchMessage(Message msg) {
				switch(msg.what){
				case 0:
					break;
				case 2:
					HctResult ctgrsResult = (HctResult)msg.obj;
					@SuppressWarnings("unchecked")
					List<VideoTypeEntity> publicList = (List<VideoTypeEntity>)ctgrsResult.data;
					// A null or empty list leaves the list without an adapter, so it shows up
					// blank.
					if(publicList != null && publicList.size() > 0) {
						VideoTypesAdapter adapter = new VideoTypesAdapter(VideoTypesActivity.this, publicList);
						listView.setAdapter(adapter);
					}
					break;
				}
				// Runs for every message, the failure case 0 included, so the loading view never
				// stays up once the worker has reported.
				loadView.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				super.dispatchMessage(msg);
			}
		};
		loadView.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {
				HctController controller = new HctController(VideoTypesActivity.this);
				try {
					HctResult result = controller.getVideoTypeList();
					// obtainMessage(2, result) puts the result in msg.obj, which case 2 reads
					// back.
					handler.sendMessage(handler.obtainMessage(2, result));
				} catch (Exception e) {
					// Any exception from the controller is turned into message 0, so the UI still
					// leaves its loading state.
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}
			}
			
		}.start();
		
	}
	private void initSkinLayout() {
		View parentLyt = findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first down event of Back counts, not auto-repeats. If the dropdown is open,
		// Back closes it and is consumed; otherwise the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0){
			if (setHistoryViewGone())
				return true;
			return super.onKeyDown(keyCode, event);
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Returns true only when it actually hid the dropdown, which is how onKeyDown decides whether
	 * to consume Back.
	 */
	private boolean setHistoryViewGone() {
		View historyLyt = findViewById(R.id.lyt_search_history);
		if(historyLyt.getVisibility() == View.VISIBLE) {
			historyLyt.setVisibility(View.GONE);
			clearFocus();
			return true;
		}
		else
			return false;
	}
    
	private void initTitleButtonBar() {
		TextView titleTv = (TextView)this.findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.play_video_title));
		ImageButton backBtn = (ImageButton)this.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				VideoTypesActivity.this.finish();
			}
		});
	}
	
	private void initSearchHistroyLv(final EditText searchInputEt) {
		final LinearLayout searchHistoryLyt = (LinearLayout) findViewById(R.id.lyt_search_history);
		
		final ListView searchHistoryLv = (ListView) findViewById(R.id.lst_default_list_search);
		final KeywordListEntity listEntity = new KeywordListEntity();
		// Builds entries from the stored string. For example, "/cats/dogs" splits into "", "cats"
		// and "dogs"; the blank part is skipped, leaving two keywords.
		String names = VideoSearchStoreUtil.get(getApplicationContext());
		if(names != null && names.trim().length() > 0){
			String[] nameArr = names.split("/");
			if(nameArr != null && names.length() > 0){
				listEntity.dataList = new ArrayList<KeywordListEntity.KeywordEntity>();
				for(String name : nameArr){
					if(name == null || name.trim().length() <= 0) continue;
					
					KeywordListEntity.KeywordEntity entity = new KeywordListEntity.KeywordEntity();
					entity.keyword = name;
					listEntity.dataList.add(entity);
				}
			}
			
		}
		// The dropdown is shown only with at least one keyword. Otherwise it is hidden, and no
		// adapter or click listener is attached.
		if(listEntity.dataList != null && listEntity.dataList.size() > 0)
			searchHistoryLyt.setVisibility(View.VISIBLE);
		else if (listEntity.dataList == null || listEntity.dataList.isEmpty()) {
			searchHistoryLyt.setVisibility(View.GONE);
			return;
		}
		
		// The adapter object is not kept; it is given the ListView itself along with the keyword
		// list.
		new SearchHistoryListAdapter(this, searchHistoryLv, listEntity.dataList,
				1);
		searchHistoryLv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				KeywordEntity entity = listEntity.dataList.get(position);
				// Setting the text fires the TextWatcher, which shows the clear button.
				searchInputEt.setText(entity.keyword);
				setHistoryViewGone();
				KeyboardUtil.hideSoftKeyboard(VideoTypesActivity.this);
				clearFocus();
				Intent intent = new Intent(VideoTypesActivity.this, VideoDetailsActivity.class);
				intent.putExtra("searchName", entity.keyword);
				intent.putExtra("typeName", entity.keyword);
				startActivity(intent);
			}
		});
	}
	/**
	 * Focus moves to the search icon, then the field drops its own. Losing focus fires the field's
	 * listener, which also hides the dropdown.
	 */
	private void clearFocus() {
		ImageView searchIconIv = (ImageView) findViewById(R.id.iv_search_icon);
		searchIconIv.requestFocus();
		EditText searchInputEt = (EditText) findViewById(R.id.et_search_input);
		searchInputEt.clearFocus();
	}
	
	private void initSearchBar() {
		final EditText searchInputEt = (EditText) findViewById(R.id.et_search_input);
		final ImageButton clearBtn = (ImageButton) findViewById(R.id.btn_clear);
	    searchInputEt.addTextChangedListener(new TextWatcher() {
	        @Override  
	        public void onTextChanged(CharSequence s, int start, int before, int count) {  
	        }  
	        @Override  
	        public void beforeTextChanged(CharSequence s, int start, int count,int after) {              
	        }  
	        @Override  
	        public void afterTextChanged(Editable s) {  
	           // The text is trimmed, so input that is only whitespace counts as empty and keeps
	           // the clear button hidden.
	           String sInput = searchInputEt.getText().toString().trim();
	           if(sInput.equals("")) {
	        	   clearBtn.setVisibility(View.GONE);
	           }else if (!sInput.equals("")) {
	        	   clearBtn.setVisibility(View.VISIBLE);
			}
	        }
	    });
	    searchInputEt.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus)
					setHistoryViewGone();
				//hasFocus 获得焦点，true，失去焦点，false
				else if (hasFocus) {
					// The history is reloaded from storage on each focus gain, so searches saved
					// since the last time appear.
					initSearchHistroyLv(searchInputEt);
				}
			}
		});
	    searchInputEt.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// KEYCODE_UNKNOWN is accepted along with Search and Enter, on the key's down only (the
				// up would search a second time), and a blank query still saves nothing and opens no screen.
				if (event.getAction() == KeyEvent.ACTION_DOWN && (keyCode == KeyEvent.KEYCODE_SEARCH
						|| keyCode == KeyEvent.KEYCODE_UNKNOWN
						|| keyCode == KeyEvent.KEYCODE_ENTER)) {
					setHistoryViewGone();
					insert2Share(searchInputEt);
					KeyboardUtil.hideSoftKeyboard(v);
					clearFocus();
					// The untrimmed text is sent, while insert2Share saved the trimmed form. For
					// example, "  cats " is stored as "cats" but passed as "  cats ".
					String searchName = searchInputEt.getText().toString();
					if (searchName.trim()
							.length() > 0) {
						Intent intent = new Intent(VideoTypesActivity.this, VideoDetailsActivity.class);
						intent.putExtra("searchName", searchName);
						intent.putExtra("typeName", searchName);
						startActivity(intent);
					}
					return true;
				}
				return false;
			}

			// Appends with a "/" separator: stored "cats" plus input "dogs" becomes "cats/dogs".
			// Repeats are not checked, so the same keyword can appear twice in the dropdown.
			private void insert2Share(EditText searchInputEt) {
				String sInput = searchInputEt.getEditableText().toString().trim();
				if (!sInput.equals("")) {
					String names = VideoSearchStoreUtil.get(getApplicationContext());
					names = names + "/" + sInput;
					VideoSearchStoreUtil.save(getApplicationContext(), names);
				}
			}
		});
	    clearBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires the TextWatcher, which hides this button again.
				searchInputEt.setText("");
				setHistoryViewGone();
				KeyboardUtil.hideSoftKeyboard(v);
				clearFocus();
			}
		});
	}
	/**
	 * Nested entity whose constructor sets the contents to "" and the count to 0, so neither field
	 * starts unset.
	 */
	public static class HightLightEntity extends BaseEntity {
		private static final long serialVersionUID = -9042256048143460873L;
		public HightLightEntity() {
			this.sContents = "";
			this.iCount = 0;
		}
		public String sContents;
		public int iCount;
		
	}
}
