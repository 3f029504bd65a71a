/*
 * Reaches the shower screens the way a user does and gives tests small steps over them. The
 * constructor installs the sites database, sets location and, when given, the account preferences,
 * then starts FrontActivity. open() enters the new-reservation screen, and the instance helpers
 * read and click views inside it, answer alert dialogs and wait on conditions for up to 60
 * seconds. The static helpers read the server log, the latest showing alert and any progress
 * dialogs. cardPage and field post a card form and pull hidden values from the reply, and
 * RecordingWebView keeps each evaluated script so a test can answer it later.
 */
package com.bririnex.trucksmart.shower;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.fragments.shower.ShowerConfirmationFragment;
import com.bririnex.trucksmart.fragments.shower.ShowersNewReservationFragment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Rest;
import backend.Server;

/** The shower screens as a user reaches them: FrontActivity, the services menu's shower button, then the screens. */
final class ShowerFlow {
    /**
     * Each array is {latitude, longitude} and goes to AppHost.setPosition as at[0], at[1].
     */
    static final double[] EFFINGHAM = {39.10, -88.55}, JOPLIN = {37.05, -94.45}, AMARILLO = {35.18, -101.74},
            TOLEDO = {41.59, -83.66}, LODI = {38.13, -121.27};
    /**
     * Account numbers passed as the constructor's account argument.
     */
    static final String DRIVER = "7001000000001234", HAULER = "7001000000005678", SHORT = "7001000000002468";

    /**
     * Each flow owns its AppHost; front is set by the constructor and is the activity every later
     * lookup goes through.
     */
    final AppHost host = new AppHost();
    FrontActivity front;

    /**
     * Installs the sites database as TitleScreen does, signs the account in as FrontActivity's profile load leaves it
     * (null: guest), then starts FrontActivity.
     */
    ShowerFlow(String account, String pin, String email, double[] at) {
        new DBHelper(AppHost.app()).checkForNewDB();
        // A null position skips both the location grant and the position, so the app runs without
        // location access.
        if (at != null) {
            AppHost.grantLocation();
            AppHost.setPosition(at[0], at[1]);
        }
        // With a null account no preferences are written, so FrontActivity starts as a guest.
        if (account != null)
            PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("TS-2.0", true)
                    .putBoolean("ultraone_valid", true).putString("ultraone_account", account)
                    .putString("ultraone_pin", pin).putString("email", email).putString("push_notification", "Y").commit();
        front = (FrontActivity) host.start(new Intent(AppHost.app(), FrontActivity.class));
        // The shower button exists only once FrontActivity's layout is up, so the constructor
        // returns only after that.
        until(() -> front.findViewById(R.id.bt_instant_shower) != null);
    }

    /** Taps the shower button (as a guest: Proceed as Guest) and waits until the site's price shows. */
    ShowersNewReservationFragment open() {
        front.findViewById(R.id.bt_instant_shower).performClick();
        host.step();
        // A guest gets an alert instead of the screen; it is answered only when no screen is shown
        // and the positive button reads "Proceed as Guest".
        if (screen() == null && alert() != null && alert().getButton(DialogInterface.BUTTON_POSITIVE) != null
                && alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals("Proceed as Guest"))
            alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> screen() != null && screen().getView() != null);
        return screen();
    }

    void waitForPrice() {
        // The payment-type field reads "Unavailable" until the site's price has loaded.
        until(() -> !text(R.id.tv_payment_type).equals("Unavailable"));
    }

    <T extends Fragment> T fragment(Class<T> cls) {
        T found = null;
        // The last added match wins, not the first, and fragments not currently added are skipped;
        // if nothing matches, the result is null.
        for (Fragment f : front.getSupportFragmentManager().getFragments())
            if (cls.isInstance(f) && f.isAdded()) found = cls.cast(f);
        return found;
    }

    ShowersNewReservationFragment screen() {
        return fragment(ShowersNewReservationFragment.class);
    }

    <T extends View> T view(int id) {
        // Looks only inside the new-reservation screen, so it throws if that screen is not shown.
        return screen().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void click(int id) {
        view(id).performClick();
        // Each click is followed by one host step so the handlers it posts run before the next
        // check.
        host.step();
    }

    /** Ticks the terms box through the terms dialog's Accept, unless the server already has them approved. */
    void acceptTerms() {
        until(() -> dialogsDone());
        // If the server already has the terms approved, the box is ticked on load and the dialog
        // is skipped.
        if (((android.widget.CheckBox) view(R.id.cb_terms_conditions)).isChecked()) return;
        click(R.id.showerterms_button);
        until(() -> alert() != null && "Terms And Conditions".equals(String.valueOf(shadowOf(alert()).getTitle())));
        press(DialogInterface.BUTTON_POSITIVE);
        until(() -> ((android.widget.CheckBox) view(R.id.cb_terms_conditions)).isChecked());
    }

    /** Continue, then the confirm dialog's Confirm. */
    void submitAndConfirm() {
        click(R.id.btn_submit);
        until(() -> alert() != null && "Confirm Shower".equals(String.valueOf(shadowOf(alert()).getTitle())));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Types into the CVV dialog and presses OK. */
    void enterCvv(String cvv) {
        // The CVV dialog is found by its message rather than its title, and its custom view is the
        // text field the value is typed into.
        until(() -> alert() != null && "Verify CVV".equals(String.valueOf(shadowOf(alert()).getMessage())));
        ((TextView) shadowOf(alert()).getView()).setText(cvv);
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /** Pays with points and returns the driver ID the confirmation shows. */
    String bookWithPoints() {
        waitForPrice();
        acceptTerms();
        click(R.id.bt_points);
        submitAndConfirm();
        until(() -> fragment(ShowerConfirmationFragment.class) != null);
        // The driver ID is read from the confirmation before the caller leaves it.
        return ((TextView) fragment(ShowerConfirmationFragment.class).getView().findViewById(R.id.tv_shower_driver_id_value))
                .getText().toString();
    }

    /** The active showers list's row for the driver ID (the screen the confirmation's return button opens). */
    View row(String driverId) {
        ListView list = view(R.id.list_of_reservations);
        // The shadow's populateItems makes the ListView create its child rows, which a list that
        // was never laid out lacks.
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Returns the first row whose driver ID text matches exactly, or null while the list
            // has not loaded it.
            if (((TextView) row.findViewById(R.id.tr_shower_driver_id_value)).getText().toString().equals(driverId)) return row;
        }
        return null;
    }

    static AlertDialog alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed latest dialog counts as none, so waits keep going until a new alert shows.
        return d != null && d.isShowing() ? d : null;
    }

    static String message(AlertDialog d) {
        return String.valueOf(shadowOf(d).getMessage());
    }

    void press(int button) {
        // The alert must be showing, since a null alert throws here.
        alert().getButton(button).performClick();
        host.step();
    }

    /** No progress dialog is showing. */
    static boolean dialogsDone() {
        // Returns false while any ProgressDialog among the shown dialogs is still showing.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof android.app.ProgressDialog && d.isShowing()) return false;
        return true;
    }

    void until(BooleanSupplier done) {
        // One 60000 ms limit for every wait in the shower flows.
        host.runUntil(done, 60000);
    }

    static int requests(String name) {
        int n = 0;
        // Counts log lines containing "/Shower/" plus the name, so a name that is a prefix of
        // another, such as "GetShower", also counts "GetShowerReservations" lines.
        for (String l : Server.logLines()) if (l.contains("/Shower/" + name)) n++;
        return n;
    }

    static Map<String, String> account(String no) {
        return Rest.memberSecure(no);
    }

    /**
     * Depth-first search that checks the root first and then each child in order, returning the
     * first view of the class, or null.
     */
    static <T extends View> T find(View root, Class<T> cls) {
        if (cls.isInstance(root)) return cls.cast(root);
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T v = find(((ViewGroup) root).getChildAt(i), cls);
                if (v != null) return v;
            }
        return null;
    }

    /** The hosted card page's part: posts the card form to the stand-in and returns the result page's hidden fields. */
    static String cardPage(String number, String exp, String cvv, String name) throws Exception {
        // Sends a form-encoded POST to the card-authorisation address and returns the reply body
        // as a UTF-8 string.
        HttpURLConnection c = (HttpURLConnection) new URL(
                "https://webservices.payments.example/reserveitcommerce/eCommerceUI/CardAuthorizedCVV").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        // Only the name is URL-encoded; the number, expiry and CVV go into the form exactly as
        // passed.
        String form = "CardNumber=" + number + "&ExpirationDate=" + exp + "&CVV=" + cvv + "&NameOnCard=" + URLEncoder.encode(name, "UTF-8");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            in.transferTo(b);
            return b.toString("UTF-8");
        }
    }

    static String field(String html, String id) {
        // Matches only an element whose id, name and value attributes appear in that order with
        // double quotes; for id "Token", id="Token" name="Token" value="abc" gives "abc". The id
        // is inserted into the pattern without escaping.
        Matcher m = Pattern.compile("id=\"" + id + "\" name=\"" + id + "\" value=\"([^\"]*)\"").matcher(html);
        return m.find() ? m.group(1) : null;
    }

    /** Robolectric's WebView keeps only the last script; this one keeps every script with its callback. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Each entry is {script, callback}; the callback slot is set to null once answered.
         */
        final List<Object[]> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // The parent behaviour is kept before recording, so the shadow's own last-script
            // handling still works.
            super.evaluateJavascript(script, callback);
            scripts.add(new Object[]{script, callback});
        }

        /** Answers the first unanswered script that contains the text. */
        @SuppressWarnings("unchecked")
        void answer(String contains, String value) {
            // Scans in recording order and answers the first script containing the text whose
            // callback is still pending; clearing the slot before calling stops a second answer to
            // the same script.
            for (Object[] s : scripts)
                if (s[1] != null && ((String) s[0]).contains(contains)) {
                    ValueCallback<String> cb = (ValueCallback<String>) s[1];
                    s[1] = null;
                    cb.onReceiveValue(value);
                    return;
                }
            // Failing as an assertion makes a missing script fail the test at the point where it
            // was expected.
            throw new AssertionError("no script asked for " + contains);
        }
    }
}
