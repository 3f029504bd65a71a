package com.bririnex.trucksmart.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.fragments.main.ServicesMenuFragment;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import backend.Server;

/** Shared steps of the road-squad, truck-service and bay tests: a signed-in start and the services menu. */
final class ServiceFlow {
    final AppHost host = new AppHost();
    FragmentActivity front;

    /** What FrontActivity's sign-in leaves in the preferences for the seed account driver@example.com. */
    static void signedIn() {
        SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(AppHost.app()).edit();
        ed.putBoolean("TS-2.0", true).putBoolean("TermsAccepted", true).putBoolean("ultraone_valid", true)
                .putString("ultraone_account", "7001000000001234").putString("ultraone_pin", "1234")
                .putString("first_name", "Dale").putString("last_name", "Driver").putString("email", "driver@example.com")
                .putString("phone_number", "5555550100").putString("truck_number", "T-100").putString("truck_mfg", "Freightliner")
                .putString("truck_model", "Cascadia").putString("truck_year", "2019").putString("truck_vin", "1FUJGLDR0KLBB1234")
                .putString("truck_engine", "Diesel").putString("trailer_number", "").commit();
    }

    /** Starts the app from its launcher and opens the services menu. */
    ServiceFlow start() {
        signedIn();
        host.launch();
        host.runUntil(() -> host.current() instanceof FrontActivity, 60000);
        front = (FragmentActivity) host.current();
        host.runUntil(() -> find(ServicesMenuFragment.class) != null && find(ServicesMenuFragment.class).getView() != null, 20000);
        return this;
    }

    @SuppressWarnings("unchecked")
    <T extends Fragment> T find(Class<T> c) {
        return (T) find(front.getSupportFragmentManager(), c);
    }

    private static Fragment find(FragmentManager fm, Class<?> c) {
        for (int i = fm.getFragments().size() - 1; i >= 0; i--) {
            Fragment f = fm.getFragments().get(i);
            if (c.isInstance(f) && f.isAdded()) return f;
            Fragment g = find(f.getChildFragmentManager(), c);
            if (g != null) return g;
        }
        return null;
    }

    /** Clicks a button of the services menu and runs until the fragment it opens has its view. */
    <T extends Fragment> T open(int button, Class<T> c) {
        click(find(ServicesMenuFragment.class).getView(), button);
        return shown(c);
    }

    <T extends Fragment> T shown(Class<T> c) {
        host.runUntil(() -> find(c) != null && find(c).getView() != null, 20000);
        return find(c);
    }

    void click(View root, int id) {
        root.findViewById(id).performClick();
        host.step();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Opens the date picker behind the button and sets the day of c. */
    void pickDate(View root, int button, Calendar c) {
        click(root, button);
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    void pickTime(View root, int hour, int minute) {
        click(root, R.id.bt_srv_eta_time);
        TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
        d.updateTime(hour, minute);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.step();
    }

    /** The request's remaining choices: Tractor, make Freightliner, engine Caterpillar, and the work wanted. */
    static void completeRequest(View root) {
        ((Spinner) root.findViewById(R.id.spin_srv_unit)).setSelection(2);
        ((Spinner) root.findViewById(R.id.spin_truck_mfg)).setSelection(1);
        ((Spinner) root.findViewById(R.id.spin_truck_engine)).setSelection(1);
        ((EditText) root.findViewById(R.id.et_srv_type)).setText("Oil change");
    }

    /** Submits and runs until the work-order dialog shows; returns its title. */
    String submitForWorkOrder(View root) {
        return shadowOf(clickForAlert(root, R.id.bt_srv_sub)).getTitle().toString();
    }

    /** Clicks and runs until a new alert dialog (not a progress dialog) shows. */
    AlertDialog clickForAlert(View root, int id) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(root, id);
        host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 20000);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static long logCount(String prefix) {
        return Server.logLines().stream().filter(l -> l.startsWith(prefix)).count();
    }
}
