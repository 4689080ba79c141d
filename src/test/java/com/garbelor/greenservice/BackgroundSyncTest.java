package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.db.DbAdapter;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.DownloadBookLstInitFinishUtil;
import com.garbelor.greenservice.utils.WifiFreshStateStoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Host;
import stubserver.StubServer;

/**
 * WifiUpdateService, which the home screen starts after its sync: with the settings switch on it finishes what the
 * home screen's sync left undone (here the books, which failed) and says so.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

	@Before
	public void serverData() {
		StubServer.reset();
	}

	@Test
	public void switchOnFetchesTheBooksTheHomeScreenMissed() throws Exception {
		Host host = Host.launch();
		WifiFreshStateStoreUtil.save(host.app, true);
		homeSyncWithoutBooks(host);
		host.waitUntil(() -> DownloadBookLstInitFinishUtil.getInitFinished(host.app) && updatedToastShown(host),
				"the background sync's toast");
		assertEquals(7, new DbController(new DbAdapter(host.app)).getBookListEntityUseSerieIdV2("", "").dataList.size());
	}

	@Test
	public void switchOffLeavesItAlone() throws Exception {
		Host host = Host.launch();
		homeSyncWithoutBooks(host);
		host.run(1500);
		assertFalse(DownloadBookLstInitFinishUtil.getInitFinished(host.app));
		assertFalse(updatedToastShown(host));
	}

	/** Logs in while the server fails the books; the home screen starts the service when its sync ends. */
	private static void homeSyncWithoutBooks(Host host) throws Exception {
		StubServer.fail("getAllBooks.do");
		Home.open(host, "13800000001");
		host.waitUntil(() -> host.view(R.id.lyt_default_reload).getVisibility() == View.VISIBLE, "the reload panel");
		StubServer.reset();
	}

	private static boolean updatedToastShown(Host host) {
		String done = host.app.getString(R.string.wifi_update_suc);
		for (Toast toast : shadowOf(host.app).getShownToasts()) {
			View view = toast.getView();
			if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView
					&& done.equals(((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString())) {
				return true;
			}
		}
		return false;
	}
}
