/*
 * Shows a list of special-offer images, each downloaded from its own url. For each bind, a
 * background thread fetches the bytes over HTTP, decodes them into a bitmap, scales very tall
 * images down, and posts the result back to the view's thread. The url is stored as the image
 * view's tag, so a recycled row only takes the image meant for the url it shows now.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class ShowSpecialAdapter extends RecyclerView.Adapter<ShowSpecialAdapter.MyViewHolder> {


    ArrayList <String>allImages;
    private Context context;

    public ShowSpecialAdapter(Context context, ArrayList<String> mallImages) {
        this.context = context;
        allImages = mallImages;

    }

    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_mainspecials, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ShowSpecialAdapter.MyViewHolder holder, int position) {


        // The image is downloaded off the main thread, and set only while the row still shows
        // this position's url.
        final String url = allImages.get(position);
        holder.image_filter.setTag(url);
        // Clears the previous image at once, so a recycled row does not show an old picture while
        // the download runs.
        holder.image_filter.setImageDrawable(null);
        // A new thread is started on every bind, including rebinds of the same url, and nothing is
        // cached.
        new Thread(() -> {
            BitmapDrawable drawable = null;
            HttpClient client = new DefaultHttpClient();
            HttpGet request = new HttpGet(url);
            try {
                HttpResponse response = client.execute(request);
                byte[] imageBytes = EntityUtils.toByteArray(response.getEntity());

                ByteArrayInputStream bis = new ByteArrayInputStream(imageBytes);

                Bitmap bit = BitmapFactory.decodeStream(new ByteArrayInputStream(imageBytes));
                // decodeStream returns null when the bytes are not an image, in which case the
                // drawable stays null.
                if (bit != null) {
                    Log.w("","bitmap created "+bit.getWidth()+" x " +bit.getHeight() );
                    drawable = new BitmapDrawable(bit);

                    // Scale bitmaps taller than 3379 pixels down to that height
                    if (bit.getHeight()>3379) {
                        Log.w("", "bitmap too big. Max: 3379 New Size: "+(3379*bit.getWidth()/bit.getHeight())+" x 3379");
                        Bitmap smallerBitMap = Bitmap.createScaledBitmap(bit, 3379*bit.getWidth()/bit.getHeight(), 3379 , true);
                        drawable = new BitmapDrawable(smallerBitMap);
                    }
                }
            } catch (ClientProtocolException e) {
                Log.w("", "Could not download special image",e);
            } catch (IOException e) {
                Log.w("", "Could not download specials image",e);
            }
            final BitmapDrawable image = drawable;
            // Views may only be changed on their own thread, so the result is posted back to the
            // view.
            holder.image_filter.post(() -> {
                // If the row was rebound to another url meanwhile, this result is dropped.
                if (url.equals(holder.image_filter.getTag())) {
                    holder.image_filter.setImageDrawable(image);
                }
            });
        }).start();


    }

    @Override
    public int getItemCount() {

        return allImages.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView image_filter = itemView.findViewById(R.id.imageFilter);

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);



        }


    }
}
