// Stand-in for the ViewFlow library's org.taptwo.android.widget.ViewFlow (android-viewflow).
package org.taptwo.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;

/**
 * A horizontal pager over an adapter: it shows one item's view at a time, filling the flow, and
 * a horizontal swipe (a drag past a third of the width, or a fling) moves to the next or the
 * previous item.
 */
public class ViewFlow extends AdapterView<Adapter> {

	/**
	 * Told each time another item is shown.
	 */
	public static interface ViewSwitchListener {
		void onSwitched(View view, int position);
	}

	private Adapter adapter;
	private int currentPosition = INVALID_POSITION;
	private View currentView;
	private ViewSwitchListener viewSwitchListener;

	private final int touchSlop;
	private final int minFlingVelocity;
	private final int maxFlingVelocity;
	private VelocityTracker velocityTracker;
	private float downX;
	private float downY;
	private boolean dragging;

	public ViewFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		touchSlop = configuration.getScaledTouchSlop();
		minFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		maxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public Adapter getAdapter() {
		return adapter;
	}

	/**
	 * Shows the adapter's items, starting with the first.
	 */
	@Override
	public void setAdapter(Adapter adapter) {
		setAdapter(adapter, 0);
	}

	/**
	 * Shows the adapter's items, starting with the one at initialPosition; a position outside the
	 * adapter shows nothing until {@link #setSelection(int)} is called.
	 */
	public void setAdapter(Adapter adapter, int initialPosition) {
		this.adapter = adapter;
		removeAllViewsInLayout();
		currentView = null;
		currentPosition = INVALID_POSITION;
		requestLayout();
		if (adapter != null) {
			setSelection(initialPosition);
		}
	}

	@Override
	public View getSelectedView() {
		return currentView;
	}

	/**
	 * Shows the item at the position and tells the switch listener; a position outside the
	 * adapter is ignored.
	 */
	@Override
	public void setSelection(int position) {
		// The library clamps a position outside the adapter to the first or last item; this stub
		// ignores it and leaves the view unchanged.
		if (adapter == null || position < 0 || position >= adapter.getCount()) {
			return;
		}
		removeAllViewsInLayout();
		// The library keeps neighbouring items loaded and hands dropped views back as convertView;
		// here only the current item is a child, and each is built anew.
		View child = adapter.getView(position, null, this);
		ViewGroup.LayoutParams params = child.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
		}
		addViewInLayout(child, -1, params, true);
		currentView = child;
		currentPosition = position;
		requestLayout();
		invalidate();
		if (viewSwitchListener != null) {
			viewSwitchListener.onSwitched(child, position);
		}
	}

	public void setOnViewSwitchListener(ViewSwitchListener listener) {
		viewSwitchListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The library throws IllegalStateException when the width is not EXACTLY; this stub
		// accepts any spec and resolves it against the item's size.
		int width = getSuggestedMinimumWidth();
		int height = getSuggestedMinimumHeight();
		if (currentView != null) {
			measureChild(currentView, widthMeasureSpec, heightMeasureSpec);
			width = Math.max(width, currentView.getMeasuredWidth());
			height = Math.max(height, currentView.getMeasuredHeight());
		}
		width = resolveSize(width, widthMeasureSpec);
		height = resolveSize(height, heightMeasureSpec);
		setMeasuredDimension(width, height);
		if (currentView != null) {
			// Each item fills the flow, as a page does.
			currentView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (currentView != null) {
			currentView.layout(0, 0, right - left, bottom - top);
		}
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
		if (adapter == null || currentView == null) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startTouch(ev);
			return true;
		case MotionEvent.ACTION_MOVE:
			trackMove(ev);
			if (dragging) {
				// With no neighbouring item laid out beside it, only the current view slides here,
				// over empty space.
				currentView.setTranslationX(ev.getX() - downX);
			}
			return true;
		case MotionEvent.ACTION_UP:
			if (dragging) {
				velocityTracker.addMovement(ev);
				velocityTracker.computeCurrentVelocity(1000, maxFlingVelocity);
				float velocity = velocityTracker.getXVelocity();
				float dx = ev.getX() - downX;
				currentView.setTranslationX(0);
				int width = getWidth();
				// On a slow release the library animates to whichever item covers more of the
				// flow; this stub needs a third of the width and switches at once.
				if (dx < -width / 3f || velocity < -minFlingVelocity) {
					setSelection(currentPosition + 1);
				} else if (dx > width / 3f || velocity > minFlingVelocity) {
					setSelection(currentPosition - 1);
				}
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			currentView.setTranslationX(0);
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
	 * Follows a move and starts the drag once the finger has gone mostly sideways past the
	 * touch slop.
	 */
	private void trackMove(MotionEvent ev) {
		if (velocityTracker == null) {
			startTouch(ev);
		}
		velocityTracker.addMovement(ev);
		float dx = ev.getX() - downX;
		float dy = ev.getY() - downY;
		if (!dragging && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)) {
			dragging = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
		}
	}

	private void endTouch() {
		dragging = false;
		if (velocityTracker != null) {
			velocityTracker.recycle();
			velocityTracker = null;
		}
	}
}
