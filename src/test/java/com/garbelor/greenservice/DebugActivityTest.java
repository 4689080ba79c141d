/*
 * Drives DebugActivity's model lookup as a user would, from a Host that DebugStart prepares.
 * Results are checked through toasts, the search field and the MachineEntity in the intent that
 * starts DebugBooksActivity. The scan tests feed built NV21 preview frames to the scanner's camera
 * through its Robolectric shadow, using frame() and camera(). The picture tests answer the gallery
 * request with a JPEG drawn by choosePicture().
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.garbelor.greenservice.model.MachineListEntity.MachineEntity;
import com.garbelor.greenservice.sales.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.Host;

/**
 * Finding a unit by model (DebugActivity, started as the code would start it after login): typed
 * with suggestions, the search by name or barcode prefix, scanned with the camera
 * (CaptureActivity), read from a picture.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugActivityTest {
	private Host host;

	@Before
	public void start() throws Exception {
		host = DebugStart.open();
	}

	@Test
	public void typingListsMatchingModelsAndChoosingOneOpensItsManuals() throws Exception {
		host.type(R.id.search_edit, "GMV-H1");
		ListView suggestions = (ListView) host.view(R.id.lst_default_list);
		host.waitUntil(() -> host.view(R.id.lyt_fuzzy_search).getVisibility() == View.VISIBLE, "the suggestions");
		assertEquals(2, suggestions.getAdapter().getCount());
		assertEquals("GMV-H120WL/A", ((MachineEntity) suggestions.getAdapter().getItem(0)).name);
		assertEquals("GMV-H160WL/A", ((MachineEntity) suggestions.getAdapter().getItem(1)).name);

		// Position 1 is GMV-H160WL/A in the suggestions checked above, and its entity's id is
		// M012.
		suggestions.performItemClick(null, 1, 1);
		assertEquals("M012", machine(host.waitFor(DebugBooksActivity.class)));
		host.waitUntil(() -> host.view(R.id.lst_default_list).getVisibility() == View.VISIBLE, "its manuals");
	}

	@Test
	public void searchFindsTheModelByNameOrByTheBarcodesFirstFiveCharacters() throws Exception {
		host.click(R.id.search_btn);
		assertEquals(host.app.getString(R.string.edit_input_can_not_null), ShadowToast.getTextOfLatestToast());
		host.type(R.id.search_edit, "KFR-26GW");
		host.click(R.id.search_btn);
		// A partial name that matches no model keeps DebugActivity in front and shows the
		// not-found toast.
		assertEquals(host.app.getString(R.string.edit_input_select_is_null), ShadowToast.getTextOfLatestToast());
		assertTrue(host.current() instanceof DebugActivity);

		host.type(R.id.search_edit, "KFR-26GW/A1");
		host.click(R.id.search_btn);
		assertEquals("M031", machine(host.waitFor(DebugBooksActivity.class)));
		host.back();
		host.waitFor(DebugActivity.class);
		// This text is not a model name; it matches through its first five characters, KL072,
		// which gives M032.
		host.type(R.id.search_edit, "KL0720000123");
		host.click(R.id.search_btn);
		assertEquals("M032", machine(host.waitFor(DebugBooksActivity.class)));
		host.waitUntil(() -> host.view(R.id.lst_default_list).getVisibility() == View.VISIBLE, "its manuals");
	}

	@Test
	public void aScannedCodeFillsTheField() throws Exception {
		List<ShadowMediaPlayer> sounds = new ArrayList<>();
		// Every media source gets an empty MediaInfo so the scanner's player can be created
		// without real media, and each player's shadow is collected so the beep's resource id can
		// be read.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		host.click(R.id.scan_btn);
		Camera camera = camera(host.waitFor(CaptureActivity.class));
		assertTrue(shadowOf(camera).isPreviewing());

		// The camera first sees no code, then the unit's label.
		byte[] nothing = frame(camera, null);
		// Ten empty frames, each followed by a step so the scanner handles it, must not end the
		// scan.
		for (int i = 0; i < 10; i++) {
			shadowOf(camera).invokePreviewCallback(nothing);
			host.step();
		}
		assertTrue(host.current() instanceof CaptureActivity);
		byte[] label = frame(camera, "G6B22A0001234");
		// The label frame is fed on every poll only while the scanner is still in front, and
		// feeding stops once DebugActivity is back.
		host.waitUntil(() -> {
			if (host.current() instanceof CaptureActivity) {
				shadowOf(camera).invokePreviewCallback(label);
			}
			return host.current() instanceof DebugActivity;
		}, "the scan result");
		assertEquals("G6B22A0001234", ((TextView) host.view(R.id.search_edit)).getText().toString());
		// The first MediaPlayer created is the one that played the beep.
		assertEquals(R.raw.beep, sounds.get(0).getSourceResId());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void cancellingTheScanReturnsNothing() throws Exception {
		host.click(R.id.scan_btn);
		Camera camera = camera(host.waitFor(CaptureActivity.class));
		host.click(R.id.btn_cancel_scan);
		host.waitFor(DebugActivity.class);
		assertEquals("", ((TextView) host.view(R.id.search_edit)).getText().toString());
		assertTrue(shadowOf(camera).isReleased());
	}

	@Test
	public void aBarcodeInAPictureFillsTheField() throws Exception {
		choosePicture("KG026B0007788");
		assertEquals("KG026B0007788", ((TextView) host.view(R.id.search_edit)).getText().toString());
	}

	@Test
	public void aPictureWithoutACodeShowsTheHint() throws Exception {
		choosePicture(null);
		assertEquals(host.app.getString(R.string.not_found_the_barcode_hint), ShadowToast.getTextOfLatestToast());
		assertEquals("", ((TextView) host.view(R.id.search_edit)).getText().toString());
	}

	/** Taps the picture button; the gallery's cropper saves the picture where asked and returns. */
	private void choosePicture(String code) throws Exception {
		host.click(R.id.pic_btn);
		// The picture button's request is the latest intent sent outside the app. Its EXTRA_OUTPUT
		// URI is where the cropper would save, so the test writes the picture there itself.
		Intent crop = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, crop.getAction());
		assertEquals("image/*", crop.getType());
		assertEquals("true", crop.getStringExtra("crop"));
		Uri output = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// A 480x160 white canvas. The bars, requested at 400x100, start at x 40 and y 30, so a
		// 400x100 matrix ends at (440, 130), inside it. With a null code the picture stays plain
		// white.
		int width = 480;
		int height = 160;
		int[] pixels = new int[width * height];
		Arrays.fill(pixels, 0xffffffff);
		if (code != null) {
			BitMatrix bars = new Code128Writer().encode(code, BarcodeFormat.CODE_128, 400, 100);
			for (int y = 0; y < bars.getHeight(); y++) {
				for (int x = 0; x < bars.getWidth(); x++) {
					if (bars.get(x, y)) {
						// Row-major index of pixel (40 + x, 30 + y) on a 480-wide canvas; bar (0,
						// 0) lands at 30 * 480 + 40 = 14440.
						pixels[(30 + y) * width + 40 + x] = 0xff000000;
					}
				}
			}
		}
		try (FileOutputStream out = new FileOutputStream(output.getPath())) {
			Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// Answers the pending request as the gallery would, with the saved file's URI as the data.
		host.answer(Activity.RESULT_OK, new Intent().setData(output));
	}

	/** A preview frame (NV21) of the camera's size: white, with the QR code of the text in the middle. */
	private static byte[] frame(Camera camera, String text) throws Exception {
		Camera.Size size = camera.getParameters().getPreviewSize();
		// NV21 holds width*height luma bytes followed by half as many interleaved chroma bytes, so
		// a 640x480 preview needs 307200 + 153600 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// Luma 0xff makes the frame white, and chroma 0x80 is the neutral value, so the image has
		// no colour.
		Arrays.fill(frame, 0, size.width * size.height, (byte) 0xff);
		Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
		if (text != null) {
			BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
			// Centres the 300x300 code; for a 640x480 preview, left is 170 and top is 90. The
			// preview must be at least 300 on each side for the writes to stay inside the frame.
			int left = (size.width - 300) / 2;
			int top = (size.height - 300) / 2;
			for (int y = 0; y < 300; y++) {
				for (int x = 0; x < 300; x++) {
					if (code.get(x, y)) {
						// Only luma is written: a dark module becomes black while chroma stays
						// neutral.
						frame[(top + y) * size.width + left + x] = 0;
					}
				}
			}
		}
		return frame;
	}

	/** The device's camera the scanner opened, which the test holds pictures in front of. */
	private static Camera camera(CaptureActivity scanner) {
		// Reads the scanner's private field named camera by reflection, so frames go to the same
		// Camera the scanner previews from.
		return ReflectionHelpers.getField(scanner, "camera");
	}

	private static String machine(Activity books) {
		// The chosen model is the id of the MachineEntity passed under the extra MachineEntity in
		// the activity's start intent.
		return ((MachineEntity) books.getIntent().getSerializableExtra("MachineEntity")).id;
	}
}
