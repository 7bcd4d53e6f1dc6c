/*
 * Offers two HTTP paths. Instances are Apache DefaultHttpClient objects preset with the SDK user
 * agent and equal connect and read timeouts. The static getImage instead downloads a URL through
 * HttpURLConnection and decodes the bytes into a Bitmap. It relies on getByteArrayFromURL, which
 * buffers the whole response in memory and returns null on any failure, so callers get null rather
 * than an exception.
 */
package net.talterel.sdk.http;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * HttpURLConnection/HttpClient処理
 *
 */
public class AdcHttpClient extends DefaultHttpClient implements AdcConstants {
	
    /**
     * コンストラクタ
     */
    public AdcHttpClient() {
        // Defaults to a 10 second timeout.
        this(10);
    }

    /**
     * コンストラクタ
     */
    public AdcHttpClient(int timeOut) {
        HttpParams httpParams = getParams();
        httpParams.setParameter(CoreProtocolPNames.USER_AGENT, AdcUtils.getUserAgent());
        // The timeout is taken in seconds and multiplied to milliseconds, so 10 becomes 10000 for
        // both the connect timeout and the socket read timeout.
        HttpConnectionParams.setConnectionTimeout(httpParams, timeOut * 1000);
        HttpConnectionParams.setSoTimeout(httpParams, timeOut * 1000);
    }
    
    /**
     * URLから画像データを取得する
     * @param urlData
     */
    private static byte[] getByteArrayFromURL(String urlData) {
		// Reads in 1024-byte chunks; a 2500-byte body is copied as 1024, 1024 and then 452 bytes.
		byte[] b = new byte[1024];
		byte[] ret = null;
		
		HttpURLConnection httpConn = null;
		InputStream in = null;
		ByteArrayOutputStream out = null;
		try {
			URL url = new URL(urlData);
			httpConn = (HttpURLConnection) url.openConnection();
			httpConn.setRequestMethod(HttpGet.METHOD_NAME);
			httpConn.connect();
			
			in = httpConn.getInputStream();
			out = new ByteArrayOutputStream();
			
			while (true) {
				int readSize = in.read(b);
				// read returns -1 at end of stream; a 0 result also ends the loop.
				if(readSize <= 0) {
					break;
				}
				out.write(b, 0, readSize);
			}
			
			ret = out.toByteArray();
		} catch (Exception e) {
			// Any failure, including a malformed URL or an error status that makes getInputStream
			// throw, is only logged and leaves ret null.
			AdcLog.error("getByteArrayFromURL error:", e);
		} finally {
			try {
				if (httpConn != null) {
					httpConn.disconnect();
					httpConn = null;
				}
				if (in != null) {
					in.close();
					in = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
			} catch (Exception e) {
				AdcLog.error("getByteArrayFromURL close error:", e);
			}
		}
		
		return ret;
	}

    
    /**
     * URLから画像を取得する
     * @param src
     */
	public static Bitmap getImage(String src) {
		byte[] imageData = getByteArrayFromURL(src);
		// A failed download comes back as null and is passed on without trying to decode it.
		if (imageData == null) {
			return null;
		}
		// decodeByteArray returns null when the bytes are not a decodable image, so a successful
		// download can still yield null.
		Bitmap image = BitmapFactory.decodeByteArray(imageData, 0,
				imageData.length);

		return image;
	}
}
