/*
 * Holds the steps the UltraONE tests share: signedIn starts the app at site 12 and signs in
 * through the Lock screen, and the other methods find screens, fragments and alerts, click and
 * type. Most of them wait through await, which keeps running AppHost until a supplier gives a
 * non-null value. The actions call host.step so the app handles each input before the test goes
 * on. Each instance owns one AppHost, and front is only set inside signedIn, so instances must
 * come from that method.
 */
package com.bririnex.trucksmart.ultraone;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.auth0.android.lock.LockActivity;
import com.auth0.android.lock.views.ValidatedInputView;
import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.rx.RxBus;
import com.bririnex.trucksmart.util.Auth0Credentials;
import com.bririnex.trucksmart.util.Settings;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.Supplier;

/** The UltraONE jobs' shared steps: start the app, sign in through the Lock screen, open screens, wait. */
final class UltraOne {
    /**
     * The account number the seeded sign-in must end up with; signedIn waits for it, and the tests
     * compare screens and URLs against it.
     */
    static final String ACCOUNT = "7001000000001234";
    /** Site 12 (Effingham IL). */
    static final double SITE_LAT = 39.1187, SITE_LON = -88.5627;

    final AppHost host = new AppHost();
    FrontActivity front;

    /** From the launcher to FrontActivity at site 12, then signed in as the seed driver through the Lock screen. */
    static UltraOne signedIn() {
        UltraOne u = new UltraOne();
        // Stored before launch so the app starts with the terms already accepted.
        PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit().putBoolean("TermsAccepted", true).commit();
        AppHost.grantLocation();
        AppHost.setPosition(SITE_LAT, SITE_LON);
        u.host.launch();
        u.front = u.await(() -> u.host.current() instanceof FrontActivity ? (FrontActivity) u.host.current() : null);
        // Sign-in is started by calling login directly rather than through the app's own buttons;
        // the Lock screen it opens is filled in below.
        new Auth0Credentials(u.front, null, RxBus.INSTANCE, u.front).login();
        LockActivity lock = u.await(() -> u.host.current() instanceof LockActivity ? (LockActivity) u.host.current() : null);
        ((ValidatedInputView) lock.findViewById(com.auth0.android.lock.R.id.com_auth0_lock_input_username_email)).setText("driver@example.com");
        ((ValidatedInputView) lock.findViewById(com.auth0.android.lock.R.id.com_auth0_lock_input_password)).setText("Trucker#2024");
        lock.findViewById(com.auth0.android.lock.R.id.com_auth0_lock_action_btn).performClick();
        Settings settings = new Settings(u.front);
        // Sign-in counts as done once Settings reports a valid account with the expected number,
        // not when LockActivity closes.
        u.await(() -> settings.accountValid() && ACCOUNT.equals(settings.accountNumber()) ? true : null);
        // Dialog fragments still open after sign-in are dismissed, with state loss allowed, so
        // they do not cover the screens the tests open.
        for (Fragment f : u.front.getSupportFragmentManager().getFragments())
            if (f instanceof androidx.fragment.app.DialogFragment) ((androidx.fragment.app.DialogFragment) f).dismissAllowingStateLoss();
        u.host.step();
        return u;
    }

    <T> T await(Supplier<T> s) {
        // The one-element array carries the result out of the lambda, which cannot assign a local
        // variable. Any non-null value ends the wait, Boolean false included. If runUntil returns
        // while the supplier still gives null, await returns null.
        Object[] out = new Object[1];
        host.runUntil(() -> (out[0] = s.get()) != null, 30000);
        @SuppressWarnings("unchecked") T t = (T) out[0];
        return t;
    }

    /** The screen on top of FrontActivity's container once it is of the given class. */
    <T extends Fragment> T screen(Class<T> cls) {
        return await(() -> {
            Fragment f = front.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            // Only the fragment currently in fragment_container counts, and only once its view
            // exists, so callers can use getView right away.
            return cls.isInstance(f) && f.getView() != null ? cls.cast(f) : null;
        });
    }

    /** A fragment of the given class anywhere under FrontActivity (tabs live in MainFragment's child manager). */
    <T extends Fragment> T find(Class<T> cls) {
        return await(() -> find(front.getSupportFragmentManager(), cls));
    }

    /**
     * Searches depth first, checking each fragment before its child manager, and returns the first
     * match in manager order, or null.
     */
    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f) && f.getView() != null) return cls.cast(f);
            T inner = find(f.getChildFragmentManager(), cls);
            if (inner != null) return inner;
        }
        return null;
    }

    void tab(int itemId) {
        ((BottomNavigationView) front.findViewById(R.id.bottomNavigationView)).setSelectedItemId(itemId);
        host.step();
    }

    void click(View v) {
        // performClick fires the listener even on a disabled view, so the assertion makes a
        // disabled button fail the test instead of being clicked.
        assertTrue("enabled", v.isEnabled());
        v.performClick();
        host.step();
    }

    /**
     * Sets the text without stepping the host; text watchers run during setText, so callers can
     * read the field's reformatted text right after.
     */
    static void type(View root, int id, String text) {
        ((EditText) root.findViewById(id)).setText(text);
    }

    /** The latest alert dialog once it shows with a message that starts so. */
    android.app.AlertDialog alert(String messageStart) {
        return await(() -> {
            android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // String.valueOf turns a missing message into the text null, so a dialog without a
            // message does not throw here.
            return d != null && d.isShowing() && String.valueOf(shadowOf(d).getMessage()).startsWith(messageStart) ? d : null;
        });
    }

    void press(android.app.AlertDialog d, int which) {
        d.getButton(which).performClick();
        host.step();
    }

    static final int OK = DialogInterface.BUTTON_POSITIVE;
}
