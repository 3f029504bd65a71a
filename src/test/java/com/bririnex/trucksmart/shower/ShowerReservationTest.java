/*
 * Runs the shower reservation flow end to end with Robolectric through ShowerFlow. Each test
 * builds a flow from an account constant, a code, an e-mail and a position constant, opens the
 * screen and waits for the price. It then taps a payment choice and checks the labels, the
 * ShowerConfirmationFragment fields and the account totals that account() reports.
 * RecordingWebView is installed as a shadow so the hosted card page test can pull it out of the
 * WebView and hand it answers for named fields. Each test builds its own ShowerFlow, so no state
 * carries between tests.
 */
package com.bririnex.trucksmart.shower;

import static com.bririnex.trucksmart.shower.ShowerFlow.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;
import com.bririnex.trucksmart.fragments.shower.ShowerConfirmationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

/** Request and pay for a shower, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShowerFlow.RecordingWebView.class)
public class ShowerReservationTest {

    /**
     * Reads the text of the TextView with the given id from the confirmation fragment's view. The
     * fragment lookup returns null until that screen is shown, so each caller first waits with
     * until(...) for the fragment to exist.
     */
    private static String confirmation(ShowerFlow f, int id) {
        return ((android.widget.TextView) f.fragment(ShowerConfirmationFragment.class).getView().findViewById(id)).getText().toString();
    }

    @Test
    public void memberPaysWithPointsAtTheNearestSite() {
        ShowerFlow f = new ShowerFlow(DRIVER, "1234", "driver@example.com", EFFINGHAM);
        f.open();
        // The site and price labels are read only after waitForPrice returns.
        f.waitForPrice();
        assertEquals("Effingham IL", f.text(R.id.tv_siteSelection));
        // The price label offers both forms at once; choosing points narrows the amount to "500
        // Points".
        assertEquals("$15/500 Points", f.text(R.id.tv_payment_type));
        f.acceptTerms();
        // The balance is read before paying so that the drop can be checked; a balance of 2000
        // must read 1500 afterwards.
        int points = Integer.parseInt(account(DRIVER).get("TOTAL_POINTS"));
        f.click(R.id.bt_points);
        assertEquals("500 Points", f.text(R.id.payment_to_make));
        f.submitAndConfirm();
        f.until(() -> f.fragment(ShowerConfirmationFragment.class) != null);
        assertEquals("500", confirmation(f, R.id.tv_shower_price_value));
        assertEquals("Points", confirmation(f, R.id.tv_shower_payment_method_value));
        assertEquals("Effingham IL", confirmation(f, R.id.tv_site_name));
        // Only the length of the driver id is checked, six characters, not its value.
        assertEquals(6, confirmation(f, R.id.tv_shower_driver_id_value).length());
        // Re-reading the account after confirmation proves that exactly the 500 shown were
        // deducted.
        assertEquals(points - 500, Integer.parseInt(account(DRIVER).get("TOTAL_POINTS")));
    }

    @Test
    public void memberPaysWithCredits() {
        ShowerFlow f = new ShowerFlow(HAULER, "5678", "card@example.com", JOPLIN);
        f.open();
        f.waitForPrice();
        f.acceptTerms();
        // Paying with credits charges one shower credit rather than a dollar or point amount.
        f.click(R.id.bt_ultra_credits);
        assertEquals("1 Shower Credits", f.text(R.id.payment_to_make));
        f.submitAndConfirm();
        f.until(() -> f.fragment(ShowerConfirmationFragment.class) != null);
        assertEquals("1", confirmation(f, R.id.tv_shower_price_value));
        assertEquals("Shower Credits", confirmation(f, R.id.tv_shower_payment_method_value));
        // One credit is spent, so the account's TOTAL_SHOWERS must end at "0".
        assertEquals("0", account(HAULER).get("TOTAL_SHOWERS"));
    }

    @Test
    public void storedCardNeedsCvvAndServerCodesAreShown() {
        ShowerFlow f = new ShowerFlow(DRIVER, "1234", "driver@example.com", AMARILLO);
        f.open();
        f.waitForPrice();
        f.acceptTerms();
        f.click(R.id.bt_credit_card);
        // The stored card is ready only once its label reads "Card ending in …"; submitting
        // earlier would not reach the CVV step.
        f.until(() -> f.text(R.id.available_pts_credits).startsWith("Card ending in"));
        assertEquals("$15.00", f.text(R.id.payment_to_make));
        f.submitAndConfirm();
        // An empty CVV is checked without waiting, so its mismatch message is already showing on
        // the next line.
        f.enterCvv("");
        assertEquals("The CVV did not match. Please try again.", message(alert()));
        // Each failed attempt is dismissed and then submitted again, because every try needs a
        // fresh submitAndConfirm before enterCvv.
        f.press(DialogInterface.BUTTON_POSITIVE);
        f.submitAndConfirm();
        f.enterCvv("12");
        // The two-digit CVV answer arrives later, so the test waits until the alert text carries
        // the code EC202.
        f.until(() -> alert() != null && message(alert()).contains("(EC202)"));
        assertEquals("The card was declined. Please check the CVV. Please see the fuel desk for help (EC202).", message(alert()));
        f.press(DialogInterface.BUTTON_POSITIVE);
        f.submitAndConfirm();
        f.enterCvv("123");
        f.until(() -> f.fragment(ShowerConfirmationFragment.class) != null);
        assertEquals("$15.00", confirmation(f, R.id.tv_shower_price_value));
        // Only the "VISA#" prefix is checked here; the card digits that follow it are not.
        assertTrue(confirmation(f, R.id.tv_shower_payment_method_value).startsWith("VISA#"));
    }

    @Test
    public void guestPaysWithANewCardFromTheHostedPage() throws Exception {
        ShowerFlow f = new ShowerFlow(null, null, null, TOLEDO);
        f.open();
        f.waitForPrice();
        assertEquals("Toledo OH", f.text(R.id.tv_siteSelection));
        // With no account, the points button is hidden.
        assertEquals(View.GONE, f.view(R.id.bt_points).getVisibility());
        f.acceptTerms();
        f.click(R.id.add_manage_card);
        f.until(() -> f.fragment(WebViewFragment.class) != null && f.fragment(WebViewFragment.class).getView() != null);
        WebView web = find(f.fragment(WebViewFragment.class).getView(), WebView.class);
        RecordingWebView page = Shadow.extract(web);
        // cardPage builds the hosted card page from a card number, an expiry, a CVV and a name;
        // field() later reads named values back from that page.
        String html = cardPage("4012888888881881", "1230", "123", "GUEST DRIVER");
        // Calling onPageFinished directly with the CardAuthorizedCVV address stands in for the
        // hosted page finishing.
        page.getWebViewClient().onPageFinished(web, "https://webservices.payments.example/reserveitcommerce/eCommerceUI/CardAuthorizedCVV");
        page.answer("Approved", "\"" + field(html, "Approved") + "\"");
        // The CardType answer joins four fields with "|": card type, expiry, name on card and
        // token, all wrapped in quotes.
        page.answer("CardType", "\"" + field(html, "CardType") + "|" + field(html, "Expiration") + "|"
                + field(html, "NameOnCard") + "|" + field(html, "Token") + "\"");
        f.until(() -> f.fragment(WebViewFragment.class) == null);
        String token = field(html, "Token");
        // The card label shows the token's last five characters, and the confirmation shows its
        // last four; a token ending "98765" gives "Card ending in 98765" and later "VISA# 8765".
        assertEquals("Card ending in " + token.substring(token.length() - 5), f.text(R.id.available_pts_credits));
        // Submit stays disabled until a contact is given. Ten typed digits are formatted as "(419)
        // 555-0123", and that enables submit.
        assertFalse("no e-mail or phone yet", f.view(R.id.btn_submit).isClickable());
        ((EditText) f.view(R.id.tv_mobile)).setText("4195550123");
        assertEquals("(419) 555-0123", f.text(R.id.tv_mobile));
        assertTrue(f.view(R.id.btn_submit).isClickable());
        f.submitAndConfirm();
        f.enterCvv("123");
        f.until(() -> f.fragment(ShowerConfirmationFragment.class) != null);
        assertEquals("VISA# " + token.substring(token.length() - 4), confirmation(f, R.id.tv_shower_payment_method_value));
    }

    @Test
    public void sitePickedOnTheMap() {
        ShowerFlow f = new ShowerFlow(DRIVER, "1234", "driver@example.com", TOLEDO);
        f.open();
        f.waitForPrice();
        f.click(R.id.tv_siteSelection);
        f.until(() -> f.fragment(MapFragment.class) != null && f.fragment(MapFragment.class).getView() != null);
        // A one-slot array receives the map from the async callback, because the lambda cannot
        // assign a local variable.
        GoogleMap[] map = new GoogleMap[1];
        find(f.fragment(MapFragment.class).getView(), MapView.class).getMapAsync(m -> map[0] = m);
        f.until(() -> map[0] != null && !map[0].getMarkers().isEmpty());
        map[0].clickMarker(map[0].getMarkers().get(0));
        f.until(() -> f.fragment(MapFragment.class) == null);
        // Picking a marker closes the map and loads the price again, so the site label must then
        // equal that marker's title.
        f.waitForPrice();
        assertEquals(map[0].getMarkers().get(0).getTitle(), f.text(R.id.tv_siteSelection));
    }

    @Test
    public void termsNotAcceptedOpenTheTermsInsteadOfPaying() {
        ShowerFlow f = new ShowerFlow(SHORT, "2468", "short@example.com", EFFINGHAM);
        f.open();
        f.waitForPrice();
        // The checkbox is read only after dialogsDone holds.
        f.until(ShowerFlow::dialogsDone);
        assertFalse(((CheckBox) f.view(R.id.cb_terms_conditions)).isChecked());
        f.click(R.id.btn_submit);
        // Submitting without accepted terms opens the dialog titled "Terms And Conditions" in
        // place of a payment.
        f.until(() -> alert() != null && "Terms And Conditions".equals(String.valueOf(shadowOf(alert()).getTitle())));
        f.press(DialogInterface.BUTTON_NEGATIVE);
        assertFalse(((CheckBox) f.view(R.id.cb_terms_conditions)).isChecked());
        // Declining the terms leaves the box unchecked and submit disabled.
        assertFalse(f.view(R.id.btn_submit).isClickable());
    }

    @Test
    public void notEnoughPointsHidesPointsAndCredits() {
        ShowerFlow f = new ShowerFlow(SHORT, "2468", "short@example.com", EFFINGHAM);
        f.open();
        f.waitForPrice();
        // For this account both points and credits disappear, while card payment stays on offer.
        f.until(() -> f.view(R.id.bt_points).getVisibility() == View.GONE);
        assertEquals(View.GONE, f.view(R.id.bt_ultra_credits).getVisibility());
        assertEquals(View.VISIBLE, f.view(R.id.bt_credit_card).getVisibility());
    }

    @Test
    public void noShowerSiteWithin50Miles() {
        ShowerFlow f = new ShowerFlow(DRIVER, "1234", "driver@example.com", LODI);
        f.open();
        // No waitForPrice is called here; the test waits instead for the site label to say that no
        // location is nearby.
        f.until(() -> f.text(R.id.tv_siteSelection).equals("No shower locations nearby"));
        assertEquals("Unavailable", f.text(R.id.tv_payment_type));
        assertFalse(f.view(R.id.btn_submit).isClickable());
    }

    @Test
    public void withoutLocationPermissionTheShowerButtonAsksForLocation() {
        ShowerFlow f = new ShowerFlow(DRIVER, "1234", "driver@example.com", null);
        // With a null position the instant shower button is clicked on the front activity, and the
        // host runs one step. No shower screen opens, and an alert mentioning Location is shown
        // instead.
        f.front.findViewById(R.id.bt_instant_shower).performClick();
        f.host.step();
        assertNull(f.screen());
        assertNotNull(alert());
        assertTrue(message(alert()).contains("Location"));
    }
}
