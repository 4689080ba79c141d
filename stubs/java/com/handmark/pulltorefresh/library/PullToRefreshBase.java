// Stand-in for the open-source Handmark (Chris Banes) Android-PullToRefresh library: own small code, only what the app uses.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A vertical container around one scrollable view. Dragging the content down while it is at its top, or up while it
 * is at its bottom, further than a threshold starts a refresh in that direction and tells the listener; the caller
 * ends it with onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	/** The direction of a refresh: pulled down from the start or up from the end. */
	public enum Mode {
		/**
		 * Only two of the library's modes are here; the library also has DISABLED, BOTH and
		 * MANUAL_REFRESH_ONLY, with setMode to choose among them.
		 */
		PULL_FROM_START, PULL_FROM_END
	}

	/** Told of every refresh; the direction is getCurrentMode(). */
	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	/** Told of refreshes with a separate method for each direction. */
	public interface OnRefreshListener2<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	/** How much less the content moves than the finger. */
	private static final float FRICTION = 2f;
	/** Content offset, in dp, that a pull must reach to refresh. */
	private static final int PULL_THRESHOLD_DP = 60;

	private T mRefreshableView;
	private Mode mCurrentMode = Mode.PULL_FROM_START;
	private boolean mRefreshing;
	private OnRefreshListener<T> mOnRefreshListener;
	private OnRefreshListener2<T> mOnRefreshListener2;

	private int mTouchSlop;
	private int mPullThreshold;
	private float mInitialX, mInitialY;
	private boolean mBeingDragged;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mPullThreshold = (int) (PULL_THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
		mRefreshableView = createRefreshableView(context, attrs);
		// The attributes carry this view's id; the inner view must not answer to it too.
		mRefreshableView.setId(View.NO_ID);
		addView(mRefreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Creates the wrapped view, from the same XML attributes as this one. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
		mOnRefreshListener2 = null;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		mOnRefreshListener2 = listener;
		mOnRefreshListener = null;
	}

	public final Mode getCurrentMode() {
		return mCurrentMode;
	}

	public final boolean isRefreshing() {
		return mRefreshing;
	}

	/** Starts a refresh in the given direction, as a finished pull would, and tells the listener. */
	public final void setRefreshing(Mode direction) {
		mRefreshing = true;
		mCurrentMode = direction;
		if (mOnRefreshListener != null) {
			mOnRefreshListener.onRefresh(this);
		} else if (mOnRefreshListener2 != null) {
			if (direction == Mode.PULL_FROM_END) {
				mOnRefreshListener2.onPullUpToRefresh(this);
			} else {
				mOnRefreshListener2.onPullDownToRefresh(this);
			}
		}
	}

	/** Ends the running refresh; does nothing when none is running. */
	public final void onRefreshComplete() {
		if (mRefreshing) {
			mRefreshing = false;
			scrollTo(0, 0);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialX = ev.getX();
			mInitialY = ev.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			startDragIfPulled(ev);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialX = ev.getX();
			mInitialY = ev.getY();
			mBeingDragged = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingDragged) {
				startDragIfPulled(ev);
			}
			if (mBeingDragged) {
				// Only the started direction moves the content; the other way it goes back to rest.
				float delta = (ev.getY() - mInitialY) / FRICTION;
				int offset = mCurrentMode == Mode.PULL_FROM_START ? (int) Math.max(0, delta) : (int) Math.min(0, delta);
				scrollTo(0, -offset);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingDragged) {
				mBeingDragged = false;
				boolean pulledEnough = Math.abs(getScrollY()) >= mPullThreshold;
				// The content snaps back when the finger lifts, even when a refresh starts; the
				// library instead keeps its loading header in view while the refresh runs.
				scrollTo(0, 0);
				if (pulledEnough && ev.getActionMasked() == MotionEvent.ACTION_UP) {
					setRefreshing(mCurrentMode);
				}
			}
			return true;
		}
		return false;
	}

	/** Starts a pull when the move is mostly vertical and the content is at the edge it pulls away from. */
	private void startDragIfPulled(MotionEvent ev) {
		if (mRefreshing || mBeingDragged) {
			return;
		}
		float dx = ev.getX() - mInitialX;
		float dy = ev.getY() - mInitialY;
		if (Math.abs(dy) <= mTouchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return;
		}
		// Both directions are always open here, whichever edge the content is at; the library
		// allows only the directions its set Mode permits, and by default only pulling from the
		// start.
		if (dy > 0 && !mRefreshableView.canScrollVertically(-1)) {
			mCurrentMode = Mode.PULL_FROM_START;
			mBeingDragged = true;
		} else if (dy < 0 && !mRefreshableView.canScrollVertically(1)) {
			mCurrentMode = Mode.PULL_FROM_END;
			mBeingDragged = true;
		}
		if (mBeingDragged) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}
}
