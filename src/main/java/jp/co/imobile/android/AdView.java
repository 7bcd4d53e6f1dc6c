package jp.co.imobile.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * A view that shows ads: what an app can do with it.
 */
public abstract class AdView extends RelativeLayout implements LogSource {

    AdView(Context context) {
        super(context);
    }

    AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Opens the ad shown.
     */
    abstract void showAd();

    /**
     * Hands the view's request listener to its controller.
     */
    abstract void attachRequestListener();

    public abstract AdViewRunMode getRunState();

    public abstract void setRunState(AdViewRunMode runMode);

    public abstract boolean isTest();

    public abstract void setTest(boolean test);

    public abstract void setOnRequestListener(AdViewRequestListener listener);

    public abstract void removeOnRequestListener();

    public abstract void setOnViewStateListener(AdViewStateListener listener);

    public abstract void removeOnViewStateListener();

    public abstract boolean start();

    public abstract boolean stop();

    @Override
    public final String getLogTag() {
        return "i-mobile SDK";
    }

    /**
     * true when the app's manifest asks for the permission
     */
    static boolean hasPermission(Context context, String permission) {
        return context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A light, rounded veil over a touched icon (and behind the editor's preview).
     */
    static GradientDrawable createHighlightDrawable() {
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x99FFFFFF, 0x55FFFFFF });
        drawable.setCornerRadius(8);
        return drawable;
    }

    /**
     * Clears what the view held, before it builds its layout.
     */
    final void beforeInitialize() {
        removeAllViews();
    }
}
