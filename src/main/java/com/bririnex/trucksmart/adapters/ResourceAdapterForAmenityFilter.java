/*
 * Shows a grid of amenity icons taken from listOfIntForEveryImage and lets the user tap icons to
 * select them. A tap adds the icon's id to addAllImages only if it is also in restaurantImage and
 * not already there, and then sends the whole selection to the OnItemClicked listener.
 * onBindViewHolder highlights a cell when its id is in the selection, so clearApplications only
 * has to empty the selection and rebind. The listener must be set with setItemClickListener before
 * the first tap.
 */
package com.bririnex.trucksmart.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ResourceAdapterForAmenityFilter extends RecyclerView.Adapter<ResourceAdapterForAmenityFilter.MyViewHolder> {


    OnItemClicked itemClickListener;
    /**
     * Ids that can be selected; a tapped id outside this list is never added to the selection.
     */
    public List<Integer> restaurantImage;

    Context myContext;
    /**
     * Selected amenity ids, in tap order and without duplicates; both the highlight in
     * onBindViewHolder and the listener callback read this list.
     */
    private List<Integer> addAllImages = new ArrayList<>();
    /**
     * listOfIntForEveryImage holds one drawable id per grid cell and sets the item count and the
     * item ids.
     */
    List<Integer> listOfIntForEveryImage,layoutPosition = new ArrayList<>(),notIN;
    /**
     * Holds the id of the cell bound last; it changes on each bind, so the click handler uses the
     * id passed to bind instead.
     */
    int item;
    RecyclerView gridForAmenities;



    public ResourceAdapterForAmenityFilter(Context myContext, List<Integer> mRestaurantImage,List<Integer> listOfIntForEveryImage,List<Integer> notIN,RecyclerView grid) {
        this.myContext = myContext;
        restaurantImage = mRestaurantImage;
        this.listOfIntForEveryImage=listOfIntForEveryImage;
        this.notIN=notIN;
        this.gridForAmenities=grid;


    }



    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_grid_amenity, parent, false);
        return new MyViewHolder(view);
    }



    /**
     * Removes every selected entry from the front. The grid's items stay, so every cell is bound
     * again to drop its highlight.
     */
    public void clearApplications() {
        int size = addAllImages.size();
        if (size > 0) {

            // The size is read before the loop because each removal shrinks the list.
            for (int i = 0; i < size; i++) {
                addAllImages.remove(0);
            }

            this.notifyDataSetChanged();
        }
    }

    /**
     * Returns the distinct grid ids that are not in restaurantImage, for example [a, b, a, c] with
     * restaurantImage [b] gives [a, c].
     */
    public List<Integer> getRemains(){

        List<Integer> listRemains = new ArrayList<>();

        // The stream code needs API level 24, so older devices get the empty list instead.
        if(Build.VERSION.SDK_INT>=24) {
           return listOfIntForEveryImage.stream().distinct().filter(integer -> !restaurantImage.contains(integer)).collect(Collectors.toList());
        }
       return listRemains;
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public void onBindViewHolder(@NonNull ResourceAdapterForAmenityFilter.MyViewHolder holder, int position) {

        item = listOfIntForEveryImage.get(position);
        holder.image_filter.setImageResource(item);
        // A reused cell is highlighted only when its own amenity is selected.
        holder.itemView.setBackgroundColor(addAllImages.contains(item) ? myContext.getResources().getColor(R.color.color_inputlayout_hint) : Color.TRANSPARENT);
        holder.bind(item, position,holder.image_filter);



    }

    @Override
    public long getItemId(int position) {
        // The drawable id doubles as the stable item id.
        return listOfIntForEveryImage.get(position);
    }

    @Override
    public int getItemCount() {
        return listOfIntForEveryImage.size();
    }

    public List<Integer>getResources(){
        // Returns the adapter's own list, so changes to it change the grid's contents.
        return listOfIntForEveryImage;
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView image_filter = itemView.findViewById(R.id.imageAm);


        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

        }

        public void bind(final int item, int position, ImageView imageView) {

            // The listener is set again on each bind, so a recycled cell always reports the id it
            // currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {

                    // Highlights the tapped cell; binding sets the colour again from the selection.
                    itemView.setBackgroundColor(myContext.getResources().getColor(R.color.color_inputlayout_hint));

                    if (!addAllImages.contains(item) && restaurantImage.contains(item)) {
                        addAllImages.add(item);
                    }

                    // Called on every tap, even when the id was not added, so the listener always
                    // gets the current selection with the tapped id.
                    itemClickListener.passValueToLinearRecycleView(addAllImages,item);
                }
            });
        }

    }
    public void setItemClickListener(OnItemClicked itemClickListener){

        this.itemClickListener=itemClickListener;
    }
    public interface OnItemClicked{

        void passValueToLinearRecycleView(List<Integer> addAllimages, int position);
    }

}
