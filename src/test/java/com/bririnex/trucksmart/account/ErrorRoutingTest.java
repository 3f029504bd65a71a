package com.bririnex.trucksmart.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpDialogFragment;
import com.bririnex.trucksmart.dialogfragment.landingPageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 12: dialogs chosen by ts2_error_codes on the verify step: EC502 (CS: OK only), EC505 (IP: customer service, OK → landing page). */
@RunWith(RobolectricTestRunner.class)
public class ErrorRoutingTest {

    @Test
    public void csAndIpDialogs() {
        AccountFlow app = new AccountFlow();
        AccountPinSignUpDialogFragment f = app.register(AccountPinSignUpDialogFragment.class);
        app.verify(f, "7001000000004680", "0000", "5555550155");
        AlertDialog a = app.alert();
        assertTrue(app.message(a).contains("does not match"));
        assertEquals(android.view.View.GONE, a.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        app.press(a, AlertDialog.BUTTON_NEGATIVE);

        app.verify(f, "7001000000004680", "4680", "5555550155");
        a = app.alert();
        assertTrue(app.message(a).contains("not active"));
        assertEquals(app.front.getString(R.string.contact_customer_service), a.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        app.press(a, AlertDialog.BUTTON_NEGATIVE);
        app.await(landingPageDialogFragment.class);
    }
}
