package jp.co.cyberagent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.RelativeLayout;

import org.json.JSONException;

/**
 * バナー枠の基底クラス: 向き、大きさ、クリックアニメーションの設定と、リンクを開く処理
 */
abstract class BaseBannerView extends RelativeLayout implements View.OnClickListener
{
	final Context context;
	/** "landscape" or "portrait": which of the ad's images is shown. */
	String orientation = "portrait";
	int bannerWidth;
	int bannerHeight;
	boolean animationEnabled;

	BaseBannerView(Context context)
	{
		super(context);
		this.context = context;
	}

	/** Loads the banner's image; runs off the UI thread. False when the image could not be had. */
	abstract boolean loadImage();

	/** Builds the views for the loaded ad; runs on the UI thread. Subclasses add their views after this. */
	void buildLayout()
	{
		// A banner scaled by the click animation comes back to its size.
		clearAnimation();
	}

	/** Reads the ad server's answer; subclasses read their own fields after this. */
	void parseResponse(String response) throws JSONException
	{
	}

	@Override
	public void onClick(View view)
	{
	}

	/** Opens the ad's link in the browser. */
	void openLink(String url)
	{
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
