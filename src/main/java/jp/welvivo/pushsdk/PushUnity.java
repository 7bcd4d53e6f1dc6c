package jp.welvivo.pushsdk;

import com.unity3d.player.UnityPlayer;

public class PushUnity {
	/**
	 * Register PUSH notication with a SETTING url. 
	 * 
	 * @param downloadURL
	 * @param uuid
	 */
	public static void registerPushWithSettingUrl(final String downloadURL, final String uuid) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Push.InitWithSettings(UnityPlayer.currentActivity, uuid, downloadURL);
        		Push.SetAutoCancel(true);
				Push.SetShowNotif(true);
        		Push.SetShowPopup(false);
        		Push.SetOpenDefaultActivity(UnityPlayer.currentActivity.getClass());
			}
		});
	}
	
	/**
	 * Register PUSH notication with a SETTING url. 
	 * 
	 * @param downloadURL
	 * @param uuid
	 * @param defaultRegisterURL
	 */
	public static void registerPushWithSettingUrl(final String downloadURL, final String uuid,final String defaultRegisterURL) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Push.InitWithSettings(UnityPlayer.currentActivity, uuid, downloadURL, defaultRegisterURL);
        		Push.SetAutoCancel(true);
				Push.SetShowNotif(true);
        		Push.SetShowPopup(false);
        		Push.SetOpenDefaultActivity(UnityPlayer.currentActivity.getClass());
			}
		});
	}
	
	/**
	 * Register PUSH notication with a register url. 
	 * 
	 * @param settingURL
	 * @param uuid
	 */
	public static void registerPushWithUrl(final String settingURL, final String uuid) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				Push.Init(UnityPlayer.currentActivity, uuid, settingURL);
        		Push.SetAutoCancel(true);
				Push.SetShowNotif(true);
        		Push.SetShowPopup(false);
        		Push.SetOpenDefaultActivity(UnityPlayer.currentActivity.getClass());
			}
		});
	}
	
	/**
	 * Set automatically cancel notification on status bar when user click on this notification
	 * Default is TRUE
	 * @param autoCancel
	 */
	public static void setAutoCancel(int autoCancel) {
		if (autoCancel == 1) {
			Push.SetAutoCancel(true);
		}
		else {
			Push.SetAutoCancel(false);
		}
	}
	
	/**
	 * Set show notification on status bar when receiver has message.
	 * @param showNotif
	 */
	public static void setShowNotif(int showNotif) {
		if (showNotif == 1) {
			Push.SetShowNotif(true);
		}
		else {
			Push.SetShowNotif(false);
		}
	}
	
	/**
	 * Set show popup dialog when receiver has message.
	 * Default is FALSE
	 * @param showPopup
	 */
	public static void setShowPopup(int showPopup) {
		if (showPopup == 1) {
			Push.SetShowPopup(true);
		}
		else {
			Push.SetShowPopup(false);
		}
	}
}
