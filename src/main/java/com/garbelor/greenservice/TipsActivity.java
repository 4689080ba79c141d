/*
 * Shows three tip images as swipeable pages in a ViewFlow, opening on the first one. The image
 * list is built in code, and the page count given to the ViewFlow comes from that list.
 */
package com.garbelor.greenservice;

import android.os.Bundle;
import android.view.View;

import com.garbelor.greenservice.model.TipsEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.TipsAdapter;

import java.util.ArrayList;

import org.taptwo.android.widget.ViewFlow;

/**
 * 使用提示 页面
 */
public class TipsActivity extends ParentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tips);

		// 初始化 头部bar
		initTitleButtonBar();
		// 初始化 窗体元素
		initWindow();
	}

	/**
	 * Empty. This page sets up no title text and no back button.
	 */
	private void initTitleButtonBar() {

	}

	private void initWindow() {

		ViewFlow viewFlow = (ViewFlow) findViewById(R.id.viewflow);

		ArrayList<TipsEntity> entities = initEntityLst();
		TipsAdapter adapter = new TipsAdapter(this, entities);
		// The count passed here is the list size, 3, so the ViewFlow knows how many pages there
		// are.
		viewFlow.setAdapter(adapter, entities.size());

		int startIndex = 0;
		// Index 0 shows ic_tips_1 first.
		viewFlow.setSelection(startIndex);

		// The switch listener is registered but does nothing when the page changes.
		viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {

			@Override
			public void onSwitched(View view, int position) {
			}
		});
	}

	/**
	 * List order is page order: ic_tips_1, ic_tips_2 and ic_tips_3 go to positions 0, 1 and 2.
	 */
	private ArrayList<TipsEntity> initEntityLst() {

		ArrayList<TipsEntity> entities = new ArrayList<TipsEntity>();

		TipsEntity entity1 = new TipsEntity();
		entity1.drawable_id = R.drawable.ic_tips_1;
		entities.add(entity1);

		TipsEntity entity2 = new TipsEntity();
		entity2.drawable_id = R.drawable.ic_tips_2;
		entities.add(entity2);

		TipsEntity entity3 = new TipsEntity();
		entity3.drawable_id = R.drawable.ic_tips_3;
		entities.add(entity3);

		return entities;
	}
}
