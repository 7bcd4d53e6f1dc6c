/*
 * Fills one list row per User with a rounded avatar, a shortened name and introduction, and a
 * follow button. The button image comes from the row's view type: type 0 is the signed-in user,
 * whose button is hidden, type 1 is a user already followed, and type 2 is a user not followed.
 * Tapping the button starts a FollowRequest that is given this adapter. callbackAfterFollow then
 * updates the follow flag of matching users and refreshes the list, which recomputes the view
 * types and so switches the button images.
 */
package jp.welvivo.frienger.adapter;

import android.content.Context;
import android.graphics.Bitmap;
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
import jp.welvivo.frienger.baseclass.User;
import jp.welvivo.frienger.connect.FollowRequest;
import jp.welvivo.frienger.utils.Log;

public class ListUserAdapter extends ArrayAdapter<User> {

	private ArrayList<User> items;
	private Context context;

	public ListUserAdapter(Context context, int textViewResourceId, ArrayList<User> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.items = objects;
	}

	@Override
	public int getViewTypeCount() {
		// Must match the range of values returned by getItemViewType, 0 through 2.
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		
		// A user is type 0 when its ID equals the signed-in GlobalData.USER_ID, whatever its
		// follow flag says.
		if (items.get(position).getUserID().equals(GlobalData.USER_ID)) {
			return 0;
		} else {
			if (items.get(position).isFollow()) {
				return 1;
			} else {
				return 2;
			}
		}
		
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		UserViewHolder holder;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(context.getResources().getIdentifier("fg_user_item_layout", "layout", context.getPackageName()), parent, false);

			holder = new UserViewHolder();
			holder.txtUsername = (TextView) v.findViewById(context.getResources().getIdentifier("txtUsername", "id", context.getPackageName()));
			holder.imgAvatar = (ImageView) v.findViewById(context.getResources().getIdentifier("imgAvatar", "id",
					context.getPackageName()));
			holder.imgFollowBtn = (ImageView) v.findViewById(context.getResources().getIdentifier("imgFollowBtn", "id",
					context.getPackageName()));
			holder.txtIntroduce = (TextView) v.findViewById(context.getResources().getIdentifier("txtIntroduce", "id",
					context.getPackageName()));
			v.setTag(holder);
		} else {
			holder = (UserViewHolder) v.getTag();
		}

		final User item = items.get(position);
		if (item != null) {

			DisplayImageOptions options = new DisplayImageOptions.Builder()
					.cacheOnDisk(true)
					.bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.EXACTLY)
					.showImageOnFail(
							context.getResources().getIdentifier("fg_default_user_icon_s", "drawable", context.getPackageName()))
					.showImageForEmptyUri(
							context.getResources().getIdentifier("fg_default_user_icon_s", "drawable", context.getPackageName()))
					.displayer(new RoundedBitmapDisplayer(10)).build();

			// Visibility is reset on every bind so that a recycled row always shows its avatar.
			holder.imgAvatar.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(item.getUserAvatar(), holder.imgAvatar, options);
			// A name under 10 characters is shown whole; a 15-character name becomes its first 9
			// characters plus "...", 12 in all.
			if (item.getUserName().length() < 10) {
				holder.txtUsername.setText(item.getUserName());
			} else {
				holder.txtUsername.setText(item.getUserName().substring(0, 9) + "...");
			}
			Log.printLog(2, "follow :" + item.isFollow());
			// An introduction under 12 characters is shown whole; a longer one becomes its first
			// 11 characters plus "...".
			if (item.getUserIntroduce().length() < 12) {
				holder.txtIntroduce.setText(item.getUserIntroduce());
			} else {
				holder.txtIntroduce.setText(item.getUserIntroduce().substring(0, 11) + "...");
			}

			// INVISIBLE keeps the button's space, so the row layout stays the same width for the
			// signed-in user.
			if (getItemViewType(position) == 0) {
				holder.imgFollowBtn.setVisibility(View.INVISIBLE);
			} else if (getItemViewType(position) == 1) {
				holder.imgFollowBtn.setVisibility(View.VISIBLE);
				holder.imgFollowBtn.setImageResource(context.getResources().getIdentifier("fg_others_tl_following_button",
						"drawable", context.getPackageName()));
			} else if (getItemViewType(position) == 2) {
				holder.imgFollowBtn.setVisibility(View.VISIBLE);
				holder.imgFollowBtn.setImageResource(context.getResources().getIdentifier(
						"fg_others_tl_want_to_follow_button", "drawable", context.getPackageName()));
			}

			// A new listener is set on every bind, so a recycled button always acts on the user
			// captured in the final variable item.
			holder.imgFollowBtn.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.printLog(2, "clicked follow");
					// For example, signed-in user 42 following user 7 gives BASE_URL +
					// "/api/v1/apps/" + APP_ID + "/user/42/follow/7?h=" plus the authentication
					// value; the target ID is also passed on its own.
					FollowRequest follow = new FollowRequest(ListUserAdapter.this, GlobalData.BASE_URL + "/api/v1/apps/"
							+ GlobalData.APP_ID + "/user/" + GlobalData.USER_ID + "/follow/" + item.getUserID() + "?h="
							+ GlobalData.getAuthentication(), item.getUserID());
					follow.execute();
				}

			});
		}
		return v;
	}

	public void callbackAfterFollow(boolean status, int followType, String userID) {
		Log.printLog(2, "update user adapter: " + status + ";" + followType + ";" + userID);
		// When status is false, the list is left unchanged and no refresh happens.
		if (status == true) {

			// Every entry whose ID matches is updated, so a user listed twice changes in both
			// rows.
			for (int index = 0; index < items.size(); index++) {
				if (items.get(index).getUserID().equals(userID)) {
					// followType 1 marks the user as followed and 2 as not followed; any other
					// value changes nothing.
					if (followType == 1) {
						items.get(index).setFollow(true);
					} else if (followType == 2) {
						items.get(index).setFollow(false);
					}
				}
			}

			// Re-binds the visible rows, so getItemViewType picks the button image that matches
			// the new flag.
			this.notifyDataSetChanged();
		}
	}

	static class UserViewHolder {
		TextView txtUsername, txtIntroduce;
		ImageView imgAvatar, imgFollowBtn;
	}
}
