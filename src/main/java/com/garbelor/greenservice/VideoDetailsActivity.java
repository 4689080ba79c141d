/*
 * Shows a paged grid of videos, chosen either by the typeId extra or by the searchName extra. Each
 * fetch runs HctController on a new background thread and posts its result to a Handler created on
 * the UI thread. That Handler merges the result into the shared data list behind the adapter.
 * pageNum is shared state: a pull-down sets it to 1, so the next result replaces the list. A
 * pull-up increments it, so the next result is appended.
 */
package com.garbelor.greenservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.VideoTypeEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.adapter.VideoDetailAdapter;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频列表 页面，按类型或搜索名称分页加载
 */
public class VideoDetailsActivity extends FragmentActivity {

	/**
	 * The 1-based page requested by the next fetch. The worker thread reads it when it calls the
	 * controller, not when initData is entered.
	 */
	private int pageNum = 1;
	/**
	 * The adapter's backing list. It is changed only inside the Handler, so only on the UI thread.
	 */
	private List<VideoTypeEntity.VideoDetailEntity> data = new ArrayList<VideoTypeEntity.VideoDetailEntity>();
	private VideoDetailAdapter mAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_type_detail);
		// 初始化 Skin
		initSkinLayout();
		// 初始化 标题栏
		initTitleButtonBar();
		// 通过type id 来得到活动
		String typeId = getIntent().getStringExtra("typeId");
		// With no typeId, the loading view is hidden here and the search path below may still run.
		// If both extras are present, both init methods run. Each starts its own fetch, and the
		// second replaces the adapter and refresh listener set by the first.
		if (null != typeId) {
			// 通过type id 来得到活动
			initDataAndWindowByTypeId(typeId);

		} else {
			View loadView = findViewById(
					R.id.lyt_default_content).findViewById(
					R.id.lyt_default_list_load);
			loadView.setVisibility(View.GONE);

		}
		String searchName = getIntent().getStringExtra("searchName");
		// A name that is blank after trimming starts no fetch, so the grid stays empty.
		if (searchName != null && searchName.trim().length() > 0) {
			initDataAndWindowBySearchName(searchName);
		}
	}

	private void initDataAndWindowBySearchName(final String searchName) {

		View convertView = findViewById(R.id.lyt_default_content);

		final PullToRefreshGridView gridView = (PullToRefreshGridView) convertView
				.findViewById(R.id.pull_refresh_grid);
		final View loadView = convertView.findViewById(R.id.lyt_default_list_load);

		mAdapter = new VideoDetailAdapter(this, data, gridView.getRefreshableView());
		gridView.getRefreshableView().setAdapter(mAdapter);

		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// Resetting to page 1 makes the Handler clear data before adding the new results.
				pageNum = 1;
				initData(gridView, loadView, null, searchName, false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				// The page is advanced before the fetch starts, so the worker asks for the next
				// page.
				pageNum++;
				initData(gridView, loadView, null, searchName, false);
			}
		});

		// Only the first load shows the full loading view. Pull refreshes rely on the
		// pull-to-refresh header instead.
		initData(gridView, loadView, null, searchName, true);

	}

	/**
	 * 初始化 数据及窗体元素
	 */
	private void initDataAndWindowByTypeId(final String typeId) {

		View convertView = findViewById(R.id.lyt_default_content);

		final PullToRefreshGridView gridView = (PullToRefreshGridView) convertView
				.findViewById(R.id.pull_refresh_grid);
		final View loadView = convertView.findViewById(R.id.lyt_default_list_load);

		mAdapter = new VideoDetailAdapter(this, data, gridView.getRefreshableView());
		gridView.getRefreshableView().setAdapter(mAdapter);

		gridView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				pageNum = 1;
				initData(gridView, loadView, typeId, null, false);
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<GridView> refreshView) {
				pageNum++;
				initData(gridView, loadView, typeId, null, false);
			}
		});
		initData(gridView, loadView, typeId, null, true);
	}

	/**
	 * Creates a new Handler on each call. Every caller is onCreate or a refresh callback, so the
	 * Handler binds to the UI thread's looper. Message 0 means the fetch threw an exception;
	 * message 2 carries an HctResult, which may be null.
	 */
	private void initData(final PullToRefreshGridView gridView,
					final View loadView, final String typeId, final String searchName,
					boolean showLoadView) {

		final Handler handler = new Handler() {

			@Override
			public void dispatchMessage(Message msg) {

				switch (msg.what) {

				case 0:
					// After a failure on page 1 the list is emptied. On a later page the items
					// already loaded are kept.
					if (pageNum == 1) {
						data.clear();
						mAdapter.notifyDataSetChanged();
					} 
					gridView.onRefreshComplete();
					break;
				case 2:
					HctResult hctResult = (HctResult) msg.obj;
					if (hctResult != null) {
						if (hctResult.data != null) {
							@SuppressWarnings("unchecked")
							List<VideoTypeEntity> netData = (List<VideoTypeEntity>) hctResult.data;
							// Only the first VideoTypeEntity's entities are used. For example,
							// page 1 with 10 items gives 10 rows, page 2 with 10 more gives 20,
							// and a pull-down goes back to page 1's 10. A null or empty entity
							// list leaves data unchanged, even on page 1.
							if (netData != null && netData.size() > 0) {
								
								if (netData.get(0).entities != null && !netData.get(0).entities.isEmpty()) {
									if (pageNum > 1) {
										data.addAll(netData.get(0).entities);
									} else {
										data.clear();
										data.addAll(netData.get(0).entities);
									}
								}
							}
							mAdapter.notifyDataSetChanged();
						}
					}
					// This is called even when the result was null, so the pull-to-refresh header
					// always stops after a reply.
					gridView.onRefreshComplete();
					break;
				default:
					break;
				}

				// Whatever the message was, the loading view is hidden and the grid is shown.
				loadView.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);

				super.dispatchMessage(msg);
			}
		};

		if (showLoadView) {
			loadView.setVisibility(View.VISIBLE);
		}
		new Thread() {
			public void run() {

				HctController controller = new HctController(VideoDetailsActivity.this);
				HctResult hctResult;
				try {
					// typeId takes priority over searchName. If neither applies, a null result is
					// posted as message 2, which only ends the refresh.
					if (typeId != null) {
						hctResult = controller.getAllVideosByTypeId(typeId,
								pageNum);
					} else {
					
						if (searchName != null && searchName.trim().length() > 0) {
							hctResult = controller.searchVideoByCriteria(searchName, pageNum);
						} else {
							hctResult = null;
						}
					}
					handler.sendMessage(handler.obtainMessage(
							2, hctResult));
				} catch (Exception e) {
					// Any exception from the controller becomes message 0 instead of being sent as
					// a result.
					handler.sendEmptyMessage(0);
					e.printStackTrace();
				}

			};
		}.start();
	}

	private void initSkinLayout() {

		View parentLyt = findViewById(R.id.lyt_parent);
		// Uses the same stored skin id as the theme settings page.
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	private void initTitleButtonBar() {

		String typeName = getIntent().getStringExtra("typeName");
		TextView titleTv = (TextView) findViewById(R.id.tv_title);
		// The title is the typeName extra followed by a fixed suffix string.
		titleTv.setText(typeName + getString(R.string.type_videos_title_tag));

		/* 返回 */
		ImageButton backBtn = (ImageButton) findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

	}
}
