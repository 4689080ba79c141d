/*
 * Tests the app's start: the splash, the first-run tips and the login. Each test launches its own
 * Host. A second Host.launch() in the same test stands for the next start of the app, and it sees
 * what the first left stored: the welcome info, tips already seen, or auto-login. toLogin() is
 * shared with other tests that need to reach the login screen from a launch.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.HctConstants;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.taptwo.android.widget.ViewFlow;

import stubserver.Host;

/** The splash, the first-run tips and the login, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

	/** Taps through the splash and, on a first install, the tips, and returns on the login screen. */
	static Host toLogin(Host host) throws Exception {
		host.waitFor(WelcomeActivity.class);
		host.click(R.id.tv_touch);
		// The screen after the splash depends on whether this is a first run, so the helper waits
		// for any change and then branches.
		host.waitUntil(() -> !(host.current() instanceof WelcomeActivity), "the screen after the splash");
		if (host.current() instanceof TipsActivity) {
			ViewFlow tips = (ViewFlow) host.view(R.id.viewflow);
			// The start button is reached on the last tips page, whose index is the adapter's
			// count minus one.
			tips.setSelection(tips.getAdapter().getCount() - 1);
			host.click(R.id.btn_start);
		}
		host.waitFor(LoginActivity.class);
		return host;
	}

	@Test
	public void splashShowsTheWelcomeFetchedOnTheStartBefore() throws Exception {
		Host host = Host.launch();
		// The first start fetches the welcome info and stores it; only a later start shows it on
		// the splash.
		host.waitUntil(() -> host.current().getSharedPreferences(HctConstants.WELCOME_PIC_STORE_FILE_NAME, 0)
				.contains(HctConstants.WELCOME_PIC_STORE_KEY_VALUE), "the saved welcome info");
		Host next = Host.launch();
		TextView message = (TextView) next.view(R.id.tv_message);
		next.waitUntil(() -> message.isShown(), "the welcome message");
		assertEquals("欢迎使用格力服务", message.getText().toString());
	}

	@Test
	public void firstStartShowsTipsAndTheNextStartGoesToLogin() throws Exception {
		Host host = Host.launch();
		host.click(R.id.tv_touch);
		host.waitFor(TipsActivity.class);
		((ViewFlow) host.view(R.id.viewflow)).setSelection(2);
		host.click(R.id.btn_start);
		host.waitFor(LoginActivity.class);

		// The tips are not shown again, so the next start goes from the splash straight to the
		// login.
		Host next = Host.launch();
		next.click(R.id.tv_touch);
		next.waitFor(LoginActivity.class);
	}

	@Test
	public void loginWithAKnownPhoneStoresThePersonAndOpensHome() throws Exception {
		Host host = toLogin(Host.launch());
		host.type(R.id.et_phone, "13800000001");
		host.click(R.id.btn_login_in);
		host.waitFor(MainActivityV2.class);
		assertEquals("P0001", LoginResultStoreUtil.get(host.current()).personId);
		// The push alias is set to the same person id that was stored.
		assertEquals("P0001", JPushInterface.getAlias());
	}

	@Test
	public void unknownAndEmptyPhonesStayOnLogin() throws Exception {
		Host host = toLogin(Host.launch());
		// An empty phone is refused on the device, so the toast is there at once without waiting
		// for the server.
		host.click(R.id.btn_login_in);
		assertEquals("请输入手机号码", ShadowToast.getTextOfLatestToast());

		host.type(R.id.et_phone, "13900000000");
		host.click(R.id.btn_login_in);
		// An unregistered number is refused by the server, so the test waits for the reply.
		host.waitUntil(() -> "该手机号码未登记，请联系管理员".equals(ShadowToast.getTextOfLatestToast()), "the refusal");
		assertTrue(host.current() instanceof LoginActivity);
	}

	@Test
	public void autoLoginLogsInOnTheNextStart() throws Exception {
		Host host = toLogin(Host.launch());
		host.type(R.id.et_phone, "13800000001");
		((CheckBox) host.view(R.id.cb_auto_login_in)).setChecked(true);
		host.click(R.id.btn_login_in);
		host.waitFor(MainActivityV2.class);

		Host next = Host.launch();
		next.click(R.id.tv_touch);
		next.waitFor(MainActivityV2.class);
		// Auto-login opens the home screen, and it stays open.
		assertFalse(next.current().isFinishing());
	}
}
