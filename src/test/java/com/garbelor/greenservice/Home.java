package com.garbelor.greenservice;

import android.view.View;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.DownloadBookLstInitFinishUtil;

import stubserver.Host;

/**
 * The way to the home screen the tests share: the splash and the tips as StartAndLoginTest goes through them, then
 * the login with a phone the stub server knows, until the first catalogue sync is done.
 */
class Home {

	static MainActivityV2 login(Host host, String phone) throws Exception {
		StartAndLoginTest.toLogin(host);
		host.type(R.id.et_phone, phone);
		host.click(R.id.btn_login_in);
		MainActivityV2 home = host.waitFor(MainActivityV2.class);
		host.waitUntil(() -> DownloadBookLstInitFinishUtil.getInitFinished(host.app)
				&& host.view(R.id.lyt_default_load).getVisibility() == View.GONE, "the catalogue synced");
		return home;
	}
}
