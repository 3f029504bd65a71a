/*
 * Builds the app state the parking tests start from and walks the screens from the services tab to
 * a site's parking and reservation details. The constructor sets location, first-run preferences
 * and the database. For a member it also saves real Auth0 credentials and profile preferences. It
 * then starts FrontActivity, waits for the services menu and dismisses dialog fragments shown at
 * launch. Lookups read the fragment manager from the newest fragment back, and actions are
 * followed by host.step or a host.runUntil bounded by WAIT. Server requests are checked through
 * backend.Server.logLines, and the nested WebView shadow holds evaluateJavascript callbacks until
 * a test answers them.
 */
package com.bririnex.trucksmart.parking;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.auth0.android.Auth0;
import com.auth0.android.authentication.AuthenticationAPIClient;
import com.auth0.android.authentication.storage.CredentialsManager;
import com.auth0.android.authentication.storage.SharedPreferencesStorage;
import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.fragments.main.ServicesMenuFragment;
import com.bririnex.trucksmart.fragments.parking.CallReserveParkingFragment;
import com.bririnex.trucksmart.fragments.parking.ParkingFragment;
import com.bririnex.trucksmart.fragments.parking.ReservationDetailFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the parking tests: a home screen signed in or as a guest, and the way to a site's parking screen. */
final class Parking {
    /**
     * The bound passed to every host.runUntil here, so one value governs all waits.
     */
    static final long WAIT = 20000;
    final AppHost host = new AppHost();
    /**
     * Assigned in the constructor when the activity starts; every lookup below reads its fragment
     * manager, so none may run before that.
     */
    FrontActivity front;

    /** FrontActivity on the services tab; a member carries the state the app's sign-in leaves. */
    Parking(boolean member) {
        // Permission and position are set before the activity starts, so they are in place when it
        // first asks.
        AppHost.grantLocation();
        AppHost.setPosition(39.12, -88.56);
        // commit writes synchronously, so these flags are stored before the activity is launched
        // below.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("TS-2.0", true)
                .putBoolean("TermsAccepted", true).putString("FirstTimeAppOpen", "N").commit();
        new com.bririnex.trucksmart.database.DBHelper(AppHost.app()).checkForNewDB();
        // Credentials and profile are stored before the activity starts, so they are there when it
        // first reads them.
        if (member) signIn();
        front = (FrontActivity) host.start(new Intent(AppHost.app(), FrontActivity.class));
        host.runUntil(() -> services() != null && services().getView() != null, WAIT);
        // Every dialog fragment present after launch is dismissed. dismissAllowingStateLoss avoids
        // the exception a plain dismiss throws once state has been saved.
        for (Fragment f : front.getSupportFragmentManager().getFragments())
            if (f instanceof androidx.fragment.app.DialogFragment) ((androidx.fragment.app.DialogFragment) f).dismissAllowingStateLoss();
        host.step();
    }

    private static void signIn() {
        try {
            Auth0 auth0 = new Auth0(AppHost.app());
            AuthenticationAPIClient client = new AuthenticationAPIClient(auth0);
            // Logs in through the Auth0 SDK with a blocking execute and saves the returned
            // credentials through a CredentialsManager.
            new CredentialsManager(client, new SharedPreferencesStorage(AppHost.app())).saveCredentials(
                    client.login("driver@example.com", "Trucker#2024", "Username-Password-Authentication")
                            .setScope("openid profile email offline_access").setAudience("https://api.service.example/").execute());
        } catch (Exception e) {
            // Any failure of the login request fails the test at once.
            throw new AssertionError(e);
        }
        // Committed synchronously, like the launch flags, so these values are stored before the
        // activity starts.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("ultraone_valid", true)
                .putString("ultraone_account", "7001000000001234").putString("ultraone_pin", "1234")
                .putString("first_name", "Dale").putString("last_name", "Driver").putString("email", "driver@example.com")
                .putString("phone_number", "5555550100").putString("truck_dot", "1234567").putString("truck_number", "T-100")
                .putString("truck_mfg", "FRE").putString("truck_color", "BLK").commit();
    }

    ServicesMenuFragment services() {
        // Searches one level of child fragments. getChildFragmentManager throws for a fragment
        // that is not attached, so fragments not added get an empty list. Returns null until the
        // services menu exists.
        for (Fragment f : front.getSupportFragmentManager().getFragments())
            for (Fragment c : f.isAdded() ? f.getChildFragmentManager().getFragments() : new ArrayList<Fragment>())
                if (c instanceof ServicesMenuFragment) return (ServicesMenuFragment) c;
        return null;
    }

    /** The shown fragment of the class, once its view exists. */
    <T extends Fragment> T frag(Class<T> cls) {
        return frag(front, cls);
    }

    static <T extends Fragment> T frag(FragmentActivity a, Class<T> cls) {
        List<Fragment> l = a.getSupportFragmentManager().getFragments();
        // Scanning from the end returns the most recently added match whose view has been created.
        for (int i = l.size() - 1; i >= 0; i--)
            if (cls.isInstance(l.get(i)) && l.get(i).getView() != null) return cls.cast(l.get(i));
        return null;
    }

    /** Top of the screen stack (dialog fragments aside). */
    Fragment top() {
        // Dialog fragments are skipped, so a dialog shown over a screen does not count as the top.
        List<Fragment> l = front.getSupportFragmentManager().getFragments();
        for (int i = l.size() - 1; i >= 0; i--)
            if (!(l.get(i) instanceof androidx.fragment.app.DialogFragment) && l.get(i).getView() != null) return l.get(i);
        return null;
    }

    <T extends Fragment> T await(Class<T> cls) {
        // Waits until the top screen is of the class, then returns that top fragment.
        host.runUntil(() -> cls.isInstance(top()), WAIT);
        return cls.cast(top());
    }

    void click(Fragment f, int id) {
        View v = f.getView().findViewById(id);
        // A missing id fails here with a clear assertion, not as a NullPointerException in
        // performClick.
        assertNotNull(v);
        v.performClick();
        host.step();
    }

    static String text(Fragment f, int id) {
        return ((TextView) f.getView().findViewById(id)).getText().toString();
    }

    /**
     * Only VISIBLE counts; INVISIBLE and GONE both read as not shown.
     */
    static boolean shown(Fragment f, int id) {
        return f.getView().findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Waits for a new alert dialog (any other than the one given) and returns it. */
    AlertDialog dialogAfter(Dialog before) {
        // ProgressDialog extends AlertDialog, so it is excluded to pass over loading dialogs. The
        // comparison with before passes over the dialog just answered.
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), WAIT);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog d) {
        // String.valueOf turns a missing message into the text null instead of throwing.
        return String.valueOf(shadowOf(d).getMessage());
    }

    void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        host.step();
    }

    /** Services tab → Reserve-It: the hub, or for a guest the sign-in / guest dialog. */
    void openReserveIt() {
        services().getView().findViewById(R.id.bt_reserveparking).performClick();
        host.step();
    }

    /** (Reserve-It hub →) Make a reservation → the map's site picker → the site's parking screen. */
    ParkingFragment pickSite(String location) {
        // When the Reserve-It hub is on top, its make-reservation button is pressed; when the map
        // is already on top, that click is skipped.
        host.runUntil(() -> top() instanceof CallReserveParkingFragment || top() instanceof MapFragment, WAIT);
        if (top() instanceof CallReserveParkingFragment) click(top(), R.id.make_reservation_button);
        MapFragment map = await(MapFragment.class);
        Marker m = marker(map, location);
        map(map).clickMarker(m);
        ParkingFragment p = await(ParkingFragment.class);
        // Waits for the program spinner to fill, since checkAvailability selects a program by
        // position.
        host.runUntil(() -> ((android.widget.Spinner) p.getView().findViewById(R.id.wide_load_value)).getCount() > 0, WAIT);
        return p;
    }

    GoogleMap map(MapFragment f) {
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) f.getView().findViewById(R.id.mapview)).getMapAsync(g -> map[0] = g);
        host.runUntil(() -> map[0] != null, WAIT);
        return map[0];
    }

    Marker marker(MapFragment f, String title) {
        GoogleMap map = map(f);
        Marker[] found = new Marker[1];
        host.runUntil(() -> {
            // Markers may appear after the map does, so the search repeats until one matches.
            // Titles match by substring, and the last match in the list wins.
            for (Marker m : map.getMarkers()) if (m.getTitle() != null && m.getTitle().contains(title)) found[0] = m;
            return found[0] != null;
        }, WAIT);
        return found[0];
    }

    /** Picks a program, checks availability and waits for the answer. */
    void checkAvailability(ParkingFragment p, int program) {
        android.widget.Spinner s = p.getView().findViewById(R.id.wide_load_value);
        s.setSelection(program);
        // The listener is called directly so the fragment takes the chosen program before the
        // check runs.
        s.getOnItemSelectedListener().onItemSelected(s, null, program, program);
        host.step();
        // Counting the existing requests first makes the wait need a new
        // GetAvailableReservedParking line, not one left from an earlier check. The wait also
        // needs the availability value shown.
        int asked = log("GetAvailableReservedParking").size();
        click(p, R.id.check_availability_button);
        host.runUntil(() -> log("GetAvailableReservedParking").size() > asked && shown(p, R.id.available_parking_value), WAIT);
    }

    /** Availability → Reserve → the details screen with the temporary reservation made (members) . */
    ReservationDetailFragment details(ParkingFragment p) {
        click(p, R.id.reserve_button);
        ReservationDetailFragment d = await(ReservationDetailFragment.class);
        // The details screen counts as ready only once its payment loading layout is hidden.
        host.runUntil(() -> !shown(d, R.id.payment_loading_layout), WAIT);
        return d;
    }

    static List<String> log(String part) {
        List<String> l = new ArrayList<>();
        // A substring filter over the server's log lines, keeping their order.
        for (String s : backend.Server.logLines()) if (s.contains(part)) l.add(s);
        return l;
    }

    /** Keeps every evaluateJavascript callback, so the page's answers can be handed in order. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * scripts and callbacks are parallel lists: index i in each belongs to the same call.
         */
        final List<String> scripts = new ArrayList<>();
        final List<ValueCallback<String>> callbacks = new ArrayList<>();

        @Implementation
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            callbacks.add(callback);
        }

        /**
         * Answers the oldest pending script containing scriptPart. The entry is removed before its
         * callback runs, so a later call with the same part reaches the next such script. When no
         * script matches, it throws AssertionError.
         */
        void answer(String scriptPart, String value) {
            for (int i = 0; i < scripts.size(); i++)
                if (scripts.get(i).contains(scriptPart)) {
                    ValueCallback<String> c = callbacks.get(i);
                    scripts.remove(i);
                    callbacks.remove(i);
                    c.onReceiveValue(value);
                    return;
                }
            throw new AssertionError("no script " + scriptPart);
        }
    }
}
