/*
 * Stops the icon view's refresh on every broadcast it receives, whatever its action. The action
 * name is only logged, and any exception is logged rather than rethrown.
 */
package jp.co.imobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver {
    final AdIconView iconView;

    ScreenStateReceiver(AdIconView adIconView) {
        this.iconView = adIconView;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            AdLog.debug("adview stop screen on or off", this.iconView, ",action:", intent.getAction());
            this.iconView.tryStopRefresh();
        } catch (Exception e) {
            AdLog.error("(IM)AdIconView:", e);
        }
    }
}
