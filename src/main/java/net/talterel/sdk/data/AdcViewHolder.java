/*
 * Groups widget references of one view in public fields that callers assign and read directly;
 * nothing here sets them, so each starts null.
 */
package net.talterel.sdk.data;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View
 *
 */
public final class AdcViewHolder {
    public ImageView appIcon;
    public ImageView arrowDownIcon;
    public ImageView arrowUpIcon;
    public Button button;
    public TextView appName;
	public TextView description;
	public TextView price;
}
