package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garbelor.greenservice.db.DBMessageManager;
import com.garbelor.greenservice.model.MessagesListEntity.MessagesEntity;
import com.garbelor.greenservice.sales.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.Host;
import stubserver.StubServer;

/** The unread notices badge on the notice tile. */
@RunWith(RobolectricTestRunner.class)
public class UnreadBadgeTest {

	@Before
	public void serverData() {
		StubServer.reset();
	}

	@Test
	public void badgeCountsUnreadRecentNoticesAndFollowsTheNoticeScreen() throws Exception {
		Host host = Host.launch();
		MainActivityV2 home = Home.login(host, "13800000001");
		View tile = ((ViewGroup) host.view(R.id.gridview)).getChildAt(0);
		TextView count = (TextView) tile.findViewById(R.id.tv_new_msg_count);
		host.waitUntil(() -> count.getVisibility() == View.VISIBLE, "the badge");
		assertEquals("5", count.getText().toString());
		assertEquals(5, new DBMessageManager(host.app).queryAll().size());

		// The notice screen, opened from the tile, marks the newest notice read and comes back with RESULT_OK.
		tile.performClick();
		IntentForResult notices = shadowOf(home).getNextStartedActivityForResult();
		MessagesEntity read = new DBMessageManager(host.app).queryThreeMsg().get(0);
		read.readStatus = 1;
		new DBMessageManager(host.app).updateMsg(read);
		shadowOf(home).receiveResult(notices.intent, Activity.RESULT_OK, null);
		host.waitUntil(() -> "4".equals(count.getText().toString()), "the badge at 4");
	}
}
