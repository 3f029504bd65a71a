/*
 * Covers the wifi screens reached from the UltraONE hub: making a user and buying a package,
 * logging in, and asking for a forgotten password. Results are checked in the app's TS shared
 * preferences, in the backend's log, and in Robolectric's record of toasts and started activities.
 * User names come from System.nanoTime so each test gets a fresh one. Users are made either
 * through the create screen or through knownUser, which calls the app's WebServices directly.
 */
package com.bririnex.trucksmart.ultraone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.fragments.ultraone.UltraOneFragment;
import com.bririnex.trucksmart.fragments.wifi.WifiConfirmationFragment;
import com.bririnex.trucksmart.fragments.wifi.WifiCreateUserFragment;
import com.bririnex.trucksmart.fragments.wifi.WifiForgotPasswordFragment;
import com.bririnex.trucksmart.fragments.wifi.WifiFragment;
import com.bririnex.trucksmart.fragments.wifi.WifiLoginFragment;
import com.bririnex.trucksmart.service.WebServices;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import backend.Server;

@RunWith(RobolectricTestRunner.class)
public class WifiTest {
    /**
     * Shown both for an empty password and for a wrong one.
     */
    private static final String LOGIN_FAILED = "Please check your user name and password and try again.";

    private static SharedPreferences ts() {
        // Mode 0 is Context.MODE_PRIVATE; the wifi screens keep the user, password and package
        // here.
        return AppHost.app().getSharedPreferences("TS", 0);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static View open(UltraOne u) {
        u.tab(R.id.action_ultraone);
        u.click(u.find(UltraOneFragment.class).getView().findViewById(R.id.wifi));
        return u.screen(WifiLoginFragment.class).getView();
    }

    /** A wifi user the service knows, made through the app's own web service call. */
    private static String knownUser() {
        String user = "rig" + System.nanoTime();
        // The service's answer is only checked for the word success.
        assertTrue(new WebServices(AppHost.app()).createWifiUser(user, "secret1", UltraOne.ACCOUNT).contains("success"));
        return user;
    }

    @Test
    public void createUserThenBuyPackage() {
        UltraOne u = UltraOne.signedIn();
        u.click(open(u).findViewById(R.id.bt_wifiLogin_newAcct));
        View create = u.screen(WifiCreateUserFragment.class).getView();
        u.click(create.findViewById(R.id.bt_wifiCreateUser_newAcct));
        // Submitting with both fields empty raises an alert that must be dismissed before going
        // on.
        u.press(u.alert("Please enter a user name and a password."), UltraOne.OK);
        String user = "rig" + System.nanoTime();
        UltraOne.type(create, R.id.et_wifiCreateUser_user_id, user);
        // A five-letter password is refused on the screen's message line rather than in an alert;
        // the six-letter one below passes.
        UltraOne.type(create, R.id.et_wifiCreateUser_password, "short");
        u.click(create.findViewById(R.id.bt_wifiCreateUser_newAcct));
        u.await(() -> text(create, R.id.txt_wifiCreateUser_message).equals("The password must have at least 6 characters") ? true : null);
        UltraOne.type(create, R.id.et_wifiCreateUser_password, "secret1");
        u.click(create.findViewById(R.id.bt_wifiCreateUser_newAcct));

        View wifi = u.screen(WifiFragment.class).getView();
        // The new user and its password are saved to the TS preferences by the time the package
        // screen shows.
        assertEquals(user, ts().getString("wifiUser", null));
        assertEquals("secret1", ts().getString("wifiPass", null));
        Spinner packages = wifi.findViewById(R.id.spin_wifi_package);
        // Waits for the spinner's adapter to hold five entries, since its list is filled after the
        // screen opens.
        u.await(() -> packages.getAdapter() != null && packages.getCount() == 5 ? true : null);
        u.click(wifi.findViewById(R.id.bt_wifi_sub));
        // Without a chosen package, submit shows a toast and the screen stays.
        assertEquals("Please select a package to continue.", ShadowToast.getTextOfLatestToast());
        // Entry 2 is the 24 Hours package, which is saved as wifiPackage and logged by the server
        // with its length in seconds.
        packages.setSelection(2);
        u.click(wifi.findViewById(R.id.bt_wifi_sub));

        View done = u.screen(WifiConfirmationFragment.class).getView();
        assertEquals("24 Hours", ts().getString("wifiPackage", null));
        assertTrue(Server.logLines().contains("wifi " + user + " bought 24 Hours, 86400 seconds in all"));
        done.findViewById(R.id.bt_wifi_done).performClick();
        List<String> started = new ArrayList<>();
        // Drains every activity start Robolectric recorded, listing explicit intents by class name
        // and implicit ones by action. The check then needs done to both open a view intent and
        // return to FrontActivity.
        for (Intent i; (i = shadowOf(AppHost.app()).getNextStartedActivity()) != null; )
            started.add(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction());
        assertTrue(started.toString(), started.contains(Intent.ACTION_VIEW) && started.contains(FrontActivity.class.getName()));
    }

    @Test
    public void loginNeedsBothFieldsAndTheRightPasswordThenKeepsThem() {
        UltraOne u = UltraOne.signedIn();
        String user = knownUser();
        View login = open(u);
        UltraOne.type(login, R.id.et_wifiLogin_user_id, user);
        u.click(login.findViewById(R.id.bt_wifiLogin_login));
        // A login with no password is refused with the same alert as a wrong one.
        u.press(u.alert(LOGIN_FAILED), UltraOne.OK);
        UltraOne.type(login, R.id.et_wifiLogin_password, "wrong1");
        u.click(login.findViewById(R.id.bt_wifiLogin_login));
        u.press(u.alert(LOGIN_FAILED), UltraOne.OK);
        // After failed logins nothing is saved, so the NONE default comes back.
        assertEquals("NONE", ts().getString("wifiUser", "NONE"));
        UltraOne.type(login, R.id.et_wifiLogin_password, "secret1");
        u.click(login.findViewById(R.id.bt_wifiLogin_login));
        u.screen(WifiFragment.class);
        // Only a successful login stores the user and password.
        assertEquals(user, ts().getString("wifiUser", null));
        assertEquals("secret1", ts().getString("wifiPass", null));
    }

    @Test
    public void forgotPasswordNeedsTheNameAndShowsTheServicesAnswer() {
        UltraOne u = UltraOne.signedIn();
        String user = knownUser();
        u.click(open(u).findViewById(R.id.bt_wifiLogin_forgotPass));
        View forgot = u.screen(WifiForgotPasswordFragment.class).getView();
        u.click(forgot.findViewById(R.id.bt_wifiForgotPassword_forgotPass));
        // With an empty name the forgot-password button asks for an e-mail address, though a plain
        // user name is accepted below.
        u.press(u.alert("Please enter your email address."), UltraOne.OK);
        UltraOne.type(forgot, R.id.et_wififorgotPassword_user_id, user);
        u.click(forgot.findViewById(R.id.bt_wifiForgotPassword_forgotPass));
        // The message line must name the user the password was sent to.
        u.await(() -> text(forgot, R.id.txt_wifiForgotPassword_Message).equals("Your wifi password has been sent to " + user) ? true : null);
    }
}
