/*
 * Reports an app install as a conversion to a remote ad server in one of two ways: by opening a
 * redirect URL in a viewer, or by sending an HTTP GET that carries the install referrer. For the
 * first path, callers set the redirect URL with setRedirectScheme or setRedirectUrl and then call
 * doConv. For the second path, doConvNetwork waits for AdvSmaadInstallReceiver to store the
 * referrer. Both paths first ask the server whether this device's hashed ID has already converted.
 * With autoCheck on, a flag kept in the shared preferences file makes later calls skip all of this
 * work. Static helpers pass LTV events to AdvSmaadLTV.
 */
package jp.ralravex.smaad;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class AdvSmaad {

	/**
	 * VERSIONはAndroidアプリのSDKバージョンを示します。
	 */
	public String url;
	/**
	 * Sent as the v parameter of the referrer report in execConvNetwork.
	 */
	public final static String VERSION = "2.1.2";

	private Context context;
	private boolean autoCheck;
	/**
	 * Set once in the constructor from the constructing thread. doConv and doConvNetwork use this
	 * value, not the thread of the later call, to choose between an AsyncTask and a direct run.
	 */
	public boolean isMainThread;
	/**
	 * Stays null until a setRedirect method or doConvNetworkOrg sets it. While it is null,
	 * didConversionImei sends the context's package name instead.
	 */
	private String packageId;

	static final boolean IS_LOGGABLE = false;
	static final String TAG = "AdvSmaad";

	// SmaadServer
	private final static String SMAAD_SERVER = "ad.smaad.jp";
	/**
	 * Receives the referrer-based conversion report built in execConvNetwork.
	 */
	private final static String DOWNLOAD_REPORT_API = "http://" + SMAAD_SERVER + "/ping/referrer";
	/**
	 * Answers whether a hashed device ID has already converted for a package. didConversionImei
	 * reads only the first line of the reply.
	 */
	private final static String CHECK_CV_IMEI_API = "http://" + SMAAD_SERVER + "/ping/didconversion";

	// SharedPreferenceを保存する用
	private final static String PREF_CV_KEY = "connected";
	/**
	 * The private preferences file shared with AdvSmaadInstallReceiver, which writes the referrer
	 * under PREF_REFERRER_KEY. The conversion flag also lives here.
	 */
	static final String PREF_NAME = "smaadCnt";
	static final String PREF_REFERRER_KEY = "smaad-referrer";

	/**
	 * When this is false, didConversionImei returns false without making a request, and no mi
	 * parameter is added to any URL.
	 */
	public boolean checkMobileIdentity; // CVチェック用のIMEIを送信するか

	/**
	 * SmaadのDownloadトラッキングを行うサービスを初期化する。
	 * 
	 * @param context
	 *            Application Context
	 */
	public AdvSmaad(Context context) {
		this.context = context;
		this.autoCheck = false;
		this.url = null;
		this.packageId = null;
		this.checkMobileIdentity = true; // デフォルトでSHA１の連絡

		// Compares the current thread with the main looper's thread. The result fixes sync or
		// async behaviour for this object's whole lifetime.
		this.isMainThread = Thread.currentThread().equals(this.context.getMainLooper().getThread());

		// Makes sure the LTV UUID exists and sets its cookie before any URL that carries uu is
		// built.
		AdvSmaadLTV.initializeLTV(this.context);
	}

	/**
	 * SmaadのDownloadトラッキングを行うサービスを初期化する。
	 * 
	 * @see doConv()
	 * 
	 * @param context
	 *            Application Context
	 * @param autoCheck
	 *            自動CVチェック設定
	 */
	public AdvSmaad(Context context, boolean autoCheck) {
		this.context = context;
		this.autoCheck = autoCheck;
		this.url = null;
		this.packageId = null;
		this.checkMobileIdentity = true; // デフォルトでSHA１の連絡

		this.isMainThread = Thread.currentThread().equals(this.context.getMainLooper().getThread());

		AdvSmaadLTV.initializeLTV(this.context);
	}

	/**
	 * The parameter is a boxed Boolean, so passing null throws NullPointerException when it is
	 * unboxed.
	 */
	public void setCheck(Boolean autoCheck) {
		this.autoCheck = autoCheck;
	}

	// AsyncTask
	private class DoConvTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... parameter) {
			// Runs the blocking server check and the redirect off the UI thread.
			doConvExec();
			return null;
		}
	}

	// AsyncTask
	private class DelayDoConvNetworkTask extends AsyncTask<Integer, Void, Void> {
		@Override
		protected Void doInBackground(Integer... parameter) {
			// doConvNetwork calls execute() with no arguments, so parameter is empty and the
			// default timeout of 10 applies.
			DelayDoConvNetworkExec(parameter);
			return null;
		}

	}

	/**
	 * SmaadのDownload成果報告を行うサービスを実行する。（非同期実行）
	 * 
	 * API(referrerパラメータ)を連絡することでCV報告したことにする。
	 * リファラの取得待ちのためUIをブロックしないように非同期で行う事を推奨する。
	 */
	public void doConvNetwork() {
		if (AndroidUtils.isNetworkConnected(this.context)) {
			// With autoCheck off, the stored flag is ignored and every call tries a report.
			if (autoCheck == false || isAlreadyConversion() == false) {
				if (isMainThread) {
					Log.i(TAG, "[doConvNetwork] current thread: MAIN");

					new DelayDoConvNetworkTask().execute();
				} else {
					Log.i(TAG, "[doConvNetwork] current thread: SUB");

					DelayDoConvNetworkExec();
				}
			}
		}
	}

	/**
	 * Polls preferences once per second for the referrer, trying timeout times, clamped to the
	 * range 1 to 30 with a default of 10. For example, 45 becomes 30 and 0 becomes 1, so the
	 * method can block for up to about 30 seconds.
	 */
	private void DelayDoConvNetworkExec(Integer... parameters) {
		//
		// リファラーの取得ができる為に待機
		//
		int timeout = 10;
		if (parameters != null && parameters.length > 0)
			timeout = parameters[0];

		if (timeout > 30)
			timeout = 30;

		if (timeout < 1)
			timeout = 1;

		String referrer = null;
		for (int i = 0; i < timeout; i++) {
			referrer = getSmaadReferrer();

			if (referrer != null)
				break;

			// An interrupt is ignored and polling continues.
			try {
				Thread.sleep(1 * 1000L);
			} catch (InterruptedException e) {
				/* 無視 */
			}
		}

		// If no referrer arrived and autoCheck is on, the flag is saved anyway, so later calls
		// skip the wait. With autoCheck off nothing is recorded and the next call waits again.
		if (referrer != null)
			doConvNetworkOrg();
		else if (autoCheck)
			saveAlreadyConversion();
	}

	/**
	 * SmaadのDownloadCV報告を行うサービスを実行する。
	 */
	public void doConv() {
		// With no redirect URL there is nothing to open. One of the setRedirect methods must run
		// first.
		if (this.url == null || this.url.equals("")) {
			return;
		}

		if (AndroidUtils.isNetworkConnected(this.context)) {
			if (autoCheck == false || isAlreadyConversion() == false) {
				if (isMainThread) {
					Log.i(TAG, "[doConv] current thread: MAIN");

					new DoConvTask().execute();
				} else {
					Log.i(TAG, "[doConv] current thread: SUB");

					doConvExec();
				}
			}
		}
	}

	/**
	 * Opens the redirect only when the server says this device has not converted. If the check
	 * fails with an IOException, nothing changes, so a later call tries again.
	 */
	private void doConvExec() {
		// IMEIをcheckしCV済みかを確認する
		boolean ret = false;

		try {
			ret = didConversionImei();
		} catch (IOException e) {
			// 確認できない場合は何もしない
			return;
		}

		if (ret == true) {
			// CV済みなので何もしない
		} else {
			doConvOrg();
		}
	}

	/**
	 * Adds uu and, optionally, mi to the redirect URL, joined with & when the URL already has a
	 * query and with ? otherwise. For example, a URL ending in cuh=host becomes
	 * cuh=host&uu=<uuid>&mi=<hash>.
	 */
	private void doConvOrg() {
		StringBuffer buf = new StringBuffer();
		buf.append(this.url);

		// ?が存在しているか
		if (this.url.indexOf("?") != -1) {
			buf.append("&");
		} else {
			buf.append("?");
		}

		buf.append("uu=");
		buf.append(AdvSmaadLTV.initializeLTV(context));

		if (checkMobileIdentity) {
			buf.append("&mi=");
			buf.append(getSha1IMEI());
		}

		String redirectUrl = buf.toString();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirectUrl));
		// Starting an activity from a context that is not an Activity requires
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		this.context.startActivity(intent);

		// The flag is written right after startActivity returns, without waiting on whether the
		// URL ever loads.
		if (autoCheck)
			saveAlreadyConversion();
	}

	/**
	 * Checks the referrer, network and flag again, because up to timeout seconds may have passed
	 * since doConvNetwork checked them.
	 */
	private void doConvNetworkOrg() {
		String smaadReferrer = getSmaadReferrer();
		if (smaadReferrer != null) {
			if (AndroidUtils.isNetworkConnected(this.context)) {
				if (autoCheck == false || isAlreadyConversion() == false) {
					try {
						// Set before didConversionImei runs so that its pk parameter names this
						// package.
						this.packageId = context.getPackageName();

						boolean ret = didConversionImei();
						if (!ret) {
							// The flag is saved only after a 200 reply. A non-200 reply throws
							// IOException, which is logged below and leaves the flag unset.
							execConvNetwork(smaadReferrer);

							if (this.autoCheck)
								saveAlreadyConversion();
						}

					} catch (IOException e) {
						if (Log.isLoggable(TAG, Log.ERROR))
							Log.e(TAG, String.valueOf(e.getMessage()));
					}
				}
			}
		}
	}

	/**
	 * Returns null when no referrer is stored (the default is empty) or when the stored value does
	 * not start with smaad__, so referrers from other sources are ignored.
	 */
	private String getSmaadReferrer() {
		Context context = this.context;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		String referrer = pref.getString(PREF_REFERRER_KEY, "");

		if (!referrer.startsWith("smaad__")) {
			return null;
		}

		return referrer;
	}

	private boolean isAlreadyConversion() {
		Context context = this.context;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		return pref.getBoolean(PREF_CV_KEY, false);
	}

	private void saveAlreadyConversion() {
		Context context = this.context;
		SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean(PREF_CV_KEY, true);
		// commit writes synchronously, so the flag is stored before the method returns.
		editor.commit();
	}

	/**
	 * Sends affid, v, uu and an optional mi as a GET, and turns any status other than 200 into an
	 * IOException.
	 */
	private void execConvNetwork(String referrer) throws IOException {
		StringBuffer buf = new StringBuffer(DOWNLOAD_REPORT_API);
		buf.append("?affid=");

		if (referrer != null) {
			buf.append(referrer);
		}

		buf.append("&v=");
		buf.append(VERSION);

		buf.append("&uu=");
		buf.append(AdvSmaadLTV.initializeLTV(context));

		if (checkMobileIdentity) {
			buf.append("&mi=");
			buf.append(getSha1IMEI());
		}

		String cvUrl = buf.toString();
		URL url = new URL(cvUrl);
		HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
		urlConnection.setRequestMethod("GET");

		int responseCode = urlConnection.getResponseCode();

		if (Log.isLoggable(TAG, Log.INFO))
			Log.i(TAG, "responseCode: " + responseCode);

		if (responseCode != HttpURLConnection.HTTP_OK) {
			throw new IOException("responseCode is not 200");
		}
	}

	/**
	 * Returns true only when the first line of the reply, trimmed, is exactly 1. An empty body or
	 * any other text gives false, and a non-200 status throws.
	 */
	private boolean didConversionImei() throws IOException {
		if (checkMobileIdentity) {
			String pkid = this.packageId;
			if (pkid == null)
				pkid = context.getPackageName();

			StringBuffer buf = new StringBuffer(CHECK_CV_IMEI_API);
			buf.append("?mi=");
			buf.append(getSha1IMEI());
			buf.append("&pk=");
			buf.append(pkid);

			String cvUrl = buf.toString();
			URL url = new URL(cvUrl);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");

			int responseCode = urlConnection.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("responseCode: " + responseCode);
			}

			InputStreamReader responseReader = new InputStreamReader(urlConnection.getInputStream());
			BufferedReader bufferedReader = new BufferedReader(responseReader);
			String line = bufferedReader.readLine();
			if (line != null) {
				return line.trim().equals("1");
			}
		}
		return false;
	}

	/**
	 * Falls back from the IMEI to the MAC address. When both are null or empty, it sends 0 instead
	 * of a hash, so every such device reports the same mi value.
	 */
	private String getSha1IMEI() {
		String imei = AndroidUtils.getIMEI(this.context);
		if (imei == null || imei.equals("")) {
			imei = AndroidUtils.getMacAddress(this.context);
		}
		if (imei == null || imei.equals("")) {
			return "0"; // 端末IDが取れない場合は「0」
		}

		return AndroidUtils.sha1(imei); // IMEIが存在する場合このようにSHA1でエンコードし送信
	}

	/*
	 * RedirectSchemeを設定する メモ：URLエンコードは必須ではない
	 */
	public void setRedirectScheme(String advId, String urlScheme, String urlHost) {
		Context context = this.context;
		// Uses the context's own package name as pkid.
		setRedirectScheme(advId, context.getPackageName(), urlScheme, urlHost);
	}

	/*
	 * RedirectSchemeを設定する メモ：advIdは管理画面からスキームを登録した広告のID、pkgIdはアプリのパッケージIDを指定する
	 */
	public void setRedirectScheme(String advId, String pkgId, String urlScheme, String urlHost) {
		// Inserts every argument as given; unlike setRedirectUrl, urlHost is not encoded here.
		String conversionUrl = "http://";
		conversionUrl += AdvSmaad.SMAAD_SERVER;
		conversionUrl += "/pingFromAppliRdr.php?";
		conversionUrl += "appid=";
		conversionUrl += advId;
		conversionUrl += "&s=1";
		conversionUrl += "&pkid=";
		conversionUrl += pkgId;
		conversionUrl += "&cus=";
		conversionUrl += urlScheme;
		conversionUrl += "&cuh=";
		conversionUrl += urlHost;

		// Remembered so that didConversionImei queries with the same package ID the redirect URL
		// carries.
		this.packageId = pkgId;
		this.url = conversionUrl;
	}

	public void setRedirectUrl(String advId, String urlString) {
		// The three-argument overload sets packageId to the same value again.
		packageId = context.getPackageName();
		setRedirectUrl(advId, context.getPackageName(), urlString);
	}

	public void setRedirectUrl(String advId, String pkgId, String urlString) {
		String urlScheme = "http";
		String urlHost = urlString;

		this.packageId = pkgId;

		String[] uris = urlString.split("://");
		if (uris.length == 2) {
			urlScheme = uris[0];
			urlHost = uris[1];
		}

		try {
			// If the charset were unsupported, the host would stay unencoded.
			urlHost = URLEncoder.encode(urlHost, "utf8");
		} catch (UnsupportedEncodingException e) {

		}

		String conversionUrl = "http://";
		conversionUrl += AdvSmaad.SMAAD_SERVER;
		conversionUrl += "/pingFromAppliRdr.php?";
		conversionUrl += "appid=";
		conversionUrl += advId;
		conversionUrl += "&s=1";
		conversionUrl += "&pkid=";
		conversionUrl += pkgId;
		conversionUrl += "&cus=";
		conversionUrl += urlScheme;
		conversionUrl += "&cuh=";
		conversionUrl += urlHost;

		this.url = conversionUrl;
	}

	/**
	 * Each of these static entry points builds a throwaway AdvSmaadLTV, so its isMainThread
	 * reflects the caller's thread.
	 */
	public static void reportLTV1(Context context) {
		reportLtv(context, "ltv1");
	}

	public static void reportLTV2(Context context) {
		reportLtv(context, "ltv2");
	}

	public static void reportWithdrawal(Context context) {
		reportLtv(context, "withdrawal");
	}

	private static void reportLtv(Context context, String report) {
		// Nothing is sent without a context or a network connection. AdvSmaadLTV then applies its
		// own gating.
		if (context != null && report != null && AndroidUtils.isNetworkConnected(context)) {
			AdvSmaadLTV smaadLTV = new AdvSmaadLTV(context);
			smaadLTV.reportLTV(report);
		}
	}

}
