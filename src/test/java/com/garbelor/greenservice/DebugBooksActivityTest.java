/*
 * Checks DebugBooksActivity's column list for the unit found by the barcode prefix G5A12.
 * ColumnEntity rows are read from the list adapter, and row views from the ListView. The @Before
 * sets the fields for every test: the host, the books screen and its list, already visible.
 * Filtering goes through filter(), and click counts are read back from the column data the screen
 * reloads.
 */
package com.garbelor.greenservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.zalrorix.reader.network.Util;

import com.garbelor.greenservice.ctr.DbController;
import com.garbelor.greenservice.model.ColumnListEntity.ColumnEntity;
import com.garbelor.greenservice.model.SerieListEntity.ChildSerieEntity;
import com.garbelor.greenservice.model.SerieListEntity.SerieEntity;
import com.garbelor.greenservice.sales.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.Host;

/**
 * A unit's manuals by column (DebugBooksActivity), reached from DebugActivity's search for the
 * barcode prefix G5A12 (GMV-H120WL/A, series GMV多联机, child series CS011).
 */
@RunWith(RobolectricTestRunner.class)
public class DebugBooksActivityTest {
	private Host host;
	private DebugBooksActivity books;
	private ListView list;

	@Before
	public void start() throws Exception {
		host = DebugStart.open();
		host.type(R.id.search_edit, "G5A12");
		host.click(R.id.search_btn);
		books = host.waitFor(DebugBooksActivity.class);
		list = (ListView) host.view(R.id.lst_default_list);
		// Waiting for visibility makes sure the columns have loaded before any test reads the
		// adapter.
		host.waitUntil(() -> list.getVisibility() == View.VISIBLE, "the columns");
	}

	@Test
	public void theUnitsManualsAreListedByColumnWithTheServersIcons() throws Exception {
		assertEquals("GMV多联机", ((TextView) host.view(R.id.tv_title)).getText().toString());
		// Four rows: two columns with manuals, a third whose dataList is null, and a last row
		// named by the technical_service_book_hint string.
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("维修手册", column(0).name);
		assertEquals("GMV5直流变频多联机维修手册", column(0).dataList.get(0).displayName);
		assertEquals("12", column(0).dataList.get(0).clickCount);
		assertEquals("故障代码", column(1).name);
		assertEquals("GMV多联机故障代码速查", column(1).dataList.get(0).displayName);
		assertNull(column(2).dataList);
		assertEquals(host.app.getString(R.string.technical_service_book_hint), column(3).name);
		ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.iv_column_icon);
		// The icon arrives after the row is drawn, so the test waits for a drawable before
		// checking the bitmap's 48-pixel width.
		host.waitUntil(() -> icon.getDrawable() != null, "the column's icon");
		assertEquals(48, ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth());

		// The last row opens the technical documents of the unit's series and child series.
		list.getChildAt(3).findViewById(R.id.lyt_column).performClick();
		Intent technical = host.waitFor(TechnicalDataActivityV4.class).getIntent();
		assertEquals("S01", ((SerieEntity) technical.getSerializableExtra("SerieEntity")).id);
		assertEquals(2, ((SerieEntity) technical.getSerializableExtra("SerieEntity")).childList.size());
		assertEquals("CS011", ((ChildSerieEntity) technical.getSerializableExtra("ChildSerieEntity")).childSeriesId);
	}

	@Test
	public void theFilterNarrowsTheColumnsAndTheServerCountsEachOpenedManual() throws Exception {
		filter("故障");
		// Filtering reloads the adapter later, hence the wait; 故障 leaves two rows, with 故障代码
		// first.
		host.waitUntil(() -> list.getAdapter().getCount() == 2, "the filtered columns");
		assertEquals("故障代码", column(0).name);
		host.click(R.id.btn_clear);
		host.waitUntil(() -> list.getAdapter().getCount() == 4, "all columns again");

		// The manual downloaded, a tap in its column opens its contents, and the server counts each open.
		DbController db = new DbController(books);
		// The download starts directly through Util.doDownload, and the test waits until the
		// database shows it analysed, so the tap below finds a ready manual.
		Util.doDownload(books, db.getBookEntity("B001"));
		host.waitUntil(() -> db.getBookEntity("B001").bookZipState.equals("book.zip.state.analisis.done"), "the manual downloaded");
		list.getChildAt(0).findViewById(R.id.lyt_column).performClick();
		// One step lets the click open lyt_child_container before its visibility is read.
		host.step();
		LinearLayout manuals = (LinearLayout) list.getChildAt(0).findViewById(R.id.lyt_child_container);
		assertEquals(View.VISIBLE, manuals.getVisibility());
		for (int i = 0; i < 2; i++) {
			// Each pass opens the first manual, checks the book id passed to EntryCatalogActivity
			// and returns to the list.
			manuals.getChildAt(0).performClick();
			assertEquals("B001", host.waitFor(EntryCatalogActivity.class).getIntent().getStringExtra("BookEntity.id"));
			host.back();
			host.waitFor(DebugBooksActivity.class);
		}
		// Filtering again reloads the columns, so the count goes from the 12 seen after
		// DebugStart's reset to 12 + 2 = 14 after the two opens.
		filter("维修");
		host.waitUntil(() -> "14".equals(column(0).dataList.get(0).clickCount), "B001 counted 14 times");
	}

	private void filter(String keyword) throws Exception {
		host.type(R.id.et_search_input, keyword);
		// Only ACTION_DOWN of enter is sent, which is enough for the field to run the filter.
		host.view(R.id.et_search_input).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	private ColumnEntity column(int position) {
		// Rows are read from the adapter rather than the views, so names and data can be checked
		// even for rows not drawn.
		return (ColumnEntity) list.getAdapter().getItem(position);
	}
}
