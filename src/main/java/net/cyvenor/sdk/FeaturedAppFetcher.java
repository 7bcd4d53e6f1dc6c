package net.cyvenor.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server (URL featuredApp) for the featured apps and picks the first one not installed yet.
 */
final class FeaturedAppFetcher {

	private FeaturedAppFetcher() {
	}

	/**
	 * @return packageName, urlApplication (the page to show) and urlCloseButton (the close button's
	 *         image), or null when there is no featured app to show
	 */
	static Map<String, String> fetch(Activity activity, String clientId, String scenario) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(Const.CUID_KEY, clientId));
		params.add(new BasicNameValuePair(Const.SCN_KEY, scenario));
		JSONObject answer = new JSONObject(new UrlBuilder().fetch(SettingsLoader.getUrl(Const.FEATURED_APP_KEY), params, true, true));
		JSONArray offers = answer.optJSONArray(Const.OFFERS_KEY);
		for (int i = 0; offers != null && i < offers.length(); i++) {
			JSONObject offer = offers.getJSONObject(i);
			String packageName = offer.getString(Const.PACKAGE_NAME_KEY);
			if (!Factory.isPackageInstalled(packageName)) {
				Map<String, String> featured = new HashMap<String, String>();
				featured.put(Const.PACKAGE_NAME_JSON_KEY, packageName);
				featured.put(Const.URL_APPLICATION_KEY, offer.getString(Const.URL_KEY));
				featured.put(Const.URL_CLOSE_BUTTON_KEY, offer.getString(Const.CLOSE_BUTTON_URL_KEY));
				return featured;
			}
		}
		return null;
	}
}
