package com.garbelor.greenservice;

import android.view.View;

import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.DownloadBookLstInitFinishUtil;

import org.taptwo.android.widget.ViewFlow;

import stubserver.Host;

/**
 * The way to the home screen the home tests share: the splash (tapped), on a first install the tips to their last
 * page and its start button, then the login with a phone the stub server knows, until the first catalogue sync is
 * done.
 */
class Home {

	static MainActivityV2 login(Host host, String phone) throws Exception {
		host.waitFor(WelcomeActivity.class);
		host.click(R.id.tv_touch);
		host.waitUntil(() -> !(host.current() instanceof WelcomeActivity), "the screen after the splash");
		if (host.current() instanceof TipsActivity) {
			ViewFlow tips = (ViewFlow) host.view(R.id.viewflow);
			tips.setSelection(tips.getAdapter().getCount() - 1);
			host.click(R.id.btn_start);
		}
		host.waitFor(LoginActivity.class);
		host.type(R.id.et_phone, phone);
		host.click(R.id.btn_login_in);
		MainActivityV2 home = host.waitFor(MainActivityV2.class);
		host.waitUntil(() -> DownloadBookLstInitFinishUtil.getInitFinished(host.app)
				&& host.view(R.id.lyt_default_load).getVisibility() == View.GONE, "the catalogue synced");
		return home;
	}
}
