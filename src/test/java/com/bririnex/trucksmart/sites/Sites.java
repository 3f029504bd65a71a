package com.bririnex.trucksmart.sites;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.model.AmenityEverythingWithUri;
import com.bririnex.trucksmart.model.MapFilter;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Drives the sites tab of the app as a user would: started from the launcher, filters tapped on screen. */
final class Sites {
    final AppHost host = new AppHost();
    FragmentActivity front;
    MapFragment map;

    /** Starts the app from its launcher with the device at lat/lng (no position and no permission when lat is NaN). */
    Sites start(double lat, double lng) {
        if (!Double.isNaN(lat)) {
            AppHost.grantLocation();
            AppHost.setPosition(lat, lng);
        }
        host.launch();
        host.runUntil(() -> host.current() instanceof FrontActivity, 60000);
        front = (FragmentActivity) host.current();
        return this;
    }

    /** Taps the sites tab and waits for the list and for the amenity icons to be cached. */
    Sites openSites() {
        front.findViewById(R.id.action_sites).performClick();
        host.runUntil(() -> (map = find(MapFragment.class)) != null && map.getView() != null && list().getCount() > 0, 30000);
        File cache = front.getDir("ImageCache", 0);
        host.runUntil(() -> cache.list().length == 11, 30000);
        for (int i = 0; i < 5; i++) host.step();
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T find(Class<T> cls) {
        List<Fragment> all = new ArrayList<>(front.getSupportFragmentManager().getFragments());
        for (int i = 0; i < all.size(); i++) {
            Fragment f = all.get(i);
            if (cls.isInstance(f) && f.isAdded()) return (T) f;
            all.addAll(f.getChildFragmentManager().getFragments());
        }
        return null;
    }

    <T extends View> T view(int id) {
        return map.getView().findViewById(id);
    }

    ListView list() {
        return map.getView().findViewById(R.id.list);
    }

    /** Site ids in the list, in the order shown. */
    List<String> ids() {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) ids.add(((MapFilter) list().getItemAtPosition(i)).getSiteId());
        return ids;
    }

    View row(String siteId) {
        int pos = ids().indexOf(siteId);
        return list().getAdapter().getView(pos, null, list());
    }

    static String texts(View v) {
        if (v instanceof TextView) return "[" + ((TextView) v).getText() + "]";
        StringBuilder b = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) b.append(texts(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }

    GoogleMap googleMap() {
        GoogleMap[] m = new GoogleMap[1];
        ((MapView) view(R.id.mapview)).getMapAsync(g -> m[0] = g);
        host.step();
        return m[0];
    }

    List<String> markerTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker m : googleMap().getMarkers()) titles.add(m.getTitle());
        return titles;
    }

    /** The rows a filter list offers. */
    static List<String> choices(ListView l, int textId) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < l.getCount(); i++)
            out.add(((TextView) l.getAdapter().getView(i, null, l).findViewById(textId)).getText().toString());
        return out;
    }

    /**
     * Opens the location filter with one of its buttons, taps the row with the given text and closes the filter
     * again before the looper runs (its prompt pulses for as long as it is open, which keeps the looper busy).
     */
    void pick(int button, int listId, int textId, String text) {
        view(button).performClick();
        ListView l = view(listId);
        int pos = choices(l, textId).indexOf(text);
        if (pos < 0) throw new AssertionError(text + " not offered: " + choices(l, textId));
        ListAdapter a = l.getAdapter();
        l.performItemClick(a.getView(pos, null, l), pos, a.getItemId(pos));
        view(button).performClick();
        host.step();
    }

    void distance(String text) {
        pick(R.id.bt_distance, R.id.distance_list, R.id.listview_item_title, text);
    }

    void highway(String text) {
        pick(R.id.bt_hwy, R.id.highway_list, R.id.parkingprogListtv, text);
    }

    void state(String text) {
        pick(R.id.bt_state, R.id.state_list, R.id.parkingprogListtv, text);
    }

    /** Opens the amenity grid and taps the icon of the given image name. */
    void amenity(String iname) {
        if (view(R.id.amenityfilter_layout).getVisibility() != View.VISIBLE) view(R.id.ll_amenityfilter).performClick();
        AdapterView<?> grid = view(R.id.other_services_icons);
        for (int i = 0; i < grid.getCount(); i++) {
            if (iname.equals(((AmenityEverythingWithUri) grid.getItemAtPosition(i)).getIname())) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
                host.step();
                return;
            }
        }
        throw new AssertionError(iname + " not in the amenity grid");
    }

    /** The pull-to-refresh gesture hands on to the layout's listener. */
    void pullToRefresh() throws Exception {
        SwipeRefreshLayout layout = view(R.id.swipe_refresh_layout);
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(layout)).onRefresh();
    }
}
