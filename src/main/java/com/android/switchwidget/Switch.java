package com.android.switchwidget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The on/off switch of the notification settings; the platform's Switch does the work.
 */
public class Switch extends android.widget.Switch {

	public Switch(Context context) {
		super(context);
	}

	public Switch(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public Switch(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
