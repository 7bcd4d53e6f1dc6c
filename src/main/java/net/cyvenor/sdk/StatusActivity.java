/*
 * Shows the offer status page in a full-screen WebView, with menu actions to reload the page, run
 * the install report and close the screen. onCreate builds the WebView only when
 * Factory.checkEnvironment passes, so webView can stay null, and each menu use checks for that.
 * The page gets a JavaScript bridge from JSController and a fixed SDK user agent, and its URL
 * comes from SettingsLoader through UrlBuilder.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;

/**
 * インストール状況画面を表すアクティビティ
 */
public class StatusActivity extends Activity {

	/**
	 * Menu item ids start at Menu.FIRST; the three must stay distinct for the switch in
	 * onOptionsItemSelected.
	 */
	private static final int MENU_REFRESH = Menu.FIRST;
	private static final int MENU_CONFIRM = Menu.FIRST + 1;
	private static final int MENU_BACK = Menu.FIRST + 2;

	private WebView webView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		  
		if (Factory.checkEnvironment(this)) {
		
			webView = new WebView(this);
					
			JSController jsi = new JSController(this, webView);
			WebSettings webSettings = webView.getSettings();
			// Replaces the browser's default user agent with a fixed SDK string for the page's
			// requests.
			webSettings.setUserAgentString(new StringBuffer("Cyvenor SDK ver").append("2.1.2").toString());
			
			webView.setWebChromeClient(new WebChromeClient());
			webView.setWebViewClient(new LoadingWebViewClient(this, webView));
			webView.getSettings().setJavaScriptEnabled(true);
			// Below API 17 the bridge would also hand the page every public method, getClass() included.
			if (android.os.Build.VERSION.SDK_INT >= 17) webView.addJavascriptInterface(jsi, "CyvenorJs");
			webView.setVerticalScrollbarOverlay(true);		
			webView.setLayoutParams(new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT));
			
			UrlBuilder urlBuilder = new UrlBuilder();
			List<NameValuePair> params = new ArrayList<NameValuePair>(); 
			try {
				// The status URL is built with an empty parameter list. If building fails, a toast
				// shows the message and no content view is set, which leaves a blank screen.
				String url = urlBuilder.buildUrl(SettingsLoader.getUrl("viewStatus"),params,true,true); 
				webView.loadUrl(url);
				LinearLayout container = new LinearLayout(this);
				container.addView(webView);
				setContentView(container);			
			} catch (ServerConnectionException e) {
				Toast.makeText(getApplicationContext(), e.getMessage(),Toast.LENGTH_SHORT).show();
			} catch (DeviceInfoException e) {
				Toast.makeText(getApplicationContext(), e.getMessage(),Toast.LENGTH_SHORT).show();
			}
			
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, MENU_REFRESH, 1, "Refresh").setIcon(
				android.R.drawable.ic_input_get);
		menu.add(0, MENU_CONFIRM, 2, "Confirm").setIcon(
				android.R.drawable.ic_input_get);
		menu.add(0, MENU_BACK, 3, "Back").setIcon(
				android.R.drawable.ic_media_previous);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_REFRESH:
			if (webView != null) webView.reload();
			break;
		case MENU_CONFIRM:
			try {
				// Reloads after the install report so the page shows any status change. An
				// exception is shown as a long toast, and the reload still happens.
				Factory.runInstallReport();
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
			if (webView != null) webView.reload();
			break;
		case MENU_BACK:
			finish();
			break;
		}
		return true;
	}
	
	@Override
	public void onResume() {		
			
		super.onResume();
		if (!Factory.checkEnvironment(this)) {
			
		}
	}
	
	
	
}
