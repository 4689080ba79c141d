/*
 * Collects a feedback text from the user and sends it to the server together with the personId of
 * the stored login. onCreate wires up the skin, tap-to-hide-keyboard, the back button and the
 * submit button. The submit click checks the text and hands it to submit, which makes the network
 * call on a background thread and reports back through a Handler created on the UI thread. An
 * accepted status opens a dialog naming the stored phone and person, and its confirm button closes
 * the screen.
 */
package com.garbelor.greenservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.LoginResultEntity;
import com.garbelor.greenservice.model.ResultEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.umeng.analytics.MobclickAgent;

public class AddFeedActivity extends ParentActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_feed);
		
		//初始化皮肤样式
		initSkinLayout();
		
		//点击空白处隐藏键盘
		initClickEdgehideKeyboard();
		
		//初始"此功能"的Title导航画面
		initTitleButtonBar();
		
		//初始化窗口
		initWindow();
	}
	
	/**
	 * 初始化皮肤样式
	 */
	private void initSkinLayout(){
		LinearLayout parentLyt = (LinearLayout) findViewById(R.id.lyt_parent);
		// The background resource comes from ThemeStoreUtil, and it is applied only here in
		// onCreate, so a skin change made elsewhere shows the next time this screen is created.
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	/**
	 * 点击空白处，隐藏键盘
	 */
	private void initClickEdgehideKeyboard(){
		LinearLayout rootLyt = (LinearLayout) findViewById(R.id.lyt_root);
		rootLyt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//隐藏软键盘
				KeyboardUtil keyUtil = new KeyboardUtil();
				keyUtil.hideSoftKeyboard(v);
			}
		});
	}
	
	/**
	 * 初始"此功能"的Title导航画面
	 */
	private void initTitleButtonBar(){
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.add_feed_title_hint));
		
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	/**
	 * 初始化窗口
	 */
	private void initWindow(){
		final EditText content = (EditText) findViewById(R.id.content);
               
		final Button submit = (Button) findViewById(R.id.submit);
		submit.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// The text is trimmed first, so input made only of spaces counts as empty and gets
				// the toast instead of being sent.
				String str = content.getText().toString().trim();
				if("".equals(str)){
					Toast.makeText(AddFeedActivity.this, getString(R.string.add_feed_input_not_null_hint), Toast.LENGTH_SHORT).show();
				}else{
					submit(submit, str);
				}
			}
		});
	}
	
	
	/**
	 * 提交数据
	 */
	private void submit(final View submit, final String content){
		//初始化进度条，并显示
		submit.setClickable(false);
		// The button disabled above and the spinner shown here are both restored only in
		// handleMessage, so the button stays inactive until the worker thread posts its message.
		final ProgressBar loadPb = (ProgressBar) findViewById(R.id.pb_loading);
		loadPb.setVisibility(View.VISIBLE);
		
		//友盟统计事件
		MobclickAgent.onEvent(this, "Submit_setting_feadback");
		
		// Created with no Looper argument while running on the UI thread from the click, so
		// handleMessage runs there and may touch views, while the worker thread below only posts
		// to it.
		final Handler handler = new Handler(){
			
			@Override
			public void handleMessage(Message msg) {
				//请求结束，恢复按钮并隐藏进度条
				submit.setClickable(true);
				loadPb.setVisibility(View.GONE);
				
				HctResult hctResult = new HctResult();
				// what 0 covers both a status other than 2 and an exception in the worker, because
				// a new Message has what 0 by default and the catch block never sets it.
				switch (msg.what) {
				case 0:
					//服务器异常
					Toast.makeText(AddFeedActivity.this, getString(R.string.net_error_hint), Toast.LENGTH_SHORT).show();
					break;

				case 2:
					//收到服务器正常状态
					hctResult = (HctResult) msg.obj;
					ResultEntity entity = (ResultEntity) hctResult.data;
					
					// Status 2 only means the request got an answer; the entity's statusCode "0"
					// marks the feedback as accepted, and any other code gets the same
					// network-error toast.
					if(entity.statusCode.equals("0")){
						addFeedSuccessDiaolg();
					}else{
						Toast.makeText(AddFeedActivity.this, getString(R.string.net_error_hint), Toast.LENGTH_SHORT).show();
					}
					
					break;
				}
			}
		};
	
		// 开启线程获取数据
		new Thread(){
			
			public void run() {
				Message message = new Message();
				try {
					HctController hct = new HctController(AddFeedActivity.this);
					
					// The personId is read from the stored login result on every submit.
					LoginResultEntity loginResultEntity = LoginResultStoreUtil.get(AddFeedActivity.this);
					HctResult hctResult = hct.submitReport(loginResultEntity.personId, content);
					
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

	/**
	 * 提交反馈成功消息框
	 */
	private void addFeedSuccessDiaolg(){
		try {
			LoginResultEntity resultEntity = LoginResultStoreUtil.get(this);
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The message is the header text, then the stored phone, then the person name in
			// full-width parentheses, then the footer text.
			builder.setTitle(R.string.dialog_default_title_hint)
					.setMessage(new StringBuilder(getString(R.string.add_feed_success_dialog_content_header_hint))
									.append(resultEntity.phone)
									.append("（")
									.append(resultEntity.personName)
									.append("）")
									.append(getString(R.string.add_feed_success_dialog_content_footer_hint))
									.toString())
					.setPositiveButton(R.string.dialog_confirm_hint, new DialogInterface.OnClickListener() {
						
						// Finishing here takes the user back to the previous screen once the
						// feedback has been accepted.
						public void onClick(DialogInterface dialog, int which) {
							//关闭界面
							finish();
							//去掉弹出框
							dialog.dismiss();
						}
					});
			builder.create().show();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
}
