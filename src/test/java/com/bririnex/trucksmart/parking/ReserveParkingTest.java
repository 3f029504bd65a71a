/*
 * Drives one member reservation end to end and provides three static steps that ParkingRulesTest
 * reuses. The test goes from the site picker through availability, details, confirmation with a
 * CVV and the confirmed screen, then on to the reservation list and a new availability check,
 * reading the view texts at each stage. The helpers must be called in flow order: acceptTerms on a
 * details screen before checkout, and cvvPrompt or confirmWithCvv only on a confirmation screen.
 */
package com.bririnex.trucksmart.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.parking.CallReserveParkingFragment;
import com.bririnex.trucksmart.fragments.parking.ConfirmedReservationFragment;
import com.bririnex.trucksmart.fragments.parking.ParkingFragment;
import com.bririnex.trucksmart.fragments.parking.ReservationConfirmationFragment;
import com.bririnex.trucksmart.fragments.parking.ReservationDetailFragment;
import com.bririnex.trucksmart.fragments.parking.ReservationsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReserveParkingTest {

    /** Member: site picker → availability → details (stored card, terms approval) → confirm with CVV → my reservations. */
    @Test
    public void memberReservesWithStoredCardAndSeesItInMyReservations() {
        Parking p = new Parking(true);
        p.openReserveIt();
        ParkingFragment park = p.pickSite("Effingham");
        assertEquals("Effingham IL", Parking.text(park, R.id.location_value));
        p.checkAvailability(park, 1);
        // The count in brackets is the number available before booking; the same check at the end
        // must show one fewer.
        assertEquals("10 (10 Available)", Parking.text(park, R.id.available_parking_value));
        Spinner programs = park.getView().findViewById(R.id.wide_load_value);
        // The selected item is the default program, and position 2 of the same spinner holds a
        // second program.
        assertEquals("Reserve-It", programs.getSelectedItem());
        assertEquals("Preferred Parking", programs.getItemAtPosition(2));
        ReservationDetailFragment d = p.details(park);
        // The stored card is recognised by its last four digits only.
        assertTrue(Parking.text(d, R.id.card_number_value).endsWith("1111"));
        acceptTerms(p, d);
        p.click(d, R.id.checkout_button);
        ReservationConfirmationFragment c = p.await(ReservationConfirmationFragment.class);
        assertEquals("$16.05", Parking.text(c, R.id.total_value));
        assertEquals("Reserve-It", Parking.text(c, R.id.parking_type_value));
        ConfirmedReservationFragment done = confirmWithCvv(p, c, "123");
        String number = Parking.text(done, R.id.confirmation_number_value);
        // Only the leading "R" is checked, so the number itself can be any value the server
        // issues.
        assertTrue(number.startsWith("R"));

        p.click(done, R.id.reservation_done_btn);
        CallReserveParkingFragment hub = p.await(CallReserveParkingFragment.class);
        p.click(hub, R.id.view_reservation_button);
        ReservationsFragment mine = p.await(ReservationsFragment.class);
        ListView list = mine.getView().findViewById(R.id.reservation_list);
        // The list adapter is set only once the reservations have loaded, so the test waits for
        // it.
        p.host.runUntil(() -> list.getAdapter() != null, Parking.WAIT);
        // The new booking is taken to be the last row of the list.
        int last = list.getAdapter().getCount() - 1;
        View row = list.getAdapter().getView(last, null, list);
        assertEquals("Effingham IL, Effingham, IL", ((TextView) row.findViewById(R.id.location_value)).getText().toString());
        assertEquals("Reserve-It", ((TextView) row.findViewById(R.id.parkingtype_value)).getText().toString());
        // The click gets a freshly built row view, and one step lets the resulting fragment
        // transaction run.
        list.performItemClick(list.getAdapter().getView(last, null, list), last, last);
        p.host.step();
        ConfirmedReservationFragment view = p.await(ConfirmedReservationFragment.class);
        assertEquals(number, Parking.text(view, R.id.confirmation_number_value));
        // The DOT shown comes from the account's stored truck, not from anything typed in this
        // test.
        assertEquals("1234567", Parking.text(view, R.id.truck_dot_value));

        p.click(view, R.id.reservation_done_btn);
        p.await(ReservationsFragment.class);
        p.click(p.await(ReservationsFragment.class), R.id.new_reservationBT);
        ParkingFragment again = p.pickSite("Effingham");
        p.checkAvailability(again, 1);
        // The same site now shows 9 of 10 available, so the confirmed booking holds one space.
        assertEquals("10 (9 Available)", Parking.text(again, R.id.available_parking_value));
    }

    /** Approves the terms at checkout unless the account approved them before (the server keeps that). */
    static void acceptTerms(Parking p, ReservationDetailFragment d) {
        // A checked box means the terms were approved earlier, and pressing checkout again here
        // would move the flow on instead.
        if (((CheckBox) d.getView().findViewById(R.id.terms_checkbox)).isChecked()) return;
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        p.click(d, R.id.checkout_button);
        p.press(p.dialogAfter(before), AlertDialog.BUTTON_POSITIVE);
        // The box is ticked only after the approval is processed, so the wait covers the delay
        // between the click and that update.
        p.host.runUntil(() -> ((CheckBox) d.getView().findViewById(R.id.terms_checkbox)).isChecked(), Parking.WAIT);
    }

    /**
     * Confirm first shows a yes/no alert; accepting it raises the CVV prompt, which is returned as
     * the dialog that follows the yes alert.
     */
    static AlertDialog cvvPrompt(Parking p, ReservationConfirmationFragment c) {
        p.click(c, R.id.confirm_button);
        AlertDialog yes = ShadowAlertDialog.getLatestAlertDialog();
        p.press(yes, AlertDialog.BUTTON_POSITIVE);
        return p.dialogAfter(yes);
    }

    /**
     * The prompt's custom view is the EditText the CVV is typed into; the method returns once the
     * confirmed screen is shown.
     */
    static ConfirmedReservationFragment confirmWithCvv(Parking p, ReservationConfirmationFragment c, String cvv) {
        AlertDialog prompt = cvvPrompt(p, c);
        ((EditText) shadowOf(prompt).getView()).setText(cvv);
        p.press(prompt, AlertDialog.BUTTON_POSITIVE);
        return p.await(ConfirmedReservationFragment.class);
    }
}
