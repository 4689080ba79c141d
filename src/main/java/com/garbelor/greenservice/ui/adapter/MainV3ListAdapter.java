package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import ca.laplanete.mobile.pageddragdropgrid.OnPageChangedListener;
import ca.laplanete.mobile.pageddragdropgrid.PagedDragDropGrid;

import com.garbelor.greenservice.MainActivityV2;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.db.DBMessageManager;
import com.garbelor.greenservice.model.DataVersionCodeEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.widget.PullToRefreshListView;
import com.garbelor.greenservice.utils.DataVersionCodeUtil;
import com.garbelor.greenservice.utils.DownloadBookLstInitFinishUtil;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.LanguageSettingUtil;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.MainFreshStoreUtil;
import com.garbelor.greenservice.utils.PersonPointsStoreUtil;
import com.garbelor.greenservice.utils.ScreenUtil;
import com.garbelor.greenservice.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainV3ListAdapter extends BaseAdapter implements PullToRefreshListView.OnRefreshListener {
	private Activity mActivity;
	private PullToRefreshListView mListView;
	private MainActivityV2 mSelf;
	private PagedDragDropGrid dragDropGrid;
	private View mConvertView;
	private MenuPagedDragDropGridAdapter menuAdapter;

	public MainV3ListAdapter(Activity activity, PullToRefreshListView lv, MainActivityV2 self) {
		mActivity = activity;
		mListView = lv;
		mSelf = self;
		mListView.setAdapter(this);
		mListView.setOnRefreshListener(this);
	}

	@Override
	public int getCount() {
		return 1;
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = View.inflate(mActivity, R.layout.layout_main_v3, null);
		mConvertView = convertView;

		dealTopBannerParams(convertView);

		renderPersionNameTv(convertView);
		renderPersionPointsTv();

		initWindow(convertView, false, null);

		return convertView;

	}

	private void initTitleButtonBar(final View convertView) {
		if (menuAdapter == null) {
			dragDropGrid = (PagedDragDropGrid) convertView.findViewById(R.id.gridview);
			menuAdapter = new MenuPagedDragDropGridAdapter(mSelf, getDragDropGrid());
			dragDropGrid.setAdapter(menuAdapter);
			final RadioGroup radioGroup = (RadioGroup) convertView.findViewById(R.id.rg_page);
			if (menuAdapter.getPageSize() > 1) {
				Utils.showImgCount(radioGroup, menuAdapter.getPageSize(), mActivity);
			}
			dragDropGrid.setOnPageChangedListener(new OnPageChangedListener() {
				@Override
				public void onPageChanged(PagedDragDropGrid sender, int newPageNumber) {
					if (radioGroup.getChildCount() > 1) {
						try {
							((RadioButton) radioGroup.getChildAt(newPageNumber)).setChecked(true);
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}
			});
		}
	}

	private void initStartPwdButton(final Button btn) {
		int type = LanguageSettingUtil.get(mActivity);
		if (type == 1) {
			btn.setEnabled(false);
		} else if (type == -1) {
			Locale locale = mActivity.getResources().getConfiguration().locale;
			if (!locale.getLanguage().endsWith("zh")) {
				btn.setEnabled(false);
			}
		}
	}

	private void initWindow(final View convertView, final boolean bTopRefresh, DataVersionCodeEntity entity) {
		
		getAllSeries(convertView, bTopRefresh, entity);
		
		//更新按钮
		initTitleButtonBar(convertView);
		updateMsgCount(true, convertView);

	}

	/***
	 * 更新消息数量
	 * @param bDrawable 是否先从服务器获取最新消息
	 */
	public void updateMsgCount(boolean bDrawable) {
		updateMsgCount(bDrawable, mConvertView);
	}

	/***
	 * 更新消息数量
	 * @param bDrawable  是否先从服务器获取最新消息
	 * @param convertView
	 */
	private void updateMsgCount(final boolean bDrawable, View convertView) {
		String functionStr = LoginResultStoreUtil.get(mSelf).functions;
		if (functionStr != null && functionStr.contains("!10!")) {
		} else {
			return;
		}
		if (menuAdapter == null || menuAdapter.getMsgView() == null) {
			return;
		}
		final TextView newMsgCountTv = (TextView) menuAdapter.getMsgView().findViewById(R.id.tv_new_msg_count);
		final ImageView newMsgCountBgIv = (ImageView) menuAdapter.getMsgView().findViewById(R.id.iv_new_msg_count);
		HandlerThread hd = new HandlerThread("get_count") {
			@Override
			public void run() {
				try {
					if (bDrawable) {
						HctController hctCtrl = new HctController(mActivity);
						hctCtrl.getRecentMessages();
					}
					DBMessageManager dbMsg = new DBMessageManager(mActivity);
					final Integer count = dbMsg.getUnreadMessageCount();

					//更新UI
					mActivity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (count == null || count == 0) {
								newMsgCountTv.setVisibility(View.GONE);
								newMsgCountBgIv.setVisibility(View.GONE);
								menuAdapter.getMsgView().findViewById(R.id.lyt_msg).setVisibility(View.GONE);
							} else {
								newMsgCountTv.setText("" + String.valueOf(count));
								newMsgCountTv.setVisibility(View.VISIBLE);
								newMsgCountBgIv.setVisibility(View.VISIBLE);
								menuAdapter.getMsgView().findViewById(R.id.lyt_msg).setVisibility(View.VISIBLE);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
		hd.start();

	}

	/*取得登录姓名*/
	private void renderPersionNameTv(View convertView) {
		if (convertView == null) {
			return;
		}
		TextView persionNameTv = (TextView) convertView.findViewById(R.id.tv_persion_name);
		persionNameTv.setText(LoginResultStoreUtil.get(mActivity).personName);

		convertView.findViewById(R.id.lyt_display_points).setVisibility(View.GONE);
	}
	/*取得经销商积分*/
	public void renderPersionPointsTv() {
		if (mConvertView == null) {
			return;
		}
		TextView pointsTv = (TextView) mConvertView.findViewById(R.id.tv_person_points);
		TextView rankTv = (TextView) mConvertView.findViewById(R.id.tv_person_rank);
		TextView ratingTv = (TextView) mConvertView.findViewById(R.id.tv_person_rating);
		pointsTv.setText(PersonPointsStoreUtil.get(mActivity).points);
		rankTv.setText(PersonPointsStoreUtil.get(mActivity).rank);
		ratingTv.setText(PersonPointsStoreUtil.get(mActivity).rating);

		mConvertView.findViewById(R.id.lyt_display_points).setVisibility(View.GONE);
	}
	
	/*
	 * 下载所有系列信息
	 * */
	private void getAllSeries(final View convertView, final boolean bTopRefresh, final DataVersionCodeEntity entity) {
		final LinearLayout loadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_reload);
		final Button reloadBtn = (Button) convertView.findViewById(R.id.btn_default_reload);
		final TextView loadTv = (TextView) convertView.findViewById(R.id.tv_default_load);
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				HctResult result = new HctResult();
				switch (msg.what) {
					case 0:
						if (!bTopRefresh) {
							loadLyt.setVisibility(View.GONE);
							reloadLyt.setVisibility(View.VISIBLE);
							reloadBtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									getAllSeries(convertView, bTopRefresh, entity);
								}
							});
						}
						if (bTopRefresh) {
							mListView.onRefreshComplete();
						}
						break;
					case 2:
						if (!bTopRefresh) {
							loadLyt.setVisibility(View.GONE);
							reloadLyt.setVisibility(View.GONE);
						}

						getAllMachines(convertView, bTopRefresh, entity);
						break;
				}

			}
		};
		// bTopRefresh 是否为顶部更新检查
		if (!bTopRefresh) {
			// 不是的话就显示要求检查更新的内容
			loadLyt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			reloadLyt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			loadTv.setVisibility(View.GONE);
			loadLyt.setVisibility(View.VISIBLE);
			reloadLyt.setVisibility(View.GONE);
		}

		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					HctController hctCtrl = new HctController(mActivity);
					HctResult hctResult = new HctResult();
					hctResult = hctCtrl.getAllSeries(bTopRefresh);
					if (hctResult.status == 2) {
						message.what = hctResult.status;
						message.obj = hctResult;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
		
	}
	
	
	/*
	 * 下载所有机型信息
	 * */
	private void getAllMachines(final View convertView, final boolean bTopRefresh, final DataVersionCodeEntity entity) {
		final LinearLayout loadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_reload);
		final Button reloadBtn = (Button) convertView.findViewById(R.id.btn_default_reload);
		final TextView loadTv = (TextView) convertView.findViewById(R.id.tv_default_load);
		
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				HctResult result = new HctResult();
				switch (msg.what) {
					case 0:
						if (!bTopRefresh) {
							loadLyt.setVisibility(View.GONE);
							reloadLyt.setVisibility(View.VISIBLE);
							reloadBtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									getAllMachines(convertView, bTopRefresh, entity);
								}
							});
						}
						if (bTopRefresh) {
							mListView.onRefreshComplete();
						}
						break;
					case 2:
						if (!bTopRefresh) {
							loadLyt.setVisibility(View.GONE);
							reloadLyt.setVisibility(View.GONE);
						}

						getAllColumns(convertView, bTopRefresh, entity);
						break;
				}

			}
		};
		// bTopRefresh 是否为顶部更新检查
		if (!bTopRefresh) {
			// 不是的话就显示要求检查更新的内容
			loadLyt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			reloadLyt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			loadTv.setVisibility(View.GONE);
			loadLyt.setVisibility(View.VISIBLE);
			reloadLyt.setVisibility(View.GONE);
		}

		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					HctController hctCtrl = new HctController(mActivity);
					HctResult hctResult = new HctResult();
					hctResult = hctCtrl.getAllMachines(bTopRefresh);
					if (hctResult.status == 2) {
						message.what = hctResult.status;
						message.obj = hctResult;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
		
	}

	/*
 * 下载栏目信息
 * */
private void getAllColumns(final View convertView, final boolean bTopRefresh,
		final DataVersionCodeEntity entity) {

	final LinearLayout loadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_load);
	final LinearLayout reloadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_reload);
	final Button reloadBtn = (Button) convertView.findViewById(R.id.btn_default_reload);
	final TextView loadTv = (TextView) convertView.findViewById(R.id.tv_default_load);

	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HctResult result = new HctResult();
			switch (msg.what) {
				case 0:
					if (bTopRefresh) {
						mListView.onRefreshComplete();
						break;
					}
					if (!bTopRefresh) {
						loadLyt.setVisibility(View.GONE);
						reloadLyt.setVisibility(View.VISIBLE);
						reloadBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
									getAllColumns(convertView, bTopRefresh, entity);
							}
						});
					}
					break;
				case 2:
						if (bTopRefresh) {
							DataVersionCodeUtil.save(mActivity, entity.versionCode);
							mListView.onRefreshComplete();
							break;
						}
						if (!bTopRefresh) {
							loadLyt.setVisibility(View.GONE);
							reloadLyt.setVisibility(View.GONE);
						}

						boolean initFinished = DownloadBookLstInitFinishUtil.getInitFinished(mActivity);
						if (initFinished) {
							onRefresh();
							initTitleButtonBar(convertView);
						} else {
							getAllBooksWithAllChildSeriesAndDbSerieName(convertView, bTopRefresh, entity);
						}
					
					break;
			}

		}
	};
	// bTopRefresh 是否为顶部更新检查
	if (!bTopRefresh) {
		// 不是的话就显示要求检查更新的内容
		loadLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		reloadLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		loadTv.setVisibility(View.GONE);
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);
	}

	new Thread() {
		@Override
		public void run() {
			Message message = new Message();
			try {
				HctController hctCtrl = new HctController(mActivity);
				HctResult hctResult = new HctResult();
				hctResult = hctCtrl.getAllColumns(bTopRefresh);
				if (hctResult.status == 2) {
					message.what = hctResult.status;
					message.obj = hctResult;
				} else {
					message.what = 0;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			handler.sendMessage(message);
		}
	}.start();
}
	
	@Deprecated
	@SuppressWarnings("unused")
	private void getAllBooktypes(final View convertView, final boolean bTopRefresh) {
		final LinearLayout loadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_reload);
		final Button reloadBtn = (Button) convertView.findViewById(R.id.btn_default_reload);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				HctResult result = new HctResult();
				switch (msg.what) {
					case 0:
						loadLyt.setVisibility(View.GONE);
						reloadLyt.setVisibility(View.GONE);
						reloadBtn.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View arg0) {
								getAllBooktypes(convertView, bTopRefresh);
							}
						});
						break;
					case 2:
						loadLyt.setVisibility(View.GONE);
						reloadLyt.setVisibility(View.GONE);
						result = (HctResult) msg.obj;
						List entities = (List) result.data;
						break;
				}

			}
		};

		loadLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		reloadLyt.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		loadLyt.setVisibility(View.VISIBLE);
		reloadLyt.setVisibility(View.GONE);

		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					HctController hctCtrl = new HctController(mActivity);
					HctResult hctResult = new HctResult();
					hctResult = hctCtrl.getAllBooktypes(bTopRefresh);
					if (hctResult.status == 2) {
						message.what = hctResult.status;
						message.obj = hctResult;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * 更新所有的书籍
	 */
	private void getAllBooksWithAllChildSeriesAndDbSerieName(final View convertView, final boolean bTopRefresh,
			final DataVersionCodeEntity entity) {
		final LinearLayout loadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_load);
		final LinearLayout reloadLyt = (LinearLayout) convertView.findViewById(R.id.lyt_default_reload);
		final Button reloadBtn = (Button) convertView.findViewById(R.id.btn_default_reload);
		final TextView loadTv = (TextView) convertView.findViewById(R.id.tv_default_load);

		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				HctResult result = new HctResult();
				switch (msg.what) {
					case 0:
						if (bTopRefresh) {
							mListView.onRefreshComplete();
							return;
						}
						if (!bTopRefresh) {
							loadLyt.setVisibility(View.GONE);
							reloadLyt.setVisibility(View.VISIBLE);

							reloadBtn.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View arg0) {
									getAllBooksWithAllChildSeriesAndDbSerieName(convertView, bTopRefresh, entity);
								}
							});
						}
						break;
					case 2:
						if (!bTopRefresh) {
							loadLyt.setVisibility(View.GONE);
							reloadLyt.setVisibility(View.GONE);
						}
						initTitleButtonBar(convertView);
						break;
				}
				Intent intent = new Intent("com.hct.greeserver.sales.wifiauto_update").setPackage(mActivity.getPackageName());// 某个自定义Action
				mActivity.startService(intent);
			}
		};
		// bTopRefresh 是否为顶部更新检查
		if (!bTopRefresh) {
			// 不是的话就显示要求检查更新的内容
			loadLyt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			reloadLyt.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});
			loadTv.setVisibility(View.GONE);
			loadLyt.setVisibility(View.VISIBLE);
			reloadLyt.setVisibility(View.GONE);
		}

		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					HctController hctCtrl = new HctController(mActivity);
					HctResult hctResult = new HctResult();
					hctResult = hctCtrl.getAllBooksWithAllChildSeriesAndDbSerieName(bTopRefresh, "");
					if (hctResult.status == 2) {
						message.what = hctResult.status;
						message.obj = hctResult;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}

	private void dealTopBannerParams(View convertView) {
		// 640*300
		// 获取屏幕过尺寸属性
		ScreenUtil su = new ScreenUtil();
		int width = su.getScreenWidth(mActivity);
		int height = su.getScreenHeight(mActivity);
		// 图片求取按屏幕宽度调整高度代码
		int imgHeight = width * 300 / 640;// 640*300
		// 设置lyt_banner布局的高度
		LinearLayout topBannerIv = (LinearLayout) convertView.findViewById(R.id.lyt_banner);
		FrameLayout bottomLyt = (FrameLayout) convertView.findViewById(R.id.lyt_main_bottom);
		LayoutParams param = new LayoutParams(LayoutParams.MATCH_PARENT, imgHeight);
		topBannerIv.setLayoutParams(param);
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, height - imgHeight - Utils.dipToPx(25,mActivity));
		bottomLyt.setLayoutParams(lp);
		
		
	}

	private void getDataVersionCode() {
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				HctResult result = new HctResult();
				switch (msg.what) {
					case 0:
						mListView.onRefreshComplete();
						break;
					case 2:
						//比较上次刷新日期与当前日期
						String dateOldStr  = MainFreshStoreUtil.get(mActivity);
						SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd");
						String dateNewStr = sDateFormat.format(new Date());
						//判断相等,不相等,更新
						if (!dateOldStr.equals(dateNewStr)) {
							MainFreshStoreUtil.save(mActivity, dateNewStr);
						}
						result = (HctResult) msg.obj;
						DataVersionCodeEntity entity = (DataVersionCodeEntity) result.data;
						String oldCode = DataVersionCodeUtil.get(mActivity);
						if (!oldCode.equals(entity.versionCode)) {
							// 可以通过这种调用控制其上拉效果
							mListView.onRefreshShow();
							initWindow(mConvertView, true, entity);
						} else {
							mListView.onRefreshComplete();
							Intent intent = new Intent("com.hct.greeserver.sales.wifiauto_update").setPackage(mActivity.getPackageName());// 某个自定义Action
							mActivity.startService(intent);
						}
						break;
				}

			}
		};

		new Thread() {
			@Override
			public void run() {
				Message message = new Message();
				try {
					HctController hctCtrl = new HctController(mActivity);
					HctResult hctResult = new HctResult();
					hctResult = hctCtrl.getDataVersionCode();
					if (hctResult.status == 2) {
						message.what = hctResult.status;
						message.obj = hctResult;
					} else {
						message.what = 0;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				handler.sendMessage(message);
			}
		}.start();
	}

	@Override
	public void onRefresh() {
		View loadLyt = mActivity.findViewById(R.id.lyt_default_load);
		View reloadLyt = mActivity.findViewById(R.id.lyt_default_reload);
		if (loadLyt == null || reloadLyt == null
				|| loadLyt.getVisibility() == View.VISIBLE || reloadLyt.getVisibility() == View.VISIBLE) {
			mListView.onRefreshComplete();
			return;
		}
		getDataVersionCode();
	}

	public PagedDragDropGrid getDragDropGrid() {
		return dragDropGrid;
	}
}
