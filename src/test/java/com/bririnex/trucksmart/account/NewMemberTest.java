/*
 * Drives one new-member sign-up end to end: from the landing page's become-member button into the
 * sign-up form, through its checks, then the mailed passcode, the Lock screen and the pages after
 * sign-in. The form's checks covered are the card box hiding the address fields, an under-age
 * birthdate and a zip that cannot be verified. One AccountFlow carries the whole run. Each step
 * acts on the fragment or dialog the previous step awaited, so the steps must stay in this order.
 * The e-mail is new on each run, and the later passcode and SendCard lookups are keyed on it.
 */
package com.bririnex.trucksmart.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.auth0.android.lock.LockActivity;
import com.auth0.android.lock.views.ValidatedInputView;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.dialogfragment.BecomeMemberDialogFragment;
import com.bririnex.trucksmart.dialogfragment.landingPageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import backend.Rest;

/** Become a member from the landing page: address check, account creation, passcode, sign-in, NewC pages. */
@RunWith(RobolectricTestRunner.class)
public class NewMemberTest {

    /**
     * A wrong passcode is entered before the mailed one, so the error alert is checked on the way
     * to a successful sign-up.
     */
    @Test
    public void becomeMemberCreatesAccountAndSignsIn() {
        AccountFlow app = new AccountFlow();
        app.click(AccountFlow.view(app.child(landingPageDialogFragment.class), R.id.landing_page_dialog_fragment_become_member));
        BecomeMemberDialogFragment f = app.await(BecomeMemberDialogFragment.class);
        // System.nanoTime makes the address differ between runs, so a run never reuses an address
        // an earlier run signed up with.
        String email = "new" + System.nanoTime() + "@example.com";

        CheckBox card = AccountFlow.view(f, R.id.physical_card_check);
        // One click hides both address fields and a second click shows them again; both states are
        // checked before the form is filled.
        app.click(card);
        assertEquals(View.GONE, AccountFlow.view(f, R.id.address2_txt).getVisibility());
        assertEquals(View.GONE, AccountFlow.view(f, R.id.et_address1).getVisibility());
        app.click(card);
        assertEquals(View.VISIBLE, AccountFlow.view(f, R.id.et_address1).getVisibility());

        app.click(AccountFlow.view(f, R.id.et_birthdate));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        java.util.Calendar now = java.util.Calendar.getInstance();
        // Month 0, day 1, seventeen years before the current year makes the person 17. The app
        // must show birthday_error and leave the field empty.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), now.get(java.util.Calendar.YEAR) - 17, 0, 1);
        AlertDialog a = app.alert();
        assertEquals(app.front.getString(R.string.birthday_error), app.message(a));
        a.dismiss();
        assertEquals("", text(f, R.id.et_birthdate));
        app.click(AccountFlow.view(f, R.id.et_birthdate));
        picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so 4 is May, and the field must read 05/20/1985 once the
        // positive button confirms.
        picker.updateDate(1985, 4, 20);
        app.press(picker, DatePickerDialog.BUTTON_POSITIVE);
        assertEquals("05/20/1985", text(f, R.id.et_birthdate));

        select(app, AccountFlow.view(f, R.id.title_spin), "Mr.");
        select(app, AccountFlow.view(f, R.id.program_spin), "UltraONE");
        select(app, AccountFlow.view(f, R.id.sp_state), "OH");
        app.type(f, R.id.first_name_value, "Nora");
        app.type(f, R.id.last_name_value, "Newman");
        app.type(f, R.id.et_phone, "5555550142");
        app.type(f, R.id.email_address, email);
        app.type(f, R.id.et_address1, "12 Maple Street");
        app.type(f, R.id.et_city, "Dayton");
        // A four-digit zip makes submit stop at an alert saying the address could not be verified.
        app.type(f, R.id.et_zip, "4540");
        app.type(f, R.id.et_passowrd, "Newbie123");
        app.type(f, R.id.et_confirm_password, "Newbie123");
        // This is the third click on the box, so it leaves the card option opposite to how the
        // form opened; the SendCard value checked at the end depends on it.
        app.click(card); // no card by mail
        app.click(AccountFlow.view(f, R.id.submit_bt));
        a = app.alert();
        assertTrue(app.message(a).contains("could not be verified"));
        a.dismiss();

        app.type(f, R.id.et_zip, "45402");
        app.click(AccountFlow.view(f, R.id.submit_bt));
        // The wait ends once a passcode has been mailed for this e-mail. By then the address has
        // come back normalised, with 12 Maple Street becoming 12 MAPLE ST.
        app.until(() -> AccountFlow.mailedPasscode(email) != null);
        assertEquals("12 MAPLE ST", text(f, R.id.et_address1));
        // A code with a letter in it must be refused as not valid before the mailed code is tried.
        app.passcode("999999x");
        a = app.alert();
        assertTrue(app.message(a).contains("not valid"));
        app.press(a, AlertDialog.BUTTON_POSITIVE);
        app.passcode(AccountFlow.mailedPasscode(email));
        // Waits until the front dialog is still showing but no longer contains the passcode field,
        // meaning the dialog after a correct code is up.
        app.until(() -> ShadowDialog.getLatestDialog().findViewById(R.id.editPasscode) == null && ShadowDialog.getLatestDialog().isShowing());
        app.wait(4500);

        LockActivity lock = app.lock();
        // The Lock screen must open with the new member's e-mail already in its username field
        // before logging in.
        app.until(() -> ((ValidatedInputView) lock.findViewById(R.id.com_auth0_lock_input_username_email)).getText().equals(email));
        app.logIn(email, "Newbie123");
        app.until(app::signedIn);
        assertEquals("Nora", AccountFlow.prefs().getString("first_name", null));
        // Rest.field reads the stored member record; N follows from the last toggle of the card
        // box.
        assertEquals("N", Rest.field(email, "SendCard"));
        // A new member goes through five pages after sign-in, against one for a guest in
        // SignInTest.
        assertEquals(5, app.benefitPagesDone());
    }

    @SuppressWarnings("unchecked")
    private static void select(AccountFlow app, Spinner s, String item) {
        s.setSelection(((ArrayAdapter<String>) s.getAdapter()).getPosition(item));
        app.host.step();
    }

    /**
     * Reads an EditText of the form as a plain string, used to check what the app wrote into the
     * date and address fields.
     */
    private static String text(BecomeMemberDialogFragment f, int id) {
        return ((EditText) AccountFlow.view(f, id)).getText().toString();
    }
}
