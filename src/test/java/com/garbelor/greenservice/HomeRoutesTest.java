/*
 * Checks where the home screen leads beyond its tiles. Scan results are fed straight into
 * onActivityResult, and the screens started are only read from the shadow's record. Push notices
 * are put in the launch intent, carried through login and then turned into a screen by the home
 * screen. The back key is checked with System.exit caught by a temporary security manager.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.garbelor.greenservice.model.MachineListEntity.MachineEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.LanguageSettingUtil;
import com.garbelor.greenservice.utils.LoginInStoreUtil;

import java.security.Permission;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import stubserver.Host;
import stubserver.StubServer;

/** The routes out of the home screen (logout: SettingsTest): a scan result, push notices passed on from login, the back key. */
@RunWith(RobolectricTestRunner.class)
public class HomeRoutesTest {

	@Before
	public void serverData() {
		// Cleared before each test so data changed by an earlier test doesn't leak into this one.
		StubServer.reset();
	}

	@Test
	public void scanResultOpensTheMachinesManualsOrSaysNotFound() throws Exception {
		Host host = Host.launch();
		MainActivityV2 home = Home.login(host, "13800000001");
		// The result arrives under the scanner's request code with no scanner run; "result"
		// carries the scanned code.
		shadowOf(home).callOnActivityResult(MainActivityV2.ZXING_DATA, Activity.RESULT_OK,
				new Intent().putExtra("result", "G5A1234567890"));
		Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
		// A known code opens the manuals screen with the machine the stub data maps it to, M011.
		assertEquals(DebugBooksActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("M011", ((MachineEntity) started.getSerializableExtra("MachineEntity")).id);

		shadowOf(home).callOnActivityResult(MainActivityV2.ZXING_DATA, Activity.RESULT_OK,
				new Intent().putExtra("result", "XX999"));
		// An unknown code only toasts, and nothing is started.
		assertEquals(home.getString(R.string.edit_input_select_is_null), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(home).peekNextStartedActivityForResult());
	}

	@Test
	public void pushNoticePassedOnFromLoginOpensItsScreen() throws Exception {
		assertEquals(FeedbackActivity.class.getName(),
				screenForPush("管理员已回复您提交的反馈，请查看").intent.getComponent().getClassName());
		IntentForResult notice = screenForPush("新的售后公告");
		assertEquals(MessageFirstActivityV2.class.getName(), notice.intent.getComponent().getClassName());
		// Another notice opens the messages screen, for a result under REQUEST_UPDATE_MSG.
		assertEquals(MainActivityV2.REQUEST_UPDATE_MSG, notice.requestCode);
		// With a language chosen, the start screen restarts itself in it and still passes the notice on.
		LanguageSettingUtil.save(RuntimeEnvironment.getApplication(), 0);
		assertEquals(FeedbackActivity.class.getName(),
				screenForPush("管理员已回复您提交的反馈，请查看").intent.getComponent().getClassName());
	}

	/**
	 * Starts the app from a push notice with this alert and logs in; returns what the home screen starts. The home
	 * screen is built from the login's intent here, outside the host, so the screen it starts is only looked at.
	 */
	private static IntentForResult screenForPush(String alert) throws Exception {
		Bundle push = new Bundle();
		push.putString("cn.jpush.android.ALERT", alert);
		// The bundle goes into the launch intent so the start screen sees the notice as if a push
		// had opened the app.
		Host host = Host.launch(push);
		// A chosen language restarts the start screen first.
		host.waitUntil(() -> host.current().findViewById(R.id.tv_touch) != null, "the start screen");
		// Not a first install: the tips would not pass the notice on.
		LoginInStoreUtil.saveFirstInstall(host.waitFor(WelcomeActivity.class), false);
		// The login button is clicked on the view itself further down, so the started home screen
		// is only recorded for reading.
		host.click(R.id.tv_touch);
		LoginActivity login = host.waitFor(LoginActivity.class);
		host.type(R.id.et_phone, "13800000001");
		login.findViewById(R.id.btn_login_in).performClick();
		// Polls for up to 30 seconds, sleeping and idling the main looper 20 ms at a time, until
		// login has started the home screen.
		long end = System.currentTimeMillis() + 30000;
		while (shadowOf(login).peekNextStartedActivityForResult() == null && System.currentTimeMillis() < end) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		// If the wait ran out this fails with a NullPointerException rather than an assertion.
		Intent toHome = shadowOf(login).getNextStartedActivityForResult().intent;
		assertEquals(alert, toHome.getStringExtra("cn.jpush.android.ALERT"));
		// The notice must still be on the intent here, or the home screen built from it would
		// start nothing.
		MainActivityV2 home = Robolectric.buildActivity(MainActivityV2.class, toHome).setup().get();
		return shadowOf(home).getNextStartedActivityForResult();
	}

	@Test
	public void backTwiceExits() throws Exception {
		Host host = Host.launch();
		MainActivityV2 home = Home.login(host, "13800000001");
		host.back();
		// The first back only warns with a toast and keeps the home screen open.
		assertEquals(home.getString(R.string.double_touch_exit_title) + home.getString(R.string.app_name),
				ShadowToast.getTextOfLatestToast());
		assertFalse(home.isFinishing());
		SecurityManager system = System.getSecurityManager();
		// System.exit now throws instead of ending the JVM, so the second back can be checked;
		// checkPermission is left empty so nothing else is refused.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			host.back();
			fail("the app did not exit");
		} catch (SecurityException exit) {
			assertEquals("exit 0", exit.getMessage());
		} finally {
			// Restored in finally so later tests run under the original manager.
			System.setSecurityManager(system);
		}
		// The home screen finishes as well as calling exit.
		assertTrue(home.isFinishing());
	}
}
