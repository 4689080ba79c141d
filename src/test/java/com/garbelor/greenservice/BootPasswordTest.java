/*
 * Exercises the boot-password screen from a fresh launch. Each test logs in, fixes the device
 * location (or none), then opens StartPwdActivity as its callers would. Helpers type, scan, read
 * barcodes from a generated picture and submit, and the outcome is checked in three places: the
 * request the stub server last received, the result dialog, and the records saved through
 * DBManager. Submissions either wait for the server's answer dialog or expect an immediate toast
 * refusal. Both helpers reset the matching shadow first, so an earlier dialog or toast can't
 * satisfy them.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.LocationManagerProxy;
import com.garbelor.greenservice.db.DBManager;
import com.garbelor.greenservice.model.AttrEntity;
import com.garbelor.greenservice.model.CityListItem;
import com.garbelor.greenservice.model.PwdEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.ImageCropUtil;
import com.garbelor.greenservice.utils.Utils;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.Host;
import stubserver.StubServer;

/**
 * The boot password: requesting it for installed units (StartPwdActivity) at a located place, and
 * its history (HisRecordActivity), against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class BootPasswordTest {

	/** Barcodes of the stub server's catalogue: plain units, a multi-split and a hot-water unit. */
	private static final String PLAIN_1 = "KG026A0000001";
	/**
	 * All catalogue barcodes are 13 characters. The length cases below rely on that:
	 * "KG026A000001" has 12 and is refused.
	 */
	private static final String PLAIN_2 = "KL072B0000002";
	private static final String PLAIN_3 = "KG026A0000003";
	private static final String MULTI_SPLIT = "G5A12C0000004";
	private static final String HOT_WATER = "RS035D0000005";

	/** Real pixels (native graphics) for the barcode picture. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void passwordsOfTypedScannedAndPictureBarcodesAreShownAndSaved() throws Exception {
		Host host = open(zhuhai());
		host.type(R.id.code_edit, PLAIN_1);
		// A scanned barcode is added after the typed one, joined by a comma.
		scan(host, PLAIN_2);
		scan(host, PLAIN_1);
		// Scanning a barcode that is already in the field is refused with a toast, and the field
		// is left as it was.
		assertEquals(host.current().getString(R.string.barcode_info_is_repeat), ShadowToast.getTextOfLatestToast());
		fromPicture(host, PLAIN_3);
		assertEquals(PLAIN_1 + "," + PLAIN_2 + "," + PLAIN_3, text(host, R.id.code_edit));
		fillCustomer(host);
		((Spinner) host.view(R.id.btn_industry)).setSelection(2);
		host.step();

		submitted(host);
		String[] passwords = sentPasswords();
		// The dialog shows a header line, then "barcode:password" for each unit in entry order,
		// with ",\n" between the entries.
		assertEquals("开机密码\n" + PLAIN_1 + ":" + passwords[0] + ",\n" + PLAIN_2 + ":" + passwords[1] + ",\n" + PLAIN_3
				+ ":" + passwords[2], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		List<PwdEntity> saved = new DBManager(host.app).queryAll();
		assertEquals(3, saved.size());
		// queryAll returns the newest record first, so index 0 is PLAIN_3, the last barcode
		// entered.
		assertEquals(PLAIN_3, saved.get(0).stripeCode);
		assertEquals(passwords[2], saved.get(0).openPassword);
		assertEquals("酒店餐饮", saved.get(0).industry);
		assertEquals(Utils.getNowDate(), saved.get(0).date);

		// Opened again, with no fix this time, the form starts from the last record.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// The screen is left and opened again with no location fix, so any values in the fields
		// must come from the saved record.
		host.back();
		LocationManagerProxy.setLocation(null);
		startPwd(host);
		assertEquals("金鸡西路", text(host, R.id.address_edit));
		assertEquals("珠海花园", text(host, R.id.project_edit));
		assertEquals("张三", text(host, R.id.name_edit));
		assertEquals("13912345678", text(host, R.id.phone_edit));
		// The district comes from the record, since no fix is available to set it.
		assertEquals("香洲区", selectedPlace(host, R.id.district_spinner));

		host.click(R.id.btn_right_first);
		// The help button opens SupportMidActivity with the Machine_Help info type.
		assertEquals("Machine_Help", host.waitFor(SupportMidActivity.class).getIntent().getStringExtra("info_type"));
	}

	@Test
	public void locationFillsTheAddressAndPlaceAndIsSent() throws Exception {
		Host host = open(zhuhai());
		// The street from the fix fills the address field, and the province, city and district
		// spinners select the fix's names.
		assertEquals("金鸡西路", text(host, R.id.address_edit));
		assertEquals("广东省", selectedPlace(host, R.id.province_spinner));
		assertEquals("珠海市", selectedPlace(host, R.id.city_spinner));
		assertEquals("香洲区", selectedPlace(host, R.id.district_spinner));
		assertEquals(4, ((Spinner) host.view(R.id.province_spinner)).getCount());
		assertEquals(4, ((Spinner) host.view(R.id.city_spinner)).getCount());
		// Zhuhai's "市辖区" row is left out of its districts.
		assertEquals(3, ((Spinner) host.view(R.id.district_spinner)).getCount());

		host.type(R.id.code_edit, PLAIN_1);
		fillCustomer(host);
		submitted(host);
		JSONObject sent = new JSONObject(StubServer.lastBootRequest());
		assertEquals("广东省", sent.getString("provinceLoc"));
		assertEquals("珠海市", sent.getString("cityLoc"));
		assertEquals("广东省", sent.getString("province"));
		assertEquals("珠海市", sent.getString("city"));
		assertEquals("香洲区", sent.getString("region"));
		assertEquals("金鸡西路", sent.getString("street"));
		// The full address is sent under a key that depends on the network, wifiLocation on Wi-Fi
		// and baseLocation otherwise.
		String located = Utils.isWifiNetworkConnected(host.app) ? "wifiLocation" : "baseLocation";
		assertEquals("广东省珠海市香洲区金鸡西路789号", sent.getString(located));
		// The industry spinner was not touched, so its default entry is sent as "House".
		assertEquals("House", sent.getString("industry"));
	}

	/** A municipality as AMap gives it, with no province: its city stands for the province (names kept as UTF-8). */
	@Test
	public void municipalityWithoutProvinceIsPlacedByItsCity() throws Exception {
		AMapLocation location = new AMapLocation("lbs");
		location.setCity("上海市");
		location.setDistrict("浦东新区");
		location.setStreet("世纪大道");
		location.setAddress("上海市浦东新区世纪大道100号");
		// The fix has no province, so the province spinner has to be matched by the city name
		// instead.
		Host host = open(location);
		assertEquals("上海市", selectedPlace(host, R.id.province_spinner));
		assertEquals("上海市", selectedPlace(host, R.id.city_spinner));
		assertEquals("浦东新区", selectedPlace(host, R.id.district_spinner));
		assertEquals("世纪大道", text(host, R.id.address_edit));
	}

	@Test
	public void submitRefusesEachInvalidFieldAndWaitsForALocation() throws Exception {
		// There is no fix, so the address is typed in by hand.
		Host host = open(null);
		host.type(R.id.code_edit, PLAIN_1);
		host.type(R.id.address_edit, "金鸡西路");
		fillCustomer(host);
		// With the name empty, submit reports the form as incomplete before any other check runs.
		host.type(R.id.name_edit, "");
		refused(host, R.string.barcode_info_is_incomplete);
		host.type(R.id.name_edit, "张三");

		// Ten copies of "珠海花园" plus one more "珠", 41 characters, which the project-length check
		// refuses.
		String project = "珠海花园珠海花园珠海花园珠海花园珠海花园珠海花园珠海花园珠海花园珠海花园珠海花园珠";
		// Each row holds a field, a bad value and the toast it must cause. The cases cover a
		// non-ASCII character in 13 characters, 12 characters, a short second barcode after a
		// comma, and a trailing or short part after "/". They also cover a multi-split unit mixed
		// with a plain one, a name with a digit, a 21-letter name, the long project and a
		// five-digit phone.
		Object[][] cases = { { R.id.code_edit, "KG026A000000中", R.string.barcode_length_is_zh },
				{ R.id.code_edit, "KG026A000001", R.string.barcode_length_is_wrong },
				{ R.id.code_edit, PLAIN_1 + ",KL072", R.string.barcode_length_is_wrong },
				{ R.id.code_edit, PLAIN_1 + "/", R.string.barcode_length_is_wrong },
				{ R.id.code_edit, PLAIN_1 + "/KG026", R.string.barcode_length_is_wrong },
				{ R.id.code_edit, MULTI_SPLIT + "," + PLAIN_1, R.string.toast_is_not_fgj },
				{ R.id.name_edit, "Zhang3", R.string.barcode_name_is_wrong },
				{ R.id.name_edit, "Zhangsanfengzhangwuji", R.string.barcode_name_length_is_wrong },
				{ R.id.project_edit, project, R.string.barcode_project_name_length_is_wrong },
				{ R.id.phone_edit, "12345", R.string.barcode_phone_is_wrong } };
		for (Object[] bad : cases) {
			int field = (Integer) bad[0];
			String good = text(host, field);
			host.type(field, (String) bad[1]);
			refused(host, (Integer) bad[2]);
			// The good value is put back, so every case has exactly one wrong field.
			host.type(field, good);
		}
		// Everything right, but no location fix yet.
		refused(host, R.string.gps_waiting_hint);
		assertTrue(new DBManager(host.app).queryAll().isEmpty());
	}

	@Test
	public void multiSplitHotWaterAndPlainUnitsSendTheirOwnParameters() throws Exception {
		Host host = open(zhuhai());
		fillCustomer(host);

		// A multi-split unit: its block shows once the barcode field is left.
		enterBarcode(host, MULTI_SPLIT);
		assertEquals(View.VISIBLE, host.view(R.id.lyt_fgj_type_values).getVisibility());
		assertEquals(host.current().getString(R.string.tag_in_out_legnth), text(host, R.id.tv_tag_fisrt));
		assertEquals(View.GONE, host.view(R.id.lyt_seventh_value).getVisibility());
		String[] tags = host.current().getResources().getStringArray(R.array.in_out_lc_tag);
		((Spinner) host.view(R.id.btn_in_out_tag)).setSelection(tags.length - 1);
		host.step();
		assertEquals(View.INVISIBLE, host.view(R.id.btn_in_out_value).getVisibility());
		// The coolant weight and line diameter fields are still empty, so submit is refused.
		refused(host, R.string.barcode_info_is_incomplete);
		host.type(R.id.leng_mei_zjl, "2.5");
		host.type(R.id.totle_line, "1.5");
		submitted(host);
		JSONObject sent = new JSONObject(StubServer.lastBootRequest());
		// The length spinner was not touched, so the first in_out_length entry is sent. The chosen
		// tag's text goes as dropHeight.
		assertEquals(host.current().getResources().getStringArray(R.array.in_out_length)[0], sent.getString("ioConnectionLength"));
		assertEquals(tags[tags.length - 1], sent.getString("dropHeight"));
		assertEquals("2.5", sent.getString("addCoolantWeight"));
		assertEquals("1.5", sent.getString("diameter"));
		// A multi-split unit sends no water box.
		assertEquals("", sent.getString("matchWaterbox"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A hot-water unit: its tanks come from the server and the chosen one is sent.
		enterBarcode(host, HOT_WATER);
		// For a hot-water unit the same spinner lists the water tanks, which load from the server
		// in the background.
		Spinner tanks = (Spinner) host.view(R.id.btn_in_out_length);
		host.waitUntil(() -> tanks.getAdapter() != null && tanks.getAdapter().getCount() == 2, "the water tanks");
		assertEquals(host.current().getString(R.string.tag_auxiliary_water_ank), text(host, R.id.tv_tag_fisrt));
		assertEquals(View.VISIBLE, host.view(R.id.lyt_seventh_value).getVisibility());
		assertEquals(View.GONE, host.view(R.id.leng_mei_zjl).getVisibility());
		tanks.setSelection(1);
		host.step();
		// The tank is shown by its name but sent by its code, WB200.
		assertEquals("200L 承压水箱", ((AttrEntity) tanks.getSelectedItem()).name);
		submitted(host);
		sent = new JSONObject(StubServer.lastBootRequest());
		assertEquals("WB200", sent.getString("matchWaterbox"));
		// The hot-water unit reuses ioConnectionLength for the tank's installation position and
		// diameter for the apartment area, each sent as its first, default entry.
		assertEquals(host.current().getResources().getStringArray(R.array.water_tank_installation_position)[0],
				sent.getString("ioConnectionLength"));
		assertEquals(host.current().getResources().getStringArray(R.array.apartment_layout_area)[0], sent.getString("diameter"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A plain unit: no block, no parameters.
		enterBarcode(host, PLAIN_1);
		// Entering a plain barcode hides the block, and its parameters are sent empty.
		assertEquals(View.GONE, host.view(R.id.lyt_fgj_type_values).getVisibility());
		submitted(host);
		sent = new JSONObject(StubServer.lastBootRequest());
		assertEquals(PLAIN_1, sent.getString("machineId"));
		assertEquals("", sent.getString("ioConnectionLength"));
		assertEquals("", sent.getString("matchWaterbox"));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		// A barcode of no unit the server knows is refused with its message.
		host.type(R.id.code_edit, "ZZ999A0000006");
		host.click(R.id.sub_btn);
		// The server's refusal arrives later as a toast that names the barcode, so the test waits
		// for it.
		host.waitUntil(() -> ShadowToast.getTextOfLatestToast() != null
				&& ShadowToast.getTextOfLatestToast().contains("ZZ999A0000006"), "the server's refusal");
		// Only the three accepted submissions were saved; the refused barcode left no record.
		assertEquals(3, new DBManager(host.app).queryAll().size());
	}

	@Test
	public void historyListsFindsByDateAndDeletes() throws Exception {
		Host host = open(zhuhai());
		// Two barcodes in one submission give two history records.
		host.type(R.id.code_edit, PLAIN_1 + "," + PLAIN_2);
		fillCustomer(host);
		submitted(host);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		host.click(R.id.btn_right);
		HisRecordActivity history = host.waitFor(HisRecordActivity.class);
		ListView list = (ListView) host.view(R.id.xListView);
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(host.text().contains("条码：" + PLAIN_2));

		// No record of the day before.
		pickDate(host, -1);
		host.click(R.id.search_btn);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, host.view(R.id.no_data_txt).getVisibility());

		pickDate(host, 0);
		host.click(R.id.search_btn);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(View.GONE, host.view(R.id.no_data_txt).getVisibility());

		// Deleting asks first; the newest record goes.
		list.getChildAt(0).findViewById(R.id.del_btn).performClick();
		host.step();
		// The first click only asks for confirmation, so nothing is deleted yet.
		assertEquals(2, list.getAdapter().getCount());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		assertEquals(1, list.getAdapter().getCount());
		List<PwdEntity> left = new DBManager(history).queryAll();
		assertEquals(1, left.size());
		// PLAIN_1 is left, which shows that the first row was PLAIN_2, the newest record.
		assertEquals(PLAIN_1, left.get(0).stripeCode);
	}

	/** Zhuhai, Xiangzhou as AMap reports it. */
	private static AMapLocation zhuhai() {
		AMapLocation location = new AMapLocation("lbs");
		location.setProvince("广东省");
		location.setCity("珠海市");
		location.setDistrict("香洲区");
		location.setStreet("金鸡西路");
		location.setAddress("广东省珠海市香洲区金鸡西路789号");
		return location;
	}

	/**
	 * From the start with the device at that place (none: no fix): login and the home screen's first
	 * catalogue sync, then the boot-password screen as its callers would start it (nothing in the app does).
	 */
	private static Host open(AMapLocation location) throws Exception {
		// The location is set before the launch, so the screen's location request gets this place,
		// or no fix when null.
		LocationManagerProxy.setLocation(location);
		Host host = Host.launch();
		Home.login(host, "13800000001");
		startPwd(host);
		return host;
	}

	private static void startPwd(Host host) throws Exception {
		// The "loc" extra is set to true, as its callers would start the screen.
		host.current().startActivity(new Intent(host.current(), StartPwdActivity.class).putExtra("loc", true));
		host.waitFor(StartPwdActivity.class);
		// The place spinners fill in the background, and the screen is used only after the
		// district has a selection.
		host.waitUntil(() -> selectedPlace(host, R.id.district_spinner) != null, "the place spinners");
		host.run(200);
	}

	private static void fillCustomer(Host host) throws Exception {
		host.type(R.id.project_edit, "珠海花园");
		host.type(R.id.name_edit, "张三");
		host.type(R.id.phone_edit, "13912345678");
		host.type(R.id.note_edit, "二楼机房");
	}

	/** Types a barcode and moves on to the next field, as the user does. */
	private static void enterBarcode(Host host, String barcode) throws Exception {
		// The focus enters and then leaves the barcode field, which runs the screen's barcode
		// check the way a user's tap elsewhere would.
		host.view(R.id.code_edit).requestFocus();
		host.type(R.id.code_edit, barcode);
		host.view(R.id.address_edit).requestFocus();
		host.step();
	}

	/** Scans a barcode: the scanner screen hands back what it read. */
	private static void scan(Host host, String barcode) throws Exception {
		host.click(R.id.scan_btn);
		CaptureActivity capture = host.waitFor(CaptureActivity.class);
		// The scanner screen's result carries the read barcode under "result", which the
		// boot-password screen takes when it resumes.
		capture.setResult(Activity.RESULT_OK, new Intent().putExtra("result", barcode));
		capture.finish();
		host.waitFor(StartPwdActivity.class);
	}

	/** Reads a barcode from a picture: the gallery hands back the cropped picture of a printed barcode. */
	private static void fromPicture(Host host, String barcode) throws Exception {
		host.click(R.id.pic_btn);
		// The picture button's gallery request is the latest intent that left the app.
		Intent pick = host.outside.get(host.outside.size() - 1);
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		BitMatrix bars = new Code128Writer().encode(barcode, BarcodeFormat.CODE_128, 400, 120);
		// The image is 40 pixels wider than the bars, leaving a white margin of 20 pixels on each
		// side.
		BufferedImage image = new BufferedImage(bars.getWidth() + 40, bars.getHeight(), BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// Column x of the image shows bar column x - 20. For example, x = 20 is bar column
				// 0, and every x past the bars' width plus 20 stays white.
				boolean black = x >= 20 && x - 20 < bars.getWidth() && bars.get(x - 20, y);
				image.setRGB(x, y, black ? 0 : 0xffffff);
			}
		}
		// The picture is written where ImageCropUtil keeps its temporary file, and the screen
		// reads the cropped picture from there.
		ImageIO.write(image, "png", new File(new ImageCropUtil().getTmpFilePath()));
		// The returned intent is empty, because the screen takes the picture from that file and
		// not from the result data.
		shadowOf(host.current()).receiveResult(pick, Activity.RESULT_OK, new Intent());
		host.step();
	}

	/** Submits, and waits for the passwords the server gives. */
	private static void submitted(Host host) throws Exception {
		// Clears earlier dialogs, so the wait succeeds only on the dialog that this submission
		// opens.
		ShadowAlertDialog.reset();
		host.click(R.id.sub_btn);
		host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the passwords");
	}

	/** Submits and expects it refused at once with that text. */
	private static void refused(Host host, int message) throws Exception {
		ShadowToast.reset();
		host.click(R.id.sub_btn);
		// The toast is read right after the click with no waiting, so these refusals must happen
		// before any request is sent.
		assertEquals(host.current().getString(message), ShadowToast.getTextOfLatestToast());
	}

	private static String[] sentPasswords() throws Exception {
		// The passwords are read from the last request, under bootPwd. For example, ["a","b"]
		// joins to "a","b" with the quotes kept; removing the quotes and splitting on commas gives
		// a and b.
		return new JSONObject(StubServer.lastBootRequest()).getJSONArray("bootPwd").join(",").replace("\"", "").split(",");
	}

	/** Picks the date that many days from today in the date picker. */
	private static void pickDate(Host host, int days) throws Exception {
		host.click(R.id.date_edit);
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DAY_OF_MONTH, days);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar months start at zero, as updateDate expects, so the month is passed on
		// unchanged.
		picker.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH),
				day.get(java.util.Calendar.DAY_OF_MONTH));
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
	}

	private static String text(Host host, int id) {
		return ((TextView) host.view(id)).getText().toString();
	}

	private static String selectedPlace(Host host, int spinner) {
		Object item = ((Spinner) host.view(spinner)).getSelectedItem();
		// Returns null while the spinner has no selection, which startPwd uses to wait until the
		// spinners are filled.
		return item == null ? null : ((CityListItem) item).getName();
	}
}
