/*
 * A lazily created singleton that initializes the Adcrop SDK with the current Unity activity. On
 * request it opens the SDK's list activity, or shows an error dialog when the controller reports
 * no instance. The dialog is built on the UI thread, separately from the SDK initialization.
 */
package jp.welvivo.adcrop;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.activity.AdcViewListActivity;

/**
 * Adcropを管理するクラス
 */
public class AdcropManager {

	// インスタンス
	private static AdcropManager _instance;
	
	/**
	 * Set by a runnable posted to the UI thread, so it stays null until that runnable has run.
	 */
	private AlertDialog alert;
	
	/**
	 * コンストラクタ
	 */
	private AdcropManager() {
		
		// An exception from initialization is printed and swallowed, and the instance is still
		// created, so openAdcrop then relies on isInstance.
		try {
	        
	        UnityPlayer.currentActivity.runOnUiThread(new Runnable() { 
	            @Override
	            public void run() { 
	            	initAlertDialog();
	            } 
	        });
			
	        AdcController.initialize(UnityPlayer.currentActivity);

		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * インスタンスの取得
	 * @return AdcropManager インスタンス
	 */
	public static AdcropManager getInstance() {
		// The first call builds the instance, and later calls reuse it.
		if (_instance == null) {
			_instance = new AdcropManager();
		}
		return _instance;
	}
	
	private void initAlertDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(UnityPlayer.currentActivity);
		alertDialog.setTitle("エラーが発生しました。");
		alertDialog.setMessage("お使いの端末ではご利用できません。");
		// The empty listener means OK only dismisses the dialog.
		alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) { }
		});
		alert = alertDialog.create();
	}
	
	/**
	 * Adcropの一覧を開く
	 */
	public void openAdcrop() {
		// The list activity starts only if the controller reports an instance; otherwise the error
		// dialog is shown on the UI thread once it has been built.
		if (AdcController.isInstance()) {
			Intent intent = new Intent();
			intent.setClass(UnityPlayer.currentActivity, AdcViewListActivity.class);
			UnityPlayer.currentActivity.startActivity(intent);
		} else {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() { 
	            @Override
	            public void run() { 
	            	if (alert != null) {
	            		alert.show();
	            	}
	            } 
	        });
		}
	}
	
}
