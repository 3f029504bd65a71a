/*
 * Links loyalty cards to new online accounts through the two screens that can do it, and recovers
 * a forgotten PIN. Each test reaches its screen through AccountFlow.register and then reads the
 * server log. mailedPasscode picks the passcode logged for an address, and log sizes or line
 * counts show whether a tap reached the server. A link counts as done when the app is signed in
 * with the card's number and all five benefit pages have been paged through.
 */
package com.bririnex.trucksmart.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.auth0.android.lock.LockActivity;
import com.auth0.android.lock.views.ValidatedInputView;
import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpDialogFragment;
import com.bririnex.trucksmart.dialogfragment.AlreadyMemberFirstTimeSignIn;
import com.bririnex.trucksmart.util.Settings;
import com.google.android.material.textfield.TextInputLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Server;

/** Link an existing loyalty card (PIN check, account set-up, passcode), and recover the PIN. */
@RunWith(RobolectricTestRunner.class)
public class LinkCardTest {

    /** AlreadyMemberFirstTimeSignIn: wrong PIN (EC502, CS), password rule, wrong passcode (EC701) re-prompts, then Lock and the ExistingC pages. */
    @Test
    public void alreadyMemberLinksCard() {
        AccountFlow app = new AccountFlow();
        AccountPinSignUpDialogFragment s = app.register(AccountPinSignUpDialogFragment.class);
        app.type(s, R.id.edit_emailid, "link@example.com");
        app.click(AccountFlow.view(s, R.id.submit_bt));
        // The lookup of this address routes to this screen, and the address carries over into its
        // e-mail field.
        AlreadyMemberFirstTimeSignIn f = app.await(AlreadyMemberFirstTimeSignIn.class);

        // A wrong PIN gives the "something went wrong" alert. Its negative button closes it and
        // leaves the form open for a second try.
        continueWith(app, f, "7001000000009012", "0000", "5555550177");
        AlertDialog a = app.alert();
        assertEquals(app.front.getString(R.string.something_went_wrong), org.robolectric.Shadows.shadowOf(a).getTitle().toString());
        app.press(a, AlertDialog.BUTTON_NEGATIVE);

        continueWith(app, f, "7001000000009012", "9012", "5555550177");
        app.until(() -> AccountFlow.view(f, R.id.edit_password).getVisibility() == View.VISIBLE);
        assertEquals("link@example.com", text(f, R.id.edit_emailid));
        app.type(f, R.id.edit_password, "linkpass1");
        app.type(f, R.id.confirm_password, "linkpass1");
        // The log size is taken before Continue. An all-lowercase password fails the password rule
        // on the device, so the layout shows an error and no request is logged.
        int calls = Server.logLines().size();
        app.click(AccountFlow.view(f, R.id.continue_bt));
        assertTrue(((TextInputLayout) AccountFlow.view(f, R.id.textinput_password)).isErrorEnabled());
        assertEquals(calls, Server.logLines().size());

        app.type(f, R.id.edit_password, "LinkPass1");
        app.type(f, R.id.confirm_password, "LinkPass1");
        app.click(AccountFlow.view(f, R.id.continue_bt));
        app.until(() -> AccountFlow.mailedPasscode("link@example.com") != null);
        // A malformed code brings an alert whose positive button reopens the passcode dialog,
        // where the mailed code is then entered.
        app.passcode("000000x");
        a = app.alert();
        assertTrue(app.message(a).contains("not valid"));
        app.press(a, AlertDialog.BUTTON_POSITIVE);
        app.passcode(AccountFlow.mailedPasscode("link@example.com"));

        LockActivity lock = app.lock();
        app.until(() -> ((ValidatedInputView) lock.findViewById(R.id.com_auth0_lock_input_username_email)).getText().equals("link@example.com"));
        // WhichFlow is "ExistingC" while Lock is open and is cleared once the benefit pages close.
        assertEquals("ExistingC", AccountFlow.prefs().getString("WhichFlow", null));
        app.logIn("link@example.com", "LinkPass1");
        app.until(app::signedIn);
        assertEquals("7001000000009012", new Settings(AppHost.app()).accountNumber());
        // benefitPagesDone pages right to the last page and lets 2500 ms pass so Done appears. It
        // then taps Done and returns the adapter's page count.
        assertEquals(5, app.benefitPagesDone());
        assertEquals(null, AccountFlow.prefs().getString("WhichFlow", null));
    }

    /** The verify step of AccountPinSignUpDialogFragment: set a password, confirm the passcode, signed in, ExistingC pages. */
    @Test
    public void verifyStepLinksCard() {
        AccountFlow app = new AccountFlow();
        AccountPinSignUpDialogFragment f = app.register(AccountPinSignUpDialogFragment.class);
        app.type(f, R.id.edit_emailid, "verify@example.com");
        app.verify(f, "7001000000003456", "3456", "5555550188");
        app.until(() -> AccountFlow.view(f, R.id.confirm_password).getVisibility() == View.VISIBLE);
        app.type(f, R.id.edit_password, "Verify123");
        // Mismatched confirmation stops on the device: no passcode is logged for the address until
        // both fields match.
        app.type(f, R.id.confirm_password, "Verify124");
        app.click(AccountFlow.view(f, R.id.login_bt));
        assertEquals(null, AccountFlow.mailedPasscode("verify@example.com"));
        app.type(f, R.id.confirm_password, "Verify123");
        app.click(AccountFlow.view(f, R.id.login_bt));
        app.until(() -> AccountFlow.mailedPasscode("verify@example.com") != null);
        app.passcode(AccountFlow.mailedPasscode("verify@example.com"));
        app.until(app::signedIn);
        assertEquals("7001000000003456", new Settings(AppHost.app()).accountNumber());
        assertEquals(5, app.benefitPagesDone());
    }

    /** Forgot PIN on both screens; missing fields, a wrong e-mail (EC503) and the PIN sent. */
    @Test
    public void recoverPin() {
        AccountFlow app = new AccountFlow();
        AccountPinSignUpDialogFragment s = app.register(AccountPinSignUpDialogFragment.class);
        // With empty fields, Forgot PIN only explains what it needs. With an e-mail that does not
        // own the card, the server answers with a mismatch, and with the card's own address the
        // PIN is sent.
        app.click(AccountFlow.view(s, R.id.forgot_pin_tv));
        AlertDialog a = app.alert();
        assertEquals(app.front.getString(R.string.reset_pin_message), app.message(a));
        a.dismiss();
        app.type(s, R.id.edit_emailid, "other@example.com");
        app.type(s, R.id.edit_accountid, "7001000000005678");
        app.click(AccountFlow.view(s, R.id.forgot_pin_tv));
        a = app.alert();
        assertTrue(app.message(a).contains("does not match"));
        a.dismiss();
        app.type(s, R.id.edit_emailid, "card@example.com");
        app.click(AccountFlow.view(s, R.id.forgot_pin_tv));
        a = app.alert();
        assertEquals(app.front.getString(R.string.pin_sent_message), app.message(a));
        a.dismiss();

        // register_bt moves on to AlreadyMemberFirstTimeSignIn. There the first Forgot PIN tap
        // reveals the e-mail field instead of sending anything.
        app.click(AccountFlow.view(s, R.id.register_bt));
        AlreadyMemberFirstTimeSignIn f = app.await(AlreadyMemberFirstTimeSignIn.class);
        app.click(AccountFlow.view(f, R.id.forgot_pin_tv));
        assertTrue(AccountFlow.view(f, R.id.edit_emailid).isShown());
        app.type(f, R.id.edit_emailid, "card@example.com");
        app.type(f, R.id.edit_accountid, "7001000000005678");
        // Counting the matching log line before the tap proves exactly one new send. Afterwards
        // the PIN field is visible again.
        int sent = count("pin card@example.com 5678");
        app.click(AccountFlow.view(f, R.id.forgot_pin_tv));
        a = app.alert();
        assertEquals(app.front.getString(R.string.pin_sent_message), app.message(a));
        assertEquals(sent + 1, count("pin card@example.com 5678"));
        assertEquals(View.VISIBLE, AccountFlow.view(f, R.id.edit_pin).getVisibility());
    }

    /**
     * Counts every log line containing the text, so sends made earlier against the same server are
     * included.
     */
    private static int count(String line) {
        int n = 0;
        for (String l : Server.logLines()) if (l.contains(line)) n++;
        return n;
    }

    private static String text(AlreadyMemberFirstTimeSignIn f, int id) {
        return ((android.widget.EditText) AccountFlow.view(f, id)).getText().toString();
    }

    /**
     * Fills the same three fields as AccountFlow.verify, but this screen's button is continue_bt.
     */
    private static void continueWith(AccountFlow app, AlreadyMemberFirstTimeSignIn f, String account, String pin, String phone) {
        app.type(f, R.id.edit_accountid, account);
        app.type(f, R.id.edit_pin, pin);
        app.type(f, R.id.edit_phone, phone);
        app.click(AccountFlow.view(f, R.id.continue_bt));
    }
}
