/*
 * Shows a history list of PwdEntity records, one row per record, filling each row's text views
 * with labelled fields. Every row's delete button shares one click listener. The list given to the
 * constructor is kept by reference, so changes made to it outside show up once the list view
 * redraws. Rows are reused through a ViewHolder stored as the row's tag. Each delete button's tag
 * is reset to the current position on every bind, so the shared listener can tell which record was
 * tapped.
 */
package com.garbelor.greenservice.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garbelor.greenservice.model.PwdEntity;
import com.garbelor.greenservice.sales.R;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ResourceAsColor")
public class HisPwdListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context context;
	private List<PwdEntity> pwd_list = new ArrayList<PwdEntity>();
	public boolean isEdit = false;
	/**
	 * Shared by every row's delete button; the listener has to read the button's tag to learn
	 * which position was clicked.
	 */
	private View.OnClickListener click;

	public HisPwdListAdapter(Context context, List<PwdEntity> staffs, View.OnClickListener click) {
		this.context = context;
		this.mInflater = LayoutInflater.from(context);
		// The caller's list is stored as is, so getCount and getView always read its current
		// contents.
		this.pwd_list = staffs;
		this.click = click;
	}

	@Override
	public int getCount() {
		return pwd_list.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new row is built and its child views are looked up only when there is no recycled
		// view. A recycled row reuses the holder it already carries, so its lookups and listener
		// wiring are not repeated.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.item_his_list_view, null);
			//add item view begin
			holder.date_txt = (TextView) convertView.findViewById(R.id.date_txt);
			holder.del_btn = (Button) convertView.findViewById(R.id.del_btn);
			holder.del_btn.setOnClickListener(click);
			holder.mark_txt = (TextView) convertView.findViewById(R.id.mark_txt);
			holder.pro_name_txt = (TextView) convertView.findViewById(R.id.pro_name_txt);
			holder.owner_name_txt = (TextView) convertView.findViewById(R.id.owner_name_txt);
			holder.qr_code_txt = (TextView) convertView.findViewById(R.id.qr_code_txt);
			holder.pwd_txt = (TextView) convertView.findViewById(R.id.pwd_txt);
			holder.owner_phone_txt = (TextView) convertView.findViewById(R.id.tv_owner_phone);
			holder.industry_txt = (TextView) convertView.findViewById(R.id.tv_industry);
			//add item view end
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// This is set on every bind, not only when the row is created, because a recycled row may
		// now show a different record. For example, a row first built for position 0 and later
		// reused for position 7 must report 7.
		holder.del_btn.setTag(position);
		PwdEntity pwd_entity = pwd_list.get(position);
		holder.date_txt.setText(pwd_entity.date);
		// Each field gets a fixed label prefix; a null field is concatenated by Java as the text
		// "null".
		holder.mark_txt.setText("备注："+pwd_entity.note);
		holder.pro_name_txt.setText("工程名："+pwd_entity.projectName);
		holder.owner_name_txt.setText("业主姓名："+pwd_entity.ownerName);
		holder.qr_code_txt.setText("条码："+pwd_entity.stripeCode);
		holder.pwd_txt.setText("密码："+pwd_entity.openPassword);
		holder.owner_phone_txt.setText("联系电话："+pwd_entity.ownerPhone);
		holder.industry_txt.setText("安装行业："+pwd_entity.industry);
		return convertView;
	}

	/**
	 * Caches the row's child views so findViewById runs once per row rather than on every bind.
	 */
	private class ViewHolder {
		Button del_btn;
		TextView mark_txt;//备注
		TextView pro_name_txt;//工程名
		TextView owner_name_txt;//业主姓名
		TextView qr_code_txt;// 条码
		TextView pwd_txt;// 密码
		TextView date_txt;
		TextView owner_phone_txt;//联系电话
		TextView industry_txt;//安装行业
	}
}
