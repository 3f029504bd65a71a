/*
 * Drives the app under Robolectric the way the Android system would. The constructor starts the
 * backend and, once per new Application instance, stops the previous network queue and nulls the
 * app's static singletons by reflection. Activities go through start, which builds each one with a
 * Robolectric controller and appends it to activities; current reads that list from the end.
 * runUntil repeats step, which idles the main looper, starts queued services, turns in-package
 * activity intents into controllers and records the rest in external, until a condition holds or
 * time runs out. signIn chains these calls to walk the launcher, the landing dialog and the Lock
 * screen.
 */
package com.bririnex.trucksmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;


import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import backend.Server;

/**
 * The host's part of running the app under Robolectric, as Android would do it: starting the activities and
 * services that the app asks for, running the main looper, granting permissions and giving the device a position.
 */
public final class AppHost {
    /**
     * Controllers in start order, never removed; current scans from the end, so the last one added
     * that is still alive counts as the top.
     */
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    /** Intents for other apps (dialer, browser, ...) that the app started; the host only records them. */
    public final List<Intent> external = new ArrayList<>();
    /**
     * Application seen by the previous constructor; a different instance means Robolectric has set
     * up a new test.
     */
    private static Application lastApp;
    /**
     * Queue captured for the current app, so the constructor for the next new app can cancel and
     * stop it.
     */
    private static com.android.volley.RequestQueue lastQueue;
    /**
     * Incremented before each service start, so startCommand receives ids 1, 2, 3 and so on for
     * this host.
     */
    private int startId;

    public AppHost() {
        Server.start();
        // Each test is a new app process: the last test's network queue ends, and the app's lazily made singletons
        // start empty again.
        if (app() != lastApp) {
            lastApp = app();
            try {
                java.lang.reflect.Field q = com.bririnex.trucksmart.webservices.NetworkManager.class.getDeclaredField("requestQueue");
                q.setAccessible(true);
                // On the first new app lastQueue is null and nothing is stopped; the queue read
                // below is the one a later test stops.
                if (lastQueue != null) {
                    // The always-true filter cancels every pending request before the queue's
                    // threads stop.
                    lastQueue.cancelAll(r -> true);
                    lastQueue.stop();
                }
                // Reads the field through getInstance(), recording the queue that belongs to the
                // new app.
                lastQueue = (com.android.volley.RequestQueue) q.get(com.bririnex.trucksmart.webservices.NetworkManager.getInstance());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            // Nulling these static fields lets the next access build them against the new
            // Application; a missing class or field fails the test with AssertionError.
            clearStatic("com.bririnex.trucksmart.database.DBHelper", "instance");
            clearStatic("com.bririnex.trucksmart.util.MyLocation", "_instance");
            clearStatic("com.bririnex.trucksmart.util.Settings", "curPayment");
            clearStatic("com.bririnex.trucksmart.util.Settings", "defaultFleetPayment");
        }
        // With -Dapplog=true the app's log output is printed to standard out.
        if (Boolean.getBoolean("applog")) org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    private static void clearStatic(String cls, String field) {
        try {
            java.lang.reflect.Field f = Class.forName(cls).getDeclaredField(field);
            f.setAccessible(true);
            // Passing null as the target works only for static fields.
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void grantLocation() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    public static void setPosition(double lat, double lng) {
        LocationManager lm = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
        // Both providers are enabled and get the same fix, stamped with the wall clock and the
        // elapsed-realtime clock, so its age is near zero by either measure.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location l = new Location(provider);
            l.setLatitude(lat);
            l.setLongitude(lng);
            l.setTime(System.currentTimeMillis());
            l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(lm).setProviderEnabled(provider, true);
            shadowOf(lm).simulateLocation(l);
        }
    }

    /** Launches the manifest's launcher activity. */
    public Activity launch() {
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return start(launch);
    }

    @SuppressWarnings("unchecked")
    public Activity start(Intent intent) {
        try {
            ComponentName cn = intent.getComponent();
            // The intent must name a component; its class is loaded by name, and a class that is
            // not found becomes an AssertionError.
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(cn.getClassName());
            // setup() takes the activity through create, start, postCreate, resume and visible
            // before it is returned.
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            activities.add(c);
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * From the launcher, terms accepted, to FrontActivity signed in through the landing page's Sign in and the Lock
     * screen, as a user does.
     */
    public com.bririnex.trucksmart.activities.FrontActivity signIn(String email, String password) {
        // commit() writes synchronously, so the launched activity reads both flags as true.
        android.preference.PreferenceManager.getDefaultSharedPreferences(app()).edit()
                .putBoolean("TS-2.0", true).putBoolean("TermsAccepted", true).commit();
        launch();
        runUntil(() -> current() instanceof com.bririnex.trucksmart.activities.FrontActivity, 60000);
        com.bririnex.trucksmart.activities.FrontActivity front = (com.bririnex.trucksmart.activities.FrontActivity) current();
        // The Sign in button lives in a dialog, so it is looked up through the latest showing
        // dialog, not through the activity.
        runUntil(() -> dialogView(com.bririnex.trucksmart.R.id.landing_page_dialog_fragment_sign_in) != null, 60000);
        dialogView(com.bririnex.trucksmart.R.id.landing_page_dialog_fragment_sign_in).performClick();
        runUntil(() -> current() instanceof com.auth0.android.lock.LockActivity, 60000);
        Activity lock = current();
        ((com.auth0.android.lock.views.ValidatedInputView) lock.findViewById(com.bririnex.trucksmart.R.id.com_auth0_lock_input_username_email)).setText(email);
        ((com.auth0.android.lock.views.ValidatedInputView) lock.findViewById(com.bririnex.trucksmart.R.id.com_auth0_lock_input_password)).setText(password);
        lock.findViewById(com.bririnex.trucksmart.R.id.com_auth0_lock_action_btn).performClick();
        // Waits until the stored settings report a valid account and front is the top activity
        // again, meaning Lock has finished.
        runUntil(() -> new com.bririnex.trucksmart.util.Settings(app()).accountValid() && current() == front, 60000);
        return front;
    }

    private static android.view.View dialogView(int id) {
        android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Null when no dialog has shown yet or when the latest dialog has been dismissed.
        return d == null || !d.isShowing() ? null : d.findViewById(id);
    }

    /** The top activity that is not finishing. */
    public Activity current() {
        for (int i = activities.size() - 1; i >= 0; i--) {
            Activity a = activities.get(i).get();
            // Finishing and destroyed activities are skipped; if none is left, the method returns
            // null.
            if (!a.isFinishing() && !a.isDestroyed()) return a;
        }
        return null;
    }

    /** Runs the main looper and starts what the app asked to start, until the condition holds. */
    public void runUntil(BooleanSupplier done, long timeoutMs) {
        // The condition is checked after every step, so a condition that is already true returns
        // after a single step, even with a timeout of 0.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            step();
            if (done.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                // The real 20 ms pause gives work on other threads time to progress before the
                // next step.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public void step() {
        // This first idle runs pending main-looper tasks, so any service or activity starts they
        // request get queued.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication sa = shadowOf(app());
        Intent service;
        // Queued services are drained and started before activities.
        while ((service = sa.getNextStartedService()) != null) {
            startService(service);
        }
        Intent next;
        while ((next = sa.getNextStartedActivity()) != null) {
            // Only intents naming a component in this package become activities; implicit intents
            // and those for other packages are kept in external.
            if (next.getComponent() != null && next.getComponent().getPackageName().equals(app().getPackageName())) {
                start(next);
            } else {
                external.add(next);
            }
        }
        // This second idle runs work posted by the services and activities that were just started.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            // Each start builds a new service instance, calls create, then startCommand with flags
            // 0.
            Robolectric.buildService(cls, intent).create().startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
