/*
 * Runs video-part downloads as a started service. onStart checks the request and the target file,
 * then either starts the part at once or queues it when MAX_DOWNLOADS are running. Each started
 * part gets a notification id, three main-thread handlers and a low-priority thread that streams
 * the HTTP body into the file through ZLNetworkManager. The thread reports back only by messages.
 * Cancellation goes through a shared set of URLs that the read loop polls. A finished or cancelled
 * part promotes the next waiting one, and the start counter stops the service when nothing
 * remains.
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
import android.widget.RemoteViews;
import android.widget.Toast;

import cn.zalrorix.zlibrary.core.network.ZLNetworkException;
import cn.zalrorix.zlibrary.core.network.ZLNetworkManager;
import cn.zalrorix.zlibrary.core.network.ZLNetworkRequest;

import com.garbelor.greenservice.db.DBVideoDownloadManager;
import com.garbelor.greenservice.model.VideoTypeEntity.VideoDetailEntity.VideoPartEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.HctConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Downloads video parts to VideoPartEntity.makeVideoFileName, three at a time with the rest
 * queued, and reports progress to the video screens by broadcast. The video twin of
 * BookDownloaderService, without the unzip and analysis step.
 */
public class VideoDownloaderService extends Service {

	/**
	 * Upper bound on mDownloadingParts; while 3 parts are running, a new request waits in
	 * mWaitingParts.
	 */
	private static final int MAX_DOWNLOADS = 3;

	// 	同时正在下载的视频
	private List<VideoPartEntity> mDownloadingParts = new ArrayList<VideoPartEntity>();
	// 	等待下载的视频
	private List<VideoPartEntity> mWaitingParts = new ArrayList<VideoPartEntity>();
	/**
	 * Urls of running downloads that were cancelled. The download threads read it, so it is
	 * synchronized; the two lists above are only touched on the main thread.
	 */
	private Set<String> mCancelledUrls = Collections.synchronizedSet(new HashSet<String>());
	// 	下载 通知
	private Set<Integer> myOngoingNotifications = new HashSet<Integer>();

	/**
	 * Reference count of start requests, as in BookDownloaderService: every onStart increments
	 * it, every path that ends a request decrements it, and the service stops itself at zero.
	 */
	private int myServiceCounter;

	private void doStart() {
		++myServiceCounter;
	}

	private void doStop() {
		// Example: A, B and C start (count 3). D arrives and is queued: its count goes to 4, then
		// back to 3. When A finishes it promotes D and keeps its count. When B, C and D end, the
		// count reaches 0 and stopSelf runs.
		if (--myServiceCounter == 0) {
			stopSelf();
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new BookDownloaderInterface.Stub() {
			@Override
			public boolean isBeingDownloaded(String videoUrl) {
				// Queued parts count as being downloaded, so a request reads as accepted as soon
				// as onStart has queued it.
				return contains(videoUrl);
			}

			@Override
			public boolean hasDownloadingUrl() {
				return !mDownloadingParts.isEmpty();
			}

			@Override
			public boolean cancelDownloadingUrl(String videoUrl) {
				// A running download is only marked; its read loop stops at the next chunk and
				// the cancel handler then cleans up.
				if (findPart(mDownloadingParts, videoUrl) != null) {
					mCancelledUrls.add(videoUrl);
					return true;
				}
				final VideoPartEntity waiting = findPart(mWaitingParts, videoUrl);
				if (waiting != null) {
					// A queued part is simply dropped: it holds no start count, thread or
					// notification, so nothing else needs cleaning up.
					mWaitingParts.remove(waiting);
					return true;
				}
				// Unknown URLs, including those whose download has already finished, return false.
				return false;
			}
		};
	}

	@Override
	public void onDestroy() {
		final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Progress notifications are ongoing and cannot be dismissed by the user, so each one
		// still shown is cancelled here.
		for (final int id : myOngoingNotifications) {
			manager.cancel(id);
		}
		myOngoingNotifications.clear();
		// Downloads still running are stopped and reported as failed; their handlers ignore them
		// once they are out of the list.
		for (final VideoPartEntity part : mDownloadingParts) {
			mCancelledUrls.add(part.videoUrl);
			// Progress 0 with the switch flag is the same broadcast a failed download sends.
			sendDownloadedProgressBroadcast(part.id, true, 0);
		}
		mDownloadingParts.clear();
		mWaitingParts.clear();
		super.onDestroy();
	}

	/**
	 * 开始下载: the intent is the one Util.doDownload(Activity, VideoPartEntity) builds, with the
	 * video url as data and the part as the "BookEntity" extra.
	 */
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		// The request is counted before any check, so every early return below can balance it with
		// doStop.
		doStart();

		if (intent == null || intent.getData() == null) {
			doStop();
			return;
		}
		final Uri uri = intent.getData();
		intent.setData(null);

		// mode is a bit mask of UpdateVersionService.Notifications flags; it is 0 when the extra
		// is absent, and then no toasts are shown.
		final int mode = intent.getIntExtra(UpdateVersionService.SHOW_NOTIFICATIONS_KEY, 0);
		final VideoPartEntity part = (VideoPartEntity) intent.getSerializableExtra("BookEntity");
		// The URL from the intent data replaces any URL in the serialized part and becomes the key
		// for duplicate checks and cancels.
		part.videoUrl = uri.toString();

		// A URL that is already running or queued is refused, so two threads never write the same
		// part's file.
		if (contains(part.videoUrl)) {
			if ((mode & UpdateVersionService.Notifications.ALREADY_DOWNLOADING) != 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.already_downloading), Toast.LENGTH_SHORT).show();
			}
			doStop();
			return;
		}

		final File file = new File(VideoPartEntity.makeVideoFileName(part, getApplicationContext()));
		final File dir = file.getParentFile();
		// Fails when the directory is missing and cannot be created, or when the path exists but
		// is not a directory.
		if ((!dir.exists() && !dir.mkdirs()) || !dir.isDirectory()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.cannot_create_directory).replace("%s", dir.getPath()),
					Toast.LENGTH_SHORT).show();
			doStop();
			return;
		}
		// An existing file is overwritten; only a non-file at that path is refused.
		if (file.exists() && !file.isFile()) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.cannot_create_file).replace("%s", file.getPath()),
					Toast.LENGTH_SHORT).show();
			doStop();
			return;
		}

		if (mDownloadingParts.size() < MAX_DOWNLOADS) {
			if ((mode & UpdateVersionService.Notifications.DOWNLOADING_STARTED) != 0) {
				Toast.makeText(getApplicationContext(), getString(R.string.downloading_started), Toast.LENGTH_SHORT).show();
			}
			startFileDownload(part, file);
		} else {
			// A queued request releases its count at once; the download that later promotes it
			// keeps its own count for it instead.
			mWaitingParts.add(part);
			// -1 tells the download screen the part is waiting.
			sendDownloadedProgressBroadcast(part.id, true, -1);
			doStop();
		}
	}

	// 	开始等待列表里的下一个下载
	private boolean startWaitingDownload() {
		// Called only from the finish and cancel handlers after they have removed their part. A
		// true result means the ending download's start count passes to the new one.
		if (mDownloadingParts.size() < MAX_DOWNLOADS && !mWaitingParts.isEmpty()) {
			final VideoPartEntity part = mWaitingParts.remove(0);
			// The file path is computed from the part in the same way onStart computed it.
			startFileDownload(part, new File(VideoPartEntity.makeVideoFileName(part, getApplicationContext())));
			return true;
		}
		return false;
	}

	/**
	 * The notification title, the same "videoName_part" label the download list shows.
	 */
	private String getTitle(VideoPartEntity part) {
		return part.videoName + "_" + part.part;
	}

	/**
	 * 下载进度通知
	 */
	private Notification createDownloadProgressNotification(String title) {
		final RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.download_notification);
		contentView.setTextViewText(R.id.download_notification_title, title);
		contentView.setTextViewText(R.id.download_notification_progress_text, "");
		// The bar stays indeterminate until the first progress message switches it to determinate.
		contentView.setProgressBar(R.id.download_notification_progress_bar, 100, 0, true);
		final Notification notification = new Notification();
		notification.icon = android.R.drawable.stat_sys_download;
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.contentView = contentView;
		notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		return notification;
	}

	/**
	 * 下载完成 / 失败 通知
	 */
	private Notification createDownloadFinishNotification(String title, boolean success, int notificationId) {
		final String ticker = getString(success ? R.string.ticker_success : R.string.ticker_error);
		final String message = getString(success ? R.string.content_success : R.string.content_error);
		final Notification notification = new Notification(android.R.drawable.stat_sys_download_done, ticker, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		// Request code notificationId with FLAG_CANCEL_CURRENT gives each finished download its
		// own PendingIntent instead of sharing one.
		final PendingIntent contentIntent = PendingIntent.getActivity(this, notificationId, new Intent(),
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		notification.setLatestEventInfo(getApplicationContext(), title, message, contentIntent);
		return notification;
	}

	/**
	 * 下载取消 通知
	 */
	private Notification createDownloadCancelNotification(String title) {
		final String message = getString(R.string.download_cancel_hint);
		final Notification notification = new Notification(android.R.drawable.stat_sys_download_done, message, System.currentTimeMillis());
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		notification.setLatestEventInfo(getApplicationContext(), title, message, contentIntent);
		return notification;
	}

	/**
	 * 开始下载文件
	 */
	private void startFileDownload(final VideoPartEntity part, final File file) {
		final String urlString = part.videoUrl;
		final String title = getTitle(part);
		// Membership in this list is the part's running state: onStart's duplicate check,
		// hasDownloadingUrl and the three handlers below all read it.
		mDownloadingParts.add(part);
		// Ids cycle over 256 values, so a newer download can reuse the id of a long-finished
		// notification.
		final int notificationId = NetworkNotifications.Instance().getBookDownloadingId();
		final Notification notification = createDownloadProgressNotification(title);
		// Recorded so onDestroy can cancel the notification; the finish and cancel handlers remove
		// the id again.
		myOngoingNotifications.add(notificationId);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, notification);
		// Moves the row out of the waiting state at once.
		sendDownloadedProgressBroadcast(part.id, true, 0);

		/**
		 * 下载进度更新
		 */
		final Handler progressHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Every handler checks the list first, so messages for a download that was
				// already finished, cancelled or dropped in onDestroy do nothing.
				if (mDownloadingParts.contains(part)) {
					// what carries the percentage, 0 to 98, as capped in handleStream.
					final int progress = msg.what;
					sendDownloadedProgressBroadcast(part.id, false, progress);
					notification.contentView.setTextViewText(R.id.download_notification_progress_text, progress + "%");
					// The same Notification and RemoteViews are updated and posted again under the
					// same id, replacing the previous progress.
					notification.contentView.setProgressBar(R.id.download_notification_progress_bar, 100, progress, false);
					((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(notificationId, notification);
				}
			}
		};

		/**
		 * 下载完成: what 1 for success, 0 for failure
		 */
		final Handler downloadFinishHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mDownloadingParts.contains(part)) {
					final boolean success = msg.what == 1;
					mDownloadingParts.remove(part);
					// A cancel that came after the last byte is moot now.
					mCancelledUrls.remove(urlString);
					if (success) {
						// The done state is stored on the part and written through
						// DBVideoDownloadManager, which is closed right after this single update.
						part.downloadState = "book.zip.state.download.done";
						final DBVideoDownloadManager dbVideoDownloadManager = new DBVideoDownloadManager(getApplicationContext());
						dbVideoDownloadManager.updatepartEntity(part);
						dbVideoDownloadManager.closeDB();
						sendDownloadedProgressBroadcast(part.id, true, 100);
						// The part lists re-read the "downloaded" state from the database.
						sendBroadcast(new Intent(HctConstants.RECEIVER_VIDEOSHELF_ACTIVITY_DOWNLOAD_UPDATE_PARTS));
					} else {
						// Failure here means perform threw a ZLNetworkException, after which the
						// download thread has already deleted the file.
						sendDownloadedProgressBroadcast(part.id, true, 0);
					}
					final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					// The ongoing progress notification is cancelled first, then an auto-cancel
					// result notification is posted under the same id.
					manager.cancel(notificationId);
					myOngoingNotifications.remove(notificationId);
					manager.notify(notificationId, createDownloadFinishNotification(title, success, notificationId));
					// If a waiting part starts, this download's start count is handed to it;
					// otherwise the count is released.
					if (!startWaitingDownload()) {
						doStop();
					}
				}
			}
		};

		/**
		 * 下载取消
		 */
		final Handler downloadCancelHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (mDownloadingParts.contains(part)) {
					mDownloadingParts.remove(part);
					mCancelledUrls.remove(urlString);
					// A partly written video is of no use.
					file.delete();
					final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
					manager.cancel(notificationId);
					myOngoingNotifications.remove(notificationId);
					manager.notify(notificationId, createDownloadCancelNotification(title));
					if (!startWaitingDownload()) {
						doStop();
					}
				}
			}
		};

		// Empty certificate and null post data; ZLNetworkRequest keeps only the URL.
		final ZLNetworkRequest request = new ZLNetworkRequest(urlString, "", null) {
			@Override
			public void handleStream(InputStream inputStream, int length) throws IOException, ZLNetworkException {
				final OutputStream outputStream;
				try {
					outputStream = new FileOutputStream(file);
				} catch (FileNotFoundException e) {
					// The message code and the path become the exception text, and the download
					// thread treats the exception as a failure.
					throw new ZLNetworkException("couldntCreateFileMessage", file.getPath());
				}
				try {
					long count = 0;
					long nextUpdate = System.currentTimeMillis() + 2000;
					final byte[] buffer = new byte[8192];
					// A cancel seen here ends the loop normally, so perform returns without an
					// exception. The thread then checks the set again to choose the cancel
					// handler.
					while (!mCancelledUrls.contains(urlString)) {
						final int size = inputStream.read(buffer);
						// A size of 0 or -1 ends the loop as end of stream.
						if (size <= 0) {
							break;
						}
						outputStream.write(buffer, 0, size);
						count += size;
						// Progress goes out at most every 2 s (the download screen divides the
						// file growth by 2 to show the speed). With an unknown length there is
						// no percentage to send.
						final long current = System.currentTimeMillis();
						// Example: with length 10,000,000 and 4,500,000 bytes read, the message is
						// 45. At 9,950,000 bytes the 99 is capped to 98.
						if (length > 0 && current > nextUpdate) {
							nextUpdate = current + 2000;
							// Capped at 98, because the video screens take 99 and 100 as done.
							progressHandler.sendEmptyMessage((int) Math.min(98, count * 100 / length));
						}
					}
				} finally {
					// Both streams are closed even when a read or write throws. The IOException
					// then reaches perform and becomes a ZLNetworkException.
					inputStream.close();
					outputStream.close();
				}
			}
		};

		// The handlers were created in onStart's thread, the main thread, so all state changes
		// they make run there.
		final Thread downloader = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				try {
					ZLNetworkManager.Instance().perform(request);
					success = true;
				} catch (ZLNetworkException e) {
					e.printStackTrace();
					file.delete();
				}
				// The cancel set takes precedence over the outcome: a cancelled part goes to the
				// cancel handler whether perform succeeded or failed.
				if (mCancelledUrls.contains(urlString)) {
					downloadCancelHandler.sendEmptyMessage(0);
				} else {
					downloadFinishHandler.sendEmptyMessage(success ? 1 : 0);
				}
			}
		});
		downloader.setPriority(Thread.MIN_PRIORITY);
		downloader.start();
	}

	// 	发送给视频下载界面的进度广播; download_url 带的是视频片段的 id
	private void sendDownloadedProgressBroadcast(String partId, boolean isSwitch, int progress) {
		// progress is -1 for waiting, 0 for start or failure, 1 to 98 while running, and 100 when
		// done. The boolean marks a state change rather than a plain progress update.
		final Intent intent = new Intent(HctConstants.RECEIVER_VIDEOSHELF_ACTIVITY_DOWNLOAD_UPDATE);
		intent.putExtra("download_url", partId);
		intent.putExtra("switch.download.state", isSwitch);
		intent.putExtra("progress", progress);
		sendBroadcast(intent);
	}

	private boolean contains(String videoUrl) {
		return findPart(mDownloadingParts, videoUrl) != null || findPart(mWaitingParts, videoUrl) != null;
	}

	private static VideoPartEntity findPart(List<VideoPartEntity> parts, String videoUrl) {
		for (final VideoPartEntity part : parts) {
			// Parts are compared by URL string only; the part id plays no role in duplicate
			// detection or cancelling.
			if (part.videoUrl.equals(videoUrl)) {
				return part;
			}
		}
		return null;
	}
}
