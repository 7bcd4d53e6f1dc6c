package com.android.pulltorefresh.library;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

/**
 * Setters for the text, drawable and typeface of the header/footer indicator shown while pulling
 * and refreshing.
 */
public interface ILoadingLayout {

	/**
	 * Set the label shown when refreshing
	 *
	 * @param refreshingLabel - Label to set
	 */
	public void setRefreshingLabel(CharSequence refreshingLabel);

	/**
	 * Set the label for when the user can Pull to Refresh
	 *
	 * @param pullLabel - Label to set
	 */
	public void setPullLabel(CharSequence pullLabel);

	/**
	 * Set the label shown when the user can Release to Refresh
	 *
	 * @param releaseLabel - Label to set
	 */
	public void setReleaseLabel(CharSequence releaseLabel);

	/**
	 * Set's the Drawable shown in the header/footer whilst the list is
	 * refreshing.
	 *
	 * @param drawable - Drawable to show
	 */
	public void setLoadingDrawable(Drawable drawable);

	/**
	 * Set the label showing the 'Last Update' time
	 *
	 * @param dateFormat - Label to set
	 */
	public void setLastUpdatedLabel(CharSequence dateFormat);

    /**
     * Sets the typeface used for this layout's labels.
     */
    public void setTextTypeface(Typeface tf);

}
