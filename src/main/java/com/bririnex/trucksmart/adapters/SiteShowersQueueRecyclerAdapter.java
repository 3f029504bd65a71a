/*
 * Shows a site's shower queue in a RecyclerView, one row per record with driver ID, stall number
 * and status message. Rows whose driver ID is in the current user's ID list get a yellow border,
 * yellow text and full opacity; all other rows get a selector background, the layout's original
 * text colors and half opacity. setShowerQueueRecordList swaps both lists and redraws every row.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.ShowerQueueRecords;

import java.util.ArrayList;

public class SiteShowersQueueRecyclerAdapter extends RecyclerView.Adapter<SiteShowersQueueRecyclerAdapter.MyViewHolder> {

    private Context context;
    ArrayList<ShowerQueueRecords> showerQueueRecordList;
    /**
     * Driver IDs belonging to the current user; a queue row is highlighted when its driver ID is
     * equal to any of them.
     */
    private ArrayList<String> currentUserDriverId;

    public SiteShowersQueueRecyclerAdapter(Context context,
                                           ArrayList<ShowerQueueRecords> showerQueueRecordList,
                                           ArrayList<String> currentUserDriverId) {
        this.context = context;
        this.showerQueueRecordList = showerQueueRecordList;
        this.currentUserDriverId = currentUserDriverId;
    }


    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.site_showers_queue_recycler_adapter_row_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {

        ShowerQueueRecords showerQueueRecords = showerQueueRecordList.get(position);
        holder.tvShowerDriverIdInfo.setText(showerQueueRecords.getDriverID());
        holder.tvShowerNumberInfo.setText(showerQueueRecords.getStallNumber());
        holder.tvShowerStatusInfo.setText(showerQueueRecords.getMessage());

        // Both branches set the background, colors and alpha, so a recycled holder never keeps the
        // highlight of the row it showed before. Example: with user IDs ["1234"], a row for "1234"
        // turns yellow and every other row is dimmed.
        if (currentUserDriverId.contains(showerQueueRecords.getDriverID())) {
            // Set background
            holder.backColorLayout.setBackground(context.getDrawable(R.drawable.shower_queue_yello_border));
            holder.tvShowerDriverIdInfo.setTextColor(Color.parseColor("#FFCB05"));
            holder.tvShowerNumberInfo.setTextColor(Color.parseColor("#FFCB05"));
            holder.tvShowerStatusInfo.setTextColor(Color.parseColor("#FFCB05"));
            holder.tvShowerDriverIdInfo.setAlpha(1f);
            holder.tvShowerNumberInfo.setAlpha(1f);
            holder.tvShowerStatusInfo.setAlpha(1f);
        } else {
            holder.backColorLayout.setBackground(context.getDrawable(R.drawable.alpha_queue_selector));
            // Restores the colors captured when the holder was created, because the highlight
            // branch overwrites them on the same views.
            holder.tvShowerDriverIdInfo.setTextColor(holder.driverIdDefaultColors);
            holder.tvShowerNumberInfo.setTextColor(holder.numberDefaultColors);
            holder.tvShowerStatusInfo.setTextColor(holder.statusDefaultColors);
            holder.tvShowerDriverIdInfo.setAlpha(0.5f);
            holder.tvShowerNumberInfo.setAlpha(0.5f);
            holder.tvShowerStatusInfo.setAlpha(0.5f);
        }
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows instead of throwing.
        return showerQueueRecordList == null ? 0 : showerQueueRecordList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {


        TextView tvShowerDriverIdInfo;
        TextView tvShowerNumberInfo;
        TextView tvShowerStatusInfo;
        LinearLayout backColorLayout;
        /**
         * Captured right after inflation, before any bind changes the text colors, so
         * non-highlighted rows can return to the layout's own colors.
         */
        ColorStateList driverIdDefaultColors;
        ColorStateList numberDefaultColors;
        ColorStateList statusDefaultColors;

        public MyViewHolder(View itemView) {
            super(itemView);

            tvShowerDriverIdInfo = itemView.findViewById(R.id.tv_shower_driver_id_info);
            tvShowerNumberInfo = itemView.findViewById(R.id.tv_shower_number_info);
            tvShowerStatusInfo = itemView.findViewById(R.id.tv_shower_status_info);
            backColorLayout = itemView.findViewById(R.id.tr_shower_waiting_que);
            driverIdDefaultColors = tvShowerDriverIdInfo.getTextColors();
            numberDefaultColors = tvShowerNumberInfo.getTextColors();
            statusDefaultColors = tvShowerStatusInfo.getTextColors();
        }
    }

    /**
     * Stores the given lists rather than copies, then rebinds all rows through
     * notifyDataSetChanged.
     */
    public void setShowerQueueRecordList(ArrayList<ShowerQueueRecords> showerQueueRecordList,
                                         ArrayList<String> currentUserDriverId) {
        this.showerQueueRecordList = showerQueueRecordList;
        this.currentUserDriverId = currentUserDriverId;
        notifyDataSetChanged();
    }


}
