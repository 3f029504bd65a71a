/*
 * Lists parking availability entries as rows of time and spaces, reusing recycled views through a
 * ViewHolder stored in each row's tag. An empty list still yields one row with both texts blank.
 * getItem and getItemId both return the position itself rather than an availability object.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.ParkingAvailability;

import java.util.List;

public class ParkingAvailabilityListAdapter extends BaseAdapter {
    private Context context;
    private List<ParkingAvailability> availabilities;

    public ParkingAvailabilityListAdapter(Context context, List<ParkingAvailability> availabilities) {
        this.context= context;
        this.availabilities = availabilities;
    }

    @Override
    public int getCount() {  
        // Keeps one placeholder row when the list is empty, and getView fills it with empty
        // strings.
        if(availabilities.isEmpty()){
           return 1;
        }
        else
            return availabilities.size();
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder ;
        // The layout is inflated and the text views are looked up only for a new row; a recycled
        // row gets its holder back from the tag set below.
        if (convertView  == null) {
            LayoutInflater mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView  = mInflater.inflate(R.layout.listitem_parking_availability, null);
            holder = new ViewHolder();
            holder.timeText = (TextView) convertView .findViewById(R.id.time_value);            
            holder.spacesText = (TextView) convertView .findViewById(R.id.spaces_value);
            convertView.setTag(holder);
        } 
        else {
            // view already defined, retrieve view holder
            holder = (ViewHolder) convertView .getTag();
        }

        // Both texts are set on every call, so a recycled row never shows the values it held
        // before.
        if(availabilities.size() <= 0)
        {
            holder.timeText.setText("");
            holder.spacesText.setText("");
        }
        else
        {
            ParkingAvailability availability = availabilities.get(position);
            holder.timeText.setText(availability.getTime());
            // Concatenating with an empty string turns the spaces value into a String before it
            // reaches setText.
            holder.spacesText.setText(availability.getSpaces()+"");
        }

        return convertView ;
    }

    public static class ViewHolder {
        TextView timeText;
        TextView spacesText;
    }

}
