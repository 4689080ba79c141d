/*
 * Lets the user rate a phone call on a five-step scale with a written note, then sends the rating,
 * the note, the stored personId and a call length read from the device call log. onCreate applies
 * the skin background, wires the back button and then wires the submit button. The submit click
 * checks the note, collects the score and duration, and hands off to submit. submit blocks the
 * button, shows a spinner, calls HctController on a worker thread and posts the outcome to a
 * Handler. That Handler re-enables the button and either closes the screen or shows an error
 * toast.
 */
package com.garbelor.greenservice;

import android.content.ContentResolver;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.CallLog;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.ResultEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * SubmitPhoneFeedBackActivity 提交电话反馈
 * 
 */
public class SubmitPhoneFeedBackActivity extends ParentActivity {

	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_phone_feed_back);
		initSkinLayout();		
		initTitleButtonBar();
		initWindow();
	}
	
	private void initSkinLayout() {
		LinearLayout pLayout = (LinearLayout) findViewById(R.id.lyt_parent);
		pLayout.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	/**
	 * initTitleButtonBar 标题框BIND事件
	 */
	private void initTitleButtonBar() {
		
		TextView stw = (TextView) findViewById(R.id.tv_title);
		stw.setText(getString(R.string.submit_phone_feed_back_title_hint));
		
		final ImageButton cBtn = (ImageButton) findViewById(R.id.btn_back);
		cBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SubmitPhoneFeedBackActivity.this.finish();
			}
		});
	}
	
	/**
	 * initWindow
	 */
	private void initWindow() {
		//初始化score
		final RadioGroup scoreRg = (RadioGroup) findViewById(R.id.rg_score);		
		// Preselects the first option, which getScore maps to "1".
		scoreRg.check(R.id.rb_type_1);
		
		//初始化content
		final EditText content = (EditText) findViewById(R.id.et_content);	
		//初始化submit
		final Button submit = (Button) findViewById(R.id.btn_submit);
		submit.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				//验证输入内容
				String sScoreContent = content.getText().toString().trim();
				// The text was trimmed above, so a note of only whitespace counts as empty; the
				// toast is shown and nothing is sent.
				if ("".equals(sScoreContent)) {
					Toast.makeText(SubmitPhoneFeedBackActivity.this, getString(R.string.add_feed_input_not_null_hint), Toast.LENGTH_SHORT).show();
				} else {
					String sScore = getScore(scoreRg);
			
					// Call length is read at the moment of submitting, not when the screen opened.
					SubmitPhoneFeedBackActivity.this.submit(v,sScore,sScoreContent,LoginResultStoreUtil.get(SubmitPhoneFeedBackActivity.this).personId,getTimeLength());
				}
			}
			
			// Takes the DURATION column (index 4 of the projection) from the first row under the
			// default sort order, so it reports whichever call the log lists first. With an empty
			// log or no cursor, it reports 0.
			private String getTimeLength() {
				ContentResolver cr = getContentResolver();
		        Cursor cursor = cr.query(CallLog.Calls.CONTENT_URI, new String[]{CallLog.Calls.NUMBER, CallLog.Calls.CACHED_NAME, CallLog.Calls.TYPE, CallLog.Calls.DATE, CallLog.Calls.DURATION}, 
		        		null, null, CallLog.Calls.DEFAULT_SORT_ORDER);
		        long time = 0;
		        if (cursor != null && cursor.moveToPosition(0)) {
		        	time = cursor.getLong(4);
		        }
			        
		        return String.valueOf(time);
			}
			
			// Maps rb_type_1 through rb_type_5 to "1" through "5" in order; any other id,
			// including -1 when nothing is checked, keeps the default "1".
			private String getScore(RadioGroup scoreRg) {
				//初始化score
				String sScore = "1";
				if (scoreRg.getCheckedRadioButtonId() == R.id.rb_type_1) {
					sScore = "1";
				} else if (scoreRg.getCheckedRadioButtonId() == R.id.rb_type_2) {
					sScore = "2";
				} else if (scoreRg.getCheckedRadioButtonId() == R.id.rb_type_3) {
					sScore = "3";
				}else if (scoreRg.getCheckedRadioButtonId() == R.id.rb_type_4) {
					sScore = "4";
				}else if (scoreRg.getCheckedRadioButtonId() == R.id.rb_type_5) {
					sScore = "5";
				}
				
				return sScore;
			}
		});
	}
	
	/**
	 * submit 提交电话反馈
	 * @param submit 当前事件View
	 * @param score 分數
	 * @param scoreContent 分數說明
	 * @param personId 工號
	 * @param timeLength 通話時間
	 */
	private void submit(final View submit,final String score,final String scoreContent,final String personId,final String timeLength) {
		// Visibility
		submit.setClickable(false);
		// The button was made unclickable just above so a second tap cannot start a parallel
		// request; the handler makes it clickable again whatever the outcome.
		final ProgressBar loadPb = (ProgressBar) findViewById(R.id.pb_loading);
		loadPb.setVisibility(View.VISIBLE);
		
		//统计
        MobclickAgent.onEvent(this, "Dial_feadback");
		
		// Handler handle
		final Handler handler = new Handler() {
			// The Handler is built on the UI thread inside submit, so handleMessage runs there and
			// may touch views; the worker thread only posts to it.
			@Override
			public void handleMessage(Message msg) {
				//查询完毕后，设置为可以再次点击此按钮，且进度条消失
				submit.setClickable(true);
				loadPb.setVisibility(View.GONE);

				HctResult hctResult = new HctResult();
				// what 0 covers both a status other than 2 and an exception in the worker; 2
				// carries the HctResult whose data is read as a ResultEntity.
				switch (msg.what) {
				case 0:
					Toast.makeText(SubmitPhoneFeedBackActivity.this, getString(R.string.net_error_hint), Toast.LENGTH_SHORT).show();
					break;
				case 2:
					hctResult = (HctResult) msg.obj;
					ResultEntity entity = (ResultEntity) hctResult.data;
					// statusCode "0" is the only success: it confirms and closes the screen, while
					// any other code reuses the network error text.
					if (entity.statusCode.equals("0")) {
						Toast.makeText(SubmitPhoneFeedBackActivity.this, getString(R.string.add_feed_sucess_hint),  Toast.LENGTH_SHORT).show();
						SubmitPhoneFeedBackActivity.this.finish();
					}else {
						Toast.makeText(SubmitPhoneFeedBackActivity.this, getString(R.string.net_error_hint),  Toast.LENGTH_SHORT).show();
					}
					break;
				}
			}

		};

		// Request service
		Thread thread = new Thread() {
			@Override
			public void run() {
				// A new Message has what 0, so if the controller throws, the handler still
				// receives a message and takes the error branch.
				Message message = new Message();
				try {
					HctController controller = new HctController(SubmitPhoneFeedBackActivity.this);
					HctResult result = controller.submitPhoneFeedBack(score,scoreContent,personId,timeLength);
					// Only status 2 is forwarded together with its result; every other status
					// becomes what 0.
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
