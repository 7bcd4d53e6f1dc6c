/*
 * Fills the rows of a post detail list for a PostDetailActitity, finding layouts, ids and
 * drawables by name through getIdentifier. getView reuses rows through a view holder in the row
 * tag. It shows "position.author", a like icon for the liked state, content drawn by one of three
 * paths, the like count, the time, the avatar and an optional post image. It then sets click
 * handlers: the avatar opens the user's own or another user's timeline, the image opens a dialog,
 * the like icon starts a LikeOrDislike task, and the count opens ListUserActivity. The activity
 * passed in serves both as the context for resource lookups and for starting activities.
 */
package jp.welvivo.frienger.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ListUserActivity;
import jp.welvivo.frienger.MyTimelineActivity;
import jp.welvivo.frienger.OtherTimelineActivity;
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.connect.LikeOrDislike;
import jp.welvivo.frienger.utils.Log;

public class PostDetailAdapter extends ArrayAdapter<Post> {

	private ArrayList<Post> items;
	private Context context;
	boolean isJoined;
	PostDetailActitity act;

	public PostDetailAdapter(Context mContext, int viewResourceId, ArrayList<Post> objects,
			boolean isJoined, PostDetailActitity mAct) {
		super(mContext, viewResourceId, objects);
		this.items = objects;
		// Resource lookups use the activity rather than mContext; getContext() still returns
		// mContext and is used only to get the inflater.
		this.context = mAct;
		this.isJoined = isJoined;
		this.act = mAct;
	}

	static class PostDetailViewHolder {
		TextView txtTitle;
		TextView txtContent;
		TextView txtTimeUpdate;
		TextView txtPosition;
		TextView txtTotalLike;

		ImageView imgAvatar;
		ImageView imgImage;
		ImageView imgLikeThread;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		PostDetailViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);

			v = vi.inflate(
					this.context
							.getResources()
							.getIdentifier(
									"fg_post_detail_item_layout",
									"layout",
									this.context.getPackageName()),
					parent, false);

			holder = new PostDetailViewHolder();

			holder.txtTitle = (TextView) v.findViewById(this.context
					.getResources()
					.getIdentifier("txtThreadTitle", "id",
							this.context.getPackageName()));

			holder.txtContent = (TextView) v.findViewById(this.context
					.getResources()
					.getIdentifier("txtThreadDescription", "id",
							this.context.getPackageName()));

			holder.txtTimeUpdate = (TextView) v.findViewById(this.context
					.getResources()
					.getIdentifier("txtTimeCreated", "id",
							this.context.getPackageName()));

			holder.imgAvatar = (ImageView) v.findViewById(this.context
					.getResources()
					.getIdentifier("imgThreadIcon", "id",
							this.context.getPackageName()));

			holder.txtTotalLike = (TextView) v.findViewById(this.context
					.getResources()
					.getIdentifier("txtLikeThreadNumber", "id",
							this.context.getPackageName()));

			holder.imgImage = (ImageView) v.findViewById(this.context
					.getResources()
					.getIdentifier("imgPostImage", "id",
							this.context.getPackageName()));

			holder.imgLikeThread = (ImageView) v
					.findViewById(context
							.getResources()
							.getIdentifier(
									"imgLikeThread",
									"id",
									this.context.getPackageName()));

			v.setTag(holder);
		} else {
			holder = (PostDetailViewHolder) v.getTag();
		}

		final Post item = items.get(position);
		if (item != null) {

			// With position 3 and author "Ken" the title reads "3.Ken".
			holder.txtTitle.setText(item.getPostPosition() + "."
					+ item.getAuthorName());

			// Both branches set an icon because a recycled row may still show the previous post's
			// like state.
			if (item.isLiked()) {
				holder.imgLikeThread
						.setImageResource(context
								.getResources()
								.getIdentifier(
										"fg_thread_1st_like_button_small_active",
										"drawable",
										this.context.getPackageName()));
			} else {
				holder.imgLikeThread
						.setImageResource(context
								.getResources()
								.getIdentifier(
										"fg_thread_1st_like_button_small",
										"drawable",
										this.context.getPackageName()));
			}

			// postContent holds the first four characters only when the content is longer than 4,
			// so content that is exactly "RT:@" falls through to the plain-text branch.
			String postContent = "";
			if (item.getPostContent().length() > 4)
				postContent = item.getPostContent().substring(0, 4);

			Log.printLog(2, "text Content: " + item.getTextContent());

			// Text content that starts with '@' goes to showSpanText; the web-view flag is set
			// when the post content is not a JSON object.
			if (!item.getTextContent().equals("")
					&& item.getTextContent().charAt(0) == '@') {
				boolean isWebView = !GlobalData.isJSONObject(item
						.getPostContent());

				GlobalData.showSpanText(holder.txtContent,
						item.getTextContent(), isWebView,
						item.getBold_indexes(), item.getFontSize(),
						new View.OnClickListener() {

							@Override
							public void onClick(View v) {
							}
						});
			} else if (postContent.equals("RT:@")) {
				// Retweeted post: the first line becomes a link, the rest keeps its line breaks and spaces
				holder.txtContent.setText(item.getPostContent());
				// Only the first newline splits the content; with no newline the plain text set
				// just above stays.
				for (int k = 0; k < item.getPostContent().length(); k++) {
					if (item.getPostContent().charAt(k) == '\n') {
						// Example: "RT:@bob\nhi there" gives s = "RT:@bob" and ss =
						// "<br/>hi&#160;there". The replacements are needed because HTML collapses
						// newlines and runs of spaces.
						String s = item.getPostContent().substring(0, k);
						String ss = item.getPostContent()
								.substring(k, item.getPostContent().length())
								.replace("\n", "<br/>").replace(" ", "&#160;");
						holder.txtContent.setText(Html.fromHtml("<a href='#'>"
								+ s + "</a>" + ss));
						break;
					}
				}
			} else {
				// The plain text is set first, then showRichText is given the same view and the
				// post.
				holder.txtContent.setText(item.getPostContent());
				GlobalData.showRichText(holder.txtContent, item);
			}

			// Visibility is set in both branches because the row may be recycled.
			if (item.getTotalLike() == 0) {
				holder.txtTotalLike.setVisibility(View.GONE);
			} else {
				holder.txtTotalLike.setVisibility(View.VISIBLE);
				holder.txtTotalLike.setText(item.getTotalLike() + "");
			}

			holder.txtTimeUpdate.setText(GlobalData.getStandardTime(item
					.getTimeUpdate()));

			// Avatars are rounded with radius 10 and fall back to the small default user icon;
			// post images use a media background and no rounding. RGB_565 uses half the bytes per
			// pixel of ARGB_8888.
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

			DisplayImageOptions optionMessage = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							this.context
									.getResources()
									.getIdentifier(
											"fg_chat_bg_media_00",
											"drawable",
											this.context.getPackageName()))
					.showImageForEmptyUri(
							this.context
									.getResources()
									.getIdentifier(
											"fg_chat_bg_media_00",
											"drawable",
											this.context.getPackageName()))
					.build();

			ImageLoader.getInstance().displayImage(item.getAuthorAvatar(),
					holder.imgAvatar, optionUser);

			// An empty image URL hides the image view; otherwise it is shown and loaded.
			if (!item.getPostImg().equals("")) {

				holder.imgImage.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.getPostImg(),
						holder.imgImage, optionMessage);

			} else {
				holder.imgImage.setVisibility(View.GONE);
			}

			// Listeners are set on every bind so they capture this row's final item, not one from
			// an earlier binding of the recycled row.
			holder.imgAvatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The own timeline opens without extras; another user's timeline gets the
					// author id under "userId".
					if (item.getAuthorId().equals(GlobalData.USER_ID)) {
						Intent i = new Intent(act, MyTimelineActivity.class);
						act.startActivity(i);
					} else {
						Intent i = new Intent(act, OtherTimelineActivity.class);
						i.putExtra("userId", item.getAuthorId());
						act.startActivity(i);
					}
				}
			});

			holder.imgImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GlobalData.showDialogImage(item.getPostImg(), context,
							GlobalData.DEFAULT_IMG_VIEW);
				}
			});

			// Held in a final local so the listeners below can capture it.
			final String postId = item.getId();

			holder.imgLikeThread.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Each tap creates and runs a new task for this post.
					new LikeOrDislike(act, 3, postId)
							.execute();
				}
			});

			// The listener is set only when there are likes. A recycled row may keep an older
			// listener, but when the count is 0 the view is GONE above and takes no clicks.
			if (item.getTotalLike() > 0) {
				holder.txtTotalLike.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						Intent inti = new Intent(act, ListUserActivity.class);
						inti.putExtra("id", postId);
						inti.putExtra("list_type", 4);
						act.startActivity(inti);
					}
				});
			}
		}

		return v;
	}

}
