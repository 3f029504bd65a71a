/*
 * Shows a carousel of images loaded with Glide that appears endless. getItemCount reports
 * Integer.MAX_VALUE, and getImage and getImageName wrap each position by modulo into the URL and
 * name lists. Every item view is sized to 95 percent of the display width, which is measured once
 * in the constructor. A tap passes the item's URL and name to OnItemClicked, and getActualCount
 * gives the real number of images.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.graphics.Point;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.bririnex.trucksmart.R;

import java.util.ArrayList;

public class MainSpecialAdapter extends RecyclerView.Adapter<MainSpecialAdapter.MyViewHolder> {

    private Context context;
    ArrayList<String> allImages;
    ArrayList<String> imageName;
    OnItemClicked itemClickListener;
    /**
     * width and height are read once at construction, and only width feeds itemWidth.
     */
    private int width,height,itemWidth;


    public MainSpecialAdapter(Context context, ArrayList<String> allImages, ArrayList<String> imageName, OnItemClicked itemClickListener) {
        this.context = context;
        this.allImages = allImages;
        this.imageName = imageName;
        this.itemClickListener = itemClickListener;

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        width = size.x;
        height = size.y;

        // For example, a display 1080 pixels wide gives 1080 * 95 / 100 = 1026; multiplying before
        // dividing keeps integer precision.
        itemWidth = ((width * 95) / 100);

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_mainspecials, parent, false);

        // Replaces the layout's own params so every item gets the same fixed width.
        RecyclerView.LayoutParams layoutParams =
                new RecyclerView.LayoutParams(itemWidth, RecyclerView.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(layoutParams);
        return new MyViewHolder(v);

    }
    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        holder.bind(getImage(position), getImageName(position), itemClickListener);
    }

    private String getImage(int position) {

        // For example, position 7 over 3 images maps to 7 % 3 = 1, while positions below the size
        // are used directly. The list must not be empty, since the modulo divides by its size.
        return allImages.get((position >= allImages.size()) ? position % allImages.size() : position);
    }
    public String getImageName(int position) {

        // Wraps independently of allImages, so each name stays paired with its image only while
        // both lists have the same length.
        return imageName.get((position >= imageName.size()) ? position % imageName.size() : position);
    }

    public int getActualCount()
    {
        return allImages.size();
    }


    @Override
    public int getItemCount() {
        // effectively endless list; positions wrap around the image list
        return Integer.MAX_VALUE;
    }


    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView image_filter;

        public MyViewHolder(View itemView) {
            super(itemView);

            image_filter = (ImageView) itemView.findViewById(R.id.imageFilter);
        }

        public void bind(final String url, final String imageName, final OnItemClicked itemClickListener) {

            // Each load gets a 90000 ms timeout, applied as the default options of this request
            // manager.
            RequestOptions timeOut = RequestOptions.timeoutOf(90000);
            RequestManager request = Glide.with(itemView.getContext()).applyDefaultRequestOptions(timeOut);
            request.load(Uri.parse(url))
                    .into(image_filter);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    itemClickListener.onImageClick(url,imageName);
                }
            });
        }

    }



    public interface OnItemClicked {
        void onImageClick(String url, String imageName);
    }



}
