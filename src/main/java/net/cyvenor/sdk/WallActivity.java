package net.cyvenor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import net.cyvenor.util.ConnectionListener;
import net.cyvenor.util.DeviceInfoException;
import net.cyvenor.util.ProgressDialogHelper;
import net.cyvenor.util.ServerConnectionException;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@SuppressLint("SetJavaScriptEnabled")
public class WallActivity extends Activity implements ConnectionListener {
	// **************************************************************
	// Constant
	// **************************************************************
	/** Menu id of confirmation */
	private static final int MENU_CONFIRM = Menu.FIRST;

	/** Menu id of refresh */
	private static final int MENU_REFRESH = Menu.FIRST + 1;

	/** Menu id of return previous */
	private static final int MENU_PREVIOUS = Menu.FIRST + 2;

	/** Menu id of finish */
	private static final int MENU_FINISH = Menu.FIRST + 3;

	// **************************************************************
	// Fields
	// **************************************************************
	/** WebView */
	private WebView webView = null;

	/** WebViewClient */
	private LoadingWebViewClient webViewClient = null;

	/** Controller object to exchange between JavaScript and Java */
	private JSController jsController = null;

	// **************************************************************
	// Methods : Override from ConnectionListener
	// **************************************************************
	/**
	 * Cancel the loading in progress and dismiss the progress dialog
	 */
	@Override
	public void onConnectionRestored() {
		if (this.webViewClient != null && this.webViewClient.isLoading()) {
			this.webViewClient.cancelLoading();
			ProgressDialogHelper.dismiss();
		}
	}

	/**
	 * Process after click confirm button 
	 * @param src Clicked view
	 */
	public void onInstallReportClicked(View src) {
		try {
			Factory.runInstallReport();
		} catch (Exception e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	// **************************************************************
	// Methods : Original
	// **************************************************************
	/**
	 * Link to list view wall 
	 * @param clientId Client id
	 * @param scenario Scenario
	 */
	public void loadListView(String clientId, String scenario) {
		try {
			UrlBuilder urlBuilder = new UrlBuilder();
			List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
			nameValue.add(new BasicNameValuePair("cuid", clientId));
			nameValue.add(new BasicNameValuePair("scn", scenario));

			String url = urlBuilder.buildUrl(SettingsLoader.getUrl("listView"),
					nameValue, true, true);
			webView.loadUrl(url);

		} catch (ServerConnectionException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(),
					Toast.LENGTH_SHORT).show();
		} catch (DeviceInfoException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Link to detail view wall 
	 * @param applicationId Application id
	 * @param clientId Client id
	 * @param scenario Scenario
	 */
	public void loadDetailView(String applicationId, String clientId,
			String scenario) {
		try {
			UrlBuilder urlBuilder = new UrlBuilder();
			List<NameValuePair> nameValue = new ArrayList<NameValuePair>();
			nameValue.add(new BasicNameValuePair("aid", applicationId));
			nameValue.add(new BasicNameValuePair("cuid", clientId));
			nameValue.add(new BasicNameValuePair("scn", scenario));

			String url = urlBuilder.buildUrl(SettingsLoader.getUrl("detailView"),
					nameValue, true, true);
			webView.loadUrl(url);
		} catch (ServerConnectionException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(),
					Toast.LENGTH_SHORT).show();
		} catch (DeviceInfoException e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
	}

	// **************************************************************
	// Methods : Override from Activity
	// **************************************************************
	/**
	 * Called when wall activity created first time.
	 * This function is run for the first load.
	 * 
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Factory.getClientId() == null || Factory.activity == null) {
			// If normal SDK initialization is not done, SDK is not running
			// so, finish this wall activity
			finish();
		} else {
			if (Factory.checkEnvironment(WallActivity.this)) {
				// Instance of web view
				webView = new WebView(this);

				// Instance of JavaScript interface
				jsController = new JSController(this, webView);

				// Initialize web view
				webView.setId(1);
				webView.getSettings().setUserAgentString(
						new StringBuffer("Cyvenor SDK ver").append(
								"2.1.2").toString());
				webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
				webView.setWebChromeClient(new WebChromeClient() {
					@Override
					public void onProgressChanged(WebView view, int progress) {
					}

				});

				webViewClient = new LoadingWebViewClient(this, webView);
				webView.setWebViewClient(webViewClient);
				webView.getSettings().setJavaScriptEnabled(true);
				// Below API 17 the bridge would also hand the page every public method, getClass() included.
				if (android.os.Build.VERSION.SDK_INT >= 17) webView.addJavascriptInterface(jsController, "CyvenorJs");

				// Display web view on the window
				webView.setVerticalScrollbarOverlay(true);
				webView.setLayoutParams(new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT,
						0.9F));
				LinearLayout containerLayout = new LinearLayout(this);
				containerLayout.setOrientation(LinearLayout.VERTICAL);
				containerLayout.addView(webView);
				setContentView(containerLayout);

				// Get application id from intent
				Intent intent = getIntent();
				String applicationId = intent.getStringExtra("aid");
				String clientId = intent.getStringExtra("cuid");
				String scenario = intent.getStringExtra("scn");

				if (applicationId != null && applicationId.length() > 0) {
					// If application id is exist, link to detail view
					loadDetailView(applicationId, clientId, scenario);
				} else {
					// If application id is not exist, link to list view
					loadListView(clientId, scenario);
				}
			}
		}
	}

	/**
	 * Called when option menu created
	 * 
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		try {
			menu.add(0, MENU_CONFIRM, 1, SettingsLoader.getString("optionConfirm")).setIcon(android.R.drawable.ic_menu_set_as);
			menu.add(0, MENU_REFRESH, 2, SettingsLoader.getString("optionRefresh")).setIcon(android.R.drawable.stat_notify_sync);
			menu.add(0, MENU_PREVIOUS, 3, SettingsLoader.getString("optionPrevious")).setIcon(android.R.drawable.ic_media_rew);
			menu.add(0, MENU_FINISH, 4, SettingsLoader.getString("optionFinish")).setIcon(android.R.drawable.ic_media_previous);
		} catch (Exception e) {
			e.printStackTrace();
			Toast toast = Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		return true;
	}

	/**
	 * Perform control after pushing hardware key
	 * 
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		try {
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK: {
					if (webView.canGoBack()) {
						// If there is a back page, return previous page
						webView.goBack();
					} else {
						// If there is no back page, finish wall activity
						finish();
					}
					return true;
				}
				default:
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(getApplicationContext(), e.getMessage(),
					Toast.LENGTH_SHORT).show();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Perform control after selecting options menu
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_CONFIRM:
			try {
				Factory.runInstallReport();
			} catch (Exception e) {
				Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
			}
			break;
		case MENU_REFRESH:
			// Refresh current page
			if (webView != null) webView.reload();
			break;
		case MENU_PREVIOUS:
			// Link to previous page
			if (webView != null) webView.goBack();
			break;
		case MENU_FINISH:
			// Finish wall activity
			finish();
			break;
		}
		return true;
	}

	/**
	 * Called when wall activity is paused
	 * 
	 * @see android.app.Activity#onPause()
	 */
	@Override
	protected void onPause() {
		ProgressDialogHelper.dismiss();
		super.onPause();
	}

	/**
	 * Called when wall activity is resumed
	 * 
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		ProgressDialogHelper.dismiss();
		if (Factory.checkEnvironment(this) && webView != null) {
			webView.reload();
		}

	}
}
