package com.garbelor.greenservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import com.garbelor.greenservice.db.DBFeedbackInfoManager;
import com.garbelor.greenservice.model.FeedBackListEntity.FeedBackEntity;
import com.garbelor.greenservice.model.PhotoEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.HctConstants;

import stubserver.Host;
import stubserver.StubServer;

/**
 * Feedback from the app's start against the stub server: my threads with their pictures, reply, praise
 * and stamp; new feedback with photos and a video; drafts; the rating of a support call; an opinion on the
 * app; and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
	private Host host;

	@Before
	public void setUp() throws Exception {
		StubServer.reset();
		Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
		Robolectric.setupContentProvider(Calls.class, CallLog.AUTHORITY);
	}

	@Test
	public void myThreadsShowWithTheirPicturesAndTakeReplyPraiseAndStamp() throws Exception {
		threads();
		View e1 = row("外机显示E1故障");
		host.waitUntil(() -> loaded(e1, 0) && loaded(e1, 1), "the pictures of F002");
		assertEquals(View.GONE, e1.findViewById(R.id.lyt_pic_parent).findViewById(2).getVisibility());

		tap(e1, R.id.hide_show_layout);
		assertTrue(host.text().contains("请拍一张主板的照片发给我们。"));
		tap(e1, R.id.img_praise);
		waitToast(R.string.feedback_score_success);
		tap(row("外机显示E1故障"), R.id.img_praise);
		waitToast(R.string.feedback_have_score);
		View noise = row("内机噪音偏大");
		tap(noise, R.id.hide_show_layout);
		tap(noise, R.id.img_stamp);
		waitToast(R.string.feedback_score_success);

		View e1Again = row("外机显示E1故障");
		tap(e1Again, R.id.hide_show_layout);
		tap(e1Again, R.id.img_reply);
		((EditText) e1Again.findViewById(R.id.edt_message)).setText("已紧固接线，故障排除。");
		ListView list = (ListView) host.view(R.id.lst_default_list);
		Object before = list.getAdapter();
		tap(e1Again, R.id.text_reply);
		host.waitUntil(() -> list.getAdapter() != before && list.getChildCount() > 1, "the list loaded again");

		View e1Reloaded = row("外机显示E1故障");
		tap(e1Reloaded, R.id.hide_show_layout);
		assertTrue(host.text().contains("已紧固接线，故障排除。"));
		assertEquals(R.drawable.feedback_praise_pressed, createdFrom(e1Reloaded.findViewById(R.id.img_praise)));
		View noiseReloaded = row("内机噪音偏大");
		tap(noiseReloaded, R.id.hide_show_layout);
		assertEquals(R.drawable.feedback_stamp_pressed, createdFrom(noiseReloaded.findViewById(R.id.img_stamp)));
	}

	@Test
	public void newFeedbackSendsItsPhotosAndVideoAndThenShowsInTheList() throws Exception {
		threads();
		host.click(R.id.btn_add_feed);
		host.waitFor(SubmitFeedBackActivityV3.class);
		chooseSeries("家用空调");
		host.type(R.id.title_edit, "室内机漏水");
		host.type(R.id.content_edit, "挂机安装三天后出风口滴水。");
		pickPhoto(0, photo("unit.jpg"));
		pickPhoto(1, photo("label.jpg"));
		File video = video("leak.mp4");
		pickVideo(video);
		host.click(R.id.sub_btn);
		host.waitFor(FeedbackActivity.class);
		View row = row("室内机漏水");
		host.waitUntil(() -> loaded(row, 0) && loaded(row, 1), "the pictures of the new feedback");
		FeedBackEntity sent = (FeedBackEntity) ((ListView) host.view(R.id.lst_default_list)).getItemAtPosition(0);
		assertEquals("家用空调", sent.seriesName);
		assertEquals("挂机安装三天后出风口滴水。", sent.content);
		assertArrayEquals(Files.readAllBytes(cached("unit.jpg").toPath()), fetch(pictureUrl(sent, 0)));
		assertArrayEquals(Files.readAllBytes(cached("label.jpg").toPath()), fetch(pictureUrl(sent, 1)));
		JSONObject listed = new JSONObject(new String(fetch("http://service.example:7008/api/feedback-mobile!"
				+ "getFeedBackJsonByPersonId.do?personId=P0001&pageNum=1&pageSize=10"), "UTF-8"))
				.getJSONArray("feedbacks").getJSONObject(0);
		assertEquals(String.valueOf(video.length()), listed.getString("videoSize"));
	}

	@Test
	public void aSavedDraftReopensInTheFormAndALongPressDeletesIt() throws Exception {
		threads();
		host.click(R.id.btn_add_feed);
		host.waitFor(SubmitFeedBackActivityV3.class);
		chooseSeries("GMV多联机");
		host.type(R.id.title_edit, "分歧管选型");
		host.type(R.id.content_edit, "GMV6外机配分歧管的型号不清楚。");
		pickPhoto(0, photo("branch.jpg"));
		host.back();
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		host.waitFor(FeedbackActivity.class);

		host.click(R.id.btn_add_feed);
		host.waitFor(SubmitFeedBackActivityV3.class);
		host.click(R.id.btn_right);
		host.waitFor(FeedbackHistoryActivity.class);
		View draft = row("分歧管选型");
		draft.performClick();
		host.waitFor(SubmitFeedBackActivityV3.class);
		assertEquals("分歧管选型", text(R.id.title_edit));
		assertEquals("GMV6外机配分歧管的型号不清楚。", text(R.id.content_edit));
		assertEquals("GMV多联机", text(R.id.btn_series));
		GridView photos = (GridView) host.view(R.id.gv_pic);
		assertEquals(cached("branch.jpg").getPath(), ((PhotoEntity) photos.getAdapter().getItem(0)).path);

		host.click(R.id.btn_right);
		host.waitFor(FeedbackHistoryActivity.class);
		row("分歧管选型").performLongClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitUntil(() -> ((ListView) host.view(R.id.lst_default_list)).getChildCount() == 0, "the draft gone");
		assertTrue(new DBFeedbackInfoManager(host.app).queryAll().isEmpty());
	}

	@Test
	public void aSupportCallIsRatedWithItsLengthFromTheCallLog() throws Exception {
		threads();
		// The code keeps this screen's call button hidden; the tap goes to it as the code wires it.
		host.click(R.id.btn_call);
		assertEquals(Intent.ACTION_CALL, lastOutside().getAction());
		assertEquals("tel:4008365315", lastOutside().getDataString());
		host.answer(Activity.RESULT_CANCELED, null);
		host.waitFor(SubmitPhoneFeedBackActivity.class);

		host.click(R.id.btn_submit);
		waitToast(R.string.add_feed_input_not_null_hint);
		host.click(R.id.rb_type_4);
		host.type(R.id.et_content, "客服解答清楚，问题已解决。");
		host.click(R.id.btn_submit);
		host.waitFor(FeedbackActivity.class);
		JSONObject call = new JSONArray(StubServer.feedbackKept("calls")).getJSONObject(0);
		assertEquals("P0001", call.getString("personId"));
		assertEquals("4", call.getString("score"));
		assertEquals("客服解答清楚，问题已解决。", call.getString("scoreContent"));
		assertEquals("95", call.getString("timeLength"));
	}

	@Test
	public void anOpinionOnTheAppIsSentAndThanked() throws Exception {
		Activity main = login();
		main.startActivity(new Intent(main, AddFeedActivity.class));
		host.waitFor(AddFeedActivity.class);
		host.click(R.id.submit);
		waitToast(R.string.add_feed_input_not_null_hint);
		host.type(R.id.content, "希望资料能按型号搜索。");
		host.click(R.id.submit);
		host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing(), "the thank-you dialog");
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("13800000001（张伟）"));
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.waitUntil(() -> !(host.current() instanceof AddFeedActivity), "the opinion screen closed");
		JSONObject report = new JSONArray(StubServer.feedbackKept("reports")).getJSONObject(0);
		assertEquals("P0001", report.getString("personId"));
		assertEquals("希望资料能按型号搜索。", report.getString("content"));
	}

	@Test
	public void emptyFieldsOfNewFeedbackShowTheirHints() throws Exception {
		threads();
		host.click(R.id.btn_add_feed);
		host.waitFor(SubmitFeedBackActivityV3.class);
		host.click(R.id.sub_btn);
		waitToast(R.string.submit_feed_serie_input_not_null_hint);
		chooseSeries("空气能热水器");
		host.click(R.id.sub_btn);
		waitToast(R.string.submit_feed_topic_input_not_null_hint);
		host.type(R.id.title_edit, "水箱温度不上升");
		host.click(R.id.sub_btn);
		waitToast(R.string.submit_feed_content_input_not_null_hint);
		// Without content there is nothing to save: back leaves at once.
		host.back();
		host.waitFor(FeedbackActivity.class);
	}

	@Test
	public void theSixthPhotoFillsTheLastSlot() throws Exception {
		threads();
		host.click(R.id.btn_add_feed);
		host.waitFor(SubmitFeedBackActivityV3.class);
		GridView photos = (GridView) host.view(R.id.gv_pic);
		for (int i = 0; i < 6; i++) {
			assertEquals(i + 1, photos.getAdapter().getCount());
			pickPhoto(i, photo("p" + i + ".jpg"));
		}
		host.step();
		assertEquals(6, photos.getAdapter().getCount());
		for (int i = 0; i < 6; i++) {
			assertEquals(cached("p" + i + ".jpg").getPath(), ((PhotoEntity) photos.getAdapter().getItem(i)).path);
		}
	}

	@Test
	public void myThreadsComeFromThePhoneWhenTheServerFails() throws Exception {
		threads();
		host.back();
		StubServer.fail("getFeedBackJsonByPersonId.do");
		host.current().startActivity(new Intent(host.current(), FeedbackActivity.class));
		host.waitFor(FeedbackActivity.class);
		row("内机噪音偏大");
		row("外机显示E1故障");
		assertEquals(View.GONE, host.view(R.id.lyt_default_list_reload).getVisibility());
	}

	/** Starts the app from its launcher and logs in with 13800000001; returns the home screen. */
	private Activity login() throws Exception {
		host = Host.launch();
		return Home.login(host, "13800000001");
	}

	/** My threads, opened from the home screen with the intent its push route builds, once their rows show. */
	private void threads() throws Exception {
		Activity main = login();
		main.startActivity(new Intent(main, FeedbackActivity.class));
		host.waitFor(FeedbackActivity.class);
		row("内机噪音偏大");
	}

	/** The shown row (of the current screen's list) whose subject ends in that text. */
	private View row(String title) throws Exception {
		View[] found = new View[1];
		host.waitUntil(() -> {
			ListView list = (ListView) host.view(R.id.lst_default_list);
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView subject = (TextView) list.getChildAt(i).findViewById(R.id.tv_title);
				if (subject != null && subject.getText().toString().endsWith(title)) {
					found[0] = list.getChildAt(i);
					return true;
				}
			}
			return false;
		}, "the row " + title);
		return found[0];
	}

	/** The intent the app last handed to another app. */
	private Intent lastOutside() {
		return host.outside.get(host.outside.size() - 1);
	}

	private void tap(View row, int id) throws Exception {
		row.findViewById(id).performClick();
		host.step();
	}

	/** Whether the picture frame of the row shows a picture from the server, and no longer the placeholder. */
	private static boolean loaded(View row, int frame) {
		Drawable shown = ((ImageView) row.findViewById(R.id.lyt_pic_parent).findViewById(frame)
				.findViewById(R.id.iv_choice)).getDrawable();
		return shown instanceof BitmapDrawable && shadowOf(shown).getCreatedFromResId() != R.drawable.ic_default_pic;
	}

	private static int createdFrom(View view) {
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private void waitToast(int text) throws Exception {
		String expected = host.app.getString(text);
		host.waitUntil(() -> expected.equals(ShadowToast.getTextOfLatestToast()), "the toast " + expected);
	}

	private AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private String text(int id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	/** Picks the series in the form's series popup. */
	private void chooseSeries(String name) throws Exception {
		host.click(R.id.btn_series);
		PopupWindow popup = shadowOf(host.app).getLatestPopupWindow();
		ListView series = (ListView) popup.getContentView().findViewById(R.id.lst_default_list);
		for (int i = 0; i < series.getAdapter().getCount(); i++) {
			if (((SerieEntity) series.getAdapter().getItem(i)).name.equals(name)) {
				series.performItemClick(null, i, i);
				host.step();
				return;
			}
		}
		throw new AssertionError("no series " + name);
	}

	/** Picks a photo for a slot of the form's photo grid: the slot's add button, then the gallery's answer. */
	private void pickPhoto(int slot, File file) throws Exception {
		GridView grid = (GridView) host.view(R.id.gv_pic);
		host.waitUntil(() -> grid.getChildCount() > slot, "photo slot " + slot);
		grid.getChildAt(slot).findViewById(R.id.iv_add).performClick();
		host.step();
		assertEquals(Intent.ACTION_GET_CONTENT, lastOutside().getAction());
		assertEquals("image/*", lastOutside().getType());
		host.answer(Activity.RESULT_OK, new Intent().setData(Media.add("images", file)));
	}

	/** Picks a video from the phone through the video slot's choice of record or pick. */
	private void pickVideo(File file) throws Exception {
		GridView grid = (GridView) host.view(R.id.gv_video);
		host.waitUntil(() -> grid.getChildCount() > 0, "the video slot");
		grid.getChildAt(0).findViewById(R.id.iv_add).performClick();
		host.step();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
		host.step();
		assertEquals("video/*", lastOutside().getType());
		host.answer(Activity.RESULT_OK, new Intent().setData(Media.add("video", file)));
		host.waitUntil(() -> grid.getChildCount() > 0
				&& file.getName().equals(((TextView) grid.getChildAt(0).findViewById(R.id.tv_video_name)).getText().toString()),
				"the video in its slot");
	}

	/** A small JPEG in the phone's camera folder. */
	private static File photo(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		file.getParentFile().mkdirs();
		BufferedImage image = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		image.setRGB(10, 10, 0xff8800);
		ImageIO.write(image, "jpg", file);
		return file;
	}

	/** A short small video in the phone's camera folder, with what the media framework reads from it. */
	private static File video(String name) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[4096]);
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "48");
		ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
		ShadowMediaMetadataRetriever.addFrame(file.getPath(), 1000000, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
		return file;
	}

	/** The recompressed copy of a picked photo that the form uploads. */
	private static File cached(String name) {
		return new File(HctConstants.DEFAULT_ROOT_PATH + "/hct/gree/sales_service/cache/img/" + name);
	}

	private static String pictureUrl(FeedBackEntity feedback, int index) {
		return "http://aftersales.example:7008/portal/feedback-mobile!getFeedbackPicByName.do?id=" + feedback.id
				+ "&picName=" + feedback.picNames.get(index);
	}

	private static byte[] fetch(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return in.readAllBytes();
		}
	}

	/** The phone's media store as the pickers' answers need it: the file behind a picked item's uri. */
	public static class Media extends ContentProvider {
		private static final Map<Uri, File> FILES = new HashMap<>();

		static Uri add(String kind, File file) {
			Uri uri = Uri.parse("content://media/external/" + kind + "/media/" + (FILES.size() + 1));
			FILES.put(uri, file);
			return uri;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { FILES.get(uri).getPath() });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	/** The phone's call log, holding the support call just made: 95 seconds long. */
	public static class Calls extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(projection);
			cursor.addRow(new Object[] { "4008365315", null, CallLog.Calls.OUTGOING_TYPE, System.currentTimeMillis(), 95L });
			return cursor;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
