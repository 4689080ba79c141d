// Stand-in for the open-source PagedDragDropGrid library (ca.laplanete.mobile.pageddragdropgrid): own small code, only what the app uses.
package ca.laplanete.mobile.pageddragdropgrid;

import android.view.View;

/**
 * Supplies the pages and tiles of a PagedDragDropGrid and carries out the moves the user makes by dragging.
 */
public interface PagedDragDropGridAdapter {

	/** Let the grid choose (for the delete drop zone location). */
	int AUTOMATIC = -1;
	/** Delete drop zone at the top. */
	int TOP = 1;
	/** Delete drop zone at the bottom. */
	int BOTTOM = 2;

	int pageCount();

	int itemCountInPage(int page);

	View view(int page, int index);

	int rowCount();

	int columnCount();

	void printLayout();

	void swapItems(int pageIndex, int itemIndexA, int itemIndexB);

	void moveItemToPreviousPage(int pageIndex, int itemIndex);

	void moveItemToNextPage(int pageIndex, int itemIndex);

	void deleteItem(int pageIndex, int itemIndex);

	int deleteDropZoneLocation();

	boolean showRemoveDropZone();

	int getPageWidth(int page);

	Object getItemAt(int page, int index);

	boolean disableZoomAnimationsOnChangePage();
}
