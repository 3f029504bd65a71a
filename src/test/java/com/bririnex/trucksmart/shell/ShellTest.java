/*
 * Drives the app under Robolectric through AppHost and checks its shell: start-up loading sites,
 * fuel prices and the signed-in account, the first-run terms and landing page, the location check
 * after terms, the bottom navigation tabs for guests and signed-in accounts, and launch from a
 * link. Every test starts from setUp's preference flag. Helpers seed preferences, start
 * FrontActivity either through the full launch or directly, and find fragments up to one level of
 * nesting. Asynchronous results are awaited with host.runUntil and a timeout in milliseconds, not
 * with fixed sleeps.
 */
package com.bririnex.trucksmart.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.TruckSmartApplication;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.activities.TitleScreen;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.dialogfragment.MainDialogFragment;
import com.bririnex.trucksmart.dialogfragment.landingPageDialogFragment;
import com.bririnex.trucksmart.dialogfragment.termsForAppWebviewDialogFragment;
import com.bririnex.trucksmart.fragments.main.MapFragment;
import com.bririnex.trucksmart.fragments.main.ServicesMenuFragment;
import com.bririnex.trucksmart.fragments.main.SettingsFragment;
import com.bririnex.trucksmart.fragments.ultraone.UltraOneFragment;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.rx.eventModel.OnLocationDisabled;
import com.bririnex.trucksmart.rx.eventModel.OnLocationPermission;
import com.bririnex.trucksmart.ui.home_screen.MainFragment;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import backend.Server;

/** Start-up, the home shell's tabs, first run, usage tracking. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * JUnit builds a new instance for each test method, so each test gets its own AppHost.
     */
    private final AppHost host = new AppHost();
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // setUp writes the "TS-2.0" flag before every test, and commit() stores it synchronously
        // so it is in place before any activity starts.
        prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        prefs.edit().putBoolean("TS-2.0", true).commit();
    }

    /**
     * Stores the account number, PIN, valid flag and terms acceptance together, so start-up treats
     * the user as signed in and past the terms dialog.
     */
    private void signedIn() {
        prefs.edit().putString("ultraone_account", "7001000000001234").putString("ultraone_pin", "1234")
                .putBoolean("ultraone_valid", true).putBoolean("TermsAccepted", true).commit();
    }

    /**
     * Launches the app normally and waits up to 30000 ms for FrontActivity to become current; the
     * cast assumes that the wait ended that way.
     */
    private FrontActivity startToFront() {
        host.launch();
        host.runUntil(() -> host.current() instanceof FrontActivity, 30000);
        return (FrontActivity) host.current();
    }

    /**
     * Checks each fragment of the activity and then that fragment's direct children, returning the
     * first instance of the type or null; grandchildren are not searched.
     */
    private static Fragment child(FragmentActivity a, Class<?> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return f;
            for (Fragment c : f.getChildFragmentManager().getFragments()) if (type.isInstance(c)) return c;
        }
        return null;
    }

    /**
     * The fragment currently in MainFragment's container is the selected tab; if no MainFragment
     * is found, the cast yields null and this throws a NullPointerException.
     */
    private Fragment tabShown(FrontActivity front) {
        MainFragment main = (MainFragment) child(front, MainFragment.class);
        return main.getChildFragmentManager().findFragmentById(R.id.main_fragment_container);
    }

    @Test
    public void startUpInstallsSitesAndFuelPricesAndSyncsSignedInAccount() {
        signedIn();
        startToFront();
        // Joining locations with fuelprices on site_id gives a count above zero only if both
        // tables hold rows for at least one common site.
        try (Cursor c = new DBHelper(AppHost.app()).getReadableDatabase()
                .rawQuery("SELECT COUNT(*) FROM locations, fuelprices WHERE locations.site_id = fuelprices.site_id", null)) {
            c.moveToFirst();
            assertTrue(c.getInt(0) > 0);
        }
        // Start-up must have reached the server, which is seen in a log line beginning "startup:
        // device".
        assertTrue(Server.logLines().stream().anyMatch(l -> l.startsWith("startup: device")));
        TruckSmartApplication app = (TruckSmartApplication) AppHost.app();
        // Account info arrives asynchronously after start-up, so the test waits for it rather than
        // reading it at once.
        host.runUntil(() -> app.getAccountInfo() != null, 10000);
    }

    @Test
    public void firstRunShowsTermsThenLandingPage() {
        FrontActivity front = startToFront();
        // TermsAccepted is not set here, so the terms dialog is the first thing FrontActivity
        // shows.
        host.runUntil(() -> child(front, termsForAppWebviewDialogFragment.class) != null, 10000);
        Fragment terms = child(front, termsForAppWebviewDialogFragment.class);
        TextView cont = terms.getView().findViewById(R.id.continue_bt);
        // Continue stays disabled until the T&C checkbox is ticked; the click both checks the box
        // and enables the button.
        assertFalse(cont.isEnabled());
        terms.getView().findViewById(R.id.tandc).performClick();
        assertTrue(((CheckBox) terms.getView().findViewById(R.id.tandc)).isChecked());
        assertTrue(cont.isEnabled());
        cont.performClick();
        // Continuing must open the landing page and store TermsAccepted in the same preferences
        // this test reads.
        host.runUntil(() -> child(front, landingPageDialogFragment.class) != null, 10000);
        assertTrue(prefs.getBoolean("TermsAccepted", false));
    }

    @Test
    public void locationCheckAfterTermsFollowsNetworkSettingAndPermission() {
        // With terms already accepted, openFront gets past the terms dialog to the location check.
        prefs.edit().putBoolean("TermsAccepted", true).commit();
        List<Object> events = new ArrayList<>();
        // Only the two location event types are recorded; the list's order is the order in which
        // they were posted, so the last entry is the most recent result.
        RxBus.INSTANCE.observe(Object.class).subscribe(e -> {
            if (e instanceof OnLocationPermission || e instanceof OnLocationDisabled) events.add(e);
        });
        Context ctx = AppHost.app();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No network: the connection dialog, no location event.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        FrontActivity front = openFront();
        assertNotNull(child(front, landingPageDialogFragment.class));
        assertTrue(events.isEmpty());
        // Without a network, the latest alert must carry the internet-down message and no location
        // event may be posted.
        assertEquals(front.getString(R.string.internet_down_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        shadowOf(cm).setActiveNetworkInfo(network);

        // Location services off: OnLocationDisabled and the settings dialog.
        Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        // firstRunAgain clears FirstTimeAppOpen so that the next openFront runs the first-run
        // location check again.
        firstRunAgain();
        openFront();
        assertTrue(events.get(events.size() - 1) instanceof OnLocationDisabled);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.gps_network_not_enabled), shadowOf(dialog).getMessage().toString());

        // On, without permission: the app asks for it; with it: OnLocationPermission(true).
        Settings.Secure.putInt(ctx.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_HIGH_ACCURACY);
        firstRunAgain();
        Activity asked = openFront();
        // With location on but no permission granted, the activity must have requested a
        // permission.
        assertNotNull(shadowOf(asked).getLastRequestedPermission());
        AppHost.grantLocation();
        firstRunAgain();
        openFront();
        Object last = events.get(events.size() - 1);
        // Once permission is granted, the newest event must be OnLocationPermission reporting it
        // granted.
        assertTrue(last instanceof OnLocationPermission && ((OnLocationPermission) last).isPermissionGranted());
    }

    private void firstRunAgain() {
        // Removing the key rather than setting it makes the app read it as never set.
        prefs.edit().remove("FirstTimeAppOpen").commit();
    }

    private FrontActivity openFront() {
        // Installs the sites database directly, because this path starts FrontActivity without
        // going through the normal launch.
        new DBHelper(AppHost.app()).checkForNewDB();
        FrontActivity front = (FrontActivity) host.start(new Intent(AppHost.app(), FrontActivity.class));
        // Waits until MainDialogFragment is attached, then runs one more step so the work queued
        // behind it (dialogs, events) runs before the caller asserts.
        host.runUntil(() -> child(front, MainDialogFragment.class) != null, 10000);
        host.step();
        return front;
    }

    @Test
    public void accountTabsAskForAnAccountAndFallBackToServices() {
        // No account is stored, so this runs as a guest.
        prefs.edit().putBoolean("TermsAccepted", true).commit();
        FrontActivity front = openFront();
        BottomNavigationView nav = front.findViewById(R.id.bottomNavigationView);
        nav.setSelectedItemId(R.id.action_settings);
        host.step();
        // Selecting Settings as a guest shows the needs-an-account alert and leaves the services
        // menu in the tab container.
        assertEquals(front.getString(R.string.services_needultra_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(tabShown(front) instanceof ServicesMenuFragment);
        nav.setSelectedItemId(R.id.action_sites);
        host.step();
        assertTrue(tabShown(front) instanceof MapFragment);
    }

    @Test
    public void signedInReachesUltraOneAndSettings() {
        // host.signIn returns a FrontActivity for a signed-in account, so the account tabs open
        // their own screens.
        FrontActivity front = host.signIn("driver@example.com", "Trucker#2024");
        BottomNavigationView nav = front.findViewById(R.id.bottomNavigationView);
        nav.setSelectedItemId(R.id.action_ultraone);
        host.step();
        assertTrue(tabShown(front) instanceof UltraOneFragment);
        nav.setSelectedItemId(R.id.action_settings);
        host.step();
        assertTrue(tabShown(front) instanceof SettingsFragment);
        // The account's profile and vehicle codes select their entries of the tab's lists.
        View tab = tabShown(front).getView();
        // The spinners are filled once the profile loads, so the test waits on the truck make
        // before reading the other selections directly.
        host.runUntil(() -> "Freightliner".equals(selected(tab, R.id.truck_make_sp)), 10000);
        assertEquals("Detroit Diesel", selected(tab, R.id.engine_type_sp));
        assertEquals("Mr.", selected(tab, R.id.title_spin));
        assertEquals("Fleet", selected(tab, R.id.driver_type));
    }

    private static String selected(View tab, int spinner) {
        // String.valueOf turns a missing selection into "null", so an empty spinner fails the
        // comparison instead of throwing.
        return String.valueOf(((Spinner) tab.findViewById(spinner)).getSelectedItem());
    }

    @Test
    public void launchFromALinkSendsTheTracker() {
        // A VIEW-style launch with data must make TitleScreen send a "tracker Startup" request,
        // seen in the server log.
        host.start(new Intent(AppHost.app(), TitleScreen.class).setData(Uri.parse("trucksmart://open")));
        host.runUntil(() -> Server.logLines().stream().anyMatch(l -> l.startsWith("tracker Startup")), 10000);
    }
}
