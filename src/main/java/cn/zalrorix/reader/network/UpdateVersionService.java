/*
 * Downloads an APK named by the start intent's URL into a local file, shows its progress in an
 * ongoing notification and, once the transfer ends, asks the system to open the file as a package
 * archive. onStart checks or creates the target directory and then calls startFileDownload. That
 * method posts the progress notification, records its id in myOngoingNotifications and runs the
 * transfer on a low-priority background thread. The thread reaches the main thread only through
 * three Handlers, for progress, finish and failure, which update or replace the notification.
 * Bound clients can ask through the binder whether a URL matches downloadingUrl, the last download
 * started.
 */
package cn.zalrorix.reader.network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.zalrorix.zlibrary.core.network.ZLNetworkException;
import cn.zalrorix.zlibrary.core.network.ZLNetworkManager;
import cn.zalrorix.zlibrary.core.network.ZLNetworkRequest;

import com.garbelor.greenservice.model.BookListEntity;
import com.garbelor.greenservice.sales.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

public class UpdateVersionService extends Service {
	public static interface Notifications {
		int DOWNLOADING_STARTED = 1;
		int ALREADY_DOWNLOADING = 2;
		/**
		 * ALL combines both flags by bitwise OR, 1 | 2 = 3.
		 */
		int ALL = DOWNLOADING_STARTED | ALREADY_DOWNLOADING;
	}

	public static final String SHOW_NOTIFICATIONS_KEY = "org.geometerplus.android.fbreader.network.ShowNotifications";

	public static final String BOOK_FORMAT_KEY = "org.geometerplus.android.fbreader.network.BookFormat";
	public static final String TITLE_KEY = "org.geometerplus.android.fbreader.network.Title";

	// url of the latest started download
	private String downloadingUrl;

	// this set contains all notification ids that are ongoing.
	private Set<Integer> myOngoingNotifications = new HashSet<Integer>();

	/**
	 * Each bind returns a new stub object, but every stub reads the same service fields, so all
	 * clients see the same downloadingUrl.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new BookDownloaderInterface.Stub() {
			public boolean isBeingDownloaded(String url) {
				return UpdateVersionService.this.contains(url);
			}

			// True once a download has been started in this service with a non-blank URL. The
			// field is only ever assigned in startFileDownload and is never reset, so this keeps
			// answering true after the download ends.
			public boolean hasDownloadingUrl() throws RemoteException {
				return (downloadingUrl != null && downloadingUrl.trim()
						.length() > 0);
			}

			public boolean cancelDownloadingUrl(String url)
					throws RemoteException {
				return false;
			}
		};
	}

	/**
	 * Removes every notification still marked ongoing. If a download URL was recorded, it also
	 * posts an error-style notification under the same id, so an interrupted download leaves a
	 * message rather than a progress bar.
	 */
	@Override
	public void onDestroy() {
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		for (int notificationId : myOngoingNotifications) {
			manager.cancel(notificationId);
			clearDownloadingURLs(manager, notificationId);
		}
		// Clearing after the loop avoids changing the set while iterating over it.
		myOngoingNotifications.clear();
		super.onDestroy();
	}

	/**
	 * The what value 0 selects the error ticker and content texts in
	 * createDownloadFinishNotification.
	 */
	private void clearDownloadingURLs(NotificationManager manager,
			int notificationId) {
		if (downloadingUrl != null && downloadingUrl.trim().length() != 0) {
			manager.notify(
					notificationId,
					createDownloadFinishNotification(getApplicationContext()
							.getString(R.string.update_hint), 0, notificationId));
		}
	}

	/**
	 * Only intents carrying a data URI start a download. The URI is turned into a local .apk path
	 * by makeBookFileName, and a null path ends the request without any message.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (intent != null) {
			final Uri uri = intent.getData();
			if (uri != null) {
				intent.setData(null);
				final String url = uri.toString();
				String fileName = BookListEntity.BookEntity.makeBookFileName(url, "apk",
						getApplicationContext());
				if (fileName != null) {
					// creating directory (if necessary)
					int index = fileName.lastIndexOf(File.separator);
					if (index != -1) {
						final String dirName = fileName.substring(0, index);
						final File dir = new File(dirName);
						// mkdirs is only attempted when the directory is missing. A failure shows
						// a toast with the path substituted for %s and abandons the request.
						if (!dir.exists() && !dir.mkdirs()) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.cannot_create_directory)
											.replace("%s", dir.getPath()),
									Toast.LENGTH_SHORT).show();
							return;
						}
						// This second check covers a path that exists but is a plain file rather
						// than a directory.
						if (!dir.exists() || !dir.isDirectory()) {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.cannot_create_directory)
											.replace("%s", dir.getPath()),
									Toast.LENGTH_SHORT).show();
							return;
						}
					}

					final File file = new File(fileName);
					// An existing entry that is not a regular file, such as a directory, stops the
					// request here. An existing regular file is overwritten by the download.
					if (file.exists() && !file.isFile()) {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.cannot_create_file)
										.replace("%s", file.getPath()),
								Toast.LENGTH_SHORT).show();
						return;
					}

					String title = intent.getStringExtra(TITLE_KEY);
					if ((title == null) || (title.length() == 0)) {
						title = file.getName();
					}
					// The notification title passed on is the app name, and no certificate is
					// supplied.
					startFileDownload(url, "", file, getApplicationContext()
							.getString(R.string.app_name));
				}
			}
		}

	}

	/**
	 * Builds an auto-cancelling notification that uses the cancel hint as both ticker and text.
	 * Its pending intent wraps an empty Intent with no target.
	 */
	private Notification createDownloadCancelNotification(File file,
			String title) {
		String tickerText = getApplicationContext().getString(
				R.string.download_cancel_hint);
		String contentText = getApplicationContext().getString(
				R.string.download_cancel_hint);

		Notification notification = new Notification(
				android.R.drawable.stat_sys_download_done, tickerText,
				System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent fakeIntent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
				fakeIntent, 0);

		notification.setLatestEventInfo(getApplicationContext(), title,
				contentText, pendingIntent);

		return notification;
	}

	/**
	 * Builds the auto-cancelling end-of-download notification. The notification id is used as the
	 * request code, so notifications with different ids get distinct pending intents instead of
	 * sharing one.
	 */
	private Notification createDownloadFinishNotification(String title,
			int what, int notificationId) {
		String tickerText = UpdateVersionService.this.getTickerText(what);
		String contentText = UpdateVersionService.this.getContentText(what);
		Notification notification = new Notification(
				android.R.drawable.stat_sys_download_done, tickerText,
				System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		Intent fakeIntent = new Intent();
		PendingIntent pendingIntent = PendingIntent.getActivity(this,
				notificationId, fakeIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
		notification.setLatestEventInfo(getApplicationContext(), title,
				contentText, pendingIntent);

		return notification;
	}

	/**
	 * Maps the outcome code to content text: 0 error, 1 success, 2 the zip/txt hint. Any other
	 * value yields an empty string.
	 */
	private String getContentText(int what) {
		String value = "";
		if (what == 0) {
			value = getString(R.string.content_error);
		} else if (what == 1) {
			value = getString(R.string.content_success);
		} else if (what == 2) {
			value = getString(R.string.book_zip_txt_error_hint);
		}
		return value;
	}

	/**
	 * Uses the same outcome codes as getContentText, mapped to ticker texts.
	 */
	private String getTickerText(int what) {
		String value = "";
		if (what == 0) {
			value = getString(R.string.ticker_error);
		} else if (what == 1) {
			value = getString(R.string.ticker_success);
		} else if (what == 2) {
			value = getString(R.string.book_zip_txt_error_hint);
		}
		return value;
	}
	
	/**
	 * The bar starts indeterminate with empty percentage text. FLAG_ONGOING_EVENT keeps the
	 * notification from being swiped away while the download runs.
	 */
	private Notification createDownloadProgressNotification(String title){
		RemoteViews remoteViews = new RemoteViews(getPackageName(), R.layout.download_notification);
		remoteViews.setTextViewText(R.id.download_notification_title, title);
		remoteViews.setTextViewText(R.id.download_notification_progress_text, "");
		remoteViews.setProgressBar(R.id.download_notification_progress_bar, 100, 0, true);
		
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(), 0);
		
		Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		
		notification.contentView = remoteViews;
		notification.contentIntent = pendingIntent;
		
		return notification;
	}

	/**
	 * downloadingUrl is overwritten before anything else, so it always names the most recent call,
	 * even while earlier downloads are still running.
	 */
	private void startFileDownload(final String downloadUrl,
			String sslCertificate, final File file, final String title) {
		downloadingUrl = downloadUrl;
		final int notificationId = NetworkNotifications.Instance()
				.getBookDownloadingId();
		
		final Notification progressNotification = createDownloadProgressNotification(title);
		
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.notify(notificationId, progressNotification);
		
		// Recording the id lets onDestroy remove the notification if the service is destroyed
		// mid-download.
		myOngoingNotifications.add(notificationId);
		
		// The no-argument Handler binds to the calling thread's Looper, and onStart runs on the
		// main thread, so these callbacks run there while the downloader thread only posts
		// messages. msg.what carries the percent, and any negative value switches the bar back to
		// indeterminate.
		final Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final int percent = msg.what;
				// The same Notification object is changed and posted again under the same id,
				// which replaces the one shown.
				RemoteViews remoteViews = progressNotification.contentView;
				if(percent < 0){
					remoteViews.setTextViewText(R.id.download_notification_progress_text, "");
					remoteViews.setProgressBar(R.id.download_notification_progress_bar, 100, 0, true);
				}else{
					remoteViews.setTextViewText(R.id.download_notification_progress_text, percent + "%");
					remoteViews.setProgressBar(R.id.download_notification_progress_bar, 100, percent, false);
				}
				
				final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				manager.notify(notificationId, progressNotification);
			}
		};

		// Removes the progress notification, then opens the finished file as a package archive.
		// The path is rebuilt from downloadingUrl, the latest started download, not from this
		// request's own URL.
		final Handler downloadFinishHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				manager.cancel(notificationId);
				myOngoingNotifications.remove(notificationId);

				// open apk
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse("file://"
						+ BookListEntity.BookEntity.makeBookFileName(downloadingUrl, "apk",
								getApplicationContext())),
						"application/vnd.android.package-archive");
				// NEW_TASK is required because the activity is started from a Service context
				// rather than an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		};

		// On failure, the ongoing progress notification is replaced under the same id by the
		// auto-cancelling cancel notification.
		final Handler downloadCancelHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				manager.cancel(notificationId);
				myOngoingNotifications.remove(notificationId);
				manager.notify(notificationId, createDownloadCancelNotification(
						file, title));
			}
		};

		final ZLNetworkRequest request = new ZLNetworkRequest(downloadUrl,
				sslCertificate, null) {
			// Copies the response body into the file in 8 KB chunks. When length is not positive
			// the total size is unknown, so a single -1 message makes the bar indeterminate and no
			// percentages follow.
			@Override
			public void handleStream(InputStream inputStream, int length)
					throws IOException, ZLNetworkException {
				int offset = 0;
				final byte[] buffer = new byte[8192];
				// Progress is sent at most once every 2000 ms to limit notification updates. The
				// first update comes no sooner than two seconds after the copy starts.
				long refreshTime = System.currentTimeMillis() + 2000;
				if(length <= 0){
					progressHandler.sendEmptyMessage(-1);
				}
				OutputStream stream;
				try {
					stream = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					throw new ZLNetworkException("couldntCreateFileMessage",
							file.getPath());
				}
				try {
					while (!UpdateVersionService.this.isCancel(downloadUrl)) {
						int len = inputStream.read(buffer);
						// read returns -1 at end of stream, which ends the loop.
						if (len <= 0) {
							break;
						}
						offset += len;
						if ((length > 0)) {
							long currentTime = System.currentTimeMillis();
							if (currentTime > refreshTime) {
								refreshTime = currentTime + 2000;
								// For example, 300000 of 1200000 bytes gives 25.0, sent as what =
								// 25. The cast truncates, so 99.9 shows as 99.
								float fPercent = Float.valueOf(offset)
										* 100.0f / Float.valueOf(length);
								progressHandler.sendEmptyMessage((int) fPercent);
							}
						}
						stream.write(buffer, 0, len);
					}
					if(UpdateVersionService.this.isCancel(downloadUrl)){
						downloadFinishHandler.sendEmptyMessage(0);
					}
				} finally {
					inputStream.close();
					stream.close();
				}
			}
		};
		
		// success becomes true only when perform returns without throwing. Any failure, including
		// an unchecked exception, leaves it false, and the finally block then sends the cancel
		// message. A ZLNetworkException also deletes the partial file.
		final Thread downloader = new Thread(new Runnable() {
			public void run() {
				boolean success = false;
				try {
					ZLNetworkManager.Instance().perform(request);
					success = true;
				} catch (ZLNetworkException e) {
					e.printStackTrace();
					file.delete();
				}finally{
					if(success){
						downloadFinishHandler.sendEmptyMessage(0);
					}else{
						downloadCancelHandler.sendEmptyMessage(0);
					}
				}
			}
		});
		// Minimum priority lowers the copy's scheduling weight relative to the main thread.
		downloader.setPriority(Thread.MIN_PRIORITY);
		downloader.start();

	}

	/**
	 * Compares exactly against the latest started download only, so a null url never matches.
	 */
	private boolean contains(String url) {
		return downloadingUrl != null && downloadingUrl.equals(url);
	}

	private boolean isCancel(String url) {
		return false;
	}
}
