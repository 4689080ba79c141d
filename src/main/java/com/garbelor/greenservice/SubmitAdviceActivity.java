/*
 * Lets a signed-in user write feedback and submits it for either a chapter or a book, depending on
 * which intent extra is present. On submit, the code reads the stored person id, rejects empty
 * text, disables the button, shows a progress bar, and calls HctController on a background thread.
 * The result is then posted to a Handler created on the UI thread. A result entity with status
 * code "0" shows a success toast, returns RESULT_OK with the original intent, and closes the
 * screen. Any other code shows the server's message, while a non-2 status or a thrown exception
 * shows a network error. Tapping the root layout hides the keyboard.
 */
package com.garbelor.greenservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.ResultEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.KeyboardUtil;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;

public class SubmitAdviceActivity extends ParentActivity {

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		// The layout is set first because every init method below looks up views from it.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_advice);
		this.initSkinLayout();
		this.initClickEdgehideKeyboard();
		this.initTitleButtonBar();
		this.initWindow();
		this.initSubmitBtn();
	}

	/**
	 * @Title: initClickEdgehideKeyboard
	 * @Description: 点击边缘区域，隐藏键盘
	 * @param
	 * @return void
	 * @throws
	 */
	private void initClickEdgehideKeyboard() {
		LinearLayout root_lyt = (LinearLayout) this.findViewById(R.id.lyt_root);
		// Taps that land on the root layout's own background, outside the input, dismiss the soft
		// keyboard.
		root_lyt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				KeyboardUtil keyboard = new KeyboardUtil();
				keyboard.hideSoftKeyboard(v);
			}
		});

	}

	private void initSubmitBtn() {
		// Both ids are read once at setup and captured by the click listener; at most one of them
		// is expected to drive the submission.
		final String entryTitleId = this.getIntent().getStringExtra(
				"entry_titleId");
		final String bookId = this.getIntent().getStringExtra("BookEntity.id");
		final EditText content_edit = (EditText) this
				.findViewById(R.id.content_edit);

		final Button submitBtn = (Button) this.findViewById(R.id.sub_btn);
		submitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1.如果Edit为空，提示
				String personId = LoginResultStoreUtil.get(
						SubmitAdviceActivity.this).personId;
				// Trimming means whitespace-only input counts as empty: "   " becomes "" and
				// triggers the hint toast.
				String content = content_edit.getText().toString().trim();

				if (content.equals("")) {
					Toast.makeText(SubmitAdviceActivity.this,
							R.string.submit_feed_content_input_not_null_hint,
							Toast.LENGTH_SHORT).show();
				} else {
					// A non-blank chapter id takes precedence over the book id; if both are null
					// or blank, the click does nothing.
					if (entryTitleId != null && entryTitleId.trim().length() > 0) {
						SubmitAdviceActivity.this.subChapterText(submitBtn,
								personId, entryTitleId, content);
					} else if (bookId != null && bookId.trim().length() > 0) {
						SubmitAdviceActivity.this.subBookText(submitBtn,
								personId, bookId, content);
					}
				}
			}
		});
	}

	/**
	 * @Title: initWindow
	 * @Description: 界面初始化
	 * @param
	 * @return void
	 * @throws
	 */
	private void initWindow() {

	}

	/**
	 * @Title: initSkinLayout
	 * @Description: 初始化皮肤
	 * @param
	 * @return void
	 * @throws
	 */
	private void initSkinLayout() {
		// 1.皮肤
		View parentLyt = this.findViewById(R.id.lyt_parent);
		parentLyt.setBackgroundResource(ThemeStoreUtil.getSkinId(this));
	}

	/**
	 * @Title: initTitleButtonBar
	 * @Description: 顶部导航栏
	 * @param
	 * @return void
	 * @throws
	 */
	private void initTitleButtonBar() {
		// 1.标题栏
		// 1.1标题
		TextView titleTv = (TextView) this.findViewById(R.id.tv_title);
		titleTv.setText(this.getString(R.string.submit_chapter_advice));
		// 1.2返回
		ImageButton backBtn = (ImageButton) this.findViewById(R.id.btn_back);
		backBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SubmitAdviceActivity.this.finish();
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
	}

	private void subChapterText(final Button sub_btn, final String personId,
			final String entryTitleId, final String content) {
		final ProgressBar loadPb = (ProgressBar) this
				.findViewById(R.id.pb_loading);
		// The button stays unclickable until the handler runs, so a second submission cannot start
		// while one is in flight.
		sub_btn.setClickable(false);
		loadPb.setVisibility(View.VISIBLE);
		// The no-argument Handler binds to the thread that creates it, here the UI thread, so
		// handleMessage can safely update views after the worker sends its message.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				// The button and progress bar are restored before the switch, so every outcome,
				// including the default case, re-enables the form.
				sub_btn.setClickable(true);
				loadPb.setVisibility(View.GONE);
				HctResult result = new HctResult();
				switch (msg.what) {
				case 2:
					result = (HctResult) msg.obj;
					// For what 2, the HctResult's data is a ResultEntity; its status code "0"
					// means the server accepted the feedback.
					ResultEntity resultFeedCheck = (ResultEntity) result.data;
					if (resultFeedCheck.statusCode.equals("0")) {
						Toast.makeText(SubmitAdviceActivity.this,
								R.string.add_feed_sucess_hint,
								Toast.LENGTH_SHORT).show();
						// The caller receives back the same intent that started this screen, with
						// RESULT_OK.
						SubmitAdviceActivity.this.setResult(RESULT_OK,
								SubmitAdviceActivity.this.getIntent());
						SubmitAdviceActivity.this.finish();
					} else {
						if (!resultFeedCheck.statusCode.equals("0")) {
							Toast.makeText(SubmitAdviceActivity.this,
									resultFeedCheck.msg, Toast.LENGTH_SHORT)
									.show();
						}
					}
					break;
				case 0:
					Toast.makeText(SubmitAdviceActivity.this,
							SubmitAdviceActivity.this
									.getString(R.string.net_error_hint),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		new Thread() {
			public void run() {
				// A new Message has what 0, so if submitAdvice throws, the message is still sent
				// with what 0 and the network-error toast is shown.
				Message message = new Message();
				try {
					HctController controller = new HctController(
							SubmitAdviceActivity.this);
					HctResult result = controller.submitAdvice(personId,
							entryTitleId, content);
					// Only status 2 forwards the result object; any other status becomes 0, the
					// network-error case.
					if (result.status == 2) {
						message.what = result.status;
						message.obj = result;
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
	 * Mirrors subChapterText step for step, but submits against a book id; the handler treats
	 * outcomes the same way.
	 */
	private void subBookText(final Button sub_btn, final String personId,
			final String bookId, final String content) {
		final ProgressBar loadPb = (ProgressBar) this
				.findViewById(R.id.pb_loading);
		sub_btn.setClickable(false);
		loadPb.setVisibility(View.VISIBLE);
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				sub_btn.setClickable(true);
				loadPb.setVisibility(View.GONE);
				HctResult result = new HctResult();
				switch (msg.what) {
				case 2:
					result = (HctResult) msg.obj;
					ResultEntity resultFeedCheck = (ResultEntity) result.data;
					if (resultFeedCheck.statusCode.equals("0")) {
						Toast.makeText(SubmitAdviceActivity.this,
								R.string.add_feed_sucess_hint,
								Toast.LENGTH_SHORT).show();
						SubmitAdviceActivity.this.setResult(RESULT_OK,
								SubmitAdviceActivity.this.getIntent());
						SubmitAdviceActivity.this.finish();
					} else {
						if (!resultFeedCheck.statusCode.equals("0")) {
							Toast.makeText(SubmitAdviceActivity.this,
									resultFeedCheck.msg, Toast.LENGTH_SHORT)
									.show();
						}
					}
					break;
				case 0:
					Toast.makeText(SubmitAdviceActivity.this,
							SubmitAdviceActivity.this
									.getString(R.string.net_error_hint),
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		new Thread() {
			public void run() {
				Message message = new Message();
				try {
					HctController controller = new HctController(
							SubmitAdviceActivity.this);
					// The book variant of the call; its status is mapped to a message exactly as
					// in the chapter path.
					HctResult result = controller.submitBookAdvice(personId,
							bookId, content);
					if (result.status == 2) {
						message.what = result.status;
						message.obj = result;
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
