/*
 * Covers the forgotten-password path from the sign-in dialog. The e-mail typed there is carried
 * into the reset dialog, a passcode is mailed, and a new password is set and then used to sign in.
 * A second test uses an e-mail with no online account and expects a customer-service offer and a
 * way back to the landing page. Each test builds its own AccountFlow and awaits each dialog before
 * acting on it. The real passcode is read back by e-mail address, after a wrong one has been
 * tried.
 */
package com.bririnex.trucksmart.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpDialogFragment;
import com.bririnex.trucksmart.dialogfragment.ForgotPasswordEmailDialogFragment;
import com.bririnex.trucksmart.dialogfragment.SetUpNewPasswordDialogFragment;
import com.bririnex.trucksmart.dialogfragment.landingPageDialogFragment;
import com.bririnex.trucksmart.util.Settings;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Reset a password (passcode, new password by the code's rule, POST_RESET_PASSWORD), then sign in with it. */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    /**
     * Three guards are crossed on the way: a malformed passcode, a password the rule refuses, and
     * a confirmation that differs. Each one blocks the flow until it is corrected.
     */
    @Test
    public void resetPasswordThenSignIn() {
        AccountFlow app = new AccountFlow();
        AccountPinSignUpDialogFragment s = app.register(AccountPinSignUpDialogFragment.class);
        app.type(s, R.id.edit_emailid, "reset@example.com");
        app.click(AccountFlow.view(s, R.id.forgot_pass_tv));
        ForgotPasswordEmailDialogFragment f = app.await(ForgotPasswordEmailDialogFragment.class);
        // The forgot-password dialog must start with the e-mail from the sign-in dialog, so it
        // need not be typed again.
        assertEquals("reset@example.com", ((EditText) AccountFlow.view(f, R.id.edit_emailid)).getText().toString());
        app.click(AccountFlow.view(f, R.id.forgot_pass_email_bt));
        app.until(() -> AccountFlow.mailedPasscode("reset@example.com") != null);
        // A code with a letter is refused with an alert carrying EC1801. After OK, the passcode
        // entry takes the mailed code.
        app.passcode("123x");
        AlertDialog a = app.alert();
        assertTrue(app.message(a).contains("(EC1801)"));
        app.press(a, AlertDialog.BUTTON_POSITIVE);
        app.passcode(AccountFlow.mailedPasscode("reset@example.com"));

        SetUpNewPasswordDialogFragment p = app.await(SetUpNewPasswordDialogFragment.class);
        // All lower case with no digit or symbol, so the password layout must show an error and
        // the dialog stays open.
        app.type(p, R.id.set_up_new_password_dialog_fragment_password, "newpassword");
        app.click(AccountFlow.view(p, R.id.set_up_new_password_dialog_fragment_submit));
        assertTrue(((TextInputLayout) AccountFlow.view(p, R.id.set_up_new_password_dialog_fragment_password_layout)).isErrorEnabled());
        app.type(p, R.id.set_up_new_password_dialog_fragment_password, "NewReset#1");
        // The password is acceptable now but the confirmation differs in its last character, so
        // the error moves to the confirm layout.
        app.type(p, R.id.set_up_new_password_dialog_fragment_confirm, "NewReset#2");
        app.click(AccountFlow.view(p, R.id.set_up_new_password_dialog_fragment_submit));
        assertTrue(((TextInputLayout) AccountFlow.view(p, R.id.set_up_new_password_dialog_fragment_confirm_layout)).isErrorEnabled());
        app.type(p, R.id.set_up_new_password_dialog_fragment_confirm, "NewReset#1");
        app.click(AccountFlow.view(p, R.id.set_up_new_password_dialog_fragment_submit));

        AccountPinSignUpDialogFragment signIn = app.await(AccountPinSignUpDialogFragment.class);
        // After saving, the sign-in dialog returns with the saved toast, the same e-mail filled in
        // and the password sign-in button visible.
        assertEquals(app.front.getString(R.string.set_up_new_password_dialog_fragment_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("reset@example.com", ((EditText) AccountFlow.view(signIn, R.id.edit_emailid)).getText().toString());
        assertEquals(View.VISIBLE, AccountFlow.view(signIn, R.id.login_bt).getVisibility());
        app.type(signIn, R.id.edit_password, "NewReset#1");
        app.click(AccountFlow.view(signIn, R.id.login_bt));
        app.until(app::signedIn);
        // After sign-in with the new password, Settings must hold the account number belonging to
        // this e-mail's account.
        assertEquals("7001000000007890", new Settings(AppHost.app()).accountNumber());
    }

    /** An e-mail without an online account: EC1805 (CS) offers customer service; OK goes back to the landing page. */
    @Test
    public void unknownEmailBackToLanding() {
        AccountFlow app = new AccountFlow();
        AccountPinSignUpDialogFragment s = app.register(AccountPinSignUpDialogFragment.class);
        app.type(s, R.id.edit_emailid, "nobody@example.com");
        app.click(AccountFlow.view(s, R.id.forgot_pass_tv));
        ForgotPasswordEmailDialogFragment f = app.await(ForgotPasswordEmailDialogFragment.class);
        app.click(AccountFlow.view(f, R.id.forgot_pass_email_bt));
        AlertDialog a = app.alert();
        // The positive button carries the customer-service text. The test leaves by the negative
        // button, and the landing page must come back.
        assertEquals(app.front.getString(R.string.contact_customer_service), a.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        app.press(a, AlertDialog.BUTTON_NEGATIVE);
        app.await(landingPageDialogFragment.class);
    }
}
