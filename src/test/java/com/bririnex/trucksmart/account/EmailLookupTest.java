/*
 * Drives the e-mail field of AccountPinSignUpDialogFragment through AccountFlow and checks where
 * the server's answer to the lookup sends the user. Input checks happen on the device before any
 * request: the submit button follows whether the field is empty, and a malformed address only
 * raises a toast. The first test proves this by the server log not growing. In the routing test,
 * each lookup starts again from the landing page through register, after Back has closed the
 * account dialog.
 */
package com.bririnex.trucksmart.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.auth0.android.lock.LockActivity;
import com.auth0.android.lock.views.ValidatedInputView;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpDialogFragment;
import com.bririnex.trucksmart.dialogfragment.AlreadyMemberFirstTimeSignIn;
import com.bririnex.trucksmart.dialogfragment.BecomeMemberDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.Server;

/** The e-mail lookup of the sign-in screen (reached through the Lock screen's register link) and its routing. */
@RunWith(RobolectricTestRunner.class)
public class EmailLookupTest {

    @Test
    public void emptyOrMalformedEmailSendsNothing() {
        AccountFlow app = new AccountFlow();
        AccountPinSignUpDialogFragment f = app.register(AccountPinSignUpDialogFragment.class);
        assertFalse(AccountFlow.view(f, R.id.submit_bt).isEnabled());
        // The log size is taken once the screen is open, so any request made by the taps below
        // would add a line.
        int calls = Server.logLines().size();
        // A non-empty but malformed address enables the button, yet the click is refused with a
        // toast instead of a lookup.
        app.type(f, R.id.edit_emailid, "driver@example");
        assertTrue(AccountFlow.view(f, R.id.submit_bt).isEnabled());
        app.click(AccountFlow.view(f, R.id.submit_bt));
        assertEquals("Check email provided.", ShadowToast.getTextOfLatestToast());
        app.type(f, R.id.edit_emailid, "");
        assertFalse(AccountFlow.view(f, R.id.submit_bt).isEnabled());
        assertEquals(calls, Server.logLines().size());
    }

    /** EC908 (unknown) → sign-up with the e-mail; success (card without online account) → link the card; EC906 → Lock prefilled. Back returns to the landing page. */
    @Test
    public void serverCodesRouteTheEmail() {
        AccountFlow app = new AccountFlow();
        AccountPinSignUpDialogFragment f = app.register(AccountPinSignUpDialogFragment.class);
        // The unknown address must arrive on the sign-up screen already filled in.
        submit(app, f, "nobody@example.com");
        BecomeMemberDialogFragment b = app.await(BecomeMemberDialogFragment.class);
        assertEquals("nobody@example.com", ((EditText) AccountFlow.view(b, R.id.email_address)).getText().toString());
        // Back closes the account dialog, and step lets the close finish before register opens it
        // again.
        app.dialog().onBackPressed();
        app.host.step();

        submit(app, app.register(AccountPinSignUpDialogFragment.class), "lookup@example.com");
        app.await(AlreadyMemberFirstTimeSignIn.class);
        // The looked-up address is kept in default preferences under "Username" for the
        // card-linking screen.
        assertEquals("lookup@example.com", AccountFlow.prefs().getString("Username", null));
        app.dialog().onBackPressed();
        app.host.step();

        submit(app, app.register(AccountPinSignUpDialogFragment.class), "driver@example.com");
        LockActivity lock = app.lock();
        // Lock fills its e-mail field only after it opens, so the test waits for the prefilled
        // text instead of reading it at once.
        app.until(() -> ((ValidatedInputView) lock.findViewById(R.id.com_auth0_lock_input_username_email)).getText().equals("driver@example.com"));
        assertNotNull(AccountFlow.findText(lock.findViewById(android.R.id.content), lock.getString(R.string.auth_register)));
        // The fix-up runs when the Lock screen is created and again when it resumes; the link is added once.
        long settled = System.currentTimeMillis() + 1000;
        app.until(() -> System.currentTimeMillis() > settled);
        assertEquals(1, count(lock.findViewById(android.R.id.content), lock.getString(R.string.auth_register)));
    }

    /**
     * Counts every TextView in the tree whose text equals the string, hidden ones included, where
     * findText stops at the first match.
     */
    private static int count(View v, String text) {
        int n = v instanceof TextView && ((TextView) v).getText().toString().equals(text) ? 1 : 0;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) n += count(((ViewGroup) v).getChildAt(i), text);
        return n;
    }

    /**
     * The click is what sends the lookup, and click steps the looper once afterwards.
     */
    private static void submit(AccountFlow app, AccountPinSignUpDialogFragment f, String email) {
        app.type(f, R.id.edit_emailid, email);
        app.click(AccountFlow.view(f, R.id.submit_bt));
    }
}
