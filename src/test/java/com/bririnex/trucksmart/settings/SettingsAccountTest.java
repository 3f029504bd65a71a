/*
 * Exercises the account parts of the settings tab through SettingsSession: changing the e-mail
 * with a passcode, opening the configured web pages, logging out, and leaving a tab while the
 * access token renews. Each test opens its own numbered seed account. Dialogs are followed with
 * nextAlert, which is given the previous dialog so that one, possibly still listed, is not
 * returned again.
 */
package com.bririnex.trucksmart.settings;

import static com.bririnex.trucksmart.settings.SettingsSession.text;
import static com.bririnex.trucksmart.settings.SettingsSession.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.auth0.android.authentication.storage.CredentialsManagerException;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.Settings;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    private SettingsSession s;

    /**
     * Runs even after a failed test, so activities and their bus subscriptions never carry into
     * the next test. s is still null if open threw before it was assigned.
     */
    @After
    public void close() {
        if (s != null) s.close();
    }

    @Test
    public void changesEmailWithPasscodeAndReprompts() {
        s = SettingsSession.open(5);
        s.v(R.id.edit_email).performClick();
        AlertDialog ask = s.nextAlert(null);
        type(ask.findViewById(R.id.editTextDialogUserInput), "not-an-email");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the main looper run, so the validation toast is raised before it is checked.
        s.host.step();
        assertEquals("Email not valid.", ShadowToast.getTextOfLatestToast());

        s.v(R.id.edit_email).performClick();
        AlertDialog ask2 = s.nextAlert(ask);
        type(ask2.findViewById(R.id.editTextDialogUserInput), "settings5.new@example.com");
        ask2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog code = s.nextAlert(ask2);
        // "x" is not a valid passcode, so an error dialog follows; its OK button brings the
        // passcode prompt back as code2.
        type(code.findViewById(R.id.editPasscode), "x");
        code.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog wrong = s.nextAlert(code);
        assertEquals("The passcode is not valid.", SettingsSession.message(wrong));
        wrong.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog code2 = s.nextAlert(wrong);
        // Reads the passcode the server logged for the new address, the one a user would receive.
        type(code2.findViewById(R.id.editPasscode), SettingsSession.passcode("settings5.new@example.com"));
        code2.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AlertDialog done = s.nextAlert(code2);
        assertEquals("Your email is updated.", SettingsSession.message(done));
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.host.step();
        assertEquals("settings5.new@example.com", text(s.v(R.id.email_address)));
        // The new address must reach both the screen and the app's stored Settings.
        assertEquals("settings5.new@example.com", new Settings(AppHost.app()).email());
    }

    @Test
    public void opensPagesFromConfigAndLogsOut() {
        s = SettingsSession.open(1);
        // rows and urls are parallel arrays: clicking rows[i] must load urls[i].
        int[] rows = {R.id.privacy_policy_rl, R.id.terms_of_use_rl, R.id.ultra_official_rules_rl, R.id.faq_rl};
        String[] urls = {"https://www.company.example/privacy-policy/", "https://www.travelstops.example/terms",
                "https://www.company.example/rewards/official-club-rules", "https://www.company.example/faq"};
        for (int i = 0; i < rows.length; i++) {
            s.v(rows[i]).performClick();
            WebViewFragment[] page = new WebViewFragment[1];
            // The web page fragment appears through a fragment transaction, so the loop polls
            // until one with a view exists.
            s.until(() -> {
                for (Fragment f : s.front.getSupportFragmentManager().getFragments())
                    if (f instanceof WebViewFragment && f.getView() != null) page[0] = (WebViewFragment) f;
                return page[0] != null;
            });
            assertEquals(urls[i], shadowOf((WebView) page[0].getView().findViewById(R.id.webView1)).getLastLoadedUrl());
            // Waits until the page is detached before the next row. Otherwise the next search
            // could find this old fragment instead of the new one.
            s.front.getSupportFragmentManager().popBackStack();
            s.until(() -> !page[0].isAdded());
        }

        s.v(R.id.logout_bt).performClick();
        s.nextAlert(null).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        s.host.step();
        assertFalse(new Settings(AppHost.app()).accountValid());
        // Logout must also clear the stored Auth0 credentials. The test waits for getToken to call
        // tokenRefreshFailed; the other two callbacks would mean a token survived.
        boolean[] failed = new boolean[1];
        new Auth0Credentials(AppHost.app()).getToken(new Auth0Credentials.RefreshCallback() {
            public void tokenRefreshFailed(CredentialsManagerException e) { failed[0] = true; }
            public void tokenRefreshed(String token) { }
            public void validToken(String token) { }
        });
        s.until(() -> failed[0]);
        s.front.findViewById(R.id.action_settings).performClick();
        // Once signed out, the settings tab is gated by a dialog with the membership message, and
        // that dialog must still be showing.
        AlertDialog gate = s.nextAlert(null);
        assertEquals(s.front.getString(R.string.services_needultra_message), SettingsSession.message(gate));
        assertTrue(gate.isShowing());
    }

    @Test
    public void leavingTheTabWhileTheTokenRenewsIsNoCrash() throws Exception {
        s = SettingsSession.open(1);
        s.front.findViewById(R.id.action_services).performClick();
        s.host.step();
        // The access token has expired, so the tab's fleet card lookup first renews it; the user leaves before the answer.
        SharedPreferencesStorage storage = new SharedPreferencesStorage(AppHost.app());
        // Kept so that a changed stored token later shows the renewal has answered.
        String old = storage.retrieveString("com.auth0.access_token");
        // An expiry one second in the past makes the next token request renew first.
        storage.store("com.auth0.expires_at", System.currentTimeMillis() - 1000);
        s.front.findViewById(R.id.action_settings).performClick();
        s.host.step();
        s.front.findViewById(R.id.action_services).performClick();
        // Runs until the stored access token differs from the old one, that is, until the renewal
        // has answered.
        s.until(() -> !old.equals(storage.retrieveString("com.auth0.access_token")));
        // Gives work on other threads time to post its results, then runs them on the main looper.
        // The test passes if none of this throws.
        Thread.sleep(200);
        s.host.step();
    }
}
