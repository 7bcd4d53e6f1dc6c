package net.talterel.sdk.http;

import java.net.URI;
import java.net.URISyntaxException;

import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

import org.apache.http.client.methods.HttpGet;

/**
 * HTTP Get処理
 *
 */
public class AdcHttpGet extends HttpGet {

	/**
	 * コンストラクタ
	 * @param url
	 * @throws URISyntaxException
	 */
	public AdcHttpGet(String url) throws URISyntaxException {
		// The superclass first parses the bare url; the URI is then replaced by the one built
		// below.
		super(url);
		
		// The system property adc.server, when set, names the ad server that takes the SDK's
		// requests in place of the host in url.
		String server = System.getProperty("adc.server");
		String uri = server == null ? url : url.replaceFirst("^https?://[^/]+", server);
		uri = AdcUtils.addUrlParam(uri, "_site", AdcUtils.getAppMediaId());
		uri = AdcUtils.addUrlParam(uri, "_euid", AdcUtils.getEuid());
		uri = AdcUtils.addUrlParam(uri, "suid", AdcUtils.getAppSuID());
		uri = AdcUtils.addUrlParam(uri, "sad", AdcUtils.getAppAad());

		// Throws URISyntaxException if the built string is not a valid URI.
		setURI(new URI(uri));
		
        // The logged URL includes every added parameter.
        AdcLog.debug("REQUEST URL:" + uri);
	}

}
