/*
 * Drives a header with four states from touch events. onTouchEvent records the start y when the
 * list is at its top, turns finger travel into header padding, and chooses pull or release by
 * comparing that travel with the measured header height. The list's own scroll listener tracks the
 * first visible row, so a pull starts only at the top, and it forwards every scroll event to the
 * listener stored by setOnScrollListener. Only changeState sets the arrow, spinner, tip and
 * refreshing or idle padding, so the header's look always follows mState.
 */
package com.garbelor.greenservice.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garbelor.greenservice.sales.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * ListView with a pull-down header as row 0: pulling the list down at its top past the header's
 * height and releasing starts a refresh, reported to the OnRefreshListener; the owner closes the
 * header again with onRefreshComplete.
 */
public class PullToRefreshListView extends ListView {
	/**
	 * Finger travel is divided by this, so the header follows the pull with some resistance.
	 */
	private static final int PULL_RATIO = 2;

	/**
	 * mState only ever takes these four values. STATE_DONE also falls to the default branch in
	 * changeState.
	 */
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	/**
	 * Receives the refresh started by a pull.
	 */
	public interface OnRefreshListener {
		void onRefresh();
	}

	private View mHeaderView;
	private ImageView mArrowView;
	private ProgressBar mProgressBar;
	private TextView mTipsTv;
	private TextView mLastUpdatedTv;
	/**
	 * Measured once in init. The header padding runs from -mHeaderHeight, fully hidden, upward
	 * without limit while the list is pulled.
	 */
	private int mHeaderHeight;

	private int mState = STATE_DONE;
	/**
	 * True from a touch at the top until finger up or cancel. The pulled distance is computed only
	 * while it holds.
	 */
	private boolean mRecording;
	private int mStartY;
	/**
	 * Updated by the internal scroll listener. A value of 0 means the header row is the first
	 * visible row, so a pull may start.
	 */
	private int mFirstItemIndex;

	private OnRefreshListener mOnRefreshListener;
	private OnScrollListener mOnScrollListener;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private void init(Context context) {
		mHeaderView = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		mArrowView = (ImageView) mHeaderView.findViewById(R.id.tv_pull_to_refresh_head_arrow);
		mProgressBar = (ProgressBar) mHeaderView.findViewById(R.id.pb_pull_to_refresh_head_progressBar);
		mTipsTv = (TextView) mHeaderView.findViewById(R.id.tv_pull_to_refresh_head_tips);
		mLastUpdatedTv = (TextView) mHeaderView.findViewById(R.id.tv_pull_to_refresh_head_last_updated);

		// The header is measured once so it can be hidden above the list with a negative padding.
		mHeaderView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		mHeaderHeight = mHeaderView.getMeasuredHeight();
		setHeaderTop(-mHeaderHeight);
		// The header is added as a non-selectable row, so it is never clicked as an item. It sits
		// at position 0 and shifts adapter rows down by one.
		addHeaderView(mHeaderView, null, false);

		// Calls super directly because the overridden setOnScrollListener only stores the outside
		// listener.
		super.setOnScrollListener(new OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (mOnScrollListener != null) {
					mOnScrollListener.onScrollStateChanged(view, scrollState);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
					int totalItemCount) {
				mFirstItemIndex = firstVisibleItem;
				if (mOnScrollListener != null) {
					mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
			}
		});
		// Puts the header in its idle look. changeState also reapplies the hidden padding.
		changeState(STATE_DONE);
	}

	/**
	 * The list keeps its own scroll listener for the pull; the one set here is called from it.
	 */
	@Override
	public void setOnScrollListener(OnScrollListener l) {
		mOnScrollListener = l;
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	/**
	 * Ends a refresh: hides the header and notes the time of this update.
	 */
	public void onRefreshComplete() {
		// Formatted at completion time in the device's default locale.
		String time = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date());
		mLastUpdatedTv.setText(getContext().getString(R.string.pull_to_refresh_refresh_updated_label, time));
		changeState(STATE_DONE);
	}

	/**
	 * Shows the header in its refreshing state without calling the OnRefreshListener.
	 */
	public void onRefreshShow() {
		changeState(STATE_REFRESHING);
		// Scrolls back to row 0 so that the fully opened header is in view.
		setSelection(0);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int y = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Recording starts on the down event only when the header row is first visible.
			// Otherwise ACTION_MOVE may start it later, once a scroll brings the list to its top.
			if (mFirstItemIndex == 0) {
				mRecording = true;
				mStartY = y;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!mRecording && mFirstItemIndex == 0) {
				mRecording = true;
				mStartY = y;
			}
			if (mRecording && mState != STATE_REFRESHING) {
				// Example: a 300 px drag with a 120 px header gives pulled = 150, and 150 >= 120
				// means release. The header padding then becomes 150 − 120 = 30.
				int pulled = (y - mStartY) / PULL_RATIO;
				// Moving back above the start point returns to done, which also hides the header
				// again.
				if (pulled <= 0) {
					if (mState != STATE_DONE) {
						changeState(STATE_DONE);
					}
				} else {
					int state = pulled >= mHeaderHeight ? STATE_RELEASE : STATE_PULL;
					// changeState runs only when the state changes, so the tip text and arrow are
					// not reset on every move event.
					if (state != mState) {
						changeState(state);
					}
					setHeaderTop(pulled - mHeaderHeight);
					// Keeps the header row at the top while its padding grows.
					setSelection(0);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release past the header's height starts the refresh. The header stays open at
			// padding 0 until onRefreshComplete.
			if (mState == STATE_RELEASE) {
				changeState(STATE_REFRESHING);
				if (mOnRefreshListener != null) {
					mOnRefreshListener.onRefresh();
				}
			} else if (mState == STATE_PULL) {
				changeState(STATE_DONE);
			}
			// Cleared on every up or cancel, so the next gesture records a fresh start y.
			mRecording = false;
			break;
		}
		// Every event still goes on to ListView, so normal scrolling and clicks keep working
		// during a pull.
		return super.onTouchEvent(ev);
	}

	/**
	 * Updates the header's arrow, spinner, tip and position for the given state.
	 */
	private void changeState(int state) {
		mState = state;
		switch (state) {
		case STATE_PULL:
			mProgressBar.setVisibility(View.GONE);
			mArrowView.setVisibility(View.VISIBLE);
			// Pull and release leave the padding alone, because onTouchEvent sets it from the
			// finger position.
			mArrowView.setRotation(0);
			mTipsTv.setText(R.string.pull_to_refresh_pull_label);
			break;
		case STATE_RELEASE:
			mProgressBar.setVisibility(View.GONE);
			mArrowView.setVisibility(View.VISIBLE);
			// Turning the arrow 180 degrees marks that releasing now starts a refresh.
			mArrowView.setRotation(180);
			mTipsTv.setText(R.string.pull_to_refresh_release_label);
			break;
		case STATE_REFRESHING:
			mArrowView.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
			mTipsTv.setText(R.string.pull_to_refresh_refreshing_label);
			// Padding 0 shows the whole header while the refresh runs.
			setHeaderTop(0);
			break;
		default:
			mProgressBar.setVisibility(View.GONE);
			mArrowView.setVisibility(View.VISIBLE);
			mArrowView.setRotation(0);
			mTipsTv.setText(R.string.pull_to_refresh_pull_label);
			setHeaderTop(-mHeaderHeight);
			break;
		}
	}

	private void setHeaderTop(int top) {
		// Only the top padding changes. Negative values push the header's content above the list's
		// top edge.
		mHeaderView.setPadding(0, top, 0, 0);
	}
}
