/*
 * Runs real downloads through BookDownloaderService against the stub server and checks each book's
 * state through the app's database, the same place the download screens read it from. One test
 * starts from a logged-in home screen with its synced catalogue. The others put catalogue books
 * into the database themselves and start downloads from a bare Activity. The stub server can hold
 * its answers, which lets a test cancel downloads while they are still running. It must be resumed
 * after every test, so that no answers stay stuck.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;

import cn.zalrorix.reader.network.BookDownloaderService;
import cn.zalrorix.reader.network.BookDownloaderServiceConnection;
import cn.zalrorix.reader.network.Util;

import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.DbEntryController;
import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.EntryCatalogEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.service.HctApplication;
import com.garbelor.greenservice.utils.UnZipUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.Host;
import stubserver.StubServer;

/**
 * The book download as the manual screens start it: Util.doDownloadBook/doDownload on a catalogue book that the app
 * keeps in its database, run by BookDownloaderService against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class BookDownloadTest {
	private Host host;
	private Activity screen;
	private DbController db;
	/**
	 * The catalogue's zip books, filled by catalogue() in server order.
	 * threeAtOnceTheRestWaitAndCancel needs at least five of them.
	 */
	private final List<BookEntity> books = new ArrayList<>();

	@Before
	public void launch() throws Exception {
		host = Host.launch();
	}

	@After
	public void lineFree() {
		// A test that fails while the server is held would otherwise leave later requests waiting
		// forever.
		StubServer.resume();
	}

	/**
	 * A book of the catalogue the home screen synced: on mobile data the user confirms first; the zip is downloaded,
	 * unpacked next to itself and analysed into entry.db (analysing, then done), and the server counts the download.
	 */
	@Test
	public void bookIsDownloadedUnpackedAndAnalysed() throws Exception {
		screen = Home.login(host, "13800000001");
		db = new DbController(screen);
		BookEntity book = db.getBookEntity("B001");
		// The server's count before the download, so that the assertion at the end expects exactly
		// one more.
		int counted = StubServer.downloadCount(book.bookName);
		// The receiver is registered before the download starts, so that no progress broadcast is
		// missed.
		List<String> states = watch(book);
		Util.doDownloadBook(screen, book);
		// This confirms the mobile-data prompt that doDownloadBook shows before it starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitUntil(() -> state(book).equals("book.zip.state.analisis.done"), "the book analysed");
		// The database was read at each broadcast for this book, and only these two states were
		// seen, in this order.
		assertEquals(Arrays.asList("book.zip.state.analisis.ing", "book.zip.state.analisis.done"), states);

		// The unpack folder is derived from the same file name that the zip was saved under.
		String unpacked = UnZipUtil.getDeCompressionFilePath(BookEntity.makeBookFileName(book.download_url, book.suffix, screen));
		assertTrue(new File(unpacked, book.id.toUpperCase() + ".txt").isFile());
		DbEntryController entries = new DbEntryController(((HctApplication) screen.getApplication()).getDbEntryAdapter());
		EntryCatalogEntity catalog = entries.getEntryCatalogEntity(book.id, "");
		String contents = entries.getEntryEntity(book.id, catalog.dataList.get(0).dataList.get(0).id).contents;
		Matcher picture = Pattern.compile("BOOKID=([^&\"]+)&ID=([^\"]+)").matcher(contents);
		assertTrue(contents, picture.find());
		assertTrue(new File(unpacked, picture.group(1) + "/" + picture.group(2)).isFile());
		// The download count is reported to the server after the analysis, so the test waits for
		// it.
		host.waitUntil(() -> StubServer.downloadCount(book.bookName) == counted + 1, "the download counted");
	}

	/** A book the server doesn't have ends in the fail state, with no file left behind. */
	@Test
	public void failedDownloadEndsInFailState() throws Exception {
		catalogue();
		BookEntity book = BookEntity.parse(new JSONObject().put("id", "B999").put("bookName", "WITHDRAWN")
				.put("displayName", "已下架资料").put("suffix", "zip").put("versionCode", "1"));
		// The book must be in the database, because state() reads it from there.
		db.insert(book);
		Util.doDownload(screen, book);
		host.waitUntil(() -> state(book).equals("book.zip.state.download.fail"), "the fail state");
		// A failed download leaves no partial zip at the path it would have been saved to.
		assertFalse(new File(BookEntity.makeBookFileName(book.download_url, book.suffix, screen)).exists());
	}

	/**
	 * Three downloads run at once and the rest wait. Cancel stops a running download (while its answer is on the
	 * line) and drops a waiting one; the other waiting book starts when a place is free.
	 */
	@Test
	public void threeAtOnceTheRestWaitAndCancel() throws Exception {
		catalogue();
		BookDownloaderServiceConnection connection = new BookDownloaderServiceConnection();
		// The test binds its own connection, so that it can ask about downloads and cancel them.
		screen.bindService(new Intent(screen, BookDownloaderService.class), connection, Context.BIND_AUTO_CREATE);
		int counted = StubServer.downloadCount(books.get(4).bookName);
		// While the server is held, the first three downloads stay in progress, so the fourth and
		// fifth have to wait.
		StubServer.hold();
		for (BookEntity book : books.subList(0, 5)) {
			Util.doDownload(screen, book);
		}
		host.step();
		// Books 3 and 4 waiting after all five started shows that at most three run at once.
		assertEquals("book.zip.state.download.waiting", state(books.get(3)));
		assertEquals("book.zip.state.download.waiting", state(books.get(4)));
		assertTrue(connection.hasDownloadingUrl());
		// Book 0 is running, so cancelling it stops its held request.
		assertTrue(connection.cancelDownloadingUrl(books.get(0).download_url));
		// Book 4 is only waiting, so cancelling it removes it from the queue, and it is then no
		// longer reported as being downloaded.
		assertTrue(connection.cancelDownloadingUrl(books.get(4).download_url));
		assertFalse(connection.isBeingDownloaded(books.get(4).download_url));
		StubServer.resume();

		// Cancelling book 0 freed a place, so book 3 starts; the loop ends when no download is
		// left.
		host.waitUntil(() -> !connection.hasDownloadingUrl(), "all downloads over");
		for (BookEntity book : books.subList(1, 4)) {
			assertEquals("book.zip.state.analisis.done", state(book));
		}
		// The stopped download's state in the database is back to empty.
		assertEquals("", state(books.get(0)));
		// The dropped book keeps the waiting state it had, and the unchanged server count shows
		// that it never reached the server.
		assertEquals("book.zip.state.download.waiting", state(books.get(4)));
		assertEquals(counted, StubServer.downloadCount(books.get(4).bookName));
		String cancelled = screen.getString(R.string.download_cancel_hint);
		boolean told = false;
		for (Notification notification : shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications()) {
			// Any one notification whose ticker shows the cancel hint is enough.
			told |= cancelled.equals(String.valueOf(notification.tickerText));
		}
		assertTrue(told);
	}

	/** A screen to start downloads from, and the catalogue's zip books in the app's database. */
	private void catalogue() throws Exception {
		// A bare activity is used, so no login or home-screen sync runs. The catalogue is fetched
		// straight from the stub server through HctController.
		screen = Robolectric.buildActivity(Activity.class).setup().get();
		db = new DbController(screen);
		@SuppressWarnings("unchecked")
		List<BookEntity> all = (List<BookEntity>) new HctController(screen).getAllBooks().data;
		for (BookEntity book : all) {
			// Only zip books go in, since the download path unpacks and analyses zips.
			if (book.suffix.equals("zip")) {
				db.insert(book);
				books.add(book);
			}
		}
	}

	private String state(BookEntity book) {
		return db.getBookEntity(book.id).bookZipState;
	}

	/** The book's state in the database at each progress broadcast of the service, as the download screens read it. */
	private List<String> watch(BookEntity book) {
		List<String> states = new ArrayList<>();
		screen.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// The broadcast is shared by all downloads, so only those carrying this book's url
				// are recorded.
				if (book.download_url.equals(intent.getStringExtra("download_url"))) {
					states.add(state(book));
				}
			}
		}, new IntentFilter("cn.zalrorix.intent.action.bookshelf.download.update"));
		return states;
	}
}
