/*
 * Shows a list of amenity cells, each with an image loaded from a Uri and a title. The Uri list
 * sets the item count, and the title list is read at the same positions, so it must hold at least
 * as many entries.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;

import java.util.ArrayList;

public class ResourceAdapter extends RecyclerView.Adapter<ResourceAdapter.MyViewHolder> {



    Context myContext;
    /**
     * The Uri list decides how many cells there are.
     */
    public ArrayList<Uri> uri;
    ArrayList<String> restOrServ,title;



    public ResourceAdapter(Context myContext, ArrayList<String> mtitle, ArrayList<String> mrestOrServs, ArrayList<Uri> muri) {
        this.myContext = myContext;
        uri = muri;
        restOrServ=mrestOrServs;
        title=mtitle;

    }


    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_others_amenity, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ResourceAdapter.MyViewHolder holder, int position) {


          // Both lists are indexed by the same position, so a title list shorter than the Uri list
          // fails on the missing index.
          holder.image_filter.setImageURI(uri.get(position));
        Log.d("imageURI", String.valueOf(uri.get(position)));
        holder.image_title.setText(title.get(position));

    }

    @Override
    public int getItemCount() {

        return uri.size();
    }



    /**
     * The field initializers run after the super constructor has set itemView, so the findViewById
     * calls see the inflated row.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView image_filter = itemView.findViewById(R.id.imageAm);
        TextView image_title=itemView.findViewById(R.id.tv_title);


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);



        }


    }

}
