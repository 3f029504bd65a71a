/*
 * Robolectric tests that drive the parking reservation screens through the Parking helper and
 * check the rules those screens enforce: a program must be selected, dates are limited to 30 days,
 * the details form checks its fields in order, the DOT number must be re-entered, points can pay,
 * leaving releases the temporary hold, an empty CVV is asked for again, and a refused stored PIN
 * is handled. Each test builds its own Parking, opens the reservation entry, picks a site, then
 * clicks forward and compares dialog messages with string resources. Most helpers follow one
 * pattern: record the latest alert before a click, then pass it to dialogAfter so the dialog the
 * click raised is read rather than an older one.
 */
package com.bririnex.trucksmart.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.parking.CallReserveParkingFragment;
import com.bririnex.trucksmart.fragments.parking.ConfirmedReservationFragment;
import com.bririnex.trucksmart.fragments.parking.ParkingFragment;
import com.bririnex.trucksmart.fragments.parking.ReservationConfirmationFragment;
import com.bririnex.trucksmart.fragments.parking.ReservationDetailFragment;
import com.bririnex.trucksmart.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class ParkingRulesTest {

    /** No program picked → alert; a date past 30 days → warning, and the picker reopens on today. */
    @Test
    public void programRequiredAndThirtyDayLimit() {
        Parking p = new Parking(true);
        p.openReserveIt();
        ParkingFragment park = p.pickSite("Laramie");
        p.click(park, R.id.check_availability_button);
        // No program has been chosen yet, so the availability check must raise the
        // select_park_prog alert; dialogAfter gets null because no earlier dialog needs to be
        // skipped here.
        assertEquals(park.getString(R.string.select_park_prog), Parking.message(p.dialogAfter(null)));

        // Forty days ahead is past the 30-day limit; Calendar months are zero-based like the ones
        // onDateSet takes, so the fields pass through unchanged.
        Calendar late = Calendar.getInstance();
        late.add(Calendar.DATE, 40);
        // onDateSet is called directly with a null picker, so this only works while the handler
        // reads the date arguments and not the view.
        park.onDateSet(null, late.get(Calendar.YEAR), late.get(Calendar.MONTH), late.get(Calendar.DAY_OF_MONTH));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(park.getString(R.string.days_warning_30), Parking.message(warning));
        // Acknowledging the warning and reopening the picker must show today; day of year is
        // compared because dayOfYear rebuilds it from the picker's three fields.
        p.press(warning, AlertDialog.BUTTON_POSITIVE);
        p.click(park, R.id.selecetd_date_value);
        DatePicker picker = ((android.app.DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker();
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_YEAR), dayOfYear(picker));
    }

    /** Each required field of the details form, in the code's order, then the malformed e-mail and phone. */
    @Test
    public void detailsFormChecksFieldsInOrder() {
        Parking p = new Parking(false);
        p.openReserveIt();
        // In this setup an alert is up right after openReserveIt and must be accepted before a
        // site can be picked.
        p.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ParkingFragment park = p.pickSite("Effingham");
        p.checkAvailability(park, 1);
        ReservationDetailFragment d = p.details(park);
        // Each row pairs an input with the label whose text, minus its colon, fills
        // required_error; the loop expects checkout to name the first field still empty, so rows
        // must keep the form's own check order.
        int[][] steps = {{R.id.first_name_value, R.string.first_name_label}, {R.id.last_name_value, R.string.last_name_label},
                {R.id.email_value, R.string.email_label}, {R.id.phone_value, R.string.phone_label},
                {R.id.truck_DOT_value, R.string.truck_dot_label}, {R.id.truck_number_value, R.string.truck_number_label}};
        // values[i] fills steps[i] after its error has been seen, which moves the next checkout on
        // to the following field.
        String[] values = {"Pat", "Guest", "pat@example.com", "5555550142", "1234567", "G-7"};
        for (int i = 0; i < steps.length; i++) {
            // For example, on the first pass nothing is filled, so the expected message is
            // required_error built from the first-name label with ":" removed.
            assertEquals(d.getString(R.string.required_error, d.getString(steps[i][1]).replace(":", "")), checkout(p, d));
            // The format checks run only once the field has shown its required error: a malformed
            // address must give email_format and a six-digit number must give phone_number_format
            // before the valid value is typed.
            if (steps[i][0] == R.id.email_value) {
                set(d, R.id.email_value, "pat@example");
                assertEquals(d.getString(R.string.email_format), checkout(p, d));
            }
            if (steps[i][0] == R.id.phone_value) {
                set(d, R.id.phone_value, "555014");
                assertEquals(d.getString(R.string.phone_number_format), checkout(p, d));
            }
            set(d, steps[i][0], values[i]);
        }
        // Truck make and colour are spinners, not text fields, so they are filled through
        // GuestReserveTest.pick after their own required errors.
        assertEquals(d.getString(R.string.required_error, d.getString(R.string.truck_make_label).replace(":", "")), checkout(p, d));
        GuestReserveTest.pick(p, d, R.id.truck_make_hint, R.id.truck_make_spinner);
        assertEquals(d.getString(R.string.required_error, d.getString(R.string.truck_color_label).replace(":", "")), checkout(p, d));
        GuestReserveTest.pick(p, d, R.id.truck_color_hint, R.id.truck_color_spinner);
        // The payment-method message uses its string as is, with no colon stripped.
        assertEquals(d.getString(R.string.required_error, d.getString(R.string.payment_method)), checkout(p, d));
    }

    /** The DOT number re-entered differently is refused; an unknown DOT number gets the call-us dialog. */
    @Test
    public void dotReentryMismatchAndUnknownDot() {
        Parking p = new Parking(true);
        p.openReserveIt();
        ParkingFragment park = p.pickSite("Effingham");
        p.checkAvailability(park, 1);
        ReservationDetailFragment d = p.details(park);
        ReserveParkingTest.acceptTerms(p, d);
        EditText dot = d.getView().findViewById(R.id.truck_DOT_value);
        dot.requestFocus();
        dot.setText("123456789");
        // A different second entry must be refused as a mismatch; a matching entry gets past that
        // check, but the number is unknown, so the call-us message follows and the details screen
        // stays on top.
        assertEquals(d.getString(R.string.numbers_do_not_match_msg), confirmDot(p, d, "12345678"));
        assertEquals(d.getString(R.string.invalid_dot_call_reserveit_msg), confirmDot(p, d, "123456789"));
        assertTrue(p.top() instanceof ReservationDetailFragment);
    }

    /** Points are offered only when the balance covers them; paying with points confirms without a CVV. */
    @Test
    public void pointsPaymentOnlyWhenEnough() {
        Parking p = new Parking(true);
        p.openReserveIt();
        ParkingFragment park = p.pickSite("Effingham");
        // Nineteen extra days raise the price until the points balance no longer covers it, which
        // leaves a single payment choice.
        for (int i = 0; i < 19; i++) p.click(park, R.id.add_day);
        p.checkAvailability(park, 1);
        ReservationDetailFragment d = p.details(park);
        assertEquals(1, paymentChoices(p, d).getAdapter().getCount());
        // Back plus one step of the host returns to the site screen, so the same ParkingFragment
        // can be reused for the shorter stay.
        p.front.onBackPressed();
        p.host.step();

        // Removing the nineteen days restores the original length, and three choices are then
        // offered.
        for (int i = 0; i < 19; i++) p.click(park, R.id.subtract_day);
        p.checkAvailability(park, 1);
        d = p.details(park);
        ListView choices = paymentChoices(p, d);
        assertEquals(3, choices.getAdapter().getCount());
        // Choice 1 is the points option, as the payment_points_layout check below confirms.
        choices.performItemClick(null, 1, 1);
        p.host.step();
        assertTrue(Parking.shown(d, R.id.payment_points_layout));
        ReserveParkingTest.acceptTerms(p, d);
        // Checkout is pressed only after acceptTerms, which may already have pressed it once to
        // raise the terms approval.
        p.click(d, R.id.checkout_button);
        ReservationConfirmationFragment c = p.await(ReservationConfirmationFragment.class);
        // Lower-casing makes the comparison independent of the case used in the label's text.
        assertEquals("1,500 points", Parking.text(c, R.id.total_value).toLowerCase());
        p.click(c, R.id.confirm_button);
        // With points, accepting the confirm alert leads straight to the confirmed screen, with no
        // CVV prompt in between.
        p.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        p.await(ConfirmedReservationFragment.class);
    }

    /** Back on the details screen cancels its temporary reservation; back on the confirmation screen returns to the details. */
    @Test
    public void leavingBeforeConfirmingCancelsTheHold() {
        Parking p = new Parking(true);
        p.openReserveIt();
        ParkingFragment park = p.pickSite("Laramie");
        p.checkAvailability(park, 1);
        // The available count is recorded while the hold does not yet exist, so later checks can
        // prove the hold was released.
        String free = Parking.text(park, R.id.available_parking_value);
        p.details(park);
        // The number of cancel calls is taken before back is pressed, so the wait below sees a new
        // call rather than an old one.
        int cancels = Parking.log("CancelTemporaryParkingReservation").size();
        p.front.onBackPressed();
        p.host.runUntil(() -> Parking.log("CancelTemporaryParkingReservation").size() > cancels, Parking.WAIT);
        assertTrue(p.top() instanceof ParkingFragment);
        p.checkAvailability(park, 1);
        // The same count as before the hold shows the space was given back.
        assertEquals(free, Parking.text(park, R.id.available_parking_value));

        ReservationDetailFragment d = p.details(park);
        ReserveParkingTest.acceptTerms(p, d);
        p.click(d, R.id.checkout_button);
        p.await(ReservationConfirmationFragment.class);
        p.front.onBackPressed();
        // One step lets the back transaction run, and the details screen must then be on top
        // again.
        p.host.step();
        assertTrue(p.top() instanceof ReservationDetailFragment);
        // The payment loading overlay must be gone before the second back, so that back acts on a
        // settled details screen and cancels its hold.
        p.host.runUntil(() -> !Parking.shown(p.top(), R.id.payment_loading_layout), Parking.WAIT);
        p.front.onBackPressed();
        p.await(ParkingFragment.class);
        p.checkAvailability(park, 1);
        // The count returns to its first value here too, so leaving from the details screen after
        // visiting the confirmation screen also releases the hold.
        assertEquals(free, Parking.text(park, R.id.available_parking_value));
    }

    /** An empty CVV is refused by the server (406) and the prompt asks again. */
    @Test
    public void emptyCvvAsksAgain() {
        Parking p = new Parking(true);
        p.openReserveIt();
        ParkingFragment park = p.pickSite("Joplin");
        p.checkAvailability(park, 1);
        ReservationDetailFragment d = p.details(park);
        ReserveParkingTest.acceptTerms(p, d);
        p.click(d, R.id.checkout_button);
        ReservationConfirmationFragment c = p.await(ReservationConfirmationFragment.class);
        AlertDialog prompt = ReserveParkingTest.cvvPrompt(p, c);
        // The CVV field is left empty when the prompt is accepted; the next dialog must carry
        // verify_cvv_second_try.
        p.press(prompt, AlertDialog.BUTTON_POSITIVE);
        assertEquals(c.getString(R.string.verify_cvv_second_try), Parking.message(p.dialogAfter(prompt)));
    }

    /** A stored PIN the server refuses: the details screen shows the server's message for the rewards call. */
    @Test
    public void serverRefusalOnDetailsIsShown() {
        Parking p = wrongPin();
        ParkingFragment park = p.pickSite("Effingham");
        p.checkAvailability(park, 1);
        // Dialogs from earlier steps are skipped by recording the latest one before reserving;
        // contains is used because the server's text may be wrapped in more wording.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        p.click(park, R.id.reserve_button);
        p.await(ReservationDetailFragment.class);
        assertTrue(Parking.message(p.dialogAfter(before)).contains("The account number or PIN is not valid."));
    }

    /** The same refusal on my reservations: the login error, back to the hub, and the account signed out. */
    @Test
    public void refusedPinOnMyReservationsSignsOut() {
        Parking p = wrongPin();
        CallReserveParkingFragment hub = p.await(CallReserveParkingFragment.class);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        p.click(hub, R.id.view_reservation_button);
        assertEquals(hub.getString(R.string.settings_login_error), Parking.message(p.dialogAfter(before)));
        // After the login error the hub is still the screen awaited, and the stored account must
        // no longer count as valid.
        p.await(CallReserveParkingFragment.class);
        assertFalse(new Settings(AppHost.app()).accountValid());
    }

    /**
     * Stores a PIN under "ultraone_pin" before the flow opens; commit writes synchronously, so the
     * value is in place when the reservation screens read it.
     */
    private static Parking wrongPin() {
        Parking p = new Parking(true);
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("ultraone_pin", "9999").commit();
        p.openReserveIt();
        return p;
    }

    private static ListView paymentChoices(Parking p, ReservationDetailFragment d) {
        p.click(d, R.id.change_payment_button);
        // The card dialog may not be up right after the click, so this polls until the latest
        // dialog holds allCardsList and is showing, for at most Parking.WAIT.
        p.host.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.allCardsList) != null
                && ShadowDialog.getLatestDialog().isShowing(), Parking.WAIT);
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.findViewById(R.id.allCardsList);
    }

    /**
     * Checkout must first ask for the DOT number with dot_validation; the prompt's view is an
     * EditText, so the second entry is typed there and the message of the next dialog is returned.
     */
    private static String confirmDot(Parking p, ReservationDetailFragment d, String again) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        p.click(d, R.id.checkout_button);
        AlertDialog ask = p.dialogAfter(before);
        assertEquals(d.getString(R.string.dot_validation), Parking.message(ask));
        ((EditText) shadowOf(ask).getView()).setText(again);
        p.press(ask, AlertDialog.BUTTON_POSITIVE);
        return Parking.message(p.dialogAfter(ask));
    }

    private static String checkout(Parking p, ReservationDetailFragment d) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        p.click(d, R.id.checkout_button);
        AlertDialog shown = p.dialogAfter(before);
        // The dialog is dismissed so it does not stay stacked under the next checkout; its message
        // can still be read after that.
        shown.dismiss();
        return Parking.message(shown);
    }

    private static void set(ReservationDetailFragment d, int id, String value) {
        ((EditText) d.getView().findViewById(id)).setText(value);
    }

    private static int dayOfYear(DatePicker picker) {
        Calendar c = Calendar.getInstance();
        // DatePicker months are zero-based like Calendar's, so the three fields can be set
        // directly.
        c.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
        return c.get(Calendar.DAY_OF_YEAR);
    }
}
