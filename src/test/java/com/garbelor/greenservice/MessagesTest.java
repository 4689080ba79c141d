/*
 * Drives the notice screens under Robolectric against the stub server, which is reset before every
 * test. The helpers read MessagesEntity items from the current screen's list, skipping header and
 * footer items. They also find a row's position by title, read a row's read-mark checkbox from a
 * freshly built view, and pick filter drop-down entries by their shown name. The tests check that
 * the unread badge on tile 10 follows the notices in DBMessageManager, and that read marks survive
 * a reload and a failed server. They also cover paged search with a failing and then retried page,
 * a notice's link and picture, and a push notice.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.garbelor.greenservice.db.DBMessageManager;
import com.garbelor.greenservice.model.MessagesListEntity.MessagesEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.page.AbstractPageableAdapter;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import stubserver.Host;
import stubserver.StubServer;

/**
 * The notices: the latest ones (kept on the phone, counted by the home tile's unread badge), the search by type,
 * series and period, one notice, and a push notice.
 */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

	/**
	 * Runs before each test so that failures forced by an earlier test cannot leak into this one.
	 */
	@Before
	public void serverData() {
		StubServer.reset();
	}

	/** Logs in and taps tile 10; returns once the latest notices are listed. */
	static Host notices() throws Exception {
		Host host = Host.launch();
		Home.login(host, "13800000001");
		Home.tile(host, 10).performClick();
		host.waitFor(MessageFirstActivityV2.class);
		// The list is filled after the screen opens, so the helper returns only once rows are
		// there.
		host.waitUntil(() -> rows(host).size() > 0, "the latest notices");
		return host;
	}

	/** The notice rows the list of the current screen shows, in order. */
	static List<MessagesEntity> rows(Host host) {
		ListView list = (ListView) host.view(R.id.lst_default_list);
		List<MessagesEntity> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			// getItemAtPosition also covers header and footer items, so only MessagesEntity items
			// count as notices.
			if (list.getItemAtPosition(i) instanceof MessagesEntity) {
				rows.add((MessagesEntity) list.getItemAtPosition(i));
			}
		}
		return rows;
	}

	static List<String> titles(Host host) {
		List<String> titles = new ArrayList<>();
		for (MessagesEntity row : rows(host)) {
			titles.add(row.msgTitle);
		}
		return titles;
	}

	/** The list position of the row with that title. */
	static int position(ListView list, String title) {
		// These positions count headers too, matching what performItemClick and getView expect.
		for (int i = 0; i < list.getCount(); i++) {
			Object item = list.getItemAtPosition(i);
			if (item instanceof MessagesEntity && ((MessagesEntity) item).msgTitle.equals(title)) {
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Whether the row with that title shows the read mark. */
	static boolean readMark(Host host, String title) {
		ListView list = (ListView) host.view(R.id.lst_default_list);
		// A freshly built row shows the read state held by the adapter at this moment.
		View row = list.getAdapter().getView(position(list, title), null, list);
		return ((CheckBox) row.findViewById(R.id.cb_message_readed_status)).isChecked();
	}

	/** Taps the row with that title. */
	static void open(Host host, String title) throws Exception {
		ListView list = (ListView) host.view(R.id.lst_default_list);
		int i = position(list, title);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		host.step();
	}

	/** Opens the drop-down of a filter button and picks the entry with that name. */
	static void pick(Host host, int button, String name) throws Exception {
		host.click(button);
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		// The popup must already be showing right after the button is clicked.
		assertTrue(popup.isShowing());
		ListView list = (ListView) popup.getContentView().findViewById(R.id.lst_default_list);
		// A list with no adapter is skipped, so the helper then fails with the no-entry error.
		for (int i = 0; list.getAdapter() != null && i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.tv_item_name)).getText().toString().equals(name)) {
				list.performItemClick(row, i, i);
				host.step();
				// Picking an entry closes the drop-down.
				assertFalse(popup.isShowing());
				return;
			}
		}
		throw new AssertionError("no entry " + name + " in the drop-down");
	}

	@Test
	public void latestNoticesShowTheirReadMarksAndOpeningOneMarksItRead() throws Exception {
		Host host = Host.launch();
		Home.login(host, "13800000001");
		TextView badge = (TextView) Home.tile(host, 10).findViewById(R.id.tv_new_msg_count);
		// All five latest notices start unread, and all five are stored on the phone.
		host.waitUntil(() -> "5".equals(badge.getText().toString()), "the badge counting 5 unread notices");
		assertEquals(5, new DBMessageManager(host.app).queryAll().size());
		Home.tile(host, 10).performClick();
		host.waitFor(MessageFirstActivityV2.class);
		host.waitUntil(() -> rows(host).size() > 0, "the latest notices");
		assertEquals(List.of("关于春季安装旺季服务安排的通知", "保修政策调整说明", "GMV多联机新机型上市", "服务热线升级公告",
				"空气能热水器冬季保养提示"), titles(host));
		assertFalse(readMark(host, "保修政策调整说明"));

		open(host, "保修政策调整说明");
		host.waitFor(MessageDetailActivity.class);
		assertEquals("保修政策调整说明", ((TextView) host.view(R.id.tv_msg_title)).getText().toString());
		host.back();
		host.waitFor(MessageFirstActivityV2.class);
		// Only the opened notice gets the read mark.
		assertTrue(readMark(host, "保修政策调整说明"));
		assertFalse(readMark(host, "服务热线升级公告"));

		host.back();
		host.waitFor(MainActivityV2.class);
		// Back on the home screen, the badge drops by one.
		host.waitUntil(() -> "4".equals(badge.getText().toString()), "the badge counting 4 unread notices");
	}

	@Test
	public void searchByTypeSeriesAndPeriodListsTheMatchingNoticesPageByPage() throws Exception {
		Host host = notices();
		host.click(R.id.btn_search);
		// Searching without a type picked shows a hint toast.
		assertEquals(host.current().getString(R.string.message_top_first_hint), ShadowToast.getTextOfLatestToast());

		pick(host, R.id.btn_top_first, host.current().getString(R.string.message_top_first_01_hint));
		pick(host, R.id.btn_top_third, host.current().getString(R.string.message_top_third_03_hint));
		host.click(R.id.btn_search);
		host.waitFor(MessageListActivity.class);
		// The first page holds 10 notices.
		host.waitUntil(() -> rows(host).size() == 10, "the first page");
		ListView list = (ListView) host.view(R.id.lst_default_list);
		// Makes the next page request fail, and scrolling to the last row asks for that page.
		StubServer.fail("getMessagesFromDate.do");
		list.setSelection(list.getCount() - 1);
		// The list wraps the pageable adapter in a HeaderViewListAdapter, so the retry row is
		// taken from the wrapped adapter.
		View retry = ((AbstractPageableAdapter<?>) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter())
				.getReloadingView();
		host.waitUntil(() -> list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list) == retry, "the retry row");
		// With the failure cleared, tapping retry loads the second page, bringing the list to 12
		// notices.
		StubServer.reset();
		retry.findViewById(R.id.btn_reloading).performClick();
		host.waitUntil(() -> rows(host).size() == 12, "the second page");
		assertEquals("服务系统上线公告", rows(host).get(11).msgTitle);
		list.setSelection(list.getCount() - 1);
		// With no more pages, scrolling to the end loads nothing and the footer is removed.
		host.run(200);
		assertEquals(12, rows(host).size());
		assertEquals(0, list.getFooterViewsCount());

		open(host, "服务热线升级公告");
		host.waitFor(MessageDetailActivity.class);
		host.back();
		host.back();
		host.waitFor(MessageFirstActivityV2.class);
		// A notice opened from the search results also shows as read in the latest list.
		assertTrue(readMark(host, "服务热线升级公告"));

		host.click(R.id.btn_top_second);
		// At this point the series drop-down shows no list, so it is dismissed before the filters
		// are chosen.
		assertNull(((ListView) shadowOf(host.app).getLatestPopupWindow().getContentView()
				.findViewById(R.id.lst_default_list)).getAdapter());
		shadowOf(host.app).getLatestPopupWindow().dismiss();
		pick(host, R.id.btn_top_first, host.current().getString(R.string.message_top_first_02_hint));
		pick(host, R.id.btn_top_second, "GMV多联机");
		pick(host, R.id.btn_top_third, host.current().getString(R.string.message_top_third_01_hint));
		host.click(R.id.btn_search);
		host.waitFor(MessageListActivity.class);
		host.waitUntil(() -> rows(host).size() == 2, "the series' notices");
		// The second type, the GMV series and the first period match two notices.
		assertEquals(List.of("GMV多联机新机型上市", "GMV多联机调试注意事项"), titles(host));
	}

	@Test
	public void aNoticeShowsItsContentItsPictureOpensFullScreenAndALinkGoesToTheBrowser() throws Exception {
		Host host = notices();
		open(host, "关于春季安装旺季服务安排的通知");
		host.waitFor(MessageDetailActivity.class);
		host.waitUntil(() -> host.view(R.id.lyt_default_load).getVisibility() == View.GONE, "the notice's content");
		// The date line ends with the notice's time of day.
		assertTrue(((TextView) host.view(R.id.tv_date)).getText().toString().endsWith(" 09:30"));
		WebView webView = (WebView) host.view(R.id.wv_msg_contents);
		ShadowWebView shadow = shadowOf(webView);
		String html = shadow.getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("春季安装旺季即将到来"));

		Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(html);
		assertTrue(link.find());
		// Returning true means the web view does not load the link itself; the link is sent to the
		// browser as an ACTION_VIEW intent.
		assertTrue(shadow.getWebViewClient().shouldOverrideUrlLoading(webView, link.group(1)));
		host.step();
		Intent browser = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(link.group(1)), browser.getData());

		Matcher img = Pattern.compile("<img src=\"(http://[^\"]+)\"").matcher(html);
		assertTrue(img.find());
		// The stub server serves the notice's picture, and the whole body arrives.
		HttpURLConnection picture = (HttpURLConnection) new URL(img.group(1)).openConnection();
		assertEquals(200, picture.getResponseCode());
		assertEquals(picture.getContentLength(), picture.getInputStream().readAllBytes().length);

		// The page's script hands a tapped picture to the interface; a page reaches only annotated methods.
		Object bridge = shadow.getJavascriptInterface("imagelistner");
		Method openImage = bridge.getClass().getMethod("openImage", String.class);
		assertNotNull(openImage.getAnnotation(android.webkit.JavascriptInterface.class));
		// Calling the bridge starts the full-screen image screen with the same URL in the image
		// extra.
		openImage.invoke(bridge, img.group(1));
		Intent started = shadowOf(host.current()).peekNextStartedActivity();
		assertEquals(ShowMegaImageActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(img.group(1), started.getStringExtra("image"));
	}

	@Test
	public void aPushNoticeShowsItsTitleAndText() throws Exception {
		Host host = Host.launch();
		// A push notice shows the title and text carried in the JPush extras.
		host.current().startActivity(new Intent(host.current(), PushMessageActivity.class)
				.putExtra(JPushInterface.EXTRA_NOTIFICATION_TITLE, "系统维护通知")
				.putExtra(JPushInterface.EXTRA_ALERT, "今晚22点系统维护，请提前下载资料。"));
		host.waitFor(PushMessageActivity.class);
		assertEquals("系统维护通知", ((TextView) host.view(R.id.tv_msg_title)).getText().toString());
		assertEquals("今晚22点系统维护，请提前下载资料。", ((TextView) host.view(R.id.tv_msg_content)).getText().toString());
		// A push notice has no date, and nothing is loading.
		assertEquals(View.GONE, host.view(R.id.tv_date).getVisibility());
		assertEquals(View.GONE, host.view(R.id.lyt_default_load).getVisibility());
	}

	@Test
	public void readMarksStickWhenTheNoticesComeAgainAndWithoutTheServer() throws Exception {
		Host host = notices();
		open(host, "服务热线升级公告");
		host.waitFor(MessageDetailActivity.class);
		host.back();
		host.back();
		host.waitFor(MainActivityV2.class);

		Home.tile(host, 10).performClick();
		host.waitFor(MessageFirstActivityV2.class);
		host.waitUntil(() -> rows(host).size() == 5, "the latest notices again");
		// After the notices are fetched again, the read mark stays and the unread one stays
		// unread.
		assertTrue(readMark(host, "服务热线升级公告"));
		assertFalse(readMark(host, "保修政策调整说明"));
		host.back();
		host.waitFor(MainActivityV2.class);

		// With the recent-notices request failing, the list comes from the notices stored on the
		// phone, read marks included.
		StubServer.fail("getRecentMessages.do");
		Home.tile(host, 10).performClick();
		host.waitFor(MessageFirstActivityV2.class);
		host.waitUntil(() -> rows(host).size() == 5, "the latest notices kept on the phone");
		assertEquals("关于春季安装旺季服务安排的通知", rows(host).get(0).msgTitle);
		assertTrue(readMark(host, "服务热线升级公告"));
		assertFalse(readMark(host, "保修政策调整说明"));
	}
}
