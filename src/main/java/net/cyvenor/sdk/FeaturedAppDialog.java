/*
 * Loads an interstitial ad in the background and shows it as a full-screen dialog that holds a
 * WebView and a close button. prepare records the IDs and starts a preload thread that fetches the
 * ad settings, the HTML page and the close-button image into static fields. show must come after
 * prepare; it starts a show thread that waits for any running preload, builds the dialog on the UI
 * thread and blocks on waitLock until the page has either been shown or failed. Cancelling,
 * closing and downloading all pass through dispatchMode, which dismisses the dialog, restores the
 * orientation, may start the next preload and tells the listener, whose callbacks are each posted
 * to the UI thread.
 */
package net.cyvenor.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Picture;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * <p>インタースティシャル広告表示のためのクラス</p>
 * <p>当クラスのメソッドから
 * {@link FeaturedAppDialogListener}で指定されたクラスのメソッドがコールされます。</p>
 */
@SuppressLint("SetJavaScriptEnabled") 
public final class FeaturedAppDialog {
	/**
	 * Fraction of the shorter side of the activity's content view used for the square WebView.
	 */
	private static final float DIALOG_SCALE = 0.9F;
    /**
     * Backdrop alpha out of 255, about 39% opaque, applied once the page has drawn.
     */
    private static final int BACKGROUND_ALPHA = 100;
    /**
     * Close-button bitmaps are scaled by densityDpi divided by this value.
     */
    private static final int BASE_DENSITY_DPI = 240;
    /**
     * Inset from which the close button's overlap with the WebView corner is derived in
     * buildDialog.
     */
    private static final int CLOSE_BUTTON_INSET = 18;
    
    /**
     * The dialog currently built or shown, or null; dispatchMode clears it.
     */
    private static Dialog dialog = null;
    private static Activity currentActivity = null;
    /**
     * prepareLock guards prepare, show and startPreload; showLock lets only one show thread run
     * its body at a time; waitLock is the handshake between a show thread and the UI-thread
     * callbacks that end its wait.
     */
    private static Object prepareLock = new Object();
    private static Object showLock = new Object();
    private static Object waitLock = new Object();
    /**
     * Requested orientation saved by showDialogNow and restored by dispatchMode.
     */
    private static int savedOrientation = -1;
    /**
     * Lowest content row found by the WebView touch handler, measured once per dialog; -1 means
     * not yet measured.
     */
    private static int contentBottomRow = -1;
    /**
     * Ad page fetched by the preload thread; null means nothing is ready to show.
     */
    private static String htmlContent = null;
    private static String packageName = null;
    private static Bitmap closeButtonBitmap = null;
    private static FeaturedAppDialogListener listener = null;
    /**
     * True while a preload thread runs, so startPreload does not start a second one.
     */
    private static boolean preloading = false;
    private static Thread preloadThread = null;
    private static String preloadClientId = null;
    private static String preloadAppId = null;
    
    /**
     * Modes handled by dispatchMode: dismiss silently, cancel, close and download.
     */
    protected static final int MODE_DISMISS = 1;
    protected static final int MODE_CANCEL = 2;
    protected static final int MODE_CLOSE = 3;
    protected static final int MODE_DOWNLOAD = 4;
    /**
     * Set by prepare; show throws until it is true.
     */
    private static boolean prepared = false;
    
	/**
	 * インタースティシャル広告を画面表示する前に事前に広告データのロードを開始します。<br />
	 * ただし{@link Factory#initialize}の前にコールすると{@link UninitializedException}が発生します。
	 * 
	 * @param clientId {@link Factory#initialize}にて記述したクライアントID
	 * @param appId {@link Factory#initialize}にて記述したアプリケーションID
	 * @throws UninitializedException {@link Factory#initialize}の前にコールした場合
	 */
	public static final void prepare(String clientId, String appId) throws UninitializedException {
		// Checked before taking the lock, so a call made too early neither stores the IDs nor
		// marks the class prepared.
		if (!Factory.isInitialized()) throw new UninitializedException("Call Factory.initialize(Activity activity, Receiver receiver, String clientId, String appId, String secret, int mode) before !");
		synchronized (prepareLock) {
	    	prepared = true;
	    	preloadClientId = clientId;
			preloadAppId = appId;
			// Uses the activity held by Factory, since prepare takes none; if a preload is already
			// running or there is no network, nothing new starts but the IDs are still stored.
			startPreload(Factory.activity, preloadClientId, preloadAppId);
	    }
    }
	
	/**
	 * インタースティシャル広告を画面表示します。<br />
	 * また、本メソッドにより表示の可否、もしくは広告がユーザーによりキャンセルされた場合は{@link FeaturedAppDialogListener}に通知されます。<br />
	 * 事前にロードが行われていた場合は、その広告データが表示されます。
	 * <p>
	 * インタースティシャル広告を表示する前に{@link #prepare}をコールする必要があります。<br />
	 * なお{@link #prepare}を{@link Factory#initialize}以前にコールすると{@link UninitializedException}が発生するのでご注意ください。
	 * </p>
	 * @param activity 当メソッドを実行するActivity
	 * @param listener {@link FeaturedAppDialogListener}で定義された状態遷移イベントを受け取るためのリスナ
	 * @throws UninitializedException 当メソッドを {@link #prepare}前にコールした場合
	 */
	public static final void show(Activity activity, FeaturedAppDialogListener listener) throws UninitializedException {
		synchronized (prepareLock) {
			FeaturedAppDialog.listener = listener;
			// The listener is stored first so that onStartWaiting, and onShowDialogNotPossible on
			// the failure path, reach the new listener.
			notifyStartWaiting(activity);
		    if (!prepared) {
		    	notifyShowDialogNotPossible(activity);
		    	throw new UninitializedException("Call FeaturedAppDialog.prepare() before !");
		    }
		
		    // Refetches when nothing is cached or when Factory.isPackageInstalled reports the
		    // cached ad's packageName; otherwise the preloaded page is reused.
		    if (prepared && (htmlContent == null || Factory.isPackageInstalled(packageName))) startPreload(activity, preloadClientId, preloadAppId);
		    // When offline, the listener gets onNoFeaturedApplication instead of a show thread
		    // being started.
		    if (isNetworkAvailable(activity)) {
				startShowThread(activity);
			} else {
				notifyNoFeaturedApplication(activity);
			}
	    }
	}

	/**
	 * Shared exit path for the dialog. MODE_DISMISS only tears down and is used before a new
	 * dialog is built; MODE_CANCEL always starts a new preload and reports cancellation even when
	 * no dialog was up; MODE_CLOSE and MODE_DOWNLOAD report only if a dialog was showing, and only
	 * MODE_DOWNLOAD then preloads. Notifications go to currentActivity, which is kept after the
	 * dialog is cleared.
	 */
	protected static void dispatchMode(int mode) {
		boolean showing = dialog != null;
		if (showing) {
            // Reset so the next dialog measures its own content bottom.
            contentBottomRow = -1;
            dialog.dismiss();
            dialog = null;
            // Restores the orientation that showDialogNow locked.
            if (currentActivity != null && !currentActivity.isFinishing()) currentActivity.setRequestedOrientation(savedOrientation);
		}
		
		if (mode == MODE_CANCEL || (mode == MODE_DOWNLOAD && showing)) startPreload(currentActivity, preloadClientId, preloadAppId);
		
		switch (mode) {
		case MODE_DISMISS: break;
		case MODE_CANCEL:  notifyCancelDialog(currentActivity); break;
		case MODE_CLOSE:   if (showing) notifyCancelDialog(currentActivity); break;
		case MODE_DOWNLOAD: if (showing) notifyDownloadApplication(currentActivity); break;
		}
	}
	
	/**
	 * The thread clears htmlContent, then tries up to maxRetryPreload times: fetch the settings,
	 * store packageName and download the page; if no close-button image is cached yet, it also
	 * warms a throw-away WebView with the page and downloads the image. Any exception nulls
	 * htmlContent so the loop tries again; with a limit of 0 no attempt is made and htmlContent
	 * stays null.
	 */
	private static void startPreload(final Activity activity, final String clientId, final String appId) {
		synchronized (prepareLock) {
			if (isNetworkAvailable(activity) && !preloading) {
				preloading = true;
				preloadThread = new Thread() {
		            public void run() {
		            	int maxRetry = SettingsLoader.getIntSetting("maxRetryPreload");
		            	// Old content is dropped before fetching, so a preload that fails every
		            	// attempt leaves null and show reports no ad.
		            	htmlContent = null;
		            	int retryCount = 0;
		            	// Example: with maxRetry 3 and a null settings map each time, the loop
		            	// ends after 3 passes with htmlContent null.
		            	while (htmlContent == null && retryCount < maxRetry) {
		            		retryCount++;
		            		try {
		            			Map<String, String> settings = FeaturedAppFetcher.fetch(activity, clientId, appId);
		            			if (settings != null) {
		            				packageName = settings.get("packageName");
		            				htmlContent = new UrlBuilder().fetchContent(settings.get("urlApplication"), null, false, true);
		            				if (closeButtonBitmap == null) {
		            					if (android.os.Build.VERSION.SDK_INT >= 7 && !activity.isFinishing()) {
		            						activity.runOnUiThread(new Runnable() {
					            				@Override
					                			public void run() {
					            					// WebViewに広告データを事前に読み込ませておく
					            					new WebView(activity).loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", null);
					                			}
					            			});
		            					}
		            					InputStream is = (InputStream)new URL(settings.get("urlCloseButton")).getContent();
		            					try {
		            						closeButtonBitmap = (new BitmapDrawable(is)).getBitmap();
		            					} finally {
		            						is.close();
		            					}
		            				}
		            			}
		            		} catch (Exception e) {
		            			// This also discards a page already fetched when the close-button
		            			// download fails, which forces another attempt.
		            			htmlContent = null;
		            			Logger.error(e.getClass() + " " + e.getMessage());
		            		}
		            	}
		            	// Cleared after the loop so the next startPreload may run.
		            	preloading = false;
		            }
		        };
		        preloadThread.start();
		    }
		}
	}
	
	/**
	 * True only when an active network exists and reports itself connected.
	 */
	private static boolean isNetworkAvailable(Context context) {
		final ConnectivityManager cm =
		        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (activeNetwork != null && activeNetwork.isConnected()) return true;
	    return false;
	}
	
	/**
	 * It first dismisses any earlier dialog, waits for a running preload to finish, and reports no
	 * ad if the page is null. Otherwise it posts buildDialog and waits on waitLock. The lock is
	 * taken before posting, so the notify from showDialogNow or onReceivedError on the UI thread
	 * cannot happen until wait releases it.
	 */
	private static void startShowThread(final Activity activity) {
		new Thread() {
            public void run() {
            	synchronized (showLock) {
            		dispatchMode(MODE_DISMISS);
            		Logger.info("Featured app thread started");
            		try {
            			if (preloadThread != null && preloadThread.isAlive()) {
            				try {
            					preloadThread.join();
            				} catch (InterruptedException e) {
            					Logger.error(e.getClass() + " " + e.getMessage());
            					notifyNoFeaturedApplication(activity);
            				}
            			}
            			if (htmlContent == null) {
            			    	notifyNoFeaturedApplication(activity);
            			} else {
            				synchronized (waitLock) {
            					activity.runOnUiThread(new Runnable() {
                    				@Override
                        			public void run() {
		                    			buildDialog(activity);
                        			}
                    			});
            					waitLock.wait();
            				}
            			}
            		}
            		catch (InterruptedException e) {
            			Logger.error(e.getClass() + " " + e.getMessage());
            			notifyNoFeaturedApplication(activity);
            		}
            		Logger.info("Featured app thread stoped");
            	}
            }
        }.start();
	}
	
	/**
	 * Builds on the UI thread a transparent full-size background view, a square WebView centred
	 * over it and, if an image was downloaded, a close button over the WebView's top-right corner.
	 * Showing happens in stages: onPageFinished hides the WebView and button and calls
	 * showDialogNow, then the first new picture drawn while hidden reveals them, darkens the
	 * backdrop and arms background taps to cancel. A load error reports no ad and releases the
	 * waiting show thread without showing anything.
	 */
	private static void buildDialog(final Activity activity) {
		final WebView webView = new WebView(activity);
		final JSController webViewController = new JSController(activity, webView);
		RelativeLayout root = new RelativeLayout(activity);
		final View background = new View(activity);
		final ImageView closeButton = new ImageView(activity);
		
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar);
		currentActivity = activity;
		dialog.setContentView(root);
		ColorDrawable backdrop = new ColorDrawable(Color.BLACK);
		// Fully transparent until the page has drawn.
		backdrop.setAlpha(0);
		dialog.getWindow().setBackgroundDrawable(backdrop);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			 @Override
			 public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			  boolean result = false;
			  if (event.getAction() == KeyEvent.ACTION_DOWN) {
			   // Back cancels the ad and is consumed; other keys pass through.
			   if (keyCode == KeyEvent.KEYCODE_BACK) {
			    dispatchMode(MODE_CANCEL);
			    result = true;
			   }
			  }
			  return result;
			 }
			});

        // The ids let the close button be placed with ABOVE and RIGHT_OF rules relative to the
        // WebView.
        webView.setId(1);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // Software layer through LayerTypeHelper, which looks setLayerType up at runtime.
        if (android.os.Build.VERSION.SDK_INT >= 11) LayerTypeHelper.applyLayerType(webView, View.LAYER_TYPE_SOFTWARE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Below API 17 the bridge would also hand the page every public method, getClass() included.
        if (android.os.Build.VERSION.SDK_INT >= 17) webView.addJavascriptInterface(webViewController, "CyvenorJs");
        StringBuffer buffer = new StringBuffer();
        buffer.append("Cyvenor SDK ver");
        buffer.append("2.1.2");
        webView.getSettings().setUserAgentString(buffer.toString());
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {
        	// Once set, later onPageFinished calls are ignored, so a page that failed is never
        	// shown.
        	private boolean failed = false;
        	public void onPageFinished(WebView view, String url) {
        		if (failed) return;
        		// Hidden so the picture listener below can tell the first drawn frame from later
        		// ones.
        		closeButton.setVisibility(View.INVISIBLE);
        		view.setVisibility(View.INVISIBLE);
		    	showDialogNow();
		    }
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		failed = true;
        		try {
		        	Logger.error(new StringBuilder(String.valueOf(errorCode)).append(" ").append(description).append(" ").append(failingUrl).toString());
		        	notifyNoFeaturedApplication(currentActivity);
		    	} finally {
		    		synchronized (waitLock) {
		    			waitLock.notify();
		    		}
		    	}
		    }
        });
        webView.setWebChromeClient(new WebChromeClient());
        webView.setPictureListener(new WebView.PictureListener() {
        	@SuppressWarnings("deprecation")
			public void onNewPicture(WebView view, Picture p) {
        		// Only the hidden state triggers the reveal, so this runs once per dialog; later
        		// redraws find the view visible.
        		if (view.getVisibility() == View.INVISIBLE) {
        			notifyShowDialog(currentActivity);
        			closeButton.setVisibility(View.VISIBLE);
        			view.setVisibility(View.VISIBLE);
            		ColorDrawable backdrop = new ColorDrawable(Color.BLACK);
            		backdrop.setAlpha(BACKGROUND_ALPHA);
            		dialog.getWindow().setBackgroundDrawable(backdrop);
            		// Taps on the background cancel only after the ad is visible.
            		background.setOnClickListener(new View.OnClickListener() {
	                    @Override
	                    public void onClick(View v) {
	                    	dispatchMode(MODE_CANCEL);
	                    }
	                });
        		}
            }
        });
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                	// Converts the tap to page coordinates by removing the zoom scale.
                	float y = event.getY() / (((WebView)v).getScale());
                    if (contentBottomRow == -1) {
                        // On the first tap the page is drawn into a bitmap, the alpha of the top
                        // pixel in the middle column is taken, and that column is scanned upward
                        // from the bottom for the first pixel with the same alpha. Example: a
                        // 600-row picture that is opaque at the top and transparent in rows 400 to
                        // 599 gives contentBottomRow 399, so a tap at y 450 cancels.
                        Picture picture = ((WebView)v).capturePicture();
                        Bitmap bitmap = Bitmap.createBitmap(
                                picture.getWidth(), picture.getHeight(), Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bitmap);
                        picture.draw(canvas);
                        
                        int alpha = Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, 0));
                        if (bitmap.getHeight() > 0) {
                        	for (int x = bitmap.getHeight() - 1; x >= 0; x--) {
                            	if (Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, x)) == alpha) {
                            		contentBottomRow = x;
                            		break;
                            	}
                            }
                        }
                    }
                    // A measured row of 0 turns this tap-to-cancel off.
                    if (contentBottomRow > 0 && y > contentBottomRow) {
                        dispatchMode(MODE_CANCEL);
                    }
                }
                // Returning false lets the WebView still receive the touch.
                return false;
            }
        });
		
        closeButton.setId(3);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	dispatchMode(MODE_CANCEL);
            }
        });
        background.setBackgroundColor(Color.TRANSPARENT);
        RelativeLayout.LayoutParams RLP = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        RLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(background, RLP);
        View contentView = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        int width = contentView.getWidth(), height = contentView.getHeight();
        // Example: a 1080 by 1920 content view gives a 972-pixel square WebView.
        int contentLength = (int)(Math.min(width, height)*DIALOG_SCALE);
        RLP = new RelativeLayout.LayoutParams(contentLength, contentLength);
        RLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        root.addView(webView, RLP);
        if (closeButtonBitmap != null) {
        	closeButton.setImageBitmap(closeButtonBitmap);
        	// Example: densityDpi 480 gives ratio 2, so a 40 by 40 image becomes 80 by 80.
        	float ratio = (float)activity.getResources().getDisplayMetrics().densityDpi/BASE_DENSITY_DPI;
        	int buttonWidth = (int)(closeButtonBitmap.getWidth()*ratio), buttonHeight = (int)(closeButtonBitmap.getHeight()*ratio);
        	RelativeLayout.LayoutParams rlpButton = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
            rlpButton.addRule(RelativeLayout.ABOVE, webView.getId());
            rlpButton.addRule(RelativeLayout.RIGHT_OF, webView.getId());
            // With inset 18, 18 times cos 45° is 12.73, truncated to 12, so both offsets are 6.
            int offsetX = CLOSE_BUTTON_INSET - (int)(CLOSE_BUTTON_INSET * Math.cos(Math.toRadians(45)));
            int offsetY = CLOSE_BUTTON_INSET - (int)(CLOSE_BUTTON_INSET * Math.sin(Math.toRadians(45)));
            // The ABOVE and RIGHT_OF rules put the button outside the corner; the negative left
            // and bottom margins pull it back by half its size plus the offset, e.g. 46 pixels
            // each for an 80-pixel button, so it straddles the corner.
            rlpButton.setMargins(-(buttonWidth/2 + offsetY), 0, 0, -(buttonHeight/2 + offsetX));
            root.addView(closeButton, rlpButton);
        } 
        // Loading starts the staged show through the WebViewClient above.
        webView.loadDataWithBaseURL(null, htmlContent, "text/html", "utf-8", "");
	}
	
	/**
	 * Each notify method posts its listener call to the UI thread and skips it when the activity
	 * is null or finishing or no listener is set.
	 */
	private static void notifyStartWaiting(final Activity activity) {
		if (activity != null && !activity.isFinishing() && listener != null) {
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	listener.onStartWaiting(activity);
	            }
	        });
		}
	}
	
	private static void notifyShowDialog(final Activity activity) {
		if (activity != null && !activity.isFinishing() && listener != null) {
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	listener.onShowDialog(activity);
	            }
	        });
		}
	}
	
	private static void notifyNoFeaturedApplication(final Activity activity) {
		if (activity != null && !activity.isFinishing() && listener != null) {
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	listener.onNoFeaturedApplication(activity);
	            }
	        });
		}
	}
	
	private static void notifyCancelDialog(final Activity activity) {
		if (activity != null && !activity.isFinishing() && listener != null) {
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	listener.onCancelDialog(activity);
	            }
	        });
		}
	}
	
	private static void notifyDownloadApplication(final Activity activity) {
		if (activity != null && !activity.isFinishing() && listener != null) {
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	listener.onDownloadApplication(activity);
	            }
	        });
		}
	}
	
	/**
	 * Runs on the UI thread from onPageFinished. The dialog is shown only when it exists and the
	 * activity is alive and either focused or has a listener set; otherwise
	 * onShowDialogNotPossible is sent. The orientation is locked first: a requested orientation
	 * other than -1 (unspecified) is kept, and -1 becomes portrait or landscape from the current
	 * configuration. The finally block always wakes the waiting show thread.
	 */
	private static void showDialogNow() {
		try {	
	        if (dialog != null&& currentActivity != null && !currentActivity.isFinishing() && (currentActivity.hasWindowFocus() || listener != null)) {
	        	savedOrientation = currentActivity.getRequestedOrientation();
	        	int orientation = (savedOrientation != -1 ? savedOrientation : currentActivity.getResources().getConfiguration().orientation);
	        	currentActivity.setRequestedOrientation(savedOrientation != -1 ? savedOrientation : (orientation == Configuration.ORIENTATION_PORTRAIT) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	        	dialog.show();
	        } else {
	        	notifyShowDialogNotPossible(currentActivity);
	        }
	    }
        finally {
        	synchronized (waitLock) {
            	waitLock.notify();
            }
		}
	}
	
	private static void notifyShowDialogNotPossible(final Activity activity) {
		if (activity != null && !activity.isFinishing() && listener != null) {
			activity.runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	            	listener.onShowDialogNotPossible(activity);
	            }
	        });
		}
	}
    
    /**
     * Calls setLayerType through reflection; any exception, such as the method being absent, is
     * ignored and the view keeps its layer type.
     */
    private static class LayerTypeHelper {
		protected static void applyLayerType(View webView, int layerType) {
			try {
				View.class.getMethod("setLayerType", int.class, Paint.class).invoke(webView, layerType, null);
			} catch (Exception e) {}
		}
	}
}
