/*
 * Shows a paged list of feedback entries, each with series name, date, title, content and up to
 * six thumbnails, and lets the user expand an entry to see its message thread. Rows are built in
 * getView through a ViewCache holder. The row to draw open is tracked in showPosition, and its
 * thread is rebuilt by initMsgList, which appends a footer with reply, praise and stamp controls.
 * Replying and scoring each run a network call on a new thread and post the outcome back to a
 * Handler created on the UI thread, which re-enables the pressed control and shows the result.
 * Images are fetched through AsyncImageLoader and open full size when tapped.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.FeedbackActivity;
import com.garbelor.greenservice.ShowMegaImageActivity;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.FeedBackListEntity;
import com.garbelor.greenservice.model.FeedBackListEntity.FeedBackEntity;
import com.garbelor.greenservice.model.FeedBackMessageEntity;
import com.garbelor.greenservice.model.ResultEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.handler.FeedBackListHandler;
import com.garbelor.greenservice.ui.page.AbstractDataLoaderHandler;
import com.garbelor.greenservice.ui.page.AbstractPageableAdapter;
import com.garbelor.greenservice.utils.AsyncImageLoader;
import com.garbelor.greenservice.utils.AsyncImageLoader.ImageCallback;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.Md5Util;

public class FeedBackListAdapter extends AbstractPageableAdapter<BaseEntity> implements
		AdapterView.OnItemClickListener {
	private ListView mListView;
	private Activity mActivity;
	private FeedBackListHandler mHandler;
	private View mConvertView;
	/**
	 * Index of the row whose message thread getView draws open; -1 means none. It is set when a
	 * row is expanded, and getView compares every bound position against it.
	 */
	private int showPosition = -1;

	/**
	 * dataLoaderHandler must be a FeedBackListHandler or the cast below throws ClassCastException.
	 * The adapter attaches itself to the list as adapter, item-click listener and scroll listener,
	 * so callers need not wire those up.
	 */
	public FeedBackListAdapter(ListView listView, Activity activity,
			View convertView, int progressBarId, int reloadId,
			AbstractDataLoaderHandler<BaseEntity> dataLoaderHandler) {
		super(listView, activity, progressBarId, reloadId, dataLoaderHandler);
		mListView = listView;
		mActivity = activity;
		mConvertView = convertView;
		mHandler = (FeedBackListHandler) dataLoaderHandler;
		mListView.setAdapter(this);
		mListView.setOnItemClickListener(this);
		mListView.setOnScrollListener(this);
		mListView.setDivider(mActivity.getResources().getDrawable(
				R.drawable.ic_driver));
	}


	/**
	 * Item clicks do nothing; all interaction goes through listeners attached inside each row.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	/**
	 * Per-row holder stored as the row's tag. Each getter looks its view up once on first use and
	 * then returns the cached reference, so recycled rows skip repeated findViewById calls.
	 */
	class ViewCache {
		private View baseView;
		private TextView seriesName;
		private TextView submitDate;
		private TextView title;
		private TextView content;

		private View msgView;

		private LinearLayout subListView;
		private View hideOrShowImgs;
		private ImageView imgState;

		private LinearLayout picParent;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public View getMsgView() {
			if (msgView == null) {
				msgView = baseView.findViewById(R.id.layout_message);
			}
			return msgView;
		}

		public View getHideOrShowImgs() {
			if (hideOrShowImgs == null) {
				hideOrShowImgs = baseView.findViewById(R.id.hide_show_layout);

			}
			return hideOrShowImgs;
		}

		public ImageView getImgState() {
			if (imgState == null) {
				imgState = (ImageView) baseView.findViewById(R.id.img_hide_show);

			}
			return imgState;
		}

		public LinearLayout getSubListView() {
			if (subListView == null) {
				subListView = (LinearLayout) baseView.findViewById(R.id.msg_list);
			}
			return subListView;
		}

		public TextView getSubmitDateTv() {
			if (submitDate == null) {
				submitDate = (TextView) baseView.findViewById(R.id.tv_submit_date);
			}
			return submitDate;
		}

		public TextView getTitleTv() {
			if (title == null) {
				title = (TextView) baseView.findViewById(R.id.tv_title);
			}
			return title;
		}

		public TextView getContentTv() {
			if (content == null) {
				content = (TextView) baseView.findViewById(R.id.tv_content);
			}
			return content;
		}

		public TextView getSeriesNameTv() {

			if (seriesName == null) {
				seriesName = (TextView) baseView.findViewById(R.id.tv_series_name);
			}
			return seriesName;
		}

		public LinearLayout getPicParentTv() {
			if (picParent == null) {
				picParent = (LinearLayout) baseView.findViewById(R.id.lyt_pic_parent);
			}
			return picParent;
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Items are cast to FeedBackEntity, so every element in the paged list must be one.
		final FeedBackEntity entity = (FeedBackEntity) getItem(position);
		ViewCache viewCache = null;
		// A fresh row is inflated and given a new holder; a recycled row reuses the holder kept in
		// its tag.
		if (convertView == null) {
			convertView = View.inflate(mActivity, R.layout.item_feed_back_lst, null);
			viewCache = new ViewCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewCache) convertView.getTag();
		}
		
		viewCache.getSeriesNameTv().setText(entity.seriesName);
		viewCache.getSubmitDateTv().setText(entity.submitDate);
		viewCache.getContentTv().setText(mActivity.getString(R.string.feedback_adapter_content_tag)+entity.content);
		viewCache.getTitleTv().setText(mActivity.getString(R.string.feedback_adapter_theme_tag)+entity.title);

		// The expand toggle appears only when the entry has at least one message; an entry with an
		// empty msgs list shows no toggle.
		if (entity.msgs.size() > 0) {
			viewCache.getHideOrShowImgs().setVisibility(View.VISIBLE);
		} else {
			viewCache.getHideOrShowImgs().setVisibility(View.GONE);
		}
		
		//画图片
		renderPicLayout(viewCache, entity);
		
		// Recycled rows keep whatever state they last had, so each bind resets the thread area:
		// only the row at showPosition is rebuilt and drawn open, and every other row is collapsed
		// with the closed arrow.
		if (showPosition == position) {
			initMsgList(viewCache, entity, position);
			viewCache.getMsgView().setVisibility(View.VISIBLE);
			viewCache.getImgState().setImageResource(R.drawable.msg_state_show);
		} else {
			viewCache.getMsgView().setVisibility(View.GONE);
			viewCache.getImgState().setImageResource(R.drawable.msg_state_hide);
		}

		//显示隐藏
		viewCache.getHideOrShowImgs().setOnClickListener(new ShowOrHideListener(viewCache, position, entity));
	
		return convertView;
	}

	/**
	 * Toggle for one row's message thread, chosen by the current visibility of its message area.
	 * Opening records the row in showPosition and rebuilds the thread, so getView keeps it open
	 * after scrolling; closing only hides the area and swaps the arrow. getView creates a new
	 * listener on each bind, which ties it to that bind's position and entity.
	 */
	class ShowOrHideListener implements OnClickListener{

		private ViewCache viewCache;
		private int position;
		private FeedBackEntity entity;

		public ShowOrHideListener (ViewCache viewCache , int position ,FeedBackEntity entity){
			this.viewCache = viewCache;
			this.position = position;
			this.entity = entity;
		}
		
		@Override
		public void onClick(View v) {
			if (viewCache.getMsgView().getVisibility() == View.VISIBLE) {//消息条

				viewCache.getMsgView().setVisibility(View.GONE);

				viewCache.getImgState().setImageResource(R.drawable.msg_state_hide);
			} else {
				showPosition = position;

				initMsgList(viewCache, entity, position);

				viewCache.getMsgView().setVisibility(View.VISIBLE);
				viewCache.getImgState().setImageResource(R.drawable.msg_state_show);
			}
		}
	
	}
	/**
	 * 填充消息列表
	 */
	private void initMsgList(ViewCache cache, FeedBackEntity entity, int position) {
		// Clearing first keeps repeated rebuilds from stacking duplicate message views when the
		// same row is opened again or recycled. An empty msgs list leaves the container empty with
		// no footer.
		if (!entity.msgs.isEmpty()) {
			cache.getSubListView().removeAllViews();
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
			
			for (FeedBackMessageEntity messageEntity : entity.msgs) {
				View convertView = View.inflate(mActivity, R.layout.item_feed_back_message, null);
				TextView name = (TextView) convertView.findViewById(R.id.tv_answer_name);
				TextView content = (TextView) convertView.findViewById(R.id.tv_answer_content);
				
				LinearLayout picLayout = (LinearLayout) convertView.findViewById(R.id.lyt_pic_parent);
				
				// A messageType of "0" marks a system reply, shown in blue; any other value,
				// including null, is shown as the user's own reply in orange.
				if ("0".equals(messageEntity.messageType)) {// 系统回复
					name.setText(mActivity.getString(R.string.feedback_message_system_reply));
					name.setTextColor(Color.BLUE);
				} else {								// 自己回复
					name.setText(mActivity.getString(R.string.feedback_message_self_reply));
					name.setTextColor(Color.rgb(255, 115, 21));
				}
				content.setText(messageEntity.messageContent);
				// The picture is drawn only when the path is non-null and not blank after
				// trimming.
				if (messageEntity.messagePicPath != null && !"".equals(messageEntity.messagePicPath.trim())) {//表示有地址
					//-----------------------请求自己的图片---------------------
					renderPicLayout(picLayout , messageEntity);
				} 
				cache.getSubListView().addView(convertView, params);
			}
			// The footer with reply and scoring controls always follows the last message.
			View footvView = initFooterView(entity, position);
			cache.getSubListView().addView(footvView, params);
			cache.getSubListView().setVisibility(View.VISIBLE);
		} else {
			cache.getSubListView().removeAllViews();
		}
	}

	/**
	 * Puts a single image frame as the first child of the message's picture container when that
	 * container is still empty, makes it visible and loads the message's picture path into it.
	 */
	private void renderPicLayout(LinearLayout picLayout, FeedBackMessageEntity entity) {
		FrameLayout choiceLyt = (FrameLayout)mActivity.getLayoutInflater().inflate(R.layout.layout_pic,null);
		choiceLyt.setId(1);

		if (picLayout.getChildCount() == 0) {
			picLayout.addView(choiceLyt,0);
		} 
		choiceLyt.setVisibility(View.VISIBLE);
		renderPicIv(entity.messagePicPath , choiceLyt);
	}
	
	/**
	 * 尾部按钮部分
	 */
	private View initFooterView(final FeedBackListEntity.FeedBackEntity entity, final int position) {
		// Builds the reply and score footer for one entry; the reply input area starts hidden and
		// is opened by the reply icon.
		View footView = mActivity.getLayoutInflater().inflate(R.layout.feed_back_message_footer, null);
		
		final View editView = footView.findViewById(R.id.layout_reply);
		editView.setVisibility(View.GONE);
		
		final EditText edtMsg = (EditText) footView.findViewById(R.id.edt_message);
		final TextView tvReply = (TextView) footView.findViewById(R.id.text_reply);
		final ImageView imgPraise = (ImageView) footView.findViewById(R.id.img_praise);
		final ImageView imgStamp = (ImageView) footView.findViewById(R.id.img_stamp);
		ImageView imgReply = (ImageView) footView.findViewById(R.id.img_reply);

		// A score of "0" means already praised and "1" means already stamped; the matching icon
		// gets its pressed background.
		if ("0".equals(entity.score)) {
			imgPraise.setBackgroundResource(R.drawable.feedback_praise_pressed);
		}
		if ("1".equals(entity.score)) {
			imgStamp.setBackgroundResource(R.drawable.feedback_stamp_pressed);
		}
		
		imgReply.setOnClickListener(new RelayOnclickListener(editView,edtMsg));
		imgPraise.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Scoring is allowed only while score is exactly the empty string; null or any set
				// value counts as already scored and only shows a toast.
				if ("".equals(entity.score)) {
					feedbackScore(entity, "0", imgPraise, position);
				} else {
					Toast.makeText(mActivity, mActivity.getString(R.string.feedback_have_score), Toast.LENGTH_SHORT).show();
				}
			}
		});
		imgStamp.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if ("".equals(entity.score)) {
					feedbackScore(entity, "1", imgStamp, position);
				} else {
					Toast.makeText(mActivity, mActivity.getString(R.string.feedback_have_score), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		tvReply.setOnClickListener(new OnClickListener() {//回复

			@Override
			public void onClick(View v) {
				final String msg = edtMsg.getText().toString();
				// Blank or whitespace-only text is not sent.
				if (msg.trim().equals("")) {
					Toast.makeText(mActivity, mActivity.getString(R.string.feedback_message_hint), Toast.LENGTH_SHORT).show();
				} else {

					// The send control is disabled until the handler runs, and the handler
					// re-enables it first for every outcome, so one reply cannot be sent twice
					// while a request is pending.
					tvReply.setClickable(false);
					// Created here on the UI thread, so handleMessage runs there and may touch
					// views.
					final Handler handler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							tvReply.setClickable(true);
							HctResult hctResult = new HctResult();
							switch (msg.what) {
							case 0:
								Toast.makeText(mActivity, mActivity.getString(R.string.net_error_hint), Toast.LENGTH_SHORT).show();;
								break;
							case 2:
								hctResult = (HctResult) msg.obj;
								ResultEntity feedbackMessageResultEntity = (ResultEntity) hctResult.data;
								// Status "0" is success: the keyboard is hidden and the host's
								// initWindow is called, so the host must be a FeedbackActivity or
								// the cast throws. Any other status shows the server's msg text.
								if (feedbackMessageResultEntity.statusCode.equals("0")) {
									try {
										KeyboardUtil.hideSoftKeyboard(mActivity);
									} catch (Exception e) {
									}
									FeedbackActivity activity = (FeedbackActivity)mActivity;
									if(activity!=null){
										activity.initWindow();
									}
									break;

								}
								if (!feedbackMessageResultEntity.statusCode.equals("0")) {
									Toast.makeText(mActivity, feedbackMessageResultEntity.msg,
											Toast.LENGTH_SHORT).show();
								}
								break;

							default:
								break;
							}
						}
					};
					// 新开线程发送请求
					new Thread() {
						public void run() {
							// what defaults to 0, so if the call throws, the handler still
							// receives 0 and shows the network error toast.
							Message message = new Message();
							try {
								HctController cInterface = new HctController(
										mActivity);
								HctResult hctResult = cInterface
										.addFeedbackMessage(
												LoginResultStoreUtil.get(
														mActivity).personId,
												entity.id, msg);
								// Only transport status 2 carries a result; any other status is
								// reported as 0, the network error case.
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
			}
		});
		return footView;
	}
	/**
	 * Submits a score ("0" praise, "1" stamp) for one entry on a worker thread and applies it on
	 * success. btn stays disabled until the reply arrives.
	 */
	private void feedbackScore(final FeedBackEntity backEntity, final String score, final ImageView btn, final int position) {
		btn.setClickable(false);
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				btn.setClickable(true);
				HctResult hctResult = new HctResult();
				switch (msg.what) {
				case 0:
					Toast.makeText(mActivity, mActivity.getString(R.string.net_error_hint), Toast.LENGTH_SHORT).show();;
					break;
				case 2:
					hctResult = (HctResult) msg.obj;
					ResultEntity resultEntity = (ResultEntity) hctResult.data;
					// On success the score is stored on the entity, the pressed icon is chosen by
					// the button's id, and the entity is written back at position before
					// notifyDataSetChanged redraws rows. Later taps on this entry then take the
					// already-scored branch.
					if (resultEntity.statusCode.equals("0")) {
						Toast.makeText(mActivity, mActivity.getString(R.string.feedback_score_success), Toast.LENGTH_SHORT).show();
						backEntity.score = score;	
						if (btn.getId() == R.id.img_praise) {
							btn.setBackgroundResource(R.drawable.feedback_praise_pressed);
						} else if (btn.getId() == R.id.img_stamp) {
							btn.setBackgroundResource(R.drawable.feedback_stamp_pressed);
						}
						getmList().set(position, backEntity);
						notifyDataSetChanged();
						break;
						
					}
					if (!resultEntity.statusCode.equals("0")) {
						Toast.makeText(mActivity, resultEntity.msg,
								Toast.LENGTH_SHORT).show();
					}
					break;
					
				default:
					break;
				}
			}
		};
		
		new Thread() {
			public void run() {
				// Same reporting scheme as replies: status 2 forwards the result, and any other
				// status or an exception arrives as what 0.
				Message message = new Message();
				try {
					HctController cInterface = new HctController(
							mActivity);
					HctResult hctResult = cInterface
							.submitScore(backEntity.id, score);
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
	 * Shows or hides the reply input. Opening asks the window to show the soft keyboard and
	 * focuses the text field; closing hides the keyboard. Exceptions from either keyboard call are
	 * swallowed, so the toggle still changes visibility.
	 */
	private class RelayOnclickListener implements OnClickListener {
		private View editView;
		private EditText edtMsg;

		public RelayOnclickListener(View editView, EditText edtMsg) {
			this.editView = editView;
			this.edtMsg = edtMsg;

		}

		@Override
		public void onClick(View v) {
			if (editView.getVisibility() == View.VISIBLE) {
				editView.setVisibility(View.GONE);
				try {
					KeyboardUtil.hideSoftKeyboard(mActivity);
				} catch (Exception e) {
				}
			} else {
				editView.setVisibility(View.VISIBLE);
				try {
					mActivity.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				} catch (Exception e) {
				}
				edtMsg.requestFocus();

			}
		}

	}

	/**
	 * Six image frames with ids 0 to 5 are created once per row view and reused across binds. Each
	 * bind first hides the unused frames and then fills the used ones.
	 */
	private void renderPicLayout(ViewCache viewCache, FeedBackListEntity.FeedBackEntity entity) {
		if (viewCache.getPicParentTv().getChildCount() == 0) {
			for (int i = 0; i < 6; i++) {// 画六个Frame布局
				final FrameLayout choiceLyt = (FrameLayout) mActivity.getLayoutInflater().inflate(R.layout.layout_pic, null);
				choiceLyt.setId(i);
				viewCache.getPicParentTv().addView(choiceLyt, i);
			}
		}

		// Hides frames from index 5 down to index picNames.size(); with two pictures iFreeSize is
		// 4 and frames 5, 4, 3 and 2 are hidden, leaving 0 and 1.
		int iFreeSize = 6 - entity.picNames.size();// 还剩下多少个空的图片放置空间
		if (iFreeSize > 0) {
			for (int i = 5; i > entity.picNames.size() - 1; i--) {
				FrameLayout choiceLyt = (FrameLayout) viewCache.getPicParentTv().findViewById(i);
				choiceLyt.setVisibility(View.GONE);
			}
		}

		String sPicName = null;

		for (int i = 0; i < entity.picNames.size(); i++) {
			// A blank name leaves its frame as the previous bind left it; a non-blank name gets a
			// URL and makes the frame with the same index visible.
			if (!"".equals(entity.picNames.get(i).trim())) {
				sPicName = buildPicUrl(entity, i);
				final FrameLayout choiceLyt = (FrameLayout) viewCache.getPicParentTv().findViewById(i);
				choiceLyt.setVisibility(View.VISIBLE);
				renderPicIv(sPicName, choiceLyt);
			}
		}
	}

	/**
	 * Appends the entry id and the raw picture name as query parameters to a fixed server
	 * endpoint; the name is not URL-encoded.
	 */
	private String buildPicUrl( FeedBackEntity entity , int i) {
		return "http://aftersales.example:7008/portal/feedback-mobile!getFeedbackPicByName.do?id=" + entity.id
				 + "&picName=" + entity.picNames.get(i);

	}

	/**
	 * The ImageView is tagged with the MD5 of the URL, and the loader callback updates only a view
	 * in this frame whose tag equals the imageUrl it is given, changing nothing when none matches.
	 * A drawable returned at once is shown directly; otherwise the default picture fills in until
	 * the callback, which also falls back to the default when loading yields null.
	 */
	private void renderPicIv( final String sPicName, final FrameLayout choiceLyt) {
		final ImageView choiceIv = (ImageView) choiceLyt.findViewById(R.id.iv_choice);
		choiceIv.setTag(Md5Util.md5(sPicName));
		Drawable offCacheDrawable;
		AsyncImageLoader imageLoader = new AsyncImageLoader();
		offCacheDrawable = imageLoader.loadDrawable(sPicName, mActivity, true, new ImageCallback() {
			public void imageLoaded(Drawable imageDrawable, String imageUrl) {
				ImageView imageViewByTag = (ImageView) choiceLyt.findViewWithTag(imageUrl);
				if (imageViewByTag != null) {
					if (imageDrawable != null) {
						imageViewByTag.setImageDrawable(imageDrawable);
					} else {
						imageViewByTag.setImageResource(R.drawable.ic_default_pic);
					}
				}
			}
		});
		if (offCacheDrawable != null) {
			choiceIv.setImageDrawable(offCacheDrawable);
		} else {
			choiceIv.setImageResource(R.drawable.ic_default_pic);
		}

		// 查看大图
		choiceIv.setOnClickListener(new OnClickListener() {
			// Tapping opens ShowMegaImageActivity with the image URL under the extra "image";
			// FLAG_ACTIVITY_CLEAR_TOP reuses an instance already on the back stack by clearing the
			// activities above it.
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra( "image", sPicName);
				intent.setClass(mActivity, ShowMegaImageActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
			}
		});
	}

}
