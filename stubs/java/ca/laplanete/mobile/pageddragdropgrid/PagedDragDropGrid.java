// Stand-in for the open-source PagedDragDropGrid library (ca.laplanete.mobile.pageddragdropgrid): own small code, only what the app uses.
package ca.laplanete.mobile.pageddragdropgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Shows the adapter's tiles page by page, rowCount() x columnCount() cells to a page and one page per view width.
 * A horizontal swipe flips pages. A tile whose long click calls onLongClick can be dragged: dropped onto another tile
 * of its page the two are swapped, dropped at the left or right edge it moves to the previous or next page. After a
 * drop the grid rebuilds its tiles from the adapter.
 */
public class PagedDragDropGrid extends ViewGroup implements View.OnLongClickListener {

	private PagedDragDropGridAdapter mAdapter;
	private OnPageChangedListener mPageChangedListener;
	private final Scroller mScroller;
	private final int mTouchSlop;

	private int mCurrentPage;
	private int mRestorePage = -1;
	private int mCellWidth, mCellHeight;
	/** Page and index in the page of each child, by child position. */
	private int[] mPageOf = new int[0], mIndexOf = new int[0];

	private float mDownX, mDownY, mLastX, mLastY;
	private boolean mSwiping;
	/** Child position of the tile being dragged, or -1. */
	private int mDragged = -1;
	private float mDragStartX, mDragStartY;

	public PagedDragDropGrid(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setChildrenDrawingOrderEnabled(true);
	}

	public void setAdapter(PagedDragDropGridAdapter adapter) {
		mAdapter = adapter;
		rebuild();
	}

	public void setOnPageChangedListener(OnPageChangedListener listener) {
		mPageChangedListener = listener;
	}

	/** The page shown, 0-based. */
	public int currentPage() {
		return mCurrentPage;
	}

	/** Shows the given page at the next layout, without animation. */
	public void restoreCurrentPage(int page) {
		mRestorePage = page;
		requestLayout();
	}

	/** Scrolls to the given page (kept within the pages there are). */
	private void scrollToPage(int page) {
		page = clampPage(page);
		mScroller.forceFinished(true);
		mScroller.startScroll(getScrollX(), 0, page * getWidth() - getScrollX(), 0);
		postInvalidateOnAnimation();
		setCurrentPage(page);
	}

	private int pageCount() {
		return mAdapter == null ? 0 : mAdapter.pageCount();
	}

	private int clampPage(int page) {
		return Math.max(0, Math.min(page, pageCount() - 1));
	}

	private void setCurrentPage(int page) {
		if (page != mCurrentPage) {
			mCurrentPage = page;
			if (mPageChangedListener != null) {
				mPageChangedListener.onPageChanged(this, page);
			}
		}
	}

	/** Replaces all tiles with fresh views from the adapter. */
	private void rebuild() {
		removeAllViews();
		int pages = pageCount();
		int total = 0;
		for (int p = 0; p < pages; p++) {
			total += mAdapter.itemCountInPage(p);
		}
		mPageOf = new int[total];
		mIndexOf = new int[total];
		int k = 0;
		for (int p = 0; p < pages; p++) {
			for (int i = 0; i < mAdapter.itemCountInPage(p); i++, k++) {
				mPageOf[k] = p;
				mIndexOf[k] = i;
				addView(mAdapter.view(p, i));
			}
		}
		mCurrentPage = clampPage(mCurrentPage);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int rows = mAdapter == null ? 0 : mAdapter.rowCount();
		int columns = mAdapter == null ? 1 : mAdapter.columnCount();
		mCellWidth = width / columns;
		int cellWidthSpec = MeasureSpec.makeMeasureSpec(mCellWidth, MeasureSpec.EXACTLY);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		if (heightMode == MeasureSpec.EXACTLY && rows > 0) {
			mCellHeight = heightSize / rows;
		} else {
			// Rows as tall as the tallest tile, within the room given.
			mCellHeight = 0;
			for (int k = 0; k < getChildCount(); k++) {
				View child = getChildAt(k);
				child.measure(cellWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
				mCellHeight = Math.max(mCellHeight, child.getMeasuredHeight());
			}
			if (heightMode == MeasureSpec.AT_MOST && rows > 0 && mCellHeight * rows > heightSize) {
				mCellHeight = heightSize / rows;
			}
		}
		int cellHeightSpec = MeasureSpec.makeMeasureSpec(mCellHeight, MeasureSpec.EXACTLY);
		for (int k = 0; k < getChildCount(); k++) {
			getChildAt(k).measure(cellWidthSpec, cellHeightSpec);
		}
		setMeasuredDimension(width, heightMode == MeasureSpec.EXACTLY ? heightSize : mCellHeight * rows);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int columns = mAdapter == null ? 1 : mAdapter.columnCount();
		for (int k = 0; k < getChildCount(); k++) {
			int left = mPageOf[k] * width + (mIndexOf[k] % columns) * mCellWidth;
			int top = (mIndexOf[k] / columns) * mCellHeight;
			getChildAt(k).layout(left, top, left + mCellWidth, top + mCellHeight);
		}
		if (mRestorePage >= 0) {
			int page = clampPage(mRestorePage);
			mRestorePage = -1;
			mScroller.forceFinished(true);
			scrollTo(page * width, 0);
			setCurrentPage(page);
		} else if (mScroller.isFinished() && !mSwiping) {
			scrollTo(mCurrentPage * width, 0);
		}
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			scrollTo(mScroller.getCurrX(), 0);
			postInvalidateOnAnimation();
		}
	}

	/** Draws the dragged tile last, above the others. */
	@Override
	protected int getChildDrawingOrder(int childCount, int i) {
		if (mDragged < 0) {
			return i;
		}
		if (i == childCount - 1) {
			return mDragged;
		}
		return i >= mDragged ? i + 1 : i;
	}

	/** Starts dragging the given tile from where the finger is. */
	@Override
	public boolean onLongClick(View v) {
		mDragged = mSwiping ? -1 : indexOfChild(v);
		if (mDragged < 0) {
			return false;
		}
		mDragStartX = mLastX;
		mDragStartY = mLastY;
		v.setAlpha(0.7f);
		v.setScaleX(1.1f);
		v.setScaleY(1.1f);
		invalidate();
		getParent().requestDisallowInterceptTouchEvent(true);
		return true;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mDragged >= 0) {
			handleDrag(ev);
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			startSwipeIfHorizontal(ev);
			mLastX = ev.getX();
			mLastY = ev.getY();
			break;
		}
		return mSwiping;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragged >= 0) {
			handleDrag(ev);
			return true;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			touchDown(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			startSwipeIfHorizontal(ev);
			if (mSwiping) {
				int maxScroll = (pageCount() - 1) * getWidth();
				scrollTo((int) Math.max(0, Math.min(maxScroll, getScrollX() + mLastX - ev.getX())), 0);
			}
			mLastX = ev.getX();
			mLastY = ev.getY();
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mSwiping) {
				mSwiping = false;
				settle(ev.getX() - mDownX);
			}
			return true;
		}
		return false;
	}

	private void touchDown(MotionEvent ev) {
		mDownX = mLastX = ev.getX();
		mDownY = mLastY = ev.getY();
		mSwiping = false;
	}

	private void startSwipeIfHorizontal(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (!mSwiping && pageCount() > 1 && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mSwiping = true;
			mScroller.forceFinished(true);
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	/** After a swipe: the nearest page, or the next one that way when the swipe was long enough. */
	private void settle(float dx) {
		int width = getWidth();
		int page = (getScrollX() + width / 2) / width;
		if (page == mCurrentPage && Math.abs(dx) > width / 6) {
			page += dx < 0 ? 1 : -1;
		}
		scrollToPage(page);
	}

	private void handleDrag(MotionEvent ev) {
		View tile = getChildAt(mDragged);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			tile.setTranslationX(ev.getX() - mDragStartX);
			tile.setTranslationY(ev.getY() - mDragStartY);
			break;
		case MotionEvent.ACTION_UP:
			int page = mPageOf[mDragged];
			int from = mIndexOf[mDragged];
			endDrag(tile);
			drop(page, from, ev.getX(), ev.getY());
			break;
		case MotionEvent.ACTION_CANCEL:
			endDrag(tile);
			break;
		}
	}

	private void endDrag(View tile) {
		tile.setTranslationX(0);
		tile.setTranslationY(0);
		tile.setAlpha(1f);
		tile.setScaleX(1f);
		tile.setScaleY(1f);
		mDragged = -1;
		invalidate();
	}

	/** Applies a drop at (x, y) in view coordinates of tile from of the given page, then rebuilds the tiles. */
	private void drop(int page, int from, float x, float y) {
		int width = getWidth();
		int edge = width / 10;
		int landingPage = page;
		if (x < edge && page > 0) {
			mAdapter.moveItemToPreviousPage(page, from);
			landingPage = page - 1;
		} else if (x > width - edge && page < pageCount() - 1) {
			mAdapter.moveItemToNextPage(page, from);
			landingPage = page + 1;
		} else if (x >= 0 && y >= 0) {
			int columns = mAdapter.columnCount();
			int column = (int) (x / mCellWidth);
			int row = (int) (y / mCellHeight);
			int to = row * columns + column;
			if (column < columns && row < mAdapter.rowCount() && to != from && to < mAdapter.itemCountInPage(page)) {
				mAdapter.swapItems(page, from, to);
			}
		}
		rebuild();
		if (landingPage != page) {
			scrollToPage(landingPage);
		}
	}
}
