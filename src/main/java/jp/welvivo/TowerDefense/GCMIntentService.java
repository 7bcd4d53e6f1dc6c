/*
 * Handles GCM push callbacks. Each incoming message becomes a status-bar notification that opens
 * MainActivity. Registration, unregistration and errors are forwarded to Unity through
 * UnitySendMessage to the GameObject named by MainActivity.gameObjectName.
 */
package jp.welvivo.TowerDefense;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.unity3d.player.UnityPlayer;

public class GCMIntentService extends GCMBaseIntentService {
	public GCMIntentService() {
		// The sender ID the base class registers with is MainActivity.sendID.
		super(MainActivity.sendID);
	}
	/**
	 * Reads the push's "message" and "appName" extras; getStringExtra returns null for an absent
	 * key, so that text is then empty.
	 */
	private static void generateNotification(Context context, Intent intent) {
		int icon = context.getApplicationInfo().icon; // ステータスバーに格納するアイコンのid:今回はアプリのアイコンを指定します。
		long when = System.currentTimeMillis(); // 通知時の時間:今回は通知時の時間を指定します。
		// NotificationManagerのインスタンス生成     
		NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = new Notification(icon, intent.getStringExtra("message"), when); // Notificationオブジェクトを生成します。(引数は順にアイコン、表示文字列、表示時間)
		String title = intent.getStringExtra("appName"); // 通知のタイトル
		
		Intent notificationIntent = new Intent(context, MainActivity.class); // pendingIntent：通知欄から通知を開いた場合に呼ばれるインテント
		
		//　すでに起動している・開いているActivityがあれば新しく起動しないようFLAGを設定
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		
		// startActivity()と同じように、pendingIntent経由でActivityを起動します。
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		notification.setLatestEventInfo(context, title , intent.getStringExtra("message"), pendingIntent);
		notification.flags |= Notification.FLAG_AUTO_CANCEL; // 通知欄上のアイコンから消せるようにします。
		// With the fixed id 0, each new push replaces the previous push notification.
		notificationManager.notify(0, notification); // 通知の実行
	}
	@Override
	public void onError(Context context, String errorId) { //エラーが起きた時に呼び出されるメソッド: Unityに通知
		// The error id is passed on unchanged as the message argument.
		UnityPlayer.UnitySendMessage(MainActivity.gameObjectName, "OnError", errorId);
	}
	@Override
	protected void onMessage(Context context, Intent intent) {
		generateNotification(context, intent);
	}
	@Override
	public void onRegistered(Context context, String registrationId) {
		// デバイストークンの取得: Unityに通知
		UnityPlayer.UnitySendMessage(MainActivity.gameObjectName, "OnRegistered", registrationId);
	}
	@Override
	protected void onUnregistered(Context context, String arg1) {
		// デバイストークンの登録解除時に呼ばれるメソッド: Unityに通知
		UnityPlayer.UnitySendMessage(MainActivity.gameObjectName, "OnUnregistered", "Unregistered");
	}
 }
