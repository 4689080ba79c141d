/*
 * Feeds the first-run tips pages to a flow view. Each TipsEntity supplies a drawable, and getView
 * recycles one layout that holds an image and a start button. Only the last position shows the
 * button. Its click stores the first-install flag as false through LoginInStoreUtil, opens
 * LoginActivity and finishes the host activity.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;

import com.garbelor.greenservice.LoginActivity;
import com.garbelor.greenservice.model.TipsEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.LoginInStoreUtil;

import java.util.ArrayList;

/**
 * Pages of the first-run tips for the ViewFlow: one picture per page, and on the last page a start
 * button that ends the first run and opens the login screen.
 */
public class TipsAdapter extends BaseAdapter {

	private Activity mActivity;
	private ArrayList<TipsEntity> mEntities;

	public TipsAdapter(Activity activity, ArrayList<TipsEntity> entities) {
		mActivity = activity;
		mEntities = entities;
	}

	@Override
	public int getCount() {
		return mEntities.size();
	}

	@Override
	public Object getItem(int position) {
		return mEntities.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Views are recycled, so the image and the button below are set on every call, not only
		// when the view is inflated.
		if (convertView == null) {
			convertView = mActivity.getLayoutInflater().inflate(R.layout.item_tips_lst, parent, false);
		}
		ImageView tipsIv = (ImageView) convertView.findViewById(R.id.iv_tips);
		tipsIv.setImageResource(mEntities.get(position).drawable_id);

		Button startBtn = (Button) convertView.findViewById(R.id.btn_start);
		// A recycled view may have shown the last page before, so the button is hidden explicitly
		// on every other page. With 3 tips, only position 2 shows it.
		if (position == mEntities.size() - 1) {
			startBtn.setVisibility(View.VISIBLE);
			startBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startLogin();
				}
			});
		} else {
			startBtn.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Records that the first run is over and goes on to Login.
	 */
	private void startLogin() {
		LoginInStoreUtil.saveFirstInstall(mActivity, false);
		mActivity.startActivity(new Intent(mActivity, LoginActivity.class));
		// Finishing removes the tips activity from the back stack, so pressing Back on the login
		// screen does not return here.
		mActivity.finish();
	}
}
