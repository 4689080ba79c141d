package com.garbelor.greenservice;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.DownloadBookLstInitFinishUtil;

import stubserver.Host;

/**
 * What the tests share about the home screen: the way to it (the splash and the tips as StartAndLoginTest goes
 * through them, then the login with a phone the stub server knows), and the pull on its list.
 */
class Home {

	/** Logs in and waits until the first catalogue sync is done. */
	static MainActivityV2 login(Host host, String phone) throws Exception {
		MainActivityV2 home = open(host, phone);
		host.waitUntil(() -> DownloadBookLstInitFinishUtil.getInitFinished(host.app)
				&& host.view(R.id.lyt_default_load).getVisibility() == View.GONE, "the catalogue synced");
		return home;
	}

	/** Logs in; the home screen has just opened. */
	static MainActivityV2 open(Host host, String phone) throws Exception {
		StartAndLoginTest.toLogin(host);
		host.type(R.id.et_phone, phone);
		host.click(R.id.btn_login_in);
		return host.waitFor(MainActivityV2.class);
	}

	/** Pulls the home list down from its top and lets go, then waits until the pull header has closed again. */
	static void pullToRefresh(Host host) throws Exception {
		ListView list = (ListView) host.view(R.id.lst_default_list);
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 100, 200, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 150, MotionEvent.ACTION_UP, 100, 400, 0));
		View header = (View) host.view(R.id.lyt_pull_to_refresh_head_content).getParent();
		if (header.getPaddingTop() < 0) {
			throw new AssertionError("the pull did not start a refresh");
		}
		host.waitUntil(() -> header.getPaddingTop() < 0, "the refresh done");
	}
}
