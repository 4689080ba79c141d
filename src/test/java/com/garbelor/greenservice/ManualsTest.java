/*
 * Drives the manuals screens end to end under Robolectric against the stub server, which is reset
 * before every test. Most tests log in through Home, and the helpers then chain together. manuals
 * opens a tile's search screen, and search picks a series and a child series from their popups and
 * reads back the listed names. tapRow and confirm walk through the download dialogs, and
 * waitUntilReady polls the book's zip state in the local database. openManual joins these steps to
 * reach a filled contents list. Other helpers build the intents the app's own utilities build, so
 * contents, entry readers and the advice screen can be started directly.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.zalrorix.reader.network.Util;

import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.ctr.DbEntryController;
import com.garbelor.greenservice.ctr.DbKeywordController;
import com.garbelor.greenservice.fragment.EntryDetailFragment;
import com.garbelor.greenservice.model.BookListEntity.BookEntity;
import com.garbelor.greenservice.model.BookZipTxtEntity;
import com.garbelor.greenservice.model.EntryCatalogEntity;
import com.garbelor.greenservice.model.EntryCatalogEntity.EntryLevel1Entity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.service.HctApplication;
import com.garbelor.greenservice.ui.widget.ScrollWebView;
import com.garbelor.greenservice.utils.EntryDetailUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.VerticalViewPager;

import stubserver.Host;
import stubserver.StubServer;

/** Manuals: find one by series and keyword, download and open it, read its contents and entries, zoom, send advice. */
@RunWith(RobolectricTestRunner.class)
public class ManualsTest {

	/**
	 * Runs before each test so that click counts, stored advice and forced failures from an
	 * earlier test cannot change this one's results.
	 */
	@Before
	public void serverData() {
		StubServer.reset();
	}

	/** Logs in; the home screen's first load syncs the catalogue to the local databases. */
	static Host loggedIn() throws Exception {
		Host host = Host.launch();
		Home.login(host, "13800000001");
		return host;
	}

	/** Logs in and taps a home tile: 11 quick fault lookup (002), 12 fault guides (001), 13 training material (003). */
	static Host manuals(int tile) throws Exception {
		Host host = loggedIn();
		// The step after the click lets the tap's work run, and waitFor returns once the search
		// screen is current, so callers can use its views at once.
		Home.tile(host, tile).performClick();
		host.step();
		host.waitFor(TechnicalDataActivityV4.class);
		return host;
	}

	static void start(Host host, Intent intent) throws Exception {
		// Starts from whatever activity is current, so the new screen sits on top of it and
		// host.back returns there.
		host.current().startActivity(intent);
		host.step();
	}

	/** Picks a series and a child series in their popups (by place) and searches for the keyword; returns the names listed. */
	static List<String> search(Host host, int series, int childSeries, String keyword) throws Exception {
		// The series popup is used before the child series popup, and both are needed: the search
		// screen refuses with a toast while either is missing, as
		// searchNeedsASeriesAndAChildSeries shows.
		host.click(R.id.btn_series);
		pick(host, series);
		host.click(R.id.btn_child_series);
		pick(host, childSeries);
		host.type(R.id.et_input, keyword);
		host.click(R.id.btn_search);
		// The loading layout goes away whether or not anything matched, so this wait also ends for
		// an empty result.
		host.waitUntil(() -> host.view(R.id.lyt_default_list_load).getVisibility() == View.GONE, "the search result");
		// Names are read from rows the adapter draws, not from the entities, so they are what the
		// user would see.
		return texts((ListView) host.view(R.id.lst_default_list), R.id.tv_name);
	}

	/** Taps a row of the popup shown last, once its list is there. */
	static void pick(Host host, int position) throws Exception {
		// Takes the latest popup, so this must follow right after the click that opened it; the
		// popup's list may get its adapter later, which is why it waits.
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		ListView list = (ListView) popup.getContentView().findViewById(R.id.lst_default_list);
		host.waitUntil(() -> list.getAdapter() != null, "the popup's list");
		tapRow(host, list, position);
	}

	static void tapRow(Host host, ListView list, int position) throws Exception {
		// Builds a fresh row view from the adapter and passes the position as both position and
		// id, so the row does not need to be scrolled on screen.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		host.step();
	}

	/** The row of a list as the list draws it. */
	static View row(ListView list, int position) {
		// No view is given for reuse, so every call inflates a new row that reflects the adapter's
		// state at that moment; this is why expand and collapse checks call it again after each
		// click.
		return list.getAdapter().getView(position, null, list);
	}

	static List<String> texts(ListView list, int id) {
		List<String> texts = new ArrayList<>();
		// A hidden list, or one with no adapter yet, gives an empty list rather than an exception;
		// an unmatched search returns [] this way.
		if (list.getVisibility() == View.VISIBLE && list.getAdapter() != null) {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				texts.add(((TextView) row(list, i).findViewById(id)).getText().toString());
			}
		}
		return texts;
	}

	static void confirm(Host host) throws Exception {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	static BookEntity book(Host host, String bookName) {
		// Reads the book from the local database on every call, so callers see the stored state
		// now and not a copy held earlier.
		return new DbController(host.current()).getBookEntityUseBookName(bookName);
	}

	static void waitUntilReady(Host host, String bookName) throws Exception {
		// Polls until the stored zip state is the done value, the state in which tapping the row
		// opens the manual instead of offering a download.
		host.waitUntil(() -> "book.zip.state.analisis.done".equals(book(host, bookName).bookZipState), bookName + " ready");
	}

	/** Downloads a manual through the app's download service, as the download screen does. */
	static void download(Host host, String bookName) throws Exception {
		// Calls the download utility with the stored entity, which skips the confirm dialogs that
		// tapping a row brings up.
		Util.doDownload(host.current(), book(host, bookName));
		host.step();
		waitUntilReady(host, bookName);
	}

	/**
	 * From a home tile, finds the manual of the first series' first child series, downloads it and opens its
	 * contents; returns once the contents list is filled.
	 */
	static Host openManual(int tile) throws Exception {
		Host host = manuals(tile);
		// With an empty keyword the first child series of the first series lists all of its
		// manuals of the tile's type.
		search(host, 0, 0, "");
		ListView found = (ListView) host.view(R.id.lst_default_list);
		// The name comes from the adapter's item so the readiness wait can look the book up by
		// name.
		String bookName = ((BookEntity) found.getAdapter().getItem(0)).bookName;
		// The first tap on a manual that is not yet downloaded asks to download it.
		tapRow(host, found, 0);
		confirm(host);
		confirm(host); // the warning that this is not Wi-Fi
		waitUntilReady(host, bookName);
		// The same row tapped again, now that the book is ready, opens EntryCatalogActivity
		// instead of a dialog.
		tapRow(host, found, 0);
		ListView list = (ListView) host.waitFor(EntryCatalogActivity.class).findViewById(R.id.lst_default_list);
		// The contents list is filled after the screen appears, so the helper returns only once it
		// has an adapter.
		host.waitUntil(() -> list.getAdapter() != null, "the contents");
		return host;
	}

	/** Presses Enter in a text field. */
	static void enter(Host host, int id) throws Exception {
		// Only ACTION_DOWN is sent; the search fields act on it alone.
		host.view(id).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		host.step();
	}

	/** The HTML a web view was last given, once it has some. */
	static String html(Host host, Supplier<WebView> webView) throws Exception {
		// The supplier is asked again on every poll because the web view may not exist yet when
		// this is called.
		host.waitUntil(() -> webView.get() != null && shadowOf(webView.get()).getLastLoadDataWithBaseURL() != null, "a page");
		// The data of the last loadDataWithBaseURL call is the HTML itself, not the base URL.
		return shadowOf(webView.get()).getLastLoadDataWithBaseURL().data;
	}

	static WebView entryView(Host host) {
		// The pull-to-refresh wrapper holds the real WebView, and the inner view is the one the
		// HTML is loaded into.
		return ((PullToRefreshWebView) host.view(R.id.wv_contents)).getRefreshableView();
	}

	/** Waits for the entry screen to show HTML holding the text. */
	static String entryShows(Host host, String text) throws Exception {
		// html waits only for some page, so this outer wait repeats until a page holding the text
		// arrives; an earlier page may be loaded first.
		host.waitUntil(() -> html(host, () -> entryView(host)).contains(text), "an entry with " + text);
		return html(host, () -> entryView(host));
	}

	/** The intent EntryCatalogUtil builds for a book's contents, narrowed to the children of a title when one is given. */
	static Intent contents(Host host, String bookId, String titleContents) {
		// When titleContents names a title that has a single entry, the contents screen opens that
		// entry directly, as contentsOfOneEntryOpenIt shows; an empty title lists the whole book.
		return new Intent(host.app, EntryCatalogActivity.class).putExtra("BookEntity.currentBookId", "")
				.putExtra("BookEntity.id", bookId).putExtra("BookEntity.booktypeName", "")
				.putExtra("titleContents", titleContents).putExtra("search.machine.name", "")
				.putExtra("BookEntity.displayName", "");
	}

	/** The extras EntryDetailUtil gives an entry reader for one level-1 entry of a book. */
	static Intent entry(Host host, Class<? extends Activity> reader, String bookId, String entryTitleId, String title) {
		// The catalog holds just this one level-1 entry, matching the level extra of 1.
		EntryCatalogEntity catalog = new EntryCatalogEntity();
		EntryLevel1Entity level1 = new EntryLevel1Entity();
		level1.id = entryTitleId;
		level1.bookId = bookId;
		level1.titleContents = title;
		// Copied into an ArrayList so the catalog holds a modifiable list.
		catalog.dataList = new ArrayList<>(List.of(level1));
		return new Intent(host.app, reader).putExtra("entryTitleId", entryTitleId).putExtra("EntryCatalogEntity", catalog)
				.putExtra("titleContents", title).putExtra("BookEntity.currentBookId", "").putExtra("BookEntity.id", bookId)
				.putExtra("search.machine.name", "").putExtra("level", 1);
	}

	/** Opens the advice screen as an advice button does: on an entry (entry_titleId) or a book (BookEntity.id). */
	static void advice(Host host, String extra, String id) throws Exception {
		start(host, new Intent(host.app, SubmitAdviceActivity.class).putExtra(extra, id));
		host.waitFor(SubmitAdviceActivity.class);
	}

	static String string(Host host, int id, Object... args) {
		// Formats the string with args, so expected toast and dialog texts include the same
		// numbers the app inserts.
		return host.app.getString(id, args);
	}

	@Test
	public void findAManualBySeriesChildSeriesAndKeyword() throws Exception {
		Host host = manuals(12);
		// The title shows which tile opened the screen; tile 12 is the fault guides.
		assertEquals(string(host, R.string.download_type_dzhc), ((TextView) host.view(R.id.tv_title)).getText().toString());
		// Only one manual of the first child series has the keyword in its name.
		assertEquals(List.of("GMV5直流变频多联机维修手册"), search(host, 0, 0, "维修"));
	}

	@Test
	public void searchNeedsASeriesAndAChildSeriesAndKeepsTheTypeAndKeyword() throws Exception {
		Host host = manuals(11);
		// Searching with no series picked only shows the first hint toast.
		host.click(R.id.btn_search);
		assertEquals(string(host, R.string.techical_data_two_hint), ShadowToast.getTextOfLatestToast());
		host.click(R.id.btn_series);
		pick(host, 0);
		host.click(R.id.btn_search);
		// With a series but no child series, a second, different hint is shown.
		assertEquals(string(host, R.string.techical_data_three_hint), ShadowToast.getTextOfLatestToast());

		// GMV5 holds B001 (type 001) and B002 (type 002): the quick fault lookup lists only B002.
		assertEquals(List.of("GMV多联机故障代码速查"), search(host, 0, 0, ""));
		// A keyword that matches nothing gives no rows, and the empty layout is shown instead.
		assertEquals(List.of(), search(host, 0, 0, "安装"));
		assertEquals(View.VISIBLE, host.view(R.id.lyt_default_list_empty).getVisibility());
	}

	@Test
	public void openAManualDownloadsItAndThenOpensItsContents() throws Exception {
		Host host = manuals(12);
		search(host, 0, 0, "");
		tapRow(host, (ListView) host.view(R.id.lst_default_list), 0);
		// The confirm dialog quotes the book's file size as stored in the local database.
		assertEquals(string(host, R.string.make_sure_download_content_hint, book(host, "GMV5_SM").bookFileSize),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		confirm(host);
		confirm(host); // the warning that this is not Wi-Fi
		assertEquals(string(host, R.string.downloading_started), ShadowToast.getTextOfLatestToast());
		waitUntilReady(host, "GMV5_SM");
		// Downloading does not count a click on the server; only opening the downloaded manual
		// does.
		assertEquals(0, StubServer.clicks("GMV5_SM"));

		tapRow(host, (ListView) host.view(R.id.lst_default_list), 0);
		host.waitFor(EntryCatalogActivity.class);
		// The click is reported in the background after the contents screen opens, so the test
		// waits for the count.
		host.waitUntil(() -> StubServer.clicks("GMV5_SM") == 1, "the click counted");
	}

	@Test
	public void openingFollowsTheDownloadState() throws Exception {
		Host host = manuals(11);
		search(host, 0, 0, "");
		// States are written straight into the database to put the book in each state without a
		// real download.
		DbController db = new DbController(host.current());
		BookEntity book = book(host, "GMV_ERR");
		book.bookZipState = "book.zip.state.download.ing";
		db.updateBookZipState(book);
		tapRow(host, (ListView) host.view(R.id.lst_default_list), 0);
		// While the book is downloading, a tap only shows a toast.
		assertEquals(string(host, R.string.downloading_wait_hint), ShadowToast.getTextOfLatestToast());

		book.bookZipState = "book.zip.state.analisis.ing";
		db.updateBookZipState(book);
		tapRow(host, (ListView) host.view(R.id.lst_default_list), 0);
		// While the book is being unpacked, a tap only shows a different toast.
		assertEquals(string(host, R.string.analysising_wait_hint), ShadowToast.getTextOfLatestToast());

		// Marked ready but its files are gone: it is offered again.
		book.bookZipState = "book.zip.state.analisis.done";
		db.updateBookZipState(book);
		tapRow(host, (ListView) host.view(R.id.lst_default_list), 0);
		assertEquals(string(host, R.string.make_sure_redownload_content_hint, book.bookFileSize),
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// Finding the files missing resets the stored state to already.delete, and the screen
		// stays on the search list.
		assertEquals("book.zip.state.already.delete", book(host, "GMV_ERR").bookZipState);
		assertTrue(host.current() instanceof TechnicalDataActivityV4);
	}

	@Test
	public void aPdfManualIsHandedToAViewer() throws Exception {
		Host host = manuals(13);
		// The first child series of the second series holds the training material.
		assertEquals(List.of("空气能热水器培训教材"), search(host, 1, 0, ""));
		download(host, "HW_TRAINING");
		tapRow(host, (ListView) host.view(R.id.lst_default_list), 0);
		// The first intent recorded in host.outside is the one this tap sent to another app.
		Intent viewer = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, viewer.getAction());
		assertEquals("application/pdf", viewer.getType());
		// The intent points at a file that exists on disk after the download.
		assertTrue(new File(viewer.getData().getPath()).isFile());
		assertTrue(host.current() instanceof TechnicalDataActivityV4);
		host.waitUntil(() -> StubServer.clicks("HW_TRAINING") == 1, "the click counted");
	}

	@Test
	public void contentsExpandCollapseAndSearch() throws Exception {
		Host host = openManual(11);
		ListView list = (ListView) host.view(R.id.lst_default_list);
		assertEquals(List.of("室外机故障", "通讯故障"), texts(list, R.id.tv_title_contents));
		// Level-1 rows start collapsed.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.lyt_level_1_footer).getVisibility());

		// Clicking a level-1 header opens its footer of level-2 rows, and a fresh row shows the
		// change because the adapter keeps the open state.
		row(list, 0).findViewById(R.id.lyt_level_1).performClick();
		ViewGroup level2 = (ViewGroup) row(list, 0).findViewById(R.id.lyt_level_1_footer);
		assertEquals(View.VISIBLE, level2.getVisibility());
		assertEquals("E3 低压保护", ((TextView) level2.getChildAt(1).findViewById(R.id.tv_title_contents)).getText());
		row(list, 1).findViewById(R.id.lyt_level_1).performClick(); // opening one closes the other
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.lyt_level_1_footer).getVisibility());
		// Clicking the open row again closes it.
		row(list, 1).findViewById(R.id.lyt_level_1).performClick();
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.lyt_level_1_footer).getVisibility());

		host.type(R.id.et_search_input, "E3");
		enter(host, R.id.et_search_input);
		// Searching the contents narrows the list to titles holding the text.
		host.waitUntil(() -> texts(list, R.id.tv_title_contents).equals(List.of("E3 低压保护")), "the found title");
		host.type(R.id.et_search_input, "F9");
		enter(host, R.id.et_search_input);
		// A search with no match shows a toast.
		host.waitUntil(() -> string(host, R.string.fuzzy_search_entry_catalog_is_null).equals(ShadowToast.getTextOfLatestToast()),
				"the not-found toast");
	}

	@Test
	public void contentsOfOneEntryOpenItAndIncompleteContentsClose() throws Exception {
		Host host = loggedIn();
		// The book is downloaded first so that its titles and entries are stored locally.
		download(host, "GMV_ERR");
		start(host, contents(host, "B002", "通讯故障"));
		host.waitFor(EntryDetailV3Activity.class);
		entryShows(host, "通讯线");
		// Back leaves the reader and returns to the screen the contents were started from.
		host.back();

		start(host, contents(host, "B004", "")); // not downloaded: no titles stored
		host.waitUntil(() -> string(host, R.string.is_not_complete_entry_catalog).equals(ShadowToast.getTextOfLatestToast()),
				"the incomplete toast");
		// Without stored titles, the contents screen closes itself after the toast.
		host.waitUntil(() -> !(host.current() instanceof EntryCatalogActivity), "the contents closed");
	}

	@Test
	public void readAnEntryStepThroughSearchAndOpenAPicture() throws Exception {
		Host host = openManual(12);
		ListView list = (ListView) host.view(R.id.lst_default_list);
		// Expands the second title and then taps the first level-2 row in its footer.
		row(list, 1).findViewById(R.id.lyt_level_1).performClick();
		((ViewGroup) row(list, 1).findViewById(R.id.lyt_level_1_footer)).getChildAt(0).performClick();
		host.step();
		host.waitFor(EntryDetailV3Activity.class);
		// "2.1 室外机主板" has no text of its own: its subtitles' texts are shown.
		String html = entryShows(host, "LED1常亮");
		assertTrue(html.contains("断电5分钟"));
		File picture = new File(html.replaceAll("(?s).*src=\"file://([^\"]+)\".*", "$1"));
		assertTrue(picture.getPath(), picture.isFile());
		assertEquals("2.1 室外机主板", ((TextView) host.view(R.id.tv_title)).getText().toString());

		PullToRefreshWebView pull = (PullToRefreshWebView) host.view(R.id.wv_contents);
		// Pulling from the start loads the previous entry, 1.2; pulling from the end goes forward
		// again.
		pull.setRefreshing(Mode.PULL_FROM_START);
		entryShows(host, "额定制冷量");
		assertEquals("1.2 主要参数", ((TextView) host.view(R.id.tv_title)).getText().toString());
		pull.setRefreshing(Mode.PULL_FROM_END);
		entryShows(host, "LED1常亮");

		host.type(R.id.et_search_input, "LED");
		enter(host, R.id.et_search_input);
		// Hits are wrapped in an orange font tag.
		entryShows(host, "<font style=color:white;background:orange>LED</font>");
		// The count text shows 3 for the three hits on LED.
		assertEquals(string(host, R.string.search_count_hint, 3), ((TextView) host.view(R.id.tv_search_count)).getText().toString());
		// Focusing the search field shows the stored history, which now holds the keyword just
		// searched.
		host.view(R.id.et_search_input).requestFocus();
		host.step();
		assertEquals(View.VISIBLE, host.view(R.id.lyt_search_history).getVisibility());
		assertEquals(List.of("LED"), texts((ListView) host.view(R.id.lst_default_list_search), R.id.tv_search_keyword));
		host.click(R.id.lyt_clear_search_history);
		assertEquals(View.GONE, host.view(R.id.lyt_search_history).getVisibility());
		// After clearing, the keyword store's list is null rather than empty.
		assertNull(new DbKeywordController(((HctApplication) host.app).getDbKeywordAdapter()).getKeywordListEntity().dataList);

		// The page's script hands a tapped picture to the bridge.
		Object bridge = shadowOf(entryView(host)).getJavascriptInterface("imagelistner");
		// A page reaches only methods marked with JavascriptInterface, so the test checks for the
		// annotation before calling the method as the page's script would.
		assertNotNull(bridge.getClass().getMethod("openImage", String.class).getAnnotation(android.webkit.JavascriptInterface.class));
		((EntryDetailV3Activity.JavascriptInterface) bridge).openImage("file://" + picture.getPath());
		host.waitFor(ShowMegaImageActivity.class);
		// The zoom screen's page refers to the same local file.
		assertTrue(html(host, () -> (WebView) host.view(R.id.wv_contents)).contains("file://" + picture.getPath()));
	}

	@Test
	public void tablesKeepOnlyTheSearchedMachinesRows() throws Exception {
		Host host = loggedIn();
		// Two tables, one for each machine, sit between the span markers.
		String table = "<p>代码表</p><span >****####</span><table><tr><td>KFR-26GW/A1</td><td>H6</td></tr></table>"
				+ "<table><tr><td>KFR-72LW/B2</td><td>F1</td></tr></table><span >****####</span>";
		// Builds the title and entry JSON that BookZipTxtEntity.parse reads and stores it for
		// B006, so no download is needed.
		BookZipTxtEntity text = BookZipTxtEntity.parse(new JSONObject()
				.put("entryTitleList", new JSONArray().put(new JSONObject().put("id", "T1").put("bookId", "B006")
						.put("parentId", "0").put("level", "1").put("titleContents", "代码表")))
				.put("entryList", new JSONArray().put(new JSONObject().put("entryTitleId", "T1").put("contents", table))));
		new DbEntryController(host.current()).insert(text, "B006");
		// Reuses the catalog that entry() builds rather than building it again.
		EntryCatalogEntity catalog = (EntryCatalogEntity) entry(host, EntryDetailV3Activity.class, "B006", "T1", "代码表")
				.getSerializableExtra("EntryCatalogEntity");

		new EntryDetailUtil().startEntryDetailActivity(host.current(), catalog, false, "KFR-26GW", "T1", "代码表", "B006", 1);
		host.step();
		host.waitFor(EntryDetailV3Activity.class);
		// The row for the searched machine is kept, while the other machine's table and the marker
		// spans are left out.
		String html = entryShows(host, "H6");
		assertFalse(html.contains("F1"));
		assertFalse(html.contains("****####"));
	}

	@Test
	public void zoomAPictureFromTheServerAndCloseItByATap() throws Exception {
		Host host = loggedIn();
		String url = "http://aftersales.example:7008/app/sale-source-mobile!getBookTypeColumnPic.do?bookTypeColumnId=C01";
		// The picture is passed as an http URL in the image extra.
		start(host, new Intent(host.app, ShowMegaImageActivity.class).putExtra("image", url));
		ShowMegaImageActivity screen = host.waitFor(ShowMegaImageActivity.class);
		String html = html(host, () -> (WebView) host.view(R.id.wv_contents));
		// This page quotes src with single quotes, so the path ends at the next '.
		File cached = new File(html.replaceAll("(?s).*src='file://([^']+)'.*", "$1"));
		assertTrue(cached.getPath(), cached.isFile());
		// The loading layout is hidden once the cached picture is shown.
		assertEquals(View.GONE, host.view(R.id.lyt_default_load).getVisibility());

		Object bridge = shadowOf((WebView) host.view(R.id.wv_contents)).getJavascriptInterface("onBodyClickListner");
		assertNotNull(bridge.getClass().getMethod("onBodyClick").getAnnotation(android.webkit.JavascriptInterface.class));
		((ShowMegaImageActivity.JavascriptInterface) bridge).onBodyClick();
		host.step();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void sendAdviceOnAnEntryAndOnABook() throws Exception {
		Host host = loggedIn();
		// Advice on an entry is keyed by the entry's title id.
		advice(host, "entry_titleId", "B002-1-1");
		host.type(R.id.content_edit, "E1的图片不清楚");
		host.click(R.id.sub_btn);
		host.waitUntil(() -> !(host.current() instanceof SubmitAdviceActivity), "the advice screen closed");
		assertEquals(string(host, R.string.add_feed_sucess_hint), ShadowToast.getTextOfLatestToast());
		// The stub server keeps advice texts under the id they were sent for.
		assertEquals(List.of("E1的图片不清楚"), StubServer.advice("B002-1-1"));

		advice(host, "BookEntity.id", "B002");
		host.type(R.id.content_edit, "请补充E5代码");
		host.click(R.id.sub_btn);
		// The test waits for the server to hold the book advice, since the send finishes in the
		// background.
		host.waitUntil(() -> StubServer.advice("B002").equals(List.of("请补充E5代码")), "the book advice kept");
	}

	@Test
	public void emptyAdviceIsNotSent() throws Exception {
		Host host = loggedIn();
		advice(host, "entry_titleId", "B002-1-2");
		// Text of only spaces is treated as empty.
		host.type(R.id.content_edit, "   ");
		host.click(R.id.sub_btn);
		// Gives time for any request to be made, so the check that nothing was stored means
		// something.
		host.run(300);
		assertEquals(string(host, R.string.submit_feed_content_input_not_null_hint), ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof SubmitAdviceActivity);
		assertEquals(List.of(), StubServer.advice("B002-1-2"));
	}

	@Test
	public void theOtherEntryReadersShowAnEntry() throws Exception {
		Host host = loggedIn();
		download(host, "GMV_ERR");
		start(host, entry(host, EntryDetailActivity.class, "B002", "B002-1-1", "E1 高压保护"));
		host.waitFor(EntryDetailActivity.class);
		// This reader shows its entry in a ScrollWebView.
		assertTrue(html(host, () -> (ScrollWebView) host.view(R.id.wv_contents)).contains("室外机换热器"));
		host.back();

		start(host, entry(host, EntryDetailV2Activity.class, "B002", "B002-1-2", "E3 低压保护"));
		host.waitFor(EntryDetailV2Activity.class);
		VerticalViewPager pager = (VerticalViewPager) host.view(R.id.pager);
		// This reader pages entries in a VerticalViewPager, and the first page holds the opened
		// entry.
		assertTrue(html(host, () -> (WebView) pager.getChildAt(0).findViewById(R.id.wv_contents)).contains("低压传感器"));
		assertEquals(View.VISIBLE, host.view(R.id.btn_right).getVisibility());
		host.back();

		// The fragment reads the same extras from a plain FragmentActivity built with the entry
		// intent.
		ActivityController<FragmentActivity> frame = Robolectric.buildActivity(FragmentActivity.class,
				entry(host, FragmentActivity.class, "B002", "B002-2-1", "C0 室内外机通讯故障")).setup();
		frame.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new EntryDetailFragment()).commit();
		// Running the pending transaction right away creates the fragment's views before they are
		// looked up.
		frame.get().getSupportFragmentManager().executePendingTransactions();
		assertTrue(html(host, () -> (ScrollWebView) frame.get().findViewById(R.id.wv_contents)).contains("通讯线"));
	}
}
