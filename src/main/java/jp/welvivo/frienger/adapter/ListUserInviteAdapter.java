/*
 * Backs a list of invitable users, showing each as a row with a rounded avatar, a shortened name
 * and a checkbox that mirrors the user's ticked flag. Two lists are kept: originalItems, the full
 * list, and items, the rows now shown, which the name filter replaces and which every read goes
 * through. Ticked state picks the view type. selectAll and unSelectAll flip the flags and report
 * the new count and button state back to the activity.
 */
package jp.welvivo.frienger.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.net.URLDecoder;
import java.util.ArrayList;

import jp.welvivo.frienger.InviteFriendActivity;
import jp.welvivo.frienger.baseclass.UserInvite;
import jp.welvivo.frienger.utils.Log;

@SuppressLint("DefaultLocale")
public class ListUserInviteAdapter extends ArrayAdapter<UserInvite>{
	
	/**
	 * Starts as the same list object as originalItems; after filtering it is a separate list
	 * holding only the matches.
	 */
	private ArrayList<UserInvite> items;
	private ArrayList<UserInvite> originalItems;
	private Context context;
	InviteFriendActivity act;
	
    
	/**
	 * Both fields and the ArrayAdapter base are handed the same _list, so ticking a user through
	 * either field changes the same object.
	 */
	public ListUserInviteAdapter(Context _context, int textViewResourceId,
            ArrayList<UserInvite> _list,InviteFriendActivity _activity) {
        super(_context, textViewResourceId, _list);
        this.context = _context;
        this.items = _list;
        this.originalItems = _list;
        act = _activity;
    }
	
	@Override
	public int getCount() {
		return items.size();
	}
	
	@Override
	@SuppressLint("DefaultLocale")
	public Filter getFilter() {
		Filter filter = new Filter() {
			@Override
			@SuppressLint("DefaultLocale")
			protected FilterResults performFiltering(CharSequence constraint) {
				
				FilterResults results = new FilterResults();
				ArrayList<UserInvite> FilteredArrList = new ArrayList<UserInvite>();
				Log.printLog(2,"filter string :" + constraint);
				if (constraint == null || constraint.equals("")) {
					Log.printLog(2,"NULL NULL"+  originalItems.size());
					results.values = originalItems;
					results.count = originalItems.size();
				} else {
					constraint = constraint.toString().toLowerCase();
					for (int i = 0; i < originalItems.size(); i++) {
						// If a user name can't be decoded, the outer catch skips just that user
						// and the loop goes on.
						try {
							String _dataNames = URLDecoder.decode(
									originalItems.get(i).getUserName(), "UTF-8").toLowerCase();
							// The query is URL-decoded when it can be, and lowercased the same way as
							// the names, so both sides are compared in the same form.
							String str;
							try {
								str = URLDecoder.decode(constraint.toString(),"UTF-8").toLowerCase();
							} catch (IllegalArgumentException iae) {
								str = constraint.toString().toLowerCase();
							}
							Log.printLog(2,"user : "+_dataNames + "|" +"compare :"+str);
							if (_dataNames.contains(str)) {
								
								FilteredArrList.add(originalItems.get(i));
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					results.values = FilteredArrList;
					results.count = FilteredArrList.size();
				}
				return results;
			}
			
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Both branches do the same thing. When nothing matched, items becomes the empty
				// filtered list.
				if (results.count == 0) {
					Log.printLog(2,"RESET LIST TO ORIGINAL");
					items = (ArrayList<UserInvite>) results.values;
					notifyDataSetChanged();
				} else {
					Log.printLog(2,"COUNT = " + results.count);
					items = (ArrayList<UserInvite>) results.values;
					notifyDataSetChanged();
				}
			}
		};
		return filter;
	}
	
	
	@Override
	public UserInvite getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are just positions, so they change whenever filtering changes items.
		return position;
	}
	
	@Override
	public int getItemViewType(int position) {
		// Ticked users are type 1 and the rest are type 0, which matches the two types reported by
		// getViewTypeCount.
		if(items.get(position).isTicked() == false)
			return 0;
		else
			return 1;
	}
	static class UserViewHolder {
		TextView txtUsername;
		ImageView imgAvatar;
		CheckBox cbChoose;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		UserViewHolder holder = null;
		if(convertView == null){
			LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// The layout, view ids and default icon are looked up by name at runtime in the
			// context's package, rather than through the generated R constants.
			convertView = inflater.inflate(context.getResources().getIdentifier("fg_user_list_item_following_layout", "layout", context.getPackageName()), parent, false);
			holder = new UserViewHolder();
			holder.txtUsername = (TextView) convertView.findViewById(context.getResources().getIdentifier("txtUsername","id",context.getPackageName()));
			holder.imgAvatar = (ImageView) convertView.findViewById(context.getResources().getIdentifier("imgAvatar","id",context.getPackageName()));
			holder.cbChoose = (CheckBox) convertView.findViewById(context.getResources().getIdentifier("cbChoose","id",context.getPackageName()));
			convertView.setTag(holder);
		}
		else
			holder = (UserViewHolder) convertView.getTag();
		UserInvite user = items.get(position);
		if(user != null){
			DisplayImageOptions options = new DisplayImageOptions.Builder()
			.cacheOnDisk(true)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.imageScaleType(ImageScaleType.EXACTLY).showImageOnFail(context.getResources().getIdentifier("fg_default_user_icon_s", "drawable", context.getPackageName())).showImageForEmptyUri(context.getResources().getIdentifier("fg_default_user_icon_s", "drawable", context.getPackageName())).displayer(new RoundedBitmapDisplayer(10)).build();
			holder.imgAvatar.setVisibility(View.VISIBLE);
			ImageLoader.getInstance().displayImage(user.getUserAvatar(),holder.imgAvatar,options);
			// Names up to 14 characters are shown whole. Longer ones are cut to 12 characters plus
			// "...", so a 20-character name is shown as 15 characters.
			if(user.getUserName().length() < 15)
				holder.txtUsername.setText(user.getUserName());
			else
				holder.txtUsername.setText(user.getUserName().substring(0,12) + "...");
		}
		if(this.getItemViewType(position) == 1)
			holder.cbChoose.setChecked(true);
		else holder.cbChoose.setChecked(false);
		// The checkbox only displays the isTicked state; it does not react to taps itself.
		holder.cbChoose.setClickable(false);
		return convertView;
	}
	
	@Override
    public int getViewTypeCount() {
    	//there are 2 types, unticked and ticked item
        return 2;
    }
	
	/**
	 * Ticks only the rows in items, so while a filter is active the count becomes the number of
	 * filtered rows.
	 */
	public void selectAll(){
		for(int i = 0; i < items.size(); i ++){
			items.get(i).setTicked(true);
			this.notifyDataSetChanged();
		}
		act.chooseNum = items.size(); // update chooseNum
		act.changeButtonWhenSelectAll(true);
	}
	
	/**
	 * Clears the ticks on every user in originalItems, not just the filtered rows, and resets the
	 * count to zero.
	 */
	public void unSelectAll(){
		for(int i = 0; i < originalItems.size(); i ++){
			originalItems.get(i).setTicked(false);
			this.notifyDataSetChanged();
		}
		act.chooseNum = 0; // update chooseNum
		act.changeButtonWhenSelectAll(false);
	}

}
