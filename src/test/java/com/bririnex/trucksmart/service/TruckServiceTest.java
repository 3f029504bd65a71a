/*
 * Drives the truck service scheduling screen under Robolectric through a ServiceFlow helper.
 * openRequest opens the scheduling form, pickSite chooses a site by tapping a map marker, and
 * pickArrival sets an arrival three hours ahead. The tests check what the form prefills, that date
 * and time picks outside the next 24 hours are refused with a toast and reset, and that
 * incomplete, malformed or offline submissions stop before a work order reaches the server log.
 * The two tests that use the map grant location and set a position before the flow starts.
 */
package com.bririnex.trucksmart.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.fragments.membersonly.TSScheduleServiceFragment;
import com.bririnex.trucksmart.fragments.membersonly.TruckServiceFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import backend.Server;

@RunWith(RobolectricTestRunner.class)
public class TruckServiceTest {

    /**
     * Opens truck services from its menu button and taps schedule service. Returns the scheduling
     * fragment once it shows; callers use its view as the root for every later lookup on the form.
     */
    private static TSScheduleServiceFragment openRequest(ServiceFlow s) {
        TruckServiceFragment ts = s.open(R.id.bt_truckservices, TruckServiceFragment.class);
        s.click(ts.getView(), R.id.scheduleService);
        return s.shown(TSScheduleServiceFragment.class);
    }

    /** Picks the site with the map: a tap on the Effingham pin. */
    private static void pickSite(ServiceFlow s, View root) {
        s.click(root, R.id.bt_location);
        MapFragment m = s.shown(MapFragment.class);
        // A one-element array lets the async callback hand the map back, because a lambda may only
        // capture effectively final locals.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) m.getView().findViewById(R.id.mapview)).getMapAsync(g -> map[0] = g);
        // Markers are placed after the map is ready, so this waits up to 20 s for both; a click
        // any earlier would find no marker.
        s.host.runUntil(() -> map[0] != null && !map[0].getMarkers().isEmpty(), 20000);
        // get() throws if no marker has that title, so a missing site fails the test here.
        Marker pin = map[0].getMarkers().stream().filter(k -> k.getTitle().equals("Effingham IL")).findFirst().get();
        map[0].clickMarker(pin);
        // Tapping the marker closes the map screen. Waiting until no MapFragment is found makes
        // sure the form is back and already shows the picked site.
        s.host.runUntil(() -> s.find(MapFragment.class) == null, 20000);
    }

    private static void pickArrival(ServiceFlow s, View root) {
        // Three hours ahead always falls inside the 24-hour window. Date and time come from the
        // same Calendar, so they roll over together: from 22:30, the date picked is tomorrow and
        // the time is 01:30.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR_OF_DAY, 3);
        s.pickDate(root, R.id.bt_srv_eta_date, c);
        s.pickTime(root, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    @Test
    public void schedulesServiceAtTheSitePickedOnTheMap() {
        AppHost.grantLocation();
        AppHost.setPosition(39.1187, -88.5627);
        ServiceFlow s = new ServiceFlow().start();
        View v = openRequest(s).getView();
        assertEquals("Dale Driver", ServiceFlow.text(v, R.id.tv_name));
        // Position 2 of the unit spinner holds the tractor entry; the refusal test relies on this
        // order, selecting 1 for trailer and then 2 again.
        assertEquals("Tractor", ((Spinner) v.findViewById(R.id.spin_srv_unit)).getItemAtPosition(2));
        assertEquals("2019", ((Spinner) v.findViewById(R.id.spin_truck_year)).getSelectedItem());
        pickSite(s, v);
        assertEquals("Effingham IL", ServiceFlow.text(v, R.id.bt_location));
        pickArrival(s, v);
        ServiceFlow.completeRequest(v);
        String title = s.submitForWorkOrder(v);
        // The message argument puts the actual title in the failure report.
        assertTrue(title, title.startsWith("Work Order 4800"));
        // substring(11) drops the 11-character "Work Order " prefix. The remaining number must
        // appear in the server's log line for this site, driver and work type.
        assertTrue(Server.logLines().contains("work order " + title.substring(11) + " at site 12 for Dale Driver: Oil change"));
    }

    @Test
    public void arrivalMustBeTodayOrTomorrowWithinTheNext24Hours() {
        ServiceFlow s = new ServiceFlow().start();
        View v = openRequest(s).getView();
        String error = "Please pick a time within the next 24 hours.";
        Calendar later = Calendar.getInstance();
        // Two days ahead is outside the window, so the pick is refused and the button keeps its
        // placeholder text.
        later.add(Calendar.DATE, 2);
        s.pickDate(v, R.id.bt_srv_eta_date, later);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals("Pick a Date", ServiceFlow.text(v, R.id.bt_srv_eta_date));
        // Clears the recorded toast so the following assertNull sees only what the next pick
        // raises.
        ShadowToast.reset();
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        s.pickDate(v, R.id.bt_srv_eta_date, tomorrow);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertEquals(TSScheduleServiceFragment.toddMMyy(tomorrow.getTime()), ServiceFlow.text(v, R.id.bt_srv_eta_date));
        // 23:59 tomorrow is more than 24 hours away at any time before the last minute of today,
        // so the time pick is refused and reset.
        s.pickTime(v, 23, 59);
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertEquals("Pick a Time", ServiceFlow.text(v, R.id.bt_srv_eta_time));
    }

    @Test
    public void refusesIncompleteRequestsAndReportsServerRefusal() {
        AppHost.grantLocation();
        AppHost.setPosition(39.1187, -88.5627);
        ServiceFlow s = new ServiceFlow().start();
        View v = openRequest(s).getView();
        pickSite(s, v);
        pickArrival(s, v);
        ServiceFlow.completeRequest(v);
        EditText truck = v.findViewById(R.id.et_srv_truck), trailer = v.findViewById(R.id.et_srv_trailer),
                phone = v.findViewById(R.id.et_srv_phone), work = v.findViewById(R.id.et_srv_type);
        Spinner unit = v.findViewById(R.id.spin_srv_unit), make = v.findViewById(R.id.spin_truck_mfg);
        // Baseline number of logged work orders, so the last assertion can show that no refused
        // attempt created one.
        long orders = ServiceFlow.logCount("work order");

        // A quotation mark in either the truck number or the trailer number is refused. Resetting
        // the trailer to empty still lets the later checks pass, so an empty trailer is accepted.
        truck.setText("T-\"100\"");
        assertSubmitToast(s, v, "Truck and trailer numbers cannot contain quotation marks.");
        truck.setText("T-100");
        trailer.setText("53\"");
        assertSubmitToast(s, v, "Truck and trailer numbers cannot contain quotation marks.");
        trailer.setText("");

        // Nine digits, one short of the ten required.
        phone.setText("555555010");
        assertSubmitToast(s, v, "Please enter a 10-digit phone number.");
        phone.setText("5555550100");

        // Position 0 of the make spinner counts as not filled in.
        make.setSelection(0);
        assertSubmitToast(s, v, "Please fill in all the information.");
        make.setSelection(1);
        // The trailer unit also counts as incomplete here, so the unit goes back to position 2
        // before the next step.
        unit.setSelection(1);
        assertEquals("Trailer", unit.getSelectedItem());
        assertSubmitToast(s, v, "Please fill in all the information.");
        unit.setSelection(2);

        // Removes the active network so that submitting shows the internet-down alert instead of
        // sending. The saved NetworkInfo is put back so the final step can reach the server.
        ConnectivityManager cm = (ConnectivityManager) AppHost.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals(s.front.getString(R.string.internet_down_message),
                shadowOf(s.clickForAlert(v, R.id.bt_srv_sub)).getMessage().toString());
        shadowOf(cm).setActiveNetworkInfo(net);

        // The server refuses a request whose work is only blanks.
        work.setText("   ");
        // This refusal comes back asynchronously from the server, so unlike assertSubmitToast the
        // test waits up to 20 s for the toast. The unchanged work-order count shows nothing was
        // recorded.
        ShadowToast.reset();
        s.click(v, R.id.bt_srv_sub);
        s.host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 20000);
        assertEquals("Please call site for your request", ShadowToast.getTextOfLatestToast());
        assertEquals(orders, ServiceFlow.logCount("work order"));
    }

    /**
     * Checks the toast right after the click without running the looper, so it only suits checks
     * the form makes locally before any request.
     */
    private static void assertSubmitToast(ServiceFlow s, View v, String message) {
        ShadowToast.reset();
        s.click(v, R.id.bt_srv_sub);
        assertEquals(message, ShadowToast.getTextOfLatestToast());
    }
}
