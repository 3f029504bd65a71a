/*
 * Test harness for the settings tab. open signs a numbered seed account in through AppHost, opens
 * the tab and waits out its first account reload. Tests then reach views with v, wait with until
 * and nextAlert, and read or change server state with call, serverProfile, count and passcode.
 * reloading listens on the app's Volley queue, so a reload can't overwrite later input, and close
 * must run after each test. ScriptedWebView answers page scripts from the inputs of a page the
 * test sets.
 */
package com.bririnex.trucksmart.settings;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.bririnex.trucksmart.AppHost;
import com.bririnex.trucksmart.R;
import com.bririnex.trucksmart.activities.FrontActivity;
import com.bririnex.trucksmart.fragments.main.SettingsFragment;
import com.bririnex.trucksmart.webservices.NetworkManager;

import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import backend.Server;

/** The settings tab of the running app, signed in to a settings seed account through the landing page and the Lock screen. */
public final class SettingsSession {
    /**
     * The password every seed account signs in with.
     */
    static final String PASSWORD = "Trucker#2024";

    final AppHost host = new AppHost();
    final String email, account;
    FrontActivity front;
    SettingsFragment fragment;

    private SettingsSession(int n) {
        email = "settings" + n + "@example.com";
        account = "70010000000091" + n + "0";
    }

    /** Signs in as settings{n}@example.com and opens the settings tab. */
    static SettingsSession open(int n) {
        SettingsSession s = new SettingsSession(n);
        s.signIn();
        s.openSettingsTab();
        return s;
    }

    /** Ends the activities, so their bus subscriptions (the bus outlives a test) end with them. */
    void close() {
        // Goes from the newest activity to the oldest and skips those already destroyed. Those not
        // yet finishing are paused and stopped before being destroyed.
        for (int i = host.activities.size() - 1; i >= 0; i--) {
            android.app.Activity a = host.activities.get(i).get();
            if (!a.isDestroyed()) {
                if (!a.isFinishing()) host.activities.get(i).pause().stop();
                host.activities.get(i).destroy();
            }
        }
    }

    void signIn() {
        AppHost.grantLocation();
        // The position is set before sign-in, so it is there when the app first asks for location.
        AppHost.setPosition(39.92, -83.81);
        front = host.signIn(email, PASSWORD);
    }

    void openSettingsTab() {
        // The tab click starts an account reload, and this waits for it before the fragment is
        // looked up. settingsFragment returns null if none is found, and v then fails.
        reloading(() -> front.findViewById(R.id.action_settings).performClick());
        fragment = settingsFragment();
    }

    /** Leaves the app for a system screen and comes back to it. */
    void returnToApp() {
        // Finds the controller of the front activity and runs it through pause, stop, restart and
        // resume. The resume triggers the reload that reloading waits for.
        reloading(() -> host.activities.stream().filter(c -> c.get() == front).findFirst().get().pause().stop().restart().resume());
    }

    /**
     * Does what makes the settings tab reload the account (it does so on resume), and runs until the reload has answered
     * and been shown, so that it can't overwrite later what a test types.
     */
    void reloading(Runnable action) {
        // reloads holds the account reloads in flight; started records that one was queued.
        // Waiting for both keeps the wait from ending before the action has queued its request.
        Set<Request<?>> reloads = new HashSet<>();
        boolean[] started = {false};
        RequestQueue.RequestEventListener listener = (r, event) -> {
            // Only account reloads count; every other request is ignored.
            if (!r.getUrl().endsWith("RetrieveUserAccountInformation")) return;
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) started[0] = reloads.add(r);
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) reloads.remove(r);
        };
        RequestQueue queue = requestQueue();
        queue.addRequestEventListener(listener);
        action.run();
        until(() -> started[0] && reloads.isEmpty());
        // Removed afterwards so later requests are not recorded; this is skipped if until throws.
        queue.removeRequestEventListener(listener);
    }

    static RequestQueue requestQueue() {
        try {
            // Reads NetworkManager's private requestQueue field by reflection. If the field is
            // renamed, this throws an AssertionError.
            Field f = NetworkManager.class.getDeclaredField("requestQueue");
            f.setAccessible(true);
            return (RequestQueue) f.get(NetworkManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    SettingsFragment settingsFragment() {
        // The settings fragment is a child of a top-level fragment, so only added parents' child
        // managers are searched. Returns null when none matches.
        for (Fragment f : front.getSupportFragmentManager().getFragments())
            for (Fragment c : f.isAdded() ? f.getChildFragmentManager().getFragments() : List.<Fragment>of())
                if (c instanceof SettingsFragment) return (SettingsFragment) c;
        return null;
    }

    @SuppressWarnings("unchecked")
    <T extends View> T v(int id) {
        return (T) fragment.getView().findViewById(id);
    }

    void until(BooleanSupplier done) {
        // Each wait in the session is limited to 60 s.
        host.runUntil(done, 60000);
    }

    /** Runs until an alert dialog (not a progress one) other than the given one shows, and returns it. */
    AlertDialog nextAlert(Dialog before) {
        AlertDialog[] found = new AlertDialog[1];
        until(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d != before && d.isShowing()) found[0] = (AlertDialog) d;
            return found[0] != null;
        });
        return found[0];
    }

    static String message(AlertDialog d) {
        // String.valueOf turns a missing message into "null", so assertions compare strings either
        // way.
        return String.valueOf(shadowOf(d).getMessage());
    }

    static EditText input(View v) {
        // Gives the view itself if it is an EditText, and otherwise the first child of the group,
        // which must be an EditText.
        return v instanceof EditText ? (EditText) v : (EditText) ((ViewGroup) v).getChildAt(0);
    }

    static void type(EditText e, String text) {
        // Focuses the field first, as a user's tap would, before replacing its whole text.
        e.requestFocus();
        e.setText(text);
    }

    static String passcode(String email) {
        // Searches from the newest line, so the latest passcode for the address wins; the code is
        // the last space-separated word. Throws if none was logged.
        List<String> log = Server.logLines();
        for (int i = log.size() - 1; i >= 0; i--)
            if (log.get(i).contains("passcode " + email + " ")) return log.get(i).substring(log.get(i).lastIndexOf(' ') + 1);
        throw new AssertionError("no passcode for " + email);
    }

    static final String REST = "https://webservices.service.example/LoyaltyAPI/api/TruckSmart/";

    /** What another device would change: a call on the backend stand-in itself. */
    static JSONObject call(String url, String method, String body) {
        // Calls the server from the test JVM, outside the app. A body starting with "{" is sent as
        // JSON and any other body as form data. A reply starting with "{" is parsed; any other
        // reply is wrapped under "html". Any failure becomes an AssertionError.
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            String text = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            return text.startsWith("{") ? new JSONObject(text) : new JSONObject().put("html", text);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    JSONObject serverProfile() throws Exception {
        // Returns the Result object of the account information, the server's current profile.
        return call(REST + "RetrieveUserAccountInformation", "POST", new JSONObject().put("LoyaltyAccountID", account).toString())
                .getJSONObject("Result");
    }

    static int count(String logPart) {
        int n = 0;
        // Counts each log line that contains the given part, so a part such as "AllCards/" plus
        // the account counts only that account's fetches.
        for (String line : Server.logLines()) if (line.contains(logPart)) n++;
        return n;
    }

    /** The hidden and named inputs of a stand-in page, by id. */
    static Map<String, String> inputs(String html) {
        Map<String, String> in = new LinkedHashMap<>();
        // Matches only inputs whose attributes come in the order type, id, name, value, with
        // double quotes. Keys are the ids, kept in page order. &amp; is decoded last, so
        // "&amp;lt;" becomes "&lt;" and not "<".
        Matcher m = Pattern.compile("<input type=\"(\\w+)\" id=\"([^\"]*)\" name=\"[^\"]*\" value=\"([^\"]*)\"").matcher(html);
        while (m.find()) in.put(m.group(2), m.group(3).replace("&quot;", "\"").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&"));
        return in;
    }

    static String form(Map<String, String> fields) {
        StringBuilder b = new StringBuilder();
        // URL-encodes each key and value and joins the pairs with "&": {a=1, b=x y} gives
        // "a=1&b=x+y".
        fields.forEach((k, v) -> b.append(b.length() > 0 ? "&" : "").append(URLEncoder.encode(k, StandardCharsets.UTF_8))
                .append('=').append(URLEncoder.encode(v, StandardCharsets.UTF_8)));
        return b.toString();
    }

    /** Pull to refresh, as the swipe gesture ends. */
    void pullToRefresh() throws Exception {
        SwipeRefreshLayout swipe = v(R.id.swipe_refresh_layout);
        // setRefreshing does not notify the listener, so the private mListener is read by
        // reflection and called directly, after the spinner is set on as the gesture would do.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
    }

    /**
     * The page's script engine: answers the app's evaluateJavascript calls from the inputs of the page the stand-in
     * served, e.g. document.getElementById("Approved").value, or several such values joined by "|".
     */
    @Implements(WebView.class)
    public static class ScriptedWebView extends ShadowWebView {
        /**
         * Static, so every shadowed WebView answers from the same page; tests set it before the
         * app evaluates scripts. The empty initial map makes every query answer "null".
         */
        static Map<String, String> page = Map.of();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Calls super first, so ShadowWebView still records the call.
            super.evaluateJavascript(script, callback);
            List<String> values = new ArrayList<>();
            Matcher m = Pattern.compile("getElementById\\(\"(\\w+)\"\\)\\.value").matcher(script);
            while (m.find()) values.add(page.get(m.group(1)));
            // Any missing id makes the whole answer "null", like a JavaScript null. Otherwise the
            // values are joined and JSON-quoted, as WebView delivers strings: values A and B give
            // "\"A|B\"".
            String answer = values.isEmpty() || values.contains(null) ? "null" : JSONObject.quote(String.join("|", values));
            // Posted to the main looper, so the callback runs later, as a real WebView's would. A
            // null callback is skipped.
            if (callback != null) new Handler(Looper.getMainLooper()).post(() -> callback.onReceiveValue(answer));
        }
    }

    /** Whether a field shows the red border the screen uses to mark a bad value. */
    static boolean red(View v) {
        // A field counts as marked only when its background was created from the red border
        // drawable.
        return v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == R.drawable.roundededittext_border;
    }

    static String text(View v) {
        // Throws ClassCastException for a view that is not a TextView.
        return ((android.widget.TextView) v).getText().toString();
    }
}
