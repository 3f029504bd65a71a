/*
 * Enters card details on the verify step and checks the dialog the app builds from the error's row
 * in ts2_error_codes. The first test runs two failing cases on the same screen and closes each
 * alert with its negative button. The second verifies a good card, sets a password for an e-mail
 * that already has its own account, and follows the Sign In dialog through to a finished sign-in.
 */
package com.bririnex.trucksmart.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.bririnex.trucksmart.AppHost;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpDialogFragment;
import com.bririnex.trucksmart.dialogfragment.landingPageDialogFragment;
import com.bririnex.trucksmart.util.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dialogs chosen by ts2_error_codes on the verify step: EC502 (CS: OK only), EC505 (IP: customer service, OK → landing page), EC706 (SI1: Sign In). */
@RunWith(RobolectricTestRunner.class)
public class ErrorRoutingTest {

    @Test
    public void csAndIpDialogs() {
        AccountFlow app = new AccountFlow();
        AccountPinSignUpDialogFragment f = app.register(AccountPinSignUpDialogFragment.class);
        // The PIN does not match the card, so the alert carries the mismatch message with its
        // positive button hidden.
        app.verify(f, "7001000000004680", "0000", "5555550155");
        AlertDialog a = app.alert();
        assertTrue(app.message(a).contains("does not match"));
        assertEquals(android.view.View.GONE, a.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        app.press(a, AlertDialog.BUTTON_NEGATIVE);

        // With the right PIN the card itself is inactive. The positive button then reads as the
        // customer-service string, and the negative one returns to the landing page.
        app.verify(f, "7001000000004680", "4680", "5555550155");
        a = app.alert();
        assertTrue(app.message(a).contains("not active"));
        assertEquals(app.front.getString(R.string.contact_customer_service), a.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        app.press(a, AlertDialog.BUTTON_NEGATIVE);
        app.await(landingPageDialogFragment.class);
    }

    /** EC706 after a verified card: the e-mail has its own online account, and Sign In turns the form into that sign-in. */
    @Test
    public void si1DialogTurnsTheFormIntoSignIn() {
        AccountFlow app = new AccountFlow();
        AccountPinSignUpDialogFragment f = app.register(AccountPinSignUpDialogFragment.class);
        app.type(f, R.id.edit_emailid, "driver@example.com");
        app.verify(f, "7001000000005678", "5678", "5555550123");
        // The password and confirm fields appear only after the card is verified.
        app.until(() -> AccountFlow.view(f, R.id.confirm_password).getVisibility() == View.VISIBLE);
        app.type(f, R.id.edit_password, "Linked123");
        app.type(f, R.id.confirm_password, "Linked123");
        app.click(AccountFlow.view(f, R.id.login_bt));
        // Pressing Sign In hides the confirm field, so the next password is the existing
        // account's. The sign-in then ends with that account's own card number, not the one just
        // verified.
        app.press(app.alert(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(View.GONE, AccountFlow.view(f, R.id.confirm_password).getVisibility());
        app.type(f, R.id.edit_password, "Trucker#2024");
        app.click(AccountFlow.view(f, R.id.login_bt));
        app.until(app::signedIn);
        assertEquals("7001000000001234", new Settings(AppHost.app()).accountNumber());
    }
}
