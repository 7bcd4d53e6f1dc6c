/*
 * Supplies a ListView as the refreshable child and registers itself as that list's scroll
 * listener. isReadyForPull lets a pull start only when the list's top is in place. onScroll
 * records whether the end of the list is near and forwards to the caller's scroll listener.
 * onScrollStateChanged calls the last-item listener when scrolling stops there.
 */
package com.android.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView that can be pulled down to refresh, and that tells when its last item comes into
 * view (load more).
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	private OnLastItemVisibleListener mOnLastItemVisibleListener;
	private AbsListView.OnScrollListener mOnScrollListener;
	private boolean mLastItemVisible;

	public PullToRefreshListView(Context context) {
		super(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView list = new ListView(context);
		list.setId(android.R.id.list);
		// The list keeps this as its only scroll listener; a caller's listener is stored by
		// setOnScrollListener and fed from onScroll and onScrollStateChanged.
		list.setOnScrollListener(this);
		return list;
	}

	@Override
	protected boolean isReadyForPull() {
		ListView list = getRefreshableView();
		// An empty list is always ready. Otherwise position 0 must be first and its top must not
		// sit above the top padding, so a list scrolled even a few pixels into its first item is
		// not ready.
		return list.getChildCount() == 0 || list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		getRefreshableView().setOnItemClickListener(listener);
	}

	public void setOnScrollListener(AbsListView.OnScrollListener listener) {
		mOnScrollListener = listener;
	}

	public void setOnLastItemVisibleListener(OnLastItemVisibleListener listener) {
		mOnLastItemVisibleListener = listener;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// With 20 items, first 15 and 4 visible, 15 + 4 = 19 >= 19 counts as near the end; an
		// empty list never does.
		mLastItemVisible = totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 1;
		if (mOnScrollListener != null) {
			mOnScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		// This fires each time scrolling comes to rest near the end, so repeated flings there call
		// the listener again.
		if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE && mLastItemVisible && mOnLastItemVisibleListener != null) {
			mOnLastItemVisibleListener.onLastItemVisible();
		}
		if (mOnScrollListener != null) {
			mOnScrollListener.onScrollStateChanged(view, state);
		}
	}
}
