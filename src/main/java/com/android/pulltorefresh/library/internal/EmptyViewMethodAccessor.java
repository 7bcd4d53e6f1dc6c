package com.android.pulltorefresh.library.internal;

import android.view.View;

/**
 * Gives access to both the wrapping and the internal setEmptyView
 * implementations of a view.
 */
public interface EmptyViewMethodAccessor {

	/**
	 * Reaches the view's internal implementation, skipping the wrapper.
	 */
	public void setEmptyViewInternal(View emptyView);

	/**
	 * The wrapping implementation.
	 */
	public void setEmptyView(View emptyView);

}
