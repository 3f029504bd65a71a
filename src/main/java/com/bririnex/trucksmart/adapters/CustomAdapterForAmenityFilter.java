/*
 * Shows a RecyclerView strip of amenity filter icons, each loaded from its entry's URI.
 * setImageList replaces the backing list and redraws all rows. clearApplications empties the list
 * it holds in place, which is the same object the caller passed in, and reports all rows as
 * removed.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.AmenityEverythingWithUri;

import java.util.List;

public class CustomAdapterForAmenityFilter extends RecyclerView.Adapter<CustomAdapterForAmenityFilter.MyViewHolder> {

	private Context context;
	private List<AmenityEverythingWithUri> addAllItems;


	public CustomAdapterForAmenityFilter(Context context, List<AmenityEverythingWithUri> addAllItems) {
		this.context = context;
		this.addAllItems = addAllItems;
	}


	@NonNull
	@Override
	public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_amenityfilter, parent, false);

		return new MyViewHolder(view);
	}

	@Override
	public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

		// Every pass sets the image of the entry at position, so the row ends up showing
		// addAllItems[position] whatever the list size.
		for (int i = 0; i < addAllItems.size(); i++) {

			holder.image_filter.setImageURI(addAllItems.get(position).getUri());
		}
	}

	public void clearApplications() {
		// The size is read before the loop because the list shrinks with each remove(0). Removing
		// index 0 size times empties it, and a single range notification then tells the
		// RecyclerView that rows 0 to size-1 are gone.
		int size = this.addAllItems.size();
		if (size > 0) {
			for (int i = 0; i < size; i++) {
				this.addAllItems.remove(0);
			}

			this.notifyItemRangeRemoved(0, size);
		}
	}

	public void setImageList(List<AmenityEverythingWithUri> addAllItems){
		this.addAllItems = addAllItems;
		// The whole list is replaced, so every row is rebound instead of reporting individual
		// changes.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return addAllItems.size();
	}

	public class MyViewHolder extends RecyclerView.ViewHolder {

		ImageView image_filter;

		public MyViewHolder(@NonNull View itemView) {
			super(itemView);

			image_filter = itemView.findViewById(R.id.imageFilter);

		}
	}
}
