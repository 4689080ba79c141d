/*
 * MainActivityV2 is the home screen that hands its list view to a MainV3ListAdapter and wires
 * several pieces around it. It checks the app version on a worker thread and posts the result to a
 * UI-thread Handler. It routes a push notification's extras to the feedback or message screen and
 * registers two broadcast receivers that onDestroy unregisters. onResume either forwards to login,
 * when the shared HctConstants flag is set, or reapplies the skin. Save and restore carry the
 * drag-drop grid's current page.
 */
package com.garbelor.greenservice;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.widget.LinearLayout;
import android.widget.Toast;

import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;

import cn.jpush.android.api.JPushInterface;

import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.CheckVersionEntity;
import com.garbelor.greenservice.model.MachineListEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.MainV3ListAdapter;
import com.garbelor.greenservice.ui.widget.PullToRefreshListView;
import com.garbelor.greenservice.utils.HctConstants;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.VersionDialogUtil;
import com.garbelor.greenservice.utils.VersionUtil;

public class MainActivityV2 extends ParentActivity {

	/**
	 * Assigned in onCreate before initWindowV2, which passes it to the adapter together with the
	 * activity itself.
	 */
	private MainActivityV2 mSelf;
	
	/**
	 * Bundle key shared by onSaveInstanceState and onRestoreInstanceState, so both must use the
	 * same value.
	 */
	private String CURRENT_PAGE_KEY="CURRENT_PAGE_KEY";
	private String DROP_GRID_KEY="DROP_GRID_KEY";
	
	/**
	 * Senders must broadcast exactly this action string to make the adapter re-render the points
	 * text.
	 */
	public static final String UPADTE_PERSON_POINTS_ACTION_NAME="upadte_person_points_action_name";
	private UpadtePersonPointsReceiver mPersonPointsReceiver;
	
	/**
	 * Receiving this action finishes the activity.
	 */
	public static final String SWITCH_LANGUAGE_ACTION_NAME="switch_language_action_name";
	private SwitchLanguageReceiver mLanguageReceiver;

	public static final int ZXING_DATA=3024;//二维码扫描返回数据
	/**
	 * Request code for the message screen, so that its OK result refreshes the message count
	 * instead of being treated as a lookup result.
	 */
	public  static final int REQUEST_UPDATE_MSG=281;//消息推送

	private MainV3ListAdapter mAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_v2);
		
		//推动广播
		JPushInterface.init(getApplicationContext());
		// Must be set before initWindowV2, otherwise the adapter would receive null.
		mSelf=this;
		
		//窗体初始化
		initWindowV2();
		
		//版本检查
		String sVersionName=VersionUtil.getAppVersionName(this);
		// Returns at once; any update dialog appears later through the handler.
		loadVersionStatus(sVersionName);
		
		//jpush跳转
		jpushJump();
		
		//初始化积分广播接收
		initUpdatePointsReciever();
		
		//切换语言广播
		initSwitchLanguageReciever();
	}

	//jpush跳转
	private void jpushJump(){
		// If the alert text contains the admin-reply phrase, feedback opens; any other non-blank
		// alert opens the message list. With no alert, the message list opens unless the extras
		// hold a loginout_phone key.
		Bundle bundle = getIntent().getExtras(); 
        if(bundle != null){
        	String alert = bundle.getString("cn.jpush.android.ALERT");
        	//跳建议
        	if(alert!=null&&alert.trim().length()>0){
        		if(alert.contains("管理员已回复您提交的反馈")){
        			startActivity(new Intent(this,FeedbackActivity.class));
        		}else{
        				Intent intent=new Intent();
        				intent.setClass(this, MessageFirstActivityV2.class);
        				this.startActivityForResult(intent, REQUEST_UPDATE_MSG);
        		}
        	}else{
        		if(!bundle.containsKey("loginout_phone")){
        			//跳消息
        				Intent intent=new Intent();
        				intent.setClass(this, MessageFirstActivityV2.class);
        				this.startActivityForResult(intent, REQUEST_UPDATE_MSG);
        		}
        	}
        }
	}
	
	//窗体初始化
	private void initWindowV2(){
		// The list is looked up inside lyt_parent, and mAdapter must exist before
		// onActivityResult, the receivers or state restore use it.
		PullToRefreshListView view = (PullToRefreshListView)findViewById(R.id.lyt_parent).findViewById(R.id.lst_default_list);
		mAdapter = new MainV3ListAdapter(MainActivityV2.this,view,mSelf);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bIsConsumed=false;
		
		// Checking for a repeat count of 0 ignores auto-repeats from a held key; other keys return
		// false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK&&event.getRepeatCount()==0){
			//双击退出应用
    		doubleTouchExit();
    		bIsConsumed=true;
        }
		
		return bIsConsumed;
	}
	
	//双击退出应用
	private long mLExitTime=0;
	private static final long mLDelayTime=2000;
	private void doubleTouchExit(){
		// For example, the first press at 10000 ms with mLExitTime at 0 gives a gap above 2000, so
		// a toast shows and mLExitTime becomes 10000. A press at 11500 gives a gap of 1500, which
		// exits; a press at 12500 would toast again.
		if((System.currentTimeMillis()-mLExitTime) > mLDelayTime)
        {     
			Toast.makeText(this,getString(R.string.double_touch_exit_title)+getString(R.string.app_name),Toast.LENGTH_SHORT).show();                                
            mLExitTime = System.currentTimeMillis();     
        } 
        else{
        	finish();
        	// Ends the whole process, not just this activity.
        	System.exit(0);
        }
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		
		// The flag and the phone are both cleared before use, so the hand-off to login happens
		// only once per set.
		if(HctConstants.isFinish_mian_start_login()){
			//拿到退出的Phone
			HctConstants.setFinish_mian_start_login(false);
			String phone=HctConstants.getLoginout_phone();
			
			HctConstants.setLoginout_phone(null);
			Intent intent = new Intent(MainActivityV2.this, LoginActivity.class);
			intent.putExtra("loginout_phone", phone);
			startActivity(intent);
			// Finishing removes the home screen from the back stack under the login screen.
			finish();
		}else{
	    	JPushInterface.onResume(this);
	    	
	    	// Runs on every resume so that a skin chosen on another screen shows on return.
	    	initSkinLayout();
		}
    }

	@Override
    protected void onPause() {
    	super.onPause();
    	JPushInterface.onPause(this);
    }
	
	//初始化主题皮肤
	private void initSkinLayout(){
		LinearLayout parentLyt = (LinearLayout)findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(MainActivityV2.this));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored.
		if(resultCode==Activity.RESULT_OK){
			if(requestCode==REQUEST_UPDATE_MSG){
				mAdapter.updateMsgCount(false);
			}else{
				// Any other request code is handled as lookup input in the "result" extra; data
				// must be non-null here.
				String result=data.getStringExtra("result");
				startTechnicalDataMutliLevelActivity(result);
			}
		}
	}
	
	private void startTechnicalDataMutliLevelActivity(String result){
		// Blank input does nothing; otherwise the trimmed text is looked up in the local DB, which
		// either shows a not-found toast or opens DebugBooksActivity with the entity.
		String sUserInput=result.trim();
		
		if(!sUserInput.equals("")){
			DbController dbController=new DbController(this);
			MachineListEntity.MachineEntity machineEntity=dbController.getMachineEntity(sUserInput);
			
			if(machineEntity==null){
				Toast.makeText(this, R.string.edit_input_select_is_null, Toast.LENGTH_SHORT).show();
			}else{
				Intent intent=new Intent();
				intent.setClass(this, DebugBooksActivity.class);
				intent.putExtra("MachineEntity", machineEntity);
				this.startActivity(intent);
			}
		}
	}
	
	//版本检测
	private void loadVersionStatus(final String versionCode){
		
		@SuppressLint("HandlerLeak")
		final Handler handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				HctResult result=new HctResult();
				
				// The worker sends only 0 (error or exception) or 2 (success); case 1 is never
				// produced by this thread.
				switch(msg.what) {
				case 0://数据请求错误
					break;
				case 1://没数据
					break;
				case 2://有数据
					result=(HctResult)msg.obj;
					
					final CheckVersionEntity entity = (CheckVersionEntity)result.data;
					// An update shows only when isNew is not "true". "Enforce" opens the enforced
					// dialog, an empty value or "Recommend" opens the recommended one, and
					// "Ignore" or any other value shows nothing.
					if(!entity.isNew.equals("true")){//不是最新的
						if(entity.updateFlag.equals("Enforce")){//强制更新
							new VersionDialogUtil().updateVersionEnforceDialog(MainActivityV2.this, entity);
						}else if(entity.updateFlag.equals("")||entity.updateFlag.equals("Recommend")){//建议更新
							new VersionDialogUtil().updateVersionRecommendDialog(MainActivityV2.this, entity);
						}else if(entity.updateFlag.equals("Ignore")){//忽略更新
						}
					}
					break;
				default:
					break;
				}
			}
		};
		
		new Thread(){
			public void run(){
				
				// what keeps its default of 0 if checkVersion throws, so the handler takes the
				// error branch.
				Message message=new Message();
				try {
					HctController controller=new HctController(MainActivityV2.this);
					HctResult result=controller.checkVersion(versionCode);
					
					if(result.status==2){
						message.what=result.status;
						message.obj=result;
					}else{
						message.what=0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Sent on every path, including after an exception.
				handler.sendMessage(message);
			}
		}.start();
	}
	
	@Override
    protected void onDestroy() {
		//关闭服务
		stopService(new Intent("com.hct.greeserver.sales.wifiauto_update").setPackage(getPackageName()));
		
		//反注册广播
		unregisterReceiver(mPersonPointsReceiver);
		// Both receivers are registered in onCreate, so this pairing holds only if onCreate
		// finished.
		unregisterReceiver(mLanguageReceiver);
		
		super.onDestroy();
	}
	
	public  class UpadtePersonPointsReceiver extends BroadcastReceiver{		
		@Override
		public void onReceive(Context context, Intent intent) {
			//更新积分
			mAdapter.renderPersionPointsTv();
		}	
	}
	
	private void  initUpdatePointsReciever(){
		mPersonPointsReceiver=new UpadtePersonPointsReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction(UPADTE_PERSON_POINTS_ACTION_NAME);
		registerReceiver(mPersonPointsReceiver, filter);
	}
	
	public class SwitchLanguageReceiver extends BroadcastReceiver{	
		@Override
		public void onReceive(Context context, Intent intent) {
			//finish
			finish();
		}	
	}
	
	private void  initSwitchLanguageReciever(){
		mLanguageReceiver=new SwitchLanguageReceiver();
		IntentFilter filter=new IntentFilter();
		filter.addAction(SWITCH_LANGUAGE_ACTION_NAME);
		registerReceiver(mLanguageReceiver, filter);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// getInt yields 0 when the key is absent, for example when no grid existed at save time.
		int pageNum=savedInstanceState.getInt(CURRENT_PAGE_KEY);

		PagedDragDropGrid gridview=mAdapter.getDragDropGrid();
		if(gridview!=null){
			gridview.restoreCurrentPage(pageNum);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
    	// The page is saved only when the adapter has created a grid.
    	PagedDragDropGrid gridview=mAdapter.getDragDropGrid();
		if(gridview!=null){
			outState.putInt(CURRENT_PAGE_KEY,gridview.currentPage());
		}
    	super.onSaveInstanceState(outState);
    }
}
