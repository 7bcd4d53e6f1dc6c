/*
 * Wraps one child, built by the subclass, in a vertical LinearLayout and turns a downward drag
 * into a pull-to-refresh gesture. onInterceptTouchEvent watches each touch from its down event and
 * claims it once the finger has gone down past the touch slop while isReadyForPull holds.
 * onTouchEvent then moves the child by half the finger's travel and, on release, either starts a
 * refresh or snaps the child back. During a refresh the child stays moved and no new pull is taken
 * until onRefreshComplete.
 */
package com.android.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A view that wraps a refreshable view: pulling it down past a threshold while it shows its top
 * calls the OnRefreshListener; onRefreshComplete ends the refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	public interface OnLastItemVisibleListener {
		public void onLastItemVisible();
	}

	private final T mRefreshableView;
	private final int mTouchSlop;
	private boolean mPullToRefreshEnabled = true;
	private boolean mRefreshing;
	private boolean mBeingDragged;
	private float mInitialY;
	private OnRefreshListener<T> mOnRefreshListener;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// This is called from the constructor, so a subclass's own field initializers have not run
		// yet when it builds the view.
		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** True when the refreshable view shows its first item at its top. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	public final void setPullToRefreshEnabled(boolean enable) {
		mPullToRefreshEnabled = enable;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	public final void onRefreshComplete() {
		mRefreshing = false;
		mRefreshableView.setTranslationY(0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!mPullToRefreshEnabled || mRefreshing) {
			return false;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mInitialY = event.getY();
			mBeingDragged = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// Only downward travel counts. With a slop of 16 px, a finger 10 px down is left to
			// the child; 20 px down starts the drag if the child shows its top.
			if (event.getY() - mInitialY > mTouchSlop && isReadyForPull()) {
				mBeingDragged = true;
			}
			break;
		}
		return mBeingDragged;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches this view never claimed are left unhandled.
		if (!mBeingDragged) {
			return false;
		}
		// This is half the finger's travel and is never negative: a finger 300 px below its start
		// moves the child 150 px.
		float pulled = Math.max(0, event.getY() - mInitialY) / 2;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			mRefreshableView.setTranslationY(pulled);
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mBeingDragged = false;
			// getHeight() / 8 is integer division, so on an 800 px view the child must move more
			// than 100 px (the finger more than 200 px). A cancel never refreshes, and the child
			// stays moved while refreshing.
			if (event.getActionMasked() == MotionEvent.ACTION_UP && pulled > getHeight() / 8 && mOnRefreshListener != null) {
				mRefreshing = true;
				mOnRefreshListener.onRefresh(this);
			} else {
				mRefreshableView.setTranslationY(0);
			}
			return true;
		}
		return true;
	}
}
