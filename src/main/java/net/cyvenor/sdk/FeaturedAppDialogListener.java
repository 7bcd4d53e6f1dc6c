/*
 * Base listener for interstitial events that shows a spinner while an ad loads and funnels the end
 * events into onDismissDialog. onStartWaiting opens a non-cancelable progress dialog, which
 * onShowDialog and onNoFeaturedApplication close. onNoFeaturedApplication,
 * onShowDialogNotPossible, onCancelDialog and onDownloadApplication all call onDismissDialog,
 * which does nothing by default.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * インタースティシャル広告とやり取りするためのイベントリスナ。<br>
 * {@link FeaturedAppDialog#show(Activity, FeaturedAppDialogListener)}の引数として渡したリスナに対して、
 * インタースティシャル広告の状態遷移イベントの通知を行います。
 * リスナを実装する際は、すべてのメソッドをオーバーライドするのではなく必要最低限のメソッドのみを実装してください。
 * 
 */
public abstract class FeaturedAppDialogListener {
	/**
	 * Spinner shared across callbacks; a subclass that overrides onShowDialog or
	 * onNoFeaturedApplication without calling super leaves it open.
	 */
	private ProgressDialog progressDialog = null;
	private Object progressLock = new Object();
	
	/**
     * {@link FeaturedAppDialog#show(Activity, FeaturedAppDialogListener)}が正常にコールされたときに呼ばれます
     * 
     * @param activity 当メソッドを実行したActivity
     */
	public void onStartWaiting(final Activity activity) {
		synchronized (progressLock) {
            // Reuses a spinner that is still showing, so repeated show calls do not stack dialogs.
            if (progressDialog == null || !progressDialog.isShowing()) {
            	progressDialog = new ProgressDialog(activity);
            	progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            	// The message text comes from SettingsLoader under the key loadingMessage.
            	progressDialog.setMessage(SettingsLoader.getString("loadingMessage"));
            	progressDialog.setCancelable(false);
            	progressDialog.show();
	        }
		}
		
    }

	/**
     * インタースティシャル広告の表示が行われなかったとき、または例外が発生したときに呼ばれます。
     * 
     * @param activity 当メソッドを実行したActivity
     */
    public void onNoFeaturedApplication(final Activity activity) {
    	// Closes the spinner before the shared dismiss hook.
    	if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    	onDismissDialog(activity);
    }
    
	/**
     * インタースティシャル広告が表示されたときに呼ばれます
     * 
     * @param activity 当メソッドを実行したActivity
     */
    public void onShowDialog(final Activity activity) {
    	// Unlike the end events, showing the ad does not call onDismissDialog.
    	if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
    }
    
	/**
     * インタースティシャル広告の表示が行えなかったときに呼ばれます<br />
     * 本イベントに対するリスナを実装する場合は必ずリターンするようにし、Activityを終了したり画面遷移の処理を行わないように注意して下さい。
     * 
     * @param activity 当メソッドを実行したActivity
     */
    public void onShowDialogNotPossible(final Activity activity) {
    	// Leaves the spinner as it is and only calls the dismiss hook.
    	onDismissDialog(activity);
    }
    
	/**
     * ユーザにより広告がキャンセルされた場合に呼ばれます<br />
     * 本イベントに対するリスナを実装する場合は必ずリターンするようにし、Activityを終了したり画面遷移の処理を行わないように注意して下さい。<br />
     * ユーザによりキャンセルは次のボタン等の押下や画面などの操作をさします。<br />
     * {@link #onDismissDialog(Activity)}を直接オーバーライドすることも可能です。
     * 
     * @param activity 当メソッドを実行したActivity
     */
    public void onCancelDialog(final Activity activity) {
    	onDismissDialog(activity);
    }
    
	/**
     * ユーザがアプリケーションのダウンロードを行った場合に呼ばれます<br />
     * {@link #onDismissDialog(Activity)}を直接オーバーライドすることも可能です。
     * 
     * @param activity 当メソッドを実行したActivity
     */
    public void onDownloadApplication(final Activity activity) {
    	onDismissDialog(activity);
    }
    
    /**
     * インタースティシャル広告が消える際に呼ばれます<br />
     * 各種独自のイベント処理を行う場合は、このメソッドをオーバーライドして下さい。<br />
     * ただし、Activityの終了や、画面遷移などの処理を行わないようにして下さい。<br />
     * 
     * @param activity 当メソッドを実行したActivity
     */
    public void onDismissDialog(final Activity activity) {}
}
