/*
 * Drives the whole update path from a fresh launch: the stub server is told which release kind to
 * offer, the user logs in, and the home screen's dialog is answered. The tests then follow the
 * download through the notification manager and the intents the app sends outside itself. Each
 * test launches its own host and resets the stub server afterwards, so a release published by one
 * test never reaches the next. The two tests differ only in the release flag, which decides
 * whether the dialog can be dismissed and whether the home screen stays open.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.garbelor.greenservice.sales.R;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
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

	@Before
	public void launch() throws Exception {
		host = Host.launch();
	}

	@After
	public void serverAsFirst() {
		// Returns the stub server to its default data, which holds no newer release for the next
		// test.
		StubServer.reset();
	}

	/**
	 * A newer version on the server: after the login the home screen offers it, and "update" downloads it under a
	 * progress notification and hands it to the package installer.
	 */
	@Test
	public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		StubServer.releaseVersion("Recommend");
		Home.login(host, "13800000001");
		host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the update dialog");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// "1.1" is the version that the stub server offers once a release is published, and the
		// dialog names it.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("1.1"));
		// A recommended release may be put off, so back or an outside tap can close the dialog.
		assertTrue(shadowOf(dialog).isCancelable());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Lets the click's queued work run, so the download service has posted its notification
		// before it is counted.
		host.step();
		List<Notification> shown = notifications();
		assertEquals(1, shown.size());
		// The single notification uses the download layout, which shows the download's progress.
		assertEquals(R.layout.download_notification, shown.get(0).contentView.getLayoutId());

		// The download runs in the background, so the test waits until the install intent appears
		// in host.outside.
		host.waitUntil(() -> !host.outside.isEmpty(), "the package installer");
		Intent install = host.outside.get(0);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The file given to the installer must be the stub server's apk byte for byte, which shows
		// the whole download was written.
		assertArrayEquals(Files.readAllBytes(StubServer.DATA.resolve("versions-saleApp.apk")),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		// Once the apk has been handed over, the progress notification is removed.
		assertTrue(notifications().isEmpty());
	}

	/**
	 * A release flagged Enforce: after the login the home screen's dialog can't be put off, and "update" downloads the
	 * new app and closes the screen.
	 */
	@Test
	public void anEnforcedReleaseCannotBePutOffAndClosesTheScreen() throws Exception {
		StubServer.releaseVersion("Enforce");
		Home.login(host, "13800000001");
		host.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, "the update dialog");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The message must equal the enforce hint formatted with the version, not just contain the
		// version.
		assertEquals(host.current().getString(R.string.has_new_version_enforce_dialog_content_hint, "1.1"),
				shadowOf(dialog).getMessage().toString());
		assertFalse(shadowOf(dialog).isCancelable());
		// The negative ("later") button is hidden, so the only choice left is to update.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		// The home activity is kept before the click, because host.current() may point to another
		// screen afterwards.
		Activity home = host.current();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.step();
		assertTrue(home.isFinishing());
		host.waitUntil(() -> !host.outside.isEmpty(), "the package installer");
		assertEquals("application/vnd.android.package-archive", host.outside.get(0).getType());
	}

	private List<Notification> notifications() {
		// Reads every notification that the app has posted to the shadowed NotificationManager.
		return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}
}
