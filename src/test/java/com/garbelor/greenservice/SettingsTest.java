/*
 * Drives the settings screen end to end under Robolectric against the stub server. The Host comes
 * from a fresh launch before each test, and the static StubServer is reset after it. Most tests go
 * through settings(), which logs in and then calls openSettings(); openSettings() taps the tile
 * and waits for the version check, so assertions never race that request. StubServer.hold() and
 * resume() keep a request pending in between, so a test can see the in-between state, such as a
 * spinner, a checking text or a loading panel, before the reply arrives.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.service.WifiUpdateService;
import com.garbelor.greenservice.utils.DownloadBookLstInitFinishUtil;
import com.garbelor.greenservice.utils.HctConstants;
import com.garbelor.greenservice.utils.LanguageSettingUtil;
import com.garbelor.greenservice.utils.LoginInStoreUtil;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.WifiFreshStateStoreUtil;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Host;
import stubserver.StubServer;

/**
 * The settings screen from the home screen's tile 15 (13800000001 is granted every tile), on a Chinese device: each
 * row's job, the skin and language screens, the QR code, about us, the server's info pages, the version check, the
 * cache, the background sync switch, the storage row and the logout.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "zh-rCN")
public class SettingsTest {
	/**
	 * The app under test for the current test, renewed by launch() before each test; every helper
	 * reads the views of its current activity.
	 */
	private Host host;

	@Before
	public void launch() throws Exception {
		host = Host.launch();
	}

	@After
	public void serverAsFirst() {
		// StubServer's state is static, so without this reset a released version or a held request
		// would carry over into the next test.
		StubServer.reset();
	}

	/** Logs in and opens the settings. */
	private SettingActivity settings() throws Exception {
		Home.login(host, "13800000001");
		return openSettings();
	}

	/** Taps the home screen's tile 15 and waits for the silent version check of the settings screen to end. */
	private SettingActivity openSettings() throws Exception {
		ViewGroup grid = (ViewGroup) host.waitFor(MainActivityV2.class).findViewById(R.id.gridview);
		// Six laid-out tile views mean the grid has been filled, so the tile lookup that follows
		// finds a real view to click.
		host.waitUntil(() -> grid.getChildCount() == 6, "the menu tiles");
		Home.tile(host, 15).performClick();
		SettingActivity settings = host.waitFor(SettingActivity.class);
		// Until the spinner is gone, the version row still shows its checking text, and the rows
		// that tests read could change under them.
		host.waitUntil(() -> host.view(R.id.pb_loading).getVisibility() == View.GONE, "the version checked");
		return settings;
	}

	private static int background(View view) {
		// Compares backgrounds by the drawable resource they were created from, so tests check
		// R.drawable ids rather than pixels.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private String text(int id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	/** A skin chosen shows its check mark and background at once, and the settings and home screens take it on. */
	@Test
	public void skinChangesAtOnceAndOnTheOtherScreens() throws Exception {
		settings();
		host.click(R.id.lyt_theme_setting);
		host.waitFor(ThemeSettingActivity.class);
		assertEquals(View.VISIBLE, host.view(R.id.iv_skin_1).getVisibility());
		// Skin 1 with the default background is what a fresh install starts with.
		assertEquals(R.drawable.ic_default_activity_bg, background(host.view(R.id.lyt_parent)));

		// No confirm or back is needed; the click alone swaps the check mark and the background.
		host.click(R.id.lyt_skin_3);
		assertEquals(View.GONE, host.view(R.id.iv_skin_1).getVisibility());
		assertEquals(View.VISIBLE, host.view(R.id.iv_skin_3).getVisibility());
		assertEquals(R.drawable.ic_skin_3_bg, background(host.view(R.id.lyt_parent)));

		host.click(R.id.btn_back);
		host.waitFor(SettingActivity.class);
		// Both the settings and the home screens pick up the new skin when they come back to the
		// front, not only the screen that chose it.
		assertEquals(R.drawable.ic_skin_3_bg, background(host.view(R.id.lyt_parent)));
		host.click(R.id.btn_back);
		host.waitFor(MainActivityV2.class);
		assertEquals(R.drawable.ic_skin_3_bg, background(host.view(R.id.lyt_parent)));
	}

	/** Choosing English closes the open screens and restarts the app at the splash, in English. */
	@Test
	public void englishRestartsTheAppInEnglish() throws Exception {
		// The home screen is kept so the test can later prove that the language change finishes it
		// too.
		MainActivityV2 home = Home.login(host, "13800000001");
		SettingActivity settings = openSettings();
		assertEquals("设置", text(R.id.tv_title));
		assertEquals("中文版", text(R.id.tv_language));
		host.click(R.id.lyt_language_setting);
		host.waitFor(LanguageSettingActivity.class);
		// The checked inner box means Chinese is the stored choice before the change.
		assertTrue(((CheckBox) host.view(R.id.cb_inner)).isChecked());

		// On the language screen the row with id lyt_download_outter_sd is the English choice.
		host.click(R.id.lyt_download_outter_sd);
		host.waitFor(WelcomeActivity.class);
		// The stored language becomes 1 once English is chosen.
		assertEquals(1, LanguageSettingUtil.get(host.app));
		assertTrue(settings.isFinishing());
		assertTrue(home.isFinishing());
		// The restart lands on the splash, and no auto-login was set, so the login screen must be
		// passed again.
		host.click(R.id.tv_touch);
		host.waitFor(LoginActivity.class);
		assertTrue(host.text(), host.text().contains("Log in automatically"));

		host.type(R.id.et_phone, "13800000001");
		host.click(R.id.btn_login_in);
		// The login was typed by hand here, so openSettings() is enough to go from the home screen
		// to the settings.
		openSettings();
		assertEquals("Settings", text(R.id.tv_title));
		assertEquals("English", text(R.id.tv_language));
	}

	/**
	 * The same version as the server's reads "up to date" on opening; once the server has a newer one, a tap shows
	 * "new" with the recommend dialog, and the next opening's silent check shows "new" with no dialog.
	 */
	@Test
	public void versionRowTellsUpToDateOrNewAndOffersTheUpdateOnATap() throws Exception {
		settings();
		assertEquals("已是最新版本", text(R.id.tv_version_name));
		assertEquals(View.GONE, host.view(R.id.iv_new).getVisibility());

		// The server now offers a newer version at the "Recommend" level. The hold keeps the
		// check's request pending so the checking text can be read.
		StubServer.releaseVersion("Recommend");
		StubServer.hold();
		host.click(R.id.lyt_version_update);
		assertEquals("正在检查…", text(R.id.tv_version_name));
		StubServer.resume();
		host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the update dialog");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The dialog's message names the server's new version, 1.1.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));
		assertEquals("有新版本", text(R.id.tv_version_name));
		assertEquals(View.VISIBLE, host.view(R.id.iv_new).getVisibility());
		// Declining leaves the version row marked as new, which the silent check on the next
		// opening must reproduce.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		host.click(R.id.btn_back);
		openSettings();
		assertEquals("有新版本", text(R.id.tv_version_name));
		assertEquals(View.VISIBLE, host.view(R.id.iv_new).getVisibility());
		// The same dialog object is still the latest, so the silent check showed no new dialog.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
	}

	/** The downloaded manuals' size is shown; a cancelled confirmation keeps them, a confirmed one deletes them. */
	@Test
	public void cacheSizeShownAndClearedAfterTheConfirmation() throws Exception {
		// Two files add up to the cache: a 1536-byte zip and a 512-byte file inside the unzipped
		// folder, 2048 bytes in all, which reads as 2.00KB. That proves the size counts both the
		// zip and the folder's contents.
		File books = new File(HctConstants.getBooksRootPath(host.app) + "/Books");
		File unzipped = new File(books, "service.example/book1");
		unzipped.mkdirs();
		Files.write(new File(books, "service.example/book1.zip").toPath(), new byte[1536]);
		Files.write(new File(unzipped, "book.txt").toPath(), new byte[512]);
		settings();
		host.waitUntil(() -> text(R.id.tv_clear_cache).equals("2.00KB"), "the cache size");

		host.click(R.id.lyt_clear_cache);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确定要清除已下载的资料吗？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Gives any deletion the cancel might have started 200 ms to run before the folder is
		// checked.
		host.run(200);
		assertTrue(unzipped.exists());

		host.click(R.id.lyt_clear_cache);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitUntil(() -> text(R.id.tv_clear_cache).equals("0B"), "the cache cleared");
		// The whole Books folder goes, not just the files in it.
		assertFalse(books.exists());
	}

	/** The switch is saved; WifiUpdateService, started as the home screen starts it, syncs only while it is on. */
	@Test
	public void backgroundSyncSwitchIsSavedAndObeyed() throws Exception {
		settings();
		CheckBox wifiFresh = (CheckBox) host.view(R.id.tb_wifi_fresh);
		// Background sync starts off on a fresh install.
		assertFalse(wifiFresh.isChecked());
		host.click(R.id.tb_wifi_fresh);
		assertTrue(WifiFreshStateStoreUtil.get(host.app));
		// With the switch on, the started service really syncs.
		assertTrue(syncsTheLibrary());

		host.click(R.id.tb_wifi_fresh);
		assertFalse(WifiFreshStateStoreUtil.get(host.app));
		assertFalse(syncsTheLibrary());
	}

	/** Starts the sync service on a library not yet set up: true when it set it up and told so with its toast. */
	private boolean syncsTheLibrary() throws Exception {
		// Resets the init flag before every call; otherwise the second call would find the library
		// already set up by the first and could not tell whether the service ran.
		DownloadBookLstInitFinishUtil.saveInitFinished(host.app, false);
		int toasts = ShadowToast.shownToastCount();
		// The service is started by its action name. setPackage makes the intent explicit, because
		// the platform refuses implicit service intents.
		host.current().startService(new Intent(WifiUpdateService.MY_NAME).setPackage(host.app.getPackageName()));
		// Steps the looper until a new toast appears, for up to 2 s of wall time; with the switch
		// off nothing appears and the loop ends at the deadline.
		long end = System.currentTimeMillis() + 2000;
		while (ShadowToast.shownToastCount() == toasts && System.currentTimeMillis() < end) {
			host.step();
		}
		boolean synced = DownloadBookLstInitFinishUtil.getInitFinished(host.app);
		// The flag and the toast must agree: either both happened or neither did.
		assertEquals(synced, ShadowToast.shownToastCount() > toasts);
		return synced;
	}

	/** The QR code screen shows the app's download QR picture at the screen's width, 640:330. */
	@Test
	public void qrCodeScreenShowsTheDownloadQrPicture() throws Exception {
		settings();
		host.click(R.id.lyt_qrcode_download);
		host.waitFor(QrcodeDownloadActivity.class);
		assertEquals("二维码下载", text(R.id.tv_title));
		ImageView qrcode = (ImageView) host.view(R.id.iv_qrcode_banner);
		assertEquals(R.drawable.ic_qrcode_icon, shadowOf(qrcode.getDrawable()).getCreatedFromResId());
		int width = host.app.getResources().getDisplayMetrics().widthPixels;
		// The height keeps 640:330 with integer division; a 480-pixel-wide screen gives 480 * 330
		// / 640 = 247.
		assertEquals(width * 330 / 640, qrcode.getLayoutParams().height);
	}

	/** About us shows its texts, and its back button returns to the settings. */
	@Test
	public void aboutUsShowsItsTextsAndGoesBack() throws Exception {
		settings();
		host.click(R.id.lyt_about_us);
		host.waitFor(AboutUsActivity.class);
		assertTrue(host.text(), host.text().contains("关于我们\n  软件简介"));
		assertTrue(host.text().contains("本软件的资料仅供服务人员工作使用"));
		host.click(R.id.btn_back);
		host.waitFor(SettingActivity.class);
	}

	/**
	 * Each info row (and the boot-password screen's help button, by its intent) shows the server's page of its type
	 * under its title, with the loading panel while the page is on its way.
	 */
	@Test
	public void infoPagesShowTheServersPageOfTheirType() throws Exception {
		settings();
		// The four arrays are parallel by index. A 0 in rows marks the entry opened by intent,
		// because the boot-password screen's help has no row on this screen.
		int[] rows = { R.id.lyt_support_mid, R.id.lyt_version_description, R.id.lyt_points_rule, 0 };
		String[] titles = { "支持机型", "版本更新说明", "积分规则", "使用帮助" };
		String[] pages = { "GMV6 全直流变频多联机", "1.0：技术资料", "提交意见反馈：+10 分", "即可获得开机密码" };
		for (int i = 0; i < rows.length; i++) {
			// Held before opening, so the loading panel can be seen before the page arrives.
			StubServer.hold();
			if (rows[i] != 0) {
				host.click(rows[i]);
			} else {
				// Uses the info type the boot-password screen's help button sends.
				host.current().startActivity(new Intent(host.current(), SupportMidActivity.class)
						.putExtra("info_type", "Machine_Help"));
				// Lets the queued start of the activity run before the test waits for it.
				host.step();
			}
			host.waitFor(SupportMidActivity.class);
			assertEquals(titles[i], text(R.id.tv_title));
			assertEquals(View.VISIBLE, host.view(R.id.lyt_default_load).getVisibility());
			StubServer.resume();
			host.waitUntil(() -> host.view(R.id.lyt_default_load).getVisibility() == View.GONE, "the page");
			assertEquals(View.GONE, host.view(R.id.lyt_default_reload).getVisibility());
			// The page is given to the WebView as data, so the shadow's last loadDataWithBaseURL
			// call holds the HTML to search.
			String html = shadowOf((WebView) host.view(R.id.wv_content)).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains(pages[i]));
			host.click(R.id.btn_back);
			host.waitFor(SettingActivity.class);
		}
	}

	/** A type the server has no page for shows the reload panel, whose button asks again. */
	@Test
	public void pageTheServerRefusesShowsTheReloadPanel() throws Exception {
		// No login is done here; the info screen is started directly from the splash with a type
		// the server refuses.
		host.current().startActivity(new Intent(host.current(), SupportMidActivity.class).putExtra("info_type", "Price_List"));
		host.waitFor(SupportMidActivity.class);
		host.waitUntil(() -> host.view(R.id.lyt_default_reload).getVisibility() == View.VISIBLE, "the reload panel");
		// A refused page loads nothing into the WebView.
		assertNull(shadowOf((WebView) host.view(R.id.wv_content)).getLastLoadDataWithBaseURL());
		StubServer.hold();
		// Held so that, just after the tap, the loading panel shows and the reload panel is
		// hidden.
		host.click(R.id.btn_default_reload);
		assertEquals(View.VISIBLE, host.view(R.id.lyt_default_load).getVisibility());
		assertEquals(View.GONE, host.view(R.id.lyt_default_reload).getVisibility());
		StubServer.resume();
		// The server still refuses, so the reload panel comes back.
		host.waitUntil(() -> host.view(R.id.lyt_default_reload).getVisibility() == View.VISIBLE, "the reload panel again");
	}

	/**
	 * Logout clears the login (auto-login too), says so, and through the home screen's flag lands on the login screen
	 * with the phone filled in; the home screen, destroyed, stops the background sync.
	 */
	@Test
	public void logoutLandsOnLoginWithThePhoneFilledIn() throws Exception {
		// Logs in through the login screen by hand rather than with Home.login, so the auto-login
		// box can be ticked first and shown to be cleared by the logout.
		StartAndLoginTest.toLogin(host);
		host.click(R.id.cb_auto_login_in);
		host.type(R.id.et_phone, "13800000001");
		host.click(R.id.btn_login_in);
		openSettings();
		// Keeps the running service instance; a different instance afterwards shows that this one
		// was stopped.
		WifiUpdateService sync = host.service(WifiUpdateService.class);
		host.click(R.id.lyt_logout);
		assertEquals("已注销登录", ShadowToast.getTextOfLatestToast());
		host.waitFor(LoginActivity.class);
		assertEquals("13800000001", text(R.id.et_phone));
		// The stored login keeps an empty person id rather than the old one.
		assertEquals("", LoginResultStoreUtil.get(host.app).personId);
		assertFalse(LoginInStoreUtil.isAutoLoginIn(host.current()));
		// The home screen's flag is cleared once the login screen has been reached.
		assertFalse(HctConstants.isFinish_mian_start_login());
		// Runs 500 ms more to prove that no later screen replaces the login screen.
		host.run(500);
		assertTrue(host.current() instanceof LoginActivity);
		assertNotSame("the destroyed home screen stopped the background sync", sync, host.service(WifiUpdateService.class));
	}

	/**
	 * The storage row opens DownloadStoreSettingActivity for its result; on return the path and cache rows are
	 * measured again (here a manual was downloaded meanwhile).
	 */
	@Test
	public void storageRowOpensTheStorageScreenAndRefreshesOnReturn() throws Exception {
		SettingActivity settings = settings();
		// The cache is empty before the storage screen is opened.
		host.waitUntil(() -> text(R.id.tv_clear_cache).equals("0B"), "the cache size");
		// Clicked directly so the shadow records the request; the storage screen itself is never
		// created, so its result is delivered by hand below.
		host.view(R.id.lyt_download_setting).performClick();
		IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
		assertEquals(DownloadStoreSettingActivity.class.getName(), started.intent.getComponent().getClassName());
		// The settings screen routes the returning result by this request code, 18.
		assertEquals(18, started.requestCode);

		String books = HctConstants.getBooksRootPath(host.app) + "/Books";
		new File(books).mkdirs();
		// A 2048-byte zip written while "away" must show as 2.00KB after the return.
		Files.write(new File(books, "book2.zip").toPath(), new byte[2048]);
		// Even a cancelled result makes the screen measure the path and cache rows again.
		shadowOf(settings).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		host.waitUntil(() -> text(R.id.tv_clear_cache).equals("2.00KB"), "the cache measured again");
		assertEquals("当前存储路径：" + books, text(R.id.tv_current_storage));
	}
}
