/*
 * Lets the user find a machine model by typing it, scanning a barcode with the camera, or decoding
 * a barcode from a cropped image, and then opens DebugBooksActivity for that model. Typing drives
 * a fuzzy search: each text change queries the server on a worker thread, and a UI-thread Handler
 * fills a drop-down list. Picking an entry writes its name into the search box and moves straight
 * on. Scanner and crop results come back through onActivityResult and also land in the search box,
 * which starts a fuzzy search in turn. The model itself is looked up by DbController from the
 * trimmed box text, and Back first closes an open drop-down before leaving the screen.
 */
package com.garbelor.greenservice;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.encoding.RGBLuminanceSource;
import com.garbelor.greenservice.model.MachineListEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.FuzzySearchListAdapter;
import com.garbelor.greenservice.utils.DecodeBitmapUtil;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.ImageCropUtil;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.Hashtable;
import java.util.List;

public class DebugActivity extends ParentActivity {
	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; they must stay
	 * distinct so that each result reaches its own branch.
	 */
	public final static int RESULT_LOAD_IMAGE = 3023;
	public final static int ZXING_DATA = 3024;
	private final int FLAG_MODIFY_FINISH = 3025;
	
	private ImageButton search_btn;
	private Button scan_btn;
	private Button pic_btn;
	private EditText search_edit;
	private Activity context;
	private Bitmap bitmap;
	/**
	 * Cleared just before a picked entry's name is written into the search box, so the text
	 * callback that setText fires skips one search and sets the flag back to true.
	 */
	private boolean bCanDoFuzzySearch = true;
	/**
	 * One listener is shared by the back, scan, photo and search buttons, which it tells apart by
	 * view id; any other id does nothing.
	 */
	private View.OnClickListener mOnClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.search_btn:
				//友盟统计事件
				MobclickAgent.onEvent(DebugActivity.this, "Search_debug_service");
				startTechnicalDataMutliLevelActivity();
				break;
			case R.id.scan_btn:
		       	 Intent intent = new Intent(context, CaptureActivity.class);
		       	 intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		       	 // The scanner's answer comes back under ZXING_DATA and is handled by the last
		       	 // branch of onActivityResult, which reads its "result" extra.
		       	 startActivityForResult(intent, ZXING_DATA);
				break;
			case R.id.pic_btn:
				ImageCropUtil iu = new ImageCropUtil();
				// ImageCropUtil is given this activity and FLAG_MODIFY_FINISH, and
				// onActivityResult handles that code by reading ImageCropUtil's temporary file
				// path.
				iu.doCropImage(DebugActivity.this, FLAG_MODIFY_FINISH);
				break;
			case R.id.btn_back:
				//隐藏软键盘
				KeyboardUtil keyUtil = new KeyboardUtil();
				keyUtil.hideSoftKeyboard(v);
				DebugActivity.this.finish();
				break;
			default:
				break;
			}
		}
		
		/*
		 * 启动系统相册
		 */
		private void startAlbum() {
		
			 Intent i = new Intent();
		     i.setAction(Intent.ACTION_PICK);   
		     i.setType("image/*");    
		     startActivityForResult(i, RESULT_LOAD_IMAGE); 
		}
	};
	

	@Override
	protected void onResume() {
		// The skin is applied on every resume and not in onCreate, so a skin changed on another
		// screen shows as soon as the user returns here.
		super.onResume();
		
		//初始化皮肤样式
		initSkinLayout();
	}
	
	private void initSkinLayout(){
		LinearLayout parentLyt = (LinearLayout) findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_debug);
		// Kept for the intent and toast calls inside listeners, where this would refer to the
		// listener and not the activity.
		context = this;
		//初始控件

		initWidget();
		//点击空白处隐藏键盘
		initClickEdgehide();
	}
	
	/**
	 * 当点击空白处时隐藏软键盘
	 */
	private void initClickEdgehide(){
		LinearLayout parentLyt = (LinearLayout) findViewById(R.id.lyt_parent);
		
		// Tapping the background both closes the drop-down and hides the keyboard.
		parentLyt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//隐藏模糊查询界面
				setFuzzySearchViewGone();
				//隐藏软键盘
				KeyboardUtil keyUtil = new KeyboardUtil();
				keyUtil.hideSoftKeyboard(v);
			}
		});
	}
	
	/**
	 * 初始化控件
	 */
	private void initWidget(){
		// 显示标题文字
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.title_debug));

		
		ImageButton btn_back = (ImageButton)findViewById(R.id.btn_back);
		btn_back.setOnClickListener(mOnClick);
		
		scan_btn = (Button)findViewById(R.id.scan_btn);
		scan_btn.setOnClickListener(mOnClick);
		
		pic_btn = (Button)findViewById(R.id.pic_btn);
		pic_btn.setOnClickListener(mOnClick);	
		
		search_edit = (EditText) findViewById(R.id.search_edit);
		search_btn = (ImageButton)findViewById(R.id.search_btn);
		search_btn.setOnClickListener(mOnClick);
		initFuzzySearchEt(search_edit);
	}
	
	
	private void initFuzzySearchEt(EditText searchEt){
		searchEt.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				
				// This fires for typed text and also for setText calls, such as a scan result or a
				// picked list entry.
				fuzzySearchMachineList(s.toString().trim());
			}
		});
	}
	
	private void fuzzySearchMachineList(final String keyWord){
		final LinearLayout fuzzySearchLyt = (LinearLayout) findViewById(R.id.lyt_fuzzy_search);
		
		// Trace: picking entry "X" sets the flag to false, setText("X") calls back here, and the
		// flag is reset to true and the list hidden with no query, so the next keystroke searches
		// normally.
		if(!bCanDoFuzzySearch){
			//当点击选自动下拉列表中的值时，需要设置那些不需要自动下拉的搜索
			bCanDoFuzzySearch = true;
			fuzzySearchLyt.setVisibility(View.GONE);
		}else{
			// An emptied box hides the list and starts no request.
			if(keyWord.equals("")){
				fuzzySearchLyt.setVisibility(View.GONE);
			}else{
				// Created on the UI thread inside the text callback, so handleMessage may change
				// views; each non-empty keyword gets its own Handler and thread.
				final Handler handler = new Handler(){
					
					@Override
					public void handleMessage(Message msg) {
						HctResult hctResult = new HctResult();
						switch (msg.what) {
						// what 0 comes from a status other than 2 or from an exception in the
						// worker, because the catch leaves the new Message's default what of 0.
						case 0:
							fuzzySearchLyt.setVisibility(View.GONE);
							break;

						case 2:
							fuzzySearchLyt.setVisibility(View.VISIBLE);
							//显示模糊查询列表
							hctResult = (HctResult) msg.obj;
							final List<MachineListEntity.MachineEntity> dataList = (List<MachineListEntity.MachineEntity>) hctResult.data;
							initFuzzySearchLv(fuzzySearchLyt, dataList);
							break;
						}
					}

					private void initFuzzySearchLv(
							final LinearLayout fuzzySearchLyt,
							final List<MachineListEntity.MachineEntity> dataList) {
						
						ListView fuzzySearchLV = (ListView) fuzzySearchLyt.findViewById(R.id.lst_default_list);
						
						// The adapter is given the ListView and the result list when it is built,
						// and no reference to it is kept here.
						new FuzzySearchListAdapter(DebugActivity.this, fuzzySearchLV, dataList);
						
						fuzzySearchLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent,
									View view, int position, long id) {
								// This must come before the setText below; see the flag check at
								// the top of fuzzySearchMachineList.
								bCanDoFuzzySearch = false;
								
								//设置选中内容到输入缓冲区
								MachineListEntity.MachineEntity entity = dataList.get(position);
								//显示到输入缓冲区
								EditText searchEt = (EditText) findViewById(R.id.search_edit);
								searchEt.setText(entity.name);
								Utils.setLastSelection(searchEt);
								//跳转到机型维修资料多级界面
								startTechnicalDataMutliLevelActivity();
							}
						});
					}
				};
				
				// 开启线程获取数据
				new Thread(){
					
					public void run() {
						Message message = new Message();
						try {
							HctController hct = new HctController(DebugActivity.this);
							
							HctResult hctResult = hct.fuzzySearchMachineList(keyWord);
							
							// 正确获取到服务数据
							if(hctResult.status == 2)
							{
								message.what = hctResult.status;
								message.obj = hctResult;
							}
							else
							{
								// 服务器异常
								message.what = 0;
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						
						// 发送通知
						handler.sendMessage(message);
					};
				}.start();
			}
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 
		// Cancelled or failed results stop here, so the branches below see only RESULT_OK.
		if (resultCode != RESULT_OK) 
			return;
		
		if (requestCode == RESULT_LOAD_IMAGE && resultCode == RESULT_OK && null != data){
			// The gallery Uri is turned into a file path by reading the MediaStore DATA column
			// from the first row of the query.
			Uri selectedImage = data.getData();
            String[] filePathColumn = { MediaStore.Images.Media.DATA };
            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            cursor.moveToFirst();
            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String picturePath = cursor.getString(columnIndex);
            cursor.close();
            readerFromSDCardPath(picturePath);			
		} 
		else if (requestCode == FLAG_MODIFY_FINISH && resultCode == RESULT_OK) { // 图片截图结束
			// The image is read from ImageCropUtil's temporary path and not from data, but the
			// result is still ignored when data is null.
			if (data != null) {
				final ImageCropUtil iu = new ImageCropUtil();
				String picturePath = iu.getTmpFilePath();
				readerFromSDCardPath(picturePath);
			}
		}else{
			// Every other request code, which here means ZXING_DATA from the scanner, ends up in
			// this branch and reads the "result" string extra.
			String result = data.getStringExtra("result");
			search_edit.setText(result);    
			Utils.setLastSelection(search_edit);
		}
	}
	
	private  void readerFromSDCardPath(String picturePath){
		try {
			// The previous decoded image is recycled before a new one is loaded, so this field
			// holds at most one such bitmap at a time.
			if (bitmap !=null && !bitmap.isRecycled()) {
				bitmap.recycle();
				bitmap = null;
			}
			//读取手机照片数据流式生成BITMAP数据

			DecodeBitmapUtil dbu = new DecodeBitmapUtil();
			bitmap = dbu.getHorizontalBitmap(picturePath);

			
            Hashtable<EncodeHintType,String> hints=new Hashtable<EncodeHintType,String>();
            // CHARACTER_SET tells the reader to treat barcode bytes as UTF-8.
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            
            //读取BITMAP中的条码数据
            RGBLuminanceSource source = new RGBLuminanceSource(bitmap);
            // HybridBinarizer turns the bitmap's luminance into a black-and-white image, and
            // MultiFormatReader then tries each barcode format it supports on that image.
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));
            
            MultiFormatReader reader = new MultiFormatReader();
            //赋值给显示控件并做相应处理 
            try {
				Result result = reader.decode(binaryBitmap, hints);
				// The decoded text goes into the search box, which starts a fuzzy search just as
				// typing would.
				search_edit.setText(result.getText());  
				Utils.setLastSelection(search_edit);
			} catch (Exception e) {
				e.printStackTrace();
				Utils.showToastCenter(context, getString(R.string.not_found_the_barcode_hint));
			} 

		} catch (Exception e) {

		}  
	}
	

	/**
	 * 通过搜索条件，跳转到机型维修资料多级界面
	 */
	private void startTechnicalDataMutliLevelActivity() {
		// Both the search button and a picked list entry lead here, and the trimmed box text is
		// the value that is looked up.
		String sUserInput = search_edit.getText().toString().trim();
		
		if (sUserInput.equals("")) {
			Toast.makeText(this, R.string.edit_input_can_not_null, Toast.LENGTH_SHORT).show();
		} else {
			DbController dbController = new DbController(this);
			MachineListEntity.MachineEntity machineEntity = dbController.getMachineEntity(sUserInput);

			// Null means DbController found no model for the input, so the user gets a toast and
			// no navigation happens.
			if(machineEntity == null) {
				Toast.makeText(this, R.string.edit_input_select_is_null, Toast.LENGTH_SHORT).show();
			} else {
				Intent intent = new Intent();
				intent.setClass(this, DebugBooksActivity.class);
				// The whole entity found above is passed under the "MachineEntity" key.
				intent.putExtra("MachineEntity", machineEntity);
				startActivity(intent);
			}
		}
	}
	
	/**
	 * Returns true only when the drop-down was visible and has just been hidden; onKeyDown uses
	 * this to decide whether Back was consumed.
	 */
	private boolean setFuzzySearchViewGone() {
		boolean nResult = false;
		View fuzzySearchView = findViewById(R.id.lyt_fuzzy_search);
		
		if(fuzzySearchView.getVisibility() == View.VISIBLE) {
			fuzzySearchView.setVisibility(View.GONE);
			nResult = true;
		}
		
		return nResult;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean nResult = false;
		
		// A first Back press with the list open only closes the list and returns true; when the
		// list is closed, and for repeats or other keys, the default handling runs.
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if(!setFuzzySearchViewGone()) {
				nResult = super.onKeyDown(keyCode, event);
			} else {
				nResult = true;	
			}
		} else {
			nResult = super.onKeyDown(keyCode, event);
		}
		
		return nResult;
	}
}
