package com.bririnex.trucksmart.account;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.auth0.android.lock.LockActivity;
import com.auth0.android.lock.views.ValidatedInputView;
import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.database.DBHelper;
import com.bririnex.trucksmart.dialogfragment.BenefitScreenFragment;
import com.bririnex.trucksmart.dialogfragment.MainDialogFragment;
import com.bririnex.trucksmart.dialogfragment.landingPageDialogFragment;
import com.bririnex.trucksmart.util.Settings;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Server;

/**
 * The account screens as the user meets them: FrontActivity as the start-up leaves it (sites database installed,
 * terms accepted, not signed in) with its landing page, and the taps and typing of the account jobs.
 */
final class AccountFlow {
    static final long WAIT = 15000;
    final AppHost host = new AppHost();
    final FrontActivity front;

    AccountFlow() {
        AppHost.grantLocation();
        new DBHelper(AppHost.app()).checkForNewDB();
        new Settings(AppHost.app());
        prefs().edit().putBoolean("TermsAccepted", true).commit();
        front = (FrontActivity) host.start(new Intent(AppHost.app(), FrontActivity.class));
        until(() -> child(landingPageDialogFragment.class) != null);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(AppHost.app());
    }

    void until(BooleanSupplier done) {
        host.runUntil(done, WAIT);
    }

    MainDialogFragment dialog() {
        for (Fragment f : front.getSupportFragmentManager().getFragments())
            if (f instanceof MainDialogFragment && f.isAdded()) return (MainDialogFragment) f;
        return null;
    }

    /** The top screen of the account dialog when it is of this class, else null. */
    @SuppressWarnings("unchecked")
    <T extends Fragment> T child(Class<T> cls) {
        MainDialogFragment d = dialog();
        if (d == null) return null;
        List<Fragment> list = d.getChildFragmentManager().getFragments();
        for (int i = list.size() - 1; i >= 0; i--) {
            Fragment f = list.get(i);
            if (f.isAdded() && !f.isRemoving() && f.getView() != null) return cls.isInstance(f) ? (T) f : null;
        }
        return null;
    }

    <T extends Fragment> T await(Class<T> cls) {
        until(() -> child(cls) != null);
        return child(cls);
    }

    static <V extends View> V view(Fragment f, int id) {
        return f.requireView().findViewById(id);
    }

    void click(View v) {
        v.performClick();
        host.step();
    }

    void type(Fragment f, int id, String text) {
        ((EditText) view(f, id)).setText(text);
    }

    /** The alert the app shows next (not a progress dialog). */
    AlertDialog alert() {
        until(() -> {
            AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
            return a != null && a.isShowing() && !(a instanceof ProgressDialog);
        });
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    void press(AlertDialog a, int which) {
        Button b = a.getButton(which);
        b.performClick();
        host.step();
    }

    String message(AlertDialog a) {
        return shadowOf(a).getMessage().toString();
    }

    /** Waits for the passcode dialog and confirms it with the code. */
    void passcode(String code) {
        until(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.findViewById(R.id.editPasscode) != null;
        });
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.editPasscode)).setText(code);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    /** The last passcode the backend "e-mailed" to this address. */
    static String mailedPasscode(String email) {
        String code = null;
        for (String line : Server.logLines())
            if (line.contains("passcode " + email + " ")) code = line.substring(line.lastIndexOf(' ') + 1);
        return code;
    }

    LockActivity lock() {
        until(() -> host.current() instanceof LockActivity
                && host.current().findViewById(R.id.com_auth0_lock_title) != null
                && ((android.widget.TextView) host.current().findViewById(R.id.com_auth0_lock_title)).getText().toString()
                .equals(host.current().getString(R.string.text_signin)));
        return (LockActivity) host.current();
    }

    /** Signs in on the Lock screen with the e-mail and password. */
    void logIn(String email, String password) {
        LockActivity lock = lock();
        ((ValidatedInputView) lock.findViewById(R.id.com_auth0_lock_input_username_email)).setText(email);
        ((ValidatedInputView) lock.findViewById(R.id.com_auth0_lock_input_password)).setText(password);
        lock.findViewById(R.id.com_auth0_lock_action_btn).performClick();
    }

    /** From the landing page: Sign in, the Lock screen's register link, back to the app (the host resumes it). */
    <T extends Fragment> T register(Class<T> next) {
        click(view(await(landingPageDialogFragment.class), R.id.landing_page_dialog_fragment_sign_in));
        LockActivity lock = lock();
        View link = findText(lock.findViewById(android.R.id.content), lock.getString(R.string.auth_register));
        link.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        until(lock::isFinishing);
        resumeFront();
        return await(next);
    }

    /** The verify step of the sign-in screen: account number, PIN and cell phone, then Verify. */
    void verify(Fragment f, String account, String pin, String phone) {
        type(f, R.id.edit_accountid, account);
        type(f, R.id.edit_pin, pin);
        type(f, R.id.edit_phone, phone);
        click(view(f, R.id.verify_acct_bt));
    }

    /** What the host does when the activity above FrontActivity finishes: FrontActivity resumes. */
    @SuppressWarnings("unchecked")
    void resumeFront() {
        for (ActivityController<?> c : host.activities)
            if (c.get() == front) c.pause().resume();
        host.step();
    }

    static View findText(View v, String text) {
        if (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        return null;
    }

    /** Runs the main looper's clock forward (delayed posts such as the benefit page's Done button). */
    void wait(int ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        host.step();
    }

    /** The benefit pages: pages forward to the last one, then Done. */
    int benefitPagesDone() {
        BenefitScreenFragment b = await(BenefitScreenFragment.class);
        androidx.viewpager.widget.ViewPager pager = view(b, R.id.htab_viewpager);
        int pages = pager.getAdapter().getCount();
        for (int i = 1; i < pages; i++) click(view(b, R.id.tv_right_arrow));
        wait(2500);
        View done = view(b, R.id.done_bt);
        org.junit.Assert.assertEquals(View.VISIBLE, done.getVisibility());
        click(done);
        until(() -> dialog() == null);
        return pages;
    }

    boolean signedIn() {
        return new Settings(AppHost.app()).accountValid();
    }
}
