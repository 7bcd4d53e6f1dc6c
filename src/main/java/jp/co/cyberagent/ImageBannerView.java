/*
 * Shows one banner ad either as a decoded bitmap in an ImageView or, for URLs ending in .gif, as a
 * WebView loading that URL. parseResponse reads the image and link URLs from the ad JSON,
 * loadImage fetches the image for the current orientation, and buildLayout adds the matching view
 * at the banner size, so each depends on the fields set by the previous one. Taps open the link,
 * after a one-second zoom when animation is enabled.
 */
package jp.co.cyberagent;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.View;
import android.view.animation.ScaleAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * バナー枠を作る (画像、またはGIFの場合はWebViewで表示する)
 */
final class ImageBannerView extends BaseBannerView
{
	private final String logTag = "BannerView";
	private final Boolean debugEnabled = Boolean.valueOf(false);

	private ImageView imageView;
	private WebView webView;

	String linkUrl;
	private String imageUrl;
	private String alternateImageUrl;
	private Bitmap bitmap;
	private Boolean isGif;
	private String currentUrl;

	ImageBannerView(Context context)
	{
		super(context);

		imageView = null;
		webView = null;
		linkUrl = "";
		imageUrl = "";
		alternateImageUrl = "";
		bitmap = null;
		isGif = Boolean.valueOf(false);
		currentUrl = "";
		imageView = new ImageView(this.context);
		webView = new WebView(this.context);
		// touchListener is declared further down, but field initializers run before the
		// constructor body, so it is already set here.
		webView.setOnTouchListener(touchListener);
		setOnClickListener(this);
	}

	@Override
	final boolean loadImage()
	{
		try
		{
			// Landscape uses the "alter" image read by parseResponse.
			if(orientation.equals("landscape"))
				currentUrl = alternateImageUrl;
			else
				currentUrl = imageUrl;
			// GIFs are not downloaded here; buildLayout passes the URL to the WebView instead.
			isGif = Boolean.valueOf(currentUrl.endsWith(".gif"));
			if(!isGif.booleanValue())
			{
				InputStream inputstream = (new URL(currentUrl)).openStream();
				try
				{
					bitmap = BitmapFactory.decodeStream(inputstream);
				}
				finally
				{
					inputstream.close();
				}
			}
			// decodeStream returns null for data it cannot decode, for example an HTML error page,
			// which makes this false.
			return isGif.booleanValue() || bitmap != null;
		}
		catch(MalformedURLException malformedurlexception)
		{
			// A failure is reported to fetchAd, which keeps the banner shown.
			if(debugEnabled.booleanValue())
				malformedurlexception.printStackTrace();
		}
		catch(IOException ioexception)
		{
			if(debugEnabled.booleanValue())
				ioexception.printStackTrace();
		}
		// Reached only after a malformed URL or an I/O error.
		return false;
	}

	@Override
	final void buildLayout()
	{
		super.buildLayout();
		// Clears earlier children so that a rebuild does not stack banners.
		removeAllViews();
		RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(bannerWidth, bannerHeight);
		setLayoutParams(layoutparams);
		// When the banner is not a GIF and bitmap is null, no child is added.
		if(isGif.booleanValue())
		{
			webView.loadUrl(currentUrl);
			addView(webView, layoutparams);
		} else
		if(bitmap != null)
		{
			imageView.setImageBitmap(bitmap);
			addView(imageView, layoutparams);
		}
	}

	@Override
	final void parseResponse(String response) throws JSONException
	{
		super.parseResponse(response);
		if(debugEnabled.booleanValue())
			Log.d(logTag, response);
		JSONObject jsonobject = new JSONObject(response);
		imageUrl = jsonobject.getString("src");
		linkUrl = jsonobject.getString("href");
		// The "alter" object is required only in landscape, and a missing key throws
		// JSONException.
		if(orientation.equals("landscape"))
		{
			JSONObject jsonobject1 = jsonobject.getJSONObject("alter");
			alternateImageUrl = jsonobject1.getString("src");
		}
	}

	View.OnTouchListener touchListener = new BannerTouchListener(this);

	@Override
	public final void onClick(View view)
	{
		super.onClick(view);
		// This zoom matches BannerTouchListener's: 1.3x about the centre in absolute pixels,
		// lasting 1000 ms.
		if(animationEnabled)
		{
			// 拡大アニメーションの終了後にリンクを開く
			ScaleAnimation scaleanimation = new ScaleAnimation(1.0F, 1.3F, 1.0F, 1.3F, 0, bannerWidth / 2, 0, bannerHeight / 2);
			scaleanimation.setDuration(1000L);
			scaleanimation.setAnimationListener(new BannerAnimationListener(ImageBannerView.this));
			startAnimation(scaleanimation);
		} else
		{
			openLink(linkUrl);
		}
	}
}
