/*
 * Adapts a list of names for an AdapterView, inflating a custom_sitefilter row for each one and
 * showing the name with a yellow background and blue text when it equals the value given at
 * construction.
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

public class HgyListAdapter extends BaseAdapter {

    List<String> hgyNames;
    Context context;
    String value;

    public HgyListAdapter(Context context, List<String> hgyNames, String value)
    {
        this.context = context;
        this.hgyNames = hgyNames;
        this.value=value;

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
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A fresh row is inflated on every call and the recycled view is ignored, so a
        // non-matching row never inherits a highlight.
        View v = LayoutInflater.from(context).inflate(R.layout.custom_sitefilter, null);
        TextView r1txt = (TextView) v.findViewById(R.id.parkingprogListtv);
        String sitename = hgyNames.get(i);
        r1txt.setText(sitename);
        // A null name or a null value leaves the row in the layout's default colors.
        if(sitename != null && value != null) {
            if (sitename.equals(value)) {
                r1txt.setBackgroundColor(context.getResources().getColor(R.color.colorYellow));
                r1txt.setTextColor(context.getResources().getColor(R.color.background_blue));
            }

        }
        return v;
    }
}
