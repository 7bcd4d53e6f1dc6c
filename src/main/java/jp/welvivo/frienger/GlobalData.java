package jp.welvivo.frienger;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.welvivo.frienger.adapter.ThreadTimelineAdapter;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.baseclass.Thread;
import jp.welvivo.frienger.ui.CustomEditText;
import jp.welvivo.frienger.utils.Log;
import jp.welvivo.frienger.utils.MCrypt;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The community's shared state (identity, server, paging cursors, flags, objects handed between
 * screens) and its helpers: server requests, the h= authentication token, the network and
 * maintenance checks, and text/image helpers for the screens.
 */
public class GlobalData {

	// Server and identity. BASE_URL comes from the settings file ("api"); until then, or when the
	// settings file cannot be read on a first run, it is the system property frienger.base_url.
	public static String BASE_URL = System.getProperty("frienger.base_url", "http://127.0.0.1:8080");
	public static String APP_ID = "";
	public static String APP_SECRET_KEY = "";
	public static String UUID = "";
	public static String USER_ID = "";
	public static String USER_NAME = "";
	public static String USER_DEVICE_ID = "";
	public static String OS = "android";
	public static String LANGUAGE = "en";
	public static String CONFIG_FILE;
	public static boolean DEBUG_MODE = false;

	// SharedPreferences files.
	public static final String SETTING_KEY = "frienger_setting";
	public static final String LOW_MEMORY = "frienger_low_memory";
	public static final String THREAD_KEY = "frienger_thread";
	public static final String TIMELIME_KEY = "frienger_timeline";
	public static final String TUTORIAL_KEY = "frienger_tutorial";
	public static final String SETTING_LANGUAGE = "frienger_language";

	// State flags. While IS_MAINTAINCE or LOST_CONNECTION is set the tasks skip their callbacks.
	public static boolean IS_MAINTAINCE = false;
	public static boolean LOST_CONNECTION = false;
	public static boolean isQuit = false;
	public static boolean isRunning = false;
	public static boolean ISBLOCKED = false;
	public static boolean IS_LOW_MEMORY = false;
	public static boolean UPDATE_GAME = false;
	public static boolean wvPlaying = false;

	// Paging cursors (oids) and offsets.
	public static String TL_MIN_ID = "", TL_MAX_ID = "";
	public static String MY_TL_MIN_ID = "", MY_TL_MAX_ID = "";
	public static String NEW_THREAD_MIN_ID = "", NEW_THREAD_MAX_ID = "";
	public static String LIST_JOINED_MIN_ID = "";
	public static int POST_DETAIL_MIN_ID = 0, MY_THREAD_MIN = 0, HOT_THREAD_MIN_P = 0, USER_MEMBER_LIST_MIN_ID = 0,
			NOTIFICATION_LIST_MIN_ID = 0, INVITE_FRIEND_MIN_ID = 0;
	public static int NOTIFICATION_NUMBER = 0;

	// Kinds of image shown by showDialogImage.
	public static final int DEFAULT_IMG_VIEW = 0;
	public static final int AVATAR_IMG_VIEW = 1;
	public static final int COVER_IMG_VIEW = 2;

	/** The screen created last; null means the static state was lost (see resetApp). */
	public static Context application = null;
	public static String IMAGE_PATH_CAMERA = "";
	public static ArrayList<String> arr;
	public static ArrayList<String> ParamsValue = new ArrayList<String>();
	public static ArrayList<ArrayList<Thread>> HOME_LIST_THREAD;
	public static Thread myThread, newThread;
	public static BitmapLoader imageLoader = new BitmapLoader();

	/** Loads a picture by URL through Universal Image Loader, on the caller's thread. */
	public static class BitmapLoader {
		public Bitmap getBitmap(String url) {
			return ImageLoader.getInstance().loadImageSync(url);
		}
	}

	/** Longest side of an uploaded picture. */
	private static final int UPLOAD_MAX = 960;

	/**
	 * The h= token: base64 (URL-safe, unpadded) of "APP_ID:time:MD5(APP_SECRET_KEY + time)", time
	 * in epoch seconds; the server recomputes the digest with the app's secret.
	 */
	public static String getAuthentication() {
		String time = Long.toString(System.currentTimeMillis() / 1000);
		String token = MCrypt.Base64Encode(APP_ID + ":" + time + ":" + MCrypt.MD5Encrypt(APP_SECRET_KEY + time));
		return token.replace("\n", "").replace('+', '-').replace('/', '_').replace("=", "");
	}

	public static HttpClient getNewHttpClient(HttpParams params) {
		return new DefaultHttpClient(params);
	}

	public static String getDataFromServer(String url, Context ctx) {
		return getDataFromServer(url, ctx, 0);
	}

	/**
	 * GETs url and returns the body, or "" on any failure. Mode 0 (the community's screens) checks
	 * the network and the maintenance answer and sets LOST_CONNECTION / IS_MAINTAINCE; mode 1 (a
	 * call from the game) is silent.
	 */
	public static String getDataFromServer(String url, Context ctx, int mode) {
		if (url == null) {
			return "";
		}
		if (mode == 0) {
			checkNetworkStatus(ctx);
			if (LOST_CONNECTION) {
				return "";
			}
		}
		HttpClient client = null;
		try {
			HttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 10000);
			HttpConnectionParams.setSoTimeout(params, 10000);
			client = getNewHttpClient(params);
			HttpResponse response = client.execute(new HttpGet(quoteUrl(url)));
			String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
			if (mode == 0 && checkMaintainceMode(body, ctx)) {
				IS_MAINTAINCE = true;
			}
			return body;
		} catch (IOException e) {
			Log.printLog(2, getLogMessage("get " + url + ": " + e));
			if (mode == 0) {
				// the server cannot be reached
				lostConnection(ctx);
			}
		} catch (Exception e) {
			Log.printLog(2, getLogMessage("get " + url + ": " + e));
		} finally {
			if (client != null) {
				client.getConnectionManager().shutdown();
			}
		}
		return "";
	}

	/** Percent-encodes the spaces and non-ASCII characters of url, leaving %XX as it is. */
	private static String quoteUrl(String url) {
		StringBuilder quoted = new StringBuilder();
		for (byte b : url.getBytes(StandardCharsets.UTF_8)) {
			int c = b & 0xff;
			if (c <= ' ' || c >= 0x7f || c == '"' || c == '<' || c == '>' || c == '|' || c == '\\' || c == '^' || c == '`'
					|| c == '{' || c == '}') {
				quoted.append(String.format("%%%02X", c));
			} else {
				quoted.append((char) c);
			}
		}
		return quoted.toString();
	}

	/** A body {"result_code": 9999} means the server is in maintenance: the user is told. */
	public static boolean checkMaintainceMode(String body, Context ctx) {
		try {
			if (body != null && new JSONObject(body).optInt("result_code") == 9999) {
				showNotice(ctx);
				return true;
			}
		} catch (JSONException e) {
			// not a JSON object: no maintenance answer
		}
		return false;
	}

	/** Sets LOST_CONNECTION, and tells the user, when the device has no network. */
	public static void checkNetworkStatus(Context ctx) {
		if (ctx == null) {
			return;
		}
		ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			lostConnection(ctx);
		}
	}

	private static void lostConnection(Context ctx) {
		if (!LOST_CONNECTION && !IS_MAINTAINCE) {
			showNotice(ctx);
		}
		LOST_CONNECTION = true;
	}

	/**
	 * Maintenance and lost connection stop the screens' callbacks: the error screen tells the user,
	 * and closing it leaves the community (isQuit closes each screen as it comes back).
	 */
	private static void showNotice(final Context ctx) {
		if (ctx == null || LOST_CONNECTION || IS_MAINTAINCE) {
			return;
		}
		isQuit = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(ctx, ErrorActivity.class);
				if (!(ctx instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				ctx.startActivity(intent);
			}
		});
	}

	/** Restores the identity kept in the preferences after the process lost its static state. */
	public static void getDataInLowMemoryMode(Context ctx) {
		SharedPreferences low = ctx.getSharedPreferences(LOW_MEMORY, Context.MODE_PRIVATE);
		APP_ID = low.getString("app_id", APP_ID);
		APP_SECRET_KEY = low.getString("app_secret_key", APP_SECRET_KEY);
		UUID = low.getString("uuid", UUID);
		USER_DEVICE_ID = low.getString("userDeviceId", USER_DEVICE_ID);
		USER_ID = low.getString("user_id", USER_ID);
		SharedPreferences setting = ctx.getSharedPreferences(SETTING_KEY, Context.MODE_PRIVATE);
		BASE_URL = setting.getString("api", BASE_URL);
		USER_ID = setting.getString("user_id", USER_ID);
	}

	/** Forgets the stored user (another game user on this device). */
	public static void resetAllData(Context ctx) {
		ctx.getSharedPreferences(SETTING_KEY, Context.MODE_PRIVATE).edit().remove("user_id").remove("userName")
				.remove("userAvatar").remove("tutorial").commit();
		ctx.getSharedPreferences(THREAD_KEY, Context.MODE_PRIVATE).edit().clear().commit();
		ctx.getSharedPreferences(TIMELIME_KEY, Context.MODE_PRIVATE).edit().clear().commit();
		ctx.getSharedPreferences(TUTORIAL_KEY, Context.MODE_PRIVATE).edit().clear().commit();
		ctx.getSharedPreferences(LOW_MEMORY, Context.MODE_PRIVATE).edit().remove("user_id").commit();
		USER_ID = "";
	}

	/**
	 * A screen came up without the community's state (the process was restarted): the community
	 * starts again from StartActivity, which restores the state from the preferences.
	 */
	public static void resetApp(Activity act) {
		IS_LOW_MEMORY = true;
		Intent intent = new Intent(act, StartActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		act.startActivity(intent);
		act.finish();
	}

	public static void trackUserBehavior(String action, Context ctx) {
		Log.printLog(3, "track: " + action + " in " + (ctx == null ? null : ctx.getClass().getSimpleName()));
	}

	public static String getStandardTime(int time) {
		return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(time * 1000L));
	}

	public static String getLogMessage(String message) {
		return "[frienger] " + message;
	}

	public static boolean isJSONObject(String text) {
		try {
			new JSONObject(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/** The size {width, height} of a picture of w x h scaled to fit the upload limit. */
	public static float[] resizeImage(int w, int h) {
		float scale = Math.min(1f, (float) UPLOAD_MAX / Math.max(1, Math.max(w, h)));
		return new float[] { w * scale, h * scale };
	}

	/** Decodes a picture sampled down to about reqWidth x reqHeight, and closes the stream. */
	public static Bitmap decodeSampledBitmapFromResourceMemOpt(InputStream in, int reqWidth, int reqHeight) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			byte[] data = out.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight) {
				sample *= 2;
			}
			options.inJustDecodeBounds = false;
			options.inSampleSize = sample;
			return BitmapFactory.decodeStream(new ByteArrayInputStream(data), null, options);
		} catch (IOException e) {
			Log.printLog(2, getLogMessage(e.getMessage()));
			return null;
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				Log.printLog(2, getLogMessage(e.getMessage()));
			}
		}
	}

	/** Shows a rich post (bold ranges, font size); a plain post keeps the text already shown. */
	public static void showRichText(TextView tv, Post post) {
		if (post.getBold_indexes() == null && post.getFontSize().equals("")) {
			return;
		}
		tv.setText(richText(post.getTextContent(), post.getBold_indexes(), post.getFontSize()));
	}

	/** Shows a rich text whose "@N" mention (span's link) is clickable. */
	public static void showRichText(TextView tv, String text, JSONArray boldIndexes, String fontSize,
			ThreadTimelineAdapter.ClickableString span) {
		SpannableString rich = richText(text, boldIndexes, fontSize);
		int start = span.getLink() == null ? -1 : text.indexOf(span.getLink());
		if (start >= 0) {
			rich.setSpan(span, start, start + span.getLink().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(rich);
	}

	/**
	 * Shows a reply "@N text": the "@N" calls listener when tapped; a rich text (plain false) also
	 * gets its bold ranges and size.
	 */
	public static void showSpanText(TextView tv, String text, boolean plain, JSONArray boldIndexes, String fontSize,
			final View.OnClickListener listener) {
		SpannableString span = plain ? new SpannableString(text) : richText(text, boldIndexes, fontSize);
		int end = 0;
		while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
			end++;
		}
		if (text.startsWith("@") && end > 1) {
			span.setSpan(new ClickableSpan() {
				@Override
				public void onClick(View widget) {
					listener.onClick(widget);
				}
			}, 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(span);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}

	private static SpannableString richText(String text, JSONArray boldIndexes, String fontSize) {
		SpannableString span = new SpannableString(text);
		for (int i = 0; boldIndexes != null && i < boldIndexes.length(); i++) {
			JSONObject bold = boldIndexes.optJSONObject(i);
			if (bold == null) {
				continue;
			}
			int start = Math.max(0, bold.optInt("start")), end = Math.min(text.length(), bold.optInt("end"));
			if (start < end) {
				span.setSpan(new StyleSpan(Typeface.BOLD), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		int size = "small".equals(fontSize) ? CustomEditText.smallSize : "normal".equals(fontSize) ? CustomEditText.normalSize
				: "large".equals(fontSize) ? CustomEditText.largeSize : 0;
		if (size > 0) {
			span.setSpan(new AbsoluteSizeSpan(size, true), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return span;
	}

	/** Shows the picture at url full screen; a tap closes it. */
	public static void showDialogImage(String url, Context ctx, int kind) {
		final Dialog dialog = new Dialog(ctx, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		ImageView image = new ImageView(ctx);
		image.setScaleType(kind == COVER_IMG_VIEW ? ImageView.ScaleType.FIT_CENTER : ImageView.ScaleType.CENTER_INSIDE);
		image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(image, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		ImageLoader.getInstance().displayImage(url, image);
		dialog.show();
	}

	/** Shows fullText with its part coloredPart in color. */
	public static void setTextColor(TextView tv, String fullText, String coloredPart, int color) {
		SpannableString span = new SpannableString(fullText);
		int start = coloredPart == null ? -1 : fullText.indexOf(coloredPart);
		if (start >= 0) {
			span.setSpan(new ForegroundColorSpan(color), start, start + coloredPart.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		tv.setText(span);
	}
}
