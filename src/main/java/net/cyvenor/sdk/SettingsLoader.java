/*
 * Holds server-provided configuration in static fields: URL, setting and string maps, four check
 * lists, a token pair, the latest version and an expiry time. Every getter first calls
 * fetchSettings, which downloads and parses new JSON only when the expiry is unset or past, under
 * a class lock with a re-check so that one thread fetches at a time. parseSettings fills fresh
 * collections and swaps them in only after the whole response parses. On failure a built-in
 * response holding only strings is parsed, the expiry is cleared so the next call retries, and the
 * error is rethrown; getters other than getToken, getUrl and getTokenSecret swallow it.
 */
package net.cyvenor.sdk;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ServerConnectionException;
import net.cyvenor.util.UserIdentifier;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * class to load the setting's
 */
public final class SettingsLoader {

	/**
	 * Passed to UrlBuilder.fetch as the connect timeout, read timeout and retry count of the
	 * settings request.
	 */
	private static final int connectTimeout = 60000;
	private static final int readTimeout = 60000;
	private static final int retryCount = 10;

	/**
	 * Kept across reloads when a response lacks "token" or "tokenSecret", which includes the
	 * fallback response.
	 */
	private static String token = null;
	private static String tokenSecret = null;

	/**
	 * parseSettings replaces these wholesale instead of editing them in place, and the getters
	 * return these same instances.
	 */
	private static Map<String, String> urls = new HashMap<String, String>();
	private static Map<String, String> settings = new HashMap<String, String>();
	private static Map<String, String> strings = new HashMap<String, String>();
	private static List<String> processes = new ArrayList<String>();
	private static List<String> executables = new ArrayList<String>();
	private static List<String> files = new ArrayList<String>();
	private static List<String> packageNames = new ArrayList<String>();

	/**
	 * Only overwritten when a response contains "latestVersion".
	 */
	private static String latestVersion = null;

	/**
	 * Null counts as expired, so isExpired forces a fetch on the next getter call.
	 */
	private static Date expireDate = null;

	/**
	 * Holds the server's "message" from the last response whose result was not OK.
	 */
	private static String errorMessage = "";

	static protected String getToken() throws ServerConnectionException,
			DeviceInfoException {
		fetchSettings();
		return token;
	}

	static protected String getUrl(String urlName) throws ServerConnectionException,
			DeviceInfoException {
		fetchSettings();
		return urls.get(urlName);
	}

	static protected void setExpireDate(Date date) {
		expireDate = date;
	}

	static private void loadList(JSONArray jarr, List<String> list) throws JSONException {

		for (int i = 0; i < jarr.length(); i++) {
			list.add(jarr.getString(i));
			// list.get(i) reads back the entry just added only because every caller passes an
			// empty list.
			Logger.debug("SettingsLoader", i + " -> " + list.get(i));
		}
	}

	static private void loadMap(JSONObject jobj, Map<String, String> map) throws JSONException {
		for (Iterator<?> keyit = jobj.keys(); keyit.hasNext();) {
			String key = (String) keyit.next();
			map.put(key, (String) jobj.getString(key));
			Logger.debug("SettingsLoader", key + " -> " + map.get(key));
		}
	}

	static protected String getTokenSecret() throws ServerConnectionException,
			DeviceInfoException {
		fetchSettings();
		return tokenSecret;
	}

	/**
	 * Fetch errors are ignored here; after a failure the fallback has no "settings" block, so
	 * every name returns null.
	 */
	static protected String getSetting(String settingName) {
		try {
			fetchSettings();
		} catch (ServerConnectionException e) {
		} catch (DeviceInfoException e) {
		}
		return settings.get(settingName);
	}

	static protected long getLongSetting(String settingName) {
		long res = 0;
		try {
			// A missing name gives null, and parseLong(null) throws NumberFormatException, so the
			// result is 0; "1500" gives 1500 and "abc" gives 0.
			res = Long.parseLong(getSetting(settingName));
		} catch (NumberFormatException e) {
			// DO NOTHING
		}
		return res;
	}

	static protected List<String> getProcessList() {
		try {
			fetchSettings();
		} catch (ServerConnectionException e) {
		} catch (DeviceInfoException e) {
		}

		return processes;
	}

	static protected int getIntSetting(String settingName) {
		int res = 0;
		try {
			// Same parsing rule as getLongSetting: a missing or non-numeric value yields 0.
			res = Integer.parseInt(getSetting(settingName));
		} catch (NumberFormatException e) {
			// DO NOTHING
		}
		return res;
	}

	static protected List<String> getExecutableList() {
		try {
			fetchSettings();
		} catch (ServerConnectionException e) {
		} catch (DeviceInfoException e) {
		}

		return executables;
	}

	static protected String getString(String stringName) {
		try {
			fetchSettings();
		} catch (ServerConnectionException e) {
		} catch (DeviceInfoException e) {
		}

		return strings.get(stringName);
	}

	static protected List<String> getFileList() {
		try {
			fetchSettings();
		} catch (ServerConnectionException e) {
		} catch (DeviceInfoException e) {
		}

		return files;
	}

	static protected List<String> getPackageNameList() {
		try {
			fetchSettings();
		} catch (ServerConnectionException e) {
		} catch (DeviceInfoException e) {
		}

		return packageNames;
	}

	/**
	 * Parse the JSON response from the server to get the settings
	 * 
	 * @param res
	 *            Response from the server in JSON format String
	 * @throws ServerConnectionException
	 */
	static private void parseSettings(String res) throws ServerConnectionException {

		// The response carries the token and its secret, so it is not logged
		Logger.debug("Response received");

		Map<String, String> stmp = new HashMap<String, String>();
		Map<String, String> stmpSets = new HashMap<String, String>();
		Map<String, String> tmpStrns = new HashMap<String, String>();

		List<String> tmpProcs = new ArrayList<String>();
		List<String> tmpExes = new ArrayList<String>();
		List<String> tmpFls = new ArrayList<String>();
		List<String> tmpPkgNms = new ArrayList<String>();

		try {
			JSONObject data = new JSONObject(res);

			String result = data.getString("result");

			// This ServerConnectionException is not caught by the JSONException handler below, so
			// it reaches fetchSettings and leads to the fallback.
			if (!result.equalsIgnoreCase("OK")) {
				errorMessage = data.getString("message");
				throw new ServerConnectionException("Can not get setting's list :" + errorMessage);
			}

			SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			try {
				// A missing "expire" key throws JSONException and fails the whole parse; a value
				// that does not parse only clears the expiry, so the next getter fetches again.
				Date expire = dateTimeFormatter.parse(data.getString("expire"));
				setExpireDate(expire);
			} catch (ParseException e) {
				setExpireDate(null);
			}

			if (data.has("urls")) {
				loadMap(data.getJSONObject("urls"), stmp);
			}
			if (data.has("settings")) {
				loadMap(data.getJSONObject("settings"), stmpSets);
			}
			if (data.has("strings")) {
				loadMap(data.getJSONObject("strings"), tmpStrns);
			}
			if (data.has("checklist")) {
				JSONObject clist = data.getJSONObject("checklist");
				if (clist.has("processes")) {
					loadList(clist.getJSONArray("processes"), tmpProcs);
				}

				if (clist.has("executables")) {
					loadList(clist.getJSONArray("executables"), tmpExes);
				}

				// load the files
				if (clist.has("files")) {
					loadList(clist.getJSONArray("files"), tmpFls);
				}

				if (clist.has("packageNames")) {
					loadList(clist.getJSONArray("packageNames"), tmpPkgNms);
				}
			}
			if (data.has("latestVersion")) {
				latestVersion = data.getString("latestVersion");
			}
			if (data.has("token")) {
				token = data.getString("token");
			}
			if (data.has("tokenSecret")) {
				tokenSecret = data.getString("tokenSecret");
			}
			// Assigned only after every block parsed, so a JSONException leaves all previous
			// collections in place; blocks absent from the response become empty collections.
			urls = stmp;
			settings = stmpSets;
			strings = tmpStrns;
			processes = tmpProcs;
			executables = tmpExes;
			files = tmpFls;
			packageNames = tmpPkgNms;

		} catch (JSONException e) {
			Logger.error("SettingsLoader", "Can not decode setting's list");
			throw new ServerConnectionException("Can not decode setting's list");
		}
	}

	static protected String getLatestVersion() {
		try {
			fetchSettings();
		} catch (ServerConnectionException e) {
		} catch (DeviceInfoException e) {
		}

		return latestVersion;
	}

	static protected void fetchSettings() throws ServerConnectionException,
			DeviceInfoException {
		// Reload the settings from the server once they have expired; on
		// failure the built-in fallback settings are used
		if (isExpired()) {
			// Threads that were waiting here re-check below and return once the first thread has
			// stored a fresh expiry.
			synchronized (SettingsLoader.class) {
				if (!isExpired()) {
					return;
				}
				try {
					UrlBuilder ub = new UrlBuilder();

					List<NameValuePair> params = new ArrayList<NameValuePair>();
					// UserIdentifier.build can throw DeviceInfoException, which the first catch
					// below handles.
					params.add(new BasicNameValuePair("userIdentifier", UserIdentifier.build(
							Factory.activity, Const.getSecret(), Const.getSecretPrefix())));
					params.add(new BasicNameValuePair("mode", String.valueOf(Const.getMode())));
					params.add(new BasicNameValuePair("env", String.valueOf(Const.getEnv())));
					params.add(new BasicNameValuePair("said", Factory.getAppId()));
					// Locale.toString gives a value such as "en_US".
					params.add(new BasicNameValuePair("lcl", Locale.getDefault().toString()));

					String res = ub.fetch(Const.getSettingsUrl(), params, false, false, connectTimeout,
							readTimeout, retryCount);

					Logger.debug("SettingsLoader", "Result received");

					parseSettings(res);
				} catch (DeviceInfoException e) {
					parseSettings(fallbackResponse());
					// Parsing the fallback set a 10-minute expiry; clearing it makes the next
					// getter contact the server again at once.
					setExpireDate(null);
					Logger.error(e.getClass() + " " + e.getMessage());
					throw e;
				} catch (Exception e) {
					parseSettings(fallbackResponse());
					// Must run before the expiry is cleared: getString re-enters fetchSettings on
					// the reentrant lock, and with the fallback's expiry still set it returns the
					// fallback text instead of fetching again.
					String message = getString("serverConnectionError");
					setExpireDate(null);
					Logger.error(e.getClass() + " " + e.getMessage());
					throw new ServerConnectionException(message);
				}
			}
		}
	}

	static private boolean isExpired() {
		// With an expiry of 12:10:00, a call at 12:09:59 is not expired and a call at 12:10:01 is.
		return (expireDate == null || new Date().after(expireDate));
	}

	static private String fallbackResponse() {
		// Same pattern that parseSettings reads back, so the fallback expiry parses without error.
		SimpleDateFormat dateTimeFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Calendar tomorrow = GregorianCalendar.getInstance();
		// The expiry is 10 minutes from now, e.g. 12:10:00 when called at 12:00:00.
		tomorrow.add(GregorianCalendar.MINUTE, 10);
		return "	{ " +
				"	\"result\":\"OK\", " +
				"	\"message\":\"\", " +
				"	\"expire\":\"" + dateTimeFormatter.format(tomorrow.getTime()) + "\", " +
				"	\"strings\": { " +
				"		\"optionConfirm\":\"Confirm offer Results\", " +
				"		\"optionRefresh\":\"Refresh\", " +
				"		\"optionPrevious\":\"Previous\", " +
				"		\"optionFinish\":\"Finish and back\", " +
				"		\"timeOut\":\"Loading time out\", " +
				"		\"waitingMessage\":\"Loading... please wait a few seconds\", " +
				"		\"deviceInfoError\":\"Connection not possible due to terminal error\", " +
				"		\"noNetworkError\":\"Can not be used without network\", " +
				"		\"serverConnectionError\":\"Failed to retrieve data. Please wait a few moments before retrying.\", " +
				"		\"loadingMessage\":\"Now Loading...\", " +
				"		\"webviewErrorTimeOut\":\"No available network!\", " +
				"		\"webviewErrorMaintenance\":\"Our servers are currently under maintenance.\" " +
				"	}  } ";
	}

}
