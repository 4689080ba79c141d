/*
 * Checks the home screen's menu after a real login through Home. Tiles are read from the grid's
 * children, each tagged with its menu Item, and clicking one is judged by what the shadow records
 * as started. The order test drags with touch events, reads the saved order string and launches
 * again to see it restored.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garbelor.greenservice.model.Item;
import com.garbelor.greenservice.sales.R;
import com.garbelor.greenservice.utils.MainMenuStoreUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubserver.Host;
import stubserver.StubServer;

/** The home screen's menu: the person's name, the tiles the login grants and the screens they start, the saved order. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

	@Before
	public void serverData() {
		// Cleared before each test so logins and data of an earlier test don't carry over.
		StubServer.reset();
	}

	@Test
	public void showsNameAndTilesThatStartTheirScreens() throws Exception {
		Host host = Host.launch();
		MainActivityV2 home = Home.login(host, "13800000001");
		assertTrue(host.text(), host.text().contains("张伟"));
		ViewGroup grid = (ViewGroup) host.view(R.id.gridview);
		// The granting phone gets six tiles with ids 10 to 15 in order.
		assertEquals(6, grid.getChildCount());
		Class<?>[] screens = { MessageFirstActivityV2.class, TechnicalDataActivityV4.class, TechnicalDataActivityV4.class,
				TechnicalDataActivityV4.class, DownloadCenterActivity.class, SettingActivity.class };
		// The three data tiles open the same screen and differ only in bookType.
		String[] bookTypes = { null, "002", "001", "003", null, null };
		for (int i = 0; i < 6; i++) {
			View tile = grid.getChildAt(i);
			assertEquals(10 + i, ((Item) tile.getTag()).getId());
			assertTrue(tile.findViewById(R.id.btn_main_menu).isEnabled());
			tile.performClick();
			IntentForResult started = shadowOf(home).getNextStartedActivityForResult();
			assertEquals(screens[i].getName(), started.intent.getComponent().getClassName());
			assertEquals(bookTypes[i], started.intent.getStringExtra("bookType"));
			// Only the first tile is started for a result, with 281; the others use plain
			// startActivity, which is recorded with request code -1.
			assertEquals(i == 0 ? 281 : -1, started.requestCode);
		}
	}

	@Test
	public void tileNotGrantedDoesNothing() throws Exception {
		Host host = Host.launch();
		// The second phone's login does not grant tile 11, so its button is disabled and a click
		// starts nothing.
		MainActivityV2 home = Home.login(host, "13800000002");
		View tile = ((ViewGroup) host.view(R.id.gridview)).getChildAt(1);
		assertEquals(11, ((Item) tile.getTag()).getId());
		assertFalse(tile.findViewById(R.id.btn_main_menu).isEnabled());
		tile.performClick();
		assertNull(shadowOf(home).getNextStartedActivityForResult());
	}

	@Test
	public void draggedOrderComesBackAfterRestart() throws Exception {
		Host host = Host.launch();
		Home.login(host, "13800000001");
		ViewGroup grid = (ViewGroup) host.view(R.id.gridview);
		View from = grid.getChildAt(0);
		View to = grid.getChildAt(1);
		grid.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, from));
		// Holding the touch for 700 ms of host time before moving starts the drag.
		host.run(700);
		grid.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, to));
		grid.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, to));
		// Dropping tile 10 on tile 11 swaps them, saved as ids each after a "!": 11, 10, then 12
		// to 15.
		assertEquals("!11!10!12!13!14!15", MainMenuStoreUtil.get(host.app));

		// A fresh launch and login must read the saved order back, with 11 first and 10 second.
		host = Host.launch();
		Home.login(host, "13800000001");
		grid = (ViewGroup) host.view(R.id.gridview);
		assertEquals(11, ((Item) grid.getChildAt(0).getTag()).getId());
		assertEquals(10, ((Item) grid.getChildAt(1).getTag()).getId());
	}

	/** A touch at the middle of a tile, in the grid's coordinates. */
	private static MotionEvent touch(int action, View tile) {
		// Tile positions are relative to the grid, which is what the grid's own dispatchTouchEvent
		// expects.
		return MotionEvent.obtain(0, 0, action, tile.getLeft() + tile.getWidth() / 2f, tile.getTop() + tile.getHeight() / 2f, 0);
	}
}
