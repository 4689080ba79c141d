/*
 * Shows each series as a group of an ExpandableListView whose children are a summary row at child
 * position 0 followed by one row per book id, with each book row read fresh from the database
 * through DbController on every bind. A book row's visible controls are chosen from its
 * bookZipState string by switchButtons; button clicks write doWhatClick or bookZipState back to
 * the database and pass the book to Util to download or delete it. Background threads sum series
 * sizes and decide the "new" badge, then post results to Handlers created on the binding thread.
 * The constructor attaches the adapter and all listeners, so building one is enough to drive the
 * list.
 */
package com.garbelor.greenservice.ui.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.zalrorix.reader.network.Util;

import com.garbelor.greenservice.DownloadManagerActivityV2;
import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.model.BaseEntity;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.SerieListEntity.ChildSerieEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.handler.AllBooksWithDbAllSeriesListHandlerV3;
import com.garbelor.greenservice.ui.page.AbstractDataLoaderHandler;
import com.garbelor.greenservice.ui.page.AbstractPageableExpandableAdapter;
import com.garbelor.greenservice.utils.EntryCatalogUtil;
import com.garbelor.greenservice.utils.FileCacheUtil;
import com.garbelor.greenservice.utils.ThemeStoreUtil;
import com.garbelor.greenservice.utils.Utils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * Lists all series and their books in an ExpandableListView. <br>
 * {@link AbstractPageableExpandableAdapter}
 * 
 */
public class AllBooksWithDbAllSeriesListAdapterV5 extends
		AbstractPageableExpandableAdapter<BaseEntity> implements
		OnItemClickListener {

	// Vars
	private AllBooksWithDbAllSeriesListHandlerV3 mHandler;
	/**
	 * Group most recently expanded, or -1 before any expansion; the expand listener compares
	 * against it to collapse the previously open group and then stores the new one.
	 */
	private int mLastExpandPosition = -1;
	// Views
	private ExpandableListView mListView;
	/**
	 * Static, so every instance shares it and each constructor call replaces it; all dialogs,
	 * database access and casts to DownloadManagerActivityV2 go through it.
	 */
	private static Activity mActivity;

	/**
	 * The handler argument must be an AllBooksWithDbAllSeriesListHandlerV3 or the cast below
	 * throws ClassCastException; the activity must be a DownloadManagerActivityV2 and already
	 * contain btn_right, because initRefreshBtn looks it up immediately.
	 */
	public AllBooksWithDbAllSeriesListAdapterV5(ExpandableListView listView,
			Activity activity, View convertView, int loadingViewResourceId,
			int reloadViewResourceId,
			AbstractDataLoaderHandler<BaseEntity> handler) {
		super(listView, activity, loadingViewResourceId, reloadViewResourceId,
				handler);

		mListView = listView;
		mActivity = activity;
		mHandler = (AllBooksWithDbAllSeriesListHandlerV3) handler;

		mListView.setAdapter(this);
		mListView.setOnItemClickListener(this);
		// This class does not itself declare OnScrollListener, so the scroll listener comes from
		// AbstractPageableExpandableAdapter.
		mListView.setOnScrollListener(this);
		// The default group arrow is removed because initSwitchTv draws its own open or closed
		// icon in each group row.
		mListView.setGroupIndicator(null);

		initGroupExpand();
		initRefreshBtn();
	}

	/**
	 * Refreshes only the on-screen rows whose book has the given download URL. getChildAt is
	 * indexed from the first visible row, so the loop runs from 0 to last minus first inclusive:
	 * with rows 5 to 9 visible, visibleCount is 4 and children 0 to 4 are checked. Group headers
	 * and summary rows are skipped when they have no lyt_book or no BookEntity tag.
	 */
	public void updateBooksLayout(String downloadUrl) {
		int firstVisiblePosition = mListView.getFirstVisiblePosition();
		int lastVisiblePosition = mListView.getLastVisiblePosition();
		int visibleCount = lastVisiblePosition - firstVisiblePosition;
		for (int i = 0; i <= visibleCount; i++) {
			View visibleView = mListView.getChildAt(i);
			if (visibleView != null) {
				LinearLayout bookLyt = (LinearLayout) visibleView
						.findViewById(R.id.lyt_book);
				if (bookLyt != null) {
					// The tag is the BookEntity stored by getChildView when the row was last
					// bound.
					BookEntity tagBook = (BookEntity) bookLyt.getTag();
					if (tagBook != null) {
						if (tagBook.download_url.equals(downloadUrl)) {
							DbController dbController = new DbController(
									mActivity);
							// A fresh copy is read by bookName so the buttons and progress show
							// the current database state, not the state held in the tag.
							BookEntity inDbEntity = dbController
									.getBookEntityUseBookName(tagBook.bookName);
							switchButtons(bookLyt, inDbEntity);
							initProgressBar(bookLyt, inDbEntity);
						}
					}
				}
			}
		}
	}

	/**
	 * Intentionally empty; book row taps are handled by the click listener set on lyt_book in
	 * getChildView.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {

	}

	/**
	 * Keeps one group open at a time and scrolls the newly expanded group to the top. Example:
	 * with group 3 open, expanding group 1 collapses 3 and selects 1 at once; with group 2 open,
	 * expanding group 5 collapses 2 and selects 5 only a second later; expanding the same group
	 * again just reselects it.
	 */
	private void initGroupExpand() {
		mListView
				.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
					public void onGroupExpand(final int groupPosition) {

						if (mLastExpandPosition == -1) {
							mListView.setSelectedGroup(groupPosition);
						} else if (mLastExpandPosition >= 0
								&& groupPosition < mLastExpandPosition) {
							mListView.collapseGroup(mLastExpandPosition);
							mListView.setSelectedGroup(groupPosition);
						} else if (groupPosition == mLastExpandPosition) {
							mListView.setSelectedGroup(groupPosition);
						} else if (mLastExpandPosition >= 0
								&& groupPosition > mLastExpandPosition) {
							mListView.collapseGroup(mLastExpandPosition);
							// Created inside the listener on the UI thread, so handleMessage and
							// the setSelectedGroup call run on that thread even though the message
							// is sent from the worker thread below.
							final Handler handler = new Handler() {
								@Override
								public void handleMessage(Message msg) {
									mListView.setSelectedGroup(groupPosition);
								}
							};
							// select the group after a one second delay
							new Thread() {
								public void run() {
									try {
										Thread.sleep(1000);
									} catch (Exception e) {
										e.printStackTrace();
									}
									handler.sendEmptyMessage(0);
								};
							}.start();
						}
						// Stored for every branch, including the first expansion, so the next
						// expansion knows which group to collapse.
						mLastExpandPosition = groupPosition;
					}
				});
	}

	/**
	 * The refresh is ignored while the activity's connection reports any download in progress or
	 * while the lyt_default_list_load layout is visible, which keeps a reload from starting over a
	 * running one.
	 */
	private void initRefreshBtn() {
		Button refreshBtn = (Button) mActivity.findViewById(R.id.btn_right);
		refreshBtn.setBackgroundResource(R.drawable.update_all_books);
		refreshBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View view) {
				View loadLyt = mActivity
						.findViewById(R.id.lyt_default_list_load);
				if (!((DownloadManagerActivityV2) mActivity).getConnection()
						.hasDownloadingUrl()) {
					if (loadLyt.getVisibility() != View.VISIBLE) {
						((DownloadManagerActivityV2) mActivity)
								.refreshDataLst();
					}
				}
			}
		});
	}

	/**
	 * Changes the given entity in memory and then persists it, so callers can pass the same object
	 * straight to switchButtons and the row matches the database.
	 */
	private void updateBookZipState(BookEntity bookEntity, String state) {
		DbController dbController = new DbController(mActivity);
		bookEntity.bookZipState = state;
		dbController.updateBookZipState(bookEntity);
	}

	/**
	 * Decides which state a cancelled book falls back to, based on the last click recorded in the
	 * database: a cancelled update returns to "book.zip.state.analisis.done", so the update and
	 * delete buttons reappear, while any other cancel becomes "book.zip.state.already.cancel",
	 * which shows the download button again.
	 */
	private void cancelWhenServiceUnConnection(View bookLyt,
			BookEntity book, DbController dbController) {
		BookEntity inDbEntity = dbController
				.getBookEntityUseBookName(book.bookName);
		if (!inDbEntity.doWhatClick
				.equals("click.update.btn")) {
			updateBookZipState(inDbEntity,
					"book.zip.state.already.cancel");
			switchButtons(bookLyt, inDbEntity);
		} else if (inDbEntity.doWhatClick
				.equals("click.update.btn")) {
			updateBookZipState(inDbEntity,
					"book.zip.state.analisis.done");
			switchButtons(bookLyt, inDbEntity);
		}
	}

	/**
	 * A childSeriesCount of -1 is displayed as 0; the string resource must hold one integer format
	 * specifier, or String.format throws.
	 */
	private void initSeriesNameTitle(ViewGroupCache viewCache,
			ChildSerieEntity entity) {
		viewCache.getNameTv().setText(entity.seriesName);
		String sCount = mActivity.getString(R.string.child_series_count_hint);
		sCount = String.format(
				sCount,
				entity.childSeriesCount == -1 ? 0 : entity.childSeriesCount);
		viewCache.getChildSeriesCountTv().setText(sCount);
	}

	/**
	 * An empty seriesName hides the series header; otherwise it is shown with the theme's item
	 * background from ThemeStoreUtil.
	 */
	private void inSkinLayout(ViewGroupCache viewCache, ChildSerieEntity entity) {
		if (!entity.seriesName.equals("")) {
			int skinId = ThemeStoreUtil.getItemLayoutSkinId(mActivity);
			viewCache.getSerieLyt().setBackgroundResource(skinId);
			viewCache.getSerieLyt().setVisibility(View.VISIBLE);
		} else if (entity.seriesName.equals("")) {
			viewCache.getSerieLyt().setVisibility(View.GONE);
		}
		// Registering a listener makes the header clickable, so taps on it are consumed by the
		// header and do not reach the group row underneath.
		viewCache.getSerieLyt().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
			}
		});
	}

	/**
	 * The size text is set only when bookFileLongSize is non-empty; a non-numeric value makes
	 * Long.valueOf throw NumberFormatException.
	 */
	private void initDisplayName(View bookLyt, BookEntity entity) {
		TextView nameTv = (TextView) bookLyt.findViewById(R.id.tv_name);
		nameTv.setText(entity.displayName);
		TextView sizeTv = (TextView) bookLyt.findViewById(R.id.tv_size);
		if (!entity.bookFileLongSize.equals("")) {
			long lBookFileLongSize = Long.valueOf(entity.bookFileLongSize);
			sizeTv.setText(FileCacheUtil.FormetFileSize(lBookFileLongSize));
		}
	}

	/**
	 * Binds the series summary row. Download goes straight to downLoad on Wi-Fi; on any other
	 * network a confirm dialog is shown first, and only its positive button downloads. Update
	 * requeues only books whose bCanUpdate is "true". The total size is then computed in the
	 * background.
	 */
	private void initTotalBookLayout(View totalBookLyt,
			final ChildSerieEntity cEntity) {
		final DbController dbController = new DbController(mActivity);
		Button downloadBtn = (Button) totalBookLyt
				.findViewById(R.id.btn_download);
		Button updateBtn = (Button) totalBookLyt.findViewById(R.id.btn_update);
		downloadBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (Utils.isWifiNetworkConnected(mActivity)) {
					downLoad(cEntity);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							mActivity);
					builder.setTitle(
							mActivity.getString(R.string.dialog_default_title_hint))
							.setMessage(
									mActivity
											.getString(R.string.dialog_network_3g_wran))
							.setPositiveButton(
									mActivity
											.getString(R.string.dialog_confirm_hint),
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											downLoad(cEntity);
										}

									})
							.setNegativeButton(
									mActivity
											.getString(R.string.dialog_cancel_hint),
									null).create().show();
				}
			}
		});

		updateBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View arg0) {
				// Each book is reread from the database on click, so the check uses the state at
				// the moment of the tap rather than at bind time.
				for (int i = 0; i < cEntity.childSeriesBookIdList.size(); i++) {
					String bookId = cEntity.childSeriesBookIdList.get(i);
					BookEntity entity = dbController.getBookEntity(bookId);
					if (entity.bCanUpdate.equals("true")) {
						MobclickAgent.onEvent(mActivity,
								"Account_update_download");
						// Marking the click as an update is what later lets cancel and analysis
						// handling return the book to "book.zip.state.analisis.done" instead of a
						// cancelled state.
						entity.doWhatClick = "click.update.btn";
						dbController.updateBookOnWhatClick(entity);
						Util.doDownloadBook(mActivity, entity);
					}
				}
			}
		});
		updateTotalBookSize(totalBookLyt, cEntity, dbController);
	}

	/**
	 * Queues every book of the series that needs work and skips the rest. Books in state "",
	 * "book.zip.state.download.fail", "book.zip.state.already.cancel" or
	 * "book.zip.state.already.delete" start a fresh download; books in
	 * "book.zip.state.analisis.done" with bCanUpdate "true" start an update. Example: states "",
	 * "book.zip.state.download.ing" and an updatable "book.zip.state.analisis.done" queue the
	 * first and third book only.
	 */
	private void downLoad(ChildSerieEntity cEntity) {
		DbController dbController = new DbController(mActivity);

		for (int i = 0; i < cEntity.childSeriesBookIdList.size(); i++) {
			String bookId = cEntity.childSeriesBookIdList.get(i);
			BookEntity entity = dbController.getBookEntity(bookId);
			if (entity.bookZipState.equals("")
					|| entity.bookZipState
							.equals("book.zip.state.download.fail")
					|| entity.bookZipState
							.equals("book.zip.state.already.cancel")
					|| entity.bookZipState
							.equals("book.zip.state.already.delete")) {
				MobclickAgent.onEvent(mActivity,
						"Account_download");

				// Clearing the marker makes a later cancel of this download fall back to the
				// cancelled state rather than the analysed one.
				entity.doWhatClick = "";
				dbController.updateBookOnWhatClick(entity);
				Util.doDownload(mActivity, entity);
			} else if (entity.bookZipState
					.equals("book.zip.state.analisis.done")
					&& entity.bCanUpdate.equals("true")) {
				MobclickAgent.onEvent(mActivity,
						"Account_update_download");

				entity.doWhatClick = "click.update.btn";
				dbController.updateBookOnWhatClick(entity);
				Util.doDownload(mActivity, entity);
			}
		}
	}

	/**
	 * Hides the size text and shows a spinner, sums bookFileLongSize of every book on a worker
	 * thread, then posts the total to a Handler that restores the text. Empty sizes are skipped:
	 * "1000", "" and "2500" give 3500. Any exception, such as a non-numeric size, stops the loop,
	 * but the partial sum is still posted.
	 */
	private void updateTotalBookSize(View totalBookLyt,
			final ChildSerieEntity cEntity, final DbController dbController) {
		// sum all sizes in background and update ui
		final TextView sizeTv = (TextView) totalBookLyt
				.findViewById(R.id.tv_size);
		final ProgressBar sizePb = (ProgressBar) totalBookLyt
				.findViewById(R.id.pb_size);
		sizeTv.setVisibility(View.INVISIBLE);
		sizePb.setVisibility(View.VISIBLE);
		// Created on the calling thread, the UI thread when reached from getChildView, so
		// handleMessage updates the views there.
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				long lBookFileLongSize = (Long) msg.obj;
				sizeTv.setText(FileCacheUtil
						.FormetFileSize(lBookFileLongSize));
				sizeTv.setVisibility(View.VISIBLE);
				sizePb.setVisibility(View.GONE);
			}

		};
		new Thread() {
			public void run() {
				long lBookFileLongSize = 0;
				try {
					for (int i = 0; i < cEntity.childSeriesBookIdList.size(); i++) {
						String bookId = cEntity.childSeriesBookIdList.get(i);
						BookEntity inDbEntity = dbController
								.getBookEntity(bookId);
						if (!inDbEntity.bookFileLongSize.equals("")) {
							lBookFileLongSize += Long
									.valueOf(inDbEntity.bookFileLongSize);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				Message message = new Message();
				message.obj = lBookFileLongSize;
				handler.sendMessage(message);
			};
		}.start();

	}

	/**
	 * The book count is shown only when the series has a book id list; the resource must take one
	 * integer format argument.
	 */
	private void initChildSerieLayout(View convertView,
			ChildSerieEntity entity, int position) {
		TextView nameTv = (TextView) convertView
				.findViewById(R.id.tv_child_series_name);
		nameTv.setText(entity.childSeriesName);
		if (entity.childSeriesBookIdList != null) {
			TextView countTv = (TextView) convertView
					.findViewById(R.id.tv_child_series_books_count);
			String sCount = mActivity
					.getString(R.string.child_series_books_count_hint);
			sCount = String.format(sCount, entity.childSeriesBookIdList.size());
			countTv.setText(sCount);
		}
		renderIsOff(convertView, entity, position);
	}

	/**
	 * Shows iv_new when at least one book of the series has state "book.zip.state.analisis.done"
	 * with bCanUpdate "true". The worker thread sends 1 and returns at the first such book; after
	 * a full loop with no match, or after an exception, it sends 0, which hides the badge.
	 */
	private void initIsNewVisible(final View convertView,
			final ChildSerieEntity entity) {
		final ImageView newIv = (ImageView) convertView
				.findViewById(R.id.iv_new);
		if (entity.childSeriesBookIdList == null) {
			newIv.setVisibility(View.GONE);
		} else {
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case 0:
						newIv.setVisibility(View.GONE);
						break;
					case 1:
						newIv.setVisibility(View.VISIBLE);
						break;
					}
				}

			};
			new Thread() {
				public void run() {
					try {
						if (entity.childSeriesBookIdList != null) {
							for (String bookId : entity.childSeriesBookIdList) {
								DbController dbController = new DbController(
										mActivity);
								BookEntity inDbEntity = dbController
										.getBookEntity(bookId);
								if (inDbEntity.bookZipState
										.equals("book.zip.state.analisis.done")
										&& inDbEntity.bCanUpdate
												.equals("true")) {
									handler.sendEmptyMessage(1);
									return;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(0);
				};
			}.start();
		}
	}

	/**
	 * Hides lyt_child_serie_header exactly when childSeriesCount is -1 and shows it for any other
	 * value.
	 */
	private void renderIsOff(View convertView, ChildSerieEntity entity,
			int position) {
		FrameLayout childSerieHeaderLyt = (FrameLayout) convertView
				.findViewById(R.id.lyt_child_serie_header);
		if (entity.childSeriesCount == -1) {
			childSerieHeaderLyt.setVisibility(View.GONE);
		} else if (entity.childSeriesCount != -1) {
			childSerieHeaderLyt.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Binds all five buttons of a book row on every bind, replacing listeners left on a recycled
	 * view. Each listener captures this row's layout and the BookEntity read at bind time, and
	 * changes to that object are written back through DbController.
	 */
	private void initButtons(final View bookLyt, final BookEntity entity) {
		final DbController dbController = new DbController(mActivity);
		Button downloadBtn = (Button) bookLyt.findViewById(R.id.btn_download);
		downloadBtn.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				MobclickAgent.onEvent(mActivity,
						"Account_download");
				// doWhatClick is cleared and saved before the download starts so cancel handling
				// treats it as a plain download.
				entity.doWhatClick = "";
				dbController.updateBookOnWhatClick(entity);
				Util.doDownloadBook(mActivity, entity);
			}
		});

		Button cancelBtn = (Button) bookLyt.findViewById(R.id.btn_cancel);
		cancelBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(mActivity,
						"Account_cancel_download");
				// The database state and buttons are updated before the connection is told to
				// cancel the URL, so the row changes at once.
				cancelWhenServiceUnConnection(bookLyt, entity, dbController);
				((DownloadManagerActivityV2) mActivity).getConnection()
						.cancelDownloadingUrl(entity.download_url);
			}
		});

		Button updateBtn = (Button) bookLyt.findViewById(R.id.btn_update);
		updateBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(mActivity,
						"Account_update_download");
				entity.doWhatClick = "click.update.btn";
				dbController.updateBookOnWhatClick(entity);
				Util.doDownloadBook(mActivity, entity);
			}
		});

		Button deleteBtn = (Button) bookLyt.findViewById(R.id.btn_delete);
		deleteBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				MobclickAgent.onEvent(mActivity,
						"Account_delete_download");
				// The deleted state is saved before Util.tryToDeleteBook runs, then switchButtons
				// shows the download button again.
				entity.bookZipState = "book.zip.state.already.delete";
				DbController dbController = new DbController(mActivity);
				dbController.updateBookZipState(entity);
				Util.tryToDeleteBook(entity, mActivity);
				switchButtons(bookLyt, entity);
			}
		});

		Button analysisBtn = (Button) bookLyt.findViewById(R.id.btn_analysis);
		analysisBtn.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Acts only when the activity's connection reports that this URL is not being
				// downloaded; during a download a tap does nothing. The book then goes to
				// "book.zip.state.analisis.done" if its last click was an update, otherwise to
				// "book.zip.state.already.cancel".
				if (!((DownloadManagerActivityV2) mActivity).getConnection()
						.isBeingDownloaded(entity.download_url)
						&& !entity.doWhatClick
								.equals("click.update.btn")) {
					updateBookZipState(entity,
							"book.zip.state.already.cancel");
					switchButtons(bookLyt, entity);
				} else if (!((DownloadManagerActivityV2) mActivity)
						.getConnection().isBeingDownloaded(entity.download_url)
						&& entity.doWhatClick
								.equals("click.update.btn")) {
					updateBookZipState(entity,
							"book.zip.state.analisis.done");
					switchButtons(bookLyt, entity);
				}
			}
		});
	}

	/**
	 * Maps bookZipState to visible controls: "", download.fail, already.cancel and already.delete
	 * show only the download button; download.ing shows the progress bar, cancel and downloaded
	 * size; download.waiting shows cancel and the waiting text; download.done shows the done text;
	 * analisis.ing shows done text and the analysis button. Any other state changes no visibility.
	 */
	private void switchButtons(View bookLyt, BookEntity entity) {
		ProgressBar oneBookPb = (ProgressBar) bookLyt
				.findViewById(R.id.pb_download);
		Button downloadBtn = (Button) bookLyt.findViewById(R.id.btn_download);
		Button cancelBtn = (Button) bookLyt.findViewById(R.id.btn_cancel);
		TextView doneTv = (TextView) bookLyt.findViewById(R.id.tv_download_done);
		Button analysisBtn = (Button) bookLyt.findViewById(R.id.btn_analysis);
		Button updateBtn = (Button) bookLyt.findViewById(R.id.btn_update);
		Button deleteBtn = (Button) bookLyt.findViewById(R.id.btn_delete);
		TextView hasUpdateZipTv = (TextView) bookLyt
				.findViewById(R.id.tv_has_update_zip);
		TextView downloadedSizeTv = (TextView) bookLyt
				.findViewById(R.id.tv_downloaded_size);
		TextView sizeHeaderTv = (TextView) bookLyt
				.findViewById(R.id.tv_size_header);
		TextView waitingTv = (TextView) bookLyt
				.findViewById(R.id.tv_download_waiting);
		if (entity.bookZipState.equals("")
				|| entity.bookZipState
						.equals("book.zip.state.download.fail")) {
			oneBookPb.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.GONE);
			doneTv.setVisibility(View.GONE);
			analysisBtn.setVisibility(View.GONE);
			updateBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			hasUpdateZipTv.setVisibility(View.GONE);
			downloadedSizeTv.setVisibility(View.GONE);
			sizeHeaderTv.setVisibility(View.GONE);
			waitingTv.setVisibility(View.GONE);
		} else if (entity.bookZipState
				.equals("book.zip.state.download.ing")) {
			oneBookPb.setVisibility(View.VISIBLE);
			downloadBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.VISIBLE);
			doneTv.setVisibility(View.GONE);
			analysisBtn.setVisibility(View.GONE);
			updateBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			hasUpdateZipTv.setVisibility(View.GONE);
			downloadedSizeTv.setVisibility(View.VISIBLE);
			sizeHeaderTv.setVisibility(View.VISIBLE);
			waitingTv.setVisibility(View.GONE);
		} else if (entity.bookZipState
				.equals("book.zip.state.already.cancel")) {
			oneBookPb.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.GONE);
			doneTv.setVisibility(View.GONE);
			analysisBtn.setVisibility(View.GONE);
			updateBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			hasUpdateZipTv.setVisibility(View.GONE);
			downloadedSizeTv.setVisibility(View.GONE);
			sizeHeaderTv.setVisibility(View.GONE);
			waitingTv.setVisibility(View.GONE);
		} else if (entity.bookZipState
				.equals("book.zip.state.download.done")) {
			oneBookPb.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
			doneTv.setVisibility(View.VISIBLE);
			analysisBtn.setVisibility(View.GONE);
			updateBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			hasUpdateZipTv.setVisibility(View.GONE);
			downloadedSizeTv.setVisibility(View.GONE);
			sizeHeaderTv.setVisibility(View.GONE);
			waitingTv.setVisibility(View.GONE);
		} else if (entity.bookZipState
				.equals("book.zip.state.analisis.ing")) {
			oneBookPb.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
			doneTv.setVisibility(View.VISIBLE);
			analysisBtn.setVisibility(View.VISIBLE);
			updateBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			hasUpdateZipTv.setVisibility(View.GONE);
			downloadedSizeTv.setVisibility(View.GONE);
			sizeHeaderTv.setVisibility(View.GONE);
			waitingTv.setVisibility(View.GONE);
		} else if (entity.bookZipState
				.equals("book.zip.state.analisis.done")) {
			oneBookPb.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
			analysisBtn.setVisibility(View.GONE);
			downloadedSizeTv.setVisibility(View.GONE);
			sizeHeaderTv.setVisibility(View.GONE);
			waitingTv.setVisibility(View.GONE);
			if (entity.bCanUpdate.equals("true")) {
				doneTv.setVisibility(View.GONE);
				deleteBtn.setVisibility(View.VISIBLE);
				updateBtn.setVisibility(View.VISIBLE);
				hasUpdateZipTv.setVisibility(View.VISIBLE);
				// For updatable books this also overwrites tv_size, set earlier by
				// initDisplayName, with the current file size.
				renderUpdateZipSize(entity, bookLyt);
			} else if (entity.bCanUpdate.equals("")) {
				doneTv.setVisibility(View.VISIBLE);
				deleteBtn.setVisibility(View.VISIBLE);
				updateBtn.setVisibility(View.GONE);
				hasUpdateZipTv.setVisibility(View.GONE);
			}
		} else if (entity.bookZipState
				.equals("book.zip.state.already.delete")) {
			oneBookPb.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.VISIBLE);
			cancelBtn.setVisibility(View.GONE);
			doneTv.setVisibility(View.GONE);
			analysisBtn.setVisibility(View.GONE);
			updateBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			hasUpdateZipTv.setVisibility(View.GONE);
			downloadedSizeTv.setVisibility(View.GONE);
			sizeHeaderTv.setVisibility(View.GONE);
			waitingTv.setVisibility(View.GONE);
		} else if (entity.bookZipState
				.equals("book.zip.state.download.waiting")) {
			oneBookPb.setVisibility(View.GONE);
			downloadBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.VISIBLE);
			doneTv.setVisibility(View.GONE);
			analysisBtn.setVisibility(View.GONE);
			updateBtn.setVisibility(View.GONE);
			deleteBtn.setVisibility(View.GONE);
			hasUpdateZipTv.setVisibility(View.GONE);
			downloadedSizeTv.setVisibility(View.GONE);
			sizeHeaderTv.setVisibility(View.GONE);
			waitingTv.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Fills the update-available text with the size from bookFileLongSize when that is non-empty,
	 * and sets tv_size from currentBookFileLongSize. A parse failure of the current size is
	 * ignored, so tv_size keeps the value written by initDisplayName.
	 */
	private void renderUpdateZipSize(BookEntity entity, View bookLyt) {
		TextView hasUpdateZipTv = (TextView) bookLyt
				.findViewById(R.id.tv_has_update_zip);
		String sUpdateZipSize = mActivity.getString(R.string.has_update_zip_hint);
		if (!entity.bookFileLongSize.equals("")) {
			long lBookFileLongSize = Long.valueOf(entity.bookFileLongSize);
			sUpdateZipSize = String.format(sUpdateZipSize,
					FileCacheUtil.FormetFileSize(lBookFileLongSize));
			hasUpdateZipTv.setText(sUpdateZipSize);
		}

		TextView sizeTv = (TextView) bookLyt.findViewById(R.id.tv_size);
		try {
			long lCurrentBookFileLongSize = Long
					.valueOf(entity.currentBookFileLongSize);
			sizeTv.setText(FileCacheUtil
					.FormetFileSize(lCurrentBookFileLongSize));
		} catch (Exception e) {
		}
	}

	/**
	 * Only progress values other than 0, 99 and 100 change the bar and the downloaded size text;
	 * for those three values the row keeps whatever it already showed.
	 */
	private void initProgressBar(View bookLyt, BookEntity entity) {
		if (entity.progress != 99 && entity.progress != 100) {
			ProgressBar oneBookPb = (ProgressBar) bookLyt
					.findViewById(R.id.pb_download);
			TextView downloadedSizeTv = (TextView) bookLyt
					.findViewById(R.id.tv_downloaded_size);
			if (entity.progress < 100 && entity.progress != 0) {
				// show progress
				oneBookPb.setProgress(entity.progress);
				renderDownloadedSize(entity, downloadedSizeTv);
			} else if (entity.progress == 100) {
				// when download finish
				oneBookPb.setProgress(entity.progress);
			}
		}
	}

	/**
	 * bookFileSize is split into a one-character unit and a numeric part, and the downloaded
	 * amount is the numeric part times progress over 100 with two decimals. Example: "12.5M" at
	 * progress 40 gives 12.5 * 40 / 100 = "5.00M". An empty bookFileSize makes substring throw,
	 * and the decimal separator follows the default locale.
	 */
	private void renderDownloadedSize(BookEntity entity, TextView downloadedSizeTv) {
		String sUnit = entity.bookFileSize.substring(
				entity.bookFileSize.length() - 1, entity.bookFileSize.length());
		String sAllSize = entity.bookFileSize.substring(0,
				entity.bookFileSize.length() - 1);
		String sDownloadedSize = "%1$.2f" + sUnit;
		sDownloadedSize = String.format(sDownloadedSize, Float.valueOf(sAllSize)
				* entity.progress / 100);
		downloadedSizeTv.setText(sDownloadedSize);
	}

	/**
	 * The base class's top refresh hook has no effect for this list.
	 */
	@Override
	public void refreshTop(ArrayList<BaseEntity> values) {
		// do nothing
	}

	/**
	 * One more than the number of book ids, because position 0 is the summary row: a series with 3
	 * books has 4 children.
	 */
	public int getChildrenCount(int groupPosition) {
		return ((ChildSerieEntity) getGroup(groupPosition)).childSeriesBookIdList.size() + 1;
	}

	/**
	 * The book ids are shifted by one for the summary row, so childPosition 2 returns index 1;
	 * childPosition 0 must not reach here, as get(-1) would throw.
	 */
	public Object getChild(int groupPosition, int childPosition) {
		return ((ChildSerieEntity) getGroup(groupPosition)).childSeriesBookIdList
				.get(childPosition - 1);
	}

	/**
	 * Ids are positions within a group, so the same id repeats across groups.
	 */
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	public boolean hasStableIds() {
		return true;
	}

	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Type 0 is the summary row and type 1 a book row; declaring two types means recycled views
	 * come back with the matching layout, which is what makes the tag casts in getChildView hold.
	 */
	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return childPosition == 0 ? 0 : 1;
	}

	@Override
	public int getChildTypeCount() {
		return 2;
	}

	/**
	 * Inflates the group layout once and caches a ViewGroupCache in its tag; every bind then
	 * reapplies skin, titles, counts, the new badge and the open or closed icon from the current
	 * entity.
	 */
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		final ChildSerieEntity entity = (ChildSerieEntity) getGroup(groupPosition);
		ViewGroupCache viewCache;
		if (null == convertView) {
			convertView = View.inflate(mActivity,
					R.layout.item_download_level_1_child_serie_lst, null);
			viewCache = new ViewGroupCache(convertView);
			convertView.setTag(viewCache);
		} else {
			viewCache = (ViewGroupCache) convertView.getTag();
		}

		inSkinLayout(viewCache, entity);

		initSeriesNameTitle(viewCache, entity);

		initChildSerieLayout(viewCache.getRootLyt(), entity, groupPosition);

		// Starts a new database thread on every bind of the group row.
		initIsNewVisible(convertView, entity);

		initSwitchTv(isExpanded, viewCache);

		return convertView;
	}

	private void initSwitchTv(boolean isExpanded, ViewGroupCache viewCache) {
		if (!isExpanded) {
			viewCache.getSwitchTv().setBackgroundResource(R.drawable.ic_off);
		} else if (isExpanded) {
			viewCache.getSwitchTv().setBackgroundResource(R.drawable.ic_on);
		}
	}

	/**
	 * Inflates the summary or book layout by child type and reuses the cached ViewChildCache from
	 * the tag; the binding switch below relies on the same type value.
	 */
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		int type = getChildType(groupPosition, childPosition);
		ViewChildCache viewCache;
		if (null == convertView) {
			switch (type) {
			case 0:
				convertView = View.inflate(mActivity,
						R.layout.item_download_total_book_lst, null);
				viewCache = new ViewChildCache(convertView);
				convertView.setTag(viewCache);
				break;
			case 1:
			default:
				convertView = View.inflate(mActivity,
						R.layout.item_download_book_lst, null);
				viewCache = new ViewChildCache(convertView);
				convertView.setTag(viewCache);
				break;
			}
		} else {
			viewCache = (ViewChildCache) convertView.getTag();
		}

		switch (type) {
		case 0:
			ChildSerieEntity childSerieEntity = (ChildSerieEntity) getGroup(groupPosition);
			// Rebinds the summary buttons and starts another background size sum on every bind.
			initTotalBookLayout(viewCache.getRootLyt(), childSerieEntity);
			break;

		default:
			// Read from the database on each bind; the entity is stored on lyt_book so
			// updateBooksLayout can match it by download URL.
			final BookEntity entity = getDbBookEntity(groupPosition, childPosition);
			viewCache.getBookLyt().setTag(entity);
			viewCache.getBookLyt().setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					EntryCatalogUtil catalogUtil = new EntryCatalogUtil();
					// When the catalog activity is not started, the whole list is rebound so every
					// row rereads its state from the database.
					if (!catalogUtil.startEntryCatalogActivity(mActivity,
							entity, false)) {
						notifyDataSetChanged();
					}
				}
			});
			// Order matters: initDisplayName sets tv_size first so switchButtons can overwrite it
			// for updatable books, and initButtons then captures the same entity.
			initDisplayName(viewCache.getRootLyt(), entity);
			switchButtons(viewCache.getRootLyt(), entity);
			initProgressBar(viewCache.getRootLyt(), entity);
			initButtons(viewCache.getRootLyt(), entity);
			break;
		}

		return convertView;
	}

	/**
	 * Resolves the book id for a child position through getChild, so childPosition must be at
	 * least 1, and loads the row with a new DbController.
	 */
	private BookEntity getDbBookEntity(int groupPosition, int childPosition) {
		String bookId = (String) getChild(groupPosition, childPosition);

		DbController dbController = new DbController(mActivity);
		BookEntity entity = dbController.getBookEntity(bookId);

		return entity;
	}

	/**
	 * Holds a group row's root view and looks up each child view on first access, then reuses it
	 * so recycled rows skip repeated findViewById calls.
	 */
	class ViewGroupCache {
		private View baseView;
		private View rootLyt;
		private ImageView switchIv;
		private LinearLayout firstLyt;
		private TextView nameTv;
		private TextView childSeriesCountTv;
		private TextView childSeriesNameTv;
		private ImageView newIv;
		private TextView childSeriesBooksCountTv;

		public ViewGroupCache(View view) {
			baseView = view;
		}

		/**
		 * The cast requires lyt_root to be a LinearLayout in the group layout.
		 */
		public View getRootLyt() {
			if (rootLyt == null) {
				rootLyt = (LinearLayout) baseView.findViewById(R.id.lyt_root);
			}
			return rootLyt;
		}

		public LinearLayout getSerieLyt() {
			if (firstLyt == null) {
				firstLyt = (LinearLayout) baseView.findViewById(R.id.lyt_series);
			}
			return firstLyt;
		}

		public TextView getNameTv() {
			if (nameTv == null) {
				nameTv = (TextView) baseView.findViewById(R.id.tv_name);
			}
			return nameTv;
		}

		public TextView getChildSeriesCountTv() {
			if (childSeriesCountTv == null) {
				childSeriesCountTv = (TextView) baseView
						.findViewById(R.id.tv_child_series_count);
			}
			return childSeriesCountTv;
		}

		public TextView getChildSeriesNameTv() {
			if (childSeriesNameTv == null) {
				childSeriesNameTv = (TextView) baseView
						.findViewById(R.id.tv_child_series_name);
			}
			return childSeriesNameTv;
		}

		public ImageView getNewIv() {
			if (newIv == null) {
				newIv = (ImageView) baseView.findViewById(R.id.iv_new);
			}
			return newIv;
		}

		public TextView getChildSeriesBooksCountTv() {
			if (childSeriesBooksCountTv == null) {
				childSeriesBooksCountTv = (TextView) baseView
						.findViewById(R.id.tv_child_series_books_count);
			}
			return childSeriesBooksCountTv;
		}

		public ImageView getSwitchTv() {
			if (switchIv == null) {
				switchIv = (ImageView) baseView.findViewById(R.id.iv_switch);
			}
			return switchIv;
		}
	}

	/**
	 * Shared by both child layouts: summary rows use only getRootLyt, while book rows also use
	 * getBookLyt, which requires lyt_book to be a LinearLayout.
	 */
	class ViewChildCache {
		private View baseView;
		private LinearLayout rootLyt;
		private LinearLayout bookLyt;

		public ViewChildCache(View view) {
			baseView = view;
		}

		public View getRootLyt() {
			if (rootLyt == null) {
				rootLyt = (LinearLayout) baseView.findViewById(R.id.lyt_root);
			}
			return rootLyt;
		}

		public View getBookLyt() {
			if (bookLyt == null) {
				bookLyt = (LinearLayout) baseView.findViewById(R.id.lyt_book);
			}
			return bookLyt;
		}
	}

}
