/*
 * Fills a grid with one amenity icon per entry, loaded from the entry's URI. Icons whose name is
 * absent from notIN are drawn at alpha 50 out of 255; listed names stay fully opaque.
 * setFilterAgain swaps both lists together and redraws the grid.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.AmenityEverythingWithUri;

import java.util.List;

public class AmenityExpandAdapter extends BaseAdapter {
	Context context;
	List<AmenityEverythingWithUri> listOfAllUriImages;
	List<String> notIN;

	public AmenityExpandAdapter(Context context, List<AmenityEverythingWithUri> listOfVectorDrawables,
	                            List<String> notIN) {
		this.context = context;
		this.listOfAllUriImages = listOfVectorDrawables;
		this.notIN = notIN;
	}

	@Override
	public int getCount() {
		return listOfAllUriImages.size();
	}

	@Override
	public Object getItem(int i) {
		return listOfAllUriImages.get(i);
	}

	public void setFilterAgain(List<AmenityEverythingWithUri> listOfVectorDrawables, List<String> notIN){
		this.listOfAllUriImages = listOfVectorDrawables;
		this.notIN = notIN;
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {

		View grid;
		LayoutInflater inflater = LayoutInflater.from(context);

		// A new view is inflated on every call and convertView is ignored, so no alpha or image
		// carries over from a recycled cell and nothing needs resetting.
		grid = inflater.inflate(R.layout.item_grid_amenity, null);
		ImageView imageView = grid.findViewById(R.id.imageAm);

		imageView.setImageURI(listOfAllUriImages.get(position).getUri());

		// dim amenities that are not in the filter
		if (!notIN.contains(listOfAllUriImages.get(position).getIname())) {
			imageView.setImageAlpha(50);
		}
		return grid;
	}
}
