/*
 * A controller with every id set to -1 that always reports SETTING_ERROR, both when asked for its
 * status and when told to start, and builds no ad results.
 */
package jp.co.imobile.android;

import android.content.Context;

import java.util.List;

final class SettingErrorAdRequest extends AdController {
    SettingErrorAdRequest(final Context initialContext) {
        super(initialContext, -1, -1, -1);
    }
    
    @Override
    protected final AdRequestStatus startRequest(final AdDeliveryHandler handler) {
        return AdRequestStatus.SETTING_ERROR;
    }
    
    @Override
    final AdRequestStatus getStatus() {
        return AdRequestStatus.SETTING_ERROR;
    }
    
    @Override
    final List buildAdResults() {
        return null;
    }
}
