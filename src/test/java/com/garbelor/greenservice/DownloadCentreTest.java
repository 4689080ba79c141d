/*
 * Drives the download centre through Robolectric against the stub server. State is read both from
 * the rows on screen and from the database, through a DbController that category() rebuilds for
 * each list screen. Helpers find rows in the ExpandableListView by packed position or by their
 * BookEntity tag, and shown() turns a row into a string of visible control names so tests compare
 * states as text. Tests mostly open a category, expand a group, act, then wait. StubServer.hold
 * and resume pause and free downloads.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.Item;
import com.garbelor.greenservice.model.SerieListEntity.ChildSerieEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.SelectStoreUtil;
import com.garbelor.greenservice.utils.UnZipUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Host;
import stubserver.StubServer;

/**
 * The download centre from the home screen's tile 14: a category's manuals by child series, their download,
 * update, cancel and delete through the rows; and the choice of the storage the manuals go to, from the settings.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCentreTest {
	/** The row controls that tell a book's state, in the order shown() names them. */
	private static final int[] CONTROLS = { R.id.pb_download, R.id.tv_downloaded_size, R.id.tv_download_waiting,
			R.id.tv_download_done, R.id.tv_has_update_zip, R.id.btn_download, R.id.btn_cancel, R.id.btn_update,
			R.id.btn_delete, R.id.btn_analysis };
	/**
	 * Must match CONTROLS index by index, since shown() labels CONTROLS[i] with NAMES[i]. A
	 * control added to one array and not the other mislabels rows, or throws if NAMES is shorter.
	 */
	private static final String[] NAMES = { "progress", "downloaded", "waiting", "done", "newVersion", "download",
			"cancel", "update", "delete", "analysing" };

	private Host host;
	/**
	 * Null until category() opens a list screen, and replaced each time; state() and broadcast()
	 * use it, so a category must be opened first.
	 */
	private DbController db;

	@Before
	public void launch() throws Exception {
		// Reset before launch so the app's first sync sees the default catalogue, not one bumped
		// by an earlier test.
		StubServer.reset();
		host = Host.launch();
	}

	@After
	public void lineFree() {
		// Runs after every test, so a test that called StubServer.hold is released even if it
		// failed before its own resume.
		StubServer.resume();
	}

	/**
	 * A category lists the child series that hold its books, each series' name over its first one, with the book
	 * count; a group opens on its totals and its books; a series without books of the type keeps its header
	 * alone; the refresh button fetches the catalogue again.
	 */
	@Test
	public void categoryListsItsBooksByChildSeries() throws Exception {
		category(R.id.lyt_type_dzhc);
		assertEquals(host.app.getString(R.string.download_type_dzhc), ((TextView) host.view(R.id.tv_title)).getText());
		assertEquals(Arrays.asList("GMV5 直流变频多联机", "商用空气能热水机组", "家用空气能热水器", "变频柜式空调"),
				groups());
		View first = groupRow(0);
		assertEquals("GMV多联机", text(first, R.id.tv_name));
		assertEquals(host.app.getString(R.string.child_series_count_hint, 1), text(first, R.id.tv_child_series_count));
		assertEquals(host.app.getString(R.string.child_series_books_count_hint, 1),
				text(first, R.id.tv_child_series_books_count));
		// ic_off marks a collapsed group; after expanding, the same row shows ic_on.
		assertEquals(R.drawable.ic_off, icon(first));
		assertEquals(View.GONE, groupRow(2).findViewById(R.id.lyt_series).getVisibility());

		expand("GMV5 直流变频多联机");
		assertEquals(R.drawable.ic_on, icon(groupRow(0)));
		BookEntity book = db.getBookEntity("B001");
		host.waitUntil(() -> "2.91KB".equals(text(totalRow(0), R.id.tv_size)), "the group's total size");
		View row = bookRow("B001");
		assertEquals(book.displayName, text(row, R.id.tv_name));
		assertEquals("download", shown(row));

		host.back();
		category(R.id.lyt_type_pxjc);
		// In this category the fourth group's childSeriesName is empty; its row still shows the
		// series name 家用空调, with the child-series header hidden.
		assertEquals(Arrays.asList("GMV6 全直流变频多联机", "商用空气能热水机组", "家用空气能热水器", ""),
				groups());
		assertEquals("家用空调", text(groupRow(3), R.id.tv_name));
		assertEquals(View.GONE, groupRow(3).findViewById(R.id.lyt_child_serie_header).getVisibility());

		// After bumpCatalogue the refresh button fetches again. The stored versionCode turning 4
		// shows the new catalogue reached the database, and the list then rebuilds to four groups.
		StubServer.bumpCatalogue();
		host.click(R.id.btn_right);
		host.waitUntil(() -> db.getBookEntity("B001").versionCode.equals("4"), "the catalogue fetched again");
		host.waitUntil(() -> groups().size() == 4, "the list again");
	}

	/**
	 * A book downloaded from its row (after the mobile-data question) shows analysing, then ready; a ready book
	 * opens its contents; delete removes its zip and unpacked folder and offers the download again.
	 */
	@Test
	public void bookIsDownloadedToReadyOpensAndIsDeleted() throws Exception {
		DownloadManagerActivityV2 screen = category(R.id.lyt_type_dzhc);
		expand("GMV5 直流变频多联机");
		// The receiver is registered before the download starts, so every broadcast about B001 is
		// recorded. The two entries show the row going from analysing to ready.
		List<String> seen = watch("B001");
		download("B001");
		assertEquals(Arrays.asList("done analysing", "done delete"), seen);

		bookRow("B001").performClick();
		host.waitFor(EntryCatalogActivity.class);
		host.waitUntil(() -> host.text().contains("第一章 系统概述"), "the book's contents");
		host.back();
		host.waitFor(DownloadManagerActivityV2.class);

		BookEntity book = db.getBookEntity("B001");
		// The zip path is built the way the app names it, and the unpacked folder is derived from
		// that path, so the test checks the files the app wrote.
		File zip = new File(BookEntity.makeBookFileName(book.download_url, book.suffix, screen));
		File unpacked = new File(UnZipUtil.getDeCompressionFilePath(zip.getPath()));
		assertTrue(zip.isFile() && unpacked.isDirectory());
		bookRow("B001").findViewById(R.id.btn_delete).performClick();
		// Checked with no wait, so the files, the state and the row must all be updated within the
		// delete click.
		assertFalse(zip.exists() || unpacked.exists());
		assertEquals("book.zip.state.already.delete", db.getBookEntity("B001").bookZipState);
		assertEquals("download", shown(bookRow("B001")));
	}

	/**
	 * "Download all" of a group asks about mobile data and fetches its books; once the server has a newer
	 * version and the list is refreshed, the group is marked new and "update all" fetches the new version.
	 */
	@Test
	public void groupIsDownloadedAndUpdatedAsAWhole() throws Exception {
		category(R.id.lyt_type_dzhc);
		expand("GMV5 直流变频多联机");
		// Baseline of the server's count for GMV5_SM; the group download and the update must raise
		// it by exactly 2, one fetch each.
		int counted = StubServer.downloadCount("GMV5_SM");
		totalRow(0).findViewById(R.id.btn_download).performClick();
		// confirm() answers the mobile-data question that the download-all button raises.
		confirm();
		host.waitUntil(() -> state("B001").equals("book.zip.state.analisis.done"), "the group downloaded");

		StubServer.bumpCatalogue();
		host.click(R.id.btn_right);
		// The refresh rebuilds the list, so the group is expanded again below before its rows are
		// read.
		host.waitUntil(() -> groups().size() == 4, "the list fetched again");
		expand("GMV5 直流变频多联机");
		host.waitUntil(() -> groupRow(0).findViewById(R.id.iv_new).getVisibility() == View.VISIBLE, "the new marker");
		assertEquals("newVersion update delete", shown(bookRow("B001")));
		totalRow(0).findViewById(R.id.btn_update).performClick();
		confirm();
		// An empty bCanUpdate shows the update reached the database; the row is awaited separately
		// after that.
		host.waitUntil(() -> db.getBookEntity("B001").bCanUpdate.equals(""), "the new version fetched");
		host.waitUntil(() -> "done delete".equals(shown(bookRow("B001"))), "the row ready");
		assertEquals("book.zip.state.analisis.done", state("B001"));
		assertEquals(counted + 2, StubServer.downloadCount("GMV5_SM"));
	}

	/**
	 * With three downloads on the line a fourth waits; cancel takes it out of the queue for good. The refresh
	 * button does nothing while something downloads.
	 */
	@Test
	public void waitingDownloadIsCancelledAndRefreshWaits() throws Exception {
		category(R.id.lyt_type_dzhc);
		// From here on no download finishes, so B001, B004 and B007 stay on the line while B002,
		// from another category, is queued.
		StubServer.hold();
		expand("GMV5 直流变频多联机");
		startDownload("B001");
		expand("商用空气能热水机组");
		startDownload("B004");
		expand("变频柜式空调");
		startDownload("B007");
		host.back();
		category(R.id.lyt_type_zdjs);
		expand("GMV5 直流变频多联机");
		startDownload("B002");
		host.waitUntil(() -> "waiting cancel".equals(shown(bookRow("B002"))), "the fourth book waiting");

		host.click(R.id.btn_right);
		// The loading panel staying hidden shows the refresh click was ignored while downloads
		// run.
		assertEquals(View.GONE, host.view(R.id.lyt_default_list_load).getVisibility());
		int counted = StubServer.downloadCount("GMV_ERR");
		bookRow("B002").findViewById(R.id.btn_cancel).performClick();
		// Cancel resets the row at once, before the server resumes.
		assertEquals("download", shown(bookRow("B002")));
		StubServer.resume();
		for (String id : new String[] { "B001", "B004", "B007" }) {
			host.waitUntil(() -> state(id).equals("book.zip.state.analisis.done"), id + " downloaded");
		}
		// After the three finish, half a second more lets any queued work run. B002 must then
		// still be cancelled with its download count unchanged, so it never started.
		host.run(500);
		assertEquals("book.zip.state.already.cancel", state("B002"));
		assertEquals(counted, StubServer.downloadCount("GMV_ERR"));
	}

	/**
	 * A book row shows the controls of the state the service's broadcast leaves in the database; plain progress
	 * is drawn at most once in two seconds, a change of state at once.
	 */
	@Test
	public void bookRowFollowsTheStateOfEachBroadcast() throws Exception {
		category(R.id.lyt_type_dzhc);
		expand("GMV5 直流变频多联机");
		// Each pair is a state written to the database and the controls the row must then show;
		// the empty state, failure, cancel and delete all show only download.
		String[][] states = { { "book.zip.state.download.waiting", "waiting cancel" },
				{ "book.zip.state.analisis.ing", "done analysing" }, { "book.zip.state.analisis.done", "done delete" },
				{ "book.zip.state.download.fail", "download" }, { "book.zip.state.already.cancel", "download" },
				{ "book.zip.state.already.delete", "download" }, { "", "download" } };
		for (String[] state : states) {
			broadcast("B001", state[0], 0, true);
			// The state string is the assertion message, so a failure names the case that broke.
			assertEquals(state[0], state[1], shown(bookRow("B001")));
		}
		broadcast("B001", "book.zip.state.download.ing", 40, false);
		View row = bookRow("B001");
		assertEquals("progress downloaded cancel", shown(row));
		assertEquals(40, ((ProgressBar) row.findViewById(R.id.pb_download)).getProgress());
		String fileSize = db.getBookEntity("B001").bookFileSize;
		// Strips the one-character unit and scales the number by the progress; a bookFileSize of
		// 5.00M at 40 would show 2.00M.
		float all = Float.parseFloat(fileSize.substring(0, fileSize.length() - 1));
		assertEquals(String.format("%.2f", all * 40 / 100) + fileSize.substring(fileSize.length() - 1),
				text(row, R.id.tv_downloaded_size));
		broadcast("B001", "book.zip.state.download.ing", 60, false);
		// This 60 arrives as plain progress right after the 40, inside the two-second window, so
		// the bar keeps 40; the same 60 sent as a state switch is drawn at once.
		assertEquals(40, ((ProgressBar) row.findViewById(R.id.pb_download)).getProgress());
		broadcast("B001", "book.zip.state.download.ing", 60, true);
		assertEquals(60, ((ProgressBar) row.findViewById(R.id.pb_download)).getProgress());
	}

	/**
	 * With the device's storage alone, the storage screen (tile 15, the storage row) hides the card row and puts the
	 * choice back on internal.
	 */
	@Test
	public void withOneStoragePathTheCardIsNoChoice() throws Exception {
		Home.login(host, "13800000001");
		// Saving the card choice first shows that the screen itself resets it to 0 when there is
		// no card.
		SelectStoreUtil.save(host.app, 1);
		storageScreen();
		assertEquals(View.GONE, host.view(R.id.lyt_download_outter_sd).getVisibility());
		assertTrue(((CheckBox) host.view(R.id.cb_inner)).isChecked());
		assertEquals(0, SelectStoreUtil.get(host.app));
	}

	/**
	 * With a card in the device, the storage screen offers it; choosing it copies the downloaded books and
	 * videos onto the card and saves the choice, so the next download goes to the card.
	 */
	@Test
	public void choosingTheCardCopiesTheFilesAndLaterDownloadsGoThere() throws Exception {
		File card = host.insertCard();
		DownloadManagerActivityV2 screen = category(R.id.lyt_type_dzhc);
		String storage = Environment.getExternalStorageDirectory().getPath();
		expand("GMV5 直流变频多联机");
		download("B001");
		BookEntity book = db.getBookEntity("B001");
		// Kept relative to the external storage root, so the same path can be looked up under the
		// card after the copy.
		String zip = BookEntity.makeBookFileName(book.download_url, book.suffix, screen).substring(storage.length());
		// A video written by the test into the cache folder, so the copy can be checked for videos
		// as well as books.
		File video = new File(storage, "hct/gree/sales_service/cache/video/P1.mp4");
		video.getParentFile().mkdirs();
		Files.write(video.toPath(), new byte[] { 1, 2, 3 });

		// Two backs lead from the book list through the download centre to the home screen, where
		// storageScreen() taps tile 15.
		host.back();
		host.back();
		storageScreen();
		assertEquals(View.VISIBLE, host.view(R.id.lyt_download_outter_sd).getVisibility());
		assertTrue(((CheckBox) host.view(R.id.cb_inner)).isChecked());
		host.click(R.id.lyt_download_outter_sd);
		host.waitUntil(() -> ((CheckBox) host.view(R.id.cb_outter)).isChecked(), "the card chosen");
		assertEquals(host.app.getString(R.string.download_store_set_success), ShadowToast.getTextOfLatestToast());
		assertEquals(1, SelectStoreUtil.get(host.app));
		assertTrue(new File(card, zip).isFile());
		// The zip and its unpacked contents, marked by B001.txt, must both be on the card at the
		// same relative paths.
		assertTrue(new File(card, UnZipUtil.getDeCompressionFilePath(zip) + "/B001.txt").isFile());
		assertTrue(new File(card, "hct/gree/sales_service/cache/video/P1.mp4").isFile());

		host.back();
		host.back();
		screen = category(R.id.lyt_type_dzhc);
		expand("变频柜式空调");
		download("B007");
		BookEntity next = db.getBookEntity("B007");
		String nextZip = BookEntity.makeBookFileName(next.download_url, next.suffix, screen);
		// A book downloaded after the choice is named under the card, and its zip exists there.
		assertTrue(nextZip, nextZip.startsWith(card.getPath()) && new File(nextZip).isFile());
	}

	/** Logs in if not yet done, taps the home screen's tile of that id. */
	private void tile(int id) throws Exception {
		// Login is skipped when the home screen is already in front, for example after backing out
		// of other screens.
		if (!(host.current() instanceof MainActivityV2)) {
			Home.login(host, "13800000001");
		}
		ViewGroup grid = (ViewGroup) host.view(R.id.gridview);
		for (int i = 0; i < grid.getChildCount(); i++) {
			// Every child whose Item tag has that id is clicked; with no match nothing is clicked,
			// and the caller's waitFor then fails.
			if (((Item) grid.getChildAt(i).getTag()).getId() == id) {
				grid.getChildAt(i).performClick();
			}
		}
		host.step();
	}

	/** Taps tile 14 (unless the download centre is open) and then the category's row; returns its list once shown. */
	private DownloadManagerActivityV2 category(int row) throws Exception {
		// Skips the tile when the download centre is already open, so a test can back out of one
		// category and open another.
		if (!(host.current() instanceof DownloadCenterActivity)) {
			tile(14);
			host.waitFor(DownloadCenterActivity.class);
		}
		host.click(row);
		DownloadManagerActivityV2 screen = host.waitFor(DownloadManagerActivityV2.class);
		// A new DbController for every list screen, so later state() calls read through the
		// current activity.
		db = new DbController(screen);
		// Waits for rows as well as visibility, since a visible but empty list gives groups()
		// nothing to find.
		host.waitUntil(() -> list().getVisibility() == View.VISIBLE && groups().size() > 0, "the category's list");
		return screen;
	}

	private ExpandableListView list() {
		return (ExpandableListView) host.view(R.id.lst_default_list);
	}

	/** The child series names of the groups. */
	private List<String> groups() {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list().getExpandableListAdapter().getGroupCount(); i++) {
			names.add(((ChildSerieEntity) list().getExpandableListAdapter().getGroup(i)).childSeriesName);
		}
		return names;
	}

	private void expand(String childSeries) throws Exception {
		ExpandableListView list = list();
		// The group must exist, because indexOf gives -1 otherwise, and it must be collapsed. A
		// click toggles an ExpandableListView group, so clicking an open one closes it and the
		// wait for its first child times out.
		int group = groups().indexOf(childSeries);
		list.performItemClick(groupRow(group), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group)),
				group);
		// The group counts as open once its child 0, the totals row, is on screen.
		host.waitUntil(() -> row(group, 0) != null, "the group " + childSeries + " open");
	}

	/**
	 * The row on screen at that place of the list (child -1: the group's own row), or null; null too while the
	 * list waits for its layout after a change.
	 */
	private View row(int group, int child) {
		ExpandableListView list = list();
		// Flat positions are stale until the pending layout runs, so no row is returned before
		// then.
		if (list.isLayoutRequested()) {
			return null;
		}
		long packed = child < 0 ? ExpandableListView.getPackedPositionForGroup(group)
				: ExpandableListView.getPackedPositionForChild(group, child);
		// The flat position minus the first visible one is the index among the views on screen. A
		// collapsed or scrolled-away row gives an index out of range, and getChildAt returns null
		// for it.
		return list.getChildAt(list.getFlatListPosition(packed) - list.getFirstVisiblePosition());
	}

	private View groupRow(int group) throws Exception {
		host.waitUntil(() -> row(group, -1) != null, "group " + group + " on screen");
		return row(group, -1);
	}

	private View totalRow(int group) throws Exception {
		// Child 0 of an open group is its totals row, holding the size and the download-all and
		// update-all buttons.
		host.waitUntil(() -> row(group, 0) != null, "the totals of group " + group);
		return row(group, 0);
	}

	/** The lyt_book of the book's row on screen. */
	private View bookRow(String bookId) throws Exception {
		host.waitUntil(() -> bookOnScreen(bookId) != null, "the row of " + bookId);
		return bookOnScreen(bookId);
	}

	private View bookOnScreen(String bookId) {
		for (int i = 0; i < list().getChildCount(); i++) {
			View book = list().getChildAt(i).findViewById(R.id.lyt_book);
			// Book rows carry their BookEntity as tag; group and totals rows have no lyt_book or
			// no tag and are skipped.
			if (book != null && book.getTag() != null && ((BookEntity) book.getTag()).id.equals(bookId)) {
				return book;
			}
		}
		return null;
	}

	/** The visible controls of a book row, by name. */
	private static String shown(View row) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < CONTROLS.length; i++) {
			if (row.findViewById(CONTROLS[i]).getVisibility() == View.VISIBLE) {
				names.add(NAMES[i]);
			}
		}
		// Names follow CONTROLS order, so a row in analysing reads "done analysing"; with nothing
		// visible the result is empty.
		return String.join(" ", names);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int icon(View groupRow) {
		// The id of the resource the background drawable was created from tells ic_on from ic_off.
		return shadowOf(((ImageView) groupRow.findViewById(R.id.iv_switch)).getBackground()).getCreatedFromResId();
	}

	/** Taps the download button of the book's row and answers the mobile-data question. */
	private void startDownload(String bookId) throws Exception {
		bookRow(bookId).findViewById(R.id.btn_download).performClick();
		confirm();
	}

	private void download(String bookId) throws Exception {
		startDownload(bookId);
		// Waits for the database state first, then for the row, which follows the broadcast.
		host.waitUntil(() -> state(bookId).equals("book.zip.state.analisis.done"), bookId + " downloaded");
		host.waitUntil(() -> "done delete".equals(shown(bookRow(bookId))), "the row of " + bookId + " ready");
	}

	private void confirm() throws Exception {
		// Presses the positive button of the latest dialog, here the mobile-data question, then
		// steps so its result runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	private String state(String bookId) {
		// Read from the database on every call, so waits see each new state.
		return db.getBookEntity(bookId).bookZipState;
	}

	/** What the book's row shows after each broadcast of the service about it. */
	private List<String> watch(String bookId) {
		List<String> seen = new ArrayList<>();
		String url = db.getBookEntity(bookId).download_url;
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Only broadcasts for this book's download_url are recorded, each as the row's
				// visible controls at that moment.
				if (url.equals(intent.getStringExtra("download_url"))) {
					seen.add(shown(bookOnScreen(bookId)));
				}
			}
		}, new IntentFilter("cn.zalrorix.intent.action.bookshelf.download.update"));
		return seen;
	}

	/** The book's state and progress in the database, then the broadcast the service would send about it. */
	private void broadcast(String bookId, String state, int progress, boolean switched) throws Exception {
		BookEntity book = db.getBookEntity(bookId);
		// State and progress go into the database first, because the row reads its state from
		// there when the broadcast arrives.
		book.bookZipState = state;
		book.progress = progress;
		db.updateBookZipState(book);
		db.updateBookProgress(book);
		host.app.sendBroadcast(new Intent("cn.zalrorix.intent.action.bookshelf.download.update")
				.putExtra("download_url", book.download_url).putExtra("switch.download.state", switched)
				.putExtra("progress", progress));
		host.step();
	}

	/** Opens the storage choice from the home screen: tile 15, then the settings' storage row. */
	private void storageScreen() throws Exception {
		tile(15);
		host.waitFor(SettingActivity.class);
		host.click(R.id.lyt_download_setting);
		host.waitFor(DownloadStoreSettingActivity.class);
	}
}
