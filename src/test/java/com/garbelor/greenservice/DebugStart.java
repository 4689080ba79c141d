package com.garbelor.greenservice;

import android.content.Intent;

import com.garbelor.greenservice.ctr.HctController;
import com.garbelor.greenservice.model.LoginResultEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.LoginResultStoreUtil;
import com.garbelor.greenservice.utils.MachineCodeUtil;

import org.taptwo.android.widget.ViewFlow;

import stubserver.Host;
import stubserver.StubServer;

/**
 * The way to DebugActivity for the tests: the app from its start to login with 13800000001, the
 * catalogue synced into the local databases, then DebugActivity started with the intent the code
 * would use (nothing in the tree opens it).
 */
class DebugStart {
	static Host open() throws Exception {
		StubServer.reset();
		Host host = Host.launch();
		host.click(R.id.tv_touch);
		host.waitFor(TipsActivity.class);
		ViewFlow tips = (ViewFlow) host.view(R.id.viewflow);
		tips.setSelection(tips.getAdapter().getCount() - 1);
		host.click(R.id.btn_start);
		LoginActivity login = host.waitFor(LoginActivity.class);
		// Logged in as LoginActivity does it, and the catalogue synced as the home screen does it.
		MachineCodeUtil codes = new MachineCodeUtil(login);
		HctController controller = new HctController(login);
		LoginResultEntity entity = (LoginResultEntity) controller.appLogin("13800000001", codes.getMachineCode(), codes.getIMEICode()).data;
		entity.phone = "13800000001";
		LoginResultStoreUtil.save(login, entity);
		controller.getAllSeries(true);
		controller.getAllMachines(true);
		controller.getAllColumns(true);
		controller.getAllBooksWithAllChildSeriesAndDbSerieName(true, "");
		login.startActivity(new Intent(login, DebugActivity.class));
		host.waitFor(DebugActivity.class);
		return host;
	}
}
