/*
 * Stacks two frames, behind then above, so above draws over behind. attachToActivity moves the
 * activity's content into above and puts this view in its place, and setMenu fills behind. toggle
 * flips showing and applies the stored offset, padding and fade at that moment. dispatchDraw then
 * paints the shadow at above's left edge.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A side menu behind the activity's content: attachToActivity moves the content above the menu,
 * setMenu inflates the menu, toggle slides the content aside to show or hide it.
 */
public class SlidingMenu extends FrameLayout {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;
	public static final int SLIDING_WINDOW = 0;
	public static final int SLIDING_CONTENT = 1;

	private final FrameLayout behind;
	private final FrameLayout above;
	/** Only the toggle calls open the menu: no swipe is handled, whatever the mode. */
	private int touchMode = TOUCHMODE_MARGIN;
	private int shadowWidth;
	private Drawable shadow;
	private int behindOffset;
	private float fadeDegree;
	private boolean showing;

	public SlidingMenu(Activity activity) {
		super(activity);
		behind = new FrameLayout(activity);
		above = new FrameLayout(activity);
		// Hidden until the first toggle shows it.
		behind.setVisibility(View.INVISIBLE);
		addView(behind, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setTouchModeAbove(int mode) {
		touchMode = mode;
	}

	/**
	 * The resource setters only store pixel values; they take effect at the next toggle or draw.
	 */
	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	/** Moves the activity's content into this view, above the menu. */
	public void attachToActivity(Activity activity, int slideStyle) {
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		// Always takes index 0, so the children keep their order; each is removed first because a
		// view can have only one parent. Only children present at the call are moved.
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child);
		}
		content.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutRes) {
		// Repeated calls replace the menu rather than add to it.
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutRes, behind, true);
	}

	public boolean isMenuShowing() {
		return showing;
	}

	public void toggle() {
		showing = !showing;
		// Before the first layout the width is 0, so the screen width stands in.
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		behind.setPadding(0, 0, behindOffset, 0);
		behind.setVisibility(showing ? View.VISIBLE : View.INVISIBLE);
		behind.setAlpha(showing ? 1f : 1f - fadeDegree);
		// With a width of 1080 px and an offset of 200 px, above moves 880 px right, leaving its
		// leftmost 200 px visible at the right edge. behind's right padding of 200 px ends the
		// menu where above begins.
		above.setTranslationX(showing ? width - behindOffset : 0);
		invalidate();
	}

	@Override
	protected void dispatchDraw(android.graphics.Canvas canvas) {
		super.dispatchDraw(canvas);
		if (showing && shadow != null) {
			// The shadow strip sits just left of above's moved edge, for example from 860 to 880
			// px with a 20 px shadow width. It is drawn after the children, so it lies on top.
			int left = (int) above.getTranslationX() - shadowWidth;
			shadow.setBounds(left, 0, left + shadowWidth, getHeight());
			shadow.draw(canvas);
		}
	}
}
