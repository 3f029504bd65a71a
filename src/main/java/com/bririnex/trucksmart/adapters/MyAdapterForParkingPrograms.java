/*
 * Backs a spinner-style list of parking program names, using the custom_parking_adapter row for
 * both the closed view and the dropdown entries. An empty list still reports one item whose text
 * is empty, so the control always has a row to draw. getView recolors the row's text white and
 * strips its padding, while dropdown rows keep black text and 15/30 padding.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririnex.trucksmart.R;

import java.util.List;

public class MyAdapterForParkingPrograms extends BaseAdapter {
    List<String> parkVal;
    Context myContext;

    public MyAdapterForParkingPrograms(Context context, int textView_id, List<String> parkVal){

        this.parkVal= parkVal;
        this.myContext = context;

    }


    @Override
    public int getCount() {
        // The placeholder row from an empty list gets its text from getItem, which returns "" in
        // that case.
        if(parkVal.isEmpty()){
           return 1;
        }
        return parkVal.size();
    }

    @Override
    public Object getItem(int i) {
        return parkVal.isEmpty() ? "" : parkVal.get(i);
    }

    @Override
    public long getItemId(int i) {
        // indexOf gives -1 for the placeholder "" and the first index for duplicate names.
        return parkVal.indexOf(getItem(i));
    }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
         View v = getCustomView(i,view,parent);
         View r1ly = v.findViewById(R.id.parkingprogListtv);
       TextView r1txt = (TextView)r1ly.findViewById(R.id.parkingprogListtv);
        r1txt.setTextColor(myContext.getResources().getColor(R.color.white));
         r1ly.setPadding(0,0,0,0);
         return r1ly;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    private View getCustomView(final int pos, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, and the recycled view is not reused.
        convertView  = LayoutInflater.from(myContext).inflate(R.layout.custom_parking_adapter, null);
        TextView pid = convertView .findViewById(R.id.parkingprogListtv);
        pid.setText((String) getItem(pos));
        // The text appearance is applied before the black color, so the explicit color overrides
        // the style's color.
        pid.setTextAppearance(myContext, android.R.style.TextAppearance_Widget_TextView_SpinnerItem);

        if(pos != 0)
        {
            pid.setPadding(15, 30, 0, 30);
        }
        else
        {
            pid.setPadding(15,30,0,30);
        }

        pid.setTextColor(Color.BLACK);
        return  convertView ;
    }

}
