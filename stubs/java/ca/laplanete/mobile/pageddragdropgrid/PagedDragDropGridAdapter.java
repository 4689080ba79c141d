// Stand-in for the open-source PagedDragDropGrid library (ca.laplanete.mobile.pageddragdropgrid): own small code, only what the app uses.
package ca.laplanete.mobile.pageddragdropgrid;

import android.view.View;

/**
 * Supplies the pages and tiles of a PagedDragDropGrid and carries out the moves the user makes by dragging.
 */
public interface PagedDragDropGridAdapter {

	int pageCount();

	int itemCountInPage(int page);

	View view(int page, int index);

	int rowCount();

	int columnCount();

	void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

	void moveItemToPreviousPage(int pageIndex, int itemIndex);

	void moveItemToNextPage(int pageIndex, int itemIndex);
}
