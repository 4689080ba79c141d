/*
 * Checks that the background service finishes a sync the home screen left undone. The stub server
 * fails the book list while the home screen syncs, then heals, and the test waits until the
 * service has stored the books and shown its success toast. The switch is saved before the home
 * screen opens, because the service reads it when it starts.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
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
 * home screen's sync left undone (here the books, which failed) and says so. (With the switch off it does nothing:
 * SettingsTest.backgroundSyncSwitchIsSavedAndObeyed.)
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
		// Logs in while the server fails the books; the home screen starts the service when its sync ends.
		StubServer.fail("getAllBooks.do");
		Home.open(host, "13800000001");
		host.waitUntil(() -> host.view(R.id.lyt_default_reload).getVisibility() == View.VISIBLE, "the reload panel");
		// Restores the book list before the service's own request, so only the home screen's sync
		// sees the failure.
		StubServer.reset();
		// Both are needed. The init flag shows the book list was saved, and the toast shows the
		// service itself ran and reported success.
		host.waitUntil(() -> DownloadBookLstInitFinishUtil.getInitFinished(host.app) && updatedToastShown(host),
				"the background sync's toast");
		// The count is that of all the books the stub server serves, as stored in the app's
		// database by the background sync.
		assertEquals(7, new DbController(new DbAdapter(host.app)).getBookListEntityUseSerieIdV2("", "").dataList.size());
	}

	private static boolean updatedToastShown(Host host) {
		String done = host.app.getString(R.string.wifi_update_suc);
		for (Toast toast : shadowOf(host.app).getShownToasts()) {
			View view = toast.getView();
			// The toast's custom view is expected to hold its text in its first child, and only a
			// TextView there whose text equals the success string counts.
			if (view instanceof ViewGroup && ((ViewGroup) view).getChildAt(0) instanceof TextView
					&& done.equals(((TextView) ((ViewGroup) view).getChildAt(0)).getText().toString())) {
				return true;
			}
		}
		return false;
	}
}
