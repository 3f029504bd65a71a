/*
 * Feeds a list view with one row per MapFilter site, supplied through setLocations together with
 * the last known location. getCount and getView both read that shared list. Each row shows the
 * site name, distance, directions, city and state, up to two fuel prices and a favorite star. The
 * star reads and rewrites a '~'-joined list of site IDs in the "TS" preferences, so rows built
 * later see the saved state. When the search flag is set, every row becomes a hidden, empty view.
 */
package com.bririnex.trucksmart.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.model.FuelPrice;
import com.bririnex.trucksmart.model.MapFilter;
import com.bririnex.trucksmart.util.PermissionsUtil;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class adapterForSitesList extends BaseAdapter {

    Context context;
    List<MapFilter> myLocations;
    Location mLastKnownLoc;
    /**
     * When asearch is true, getView returns a collapsed blank view for every position.
     */
    boolean asearch, truckservice;

    public adapterForSitesList(Context c, boolean search, boolean truckservice2) {
        asearch = search;
        truckservice = truckservice2;
        context = c;
    }

    public int getCount() {
        // A null list, as before the first setLocations call, reports zero rows rather than
        // failing.
        if (myLocations == null) {
            return 0;
        }
        return myLocations.size();
    }

    public Object getItem(int position) {
        return myLocations.get(position);
    }

    /**
     * Each site ID must parse as a long, or parseLong throws NumberFormatException; hasStableIds
     * relies on these IDs.
     */
    public long getItemId(int position) {
        return Long.parseLong(myLocations.get(position).getSiteId());
    }


    public View getView(final int position, View convertView, final ViewGroup parent) {

        final MapFilter entry = myLocations.get(position);
        View retval;

        // The collapsed view is GONE, zero-sized and disabled, so in search mode it takes no space
        // even though getCount still counts the row.
        if (asearch || myLocations == null || myLocations.size() <= 0) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.blank, null);
            view.setPadding(0, 0, 0, 0);
            view.setFocusable(false);
            view.setWillNotDraw(true);
            view.setMinimumHeight(0);
            view.setMinimumWidth(0);
            view.setEnabled(false);
            view.setVisibility(View.GONE);
            retval = view;
        } else {
            // Declared final so the click listener below can capture it; its string form is the
            // key kept in the favorites string.
            final long finalSiteID = Long.parseLong(entry.getSiteId());
            {
                // A new row is inflated on each call. The distance text appears only with fine and
                // coarse location permission, location services on and a non-null last location;
                // otherwise the not-available text is shown. For example, a distance of 12.6
                // rounds to 13.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_locations_site, null);

                ((TextView) view.findViewById(android.R.id.text1)).setText(entry.getLocation());

                ((TextView) view.findViewById(R.id.distance)).setText(
                        PermissionsUtil.checkLocationPermission(context) && PermissionsUtil.checkCoarseLocationPermission(context) && PermissionsUtil.checkIfLocationServiceIsEnabled(context) && null != mLastKnownLoc
                                ? parent.getResources().getString(
                                R.string.locations_format_distance,
                                (int) Math.round(entry.getDistanceToSite()))
                                : parent.getResources().getString(
                                R.string.locations_distance_na));

                ((TextView) view.findViewById(R.id.directions)).setText(entry.getDirections());
                ((TextView) view.findViewById(R.id.city_state)).setText(entry.getCity() + ", " + entry.getState());
                TextView price1t = (TextView) view.findViewById(R.id.fuelprice_1);
                TextView price1 = (TextView) view.findViewById(R.id.fueltype_1);
                TextView price2t = (TextView) view.findViewById(R.id.fuelprice_2);
                TextView price2 = (TextView) view.findViewById(R.id.fueltype_2);
                // Only the first two fuel prices are shown. With one price, the second slot is
                // cleared; with none, the first type field shows the unavailable text.
                if (entry.getFuelPrice().size() > 0) {
                    price1t.setText(parent.getResources().getString(R.string.locations_format_price, String.valueOf(((FuelPrice) entry.getFuelPrice().get(0)).getPrice())));
                    price1.setText(parent.getResources().getString(R.string.locations_fueltype, ((FuelPrice) entry.getFuelPrice().get(0)).getProduct()));
                    if (entry.getFuelPrice().size() > 1) {
                        price2t.setText(parent.getResources().getString(R.string.locations_format_price, String.valueOf(((FuelPrice) entry.getFuelPrice().get(1)).getPrice())));
                        price2.setText(parent.getResources().getString(R.string.locations_fueltype, ((FuelPrice) entry.getFuelPrice().get(1)).getProduct()));
                    } else {
                        price2t.setText("");
                        price2.setText("");
                    }
                } else {
                    price1t.setText("");
                    price1.setText(parent.getResources().getString(R.string.locations_fuelunavailable));
                    price2t.setText("");
                    price2.setText("");
                }

                view.setVisibility(View.VISIBLE);

                //Show the favorite state from the saved favorites list
                final ImageView favicon = (ImageView) view.findViewById(R.id.favorite);

                // Favorites are site IDs, each followed by '~', such as "12~40~"; split drops the
                // trailing empty piece, giving [12, 40]. Mode 0 is private mode.
                String s=parent.getContext().getSharedPreferences("TS",0).getString("favs","");
                List<String> favs = new LinkedList<>(Arrays.asList(s.split("~")));
                // The tag records the shown state so the click handler knows which way to toggle.
                if (favs.contains(String.valueOf(finalSiteID))==true) {
                    favicon.setImageResource(R.drawable.fav_active);
                    favicon.setTag("Active");
                } else {
                    favicon.setImageResource(R.drawable.fav_inactive);
                    favicon.setTag("Inactive");
                }

                favicon.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        ImageView favicon = (ImageView) v;
                        String tag = (String) favicon.getTag();

                        // Preferences are read again on each click rather than reusing the list
                        // from getView, so changes made from other rows since then are kept.
                        SharedPreferences sp=parent.getContext().getSharedPreferences("TS",0);

                        String s=sp.getString("favs","");
                        List<String> favs = new LinkedList<>(Arrays.asList(s.split("~")));

                        // The toggle follows the tag, not the stored list: Active removes the ID,
                        // and anything else appends it.
                        if (tag.equals("Active")) {
                            favicon.setImageResource(R.drawable.fav_inactive);
                            favicon.setTag("Inactive");
                            favs.remove(String.valueOf(finalSiteID));
                        } else {
                            favicon.setImageResource(R.drawable.fav_active);
                            favicon.setTag("Active");
                            favs.add(String.valueOf(finalSiteID));
                        }
                        // Splitting an empty stored string yields one empty entry; removing it
                        // keeps a stray '~' out of the saved value.
                        favs.remove("");

                        // Rebuilds the string with a '~' after each ID, so [12, 40] gives
                        // "12~40~".
                        s= "";
                        for (String ele:favs) {
                            s+=ele +"~";
                        }
                        // apply writes to disk in the background, while later reads in this
                        // process already see the new value.
                        sp.edit().putString("favs", s).apply();
                    }
                });


                retval = view;
            }

        }
        return retval;
    }

    //method to set the list for this object
    public void setLocations(List<MapFilter> list, Location loc) {
        // The list is kept by reference, and notifyDataSetChanged makes the list view call
        // getCount and getView again.
        myLocations = list;
        mLastKnownLoc = loc;
        notifyDataSetChanged();
    }

    /**
     * Row IDs come from site IDs in getItemId, so they stay tied to the same site.
     */
    public boolean hasStableIds() {
        return true;
    }


}
