/*
 * Stand-in for the old Facebook SDK's asynchronous request runner: it runs each request against the Graph stand-in
 * after the call returns (on the main thread, as no network is waited for) and hands the answer to the listener.
 */
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	public interface RequestListener {
		void onComplete(String response, Object state);

		void onIOException(IOException e, Object state);

		void onFileNotFoundException(FileNotFoundException e, Object state);

		void onMalformedURLException(MalformedURLException e, Object state);

		void onFacebookError(FacebookError e, Object state);
	}

	private final Facebook facebook;

	public AsyncFacebookRunner(Facebook facebook) {
		this.facebook = facebook;
	}

	public void logout(Context context, final RequestListener listener) {
		final String token = facebook.getAccessToken();
		facebook.setAccessToken(null);
		facebook.setAccessExpires(0);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				Graph.logout(token);
				listener.onComplete("true", null);
			}
		});
	}

	public void request(String graphPath, RequestListener listener) {
		request(graphPath, new Bundle(), "GET", listener, null);
	}

	public void request(final String graphPath, final Bundle parameters, final String httpMethod, final RequestListener listener, final Object state) {
		final String token = facebook.getAccessToken();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				String response;
				try {
					response = Graph.call(token, graphPath, parameters, httpMethod);
				} catch (FacebookError e) {
					listener.onFacebookError(e, state);
					return;
				} catch (Exception e) {
					listener.onIOException(new IOException(e.getMessage()), state);
					return;
				}
				listener.onComplete(response, state);
			}
		});
	}
}
