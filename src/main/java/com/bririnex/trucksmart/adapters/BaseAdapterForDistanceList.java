/*
 * Lists every option in namesOriginal with an icon taken from images at the same index, so images
 * must be at least as long as namesOriginal. Options that are also in names are enabled and drawn
 * normally. The others are disabled and drawn at alpha 50. The option matching ourDistance gets a
 * yellow multiply tint, and when ourDistance is "Distance" the "Any" option is tinted instead.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririnex.trucksmart.R;

import java.util.ArrayList;

public class BaseAdapterForDistanceList extends BaseAdapter {

	Context context;
	int[] images;
	ArrayList<String> names;
	ArrayList<String> namesOriginal;
	String ourDistance;

	public BaseAdapterForDistanceList(Context context, int simple_list_item1, ArrayList<String> names,
	                                  int[] images, ArrayList<String> namesOriginal, String ourDistance) {
		this.context = context;
		this.images = images;
		this.names = names;
		this.namesOriginal = namesOriginal;
		this.ourDistance = ourDistance;
	}


	@Override
	public int getCount() {
		// The row count comes from namesOriginal; names decides only which rows are enabled and
		// fully opaque.
		return namesOriginal.size();
	}

	@Override
	public Object getItem(int position) {
		return namesOriginal.get(position);
	}

	@Override
	public boolean isEnabled(int position) {
		// A row that isn't in names reports itself as disabled, so the list does not treat it as
		// clickable.
		if (!names.contains(namesOriginal.get(position))) {
			return false;
		}
		else {
			return true;
		}
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		ViewHolder holder;
		// Row content is set on every call, so a recycled view shows the current row.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.list_item_distance, null);
			holder = new ViewHolder();
			holder.im = (ImageView) view.findViewById(R.id.listview_image);
			holder.tv = (TextView) view.findViewById(R.id.listview_item_title);
			// The text colors are captured once, when the view is created, so later binds can
			// restore them after fading.
			holder.colors = holder.tv.getTextColors();
			view.setTag(holder);
		}
		else {
			holder = (ViewHolder) view.getTag();
		}
		holder.im.setImageResource(images[position]);
		holder.tv.setText(namesOriginal.get(position));
		// Alpha, text color and the color filter are reset before the checks below, because a
		// recycled view may still be faded or tinted from another row.
		holder.im.setImageAlpha(255);
		holder.tv.setTextColor(holder.colors);
		holder.im.clearColorFilter();
		if (!names.contains(namesOriginal.get(position))) {
			holder.im.setImageAlpha(50);
			holder.tv.setTextColor((holder.tv.getTextColors().withAlpha(50)));
		}

		// The "Distance" case tints only the exact "Any" row. Otherwise the match is by substring:
		// with ourDistance "50", a label such as "50 miles" contains it and gets the yellow tint.
		if(ourDistance.equals("Distance") && namesOriginal.get(position).equals("Any")) {
			holder.im.setColorFilter(context.getResources().getColor(R.color.colorYellow), PorterDuff.Mode.MULTIPLY);
		} else if(namesOriginal.get(position).contains(ourDistance)) {
			holder.im.setColorFilter(context.getResources().getColor(R.color.colorYellow), PorterDuff.Mode.MULTIPLY);
		}
		return view;
	}

	public static class ViewHolder
	{
		ImageView im;
		TextView tv;
		ColorStateList colors;
	}
}
