/*
 * Shows three download category rows and opens DownloadManagerActivityV2 for the tapped one. Each
 * row is wired to onClick, which puts its code into the "bookType" extra that
 * DownloadManagerActivityV2 reads for its title and list.
 */
package com.garbelor.greenservice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

public class DownloadCenterActivity extends ParentActivity implements View.OnClickListener{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_download_center);
		initTitleButtonBar();
		initSkinLayout();
		initWindow();
	}
	
	private void initSkinLayout(){
		View parentLyt = findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}
	
	private void initTitleButtonBar(){
		// 标题
		TextView titleTv = (TextView)findViewById(R.id.tv_title);
		titleTv.setText(getString(R.string.download_mannager_title_hint));

		// 返回按钮
		ImageButton backBtn = (ImageButton)findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	private void initWindow(){
		findViewById(R.id.lyt_type_dzhc).setOnClickListener(this);
		findViewById(R.id.lyt_type_pxjc).setOnClickListener(this);
		findViewById(R.id.lyt_type_zdjs).setOnClickListener(this);
	}

	public void onClick(View v) {
		Intent intent = new Intent(DownloadCenterActivity.this, DownloadManagerActivityV2.class);
		switch(v.getId()){
		// Row codes are fixed: lyt_type_dzhc sends "001", lyt_type_zdjs "002" and lyt_type_pxjc
		// "003", so the codes do not follow the order of the cases. A view with any other id
		// starts the activity with no bookType.
		case R.id.lyt_type_dzhc:
			intent.putExtra("bookType", "001");
			break;
		case R.id.lyt_type_pxjc:
			intent.putExtra("bookType", "003");
			break;
		case R.id.lyt_type_zdjs:
			intent.putExtra("bookType", "002");
			break;
		}
		startActivity(intent);
	}

}
