/*
 * Binds a list of Post objects to the rows of a thread timeline list, inflating one row layout
 * found by resource name and caching its child views in a TimeLineViewHolder. getView fills each
 * row with the title, the body text, counts, the avatar and the attached image; it treats bodies
 * that start with "@" and bodies that start with "RT:@" specially. For posts with a parent, it
 * also fills an embedded parent block. getItemViewType sorts rows by whether a parent exists and
 * whether the post position is at or below readedPostion, and getView uses that type to choose
 * title styling and whether the parent block shows. Clicks call back into the owning
 * ThreadTimeLineActivity, and each position is animated in once when the list first scrolls
 * forward onto it, with a duration taken from the scroll listener's speed.
 */
package jp.welvivo.frienger.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.text.Html;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ClickableSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;

import jp.welvivo.frienger.GlobalData;
import jp.welvivo.frienger.ListUserActivity;
import jp.welvivo.frienger.MyTimelineActivity;
import jp.welvivo.frienger.OtherTimelineActivity;
import jp.welvivo.frienger.PostDetailActitity;
import jp.welvivo.frienger.ReplyActivity;
import jp.welvivo.frienger.RetweetActivity;
import jp.welvivo.frienger.ThreadTimeLineActivity;
import jp.welvivo.frienger.baseclass.Post;
import jp.welvivo.frienger.connect.LikeOrDislike;
import jp.welvivo.frienger.utils.Log;

/**
 * getItem and getView index the items field directly instead of going through the superclass, so
 * both read the list object handed to the constructor.
 */
@SuppressWarnings("deprecation")
public class ThreadTimelineAdapter extends ArrayAdapter<Post> {

	/**
	 * Entry animation duration in milliseconds; it is used when the scroll speed truncates to zero
	 * and is also the upper bound for any computed duration.
	 */
	public static final long ANIM_DEFAULT_SPEED = 600;
	
	/**
	 * Last speed read from scrollListener in getView; it is only used to derive animDuration for
	 * the row being animated.
	 */
	public double speed;
	/**
	 * Duration in milliseconds of the row entry animation most recently started.
	 */
	public long animDuration;
	private Context context;
	private ArrayList<Post> items;
	/**
	 * Sent as the "isJoined" extra to the post detail screen; the reply and retweet handlers check
	 * act.isJoined instead.
	 */
	boolean isJoined;
	/**
	 * Set by defineInterpolator during construction and applied to every row entry animation.
	 */
	public Interpolator interpolator;
	/**
	 * Holds the popup most recently opened from a row's more-action button; each click replaces
	 * it, and the delete or report handler dismisses it.
	 */
	PopupWindow actionMore;
	ThreadTimeLineActivity act;
	/**
	 * Post position boundary: posts whose getPostPosition is at or below this value get view type
	 * 0 or 2, which draws their title gray and non-bold.
	 */
	public final int readedPostion;

	/**
	 * Queried for the current scroll speed when a row is animated in.
	 */
	public ThreadTimeLineActivity.SpeedScrollListener scrollListener;

	/**
	 * Highest list position animated so far; only positions above it start a new animation, so
	 * scrolling back up does not replay animations.
	 */
	public int previousPostition;
	/**
	 * Display size read once in the constructor; height is the starting vertical offset of the
	 * entry animation.
	 */
	public int width, height;

	/**
	 * Item count at construction time; in this class it is only used as the initial capacity of
	 * positionsMapper.
	 */
	public int size; 
	/**
	 * Records which list positions have already been animated, so each position animates at most
	 * once per adapter instance.
	 */
	public SparseBooleanArray positionsMapper;

	/**
	 * Stores the owning activity, the scroll listener and the position boundary, then reads the
	 * display size through the deprecated Display getters and installs the interpolator.
	 */
	public ThreadTimelineAdapter(Context context, int textViewResourceId,
			ArrayList<Post> items, boolean isJoined, ThreadTimeLineActivity act, ThreadTimeLineActivity.SpeedScrollListener scrollListener, int readedPostition) {
		super(context, textViewResourceId, items);
		this.items = items;
		this.context = context;
		this.isJoined = isJoined;
		this.act = act;
		this.readedPostion = readedPostition;
		this.scrollListener = scrollListener;
		// Starting at -1 lets position 0 pass the position > previousPostition test on the first
		// bind.
		previousPostition = -1;
		size = items.size();
		// The argument is only an initial capacity; the array grows as more positions are
		// recorded.
		positionsMapper = new SparseBooleanArray(size);
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		width = wm.getDefaultDisplay().getWidth();
		height = wm.getDefaultDisplay().getHeight();
		defineInterpolator();
	}

	/**
	 * Covers the whole text, from offset 0 to its length, with one ClickableString that forwards
	 * to the listener; for empty text the span has zero length.
	 */
	private SpannableString makeLinkSpan(CharSequence text, View.OnClickListener listener) {
		SpannableString link = new SpannableString(text);
		link.setSpan(new ClickableString(listener), 0, text.length(),
				Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
		return link;
	}

	/**
	 * Caches the row's child views so that recycled rows skip the findViewById lookups;
	 * imgLikeThread and txtTotalLike are public so code outside this adapter can reach them
	 * through the holder.
	 */
	public static class TimeLineViewHolder {
		LinearLayout imgMoreAction;
		ImageView imgAvatar, imgImage, imgReply, imgTweet;
		public ImageView imgLikeThread;
		TextView txtTitle, txtContent, txtTimeUpdate,
				txtTotalReply, txtTotalTweet, txtPosition;
		public TextView txtTotalLike;
		LinearLayout llParentPost;
		LinearLayout llRetweetedLayout;
	}

	/**
	 * Clickable span that forwards clicks to a View.OnClickListener and can also carry a text
	 * value, which getLink returns (null when the one-argument constructor is used).
	 */
	public static class ClickableString extends ClickableSpan {
		private View.OnClickListener mListener;
		private String mLink;

		public ClickableString(View.OnClickListener listener) {
			mListener = listener;
		}
		
		public ClickableString(View.OnClickListener listener, String link) {
			mListener = listener;
			mLink = link;
		}
		
		
		public String getLink() {return mLink;}

		/**
		 * Delegates straight to the stored listener, so a span must be built with a non-null
		 * listener before it is clicked.
		 */
		public void onClick(View v) {
			mListener.onClick(v);
		}
	}
	
	/**
	 * Called from the constructor; a subclass can override it to supply a different interpolator
	 * for the entry animation.
	 */
	protected void defineInterpolator() {
		this.interpolator = new DecelerateInterpolator();
	}

	@Override
	public Post getItem(int position) {
		return items.get(position);
	}

	/**
	 * Uses the position as the id, so an id follows its position rather than its post when the
	 * list changes.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Example with readedPostion 10: post position 7 without a parent gives 0, 12 without a parent
	 * gives 1, 7 with a parent gives 2, and 12 with a parent gives 3. These four tests cover every
	 * combination of parent and position.
	 */
	@Override
	public int getItemViewType(int position) {
		return items.get(position).getParent() == null && items.get(position).getPostPosition() <= readedPostion ? 0 :
			   items.get(position).getParent() == null && items.get(position).getPostPosition() >  readedPostion ? 1 :
			   items.get(position).getParent() != null && items.get(position).getPostPosition() <= readedPostion ? 2 : 
			   items.get(position).getParent() != null && items.get(position).getPostPosition() >  readedPostion ? 3 : 4; 
	}


	/**
	 * Must be larger than every value getItemViewType returns, or the list's view recycling fails.
	 */
	@Override
	public int getViewTypeCount() {
		return 5;
	}


	/**
	 * TargetApi covers the View translation, rotation, scale and animate calls below, which are
	 * only reached when the runtime SDK check at the end passes.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public View getView(final int position, View convertView, ViewGroup parent) {
		TimeLineViewHolder holder = null;
		// Inflates and looks up views only when there is no recycled row; every layout and id is
		// resolved by name through getIdentifier at run time.
		if (convertView == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = vi.inflate(context.getResources().getIdentifier("fg_timeline_item_layout", "layout", context.getPackageName()), parent, false);

			holder = new TimeLineViewHolder();
			holder.txtTitle    = (TextView) convertView.findViewById(context.getResources().getIdentifier("txtThreadTitle", "id", context.getPackageName()));
			holder.txtContent  = (TextView) convertView.findViewById(context.getResources().getIdentifier("txtThreadDescription", "id", context.getPackageName()));
			holder.txtTimeUpdate   = (TextView) convertView.findViewById(context.getResources().getIdentifier("txtTimeCreated", "id", context.getPackageName()));
			holder.imgMoreAction = (LinearLayout) convertView.findViewById(context.getResources().getIdentifier("llMoreAction", "id", context.getPackageName()));

			holder.imgAvatar = (ImageView) convertView.findViewById(context.getResources().getIdentifier("imgThreadIcon", "id", context.getPackageName()));
			holder.txtTotalLike = (TextView) convertView.findViewById(context.getResources().getIdentifier("txtLikeThreadNumber", "id", context.getPackageName()));

			holder.txtTotalReply = (TextView) convertView.findViewById(context.getResources().getIdentifier("txtTotalReply", "id", context.getPackageName()));
			holder.txtTotalTweet = (TextView) convertView.findViewById(context.getResources().getIdentifier("txtTotalRetweet", "id", context.getPackageName()));

			holder.imgImage = (ImageView) convertView.findViewById(context.getResources().getIdentifier("imgPostImage", "id", context.getPackageName()));

			holder.imgReply = (ImageView) convertView.findViewById(context.getResources().getIdentifier("imgReply", "id", context.getPackageName()));
			holder.imgTweet = (ImageView) convertView.findViewById(context.getResources().getIdentifier("imgTweet", "id", context.getPackageName()));
			holder.imgLikeThread = (ImageView) convertView.findViewById(context.getResources().getIdentifier("imgLikeThread", "id", context.getPackageName()));

			holder.llParentPost = (LinearLayout) convertView.findViewById(context.getResources().getIdentifier("llParentPost", "id", context.getPackageName()));
			holder.llRetweetedLayout = (LinearLayout) convertView.findViewById(context.getResources().getIdentifier("llRetweetedLayout", "id", context.getPackageName()));
			// The tag is how a recycled convertView hands back its holder in the else branch.
			convertView.setTag(holder);
		} else {
			holder = (TimeLineViewHolder) convertView.getTag();
		}

		// A null item leaves the recycled row's old content in place and only reaches the
		// animation step.
		final Post item = items.get(position);
		if (item != null) {
			// Title reads as "<position>.<author>", for example "12.<author name>".
			holder.txtTitle.setText(item.getPostPosition() + "."
					+ item.getAuthorName());

			// A post starting with "@<number>" links to the post at that position
			String text = "";
			String text1 = "";
			String text2 = "";
			String text3 = "";
			int end = 0, repPosition = 0;
			// The trailing space guarantees the scan below finds a terminating space. Example:
			// "@12 hello\nworld" gives text "@12", repPosition 12, end 3, text1 " hello" and text2
			// "\nworld". "@12 hi" gives text1 " hi" and an empty text2.
			String form = item.getTextContent() + " ";
			// text3 is set only when the content is longer than four characters, so a body that is
			// exactly "RT:@" does not take the retweet branch.
			if (item.getTextContent() != "" && item.getTextContent().length() > 4)
				text3 = item.getTextContent().substring(0, 4);

			// isOldPost is true when GlobalData.isJSONObject rejects the raw post content; in
			// Japanese it suppresses the "さん" line added after the mention.
			boolean isOldPost = false;
			// The body is reset to visible because a recycled row may have been hidden by the
			// empty-content branch.
			holder.txtContent.setVisibility(TextView.VISIBLE);
			if (!item.getTextContent().equals("") && item.getTextContent().charAt(0) == '@') {
				isOldPost = !GlobalData.isJSONObject(item.getPostContent());
				// The first space ends the mention and sets end; the first newline, or the final
				// appended space, ends the first line and stops the loop.
				for (int i = 0; i < form.length(); i++) {

					if (form.charAt(i) == ' ' && end == 0) {
						text = form.substring(0, i);
						try {
							// A mention whose text after "@" is not a number, such as "@abc",
							// throws here; the exception is printed and repPosition stays 0, so
							// the link scrolls to position 0.
							repPosition = Integer.parseInt(form.substring( 1, i));							
						} catch (Exception e) {
							e.printStackTrace();
						}
						end = i;
					}
					
					if (form.charAt(i) == '\n' || i == form.length() - 1) {
						text1 = form.substring(end, i);
						text2 = form.substring(i, form.length() - 1);
						break;
					}
				}

				// The parsed position is copied into a final local so the anonymous listeners
				// below can capture it.
				final int linkPosition = repPosition;

				// Tapping the mention asks the activity to scroll its list to the post position
				// parsed from the mention.
				SpannableString link = makeLinkSpan(text, new OnClickListener() {
					public void onClick(View v) {
						act.scrollListview(linkPosition);
					}
				});

				// Clearing and then appending keeps the span on the link and drops any text left
				// over from a recycled row.
				holder.txtContent.setText("");
				holder.txtContent.append(link);

				// text2 is non-empty only when a newline came before the end, and then it starts
				// with that newline. In Japanese, for posts that are not old, "さん" and a line
				// break are added after the rest of the first line.
				if (text2.length() > 0) {
					if (!GlobalData.LANGUAGE.equals("ja")) {
						holder.txtContent.append(text1);
					} else {
						holder.txtContent.append(text1);
						if (!isOldPost) {
							holder.txtContent.append("さん\n");							
						}
					}
					holder.txtContent.append(text2);
				} else
					holder.txtContent.append(text1);

				// Rich text is reapplied over the assembled plain string when bold indexes and a
				// font size exist, with a ClickableString carrying the mention text that scrolls
				// to the same position.
				if(item.getBold_indexes()!= null && !(item.getFontSize().equals("")))
					GlobalData.showRichText(holder.txtContent, holder.txtContent.getText().toString(), item.getBold_indexes(), item.getFontSize(), new ClickableString(new OnClickListener() {
						@Override
						public void onClick(View v) {
							act.scrollListview(linkPosition);
						}
					}, text.toString()));

				// Hit-tests the body by hand: it converts the touch point to a character offset
				// and fires the first ClickableSpan found there.
				holder.txtContent.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean res = false;
						CharSequence text = ((TextView) v).getText();
						// The displayed text is wrapped as a Spannable so its spans can be queried
						// by offset.
						Spannable stext = Spannable.Factory.getInstance().newSpannable(text);
						TextView widget = (TextView) v;
						int action = event.getAction();

						if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
							int x = (int) event.getX();
							int y = (int) event.getY();

							// Subtracting the padding and adding the scroll converts view
							// coordinates into coordinates within the text layout.
							x -= widget.getTotalPaddingLeft();
							y -= widget.getTotalPaddingTop();

							x += widget.getScrollX();
							y += widget.getScrollY();

							Layout layout = widget.getLayout();
							int line = layout.getLineForVertical(y);
							int off = layout.getOffsetForHorizontal(line, x);

							ClickableSpan[] link = stext.getSpans(off, off,
									ClickableSpan.class);
							// DOWN is consumed as well as UP, so the view keeps receiving the
							// gesture and sees the UP that fires the span; returning false
							// elsewhere lets the touch reach the rest of the row.
							if (link.length != 0) {
								if (action == MotionEvent.ACTION_UP) {
									link[0].onClick(widget);
								} 
								res = true;
							}								
						}
						return res;
					}
				});
			} else if (text3.equals("RT:@")) {

				// For "RT:@" posts, the first line becomes an anchor. In the rest, newlines become
				// <br/> and spaces become &#160; so Html.fromHtml keeps line breaks and runs of
				// spaces.
				holder.txtContent.setText(Html.fromHtml("<a href='#'>" + item.getPostContent() + "</a>"));
				// Only the first newline splits the content. With no newline, the whole content
				// stays as the single anchor set just above. Example: "RT:@5 x\n a" becomes an
				// anchor "RT:@5 x" followed by "<br/>&#160;a".
				for (int i = 0; i < item.getPostContent().length(); i++) {
					if (item.getPostContent().charAt(i) == '\n') {
						text = item.getPostContent().substring(0, i);
						text1 = item.getPostContent()
								.substring(i,
										item.getPostContent().length())
										.replace("\n", "<br/>");
						text1 = text1.replace(" ", "&#160;");
						holder.txtContent
						.setText(Html
								.fromHtml("<a href='#'>" + text
										+ "</a>" + text1));
						break;
					}
				}

			}

			else {
				// Whitespace-only content hides the body entirely.
				if(item.getPostContent().trim().equals(""))
					holder.txtContent.setVisibility(TextView.GONE);
				else {
					holder.txtContent.setVisibility(TextView.VISIBLE);
					// Content is parsed as HTML first, and then GlobalData.showRichText is applied
					// to the view for this item.
					holder.txtContent.setText(Html.fromHtml(item.getPostContent()));
					GlobalData.showRichText(holder.txtContent, item);					
				}
			}
			
			// Count labels come from string resources found by name, with "{X0}" replaced by the
			// count.
			final String likeFormat = context.getResources().getString(context.getResources().getIdentifier("fg_like_text", "string", context.getPackageName()));
			final String replyFormat = context.getResources().getString(context.getResources().getIdentifier("fg_reply_text", "string", context.getPackageName()));
			final String retweetFormat = context.getResources().getString(context.getResources().getIdentifier("fg_retweet_text", "string", context.getPackageName()));
			
			final String likeText = likeFormat.replace("{X0}", Integer.toString(item.getTotalLike()));
			final String replyText = replyFormat.replace("{X0}", Integer.toString(item.getTotalReply()));
			final String retweetText = retweetFormat.replace("{X0}", Integer.toString(item.getTotalRetweet()));
			// A zero count hides its label; any other count shows it.
			if(item.getTotalLike()==0)
				holder.txtTotalLike.setVisibility(View.GONE);
			else{
				holder.txtTotalLike.setVisibility(View.VISIBLE);
				Log.printLog(2, GlobalData.LANGUAGE + ";" + likeText + ";like count: " + item.getTotalLike());
				// In English a count of 1 turns "likes" into "like" within the formatted text, so
				// a format rendering "1 likes" shows "1 like"; other languages keep the text as
				// formatted.
				String likeText3 = item.getTotalLike() == 1 && GlobalData.LANGUAGE.equals("en") ? likeText.replace("likes", "like") : likeText;
				holder.txtTotalLike.setText(likeText3);
			}
		
			if(item.getTotalReply()==0)
				holder.txtTotalReply.setVisibility(View.GONE);
			else{
				holder.txtTotalReply.setVisibility(View.VISIBLE);
				// Same singular rule as the like label, turning "replies" into "reply" for a count
				// of 1 in English.
				String replyText1 = item.getTotalReply() == 1 && GlobalData.LANGUAGE.equals("en") ? replyText.replace("replies", "reply") : replyText; 
				holder.txtTotalReply.setText(replyText1);
				
			}
			
			if(item.getTotalRetweet()==0)
				holder.txtTotalTweet.setVisibility(View.GONE);
			else {
				holder.txtTotalTweet.setVisibility(View.VISIBLE);
				// Same singular rule again, turning "retweets" into "retweet" for a count of 1 in
				// English.
				String retweetText1 = item.getTotalRetweet() == 1 && GlobalData.LANGUAGE.equals("en") ? retweetText.replace("retweets", "retweet") : retweetText; 
				holder.txtTotalTweet.setText(retweetText1);
			}

			// The update time is formatted by GlobalData.getStandardTime.
			holder.txtTimeUpdate.setText(GlobalData.getStandardTime(item.getTimeUpdate()));
			// Avatar options: disk caching, RGB_565 decoding (two bytes per pixel instead of four
			// for ARGB_8888), exact scaling, a default thread icon on failure or empty URI, and
			// corners rounded with radius 10. The same options are reused for parent avatars
			// below.
			DisplayImageOptions optionsAvatar = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY)
			.showImageOnFail(context.getResources().getIdentifier("fg_default_thread_icon_ss", "drawable", context.getPackageName()))
			.showImageForEmptyUri(context.getResources().getIdentifier("fg_default_thread_icon_ss", "drawable", context.getPackageName()))
			.displayer(new RoundedBitmapDisplayer(10))
			.build();
			// Every loading callback is empty, so this call behaves like displayImage without a
			// listener.
			ImageLoader.getInstance().displayImage(item.getAuthorAvatar(), holder.imgAvatar, optionsAvatar, new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view,
						Bitmap loadedImage) {

				}

				@Override
				public void onLoadingCancelled(String imageUri, View view) {

				}
			});

			// Copied into a final local for the click listener, which shows the full image through
			// the activity's dialog.
			final String imgUrl = item.getPostImg();
			if (!item.getPostImg().equals("")) {
				holder.imgImage.setVisibility(View.VISIBLE);
				// IN_SAMPLE_INT decodes the post image subsampled by an integer factor, which
				// limits memory use for large images.
				DisplayImageOptions optionsImg = new DisplayImageOptions.Builder()
				.cacheOnDisk(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
				.showImageOnFail(context.getResources().getIdentifier("fg_chat_bg_media_00", "drawable", context.getPackageName()))
				.showImageForEmptyUri(context.getResources().getIdentifier("fg_chat_bg_media_00", "drawable", context.getPackageName()))
				.build();
				ImageLoader.getInstance().displayImage(
						item.getPostImg(), holder.imgImage, optionsImg);
				holder.imgImage.setOnClickListener(new OnClickListener() {

					public void onClick(View v) {
						act.showDialogImage(imgUrl);
					}
				});
			}

			else
				holder.imgImage.setVisibility(View.GONE);


			// The active like icon is shown when the current user has liked the post; otherwise
			// the button style drawable is shown.
			if (item.isLiked())
				holder.imgLikeThread.setImageResource(context.getResources().getIdentifier("fg_thread_1st_like_button_active", "drawable", context.getPackageName()));
			else
				holder.imgLikeThread.setImageResource(context.getResources().getIdentifier("fg_like_btn_style", "drawable", context.getPackageName()));

			// Type 0 (no parent, at or below the boundary) hides the parent block and draws the
			// title gray and non-bold; type 1 only hides the parent block.
			if (getItemViewType(position) == 0) {
				holder.llParentPost.setVisibility(LinearLayout.GONE);
				holder.txtTitle.setTextColor(context.getResources().getColor(context.getResources().getIdentifier("fg_textGray", "color", context.getPackageName())));
				holder.txtTitle.setTypeface(null, Typeface.NORMAL);
			} else if (getItemViewType(position) == 1) {
				holder.llParentPost.setVisibility(LinearLayout.GONE);
			} else if (getItemViewType(position) == 2){
					holder.txtTitle.setTextColor(context.getResources().getColor(context.getResources().getIdentifier("fg_textGray", "color", context.getPackageName())));
					holder.txtTitle.setTypeface(null, Typeface.NORMAL);
					holder.llParentPost.setVisibility(LinearLayout.VISIBLE);
					ImageView imgParentAvatar = (ImageView) holder.llRetweetedLayout.findViewById(context.getResources().getIdentifier("imgParentAvatar", "id", context.getPackageName()));
					TextView txtParentTitle = (TextView) holder.llRetweetedLayout.findViewById(context.getResources().getIdentifier("txtParentTitle", "id",context.getPackageName()));
					TextView txtParentCreatedTime = (TextView) holder.llRetweetedLayout.findViewById(context.getResources().getIdentifier("txtParentCreatedTime","id", context.getPackageName()));
					TextView txtParentContent = (TextView) holder.llRetweetedLayout.findViewById(context.getResources().getIdentifier("txtParentContent","id", context.getPackageName()));
					ImageView imgParentPostImage = (ImageView) holder.llRetweetedLayout.findViewById(context.getResources().getIdentifier("imgParentPostImage", "id", context.getPackageName()));

					// The parent avatar uses the same rounded options; the parent image uses the
					// loader's default options.
					ImageLoader.getInstance().displayImage(
							item.getParent().getAuthorAvatar(), imgParentAvatar, optionsAvatar);

					if (!item.getParent().getPostImg().equals("")) {
						imgParentPostImage.setVisibility(View.VISIBLE);
						ImageLoader.getInstance().displayImage(item.getParent().getPostImg(), imgParentPostImage);
					} else
						imgParentPostImage.setVisibility(View.GONE);

					Log.printLog(2, "Parent content 2: " + this.readedPostion +  " currentPosition: " + item.getPostPosition() + " " + item.getParent().getPostPosition() + "." + item.getParent().getAuthorName() + " " + item.getParent().getPostContent());
					// Parent title uses the same "<position>.<author>" format as the row title.
					txtParentTitle.setText(item.getParent().getPostPosition() + "."
							+ item.getParent().getAuthorName());
					txtParentCreatedTime.setText(GlobalData.getStandardTime(item.getParent().getTimeUpdate()));
					// In this branch the parent body is hidden when its text content is blank,
					// whereas type 3 below tests the post content instead.
					if(item.getParent().getTextContent().trim().equals("")){
						txtParentContent.setVisibility(View.GONE);
					}else{
						txtParentContent.setVisibility(View.VISIBLE);
						Log.printLog(2, "Pr content 2: "+ item.getParent().getTextContent());

						String mentionCut = "";
						String textCut = "";
						String tempText = "";
						// Same mention split as the main body (mention, rest of the first line,
						// remaining lines), but the number is not parsed and the link's click does
						// nothing.
						String form_ = item.getParent().getTextContent() + " ";
						// isOldPost1 is true when the parent's post content is not JSON; isNewPost
						// below holds the same value and is only logged.
						boolean isOldPost1 = GlobalData.isJSONObject(item.getParent().getPostContent()) ? false : true;
						if (!item.getParent().getTextContent().equals("") && item.getParent().getTextContent().charAt(0) == '@') {
							int end_ = 0;
							boolean isNewPost = !GlobalData.isJSONObject(item.getParent().getPostContent());
							for (int i = 0; i < form_.length(); i++) {
	
								if (form_.charAt(i) == ' ' && end_ == 0) {
									mentionCut = form_.substring(0, i);
									end_ = i;
								}
								
								if (form_.charAt(i) == '\n' || i == form_.length() - 1) {
									tempText = form_.substring(end_, i);
									textCut = form_.substring(i, form_.length() - 1);
									break;
								}
							}
							
							Log.printLog(2, "isOldPost: " + isNewPost+ ";" + tempText + ";" + textCut);

							SpannableString link = makeLinkSpan(mentionCut, new OnClickListener() {
								public void onClick(View v) {
								}
							});

							txtParentContent.setText("");
							txtParentContent.append(link);

							if (textCut.length() > 0) {
								if (!GlobalData.LANGUAGE.equals("ja")) {
									txtParentContent.append(tempText);
								} else {
									txtParentContent.append(tempText);
									if (!isOldPost1) {
										txtParentContent.append("さん\n");										
									}
								}
								txtParentContent.append(textCut);
							} else
								txtParentContent.append(tempText);
							
							if(!item.getParent().getFontSize().equals("") && item.getParent().getBold_indexes() != null)
								GlobalData.showRichText(txtParentContent, txtParentContent.getText().toString(), item.getParent().getBold_indexes(), item.getParent().getFontSize(), new ClickableString(new OnClickListener() {
									@Override
									public void onClick(View v) {
									}
								}, mentionCut.toString()));
						}else{
							// A parent without a leading mention is set as plain text rather than
							// parsed HTML, and then rich text is applied for the parent.
							txtParentContent.setText(item.getParent().getPostContent());
							GlobalData.showRichText(txtParentContent, item.getParent());
						}
						
					}

					// Opens PostDetailActitity for the parent post with request code 4. The
					// "parentPost" extra is the parent's own parent when there is one, otherwise
					// the parent itself, which requires Post to be serializable or parcelable.
					holder.llParentPost.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							Intent detail = new Intent(act, PostDetailActitity.class);
							detail.putExtra("postId", item.getParent().getId());
							detail.putExtra("postPosition", item.getParent().getPostPosition());
							detail.putExtra("postAuthorId", item.getParent().getAuthorId());
							detail.putExtra("postAuthorAvatar", item.getParent().getAuthorAvatar());
							detail.putExtra("postAuthorName", item.getParent().getAuthorName());
							detail.putExtra("postTimeupdate", item.getParent().getTimeUpdate());
							detail.putExtra("postContent", item.getParent().getPostContent());
							detail.putExtra("postImg", item.getParent().getPostImg());
							detail.putExtra("postTotalLike", item.getParent().getTotalLike());
							detail.putExtra("postTotalDislike", item.getParent().getTotalDislike());
							detail.putExtra("postTotalReply", item.getParent().getTotalReply());
							detail.putExtra("postTotalRetweet", item.getParent().getTotalRetweet());
							detail.putExtra("isJoined", isJoined);
							detail.putExtra("isLiked", item.getParent().isLiked());
							detail.putExtra("isDisliked", item.getParent().isDisliked());
							detail.putExtra("threadTitle", act.threadTitle);
							detail.putExtra("postParentRt", item.getParent().getParentRt());
							Post parent = item.getParent().getParent();
							if(parent!= null)
								detail.putExtra("parentPost", parent);
							else
								detail.putExtra("parentPost", item.getParent());
							act.startActivityForResult(detail, 4);

						}

					});
			}

			else if (this.getItemViewType(position) == 3) {
				// Type 3 (has a parent, above the boundary) shows and fills the parent block the
				// same way as type 2 but leaves the title styling untouched.
				holder.llParentPost.setVisibility(LinearLayout.VISIBLE);
				ImageView imgParentAvatar = (ImageView) holder.llRetweetedLayout.findViewById(context.getResources().getIdentifier("imgParentAvatar", "id", context.getPackageName()));
				TextView txtParentTitle = (TextView) holder.llRetweetedLayout.findViewById(context.getResources().getIdentifier("txtParentTitle", "id",context.getPackageName()));
				TextView txtParentCreatedTime = (TextView) holder.llRetweetedLayout.findViewById(context.getResources().getIdentifier("txtParentCreatedTime","id", context.getPackageName()));
				TextView txtParentContent = (TextView) holder.llRetweetedLayout.findViewById(context.getResources().getIdentifier("txtParentContent","id", context.getPackageName()));
				ImageView imgParentPostImage = (ImageView) holder.llRetweetedLayout.findViewById(context.getResources().getIdentifier("imgParentPostImage", "id", context.getPackageName()));

				ImageLoader.getInstance().displayImage(
						item.getParent().getAuthorAvatar(), imgParentAvatar, optionsAvatar);

				if (!item.getParent().getPostImg().equals("")) {
					imgParentPostImage.setVisibility(View.VISIBLE);
					ImageLoader.getInstance().displayImage(item.getParent().getPostImg(), imgParentPostImage);
				} else
					imgParentPostImage.setVisibility(View.GONE);

				Log.printLog(2, "Parent content 3: " + this.readedPostion + " currentPosition: " + item.getPostPosition() + " " + item.getParent().getPostPosition() + "." + item.getParent().getAuthorName() + " " + item.getParent().getPostContent());
				txtParentTitle.setText(item.getParent().getPostPosition() + "."
						+ item.getParent().getAuthorName());
				txtParentCreatedTime.setText(GlobalData.getStandardTime(item.getParent().getTimeUpdate()));

				// The parent body is hidden when its post content is blank, even though the
				// mention split below works on its text content.
				if(item.getParent().getPostContent().trim().equals("")) {
					txtParentContent.setVisibility(View.GONE);
				}else{
					txtParentContent.setVisibility(View.VISIBLE);
					Log.printLog(2, "Pr content 3: "+ item.getParent().getTextContent());

					String mentionCut = "";
					String textCut = "";
					String tempText = "";
					String form_ = item.getParent().getTextContent() + " ";

					// The mention split and link handling are the same as in type 2: the link does
					// nothing and the "さん" line depends on the JSON check.
					if(!item.getParent().getTextContent().equals("") && item.getParent().getTextContent().charAt(0) == '@'){
						int end_ = 0;
						boolean isOldPost1 = GlobalData.isJSONObject(item.getParent().getPostContent()) ? false : true;
						for(int i = 0; i< form_.length(); i++) {

							if (form_.charAt(i) == ' ' && end_ == 0) {
								mentionCut = form_.substring(0, i);
								end_ = i;
							}

							if (form_.charAt(i) == '\n' || i == form_.length() - 1) {
								tempText = form_.substring(end_, i);
								textCut = form_.substring(i, form_.length() - 1);
								break;
							}
						}
						
						Log.printLog(2, "isoldpost: " + isOldPost1 + ";" + tempText + "+"+ textCut);

						SpannableString link = makeLinkSpan(mentionCut, new OnClickListener() {
							public void onClick(View v) {
							}
						});

						txtParentContent.setText("");
						txtParentContent.append(link);

						if (textCut.length() > 0) {
							if (!GlobalData.LANGUAGE.equals("ja")) {
								txtParentContent.append(tempText);
							} else {
								txtParentContent.append(tempText);
								if (!isOldPost1) {
									txtParentContent.append("さん\n");
								}
							}
							txtParentContent.append(textCut);
						} else
							txtParentContent.append(tempText);

						if(!item.getParent().getFontSize().equals("") && item.getParent().getBold_indexes() != null)
							GlobalData.showRichText(txtParentContent, txtParentContent.getText().toString(), item.getParent().getBold_indexes(), item.getParent().getFontSize(), new ClickableString(new OnClickListener() {
								@Override
								public void onClick(View v) {
								}
							}, mentionCut.toString()));
					}else{
						txtParentContent.setText(item.getParent().getPostContent());
						GlobalData.showRichText(txtParentContent, item.getParent());
					}

				}
				// Same detail launch as type 2, with request code 4 and the same choice of
				// "parentPost".
				holder.llParentPost.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						Intent detail = new Intent(act, PostDetailActitity.class);
						detail.putExtra("postId", item.getParent().getId());
						detail.putExtra("postPosition", item.getParent().getPostPosition());
						detail.putExtra("postAuthorId", item.getParent().getAuthorId());
						detail.putExtra("postAuthorAvatar", item.getParent().getAuthorAvatar());
						detail.putExtra("postAuthorName", item.getParent().getAuthorName());
						detail.putExtra("postTimeupdate", item.getParent().getTimeUpdate());
						detail.putExtra("postContent", item.getParent().getPostContent());
						detail.putExtra("postImg", item.getParent().getPostImg());
						detail.putExtra("postTotalLike", item.getParent().getTotalLike());
						detail.putExtra("postTotalDislike", item.getParent().getTotalDislike());
						detail.putExtra("postTotalReply", item.getParent().getTotalReply());
						detail.putExtra("postTotalRetweet", item.getParent().getTotalRetweet());
						detail.putExtra("isJoined", isJoined);
						detail.putExtra("isLiked", item.getParent().isLiked());
						detail.putExtra("isDisliked", item.getParent().isDisliked());
						detail.putExtra("threadTitle", act.threadTitle);
						detail.putExtra("postParentRt", item.getParent().getParentRt());
						Post parent = item.getParent().getParent();
						if(parent!= null)
							detail.putExtra("parentPost", parent);
						else
							detail.putExtra("parentPost", item.getParent());
						act.startActivityForResult(detail, 4);
					}

				});

			}
			else 
				Log.printLog(2, "NOTHING TO LOSE");

			// Snapshots of the item's fields captured by the listeners below, so each click acts
			// on the post bound at this moment.
			final String postId = item.getId();
			final String postContent = item.getPostContent();
			final String postImage = item.getPostImg();
			final String authorId = item.getAuthorId();
			final String authorName = item.getAuthorName();
			final int postPosition = item.getPostPosition();
			final String parentRt = item.getParentRt();
			final Post parentPost = item.getParent();
			// Replying requires act.isJoined at click time rather than the adapter's isJoined
			// field; otherwise the activity shows its error dialog. The reply screen starts with
			// request code 2.
			holder.imgReply.setOnClickListener(new OnClickListener() {
				public void onClick(View v) {
					if (act.isJoined) {
						Intent i = new Intent(act, ReplyActivity.class);
						i.putExtra("postId", postId);
						i.putExtra("postAuthor", authorName);
						i.putExtra("position", postPosition);
						i.putExtra("postContent", postContent);
						i.putExtra("threadName", act.threadTitle);
						i.putExtra("threadId", act.threadId);
						act.startActivityForResult(i, 2);
					} else {
						act.showDialogError();
					}
				}
			});

			// Retweeting uses the same join check and request code 2; "parentPost" is the post's
			// parent when it has one, otherwise the post itself.
			holder.imgTweet.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (act.isJoined) {
						Intent i = new Intent(act, RetweetActivity.class);
						i.putExtra("postId", postId);
						i.putExtra("position", postPosition);
						i.putExtra("threadName", act.threadTitle);
						i.putExtra("postContent", postContent);
						i.putExtra("postImage", postImage);
						i.putExtra("parentRt", parentRt);
						if(parentPost!= null)
							i.putExtra("parentPost", parentPost);
						else
							i.putExtra("parentPost", item);
						i.putExtra("threadId", act.threadId);
						act.startActivityForResult(i, 2);
					} else
						act.showDialogError();
				}
			});

			final LayoutInflater viewLayout = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null root means the popup root's layout parameters are not applied;
			// a new popup view is inflated on every bind.
			final View popup = viewLayout.inflate(context.getResources().getIdentifier("fg_popup_action_delete", "layout", context.getPackageName()), null);

			// Each click builds a new PopupWindow that wraps its content and sits 10 pixels up
			// from the default position under the button. A background is set together with
			// outside-touchable and focusable so that taps outside close it.
			holder.imgMoreAction.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					actionMore = new PopupWindow(popup, LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					actionMore.setContentView(popup);
					actionMore.setOutsideTouchable(true);
					actionMore.setFocusable(true);
					actionMore.setBackgroundDrawable(new BitmapDrawable());
					actionMore.showAsDropDown(v, 0, -10);
					LinearLayout llDeletePopup = (LinearLayout) popup.findViewById(context.getResources().getIdentifier("llPopup", "id", context.getPackageName()));

					TextView txtActionDelete = (TextView) popup.findViewById(context.getResources().getIdentifier("txtActionDelete", "id", context.getPackageName()));
					// The label is Delete when the current user wrote the post and Report
					// otherwise; the click handler repeats the same ownership test to choose the
					// dialog.
					if (GlobalData.USER_ID.equals(item.getAuthorId())) {
						txtActionDelete.setText(context.getResources().getIdentifier("fg_btnDelete", "string", context.getPackageName()));
					}
					else
						txtActionDelete.setText(context.getResources().getIdentifier("fg_report", "string", context.getPackageName()));
					llDeletePopup.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (GlobalData.USER_ID.equals(item.getAuthorId())) {
								act.showDialogDelete(item.getId());
								actionMore.dismiss();
							}
							else {
								act.showDialogReport(item.getId());
								actionMore.dismiss();
							}
						}
					});

				}

			});
			// The holder is captured so that LikeOrDislike receives this row's views along with
			// the post id.
			final TimeLineViewHolder holderRef = holder;			
			holder.imgLikeThread.setOnClickListener(new OnClickListener() {

				@SuppressWarnings("unchecked")
				@Override
				public void onClick(View v) {
					new LikeOrDislike(act, 3, postId, holderRef).execute();
				}
			});

			// The list of users who liked the post is opened only for posts with at least one
			// like, using the post id and list type 4.
			if (item.getTotalLike() > 0) {
				holder.txtTotalLike.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						Intent listUserIntent = new Intent(act,
								ListUserActivity.class);
						listUserIntent.putExtra("id", postId);
						listUserIntent.putExtra("list_type", 4);
						act.startActivity(listUserIntent);
					}
				});
			}

			// Tapping the author's title opens the user's own timeline when the author is the
			// current user, and otherwise opens the other user's timeline with their id.
			holder.txtTitle.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (authorId.equals(GlobalData.USER_ID)) {

						Intent mine = new Intent(act,
								MyTimelineActivity.class);
						act.startActivity(mine);
					} else {
						Intent other = new Intent(act,
								OtherTimelineActivity.class);
						other.putExtra("userId", authorId);
						act.startActivity(other);
					}
				}
			});

			// The avatar opens the same timelines as the title.
			holder.imgAvatar.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if (authorId.equals(GlobalData.USER_ID)) {

						Intent mine = new Intent(act,
								MyTimelineActivity.class);
						act.startActivity(mine);
					} else {
						Intent other = new Intent(act,
								OtherTimelineActivity.class);
						other.putExtra("userId", authorId);
						act.startActivity(other);
					}
				}
			});
		}

		// Each position animates once, and only when it lies past the highest position animated so
		// far. Speed s gives 600 ms when (int)s is 0, otherwise 15000/s capped at 600: s=50 gives
		// 300 ms, s=10 gives 1500 capped to 600, and s=0.5 gives 600.
		if (Build.VERSION.SDK_INT >= 11 && convertView!= null)
			if (!positionsMapper.get(position)) {
				if (position > previousPostition) {
					speed = scrollListener.getSpeed();
					animDuration = (int)speed == 0 ? ANIM_DEFAULT_SPEED : (long) ((1 / speed) * 15000);
					if (animDuration > ANIM_DEFAULT_SPEED)
						animDuration = ANIM_DEFAULT_SPEED;
					previousPostition = position;
					// Each row starts one screen height below, tilted 15 degrees on X and scaled
					// to 70 percent by 55 percent, then animates back to its normal place and
					// size.
					convertView.setTranslationX(0);
					convertView.setTranslationY(height);
					convertView.setRotationX(15f);
					convertView.setScaleX(.70f);
					convertView.setScaleY(.55f);

					convertView.animate()
					.rotationX(0f).rotationY(0f)
					.translationX(0).translationY(0).setDuration(animDuration)
					.scaleX(1f).scaleY(1f)
					.setInterpolator(interpolator).setStartDelay(0).start();
					// Recording the position here stops it from animating again even if
					// previousPostition is later passed again.
					positionsMapper.put(position, true);
				}
			} 
		return convertView;
	}


}
