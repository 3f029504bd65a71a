/*
 * Checks the public truck-parking estimate reached from the Sites tab: opening a site from the
 * map, the hourly list for today, and the full-day list after another date is picked. The device
 * clock is switched to 24-hour format first, so both the time labels and the list header are
 * checked in that format. sitesMap finds the map fragment nested inside the tab so its Effingham
 * marker can be clicked.
 */
package com.bririnex.trucksmart.parking;

import static org.junit.Assert.assertEquals;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.fragments.parking.SiteFragment;
import com.bririnex.trucksmart.fragments.parking.TruckParkingFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TruckParkingTest {

    /** Sites tab → a site → Truck Parking on a 24-hour clock: hourly estimates for today, and for the whole of another day picked. */
    @Test
    public void publicEstimateForTodayAndAPickedDay() {
        Parking p = new Parking(false);
        // The 24-hour setting makes times read "23:00" and the header read "Time (24hrs):".
        android.provider.Settings.System.putString(p.front.getContentResolver(), android.provider.Settings.System.TIME_12_24, "24");
        p.front.<com.google.android.material.bottomnavigation.BottomNavigationView>findViewById(R.id.bottomNavigationView)
                .setSelectedItemId(R.id.action_sites);
        // The map sits in a child fragment manager and may not have a view yet, so the test polls
        // until sitesMap finds it.
        p.host.runUntil(() -> sitesMap(p) != null, Parking.WAIT);
        p.map(sitesMap(p)).clickMarker(p.marker(sitesMap(p), "Effingham"));
        SiteFragment site = p.await(SiteFragment.class);
        p.click(site, R.id.site_fragment_truck_parking_bt);
        TruckParkingFragment t = p.await(TruckParkingFragment.class);
        ListView times = t.getView().findViewById(R.id.time_list);
        p.host.runUntil(() -> times.getAdapter() != null, Parking.WAIT);
        // For today the list starts at the current hour; at 15:xx, for example, 24 - 15 = 9 rows
        // are expected.
        assertEquals(24 - Calendar.getInstance().get(Calendar.HOUR_OF_DAY), times.getAdapter().getCount());

        p.click(t, R.id.selecetd_date_value);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar next = Calendar.getInstance();
        // Two days ahead has no elapsed hours, so all 24 rows appear and row 23 reads "23:00".
        next.add(Calendar.DATE, 2);
        picker.getDatePicker().updateDate(next.get(Calendar.YEAR), next.get(Calendar.MONTH), next.get(Calendar.DAY_OF_MONTH));
        p.press(picker, AlertDialog.BUTTON_POSITIVE);
        p.host.runUntil(() -> times.getAdapter().getCount() == 24, Parking.WAIT);
        TextView last = times.getAdapter().getView(23, null, times).findViewById(R.id.time_value);
        assertEquals("23:00", last.getText().toString());
        assertEquals("Time (24hrs):", ((TextView) t.getView().findViewById(R.id.list_time_label)).getText().toString());
    }

    /**
     * Searches one level of child fragments under each top-level fragment; a map without a view is
     * skipped, and null means not ready yet, which runUntil keeps polling.
     */
    private static MapFragment sitesMap(Parking p) {
        for (Fragment f : p.front.getSupportFragmentManager().getFragments())
            for (Fragment c : f.getChildFragmentManager().getFragments())
                if (c instanceof MapFragment && c.getView() != null) return (MapFragment) c;
        return null;
    }
}
