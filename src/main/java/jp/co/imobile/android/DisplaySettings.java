/*
 * Reads screen density and width from display metrics captured once at construction. Network state
 * is queried afresh on every call.
 */
package jp.co.imobile.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;

/**
 * The screen and network of the device.
 */
final class DisplaySettings {

    private final Context context;
    private final DisplayMetrics metrics;

    /**
     * The byte argument is never read.
     */
    DisplaySettings(Context context, byte unused) {
        this.context = context;
        this.metrics = context.getResources().getDisplayMetrics();
    }

    final float getDensity() {
        return this.metrics.density;
    }

    final int getScreenWidth() {
        return this.metrics.widthPixels;
    }

    final boolean isNetworkEnabled() {
        // getActiveNetworkInfo returns null when there is no network, which gives false. A network
        // still connecting also gives false.
        NetworkInfo network = ((ConnectivityManager) this.context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }
}
