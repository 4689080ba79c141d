/*
 * Shows a book's entry catalog as a list, with a keyword search that reuses the same list and
 * status views. initWindow picks the book id from the intent extras, starts the default load and
 * wires the search bar and the right button; the search bar calls initWindow again to restore the
 * default list. Each load shows the loading layout, runs the controller call on a new Thread and
 * posts a Message to a Handler made on the calling thread. There, what 2 carries the result, and
 * any other value shows a reload button that repeats the same load. A default load that returns
 * exactly one entry opens that entry's detail screen directly and closes this one.
 */
package com.garbelor.greenservice;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.EntryCatalogEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.EntryCatalogListAdapter;
import com.garbelor.greenservice.utils.EntryDetailUtil;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

import java.util.Timer;
import java.util.TimerTask;

public class EntryCatalogActivity  extends ParentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		// The layout must be set before the init methods, since each of them looks up views with
		// findViewById.
		setContentView(R.layout.activity_entry_catalog);
		initSkinLayout();			
		initTitleButtonBar();  
		initWindow();	
	}
    
	/** 
	 * 皮肤设置
	 */
	private void initSkinLayout(){
		FrameLayout parentLyt=(FrameLayout)findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	/** 
	 * 按钮栏--初始化标题栏与其相应按钮的显示内容
	 */
	private void initTitleButtonBar(){
		// The display name is only used as the title when titleContents is empty.
		String displayName=(String)getIntent().getSerializableExtra("BookEntity.displayName");
		String titleContents=getIntent().getStringExtra("titleContents"); //显示标题
		TextView titleTv=(TextView) findViewById(R.id.tv_title);
		// titleContents must be present in the intent, because equals is called on it directly.
		if (titleContents.equals("")){
			titleTv.setText(displayName);
		}
		else if (!titleContents.equals("")){
			titleTv.setText(titleContents);
		};
		ImageButton backBtn=(ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {				
				// The keyboard is hidden before finishing so it does not stay open over the
				// previous screen.
				KeyboardUtil.hideSoftKeyboard(v);
				finish();				
			};
		});
	}
	/** 
	 * 判断如何取Id
	 */
	private boolean bUseCurrentId(){ //真--使用 BookEntity.currentBookId
		// True when the BookEntity.id extra is the empty string; then BookEntity.currentBookId
		// supplies the id. The same flag is passed on to the list adapter and to the detail
		// screen.
		return getIntent().getStringExtra("BookEntity.id").equals("");
	}
	/** 
	 * 窗体 - 初始化
	 */
	private void initWindow(){
		String bookId;
		if (bUseCurrentId()){
			bookId=(String)getIntent().getSerializableExtra("BookEntity.currentBookId");  
		}
		else{
			bookId=(String)getIntent().getSerializableExtra("BookEntity.id");  
		}
		String titleContents=getIntent().getStringExtra("titleContents");
		// Both branches pass titleContents on as the catalog filter, so an empty title loads with
		// "".
		if (titleContents.equals("")){
			loadEntryCatalogList(bookId,""); 
		}
		else if (!titleContents.equals("")){
			loadEntryCatalogList(bookId,titleContents); 
		};
		// Every initWindow call, including those from the search bar, registers these listeners
		// again on the same views.
		initSearchBar(bookId);
		initRightButton(bookId);
	}
	/** 
	 * 按钮 - 右方
	 */
	private void initRightButton(final String bookId){		
		//提交建议
		Button btnRight=(Button) findViewById(R.id.btn_right);
		btnRight.setBackgroundResource(R.drawable.btn_advice_selector);
		// INVISIBLE keeps the button's space in the title bar; its listener is attached all the
		// same and would open SubmitAdviceActivity with this book id.
		btnRight.setVisibility(View.INVISIBLE);
		btnRight.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				  Intent intent = new Intent(getApplicationContext(),SubmitAdviceActivity.class);				 
				  intent.putExtra("BookEntity.id",bookId);
				  startActivity(intent); 
			};
		});
	}
	/** 
	 * 加载 - 显示一级目录 (下一级目录或详细说明)
	 */
	private void renderEntryCatalogList(final View convertView,ListView listView,EntryCatalogEntity entryCatalogEntity){	
		// A null list means the catalog is incomplete: a toast is shown and the screen closes
		// after a 500 ms delay.
		if (entryCatalogEntity.dataList==null){
			Toast.makeText(this, R.string.is_not_complete_entry_catalog, Toast.LENGTH_SHORT).show();
			Timer timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					finish();
				}
			}, 500);
		}		
		else{			
			// getStringExtra yields null when the search.machine.name extra is absent, and that
			// null is passed on unchanged.
			String machineName=getIntent().getStringExtra("search.machine.name"); //搜索机型，可不包含于book entity			
			// The adapter is not stored; its constructor gets the list view, the activity and the
			// data.
			new EntryCatalogListAdapter(listView, EntryCatalogActivity.this,convertView, entryCatalogEntity, entryCatalogEntity.dataList,machineName,bUseCurrentId());
        }
	}
	/**
	 * 加载 - 一级目录表(上一级目录或详细说明)
	 * @param bookId
	 * @param titleContents
	 */
	private void loadEntryCatalogList(final String bookId,final String titleContents){
		// Both loaders use these same views, so whichever load finishes last decides what is on
		// screen.
		final View convertView = EntryCatalogActivity.this.findViewById(R.id.lyt_parent); 
		final ListView listView=(ListView)convertView.findViewById(R.id.lst_default_list);
		final LinearLayout loadLyt=(LinearLayout)convertView.findViewById(R.id.lyt_default_list_load);
		final LinearLayout reloadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_list_reload);	        
		final Button reloadBtn = (Button) convertView.findViewById(R.id.btn_default_list_reload);
		// A Handler made without a Looper argument binds to the current thread's Looper; this
		// method runs from onCreate or UI callbacks, so handleMessage runs on the main thread and
		// may touch views.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg){
				HctResult hctResult=new HctResult(); 
				switch (msg.what) {
					case 0: //网络异常 
						loadLyt.setVisibility(View.GONE);
						reloadLyt.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						// The reload button reruns the load with the same bookId and
						// titleContents.
						reloadBtn.setOnClickListener(new OnClickListener() {
			        		@Override
			        		public void onClick(View v) {
			        			loadEntryCatalogList(bookId,titleContents);
			        		}
			        	});
						break;
		        	case 2: //读取成功
		        		loadLyt.setVisibility(View.GONE);
						reloadLyt.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						// The placeholder HctResult made above is replaced here by the result the
						// worker thread attached.
						hctResult=(HctResult)msg.obj;
						EntryCatalogEntity entryCatalogEntity=(EntryCatalogEntity)hctResult.data;						
						// Exactly one entry skips the list: size 1 opens its detail screen, while
						// size 0 or a null list goes to renderEntryCatalogList, which toasts and
						// finishes on null.
						if ((entryCatalogEntity.dataList!=null)&&(entryCatalogEntity.dataList.size()==1)){
							DirectlyStartEntryDetailActivity(bookId,titleContents,entryCatalogEntity); 
						}
						else {
							renderEntryCatalogList(convertView,listView,entryCatalogEntity);
						}
						break;
		        	default:
		        		break;
				}
			}
			// ===========================内部方法======================================
			/**
			 * 当目标入口下分出的下级入口只有一个时，直接进入该入口下方面详情页面
			 * 
			 * @param bookId
			 * @param titleContents
			 * @param entryCatalogEntity
			 */
			private void DirectlyStartEntryDetailActivity(final String bookId,
					final String titleContents, EntryCatalogEntity entryCatalogEntity) {
				// 只取第一个条目
				EntryCatalogEntity.EntryLevel1Entity dataEntity = entryCatalogEntity.dataList.get(0);
				// The detail screen gets the book id, the first entry's id, the machine name and
				// the display name from the intent, and the same id-choice flag.
				String machineName = getIntent().getStringExtra("search.machine.name");
				EntryDetailUtil entryDetailUtil = new EntryDetailUtil();
				String displayName = (String) getIntent().getSerializableExtra("BookEntity.displayName");
				entryDetailUtil.startEntryDetailActivity(EntryCatalogActivity.this, 
						entryCatalogEntity, bUseCurrentId(), machineName, dataEntity.id, displayName, bookId, 1);
				// Finishing here means going back from the detail screen skips this one-entry
				// catalog.
				finish();
			}
		};
		// An empty click listener makes the loading layout clickable, so it consumes taps on it
		// while it is shown.
		loadLyt.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
							
			}
		});
		reloadLyt.setOnClickListener(new OnClickListener() {				
			@Override
			public void onClick(View v) {
							
			}
		});
		// The loading layout is shown before the thread starts and is hidden again by the handler.
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);
		new Thread() {
			public void run(){
				// A new Message has what 0, so if the call below throws, the message still arrives
				// as a failure and shows the reload layout.
				Message message=new Message();
				try{
					HctController controller= new HctController(EntryCatalogActivity.this);
					HctResult result = controller.getEntryCatalogList(bookId,titleContents);
					// Only status 2 counts as success; any other status is sent as 0 with no
					// result attached.
					if (result.status==2) {  
						message.what = result.status; 
						message.obj = result;   					
					}
					else {  
						message.what = 0;   
					}
				}catch (Exception e) { 
					e.printStackTrace();
				}   			
				// Sent on every path, so the loading layout is always replaced by either the list
				// or the reload layout.
				handler.sendMessage(message);
			}
		}.start(); 
	}	
	
//================================== 模糊搜索  ====================================
	/**
	 * 隐藏软键盘,使用其他地方获得焦点
	 */	
	private void clearFocus(){
		// Focus moves to the search icon so that the search input can give it up.
		ImageView searchIconIv=(ImageView) findViewById(R.id.iv_search_icon);
		searchIconIv.requestFocus(); 		
		EditText searchInputEt=(EditText)findViewById(R.id.et_search_input); 
		searchInputEt.clearFocus(); 	
	}
	/**
	 * 模糊搜索--初始化搜索栏与其相应按钮
	 * @param bookId
	 */
	private void initSearchBar(final String bookId){
		final EditText searchInputEt=(EditText)findViewById(R.id.et_search_input);  
		final ImageButton clearBtn=(ImageButton) findViewById(R.id.btn_clear);
		searchInputEt.addTextChangedListener(new TextWatcher()
		{ 
            public void onTextChanged(CharSequence s, int start, int before, int count) { //在s的start开始的位置的字符，被长度为count的新字符所取代。 
            }
            public void beforeTextChanged(CharSequence s, int start, int count,        int after) { //在s的start开始的位置的字符，被一个新的长度为after的字符串所取代。 
            }
            public void afterTextChanged(Editable s) { //在s内的字符已经被改变了  
            	// The input is trimmed, so whitespace alone counts as empty and keeps the clear
            	// button hidden.
            	String sInput=searchInputEt.getText().toString().trim(); //输入
            	if (sInput.equals("")){
            		clearBtn.setVisibility(View.GONE); 
            	}
            	else if (!sInput.equals("")){
            		clearBtn.setVisibility(View.VISIBLE);
            	}; 
            }
		});
		searchInputEt.setOnKeyListener(new OnKeyListener() 
        { 
            public boolean onKey(View v, int keyCode, KeyEvent event) // 输入完后按键盘上的搜索键或回车键
            { 
            	// Key code 0 is accepted along with search and enter; returning true consumes the
            	// key.
            	if (keyCode == KeyEvent.KEYCODE_SEARCH ||keyCode == 0 || keyCode==KeyEvent.KEYCODE_ENTER) { 
            		String sSearchKey=searchInputEt.getEditableText().toString().trim(); //搜索关键字
                    // A non-empty key starts a search; an empty key reloads the default catalog
                    // through initWindow.
                    if (!sSearchKey.equals("")){                
                    	loadFuzzySearchEntryCatalogList(bookId,sSearchKey);                    	
                    }   
                    else if (sSearchKey.equals("")){
                    	initWindow();
                    }
    				KeyboardUtil.hideSoftKeyboard(v);
    				clearFocus();
                    return true; 
            	} 
            	return false; 
            } 
       });
		clearBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//清空，还原默认表
				searchInputEt.setText("");
				initWindow();
			}
		});
	}
	/**
	 * 模糊搜索-加载目录表
	 * @param bookId
	 * @param sSearchKey
	 */
	private void loadFuzzySearchEntryCatalogList(final String bookId,final String sSearchKey){
		final View convertView = EntryCatalogActivity.this.findViewById(R.id.lyt_parent); 
		final ListView listView=(ListView)convertView.findViewById(R.id.lst_default_list);
		final LinearLayout loadLyt=(LinearLayout)convertView.findViewById(R.id.lyt_default_list_load);
		final LinearLayout reloadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_list_reload);	        
		final Button reloadBtn = (Button) convertView.findViewById(R.id.btn_default_list_reload);
		final Handler handler = new Handler(){
	        public void handleMessage(Message msg){
				HctResult hctResult=new HctResult(); 
				switch (msg.what) {
					case 0: //网络异常 
						loadLyt.setVisibility(View.GONE);
						reloadLyt.setVisibility(View.VISIBLE);
						listView.setVisibility(View.GONE);
						reloadBtn.setOnClickListener(new OnClickListener() {
			        		public void onClick(View v) {
			        			// Retrying repeats the search with the same book id and key.
			        			loadFuzzySearchEntryCatalogList(bookId,sSearchKey);
			        		}
			        	});
						break;
		        	case 2: //读取成功
		        		loadLyt.setVisibility(View.GONE);
						reloadLyt.setVisibility(View.GONE);
						listView.setVisibility(View.VISIBLE);
						hctResult=(HctResult)msg.obj;
						EntryCatalogEntity entryCatalogEntity=(EntryCatalogEntity)hctResult.data;
						// A null list only shows a toast; the list keeps whatever adapter it
						// already had.
						if (entryCatalogEntity.dataList==null) {
							Toast.makeText(EntryCatalogActivity.this,R.string.fuzzy_search_entry_catalog_is_null, Toast.LENGTH_SHORT).show();
						}
						else{
							renderEntryCatalogList(convertView,listView,entryCatalogEntity);
						}
						break;
		        	default:
		        		break;
				}
	        }
		};
		loadLyt.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
			}
		});
		reloadLyt.setOnClickListener(new OnClickListener() {				
			public void onClick(View v) {
			}
		});
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);
		new Thread() {
			public void run(){
				Message message=new Message();
				try{
					HctController controller= new HctController(EntryCatalogActivity.this);
					HctResult result = controller.fuzzySearchEntryCatalogList(bookId,sSearchKey);
					// As in the default load, only status 2 carries the result; anything else or
					// an exception arrives as what 0.
					if (result.status==2) {  
						message.what = result.status; 
						message.obj = result;   					
					}
					else {  
						message.what = 0;   
					}
				}catch (Exception e) { 
					e.printStackTrace();
				}  
				handler.sendMessage(message);
			}
		}.start(); 
	}
}
