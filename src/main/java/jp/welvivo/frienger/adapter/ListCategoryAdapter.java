/*
 * Fills one list row per Category with its name and shows a "more" image only for categories that
 * have children. Rows are recycled, and their child views are cached in a holder kept in the
 * view's tag.
 */
package jp.welvivo.frienger.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.welvivo.frienger.baseclass.Category;

public class ListCategoryAdapter extends ArrayAdapter<Category> {
	private ArrayList<Category> items;
	private Context context;

	public ListCategoryAdapter(Context context, int textViewResourceId,
			ArrayList<Category> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.context = context;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		CategoryHolder holder;
		// The holder is built once per inflated row and is reused for each later position that
		// recycled row displays.
		if (v == null) {
			LayoutInflater vi=(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(context.getResources().getIdentifier("fg_category_item_layout", "layout",context.getPackageName()),parent, false);

			holder = new CategoryHolder();
			holder.categoryName = (TextView)v.findViewById(context.getResources().getIdentifier("txtCategoryName", "id",context.getPackageName()));
			holder.categoryMore = (ImageView)v.findViewById(context.getResources().getIdentifier("imgMore", "id",context.getPackageName()));

			v.setTag(holder);
		} else {
			holder = (CategoryHolder)v.getTag();
		}

		Category item = items.get(position);
		if (item != null) {
			holder.categoryName.setText(item.getCategoryName());
			// Both branches set visibility, so a recycled row never keeps the arrow from an
			// earlier category; GONE also frees its space.
			if (item.hasChild())
				holder.categoryMore.setVisibility(View.VISIBLE);
			else
				holder.categoryMore.setVisibility(View.GONE);
		}
		return v;
	}
	
	static class CategoryHolder {
		TextView categoryName;
		ImageView categoryMore;
	}
}
