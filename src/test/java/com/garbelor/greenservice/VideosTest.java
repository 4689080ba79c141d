/*
 * Tests the training video screens, from the video types down to a part's playback, download,
 * deletion and history. Every test starts from openVideos(), which logs in and opens the types
 * screen directly, and it uses the static helpers below them. Playback intents go outside the app,
 * so tests read them from host.outside instead of waiting for an activity. The network type is set
 * on the shadow ConnectivityManager: on Wi-Fi the app plays or downloads at once, otherwise it
 * first shows a warning dialog, which confirm() checks and accepts. In these pull lists the header
 * is item 0, so the first real row is 1.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.db.DBVideoManager;
import com.garbelor.greenservice.db.DBVideoDownloadManager;
import com.garbelor.greenservice.model.VideoTypeEntity;
import com.garbelor.greenservice.model.VideoTypeEntity.VideoDetailEntity.VideoPartEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.ui.widget.PullToRefreshListView;
import com.garbelor.greenservice.utils.HctResult;
import com.garbelor.greenservice.utils.VideoSearchStoreUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubserver.Host;

/**
 * The training videos, from the start: login with 13800000001, then the video types screen as the menu's
 * btn_main_bottom_3 branch opens it, against the stub server's videos.
 */
@RunWith(RobolectricTestRunner.class)
public class VideosTest {
	/**
	 * The stream URL of a part is this prefix followed by the part's id, for example V101-1.
	 */
	private static final String PART_URL = "http://aftersales.example:7008/app/video-mobile!getVideoFile.do?id=";

	@Test
	public void typesShowTheirVideosAndTheSearchKeepsItsHistory() throws Exception {
		Host host = openVideos();
		PullToRefreshListView types = (PullToRefreshListView) host.view(R.id.lst_default_list);
		// The pull list's header counts as an adapter item, so three types give a count of 4.
		assertEquals("the header and three types", 4, types.getAdapter().getCount());
		assertTrue(host.text(), host.text().contains("安装调试\n  More\n  GMV5室外机安装"));

		row(types, 1).findViewById(R.id.tv_more).performClick();
		host.waitFor(VideoDetailsActivity.class);
		GridView videos = grid(host);
		// The first page of a type holds 10 videos.
		host.waitUntil(() -> videos.getAdapter().getCount() == 10, "the first page of the type's videos");
		assertTrue(host.text(), host.text().startsWith("\n  安装调试 videos"));
		host.back();

		host.waitFor(VideoTypesActivity.class);
		// The focus must take before the text is typed; the Enter press then starts the search.
		assertTrue(host.view(R.id.et_search_input).requestFocus());
		host.type(R.id.et_search_input, "变频");
		press(host, R.id.et_search_input, KeyEvent.KEYCODE_ENTER);
		host.waitFor(VideoDetailsActivity.class);
		GridView found = grid(host);
		host.waitUntil(() -> found.getAdapter().getCount() == 3, "the three videos named with 变频");
		assertTrue(host.text(), host.text().contains("变频挂机安装") && host.text().contains("变频压缩机检测")
				&& host.text().contains("GMV6全直流变频多联机介绍"));
		host.back();

		host.waitFor(VideoTypesActivity.class);
		// Focusing the empty box again shows the search history, and step() lets the focus handler
		// run.
		host.view(R.id.et_search_input).requestFocus();
		host.step();
		ListView history = (ListView) host.view(R.id.lst_default_list_search);
		assertEquals(View.VISIBLE, host.view(R.id.lyt_search_history).getVisibility());
		assertEquals(1, history.getAdapter().getCount());
		assertTrue(host.text(), host.text().contains("变频\n  Clear search history"));
		host.click(R.id.lyt_clear_search_history);
		assertEquals(View.GONE, host.view(R.id.lyt_search_history).getVisibility());
		// Clearing the history stores an empty string.
		assertEquals("", VideoSearchStoreUtil.get(host.app));
	}

	@Test
	public void aTypesVideosPageByPullingUpToTheLastPageAndPullingDownReloadsTheFirst() throws Exception {
		Host host = openVideos();
		row((ListView) host.view(R.id.lst_default_list), 1).findViewById(R.id.tv_more).performClick();
		host.waitFor(VideoDetailsActivity.class);
		PullToRefreshGridView pull = (PullToRefreshGridView) host.view(R.id.pull_refresh_grid);
		GridView videos = pull.getRefreshableView();
		host.waitUntil(() -> videos.getAdapter().getCount() == 10, "the first page");

		pull.setRefreshing(Mode.PULL_FROM_END);
		// The second page adds 2 videos to the 10, and it is the last page.
		host.waitUntil(() -> videos.getAdapter().getCount() == 12, "the second and last page");
		pull.setRefreshing(Mode.PULL_FROM_END);
		// A pull past the last page adds nothing. The wait is only for the refresh state to end,
		// and the count stays 12.
		host.waitUntil(() -> !pull.isRefreshing(), "the end of the pull past the last page");
		assertEquals(12, videos.getAdapter().getCount());
		assertEquals("调试运行", ((VideoTypeEntity.VideoDetailEntity) videos.getAdapter().getItem(11)).name);

		// Pulling from the start replaces the list with the first page rather than appending to
		// it, so the count drops back to 10.
		pull.setRefreshing(Mode.PULL_FROM_START);
		host.waitUntil(() -> videos.getAdapter().getCount() == 10, "the first page again");
		assertEquals("GMV5室外机安装", ((VideoTypeEntity.VideoDetailEntity) videos.getAdapter().getItem(0)).name);
	}

	@Test
	public void aPartStreamsAfterTheMobileWarningIsCountedAndDownloadAllListsTheParts() throws Exception {
		Host host = openVideos();
		GridView parts = openFirstVideo(host);
		assertEquals(3, parts.getAdapter().getCount());
		assertTrue(host.text(), host.text().contains("室外机的吊装、固定与减振要点，以及检修空间的预留。")
				&& host.text().endsWith("\n  1\n  2\n  3"));
		ImageView cover = (ImageView) host.view(R.id.video_img);
		// Waits for the cover bitmap, 160 pixels wide, instead of a placeholder.
		host.waitUntil(() -> cover.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) cover.getDrawable()).getBitmap().getWidth() == 160, "the video's cover");
		// Reads the server's play count before the play, so the test can check the increase.
		int plays = plays(host, "V101");

		host.click(R.id.img_play_video);
		// No Wi-Fi has been set, so the warning must come first and nothing may be sent out before
		// it is answered.
		assertTrue("nothing plays before the warning is answered", host.outside.isEmpty());
		confirm(host, R.string.video_dialog_network_3g_wran);
		Intent play = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals(PART_URL + "V101-1", play.getDataString());
		assertEquals("video/*", play.getType());
		host.waitUntil(() -> plays(host, "V101") == plays + 1, "the play counted on the server");
		// The played part is recorded first in DBVideoManager.
		assertEquals("V101-1", new DBVideoManager(host.app).queryAll().get(0).id);

		host.click(R.id.btn_right);
		host.waitFor(VideoDownloadActivity.class);
		ListView downloads = (ListView) host.view(R.id.lst_default_list);
		// Four items are the header and the three parts.
		host.waitUntil(() -> downloads.getAdapter() != null && downloads.getAdapter().getCount() == 4, "the three parts to download");
		assertTrue(host.text(), host.text().contains("GMV5室外机安装_1\n  30.0K") && host.text().contains("GMV5室外机安装_3\n  20.0K"));
	}

	@Test
	public void aDownloadFillsThePartsFileWhichThenPlaysAndDeleteRemovesFileAndRow() throws Exception {
		Host host = openVideos();
		openFirstVideo(host);
		ListView downloads = openDownloads(host);

		row(downloads, 1).findViewById(R.id.img_download).performClick();
		// The download warning uses a different message from the play warning.
		confirm(host, R.string.dialog_network_3g_wran);
		VideoPartEntity part = new DBVideoDownloadManager(host.app).queryAll().get(0);
		File file = new File(VideoPartEntity.makeVideoFileName(part, host.app));
		host.waitUntil(() -> row(downloads, 1).findViewById(R.id.img_download).getVisibility() == View.GONE,
				"the part shown downloaded");
		assertTrue(new DBVideoDownloadManager(host.app).haveDownloadEntity(part));
		// 30720 bytes is 30 × 1024, the 30.0K that the list shows for part 1.
		assertEquals(30720, file.length());

		// A downloaded row plays its local file rather than the stream.
		downloads.performItemClick(row(downloads, 1), 1, 1);
		host.step();
		assertEquals("file://" + file.getPath(), host.outside.get(0).getDataString());

		row(downloads, 1).findViewById(R.id.img_delete).performClick();
		confirm(host, R.string.video_delete_message);
		host.waitUntil(() -> !file.exists(), "the file deleted");
		assertFalse(new DBVideoDownloadManager(host.app).existspartEntity(part));
		// Three items are the header and the two parts that remain.
		assertEquals("the header and two parts", 3, downloads.getAdapter().getCount());
	}

	@Test
	public void theHistoryListsThePlayedPartsAndReplaysThem() throws Exception {
		Host host = openVideos();
		GridView parts = openFirstVideo(host);
		// Child 1 is the second part, so its stream id is V101-2.
		parts.performItemClick(parts.getChildAt(1), 1, 1);
		confirm(host, R.string.video_dialog_network_3g_wran);
		host.back();
		host.waitFor(VideoTypesActivity.class);

		host.click(R.id.btn_right);
		host.waitFor(VideoHistoryActivity.class);
		ListView history = (ListView) host.view(R.id.lst_default_list);
		// More than one child means a part row has been laid out next to the header.
		host.waitUntil(() -> history.getAdapter() != null && history.getChildCount() > 1, "the played parts");
		assertEquals("the header and the part played", 2, history.getAdapter().getCount());
		assertTrue(host.text(), host.text().contains("GMV5室外机安装_2"));

		// On Wi-Fi the replay needs no warning, so one click adds the second outside intent at
		// once.
		wifi(host);
		history.performItemClick(row(history, 1), 1, 1);
		host.step();
		assertEquals(2, host.outside.size());
		assertEquals(PART_URL + "V101-2", host.outside.get(1).getDataString());
	}

	@Test
	public void aDownloadedPartPlaysItsFileOthersStreamAndAMissingFileIsOfferedAgain() throws Exception {
		Host host = openVideos();
		GridView parts = openFirstVideo(host);
		ListView downloads = openDownloads(host);
		// Wi-Fi is set before the download so that no warning dialog interrupts it.
		wifi(host);
		row(downloads, 1).findViewById(R.id.img_download).performClick();
		host.waitUntil(() -> row(downloads, 1).findViewById(R.id.img_download).getVisibility() == View.GONE,
				"the part downloaded");
		host.back();
		host.waitFor(VideoPartsActivity.class);
		assertEquals(View.VISIBLE, parts.getChildAt(0).findViewById(R.id.img_have_downlaod).getVisibility());
		assertEquals(View.GONE, parts.getChildAt(1).findViewById(R.id.img_have_downlaod).getVisibility());

		// Back on the mobile network, the downloaded part still plays its file with no warning,
		// while the streamed part asks first.
		mobile(host);
		parts.performItemClick(parts.getChildAt(0), 0, 0);
		host.run(100);
		File file = new File(VideoPartEntity.makeVideoFileName(new DBVideoDownloadManager(host.app).queryAll().get(0), host.app));
		assertEquals("file://" + file.getPath(), host.outside.get(0).getDataString());
		parts.performItemClick(parts.getChildAt(1), 1, 1);
		confirm(host, R.string.video_dialog_network_3g_wran);
		assertEquals(PART_URL + "V101-2", host.outside.get(1).getDataString());

		// The file is deleted behind the app's back to test how a missing download is handled.
		assertTrue(file.delete());
		parts.performItemClick(parts.getChildAt(0), 0, 0);
		host.step();
		// No new intent was sent. The dialog is titled with the part's name and offers the
		// download again, and the part's downloaded marker is hidden.
		assertEquals(2, host.outside.size());
		AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("GMV5室外机安装_1", shadowOf(again).getTitle());
		assertEquals(View.GONE, parts.getChildAt(0).findViewById(R.id.img_have_downlaod).getVisibility());
	}

	/**
	 * Logs in from the start and opens the video types with the intent of the menu's btn_main_bottom_3
	 * branch, which no tile reaches; waits until the types are shown.
	 */
	static Host openVideos() throws Exception {
		Host host = Host.launch();
		MainActivityV2 home = Home.login(host, "13800000001");
		// Opens the types screen with the same explicit-class intent as the menu's
		// btn_main_bottom_3 branch.
		Intent intent = new Intent();
		intent.setClass(home, VideoTypesActivity.class);
		home.startActivity(intent);
		host.waitFor(VideoTypesActivity.class);
		PullToRefreshListView types = (PullToRefreshListView) host.view(R.id.lst_default_list);
		// The types have loaded once the list has an adapter.
		host.waitUntil(() -> types.getAdapter() != null, "the video types");
		return host;
	}

	/** Opens the first video of the first type and waits for its parts. */
	static GridView openFirstVideo(Host host) throws Exception {
		// Row 1 is the first type because the header is row 0; the videos grid sits inside that
		// row.
		GridView videos = (GridView) row((ListView) host.view(R.id.lst_default_list), 1).findViewById(R.id.grid_details);
		videos.performItemClick(videos.getChildAt(0), 0, 0);
		host.waitFor(VideoPartsActivity.class);
		GridView parts = (GridView) host.view(R.id.grid_parts);
		host.waitUntil(() -> parts.getAdapter() != null && parts.getChildCount() > 0, "the video's parts");
		return parts;
	}

	/** Opens the download list with "download all" on VideoPartsActivity and waits for its rows. */
	static ListView openDownloads(Host host) throws Exception {
		host.click(R.id.btn_right);
		host.waitFor(VideoDownloadActivity.class);
		ListView downloads = (ListView) host.view(R.id.lst_default_list);
		host.waitUntil(() -> downloads.getAdapter() != null && downloads.getChildCount() > 1, "the parts to download");
		return downloads;
	}

	/** Checks the dialog just shown says that message and taps its positive button. */
	static void confirm(Host host, int message) throws Exception {
		// Steps before reading, so the dialog is already shown, and after the click, so the
		// effects of the positive button have run.
		host.step();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(host.app.getString(message), shadowOf(dialog).getMessage());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.step();
	}

	/** The device on Wi-Fi. */
	static void wifi(Host host) {
		network(host, ConnectivityManager.TYPE_WIFI);
	}

	/** The device on the mobile network. */
	static void mobile(Host host) {
		network(host, ConnectivityManager.TYPE_MOBILE);
	}

	private static void network(Host host, int type) {
		// Marks the network as connected and available, with subtype 0, for the given type.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The play count the server gives the video. */
	static int plays(Host host, String videoId) throws Exception {
		HctResult result = new HctController(host.app).getVideoDetailById(videoId);
		// The server gives the count as a string; parseInt throws if it is not a number.
		return Integer.parseInt(((VideoTypeEntity.VideoDetailEntity) result.data).count);
	}

	/** The list's row at that position (the pull header is row 0), laid out. */
	static View row(ListView list, int position) {
		// getChildAt indexes only the laid-out rows, hence the subtraction of the first visible
		// position; a row scrolled off screen gives null.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** The video grid of VideoDetailsActivity. */
	static GridView grid(Host host) {
		return ((PullToRefreshGridView) host.view(R.id.pull_refresh_grid)).getRefreshableView();
	}

	/** A key press, down and up, on a view of the current screen. */
	static void press(Host host, int id, int keyCode) throws Exception {
		View focused = host.view(id);
		// Sends both a down and an up event, as a real key press does.
		focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		focused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
		host.step();
	}
}
