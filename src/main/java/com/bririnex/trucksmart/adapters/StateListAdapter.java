/*
 * Lists names in a selectable list, one custom_sitefilter row each, and marks the row whose name
 * equals the value given at construction with a yellow background and blue text.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririnex.trucksmart.R;

import java.util.List;

public class StateListAdapter extends BaseAdapter {

    List<String> hgyNames;
    String value;
    Context context;

    public StateListAdapter(Context context, List<String> hgyNames, String value) {
        this.context = context;
        this.hgyNames = hgyNames;
        this.value = value;
    }

    @Override
    public int getCount() {
        return hgyNames.size();
    }

    @Override
    public Object getItem(int position) {
        return hgyNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        // indexOf returns the first match, so duplicate names share the id of their first
        // occurrence.
        return hgyNames.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored, so a row never carries
        // the highlight of another name.
        View rowView = LayoutInflater.from(context).
                inflate(R.layout.custom_sitefilter, null);

        TextView textView = rowView.findViewById(R.id.parkingprogListtv);

        String name = hgyNames.get(position);
        textView.setText(name);
        // highlight the currently selected value
        if (name!=null && value!=null && name.equals(value)){
            textView.setBackgroundColor(context.getResources().getColor(R.color.colorYellow));
            textView.setTextColor(context.getResources().getColor(R.color.background_blue));
        }

        return rowView;
    }
}
