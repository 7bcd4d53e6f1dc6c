/*
 * Binds a list of gallery items to a grid using the view-holder pattern. A recycled cell keeps its
 * ImageHolder as its tag, so the layout and its two child views are looked up by resource name
 * only when a cell is first inflated. Each getView call then sets the overlay from the item's
 * clicked flag and hands the item's path, with the file scheme in front, to the shared
 * ImageLoader.
 */
package jp.welvivo.frienger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import jp.welvivo.frienger.baseclass.ImageItem;

/**
 * The pictures of a gallery folder, in a grid: each cell shows the picture and, when it is the
 * chosen one, the selection overlay item_click_layout.
 */
public class ImageAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<ImageItem> items;

	public ImageAdapter(Context context, ArrayList<ImageItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ImageHolder holder;
		if (v == null) {
			v = LayoutInflater.from(context).inflate(context.getResources().getIdentifier("fg_gallery_image_item", "layout",
					context.getPackageName()), parent, false);
			holder = new ImageHolder();
			holder.img = (ImageView) v.findViewById(context.getResources().getIdentifier("imgPicture", "id", context.getPackageName()));
			holder.click = (LinearLayout) v.findViewById(context.getResources().getIdentifier("item_click_layout", "id",
					context.getPackageName()));
			v.setTag(holder);
		} else {
			holder = (ImageHolder) v.getTag();
		}
		ImageItem item = items.get(position);
		// INVISIBLE keeps the overlay's space. Setting the overlay on every call also clears the
		// state a recycled cell carried from its previous item.
		holder.click.setVisibility(item.isClicked() ? View.VISIBLE : View.INVISIBLE);
		ImageLoader.getInstance().displayImage("file://" + item.getImg(), holder.img);
		return v;
	}

	static class ImageHolder {
		ImageView img;
		LinearLayout click;
	}
}
