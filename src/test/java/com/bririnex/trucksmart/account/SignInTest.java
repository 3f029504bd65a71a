/*
 * Exercises three ways into a signed-in state: the Lock screen from the landing page, a guest
 * session later stopped at the settings tab, and e-mail plus password in the PIN sign-up dialog
 * after a card check. Results are read from SharedPreferences and Settings. The token test also
 * drives Auth0Credentials.getToken through its callbacks to see a stored token refreshed, then
 * reused, then refused after logout. The shorter token lifetime is set as a system property only
 * around the sign-in and cleared in a finally block, so it is removed even when sign-in fails.
 */
package com.bririnex.trucksmart.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.dialogfragment.AccountPinSignUpDialogFragment;
import com.bririnex.trucksmart.dialogfragment.landingPageDialogFragment;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.Settings;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import backend.Auth0;

/**
 * Each test builds its own AccountFlow.
 */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** Landing page → Sign in → Lock → profile loaded into Settings; getToken serves it, refreshes it, logout clears it. */
    @Test
    public void signInThroughLockLoadsProfileAndServesToken() throws Exception {
        AccountFlow app = new AccountFlow();
        app.click(AccountFlow.view(app.child(landingPageDialogFragment.class), R.id.landing_page_dialog_fragment_sign_in));
        // Set before logIn so the token from this sign-in is short. The 1500 ms sleep below
        // outlasts the 1 second value, so the first getToken must report a refresh.
        System.setProperty("backend.tokenSeconds", "1");
        try {
            app.logIn("driver@example.com", "Trucker#2024");
            app.until(app::signedIn);
        } finally {
            System.clearProperty("backend.tokenSeconds");
        }
        assertEquals("7001000000001234", new Settings(AppHost.app()).accountNumber());
        assertEquals("Dale", AccountFlow.prefs().getString("first_name", null));
        assertEquals("1234567", AccountFlow.prefs().getString("truck_dot", null));
        // Waits until no dialog is left before the token calls start.
        app.until(() -> app.dialog() == null);

        Thread.sleep(1500);
        String[] got = token(app);
        assertEquals("refreshed", got[0]);
        // The refreshed token must still map to the same card account on the backend.
        assertEquals("7001000000001234", Auth0.accountFor(got[1]));
        // The refresh happened after the property was cleared, so the new token keeps the normal
        // lifetime and this call must find it valid.
        got = token(app);
        assertEquals("valid", got[0]);

        new Auth0Credentials(AppHost.app()).logout();
        // Once logout has cleared the stored credentials, getToken must reach the failure
        // callback.
        assertEquals("failed", token(app)[0]);
    }

    /**
     * A two-slot array lets the anonymous callback hand back its result. Slot 0 names the callback
     * that fired, and slot 1 holds the token, staying null on failure. The wait ends as soon as
     * any callback has run.
     */
    private static String[] token(AccountFlow app) {
        String[] got = new String[2];
        new Auth0Credentials(AppHost.app()).getToken(new Auth0Credentials.RefreshCallback() {
            public void tokenRefreshFailed(CredentialsManagerException e) { got[0] = "failed"; }
            public void tokenRefreshed(String t) { got[0] = "refreshed"; got[1] = t; }
            public void validToken(String t) { got[0] = "valid"; got[1] = t; }
        });
        app.until(() -> got[0] != null);
        return got;
    }

    /** Guest use and the gating dialog: proceed as guest, then Settings asks to sign in, and Sign in opens the Lock. */
    @Test
    public void guestThenGatingDialogSignsIn() {
        AccountFlow app = new AccountFlow();
        app.click(AccountFlow.view(app.child(landingPageDialogFragment.class), R.id.landing_page_dialog_fragment_guest));
        // A guest goes through one page after entry, against five for a new member, and no
        // WhichFlow preference is written.
        assertEquals(1, app.benefitPagesDone());
        assertNull(AccountFlow.prefs().getString("WhichFlow", null));

        BottomNavigationView nav = app.front.findViewById(R.id.bottomNavigationView);
        // Switching to the settings tab as a guest must raise the gate alert with
        // services_needultra_message.
        nav.setSelectedItemId(R.id.action_settings);
        AlertDialog gate = app.alert();
        assertEquals(app.front.getString(R.string.services_needultra_message), app.message(gate));
        // Here the negative button is the one that must lead to the Lock sign-in.
        app.press(gate, AlertDialog.BUTTON_NEGATIVE);
        app.logIn("driver@example.com", "Trucker#2024");
        app.until(app::signedIn);
        app.until(() -> app.dialog() == null);
    }

    /** E-mail + password sign-in (POST_SIGN_IN) after the verify step finds the card already online (EC506); a wrong password (EC607, SI1) asks again. */
    @Test
    public void emailPasswordSignInAfterEC506() {
        AccountFlow app = new AccountFlow();
        AccountPinSignUpDialogFragment f = app.register(AccountPinSignUpDialogFragment.class);
        // Card number, PIN and phone of an account that is already online make the verify step
        // answer with an alert instead of continuing the sign-up.
        app.verify(f, "7001000000001234", "1234", "5555550100");
        AlertDialog a = app.alert();
        assertTrue(app.message(a).contains("already has an online account"));
        app.press(a, AlertDialog.BUTTON_POSITIVE);
        app.type(f, R.id.edit_emailid, "driver@example.com");
        app.type(f, R.id.edit_password, "wrong");
        app.click(AccountFlow.view(f, R.id.login_bt));
        a = app.alert();
        assertTrue(app.message(a).contains("incorrect"));
        app.press(a, AlertDialog.BUTTON_POSITIVE);
        // A failed sign-in leaves Username as an empty string, not null, and the user stays signed
        // out.
        assertEquals("", AccountFlow.prefs().getString("Username", null));
        assertTrue(!app.signedIn());
        app.type(f, R.id.edit_password, "Trucker#2024");
        app.click(AccountFlow.view(f, R.id.login_bt));
        app.until(app::signedIn);
        app.until(() -> app.dialog() == null);
        // The e-mail is stored as Username only after the successful password sign-in.
        assertEquals("driver@example.com", AccountFlow.prefs().getString("Username", null));
    }
}
