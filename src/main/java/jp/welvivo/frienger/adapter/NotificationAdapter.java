/*
 * Turns each Notification in the list into a list row, finding every layout, view id, color,
 * string and drawable by name at runtime through getIdentifier on the context's package. getView
 * reuses recycled rows through a view holder kept in the row tag, then sets the background from
 * the viewed flag and loads the avatar through the shared ImageLoader. It picks a highlighting
 * rule from the notification type: for most types updateNotifyContent first shortens a long user
 * name in both the name and the content, and setTextColor then colors and bolds the name and one
 * other phrase. The shortening writes back into the Notification held in the list, so the list's
 * items change as rows are drawn.
 */
package jp.welvivo.frienger.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import jp.welvivo.frienger.baseclass.Notification;

public class NotificationAdapter extends ArrayAdapter<Notification> {

	/**
	 * The same list handed to the superclass; getView reads rows from it directly by position.
	 */
	private ArrayList<Notification> items;
	private Context context;

	public NotificationAdapter(Context mContext, int viewResourceId,
			ArrayList<Notification> items) {
		super(mContext, viewResourceId, items);
		this.context = mContext;
		this.items = items;
	}

	static class NotificationViewHolder {
		LinearLayout llNotifyItem;
		ImageView imgUserAvatar;
		TextView txtContent;
		TextView txtTimeAgo;
	}

	/**
	 * Colors the whole text with fg_notifi_text, then gives the first occurrence of each non-empty
	 * separator the given color in bold. An empty separator, or one not found by indexOf, is
	 * skipped. For example, content "Ann liked Trip" with name "Ann" gets spans on 0 to 3. Any
	 * exception, such as a missing color resource, is only printed, so the row keeps whatever text
	 * and spans were already set.
	 */
	private void setTextColor(TextView v, String textContent,
			String nameSeperate, String titleSeperate, int color) {
		try {
			v.setText(textContent, TextView.BufferType.SPANNABLE);
			// The cast holds because the text was just set with BufferType.SPANNABLE.
			Spannable spannableText = (Spannable) v.getText();
			spannableText.setSpan(new ForegroundColorSpan(this.context
					.getResources().getColor(
							this.context.getResources().getIdentifier(
									"fg_notifi_text", "color",
									this.context.getPackageName()))), 0,
					textContent.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			// Only the first match is styled; a name that appears twice is highlighted once.
			if (!nameSeperate.equals("")) {
				int first = textContent.indexOf(nameSeperate);
				if (first != -1) {
					spannableText.setSpan(new ForegroundColorSpan(color),
							first, nameSeperate.length() + first,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannableText.setSpan(new StyleSpan(Typeface.BOLD), first,
							nameSeperate.length() + first,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

			if (!titleSeperate.equals("")) {
				int first = textContent.indexOf(titleSeperate);
				if (first != -1) {
					spannableText.setSpan(new ForegroundColorSpan(color),
							first, titleSeperate.length() + first,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannableText.setSpan(new StyleSpan(Typeface.BOLD), first,
							titleSeperate.length() + first,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Names longer than 10 characters become their first 9 plus "...". Every occurrence in the
	 * content is replaced too, so setTextColor can still find the name. "Christopher" (11) becomes
	 * "Christoph...". Run again, the 12-character result is cut to the same string, so repeated
	 * binds change nothing.
	 */
	private void updateNotifyContent(Notification notification) {
		if (notification.getUserName().length() > 10) {
			String userName = notification.getUserName();
			String userNameEdit = userName.substring(0, 9) + "...";
			notification.setUserName(userNameEdit);
			notification.setContent(notification.getContent().replace(userName,
					userNameEdit));
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		NotificationViewHolder holder;
		View v = convertView;

		// Inflates and looks up the views only for a new row; a recycled row brings its holder
		// from the tag.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(
					this.context
							.getResources()
							.getIdentifier(
									"fg_notification_list_item",
									"layout",
									this.context.getPackageName()), parent,
					false);

			holder = new NotificationViewHolder();

			holder.llNotifyItem = (LinearLayout) v.findViewById(context
					.getResources()
					.getIdentifier("llNotifyItem", "id",
							this.context.getPackageName()));

			holder.imgUserAvatar = (ImageView) v.findViewById(context
					.getResources()
					.getIdentifier("imgUserAvatar", "id",
							this.context.getPackageName()));

			holder.txtContent = (TextView) v.findViewById(context
					.getResources()
					.getIdentifier("txtContent", "id",
							this.context.getPackageName()));

			holder.txtTimeAgo = (TextView) v.findViewById(context
					.getResources()
					.getIdentifier("txtTimeAgo", "id",
							this.context.getPackageName()));

			v.setTag(holder);
		} else
			holder = (NotificationViewHolder) v.getTag();

		Notification notifi = items.get(position);
		if (notifi != null) {

			// 0 means the notification has not been viewed yet
			if (notifi.getViewed() == 0) {
				holder.llNotifyItem
						.setBackgroundResource(this.context
								.getResources()
								.getIdentifier("fg_viewedNotify", "color",
										this.context.getPackageName()));
			} else {
				holder.llNotifyItem.setBackgroundResource(this.context
						.getResources().getIdentifier("fg_white", "color",
								this.context.getPackageName()));
			}

			DisplayImageOptions optionUser = new DisplayImageOptions.Builder()
					.cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							this.context
									.getResources()
									.getIdentifier(
											"fg_default_user_icon_s",
											"drawable",
											this.context.getPackageName()))
					.showImageForEmptyUri(
							this.context
									.getResources()
									.getIdentifier(
											"fg_default_user_icon_s",
											"drawable",
											this.context.getPackageName()))
					.displayer(new RoundedBitmapDisplayer(10)).build();

			ImageLoader.getInstance().displayImage(notifi.getUserAvatar(),
					holder.imgUserAvatar, optionUser);

			// Types 1, 3, 4 and 5 highlight the thread title; 2, 6, 7, 9, 14 and 16 highlight the
			// localized fg_notify_type_post string; 10 to 13 and 100 highlight only the name. Any
			// other type is not shortened and gets only the base color.
			switch (notifi.getType()) {
			case 1:
			case 3:
			case 4:
			case 5:
				String title = notifi.getThread_title();
				updateNotifyContent(notifi);
				setTextColor(holder.txtContent, notifi.getContent(),
						notifi.getUserName(), title, Color.BLACK);
				break;
			case 2:
			case 6:
			case 7:
			case 9:
			case 14:
			case 16:
				String registeredPost = this.context
						.getResources().getString(
								this.context
										.getResources()
										.getIdentifier("fg_notify_type_post",
												"string",
												this.context.getPackageName()));
				updateNotifyContent(notifi);
				setTextColor(holder.txtContent, notifi.getContent(),
						notifi.getUserName(), registeredPost, Color.BLACK);
				break;
			case 10:
			case 11:
			case 12:
			case 13:
				updateNotifyContent(notifi);
				setTextColor(holder.txtContent, notifi.getContent(),
						notifi.getUserName(), "", Color.BLACK);
				break;
			case 100:
				updateNotifyContent(notifi);
				setTextColor(holder.txtContent, notifi.getContent(),
						notifi.getUserName(), "", Color.BLACK);
				break;
			default:
				setTextColor(holder.txtContent, notifi.getContent(), "", "",
						Color.BLACK);
				break;
			}

			holder.txtTimeAgo.setText(notifi.getCreated_time());
		}
		return v;
	}
}
