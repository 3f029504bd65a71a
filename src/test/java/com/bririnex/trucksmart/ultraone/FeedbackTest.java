/*
 * Tests the feedback form reached from UltraOneFragment with Robolectric. A complete form is sent,
 * and both a toast with a ticket number and a server log line naming the department must appear.
 * Empty fields or a phone without ten digits are refused with the same toast and create no ticket.
 * A reopened date picker starts on the month that was picked. open() reaches the form and waits
 * for its departments. fill() then sets every field except the phone and returns the chosen day,
 * so open() must run before fill().
 */
package com.bririnex.trucksmart.ultraone;

import static org.junit.Assert.assertEquals;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.fragments.ultraone.FeedbackFragment;
import com.bririnex.trucksmart.fragments.ultraone.UltraOneFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import backend.Server;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    /**
     * The same message is shown for a missing field and for a bad phone number.
     */
    private static final String INCOMPLETE = "All information is required. Please check for completeness";

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static long tickets() {
        // Counts the ticket lines in the server log; a count taken before and after a submission
        // shows whether anything reached the server.
        return Server.logLines().stream().filter(l -> l.startsWith("feedback ticket")).count();
    }

    /** The feedback form from the UltraONE tab, once its departments have come from the server. */
    private static View open(UltraOne u) {
        u.tab(R.id.action_ultraone);
        u.click(u.find(UltraOneFragment.class).getView().findViewById(R.id.contactus));
        View v = u.screen(FeedbackFragment.class).getView();
        Spinner dept = v.findViewById(R.id.spin_fb_department);
        // The lambda returns null until the department spinner has more than one entry; await is
        // used this way throughout to wait for a non-null value.
        u.await(() -> dept.getAdapter() != null && dept.getCount() > 1 ? true : null);
        return v;
    }

    /** Everything but the phone: department, contact, type, site 12 from the map, a date a month back at 09:05, text. */
    private static Calendar fill(UltraOne u, View v) {
        ((Spinner) v.findViewById(R.id.spin_fb_department)).setSelection(2);
        ((Spinner) v.findViewById(R.id.spin_fb_contact_method)).setSelection(2);
        ((Spinner) v.findViewById(R.id.spin_fb_type)).setSelection(2);
        u.click(v.findViewById(R.id.bt_fb_location));
        MapView mapView = u.screen(MapFragment.class).getView().findViewById(R.id.mapview);
        GoogleMap[] map = new GoogleMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        // Picks the tagged marker within 1e-3 degrees of SITE_LAT and SITE_LON, waiting until the
        // map and that marker exist.
        Marker site = u.await(() -> map[0] == null ? null : map[0].getMarkers().stream()
                .filter(m -> Math.abs(m.getPosition().latitude - UltraOne.SITE_LAT) < 1e-3
                        && Math.abs(m.getPosition().longitude - UltraOne.SITE_LON) < 1e-3 && m.getTag() != null)
                .findFirst().orElse(null));
        // Choosing the marker returns to the form and writes the site name onto the location
        // button.
        map[0].clickMarker(site);
        u.screen(FeedbackFragment.class);
        assertEquals("Effingham IL", text(v, R.id.bt_fb_location));

        Calendar day = Calendar.getInstance();
        day.add(Calendar.MONTH, -1);
        // The date is day 1 of the month before the current one.
        day.set(Calendar.DAY_OF_MONTH, 1);
        u.click(v.findViewById(R.id.bt_fb_date));
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), 1);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        u.click(v.findViewById(R.id.bt_fb_time));
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(9, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The chosen time 9:05 is shown zero-padded with seconds as "09:05:00".
        assertEquals("09:05:00", text(v, R.id.bt_fb_time));
        UltraOne.type(v, R.id.et_fb_description, "The fuel desk was closed at night.");
        return day;
    }

    @Test
    public void feedbackReachesTheServerAndItsAnswerShows() {
        UltraOne u = UltraOne.signedIn();
        View v = open(u);
        Spinner dept = v.findViewById(R.id.spin_fb_department);
        // The spinner holds eight departments; "Fuel Desk" at index 2 is the one fill() selects.
        assertEquals(8, dept.getCount());
        assertEquals("Fuel Desk", dept.getItemAtPosition(2));
        assertEquals("driver@example.com", text(v, R.id.et_fb_email));
        assertEquals("(555) 555-0100", text(v, R.id.et_fb_phone));
        fill(u, v);
        u.click(v.findViewById(R.id.bt_fb_sub));
        String answer = u.await(() -> ShadowToast.getTextOfLatestToast());
        // The toast text doubles as the assertion message, so a failure shows what the server
        // answered.
        assertEquals(answer, true, answer.matches("Thank you for your feedback\\. Your ticket number is \\d+\\."));
        // The server log names the department as "FuelDesk" and repeats the description after the
        // ticket number.
        u.await(() -> Server.logLines().stream().anyMatch(l -> l.matches("feedback ticket \\d+ for FuelDesk: The fuel desk was closed at night\\.")) ? true : null);
    }

    @Test
    public void incompleteFormOrPhoneNotTenDigitsIsRefused() {
        UltraOne u = UltraOne.signedIn();
        View v = open(u);
        long before = tickets();
        u.click(v.findViewById(R.id.bt_fb_sub));
        // Submitting the empty form gives the incomplete message at once.
        assertEquals(INCOMPLETE, ShadowToast.getTextOfLatestToast());
        fill(u, v);
        UltraOne.type(v, R.id.et_fb_description, "");
        u.click(v.findViewById(R.id.bt_fb_sub));
        // A blank description is refused as well, making it the second toast.
        assertEquals(2, ShadowToast.shownToastCount());
        UltraOne.type(v, R.id.et_fb_description, "Pump 4 is broken.");
        UltraOne.type(v, R.id.et_fb_phone, "55512");
        u.click(v.findViewById(R.id.bt_fb_sub));
        // A five-digit phone is refused with the same message as the third toast.
        assertEquals(3, ShadowToast.shownToastCount());
        assertEquals(INCOMPLETE, ShadowToast.getTextOfLatestToast());
        // None of the three refusals adds a ticket line.
        assertEquals(before, tickets());
    }

    @Test
    public void reopenedDatePickerShowsThePickedMonth() {
        UltraOne u = UltraOne.signedIn();
        View v = open(u);
        Calendar day = fill(u, v);
        // Calendar months count from zero, so the label adds one: Calendar.MONTH 1 is shown as
        // "2/1/…".
        assertEquals((day.get(Calendar.MONTH) + 1) + "/1/" + day.get(Calendar.YEAR), text(v, R.id.bt_fb_date));
        u.click(v.findViewById(R.id.bt_fb_date));
        DatePickerDialog again = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The reopened picker reports the month zero-based, as Calendar does, so it is compared
        // with the Calendar value itself.
        assertEquals(day.get(Calendar.MONTH), again.getDatePicker().getMonth());
    }
}
