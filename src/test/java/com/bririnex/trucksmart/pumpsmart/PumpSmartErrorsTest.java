/*
 * Robolectric tests of PumpSmart error paths, each run against a session from
 * PumpSmartSession.open(), which signs the seed driver in and empties the fleet wallet and any
 * active code on the backend before the test starts. One test feeds card numbers through the card
 * page's JavaScript bridge and checks each alert in turn, then checks the expiry rules on the
 * nickname screen. Another drops the stored credentials before the add-card tap. The third creates
 * an active code through the API before the app asks for one. The @After step destroys the
 * session's activities so that the next test starts without them.
 */
package com.bririnex.trucksmart.pumpsmart;

import static com.bririnex.trucksmart.pumpsmart.PumpSmartSession.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.AddFleetCardFragment;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartLocations;
import com.bririnex.trucksmart.fragments.pumpSmart.PumpSmartUserEntry;
import com.bririnex.trucksmart.fragments.pumpSmart.SelectPumpSmartPaymentMethod;
import com.bririnex.trucksmart.util.Auth0Credentials;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PumpSmartErrorsTest {

    @After
    public void close() {
        PumpSmartSession.close();
    }

    /**
     * Waits until the add-card button is actually on screen and returns it without tapping it.
     * This lets a caller change state first, as the token-refresh test does by logging out before
     * the tap.
     */
    static View addButton(PumpSmartSession s) {
        s.pumpSmartButton();
        PumpSmartLocations loc = s.shown(PumpSmartLocations.class);
        View add = loc.getView().findViewById(R.id.btn_add_new_fleet_card);
        s.until(add::isShown);
        return add;
    }

    /** The page's errors (a bad number, a card whose number is the account number) keep the page; the card entered
     *  next opens the nickname screen once; its expiry is required and must be in the future. */
    @Test
    public void cardPageErrorsAndExpiryRules() throws Exception {
        PumpSmartSession s = PumpSmartSession.open();
        addButton(s).performClick();
        WebViewFragment wv = s.shown(WebViewFragment.class);
        // enterCard taps Next and answers the page's script with "null". It then calls the
        // bridge's cardError or receivedCardToken, depending on whether the tokenize reply has an
        // "error" key.
        s.enterCard(wv, "7001055555551234");
        AlertDialog own = s.nextAlert(null);
        assertEquals(s.front.getString(R.string.error_acctNoCard_Abs), message(own));
        press(own, DialogInterface.BUTTON_POSITIVE);
        s.enterCard(wv, "12");
        // Passing the previous alert makes nextAlert wait for a new dialog instead of returning
        // the one just dismissed. It is also why the first call passes null.
        AlertDialog bad = s.nextAlert(own);
        assertEquals("Invalid card number", message(bad));
        press(bad, DialogInterface.BUTTON_POSITIVE);

        s.enterCard(wv, CREDIT);
        AddFleetCardFragment nick = s.shown(AddFleetCardFragment.class);
        // The extra turns give any late or repeated navigation time to run. The count that follows
        // must still be exactly one nickname screen.
        for (int i = 0; i < 20; i++) s.host.step();
        assertEquals(1, s.front.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof AddFleetCardFragment).count());
        View next = nick.getView().findViewById(R.id.btn_next);
        // The credit card number is the one that carries an expiry, so the expiry block must be
        // visible before Next is tried with it empty.
        assertEquals(View.VISIBLE, nick.getView().findViewById(R.id.cl_fleetcard_exp).getVisibility());
        next.performClick();
        AlertDialog missing = s.nextAlert(bad);
        assertEquals("Expiration date is required for this card.", message(missing));
        press(missing, DialogInterface.BUTTON_POSITIVE);
        // The month is typed one character at a time with append, while the year is set whole with
        // type().
        android.widget.EditText month = nick.getView().findViewById(R.id.tv_exp_value);
        month.append("1");
        month.append("2");
        type(nick.getView().findViewById(R.id.tv_expYear_value), "20");
        // Next becomes enabled only once the fields are filled, so the test waits here rather than
        // clicking at once.
        s.until(next::isEnabled);
        next.performClick();
        AlertDialog past = s.nextAlert(missing);
        assertEquals("The expiration date must be in the future.", message(past));
        press(past, DialogInterface.BUTTON_POSITIVE);
        // The wallet was emptied when the session opened, so zero cards here shows that none of
        // the rejected entries reached the backend.
        assertEquals(0, cards().size());
    }

    /** Without credentials the token refresh fails: a toast, and the card page does not open. */
    @Test
    public void failedTokenRefreshStopsAddingACard() throws Exception {
        PumpSmartSession s = PumpSmartSession.open();
        View add = addButton(s);
        // Logging out removes the stored credentials after the screen has loaded. The token
        // refresh behind the add-card tap then has nothing to refresh with.
        new Auth0Credentials(AppHost.app()).logout();
        add.performClick();
        s.until(() -> ShadowToast.getLatestToast() != null);
        // The extra turns let any delayed navigation run before the test asserts that no card page
        // was added.
        for (int i = 0; i < 20; i++) s.host.step();
        assertNull(s.front.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof WebViewFragment).findFirst().orElse(null));
    }

    /** A code asked for while another site holds an active code: the server's fleet error with restart, whose OK
     *  takes the driver back to the services menu. */
    @Test
    public void activeCodeElsewhereRestartsTheFlow() throws Exception {
        PumpSmartSession s = PumpSmartSession.open();
        int card = PumpCodeTest.registeredCard();
        s.pumpSmartButton();
        PumpSmartLocations loc = s.shown(PumpSmartLocations.class);
        View next = loc.getView().findViewById(R.id.btn_next);
        s.until(next::isShown);
        next.performClick();
        // cardScreen waits for the card list to fill, because Next does nothing until the cards
        // have arrived.
        SelectPumpSmartPaymentMethod pay = s.cardScreen();
        // This creates the active code straight through the API for the registered card at access
        // site 415. open() deleted any earlier code, so this one is the only active code when the
        // app asks.
        api("POST", "fuel-services/1/pump-smart/code/codes", "{\"cardId\":" + card + ",\"accessSiteId\":\"415\"}");
        pay.getView().findViewById(R.id.btn_next).performClick();
        PumpSmartUserEntry prompts = s.shown(PumpSmartUserEntry.class);
        s.until(() -> prompts.getView().findViewById(R.id.lv_prompts_list).isShown());
        // This answers the first prompt row so that Next can send the code request that the server
        // rejects.
        type(answer(prompts, 0), "412000");
        prompts.getView().findViewById(R.id.bt_next).performClick();
        AlertDialog restart = s.nextAlert(null);
        assertEquals("You have an active PumpSmart code associated with a different fueling location", message(restart));
        press(restart, DialogInterface.BUTTON_POSITIVE);
        // Passing means none of the three PumpSmart screens is still in the fragment manager after
        // OK.
        s.until(() -> s.front.getSupportFragmentManager().getFragments().stream()
                .noneMatch(f -> f instanceof PumpSmartUserEntry || f instanceof SelectPumpSmartPaymentMethod || f instanceof PumpSmartLocations));
    }
}
