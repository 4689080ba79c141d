/*
 * Shows the stored password records read through DBManager and lets the user filter them by a
 * chosen date or delete single records after a confirmation dialog. onCreate loads every record
 * into the shared pwds list that feeds the list adapter. Search and delete change that same list
 * in place, tell the adapter, and then let status switch between the list and the empty-data text.
 * Tapping the date field posts a message to saleHandler, which opens the managed DatePickerDialog.
 * The picker writes mYear/mMonth/mDay and the formatted text that search later reads. The database
 * helper stays open until onDestroy.
 */
package com.garbelor.greenservice;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garbelor.greenservice.db.DBManager;
import com.garbelor.greenservice.model.PwdEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.HisPwdListAdapter;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.Utils;

import java.util.Calendar;
import java.util.List;

import org.taptwo.android.widget.MyXListView;

/**
 * 历史记录列表界面
 */
public class HisRecordActivity extends ParentActivity implements View.OnClickListener {

	private Activity context;
	private MyXListView xListView; // 自定义列表
	private HisPwdListAdapter mHisPwdListAdapter; // 列表适配器
	
	private TextView date_edit;
	private Button search_btn;
	private DBManager mgr;
	int sel_p;
	private List<PwdEntity> pwds;

	private int mYear;	// 年
	private int mMonth; // 月
	private int mDay;	// 日
	private static final int DATE_DIALOG_ID = 1;	// 对话框ID
	private TextView no_data_txt;

	@Override
	protected void onResume() {
		super.onResume();
		// The skin is reapplied on every resume, not only in onCreate, so a theme changed on
		// another screen shows when the user comes back here.
		initSkinLayout();
	}
	
	private void initSkinLayout(){
		LinearLayout parentLyt = (LinearLayout)findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Kept as a field so the anonymous listeners below can reach the activity for dialogs,
		// toasts and the database helper.
		context = this;

		setContentView(R.layout.activity_his_record);

		// 标题
		TextView title_txt = (TextView) findViewById(R.id.tv_title);
		title_txt.setText(getString(R.string.title_his_record));

		// 返回按钮
		ImageButton btn_back = (ImageButton) findViewById(R.id.btn_back);
		btn_back.setOnClickListener(mOnClick);

		
		date_edit = (TextView) findViewById(R.id.date_edit);
		
		search_btn = (Button) findViewById(R.id.search_btn);
		
		date_edit.setOnClickListener(mOnClick);
		search_btn.setOnClickListener(mOnClick);
		
		// 获取当前时间
		final Calendar c = Calendar.getInstance();
		// Seeds the picker fields with today, so the first date dialog opens on the current date;
		// mMonth is Calendar's 0-based month.
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		no_data_txt = (TextView) findViewById(R.id.no_data_txt);
		
		// 自定义列表ListView
		xListView = (MyXListView) findViewById(R.id.xListView);
		
		// 隐藏列表的头部和底部
		xListView.setPullLoadEnable(false);
		xListView.setPullRefreshEnable(false);
		
		
		mgr = new DBManager(context);
		
		// pwds is only cleared, refilled or shrunk from here on and never reassigned, so the list
		// object handed to the adapter stays the one being changed.
		pwds = mgr.queryAll();
		
		// 创建列表适配器
		mHisPwdListAdapter = new HisPwdListAdapter(context, pwds, mOnClick);	
		xListView.setAdapter(mHisPwdListAdapter);
		
		status(pwds);
		
	}
	
	/**
	 * A null or empty list shows the no-data text and hides the list; any other list does the
	 * reverse.
	 */
	private void status(List<PwdEntity> pwds) {
		if(pwds!=null && pwds.size()>0){
			no_data_txt.setVisibility(View.GONE);
			xListView.setVisibility(View.VISIBLE);
		}else{
			no_data_txt.setVisibility(View.VISIBLE);
			xListView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View view) {
	}

	private void setDateTime() {
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		updateDisplay();
	}

	private void updateDisplay() {
		// Builds yyyy-MM-dd with zero padding; mMonth is 0-based, so mMonth 2 and mDay 5 append
		// "-03-05" after the year.
		date_edit.setText(new StringBuilder().append(mYear)
				.append((mMonth + 1) < 10 ? "-0" + (mMonth + 1) : "-" + (mMonth + 1))
				.append((mDay < 10) ? "-0" + mDay : "-" + mDay));
	}

	/**
	 * Receives the picked date (month 0-based, as Calendar uses) and refreshes the text that the
	 * search button later reads.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,	int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DATE_DIALOG_ID:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear, mMonth, mDay);
			break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DATE_DIALOG_ID:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		}
	}

	/**
	 * Created as a field on the main thread, so showDialog runs on the UI thread.
	 */
	Handler saleHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case SHOW_DATAPICK:
				showDialog(DATE_DIALOG_ID);
				break;
			}
		}
	};
	
	private static final int SHOW_DATAPICK = 0;
	
	/**
	 * One listener serves the back button, the per-row delete buttons passed through the adapter,
	 * the date field and the search button.
	 */
	private View.OnClickListener mOnClick = new View.OnClickListener() {

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btn_back:
				finish();
				break;
			case R.id.del_btn:
				// The dialog only shows here; the tag, which holds the row's index in pwds, is
				// stored at once and is read only when the confirm button is pressed.
				Utils.notice(context, "提示","是否删除该记录",ok_click,null);
				sel_p = (Integer) v.getTag();
				break;
			case R.id.date_edit:
				Message msg = new Message();
				msg.what = SHOW_DATAPICK;
				saleHandler.sendMessage(msg);
				break;
			case R.id.search_btn:
				// The text is in the yyyy-MM-dd form written by updateDisplay and is passed to
				// queryByDate unchanged; a blank field stops with a toast.
				String date = date_edit.getText().toString().trim();
				if(date.equals("")){
					Utils.showToastCenter(context, "请选择日期");
					return;
				}
				
				pwds.clear();
				pwds.addAll(mgr.queryByDate(date));
				mHisPwdListAdapter.notifyDataSetChanged();
				status(pwds);
				break;
			}
		}
	};

	DialogInterface.OnClickListener ok_click = new DialogInterface.OnClickListener() {// 确定按钮
		@Override
		public void onClick(DialogInterface arg0, int arg1) {
			// The database row is deleted first and then removed from the list by index; sel_p is
			// an int, so remove(int) removes by position, not by object.
			mgr.deleteOldPwd(pwds.get(sel_p));
			pwds.remove(sel_p);
			mHisPwdListAdapter.notifyDataSetChanged();
			status(pwds);
		}
	};
	
	
	

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mgr.closeDB();
	}
}
