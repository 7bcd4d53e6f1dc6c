/*
 * Builds the conversion GET request. The superclass sets the base address and its common
 * parameters, then this constructor appends the article id, _reuid, the site key and a checksum
 * computed from the article id before setting the final URI.
 */
package net.talterel.sdk.http;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.NoSuchAlgorithmException;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

/**
 * CVリクエスト
 *
 */
public class AdcHttpConversionGet extends AdcHttpGet implements AdcConstants { 

	/**
	 * コンストラクタ
	 * @param articleId
	 * @throws URISyntaxException
	 * @throws NoSuchAlgorithmException
	 */
	public AdcHttpConversionGet(String articleId) throws URISyntaxException, NoSuchAlgorithmException {
		super("https://t.ads-sdk.example/ad/p/cv");
		
		// Starts from the URI the superclass already set, so the parameters it added stay ahead of
		// these four.
		String uri = getURI().toString();
		uri = AdcUtils.addUrlParam(uri, "_article", articleId);
		uri = AdcUtils.addUrlParam(uri, "_reuid", AdcUtils.getReuid());
		uri = AdcUtils.addUrlParam(uri, "_site_key", AdcUtils.getAppMediaKey());
		uri = AdcUtils.addUrlParam(uri, "_check", AdcUtils.getCvCheckSum(articleId));
		
		setURI(new URI(uri));
		
        AdcLog.debug("CONVERSION REQUEST URL:" + uri);
	}

}
