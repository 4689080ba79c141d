/*
 * Static helpers that start downloads by sending ACTION_VIEW intents to download services, ask for
 * confirmation when not on Wi-Fi, and delete downloaded book files. Book and video downloads each
 * use a check-then-start pair. doDownloadBook or doDownloadVideo decides whether to prompt, and
 * the matching doDownload overload builds the intent with the URL as data and the title and
 * notification flags as extras.
 */
package cn.zalrorix.reader.network;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.garbelor.greenservice.model.BookListEntity;
import com.garbelor.greenservice.model.VideoTypeEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.FileCacheUtil;
import com.garbelor.greenservice.utils.Utils;

import java.io.File;
import java.util.List;

public abstract class Util {
	public static void openInBrowser(Activity activity, String url) {
		// A null URL is ignored and nothing is started.
		if (url != null) {
			activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse(url)));
		}
	}

	public static void doDownloadBook(final Activity activity,
			final BookListEntity.BookEntity book) {
		if (book != null) {
			// On Wi-Fi the download starts at once. Otherwise a dialog asks first: only the
			// positive button starts the download, and the negative button just closes the dialog.
			if (Utils.isWifiNetworkConnected(activity)) {
				doDownload(activity, book);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getString(R.string.dialog_default_title_hint))
						.setMessage(
								activity.getString(R.string.dialog_network_3g_wran))
						.setPositiveButton(activity.getString(R.string.dialog_confirm_hint),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										doDownload(activity, book);
									}
								})
						.setNegativeButton(activity.getString(R.string.dialog_cancel_hint), null).create()
						.show();
			}
		}
	}

	/**
	 * The receiving service gets the URL as intent data. The entity itself also travels as the
	 * "BookEntity" extra, which the putExtra overload requires to be storable in an Intent.
	 * Notifications.ALL, value 3, sets both flag bits.
	 */
	public static void doDownload(final Activity activity,
			final BookListEntity.BookEntity book) {
		final Uri uri = Uri.parse(book.download_url);
		List<String> segments = uri.getPathSegments();
		final String lastSegment = segments.get(segments.size() - 1)
				.toLowerCase();
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(book.download_url), activity
						.getApplicationContext(), BookDownloaderService.class);
		intent.putExtra(
				UpdateVersionService.SHOW_NOTIFICATIONS_KEY,
				UpdateVersionService.Notifications.ALL);
		intent.putExtra(UpdateVersionService.BOOK_FORMAT_KEY, book.suffix);
		intent.putExtra("BookEntity", book);
		intent.putExtra(UpdateVersionService.TITLE_KEY, book.displayName);
		activity.startService(intent);
	}

	/**
	 * Starts UpdateVersionService with the APK URL as intent data. Its onStart derives the local
	 * .apk path from that URL and begins the download.
	 */
	public static void dowloadApk(final Activity activity, String downloadUrl) {
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(downloadUrl), activity.getApplicationContext(),
				UpdateVersionService.class);
		intent.putExtra(UpdateVersionService.SHOW_NOTIFICATIONS_KEY,
				UpdateVersionService.Notifications.ALL);
		activity.startService(intent);
	}

	/**
	 * The path comes from the same makeBookFileName call used for downloads, so it names the
	 * downloaded file. Any exception, including one from a null book, is caught and printed.
	 */
	public static void tryToDeleteBookZip(BookListEntity.BookEntity book, Context context) {
		try {
			String fileName = BookListEntity.BookEntity.makeBookFileName(
					book.download_url, book.suffix, context);
			if (fileName != null) {
				File entityFile = new File(fileName);
				entityFile.delete();
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	public static void tryToDeleteBook(BookListEntity.BookEntity book, Context context) {
		try {
			String fileName = BookListEntity.BookEntity.makeBookFileName(
					book.download_url, book.suffix, context);
			if (fileName != null) {
				File entityFile = new File(fileName);
				entityFile.delete();
				FileCacheUtil fileCacheUtil = new FileCacheUtil();
				// Also removes the directory named by the path with ".zip" stripped, e.g.
				// "/books/a.zip" gives "/books/a". replace removes every ".zip" occurrence, not
				// only the suffix.
				fileCacheUtil.deleteFileDirectory(fileName.replace(".zip", ""));
			}
		} catch (Exception e) {

			e.printStackTrace();
		}
	}
	
	public static void doDownloadVideo(final Activity activity,final VideoTypeEntity.VideoDetailEntity.VideoPartEntity  book) {
		if (book != null) {
			// Unlike doDownloadBook, a missing connection shows a toast and starts nothing.
			if(!Utils.isNetworkConnected(activity)){
				Toast.makeText(activity, activity.getString(R.string.net_error_hint), Toast.LENGTH_LONG).show();
			}else if (Utils.isWifiNetworkConnected(activity)) {
				doDownload(activity, book);
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(activity.getString(R.string.dialog_default_title_hint))
						.setMessage(
								activity.getString(R.string.dialog_network_3g_wran))
						.setPositiveButton(activity.getString(R.string.dialog_confirm_hint),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										doDownload(activity, book);
									}
								})
						.setNegativeButton(activity.getString(R.string.dialog_cancel_hint), null).create()
						.show();
			}
		}
	}

	/**
	 * Sends the video URL to VideoDownloaderService. No format extra is added, only the
	 * notification flags, the entity and the video name as title.
	 */
	public static void doDownload(final Activity activity,
			final VideoTypeEntity.VideoDetailEntity.VideoPartEntity  book) {
		final Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(book.videoUrl), activity
						.getApplicationContext(), VideoDownloaderService.class);
		intent.putExtra(UpdateVersionService.SHOW_NOTIFICATIONS_KEY, UpdateVersionService.Notifications.ALL);
		intent.putExtra("BookEntity", book);
		intent.putExtra(UpdateVersionService.TITLE_KEY, book.videoName);
		activity.startService(intent);
	}
}
