/*
 * Drives a progress dialog and a load timeout for a WebView. onPageStarted sets the loading flag,
 * shows the dialog and starts a watchdog thread that sleeps for the "webViewTimeOut" setting. If
 * the page has not finished by then, the watchdog stops the load on the view's thread and shows a
 * timeout toast on the UI thread. onPageFinished clears the flag and hides the dialog, and
 * cancelLoading interrupts the watchdog. Navigation goes ahead only while Factory.checkEnvironment
 * passes, and load errors are replaced by a maintenance or network message page.
 */
package net.cyvenor.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

import net.cyvenor.util.ProgressDialogHelper;

final class LoadingWebViewClient extends WebViewClient {

    private WebView webView;
    private Activity activity;
    /**
     * Volatile because the watchdog thread reads it while the WebView callbacks write it.
     */
    private volatile boolean loading = false;
    /**
     * Watchdog for the current page; each new page start interrupts the old one and replaces it.
     */
    private Thread loadingThread;

    protected LoadingWebViewClient(Activity activity, WebView webView) {
        this.activity = activity;
        this.webView = webView;
    }

    public boolean isLoading() {
        return loading;
    }

    public void cancelLoading() {
        try {
            if (loadingThread != null) {
                loadingThread.interrupt();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sits outside the try, so the WebView load is stopped even if the interrupt above throws.
        webView.stopLoading();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        ProgressDialogHelper.dismiss();
        loading = false;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {

        loading = true;
        ProgressDialogHelper.show(activity, true, SettingsLoader.getString("loadingMessage"));

        // Interrupting a sleeping watchdog raises InterruptedException, which ends it quietly, so
        // only the latest page start can report a timeout.
        if (loadingThread != null) {
            loadingThread.interrupt();
        }

        // Stops the loading when it takes longer than the configured time out
        loadingThread = new Thread() {

            public void run() {
                try {
                    // A missing or non-numeric setting makes getLongSetting return 0, so the sleep
                    // ends at once and the check below runs straight away.
                    Thread.sleep(SettingsLoader.getLongSetting("webViewTimeOut"));

                    // Catches an interrupt that arrives after the sleep has already ended.
                    if (!isInterrupted()) {
                        if (isLoading()) {

                            // stopLoading is posted to the WebView's own thread rather than called
                            // from this background thread.
                            webView.post(new Runnable() {

                                public void run() {
                                    webView.stopLoading();
                                }
                            });

                            if (activity != null) {
                                activity.runOnUiThread(new Runnable() {

                                    public void run() {
                                        ProgressDialogHelper.dismiss();
                                        Toast.makeText(activity,
                                                SettingsLoader.getString("timeOut"),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    }
                } catch (InterruptedException ie) {
                    // Do Nothing.
                }
            }
        };

        loadingThread.start();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Block the navigation when the environment check fails
        return !Factory.checkEnvironment(activity);
    }

    @Override
    public void onReceivedError(WebView view, int e, String msg, String str) {
        try {
            String message = null;

            // Codes of 500 or more get the maintenance text; every other code, e.g. 404, gets the
            // network message.
            if (e >= 500) {
                // If it is an error from the server

                message = SettingsLoader.getString("webviewErrorMaintenance");
                // The message is loaded as the page's HTML; a null string from getString throws
                // NullPointerException, which the last catch turns into a toast.
                view.loadData(new String(message.getBytes("UTF8"), "UTF8"), "text/html", "UTF8");

            } else {
                // Default behaviour is to assume a connection problem
                message = SettingsLoader.getString("webviewErrorTimeOut");
                view.loadData(new String(message.getBytes("UTF8"), "UTF8"), "text/html", "UTF8");
            }

        } catch (UnsupportedEncodingException e2) {
            Toast toast = Toast.makeText(activity,
                    SettingsLoader.getString("webviewErrorTimeOut"), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e3) {
            Toast toast = Toast.makeText(activity, e3.getMessage(), Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }
}
