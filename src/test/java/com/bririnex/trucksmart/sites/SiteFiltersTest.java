/*
 * Tests the sites tab filters with Robolectric: distance bands, highway, state, favourites and
 * amenities, alone and combined. Sites drives everything from a fixed device position. Results are
 * checked through the site ids the list shows, the filter button labels, the enabled distance
 * rows, the markers, toasts and the stored favourites preference. Filter choices last for the
 * whole test, so each step starts from the filters the step before left, and "Any" resets one
 * filter before another value is picked.
 */
package com.bririnex.trucksmart.sites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.bririnex.trucksmart.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/** The rules the sites list rests on: distance buckets, highway, state, favourites and amenities, alone and combined. */
@RunWith(RobolectricTestRunner.class)
public class SiteFiltersTest {

    /**
     * The ids go into a sorted set so that a result can be compared without regard to list order.
     */
    private static TreeSet<String> set(String... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    /** The distance rows that can be tapped (the others are shown disabled). */
    private static List<String> distances(Sites s) {
        // Collects every distance row title through Sites.choices, then keeps only the rows the
        // adapter reports as enabled. Disabled bands are dropped, so only bands that can be tapped
        // are compared.
        ListView l = s.view(R.id.distance_list);
        List<String> all = Sites.choices(l, R.id.listview_item_title), enabled = new ArrayList<>();
        for (int i = 0; i < all.size(); i++) if (l.getAdapter().isEnabled(i)) enabled.add(all.get(i));
        return enabled;
    }

    @Test
    public void distanceBucketsAndAFilterWithNoMatch() {
        // About 78 miles east of Effingham IL, the nearest site.
        Sites s = new Sites().start(39.1, -87.1).openSites();
        // From this position no band below 100 miles holds a site, yet all three bands can still
        // be tapped.
        assertEquals(Arrays.asList("Any", "50 miles", "100 miles"), distances(s));

        s.distance("50 miles");
        // The button shows the chosen band in short form, "50 mi".
        assertEquals("50 mi", ((Button) s.view(R.id.bt_distance)).getText().toString());
        // The 50-mile band holds no site, so the list is empty, the empty view shows and the map
        // has no markers.
        assertEquals(Collections.emptyList(), s.ids());
        assertEquals(View.VISIBLE, s.view(R.id.empty).getVisibility());
        assertTrue(s.googleMap().getMarkers().isEmpty());
        s.googleMap().clickMap(new com.google.android.gms.maps.model.LatLng(39, -87));

        s.distance("100 miles");
        // Widening to 100 miles brings in site 12 alone and hides the empty view again.
        assertEquals(Collections.singletonList("12"), s.ids());
        assertEquals(View.GONE, s.view(R.id.empty).getVisibility());

        s.distance("Any");
        // "Any" lifts the distance limit, so all eight sites return.
        assertEquals(8, s.ids().size());

        // With a state chosen, only the bands that hold a site of that state are offered.
        s.state("IL");
        assertEquals(Arrays.asList("Any", "100 miles"), distances(s));
        // Adding highway I-57 to state IL keeps site 12 and leaves the offered bands unchanged.
        s.highway("I-57");
        assertEquals(Collections.singletonList("12"), s.ids());
        assertEquals(Arrays.asList("Any", "100 miles"), distances(s));
    }

    @Test
    public void highwayAndStateAloneAndCombined() {
        Sites s = new Sites().start(39.1, -88.5).openSites();
        // The state list offers "Any" plus the states of the eight sites.
        assertTrue(Sites.choices(s.view(R.id.state_list), R.id.parkingprogListtv)
                .containsAll(Arrays.asList("Any", "CA", "GA", "IL", "MO", "OH", "TN", "TX", "WY")));

        s.highway("I-75");
        // I-75 keeps three sites in distance order, narrows the state list to their three states
        // and leaves no band but "Any" enabled.
        assertEquals(Arrays.asList("415", "277", "330"), s.ids());
        assertEquals("I-75", ((Button) s.view(R.id.bt_hwy)).getText().toString());
        assertEquals(Arrays.asList("Any", "GA", "OH", "TN"), Sites.choices(s.view(R.id.state_list), R.id.parkingprogListtv));
        assertEquals(Arrays.asList("Any"), distances(s));

        s.state("TN");
        assertEquals(Collections.singletonList("277"), s.ids());
        // The markers follow the filtered list: Knoxville stays on the map and Tifton drops off.
        assertTrue(s.markerTitles().contains("Knoxville TN"));
        assertFalse(s.markerTitles().contains("Tifton GA"));

        s.highway("Any");
        // Clearing the highway leaves the TN state filter in force, so site 277 is still the only
        // one shown.
        assertEquals(Collections.singletonList("277"), s.ids());
        s.state("Any");
        s.state("TX");
        // The state is reset to "Any" before TX is picked; TX leaves site 221 alone, and the
        // button label becomes "TX".
        assertEquals(Collections.singletonList("221"), s.ids());
        assertEquals("TX", ((Button) s.view(R.id.bt_state)).getText().toString());
    }

    @Test
    public void favouritesAloneCombinedAndWithoutMatch() {
        Sites s = new Sites().start(39.1, -88.5).openSites();
        s.row("45").findViewById(R.id.favorite).performClick();
        s.row("12").findViewById(R.id.favorite).performClick();
        // Favourites are stored under "favs" in the "TS" preferences as the ids in tap order, each
        // followed by "~": tapping 45 then 12 gives "45~12~". The tapped star's tag turns to
        // "Active".
        assertEquals("45~12~", s.front.getSharedPreferences("TS", 0).getString("favs", null));
        assertEquals("Active", s.row("45").findViewById(R.id.favorite).getTag());

        s.view(R.id.fav_bt).performClick();
        s.host.step();
        // The favourites button, once the host has stepped, limits the list to sites 12 and 45.
        assertEquals(set("12", "45"), new TreeSet<>(s.ids()));

        // Favourites combine with a state: of the two favourites, only 12 lies in IL.
        s.state("IL");
        assertEquals(Collections.singletonList("12"), s.ids());

        // No favourite in Texas: the toast tells so and the state's sites stay.
        s.state("Any");
        // The favourites button toggles, so it is turned off here and on again after TX is chosen.
        s.view(R.id.fav_bt).performClick();
        s.state("TX");
        s.view(R.id.fav_bt).performClick();
        s.host.step();
        assertEquals("There is no favorite location in search criteria.", ShadowToast.getTextOfLatestToast());
        assertEquals(Collections.singletonList("221"), s.ids());

        // Tapping a lit star removes the favourite again.
        s.view(R.id.fav_bt).performClick();
        s.state("Any");
        s.row("12").findViewById(R.id.favorite).performClick();
        // Tapping the lit star of 12 removes only that id, leaving "45~".
        assertEquals("45~", s.front.getSharedPreferences("TS", 0).getString("favs", null));
    }

    @Test
    public void amenitiesMustAllBeOfferedAndCombineWithState() {
        Sites s = new Sites().start(39.1, -88.5).openSites();
        s.amenity("reserved_parking.png");
        // One amenity keeps the five sites that offer it.
        assertEquals(set("12", "45", "221", "277", "415"), new TreeSet<>(s.ids()));
        s.amenity("laundry.png");
        // A second amenity narrows the list to the sites that offer both, and the button for
        // clearing amenities appears.
        assertEquals(set("12", "221", "415"), new TreeSet<>(s.ids()));
        assertEquals(View.VISIBLE, s.view(R.id.delete_amenity).getVisibility());

        // Closing the amenity grid keeps the chosen amenities; OH then leaves 415 alone.
        s.view(R.id.ll_amenityfilter).performClick();
        s.state("OH");
        assertEquals(Collections.singletonList("415"), s.ids());

        s.state("Any");
        // Clearing drops every chosen amenity, so all eight sites return and the clear button is
        // hidden again.
        s.view(R.id.delete_amenity).performClick();
        s.host.step();
        assertEquals(8, s.ids().size());
        assertEquals(View.GONE, s.view(R.id.delete_amenity).getVisibility());

        // The amenity is sought among all sites: no site of Tennessee has laundry.
        s.state("TN");
        s.amenity("laundry.png");
        // Laundry combined with TN leaves no site at all.
        assertEquals(Collections.emptyList(), s.ids());
        s.view(R.id.delete_amenity).performClick();
        s.host.step();
        s.state("Any");
        s.state("OH");
        s.amenity("wifi.png");
        s.view(R.id.ll_amenityfilter).performClick();
        s.state("Any");
        // The wifi choice stays in force after the state is reset to "Any", leaving the six sites
        // that offer it.
        assertEquals(set("12", "45", "108", "221", "277", "415"), new TreeSet<>(s.ids()));

        // Amenity, state and favourites: only the state's favourites with the amenity stay.
        s.row("12").findViewById(R.id.favorite).performClick();
        s.row("415").findViewById(R.id.favorite).performClick();
        s.view(R.id.fav_bt).performClick();
        s.state("IL");
        // All three filters at once keep 12, the only IL favourite with wifi.
        assertEquals(Collections.singletonList("12"), s.ids());
    }

    @Test
    public void withoutLocationPermissionNoDistancesAndNoDistanceFilter() {
        Sites s = new Sites().start(Double.NaN, 0).openSites();
        assertEquals(8, s.ids().size());
        // With no position, each row's distance reads "-- mi", and all eight sites are listed.
        assertTrue(Sites.texts(s.row("415")).endsWith("[-- mi]"));

        s.distance("50 miles");
        assertEquals("Unable to perform this request. Turn on Location Services to proceed.",
                ShadowAlertDialog.getLatestAlertDialog() == null ? null
                        : org.robolectric.Shadows.shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("Distance", ((Button) s.view(R.id.bt_distance)).getText().toString());
        assertEquals(8, s.ids().size());
        // Refusing the band leaves the button at "Distance", keeps all eight sites and adds no
        // device marker.
        assertFalse(s.markerTitles().contains("Current Position"));
    }
}
