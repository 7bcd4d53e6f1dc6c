/*
 * Tells whether a package with the given name is installed by asking the package manager of
 * Unity's current activity.
 */
package jp.welvivo.isappinstalled;

import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class IsAppInstalled{
	/*
	 * Check whether an application was installed
	 */
	public static boolean isAppInstalled(String uri) {
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
	    boolean app_installed = false;
	    try {
	        pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
	        app_installed = true;
	    }
	    catch (Exception e) {
	        // Any failure, including a package that is not found, counts as not installed.
	        app_installed = false;
	    }
	    return app_installed ;
	}
}
