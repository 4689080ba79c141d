// Stand-in for the app's bundled org.taptwo.android.widget.VerticalViewPager (shipped with the ViewFlow library).
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A pager whose pages lie one below the other, each as large as the pager. All pages are
 * instantiated when the adapter is set; the pager scrolls to show the current one. A vertical
 * swipe (a drag past a third of the height, or a fling) moves to the next or the previous page,
 * unless the view under the finger can still scroll that way itself.
 */
public class VerticalViewPager extends ViewGroup {

	/**
	 * Told about page changes and about the scrolling between pages.
	 */
	public interface OnPageChangeListener {

		/**
		 * The pager scrolled: position is the page at the top of the screen, positionOffset the
		 * part of it scrolled off, in [0, 1).
		 */
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		/**
		 * Another page became the current one.
		 */
		void onPageSelected(int position);

		/**
		 * The pager started (1) or stopped (0) being dragged.
		 */
		void onPageScrollStateChanged(int state);
	}

	private static final int SCROLL_STATE_IDLE = 0;
	private static final int SCROLL_STATE_DRAGGING = 1;

	private PagerAdapter adapter;
	/** The objects instantiateItem returned, by position. */
	private Object[] items = new Object[0];
	private int currentItem;
	private OnPageChangeListener onPageChangeListener;

	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX;
	private float downY;
	private boolean dragging;

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	/**
	 * Replaces the pages: the old adapter's pages are destroyed, the new adapter's are
	 * instantiated with this pager as their container, and the first becomes current.
	 */
	public void setAdapter(PagerAdapter adapter) {
		if (this.adapter != null) {
			for (int i = 0; i < items.length; i++) {
				this.adapter.destroyItem(this, i, items[i]);
			}
		}
		this.adapter = adapter;
		currentItem = 0;
		scrollTo(0, 0);
		items = new Object[adapter == null ? 0 : adapter.getCount()];
		for (int i = 0; i < items.length; i++) {
			items[i] = adapter.instantiateItem(this, i);
		}
		if (items.length > 0) {
			adapter.setPrimaryItem(this, 0, items[0]);
		}
		requestLayout();
	}

	/**
	 * Shows the page at the position (kept within the pages) and, when it differs from the
	 * current one, tells the listener.
	 */
	public void setCurrentItem(int item) {
		if (items.length == 0) {
			return;
		}
		item = Math.max(0, Math.min(item, items.length - 1));
		boolean changed = item != currentItem;
		currentItem = item;
		scrollTo(0, item * getHeight());
		adapter.setPrimaryItem(this, item, items[item]);
		if (changed && onPageChangeListener != null) {
			onPageChangeListener.onPageSelected(item);
		}
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		onPageChangeListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int childWidthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		int childHeightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(childWidthSpec, childHeightSpec);
		}
	}

	/**
	 * Places each page at its position times the pager's height and scrolls to the current one.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int position = positionOf(child);
			if (position >= 0) {
				child.layout(0, position * height, width, (position + 1) * height);
			}
		}
		if (!dragging) {
			scrollTo(0, currentItem * height);
		}
	}

	/**
	 * The page position the child shows, or -1 when it is none of the pages.
	 */
	private int positionOf(View child) {
		for (int i = 0; i < items.length; i++) {
			if (adapter.isViewFromObject(child, items[i])) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * The current page's view, or null.
	 */
	private View currentPage() {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (positionOf(child) == currentItem) {
				return child;
			}
		}
		return null;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			break;
		case MotionEvent.ACTION_MOVE:
			trackMove(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			endTouch();
			break;
		}
		return dragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (items.length == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			trackMove(ev);
			if (dragging) {
				int height = getHeight();
				int y = currentItem * height - (int) (ev.getY() - downY);
				y = Math.max(0, Math.min(y, (items.length - 1) * height));
				scrollTo(0, y);
				if (onPageChangeListener != null && height > 0) {
					onPageChangeListener.onPageScrolled(y / height, (y % height) / (float) height, y % height);
				}
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.addMovement(ev);
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				float velocity = velocityTracker.getYVelocity();
				float dy = ev.getY() - downY;
				int height = getHeight();
				int target = currentItem;
				if (dy < -height / 3f || velocity < -minFlingVelocity) {
					target++;
				} else if (dy > height / 3f || velocity > minFlingVelocity) {
					target--;
				}
				setCurrentItem(target);
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			setCurrentItem(currentItem);
			endTouch();
			return true;
		}
		return true;
	}

	private void startTouch(MotionEvent ev) {
		downX = ev.getX();
		downY = ev.getY();
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
		}
		velocityTracker = VelocityTracker.obtain();
		velocityTracker.addMovement(ev);
	}

	/**
	 * Follows a move and starts the drag once the finger has gone mostly up or down past the
	 * touch slop and the page cannot scroll that way itself.
	 */
	private void trackMove(MotionEvent ev) {
		if (velocityTracker == null) {
			startTouch(ev);
		}
		velocityTracker.addMovement(ev);
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (dragging || Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		// Moving the finger up shows the next page, so the page must not scroll down any further.
		int direction = dy < 0 ? 1 : -1;
		View page = currentPage();
		if (page != null && canScroll(page, direction, (int) downX + getScrollX() - page.getLeft(),
				(int) downY + getScrollY() - page.getTop())) {
			return;
		}
		dragging = true;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		if (onPageChangeListener != null) {
			onPageChangeListener.onPageScrollStateChanged(SCROLL_STATE_DRAGGING);
		}
	}

	private void endTouch() {
		if (dragging && onPageChangeListener != null) {
			onPageChangeListener.onPageScrollStateChanged(SCROLL_STATE_IDLE);
		}
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}

	/**
	 * Whether the view, or a view of it under the point (x, y in its own coordinates), can
	 * scroll vertically in the direction.
	 */
	private boolean canScroll(View v, int direction, int x, int y) {
		if (v instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) v;
			int scrolledX = x + v.getScrollX();
			int scrolledY = y + v.getScrollY();
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				if (child.getVisibility() == VISIBLE
						&& scrolledX >= child.getLeft() && scrolledX < child.getRight()
						&& scrolledY >= child.getTop() && scrolledY < child.getBottom()
						&& canScroll(child, direction, scrolledX - child.getLeft(), scrolledY - child.getTop())) {
					return true;
				}
			}
		}
		return v.canScrollVertically(direction);
	}
}
