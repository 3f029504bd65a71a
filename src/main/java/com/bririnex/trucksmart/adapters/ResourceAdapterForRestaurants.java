/*
 * Shows a grid of restaurant images loaded from Uris. Only entries whose text contains
 * "onlineorderingis" get a click listener, which opens a web ordering page for this adapter's
 * siteId in a viewing app. The Uri list sets the item count, and the restaurant text list is read
 * at the same positions.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;

import java.util.ArrayList;

public class ResourceAdapterForRestaurants extends RecyclerView.Adapter<ResourceAdapterForRestaurants.MyViewHolder> {

    Context myContext;
    ArrayList<String> restaurants;
    /**
     * The site id appended to the ordering page address that every clickable image opens.
     */
    long siteId;
    ArrayList<Uri> uri;


    public ResourceAdapterForRestaurants(Context myContext, ArrayList<String> mresources, long siteId, ArrayList<Uri> muri) {
        this.myContext = myContext;
        uri = muri;
        restaurants=mresources;
        this.siteId=siteId;

    }


    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_amenity, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResourceAdapterForRestaurants.MyViewHolder holder, int position) {
        // Cells are reused, so a cell without online ordering has its listener removed; otherwise
        // it would keep the one from an earlier entry.
        if(restaurants.get(position).contains("onlineorderingis")){

            holder.bind(restaurants.get(position), position,holder.image_filter);
        } else {
            holder.image_filter.setOnClickListener(null);
        }

        holder.image_filter.setImageURI(uri.get(position));
    }

    @Override
    public int getItemCount() {

        return uri.size();
    }



    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView image_filter = itemView.findViewById(R.id.imageAm);

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);
        }

        public void bind(String s, int position, ImageView imageView) {
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The address ends with the siteId, so every clickable image in this grid
                    // opens the same site page.
                    String url="https://truckstop.alohaorderonline.com/Locations.aspx?SelectSite="+Long.toString(siteId);
                    Intent i = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
                    myContext.startActivity(i);


                }
            });

        }
    }

}
