// Stand-in for the open-source PagedDragDropGrid library (ca.laplanete.mobile.pageddragdropgrid): own small code, only what the app uses.
package ca.laplanete.mobile.pageddragdropgrid;

/**
 * Told when a PagedDragDropGrid shows another page.
 */
public interface OnPageChangedListener {

	/** newPageNumber is 0-based. */
	void onPageChanged(PagedDragDropGrid sender, int newPageNumber);
}
