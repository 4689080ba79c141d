/*
 * Checks the home screen's catalogue sync against the stub server by reading the local databases
 * directly through DbController and DbColumnController once the UI reaches a state. Each test
 * launches its own Host after the @Before reset and logs in or opens the home screen. It then
 * counts series, machines, columns and books, and reads the data version through
 * DataVersionCodeUtil.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.garbelor.greenservice.ctr.DbColumnController;
import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.db.DbAdapter;
import com.garbelor.greenservice.db.DbColumnAdapter;
import com.garbelor.greenservice.model.MachineListEntity.MachineEntity;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.DataVersionCodeUtil;
import com.garbelor.greenservice.utils.DownloadBookLstInitFinishUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Host;
import stubserver.StubServer;

/** The home screen's catalogue sync: the first load into the local databases, its reload, the pull-to-refresh check. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueSyncTest {

	@Before
	public void serverData() {
		// Clears failures and catalogue bumps left by an earlier test, so every test starts from
		// the same server data.
		StubServer.reset();
	}

	@Test
	public void firstLoadFillsTheLocalDatabases() throws Exception {
		Host host = Host.launch();
		Home.login(host, "13800000001");
		DbController db = new DbController(new DbAdapter(host.app));
		assertEquals(3, db.getSerieEntityLst().size());
		assertEquals(7, db.getMachineEntityLst("").size());
		assertEquals(3, new DbColumnController(new DbColumnAdapter(host.app)).getColumnEntityLst().size());
		assertEquals(7, db.getBookListEntityUseSerieIdV2("", "").dataList.size());
		assertEquals(2, db.getChildSerieListEntityUseSerieId("S01").size());
		assertEquals("G5A12", db.getMachineEntity("GMV-H120WL/A").barcode);
	}

	@Test
	public void failedStepOffersReload() throws Exception {
		Host host = Host.launch();
		// Failing only getAllMachines.do before the home screen opens leaves the series stored (3)
		// and the machine table empty (0).
		StubServer.fail("getAllMachines.do");
		Home.open(host, "13800000001");
		host.waitUntil(() -> host.view(R.id.lyt_default_reload).getVisibility() == View.VISIBLE, "the reload panel");
		DbController db = new DbController(new DbAdapter(host.app));
		assertEquals(3, db.getSerieEntityLst().size());
		assertEquals(0, db.getMachineEntityLst("").size());

		// Reset first so the reload's requests succeed; the wait needs both the init-finished flag
		// and the panel hidden.
		StubServer.reset();
		host.click(R.id.btn_default_reload);
		host.waitUntil(() -> DownloadBookLstInitFinishUtil.getInitFinished(host.app)
				&& host.view(R.id.lyt_default_reload).getVisibility() == View.GONE, "the catalogue synced");
		assertEquals(7, db.getMachineEntityLst("").size());
		assertEquals(7, db.getBookListEntityUseSerieIdV2("", "").dataList.size());
	}

	@Test
	public void pullResyncsOnlyWhenTheDataVersionChanged() throws Exception {
		Host host = Host.launch();
		MainActivityV2 home = Home.login(host, "13800000001");
		DbController db = new DbController(new DbAdapter(host.app));
		Home.pullToRefresh(host);
		assertEquals("20240301", DataVersionCodeUtil.get(home));

		// Deleting a machine locally and pulling with an unchanged data version leaves 6, so no
		// resync ran; only after bumpCatalogue does the pull restore all 7.
		db.delete(db.getMachineEntity("GMV-H120WL/A"));
		Home.pullToRefresh(host);
		assertEquals(6, db.getMachineEntityLst("").size());

		StubServer.bumpCatalogue();
		Home.pullToRefresh(host);
		assertEquals("20240302", DataVersionCodeUtil.get(home));
		assertEquals(7, db.getMachineEntityLst("").size());
	}
}
