/*
 * Reacts to each broadcast it receives by checking the icon view's network state. An enabled
 * network tries to schedule a refresh with 750, and a disabled one tries to stop refreshing.
 * Errors are logged and not rethrown.
 */
package jp.co.imobile.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class NetworkStateReceiver extends BroadcastReceiver {
    final AdIconView iconView;
    
    NetworkStateReceiver(AdIconView adIconView) {
        this.iconView = adIconView;
    }
    
    @Override
    public final void onReceive(Context context, Intent intent) {
        try {
            if (this.iconView.screenInfo.isNetworkEnabled()) {
                AdLog.debug("adview start enable network",this.iconView, ",action:", intent.getAction());
                this.iconView.tryScheduleRefresh(750);
            } else {
                AdLog.debug("adview stop disable network",this.iconView, ",action:", intent.getAction());
                this.iconView.tryStopRefresh();
            }
        } catch (Exception e) {
            AdLog.error("(IM)AdIconView:", e);
        }
    }
}
