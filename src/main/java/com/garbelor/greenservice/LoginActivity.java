/*
 * Phone-number login screen. onCreate applies the skin, makes a tap on empty space hide the
 * keyboard, sizes the center area, and wires the form in initWindow. initWindow either logs in at
 * once with the stored phone when auto-login is on, or fills the field from the SIM number or from
 * a logout extra. doLoginin disables the button and shows a spinner, then calls
 * HctController.appLogin on a worker thread and posts the outcome to a handler on the UI thread.
 * On success, the handler shows any points award, saves the auto-login flag and the login result,
 * registers push alias and tags, opens MainActivityV2 and finishes.
 */
package com.garbelor.greenservice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.jpush.android.api.TagAliasCallback;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.LoginResultEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.LoginInStoreUtil;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.MachineCodeUtil;
import com.garbelor.greenservice.utils.ScreenUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.Set;

public class LoginActivity extends ParentActivity {
	private int loginStatus = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		
		initSkinLayout();//换肤
		initClickEdgehideKeyboard();//当点击空白处，键盘自动隐藏
		dealLoginCenterLytParams();//处理登录中央区域的区域大小
		initTitleButtonBar();
		initWindow();
	}
	
	private void initClickEdgehideKeyboard(){
		//当点击空白处，键盘自动隐藏
		LinearLayout rootLyt = (LinearLayout)findViewById(R.id.lyt_root);
		rootLyt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtil.hideSoftKeyboard(v);
			}
		});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	private void initSkinLayout(){
		LinearLayout parentLyt = (LinearLayout)findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	private void dealLoginCenterLytParams(){
		//按 640*896 的宽高比计算区域高度
		ScreenUtil screenUtil = new ScreenUtil();
		int screenWidth = screenUtil.getScreenWidth(this);
		// Height follows a 640:896 ratio of the screen width; multiplying before dividing keeps
		// integer precision, for example a width of 720 gives 720*896/640 = 1008.
		int loginCenterHeight = screenWidth * 896 / 640;
		
		LinearLayout loginCenterLyt = (LinearLayout)findViewById(R.id.lyt_login_center);
		LinearLayout.LayoutParams params= new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, loginCenterHeight);
		loginCenterLyt.setLayoutParams(params);
	}

	private void initTitleButtonBar() {
	}

	private void initWindow() {

		// 　获取machineCode、IMEICode
		final MachineCodeUtil codeUtil = new MachineCodeUtil(this);
		final EditText phoneEt = (EditText) findViewById(R.id.et_phone);
		Button loginInBtn = (Button) findViewById(R.id.btn_login_in);
		loginInBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String sPhone = phoneEt.getText().toString().trim();
				// A blank number after trimming only shows a toast; no request is sent.
				if (sPhone.equals("")) {
					Toast.makeText(LoginActivity.this, "请输入手机号码", Toast.LENGTH_SHORT).show();
				} else {
					doLoginin(v, sPhone, codeUtil.getMachineCode(), codeUtil.getIMEICode());
				}
			}

		});
		
		final CheckBox autoLoginInCb = (CheckBox)findViewById(R.id.cb_auto_login_in);
		//不是第一次安装，并且手动设置有自动登录
		if(!LoginInStoreUtil.isFirstInstall(this) && LoginInStoreUtil.isAutoLoginIn(this)){
			autoLoginInCb.setChecked(true);
			// Uses the phone that was stored with the last successful login result.
			String phone = LoginResultStoreUtil.get(this).phone;
			phoneEt.setText(phone);
            doLoginin(loginInBtn,phone, codeUtil.getMachineCode(), codeUtil.getIMEICode());//自动登录
		}else{
			TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE); 
			// getLine1Number can return null or blank, and then the field is left as it is.
			String tel = tm.getLine1Number(); 
			if(tel != null && !tel.trim().equals("")){
				// A leading "+86" country prefix is stripped so only the local number is shown.
				if(tel.startsWith("+86"))
				{
					tel=tel.substring(3, tel.length());
				}
				phoneEt.setText(tel);
			}
			//退出登录引起的
			String loginPhone = getIntent().getStringExtra("loginout_phone");
			// Runs after the SIM number is set, so a phone passed in from logout takes precedence.
			if(loginPhone != null && !"".equals(loginPhone.trim())){
				phoneEt.setText(loginPhone);
			}
		}
		
	}

	/**
	 * @param loginInBtn
	 * @param phone
	 * @param onlyCode  服务器验证码、录入信息
	 * @param imeiCode  服务器验证码、录入信息
	 */
	private void doLoginin(final View loginInBtn, final String phone, final String onlyCode, final String imeiCode) {
		final ProgressBar loadPb = (ProgressBar) findViewById(R.id.pb_loading);
		// Disabled until the handler runs, which stops repeat taps; the handler re-enables it for
		// every outcome.
		loginInBtn.setClickable(false);
		loadPb.setVisibility(View.VISIBLE);

		final CheckBox autoLoginInCb = (CheckBox) findViewById(R.id.cb_auto_login_in);

		//统计
		MobclickAgent.onEvent(this, "Account_login");
		MobclickAgent.onEventBegin(this, "Account_login");
		// Created inside doLoginin, which is called from onCreate or a click, so it is bound to
		// the UI thread and can touch views.
		final Handler handler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				loginInBtn.setClickable(true);
				loadPb.setVisibility(View.GONE);
				MobclickAgent.onEventEnd(LoginActivity.this, "Account_login");

				// Placeholder only; case 2 replaces it with the result carried in msg.obj.
				HctResult hctResult = new HctResult();
				switch (msg.what) {
				case 0:// 通信失败
					Toast.makeText(LoginActivity.this, getString(R.string.net_error_hint), Toast.LENGTH_SHORT).show();
					break;
				case 2:// 通信成功
					hctResult = (HctResult) msg.obj;
					LoginResultEntity entity = (LoginResultEntity)hctResult.data;
					
					//若有积分，弹出提示
					if(entity.addPoints!=null && entity.addPoints.trim().length()>0){
						Integer points;
						try {
							points = Integer.parseInt(entity.addPoints);
							if(points>0){
								Utils.showAddPointsToast(LoginActivity.this, points, getString(R.string.add_point_oper_login));
							}
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					
					// Only the string "0" means success; any other status shows the server's
					// loginMsg.
					if (entity.loginStatus.equals("0")) {// 登录状态
						if (autoLoginInCb.isChecked()) {
							LoginInStoreUtil.saveAutoLoginIn(LoginActivity.this, true);
						}else{
							LoginInStoreUtil.saveAutoLoginIn(LoginActivity.this, false);
						}
						// 跳到首页
						Intent intent = new Intent();
						intent.setClass(LoginActivity.this, MainActivityV2.class);
						// Extras that started this screen are passed on to the main screen.
						if(LoginActivity.this.getIntent().getExtras()!=null){
							intent.putExtras(LoginActivity.this.getIntent().getExtras());
						}
						startActivity(intent);
						
						//保存登录信息
						entity.phone = phone;
						LoginResultStoreUtil.save(LoginActivity.this, entity);

						// 启用推送服务
						if(entity.personId.trim().length() >0 && (entity.tags!=null && entity.tags.size()>0)){
							JPushInterface.setAliasAndTags(LoginActivity.this,entity.personId,entity.tags,new TagAliasCallback(){
								@Override
								public void gotResult(int arg0, String arg1, Set<String> arg2) {
								}
								
							});
						}
						
						finish();
						
					}else if (!entity.loginStatus.equals("0")) {// 登录失败
						Toast.makeText(LoginActivity.this, entity.loginMsg, Toast.LENGTH_SHORT).show();	
					}
					break;
				default:
					break;
				}
			}
		};

		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					HctController controller = new HctController(LoginActivity.this);
					HctResult objResult = controller.appLogin(phone, onlyCode, imeiCode);
					// Only status 2 counts as success; any other status, like any exception,
					// becomes what 0, so network and server errors look the same to the user.
					if (objResult.status == 2) {
						message.what = objResult.status;
						message.obj = objResult;
					} else {// 网络不通以及通信错误不做区分
						message.what = 0;
					}

				} catch (Exception e) {// 网络不通以及通信错误不做区分
					message.what = 0;
					e.printStackTrace();
				}
				// A message is sent on every path, so the handler always hides the spinner and
				// re-enables the button.
				handler.sendMessage(message);
			}
		}.start();
	}
}
