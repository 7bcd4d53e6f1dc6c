/*
 * Keeps a per-install UUID and a start time in the default preferences, mirrors the UUID into a
 * WebView cookie, and sends LTV event reports. reportLTV returns early until initializeLTV has
 * stored a UUID; AdvSmaad's constructors call initializeLTV. Each report is sent only for a user
 * not flagged as excluded, whose start date is within six months, and whose last send is older
 * than a minimum gap. After every attempt, recordReportResult stores the send time and count, and
 * a reply of 2 flags the user so that no later report is sent.
 */
package jp.ralravex.smaad;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.UUID;

class AdvSmaadLTV {
	private final static String SMAAD_SERVER_LTV = "ad.smaad.jp";

	private final static String SMAAD_UUID_KEY = "smaad-uuid";
	private final static String SMAAD_START_DATE_KEY = "smaad-start-date";
	private final static String SMAAD_ISNT_LTV_USER_KEY = "smaad-isnt-user";
	/**
	 * Added to the current time as months, so a start date older than six months counts as
	 * expired.
	 */
	private final static int MONTH_AGO = -6;
	private final static String SMAAD_LTV_LAST_SEND = "smaad-ltv-last-send";
	private final static String SMAAD_LTV_SEND_COUNT = "smaad-ltv-send-count";

	private Context context;
	public boolean isMainThread;

	/*
	 * Constructor
	 */
	public AdvSmaadLTV(Context context) {
		this.context = context;

		this.isMainThread = Thread.currentThread().equals(this.context.getMainLooper().getThread());
	}

	/*
	 * LTVの生存確認
	 */
	private static boolean isLtvUser(Context context) {
		// A missing start date (0) or the exclusion flag means the user is not an LTV user.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		
		if (pref.getBoolean(SMAAD_ISNT_LTV_USER_KEY, false)) {
			return false;
		}

		long startDate = pref.getLong(SMAAD_START_DATE_KEY, 0L);
		if (startDate == 0L) {
			return false;
		}

		Calendar calender = Calendar.getInstance();
		calender.add(Calendar.MONTH, MONTH_AGO);

		if (startDate < calender.getTimeInMillis()) {
			Log.i(AdvSmaad.TAG, "Smaad LTV is Expiration");
			return false;
		}

		return true;
	}

	/*
	 * 最終送信日時の表示チェック
	 */
	private static boolean isReportReady(Context context) {
		// Ready when the last send is older than 2 seconds, or older than 30 seconds once more
		// than 30 sends are recorded. For example, with a count of 31 and a last send 10 seconds
		// ago, it is not ready. A stored 0 always passes.
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		long lastSend = pref.getLong(SMAAD_LTV_LAST_SEND, 0L);

		int seccondsAgo = -2; // デフォルトでは2秒前
		if (getLtvSendCount(context) > 30) // 送信回数が30を超えている場合は30秒前
			seccondsAgo = -30;

		Calendar calender = Calendar.getInstance();
		calender.add(Calendar.SECOND, seccondsAgo);

		long agoTimeInMillis = calender.getTimeInMillis();
		Log.v(AdvSmaad.TAG, "lastSend " + lastSend + " / seccondsAgo " + agoTimeInMillis);

		boolean ret = false;
		if (lastSend < agoTimeInMillis) {
			ret = true;
		} else {
			Log.i(AdvSmaad.TAG, "Smaad LTV is NOT ready.");
		}

		return ret;
	}

	/*
	 * 送信実行回数取得
	 */
	private static int getLtvSendCount(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context).getInt(SMAAD_LTV_SEND_COUNT, 0);
	}

	/*
	 * 送信結果と送信回数を記録する処理
	 */
	private void recordReportResult(String result) {
		// Runs after every attempt, including failed ones where result is null, so failures also
		// raise the count and restart the gap.
		int sendCount = getLtvSendCount(this.context);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
		SharedPreferences.Editor editor = pref.edit();

		if (result != null && result.equals("2")) {
			editor.putBoolean(SMAAD_ISNT_LTV_USER_KEY, true);
		}

		Calendar calender = Calendar.getInstance();
		editor.putLong(SMAAD_LTV_LAST_SEND, calender.getTimeInMillis());
		editor.putInt(SMAAD_LTV_SEND_COUNT, sendCount + 1);
		editor.commit();
	}

	// AsyncTask
	private class SendLtvTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... parameters) {
			// Runs the network call off the UI thread when reportLTV is called from the main
			// thread.
			SendLtvExec(parameters);
			return null;
		}

	}

	/*
	 * 同期LTVスマアドに送信する処理
	 */
	private Void SendLtvExec(String... parameters) {
		String ltvUrl = null;
		if (parameters != null && parameters.length > 0)
			ltvUrl = parameters[0];

		if (ltvUrl != null) {
			String report = connectLtvServer(ltvUrl);
			recordReportResult(report);
		}

		return null;
	}

	/*
	 * LTVレポートを行う処理
	 */
	void reportLTV(String report) {
		if (this.context == null)
			return;

		if (isLtvUser(this.context) && isReportReady(this.context)) {

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.context);
			String uuid = pref.getString(SMAAD_UUID_KEY, null);
			// Without a stored UUID nothing is sent and nothing is recorded.
			if (uuid == null || uuid.equals(""))
				return;

			int sendCount = getLtvSendCount(this.context);

			StringBuffer buf = new StringBuffer();
			buf.append("http://");
			buf.append(SMAAD_SERVER_LTV);
			buf.append("/ltvFromAppli.php?");
			buf.append("report=").append(report);
			buf.append("&uu=").append(uuid);
			// cnt carries the count before this send; recordReportResult adds one afterwards.
			buf.append("&cnt=").append(sendCount);

			String url = buf.toString();

			if (this.isMainThread) {
				Log.i(AdvSmaad.TAG, "[reportLTV] current thread: MAIN");
				new SendLtvTask().execute(url);
			} else {

				Log.i(AdvSmaad.TAG, "[reportLTV] current thread: SUB");
				SendLtvExec(url);
			}
		}
	}

	/*
	 * 同期スマアドに連絡する処理
	 */
	private String connectLtvServer(String url) {
		// Joins all body lines without separators. Returns null on a non-200 status or any
		// IOException, and disconnects in both cases.
		HttpURLConnection httpConn = null;
		try {
			httpConn = (HttpURLConnection) new URL(url).openConnection();
			httpConn.setRequestMethod("GET");
			httpConn.setConnectTimeout(5 * 1000);

			httpConn.connect();

			int responseCode = httpConn.getResponseCode();
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("responseCode is not 200");
			}

			BufferedReader reader = new BufferedReader(new InputStreamReader(httpConn.getInputStream()), 8192);
			StringBuffer result = new StringBuffer();
			String line;
			while ((line = reader.readLine()) != null) {
				result.append(line);
			}

			return result.toString();
		} catch (IOException e) {
			Log.e(AdvSmaad.TAG, String.valueOf(e.getMessage()));
		} finally {
			if (httpConn != null) {
				httpConn.disconnect();
			}
		}

		return null;
	}

	/*
	 * uu 格納
	 */
	private static void createCookie(String uu) {
		// Scopes the cookie to the domain, so pages under it receive the UUID as smaadltv_app.
		String cookie = "smaadltv_app=" + uu + "; domain=smaad.jp";
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setCookie("smaad.jp", cookie);
		CookieSyncManager.getInstance().sync();
	}

	/*
	 * LTV 初期化
	 */
	static String initializeLTV(Context context) {
		// createInstance must run before CookieSyncManager.getInstance, which throws otherwise.
		CookieSyncManager.createInstance(context);
		CookieSyncManager.getInstance().sync();
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);

		String uuid = null;

		if (context != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

			// Returns the stored UUID, or creates a random one on first use. The start date is
			// written only together with a new UUID, so the six-month window begins at first
			// initialization. The cookie is rewritten on every call.
			uuid = pref.getString(SMAAD_UUID_KEY, null);
			if (uuid == null || uuid.equals("")) {

				SharedPreferences.Editor editor = pref.edit();

				UUID tempUuid = UUID.randomUUID();
				uuid = tempUuid.toString();

				// uu 保存
				editor.putString(SMAAD_UUID_KEY, uuid);

				Calendar calender = Calendar.getInstance();
				editor.putLong(SMAAD_START_DATE_KEY, calender.getTimeInMillis());
				editor.commit();

				createCookie(uuid);
			} else {
				createCookie(uuid);
			}
		}

		return uuid;
	}

}
