/*
 * Shows a single image, loaded by Glide from the given URI string, in a RecyclerView item sized to
 * 95 percent of the display width. Taps on the image go to the OnItemClicked listener;
 * setItemClickListener must be called before the first tap, because the click handler calls the
 * listener without a null check.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bririnex.trucksmart.R;

public class UltrOneSpecialsAdapter  extends RecyclerView.Adapter<UltrOneSpecialsAdapter.MyViewHolder> {
    private Context context;
    Drawable drawable;
    private String uri;
    private int width, height;
    private int itemWidth;
    OnItemClicked itemClickListener;

    public interface OnItemClicked {
        void onImageClick();
    }


    public UltrOneSpecialsAdapter(Context context,  String uri) {
        this.context = context;
        this.uri = uri;

        // Reads the display size in pixels once; for example, a width of 1080 gives an itemWidth
        // of 102600 / 100 = 1026, and integer division drops any fraction.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        wm.getDefaultDisplay().getSize(size);
        width = size.x;
        height = size.y;

        // each item takes 95% of the screen width
        itemWidth = (width*95)/100;

    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recycle_ultraone, parent, false);
        // Replaces the inflated layout params, so the item's width is fixed at itemWidth while its
        // height wraps the image.
        view.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, RecyclerView.LayoutParams.WRAP_CONTENT));

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        // Each bind loads the same URI with a 90-second (90000 ms) timeout.
        Glide.with(context)
                .applyDefaultRequestOptions(RequestOptions.timeoutOf(90000))
                .load(Uri.parse(uri))
                .into(holder.image_filter);


    }

    @Override
    public int getItemCount() {
        // There is always exactly one item, whatever the URI.
        return 1;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView image_filter;

        public MyViewHolder(View itemView) {
            super(itemView);

            image_filter = itemView.findViewById(R.id.imageFilter);

            image_filter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Throws NullPointerException if no listener has been set yet.
                    itemClickListener.onImageClick();
                }
            });
        }
    }

    public void setItemClickListener(OnItemClicked itemClickListener) {
        this.itemClickListener = itemClickListener;
    }


}
