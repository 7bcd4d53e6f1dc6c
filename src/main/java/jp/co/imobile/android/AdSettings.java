package jp.co.imobile.android;

import android.content.Context;
import android.provider.Settings;

/**
 * Where a controller asks for ads, and what it tells the server about itself: the ad server's address (the system
 * property imobile.server), test ads or not, and the device's hashed id when i-mobile_SendID allows it.
 */
final class AdSettings {

    final String server;
    final String deviceId;
    volatile boolean test;

    AdSettings(Context context) {
        this.server = System.getProperty("imobile.server");
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        this.deviceId = AdLog.isSendId() && androidId != null ? StringUtil.md5(androidId) : null;
        this.test = AdLog.isTesting();
    }
}
