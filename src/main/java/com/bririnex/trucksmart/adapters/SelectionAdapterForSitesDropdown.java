/*
 * Adapts one of two option arrays to a spinner, choosing by the constructor used and the boolean
 * passed in. Both the closed spinner and its dropdown rows are built by getCustomView, with the
 * closed view stripped of padding. selectOther adds one extra entry after the array, holding any
 * object and display text, and returns its index so the caller can select it.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.enums.SpinnerValue;
import com.bririnex.trucksmart.model.enums.SpinnerValueAmen;

public class SelectionAdapterForSitesDropdown extends BaseAdapter {

    SpinnerValue [] spV;
    SpinnerValueAmen [] spVA;
    /**
     * False reads spV and true reads spVA; only the array given to the constructor is set, so the
     * flag must match it.
     */
    boolean  asearch;
    /**
     * Length of the chosen array; the position equal to it is the extra entry added by
     * selectOther.
     */
    int baseLength;
    private Object myOther;
    private String myDisplay;

    public SelectionAdapterForSitesDropdown(Context context, SpinnerValue [] sp, boolean b) {
        super();
        baseLength=sp.length;
        spV=sp;
        asearch=b;
    }

 public SelectionAdapterForSitesDropdown(Context context, SpinnerValueAmen[] spVA, boolean b) {
        super();
        baseLength=spVA.length;
        this.spVA=spVA;
     asearch=b;
    }

    @Override
    public View getView(int position,
                        View convertView, ViewGroup parent) {
        // The closed spinner uses the same text view as a dropdown row, with its padding removed.
        final TextView parkingprog = getCustomView(position, convertView, parent)
                .findViewById(R.id.parkingprogListtv);
        parkingprog.setPadding(0,0,0,0);
        return parkingprog;
    }

    private View getCustomView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call, without reusing convertView.
        final View layout = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.custom_parking_adapter, null);
        TextView parkingprog  = layout
                .findViewById(R.id.parkingprogListtv);

        parkingprog.setTextAppearance(parent.getContext(),android.R.style.TextAppearance_Widget_TextView_SpinnerItem);
        parkingprog.setPadding(15,30,0,30);
        parkingprog.setTextSize(18);

        // Positions below baseLength come from the array; any other position is the extra entry.
        if(position<baseLength) {
            if(!asearch)
                parkingprog.setText(spV[position].text);
            else
                parkingprog.setText(spVA[position].text);
        } else {
            if(myDisplay==null) {
                // Placeholder text for the extra entry when selectOther was given no display text.
                parkingprog.setText("State selection underway");
            } else {
                parkingprog.setText(myDisplay);
            }
        }

        return parkingprog;
    }


    @Override
    public View getDropDownView(int position, View convertView,
                                ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }


    @Override
    public Object getItem(int position) {
        if(position==baseLength)
            return myOther;
        else if (!asearch)
            return spV[position];
        else
            return spVA[position];
    }


    @Override
    public int getCount() {
        // The extra entry is counted only after selectOther has stored a non-null object: with 5
        // array values the count becomes 6 and position 5 returns that object.
        return myOther!=null?baseLength+1:baseLength;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    /**
     * Calling it again replaces the previous extra entry instead of adding another one.
     */
    public int selectOther(Object o, String display) {
        myOther=o;
        myDisplay=display;
        this.notifyDataSetChanged();
        return baseLength;
    }
}
