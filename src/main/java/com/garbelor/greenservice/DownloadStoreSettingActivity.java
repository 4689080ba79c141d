/*
 * Lets the user choose inner or outer storage for downloads and copies existing files when the
 * choice changes. The saved choice from SelectStoreUtil sets the two check boxes: 0 checks the
 * inner one and any other value the outer one. When fewer than two storage paths exist, the choice
 * is forced to 0 and the outer row is hidden. Tapping the unchecked row copies the Books folder
 * and the video cache to the other path on a background thread. A UI-thread handler then saves the
 * new choice or shows the error.
 */
package com.garbelor.greenservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.FileCacheUtil;
import com.garbelor.greenservice.utils.SelectStoreUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.Utils;

import java.io.File;
import java.io.IOException;

public class DownloadStoreSettingActivity extends ParentActivity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_setting);
		initSkinLayout();
		initTitleButtonBar();
		initWindow();
	}
	
	private void initSkinLayout(){
		LinearLayout parentLyt = (LinearLayout)findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	private void initTitleButtonBar(){
		// 标题
		TextView titleTv = (TextView)findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.download_stroe_setting_name));

		// 返回按钮
		ImageButton backBtn = (ImageButton)findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void initWindow(){
		final CheckBox cbInner = (CheckBox)findViewById(R.id.cb_inner);
		final CheckBox cbOutter = (CheckBox)findViewById(R.id.cb_outter);
		int flag = SelectStoreUtil.get(getApplicationContext());
		if (flag == 0){
			cbInner.setChecked(true);
			cbOutter.setChecked(false);
		}else{
			cbInner.setChecked(false);
			cbOutter.setChecked(true);
		}
		
		final String[] sdCards = Utils.getSDCardPathEx(DownloadStoreSettingActivity.this);
		try {
			// With no paths or only one, inner storage is saved as the choice and only the inner
			// row is shown, restyled as a single item.
			if(sdCards == null || sdCards.length < 2){
				// 内置存储器
				SelectStoreUtil.save(DownloadStoreSettingActivity.this, 0);
				// 内置存储器选择框点击
				cbInner.setChecked(true);
				cbOutter.setChecked(false);
				// 隐藏外置存储器
				View outterObj = findViewById(R.id.lyt_download_outter_sd);
				outterObj.setVisibility(View.GONE);
				View innerObj = findViewById(R.id.lyt_download_inner_sd);
				innerObj.setBackgroundResource(R.drawable.btn_setting_single_item_layout);
			}
		} catch (Exception e) {
			// 内置存储器
			SelectStoreUtil.save(DownloadStoreSettingActivity.this, 0);
			// 内置存储器选择框点击
			cbInner.setChecked(true);
			cbOutter.setChecked(false);
			// 隐藏外置存储器
			View outterObj = findViewById(R.id.lyt_download_outter_sd);
			outterObj.setVisibility(View.GONE);
			
			// This fallback matches the one above, except that the inner row keeps its background.
			e.printStackTrace();
		}
		
		final View pbInner = findViewById(R.id.inner_loading);
		final View innerSd = findViewById(R.id.lyt_download_inner_sd);
		final View pbOutter = findViewById(R.id.outter_loading);
		final View outterSd = findViewById(R.id.lyt_download_outter_sd);
		innerSd.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				// Tapping the row that is already checked does nothing; only a change of storage
				// triggers a copy.
				if(!cbInner.isChecked()){
					//拷贝完成后更新状态
					final Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							switch(msg.what){
							// Message 2 saves inner storage (0) as the choice, re-enables both
							// rows and swaps the check marks. Message 3 only re-enables the rows
							// and shows the error text, so the old choice stays.
							case 2:
								 SelectStoreUtil.save(DownloadStoreSettingActivity.this.getApplicationContext(), 0);
								 outterSd.setClickable(true);
								 innerSd.setClickable(true);
								 cbInner.setChecked(true);
								 cbOutter.setChecked(false);
								 pbInner.setVisibility(View.GONE);
								 Toast.makeText(getApplicationContext(), getString(R.string.download_store_set_success), Toast.LENGTH_LONG).show();
								 break;
							case 3:
								 outterSd.setClickable(true);
								 innerSd.setClickable(true);
								 pbInner.setVisibility(View.GONE);
								 Toast.makeText(getApplicationContext(), String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
								 break;
							}
						}
					};
					//转圈圈
					pbInner.setVisibility(View.VISIBLE);
					// Both rows stay unclickable until message 2 or 3 arrives, so a second copy
					// cannot start while one runs.
					outterSd.setClickable(false);
					innerSd.setClickable(false);
					// run is overridden, so the thread does the copy once and ends without running
					// a looper; the handler above carries the result back to the UI thread.
					HandlerThread writethread =new HandlerThread(""){
						public void run() {
							try { 
								// Files go from the second path (sdCards[1]) to the first
								// (sdCards[0]). With fewer than two paths nothing is copied, yet
								// message 2 is still sent and the choice is saved.
								if(sdCards != null){
									if(sdCards.length > 1){
										//文件拷贝过程 
										FileCacheUtil.copy(new File(sdCards[1]+"/Books"), new File(sdCards[0]));
										FileCacheUtil.copy(new File(sdCards[1]+"/hct/gree/sales_service/cache/video/"), new File(sdCards[0]+"/hct/gree/sales_service/cache"));
									}
								}
								// Sent only when no IOException occurs; after one, message 3
								// hides the spinner, makes both rows clickable and shows the error.
								handler.sendEmptyMessage(2);
							} catch (IOException e) {
								e.printStackTrace();
								handler.obtainMessage(3, e.toString()).sendToTarget();
							}
						}
					};
					writethread.start();
				}
		}});
		outterSd.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) {
				if(!cbOutter.isChecked()){
					//拷贝完成后更新状态
					final Handler handler = new Handler(){
						@Override
						public void handleMessage(Message msg) {
							switch(msg.what){
							case 2:
								 // Mirrors the inner row: here 1 is saved and the outer box is
								 // checked.
								 SelectStoreUtil.save(DownloadStoreSettingActivity.this.getApplicationContext(), 1);
								 outterSd.setClickable(true);
								 innerSd.setClickable(true);
								 cbOutter.setChecked(true);
								 cbInner.setChecked(false);
								 pbOutter.setVisibility(View.GONE);
								 Toast.makeText(getApplicationContext(), getString(R.string.download_store_set_success), Toast.LENGTH_LONG).show();
								 break;
							case 3:
								 outterSd.setClickable(true);
								 innerSd.setClickable(true);
								 pbOutter.setVisibility(View.GONE);
								 Toast.makeText(getApplicationContext(), String.valueOf(msg.obj), Toast.LENGTH_LONG).show();
								 break;
							}
						}
					};
					//转圈圈
					pbOutter.setVisibility(View.VISIBLE);
					outterSd.setClickable(false);
					innerSd.setClickable(false);
					HandlerThread writethread =new HandlerThread(""){
						public void run() {
							try { 
								// Copies run the other way, from the first path (sdCards[0]) to
								// the second (sdCards[1]), the Books folder first and then the
								// video cache folder.
								if(sdCards != null){
									if(sdCards.length > 1){
										//文件拷贝过程 
										FileCacheUtil.copy(new File(sdCards[0]+"/Books"), new File(sdCards[1]));
										FileCacheUtil.copy(new File(sdCards[0]+"/hct/gree/sales_service/cache/video/"), new File(sdCards[1]+"/hct/gree/sales_service/cache"));
									}
								}
								handler.sendEmptyMessage(2);
							} catch (IOException e) {
								e.printStackTrace();
								// obtainMessage binds the message to this handler, so sendToTarget
								// delivers e.toString() as msg.obj for the toast.
								handler.obtainMessage(3, e.toString()).sendToTarget();
							}
						}
					};
					writethread.start();
				}
		}});
	}

}
