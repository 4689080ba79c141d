package com.garbelor.greenservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.CheckVersionEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.VersionDialogUtil;
import com.garbelor.greenservice.utils.VersionUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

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
 * The app update: MainActivityV2's start-up check (and SettingActivity's version row) run HctController.checkVersion
 * with the app's version name, then VersionDialogUtil's dialog, UpdateVersionService and the package installer.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
	private Host host;
	private Activity screen;

	@Before
	public void launch() throws Exception {
		host = Host.launch();
		screen = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void serverAsFirst() {
		StubServer.reset();
	}

	/**
	 * A newer version on the server: after the login the home screen offers it, and "update" downloads it under a
	 * progress notification and hands it to the package installer.
	 */
	@Test
	public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		StubServer.releaseVersion();
		Home.login(host, "13800000001");
		host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the update dialog");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));
		assertTrue(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		assertEquals(R.layout.download_notification, shown.get(0).contentView.getLayoutId());

		host.waitUntil(() -> !host.outside.isEmpty(), "the package installer");
		Intent install = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertArrayEquals(Files.readAllBytes(StubServer.DATA.resolve("versions-saleApp.apk")),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertTrue(notifications().isEmpty());
	}

	/**
	 * An app older than a mandatory release gets the enforce dialog: no way past it, "update" downloads and closes the
	 * screen. Otherwise the recommend dialog, which can be put off. A current app is offered nothing.
	 */
	@Test
	public void enforceRecommendAndCurrent() throws Exception {
		assertEquals("true", check(VersionUtil.getAppVersionName(screen)).isNew);

		CheckVersionEntity recommend = check("0.9");
		assertEquals("false", recommend.isNew);
		assertEquals("Recommend", recommend.updateFlag);
		new VersionDialogUtil().updateVersionRecommendDialog(screen, recommend);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		host.step();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(screen.getApplication()).getNextStartedService());

		CheckVersionEntity enforce = check("0.7");
		assertEquals("Enforce", enforce.updateFlag);
		new VersionDialogUtil().updateVersionEnforceDialog(screen, enforce);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertFalse(shadowOf(dialog).isCancelable());
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		assertTrue(screen.isFinishing());
		host.waitUntil(() -> !host.outside.isEmpty(), "the package installer");
	}

	private CheckVersionEntity check(String versionName) throws Exception {
		return (CheckVersionEntity) new HctController(screen).checkVersion(versionName).data;
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) screen.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
