/*
 * Binds Post objects to list rows for two timeline screens, the user's own and someone else's, and
 * the constructor used decides which of the two activity fields is set. getView inflates the row
 * layout once per recycled view and caches its subviews in a
 * ThreadTimelineAdapter.TimeLineViewHolder stored as the view's tag. It then fills in the title,
 * the content text, the like/reply/retweet counters, the images and the like state. For a post
 * with a parent it also inflates a nested view showing the parent post. Every layout, id, string
 * and drawable is looked up by name through getIdentifier at run time, and the click handlers that
 * act test which activity is non-null before navigating, opening dialogs or sending like requests.
 */
package jp.welvivo.frienger.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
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
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.connect.LikeOrDislike;
import jp.welvivo.frienger.utils.Log;

public class MyTimelineAdapter extends ArrayAdapter<Post> {

	/**
	 * The same list that is handed to ArrayAdapter. getView and getItemViewType index into it
	 * directly, so it must stay in step with the adapter's count.
	 */
	private ArrayList<Post> items;

	/**
	 * Set only by the my-timeline constructor and null otherwise. Handlers test it before use.
	 */
	MyTimelineActivity act;
	/**
	 * Set only by the other-timeline constructor and null otherwise. Handlers test it before use.
	 */
	OtherTimelineActivity otherAct;
	/**
	 * Used for every by-name resource lookup against this app's package name.
	 */
	private Context context;
	/**
	 * Shared by all rows: each tap on any row's more button replaces it with a new window, so it
	 * refers to the popup shown last. The delete/report handler dismisses that popup.
	 */
	PopupWindow actionMore;

	/**
	 * 
	 * my time line
	 */
	public MyTimelineAdapter(Context context, int textViewResourceId, ArrayList<Post> items, MyTimelineActivity act) {
		// Passing items to the superclass makes getCount follow this list. otherAct stays null on
		// this screen.
		super(context, textViewResourceId, items);

		this.items = items;
		this.context = context;
		this.act = act;

	}

	/**
	 * other time line
	 */
	public MyTimelineAdapter(Context context, int textViewResourceId, ArrayList<Post> items,
			OtherTimelineActivity otherAct) {
		// Same as the other constructor, except that act stays null here.
		super(context, textViewResourceId, items);

		this.items = items;
		this.context = context;
		this.otherAct = otherAct;

	}

	/**
	 * Two types give ListView a separate recycle pool for each, so a row with a parent post is
	 * only reused for another such row. This count must stay above the largest value
	 * getItemViewType returns.
	 */
	@Override
	public int getViewTypeCount() {

		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		Post item = this.items.get(position);
		// 0: plain post, 1: retweet of another post
		return item.getParent() == null ? 0 : 1;
	}

	/**
	 * Reuses convertView when one is given, otherwise inflates and caches a new row. It then binds
	 * the post at position and sets new click listeners that capture that post, so a recycled row
	 * never keeps handlers for the post it showed before.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {
		ThreadTimelineAdapter.TimeLineViewHolder holder = null;
		View v = convertView;
		if (v == null) {

			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// getIdentifier returns 0 when no resource has that name, so renaming a layout or id
			// breaks these lookups at run time, not at compile time.
			int resId = context.getResources().getIdentifier("fg_other_timeline_item_layout", "layout",
					context.getPackageName());
			// Passing parent with false takes layout params from the list without attaching the
			// row; the ListView attaches it itself.
			v = (View) vi.inflate(resId, parent, false);
			// Each subview is found once here, and later binds read the holder instead of
			// searching the tree again.
			holder = new ThreadTimelineAdapter.TimeLineViewHolder();
			holder.txtTitle = (TextView) v.findViewById(context.getResources().getIdentifier("txtThreadTitle", "id",
					context.getPackageName()));
			holder.txtContent = (TextView) v.findViewById(context.getResources().getIdentifier("txtThreadDescription",
					"id", context.getPackageName()));
			holder.txtTimeUpdate = (TextView) v.findViewById(context.getResources().getIdentifier("txtTimeCreated",
					"id", context.getPackageName()));
			holder.imgMoreAction = (LinearLayout) v.findViewById(context.getResources().getIdentifier("llMoreAction",
					"id", context.getPackageName()));
			holder.imgAvatar = (ImageView) v.findViewById(context.getResources().getIdentifier("imgThreadIcon", "id",
					context.getPackageName()));
			holder.txtTotalLike = (TextView) v.findViewById(context.getResources().getIdentifier("txtLikeThreadNumber",
					"id", context.getPackageName()));
			holder.txtTotalReply = (TextView) v.findViewById(context.getResources().getIdentifier("txtTotalReply",
					"id", context.getPackageName()));
			holder.txtTotalTweet = (TextView) v.findViewById(context.getResources().getIdentifier("txtTotalRetweet",
					"id", context.getPackageName()));
			holder.imgImage = (ImageView) v.findViewById(context.getResources().getIdentifier("imgPostImage", "id",
					context.getPackageName()));

			holder.imgReply = (ImageView) v.findViewById(context.getResources().getIdentifier("imgReply", "id",
					context.getPackageName()));
			holder.imgTweet = (ImageView) v.findViewById(context.getResources().getIdentifier("imgTweet", "id",
					context.getPackageName()));
			holder.imgLikeThread = (ImageView) v.findViewById(context.getResources().getIdentifier("imgLikeThread",
					"id", context.getPackageName()));
			holder.llParentPost = (LinearLayout) v.findViewById(context.getResources().getIdentifier("llParentPost",
					"id", context.getPackageName()));
			// The holder is stored on the row and read back on the recycle path below.
			v.setTag(holder);
		} else {

			holder = (ThreadTimelineAdapter.TimeLineViewHolder) v.getTag();
		}

		// final so that the anonymous listeners below refer to this row's post.
		final Post item = this.items.get(position);

		if (item != null) {

			Log.printLog(2, "holder txtview" + holder.txtTitle);
			Log.printLog(2, "post position" + item.getPostPosition());
			Log.printLog(2, "author name: " + item.getAuthorName());
			Log.printLog(2, "owner: " + item.getOwner());
			// Builds "position.author ▶ thread". For example, position 3, author "ann" and thread
			// "news" give "3.ann ▶ news". getOwner must be non-null.
			holder.txtTitle.setText(new StringBuilder().append(item.getPostPosition()).append(".")
					.append(item.getAuthorName()).append(" \u25B6 ").append(item.getOwner().getThreadName()).toString());

			// Holds the first four characters of the content, and only when the content is longer
			// than four. Otherwise it stays "" and cannot match "RT:@". For example, "RT:@bob\nhi"
			// gives "RT:@".
			String textpost = "";
			if (item.getPostContent().length() > 4) {
				textpost = item.getPostContent().substring(0, 4);
			}

			// Text content beginning with '@' is rendered with spans. The flag passed is false
			// when the raw post content parses as a JSON object and true otherwise. The click
			// listener does nothing.
			if (!item.getTextContent().equals("") && item.getTextContent().charAt(0) == '@') {
				GlobalData.showSpanText(holder.txtContent, item.getTextContent(), GlobalData.isJSONObject(item
						.getPostContent()) ? false : true, item.getBold_indexes(), item.getFontSize(),
						new OnClickListener() {

							@Override
							public void onClick(View arg0) {
							}
						});
			} else if (textpost.equals("RT:@")) {

				// the retweeted author's name runs up to the first line break
				char spaceChar = '\n';
				// The raw content is set first, so the row still shows it when no line break is
				// found. The loop replaces it at the first '\n'.
				holder.txtContent.setText(item.getPostContent());
				for (int i = 0; i < item.getPostContent().length(); i++) {

					if (item.getPostContent().charAt(i) == spaceChar) {
						String name = item.getPostContent().substring(0, i);

						// content keeps the line break at index i, so after the replacements it
						// starts with <br/> and the body sits under the linked name. For example,
						// "RT:@bob\nhi there" gives "<a href='#'>RT:@bob</a><br/>hi&#160;there".
						String content = item.getPostContent().substring(i, item.getPostContent().length());

						// Both parts are encoded before they are put into HTML, so '<', '>' and
						// '&' from user text show literally. The line-break and space replacements
						// come after encoding, otherwise the inserted <br/> would be escaped too.
						name = TextUtils.htmlEncode(name);
						content = TextUtils.htmlEncode(content);
						content = content.replace("\n", "<br/>");
						// Non-breaking spaces keep runs of spaces, which HTML rendering would
						// otherwise collapse to one.
						content = content.replace(" ", "&#160;");
						holder.txtContent.setText(Html.fromHtml("<a href='#'>" + name + "</a>" + content));
						break;
					}
				}
			} else {

				// Plain path. Rich formatting is applied on top only when bold indexes exist and a
				// font size is given.
				holder.txtContent.setText(item.getPostContent());

				if (item.getBold_indexes() != null && !item.getFontSize().equals("")) {

					GlobalData.showRichText(holder.txtContent, item);
				}
			}

			// Each string is a localized template with an {X0} placeholder, which is replaced by
			// the matching count below.
			int textLikeId = context.getResources().getIdentifier("fg_like_text", "string", context.getPackageName());
			int textReplyId = context.getResources().getIdentifier("fg_reply_text", "string", context.getPackageName());
			int textRetweetId = context.getResources().getIdentifier("fg_retweet_text", "string",
					context.getPackageName());
			String like = context.getResources().getString(textLikeId);
			String reply = context.getResources().getString(textReplyId);
			String retweet = context.getResources().getString(textRetweetId);

			// If an English template reads "{X0} likes" and the total is 5, the result is "5
			// likes".
			like = like.replace("{X0}", Integer.toString(item.getTotalLike()));
			reply = reply.replace("{X0}", Integer.toString(item.getTotalReply()));
			retweet = retweet.replace("{X0}", Integer.toString(item.getTotalRetweet()));

			// A zero count is hidden with GONE so it takes no space. VISIBLE is set again
			// explicitly in the other branch because a recycled row may have been hidden.
			if (item.getTotalLike() == 0) {
				holder.txtTotalLike.setVisibility(View.GONE);
			} else {
				holder.txtTotalLike.setVisibility(View.VISIBLE);
				// For English, a count of 1 turns the plural word singular, so "1 likes" becomes
				// "1 like". Other languages use the template unchanged.
				if (item.getTotalLike() == 1 && GlobalData.LANGUAGE.equals("en")) {
					like = like.replace("likes", "like");
				}
				holder.txtTotalLike.setText(like);
			}
			if (item.getTotalReply() == 0) {
				holder.txtTotalReply.setVisibility(View.GONE);
			} else {
				holder.txtTotalReply.setVisibility(View.VISIBLE);
				if (item.getTotalReply() == 1 && GlobalData.LANGUAGE.equals("en")) {
					reply = reply.replace("replies", "reply");
				}
				holder.txtTotalReply.setText(reply);
			}
			if (item.getTotalRetweet() == 0) {
				holder.txtTotalTweet.setVisibility(View.GONE);
			} else {
				holder.txtTotalTweet.setVisibility(View.VISIBLE);
				if (item.getTotalRetweet() == 1 && GlobalData.LANGUAGE.equals("en")) {
					retweet = retweet.replace("retweets", "retweet");
				}
				holder.txtTotalTweet.setText(retweet);
			}
			holder.txtTimeUpdate.setText(GlobalData.getStandardTime(item.getTimeUpdate()));

			int idDefaultBgPostDetail = context.getResources().getIdentifier("fg_chat_bg_media_00", "drawable",
					context.getPackageName());
			int idDefaultIcon = context.getResources().getIdentifier("fg_default_user_icon_s", "drawable",
					context.getPackageName());
			// Avatar options: disk cache, RGB_565 at two bytes per pixel instead of four, corners
			// rounded to a radius of 10, and the default user icon when the URL is empty or
			// loading fails. These options are rebuilt on every bind.
			DisplayImageOptions optionAvatar = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(idDefaultIcon)
					.showImageForEmptyUri(idDefaultIcon)
					.displayer(new RoundedBitmapDisplayer(10)).build();
			// Options for post images: the same caching and bitmap settings without rounding,
			// falling back to the default media background.
			DisplayImageOptions optionsContent = new DisplayImageOptions.Builder().cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565).imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(idDefaultBgPostDetail).showImageForEmptyUri(idDefaultBgPostDetail)
					.build();

			ImageLoader.getInstance().displayImage(item.getAuthorAvatar(), holder.imgAvatar, optionAvatar);
			// Captured as final for the image click listener, which opens a dialog on whichever
			// activity is set.
			final String imgUrl = item.getPostImg();
			// An empty URL hides the image. VISIBLE is restored in the other branch for recycled
			// rows that hid it.
			if (!item.getPostImg().equals("")) {
				holder.imgImage.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(item.getPostImg(), holder.imgImage, optionsContent);
				holder.imgImage.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (act != null) {
							act.showDialogImage(imgUrl);
						}
						if (otherAct != null) {
							otherAct.showDialogImage(imgUrl);
						}
					}
				});

			} else {
				holder.imgImage.setVisibility(View.GONE);
			}

			// The drawable is set in both branches so a recycled row never shows the previous
			// post's like state.
			if (item.isLiked()) {
				holder.imgLikeThread.setImageResource(context.getResources().getIdentifier(
						"fg_thread_1st_like_button_active", "drawable", context.getPackageName()));
			} else {
				holder.imgLikeThread.setImageResource(context.getResources().getIdentifier("fg_like_btn_style",
						"drawable", context.getPackageName()));
			}

			View tmp = null;
			// Only rows with a parent post get the nested view, and it is inflated anew on every
			// bind instead of being cached in the holder.
			if (getItemViewType(position) == 1) {

				LayoutInflater vii = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				int resOtherId = context.getResources().getIdentifier("fg_retweeted_post_layout", "layout",
						context.getPackageName());
				// Inflating with a null parent drops the root's layout_ attributes, so addView
				// below gives it default layout params.
				View vi2 = (View) vii.inflate(resOtherId, null);
				tmp = vi2;

				ImageView imgParentAvatar = (ImageView) tmp.findViewById(context.getResources().getIdentifier(
						"imgParentAvatar", "id", context.getPackageName()));
				TextView txtParentTitle = (TextView) tmp.findViewById(context.getResources().getIdentifier(
						"txtParentTitle", "id", context.getPackageName()));
				TextView txtParentTime = (TextView) tmp.findViewById(context.getResources().getIdentifier(
						"txtParentCreatedTime", "id", context.getPackageName()));
				TextView txtParentContent = (TextView) tmp.findViewById(context.getResources().getIdentifier(
						"txtParentContent", "id", context.getPackageName()));
				ImageView imgParentImage = (ImageView) tmp.findViewById(context.getResources().getIdentifier(
						"imgParentPostImage", "id", context.getPackageName()));

				// The parent avatar reuses the avatar options: rounded corners and the default
				// icon.
				ImageLoader.getInstance().displayImage(item.getParent().getAuthorAvatar(), imgParentAvatar,
						optionAvatar);

				// The parent image loads without options, so the loader's defaults apply.
				// Visibility is never reset here because this view was just inflated.
				if (!item.getParent().getPostImg().equals("")) {
					ImageLoader.getInstance().displayImage(item.getParent().getPostImg(), imgParentImage);
				} else {
					imgParentImage.setVisibility(View.GONE);
				}

				// The parent title is "position.author" only, without the thread part used in the
				// main title.
				txtParentTitle.setText(new StringBuilder().append(item.getParent().getPostPosition()).append(".")
						.append(item.getParent().getAuthorName()).toString());

				txtParentTime.setText(GlobalData.getStandardTime(item.getParent().getTimeUpdate()));

				// Blank parent text, after trimming, hides the content view. Otherwise it is
				// rendered with spans, and the JSON check result is passed through unchanged.
				if (item.getParent().getTextContent().trim().equals("")) {

					txtParentContent.setVisibility(View.GONE);
				} else {
					Log.printLog(2, "Pr content : " + item.getParent().getTextContent());
					GlobalData.showSpanText(txtParentContent, item.getParent().getTextContent(), GlobalData
							.isJSONObject(item.getParent().getPostContent()), item.getParent().getBold_indexes(), item
							.getParent().getFontSize(), new OnClickListener() {

						@Override
						public void onClick(View arg0) {
						}
					});
				}

				// replace the parent post left over from a recycled row
				holder.llParentPost.removeAllViews();
				holder.llParentPost.addView(tmp);

				// Tapping the parent opens PostDetailActitity with the parent's fields as extras.
				// The thread title comes from this row's owner, not the parent's. Both branches
				// send the same keys, and the detail screen reads them by these names.
				holder.llParentPost.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						if (act != null) {
							Intent intent = new Intent(act, PostDetailActitity.class);
							intent.putExtra("postId", item.getParent().getId());
							intent.putExtra("postPosition", item.getParent().getPostPosition());
							intent.putExtra("postAuthorId", item.getParent().getAuthorId());
							intent.putExtra("postAuthorAvatar", item.getParent().getAuthorAvatar());
							intent.putExtra("postAuthorName", item.getParent().getAuthorName());
							intent.putExtra("postTimeupdate", item.getParent().getTimeUpdate());
							intent.putExtra("postContent", item.getParent().getPostContent());
							intent.putExtra("postImg", item.getParent().getPostImg());
							intent.putExtra("postTotalLike", item.getParent().getTotalLike());
							intent.putExtra("postTotalDislike", item.getParent().getTotalDislike());
							intent.putExtra("postTotalReply", item.getParent().getTotalReply());
							intent.putExtra("postTotalRetweet", item.getParent().getTotalRetweet());
							intent.putExtra("isLiked", item.getParent().isLiked());
							intent.putExtra("isDisliked", item.getParent().isDisliked());
							intent.putExtra("threadTitle", item.getOwner().getThreadName());
							intent.putExtra("postParentRt", item.getParent().getParentRt());
							act.startActivity(intent);
						}
						if (otherAct != null) {

							Intent intent = new Intent(otherAct, PostDetailActitity.class);
							intent.putExtra("postId", item.getParent().getId());
							intent.putExtra("postPosition", item.getParent().getPostPosition());
							intent.putExtra("postAuthorId", item.getParent().getAuthorId());
							intent.putExtra("postAuthorAvatar", item.getParent().getAuthorAvatar());
							intent.putExtra("postAuthorName", item.getParent().getAuthorName());
							intent.putExtra("postTimeupdate", item.getParent().getTimeUpdate());
							intent.putExtra("postContent", item.getParent().getPostContent());
							intent.putExtra("postImg", item.getParent().getPostImg());
							intent.putExtra("postTotalLike", item.getParent().getTotalLike());
							intent.putExtra("postTotalDislike", item.getParent().getTotalDislike());
							intent.putExtra("postTotalReply", item.getParent().getTotalReply());
							intent.putExtra("postTotalRetweet", item.getParent().getTotalRetweet());
							intent.putExtra("isLiked", item.getParent().isLiked());
							intent.putExtra("isDisliked", item.getParent().isDisliked());
							intent.putExtra("threadTitle", item.getOwner().getThreadName());
							intent.putExtra("postParentRt", item.getParent().getParentRt());
							otherAct.startActivity(intent);
						}

					}
				});

			}

			// Captured for the popup, like-list and like-button handlers below.
			final String postId = item.getId();
			final String authorId = item.getAuthorId();

			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			// A fresh popup content view is inflated on every bind, even if the menu is never
			// opened.
			final View popup = layoutInflater.inflate(context.getResources().getIdentifier("fg_popup_action_delete",
					"layout", context.getPackageName()), null);

			holder.imgMoreAction.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// A new window is built on each tap around this row's popup view.
					actionMore = new PopupWindow(popup, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
					actionMore.setContentView(popup);

					actionMore.setOutsideTouchable(true);
					actionMore.setFocusable(true);
					// On older platform versions a PopupWindow dismisses on an outside touch only
					// when it has a background, hence the empty BitmapDrawable.
					actionMore.setBackgroundDrawable(new BitmapDrawable());
					// Anchored under the tapped button and shifted up by 10 pixels.
					actionMore.showAsDropDown(v, 0, -10);

					LinearLayout llPopup = (LinearLayout) popup.findViewById(context.getResources().getIdentifier(
							"llPopup", "id", context.getPackageName()));
					TextView txtActionDelete = (TextView) popup.findViewById(context.getResources().getIdentifier(
							"txtActionDelete", "id", context.getPackageName()));

					// own posts can be deleted, others' posts can be reported
					if (GlobalData.USER_ID.equals(authorId)) {
						// setText with a resource id loads the string. The label depends on
						// whether the current user wrote the post.
						txtActionDelete.setText(context.getResources().getIdentifier("fg_btnDelete", "string",
								context.getPackageName()));
					} else {
						txtActionDelete.setText(context.getResources().getIdentifier("fg_report", "string",
								context.getPackageName()));
					}

					llPopup.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// The author check is repeated at click time. Delete goes through the
							// my-timeline activity and report through the other-timeline activity,
							// and the popup is dismissed right after either call.
							if (GlobalData.USER_ID.equals(authorId)) {
								if (act != null) {
									act.showDialogDelete(postId);
									actionMore.dismiss();
								}
							} else {
								if (otherAct != null) {
									otherAct.showDialogReport(postId);
									actionMore.dismiss();
								}
							}
						}
					});
				}
			});

			// The like count is tappable only when it is non-zero. Zero counts are hidden above,
			// so the listener left over on a recycled row cannot be reached. A tap opens
			// ListUserActivity for this post with list type 4.
			if (item.getTotalLike() > 0) {
				holder.txtTotalLike.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (act != null) {
							Intent intent = new Intent(act, ListUserActivity.class);
							intent.putExtra("id", postId);
							intent.putExtra("list_type", 4);
							act.startActivity(intent);
						} else {
							if (otherAct != null) {
								Intent intent = new Intent(otherAct, ListUserActivity.class);
								intent.putExtra("id", postId);
								intent.putExtra("list_type", 4);
								otherAct.startActivity(intent);

							}
						}
					}
				});
			}

			// Sends a LikeOrDislike request, mode 3, for this post through whichever activity is
			// set. The icon and the counts in this row are not changed here.
			holder.imgLikeThread.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (act != null) {
						new LikeOrDislike(act, 3, postId).execute();
					} else {
						if (otherAct != null) {
							new LikeOrDislike(otherAct, 3, postId).execute();
						}
					}
				}
			});

			// Tapping the title opens ThreadTimeLineActivity with the owning thread's fields as
			// extras. The owner's thread author must be non-null.
			holder.txtTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (act != null) {
						Intent intent = new Intent(act, ThreadTimeLineActivity.class);

						intent.putExtra("threadId", item.getOwner().getId());

						intent.putExtra("threadName", item.getOwner().getThreadName());

						intent.putExtra("threadDes", item.getOwner().getThreadDescription());

						intent.putExtra("threadAvatar", item.getOwner().getIcon());

						intent.putExtra("threadBg", item.getOwner().getCover());
						intent.putExtra("threadAuthorId", item.getOwner().getThreadAuthor().getUserID());
						intent.putExtra("threadAuthorAvatar", item.getOwner().getThreadAuthor().getUserAvatar());
						intent.putExtra("threadAuthorName", item.getOwner().getThreadAuthor().getUserName());

						intent.putExtra("timeUpdate", item.getOwner().getTimeUpdate());

						intent.putExtra("totalLike", item.getOwner().getTotalLike());

						intent.putExtra("totalDislike", item.getOwner().getTotalDislike());

						intent.putExtra("totalMember", item.getOwner().getTotalMember());

						intent.putExtra("totalPost", item.getOwner().getTotalPost());

						intent.putExtra("isJoined", item.getOwner().isJoined());

						intent.putExtra("isLiked", item.getOwner().isLiked());

						intent.putExtra("isDisliked", item.getOwner().isDisliked());

						intent.putExtra("threadType", item.getOwner().getThreadType());

						act.startActivity(intent);
					}
					if (otherAct != null) {
						Intent intent = new Intent(otherAct, ThreadTimeLineActivity.class);

						intent.putExtra("threadId", item.getOwner().getId());

						intent.putExtra("threadName", item.getOwner().getThreadName());

						intent.putExtra("threadDes", item.getOwner().getThreadDescription());

						intent.putExtra("threadAvatar", item.getOwner().getIcon());

						intent.putExtra("threadBg", item.getOwner().getCover());
						intent.putExtra("threadAuthorId", item.getOwner().getThreadAuthor().getUserID());
						intent.putExtra("threadAuthorAvatar", item.getOwner().getThreadAuthor().getUserAvatar());
						intent.putExtra("threadAuthorName", item.getOwner().getThreadAuthor().getUserName());

						intent.putExtra("timeUpdate", item.getOwner().getTimeUpdate());

						intent.putExtra("totalLike", item.getOwner().getTotalLike());

						intent.putExtra("totalDislike", item.getOwner().getTotalDislike());

						intent.putExtra("totalMember", item.getOwner().getTotalMember());

						intent.putExtra("totalPost", item.getOwner().getTotalPost());

						intent.putExtra("isJoined", item.getOwner().isJoined());

						intent.putExtra("isLiked", item.getOwner().isLiked());

						intent.putExtra("isDisliked", item.getOwner().isDisliked());

						intent.putExtra("threadType", item.getOwner().getThreadType());

						otherAct.startActivity(intent);
					}
				}
			});

		}

		// Returns the new or recycled row. Its content is bound above only when the item is
		// non-null.
		return v;
	}
}
