/*
 * Tests the sites tab with Robolectric: list order and row text, markers and their pins, the
 * camera fit, switching between map and list, site details opened from a marker or a row, parking
 * reserved from the details, fuel prices loaded by pull-to-refresh, and a special opened from the
 * carousel. Each test starts the app through Sites at 39.1, -88.5. Some tests change the local
 * database between start and openSites so that the tab loads the changed rows. Asynchronous
 * loading is awaited with host.runUntil and a timeout.
 */
package com.bririnex.trucksmart.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.fragments.parking.ParkingFragment;
import com.bririnex.trucksmart.fragments.parking.SiteFragment;
import com.bririnex.trucksmart.fragments.specials.ShowSpecialFragment;
import com.bririnex.trucksmart.model.enums.Affiliate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import backend.Server;

/** Sites on the map and in the list, site details, fuel price refresh, specials. */
@RunWith(RobolectricTestRunner.class)
public class SitesTest {

    @Test
    public void sitesShowOnMapAndInListNearestFirst() {
        // openSites is held back until the database update below has run.
        Sites s = new Sites().start(39.1, -88.5);
        // Sites without private showers are listed like the others when no filter is chosen.
        DBHelper.getHelper(s.front).getWritableDatabase().execSQL("UPDATE locations SET privateshowers = CASE site_id WHEN 164 THEN '0' ELSE NULL END WHERE site_id IN (108, 164)");
        s.openSites();
        // Rows are ordered nearest first, and the two changed sites come last.
        assertEquals(Arrays.asList("12", "415", "277", "45", "330", "221", "108", "164"), s.ids());
        // Sites.texts joins every TextView of the row in order. The list rounds the distance to "4
        // mi", while the details screen shows "3.6 mi away".
        assertEquals("[Effingham IL][I-57/I-70 Exit 159, go west 0.2 miles][Effingham, IL][Diesel][$3.819][Unleaded][$3.399][4 mi]",
                Sites.texts(s.row("12")));
        // A site that has not been starred carries the tag "Inactive".
        assertEquals("Inactive", s.row("12").findViewById(R.id.favorite).getTag());

        GoogleMap map = s.googleMap();
        assertTrue(s.markerTitles().containsAll(Arrays.asList("Effingham IL", "Joplin MO", "Laramie WY", "Lodi CA",
                "Amarillo TX", "Knoxville TN", "Tifton GA", "Toledo OH")));
        for (Marker m : map.getMarkers()) {
            // Each marker's icon is the pin resource of its affiliate.
            if (m.getTitle().equals("Lodi CA")) assertEquals(Affiliate.TAExpress.pin, m.getIcon().resourceId);
            if (m.getTitle().equals("Joplin MO")) assertEquals(Affiliate.Petro.pin, m.getIcon().resourceId);
        }
        // The camera is fitted to the pins: the centre of the box around all eight sites.
        assertEquals((31.4461 + 41.6006) / 2, map.getCameraTarget().latitude, 1e-3);
        assertEquals((-121.2724 - 83.5345) / 2, map.getCameraTarget().longitude, 1e-3);

        // List only, then the map again: the map centres on the device with its own marker.
        CompoundButton toggle = s.view(R.id.mapOrListView);
        // Checking the toggle shows the list only and hides the map view.
        toggle.setChecked(true);
        assertEquals(View.GONE, s.view(R.id.mapview).getVisibility());
        toggle.setChecked(false);
        s.host.step();
        assertTrue(s.markerTitles().contains("Current Position"));
        // The camera now sits on the device latitude, 39.1.
        assertEquals(39.1, map.getCameraTarget().latitude, 1e-6);
    }

    @Test
    public void markerAndListRowOpenSiteDetails() {
        Sites s = new Sites().start(39.1, -88.5).openSites();
        GoogleMap map = s.googleMap();
        for (Marker m : map.getMarkers()) {
            if (m.getTitle().equals("Knoxville TN")) {
                map.clickMarker(m);
                break;
            }
        }
        // A marker tap opens SiteFragment, whose view is awaited before its fields are read.
        s.host.runUntil(() -> s.find(SiteFragment.class) != null && s.find(SiteFragment.class).getView() != null, 10000);
        View site = s.find(SiteFragment.class).getView();
        assertEquals("Knoxville TN", ((TextView) site.findViewById(R.id.site_fragment_name)).getText().toString());
        assertEquals("Interstates: I-40, I-75", ((TextView) site.findViewById(R.id.site_fragment_interstates)).getText().toString());

        s.front.onBackPressed();
        // s.map is set again from the fragment manager so that view() and list() read the
        // MapFragment shown after going back.
        s.host.runUntil(() -> s.find(SiteFragment.class) == null && s.find(com.bririnex.trucksmart.fragments.main.MapFragment.class) != null
                && (s.map = s.find(com.bririnex.trucksmart.fragments.main.MapFragment.class)).getView() != null && s.list().getCount() > 0, 10000);
        int pos = s.ids().indexOf("12");
        // A tap on the list row opens the same details screen that a marker tap opens.
        s.list().performItemClick(s.list().getAdapter().getView(pos, null, s.list()), pos, s.list().getItemIdAtPosition(pos));
        s.host.runUntil(() -> s.find(SiteFragment.class) != null && s.find(SiteFragment.class).getView() != null, 10000);
        site = s.find(SiteFragment.class).getView();
        assertEquals("Effingham IL", ((TextView) site.findViewById(R.id.site_fragment_name)).getText().toString());
        assertEquals("3.6 mi away", ((TextView) site.findViewById(R.id.site_fragment_distance)).getText().toString());
        assertEquals("Diesel: $3.819\nUnleaded: $3.399", ((TextView) site.findViewById(R.id.site_fragment_fuel)).getText().toString());

        site.findViewById(R.id.site_fragment_reserve_parking_bt).performClick();
        s.host.runUntil(() -> s.find(ParkingFragment.class) != null, 10000);
        // Reserving parking passes the site id 12 as a long and the latitude 39.1 to
        // ParkingFragment.
        assertEquals(12L, s.find(ParkingFragment.class).getArguments().getLong("id"));
        assertEquals(39.1, s.find(ParkingFragment.class).getArguments().getDouble("latitude"), 1e-6);
    }

    @Test
    public void pullToRefreshLoadsFuelPricesIntoTheList() throws Exception {
        Sites s = new Sites().start(39.1, -88.5);
        // All fuel prices are deleted before the tab loads, so the row falls back to "Fuel prices
        // unavailable".
        DBHelper.getHelper(s.front).getWritableDatabase().delete("fuelprices", null, null);
        s.openSites();
        assertTrue(Sites.texts(s.row("45")).contains("[Fuel prices unavailable]"));

        // Refreshing calls the layout's listener directly; the test then waits until the row shows
        // both prices.
        s.pullToRefresh();
        s.host.runUntil(() -> Sites.texts(s.row("45")).contains("[Diesel][$3.699][Unleaded][$3.299]"), 20000);
    }

    @Test
    public void specialFromCarouselOpensItsPage() {
        Sites s = new Sites().start(39.1, -88.5);
        RecyclerView carousel = s.front.findViewById(R.id.recyclerViewSpecials);
        s.host.runUntil(() -> carousel.getChildCount() > 0, 10000);
        // The test waits until the server log shows the special's image being fetched before
        // tapping the first card.
        s.host.runUntil(() -> Server.logLines().stream().anyMatch(l -> l.contains("GET cdn.example/mobile/images/Points.png")), 10000);
        carousel.getChildAt(0).performClick();
        s.host.runUntil(() -> s.find(ShowSpecialFragment.class) != null && s.find(ShowSpecialFragment.class).getView() != null, 10000);
        // The special page receives the address of that same image as its "url" argument.
        assertEquals("https://cdn.example/mobile/images/Points.png", s.find(ShowSpecialFragment.class).getArguments().getString("url"));
    }
}
