/*
 * Exposes a JavaScript bridge so a page in a WebView can drive the SDK. The static start()
 * initializes Factory, enables JavaScript and, on API 17 and above, registers a new instance under
 * the name "CyvenorJs". The page then calls the annotated methods to report results, read stored
 * errors or queued data, open share intents, the browser, store pages, offer walls and the status
 * screen. Stored errors flow from preferences through loadErrors, are formatted by
 * getErrorTextLineList, joined by getErrorsText and toasted by showErrors. jumpMarket does its
 * network work on a worker thread and posts the activity start back to the main looper.
 */
package net.cyvenor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ProgressDialogHelper;
import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;
import org.json.JSONException;

/**
 * Suppresses the lint warning about world-writeable files for the whole class.
 */
@SuppressLint("WorldWriteableFiles")
public class JSController {

	/**
	 * Cap used by loadErrors; the check runs before the increment and uses ">", so up to 31
	 * nonblank lines are kept.
	 */
	private static final int MAX_ERROR_LINES = 30;

	/** アクティビティ */
	private Activity activity;
	/**
	 * Held so movePage can post a new URL load to the same view.
	 */
	private WebView webView = null;

	/**
	 * コンストラクタ
	 * @param activity
	 * @param webView
	 */
	public JSController(Activity activity, WebView webView) {
		this.activity = activity;
		this.webView = webView;

	}

	/**
	 * 部分初期化を行います。
	 * @param activity
	 * @param webview
	 * @param appid
	 * @param pubid
	 * @param medid
	 * @param region
	 * @throws InvalidSettingException
	 * @exception InvalidSettingException 引数エラーの場合
	 * @throws ServerConnectionException 通信エラーが発生した場合
	 * @throws DeviceInfoException 端末情報の取得に失敗した場合
	 */
	@JavascriptInterface
	public static final void start(Activity activity, WebView webView, String appid, String pubid, String medid, int region) throws InvalidSettingException, ServerConnectionException, DeviceInfoException {
		
		// The bridge wraps the same activity and view, so its methods can start intents and reload
		// pages.
		JSController jsController = new JSController(activity,webView);
		
		// If initialization throws, start exits before JavaScript is enabled or the bridge is
		// registered.
		Factory.initialize(activity, null, appid, pubid, medid, region);

		// Without JavaScript enabled, the page could never reach the registered bridge.
		webView.getSettings().setJavaScriptEnabled(true);
		// Below API 17 the bridge would also hand the page every public method, getClass() included.
		if (android.os.Build.VERSION.SDK_INT >= 17) webView.addJavascriptInterface(jsController, "CyvenorJs");
		
	}// start()

	/**
	 * メディア内の獲得アフィリエイト確定通知を行います
	 * @return
	 */
	@JavascriptInterface
	public int confirmOfferResultAll() {

		// Locking on this serializes report sending with resetAllHistoryStatus and loadErrors on
		// the same instance.
		synchronized (this) {

			try {
				// The page gets 0 on success and -1 on any exception, instead of a thrown error.
				Factory.runInstallReport();
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				return -1;
			}

		}

	}

	/**
	 * Google+にシェアします
	 * @param packagename
	 * @param trackurl
	 * @param title
	 * @param description
	 */
	@JavascriptInterface
	public void doTapGooglePlus(final String packagename, final String trackurl, final String title, final String description) {
		
		Logger.log("Google+");

		// The share is dropped silently when the environment check fails.
		if (!Factory.checkEnvironment(activity)) return;

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + description);
		intent.setType("text/plain");

		final PackageManager pm = activity.getPackageManager();
		// Lists the activities that accept plain-text ACTION_SEND; the loop looks for one package
		// and pins the intent to its component, so no chooser appears.
		final List<ResolveInfo> matches = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		boolean isInstalled = false;
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.equals("com.google.android.apps.plus")) {
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				isInstalled = true;
				break;
			}
		}
		if (isInstalled) {
			activity.startActivity(intent);
		}
		else {
			Logger.log("Google+ app not installed so publish via web (can only publish url)");

			// Fallback: only the description is sent, appended as the url parameter of the web
			// share page.
			Uri uri = null;
			uri = Uri.parse("https://plus.google.com/share?url="+description);

			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(i);


		}
	}

	/**
	 * Twitterアプリにツィートします
	 * @param packagename
	 * @param trackurl
	 * @param title
	 * @param description
	 */
	@JavascriptInterface
	public void doTapTwitter(final String packagename, final String trackurl, final String title, final String description) {

		Logger.log("Twitter comment=["+title+"] and linkUrl=["+description+"]");

		if (!Factory.checkEnvironment(activity)) return;

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + description);
		intent.setType("text/plain");

		final PackageManager pm = activity.getPackageManager();
		final List<ResolveInfo> matches = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		// Same lookup as the other share method, matched against a different package name.
		boolean isInstalled = false;
		for (ResolveInfo info : matches) {
			if (info.activityInfo.packageName.equals("com.twitter.android")) {
				intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
				isInstalled = true;
				break;
			}
		}
		if (isInstalled) {
			activity.startActivity(intent);
		}
		else {
			Logger.log("Twitter app not installed so publish via web");
			Uri uri = null;
			// The title is URL-encoded with the one-argument encode; the description is appended
			// as given.
			uri = Uri.parse("https://twitter.com/share?text="+URLEncoder.encode(title)+"&url="+description);

			Intent i = new Intent(Intent.ACTION_VIEW, uri);
			activity.startActivity(i);

		}

	}

	/**
	 * アクティビティを終了します
	 */
	@JavascriptInterface
	public final void finish() {
		// The null check makes finish a no-op when no activity is held.
		if (activity != null) {
			activity.finish();
		}
	}

	/**
	 * エラーの配列を取得します
	 * @return
	 */
	@JavascriptInterface
	public List<String> getErrorTextLineList() {

		List<String> array = loadErrors();

		List<String> result = new ArrayList<String>();

		for(String line : array) {

			StringBuffer buffer = new StringBuffer();

			// Each stored line is tab-separated as label, id, code, detail; missing fields become
			// empty, and a missing code becomes 201, so "Label\t12" gives "Label:12: installed by
			// another media!".
			String[] pieces = line.split("\t");
			String campaignlabel = (pieces.length >= 1) ? pieces[0] : "";
			String campaignid = (pieces.length >= 2) ? pieces[1] : "";
			String errorcode = (pieces.length >= 3) ? pieces[2] : "201";
			String errordetail = (pieces.length >= 4) ? pieces[3] : "";


			try {

				// A non-numeric code throws here, and the catch below skips that line entirely.
				int ecode = Integer.parseInt(errorcode);

				buffer.append(campaignlabel).append(":").append(campaignid).append(":");

				// Codes 201 and 202 map to fixed messages; any other code prints the code and
				// detail, so "A\t5\t500\tdown" gives "A:5: error 500:down".
				if (201 == ecode) {
					buffer.append(" installed by another media!");
				}
				else if (202 == ecode) {
					buffer.append(" already installed!");
				}
				else {
					buffer.append(" error ").append(errorcode).append(":").append(errordetail);
				}

				result.add(buffer.toString());
			}
			catch(NumberFormatException ne) {
				// 数値でないエラーコードの行は無視する
			}
		}


		return result;
	}

	/**
	 * エラー発生データをJSON型で取得します
	 * @return
	 */
	@JavascriptInterface
	public String getErrorUsingJSON() {
		return JsonReports.getErrorJson();
	}

	/**
	 * 直近のエラーを取得します
	 * @return エラーの内容を文字列に連結して返します
	 */
	@JavascriptInterface
	public String getErrorsText() {

		// Every line gets a trailing newline, so an empty list yields "" and a non-empty one ends
		// with "\n".
		List<String> array = getErrorTextLineList();

		StringBuffer buffer = new StringBuffer();
		for (String line : array) {
			buffer.append(line).append("\n");
		}

		return buffer.toString();
	}

	/**
	 * 送信待ちになっているユーザ情報やキャンペーン回遊を返します
	 * @return
	 */
	@JavascriptInterface
	public String getQueueUsingJSON() {
		
		String json = null;
		try {
			json = JsonReports.getQueueJson();
		} catch (JSONException e) {
			e.printStackTrace();
			// On failure the page still receives a JSON-shaped string with an error field instead
			// of null.
			json = "{\"error\":\"" + e.getMessage() + "\"}";
		}
		return json;
	}
	



	@SuppressLint("WorldReadableFiles")
	private List<String> loadErrors() {

		synchronized (this) {

			List<String> list = new ArrayList<String>();

			// Errors are stored as one newline-joined preference string; the empty default splits
			// into a single blank element, which the trim check drops.
			String data = Const.getPreferences().getString("cyvenor_result_errors", "");
			String[] array = data.split("\n");
			int count = 0;
			for (String line : array) {
				if (count > MAX_ERROR_LINES) break;
				if (line.trim().length() > 0) { count++; list.add(line); } 
			}
			return list;
		}

	}




	/**
	 * アプリがインストールされているかどうかを確認します。
	 *  
	 * @param pkgname
	 * @param fieldSetting
	 * @return
	 */
	@JavascriptInterface
	public boolean isInstalled(final String pkgname, final boolean fieldSetting) {

		// Only the package name is passed to Factory.
		return Factory.isPackageInstalled(pkgname);
	}// isInstalled()


	/**
	 * マーケットのアプリ詳細へ移動します。
	 */
	@JavascriptInterface
	public void jumpMarket(final String appid, final String region, final String jumptype) {
		// An empty caid is passed through to the four-argument overload.
		jumpMarket(appid, region, jumptype, "");
	}

	/**
	 * マーケットのアプリ詳細へ移動します。
	 * @param appid
	 * @param region
	 * @param jumptype
	 * @param caid
	 */
	@JavascriptInterface
	public void jumpMarket(final String appid, final String region, final String jumptype, final String caid) {

		if (!Factory.checkEnvironment(activity)) return;

		// The dialog is shown on the calling thread; every path in the worker below dismisses it.
		ProgressDialogHelper.show(activity, SettingsLoader.getString("loadingMessage"));

		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				// Locking on the activity makes concurrent jumpMarket calls run their tracking one
				// at a time.
				synchronized (activity) {

					boolean result = false;
					OfferBuilder builder = null;
					try {
						Logger.log("sendTapTracking");

						builder = Factory.getCampaign(region, appid);
						// Any exception during campaign lookup or tap sending counts as failure,
						// which only dismisses the dialog and navigates nowhere.
						result = Factory.sendDownloadTap(builder, jumptype, caid);
					}
					catch(Exception e) {
						Logger.log(e.toString());
						result = false;
					}

					if (!result) {
						ProgressDialogHelper.dismiss();
					}
					else {

						//マーケットURLを取得
						String url = builder.buildUrl(jumptype, caid);

						ProgressDialogHelper.dismiss();


						if(url != null) {
							Logger.log(url);

							final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							// NEW_TASK lets the view intent start outside the caller's task.
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

							// startActivity is posted to the main looper because this code runs on
							// the worker thread; trackEvent(4) runs only if startActivity did not
							// throw.
							final Handler handler = new Handler(activity.getMainLooper());
							handler.post(new Runnable() {

								@Override
								public void run() {

									try{
										activity.startActivity(intent);
										trackEvent(4);
									}
									catch(Exception e){
										Logger.log(e.toString());
									}
								}
							});
						}
					}//else
				}
			}//run
		});//Thread()
		thread.start();
	}// jumpMarket()


	/**
	 * イベントを通知します.
	 * @param eventTrackId イベントID
	 *
	 */
	private void trackEvent(int eventTrackId) {

		// Event ids in this class are 3 from showBrowser and 4 after a successful store jump.
		FeaturedAppDialog.dispatchMode(eventTrackId);

	}


	/**
	 * 指定したページを WebView に読み込みます
	 * @param pageid
	 */
	@JavascriptInterface
	public void movePage(String pageid) {

		UrlBuilder builder = new UrlBuilder();
		// The page URL is built with an empty parameter list.
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		try {
			final String url = builder.build(pageid, nameValuePairs, true, true);			
			// JavascriptInterface calls arrive off the UI thread, so loadUrl is posted to the
			// view's own thread.
			webView.post(new Runnable() {
				public void run() {
					webView.loadUrl(url);
				}
			});
		}
		catch(DeviceInfoException ex) {

			// Both catch branches show the same centered long toast with the exception message.
			Toast t = Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();			
		}
		catch(Exception ex) {

			Toast t = Toast.makeText(activity, ex.getMessage(), Toast.LENGTH_LONG);
			t.setGravity(Gravity.CENTER, 0, 0);
			t.show();
		}


	}

	/**
	 * フィーチャーアプリを準備します
	 * @param region
	 * @param caid
	 */
	@JavascriptInterface
	public void prepareFeaturedApp(final String region, final String caid) {
		try {
			// If the SDK is not initialized, the exception is only printed, and the page sees no
			// error.
			FeaturedAppDialog.prepare(region, caid);
		} catch (UninitializedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 履歴ステータスをすべてリセットします
	 */
	@JavascriptInterface
	public void resetAllHistoryStatus() {
		synchronized (this) {
			try {
				Factory.resetHistoryStatus();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * カカオトークにシェアを行います
	 * @param title
	 * @param text
	 */
	@JavascriptInterface
	public void sendViaKakaoTalk(String title, String text) {
		Intent mmsIntent = new Intent(Intent.ACTION_SEND);
		mmsIntent.setType("text/plain");
		if (title != null)  mmsIntent.putExtra(Intent.EXTRA_SUBJECT, title);
		if (text != null) mmsIntent.putExtra(Intent.EXTRA_TEXT, text);
		// setPackage limits delivery to one app; if no activity there accepts it, startActivity
		// throws ActivityNotFoundException to the caller.
		mmsIntent.setPackage("com.kakao.talk");
		activity.startActivity(mmsIntent);
	}

	/**
	 * シェアインテントを起動します
	 * @param subject
	 * @param text
	 */
	@JavascriptInterface
	public void share(String subject, String text) {
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, text);
		// A chooser is always shown, even when only one app can handle the intent.
		activity.startActivity(Intent.createChooser(sendIntent, "Share app detail"));
	}

	/**
	 * ブラウザを開きます
	 * @param url
	 */
	@JavascriptInterface
	public void showBrowser(String url) {

		// Event 3 is dispatched before the launch, so it is sent even if opening the URL fails.
		trackEvent(3);
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		activity.startActivity(i);

	}

	/**
	 * 指定したキャンペーン詳細画面へ移動します
	 * @param caid
	 * @param region
	 */
	@JavascriptInterface
	public void showCampaign(String caid, String region) {
		showCampaign(caid, region, "");
	}

	/**
	 * 指定したキャンペーン詳細画面へ移動します
	 * @param caid
	 * @param region
	 * @param fieldSettings
	 */
	@JavascriptInterface
	public void showCampaign(String caid, String region, String fieldSettings) {

		// Inside WallActivity the detail view loads in place; otherwise a new activity from
		// Factory.getIntent receives the campaign id under the extra "aid".
		if(activity != null && activity instanceof WallActivity){

			WallActivity wactivity = (WallActivity)activity;

			wactivity.loadDetailView(caid, region, fieldSettings);
		}
		else{

			try {
				Intent intent = Factory.getIntent(activity, region, fieldSettings);
				intent.putExtra("aid", caid);
				activity.startActivity(intent);
			}
			catch(Exception ex) {
				Logger.log(ex.toString());
			}
		}
	}

	/**
	 * エラーを画面に表示します
	 */
	@JavascriptInterface
	public void showErrors() {

		// The toast can hold up to 31 joined error lines.
		String errors = getErrorsText();
		Toast toast = Toast.makeText(activity, errors, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Show featured app
	 */
	@JavascriptInterface
	public void showFeaturedApp(boolean notify) {

		FeaturedAppDialogListener listener = null;

		if(notify) {
			// When notify is true, an empty anonymous listener is passed; otherwise null is
			// passed.
			listener = new FeaturedAppDialogListener() {};
		}

		try {
			FeaturedAppDialog.show(activity, listener);
		} catch (UninitializedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 指定した種別のオファーウォールをアクティビティで起動します
	 * @param region
	 */
	@JavascriptInterface
	public void showOfferWall(String region) {

		// An empty field setting is forwarded to the two-argument overload.
		showOfferWall(region, "");

	}

	/**
	 * 指定した種別のオファーウォールをアクティビティで起動します
	 * @param region
	 * @param fieldSetting
	 */
	@JavascriptInterface
	public void showOfferWall(String region, String fieldSetting) {

		try {
			Intent intent = Factory.getIntent(activity, region, fieldSetting);
			activity.startActivity(intent);
		}
		catch(Exception ex) {
			Logger.log(ex.toString());
		}

	}

	/**
	 * 端末のステータスウォールを開きます
	 */
	@JavascriptInterface
	public void showStatus() {


		try{
			// The explicit intent targets StatusActivity; any launch failure is only logged.
			Intent intent = new Intent(activity, StatusActivity.class);
			activity.startActivity(intent);
		}
		catch(Exception e){
			Logger.log(e.toString());
		}
	}



}
