/*
 * A horizontal scroll view holds a single LinearLayout strip of equal-width tabs. Each tab is
 * either a plain TextView or a view inflated from the layout given to setCustomTabView.
 * setViewPager registers an internal listener on the pager and builds the tabs;
 * notifyDataSetChanged rebuilds them. Page scrolls and selections store a selected position and
 * offset in the strip, and these drive where the underline is drawn, possibly between two tabs.
 * The strip draws no underline and no dividers until a TabColorizer is set.
 */
package jp.welvivo.frienger.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The tab bar above the home ViewPager: one tab per page (its title from the adapter), a tap
 * selects the page, and a line under the selected tab follows the pager. The bar owns the
 * pager's page-change slot and passes each event on to the listener set here.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	public interface TabColorizer {
		int getIndicatorColor(int position);

		int getDividerColor(int position);
	}

	private final TabStrip mTabStrip;
	private int mTabViewLayoutId;
	private int mTabViewTextViewId;
	private ViewPager mViewPager;
	private ViewPager.OnPageChangeListener mViewPagerPageChangeListener;

	public SlidingTabLayout(Context context) {
		this(context, null);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		setFillViewport(true);
		mTabStrip = new TabStrip(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	public void setCustomTabColorizer(TabColorizer tabColorizer) {
		mTabStrip.colorizer = tabColorizer;
		mTabStrip.invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mViewPagerPageChangeListener = listener;
	}

	/**
	 * The ids are read only when tabs are built, so they take effect at the next setViewPager or
	 * notifyDataSetChanged. textViewId must name a TextView inside that layout.
	 */
	public void setCustomTabView(int layoutResId, int textViewId) {
		mTabViewLayoutId = layoutResId;
		mTabViewTextViewId = textViewId;
	}

	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		if (viewPager != null) {
			viewPager.setOnPageChangeListener(new InternalViewPagerListener());
		}
		populateTabStrip();
	}

	/** Rebuilds the tabs with the adapter's current titles. */
	public void notifyDataSetChanged() {
		populateTabStrip();
	}

	private void populateTabStrip() {
		// Old tabs are dropped first so a rebuild never appends duplicates. With no pager or
		// adapter, the strip is left empty.
		mTabStrip.removeAllViews();
		if (mViewPager == null || mViewPager.getAdapter() == null) {
			return;
		}
		PagerAdapter adapter = mViewPager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			View tabView;
			TextView tabTitleView;
			if (mTabViewLayoutId != 0) {
				tabView = LayoutInflater.from(getContext()).inflate(mTabViewLayoutId, mTabStrip, false);
				tabTitleView = (TextView) tabView.findViewById(mTabViewTextViewId);
			} else {
				tabTitleView = new TextView(getContext());
				tabView = tabTitleView;
			}
			tabTitleView.setText(adapter.getPageTitle(i));
			final int position = i;
			tabView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 shares the strip's width equally, so with four tabs each gets
			// a quarter.
			mTabStrip.addView(tabView, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
		}
		// Places the underline under the pager's current page without waiting for a scroll event.
		mTabStrip.onViewPagerPageChanged(mViewPager.getCurrentItem(), 0f);
	}

	private class InternalViewPagerListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			mTabStrip.onViewPagerPageChanged(position, positionOffset);
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageScrollStateChanged(state);
			}
		}

		@Override
		public void onPageSelected(int position) {
			// Offset 0 snaps the underline fully onto the selected tab, for instance after a tap
			// jumps several pages.
			mTabStrip.onViewPagerPageChanged(position, 0f);
			if (mViewPagerPageChangeListener != null) {
				mViewPagerPageChangeListener.onPageSelected(position);
			}
		}
	}

	/** The row of tabs; draws the selected tab's underline and the dividers between tabs. */
	private static class TabStrip extends LinearLayout {
		private final Paint paint = new Paint();
		private final int thickness;
		TabColorizer colorizer;
		private int selectedPosition;
		private float selectionOffset;

		TabStrip(Context context) {
			super(context);
			setWillNotDraw(false);
			// Three density-independent pixels: 3 px at density 1, 6 px at density 2. The int cast
			// truncates, so density 1.5 gives 4.
			thickness = (int) (3 * context.getResources().getDisplayMetrics().density);
		}

		void onViewPagerPageChanged(int position, float positionOffset) {
			selectedPosition = position;
			selectionOffset = positionOffset;
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			int height = getHeight();
			// Skips drawing when there are no tabs or no colorizer, or when the stored position is
			// out of range after a rebuild with fewer pages.
			if (getChildCount() == 0 || colorizer == null || selectedPosition >= getChildCount()) {
				return;
			}
			View selected = getChildAt(selectedPosition);
			float left = selected.getLeft(), right = selected.getRight();
			if (selectionOffset > 0f && selectedPosition < getChildCount() - 1) {
				View next = getChildAt(selectedPosition + 1);
				// Blends linearly toward the next tab as the pager scrolls. With offset 0.25, the
				// selected tab at 0..100 and the next at 100..200, the line spans 25..125.
				left = selectionOffset * next.getLeft() + (1f - selectionOffset) * left;
				right = selectionOffset * next.getRight() + (1f - selectionOffset) * right;
			}
			paint.setColor(colorizer.getIndicatorColor(selectedPosition));
			canvas.drawRect(left, height - thickness, right, height, paint);
			for (int i = 0; i < getChildCount() - 1; i++) {
				View child = getChildAt(i);
				paint.setColor(colorizer.getDividerColor(i));
				// A divider sits on the right edge of each tab except the last, covering the
				// middle half of the height; at height 48 it runs from 12 to 36.
				canvas.drawLine(child.getRight(), height / 4, child.getRight(), height * 3 / 4, paint);
			}
		}
	}
}
