/*
 * Fills one list row per Thread with a rounded icon, its URL-decoded and shortened name, its
 * member, post and view counts, and a last-update time formatted by GlobalData.getStandardTime.
 * Rows whose isNewPost flag is set get a highlight background and a bold black time, and the
 * others get the plain style back. Rows are recycled, and their child views are cached in a holder
 * kept in the view's tag.
 */
package jp.welvivo.frienger.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.baseclass.Thread;

public class ListThreadAdapter extends ArrayAdapter<Thread> {

	private ArrayList<Thread> items;
	private Context context;
	PopupWindow tutorial;

	public ListThreadAdapter(Context context, int textViewResourceId, ArrayList<Thread> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ThreadViewHolder holder;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(context.getResources().getIdentifier("fg_thread_list_item", "layout",
					context.getPackageName()), parent, false);
			holder = new ThreadViewHolder();
			holder.imgIcon = (ImageView) convertView.findViewById(context.getResources().getIdentifier("imgIcon", "id",
					context.getPackageName()));
			holder.txtThreadName = (TextView) convertView.findViewById(context.getResources().getIdentifier(
					"txtThreadName", "id", context.getPackageName()));
			holder.txtTotalMember = (TextView) convertView.findViewById(context.getResources().getIdentifier(
					"txtTotalMember", "id", context.getPackageName()));
			holder.txtLastUpdate = (TextView) convertView.findViewById(context.getResources().getIdentifier(
					"txtLastUpdate", "id", context.getPackageName()));
			holder.txtTotalPost = (TextView) convertView.findViewById(context.getResources().getIdentifier("txtTotalPost",
					"id", context.getPackageName()));
			holder.txtTotalView = (TextView) convertView.findViewById(context.getResources().getIdentifier("txtTotalView",
					"id", context.getPackageName()));

			convertView.setTag(holder);
		} else {
			holder = (ThreadViewHolder) convertView.getTag();
		}
		Thread item = items.get(position);
		if (item != null) {
			// EXACTLY scales the decoded icon to the target view size, RoundedBitmapDisplayer(5)
			// rounds its corners with a 5 pixel radius, and the default thread icon covers a
			// failed load or an empty URI.
			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							context.getResources().getIdentifier("fg_default_thread_icon_ss", "drawable",
									context.getPackageName()))
					.showImageForEmptyUri(
							context.getResources().getIdentifier("fg_default_thread_icon_ss", "drawable",
									context.getPackageName())).displayer(new RoundedBitmapDisplayer(5)).build();
			ImageLoader.getInstance().displayImage(item.getIcon(), holder.imgIcon, options, new ImageLoadingListener() {

				@Override
				public void onLoadingStarted(String arg0, View arg1) {

				}

				@Override
				public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {

				}

				@Override
				public void onLoadingComplete(String arg0, View arg1, Bitmap arg2) {

				}

				@Override
				public void onLoadingCancelled(String arg0, View arg1) {

				}
			});
			// UTF-8 is a charset every Java platform must support, so this catch is not expected
			// to run.
			try {
				// Thread names are stored URL-encoded; for example "My+Thread" decodes to "My
				// Thread".
				String s = URLDecoder.decode(item.getThreadName(), "UTF-8");
				// A name of up to 30 characters is shown whole; a 40-character name becomes its
				// first 29 characters plus "...", 32 in all.
				if (s.length() <= 30) {
					holder.txtThreadName.setText(s);
				} else {
					holder.txtThreadName.setText(s.substring(0, 29) + "...");
				}

			} catch (UnsupportedEncodingException e) {
			}

			holder.txtTotalMember.setText(String.valueOf(item.getTotalMember()));
			holder.txtTotalPost.setText(String.valueOf(item.getTotalPost()));
			holder.txtLastUpdate.setText(GlobalData.getStandardTime(item.getTimeUpdate()));
			holder.txtTotalView.setText(String.valueOf(item.getViewCount()));

			// Each branch sets the background, color and typeface, because a recycled row would
			// otherwise keep the previous thread's highlight.
			if (item.isNewPost == true) {
				convertView.setBackgroundResource(context.getResources().getIdentifier("fg_viewedNotify", "color",
						context.getPackageName()));

				holder.txtLastUpdate.setTextColor(Color.BLACK);
				holder.txtLastUpdate.setTypeface(Typeface.DEFAULT_BOLD);
			} else {
				// Resource id 0 removes the highlight background.
				convertView.setBackgroundResource(0);
				// getIdentifier yields a color resource id, and getColor turns it into the actual
				// color value.
				holder.txtLastUpdate.setTextColor(context.getResources().getColor(
						context.getResources().getIdentifier("fg_text_grey", "color", context.getPackageName())));
				holder.txtLastUpdate.setTypeface(Typeface.DEFAULT);
			}

		}
		return convertView;
	}

	static class ThreadViewHolder {
		TextView txtThreadName, txtTotalMember, txtLastUpdate, txtTotalPost, txtTotalView;
		ImageView imgIcon;
	}
}
