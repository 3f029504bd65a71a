/*
 * Drives the redeem-points-at-the-register flow end to end on a signed-in app under Robolectric,
 * using UltraOne's shared steps. Each test opens the redemption screen from the services menu,
 * waits through ready for the balance and the nearby site, then types an amount and goes through
 * the confirmation screen and the cashier prompt. Point balances are read straight from the
 * backend with Rest.memberSecure. This lets the tests compare what the screens show with what the
 * server holds before and after a redemption.
 */
package com.bririnex.trucksmart.ultraone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.dialogfragment.MainDialogFragment;
import com.bririnex.trucksmart.fragments.main.ServicesMenuFragment;
import com.bririnex.trucksmart.fragments.posRedemption.POSRedemptionCashierFragment;
import com.bririnex.trucksmart.fragments.posRedemption.POSRedemptionConfirmationFragment;
import com.bririnex.trucksmart.fragments.posRedemption.POSRedemptionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Locale;

import backend.Rest;

@RunWith(RobolectricTestRunner.class)
public class PointsAtRegisterTest {

    /**
     * Reads TOTAL_POINTS for the test account from the backend on each call, so a value taken
     * before a redemption can be compared with one taken after.
     */
    private static int points() {
        return Integer.parseInt(Rest.memberSecure(UltraOne.ACCOUNT).get("TOTAL_POINTS"));
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Taps the UltraONE button on the services menu and waits until the redemption screen is on
     * top with its view made.
     */
    private static View open(UltraOne u) {
        u.click(u.find(ServicesMenuFragment.class).getView().findViewById(R.id.bt_ultraone));
        return u.screen(POSRedemptionFragment.class).getView();
    }

    /** The redemption screen once it shows the balance and the site of the device's position. */
    private static View ready(UltraOne u) {
        View pos = open(u);
        // Points show as dollars at one cent each: 1234 points give 1234 / 100.0 = 12.34,
        // formatted as $12.34; Locale.US keeps the decimal point whatever the device locale.
        String balance = String.format(Locale.US, "$%.2f", points() / 100.0);
        // The lambda gives true or null, not false, because UltraOne.await stops at the first
        // non-null value and false would end the wait at once.
        u.await(() -> text(pos, R.id.total_points).equals(balance) && text(pos, R.id.location).equals("Effingham IL") ? true : null);
        return pos;
    }

    @Test
    public void redeemAtNearestSiteShowsBarcodeAndDeductsPoints() {
        UltraOne u = UltraOne.signedIn();
        int before = points();
        View pos = ready(u);
        // Digits typed into the amount field are read as cents: 410 shows as $4.10, and the same
        // 410 is what the balance loses below.
        UltraOne.type(pos, R.id.dollar_value, "410");
        assertEquals("$4.10", text(pos, R.id.dollar_value));
        u.click(pos.findViewById(R.id.bt_submit));

        View conf = u.screen(POSRedemptionConfirmationFragment.class).getView();
        assertEquals("$4.10", text(conf, R.id.tv_amt_val));
        assertEquals(UltraOne.ACCOUNT, text(conf, R.id.acct_no));
        u.click(conf.findViewById(R.id.bt_submit));
        // Only after OK on this prompt does the cashier screen appear, or, in
        // refusedRedemptionIsShown, the server's refusal.
        u.press(u.alert("Show this screen to the cashier"), UltraOne.OK);

        POSRedemptionCashierFragment cashier = u.find(POSRedemptionCashierFragment.class);
        View c = cashier.getView();
        String code = text(c, R.id.barcode_txt);
        assertTrue(code, code.matches("4004100\\d{5}"));
        assertNotNull(((ImageView) c.findViewById(R.id.canvas)).getDrawable());
        assertEquals("Effingham IL", text(c, R.id.tv_loc_val));
        // The points are already deducted once the cashier screen is found, one point per cent of
        // the amount.
        assertEquals(before - 410, points());
        // Waits for the remaining-time text to read 04:, which shows the countdown is running.
        u.await(() -> text(c, R.id.tv_remaining_time_val).startsWith("04:") ? true : null);

        u.click(c.findViewById(R.id.done_bt));
        u.press(u.alert("Has the cashier scanned"), UltraOne.OK);
        // After OK on the scanned question, FrontActivity's manager must hold no
        // MainDialogFragment, so the cashier screen has closed.
        assertTrue(u.front.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof MainDialogFragment));
    }

    @Test
    public void cashierScreenClosesWhenTheConfiguredCountdownEnds() {
        UltraOne u = UltraOne.signedIn();
        View pos = ready(u);
        UltraOne.type(pos, R.id.dollar_value, "100");
        u.click(pos.findViewById(R.id.bt_submit));
        u.click(u.screen(POSRedemptionConfirmationFragment.class).getView().findViewById(R.id.bt_submit));
        u.press(u.alert("Show this screen"), UltraOne.OK);
        u.find(POSRedemptionCashierFragment.class);
        // Robolectric's paused main looper advances virtual time only. The dialog must still be
        // there after 4 min 58 s, and 3 s more (5 min 1 s in all) must close it, which pins the
        // countdown's end between those two times.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4).plusSeconds(58));
        assertTrue(u.front.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof MainDialogFragment));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        u.host.step();
        assertTrue(u.front.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof MainDialogFragment));
    }

    /** The amount is in dollars on a device set to another locale too. */
    @Test
    public void amountMustBeAboveZeroAndWithinBalance() {
        UltraOne u = UltraOne.signedIn();
        // The default locale is saved and restored in finally so that German formatting does not
        // leak into later tests in the same JVM.
        Locale locale = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            View pos = ready(u);
            View submit = pos.findViewById(R.id.bt_submit);
            UltraOne.type(pos, R.id.dollar_value, "0");
            assertFalse(submit.isEnabled());
            // One point more than the balance disables submit while exactly the balance enables
            // it, so the limit is inclusive.
            UltraOne.type(pos, R.id.dollar_value, String.valueOf(points() + 1));
            assertFalse(submit.isEnabled());
            UltraOne.type(pos, R.id.dollar_value, String.valueOf(points()));
            // Under a German default locale the amount still shows US grouping and a decimal
            // point, e.g. 123456 points show as $1,234.56.
            assertEquals(String.format(Locale.US, "$%,.2f", points() / 100.0), text(pos, R.id.dollar_value));
            assertTrue(submit.isEnabled());
        } finally {
            Locale.setDefault(locale);
        }
    }

    /** A redemption the server refuses (the stored PIN was changed elsewhere) is reported, and no barcode shows. */
    @Test
    public void refusedRedemptionIsShown() {
        UltraOne u = UltraOne.signedIn();
        View pos = ready(u);
        UltraOne.type(pos, R.id.dollar_value, "100");
        u.click(pos.findViewById(R.id.bt_submit));
        View conf = u.screen(POSRedemptionConfirmationFragment.class).getView();
        // The stored PIN is changed after the confirmation screen is up, so the request sent on
        // submit carries a PIN the server rejects.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putString("ultraone_pin", "9999").commit();
        u.click(conf.findViewById(R.id.bt_submit));
        u.press(u.alert("Show this screen to the cashier"), UltraOne.OK);
        // The refusal alert's message starts with the server's JSON error, and its text must also
        // hold the readable explanation.
        String message = String.valueOf(shadowOf(u.alert("{\"ErrorCode\":\"EC601\"")).getMessage());
        assertTrue(message, message.contains("The account number or PIN is not valid."));
        assertTrue(u.front.getSupportFragmentManager().getFragments().stream().noneMatch(f -> f instanceof POSRedemptionCashierFragment));
    }

    @Test
    public void noSiteNearbySendsTheDriverBack() {
        UltraOne u = UltraOne.signedIn();
        // A position far from site 12, so the lookup finds no site and the app shows its alert.
        AppHost.setPosition(40.0, -100.0);
        open(u);
        u.press(u.alert("No TA Location found close by"), UltraOne.OK);
        // After OK the app pops back until FrontActivity's back stack is empty.
        u.await(() -> u.front.getSupportFragmentManager().getBackStackEntryCount() == 0 ? true : null);

        // The driver goes back before the lookup answers: nothing more shows.
        android.app.AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // performClick is used instead of u.click, which would call host.step and could let the
        // site lookup answer before the back press.
        u.find(ServicesMenuFragment.class).getView().findViewById(R.id.bt_ultraone).performClick();
        // Runs main-looper tasks one at a time, at most 50, until the redemption screen is
        // resumed, leaving the rest of its work queued.
        for (int i = 0; i < 50 && !(u.front.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof POSRedemptionFragment
                && u.front.getSupportFragmentManager().findFragmentById(R.id.fragment_container).isResumed()); i++)
            shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(u.front.getSupportFragmentManager().findFragmentById(R.id.fragment_container).isResumed());
        // Going back while the lookup is still pending must raise no new alert, since the latest
        // dialog stays the same object, and must leave the back stack empty.
        u.front.onBackPressed();
        u.host.step();
        assertSame(shown, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(0, u.front.getSupportFragmentManager().getBackStackEntryCount());
    }
}
