/*
 * Fills one list row per Gallery folder with its name, its picture count and a thumbnail that
 * Universal Image Loader reads from a local file path. Rows are recycled through a holder stored
 * in each view's tag, so the view lookups run only when a row is first inflated. items is the same
 * list that is handed to ArrayAdapter, so changes made through either one are visible to both.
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

import java.util.ArrayList;

import jp.welvivo.frienger.baseclass.Gallery;

public class GalleryAdapter extends ArrayAdapter<Gallery> {
	public ArrayList<Gallery> items;
	public Context context;

	public GalleryAdapter(Context context, int textViewResourceId, ArrayList<Gallery> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		GalleryHolder holder;
		// No recycled row is available, so a new one is inflated and its child views are cached in
		// the holder.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(context.getResources().getIdentifier("fg_gallery_list_item", "layout",
					context.getPackageName()), parent, false);
			holder = new GalleryHolder();
			holder.folderName = (TextView) v.findViewById(context.getResources().getIdentifier("folderName", "id",
					context.getPackageName()));
			holder.numberPictures = (TextView) v.findViewById(context.getResources().getIdentifier("numberPictures", "id",
					context.getPackageName()));
			holder.thumb = (ImageView) v.findViewById(context.getResources().getIdentifier("imgThumb", "id",
					context.getPackageName()));
			v.setTag(holder);
		} else {
			holder = (GalleryHolder) v.getTag();
		}

		// A null entry leaves whatever a recycled row showed before.
		Gallery item = items.get(position);
		if (item != null) {
			holder.folderName.setText(item.getFolderName());
			holder.numberPictures.setText(Integer.toString(item.getNumberPictures()));
			// RGB_565 uses 2 bytes per pixel instead of 4, IN_SAMPLE_INT decodes at a reduced
			// power-of-two size, and the same drawable covers both a failed load and an empty
			// path.
			DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
					.imageScaleType(ImageScaleType.IN_SAMPLE_INT).showImageOnFail(context.getResources().getIdentifier("fg_chat_bg_media_00", "drawable", context.getPackageName())).showImageForEmptyUri(context.getResources().getIdentifier("fg_chat_bg_media_00", "drawable", context.getPackageName())).build();
			ImageLoader.getInstance().displayImage("file://" + item.getThumb(), holder.thumb, options);
		}
		return v;
	}

	static class GalleryHolder {
		TextView folderName, numberPictures;
		ImageView thumb;
	}
}
