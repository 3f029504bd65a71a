/*
 * A Robolectric test that walks the bay-availability flow from the truck-services screen. It goes
 * through the site list, picks site 12 and opens the date-limit notice. It then picks tomorrow's
 * 8:00 AM slot and submits the service request. It finally checks the backend log for the work
 * order. ServiceFlow supplies the signed-in start, the waits on fragments and dialogs, and the
 * form filling.
 */
package com.bririnex.trucksmart.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.bayspot.baySpotFragment;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.fragments.membersonly.TSScheduleServiceFragment;
import com.bririnex.trucksmart.fragments.membersonly.TruckServiceFragment;
import com.bririnex.trucksmart.model.BaySpotAvailability;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import backend.Server;

@RunWith(RobolectricTestRunner.class)
public class BaySpotTest {

    @Test
    public void picksAnOpenBayHourAndRequestsServiceForIt() {
        AppHost.grantLocation();
        // The position is set before the flow starts, so the map fragment's site list is built
        // around it.
        AppHost.setPosition(39.1187, -88.5627);
        ServiceFlow s = new ServiceFlow().start();
        TruckServiceFragment ts = s.open(R.id.bt_truckservices, TruckServiceFragment.class);
        s.click(ts.getView(), R.id.bayAvailability);
        MapFragment m = s.shown(MapFragment.class);
        ListView sites = m.getView().findViewById(R.id.list);
        s.host.runUntil(() -> sites.getAdapter() != null && sites.getAdapter().getCount() > 0, 20000);
        // The loop scans the list for the row whose item id is 12. That is the site the later log
        // line names, and its row position is not fixed.
        int row = 0;
        while (sites.getAdapter().getItemId(row) != 12) row++;
        sites.performItemClick(null, row, 12);

        baySpotFragment b = s.shown(baySpotFragment.class);
        View v = b.getView();
        assertEquals("Effingham IL", ServiceFlow.text(v, R.id.location_value));
        assertEquals("Effingham, IL", ServiceFlow.text(v, R.id.address_value));
        assertEquals(s.front.getString(R.string.seven_day_limit), shadowOf(s.clickForAlert(v, R.id.date_info)).getMessage().toString());

        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        ListView bays = v.findViewById(R.id.time_list_bay);
        s.pickDate(v, R.id.selecetd_date_value, tomorrow);
        // Thirteen rows means tomorrow's bay hours have loaded. Row 1 is expected to be the 8:00
        // AM slot, not row 0.
        s.host.runUntil(() -> bays.getAdapter() != null && bays.getAdapter().getCount() == 13, 20000);
        BaySpotAvailability eight = (BaySpotAvailability) bays.getAdapter().getItem(1);
        assertEquals("8:00 AM", eight.getTime());
        bays.performItemClick(null, 1, 1);

        TSScheduleServiceFragment f = s.shown(TSScheduleServiceFragment.class);
        View r = f.getView();
        assertEquals("Effingham IL", ServiceFlow.text(r, R.id.bt_location));
        // The expected date is built with the fragment's own toddMMyy formatter, so the check
        // follows whatever format that method produces.
        assertEquals(TSScheduleServiceFragment.toddMMyy(tomorrow.getTime()), ServiceFlow.text(r, R.id.bt_srv_eta_date));
        assertEquals("08:00", ServiceFlow.text(r, R.id.bt_srv_eta_time));
        // This sets the unit, make and engine spinners and the work text "Oil change" that appears
        // in the log line.
        ServiceFlow.completeRequest(r);
        String title = s.submitForWorkOrder(r);
        // The part of the dialog title from index 11 on is taken as the work-order id. "Dale
        // Driver" comes from the names ServiceFlow.signedIn() stores in the preferences.
        assertTrue(Server.logLines().contains("work order " + title.substring(11) + " at site 12 for Dale Driver: Oil change"));
    }
}
