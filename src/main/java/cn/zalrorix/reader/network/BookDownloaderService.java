/*
 * Runs book downloads as a started Android service. Each start intent carries a BookEntity and a
 * URL; up to three downloads run at once on background threads and the rest wait in a FIFO queue.
 * Each download streams to a file and reports progress through a notification and a broadcast. For
 * .zip files an analysis step follows, and only then is the book marked finished in the database.
 * Worker threads post to Handlers created on the service's thread, so database writes,
 * notifications and broadcasts happen there; a start counter stops the service when it drops to
 * zero, and bound clients can query or cancel downloads through the binder.
 */
package cn.zalrorix.reader.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.zalrorix.zlibrary.core.network.ZLNetworkException;
import cn.zalrorix.zlibrary.core.network.ZLNetworkManager;
import cn.zalrorix.zlibrary.core.network.ZLNetworkRequest;

import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BookListEntity;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.BookZipTxtEntity;
import com.garbelor.greenservice.model.ResultEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.service.HctApplication;
import com.garbelor.greenservice.utils.EntryCatalogUtil;
import com.garbelor.greenservice.utils.HctResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class BookDownloaderService extends Service {

	public static final String SHOW_NOTIFICATIONS_KEY = "org.geometerplus.android.fbreader.network.ShowNotifications";
	public static final String TITLE_KEY = "org.geometerplus.android.fbreader.network.Title";
	public static final String BOOK_FORMAT_KEY = "org.geometerplus.android.fbreader.network.BookFormat";

	/**
	 * Bit flags read from the SHOW_NOTIFICATIONS_KEY extra; ALL sets both bits, so both toasts may
	 * appear.
	 */
	public interface Notifications {
		public static final int ALL = 3;
		public static final int ALREADY_DOWNLOADING = 2;
		public static final int DOWNLOADING_STARTED = 1;
	}

	// 	同时正在下载的 状态
	private Set<BookListEntity.BookEntity> mDownloadingUrls = Collections.synchronizedSet(new HashSet<BookListEntity.BookEntity>());
	// 	等待下载的 状态
	private List<BookListEntity.BookEntity> mWaitingUrls = Collections.synchronizedList(new ArrayList<BookListEntity.BookEntity>());
	// 	下载 通知
	private Set<Integer> myOngoingNotifications = new HashSet<Integer>();

	/**
	 * Each running download chain holds one count, and early exits in onStart give theirs back at
	 * once. The counter is changed only from onStart and from Handler callbacks.
	 */
	private  volatile int myServiceCounter;
	private void doStart() {
		++myServiceCounter;
	}

	private void doStop() {
		if (--myServiceCounter == 0) {
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new BookDownloaderInterface.Stub() {
			public boolean isBeingDownloaded(String url) {
				// True if the URL is running or queued.
				return contains(url);
			}

			@Override
			public boolean hasDownloadingUrl() throws RemoteException {
				return mDownloadingUrls.size() > 0;
			}

			@Override
			public boolean cancelDownloadingUrl(String downloadingUrl) throws RemoteException {
				synchronized (mDownloadingUrls) {
					for (final BookEntity bookEntity: mDownloadingUrls) {
						// A running download is only flagged here; its read loop sees the flag
						// through isCancel and posts the cancel handler, which then releases the
						// slot.
						if (bookEntity.download_url.equals(downloadingUrl)) {
							bookEntity.bookZipState = "book.zip.state.already.cancel";
							return true;
						}
					}
				}
				// A queued entry has no thread yet, so removing it is enough. Returns false when
				// the URL is found in neither collection.
				synchronized (mWaitingUrls) {
					for (Iterator<BookEntity> iterator = mWaitingUrls.iterator(); iterator.hasNext();) {
						if (iterator.next().download_url.equals(downloadingUrl)) {
							iterator.remove();
							return true;
						}
					}
				}
				return false;
			}
		};
	}

	@Override
	public void onDestroy() {
		final NotificationManager manager =
			(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Every notification still marked as ongoing is cancelled, and books tied to it are given
		// a final state before the service goes away.
		for (final int id : myOngoingNotifications) {
			manager.cancel(id);
			clearDownloadingURLs(manager, id);
		}
		myOngoingNotifications.clear();
		super.onDestroy();
	}

	
	// 	取消通知
	private void clearDownloadingURLs(NotificationManager manager, int notiId) {
		for (BookEntity bookEntity: mDownloadingUrls) {
			// A null entry ends the scan for the remaining entries.
			if (bookEntity == null)
				break;
			if (bookEntity.notificationId==notiId) {
				// A book whose download came from the update button is left as analysed at 100,
				// since an earlier copy exists; any other book is recorded as failed with progress
				// 0.
				if (bookEntity.doWhatClick.equals("click.update.btn")) {
					updateBookProgress(bookEntity, 100);
					updateBookZipState(bookEntity, "book.zip.state.analisis.done");
					sendDownloadedProgressBroadcast(bookEntity.download_url, true, 100);
				} else {
					updateBookProgress(bookEntity, 0);	
					updateBookZipState(bookEntity, "book.zip.state.download.fail");
					sendDownloadedProgressBroadcast(bookEntity.download_url, true, 0);
				}
				remove(bookEntity.download_url);
				String displayName = bookEntity.displayName;
				// searchState 0 selects the error ticker and content text.
				manager.notify(notiId, createDownloadFinishNotification(displayName, 0, bookEntity,notiId));
			}
				
		}
	}

	
	/**
	 * 开始下载
	 */
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		doStart();

		// A null intent or missing URI carries nothing to download, so the count taken by doStart
		// is returned immediately.
		if (intent == null) {
			doStop();
			return;
		}
		
		final Uri uri = intent.getData();
		if (uri == null) {
			doStop();
			return;
		}
		// The URI has been read and is cleared from the intent.
		intent.setData(null);

		final int mode = intent.getIntExtra(SHOW_NOTIFICATIONS_KEY, 0);
		final String url = uri.toString();
		final String format = intent.getStringExtra(BOOK_FORMAT_KEY);
		final BookEntity bookEntity = (BookEntity) intent.getSerializableExtra("BookEntity");
		
		// The entity's own download_url wins; the intent URI is used only when it is null, for the
		// file name and the queued broadcast.
		String cloneUrl = bookEntity.download_url;
		if (cloneUrl == null) {
			cloneUrl = url;
		}
		// The duplicate check uses the intent URI, and counts both running and queued downloads.
		if (contains(url)) {
			if ((mode & Notifications.ALREADY_DOWNLOADING) != 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.already_downloading), Toast.LENGTH_SHORT).show();
			}
			doStop();
			return;
		}
		final String fileName = BookListEntity.BookEntity.makeBookFileName(cloneUrl, format, getApplicationContext());
		if (fileName == null) {
			doStop();
			return;
		}
		// Checking directory
		final int index = fileName.lastIndexOf(File.separator);
		// No separator means a bare file name, and no directory is created.
		if (index != -1) {
			final String dirName = fileName.substring(0, index);
			final File dir = new File(dirName);
			if (!dir.exists() && !dir.mkdirs()) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.cannot_create_directory).replace("%s", dir.getPath()),
						Toast.LENGTH_SHORT).show();
				doStop();
				return;
			}
			// mkdirs may be skipped because the path already exists, so this catches a plain file
			// sitting where the directory should be.
			if (!dir.exists() || !dir.isDirectory()) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.cannot_create_directory).replace("%s", dir.getPath()),
						Toast.LENGTH_SHORT).show();
				doStop();
				return;
			}
		}
		
		// Checking file
		final File file = new File(fileName);
		// A missing file is fine, since FileOutputStream creates it later; an existing non-file
		// path is rejected.
		if (file.exists() && !file.isFile()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.cannot_create_file).replace("%s", file.getPath()),
					Toast.LENGTH_SHORT).show();
			doStop();
			return;
		}

		final String title = intent.getStringExtra(TITLE_KEY);
		final String displayName = (title != null && title.length() != 0) ? title : file.getName();	//	这个是书名
		// At most three downloads run at once. The fourth request goes to the queue, gets the
		// state download.waiting, is broadcast with progress -1, and its count is returned at
		// once.
		if (mDownloadingUrls.size() < 3) {	
			if ((mode & Notifications.DOWNLOADING_STARTED) != 0) {
				Toast.makeText(getApplicationContext(),
						getString(R.string.downloading_started), Toast.LENGTH_SHORT).show();
			}
			// Any earlier zip for this book is removed before a fresh download writes over it.
			Util.tryToDeleteBookZip(bookEntity,getApplicationContext());
			startFileDownload(bookEntity, "", file, displayName);
			addDownloadCount(getApplicationContext(),bookEntity.bookName);//	调用下载次数加一的接口
		} else {
			mWaitingUrls.add(bookEntity);
			updateBookZipState(bookEntity, "book.zip.state.download.waiting");
			sendDownloadedProgressBroadcast(cloneUrl, true, -1);
			// The queued entry holds no count; it inherits one when a finishing download starts it
			// instead of calling doStop.
			doStop();
		}
	}

	// 	添加等待在waitingurlslist里的下载
	private boolean addDownloadFromWaitingUrls() {
		boolean isAdd = false;
		// Takes only the first queued entry, in FIFO order, and starts it with the suffix and
		// display name stored on the entity. Returns true so the caller keeps its count instead of
		// calling doStop.
		if (mDownloadingUrls.size() < 3 
				&& mWaitingUrls.size() > 0) {
			synchronized (mWaitingUrls) {
				for(Iterator<BookEntity> iterator = mWaitingUrls.iterator(); iterator.hasNext();) {
					BookEntity bookEntity = iterator.next();
					iterator.remove();
					isAdd = true;
					String url = bookEntity.download_url;
					final String fileName = BookListEntity.BookEntity.makeBookFileName(url, bookEntity.suffix, getApplicationContext());
					final File file = new File(fileName);
					Util.tryToDeleteBookZip(bookEntity, getApplicationContext());
					startFileDownload(bookEntity, "", file, bookEntity.displayName);
					addDownloadCount(getApplicationContext(),bookEntity.bookName);//	调用下载次数加一的接口
					break;
				} 
			}
		}
		return isAdd;
	}
	
	
	
	/**
	 * Reports one more download of the book title to the server on a new thread. The result is
	 * posted to a Handler on the calling thread; an exception leaves what at 0.
	 */
	private void addDownloadCount(Context context,String book_title){
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				HctResult hctResult = new HctResult();
				switch (msg.what) {
				case 2:
					hctResult = (HctResult) msg.obj;
					ResultEntity resultEntity = (ResultEntity) hctResult.data;
					break;
				}
			}
		};
		new Thread(){
			@Override
			public void run() {
				final Message message = new Message();
				HctController controller;
				try {
					controller = new HctController(context);
					HctResult result = controller.addDownloadCount(context,book_title);
					// Only status 2 passes the result object along; any other status sends what 0.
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
	
	
	// 	 下载 取消通知
	private Notification createDownloadCancelNotification(File file, String displayName) {
		final String ticker = getApplicationContext().getString(R.string.download_cancel_hint);
		final String message = getApplicationContext().getString(R.string.download_cancel_hint);
		// Auto-cancel removes the notice when tapped; the PendingIntent wraps an empty Intent.
		final Notification notification = new Notification(android.R.drawable.stat_sys_download_done, ticker, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		final Intent intent = new Intent();
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
		notification.setLatestEventInfo(getApplicationContext(), displayName, message, contentIntent);
		return notification;
	}

	// 	下载 完成 通知
	private Notification createDownloadFinishNotification(String displayName,int searchState, BookEntity bookEntity, int notiId) {
		String ticker = getTickerText(searchState);
		String message = getContentText(searchState);
		
		final Notification notification = new Notification(android.R.drawable.stat_sys_download_done, ticker, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		final Intent intent = new Intent();
		// Using notiId as the request code with FLAG_CANCEL_CURRENT gives each download's
		// notification its own PendingIntent.
		final PendingIntent contentIntent = PendingIntent.getActivity(this, notiId, intent, PendingIntent.FLAG_CANCEL_CURRENT);
		notification.setLatestEventInfo(getApplicationContext(), displayName, message, contentIntent);
		return notification;
	}
	
	
	private Intent getStartEntryCatalogIntent(BookEntity entity) {
		EntryCatalogUtil catalogUtil = new EntryCatalogUtil();
		return catalogUtil.getStartEntryCatalogIntent(getApplicationContext(), entity).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
	}
	
	/**
	 * Maps 0, 1 and 2 to error, success and analysis-error text; any other value yields an empty
	 * string. getTickerText uses the same mapping.
	 */
	private String getContentText(int what) {
		String result = "";
		if (what == 0) {
			result = getString(R.string.content_error);
		} else if (what == 1) {
			result = getString(R.string.content_success);
		} else if (what == 2){
			result = getString(R.string.book_zip_txt_error_hint);
		}
		return result;
	}
	
	private String getTickerText(int what) {
		String result = "";
		if (what == 0) {
			result = getString(R.string.ticker_error);
		} else if (what == 1) {
			result = getString(R.string.ticker_success);
		} else if (what == 2){
			result = getString(R.string.book_zip_txt_error_hint);
		}
		return result;
	}
	
	

	/**
	 * 下载进度通知显示
	 * @param title title
	 */
	private Notification createDownloadProgressNotification(String title) {
		final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
		contentView.setTextViewText(R.id.download_notification_title, title);
		contentView.setTextViewText(R.id.download_notification_progress_text, "");
		// Starts indeterminate, because the length is unknown until the stream arrives;
		// progressHandler later edits this same contentView in place.
		contentView.setProgressBar(
				R.id.download_notification_progress_bar,
				100, 0, true
		);
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		final Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		// Ongoing, so the user cannot swipe it away while the download runs.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = contentView;
		notification.contentIntent = contentIntent;
		return notification;
	}
	
	/**
	 * 解析中 通知
	 * @param title
	 * @return 
	 */
	
	private Notification createAnalisisingNotification(String title) {
		final String message = getApplicationContext().getString(R.string.analysis_ing_hint);
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		final Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		// Also ongoing, but it has no progress bar, because analysis reports no percentage.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentIntent = contentIntent;
		notification.setLatestEventInfo(getApplicationContext(), title, message, contentIntent);
		return notification;
	}
	
	
	/**
	 * Both update helpers set the field on the passed entity first, then persist that entity
	 * through DbController, so callers holding the entity see the new value too.
	 */
	private void updateBookProgress(BookEntity bookEntity,int progress) {
		HctApplication application = (HctApplication) getApplication();
		DbController controller = new DbController(application.getDbAdapter());
		bookEntity.progress = progress;
		controller.updateBookProgress(bookEntity);
	}
	
	
	private void updateBookZipState(BookEntity bookEntity,String state) {
		HctApplication application = (HctApplication) getApplication();
		DbController controller = new DbController(application.getDbAdapter());
		bookEntity.bookZipState = state;
		controller.updateBookZipState(bookEntity);
	}
	
	
	private void updateBookCannotUpdateState(BookEntity bookEntity) {
		HctApplication application = (HctApplication) getApplication();
		DbController controller = new DbController(application.getDbAdapter());
		final BookEntity oldBookEntity = controller.getBookEntity(bookEntity.id);
		// The stored record is changed only when its versionCode still equals the downloaded
		// entity's.
		if (oldBookEntity.versionCode.equals(bookEntity.versionCode)) {
			controller.updateBookBCannotUpdate(bookEntity);
		}
		
	}
	
	

	/**
	 * 开始下载文件
	 */
	private void startFileDownload(final BookEntity bookEntity, final String sslCertificate, final File file, final String title) {
		// Registers the URL as running, shows a progress notification under a new id, and wires
		// four Handlers on the calling thread. Success goes from the worker thread to
		// analisisIngHandler, then to doAnalysis, and finally downloadFinishHandler gets 1 or 2. A
		// network failure sends downloadFinishHandler 0, and a cancel goes to
		// downloadCancelHandler.
		final String urlString = bookEntity.download_url;
		add(urlString);
		final int notificationId = NetworkNotifications.Instance().getBookDownloadingId();
		final Notification notification = createDownloadProgressNotification(title);
		final NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// The id is recorded so onDestroy can clean up a download still in progress.
		myOngoingNotifications.add(notificationId);	//	保存里的notificationId
		manager.notify(notificationId, notification);
		
		
		/**
		 * 下载进度更新
		 */
		final Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// what is a percentage from 0 to 100, or -1 when the server gave no length.
				final int progress = msg.what;
				
				// Messages for a URL already removed, after finish or cancel, are ignored, so a
				// late progress update cannot bring back a closed notification.
				if (downloadingUrlsContains(urlString)) {
					updateBookProgress(bookEntity, progress);
					updateBookZipState(bookEntity, "book.zip.state.download.ing");
					sendDownloadedProgressBroadcast(urlString, false, progress);
					final RemoteViews contentView = notification.contentView;
					// -1 returns the bar to indeterminate mode with no percent text.
					if (progress < 0) {
						contentView.setTextViewText(R.id.download_notification_progress_text, "");
						contentView.setProgressBar(R.id.download_notification_progress_bar, 100, 0, true);
					} else {
						contentView.setTextViewText(R.id.download_notification_progress_text, "" + progress + "%");
						
						
						contentView.setProgressBar(
								R.id.download_notification_progress_bar,
								100, progress, false
						);
					}
					

					final NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					manager.notify(notificationId, notification);
					
					
				}
			}
		};

		/**
		 * 下载完成
		 */
		final Handler downloadFinishHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (downloadingUrlsContains(urlString)) {
					// 1 means the download and any zip analysis succeeded; only then is the
					// cannot-update flag checked against the stored version.
					if (msg.what == 1) {	
						updateBookProgress(bookEntity, 100);
						updateBookZipState(bookEntity, "book.zip.state.analisis.done");
						updateBookCannotUpdateState(bookEntity);
						sendDownloadedProgressBroadcast(urlString, true, 100);
					} else if (msg.what == 0 || msg.what == 2) {
						// Download failure (0) and analysis error (2) share this path: a book
						// updated from the update button stays usable at 100, and any other book
						// is marked failed at 0.
						if (bookEntity.doWhatClick.equals("click.update.btn")) {
							updateBookProgress(bookEntity, 100);
							updateBookZipState(bookEntity, "book.zip.state.analisis.done");
							sendDownloadedProgressBroadcast(urlString, true, 100);
						} else {
							updateBookProgress(bookEntity, 0);	
							updateBookZipState(bookEntity, "book.zip.state.download.fail");
							sendDownloadedProgressBroadcast(urlString, true, 0);
						} 
						
					}
					remove(urlString);
					//清理下载通知
					final NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					manager.cancel(notificationId);
					myOngoingNotifications.remove(notificationId);
					// msg.what is passed on so the finish notice's ticker and text match the
					// outcome.
					manager.notify(notificationId, createDownloadFinishNotification(title, msg.what, bookEntity, notificationId));	//	完成提示
					// If a queued download takes over this slot, the count carries over to it;
					// otherwise it is returned.
					if (!addDownloadFromWaitingUrls())
						doStop();
				}
			}
		};
		
		/**
		 * 解析中
		 */
		final Handler analisisIngHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (downloadingUrlsContains(urlString)) {
					updateBookZipState(bookEntity, "book.zip.state.analisis.ing");
					// 99 marks analysis as in progress, one step short of done.
					updateBookProgress(bookEntity, 99);
					sendDownloadedProgressBroadcast(urlString, true, 99);
					final NotificationManager manager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
					manager.cancel(notificationId);	//	在解析的时候这个释放是必须的
					myOngoingNotifications.remove(notificationId);
					//创建解析通知
					manager.notify(notificationId, 
							createAnalisisingNotification(title));
					// The analysis result later reaches downloadFinishHandler, which ends the
					// download.
					doAnalysis(bookEntity, downloadFinishHandler);	//	解析完调用那个downlodfinsihhandler
				}
				
			}
		};
		
		
		/**
		 * 下载取消
		 */
		final Handler downloadCancelHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The cancel path writes no database state and sends no broadcast; it only frees
				// the slot and swaps in the cancel notice.
				remove(urlString);
				final NotificationManager manager = 
						(NotificationManager)getSystemService(NOTIFICATION_SERVICE);
				manager.cancel(notificationId);
				myOngoingNotifications.remove(notificationId);
				manager.notify(notificationId, 
						createDownloadCancelNotification(file, title));	//	取消完成提示
				if (!addDownloadFromWaitingUrls())
					doStop();
			}
		};
		
		
		
		/**
		 *  这里是用于网络请求的handler
		 */
		final ZLNetworkRequest request = new ZLNetworkRequest(urlString, sslCertificate, null) {
			public void handleStream(InputStream inputStream, int length) throws IOException, ZLNetworkException {
				int count = 0;
				// Progress is posted at most once every 2000 ms, so the main thread is not
				// flooded.
				long nextUpdate = System.currentTimeMillis() + 2000;
				if (length <= 0) {
					// With no content length, a single -1 switches the notification to
					// indeterminate mode.
					progressHandler.sendEmptyMessage(-1);
				}
				OutputStream outputStream = null;
				try {
					outputStream = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					throw new ZLNetworkException("couldntCreateFileMessage", file.getPath());
				}
				try {
					int size;
					final byte[] buffer = new byte[8192];
					// The cancel flag is checked before each 8192-byte read, so a cancel stops the
					// loop within one chunk.
					while (!isCancel(urlString)) {
						size = inputStream.read(buffer);
						if (size <= 0) {
							break;
						}
						count += size;
						if (length > 0) {
							final long current = System.currentTimeMillis();
							if (current > nextUpdate) {
								nextUpdate = current + 2000;
								// Computed in float so count * 100 cannot overflow int on large
								// files. For example, 1,500,000 of 3,000,000 bytes gives 50.
								float a = Float.valueOf(count) * 100;
								float b = Float.valueOf(length);
								float v = a / b;
								progressHandler.sendEmptyMessage((int) v);
							}
						}
						outputStream.write(buffer, 0, size);
					}
					// A loop that ended on cancel, rather than end of stream, reports it.
					if (isCancel(urlString)) {
						downloadCancelHandler.sendEmptyMessage(0);
					}
				} finally {
					// Both streams are closed whether the copy ends normally, by cancel, or by an
					// exception.
					inputStream.close();
					outputStream.close();
				}
			}
		};

		final Thread downloader = new Thread(new Runnable() {
			public void run() {
				boolean isFinish = false;
				try {
					ZLNetworkManager.Instance().perform(request);				
					// Reached only when perform returns without a ZLNetworkException; on that
					// exception the partial file is deleted.
					isFinish = true;
				} catch (ZLNetworkException e) {
					e.printStackTrace();
					file.delete();
				} finally {
					// Runs after success and after failure; no message is sent if the URL has
					// already left the running set.
					if (downloadingUrlsContains(urlString)) {	//	下载完成了 就解析了 在进度条变为100的时候
						if (isFinish)
							analisisIngHandler.sendEmptyMessage(isFinish ? 1 : 0);
						else if (!isFinish) {
							downloadFinishHandler.sendEmptyMessage(0);
						}
					}
					
				}
			}
		});
		// Minimum priority keeps the download thread from competing with the UI thread.
		downloader.setPriority(Thread.MIN_PRIORITY);
		downloader.start();	//	开始进行网络请求

	}
	
	//	展现在bookshelf里的进度条发送广播
	private void sendDownloadedProgressBroadcast(String urlString, boolean isSwitch,int progress) {
		Intent mIntent = new Intent();
		mIntent.setAction("cn.zalrorix.intent.action.bookshelf.download.update");
		mIntent.putExtra("download_url", urlString);
		mIntent.putExtra("switch.download.state", isSwitch);
		mIntent.putExtra("progress", progress);
		sendBroadcast(mIntent);
	}

	
	private boolean contains(String url) {
		return downloadingUrlsContains(url) || waitingUrlsContains(url);
	}
	
	/**
	 * Iterating a Collections.synchronizedSet must hold its lock, or a concurrent add or remove
	 * could break the loop. All lookups match on download_url.
	 */
	private boolean downloadingUrlsContains(String url) {
		boolean isContain = false;
		synchronized (mDownloadingUrls) {
			for (BookListEntity.BookEntity bookEntity: mDownloadingUrls) {
				if (bookEntity.download_url.equals(url)) {
					isContain = true;
					break;
				}
			}
		}
		return isContain;
	}
	private boolean waitingUrlsContains(String url) {
		boolean isContain = false;
		synchronized (mWaitingUrls) {
			for (BookListEntity.BookEntity bookEntity: mWaitingUrls) {
				if (bookEntity.download_url.equals(url)) {
					isContain = true;
					break;
				}
			}
		}
		return isContain;
	}

	/**
	 * The running set stores a new entity that carries only the URL, not the caller's BookEntity.
	 */
	private void add(String url) {
		BookListEntity.BookEntity bookEntity = new BookListEntity.BookEntity();
		bookEntity.download_url = url;
		mDownloadingUrls.add(bookEntity);
	}

	/**
	 * Removes every entry with a matching URL, not just the first.
	 */
	private void remove(String url) {
		synchronized (mDownloadingUrls) {
			for(Iterator<BookEntity> iterator = mDownloadingUrls.iterator(); iterator.hasNext();) {
				BookEntity bookEntity = iterator.next();
				if (bookEntity.download_url.equals(url)) {
					iterator.remove();
				}
			}
		}
	}
	
	private boolean isCancel(String url) {
		boolean isCancel = false;
		// The scan runs over a copy of the running set rather than the set itself.
		Set<BookEntity> copySets = new CopyOnWriteArraySet<BookEntity>();
		copySets.addAll(mDownloadingUrls);
		for (BookEntity bookEntity: copySets) {
			if (bookEntity.download_url.equals(url) 
					&& bookEntity.bookZipState.equals("book.zip.state.already.cancel")) {
				isCancel = true;
				break;
			}
		}
		return isCancel;
	}
	
	
	/**
	 * 解析一下本地下载的文件 
	 * @param bookEntity
	 * @param downloadFinishHandler
	 */
	private void doAnalysis(BookEntity bookEntity,final Handler downloadFinishHandler) {
		// The local path is rebuilt from the URL and suffix the same way the download built it.
		// Only .zip files need analysis; any other file counts as finished at once with code 1.
		String localPath = BookListEntity.BookEntity.makeBookFileName(bookEntity.download_url, bookEntity.suffix, getApplicationContext());
		Log.w("localPath",localPath+"");
		if (localPath.endsWith(".zip")) {
			analysisFile(localPath,bookEntity,downloadFinishHandler);	//	传递到downloadfinsihhandler
		} else {
			downloadFinishHandler.sendEmptyMessage(1);
		}
		
	}
	
	/**
	 * 解析zip包
	 * @param filePath zip包路径
	 * @param bookEntity 
	 * @param downloadFinishHandler 解析完成后调用downloadfinishhandler
	 */
	private void analysisFile(String filePath,BookEntity bookEntity,final Handler downloadFinishHandler) {
		// The result is handled on the calling thread. Status 2 leads to finish code 1; status 0
		// shows a toast and leads to finish code 2.
		final Handler analysisHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				HctResult hctResult = new HctResult();
				switch (msg.what) {
				case 2:
					hctResult = (HctResult) msg.obj;
					BookZipTxtEntity bookZipTxtEntity = (BookZipTxtEntity) hctResult.data;
					//得到解析entry list之后，成功了说明有缓存可以 去渲染
					downloadFinishHandler.sendEmptyMessage(1);
					break;
				case 0:
					Toast.makeText(getApplicationContext(), getString(R.string.book_zip_txt_error_hint), Toast.LENGTH_SHORT).show();
					downloadFinishHandler.sendEmptyMessage(2);
					break;
				}
			}
		};
		Thread analysisThread = new Thread(new Runnable() {
			@Override
			public void run() {
				final Message message = new Message();
				try {
					HctApplication application = (HctApplication) getApplication();
					HctController controller = new  HctController(application.getDbEntryAdapter());
					// The zip is parsed against the book id using the entry database adapter.
					final HctResult result = controller.getBookZipTxt(filePath,bookEntity.id);	//	在这里进行的解析
					if (result.status == 2) {
						message.what = result.status;
						message.obj = result;
					} else {
						message.what = 0;
					}
				} catch (final Exception e) {
					// An exception leaves message.what at 0, so it is reported as an analysis
					// error.
					e.printStackTrace();
				}
				analysisHandler.sendMessage(message);
			}
		});
		analysisThread.setPriority(Thread.MIN_PRIORITY);
		analysisThread.start();
		
	}
	
	

}
