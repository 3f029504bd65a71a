/*
 * Runs a guest reservation from the services tab to a confirmed booking, through the hosted card
 * page and a second CVV prompt. The card page is not rendered. Instead the test posts the card
 * form itself, tells the WebView client the page finished, and answers the app's
 * evaluateJavascript calls with fields scraped from the reply. Navigation and waiting come from
 * Parking. The static helpers fill the details form, pick spinner entries, send the form post and
 * read hidden fields.
 */
package com.bririnex.trucksmart.parking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.WebView;
import android.widget.EditText;

import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.fragments.parking.ConfirmedReservationFragment;
import com.bririnex.trucksmart.fragments.parking.ParkingFragment;
import com.bririnex.trucksmart.fragments.parking.ReservationConfirmationFragment;
import com.bririnex.trucksmart.fragments.parking.ReservationDetailFragment;
import com.bririnex.trucksmart.fragments.payment.WebViewFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The shadow replaces WebView.evaluateJavascript with a recorder, so the scripts the app runs on
 * the card page wait for answers the test supplies.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Parking.RecordingWebView.class)
public class GuestReserveTest {

    /** Guest: proceed as guest → details typed in → new card through the hosted page → CVV refused (406) → second try. */
    @Test
    public void guestReservesWithNewCardAndSecondCvvTry() throws Exception {
        Parking p = new Parking(false);
        p.openReserveIt();
        // For a guest, Reserve-It opens a dialog, and its positive button is taken to go on
        // without an account.
        p.press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        ParkingFragment park = p.pickSite("Joplin");
        p.checkAvailability(park, 2);
        // A guest gets no temporary hold: opening details must add no
        // MakeTemporaryParkingReservation line to the server log.
        int held = Parking.log("MakeTemporaryParkingReservation").size();
        ReservationDetailFragment d = p.details(park);
        assertEquals(held, Parking.log("MakeTemporaryParkingReservation").size());
        // DOT is left empty for the guest.
        fill(p, d, "Pat", "Guest", "pat@example.com", "5555550142", "");

        p.click(d, R.id.change_payment_button);
        WebViewFragment page = p.await(WebViewFragment.class);
        WebView web = page.getView().findViewById(R.id.webView1);
        Parking.RecordingWebView shadow = Shadow.extract(web);
        // Posts a test card straight to the hosted CVV page; the HTML reply carries the hidden
        // inputs that field reads below.
        String html = post("https://commerce.example/eCommerceUI/CardAuthorizedCVV",
                "NameOnCard=PAT+GUEST&CardNumber=4111111111111111&ExpirationDate=1230&CVV=123");
        // Reporting the page as finished makes the app send its scripts, which the shadow holds
        // until answered.
        shadow.getWebViewClient().onPageFinished(web, "https://commerce.example/eCommerceUI/CardAuthorizedCVV");
        // evaluateJavascript hands back JSON, so each string answer is wrapped in double quotes.
        // The CardType answer joins type, expiration, name and token with "|" in that order.
        shadow.answer("Approved", "\"" + field(html, "Approved") + "\"");
        shadow.answer("CardType", "\"" + field(html, "CardType") + "|" + field(html, "Expiration") + "|"
                + field(html, "NameOnCard") + "|" + field(html, "Token") + "\"");
        p.await(ReservationDetailFragment.class);
        // The payment type now shows VISA, taken from the CardType field of the reply.
        assertEquals("VISA", Parking.text(d, R.id.payment_type_value));

        ReserveParkingTest.acceptTerms(p, d);
        p.click(d, R.id.checkout_button);
        ReservationConfirmationFragment c = p.await(ReservationConfirmationFragment.class);
        AlertDialog prompt = ReserveParkingTest.cvvPrompt(p, c);
        // The first prompt is confirmed with no CVV typed; the refusal must open a second prompt
        // with verify_cvv_second_try.
        p.press(prompt, AlertDialog.BUTTON_POSITIVE);
        AlertDialog second = p.dialogAfter(prompt);
        assertEquals(c.getString(R.string.verify_cvv_second_try), Parking.message(second));
        ((EditText) shadowOf(second).getView()).setText("123");
        p.press(second, AlertDialog.BUTTON_POSITIVE);
        ConfirmedReservationFragment done = p.await(ConfirmedReservationFragment.class);
        // The confirmation number must start with R, and the guest's first name must reach the
        // confirmed screen.
        assertTrue(Parking.text(done, R.id.confirmation_number_value).startsWith("R"));
        assertEquals("Pat", Parking.text(done, R.id.first_name_value));
    }

    /** Types the contact and truck fields and picks make and colour as the user does. */
    static void fill(Parking p, ReservationDetailFragment d, String first, String last, String email, String phone, String dot) {
        ((EditText) d.getView().findViewById(R.id.first_name_value)).setText(first);
        ((EditText) d.getView().findViewById(R.id.last_name_value)).setText(last);
        ((EditText) d.getView().findViewById(R.id.email_value)).setText(email);
        ((EditText) d.getView().findViewById(R.id.phone_value)).setText(phone);
        ((EditText) d.getView().findViewById(R.id.truck_DOT_value)).setText(dot);
        ((EditText) d.getView().findViewById(R.id.truck_number_value)).setText("G-7");
        // Make and colour are picked after the text fields; pick clicks each hint view before
        // touching its spinner.
        pick(p, d, R.id.truck_make_hint, R.id.truck_make_spinner);
        pick(p, d, R.id.truck_color_hint, R.id.truck_color_spinner);
    }

    static void pick(Parking p, ReservationDetailFragment d, int hint, int spinner) {
        p.click(d, hint);
        android.widget.Spinner s = d.getView().findViewById(spinner);
        // Position 1 is chosen. The listener is then called directly with position and id 1, so
        // the fragment gets the choice without depending on when the spinner reports it.
        s.setSelection(1);
        s.getOnItemSelectedListener().onItemSelected(s, null, 1, 1);
        p.host.step();
    }

    static String post(String url, String form) throws Exception {
        // A plain URL-encoded form POST; the body is written before the reply is read, and a
        // status of 400 or more makes getInputStream throw, failing the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = c.getOutputStream()) {
            o.write(form.getBytes(StandardCharsets.UTF_8));
        }
        return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    static String field(String html, String id) {
        // Matches an input whose attributes come in the order id, name, value, so id="Token"
        // name="t" value="abc" gives abc. Any other order, or an absent id, gives an empty string.
        Matcher m = Pattern.compile("id=\"" + id + "\" name=\"[^\"]*\" value=\"([^\"]*)\"").matcher(html);
        return m.find() ? m.group(1) : "";
    }
}
