/*
 * Static device checks: the SDK level from Build.VERSION.SDK_INT, whether it is API 11 or above,
 * and whether the model is a Kindle Fire.
 */
package jp.welvivo;

import android.os.Build;

public class CompatibilityManager {
    
    public static final String KINDLE_FIRE_MODEL = "Kindle Fire";

    /**
     * Honeycombかどうかチェック
     * @return API Level11以上の場合true
     */
    public static boolean isHoneycomb () {
        return (getSdkVersion () >= 11);
    }
    
    public static boolean isKindleFire () {
        // The match is exact and case-sensitive, so any other model string returns false.
        return Build.MODEL.equals(KINDLE_FIRE_MODEL);
    }
    
    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }
}
