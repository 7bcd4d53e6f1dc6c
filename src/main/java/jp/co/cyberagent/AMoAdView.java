package jp.co.cyberagent;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 広告ビュー: 広告サーバーからバナーを取得して表示し、ローテーション中は一定間隔で次のバナーに切り替える
 */
public class AMoAdView extends RelativeLayout
{
	/** Time between two banners while rotating. */
	static final long ROTATION_INTERVAL = 30000L;
	/** Banner size when the view has no size of its own, in dp. */
	private static final int BANNER_WIDTH_DP = 320;
	private static final int BANNER_HEIGHT_DP = 50;

	Context context;
	String spotId;
	/** Query parameters of the request besides the spot id. */
	Map<String, String> requestOptions = new HashMap<String, String>();
	DisplayMetrics attributes;
	AdRequest adRequest;
	String requestUrl;
	String adUrl;
	AdCallback adCallback;
	int callbackCount;
	boolean refreshing;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final AdRefreshRunnable refreshRunnable = new AdRefreshRunnable(this);
	private int rotationAnimation;
	private boolean clickAnimation;
	private boolean rotating;
	private boolean emptyAd;
	/** Whether a load is under way: nextBanner is its banner until displayAd or a failed fetchAd ends it. */
	private volatile boolean loading;
	/** The banner shown, and the one being loaded. */
	private ImageBannerView banner;
	private ImageBannerView nextBanner;

	public AMoAdView(Context context)
	{
		super(context);
		this.context = context;
	}

	public void setSid(String sid)
	{
		spotId = sid;
	}

	public void setCallback(AdCallback callback)
	{
		adCallback = callback;
	}

	/** 0: the banner follows the screen's orientation; 1: portrait banner; 2: landscape banner. */
	public void setContentSizeIdentifier(int identifier)
	{
		if (identifier == 1)
			requestOptions.put("orientation", "portrait");
		else if (identifier == 2)
			requestOptions.put("orientation", "landscape");
		else
			requestOptions.remove("orientation");
	}

	/** How the next banner comes in: 0 none, 1 fade, 2 slide from the right, 3 slide from below, 4 zoom. */
	public void setRotationAnimation(int animation)
	{
		rotationAnimation = animation;
	}

	/** Whether a tapped banner grows before its link opens. */
	public void setClickAanimation(boolean enabled)
	{
		clickAnimation = enabled;
		if (banner != null)
			banner.animationEnabled = enabled;
	}

	/** Loads an ad; the callback hears of its result. */
	public void requestFreshAd()
	{
		callbackCount = 0;
		refreshAd();
	}

	public void startRotation()
	{
		rotating = true;
		postRunnable(Boolean.valueOf(true), refreshRunnable);
	}

	public void stopRotation()
	{
		rotating = false;
		refreshing = false;
		handler.removeCallbacks(refreshRunnable);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		stopRotation();
		super.onDetachedFromWindow();
	}

	DisplayMetrics readAttributes()
	{
		return getResources().getDisplayMetrics();
	}

	/** Runs off the UI thread: reads the settings once, then makes this load's URL. */
	void prepareAdRequest()
	{
		if (adRequest == null)
			new AdInitRunnable(this).run();
		String orientation = requestOptions.get("orientation");
		adUrl = requestUrl;
		if (orientation == null)
		{
			orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? "landscape" : "portrait";
			adUrl += "&orientation=" + orientation;
		}
		nextBanner.orientation = orientation;
	}

	/** Runs off the UI thread: asks the server for an ad and loads its image. False when it cannot. */
	boolean fetchAd(String url)
	{
		HttpURLConnection connection = null;
		try
		{
			connection = (HttpURLConnection) new URL(url).openConnection();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return loading = false;
			String response = read(connection.getInputStream());
			// The server answers {} when the spot has no ad.
			emptyAd = !new JSONObject(response).has("src");
			if (!emptyAd)
			{
				nextBanner.parseResponse(response);
				if (!nextBanner.loadImage())
					return loading = false;
			}
			return true;
		}
		catch (IOException e)
		{
			return loading = false;
		}
		catch (JSONException e)
		{
			return loading = false;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/** Runs on the UI thread: shows the banner just loaded in place of the one shown. */
	void displayAd()
	{
		loading = false;
		if (emptyAd)
			return;
		boolean first = banner == null;
		banner = nextBanner;
		ViewGroup.LayoutParams size = getLayoutParams();
		float density = attributes.density;
		banner.bannerWidth = size != null && size.width > 0 ? size.width : Math.round(BANNER_WIDTH_DP * density);
		banner.bannerHeight = size != null && size.height > 0 ? size.height : Math.round(BANNER_HEIGHT_DP * density);
		banner.animationEnabled = clickAnimation;
		banner.buildLayout();
		removeAllViews();
		addView(banner);
		Animation animation = first ? null : rotationAnimation();
		if (animation != null)
		{
			animation.setDuration(500L);
			banner.startAnimation(animation);
		}
	}

	boolean isEmptyAd()
	{
		return emptyAd;
	}

	/** Runs on the UI thread: loads the next ad into a new banner, unless a load is under way. */
	void refreshAd()
	{
		if (loading)
			return;
		loading = true;
		nextBanner = new ImageBannerView(context);
		new AdLoadTask(this).execute();
	}

	/** Schedules the runnable while rotating, unless one is already waiting; delayed: after the rotation interval. */
	void postRunnable(Boolean delayed, Runnable runnable)
	{
		if (rotating && !refreshing)
		{
			refreshing = true;
			handler.postDelayed(runnable, delayed.booleanValue() ? ROTATION_INTERVAL : 0L);
		}
	}

	private Animation rotationAnimation()
	{
		switch (rotationAnimation)
		{
		case 1:
			return new AlphaAnimation(0f, 1f);
		case 2:
			return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f);
		case 3:
			return new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f, Animation.RELATIVE_TO_SELF, 0f);
		case 4:
			return new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		default:
			return null;
		}
	}

	private static String read(InputStream in) throws IOException
	{
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			return out.toString("UTF-8");
		}
		finally
		{
			in.close();
		}
	}
}
