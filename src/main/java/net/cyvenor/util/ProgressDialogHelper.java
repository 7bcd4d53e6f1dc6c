package net.cyvenor.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * One progress dialog at a time for the SDK's screens. It may be called from any thread: showing and
 * dismissing are posted in order to the UI thread.
 */
public final class ProgressDialogHelper {

	private static final Handler handler = new Handler(Looper.getMainLooper());

	private static ProgressDialog dialog = null;

	private ProgressDialogHelper() {
	}

	public static void show(Activity activity, String message) {
		show(activity, false, message);
	}

	public static void show(final Activity activity, final boolean cancelable, final String message) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				close();
				if (!activity.isFinishing()) {
					dialog = new ProgressDialog(activity);
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setMessage(message);
					dialog.setCancelable(cancelable);
					dialog.show();
				}
			}
		});
	}

	public static void dismiss() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				close();
			}
		});
	}

	private static void close() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		dialog = null;
	}
}
