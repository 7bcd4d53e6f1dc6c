/*
 * Builds an ad request URL: the server from the amoad.server system property, then /ad with the
 * spot id, each option and the package name as UTF-8 URL-encoded query parameters.
 */
package jp.co.cyberagent;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 広告リクエストのURLを組み立てる。広告サーバーはシステムプロパティ amoad.server (例 http://127.0.0.1:8080) で指定する。
 */
final class AdRequest
{
	static final String SERVER_PROPERTY = "amoad.server";

	private final Context context;
	private final String spotId;
	private final Map<String, String> options;

	AdRequest(Context context, String spotId, Map<String, String> options)
	{
		this.context = context;
		this.spotId = spotId;
		this.options = options;
	}

	/** The server's /ad with the spot id, each option and the app's package as query parameters. */
	String buildRequestUrl()
	{
		// With the property unset, the URL begins at /ad with no host.
		StringBuilder url = new StringBuilder(System.getProperty(SERVER_PROPERTY, ""));
		url.append("/ad?sid=").append(encode(spotId));
		for (Map.Entry<String, String> option : options.entrySet())
		{
			// Keys are appended unencoded, in the map's iteration order.
			url.append('&').append(option.getKey()).append('=').append(encode(option.getValue()));
		}
		url.append("&pkg=").append(encode(context.getPackageName()));
		return url.toString();
	}

	private static String encode(String value)
	{
		try
		{
			// A null value gives an empty parameter, such as sid= for a null spot id.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e);
		}
	}
}
